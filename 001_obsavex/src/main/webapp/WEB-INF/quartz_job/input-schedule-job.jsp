<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<%-- 添加/修改排程任务 (ScheduleJobController.inputScheduleJob): scheduleJobVo fills the form when editing --%>
<html>
<head><meta charset="UTF-8"><title>排程任务</title></head>
<body>
<form method="post" action="save-schedule-job.do">
	<input type="hidden" name="scheduleJobId" value="${scheduleJobVo.scheduleJobId}">
	<p>任务名称 <input name="jobName" value="${scheduleJobVo.jobName}"></p>
	<p>任务分组 <input name="jobGroup" value="${scheduleJobVo.jobGroup}"></p>
	<p>任务别名 <input name="aliasName" value="${scheduleJobVo.aliasName}"></p>
	<p>Cron表达式 <input name="cronExpression" value="${scheduleJobVo.cronExpression}"></p>
	<p>描述 <textarea name="description">${scheduleJobVo.description}</textarea></p>
	<p>任务参数 <textarea name="jobParams">${scheduleJobVo.jobParams}</textarea></p>
	<p><button type="submit">保存</button></p>
</form>
</body>
</html>
