/*
 * Handles direct filing of fund reports. For a create request it finds or creates the company,
 * fund product and report. For an upload it stores the XBRL body under the report's "direct" data
 * directory, records a CrReportDirect log and queues that log's JSON in Redis. It also answers
 * status queries and stores processing results. saveAndUploadReport writes the ".data" file and
 * queue entry, saveProcessResult later sets the log's code and message and writes a ".result"
 * file, and queryUpload reads that file back once the code is OK. Worker and monitor threads
 * started after construction share the log service and Redis template, and templateMap is instance
 * state filled lazily by createReport.
 */
package net.obsavex.cloud.hof.direct.service.proxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.obsavex.cloud.direct.client.service.CreateParams;
import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.server.processor.ErrorContext;
import net.obsavex.cloud.direct.server.service.ReportBuilderServiceI;
import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.hof.direct.service.dao.CrReportDirectServiceI;
import net.obsavex.cloud.pof.model.CrSimpleTask;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.service.CrSimpleTaskServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.pof.service.PofStockTemplateServiceI;
import net.obsavex.cloud.pof.service.StkStockDictServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.cloud.direct.protocol.ProcessCode;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.exception.ServerException;

import system.io.IOHelper;

/**
 * Serves two roles: the client-facing ProxyFileServiceI operations and the ReportBuilderServiceI
 * hook used on the server side of direct filing.
 */
@Service
public class ProxyFileServiceImpl extends BaseServiceImpl<CrReportDirect> implements ProxyFileServiceI, ReportBuilderServiceI {

	/**
	 * reportService and reportServiceImpl are both CrReportServiceI. createReport saves and grants
	 * permissions through reportServiceImpl, while lookups and data initialisation go through
	 * reportService.
	 */
	@Autowired CrReportServiceI reportService;
	@Autowired CrReportDirectServiceI reportDirectService;
	@Autowired CrCompanyServiceI companyService;
	@Autowired StkStockDictServiceI stockDictService;
	@Autowired PofStockInfoServiceI pofStockInfoService;
	@Autowired private CrReportServiceI reportServiceImpl;
	@Autowired private CrReportScheduleServiceI NeeqCrReportScheduleServiceImpl;
	@Autowired private PofStockTemplateServiceI pofStockTemplateService;
	@Autowired private TemplateServiceI templateServiceImpl;
	@Autowired private IdentifierService identifierService;
	@Autowired SystemService systemService;
	@Autowired CrSimpleTaskServiceI tasService;

	/**
	 * Holds the upload queue and the per-upload pending keys. The same instance is handed to every
	 * worker thread and to the monitor.
	 */
	@Autowired
    private RedisTemplate<String, String> redisTemplate;

	/**
	 * Checks the required fields in a fixed order and stops at the first empty one. Only that
	 * field's code and message are added to params, so a request missing several fields reports
	 * just the earliest.
	 */
	private boolean checkParams(CreateParams params) {
		// RequestUUID
		if (StringUtils.isEmpty(params.getRequestUUID())) {
			params.addException("11000", "请求唯一标记（UUID）为空。");
			return false;
		}

		// 机构代码（私募管理人备案号）
		if (StringUtils.isEmpty(params.getOrgCode())) {
			params.addException("10002", "机构代码（私募管理人备案号）为空。");
			return false;
		}

		// S码
		if (StringUtils.isEmpty(params.getFundCode())) {
			params.addException("10003", "基金代码（S码）为空。");
			return false;
		}

		// 报告类型
		if (StringUtils.isEmpty(params.getReportType())) {
			params.addException("10005", "报告类型为空。");
			return false;
		}
		
		// 报告截止日期
		if (StringUtils.isEmpty(params.getReportEndDate())) {
			params.addException("10006", "报告截止日期为空。");
			return false;
		}

		return true;
	}

