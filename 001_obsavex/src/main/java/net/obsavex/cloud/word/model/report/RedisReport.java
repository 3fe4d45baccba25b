/*
 * Serializable carrier of a report id, a company id, an audit flag, auditTime and discDate. All
 * five are plain strings with no parsing or checks, and the class has no logic beyond getters and
 * setters.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

public class RedisReport  implements Serializable{
	/**
	 * A fixed serialVersionUID lets Java deserialization accept streams written after fields were
	 * added or removed, as long as the remaining field types still fit.
	 */
	private static final long serialVersionUID = 1L;
	private String reportId;
	private String auditFlag;
	private String compId;
	private String auditTime;
	private String discDate;
	public String getAuditFlag() {
		return auditFlag;
	}
	public void setAuditFlag(String auditFlag) {
		this.auditFlag = auditFlag;
	}
	public String getCompId() {
		return compId;
	}
	public void setCompId(String compId) {
		this.compId = compId;
	}
	public String getAuditTime() {
		return auditTime;
	}
	public void setAuditTime(String auditTime) {
		this.auditTime = auditTime;
	}
	public String getDiscDate() {
		return discDate;
	}
	public void setDiscDate(String discDate) {
		this.discDate = discDate;
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
	

}
