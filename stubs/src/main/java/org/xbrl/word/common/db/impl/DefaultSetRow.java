// Shared base (package-private, no type of the maker's library) of the stand-ins DefaultConfigSet and DefaultRuleSet:
// the columns a set of config or rule files has for its report type, industry, version date and department.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

abstract class DefaultSetRow implements IRow {
	private String reportType;
	private String industryCode;
	private String versionDate;
	private String useDefaultSet;
	private String deptCode;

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
