// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultRuleSet (library not served by any registry): the row of
// a set of global rule files for a report type, industry and version date; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultRuleSet implements IRow {
	private String ruleSetId;
	private String reportType;
	private String industryCode;
	private String versionDate;
	private String ruleSetDesc;
	private String useDefaultSet;
	private String deptCode;

	public String getRuleSetId() {
		return ruleSetId;
	}

	public void setRuleSetId(String ruleSetId) {
		this.ruleSetId = ruleSetId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	public String getRuleSetDesc() {
		return ruleSetDesc;
	}

	public void setRuleSetDesc(String ruleSetDesc) {
		this.ruleSetDesc = ruleSetDesc;
	}

	public String getUseDefaultSet() {
		return useDefaultSet;
	}

	public void setUseDefaultSet(String useDefaultSet) {
		this.useDefaultSet = useDefaultSet;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
