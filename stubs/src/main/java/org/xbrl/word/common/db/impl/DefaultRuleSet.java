// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultRuleSet (library not served by any registry): the row of
// a set of global rule files for a report type, industry and version date; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

public class DefaultRuleSet extends DefaultSetRow {
	private String ruleSetId;
	private String ruleSetDesc;

	public String getRuleSetId() {
		return ruleSetId;
	}

	public void setRuleSetId(String ruleSetId) {
		this.ruleSetId = ruleSetId;
	}

	public String getRuleSetDesc() {
		return ruleSetDesc;
	}

	public void setRuleSetDesc(String ruleSetDesc) {
		this.ruleSetDesc = ruleSetDesc;
	}
}
