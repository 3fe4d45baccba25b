/*
 * Builds the Quartz scheduler on the shared data source, with properties read from
 * quartz.properties on the classpath, the injected trigger and job listeners applied to all
 * triggers and jobs, and a job factory that autowires each job it creates.
 */
package net.obsavex.cloud.job.config;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Resource;
import javax.sql.DataSource;

import net.obsavex.cloud.job.service.JobsListener;
import net.obsavex.cloud.job.service.TriggerListner;

import org.quartz.JobListener;
import org.quartz.TriggerListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class QuartzSchedulerConfig {

	@Resource(name = "dataSource")
	DataSource dataSource;

	@Autowired
	private ApplicationContext applicationContext;
	 
	@Autowired
	private TriggerListner triggerListener;
	@Autowired
	private JobsListener jobsListener;

	@Bean
	public SchedulerFactoryBean schedulerFactoryBean() throws IOException {
		SchedulerFactoryBean schedulerFactoryBean = new SchedulerFactoryBean();
		// Jobs defined on this factory replace stored jobs with the same name instead of clashing
		// with them.
		schedulerFactoryBean.setOverwriteExistingJobs(true);
		// 设置数据源，使用与项目统一数据源
		schedulerFactoryBean.setDataSource(dataSource);
		// Inside a @Configuration class this call returns the quartzProperties bean, not a second
		// copy.
		schedulerFactoryBean.setQuartzProperties(quartzProperties());
		schedulerFactoryBean.setGlobalTriggerListeners(new TriggerListener[] { triggerListener });
		schedulerFactoryBean.setGlobalJobListeners(new JobListener[] { jobsListener });
		AutowiringSpringBeanJobFactory jobFactory=new AutowiringSpringBeanJobFactory();
		// The factory is made with new rather than as a bean, so Spring never passes it the
		// context; it is set by hand here.
		jobFactory.setApplicationContext(applicationContext);
		schedulerFactoryBean.setJobFactory(jobFactory);
		return schedulerFactoryBean;
	}

	/**
	 * 读取quartz.properties
	 * 
	 * @return 属性
	 * @throws IOException
	 *           异常
	 */
	@Bean
	public Properties quartzProperties() throws IOException {
		PropertiesFactoryBean propertiesFactoryBean = new PropertiesFactoryBean();
		propertiesFactoryBean.setLocation(new ClassPathResource("/quartz.properties"));
		// This factory is not container-managed, so afterPropertiesSet is called by hand to load
		// the file before getObject; a missing file surfaces as the IOException.
		propertiesFactoryBean.afterPropertiesSet();
		return propertiesFactoryBean.getObject();
	}

}
