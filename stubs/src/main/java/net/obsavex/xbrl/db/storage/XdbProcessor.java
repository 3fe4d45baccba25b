// Stand-in for net.obsavex.xbrl.db.storage.XdbProcessor, a class of a library no registry serves; called members only.
// Plain: storing an XBRL instance into the database by its mappings is the library's engine; save() stores
// nothing and answers with a failed result that says so.
package net.obsavex.xbrl.db.storage;

import net.obsavex.xbrl.core.XbrlInstance;

public class XdbProcessor {
	public static void setCheckConfigChanged(boolean value) {
	}

	public static void clearMappingCache(String key) {
	}

	public void setSetup(XdbSetup setup) {
	}

	public void setConnection(XdbConnection connection) {
	}

	public XdbResults save(XbrlInput input) {
		return new XdbResults("XdbProcessor: storing an instance is not available");
	}

	/**
	 * Whether the instance can be stored without mappings; as nothing is stored here, false.
	 */
	public static boolean canImportDirect(XbrlInstance instance, Object options) {
		return false;
	}
}
