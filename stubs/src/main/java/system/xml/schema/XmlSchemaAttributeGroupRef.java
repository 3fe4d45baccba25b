// Stand-in for system.xml.schema.XmlSchemaAttributeGroupRef, a class of a library no registry serves; called
// members only. A reference to an attribute group by name.
package system.xml.schema;

import system.qizx.api.QName;

public class XmlSchemaAttributeGroupRef extends XmlSchemaAnnotated {

	private final XmlSchema schema;
	private QName refName;

	public XmlSchemaAttributeGroupRef(XmlSchema schema) {
		this.schema = schema;
	}

	public void setRefName(QName refName) {
		this.refName = refName;
	}
}
