// Stand-in for the maker's org.xbrl.word.common.util.JSonHelper (library not served by any registry): JSON text to and
// from objects, over Jackson; unknown properties are ignored when reading.
package org.xbrl.word.common.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSonHelper {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JSonHelper() {
	}

	/** The object as JSON text; text that cannot be made throws IllegalArgumentException. */
	public static String fromObject(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The object read from JSON text (null for empty text); text that does not parse throws IllegalArgumentException. */
	public static <T> T parseWithJackson(String json, Class<T> type) {
		if (json == null || json.trim().length() == 0)
			return null;
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
