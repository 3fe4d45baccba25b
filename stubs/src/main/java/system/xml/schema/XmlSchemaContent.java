// Stand-in for system.xml.schema.XmlSchemaContent, a class of a library no registry serves; called members
// only. A restriction or extension inside a content model.
package system.xml.schema;

public class XmlSchemaContent extends XmlSchemaAnnotated {
}
