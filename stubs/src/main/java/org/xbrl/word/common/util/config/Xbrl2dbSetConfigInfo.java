// Stand-in for the maker's org.xbrl.word.common.util.config.Xbrl2dbSetConfigInfo (library not served by any registry):
// an XBRL-to-database config set entry of the publish configuration: <xbrlSet id description
// industryCode reportType useDefaultSet version deptCode updateTime><info id/>...</xbrlSet>.
package org.xbrl.word.common.util.config;

import java.util.ArrayList;
import java.util.List;

public class Xbrl2dbSetConfigInfo {
	private String id;
	private String description;
	private String industryCode;
	private String reportType;
	private String useDefaultSet;
	private String version;
	private String deptCode;
	private String updateTime;
	private List<String> infoIdList = new ArrayList<String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getUseDefaultSet() {
		return useDefaultSet;
	}

	public void setUseDefaultSet(String useDefaultSet) {
		this.useDefaultSet = useDefaultSet;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public List<String> getInfoIdList() {
		return infoIdList;
	}
}
