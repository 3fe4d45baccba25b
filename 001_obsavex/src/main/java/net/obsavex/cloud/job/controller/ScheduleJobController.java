/*
 * Serves the web pages and JSON endpoints for managing scheduled jobs under /quartz_job, passing
 * each request on to ScheduleJobService. The form, save, delete, pause, resume and run-once
 * handlers take a job id or a bound ScheduleJob from request parameters. The list handler reads a
 * JSON array of name/value pairs from the aoData parameter and answers with one page of jobs plus
 * total counts. Delete, run-once, pause and resume turn any exception into false, while save
 * reports failure as isSuccess plus a message.
 */
package net.obsavex.cloud.job.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.job.model.ScheduleJob;
import net.obsavex.cloud.job.service.ScheduleJobService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/quartz_job")
public class ScheduleJobController {
	
	@Autowired
	private ScheduleJobService scheduleJobService;
	
	/**
	 * 添加排程任务页面
	 * @param job
	 */
	@RequestMapping(value="input-schedule-job.do", method = RequestMethod.GET)
	public ModelAndView inputScheduleJob(ScheduleJob job) {
		ModelAndView view = new ModelAndView();
		
		// A null id means a new job, so the form opens empty; otherwise the stored job is loaded
		// and exposed as scheduleJobVo for the form to fill in.
		if(job.getScheduleJobId()!=null){
			ScheduleJob scheduleJobVo =scheduleJobService.get(job.getScheduleJobId());
			view.addObject("scheduleJobVo", scheduleJobVo);
		}
		
		view.setViewName("quartz_job/input-schedule-job");
		return view;
	}
	
	/**
	 * 删除任务
	 */
	@RequestMapping(value="delete-schedule-job.do", method = RequestMethod.GET)
	@ResponseBody
	public Boolean deleteScheduleJob(Long scheduleJobId) {
		// Starts as true and becomes false only if the service call throws; the stack trace is
		// printed and nothing is rethrown, so the client sees just the boolean.
		Boolean isSuccess=true;
		try {
			scheduleJobService.delete(scheduleJobId);
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	
	/**
	 * 立即执行任务
	 */
	@RequestMapping(value="run-once-schedule-job.do", method = RequestMethod.GET)
	@ResponseBody
	public Boolean runOnceScheduleJob(@RequestParam("scheduleJobId") Long scheduleJobId
			) {
		// Same pattern as delete: any exception from the service yields false.
		Boolean isSuccess=true;
		try {
			scheduleJobService.updateRunOnce(scheduleJobId);
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 暂停任务
	 * @param scheduleJobId
	 */
	@RequestMapping(value="pause-schedule-job.do", method = RequestMethod.GET)
	@ResponseBody
	public Boolean pauseScheduleJob(Long scheduleJobId) {
		// Same pattern as delete: any exception from the service yields false.
		Boolean isSuccess=true;
		try {
			scheduleJobService.pauseJob(scheduleJobId);
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * 恢复任务
	 * @param scheduleJobId
	 */
	@RequestMapping(value="resume-schedule-job.do", method = RequestMethod.GET)
	@ResponseBody
	public Boolean resumeScheduleJob(Long scheduleJobId) {
		// Same pattern as delete: any exception from the service yields false.
		Boolean isSuccess=true;
		try {
			scheduleJobService.resumeJob(scheduleJobId);
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * 添加或修改排程任务
	 * @param scheduleJob
	 */
	@RequestMapping(value="save-schedule-job.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> saveScheduleJob(ScheduleJob scheduleJob	) {
		Map <String,Object> result = new HashMap<String,Object>();
		Boolean isSuccess=true;
		String message="";
		try {
			//设置同步
			scheduleJob.setIsSync(true);
			// A null id marks an insert: a duplicate found by isExist is refused with a message
			// before anything is stored, and new jobs start in PAUSED status.
			if(scheduleJob.getScheduleJobId()==null){
				//验证任务是否存在
				if(scheduleJobService.isExist(scheduleJob)){
					isSuccess=false;
					message ="已存在,请修改任务名称或任务分组.";
					result.put("isSuccess", isSuccess);
					result.put("message", message);
					return result;
				}
				
				scheduleJob.setStatus("PAUSED");
				scheduleJobService.addScheduleJob(scheduleJob);
				
				
			}else{
				//修改任务
				ScheduleJob oldScheduleJob  = scheduleJobService.getById(scheduleJob.getScheduleJobId());
				// Only alias name, cron expression, description and parameters are copied onto the
				// stored job; other fields, such as status, keep their stored values.
				oldScheduleJob.setAliasName(scheduleJob.getAliasName());
				oldScheduleJob.setCronExpression(scheduleJob.getCronExpression());
				oldScheduleJob.setDescription(scheduleJob.getDescription());
				oldScheduleJob.setJobParams(scheduleJob.getJobParams());
				scheduleJobService.update(oldScheduleJob);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
			// The exception's own message becomes the response message.
			message =e.getMessage();
		}
		result.put("isSuccess", isSuccess);
		result.put("message", message);
		return result;
	}
	
	/**
	 * 列表数据
	 */
	@RequestMapping(value="list-schedule-job.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> listScheduleJob(HttpServletRequest request, HttpServletResponse response) {
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		String aoData = request.getParameter("aoData");
		int sEcho =1;
		int pageSize = 10;
		int offset =0;
		
		// 检索参数
		Map<String,Object> dataMap = new HashMap<String,Object>();
		
		JSONArray dataList = JSONArray.parseArray(aoData);
		
		// Each element is an object with name and value; sEcho is taken out and every other pair
		// goes into dataMap.
		for (int i = 0; i < dataList.size(); i++) {
			try {
				JSONObject param = (JSONObject)dataList.get(i);
				String key = (String)param.get("name");
				Object va = param.get("value");
				if("sEcho".equals(key)){
					// The echo counter is returned one higher than received, e.g. 3 comes back as
					// 4.
					sEcho =Integer.parseInt(va.toString());
					sEcho++;
				}else{
					dataMap.put(key, va);
				}
			} catch (Exception e) {
				// The first element that fails to read ends the loop; pairs read before it are
				// kept.
				break;
			}
		}
		
		// 分页参数
		int iDisplayStart = (Integer)dataMap.get("iDisplayStart");
		
		// Turns the row offset into a 1-based page number with a fixed size of 10, e.g.
		// iDisplayStart 20 gives page 3.
		int pageNum = iDisplayStart/pageSize+1;
		List<ScheduleJob> list = scheduleJobService.queryList(pageNum, pageSize);
		
		// 记录数
		Long count =scheduleJobService.count();
		// Both the total and the displayed total are the overall count, since the query takes no
		// search filter.
		result.put("aaData",list);
		result.put("sEcho", sEcho);
		result.put("iTotalRecords", count);
		result.put("iTotalDisplayRecords", count);
		return result;
	}




}
