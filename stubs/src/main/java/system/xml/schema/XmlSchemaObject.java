// Stand-in for system.xml.schema.XmlSchemaObject, a class of a library no registry serves; called members only.
// Base of the schema object model (plain: keeps what is set).
package system.xml.schema;

public class XmlSchemaObject {
}
