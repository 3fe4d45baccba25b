/*
 * JPA entity tracking the progress of one page within one report, keyed jointly by report_id and
 * page_id through PageStatusPKID. It records the page status, the start, submit and audit
 * timestamps, an audit status, a completion percentage and a completion date. The six-argument
 * constructor starts the page at 0 percent. The seven-argument one, which also takes an audit
 * status, starts it at 100. When the stored ratio is null, getCompleteRatio infers it from the
 * status.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * page status
 * 
 * 
 */
@Entity
@Table(name = "cr_page_status", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(PageStatusPKID.class)
public class CrPageStatus {

	private String status;
	private Date startDate;
	private Date submitDate;
	private Date auditDate;
	private String auditStatus;
	/**
	 * Nullable: getCompleteRatio replaces null with 0 or 100, and the constructors set only these
	 * two values.
	 */
	private Integer completeRatio;
	private Date completeDate;

	private String reportId;
	private String pageId;

	public CrPageStatus() {}

	/**
	 * Copies the fields of cd, not of this instance, into a new object, and a null cd yields an
	 * empty instance. Dates are shared references. The ratio goes through the getter, so a null
	 * ratio with status "submit" is copied as 100.
	 */
	public CrPageStatus clone(CrPageStatus cd) {
		CrPageStatus c = new CrPageStatus();
		if (cd != null) {
			c.setStatus(cd.getStatus());
			c.setStartDate(cd.getStartDate());
			c.setSubmitDate(cd.getSubmitDate());
			c.setAuditDate(cd.getAuditDate());
			c.setAuditStatus(cd.getAuditStatus());
			c.setCompleteRatio(cd.getCompleteRatio());
			c.setCompleteDate(cd.getCompleteDate());
			c.setReportId(cd.getReportId());
			c.setPageId(cd.getPageId());
		}

		return c;
	}

	/**
	 * Leaves auditStatus and completeDate null.
	 */
	public CrPageStatus(String reportId, String pageId, String status, Date startDate,
			Date submitDate, Date auditDate) {
		this.reportId = reportId;
		this.pageId = pageId;
		this.status = status;
		this.startDate = startDate;
		this.submitDate = submitDate;
		this.auditDate = auditDate;
		this.completeRatio = 0;
	}

	/**
	 * Sets the ratio to 100 but still leaves completeDate null.
	 */
	public CrPageStatus(String reportId, String pageId, String status, Date startDate,
			Date submitDate, Date auditDate, String auditStatus) {
		this.reportId = reportId;
		this.pageId = pageId;
		this.status = status;
		this.startDate = startDate;
		this.submitDate = submitDate;
		this.auditDate = auditDate;
		this.auditStatus = auditStatus;
		this.completeRatio = 100;
	}

	@Id
	@Column(name = "report_id")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Id
	@Column(name = "page_id")
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Column(name = "status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_date", length = 7)
	public Date getStartDate() {
		return this.startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "submit_date", length = 7)
	public Date getSubmitDate() {
		return this.submitDate;
	}

	public void setSubmitDate(Date submitDate) {
		this.submitDate = submitDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "audit_date", length = 7)
	public Date getAuditDate() {
		return this.auditDate;
	}

	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	public void setAuditStatus(String auditStatus) {
		this.auditStatus = auditStatus;
	}

	@Column(name = "audit_status")
	public String getAuditStatus() {
		return auditStatus;
	}

	@Column(name = "complete_ratio")
	public Integer getCompleteRatio() {
		// Fallback for a null ratio: a status of exactly "submit" gives 100, and any other status,
		// including null, gives 0.
		if (completeRatio == null)
			return "submit".equals(status) ? 100 : 0;
		return completeRatio;
	}

	public void setCompleteRatio(Integer completeRatio) {
		this.completeRatio = completeRatio;
	}

	@Column(name = "complete_date")
	public Date getCompleteDate() {
		return completeDate;
	}

	public void setCompleteDate(Date completeDate) {
		this.completeDate = completeDate;
	}
}
