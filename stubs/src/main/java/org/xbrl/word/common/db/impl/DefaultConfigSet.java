// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultConfigSet (library not served by any registry): the row of
// a set of XBRL-to-database config files for a report type, industry and version date; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultConfigSet implements IRow {
	private String configSetId;
	private String reportType;
	private String industryCode;
	private String versionDate;
	private String configSetDesc;
	private String useDefaultSet;
	private String deptCode;

	public String getConfigSetId() {
		return configSetId;
	}

	public void setConfigSetId(String configSetId) {
		this.configSetId = configSetId;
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

	public String getConfigSetDesc() {
		return configSetDesc;
	}

	public void setConfigSetDesc(String configSetDesc) {
		this.configSetDesc = configSetDesc;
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
