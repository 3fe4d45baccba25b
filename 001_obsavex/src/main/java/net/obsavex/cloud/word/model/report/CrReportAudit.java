/*
 * Maps the approval state of one report: when it was approved, a flag, a completion ratio and the
 * opinion text. The row is keyed by a report id that the caller sets, since no generator is
 * declared.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 报告审批 cr_report_audit, one row per report.
 */
@Entity
@Table(name = "cr_report_audit", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportAudit {

	private String reportId;
	private Date auditTime;// 审批时间
	private Integer auditFlag;// 审批状态
	/**
	 * A nullable Integer, and this class sets no range for it.
	 */
	private Integer completeRatio;// 审批完成比例
	private String auditOpinion;// 审批意见

	@Id
	@Column(name = "report_id", unique = true, nullable = false, length = 36)
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * TIMESTAMP keeps the time of day as well as the date. JPA applies the length attribute only
	 * to string columns, so it has no effect here.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "audit_time", length = 7)
	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}

	@Column(name = "audit_flag")
	public Integer getAuditFlag() {
		return auditFlag;
	}

	public void setAuditFlag(Integer auditFlag) {
		this.auditFlag = auditFlag;
	}

	@Column(name = "complete_ratio")
	public Integer getCompleteRatio() {
		return completeRatio;
	}

	public void setCompleteRatio(Integer completeRatio) {
		this.completeRatio = completeRatio;
	}

	/**
	 * The opinion may hold up to 4000 characters.
	 */
	@Column(name = "audit_opinion", length = 4000)
	public String getAuditOpinion() {
		return auditOpinion;
	}

	public void setAuditOpinion(String auditOpinion) {
		this.auditOpinion = auditOpinion;
	}
}
