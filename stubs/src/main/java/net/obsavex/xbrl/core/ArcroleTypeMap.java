// Stand-in for net.obsavex.xbrl.core.ArcroleTypeMap, a class of a library no registry serves; called members only.
// The arcrole types of a DTS by arcrole URI.
package net.obsavex.xbrl.core;

import java.util.LinkedHashMap;

public class ArcroleTypeMap extends LinkedHashMap<String, ArcroleType[]> {
	private static final long serialVersionUID = 1L;

	/**
	 * The first arcrole type of that URI, or null.
	 */
	public ArcroleType getSingle(String arcroleURI) {
		ArcroleType[] types = get(arcroleURI);
		return types == null || types.length == 0 ? null : types[0];
	}
}
