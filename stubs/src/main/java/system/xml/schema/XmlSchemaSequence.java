// Stand-in for system.xml.schema.XmlSchemaSequence, a class of a library no registry serves; called members
// only. An xs:sequence.
package system.xml.schema;

public class XmlSchemaSequence extends XmlSchemaGroupBase {
}
