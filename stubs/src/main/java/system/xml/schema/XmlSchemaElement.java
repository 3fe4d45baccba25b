// Stand-in for system.xml.schema.XmlSchemaElement, a class of a library no registry serves; called members
// only. An element declaration.
package system.xml.schema;

public class XmlSchemaElement extends XmlSchemaParticle {
}
