package net.obsavex.cloud.job.service.impl;

import java.util.Date;
import java.util.List;

import net.obsavex.cloud.job.SyncJobBean;
import net.obsavex.cloud.job.model.ScheduleJob;
import net.obsavex.cloud.job.model.ScheduleJobVo;
import net.obsavex.cloud.job.service.QuartzJobFactory;
import net.obsavex.cloud.word.dao.base.BaseDaoI;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.SchedulingException;
import org.springframework.stereotype.Component;

/**
 * Quartz operations for the jobs of cr_schedule_job. A ScheduleJob becomes a SyncJobBean job
 * (name and group of the job) that carries a ScheduleJobVo copy of the row under "jobParam", and
 * a cron trigger of the same name and group. Scheduler failures are rethrown as
 * SchedulingException.
 */
@Component
public class ScheduleUtils extends QuartzJobFactory {

	/** Key of the ScheduleJobVo in the job's data map. */
	private static final String JOB_PARAM_KEY = "jobParam";

	@Autowired
	private BaseDaoI<ScheduleJob> scheduleJobDao;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Every stored schedule job.
	 */
	public List<ScheduleJob> findList() {
		return scheduleJobDao.find("from ScheduleJob");
	}

	public JobKey getJobKey(String jobName, String jobGroup) {
		return JobKey.jobKey(jobName, jobGroup);
	}

	/**
	 * Same name and group as the job key, so getCronTrigger finds the trigger that
	 * createScheduleJob made.
	 */
	private TriggerKey getTriggerKey(String jobName, String jobGroup) {
		return TriggerKey.triggerKey(jobName, jobGroup);
	}

	/**
	 * The job's cron trigger, or null when the scheduler has none.
	 */
	public CronTrigger getCronTrigger(Scheduler scheduler, String jobName, String jobGroup) {
		try {
			Trigger trigger = scheduler.getTrigger(getTriggerKey(jobName, jobGroup));
			// A trigger of another kind under this key also gives null.
			return trigger instanceof CronTrigger ? (CronTrigger) trigger : null;
		} catch (SchedulerException e) {
			throw new SchedulingException("get trigger of " + jobGroup + "." + jobName, e);
		}
	}

	/**
	 * Schedules the job with its cron expression from now on; a job whose status is "PAUSED" is
	 * paused right away. A misfired run is skipped (the next regular time runs it).
	 */
	public void createScheduleJob(Scheduler scheduler, ScheduleJob scheduleJob) {
		String jobName = scheduleJob.getJobName();
		String jobGroup = scheduleJob.getJobGroup();
		JobDetail jobDetail = createJobDetail(SyncJobBean.class, false, applicationContext, jobName, jobGroup);
		ScheduleJobVo jobParam = new ScheduleJobVo();
		// The job data carries a ScheduleJobVo copy, not the entity. Later changes to the row
		// reach the scheduler only through updateScheduleJob.
		BeanUtils.copyProperties(scheduleJob, jobParam);
		jobDetail.getJobDataMap().put(JOB_PARAM_KEY, jobParam);
		// With DO_NOTHING, a run missed while the scheduler was down or busy is skipped.
		Trigger trigger = createCronTrigger(jobName, new Date(), scheduleJob.getCronExpression(),
				CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
		// Gives the trigger the key (jobName, jobGroup) that getCronTrigger looks up.
		trigger = trigger.getTriggerBuilder().withIdentity(getTriggerKey(jobName, jobGroup)).build();
		try {
			// Quartz refuses a job whose key is already scheduled, which is why updating deletes
			// first.
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			throw new SchedulingException("schedule " + jobGroup + "." + jobName, e);
		}
		if ("PAUSED".equalsIgnoreCase(scheduleJob.getStatus())) {
			// Done after scheduling because the job must be in the scheduler to be paused.
			pauseJob(scheduler, jobName, jobGroup);
		}
	}

	/**
	 * Replaces the scheduled job and its trigger by ones built from the changed row.
	 */
	public void updateScheduleJob(Scheduler scheduler, ScheduleJob scheduleJob) {
		// If createScheduleJob throws, the old job is already removed and the job stays
		// unscheduled.
		deleteScheduleJob(scheduler, scheduleJob.getJobName(), scheduleJob.getJobGroup());
		createScheduleJob(scheduler, scheduleJob);
	}

	/**
	 * Removes the job and its triggers from the scheduler (nothing when it is not scheduled).
	 */
	public void deleteScheduleJob(Scheduler scheduler, String jobName, String jobGroup) {
		onJob("delete", jobName, jobGroup, scheduler::deleteJob);
	}

	/**
	 * Runs the scheduled job once now, besides its regular times.
	 */
	public void runOnce(Scheduler scheduler, String jobName, String jobGroup) {
		onJob("run", jobName, jobGroup, scheduler::triggerJob);
	}

	public void pauseJob(Scheduler scheduler, String jobName, String jobGroup) {
		onJob("pause", jobName, jobGroup, scheduler::pauseJob);
	}

	public void resumeJob(Scheduler scheduler, String jobName, String jobGroup) {
		onJob("resume", jobName, jobGroup, scheduler::resumeJob);
	}

	/**
	 * A functional type that may throw the checked SchedulerException, so scheduler methods fit as
	 * method references.
	 */
	private interface JobCall {
		void call(JobKey key) throws SchedulerException;
	}

	private void onJob(String action, String jobName, String jobGroup, JobCall call) {
		try {
			call.call(getJobKey(jobName, jobGroup));
		} catch (SchedulerException e) {
			// The message names the action and the job as group.name.
			throw new SchedulingException(action + " " + jobGroup + "." + jobName, e);
		}
	}
}
