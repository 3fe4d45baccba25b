// Stand-in for net.obsavex.xbrl.db.storage.ConfigTable, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.List;

public class ConfigTable {
	private final List<ConfigColumn> columns = new ArrayList<ConfigColumn>();

	public void setTableName(String tableName) {
	}

	public void setTableComment(String tableComment) {
	}

	/**
	 * The live column list; callers add to it.
	 */
	public List<ConfigColumn> getColumns() {
		return columns;
	}
}