	/**
	 * Runs the same checks as for a create request, then checks the XBRL file name and the
	 * checksum. It returns false at the first failure, with one exception recorded.
	 */
	private boolean checkParams(UploadParams params) {
		// RequestUUID
		if (StringUtils.isEmpty(params.getRequestUUID())) {
			params.addException("11000", "请求唯一标记（UUID）为空。");
			return false;
		}

		// 机构代码（私募管理人备案号）
		if (StringUtils.isEmpty(params.getOrgCode())) {
			params.addException("10002", "机构代码（私募管理人备案号）为空。");
			return false;
		}

		// S码
		if (StringUtils.isEmpty(params.getFundCode())) {
			params.addException("10003", "基金代码（S码）为空。");
			return false;
		}

		// 报告类型
		if (StringUtils.isEmpty(params.getReportType())) {
			params.addException("10005", "报告类型为空。");
			return false;
		}
		
		// 报告截止日期
		if (StringUtils.isEmpty(params.getReportEndDate())) {
			params.addException("10006", "报告截止日期为空。");
			return false;
		}

		// XBRL文件名
		if (StringUtils.isEmpty(params.getXbrlFileName())) {
			params.addException("10023", "XBRL文件名为空。");
			return false;
		}
		// 简单检查
		String s = params.getFundCode()+ "_" + params.getReportType() + "_" + params.getReportEndDate() + ".";
		// The name only has to contain the pattern somewhere. With fund code F1 and type A, any
		// name containing F1_A_, then the end date string, then a dot passes.
		if (params.getXbrlFileName().indexOf(s)<0) {
			params.addException("10023", "XBRL文件名错误");
			return false;
		}
		
		// 校验码
		String checksum = params.getChecksum();
		if (StringUtils.isEmpty(checksum)) {
			params.addException("10021", "XBRL文件校验码为空。");
			return false;
		}

		// Only the length is checked: any 32-character string is accepted as a checksum, and its
		// content is not compared with the body here.
		if (checksum.length() != 32) {
			params.addException("10021", "XBRL文件校验码不正确。");
			return false;
		}

		return true;
	}

