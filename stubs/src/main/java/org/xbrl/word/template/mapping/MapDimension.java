// Stand-in for org.xbrl.word.template.mapping.MapDimension, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A mapped dimension. */
public class MapDimension extends MapInfo {
	public String presentationRole;

	@Override
	public MapType getMapType() {
		return MapType.Dimension;
	}
}
