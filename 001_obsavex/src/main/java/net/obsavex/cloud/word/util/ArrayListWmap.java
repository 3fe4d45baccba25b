package net.obsavex.cloud.word.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list that also keeps its elements by key. Keys are registered separately with putKey, so an
 * element may be listed without a key, or keyed without being listed.
 */
public class ArrayListWmap<K, V> extends ArrayList<V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Independent of the list: removing an element from the list leaves its key mapped.
	 */
	private final Map<K, V> keys = new HashMap<K, V>();

	public void putKey(K key, V value) {
		keys.put(key, value);
	}

	/**
	 * The value registered for the key, or null.
	 */
	public V getKey(K key) {
		return keys.get(key);
	}
}