	/**
	 * Returns null whenever a check fails or a lookup conflicts. Callers read the reason from the
	 * exceptions added to params.
	 */
	@Override
	public CrReport saveAndCreateReport(CreateParams params) {
		// 参数检查
		if (!checkParams(params)) {
			return null;
		}

		// 管理人
		String compCode = params.getOrgCode();
		// A missing company is created only when the request carries a company name. Otherwise the
		// call ends here.
		CrCompany comp = companyService.getCompanyByCode(compCode);
		if (comp == null) {
			// 若传参携带机构名则创建机构信息
			if (StringUtils.isEmpty(params.getCompanyName())) { 
				params.addException("10002", 
						new StringBuilder("系统中未找到该基金管理人[")
						.append(params.getFundCode()).append("]，请提供管理人名称！").toString());
				return null;
			}
			
			// The new company id defaults to the current time in milliseconds. The org code itself
			// is used as the id when no company already has that id.
			String id = new Long(System.currentTimeMillis()).toString();
			if (companyService.getById(compCode) == null)
				id = compCode;
			
			// 机构ID可能重复
			if (id != compCode) {
				// Re-reads the clock until it yields an id that no company holds yet.
				while(companyService.getById(id) != null) {
					id = new Long(System.currentTimeMillis()).toString();
				}
			}
			
			// 公司
			comp = new CrCompany();
			comp.setId(id);
			comp.setNeeqCode(compCode);
			comp.setNeeqName(params.getCompanyName());
			companyService.saveOrUpdate(comp);
		}

		// 产品 
		String stockId = params.getStockId();
		PofStockInfo pof = null;
		// A caller-supplied stockId is looked up directly. Without one, the product is found by
		// fund code within this company.
		if (!StringUtils.isEmpty(stockId)) { // stockId 必须保证不会重复
			pof = pofStockInfoService.getById(stockId);
		} else 
			pof = pofStockInfoService.getByFundCode(params.getFundCode(), comp.getId());
		
		// 同一个基金代码，但是不同的管理人
		if (pof != null 
				&& (!StringUtils.equals(pof.getFundCode(), params.getFundCode()) 
						|| !StringUtils.equals(pof.getCompanyId(),  comp.getId()))) {
			// A product found by stockId must match both the fund code and the company. On a
			// mismatch the method returns null without adding an exception.
			return null;
		}
		
		if (pof == null) {
			// 不知道基金类型不让创建
			if (StringUtils.isEmpty(params.getFundType())) {
				params.addException("10003", 
						new StringBuilder("系统中未找到基金[")
						.append(params.getFundCode()).append("]，请提供基金类型！").toString());
				return null;
			}
			
			// stocId 和fundCode, 如果fundCode 没被人用,则fundCode=stocCode
			if (StringUtils.isEmpty(stockId)) {
				stockId = params.getFundCode();

				// 确保不重复
				char index = 'A';
				String prefix = "";
				// Appends letters until the id is unused. With F1 taken, the tries are F1A, F1B
				// and so on up to F1Z. After F1Z the prefix becomes A and the index moves on to B,
				// so the next try is F1AB.
				while(pofStockInfoService.getById(stockId) != null) {
					stockId = new StringBuilder(params.getFundCode()).append(prefix).append(String.valueOf(index)).toString();
					if (index == 'Z') {
						prefix = new StringBuilder(prefix).append('A').toString();
						index = 'A';
					}
					index++;
				}
			}
			
			// 创建产品
			pof = new PofStockInfo();
			pof.setCompanyId(comp.getId());
			pof.setStockCode(stockId);
			pof.setFundCode(params.getFundCode());
			pof.setFundName(params.getFundName());
			pof.setFundType(params.getFundType());
			pof.setDataFrom("Z"); // 直连创建
			pofStockInfoService.saveOrUpdate(pof);
			
			// A stock dictionary entry is added only if none exists for this id and company. The
			// new stockId serves as both its id and its code.
			StkStockDict stk = stockDictService.getStkStockDictByStockCode(stockId, comp.getId());
			if (stk == null) {
				stk = new StkStockDict();
				stk.setStockId(stockId);
				stk.setStockCode(stockId);
				stk.setCompanyId(comp.getId());
				stk.setStockName(params.getFundName());
				stockDictService.saveOrUpdate(stk);
			}
		}
		
		// Unlike getReport, a parse failure here is not caught and leaves this method as an
		// exception.
		Date endDate = DateUtil.parseDate(params.getReportEndDate(), "yyyy-MM-dd"); // 此时格式错误则抛异常
		
		// One report exists per company, stock code, report type and end date. An existing one is
		// returned as is, or re-initialised from data when refreshData is set.
		CrReport report = reportService.getReport(comp.getId(), pof.getStockCode(), params.getReportType(), endDate);
		if (report == null) {
			try {
				report = createReport(comp, pof, params.getReportType(), endDate, params);
			} catch (Exception e) {
				e.printStackTrace();
				params.addException(new StringBuilder("创建报告失败：").append(e.getMessage()).toString());
				return null;
			}
		}else if (params.isRefreshData()) {
			 initReport(report, params, comp);
		}

		return report;
	}

	/**
	 * Caches templates under the key reportType_fundType. It is created on the first createReport
	 * call, and the shown code only adds entries.
	 */
	private HashMap<String, CrTemplate> templateMap = null;
	/**
	 * Holds the worker threads started in starup so that stop can shut each one down.
	 */
	private List<ProxyFileRunnable> runnables;
	private Thread monitor;
	
	/**
	 * The report a direct filing goes into when none exists yet (server side of the direct
	 * filing): created as for an upload.
	 */
	@Override
	public CrReport initReport(CrCompany company, PofStockInfo stockInfo, String reportType, Date reportEndDate,
			ErrorContext context) throws Exception {
		// Returns null when createReport has already sent an error to the context.
		return createReport(company, stockInfo, reportType, reportEndDate, context);
	}

