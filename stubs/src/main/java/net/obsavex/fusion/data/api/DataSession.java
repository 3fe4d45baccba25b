// Stand-in for net.obsavex.fusion.data.api.DataSession, a class of a library no registry serves; called members only.
// Plain: objects cached for a data pass, by kind and key.
package net.obsavex.fusion.data.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSession {

	private final Map<String, Map<String, Object>> values = new ConcurrentHashMap<String, Map<String, Object>>();

	/** The object kept under kind and key, or null. */
	public Object get(String kind, String key) {
		Map<String, Object> m = values.get(kind);
		return m == null || key == null ? null : m.get(key);
	}

	/** Keeps value under kind and key (null removes it). */
	public void put(String kind, String key, Object value) {
		Map<String, Object> m = values.computeIfAbsent(kind, k -> new ConcurrentHashMap<String, Object>());
		if (value == null)
			m.remove(key);
		else
			m.put(key, value);
	}
}
