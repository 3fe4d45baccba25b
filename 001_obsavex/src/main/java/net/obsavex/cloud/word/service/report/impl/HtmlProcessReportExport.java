/*
 * Exports a saved report as a generated file. It gathers the report's stored page values, loads
 * the cached template, mapping, INI config and official taxonomy through the base class, and
 * assembles a processing context. The context then either exports a word document directly or
 * starts asynchronous validation, optionally with an Excel listener. When the context holds
 * storage, an XbrlFileProcessor writes the output and fills the response, and doExportXBRL renames
 * the produced temp file to its download name and returns that path. The outline and word services
 * must be set before exporting.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.xml.XmlBoolean;

public class HtmlProcessReportExport extends HtmlProcessReportBase {

	private TemplateOutlineServiceI templateOutlineService = null;

	private WordService wordService = null;

	/**
	 * Returns the final file path, or null on an IOException, a non-OK response, a response
	 * without a file, or a failed rename.
	 */
	public String doExportXBRL(CrReport report, CrCompany company) {
		// The request is created here and none of its fields are set in this code, so the getters
		// used later read its defaults.
		HtmlProcessRequest hmtlProcessRequest = new HtmlProcessRequest();
		HtmlProcessResponse resp = null;
		try {
			resp = buildExportResponse(report, company, hmtlProcessRequest);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (resp.getCode() == HtmlProcessResponse.OK) {
			HtmlProcessResponse.FileDownload file = resp.getFile();
			if (file == null) {
				return null;
			}
			// The "tmp" folder is appended straight to the data path, e.g. "<data>tmp/abc" is
			// renamed to "<data>tmp/report.zip" when the UUID file is "abc" and the file name is
			// "report.zip".
			String destPath = new StringBuilder(String.valueOf(ReportUtil.getDataPath(report))).append("tmp")
					.append(File.separator).toString();
			File des = new File(new StringBuilder(destPath).append(file.getUuidFile()).toString());
			if ((des.isFile()) && (des.exists()) && (des.renameTo(
					new File(new StringBuilder(destPath).append(file.getFileName()).toString())))) {
				return new StringBuilder(destPath).append(file.getFileName()).toString();
			}
		}
		return null;
	}

	/**
	 * 构造导出的文件 并返回下载信息
	 */
	private HtmlProcessResponse buildExportResponse(CrReport report, CrCompany company, HtmlProcessRequest hmtlProcessRequest) throws IOException {
		String reportId = hmtlProcessRequest.getReportId();
		CrTemplate template = report.getTemplateId();
		Date endDate = report.getEndDate();
		String reportType = template.getReportType().getId();
		String templatePath = HtmlProcessReportExport.getTemplatePath(report);
		String dataPath = HtmlProcessReportExport.getDataPath(report);
		// 收集报告页面
		HtmlReport htmlReport = new HtmlReport();
		List<CrTemplateOutline> outlineList = templateOutlineService.findByTemplateId(template.getId());
		Set<String> pageCache = new HashSet<String>();
		for (CrTemplateOutline crTemplateOutline : outlineList) {
			String pageId = crTemplateOutline.getPageId(); // 对应HTML页面ID
			// 如果存在同样的页面则忽略
			// 如果页面编号为空则忽略
			if (StringUtils.isEmpty(pageId) || pageCache.contains(pageId)) {
				continue;
			}
			pageCache.add(pageId);
			String htmlJsonFileName = new StringBuilder(pageId).append(".json").toString();
			String htmlPath = StorageGate.makePath(dataPath, htmlJsonFileName);
			File htmlFile = new File(htmlPath);
			// Pages with no saved JSON file are skipped, so a page that was never filled is left
			// out of the report.
			if (!htmlFile.exists()) {
				continue;
			}
			HtmlPage page = new HtmlPage();
			page.setReportId(reportId);
			page.setPageId(pageId);
			page.setDataPath(dataPath);
			ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), htmlPath);
			page.setDocument(doc);
			htmlReport.getPages().add(page);
		}

		HtmlProcessResponse resp = new HtmlProcessResponse();
		resp.setHandle(hmtlProcessRequest.getHandle());
		DocumentMapping mapping = null;
		XmtTemplate xmt = null;
		IniReader iniReader = null;
		// Only the template and mapping loads can throw here. A missing template.ini just leaves
		// iniReader null, which later turns off common clean and the unit plugin.
		try {
			xmt = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			iniReader = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
		} catch (Exception e1) {
			resp.setHandle(hmtlProcessRequest.getHandle());
			resp.setCode(HtmlProcessResponse.ERR);
			resp.setMessage(new StringBuilder(" 模板获取异常!").append(e1.getMessage()).toString());
			return resp;
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmt);
		// The taxonomy is chosen by the official schema of the template's active DTS and is served
		// from the base-class cache.
		TaxonomySet dts = loadTaxonomy(xmt.getInstance().getActiveDts().getOfficeSchema());
		// 设置正式的分类对象
		htmlReport.setTaxonomySet(dts);

		ReportSetting defSetting = new ReportSetting();
		// java.sql.Date.toString formats the end date as yyyy-mm-dd.
		defSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		defSetting.setReportType(reportType);
		// The identifier falls back from the request's context identifier to the report's stock
		// code and then to the company's NEEQ code.
		String stockCode = hmtlProcessRequest.getContextIdentifier();
		if (StringUtils.isEmpty(stockCode)) {
			stockCode = report.getStockCode();
			if (StringUtils.isEmpty(stockCode)) { // 新三板
				stockCode = company.getNeeqCode();
			}
		}
		defSetting.setDefaultIdentifier(stockCode);
		defSetting.setDefaultScheme(xmt.getInstance().getContexts().scheme);
		htmlReport.setReportSetting(defSetting);
		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setXdbParams(buildXdbParams(template, report, company));
		ctx.setTemplatePath(templatePath);
		ctx.setTemplateIni(iniReader);
		ctx.setOfficalTaxonomySet(dts);
		ctx.setReport(htmlReport);
		ctx.setUnitsPlugin(getActiveUnitPlugin(iniReader));
		ctx.setCommonClean(iniReader != null && XmlBoolean.valueOf(iniReader.getValue("common", "clean")));
		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, hmtlProcessRequest.getMetaValue("scenario"));
		// 设置注释及注释变量
		this.configureContext(ctx);
		// 按下Shift键时校验报告，默认直接导出
		boolean onlyExportFile = !hmtlProcessRequest.isShiftDown();
		if (onlyExportFile) { // 直接生成word文件
			ctx.setSaveControlInfo(true);
			htmlReport.exportWord(ctx, false, false);
		} else {
			// 异步校验报告
			htmlReport.validateReportAsync(ctx);
		}
		// 增加导出excel监听
		if (hmtlProcessRequest.getBaseExcel() != null && hmtlProcessRequest.getBaseExcel()) {
			ExcelBaseProcessor excelBaseProcess = new ExcelBaseProcessor(report, dataPath,
					templatePath);
			try {
				net.obsavex.xbrl.excel.ReportSetting excelSetting = excelBaseProcess.getReportSetting(); // 加载excel配置
				excelSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
				excelSetting.setDefaultIdentifier(stockCode);
				excelSetting.setDefaultScheme(xmt.getInstance().getContexts().scheme);
				defSetting.addWordProcessListener(excelBaseProcess);
			} catch (Exception e) {
				e.printStackTrace();
				resp.setHandle(hmtlProcessRequest.getHandle());
				resp.setCode(HtmlProcessResponse.ERR);
				resp.setMessage(new StringBuilder("未能生成导出文件!").append(e.getMessage()).toString());
				return resp;
			}
		}
		// No storage means no output was produced, and the response reports that the report may
		// not have been filled in yet.
		if (ctx.getStorage() != null) {
			XbrlFileProcessor xbrlProcessor = new XbrlFileProcessor(defSetting, hmtlProcessRequest,
					resp);
			xbrlProcessor.setDataPath(dataPath).setReportId(reportId);
			xbrlProcessor.setReportType(template.getReportType().getId());
			xbrlProcessor.setServerContext(wordService.getServer());
			xbrlProcessor.setStockCode(stockCode).setStorage(ctx.getStorage());
			xbrlProcessor.setTemplatePath(templatePath);
			xbrlProcessor.setInstance(ctx.getInstance());
			xbrlProcessor.setCompanyId(report.getCompId());
			xbrlProcessor.process(ctx);
		} else {
			resp.setHandle(hmtlProcessRequest.getHandle());
			resp.setCode(HtmlProcessResponse.ERR);
			resp.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
		}
		return resp;
	}

	/**
	 * Reads the comment templates and version values from the server's running parameters. It must
	 * run after setXdbParams, because it reads CREATE_TIME from those parameters.
	 */
	private void configureContext(HtmlProcessContext ctx) {

		StartupParams params = this.wordService.getServer().getRunningParams();
		// 元素注释
		ctx.setCreateComment(params.getProperty("xbrl.create.comment"));
		ctx.setBuildComment(params.getProperty("xbrl.build.comment"));
		// 注释变量
		Map<String, Object> vs = new HashMap<String, Object>();
		vs.put("TAXONOMY_VERSION", params.getProperty("xbrl.taxonomy.version"));
		vs.put("TOOLS_VERSION", params.getProperty("xbrl.tools.version"));
		vs.put("CREATE_TIME", DateUtil.dateToString(new Date()));
		vs.put("BUILD_TIME", DateUtil.dateToString(new Date()));
		// The report's own creation time from the XDB parameters overrides the current time when
		// present. BUILD_TIME always stays the current time.
		Object tagValue = ctx.getXdbParams().get("CREATE_TIME");
		if (tagValue != null) {
			vs.put("CREATE_TIME", tagValue.toString());
		}
		ctx.setCommentVariables(vs);
	}

	/**
	 * Both the stock code and the stock ID are set from the company's NEEQ code, and CREATE_TIME
	 * is set from the report's creation date.
	 */
	private XdbParams buildXdbParams(CrTemplate template, CrReport report, CrCompany company) {
		XdbParams source = new XdbParams();
		source.setReportType(template.getReportType().getId());
		source.setStockCode(company.getNeeqCode());
		source.setStockId(company.getNeeqCode());
		source.setReportEndDate(report.getEndDate());
		source.setCompId(report.getCompId());
		source.setReportTitle(report.getName());
		source.setReportNo(report.getBulletinNo());
		source.put("CREATE_TIME", DateUtil.dateToString(report.getCreateDate()));
		return source;
	}

	public void setTemplateOutlineService(TemplateOutlineServiceI templateOutlineService) {
		this.templateOutlineService = templateOutlineService;
	}

	public void setWordService(WordService wordService) {
		this.wordService = wordService;
	}

}
