// Stand-in for org.xbrl.word.template.mapping.MapRegion, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

/** A region of a mapping that groups nodes (e.g. a page). */
public class MapRegion extends MapInfo implements IExtendRegion, IControlRegion {
	private final List<VirtualTuple> tupleRef = new ArrayList<VirtualTuple>();

	public MapRegion(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	@Override
	public MapType getMapType() {
		return MapType.Region;
	}

	@Override
	public List<VirtualTuple> getTupleRef() {
		return this.tupleRef;
	}
}
