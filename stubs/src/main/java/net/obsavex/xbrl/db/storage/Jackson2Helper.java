// Stand-in for net.obsavex.xbrl.db.storage.Jackson2Helper, a class of a library no registry serves; called members only.
// JSON over Jackson 2 (as excel.utils.Jackson2Helper).
package net.obsavex.xbrl.db.storage;

public class Jackson2Helper {

	/**
	 * The object as JSON text.
	 */
	public static String fromObject(Object object) {
		return net.obsavex.xbrl.excel.utils.Jackson2Helper.fromObject(object);
	}
}
