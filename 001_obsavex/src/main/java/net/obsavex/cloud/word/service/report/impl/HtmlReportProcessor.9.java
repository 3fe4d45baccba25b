package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.db.storage.IDataEncoder;
import net.obsavex.xbrl.db.storage.XdbConnection;
import net.obsavex.xbrl.db.storage.XdbProcessor;
import net.obsavex.xbrl.db.storage.XdbSetup;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;
import system.lang.type.TypeInfoService;
import system.xml.XmlBoolean;

@Transactional
public class HtmlReportProcessor implements RedisProcessor {
	final static Charset utf8Charset = Charset.forName("UTF-8");
	private final static Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	private int lastIndex = -1;
	private boolean cacheEnabled;
	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private TypeInfoService typeInfoService;
	private CrCompanyServiceI companyService;
	@Autowired
	private CrReportServiceI reportService;
	final static ActionType[] actionTypes;

	public Response doCommitReportWithVDHCommon(HtmlProcessRequest request) throws IOException {
		markDoing(request);

		String reportId = request.getReportId();
		String pageId = request.getPageId();

		HtmlValidateResult jsonResult = new HtmlValidateResult();
		HtmlProcessResponse htmlResponse = new HtmlProcessResponse();
		XbrlMessage xbrlMessage;

		CrReport report = this.reportService.getById(reportId);

		if (report == null) {
			ValidateResult validateResult = new ValidateResult();
			xbrlMessage = new XbrlMessage();
			xbrlMessage.setMessage("报告已删除！");
			xbrlMessage.setLevel(MsgLevel.Error);
			validateResult.addError(xbrlMessage, null);

			jsonResult.setJsonResult(validateResult.toJson());

			htmlResponse.setHandle(request.getHandle());
			htmlResponse.setMessage(jsonResult.getJsonResult());

			// 更新AJAX状态。
			if (!StringUtils.isEmpty(request.getUserId())) {
				// The status hash is kept per user and keyed by request handle, so only the entry
				// for this handle is replaced; with no user id nothing is written.
				String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
				// 设置失效时间5分钟 
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}

			// clearDoing must run on every return path once markDoing has run; an exception thrown
			// later (for example the IOException from template loading) skips it.
			clearDoing(request);

			return htmlResponse;
		}

		updatePageContent(report);

		CrTemplate template = report.getTemplateId();
		String neeqCode = report.getStockCode();
		if (StringUtils.isEmpty(neeqCode))
			neeqCode = companyService.getById(report.getCompId()).getNeeqCode();
		Date reportDate = report.getEndDate();

		String reportTypeName = template.getReportType().getId();
		String root = getReportRootPath(report);
		String userId = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		// Set before loadHtmlPages and validateReportAfterWord so the processing that follows sees
		// the flag; it is JVM-wide, so every other thread in the process sees it as well.
		System.setProperty("duplicate-as-consistency", "true");

		if (!StringUtils.isEmpty(pageId)) {
			// 检测当前页面是否有数据;
			String docFile = StorageGate.makePath(userId, pageId + ".json");
			if (!new File(docFile).exists()) {
				ValidateResult validateResult = new ValidateResult();
				xbrlMessage = new XbrlMessage();
				xbrlMessage.setMessage("当前页面无数据");
				xbrlMessage.setLevel(MsgLevel.Info);
				validateResult.addError(xbrlMessage, null);

				jsonResult.setJsonResult(validateResult.toJson());

				htmlResponse.setHandle(request.getHandle());
				htmlResponse.setMessage(jsonResult.getJsonResult());

				// 更新AJAX状态。
				if (!StringUtils.isEmpty(request.getUserId())) {
					String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					// Unlike the other branches, this stores the whole serialized response and not
					// only the result JSON. Processing does not stop here: the full run below
					// overwrites the same hash field later.
					redisTemplate.boundHashOps(key).put(request.getHandle(), JSonHelper.fromObject(htmlResponse));
					// 设置失效时间5分钟 
					redisTemplate.expire(key, 5, TimeUnit.MINUTES);
				}
			}
		}

		XmtTemplate xmtTemplate = null;
		DocumentMapping mapping = null;
		IniReader tplCfg = null;
		try {
			xmtTemplate = loadTemplate(StorageGate.makePath(root, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(root, "Normal.map"));
			tplCfg = loadTemplateConfig(StorageGate.makePath(root, "template.ini"));
			applyTemplateConfig(tplCfg, mapping);
		} catch (Exception e) {
			// Any failure while loading the template, mapping or ini file is wrapped in an
			// IOException, which ends the request before the status is written.
			throw new IOException(e);
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmtTemplate);
		TaxonomySet dts = this.loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), tplCfg);
		htmlReport.setTaxonomySet(dts);

