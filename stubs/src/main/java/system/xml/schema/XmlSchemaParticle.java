// Stand-in for system.xml.schema.XmlSchemaParticle, a class of a library no registry serves (base of
// XmlSchemaElement and XmlSchemaGroupBase): occurrence bounds.
package system.xml.schema;

public class XmlSchemaParticle extends XmlSchemaAnnotated {

	private long minOccurs = 1;
	private long maxOccurs = 1;

	public XmlSchemaParticle() {
	}

	public void setMinOccurs(long minOccurs) {
		this.minOccurs = minOccurs;
	}

	public void setMaxOccurs(long maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	/** A number, or "unbounded". */
	public void setMaxOccurs(String maxOccurs) {
		this.maxOccurs = "unbounded".equals(maxOccurs) ? Long.MAX_VALUE : Long.parseLong(maxOccurs.trim());
	}
}
