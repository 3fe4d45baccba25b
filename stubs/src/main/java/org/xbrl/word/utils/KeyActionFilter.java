// Stand-in for the maker's org.xbrl.word.utils.KeyActionFilter (library not served by any registry):
// decides, from a report's parameters, which mapped items a fund report leaves out. The rule the parameters would
// carry is not known from the callers, so no item or section is left out.
package org.xbrl.word.utils;

import java.util.Map;

import org.xbrl.word.template.mapping.MapSection;

public class KeyActionFilter {
	public KeyActionFilter(Map<String, Object> parameters) {
	}

	/** Whether the item is left out; false for every item. */
	public boolean isNotValid(String itemName) {
		return false;
	}

	/** Whether the section is kept; true for every section. */
	public boolean processSectionKeyAction(MapSection section) {
		return true;
	}
}