		ReportSetting reportSetting = new ReportSetting();
		// java.sql.Date.toString() gives yyyy-mm-dd in the JVM default time zone, so 31 Dec
		// appears as "2023-12-31" whatever its time of day.
		reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
		Date startDate = this.reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (startDate != null)
			reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		reportSetting.setReportType(reportTypeName);
		reportSetting.setDefaultIdentifier(neeqCode);
		reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		htmlReport.setReportSetting(reportSetting);

		XdbParams xdbParams = buildXdbParams(template, report);

		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(root);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(xdbParams);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(dts);
		ctx.setReport(htmlReport);
		ctx.setSaveControlInfo(true);
		// A missing ini file or a missing [common] clean value both turn cleaning off.
		ctx.setCommonClean(tplCfg != null && XmlBoolean.valueOf(tplCfg.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		// 报告文件记录信息
		fillReportFileParams(ctx, reportId, tplCfg);

		// 将整个HTML页面的数据加载到当前的节点之中。
		loadHtmlPages(request, report, htmlReport, template, xdbParams);

		htmlResponse.setHandle(request.getHandle());

		// 增加监听器，用于处理后期需要的操作。
		XbrlFileProcessor xbrlFileProcessor = new XbrlFileProcessor(reportSetting, request, htmlResponse);
		xbrlFileProcessor.setDataPath(userId).setReportId(reportId);
		xbrlFileProcessor.setReportType(template.getReportType().getId());
		xbrlFileProcessor.setServerContext(serverContext);
		xbrlFileProcessor.setStockCode(neeqCode).setStorage(ctx.getStorage());
		xbrlFileProcessor.setTemplatePath(root);
		xbrlFileProcessor.setInstance(ctx.getInstance());
		xbrlFileProcessor.setProcessContext(ctx);
		// The listener is registered before validateReportAfterWord so that it receives the
		// word-processing events that step fires. The instance is read from ctx before validation
		// and may still be null at this point.
		reportSetting.addWordProcessListener(xbrlFileProcessor);

		htmlReport.validateReportAfterWord(ctx);

		// 检测是否上传了审计报告。
		if (tplCfg != null) {
			try {
				String reportNames = tplCfg.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(reportNames)) {
					// 多种审计报告;
					String[] items = StringUtils.split(reportNames, "|");
					boolean attachedValue = false;
					for (String name : items) {
						if (this.reportService.hasAttachedFile(reportId, name)) {
							attachedValue = true;
							break;
						}
					}
					if (!attachedValue) {
						// 如果没有附件;
						ValidateResult xbrlValidateResult = ctx.getValidateResult();

						xbrlMessage = new XbrlMessage();
						xbrlMessage.setLevel(MsgLevel.Warning);
						xbrlMessage.setMessage("未上传会计师事务所出具的“审计报告”");
						xbrlMessage.setCatalog("RULE");
						xbrlValidateResult.addError(xbrlMessage, null);
					}
				}
			} catch (Throwable e) {
				// The audit check only adds information: any failure in it, even an Error, is
				// swallowed so validation still completes.
				e.printStackTrace();
			}
		}

		ValidateResult result = ctx.getValidateResult();

		if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
			// 获取全部页面的控件ID
			Map<String, Set<String>> pageControls = (Map) loadTemplatePageControls(StorageGate.makePath(root, "Normal.page"));
			// 计算校验结果的错误页面。
			Map<String, Set<String>> errorPages = new HashMap<String, Set<String>>();
			// The double cast goes through the raw Set because getErrorTags() is not typed as
			// Set<String>; a non-String tag would fail here with ClassCastException.
			for (String id : (Set<String>) (Set) result.getErrorTags()) {
				// Each error tag is checked against every page, so one control that appears on
				// several pages is listed under each of them; the cost is tags times pages.
				for (Map.Entry<String, Set<String>> entry : pageControls.entrySet()) {
					if (entry.getValue().contains(id)) {
						String url = entry.getKey();
						Set<String> errorItems = errorPages.get(url);
						if (errorItems == null) {
							errorItems = new HashSet<String>();
							errorPages.put(url, errorItems);
						}
						errorItems.add(id);
					}
				}
			}
			// An empty map is stored as null, so the JSON has no error-page entry when no tag
			// matched any page; doCommitReportWithVDH stores the empty map instead.
			result.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages : null);
		}

		jsonResult.setJsonResult(result.toJson());
		htmlResponse.setHandle(request.getHandle());
		htmlResponse.setMessage(jsonResult.getJsonResult());

		// 更新AJAX状态。
		if (!StringUtils.isEmpty(request.getUserId())) {
			String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
			// 设置失效时间5分钟 
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
		}

		XbrlInstance instance = ctx.getInstance();

		// 没有HTML页面时，使用Excel生成的实例文件。
		if (instance == null && htmlReport.getPages().size() == 0) {
			String excelXbrlFile = StorageGate.makePath(userId, "excel-xbrl.zip");
			if (new File(excelXbrlFile).exists()) {
				instance = XbrlHelper.getXbrlInstance(XbrlLoader.create(dts).buildInstance(new InputSource(excelXbrlFile), dts));
			}
		}
		// Import failures are logged or printed but never put into the result, because the AJAX
		// status has already been written above and the client won't see later changes.
		if (instance != null) {
			try {
				ProcessResult result2 = importReportWithOptions(report, template, instance, null, xmtTemplate, xdbParams);
				if (result2 != null && !result2.isOK()) {
					logger.error("Xbrl2DB: " + neeqCode + " - " + reportId + " ==> " + result2.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ctx.getWordDocument() != null) {
			if (SystemConfig.getInstance().isCommitReportWord2Html()) {
				exportHtmlPages(report, ctx.getWordDocument());
			}
		}

		clearDoing(request);

		// The response has already been written to Redis, so callers get null on success; only the
		// deleted-report path returns the response object.
		return null;
	}

	private Response doCommitReportWithVDH(HtmlProcessRequest request) throws IOException {
		markDoing(request);

		String reportId = request.getReportId();
		String pageId = request.getPageId();

		HtmlValidateResult jsonResult = new HtmlValidateResult();
		HtmlProcessResponse htmlResponse = new HtmlProcessResponse();
		XbrlMessage message;

		CrReport report = this.reportService.getById(reportId);

		if (report == null) {
			ValidateResult validateResult = new ValidateResult();
			message = new XbrlMessage();
			message.setMessage("报告已删除！");
			message.setLevel(MsgLevel.Error);
			validateResult.addError(message, null);

			jsonResult.setJsonResult(validateResult.toJson());

			htmlResponse.setHandle(request.getHandle());
			htmlResponse.setMessage(jsonResult.getJsonResult());

			// 更新AJAX状态。
			String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			// This variant writes the status even when the user id is empty, which gives a key
			// made of the bare prefix.
			redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
			// 设置失效时间5分钟 
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);

			clearDoing(request);

			return htmlResponse;
		}

		updatePageContent(report);

		CrTemplate template = report.getTemplateId();
		String neeqCode = report.getStockCode();
		if (StringUtils.isEmpty(neeqCode))
			neeqCode = companyService.getById(report.getCompId()).getNeeqCode();
		Date reportDate = report.getEndDate();

		String reportTypeName = template.getReportType().getId();
		String root = getReportRootPath(report);
		String userId = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		System.setProperty("duplicate-as-consistency", "true");

		if (!StringUtils.isEmpty(pageId)) {
			// 检测当前页面是否有数据;
			String docFile = StorageGate.makePath(userId, pageId + ".json");
			if (!new File(docFile).exists()) {
				ValidateResult validateResult = new ValidateResult();
				message = new XbrlMessage();
				message.setMessage("当前页面无数据");
				message.setLevel(MsgLevel.Info);
				validateResult.addError(message, null);

				jsonResult.setJsonResult(validateResult.toJson());

				htmlResponse.setHandle(request.getHandle());
				htmlResponse.setMessage(jsonResult.getJsonResult());

				// 更新AJAX状态。
				String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(key).put(request.getHandle(), JSonHelper.fromObject(htmlResponse));
				// 设置失效时间5分钟 
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}
		}

		XmtTemplate xmtTemplate = null;
		DocumentMapping mapping = null;
		IniReader tplCfg = null;
		try {
			xmtTemplate = loadTemplate(StorageGate.makePath(root, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(root, "Normal.map"));
			tplCfg = loadTemplateConfig(StorageGate.makePath(root, "template.ini"));
			applyTemplateConfig(tplCfg, mapping);

		} catch (Exception e) {
			throw new IOException(e);
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmtTemplate);
		TaxonomySet dts = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), tplCfg);
		htmlReport.setTaxonomySet(dts);

		ReportSetting reportSetting = new ReportSetting();
		reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
		Date startDate = this.reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (startDate != null)
			reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		reportSetting.setReportType(reportTypeName);
		reportSetting.setDefaultIdentifier(neeqCode);
		reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		htmlReport.setReportSetting(reportSetting);

		XdbParams xdbParams = buildXdbParams(template, report);

		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(root);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(xdbParams);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(dts);
		ctx.setReport(htmlReport);
		ctx.setSaveControlInfo(true);
		ctx.setCommonClean(tplCfg != null && XmlBoolean.valueOf(tplCfg.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		// 报告文件记录信息
		fillReportFileParams(ctx, reportId, tplCfg);

		// 将整个HTML页面的数据加载到当前的节点之中。
		loadHtmlPages(request, report, htmlReport, template, xdbParams);

		htmlResponse.setHandle(request.getHandle());

		// 增加监听器，用于处理后期需要的操作。
		XbrlFileProcessor xbrlFileProcessor = new XbrlFileProcessor(reportSetting, request, htmlResponse);
		xbrlFileProcessor.setDataPath(userId).setReportId(reportId);
		xbrlFileProcessor.setReportType(template.getReportType().getId());
		xbrlFileProcessor.setServerContext(serverContext);
		xbrlFileProcessor.setStockCode(neeqCode).setStorage(ctx.getStorage());
		xbrlFileProcessor.setTemplatePath(root);
		xbrlFileProcessor.setInstance(ctx.getInstance());
		xbrlFileProcessor.setProcessContext(ctx);

		reportSetting.addWordProcessListener(xbrlFileProcessor);

		htmlReport.validateReportAfterWord(ctx);

		// 检测是否上传了审计报告。
		if (tplCfg != null) {
			try {
				String reportNames = tplCfg.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(reportNames)) {
					// 多种审计报告;
					String[] items = StringUtils.split(reportNames, "|");
					boolean attachedValue = false;
					for (String name : items) {
						if (this.reportService.hasAttachedFile(reportId, name)) {
							attachedValue = true;
							break;
						}
					}
					if (!attachedValue) {
						// 如果没有附件;
						ValidateResult xbrlValidateResult = ctx.getValidateResult();

						message = new XbrlMessage();
						message.setLevel(MsgLevel.Warning);
						message.setMessage("未上传会计师事务所出具的“审计报告”");
						message.setCatalog("RULE");
						xbrlValidateResult.addError(message, null);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		ValidateResult result = ctx.getValidateResult();

		if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
			// 获取全部页面的控件ID
			Map<String, Set<String>> pageControls = (Map) loadTemplatePageControls(StorageGate.makePath(root, "Normal.page"));
			// 计算校验结果的错误页面。
			Map<String, Set<String>> errorPages = new HashMap<String, Set<String>>();
			for (String id : (Set<String>) (Set) result.getErrorTags()) {
				for (Map.Entry<String, Set<String>> entry : pageControls.entrySet()) {
					if (entry.getValue().contains(id)) {
						String url = entry.getKey();
						Set<String> errorItems = errorPages.get(url);
						if (errorItems == null) {
							errorItems = new HashSet<String>();
							errorPages.put(url, errorItems);
						}
						errorItems.add(id);
					}
				}
			}
			// Unlike the common variant, an empty map is stored here rather than null.
			result.getRoot().setErrorPages(errorPages);
		}

		XbrlInstance instance = ctx.getInstance();
		try {
			// The import runs before the status is written, so its outcome reaches the client as
			// xbrl2dbOK and xbrl2dbMessage. A null instance or a null result lands in the catch
			// below and is reported as failed.
			ProcessResult result22 =	importReportWithOptions(report, template, instance, request.getMetaData(), null, xdbParams);
			result.addProcessResult("xbrl2dbOK", result22.isOK());
			result.addProcessResult("xbrl2dbMessage", result22.getMessage());
		}
		catch (Throwable e) {
			e.printStackTrace();
			result.addProcessResult("xbrl2dbOK", false);
			result.addProcessResult("xbrl2dbMessage", "入库是应用程序异常");
		}
		if (ctx.getWordDocument() != null) {
			// Audit page generation runs only when validation produced a Word document, and its
			// outcome is reported next to the import result.
			ProcessResult processResult = generateAuditPages(report,ctx.getWordDocument());
			result.addProcessResult("auditPageOK", processResult.isOK());
			result.addProcessResult("auditPageMessage", processResult.getMessage());
		}

		jsonResult.setJsonResult(result.toJson());
		htmlResponse.setHandle(request.getHandle());
		htmlResponse.setMessage(jsonResult.getJsonResult());

		// 更新AJAX状态。
		String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
		redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
		// 设置失效时间5分钟 
		redisTemplate.expire(key, 5, TimeUnit.MINUTES);

		clearDoing(request);

		return null;
	}

	private XdbProcessor xdbProcessor;
	@Autowired
	private CrDbServiceI crDbService;

	private IDataEncoder createDataEncoder() {
		// The encoder is optional: a blank setting, a class that is not found, a failed
		// constructor call or a class that does not implement IDataEncoder all give null, which
		// means no encoding.
		if (StringUtils.isNotEmpty(SystemConfig.getInstance().getString("DATA_ENCODING_CLASS"))) {
			Class clazz = SystemConfig.getInstance().getConfigClass("DATA_ENCODING_CLASS", null);
			if (clazz != null) {
				try {
					// Needs a public no-argument constructor; any other kind of constructor ends
					// up in the catch.
					Object o = clazz.getConstructor().newInstance();
					if (o != null && o instanceof IDataEncoder) {
						return (IDataEncoder) o;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 获取数据库连接信息;
	 * @return 数据库连接信息;
	 */
	private XdbConnection createXdbConnection() {
		XdbConnection connection = new XdbConnection();
		DBIntoConfig vdhCfg = DBIntoConfig.getInstance();

		connection.setDriverClass(vdhCfg.getDriverClass());
		connection.setUrl(vdhCfg.getUrl());
		connection.setUserName(vdhCfg.getUserName());
		connection.setPassword(vdhCfg.getPassword());
		// Table sync is on so the database import can bring the storage tables in line; key lookup
		// uses the slower path.
		connection.setSyncTables(true);
		connection.setFastGetKey(false);
		connection.setDataEncoder(createDataEncoder());
		connection.setXdbSchema(vdhCfg.getXdbSchema());
		connection.setVarcharLengthInByte(vdhCfg.isVarcharLengthInByte());
		connection.setMySQLRowFormat(vdhCfg.getMySQLRowFormat());
		return connection;
	}

	private XdbProcessor getXdbProcessor() {
		// Created lazily and cached for the life of this bean; there is no locking, so concurrent
		// first calls can each build a processor and only the last one is kept. Later changes to
		// DBIntoConfig are never picked up.
		if (xdbProcessor == null) {
			XdbProcessor processor = new XdbProcessor();
			XdbSetup setup = new XdbSetup();
			DBIntoConfig vdhCfg = DBIntoConfig.getInstance();

			setup.setXdbSchema(vdhCfg.getXdbSchema());
			setup.setTraceWordCC(vdhCfg.isTraceWordCC());
			processor.setSetup(setup);
			// The connection settings, including the data encoder, are read once here and fixed
			// for the cached processor.
			processor.setConnection(createXdbConnection());
			xdbProcessor = processor;
		}
		return xdbProcessor;
	}

}
