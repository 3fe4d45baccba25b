package net.obsavex.cloud.word.service.report.impl;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.obsavex.cloud.direct.clients.common.DefaultDirectProxyRequest;
import net.obsavex.cloud.direct.clients.common.DirectFileHistorySaver;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.db.storage.Jackson2Helper;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportAttachment;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.OpenXml2HtmlPage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.WordInputSource;
import system.io.IOHelper;
import system.io.Path;
import system.xml.XmlBoolean;

/**
 * 上报请求处理器
 */
@Transactional
public class HtmlReportProcessor implements RedisProcessor {
	final static Charset utf8Charset = Charset.forName("UTF-8");
	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	private int count;
	// html.direct.process.count, read once on first use
	private int lastIndex = -1;
	@Autowired
	private CrReportServiceI reportService;

	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private CrCompanyServiceI companyService;
	static final ActionType[] actionTypes;

	/**
	 * Builds the XBRL instance, writes it as <handle>_direct.zip in the report data directory,
	 * pushes a JSON request onto the Redis direct-file queue and records history. It always
	 * returns null; errors are signalled only by IOException.
	 */
	private HtmlProcessResponse enqueueDirectRequest(final HtmlProcessRequest hrequest) throws IOException {
		// These meta flags make doExportXbrl keep the CR report and the HTML process context as
		// response attributes, which are read back just below.
		hrequest.addMetaValue("API_CALL", "true");
		hrequest.addMetaValue("KEEP_XBRL_INSTANCE", "true");
		hrequest.addMetaValue("KEEP_HTML_PROCESS_CONTEXT", "true");
		hrequest.addMetaValue("KEEP_HTML_REPORT", "true");
		hrequest.addMetaValue("KEEP_CR_REPORT", "true");

		HtmlProcessResponse hresponse = this.doExportXbrl(hrequest);
		CrReport report = (CrReport) hresponse.getAttribute("CR_REPORT");
		XbrlStorage batch = ((HtmlProcessContext) hresponse.getAttribute(ProcessConstants.HTML_PROCESS_CONTEXT))
				.getStorage();
		String xbrlPath = getReportDataPath(report);

		List<CrReportFileVO> attachments = reportService.getAttachments(report.getId());
		if (attachments != null && !attachments.isEmpty()) {
			int i, s = attachments.size();
			for (i = 0; i < s; ++i) {
				CrReportFileVO item = attachments.get(i);
				// Attachment paths are built by plain concatenation, so the report data path is
				// expected to end with a separator.
				File af = new File(new StringBuilder(xbrlPath).append(item.getFileName()).toString());
				// Only attachments present on disk get an absolute path; the rest keep their
				// stored file name and are still sent in the request.
				if (af.exists())
					item.setFileName(af.getAbsolutePath());
			}
		}

		File xf = new File(xbrlPath);
		// The data directory must exist before the zip is written; otherwise the user is told to
		// generate the data first.
		if (!xf.exists()) {
			throw new IOException("报告未生成，请生成数据后报送。");
		}
		String xbrlFileName = Path.combine(xbrlPath, String.valueOf(hrequest.getHandle()) + "_direct.zip");
		FileOutputStream output = null;
		// The stream is closed in finally so a failing save does not leave the zip file handle
		// open.
		try {
			output = new FileOutputStream(xbrlFileName);
			batch.save(output);
		} finally {
			if (output != null)
				output.close();
		}

		// 1.实例文档保存ZIP文件，PATH入队，附件只记录路径
		DefaultDirectProxyRequest proxyRequest = new DefaultDirectProxyRequest();
		proxyRequest.setBodyFile(xbrlFileName);
		proxyRequest.setAttachements(attachments);

		proxyRequest.setHandle(hrequest.getHandle());
		proxyRequest.setReportId(hrequest.getReportId());
		proxyRequest.setOpUserId(hrequest.getUserId());
		proxyRequest.setOpUserName(hrequest.getUserName());
		proxyRequest.setRequestEnqueTime(System.currentTimeMillis());

		// 2. 入队,把对象序列化为JSON字符串
		String json = Jackson2Helper.fromObject(proxyRequest);
		// The request is pushed onto the queue before the process-count check below, so even when
		// that check throws, the JSON entry is already in the list.
		redisTemplate.boundListOps(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE).leftPush(json);

		// lastIndex starts at -1 and the config is read only on the first call that gets this far;
		// a value of 0 is then cached and every later call fails without rereading the setting.
		if (lastIndex == -1) {
			lastIndex = SystemConfig.getInstance().getInt32("html.direct.process.count", 0);
		}
		// A missing or non-positive html.direct.process.count is treated as direct reporting being
		// disabled: the call throws instead of saving history.
		if (lastIndex <= 0) {
			logger.error("config.properties html.direct.process.count = 0, MUST set > 0");
			throw new IOException("未启动直连报送发送功能");
		}

		DirectFileHistorySaver saveHistory = new DirectFileHistorySaver(proxyRequest);
		this.reportService.doWork(saveHistory);
		return null;
	}

