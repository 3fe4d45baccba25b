// Stand-in for the maker's org.xbrl.word.common.util.JSonHelper (library not served by any registry): JSON text to and
// from objects, over Jackson (as excel.utils.Jackson2Helper); unknown properties are ignored when reading.
package org.xbrl.word.common.util;

import net.obsavex.xbrl.excel.utils.Jackson2Helper;

public class JSonHelper {
	private JSonHelper() {
	}

	/** The object as JSON text; text that cannot be made throws IllegalArgumentException. */
	public static String fromObject(Object value) {
		return Jackson2Helper.fromObject(value);
	}

	/** The object read from JSON text (null for empty text); text that does not parse throws IllegalArgumentException. */
	public static <T> T parseWithJackson(String json, Class<T> type) {
		if (json == null || json.trim().length() == 0)
			return null;
		return Jackson2Helper.parseObject(json, type);
	}
}
