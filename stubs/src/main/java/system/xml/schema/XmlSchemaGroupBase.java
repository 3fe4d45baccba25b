// Stand-in for system.xml.schema.XmlSchemaGroupBase, a class of a library no registry serves; called members
// only. A model group: its particles.
package system.xml.schema;

import java.util.ArrayList;
import java.util.List;

public class XmlSchemaGroupBase extends XmlSchemaParticle {

	private final List<XmlSchemaObject> items = new ArrayList<XmlSchemaObject>();

	/** The particles of the group (live list). */
	public List<XmlSchemaObject> getItems() {
		return items;
	}
}
