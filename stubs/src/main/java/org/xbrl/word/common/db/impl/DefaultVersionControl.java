// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultVersionControl (library not served by any registry): the row of
// the lowest application and template versions for a report type and industry; the project's entity subclass maps the columns on its overriding getters.
package org.xbrl.word.common.db.impl;

import org.xbrl.word.common.db.IRow;

public class DefaultVersionControl implements IRow {
	private String versionId;
	private String useDefaultSet;
	private String versionDate;
	private String industryCode;
	private String reportType;
	private String minAppVersion;
	private String minTemplateVersion;
	private String deptCode;

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getUseDefaultSet() {
		return useDefaultSet;
	}

	public void setUseDefaultSet(String useDefaultSet) {
		this.useDefaultSet = useDefaultSet;
	}

	public String getVersionDate() {
		return versionDate;
	}

	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getMinAppVersion() {
		return minAppVersion;
	}

	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}

	public String getMinTemplateVersion() {
		return minTemplateVersion;
	}

	public void setMinTemplateVersion(String minTemplateVersion) {
		this.minTemplateVersion = minTemplateVersion;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
}
