// Stand-in for system.xml.schema.XmlSchemaExternal, a class of a library no registry serves (base of
// XmlSchemaImport): a reference to another schema document (location and schema are not kept: nothing reads them
// back).
package system.xml.schema;

public class XmlSchemaExternal extends XmlSchemaAnnotated {

	public void setSchemaLocation(String schemaLocation) {
	}

	public void setSchema(XmlSchema schema) {
	}
}
