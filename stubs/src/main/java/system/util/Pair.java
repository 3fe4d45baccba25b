// Stand-in for system.util.Pair, a class of a library no registry serves; called members only.
// A key and a value, read as public fields (unlike the project's net.obsavex.cloud.html.autocalc.Pair,
// whose fields are private, so the importers stay on this class).
package system.util;

public class Pair<K, V> {

	public K key;
	public V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
