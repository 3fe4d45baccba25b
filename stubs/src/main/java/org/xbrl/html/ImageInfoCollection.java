// Stand-in for the maker's org.xbrl.html.ImageInfoCollection (library not served by any registry):
// chart name -> image info, as read from a template's Normal.imginfo JSON; plain map.
package org.xbrl.html;

import java.util.LinkedHashMap;

public class ImageInfoCollection extends LinkedHashMap<String, ImageInfo> {
	private static final long serialVersionUID = 1L;
}
