// Stand-in for system.xml.schema.XmlSchemaParticle, a class of a library no registry serves (base of
// XmlSchemaElement and XmlSchemaGroupBase): occurrence bounds, taken and not kept (nothing reads them back).
package system.xml.schema;

public class XmlSchemaParticle extends XmlSchemaAnnotated {

	public void setMinOccurs(long minOccurs) {
	}

	public void setMaxOccurs(long maxOccurs) {
	}

	/** A number, or "unbounded". */
	public void setMaxOccurs(String maxOccurs) {
	}
}
