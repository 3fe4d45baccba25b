/*
 * A Quartz job that reads a ScheduleJobVo from the merged job data under "jobParam" and logs and
 * prints its name. Its data map is stored again after each run, runs of the same job never
 * overlap, and interrupting it always fails.
 */
package net.obsavex.cloud.job;

import net.obsavex.cloud.job.model.ScheduleJobVo;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncJobBean extends QuartzJobBean implements InterruptableJob {
	private static final Logger log = LoggerFactory.getLogger(SyncJobBean.class);

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		log.info("SyncJobFactory execute");
		// If "jobParam" is absent, job is null and the next line throws NullPointerException.
		ScheduleJobVo job = (ScheduleJobVo) context.getMergedJobDataMap().get("jobParam");
		System.out.println("jobName:" + job.getJobName() + "  " + job);
	}
	
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		throw new UnableToInterruptJobException("不支持终止JOB运行.");
	}
	
}
