// Stand-in for net.obsavex.xbrl.core.RoleTypeMap, a class of a library no registry serves; called members only.
// The role types of a DTS by role URI.
package net.obsavex.xbrl.core;

import java.util.LinkedHashMap;

public class RoleTypeMap extends LinkedHashMap<String, RoleType[]> {
	private static final long serialVersionUID = 1L;

	/**
	 * The first role type of that URI, or null.
	 */
	public RoleType getSingle(String roleURI) {
		RoleType[] types = get(roleURI);
		return types == null || types.length == 0 ? null : types[0];
	}

	/**
	 * The role types of that URI; empty when there are none.
	 */
	@Override
	public RoleType[] get(Object roleURI) {
		RoleType[] types = super.get(roleURI);
		return types != null ? types : new RoleType[0];
	}
}
