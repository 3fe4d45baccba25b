// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultRuleSetFile (library not served by any registry): the row of
// a rule file of a rule set; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultRuleSetFile implements IRow {
	private String ruleId;
	private String ruleSetId;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleSetId() {
		return ruleSetId;
	}

	public void setRuleSetId(String ruleSetId) {
		this.ruleSetId = ruleSetId;
	}
}
