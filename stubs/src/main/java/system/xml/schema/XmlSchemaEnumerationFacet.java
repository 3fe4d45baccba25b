// Stand-in for system.xml.schema.XmlSchemaEnumerationFacet, a class of a library no registry serves; called
// members only. An xs:enumeration facet.
package system.xml.schema;

public class XmlSchemaEnumerationFacet extends XmlSchemaFacet {
}
