/*
 * Keeps stored schedule job records and the Quartz scheduler in step. Each write method first
 * changes the scheduler through scheduleUtils, then persists the record through the inherited base
 * service. Listing methods read stored records and drop any that have no trigger in the scheduler.
 * At startup, but only when the "schedule_config" setting is "quartz", stored jobs are added to
 * the scheduler, or their paused or resumed state is applied again. The running-job listing reads
 * from the scheduler rather than from stored records, rebuilding each job from the "jobParam"
 * entry of its data map.
 */
package net.obsavex.cloud.job.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import net.obsavex.cloud.job.model.ScheduleJob;
import net.obsavex.cloud.job.model.ScheduleJobVo;
import net.obsavex.cloud.job.service.ScheduleJobService;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.apache.commons.collections.CollectionUtils;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

@Service
public class ScheduleJobServiceImpl extends BaseServiceImpl<ScheduleJob> implements ScheduleJobService {
	@Autowired
	private Scheduler scheduler;

	@Autowired
	@Lazy
	SchedulerFactoryBean schedulerFactoryBean;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	ScheduleUtils scheduleUtils;
	
	@Override
	@PostConstruct
	public void initScheduleJob() {
		String s=SystemConfig.getInstance().getString("schedule_config");
		// The comparison ignores case, and a null setting fails it, so any value other than
		// "quartz" leaves the scheduler untouched.
		if(!"quartz".equalsIgnoreCase(s)){
			return;
		}
		List<ScheduleJob> scheduleJobList = this.scheduleUtils.findList();
		if(CollectionUtils.isEmpty(scheduleJobList)){
			return;
		}

		for (ScheduleJob scheduleJob : scheduleJobList) {
			// A null trigger is taken to mean the job is not yet known to the scheduler.
			CronTrigger cronTrigger = this.scheduleUtils.getCronTrigger(scheduler, scheduleJob.getJobName(), scheduleJob.getJobGroup());
			//如果不存在，则创建
			if (cronTrigger == null) {
				this.scheduleUtils.createScheduleJob(scheduler, scheduleJob);
			} else {
				// Any status other than PAUSED, including null, resumes the job.
				if ("PAUSED".equalsIgnoreCase(scheduleJob.getStatus())) {  //如果db里对应的状态是PAUSED，则暂停job，否则恢复
					this.scheduleUtils.pauseJob(scheduler, scheduleJob.getJobName(), scheduleJob.getJobGroup());
				} else {
					this.scheduleUtils.resumeJob(scheduler, scheduleJob.getJobName(), scheduleJob.getJobGroup());
				}
			}
		}
	}

