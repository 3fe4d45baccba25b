// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultConfigSet (library not served by any registry): the row of
// a set of XBRL-to-database config files for a report type, industry and version date; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

public class DefaultConfigSet extends DefaultSetRow {
	private String configSetId;
	private String configSetDesc;

	public String getConfigSetId() {
		return configSetId;
	}

	public void setConfigSetId(String configSetId) {
		this.configSetId = configSetId;
	}

	public String getConfigSetDesc() {
		return configSetDesc;
	}

	public void setConfigSetDesc(String configSetDesc) {
		this.configSetDesc = configSetDesc;
	}
}
