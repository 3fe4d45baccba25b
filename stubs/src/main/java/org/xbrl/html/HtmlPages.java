// Stand-in for the maker's org.xbrl.html.HtmlPages (library not served by any registry):
// page id -> page info, as read from a template's page-info JSON; plain map.
package org.xbrl.html;

import java.util.LinkedHashMap;

public class HtmlPages extends LinkedHashMap<String, PageInfo> {
	private static final long serialVersionUID = 1L;
}
