/*
 * Maps one row of cr_schedule_job to a scheduled job. ScheduleUtils copies the row into a
 * ScheduleJobVo with BeanUtils.copyProperties, uses jobName and jobGroup as both the Quartz job
 * key and trigger key, and builds the cron trigger from cronExpression. The mapping annotations
 * sit on the getters, so Hibernate reads and writes the values through these accessors. With
 * DynamicInsert and DynamicUpdate, an insert leaves out null properties and an update writes only
 * the columns that changed.
 */
package net.obsavex.cloud.job.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;

/**
 * 排程任务 cr_schedule_job: a Quartz job (name, group) with its cron expression; ScheduleUtils
 * schedules it with a ScheduleJobVo copy of these values.
 */
@Entity
@Table(name = "cr_schedule_job", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ScheduleJob implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long scheduleJobId;
	/**
	 * Together with jobGroup this names both the Quartz job and its trigger, so each pair must be
	 * unique among scheduled jobs; scheduling a second row with the same pair makes ScheduleUtils
	 * throw a SchedulingException.
	 */
	private String jobName; // 任务名称
	private String jobGroup; // 任务分组
	private String aliasName; // 任务别名
	/**
	 * createScheduleJob pauses the job right after scheduling when this equals PAUSED in any
	 * letter case; any other value, null included, leaves the job to run at its cron times.
	 */
	private String status; // NORMAL / PAUSED
	private String cronExpression;
	private Boolean isSync; // 是否同步执行
	private String description;
	private String jobParams; // 任务参数
	private String jobTrigger;

	/**
	 * The increment generator hands out the highest stored id plus one, counted inside this
	 * process.
	 */
	@Id
	@GenericGenerator(name = "generator", strategy = "increment")
	@GeneratedValue(generator = "generator")
	@Column(name = "schedule_job_id", unique = true, nullable = false)
	public Long getScheduleJobId() {
		return scheduleJobId;
	}

	public void setScheduleJobId(Long scheduleJobId) {
		this.scheduleJobId = scheduleJobId;
	}

	@Column(name = "job_name", length = 100)
	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	@Column(name = "job_group", length = 100)
	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	@Column(name = "alias_name", length = 200)
	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	@Column(name = "status", length = 20)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "cron_expression", length = 100)
	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	@Column(name = "is_sync")
	public Boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(Boolean isSync) {
		this.isSync = isSync;
	}

	@Column(name = "description", length = 500)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The text goes unchanged into the ScheduleJobVo that is stored with the scheduled job.
	 */
	@Column(name = "job_params", length = 2000)
	public String getJobParams() {
		return jobParams;
	}

	public void setJobParams(String jobParams) {
		this.jobParams = jobParams;
	}

	/**
	 * Not persisted: the name of the job's trigger, as read from the scheduler.
	 */
	@Transient
	public String getJobTrigger() {
		return jobTrigger;
	}

	public void setJobTrigger(String jobTrigger) {
		this.jobTrigger = jobTrigger;
	}
}