	/**
	 * Reports a problem through ctx.sendError and returns null, or saves a new report with its
	 * schedule and permissions.
	 */
	private CrReport createReport(CrCompany company, PofStockInfo stock,
			String reportType, Date reportEndDate, ErrorContext ctx) throws Exception {
		// 检查报告类型
		CrSimpleTask task = tasService.getTask(reportType, reportEndDate);
		// With no task for this type and date, it distinguishes two cases. If the type has tasks
		// for other dates, the end date is reported as wrong; if it has none, the type is reported
		// as unsupported.
		if (task == null) {
			if (tasService.taskExistsByReportType(reportType)) {
				ctx.sendError("10006", "错误的报告截止日");
			}else {
				ctx.sendError("10005", "未支持的报告类型");
			}
			
			return null;
		} else if (!pofStockTemplateService.canCreateReport(stock.getFundType(), reportType)) {
			ctx.sendError("10005", new StringBuilder("报告类型未支持：").append(reportType).toString());
			return null;
		}
		
		// 创建
		if (templateMap == null)
			templateMap = new HashMap<String, CrTemplate>();
		
		// For report type A and fund type B the cache key is A_B.
		String mapKey = new StringBuilder(reportType).append("_").append(stock.getFundType()).toString();
		CrTemplate template = templateMap.get(mapKey);

		// On a cache miss, the fund type is mapped to an industry and the template is looked up by
		// report type and that industry. A template is cached only when both lookups succeed.
		if (template == null) {
			String industry = pofStockTemplateService.getIndustry(stock.getFundType());
			if (industry == null) {
				ctx.sendError("10007", new StringBuilder("该基金类型未配置：").append(stock.getFundType()).toString());
				return null;
			}
			// 模板
			template = templateServiceImpl.getByReportType(reportType, industry);
			if (template == null) {
				ctx.sendError("10007", new StringBuilder("该基金类型无模板：").append(stock.getFundType()).toString());
				return null;
			}
			templateMap.put(mapKey, template);
		}

		CrReport reportObj = new CrReport();
		reportObj.setTemplateId(template);
		// The report id comes from the "cr_report" sequence of identifierService and is stored as
		// a decimal string.
		String reportId = Long.toString(identifierService.getNextId("cr_report"));
		reportObj.setId(reportId);
		reportObj.setReportType(template.getReportType().getTypeCode());
		reportObj.setStatus("0");
		reportObj.setEndDate(reportEndDate);
		// The name is the fund name followed by the task name. A null fund name appears as the
		// text "null" because of String.valueOf.
		reportObj.setName(new StringBuilder(String.valueOf(stock.getFundName())).append(task.getTaskName()).toString());
		reportObj.setPrincipalUser(company.getMainAccId());
		reportObj.setStockCode(stock.getStockCode());
		reportObj.setCompId(stock.getCompanyId());
		reportObj.setCreateDate(new Date());
		reportObj.setPwdType(0);
		reportObj.setTaskId(task.getId());
		reportServiceImpl.save(reportObj);

		// The schedule is saved after the report, since it refers to the report id just assigned.
		CrReportSchedule schedule = new CrReportSchedule();
		schedule.setDiscDate(task.getEndDate());
		schedule.setFieldDay(task.getReportBeginDate());
		schedule.setReportId(reportObj.getId());
		NeeqCrReportScheduleServiceImpl.save(schedule);

		// 报告权限信息
		reportServiceImpl.addReportPerm(reportObj, stock.getStockCode(), null);
		return reportObj;
	}
	
