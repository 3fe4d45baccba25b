/*
 * Carries the same ten properties as ScheduleJob with no persistence mapping, so the copy that
 * ScheduleUtils puts into the job data map is a plain serializable bean.
 */
package net.obsavex.cloud.job.model;

import java.io.Serializable;

/**
 * The values of a ScheduleJob that travel with the scheduled Quartz job (job data "jobParam");
 * same property names, so BeanUtils.copyProperties copies between the two.
 */
public class ScheduleJobVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Names and types must stay the same as in ScheduleJob: BeanUtils.copyProperties copies only
	 * properties with the same name and an assignable type, so a renamed or retyped field is
	 * silently left null.
	 */
	private Long scheduleJobId;
	private String jobName;
	private String jobGroup;
	private String aliasName;
	private String status;
	private String cronExpression;
	private Boolean isSync;
	private String description;
	private String jobParams;
	private String jobTrigger;

	public Long getScheduleJobId() {
		return scheduleJobId;
	}

	public void setScheduleJobId(Long scheduleJobId) {
		this.scheduleJobId = scheduleJobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public Boolean getIsSync() {
		return isSync;
	}

	public void setIsSync(Boolean isSync) {
		this.isSync = isSync;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJobParams() {
		return jobParams;
	}

	public void setJobParams(String jobParams) {
		this.jobParams = jobParams;
	}

	public String getJobTrigger() {
		return jobTrigger;
	}

	public void setJobTrigger(String jobTrigger) {
		this.jobTrigger = jobTrigger;
	}

	/**
	 * Gives group.name (cron), for example reports.daily (0 0 2 * * ?) for group reports, name
	 * daily and that cron expression; a null part prints as null.
	 */
	@Override
	public String toString() {
		return jobGroup + "." + jobName + " (" + cronExpression + ")";
	}
}
