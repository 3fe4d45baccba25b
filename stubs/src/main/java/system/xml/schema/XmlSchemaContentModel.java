// Stand-in for system.xml.schema.XmlSchemaContentModel, a class of a library no registry serves; called
// members only. Simple or complex content of a complex type.
package system.xml.schema;

public class XmlSchemaContentModel extends XmlSchemaAnnotated {

	private XmlSchemaContent content;

	/** The restriction or extension. */
	public XmlSchemaContent getContent() {
		return content;
	}
}