	/**
	 * Re-initialises an existing report's data with override and content clearing switched on. It
	 * returns true in every path; an IOException is only added to createParams.
	 */
	private boolean initReport(CrReport crReport, CreateParams createParams, CrCompany comp) {
		// 初始化
		final boolean override = true;
		
		// 查询前置
		CrTemplate template = crReport.getTemplateId();

		// 同步数据
		QViewParams params = new QViewParams();
		// The query takes the report type's id, whereas createReport stores the type code on the
		// report.
		params.setReportType(template.getReportType().getId());
		params.setReportEndDate(crReport.getEndDate());
		params.setCompId(crReport.getCompId());
		params.setOverride(override);
		params.setOverrideClearContent(true);
		
		// stock
		String stockCode = crReport.getStockCode();
		// A report without a stock code falls back to the company's code.
		if (StringUtils.isEmpty(stockCode))
			stockCode = comp.getNeeqCode();
		params.setStockCode(stockCode);

		String stockId = null;
		// The stock id comes from the dictionary entry for this code and company. If no entry
		// exists, or its id is empty, the stock code is used instead.
		StkStockDict stock = stockDictService.getStkStockDictByStockCode(stockCode, crReport.getCompId());
		if (stock != null)
			stockId = stock.getStockId();

		if (StringUtils.isEmpty(stockId))
			stockId = stockCode;

		params.setStockId(stockId);

		try {
			reportService.initReport(crReport, params);
		} catch (IOException e) {
			e.printStackTrace();
			createParams.addException(new StringBuilder("初始化报告数据失败：").append(e.getMessage()).toString());
		}

		return true;
	}

	/**
	 * Finds an existing report for an upload and never creates anything. The product is found by
	 * fund code within the company, and each failed step adds its code and returns null.
	 */
	private CrReport getReport(UploadParams params) {
		// 管理人
		String compCode = params.getOrgCode();
		CrCompany comp = companyService.getCompanyByCode(compCode);
		if (comp == null) {
			params.addException("10002", new StringBuilder("私募管理人未找到：").append(compCode).toString());
			return null;
		}
		
		// 产品 
		String fundCode = params.getFundCode();
		PofStockInfo	pof = pofStockInfoService.getByFundCode(fundCode, comp.getId());
		if (pof == null) {
			params.addException("10003", new StringBuilder("私募产品未找到：").append(fundCode).append(", 私募管理人：").append(compCode).toString());
			return null;
		}
		
		// 报告
		Date endDate = null;
		if (StringUtils.isEmpty(params.getReportEndDate())) {
			params.addException("10006", "报告截止日期为空.");
			return null;
		}
		else {
			// 日期是否正确
			try {
				endDate = DateUtil.parseDate(params.getReportEndDate(), "yyyy-MM-dd");
			}catch(Exception e) {
				params.addException("10006", new StringBuilder("报告截止日期错误：").append(params.getReportEndDate()).toString());
				return null;
			}
		}
		
		if (StringUtils.isEmpty(params.getReportType())) {
			params.addException("10005", "报告类型为空.");
			return null;
		}
		
		// 查询报告
		CrReport report = reportService.getReport(comp.getId(), pof.getStockCode(), params.getReportType(), endDate);
		return report;
	}
	
