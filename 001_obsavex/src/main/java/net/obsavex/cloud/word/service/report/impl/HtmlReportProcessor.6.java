package net.obsavex.cloud.word.service.report.impl;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.ObjectTypeConstants;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import system.lang.Int32;
import system.lang.type.TypeInfoService;
import system.xml.XmlBoolean;

/**
 * HTML源资料处理类
 *
 *
 */
@Transactional
public class  HtmlReportProcessor implements RedisProcessor {
	final static Charset utf8Charset = Charset.forName("UTF-8");

	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	private int lastIndex = -1;
	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private TypeInfoService typeInfoService;
	private RuleLevelService ruleLevelService;
	private CrCompanyServiceI companyService;
	private TemplateServiceI templateService;
	private CrPageStatusServiceI pageStatusService;
	private SystemService systemService;
	@Autowired
	private CrReportServiceI reportService;
	static final ActionType[] actionTypes;

	@Autowired
	private CrDbServiceI crDbService;


	/**
	 * 模板校验
	 * @param request
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	protected HtmlProcessResponse doValidate(HtmlProcessRequest request,ReportContext rc) throws IOException {
		this.markDoing(request, false);
		ActionType action = request.getActionType();
		String reportId = request.getReportId();
		String review = request.getReview();
		String pageId = request.getPageId();
		// Only the exact string "1" turns on the review-point checks. Null or any other value
		// leaves them off.
		boolean reviewFlag = "1".equals(review);  
		HtmlValidateResult result = new HtmlValidateResult();
		// Objects already held in the ReportContext are reused, and the database is read only when
		// the context or the field is null. The same rule applies to the template and the company
		// below.
		CrReport report = (rc == null || rc.report == null ) ? reportService.getById(reportId) : rc.report;
		if (report == null) {
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setCode(500);
			res.setMessage("报告已删除!");
			if (action != ActionType.DirectFile) {
				// For every action except DirectFile, the caller polls a per-user Redis hash keyed
				// by the request handle. The entry expires after five minutes, so a reader that
				// arrives later finds nothing.
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), responseToJson(res));
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			}
			// The doing mark set at entry must be cleared on every return path. Otherwise the
			// request would stay marked as in progress.
			this.clearDoing(request);
			return res;
		}
		
		// 强指定模板进行校验
		String forceTemplateId = request.getMetaValue("DB_TEMPLATE_ID");
		CrTemplate tempTemplate = null;
		// A DB_TEMPLATE_ID that is not empty but matches no template falls back to the report's
		// own template rather than failing.
		if(!StringUtils.isEmpty(forceTemplateId)){// 按指定模板
			tempTemplate = templateService.getById(forceTemplateId);
		}
		if(tempTemplate == null){
			tempTemplate = ((rc == null || rc.template == null ) ? report.getTemplateId() : rc.template);
		}
		
		updatePageContent(report);
		String contextIdentifier =  request.getContextIdentifier();
		// The context identifier is chosen in order: the request value, then the stock code, then
		// the company's NEEQ code. The company lookup is not checked for null before use.
		if (StringUtils.isEmpty(contextIdentifier)) {
			contextIdentifier = report.getStockCode();
			if (StringUtils.isEmpty(contextIdentifier)) {
				CrCompany company = (CrCompany) ((rc == null || rc.company == null ) ? this.companyService.getById(report.getCompId()) :  rc.company);
				contextIdentifier = company.getNeeqCode();
			}
		}
		Date reportEndDate = report.getEndDate();
		String reportCode = tempTemplate.getReportType().getId();
		String templatePath = getTemplateRootPath(tempTemplate);
		String dataPath = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		htmlReport.setDataPath(dataPath);
		// This sets a JVM-wide system property, so it affects every validation running in the same
		// process, not just this one.
		System.setProperty("duplicate-as-consistency", "true");

		final String normalXml = "Normal_tpl.xml";
		final String normalPage = "Normal.page";
		Map<String, Set<String>> pageControls = loadTemplatePageControls(StorageGate.makePath(templatePath,normalPage));

		// 指定页面尚无数据时直接返回提示
		if (!StringUtils.isEmpty(pageId)) {
			String[] ps = pageId.split(",");
			for (String pId : ps) {
				String pf = StorageGate.makePath(dataPath, pId + ".json");
				// A page counts as converted when a template is forced, when the report is stored
				// in the database, or when its JSON file exists. The first page failing all three
				// ends the whole request with an informational "no data" result.
				if (!StringUtils.isEmpty(forceTemplateId) || reportService.isDbStorage(report) || (new File(pf).exists())) { // 已经转化
					continue;
				} else {
					ValidateResult vrt = new ValidateResult();
					XbrlMessage msg = new XbrlMessage();
					msg.setMessage("当前页面无数据");
					msg.setLevel(MsgLevel.Info);
					vrt.addError(msg, null);
					result.setJsonResult(vrt.toJson());
					HtmlProcessResponse res = new HtmlProcessResponse();
					res.setHandle(request.getHandle());
					res.setMessage(result.getJsonResult());
					if (action != ActionType.DirectFile) {
						String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
						BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
						h.put(request.getHandle(), result.getJsonResult());
						this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
					}
					this.clearDoing(request);
					return res;
				}
			}
		}

		XmtTemplate template = null;
		DocumentMapping dm = null;
		IniReader templateProperties = null;
		try {
			template = this.loadTemplate(
					StorageGate.makePath(templatePath, normalXml));
			dm = this.loadMapping(
					StorageGate.makePath(templatePath, "Normal.map"));
			templateProperties = this.loadTemplateConfig(
					StorageGate.makePath(templatePath, "template.ini"));
			applyTemplateConfig(templateProperties, dm);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		htmlReport.setMapping(dm);
		htmlReport.setTemplate(template);
		String entry = template.getInstance().getActiveDts().getOfficeSchema();// 官方分类标准入口
		TaxonomySet ts = loadTaxonomy(entry,templateProperties);

		if (ts == null) {
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setCode(500);
			res.setMessage("分类标准加载失败!");
			if (action != ActionType.DirectFile) {
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), responseToJson(res));
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			}
			this.clearDoing(request);
			return res;
		}
		
		htmlReport.setTaxonomySet(ts);
		ReportSetting setting = new ReportSetting();
		// java.sql.Date.toString gives the yyyy-mm-dd form expected by the report setting. The
		// report start date is optional and is set only when one is found.
		String endDate = new java.sql.Date(reportEndDate.getTime()).toString();
		setting.setReportEndDate(endDate);
		Date pt = reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (pt != null) { 
			setting.setReportStartDate(new java.sql.Date(pt.getTime()).toString());
		}
		setting.setReportType(reportCode);
		setting.setDefaultIdentifier(contextIdentifier);
		setting.setDefaultScheme(template.getInstance().getContexts().scheme);
		if (templateProperties != null) {
			String rules = templateProperties.getValue("xbrl", "rules");
			if (!StringUtils.isEmpty(rules)) {
				rules = rules.trim();
				String[] rs = StringUtils.split(rules, '|');
				for (int i = 0; i < rs.length; i++) {
					String path = rs[i];
					// Rule paths that are neither URLs nor existing files are resolved against the
					// template directory and made canonical. URLs and paths that already exist are
					// kept as given.
					if (!path.startsWith("http://")) {
						if (!(new File(path).exists())) {
							path = new File(StorageGate.makePath(templatePath,
									path)).getCanonicalPath();
							rs[i] = path;
						}
					}
				}
				setting.setGlobalRules(rs);
			}
		}
		htmlReport.setReportSetting(setting);
		String nodegradeValidationflag = request.getMetaValue("degradeValidation");
		// A missing degradeValidation value becomes "false". Any value other than "true", ignoring
		// case, also parses to false below.
		nodegradeValidationflag=StringUtils.isEmpty(nodegradeValidationflag)  ?  "false":request.getMetaValue("degradeValidation");
		logger.info("metaValue:"+nodegradeValidationflag);
		   
		
		String roledegradeValidationflag = request.getMetaValue("roleDegradeValidationflag"); 
		// Role-based degradation is on only when the flag parses as true. It decides which
		// RuleLevelCenter the context receives below.
		Boolean  rolegradeValidationflag = roledegradeValidationflag!=null  //是否按权限降级验证
		                                 && Boolean.parseBoolean( roledegradeValidationflag);
		logger.info("roleFlag:"+rolegradeValidationflag);
		Boolean degradeValidationflag = Boolean.valueOf(nodegradeValidationflag);
		RuleLevelCenter testj = new RuleLevelCenter();
		if (rolegradeValidationflag) {//判断是否按权限降级验证
			String metaValue = request.getMetaValue("roleValidation");
			String[] splitFlag = (metaValue != null && !metaValue.isEmpty()) ? metaValue
					.split(",") : new String[] {};
			List<IRuleLevel> ruleLevels = new ArrayList<IRuleLevel>();// 全局规则级别
			try { 
				List<XdbRuleLevel> levels = null;
				// A failure to read the system rule levels is swallowed, so role filtering then
				// runs over an empty list and produces no rule levels.
				try {
					levels = ruleLevelService.find();// 校验系统级别配置
				} catch (Throwable ept) {
				}
				if (levels != null && levels.size() > 0) {
					for (XdbRuleLevel xdbRuleLevel : levels) {
						ruleLevels.add(xdbRuleLevel.createImage());
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			List<IRuleLevel> ruleLevelList = new ArrayList<IRuleLevel>();
			// Rule levels with no user role are always kept. Ones with a role are kept when that
			// role string contains any non-empty user role as a substring. For example, the user
			// role "adm" matches the rule role "admin,audit".
			for (@SuppressWarnings("unused") IRuleLevel iRuleLevel : ruleLevels) {//过滤权限相关的
				if (iRuleLevel.getUserRole() !=null && !"".equals(iRuleLevel.getUserRole())) {
					for (String sf : splitFlag) {
						if (StringUtils.contains(iRuleLevel.getUserRole(),sf)){//判断当前数据项的权限是否在当前用户的权限中
							if (!"".equals(sf)) {//用户权限不能为空
								ruleLevelList.add(iRuleLevel);
								break;
							}
						}
					}
				}else {	 
					ruleLevelList.add(iRuleLevel);
				}
			}		 
			 logger.info(String.valueOf(ruleLevelList.size()));//日志打印  
			 logger.info(String.valueOf(ruleLevelList)); //日志打印 
			 testj.setRuleLevels(ruleLevelList);
		}
		 
		htmlReport.setDegradeValidation(degradeValidationflag);
		XdbParams xdbParams = this.buildXdbParams(tempTemplate, report);
		// 校验时是否保留xbrl实例文件
		if(XmlBoolean.valueOf(request.getMetaValue("KEEP_XBRL_INSTANCE")) ) {
			xdbParams.put("KEEP_XBRL_INSTANCE", Boolean.valueOf(true));
		}
		// 准备校验上下文
		HtmlProcessContext context = new HtmlProcessContext();
		context.setServerContext(this.serverContext);
		context.setTemplatePath(templatePath);  
		
		if (rolegradeValidationflag) {
			// 按权限加载验证规则数据
			context.setRuleLevelCenter(testj);

		}else {
			context.setRuleLevelCenter(getRuleLevelCenter());
		}
		context.setTemplateIni(templateProperties);
		context.setXdbParams(xdbParams);// 中国版扩展
		context.setXdbService(this.crDbService);
		context.setOfficalTaxonomySet(ts);
		context.setReport(htmlReport);
		context.setSaveControlInfo(true);
		context.setUnitsPlugin(loadUnitsRegistryPlugin(templateProperties));
		String cleanValue = (templateProperties == null) ? null
				: templateProperties.getValue("common", "clean");
		context.setCommonClean(templateProperties == null ? false
				: XmlBoolean.valueOf(cleanValue));
		
		// 公式规则额外参数
		context.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		// 开放八股文情景id
		context.setWorkScenarioId(Int32.parse(request.getMetaValue("work_scenario_id"),0));
		context.setTypeInfoService(this.typeInfoService);
		
		fillReportFileParams(context,reportId, templateProperties);// 设置上下文的原始报告xml文件

		// GMJJ 上下文命名的模板
		if(templateProperties != null && ContextNaming.
				GMJJ.equals(ContextNaming.parse(templateProperties.getValue("xbrl","context_id_naming"))))
		{
			context.getReport().getReportSetting().setContextNaming(
					ContextNaming.GMJJ);
			loadExtraXbrlElements(context);

		}
		//加载页数据
		loadHtmlPages(request, report, htmlReport, tempTemplate, xdbParams);

		String builderName = request.getErrorViewBuilder();
		VerificationReportBuilder builder = null;
		if (!StringUtils.isEmpty(builderName)) {
			try {
				// The class is loaded without running its static initialisers. It is instantiated
				// only when it implements VerificationReportBuilder; any failure is logged and
				// validation continues without an error view.
				Class<?> builderClass = Class.forName(builderName, false, HtmlReportProcessor.class.getClassLoader());
				if (VerificationReportBuilder.class.isAssignableFrom(builderClass)) {
					builder = (VerificationReportBuilder) builderClass.newInstance();
					context.setErrorViewBuilder(builder);
					// 供错误视图使用的映射与模板
					builder.addParameter("wdMapping", dm);
					builder.addParameter("wdTemplate", template);
				}
			} catch (Throwable ept) {
				ept.printStackTrace();
			}
		}

		this.fillCommentVariables(context);

		//解析合并的底稿单元格信息保存到文件夹下
			HtmlProcessResponse eres = new HtmlProcessResponse();
		if (request.getBaseExcel()!=null && request.getBaseExcel()) {
			ExcelBaseProcessor bp = new ExcelBaseProcessor(report,dataPath, templatePath);
			try {
				// The Excel merge setting copies the dates, identifier and scheme from the Word
				// setting, so both produce contexts with the same values.
				net.obsavex.xbrl.excel.ReportSetting excelReportSetting = bp.getReportSetting();
				excelReportSetting.setReportEndDate(new java.sql.Date(reportEndDate.getTime()).toString());
				excelReportSetting.setReportStartDate(setting.getReportStartDate());
				excelReportSetting.setDefaultIdentifier(contextIdentifier);
				excelReportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
				setting.addWordProcessListener(bp);
			} catch (Exception e) {
				e.printStackTrace();
				eres.setHandle(request.getHandle());
				eres.setCode(500);
				eres.setMessage("合并Excel底稿异常!"+e.getMessage());
				if (action != ActionType.DirectFile) {
					String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
					h.put(request.getHandle(), responseToJson(eres));
					this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
				}
				this.clearDoing(request);
				return eres;
			}
		}

		// 数据项校验
		// 1. 是否创建直接输出zip流
		boolean directOutput = htmlReport.validateZipDirect(context);
		String entryLocation = (templateProperties == null) ? null
				: templateProperties.getValue("xbrl", "entry_location");
		// The instance is validated after the Word-stage listeners run only when no zip was
		// streamed directly and the template's entry_location differs from the taxonomy entry.
		// Otherwise, and only when nothing was streamed directly, the report is validated
		// asynchronously.
		if (!directOutput && !StringUtils.isEmpty(entryLocation)
				&& !StringUtils.equals(entry, entryLocation)) { // 校验异步处理
			eres.setHandle(request.getHandle());
			XbrlFileProcessor xfp = new XbrlFileProcessor(setting, request, eres);
			xfp.setDataPath(dataPath).setReportId(reportId);
			xfp.setReportType(tempTemplate.getReportType().getId());
			xfp.setServerContext(this.serverContext);
			xfp.setStockCode(contextIdentifier).setStorage(
					context.getStorage());
			xfp.setTemplatePath(templatePath);
			xfp.setInstance(context.getInstance());
			xfp.setProcessContext(context);
			setting.addWordProcessListener(xfp);
			htmlReport.validateReportAfterWord(context);
		} else {
			if (!directOutput) {
				htmlReport.validateReportAsync(context);
			}
		}
		// 填充响应信息
		this.fillResponseInfo(request, eres, context);

		// 保存Excel底稿
		try {
			// Only SpreadJS workbooks are saved, to excel/error.spreadjs under the data path. A
			// failure here is logged and does not fail validation.
			if (builder != null) {
				Workbook workbook = (Workbook)builder.getWorkbook();
				if (workbook instanceof SpreadWorkbook) {
					SpreadWorkbook spreadWorkbook = (SpreadWorkbook)workbook;
					String excelFile =  StorageGate.makePath(dataPath,"excel"+File.separator+"error.spreadjs");
					spreadWorkbook.save(excelFile);
				}
			}
		} catch (Throwable cthr) {
			cthr.printStackTrace();
		}
		// 检测是否上传审计报告文件
		try {
			if (templateProperties != null) {
				String auditReport = templateProperties.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(auditReport)) {
					// The audit_report entry lists alternative file names separated by "|".
					// Attaching any one of them is enough to avoid the warning.
					String[] fileNames = StringUtils.split(auditReport,"|");
					boolean exists = false;
					for (String fn : fileNames) {
						boolean flag = reportService.hasAttachedFile(reportId, fn);
						if (flag) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						ValidateResult vret = context.getValidateResult(); 
						XbrlMessage msg = new XbrlMessage();
						msg.setLevel(MsgLevel.Warning);
						msg.setMessage("未上传会计师事务所出具的“审计报告”");
						msg.setCatalog("RULE");
						vret.addError(msg, null);
					}
				}
			}
		} catch(Throwable cthr) {
			cthr.printStackTrace();
		}

		// 数据库规则校验
		this.initDbRuleValidator(context);
		ValidateResult vresult = context.getValidateResult();
		if(reviewFlag) {

			// 重点表格及数据项自动校验
			try {
				// Review points run only when review-points.xml yields a non-empty registry. Any
				// failure there aborts validation with an IOException.
				ItemExpressionRegistry reg = this.getXdmDocumentCache(StorageGate.makePath(templatePath, "review-points.xml"));
				if (reg != null) {
					if (!reg.isEmpty()) {
						this.saveAutoReviewResults(context, report.getId(), reg, htmlReport, vresult);
					}
				}
			} catch (Exception rcnt) {
				throw new IOException(rcnt);
			}
		}

		// Maps every failing control tag to each page whose control set contains it, so one tag
		// may appear under several pages. When no tag matches any page, errorPages is set to null
		// rather than to an empty map.
		if (vresult.getErrorTags() != null && vresult.getErrorTags().size() > 0) { // 验证结束统计错误页（excel tag）
			Map<String,Set<String>> errorPages = new HashMap<String,Set<String>>();
			
			for(String tag : (Set<String>) (Set) vresult.getErrorTags()) {
				for (Map.Entry<String,Set<String>> kv : pageControls.entrySet()) { //tag to page 
					Set<String> tags = kv.getValue();
					if (tags.contains(tag)) {
						String pageKey  = kv.getKey();
						Set<String> pageTags = errorPages.get(pageKey);
						if (pageTags == null) {
							pageTags = new HashSet<String>();
							errorPages.put(pageKey, pageTags);
						}
						pageTags.add(tag);
					}
				}
			}
			vresult.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages:null);
		}
		boolean isValidateRes = XmlBoolean.valueOf(request.getMetaValue("VALIDATE-WITH-CMP"));
		if(!isValidateRes) {
			result.setJsonResult(vresult.toJson());
		}
		result.setValidateResult(vresult);

		eres.setHandle(request.getHandle());
		eres.setMessage(result.getJsonResult());
		if (rc != null) {
			rc.validateResult = vresult;
		}
		if(vresult.hasError() || vresult.hasFatalError()) {//存在校验错误
			eres.setAttribute("dataValidate", false);
		} else {
			eres.setAttribute("dataValidate", true);
		}

		// 更新校验错误数
		if (report != null) {
			int errorCount = vresult.getError();
			if (request.getErrorCount() != null) {
				errorCount += request.getErrorCount().intValue();
			}
			report.setErrorInfo(String.valueOf(errorCount));
			reportService.saveOrUpdate(report);
		}
		
		// Validation results are published here only for actions outside the mapped cases 12 and
		// 17; those cases leave notification to a later step. With VALIDATE-WITH-CMP set, the
		// result object is attached to the response instead of being written to Redis.
		switch (actionTypeSwitchMap()[action.ordinal()]) {
		case 12:
		case 17:
			// 延后
			break;
		default:
			if (!isValidateRes) {
				this.notifyValidateResult(request, result, eres);
			}
			if (isValidateRes) {
				eres.setAttribute("VALIDATE_RESULT", result);
			}
			break;
		}

		this.clearDoing(request);
		return eres;
	}

    /**
     * 校验结果通知
     * @param request
     * @param result
     * @param eres 
     */
	protected void notifyValidateResult(HtmlProcessRequest request, HtmlValidateResult result,
			HtmlProcessResponse eres) {
		if(!StringUtils.isEmpty(request.getUserId())) {
			
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), result.getJsonResult());
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			
		}
	}

	private void fillReportParams(XdbParams xdbParams, String id, IniReader templateProperties) {
		// With no template.ini, both namings are the empty string, which is not null, so report
		// parameters are still read.
		String zipFileNaming = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "zip_file_naming");
		String xbrlFileNaming = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "xbrl_file_naming");
		if(zipFileNaming  != null || xbrlFileNaming != null) {
			// 读取报告对象的附加参数
			if(systemService.isTableExists("CR_OBJECT_INFO")) {
				int report_type = ObjectTypeConstants.CR_REPORT.getOjectType();
				String sql = "select key_code, key_value from CR_OBJECT_INFO where object_id = :oid and object_type = :otype";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("oid", id);  
				params.put("otype", report_type);
				List<Map<String, Object>> vals = this.reportService.findBySql2(sql, params, null, 1);
				if (vals.size() > 0) {
					for (int i = 0 ;i < vals.size(); i++){
						String keyCode = (String)vals.get(i).get("key_code");
						Object keyValue = vals.get(i).get("key_value");
						if (keyValue != null && !StringUtils.isEmpty((String)keyValue)) {
							xdbParams.put(keyCode, keyValue);
						}
					}
				}
			}
			// 模板定义的默认报告版本
			if(!xdbParams.containsKey("REPORT_VERSION")) { 
				// REPORT_VERSION falls back in order: the object info value, then the template
				// default, then "V01".
				String val = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "default_report_version");
				if(StringUtils.isEmpty(val)) {
					val = "V01";
				}

				xdbParams.put("REPORT_VERSION",val);
			}
		}
	}

}
