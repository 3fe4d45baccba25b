// Stand-in for net.obsavex.xbrl.db.storage.XdbSync, a class of a library no registry serves; called members only.
// Plain: the table synchronisation (create/alter from the column list) is the library's engine and is not done here.
package net.obsavex.xbrl.db.storage;

import java.util.List;

public class XdbSync {
	public XdbSync(XdbConnection connection) {
	}

	public void syncTable(ConfigTable table, List<ConfigColumn> columns, Object options) {
	}
}