	/**
	 * 当知道代表一个任务的三个参数时，利用这个接口可以知道是否有相同的job对象
	 */
	@Override
	public Boolean haveSameJob(String aliasName, String jobParameter, String cron) {
		// This is native SQL run through findBySql, with the named parameters bound from the map
		// below.
		String HQL = "SELECT * FROM cr_schedule_job WHERE alias_name=:aliasName AND job_params=:jobParams AND cron_expression = :cron";
		Map<String, Object> params = new HashMap<>();
		// Null arguments are bound as empty strings, so a null matches only rows that store an
		// empty string, not rows holding SQL NULL.
		params.put("aliasName", aliasName != null ? aliasName : "");
		params.put("jobParams", jobParameter != null ? jobParameter : "");
		params.put("cron", cron != null ? cron : "");
		try {
			List<Map<String, Object>> scheduleJobs = this.findBySql(HQL, params);
			if (scheduleJobs == null || scheduleJobs.size() == 0) {
				// 不重复，可以建任务
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed query is reported as a duplicate, so a caller that checks before creating will
		// not create a job when the lookup errors.
		return true;
	}


	/**
	 * 保存并执行定时任务
	 */
	@Override
	public Long addScheduleJob(ScheduleJob scheduleJob) {
		// The scheduler job is created before the row is saved, so an exception from
		// createScheduleJob leaves nothing saved.
		this.scheduleUtils.createScheduleJob(scheduler, scheduleJob);
		this.save(scheduleJob);
		return scheduleJob.getScheduleJobId();
	}


	/**
	 * 修改并执行定时任务
	 */
	@Override
	public void update(ScheduleJob scheduleJob) {
		// The scheduler copy is updated first and the record second; pauseJob and resumeJob also
		// pass through this method after changing the status.
		this.scheduleUtils.updateScheduleJob(scheduler, scheduleJob);
		super.update(scheduleJob);
	}

	/**
	 * 保存或修改定时任务
	 */
	@Override
	public void saveOrUpdateSchedule(ScheduleJob schedule) {
		if (schedule != null) {
			// Deleting and then recreating replaces any scheduler job with the same name and
			// group, so a changed cron or parameter takes effect before the record is saved or
			// updated.
			this.scheduleUtils.deleteScheduleJob(scheduler, schedule.getJobName(),schedule.getJobGroup());
			this.scheduleUtils.createScheduleJob(scheduler, schedule);//建立一个job对象，表示实时的任务状态
			super.saveOrUpdate(schedule);
		}
	}


	/**
	 * 删除定时任务
	 */
	@Override
	public void delete(Long ScheduleJobId) {
		ScheduleJob scheduleJob = this.get(ScheduleJobId);

		if (scheduleJob != null) {
			this.scheduleUtils.deleteScheduleJob(scheduler, scheduleJob.getJobName(),scheduleJob.getJobGroup());
			// The argument is a ScheduleJob, so this call goes to the entity overload of delete,
			// not back into this Long overload.
			this.delete(scheduleJob);
		}
	}

	/**
	 * 临时执行定时任务
	 */
	@Override
	public void updateRunOnce(Long ScheduleJobId) {
		ScheduleJob scheduleJob = this.get(ScheduleJobId);
		this.scheduleUtils.runOnce(scheduler, scheduleJob.getJobName(),scheduleJob.getJobGroup());
	}

	/**
	 * 暂停定时任务
	 */
	@Override
	public void pauseJob(Long ScheduleJobId) {
		//定时任务ID
		ScheduleJob scheduleJob = this.getById(ScheduleJobId);
		scheduleJob.setStatus("PAUSED");//禁用
		this.scheduleUtils.pauseJob(scheduler, scheduleJob.getJobName(),scheduleJob.getJobGroup());
		// this.update runs updateScheduleJob on the scheduler again and then stores the PAUSED
		// status.
		this.update(scheduleJob);
	}


	/**
	 * 恢复定时任务
	 */
	@Override
	public void resumeJob(Long ScheduleJobId) {
		ScheduleJob scheduleJob = this.get(ScheduleJobId);
		scheduleJob.setStatus("NORMAL");//正常
		this.scheduleUtils.resumeJob(scheduler, scheduleJob.getJobName(),scheduleJob.getJobGroup());
		this.update(scheduleJob);
	}


	/**
	 * 根据主键查找任务
	 */
	@Override
	public ScheduleJob get(Long ScheduleJobId) {
		return this.getById(ScheduleJobId);
	}


	/**
	 * 获取定时任务列表
	 */
	@Override
	public List<ScheduleJob> queryList() {
		List<ScheduleJob> jobList = this.find();
		return this.filterJobsWithTriggers(jobList);
	}

    /**
     * 获取定时任务列表
     */
	@Override
	public List<ScheduleJob> queryList(Integer page, Integer rows) {
		List<ScheduleJob> jobList = this.find(page, rows);
		return this.filterJobsWithTriggers(jobList);
	}

	/**
	 * 按条件获取定时任务列表，rows为0时不分页
	 */
	@Override
	public List<ScheduleJob> queryList(String hql, Map<String, Object> params, Integer page, Integer rows) {
		// A rows value of 0 means no paging and page is ignored; a null rows fails when it is
		// unboxed.
		if (rows != 0) {
			List<ScheduleJob> jobList = this.find(hql, params, page, rows);
			return this.filterJobsWithTriggers(jobList);
		}
		List<ScheduleJob> jobList = this.find(hql, params);
		return this.filterJobsWithTriggers(jobList);

	}

	/**
	 * Keeps, in their original order, only the jobs that have at least one trigger in the
	 * scheduler. If the scheduler throws, the jobs gathered so far are returned and the rest are
	 * dropped.
	 */
	private List<ScheduleJob> filterJobsWithTriggers(List<ScheduleJob> jobList) {
		List<ScheduleJob> filterJobList = new ArrayList<ScheduleJob>();
		try {
			for (ScheduleJob scheduleJob : jobList) {
				JobKey jobKey = this.scheduleUtils.getJobKey(scheduleJob.getJobName(), scheduleJob.getJobGroup());
				if (CollectionUtils.isEmpty(this.scheduler.getTriggersOfJob(jobKey))) {
					// 如果存在任务没有触发器，则不展示
				} else {
					filterJobList.add(scheduleJob);
				}
			}
			return filterJobList;
		} catch (SchedulerException e) {
		}
		return filterJobList;
	}

	/**
	 * 查询正在执行的任务
	 */
	@Override
	public List<ScheduleJob> queryExecutingJobList() {
		try {
			List<ScheduleJob> jobList = new ArrayList<ScheduleJob>();
			for (String groupName : scheduler.getJobGroupNames()) {
				for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.groupEquals(groupName))) {
					// The cast expects each scheduler job to carry a ScheduleJobVo under
					// "jobParam". Its properties are copied into a new ScheduleJob, and then the
					// trigger name, state and cron are set on it.
					ScheduleJobVo prop = (ScheduleJobVo) scheduler.getJobDetail(jobKey).getJobDataMap().get("jobParam");
					ScheduleJob res = new ScheduleJob();
					try {
						BeanUtils.copyProperties(prop, res);
						// Only the job's first trigger is read. A job with no triggers makes
						// next() throw, which the catch below reports, and that job is skipped.
						Trigger tri = scheduler.getTriggersOfJob(jobKey).iterator().next();
						Trigger.TriggerState tre = scheduler.getTriggerState(tri.getKey());
						res.setJobTrigger(tri.getKey().getName());
						res.setStatus(tre.name());
						if (tri instanceof CronTrigger) {
							CronTrigger pr = (CronTrigger) tri;
							res.setCronExpression(pr.getCronExpression());
						}
						// Only jobs whose trigger state is NORMAL are returned; paused, blocked,
						// error and complete states are left out.
						if (tre.name().equals("NORMAL")) {
							jobList.add(res);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			return jobList;
		} catch (SchedulerException e) {
			// A scheduler error while listing groups or keys returns null, not an empty list.
			return null;
		}
	}

	@Override
	public ScheduleJob getByJobName(String jobName) {
		Map<String, Object> valuesMap = new HashMap<>();
		valuesMap.put("jobName", jobName);
		return this.getByHql("from ScheduleJob where jobName=:jobName", valuesMap);
	}

	@Override
	public Boolean isExist(ScheduleJob vo) {
		JobKey jobKey = this.scheduleUtils.getJobKey(vo.getJobName(), vo.getJobGroup());
		try {
			// A job counts as existing when it has at least one trigger. If the scheduler call
			// fails, the method falls through and returns true.
			if (CollectionUtils.isEmpty(this.scheduler.getTriggersOfJob(jobKey))) {
				return false;
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		return true;
	}

}
