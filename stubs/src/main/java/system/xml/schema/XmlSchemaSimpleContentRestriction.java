// Stand-in for system.xml.schema.XmlSchemaSimpleContentRestriction, a class of a library no registry serves;
// called members only. A restriction of simple content: its facets.
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

public class XmlSchemaSimpleContentRestriction extends XmlSchemaContent {

	private final List<XmlSchemaFacet> facets = new ArrayList<XmlSchemaFacet>();

	/** The facets (live list). */
	public List<XmlSchemaFacet> getFacets() {
		return facets;
	}
}
