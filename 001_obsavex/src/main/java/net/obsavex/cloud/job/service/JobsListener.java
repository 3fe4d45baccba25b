package net.obsavex.cloud.job.service;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Global job listener of the Quartz scheduler: logs when each job starts, is vetoed and ends
 * (with its run time, and the failure if it threw).
 */
@Component
public class JobsListener implements JobListener {

	private static final Logger logger = LoggerFactory.getLogger(JobsListener.class);

	@Override
	public String getName() {
		// Quartz tells listeners apart by name, so this must differ from the names of other job
		// listeners.
		return "jobsListener";
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {
		// Info level, so every run of every job logs a start line and an end line.
		logger.info("job {} starts (trigger {})", context.getJobDetail().getKey(), context.getTrigger().getKey());
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {
		logger.info("job {} vetoed (trigger {})", context.getJobDetail().getKey(), context.getTrigger().getKey());
	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		if (jobException != null) {
			// Logged at error level with the exception, so its stack trace is kept; the run time
			// is in milliseconds.
			logger.error("job " + context.getJobDetail().getKey() + " failed after " + context.getJobRunTime() + " ms",
					jobException);
		} else {
			logger.info("job {} done in {} ms", context.getJobDetail().getKey(), context.getJobRunTime());
		}
	}
}
