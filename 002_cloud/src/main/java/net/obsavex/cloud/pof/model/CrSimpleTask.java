/*
 * JPA entity for cr_simple_task, keyed by task_id and mapped through its getters. Hibernate
 * inserts only non-null properties and updates only changed ones.
 */
package net.obsavex.cloud.pof.model;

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
 * 报送任务简表 cr_simple_task: the report types and end dates a report may be created for
 * (ProxyFileServiceImpl.createReport).
 */
@Entity
@Table(name = "cr_simple_task", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrSimpleTask {

	private String id;
	private String taskName; // 任务名称，接在基金名称后作报告名称
	private String reportType;
	private Date reportEndDate; // 报告截止日
	private Date reportBeginDate; // 报送开始日
	private Date endDate; // 报送截止日

	/**
	 * The Java property is id but the column is task_id; no generator is declared, so the caller
	 * assigns it.
	 */
	@Id
	@Column(name = "task_id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "task_name", length = 200)
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Column(name = "report_type", length = 50)
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * TemporalType.DATE stores only the calendar date; any time of day on the Date is dropped when
	 * written.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "report_end_date")
	public Date getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(Date reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	@Temporal(TemporalType.DATE)
	@Column(name = "report_begin_date")
	public Date getReportBeginDate() {
		return reportBeginDate;
	}

	public void setReportBeginDate(Date reportBeginDate) {
		this.reportBeginDate = reportBeginDate;
	}

	@Temporal(TemporalType.DATE)
	@Column(name = "end_date")
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
