// Stand-in for system.qizx.api.IXdmSchemaInfo, a class of a library no registry serves; called members only.
// Schema information of a validated node.
package system.qizx.api;

import system.xml.schema.XmlSchemaType;

public interface IXdmSchemaInfo {

	XmlSchemaType getDataType();
}
