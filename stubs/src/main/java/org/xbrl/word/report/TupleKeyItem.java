// Stand-in for the maker's org.xbrl.word.report.TupleKeyItem (library not served by any registry):
// one key item of a tuple key; plain holder.
package org.xbrl.word.report;

import org.xbrl.word.template.mapping.MapItemType;

public class TupleKeyItem {
	private final MapItemType mapItem;

	public TupleKeyItem(MapItemType mapItem) {
		this.mapItem = mapItem;
	}

	public MapItemType getMapItem() {
		return mapItem;
	}
}
