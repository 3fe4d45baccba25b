// Stand-in for system.qizx.util.NamespaceContext, a class of a library no registry serves; called members
// only. An ordered list of prefix-to-namespace bindings; a prefix bound again takes the new namespace.
package system.qizx.util;

import java.util.ArrayList;
import java.util.List;

public class NamespaceContext {

	private final List<String> prefixes = new ArrayList<String>();
	private final List<String> uris = new ArrayList<String>();

	public void addMapping(String prefix, String namespaceURI) {
		String p = prefix == null ? "" : prefix;
		int i = prefixes.indexOf(p);
		if (i >= 0) {
			uris.set(i, namespaceURI);
		} else {
			prefixes.add(p);
			uris.add(namespaceURI);
		}
	}

	public void add(String prefix, String namespaceURI) {
		addMapping(prefix, namespaceURI);
	}

	public int size() {
		return prefixes.size();
	}

	public String getPrefix(int index) {
		return prefixes.get(index);
	}

	public String getNamespaceURI(int index) {
		return uris.get(index);
	}

	/** The namespace bound to prefix, or null. */
	public String getNamespaceURI(String prefix) {
		int i = prefixes.indexOf(prefix == null ? "" : prefix);
		return i < 0 ? null : uris.get(i);
	}

	/** A prefix bound to the namespace, or null. */
	public String getPrefix(String namespaceURI) {
		int i = uris.indexOf(namespaceURI);
		return i < 0 ? null : prefixes.get(i);
	}

	public String[] getPrefixes() {
		return prefixes.toArray(new String[0]);
	}
}
