// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultConfigSetFile (library not served by any registry): the row of
// a config file of a config set; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultConfigSetFile implements IRow {
	private String configId;
	private String configSetId;

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigSetId() {
		return configSetId;
	}

	public void setConfigSetId(String configSetId) {
		this.configSetId = configSetId;
	}
}
