/*
 * Maps cr_report_schedule, one row per report keyed by report id, holding seven milestone
 * timestamps: audit start, field day, deadline, the key event, disclosure, submission and
 * feedback. Every date is nullable and mapped as a TIMESTAMP, so the time of day is kept. With
 * dynamic insert and update only the dates that are set get written, so a row can be created with
 * just its key and the dates filled in later.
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
 * 报表进程日志
 */
@Entity
@Table(name = "cr_report_schedule")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportSchedule {
	/**
	 *主键为报告编号
     */
    private String reportId;
    /**
     * 审核开始时间
     */
    private Date auditApproach;
    /**
     *进驻企业时间
     */
    private Date fieldDay;
    /**
     *审计日程最晚截至日期
     */
    private Date reportExpDate;
    /**
     *关键时间点事件
     */
    private Date directorsHeld;
    /**
     *公告发布时间
     */
    private Date discDate;
    /**
     *提交时间
     */
    private Date submitDate;
    /**
     *反馈时间
     */
    private Date feedbackDate;
    
    
    /**
     * JPA needs the no-argument constructor to build instances when loading rows.
     */
    public CrReportSchedule(){}
    /**
     * Sets only the key; all dates stay null, so persisting this inserts just report_id.
     */
    public CrReportSchedule(String id){
    	this.reportId = id;
    }
    @Id
    @Column(name = "report_id")
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
    @Column(name = "audit_approach",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getAuditApproach() {
        return auditApproach;
    }

    public void setAuditApproach(Date auditApproach) {
        this.auditApproach = auditApproach;
    }
    @Column(name = "field_day",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getFieldDay() {
        return fieldDay;
    }

    public void setFieldDay(Date fieldDay) {
        this.fieldDay = fieldDay;
    }
    @Column(name = "report_exp_date",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getReportExpDate() {
        return reportExpDate;
    }

    public void setReportExpDate(Date reportExpDate) {
        this.reportExpDate = reportExpDate;
    }
    @Column(name = "directors_held",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDirectorsHeld() {
        return directorsHeld;
    }

    public void setDirectorsHeld(Date directorsHeld) {
        this.directorsHeld = directorsHeld;
    }
    /**
     * CrReportVO.getDiscDate reads this value and formats it as yyyy-MM-dd, dropping the time.
     */
    @Column(name = "disc_date",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDiscDate() {
        return discDate;
    }

    public void setDiscDate(Date discDate) {
        this.discDate = discDate;
    }
    @Column(name = "submit_date",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }
    /**
     * The column is spelled feedbac_date, so native SQL must use that name, while JPQL uses the
     * property feedbackDate.
     */
    @Column(name = "feedbac_date",length=7)
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getFeedbackDate() {
        return feedbackDate;
    }

    public void setFeedbackDate(Date feedbackDate) {
        this.feedbackDate = feedbackDate;
    }
}
