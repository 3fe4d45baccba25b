package net.obsavex.cloud.job.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.job.model.ScheduleJob;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * Schedule job operations, extending the base service for ScheduleJob.
 */
public interface ScheduleJobService  extends BaseServiceI<ScheduleJob>{
	//初始化排程
	public void initScheduleJob();
	/*增加排程任务
	 */
	public Long addScheduleJob(ScheduleJob scheduleJob);
	//修改任务
	@Override
	public void update(ScheduleJob scheduleJob);
	
	/**增加或修改
	 */
	public void saveOrUpdateSchedule(ScheduleJob model);
	/* 删除排程任务
	 * @param scheduleJobId 排程任务Id
	 */
	public void delete(Long scheduleJobId);
	/*立即执行排程任务
	 * @scheduleJobId 排程任务Id
	 */
	public void updateRunOnce(Long scheduleJobId);
	/*暂停排程任务
	 * @scheduleJobId 排程任务Id
	 */
	public void pauseJob(Long scheduleJobId);
	/*重启排程任务
	 * @scheduleJobId 排程任务Id
	 */
	public void resumeJob(Long scheduleJobId);
	/*根据Id获取排程任务
	 * @scheduleJobId 排程任务Id
	 */
	public ScheduleJob get(Long scheduleJobId);
	/*
	 * 获取所有排程信息
	 */
	public List<ScheduleJob> queryList();
	/*
	 * 分页获取排程信息
	 */
	public List<ScheduleJob> queryList(Integer pageNum,Integer pageSize);
	
	/*
	 * @model 设置预定义属性
	 * @params 设置预定义属性值
	 * @page 当前页 
	 * @size 页面大小
	 */
	public List<ScheduleJob> queryList(String model,Map<String,Object> params,Integer page,Integer size);
	
	/*
	 * 获取所有正在运行的job
	 */
	public List<ScheduleJob> queryExecutingJobList();
	/*
	 * 获取Schedule_Job
	 * @jobName
	 */
	public ScheduleJob getByJobName(String jobName);
	/*
	 * 验证是否存在同名job
	 */
	public Boolean isExist(ScheduleJob job);
	
	/**
	 * The arguments are the job's alias name, its parameters and its cron expression. Keep this
	 * order when calling.
	 */
	Boolean haveSameJob(String aliasName, String jobParameter, String cron);
}
