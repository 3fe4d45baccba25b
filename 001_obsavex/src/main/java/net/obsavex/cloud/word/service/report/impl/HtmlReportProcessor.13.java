package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.XbrlInstanceBuilder;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.TypeInfoServiceBuilder;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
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
import org.xbrl.word.report.IXbrlBuilder;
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

	static final Charset utf8Charset = Charset.forName("UTF-8");

	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	private int initState = -1;
	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private TypeInfoService typeInfoService;
	private RuleLevelService ruleLevelService;
	private CrCompanyServiceI companyService;
	private CrCompanyInfoServiceI companyInfoService;
	private CrPageStatusServiceI pageStatusService;
	private SystemService systemService;

	@Autowired
	private CrReportServiceI reportService;

	@Autowired(required = false)
	private ReportPageServiceI reportPageService;

	@Autowired(required = false)
	private ReportDirectServiceI reportDirectService;

	static final ActionType[] actionTypes;

	@Autowired
	private CrDbServiceI crDbService;

	private IdentifierService identifierService;
	
	protected void fillResponseInfo(HtmlProcessRequest request, HtmlProcessResponse res, HtmlProcessContext ctx) {
		// The compared and not-compared fact ids are joined with "|" and copied only when the
		// builder is an XbrlInstanceBuilder. A null list leaves its field unset.
		if (request.needCmp()) {
			IXbrlBuilder builder1 = ctx.getXbrlBuilder();
			if (builder1 instanceof XbrlInstanceBuilder) {
				XbrlInstanceBuilder builder = (XbrlInstanceBuilder) builder1;
				List<String> ids = builder.getCompareIds();
				if (ids != null) {
					res.setWhiteFactIDs(StringUtils.join(ids, '|'));
				}
				ids = builder.getNotCompareIds();
				if (ids != null) {
					res.setBlackFactIDs(StringUtils.join(ids, '|'));
				}
			}
		}
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_HTML_PROCESS_CONTEXT"))) {
			res.setAttribute(ProcessConstants.HTML_PROCESS_CONTEXT, ctx);
		}
		
		// The stored instance may be null when the context has none and the builder is not an
		// XbrlInstanceBuilder.
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_XBRL_INSTANCE"))) {
			XbrlInstance inst = ctx.getInstance();
			if (inst == null) {
				IXbrlBuilder builder = ctx.getXbrlBuilder();
				if (builder instanceof XbrlInstanceBuilder) {
					inst = ((XbrlInstanceBuilder) builder).getXbrlInstance();
				}
			}
			res.setAttribute("XBRL", inst);
			if(ctx.getReportContext() != null) {
				ctx.getReportContext().setXbrlInstance(inst);
			}
		}
	}

	/**
	 * Runs the import for one report and marks the request as in progress until it ends. The early
	 * return for a deleted report also clears that mark. An exception thrown later, such as the
	 * IOException from template loading, leaves it set.
	 */
	private HtmlProcessResponse processReport(HtmlProcessRequest request) throws IOException {
		Long startTime = System.currentTimeMillis();
		markDoing(request);
		String reportId = request.getReportId();
		String pageId = request.getPageId();
		CrReport crReport;
		HtmlValidateResult result = new HtmlValidateResult();

		HtmlProcessResponse res = new HtmlProcessResponse();
		crReport = reportService.getById(reportId);
		if (crReport == null) {
			ValidateResult vr = new ValidateResult();
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("报告已删除！");
			msg.setLevel(MsgLevel.Error);
			vr.addError(msg, null);
			res.setHandle(request.getHandle());
			// The message is read from result before its JSON is set on the next line, so the
			// response carries whatever result held before, not the error built above.
			res.setMessage(result.getJsonResult());
			result.setJsonResult(vr.toJson());

			// Feedback goes to a per-user Redis hash keyed by request handle. The whole hash
			// expires five minutes after the last write, and requests without a user id get no
			// feedback.
			if (!StringUtils.isEmpty(request.getUserId())) {
				String cnchk = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(cnchk).put(request.getHandle(), result.getJsonResult());
				redisTemplate.expire(cnchk, 5, TimeUnit.MINUTES);
			}
			clearDoing(request);
			return res;
		}
		//更新pagecontent
		updatePageContent(crReport);
		CrTemplate template = crReport.getTemplateId();
		String _stockCode = crReport.getStockCode();
		if(StringUtils.isEmpty(_stockCode)) {
			// Falls back to the company's code when the report has none. This expects the company
			// lookup to return a record.
			_stockCode = companyService.getById(crReport.getCompId()).getNeeqCode();
		}
		final String stockCode = _stockCode;
		Date endDate = crReport.getEndDate();
		final String reportTypeId = template.getReportType().getId();
		String templatePath = getReportRootPath(crReport); // 获取报告模板
		String dataPath = getReportDataPath(crReport);

		HtmlReport report = new HtmlReport();
		
		// Sets a JVM-wide system property, so it affects every thread and later request, not just
		// this report.
		System.setProperty("duplicate-as-consistency", "true");
		// A page with no saved JSON only posts an info notice to the user's hash. Processing then
		// goes on for the whole report, and the notice is later replaced under the same handle by
		// the completion message.
		if (!StringUtils.isEmpty(pageId)) {
			String lastFile = StorageGate.makePath(dataPath, pageId + ".json");
			if (!new File(lastFile).exists()) {
				ValidateResult vr = new ValidateResult();
				XbrlMessage msg = new XbrlMessage();
				msg.setMessage("当前页面无数据");
				msg.setLevel(MsgLevel.Info);
				vr.addError(msg, null);
				result.setJsonResult(vr.toJson());
				res.setHandle(request.getHandle());
				res.setMessage(result.getJsonResult());
				if (!StringUtils.isEmpty(request.getUserId())) {
					String cnchk = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(cnchk).put(request.getHandle(), JSonHelper.fromObject(res));
					redisTemplate.expire(cnchk, 5, TimeUnit.MINUTES);
				}
			}
		}

		XmtTemplate xmtTemplate;
		DocumentMapping mapping;
		IniReader templateConfig;
		// All three template files must load, and any failure here aborts the import as an
		// IOException.
		try {
			String tfile = StorageGate.makePath(templatePath, "Normal_tpl.xml");
			xmtTemplate = loadTemplate(tfile);
			tfile = StorageGate.makePath(templatePath, "Normal.map");
			mapping = loadMapping(tfile);
			tfile = StorageGate.makePath(templatePath, "template.ini");
			templateConfig = loadTemplateConfig(tfile);
			applyTemplateConfig(templateConfig, mapping);
		} catch (Exception e) {
			throw new IOException(e);
		}
		report.setMapping(mapping);
		report.setTemplate(xmtTemplate);
		TaxonomySet taxonomy = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(),
				templateConfig);
		report.setTaxonomySet(taxonomy);

		// 设置ReportSetting
		ReportSetting setting = new ReportSetting();
		// java.sql.Date.toString gives the yyyy-mm-dd form with no time part, for example
		// 2023-12-31.
		java.sql.Date sqlDate = new java.sql.Date(endDate.getTime());
		setting.setReportEndDate(sqlDate.toString());
		Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
		if (startDate != null) {
			sqlDate = new java.sql.Date(startDate.getTime());
			setting.setReportStartDate(sqlDate.toString());
		}
		setting.setReportType(reportTypeId);
		setting.setDefaultIdentifier(stockCode);
		setting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		report.setReportSetting(setting);

		XdbParams params = buildXdbParams(template, crReport);
		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(templatePath);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(params);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(taxonomy);
		ctx.setReport(report);

		ctx.setSaveControlInfo(true); // 保存控件标签
		// A missing template.ini turns common clean off instead of failing.
		ctx.setCommonClean(templateConfig != null && XmlBoolean.valueOf(templateConfig.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		
		fillReportFileParams(ctx, reportId, templateConfig);

		loadHtmlPages(request, crReport, report, template, params);

		res.setHandle(request.getHandle());

		XbrlFileProcessor processor;
		processor = new XbrlFileProcessor(setting, request, res);
		processor.setDataPath(dataPath).setReportId(reportId);
		processor.setReportType(template.getReportType().getId());
		processor.setServerContext(serverContext);
		processor.setStockCode(stockCode).setStorage(ctx.getStorage());
		processor.setTemplatePath(templatePath);
		processor.setInstance(ctx.getInstance());
		processor.setProcessContext(ctx);
		setting.addWordProcessListener(processor);

		report.validateReportAfterWord(ctx);
		// The audit_report setting lists attachment names split on "|", for example
		// "audit|audit2". A single match is enough, and a warning is added only when none of them
		// is attached. Errors from this check are printed and do not stop the import.
		if(templateConfig != null) {
			try {
				String audit_report = templateConfig.getValue("common", "audit_report");
				if(!StringUtils.isEmpty(audit_report)) {
					String[] names = StringUtils.split(audit_report, "|");
					boolean hasAudit = false;
					for(String name:names) {
						if(this.reportService.hasAttachedFile(reportId, name)) {
							hasAudit = true;
							break;
						}
					}
					if(!hasAudit) {
						ValidateResult vr2 = ctx.getValidateResult();
						XbrlMessage msg = new XbrlMessage();
						msg.setLevel(MsgLevel.Warning);
						msg.setMessage("未上传会计师事务所出具的“审计报告”");
						msg.setCatalog("RULE");
						vr2.addError(msg, null);
					}
				}
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
		XbrlInstance instance = ctx.getInstance();
		// With no instance and no HTML pages the report is treated as pure XBRL, read from
		// excel-xbrl.zip in the data folder when that file exists.
		if (instance == null && report.getPages().size() == 0) { // 纯xbrl
			String fn = StorageGate.makePath(dataPath, "excel-xbrl.zip");
			if(new File(fn).exists()) {
				instance = XbrlHelper.getXbrlInstance(XbrlLoader.create(taxonomy).buildInstance(
					new InputSource(fn), taxonomy));
			}
		}
		if (instance != null) {
			// Database import failures are only logged, so the response still reports completion.
			try {
				ProcessResult result2 = importReportWithOptions(crReport, template, instance, null, xmtTemplate, params);
				if (result2 != null && !result2.isOK()) {
					logger.error("Xbrl2DB: " + stockCode + " - " + reportId + " ==> " + result2.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Long endTime = System.currentTimeMillis();
		// Elapsed time is whole seconds from integer division, for example 2999 ms logs as 2S.
		logger.debug("CODE:" + stockCode + ",TYPE:" + reportTypeId + ",DATE:" + endDate + ",入库时间:"
				+ ((endTime - startTime) / 1000) + "S");
		String msg = "入库已完成。";
		res.setMessage(msg);
		if (!StringUtils.isEmpty(request.getUserId())) {
			String cnchk = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(cnchk).put(request.getHandle(), msg);
			redisTemplate.expire(cnchk, 5, TimeUnit.MINUTES);
		}
		clearDoing(request);
		return res;
	}


	private void initTypeInfoService() {
		// Builds the type service only once, and only when the three services are present and the
		// CR_DATA_TYPE table exists. Otherwise the getter returns null.
		if (reportService != null && systemService != null && identifierService != null) {
			if (typeInfoService == null && systemService.isTableExists("CR_DATA_TYPE")) {
				TypeInfoServiceBuilder builder = new TypeInfoServiceBuilder(reportService);
				typeInfoService = builder.build();
			}
		}
	}

	public TypeInfoService getTypeInfoService() {
		return typeInfoService;
	}

	public Response buildReviewPoints(HtmlProcessRequest request) {
		BuildReviewPointsProcessor processor = new BuildReviewPointsProcessor(this);
		try {
			return processor.build(request);
		} catch (Exception e) {
			logger.error("build review points", e);
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setHandle(request.getHandle());
			res.setCode(500);
			res.setMessage("生成审查要点失败：" + e.getMessage());
			// The error is stored under the user's key even when the user id is empty, giving a
			// key that is the prefix followed by the empty id.
			String cnchk = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(cnchk).put(request.getHandle(), toJson2(res));
			redisTemplate.expire(cnchk, 5, TimeUnit.MINUTES);
			return res;
		}
	}

	public ReportDirectServiceI getDirectService() {
		return reportDirectService;
	}

	public void setDirectService(ReportDirectServiceI directIoService) {
		this.reportDirectService = directIoService;
	}

	public ReportPageServiceI getPageService() {
		return reportPageService;
	}

	public void setPageService(ReportPageServiceI pageService) {
		this.reportPageService = pageService;
	}

	public void updatePageContent(CrReport report) {
		// The page service is optional. Failures are logged with only their message and do not
		// stop the caller.
		if (reportPageService == null ||  report == null) {
			return;
		}
		try {
			reportPageService.updatePageContentRelocation(report);
		} catch (Throwable e) {
			logger.error(String.format("update page content [%s] [%s]", report.getId(), e.getMessage()));
		}
	}

	private void removeVanishControls(HtmlControl control) {
		if (control == null) {
			return;
		}
		if (control.hasChildren()) {
			// Walks the children from last to first, so removing a vanished child does not shift
			// the indexes still to be visited. A vanished child is dropped whole and its subtree
			// is not searched.
			for (int i = control.getChildren().size() - 1; i >= 0; i--) {
				HtmlControl child = (HtmlControl) control.getChildren().get(i);
				if (child.isVanish()) {
					child.remove();
				} else {
					removeVanishControls(child);
				}
			}
		}
	}
}
