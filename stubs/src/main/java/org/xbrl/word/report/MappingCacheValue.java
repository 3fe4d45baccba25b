// Stand-in for the maker's org.xbrl.word.report.MappingCacheValue (library not served by any registry):
// the cached mapping objects of a template directory, keyed by file; plain map.
package org.xbrl.word.report;

import java.util.concurrent.ConcurrentHashMap;

public class MappingCacheValue extends ConcurrentHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
