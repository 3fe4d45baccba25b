// Stand-in for system.xml.schema.XmlSchemaAttributeGroupRef, a class of a library no registry serves; called
// members only. A reference to an attribute group by name (not kept: nothing reads it back).
package system.xml.schema;

import system.qizx.api.QName;

public class XmlSchemaAttributeGroupRef extends XmlSchemaAnnotated {

	public XmlSchemaAttributeGroupRef(XmlSchema schema) {
	}

	public void setRefName(QName refName) {
	}
}
