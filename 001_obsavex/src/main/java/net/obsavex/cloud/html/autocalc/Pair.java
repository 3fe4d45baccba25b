/*
 * Holds a key and a value plus an optional list of child pairs, forming a tree; the child list is
 * created on first access and callers add children to it directly.
 */
package net.obsavex.cloud.html.autocalc;

import java.util.ArrayList;
import java.util.List;

/**
 * 键值对，可带子节点。
 */
public class Pair<K, V> {
	private K key;
	private V value;
	private List<Pair<K, V>> children;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public List<Pair<K, V>> getChildren() {
		if (children == null)
			children = new ArrayList<Pair<K, V>>();
		return children;
	}

	@Override
	public String toString() {
		return "Pair [k=" + key + ", v=" + value + "]";
	}
}
