// Stand-in for org.xbrl.word.template.mapping.MapItem, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A plain item node of a mapping. */
public class MapItem extends MapItemType {
	public MapItem(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}
}
