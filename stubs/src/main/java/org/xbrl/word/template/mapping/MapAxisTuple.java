// Stand-in for org.xbrl.word.template.mapping.MapAxisTuple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A repeated part whose rows are the members of an axis (dimension). */
public class MapAxisTuple extends MapTupleBase {
	@Override
	public MapType getMapType() {
		return MapType.AxisTuple;
	}

	/** The dimension child bound to that concept; null when there is none. */
	public MapDimension getDimension(String concept) {
		for (IMapInfo child : getChildren()) {
			if (child instanceof MapDimension && concept != null && concept.equals(child.getConcept()))
				return (MapDimension) child;
		}
		return null;
	}

	/** The typed axis values in ascending order of their text. */
	public Collection<Object> sortTypedAxisValue(Collection<Object> values) {
		List<Object> list = new ArrayList<Object>(values);
		list.sort((a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		return list;
	}
}
