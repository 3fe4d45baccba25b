// Stand-in for org.xbrl.word.template.mapping.MapPlaceholder, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A placeholder of a mapping, possibly standing for a page (mapping files are not read here, so none does). */
public class MapPlaceholder extends MapInfo {
	@Override
	public MapType getMapType() {
		return MapType.Placeholder;
	}

	public boolean isPage() {
		return false;
	}

	public String getPageCode() {
		return null;
	}
}
