// Stand-in for system.xml.schema.XmlSchemaType, a class of a library no registry serves (the type of
// IXdmSchemaInfo.getDataType()): a schema type with its built-in type code.
package system.xml.schema;

public class XmlSchemaType extends XmlSchemaAnnotated {

	private String name;
	private XmlTypeCode typeCode = XmlTypeCode.None;

	/** The type's name (null for an anonymous type). */
	public String getName() {
		return name;
	}

	public XmlTypeCode getTypeCode() {
		return typeCode;
	}
}
