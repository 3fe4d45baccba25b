package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.WorkScenarioConfig;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.xbrl.model.AddExtraXbrlElement;
import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import system.io.Path;
import system.lang.Int32;
import system.xml.XmlBoolean;

@Transactional
public class HtmlReportProcessor implements RedisProcessor {
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	private int lastIndex = -1;
	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private CrCompanyServiceI companyService;
	private CrCompanyInfoServiceI companyInfoService;
	private CrPageStatusServiceI pageStatusService;
	private SystemService systemService;

	@Autowired
	private CrReportServiceI reportService;

	static final ActionType[] ACTION_TYPES;

	/**
	 * 响应请求
	 */
	public HtmlProcessResponse doExportXbrl(HtmlProcessRequest request) {
		ReportContext context = new ReportContext();
		context.setHandle(request.getHandle());

		boolean ajaxAnswer = !"true".equals(request.getMetaValue("API_CALL"));
		HtmlProcessResponse ajaxResult = new HtmlProcessResponse();
		ajaxResult.setHandle(request.getHandle());
		if (XmlBoolean.valueOf(request.getMetaValue("KEEY_REPORT_PROCESS_CONTEXT")))
			ajaxResult.setAttribute("REPORT_PROCESS_CONTEXT", context);

		XmlBoolean.valueOf(request.getMetaValue("USAGE_CACHED_PAGE"));
		String reportId = request.getReportId();
		CrReport cr_report = reportService.getById(reportId);
		if (cr_report == null) {
			// 异步解决方案
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(500);
			ajaxResult.setMessage("报告已删除!");

			// An API call (API_CALL="true") gets the response only as the return value;
			// interactive callers also get it in the per-user Redis hash, keyed by handle.
			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				// The whole per-user hash expires five minutes after the last write, so results of
				// earlier handles for the same user live on as long as new ones keep arriving.
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
			return ajaxResult;
		}
		context.report = cr_report;
		updatePageContent(cr_report); // 更新系统表数据
		final CrTemplate tmp = cr_report.getTemplateId();
		context.template = tmp;
		Date endDate = cr_report.getEndDate();

		String reportType = request.getMetaValue("reportType");
		if (StringUtils.isEmpty(reportType))
			reportType = tmp.getReportType().getId();

		String templatePath = getReportRootPath(cr_report);
		String xdbFilePath = getReportDataPath(cr_report);
		// A report id such as "abc_3" selects a versioned data file: the data path gets "v3"
		// appended, e.g. ".../data" becomes ".../datav3". Ids without "_" use the plain path.
		int v = reportId.indexOf("_");
		if (v != -1) { // 多版本支持
			xdbFilePath += "v" + reportId.substring(v + 1);
		}

		HtmlReport report = new HtmlReport();
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_CR_REPORT"))) {
			ajaxResult.setAttribute("CR_REPORT", cr_report);
		}
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_HTML_REPORT"))) {
			ajaxResult.setAttribute("HTML_REPORT", report);
		}

		DocumentMapping mapping = null;
		XmtTemplate template = null;
		IniReader iniReader = null;
		try {
			template = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			iniReader = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));

			applyTemplateConfig(iniReader, mapping);
		} catch (Exception e) {
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(500);
			ajaxResult.setMessage("合并Excel底稿异常!" + e.getMessage());

			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
			return ajaxResult;
		}

		//加载工作表场景配置(scenario.xml)
		if (mapping.getProperty("scenario") == null) {
			String scenarioPath = Path.combine(templatePath, "scenario.xml");
			if (new File(scenarioPath).exists()) {
				WorkScenarioConfig scenarioConfig = new WorkScenarioConfig();
				try {
					scenarioConfig.load(scenarioPath);
				} catch (IOException e) {
					logger.error("load scenario.xml", e);
				}
				mapping.setProperty("scenario", scenarioConfig);
			}
		}
		Object scenarioObj = mapping.getProperty("scenario");
		if (scenarioObj instanceof WorkScenarioConfig) {
			// A missing or non-numeric scenarioId falls back to scenario 0.
			String scenarioTitle = request.getMetaValue("scenarioId");
			((WorkScenarioConfig) scenarioObj).prepareWorkScenario(
				mapping, Int32.parse(scenarioTitle, 0));
		}

		report.setDataPath(xdbFilePath);
		report.setMapping(mapping);
		report.setTemplate(template);

		TaxonomySet taxonomySet = loadTaxonomy(template.getInstance().getActiveDts().getOfficeSchema(), iniReader);
		report.setTaxonomySet(taxonomySet);

		ReportSetting setting = new ReportSetting();
		setting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		Date startDate = reportService.getReportStartDate(cr_report.getId(), cr_report.getTaskId());
		if(startDate != null)
			setting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		setting.setReportType(reportType);

		//context-id根据参数传递参数
		String identifier = request.getContextIdentifier();
		// Identifier precedence: the request's context identifier, then the report's stock code,
		// then the company's NEEQ code looked up from the company table.
		if (StringUtils.isEmpty(identifier)) {
			identifier = cr_report.getStockCode();
		}
		CrCompany cr_company = null;
		if (StringUtils.isEmpty(identifier)) {
			// 查询股票代码
			cr_company = companyService.getById(cr_report.getCompId());
			// Reaching here needs a company row for the report; a missing row ends in a
			// NullPointerException.
			identifier = cr_company.getNeeqCode();
		}
		// 启用时用监管实体代码作为Identifier
		String entityCode = identifier;
		// Only when template.ini enables regulator_entity_code_enabled and a matching entity code
		// exists does it replace the identifier for contexts and, later, the company code of the
		// XBRL file.
		boolean regulatorEntity = iniReader != null && XmlBoolean.valueOf(iniReader.getValue("xbrl", "regulator_entity_code_enabled"));
		if (regulatorEntity) {
			String code = getCompanyEntityCode(cr_report.getTemplateId(), cr_report.getCompId());;
			if (!StringUtils.isEmpty(code)) {
				entityCode = code;
			}
		}
		setting.setDefaultIdentifier(entityCode);
		setting.setDefaultScheme(template.getInstance().getContexts().scheme);
		setting.setParameters(getParameters(iniReader));

		report.setReportSetting(setting);

		XdbParams xdbParams = buildXdbParams(tmp, cr_report);

		HtmlProcessContext context1 = new HtmlProcessContext();
		context1.setReport(report);
		context1.setTemplateIni(iniReader);
		context1.setXdbParams(xdbParams);
		reportService.initXdbParams(context1.getXdbParams());
		context1.setTemplatePath(templatePath);
		context1.setRuleLevelCenter(getRuleLevelCenter());
		context1.setOfficalTaxonomySet(taxonomySet);
		context1.setUnitsPlugin(loadUnitsRegistryPlugin(iniReader));
		context1.setCommonClean(iniReader != null && XmlBoolean.valueOf(iniReader.getValue("common", "clean")));
		context1.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));

		// 获取批注变量表
		fillCommentVariables(context1);
		// 获取附件变量表
		fillReportFileParams(context1, reportId, iniReader);
		// 公司代码
		if (cr_company == null) {
			cr_company = companyService.getById(cr_report.getCompId());
		}
		if (cr_company != null) {
			context1.getXdbParams().put("COMPANY_CODE", cr_company.getCompanyCode());
		}

		// 是否只导出xbrl, 未指定时为是
		boolean isOnlyExport = !request.getMetaData().containsKey("IS_ONLY_EXPORT_XBRL") || XmlBoolean.valueOf(request.getMetaValue("IS_ONLY_EXPORT_XBRL"));
		configureXbrlExport(context1, cr_report, isOnlyExport);

		if(request.isCmp())
			context1.setSaveControlInfo(true);
		//目标操作
		Object targetActionMeta = request.getMetaValue("_TARGET_ACTION");
		if(targetActionMeta!=null&&context1.getXdbParams()!=null){
			context1.getXdbParams().put("_TARGET_ACTION",targetActionMeta.toString());
		}

		// 加载HTML文件
		loadHtmlPages(request, cr_report, report, tmp, context1.getXdbParams());

		// 导出Excel基础表数据
		if (request.getBaseExcel() != null && request.getBaseExcel()) {
			ExcelBaseProcessor baseExcel = new ExcelBaseProcessor(cr_report, xdbFilePath, templatePath);
			try {
				net.obsavex.xbrl.excel.ReportSetting excelSetting = baseExcel.getReportSetting();
				excelSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
				excelSetting.setReportStartDate(setting.getReportStartDate());
				excelSetting.setDefaultIdentifier(entityCode);
				excelSetting.setDefaultScheme(template.getInstance().getContexts().scheme);

				// The Excel processor is attached as a listener of the Word setting, so it must be
				// fully configured before validation or export starts below.
				setting.addWordProcessListener(baseExcel);
			} catch (Exception ex) {
				ex.printStackTrace();

				ajaxResult.setHandle(request.getHandle());
				ajaxResult.setCode(500);
				ajaxResult.setMessage("未能生成导出文件!" + ex.getMessage());

				if (ajaxAnswer) {
					// 返回结果到页面
					String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
					redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
				}
				return ajaxResult;
			}
		}

		//是否需要校验
		boolean needValidate = request.isShiftDown()?false:true;

		if (needValidate) {
			//判断Normal.docx是否存在
			boolean wordExists = new File(StorageGate.makePath(context1.getTemplatePath(), "Normal.docx")).exists();
			if (wordExists) {
				String storage = null;
				context1.setSaveControlInfo(true);
				report.setReportId(reportId);
				report.exportWord(context1, false, false); // 同步校验(Word)
			} else {
				report.validateReportAsync(context1); //不同步Word操作
			}
		} else {
			//直接导出  不需要校验
			//导出所有
			report.validateReportAsync(context1); //不同步Word操作
		}
		//检查校验结果。
		fillResponseInfo(request, ajaxResult, context1);

		// 导出XBRL文件
		if (context1.getStorage() != null) {
			XbrlFileProcessor xbrlProcess = new XbrlFileProcessor(setting, request, ajaxResult);
			xbrlProcess.setDataPath(xdbFilePath).setReportId(cr_report.getId());

			// reportType is read again from the request here, ignoring any earlier value.
			reportType = request.getMetaValue("reportType");
			if (StringUtils.isEmpty(reportType))
				reportType = tmp.getReportType().getId();
			xbrlProcess.setReportType(reportType);
			xbrlProcess.setServerContext(serverContext);
			xbrlProcess.setStockCode(identifier).setStorage(context1.getStorage());
			xbrlProcess.setTemplatePath(templatePath);
			xbrlProcess.setInstance(context1.getInstance());
			xbrlProcess.setCompanyId(cr_report.getCompId());
			xbrlProcess.setXdbParams(context1.getXdbParams());
			if (xbrlProcess.hasCompanyNameTokens()) {
				// The company row is fetched lazily and only when the XBRL output uses company
				// name tokens.
				if (cr_company == null) {
					cr_company = companyService.getById(cr_report.getCompId()); // 查询股票代码
				}
				if (cr_company != null) {
					xbrlProcess.setCompanyNameAlt(cr_company.getNeeqName());
					xbrlProcess.setCompCode(cr_company.getNeeqCode());
				}
			}
			if (xbrlProcess.hasPlainCompanyName()) {
				// The Chinese company name from company info wins; the NEEQ name is the fallback
				// when no info row exists.
				CrCompanyInfo companyInfo = companyInfoService.getById(cr_report.getCompId());
				if (companyInfo != null) {
					xbrlProcess.setCompanyName(companyInfo.getCompanyNamec());
				}
				else {
					if (cr_company == null) {
						cr_company = companyService.getById(cr_report.getCompId()); // 查询股票代码
					}
					if (cr_company != null) {
						xbrlProcess.setCompanyNameAlt(cr_company.getNeeqName());
					}
				}
			}
			// Set after the name handling above so the regulator entity code overrides the NEEQ
			// code set there.
			if (regulatorEntity) {
				// 更新公司代码
				xbrlProcess.setCompCode(entityCode);
			}
			xbrlProcess.process(context1);
			// ConvertXbrl actions do not publish to Redis here even for interactive callers.
			if (request.getActionType() != ActionType.ConvertXbrl && ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
		} else {
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(500);
			ajaxResult.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
		}
		return ajaxResult;
	}


	/**
	 * Applies export settings only for templates whose context_id_naming is GMJJ; without
	 * template.ini nothing changes.
	 */
	private void configureXbrlExport(HtmlProcessContext context, CrReport report, boolean isOnlyExport) {
		IniReader templateConfig = context.getTemplateIni();
		if (templateConfig == null) {
			return;
		}
		ContextNaming cn = ContextNaming.parse(templateConfig.getValue("xbrl", "context_id_naming"));
		if (ContextNaming.GMJJ.equals(cn)) {
			context.getXdbParams().put("IS_ONLY_EXPORT_XBRL", isOnlyExport);
			context.getXdbParams().put("IS_WORD_EXPORT", false);
			context.getXdbParams().put("export_img_suffix", templateConfig.getValue("xbrl", "export_img_suffix"));
			context.getReport().getReportSetting().setContextNaming(ContextNaming.GMJJ);

			loadExtraXbrlElements(context);
		}
	}

	/**
	 * Loads rows stored for this report as extra XBRL elements. Rows with empty TEXT are skipped,
	 * and any failure is only logged, leaving the extra elements unset.
	 */
	private void loadExtraXbrlElements(HtmlProcessContext context) {
		try {
			String sql = "select * from XBRL_CONCEPT_REPORT where report_id = :reportId";
			Map params = new HashMap();
			params.put("reportId", context.getXdbParams().getReportId());
			List results = reportService.findBySql(sql, params);
			if (CollectionUtils.isNotEmpty(results)) {
				List<AddExtraXbrlElement> extElements = new ArrayList<>();
				for (Object entry : results) {
					Map<String, Object> item = (Map<String, Object>)entry;
					AddExtraXbrlElement element = new AddExtraXbrlElement();
					element.setConceptName((String)item.get("CONCEPT_NAME"));
					element.setPeriod((String)item.get("PERIOD"));
					String value = (String)item.get("TEXT");
					if (StringUtils.isNotEmpty(value)) {
						element.setText(value);
						element.setFundClass((String)item.get("FUND_CLASS"));
						extElements.add(element);
					}
				}
				// Set only when the query returned rows; with no rows the context keeps whatever
				// it had.
				context.setExtraXbrlElements(extElements);
			}
		} catch (Exception e) {
			logger.info("addExtraXbrlElement error" + e.getMessage());
		}
	}

	/**
	 * Returns the entity code the company holds with the template's regulator, or null when the
	 * table is missing, nothing matches, several rows match, or the query fails.
	 */
	public String getCompanyEntityCode(CrTemplate template, String companyId) {
		try {
			// Checks the table first so that deployments without it get null instead of a SQL
			// error.
			if (!systemService.isTableExists("CR_COMPANY_ENTITY_CODE")) { // 安全措施
				return null;
			}
			String sql = "SELECT ec.ENTITY_CODE " +
					" FROM CR_REGULATOR cr, CR_COMPANY_ENTITY_CODE ec" +
					" WHERE cr.REGULATOR_ID  = ec.REGULATOR_ID" +
					" AND ec.COMPANY_ID = :compId" +
					" AND cr.REGULATOR_NAME = :regName";
			Map params = new HashMap<>();
			// The regulator name is the part of the app key before the first '|', e.g. "REG|x"
			// gives "REG". A null app key makes split return null, which the catch below turns
			// into null.
			params.put("regName", StringUtils.split(template.getAppKey(), '|')[0]);
			params.put("compId", companyId);
			// The query is limited to a single result, so the size check below sees at most one
			// row.
			List results = companyService.findBySql2(sql, params, null, 1);
			if (results.size() == 1) {
				Map<String, Object> entry = (Map)results.get(0);
				// The column is read by the lower-case key "entity_code"; the returned map must
				// use that case or the result is null.
				String entity = (String)entry.get("entity_code");
				return entity;
			}
			else if (results.size() > 1) {
				logger.error("find more entity_code: " + results.size() + " " + template.getAppKey() + " " + companyId);
			}
			return null;
		}
		catch (Throwable e) {
			logger.error("query cr_company_entity_code", e);
			return null;
		}
	}

}
