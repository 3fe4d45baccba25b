// Stand-in for system.xml.schema.XmlSchemaImport, a class of a library no registry serves; called members only.
// An xs:import of a schema: namespace and location.
package system.xml.schema;

public class XmlSchemaImport extends XmlSchemaExternal {

	private String namespace;

	/** An import made in parent. */
	public XmlSchemaImport(XmlSchema parent) {
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
