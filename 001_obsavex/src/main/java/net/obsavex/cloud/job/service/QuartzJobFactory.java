/*
 * Builds Quartz job details and triggers through Spring's factory beans, used here as plain
 * objects rather than container beans. Each method sets the bean's properties, then calls
 * afterPropertiesSet, which creates the Quartz object, and only then returns it from getObject, so
 * that order must be kept.
 */
package net.obsavex.cloud.job.service;

import java.text.ParseException;
import java.util.Date;

import net.obsavex.cloud.job.config.PersistableCronTriggerFactoryBean;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * 具体作业单位的工厂
 */
public class QuartzJobFactory {

	protected static JobDetail createJobDetail(Class<? extends QuartzJobBean> jobClass, boolean isDurable, ApplicationContext applicationContext, String jobName, String jobGroup) {
		JobDetailFactoryBean factoryBean = new JobDetailFactoryBean();
		factoryBean.setJobClass(jobClass);
		// Durability controls whether Quartz keeps the job stored when no trigger points at it.
		factoryBean.setDurability(isDurable);
		factoryBean.setApplicationContext(applicationContext);
		factoryBean.setName(jobName);
		factoryBean.setGroup(jobGroup);
		// set job data map
		JobDataMap jobDataMap = new JobDataMap();
		// Every job detail built here carries this one fixed entry in its data map.
		jobDataMap.put("myKey", "myValue");
		factoryBean.setJobDataMap(jobDataMap);
		factoryBean.afterPropertiesSet();

		return factoryBean.getObject();
	}

	/**
	 * The trigger gets only a name, start time, cron schedule and misfire instruction; no job is
	 * attached in this method.
	 */
	protected static Trigger createCronTrigger(String triggerName, Date startTime, String cronExpression, int misfireInstruction) {
		PersistableCronTriggerFactoryBean factoryBean = new PersistableCronTriggerFactoryBean();
		factoryBean.setName(triggerName);
		factoryBean.setStartTime(startTime);
		factoryBean.setCronExpression(cronExpression);
		factoryBean.setMisfireInstruction(misfireInstruction);
		try {
			// A bad cron expression fails the call instead of returning an unbuilt trigger.
			factoryBean.afterPropertiesSet();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid cron expression: " + cronExpression, e);
		}
		return factoryBean.getObject();
	}

	protected static Trigger createSimpleTrigger(String triggerName, Date startTime, int misfireInstruction) {
		SimpleTriggerFactoryBean factoryBean = new SimpleTriggerFactoryBean();
		factoryBean.setName(triggerName);
		factoryBean.setStartTime(startTime);
		factoryBean.setMisfireInstruction(misfireInstruction);
		// A repeat count of 0 makes the trigger fire once, at startTime.
		factoryBean.setRepeatCount(0);
		factoryBean.afterPropertiesSet();
		return factoryBean.getObject();
	}
}
