// Stand-in for org.xbrl.word.template.mapping.MapPlaceholder, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A placeholder of a mapping, possibly standing for a page. */
public class MapPlaceholder extends MapInfo {
	private boolean page;
	private String pageCode;

	public MapPlaceholder() {
	}

	@Override
	public MapType getMapType() {
		return MapType.Placeholder;
	}

	public boolean isPage() {
		return this.page;
	}

	public String getPageCode() {
		return this.pageCode;
	}
}
