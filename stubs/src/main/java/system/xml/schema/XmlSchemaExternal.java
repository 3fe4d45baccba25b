// Stand-in for system.xml.schema.XmlSchemaExternal, a class of a library no registry serves (base of
// XmlSchemaImport): a reference to another schema document.
package system.xml.schema;

public class XmlSchemaExternal extends XmlSchemaAnnotated {

	private String schemaLocation;
	private XmlSchema schema;

	public XmlSchemaExternal() {
	}

	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	public void setSchema(XmlSchema schema) {
		this.schema = schema;
	}
}
