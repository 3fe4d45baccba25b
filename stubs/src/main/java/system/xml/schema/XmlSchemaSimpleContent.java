// Stand-in for system.xml.schema.XmlSchemaSimpleContent, a class of a library no registry serves; called
// members only. xs:simpleContent.
package system.xml.schema;

public class XmlSchemaSimpleContent extends XmlSchemaContentModel {
}
