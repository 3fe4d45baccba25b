// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultConfig (library not served by any registry): the row of
// an XBRL-to-database config file; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultConfig implements IRow {
	private String id;
	private String configURI;
	private String industryCode;
	private String configDesc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConfigURI() {
		return configURI;
	}

	public void setConfigURI(String configURI) {
		this.configURI = configURI;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getConfigDesc() {
		return configDesc;
	}

	public void setConfigDesc(String configDesc) {
		this.configDesc = configDesc;
	}
}
