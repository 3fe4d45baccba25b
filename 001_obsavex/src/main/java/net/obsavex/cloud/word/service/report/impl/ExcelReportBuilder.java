/*
 * Builds an Excel export of one report and reports the outcome through redis. Page data is
 * gathered into an HtmlReport from the database or from per-page JSON files. The template, mapping
 * and template.ini are loaded from the report's root path, and the report is validated through an
 * HtmlProcessContext to obtain an XbrlInstance. ExcelBridge writes that instance into a copy of
 * the template workbook, which can also be converted to a spread JSON file. Every outcome is
 * stored in a redis hash keyed by user, under the request handle as the field, expiring after five
 * minutes.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.xbrl.excel.spreadjs.BuildOptions;
import net.obsavex.xbrl.excel.spreadjs.SpreadBuilder;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.io.IOHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

/**
 * 根据报告数据生成Excel导出文件，并将结果写入redis。
 * 
 */
class ExcelReportBuilder extends HtmlReportSubProcessor
{
	ExcelReportBuilder(HtmlReportProcessor reportProcessor)
	{
		super(reportProcessor);
	}

	/**
	 * Returns null when the single requested page has no data file or the template files fail to
	 * load. In those cases the error response is already in redis, so callers must read redis
	 * rather than rely on the return value.
	 */
	@Override
	public Response build(HtmlProcessRequest request)
	{
		ExcelBridge excelBridge = new ExcelBridge();
		HtmlProcessResponse response = new HtmlProcessResponse();
		response.setHandle(request.getHandle());
		
		String reportId = request.getReportId();
		String pageId = request.getPageId();

		String type = request.getType();
		// Type "2" selects consolidated only, "3" parent only and "4" both. Null or any other
		// value selects neither, because equals is called on the literal.
		boolean outputConsolidated = "2".equals(type) || "4".equals(type); // 是否输出合并数据
		boolean outputParent = "3".equals(type) || "4".equals(type); // 是否输出母公司数据

		CrReport report = processor.getReportService().getById(reportId);
		processor.updatePageContent(report);
		CrTemplate template = report.getTemplateId();

		Date reportDate = report.getEndDate();
		String reportTypeId = template.getReportType().getId();
		String rootPath = HtmlReportProcessor.getReportRootPath(report); // 模板所在目录，也是表格文件目录。

		// A "dataPath" meta value from the request overrides the report's default data directory.
		String dataPath = request.getMetaValue("dataPath"); // 用户数据存放目录
		if (StringUtils.isEmpty(dataPath)) dataPath = HtmlReportProcessor.getReportDataPath(report);

		final HtmlReport xbrlReport = new HtmlReport();
		xbrlReport.setAttachedFiles(reportService.getAttachedFiles(reportId, dataPath));
		// An empty page id means every template page is exported; otherwise only the requested
		// page is exported.
		if (StringUtils.isEmpty(pageId))
		{ // 所有页面的数据
			List<ITemplatePage> templatePages = processor.findTemplatePages(template.getId());
			// Template pages can repeat a page id, so only the first occurrence is loaded; empty
			// ids are skipped.
			Set<String> pageIds = new HashSet<String>();
			for (ITemplatePage templatePage : templatePages)
			{
				String templatePageId = templatePage.getPageId();
				if (StringUtils.isEmpty(templatePageId) || pageIds.contains(templatePageId)) continue;

				pageIds.add(templatePageId);
				String templatePageDataFile = StorageGate.makePath(dataPath, templatePageId + ".json");
				// With database storage a page is always added; with file storage, pages without a
				// JSON file are skipped silently, so this branch can end with no pages.
				if (reportService.isDbStorage(report))
				{
					HtmlPage page = new HtmlPage();
					page.setReportId(reportId);
					page.setPageId(templatePageId);
					page.setDataPath(dataPath);
					page.setDocument(reportService.getDataFromDb(report, templatePageId));
					xbrlReport.getPages().add(page);
				}
				else
				{
					File currDataFile = new File(templatePageDataFile);
					if (currDataFile.exists())
					{
						HtmlPage page = new HtmlPage();
						page.setReportId(reportId);
						page.setPageId(templatePageId);
						page.setDataPath(dataPath);
						// The page JSON is read using the report's password token.
						ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), templatePageDataFile);
						page.setDocument(doc);
						xbrlReport.getPages().add(page);
					}
				}
			}
		}
		else
		{ // 当前页面的数据
			String currDataFilePath = StorageGate.makePath(dataPath, pageId + ".json");
			if (reportService.isDbStorage(report))
			{
				HtmlPage page = new HtmlPage();
				page.setReportId(reportId);
				page.setPageId(pageId);
				page.setDataPath(dataPath);
				xbrlReport.getPages().add(page);
				ValueDocument doc = reportService.getDataFromDb(report, pageId);
				page.setDocument(doc);
			}
			else
			{
				File currDataFile = new File(currDataFilePath);
				// Only file storage in single-page mode reports a missing page as an Info-level
				// message; the database branch has no such check.
				if (!currDataFile.exists())
				{
					ValidateResult result = new ValidateResult();
					XbrlMessage msg = new XbrlMessage();
					msg.setMessage("当前页面无数据");
					msg.setLevel(MsgLevel.Info);
					result.addError(msg, null);
					response.setError();
					response.setMessage(msg.getMessage());
					// The redis key is the ajax prefix plus the user id, and the hash field is the
					// request handle. Each expire call resets the five-minute lifetime of the
					// whole key.
					String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(key).put(request.getHandle(), fromObject(response));
					redisTemplate.expire(key, 5, TimeUnit.MINUTES);
					return null;
				}
				else
				{
					HtmlPage page = new HtmlPage();
					page.setReportId(reportId);
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), currDataFilePath);
					xbrlReport.getPages().add(page);
					page.setDocument(doc);
				}
			}
		}

		// All three files must sit in the template root path; a failure in any of the four calls
		// below aborts the export.
		String tplFile = StorageGate.makePath(rootPath, "Normal_tpl.xml"); // XBRL实例模板文件
		String mapFile = StorageGate.makePath(rootPath, "Normal.map"); // 映射关系文件
		String templateIniFile = StorageGate.makePath(rootPath, "template.ini"); // 模板配置文件

		XmtTemplate currTemplate = null;
		DocumentMapping docMap = null;
		IniReader iniReader = null;
		try
		{
			currTemplate = loadTemplate(tplFile);
			docMap = loadMapping(mapFile);
			iniReader = loadTemplateConfig(templateIniFile);
			// Runs after the mapping is loaded because it receives docMap.
			syncFromTemplateIni(iniReader, docMap);
		}
		catch (Exception e)
		{
			response.setHandle(request.getHandle());
			response.setCode(HtmlProcessResponse.ERR);
			response.setMessage("未能生成导出文件!" + e.getMessage());

			String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(key).put(request.getHandle(), fromObject(response));
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			return null;
		}

		xbrlReport.setMapping(docMap);
		xbrlReport.setTemplate(currTemplate);
		// When the office schema location is empty, only a console message is printed, and
		// loadTaxonomy is still called with that value.
		String dtsSchLocation = currTemplate.getInstance().getActiveDts().getOfficeSchema();
		if (StringUtils.isEmpty(dtsSchLocation))
		{
			System.out.println("ExcelTemplate dts office schema is not found: " + tplFile);
		}

		TaxonomySet taxonomySet = loadTaxonomy(dtsSchLocation, iniReader); // 官方分类标准。
		xbrlReport.setTaxonomySet(taxonomySet);
		ReportSetting setting = new ReportSetting();
		// java.sql.Date.toString yields the yyyy-mm-dd form of the end date.
		setting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
		// The start date is optional; when it is null, no start date is set.
		Date startDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (startDate != null)
		    setting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		setting.setReportType(reportTypeId);

		String stockCode = report.getStockCode();
		CrCompany company = null;
		if (!StringUtils.isEmpty(report.getCompId()))
		{
            company = companyService.getById(report.getCompId());
		}
		// The report's own stock code wins. Otherwise the company's NEEQ code is used when a
		// company id is set; otherwise the identifier stays null.
		if (StringUtils.isEmpty(stockCode))
		{
		    stockCode = (company != null) ? company.getNeeqCode() : null;
		}
        
		setting.setDefaultIdentifier(stockCode);
		setting.setDefaultScheme(currTemplate.getInstance().getContexts().scheme);
		xbrlReport.setReportSetting(setting);

		final HtmlProcessContext context = new HtmlProcessContext();
		context.setXdbParams(getXdbParams(template, report));
		// The request's "_TARGET_ACTION" meta value is passed to the xdb parameters as is, even
		// when it is null.
		context.getXdbParams().put("_TARGET_ACTION", request.getMetaValue("_TARGET_ACTION"));
		context.setTemplatePath(rootPath);
		context.setRuleLevelCenter(this.getRuleLevelCenter());
		context.setOfficalTaxonomySet(taxonomySet);
		context.setReport(xbrlReport);

		// Report types whose id starts with "ZG" also output empty tuples.
		if (setting.getReportType() != null && setting.getReportType().startsWith("ZG"))
		{
			context.setOutputEmptyTuple(true); // ZG开头的报告类型，空tuple也要输出
		}
		
		// 增加公式参数
		addFormulaParams(context, reportId, iniReader);

		// The instance is read from the context straight after this call.
		xbrlReport.validateReportAsync(context);

		final XbrlInstance instance = context.getInstance();

		// A missing instance marks the response as an error, but the export below still runs and
		// the response is still written to redis.
		if (instance == null)
		{
			response.setHandle(request.getHandle());
			response.setError();
			response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
		}

		// Normal.xlsx in the template directory is the workbook template that toExcel reads; the
		// result goes to the output stream.
		String xlsxFile = StorageGate.makePath(rootPath, "Normal.xlsx");
		FileOutputStream outStream = null;
		try
		{
			String handle = request.getHandle();
			// mkdir creates only the final "tmp" level, so dataPath itself must already exist.
			File tmpPath = new File(dataPath.concat(File.separator).concat("tmp"));
			if (!tmpPath.exists()) tmpPath.mkdir();

			// By default the output is <dataPath>/tmp/<handle>.xlsx, which matches the uuidFile
			// name placed in the download below.
			String outFile = request.getMetaValue("outFile");
			if (StringUtils.isEmpty(outFile))
			{
				outFile = dataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(handle + ".xlsx");
			}

			File oFile = new File(outFile);
			outStream = new FileOutputStream(oFile);
			Response resp = null;
			StreamResult result = new StreamResult();
			result.setOutputStream(outStream);

			// This is the Excel library's own ReportSetting, separate from the one built for
			// validation; its end date comes from DateUtil.toShortDate.
			net.obsavex.xbrl.excel.ReportSetting rs = new net.obsavex.xbrl.excel.ReportSetting();
			rs.setDefaultIdentifier(stockCode);
			rs.setDefaultScheme(currTemplate.getInstance().getContexts().scheme);
			rs.setReportEndDate(DateUtil.toShortDate(report.getEndDate()));
			excelBridge.setReportSetting(rs);

			excelBridge.toExcel(instance, xlsxFile, result);
			
			// The spread JSON is built from the file just written, and only when a "spreadFile"
			// meta value is given.
			String spreadFile = request.getMetaValue("spreadFile");
			if (!StringUtils.isEmpty(spreadFile)) {
			    saveSpreadJson(oFile, spreadFile);
			}
			
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			response.setError();
			response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
			response.setHandle(request.getHandle());
		}
		finally
		{
			// The stream is closed in finally so the file handle is released on both paths.
			if (outStream != null) try
			{
				outStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// 导出文件名
		StringBuilder instanceFileName = new StringBuilder(100).append(report.getName());
		// The download name shown to the user is the report name plus ".xlsx"; the stored file is
		// named after the handle.
		String fileName = instanceFileName.append(".xlsx").toString();
		
		HtmlProcessResponse.FileDownload fileDownload = new HtmlProcessResponse.FileDownload();
		fileDownload.setFileName(fileName);
		fileDownload.setReportId(reportId);
		fileDownload.setUuidFile(request.getHandle() + ".xlsx");
		response.setFile(fileDownload);

		// The response is written to redis whether or not the export succeeded.
		String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
		redisTemplate.boundHashOps(key).put(request.getHandle(), fromObject(response));
		response.setHandle(request.getHandle());
		redisTemplate.expire(key, 5, TimeUnit.MINUTES);
		
		return response;
	}

    /**
     * Adds formula parameters to the validation context: the report's file names, then database
     * connection settings from the running parameters.
     */
    private void addFormulaParams(final HtmlProcessContext context, final String reportId, IniReader iniReader)
    {
        // Without a template.ini the value defaults to "true"; an empty value is also treated as
        // true, so file names are added unless the setting parses as false.
        String validateFiles = iniReader != null ? iniReader.getValue("common", "validate-files") : "true";
        if (StringUtils.isEmpty(validateFiles) || XmlBoolean.valueOf(validateFiles))
        {
            List<String> files = this.reportService.getReportFileNames(reportId);
            // The reportFiles parameter is only added when the report has at least one file name.
            if (files != null && files.size() > 0)
            {
                ResultSequence reportFiles = new ResultSequence();
                for (String file : files)
                {
                    reportFiles.addItem(new SingleString(file));
                }
                context.addFormulaParam(reportFilesName, reportFiles);
            }
        }
        
        // this.context is the service context that supplies the running parameters; the parameter
        // named context is the HtmlProcessContext that receives them. Each missing property is
        // passed as an empty string.
        if (this.context != null)
        {
            StartupParams params = this.context.getRunningParams();
            String url = params.getProperty("jdbc.url");
            ResultSequence jdbcUrl = new ResultSequence(new SingleString(url == null ? "" : url));
            context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), jdbcUrl);
            
            url = params.getProperty("jdbc.driverClassName");
            ResultSequence jdbcDriverClassName = new ResultSequence(new SingleString(url == null ? "" : url));
            context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"), jdbcDriverClassName);
            
            url = params.getProperty("jdbc.username");
            ResultSequence userName = new ResultSequence(new SingleString(url == null ? "" : url));
            context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), userName);
            
            url = params.getProperty("jdbc.password");
            ResultSequence password = new ResultSequence(new SingleString(url == null ? "" : url));
            context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), password);
        }
    }

    /**
     * QName under which the list of report file names is passed to formulas.
     */
    private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");

    /**
     * Converts the generated workbook into one spread JSON document. Only visible sheets are
     * built, with sheet protection, formulas kept and trailing empty rows trimmed; the JSON is
     * saved as UTF-8. Exceptions are printed and swallowed, so a failed conversion never changes
     * the export response.
     */
    private void saveSpreadJson(File excelFile, String spreadFile) {
        try {
            Workbook workbook = WorkbookFactory.create(excelFile);
            
            SpreadWorkbook book = new SpreadWorkbook();
            SpreadBuilder spreadBuilder = new SpreadBuilder();
            BuildOptions options = new BuildOptions();
            options.setProtectSheet(true);
            options.setBook(book);
            options.setTrimTailEmptyRows(true);
            options.setUseFormula(true);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // The loop index i is what the hidden and very-hidden checks use; sheets in either
                // state are left out of the JSON.
                if (!sheet.getWorkbook().isSheetHidden(i) && !sheet.getWorkbook().isSheetVeryHidden(i)) {
                    options.setSheet(sheet);
                    spreadBuilder.build(options);
                }
            }
            
            if (book != null)
                IOHelper.saveAsFile(book.toJsonString().getBytes("UTF-8"), spreadFile);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