	/**
	 * A positive sleep value delays conversion; an interrupt is only printed and the conversion
	 * continues.
	 */
	private Response convertToHtml(final HtmlProcessRequest request) {
		if (request.getSleep() > 0) {
			try {
				Thread.sleep(request.getSleep());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String reportId = request.getReportId();
		String docPath = request.getWordPath();
		CrReport report = reportService.getById(reportId);
		this.updatePageContent(report);
		String outDir = StorageGate.makePath(getReportDataPath(report), "html");
		String srcPath = StorageGate.makePath(SystemConfig.getInstance().getString("storage.remote_home"), docPath);
		String reportRootPath = getReportRootPath(report);
		// 1.取WORD文档
		WordReportValidator validator = new WordReportValidator(serverContext);
		WordProcessContext wordCtx = validator.validateFile(docPath, outDir);
		WordDocument wordDocument = validator.getDocument2();
		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();

		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(srcPath);
		inputSource.setWordDocument(wordDocument);
		// With a validation context, its result is passed to the page; if no parsed document came
		// back, the source file is read as a raw stream instead.
		if (wordCtx != null) {
			xdbPage.setValidateResult(wordCtx.getValidateResult());
			validator = null;
		}
		if (wordDocument == null) {
			inputSource.setByteStream(IOHelper.toInputStream(new File(srcPath)));
		}

		// A mapping that fails to load is only printed; pages are still generated without the
		// normal mapping.
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		xdbPage.toHtmlPages(serverContext, inputSource, outDir);
		return null;
	}

	static String getReportDiscDir(CrReport report) {
		return ReportUtil.getDiscPath(report);
	}

	/** 导出HTML页面 */
	private void exportHtmlPages(CrReport report, WordDocument wordDocument) {
		String outDir = getReportDiscDir(report);
		File outFile = new File(outDir);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}

		String reportRootPath = getReportRootPath(report);
		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();
		List<CrReportFileVO> attached = reportService.getAttachments(report.getId());
		ReportAttachment binaries = null;
		// The disc directory is deleted and recreated only when attachments exist, so stale files
		// are cleared only in that case; a failed delete is printed and export goes on.
		if (attached != null && attached.size() > 0) {
			String outPath = getReportDiscDir(report);

			// 先清空原先文件夹，再导出
			File pathFile = new File(outPath);
			if (pathFile.exists()) {
				try {
					FileUtils.deleteDirectory(pathFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			pathFile.mkdirs();
			binaries = new ReportAttachment();
			// Each attachment gets a getFile.do link in the page and, when its source file exists,
			// a processed PDF copy in the output directory.
			for (int i = 0; i < attached.size(); i++) {
				CrReportFileVO item = attached.get(i);
				StringBuilder path = new StringBuilder();
				path.append("getFile.do?type=2&reportId=").append(report.getId());
				path.append("&compId=").append(report.getCompId()).append("&name=").append(item.getFileName());
				path.append("&stockCode=").append(report.getStockCode()).append("&year=")
						.append(DateUtil.getYear(report.getEndDate()));
				binaries.addFile(item.getTypeName(), path.toString());

				String srcDocPath = new StringBuilder(getReportDataPath(report)).append(item.getFileName()).toString();
				File sfile = new File(srcDocPath);
				if (sfile.exists()) {
					this.reportService.manipulatePdf(srcDocPath,
							new StringBuilder(outPath).append(item.getFileName()).toString(), true);
				}
			}
		}

		// Single-page output goes to static.html, with image links built from the report id, stock
		// code and year; only the name still has to be appended.
		xdbPage.setSinglePage(true,  "static.html", binaries, new StringBuilder("getImage.do?reportId=").append(report.getId()).
				append("&stockCode=").append(report.getStockCode()).append("&year=")
				.append(DateUtil.getYear(report.getEndDate())).append("&name=").toString());
		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(new StringBuilder(outDir).append(File.separator).append("Full.docx").toString());
		inputSource.setWordDocument(wordDocument);
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		xdbPage.toHtmlPages(serverContext, inputSource, outDir);
	}

	private ProcessResult generateAuditPages(CrReport report, WordDocument wordDocument) {
		// 静态HTML页面的输出路径:
		String htmlPath = StorageGate.makePath(getReportDataPath(report), "html");
		File pathFile = new File(htmlPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		ProcessResult result = new ProcessResult();
		String reportRootPath = getReportRootPath(report);

		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();

		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(new StringBuilder(htmlPath).append(File.separator).append("Full.docx").toString());
		inputSource.setWordDocument(wordDocument);
		// A mapping failure marks the result as failed, but page generation still runs and its
		// outcome overwrites the result.
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e) {
			e.printStackTrace();
			result.setOK(false);
			result.setMessage("加载Word模板映射失败，请系统管理员检查模板发布是否成功！");
		}

		SystemConfig instance = SystemConfig.getInstance();
		boolean auditSinglePage = instance.getBoolean("audit.single.page", true);
		String auditHtmlFile = instance.getString("audit.html.file", "static.html"); // 输出文件名
		String auditImgUrl = instance.getString("audit.img.url", "");
		String auditWordHtmlCss = instance.getString("audit.html.word.css", "word-html.css");
		xdbPage.setSinglePage(auditSinglePage, auditHtmlFile, null, auditImgUrl);
		xdbPage.setWordHtmlCss(auditWordHtmlCss);
		xdbPage.setWordHtmlJs(SystemConfig.getInstance().getString("cloud.editor.js.href"));

		// Success is set only when HTML generation reports success. The failure branch leaves OK
		// untouched, so it keeps its earlier value.
		if (xdbPage.toHtmlPages(serverContext, inputSource, htmlPath)) {
			result.setOK(true);
			result.setMessage("审核页面生成成功!");
		} else {
			result.setMessage("审核页面生成失败!");
		}
		return result;
	}

	/** 公共的变量用在注释节点里面 */
	void fillCommentVariables(HtmlProcessContext context) {
		context.setServerContext(this.serverContext);
		StartupParams params = serverContext.getRunningParams();
		context.setCreateComment(params.getProperty("xbrl.create.comment"));
		context.setBuildComment(params.getProperty("xbrl.build.comment"));
		Map<String, Object> commentVariables = new HashMap<String, Object>();
		commentVariables.put("TAXONOMY_VERSION", params.getProperty("xbrl.taxonomy.version"));
		commentVariables.put("TOOLS_VERSION", params.getProperty("xbrl.tools.version"));
		commentVariables.put("CREATE_TIME", DateUtil.dateToString(new Date()));
		commentVariables.put("BUILD_TIME", DateUtil.dateToString(new Date()));
		// CREATE_TIME defaults to now but keeps an earlier value from the xdb params, so
		// regenerated output keeps its original creation time while BUILD_TIME always shows the
		// current run.
		Object oldCreateTime = context.getXdbParams().get("CREATE_TIME");
		if (oldCreateTime != null) {
			commentVariables.put("CREATE_TIME", oldCreateTime.toString());
		}
		context.setCommentVariables(commentVariables);
	}

	/** 根据报告组装HTML报告 */
	public HtmlReport getHtmlReport(CrReport crReport) {
		CrTemplate template;
		String reportId = crReport.getId();
		template = crReport.getTemplateId();
		Date reportDate = crReport.getEndDate();
		String reportType = template.getReportType().getId();
		String templateHome = getReportRootPath(crReport);

		String origXbrlHome = getReportDataPath(crReport);
		// For an id like "abc_3" the data path becomes the base path plus "v3". Here origXbrlHome
		// is computed but not used afterwards.
		int underline = reportId.indexOf("_");
		if (underline != -1)
			origXbrlHome = origXbrlHome.concat("v").concat(reportId.substring(underline + 1));
		String origInstanceFileName = null;
		String templateFile = StorageGate.makePath(templateHome, "Normal_tpl.xml");
		String templateMapping = StorageGate.makePath(templateHome, "Normal.map");
		String templateIni = StorageGate.makePath(templateHome, "template.ini");

		XmtTemplate xdbTemplate = null;
		DocumentMapping mapping = null;
		IniReader templateConfig = null;
		HtmlReport report = null;
		// Any failure loading the template, mapping or ini makes the whole method return null, so
		// callers must handle a null report.
		try
		{
			xdbTemplate = this.loadTemplate(templateFile);
			mapping = this.loadMapping(templateMapping);
			templateConfig = this.loadTemplateConfig(templateIni);
			this.applyTemplateConfig(templateConfig, mapping);
			report = new HtmlReport();
		} catch (Exception e) {
			logger.error("load template", e);
			return null;
		}

		report.setMapping(mapping);
		report.setTemplate(xdbTemplate);

		// This runs after the try block and relies on xdbTemplate having loaded.
		TaxonomySet officeTs = this.loadTaxonomy(xdbTemplate.getInstance().getActiveDts().getOfficeSchema(),templateConfig);
		report.setTaxonomySet(officeTs);
		// 上报的参数设置
		{
			ReportSetting reportSetting = new ReportSetting();
			reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
			java.util.Date statDate = this.reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
			if (statDate != null)
				reportSetting.setReportStartDate(new java.sql.Date(statDate.getTime()).toString());
			reportSetting.setReportType(reportType);

			String identifier = crReport.getStockCode();
			String cacheStockCode = null;
			// Without a stock code, the company's NEEQ code from the company service becomes the
			// identifier.
			if (StringUtils.isEmpty(identifier)) {
				identifier = this.companyService.getById(crReport.getCompId()).getNeeqCode();
			}
			// 启用监管码时，以监管码作为标识
			if (templateConfig != null
					&& XmlBoolean.valueOf(templateConfig.getValue("xbrl", "regulator_entity_code_enabled"))) {
				String regulatorEntityCode = getCompanyEntityCode(crReport.getTemplateId(), crReport.getCompId());
				if (StringUtils.isNotEmpty(regulatorEntityCode)) {
					identifier = regulatorEntityCode;
				}
			}
			reportSetting.setDefaultIdentifier(identifier);
			reportSetting.setDefaultScheme(xdbTemplate.getInstance().getContexts().scheme);
			Map<String, Object> params = this.getParameters(templateConfig);
			
			reportSetting.setParameters(params);

			report.setReportSetting(reportSetting);
		}

		HtmlProcessContext context = new HtmlProcessContext();
		context.setXdbParams(this.buildXdbParams(template, crReport));
		context.setTemplatePath(templateHome);
		context.setRuleLevelCenter(getRuleLevelCenter());
		context.setTemplateIni(templateConfig);
		context.setOfficalTaxonomySet(officeTs);
		context.setReport(report);
		context.setUnitsPlugin(loadUnitsRegistryPlugin(templateConfig));
		// Common clean is on only when an ini exists and its common/clean value is true.
		context.setCommonClean(!(templateConfig == null
				|| !XmlBoolean.valueOf(templateConfig.getValue("common", "clean"))));

		fillCommentVariables(context);
		fillReportFileParams(context, reportId, templateConfig);

		return report;
	}

}
