package net.obsavex.cloud.job.config;

import java.text.ParseException;

import org.springframework.scheduling.quartz.CronTriggerFactoryBean;

/**
 * A CronTriggerFactoryBean whose trigger can be stored by a JDBC job store: Spring puts the
 * JobDetail into the trigger's JobDataMap under "jobDetail", and a JobDetail is not serialisable,
 * so it is taken out again once the trigger is built.
 */
public class PersistableCronTriggerFactoryBean extends CronTriggerFactoryBean {

	private static final String JOB_DETAIL_KEY = "jobDetail";

	@Override
	public void afterPropertiesSet() throws ParseException {
		super.afterPropertiesSet();
		// Must follow super.afterPropertiesSet(), which adds the JobDetail while building the
		// trigger; removed earlier, the entry would come back.
		getJobDataMap().remove(JOB_DETAIL_KEY);
	}
}
