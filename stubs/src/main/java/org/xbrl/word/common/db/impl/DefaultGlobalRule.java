// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultGlobalRule (library not served by any registry): the row of
// a global rule file; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultGlobalRule implements IRow {
	private String ruleId;
	private String ruleURI;
	private String industryCode;
	private String ruleDesc;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleURI() {
		return ruleURI;
	}

	public void setRuleURI(String ruleURI) {
		this.ruleURI = ruleURI;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getRuleDesc() {
		return ruleDesc;
	}

	public void setRuleDesc(String ruleDesc) {
		this.ruleDesc = ruleDesc;
	}
}
