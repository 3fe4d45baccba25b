// Stand-in for system.xml.schema.XmlSchemaAnnotated, a class of a library no registry serves (base of the
// schema objects the callers use).
package system.xml.schema;

public class XmlSchemaAnnotated extends XmlSchemaObject {
}
