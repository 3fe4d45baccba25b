// Stand-in for org.xbrl.word.template.mapping.MapMeasure, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A mapped unit measure. */
public class MapMeasure extends MapInfo {
	@Override
	public MapType getMapType() {
		return MapType.Measure;
	}
}
