// Stand-in for the maker's org.xbrl.html.HtmlPageTags (library not served by any registry):
// page name -> tags of the page, as read from a template's Normal.page JSON; plain map.
package org.xbrl.html;

import java.util.LinkedHashMap;
import java.util.Set;

public class HtmlPageTags extends LinkedHashMap<String, Set<String>> {
	private static final long serialVersionUID = 1L;
}
