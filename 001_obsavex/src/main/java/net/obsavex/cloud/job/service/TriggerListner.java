/*
 * Writes trigger events to the log with the trigger key and the key of the job it fires; only
 * misfires are logged above debug level.
 */
package net.obsavex.cloud.job.service;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.Trigger.CompletedExecutionInstruction;
import org.quartz.TriggerListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Global trigger listener of the Quartz scheduler: logs fired, misfired and completed triggers;
 * vetoes no execution.
 */
@Component
public class TriggerListner implements TriggerListener {

	private static final Logger logger = LoggerFactory.getLogger(TriggerListner.class);

	@Override
	public String getName() {
		// Must differ from the names of other trigger listeners added to the scheduler.
		return "triggerListner";
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		logger.debug("trigger {} fired for job {}", trigger.getKey(), trigger.getJobKey());
	}

	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		// Returning false lets each fired trigger run its job; true would make Quartz skip the run
		// and report it to job listeners such as JobsListener through jobExecutionVetoed.
		return false;
	}

	@Override
	public void triggerMisfired(Trigger trigger) {
		logger.warn("trigger {} of job {} misfired", trigger.getKey(), trigger.getJobKey());
	}

	@Override
	public void triggerComplete(Trigger trigger, JobExecutionContext context,
			CompletedExecutionInstruction triggerInstructionCode) {
		// The instruction code tells the scheduler what to do with the trigger next, for example
		// DELETE_TRIGGER once a trigger has no more fire times.
		logger.debug("trigger {} completed: {}", trigger.getKey(), triggerInstructionCode);
	}
}
