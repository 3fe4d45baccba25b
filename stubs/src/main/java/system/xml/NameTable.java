// Stand-in for system.xml.NameTable, a class of a library no registry serves; called members only.
// Atomizes strings: add returns one shared instance per distinct value.
package system.xml;

import java.util.concurrent.ConcurrentHashMap;

public class NameTable {

	private final ConcurrentHashMap<String, String> names = new ConcurrentHashMap<String, String>();

	/** The table's instance of the string (the string itself when it is new). */
	public String add(String name) {
		String old = names.putIfAbsent(name, name);
		return old != null ? old : name;
	}
}
