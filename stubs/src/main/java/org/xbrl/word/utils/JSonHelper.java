// Stand-in for the maker's org.xbrl.word.utils.JSonHelper (library not served by any registry):
// JSON to and from objects; Jackson for fromObject/readValue/parseWithJackson, fastjson for fastParse.
package org.xbrl.word.utils;

import java.util.Iterator;
import java.util.Map;

import net.obsavex.util.JsonHelper;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class JSonHelper {
	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS,
			false);

	private JSonHelper() {
	}

	/** The object as JSON text. */
	public static String fromObject(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The object as JSON text without the members that are null or equal to emptyText (e.g. ""). */
	public static String fromObjectWithTrim(Object value, String emptyText) {
		JsonNode tree = MAPPER.valueToTree(value);
		trim(tree, emptyText);
		return tree.toString();
	}

	private static void trim(JsonNode node, String emptyText) {
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext()) {
				JsonNode child = it.next().getValue();
				if (child.isNull() || (child.isTextual() && child.asText().equals(emptyText))) {
					it.remove();
				} else {
					trim(child, emptyText);
				}
			}
		} else if (node.isArray()) {
			for (JsonNode child : node) {
				trim(child, emptyText);
			}
		}
	}

	/** The JSON text read as type (Jackson, as net.obsavex.util.JsonHelper); null for null or blank text. */
	public static <T> T readValue(String json, Class<T> type) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return JsonHelper.fromJson(json, type);
	}

	/** Same as readValue. */
	public static <T> T parseWithJackson(String json, Class<T> type) {
		return readValue(json, type);
	}

	/** The JSON text read as type with fastjson; null for null or blank text. */
	public static <T> T fastParse(String json, Class<T> type) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return JSON.parseObject(json, type);
	}
}
