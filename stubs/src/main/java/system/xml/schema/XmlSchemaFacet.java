// Stand-in for system.xml.schema.XmlSchemaFacet, a class of a library no registry serves; called members only.
// A facet with its value.
package system.xml.schema;

public class XmlSchemaFacet extends XmlSchemaAnnotated {

	private String value;

	public String getValue() {
		return value;
	}
}