	/**
	 * Accepts an upload, saves the body to disk, logs it and queues it. A true result with process
	 * code "-1" means the upload is waiting in the queue.
	 */
	@Override
	public boolean saveAndUploadReport(UploadParams params) {
		// 参数检查
		if (!checkParams(params)) {
			return false;
		}
		
		// request uuid 5秒重发
		CrReportDirect dirLog = null;
		if (!StringUtils.isEmpty(params.getRequestUUID())){
			dirLog = reportDirectService.getByRequestUUID(params.getRequestUUID());
		}
		// 5秒重传
		if (dirLog != null && (System.currentTimeMillis() - dirLog.getStartTime().getTime()) < 5000 ) {
			params.addException("10022", "重复上传过于频繁，请稍后重试！已上传请等待协会端返回结果（如果长时间无结果，可重新上传）");
			return false;
		}
		dirLog = null;
		
		// 是否合理的报告
		CrReport report = getReport(params);
		if (report == null) {
			// The "report not found" message is added only when getReport left no process code on
			// params.
			if (StringUtils.isEmpty(params.getProcessCode()))
				params.addException("报告未找到");
			return false;
		}
		
		 // 可以创建多个
		dirLog = reportDirectService.findLast(report.getId());
		// 5秒重传
		if (dirLog != null && (System.currentTimeMillis() - dirLog.getStartTime().getTime()) < 5000 ) {
			params.addException("10022", "重复上传过于频繁，请稍后重试！已上传请等待协会端返回结果（如果长时间无结果，可重新上传）");
			return false;
		}
		dirLog = null;
		
		// 保存
		String directId = params.getDirectId();
		if (StringUtils.isEmpty(directId)) {
			// A generated id is a random UUID without hyphens, which gives 32 hex characters. It
			// is written back to params so that later steps and the caller see it.
			directId = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
			params.setDirectId(directId);
		}
		
		if (dirLog == null) {
			if (params.getBody() == null) {
				params.addException("10021", "无报告XBRL文件");
				return false;
			}

			String dataPath = new StringBuilder(String.valueOf(ReportUtil.getDataPath(report)))
					.append(File.separator).append("direct").toString();
			File f = new File(dataPath);
			if (!f.exists())
				f.mkdirs();

			String filename = new StringBuilder(dataPath)
					.append(File.separator).append(params.getDirectId()).append(".data").toString();
			// A caller-supplied directId becomes part of the file name. Any name that would
			// resolve outside the report's direct directory is refused.
			if (!isInsideDir(dataPath, filename)) {
				params.addException("10021", "无报告XBRL文件");
				return false;
			}
			try {
				// String.getBytes() with no argument encodes the body in the platform's default
				// charset.
				IOHelper.saveAsFile(params.getBody().getBytes(), filename);
			} catch (IOException e) {
				params.addException("10021", "无报告XBRL文件");
				return false;
			}
			
			dirLog = new CrReportDirect();
			dirLog.setDirectId(directId);
			dirLog.setSignText(params.getSignText());
			dirLog.setStartTime(new Date());
			dirLog.setReportId(report.getId());
			dirLog.setChecksum(params.getChecksum());
			dirLog.setRequestUUID(params.getRequestUUID());
			// The log starts in the WAITING state with its start time set. That start time is what
			// the 5000 ms checks above compare against.
			dirLog.setProcessCode(ProcessCode.WAITING);
			dirLog.setProcessMessage("直连报送正在处理中");
			reportDirectService.saveOrUpdate(dirLog);

            // The log's JSON is pushed onto the left of the upload queue list. A key made of the
            // to-do prefix and the directId is then set, with the directId as its value.
            redisTemplate.boundListOps(RedisConstants.REDIS_PROXY_UPLOAD_REPORT_QUEUE).leftPush(dirLog.toJson());
            redisTemplate.boundValueOps(new StringBuilder(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(directId).toString()).set(directId);

			params.setProcessCode("-1");
			params.setProcessMessage("上传报告处理正在排队, 请稍等...");
			return true;
		}

		// 排队中
		if (StringUtils.isEmpty(dirLog.getProcessCode())) {
			params.setProcessCode("-1");
			params.setProcessMessage("上传报告处理正在排队, 请稍等...");
		}

		return true;
	}

	@Override
	public boolean queryUpload(UploadParams params) {
		// 查询上传日志
		String requestUUID = params.getRequestUUID();
		CrReportDirect dirLog = null;
		if (!StringUtils.isEmpty(requestUUID)) {
			dirLog = reportDirectService.getByRequestUUID(requestUUID);
		}
		
		if (dirLog == null) {
			params.addException("未查询到上传日志信息");
			return false;
		}
		
		// An empty process code is reported to the caller as "-1", the queued state.
		if (StringUtils.isEmpty(dirLog.getProcessCode())) {
			params.setProcessCode("-1");
			params.setProcessMessage("上传报告处理正在排队, 请稍等...");
		}else {
			params.setProcessCode(dirLog.getProcessCode());
			params.setProcessMessage(dirLog.getProcessMessage());
			// The result file is read only for ProcessCode.OK. Other codes return just the stored
			// code and message.
			if (ProcessCode.OK.equals(dirLog.getProcessCode())) {
				// 读文件
				CrReport report = reportService.getMiniReport(dirLog.getReportId());
				if (report != null) {
					String dataPath = new StringBuilder(String.valueOf(ReportUtil.getDataPath(report)))
							.append(File.separator).append("direct").toString();
					
					// The result file is named after the directId stored in the log (saveProcessResult
					// writes it under that id).
					String filename = new StringBuilder(dataPath)
							.append(File.separator).append(dirLog.getDirectId()).append(".result").toString();
					if (isInsideDir(dataPath, filename)) {
						try {
							params.setJsonResult(IOHelper.readAll(filename));
						} catch (Exception e) {
							// A read failure is only printed: jsonResult stays unset and the
							// method still returns true.
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Starts the configured number of daemon upload workers, 2 by default, kept in runnables so
	 * stop() reaches them.
	 */
	@PostConstruct
	public void starup() throws ServerException {
		// Falls back to 2 workers when "direct.upload.thread.count" is not configured. Workers are
		// named Direct:0, Direct:1 and so on.
		int threadCount = SystemConfig.getInstance().getInt32("direct.upload.thread.count", 2);
		runnables = new ArrayList<ProxyFileRunnable>();
		for(int index=0; index < threadCount; index++) {
			ProxyFileRunnable run = new ProxyFileRunnable();
			run.setDaemon(true);
			run.setName(new StringBuilder("Direct:").append(index).toString());
			// Each worker's fields are set before start(), so they are in place when its thread
			// begins.
			run.reportDirectService = reportDirectService;
			run.redisTemplate = redisTemplate;
			runnables.add(run);
			run.start();
		}

		// 监控线程
		DirectFileMonitor monitorRun = new DirectFileMonitor();
		// The monitor thread runs monitorRun, which is wired up with its services before the
		// thread starts.
		monitor = new Thread(monitorRun);
		monitor.setDaemon(true);
		monitor.setName("Direct:Monitor");
		monitorRun.reportDirectService = reportDirectService;
		monitorRun.redisTemplate = redisTemplate;
		monitorRun.systemService = systemService;
		monitor.start();
	}
	
	/**
	 * Each worker gets shutdown() and then interrupt(). Errors are caught per worker, so one
	 * failure does not stop the rest from being signalled.
	 */
	@PreDestroy
	public void stop() {
		// 只有守护线程, 故不用等待
		if (runnables != null)
		for(ProxyFileRunnable run : runnables)
			try {run.shutdown();run.interrupt();}catch(Throwable t) {t.printStackTrace();}
		
		monitor.interrupt();
	}

	/**
	 * Stores the outcome reported for an upload. The log is found by directId, its code, message
	 * and end time are updated, and the JSON result is written as a ".result" file when one is
	 * supplied.
	 */
	@Override
	public boolean saveProcessResult(UploadParams params) {
		String directId = params.getDirectId();
		CrReportDirect dirLog = null;
		if (!StringUtils.isEmpty(directId)) {
			dirLog = reportDirectService.getById(directId);
		}

		if (dirLog == null) {
			params.addException("未查询到上传信息");
			return false;
		}
		
		// 保存结果
		dirLog.setProcessCode(params.getProcessCode());
		dirLog.setProcessMessage(params.getProcessMessage());
		dirLog.setEndTime(new Date());
		reportDirectService.update(dirLog);
		
		// 写结果文件
		CrReport report = reportService.getMiniReport(dirLog.getReportId());
		// The file is written only when both the report and a JSON result exist. Even without them
		// the log update above stands and the method returns true.
		if (report != null && params.getJsonResult() != null) {
			// 初始化目录
			String dataPath = new StringBuilder(String.valueOf(ReportUtil.getDataPath(report)))
					.append(File.separator).append("direct").toString();
			File f = new File(dataPath);
			if (!f.exists()) 
				f.mkdirs();

			String filename = new StringBuilder(dataPath)
					.append(File.separator).append(params.getDirectId()).append(".result").toString();
			if (isInsideDir(dataPath, filename)) {
				try {
					// A write failure is only printed and does not change the true result.
					IOHelper.saveAsFile(params.getJsonResult().getBytes(), filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments. The base gets a trailing
	 * separator, so base /data/direct accepts /data/direct/x.result but rejects
	 * /data/directX/x.result. Any IOException while resolving the paths counts as outside.
	 */
	private static boolean isInsideDir(String dirPath, String filename) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(filename).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	
}
