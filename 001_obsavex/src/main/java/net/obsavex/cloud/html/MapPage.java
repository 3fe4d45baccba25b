/*
 * A mapping region for a page whose children can be appended directly to the inherited children
 * list.
 */
package net.obsavex.cloud.html;

import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapRegion;

public class MapPage extends MapRegion {
	public MapPage(DocumentMapping mapping) {
		super(mapping);
	}

	public void appendChild(IMapInfo child) {
		super.getChildren().add(child);
	}
}
