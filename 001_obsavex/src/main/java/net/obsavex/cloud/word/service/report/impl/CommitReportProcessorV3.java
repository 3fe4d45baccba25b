/*
 * Turns a filled-in HTML report into its submission files and records the outcome in the request
 * tables. build loads the report's page JSON, template, mapping and template.ini, and validates
 * through HtmlReport with an Excel processor and an XbrlFileProcessor registered on the
 * ReportSetting. It then writes the XBRL file, a _CHK.json validation result, an optional Word
 * file and watermarked PDF, and an .xlsx into a folder named after the request handle. Next it
 * compares the result with a freshly exported prior-period ("SQ") report and may queue a direct
 * submission. logCTLRequestAndResponse then stores paths and state and removes the handle from a
 * Redis set; build returns null whenever it returns normally, so callers see results only through
 * those tables and the request's meta values.
 */
package net.obsavex.cloud.word.service.report.impl;

import com.aspose.words.Document;
import com.aspose.words.SaveFormat;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.api.data.IndexLine;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.ExcelBridge;
import net.obsavex.cloud.xbrl.compare.deprecated.CmpKeyType;
import net.obsavex.cloud.xbrl.compare.deprecated.CompareContext;
import net.obsavex.cloud.xbrl.compare.deprecated.CompareResult;
import net.obsavex.cloud.xbrl.compare.deprecated.XbrlComparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

public class CommitReportProcessorV3 extends HtmlReportSubProcessor {

	private final static Logger logger = LoggerFactory.getLogger(CommitReportProcessorV3.class);

	/**
	 * Data root read from the "api.data.home" setting when the instance is built; build gives it
	 * to IndexFile, whose index path plus the request handle forms the folder that receives the
	 * output files.
	 */
	private String dataHome = SystemConfig.getInstance().getString("api.data.home");

	public CommitReportProcessorV3(HtmlReportProcessor parent) {
		super(parent);
	}

	/**
	 * Formula parameter name under which addFormulaParams passes the list of attachment names of
	 * the report.
	 */
	private static final QName reportFilesQName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");

	// 公式参数。
	private void addFormulaParams(HtmlProcessContext processContext, String reportId, IniReader reader) {
		// Adds extra formula parameters. The attachment list is added when template.ini's
		// common/validate-files is empty or true, and a null reader counts as "true"; for example,
		// validate-files=false skips the list. A report with no attachments adds no list parameter
		// at all.
		String validate_files = null;
		if (reader != null) {
			validate_files = reader.getValue("common", "validate-files");
		} else {
			validate_files = "true";
		}

		if (StringUtils.isEmpty(validate_files) || XmlBoolean.valueOf(validate_files)) {
			// 报告所含附件列表。
			List<String> reportFiles = reportService.getReportFileNames(reportId);
			if (reportFiles != null && reportFiles.size() > 0) {
				ResultSequence rs = new ResultSequence();
				for (String name : reportFiles) {
					rs.addItem(new SingleString(name));
				}
				processContext.addFormulaParam(reportFilesQName, rs);
			}
		}

		// 公式参数中加入数据库连接信息。
		if (this.context != null) {
			// The four JDBC properties of the running parameters go in as single-string sequences,
			// with an unset property sent as "", so each of the four parameters exists whenever
			// there is a server context; with no context none are added.
			StartupParams sp = this.context.getRunningParams();
			String jdbcUrl = sp.getProperty("jdbc.url");
			ResultSequence rsJdbcUrl = new ResultSequence(new SingleString(jdbcUrl == null ? "" : jdbcUrl));
			processContext.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), rsJdbcUrl);

			String jdbcDriverClassName = sp.getProperty("jdbc.driverClassName");
			ResultSequence rsDriverClassName = new ResultSequence(
					new SingleString(jdbcDriverClassName == null ? "" : jdbcDriverClassName));
			processContext.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"),
					rsDriverClassName);

			String jdbcUser = sp.getProperty("jdbc.username");
			ResultSequence rsJdbcUser = new ResultSequence(new SingleString(jdbcUser == null ? "" : jdbcUser));
			processContext.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), rsJdbcUser);

			String jdbcPass = sp.getProperty("jdbc.password");
			ResultSequence rsJdbcPass = new ResultSequence(new SingleString(jdbcPass == null ? "" : jdbcPass));
			processContext.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), rsJdbcPass);
		}
	}

	/**
	 * Handles one commit request: load pages and template, validate, write outputs, compare with
	 * the prior period, optionally queue direct submission, then log. Template, mapping or ini
	 * load failures and reportCompare failures leave as IOException without calling
	 * logCTLRequestAndResponse.
	 */
	@Override
	public Response build(HtmlProcessRequest request) throws IOException {

		logger.info("DOING: " + request.getHandle() + " REPORT: " + request.getReportId());

		Date date = new Date();
		// 创建一个IndexFile对象
		IndexFile indexFile = new IndexFile();
		indexFile.setDataHome(this.dataHome);
		indexFile.setFileDate(date);
		// Every output file of this request goes under <index path>/<handle>; IndexFile gets the
		// data root and the current time before its index path is read.
		String finalPath = indexFile.getIndexPath().concat(File.separator).concat(request.getHandle());

		String reportId = request.getReportId();
		String requestPageId = request.getPageId();

		HtmlValidateResult validateResult = new HtmlValidateResult();
		HtmlProcessResponse response = new HtmlProcessResponse();
		ValidateResult jsonResult = null;

		// These paths start empty and are filled only after each file is written; whatever is
		// still empty at logging time is stored as an empty path.
		String chkFullPath = "";
		String xbrlFullPath = "";
		String disFullPath = "";
		String pdfFullPath = "";

		CrReport report = reportService.getById(reportId);
		// When the report no longer exists, the error JSON becomes the response message and is
		// also passed as state; that state is neither "ok" nor "validation error", so
		// logCTLRequestAndResponse skips the branch that reads fields of the null report.
		if (report == null) {

			jsonResult = new ValidateResult();
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("报告已删除！");
			msg.setLevel(MsgLevel.Error);
			jsonResult.addError(msg, null);
			response.setHandle(request.getHandle());
			response.setCode(HtmlProcessResponse.ERR);
			validateResult.setJsonResult(jsonResult.toJson());
			response.setMessage(validateResult.getJsonResult());
			logCTLRequestAndResponse(request, request.getHandle(), response.getMessage(),
					response.getCode() == HtmlProcessResponse.ERR ? response.getMessage() : "ok", "", xbrlFullPath, chkFullPath, disFullPath,
					pdfFullPath, report, "");

			return null;
		}

		this.processor.updatePageContent(report);
		CrTemplate template = report.getTemplateId();
		String stockCode = report.getStockCode();
		// Without a stock code on the report, the company's getNeeqCode value is used for the
		// instance identifier, the Excel settings and XbrlFileProcessor; logCTLRequestAndResponse
		// still reads the report's own stock code.
		if (StringUtils.isEmpty(stockCode)) {
			stockCode = companyService.getById(report.getCompId()).getNeeqCode();
		}

		Date endDate = report.getEndDate();
		String reportTypeId = template.getReportType().getId();

		String templatePath = getTemplatePath(report);
		// 获取报告的工作目录了。
		String proccessPath = getDataPath(report);
		// 加载Html填报数据。
		HtmlReport htmlReport = new HtmlReport();
		// This is a JVM-wide system property, so it stays set for every later request in the
		// process, not just this one.
		System.setProperty("duplicate-as-consistency", "true");

		// Page id to set of control tags, read from Normal.page; it supplies each page's controls
		// now and maps error tags back to pages after validation.
		Map<String, Set<String>> pageMapping = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));

		if (StringUtils.isEmpty(requestPageId)) {
			// With no page id, each template page whose <pageId>.json exists in the working
			// directory is loaded; blank ids and ids already seen are skipped, so a page listed
			// twice loads once, and pages without a JSON file are skipped silently.
			List<ITemplatePage> reportPages = this.loadTemplatePages(template.getId());
			Set<String> idset = new HashSet<String>();
			for (ITemplatePage p : reportPages) {
				String pid = p.getPageId();
				if (StringUtils.isEmpty(pid))
					continue;
				if (idset.contains(pid)) {
					continue;
				}
				idset.add(pid);
				String filePath = StorageGate.makePath(proccessPath, pid + ".json");
				if (new File(filePath).exists()) {
					HtmlPage page = new HtmlPage();
					page.setReportId(reportId);
					page.setPageId(pid);
					page.setDataPath(proccessPath);
					page.setPageMapping(pageMapping.get(pid));
					// 加载页面数据。
					page.setDocument(ValueDocument.fromJsonFile(report.createPasswdToken(), filePath));
					htmlReport.getPages().add(page);
				}
			}
		} else {
			String filePath = StorageGate.makePath(proccessPath, requestPageId + ".json");
			// A single requested page is loaded only if its canonical path lies under the working
			// directory, so an id such as "../x" is treated like a missing file; in that case an
			// Info message is put in the response but processing continues with no pages.
			if (isInsideFolder(proccessPath, filePath) && new File(filePath).exists()) {
				// 只有一页。
				HtmlPage page = new HtmlPage();
				page.setReportId(reportId);
				page.setPageId(requestPageId);
				page.setDataPath(proccessPath);
				page.setPageMapping(pageMapping.get(requestPageId));
				// 加载页面数据。
				page.setDocument(ValueDocument.fromJsonFile(report.createPasswdToken(), filePath));
				htmlReport.getPages().add(page);
			} else {
				jsonResult = new ValidateResult();
				XbrlMessage msg = new XbrlMessage();
				msg.setMessage("当前页面无数据");
				msg.setLevel(MsgLevel.Info);
				jsonResult.addError(msg, null);
				validateResult.setJsonResult(jsonResult.toJson());
				response.setHandle(request.getHandle());
				response.setMessage(validateResult.getJsonResult());
			}
		}

		XmtTemplate xbrlTemplate = null;
		DocumentMapping mapping = null;
		IniReader reader = null;
		try {
			// All three template files load together; any exception here is rethrown as
			// IOException and ends build before anything is written.
			String xmtPath = StorageGate.makePath(templatePath, "Normal_tpl.xml");
			xbrlTemplate = loadTemplate(xmtPath);
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			// 加载配置文件。
			reader = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
			syncFromTemplateIni(reader, mapping);

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xbrlTemplate);
		// The taxonomy comes from the office schema of the template instance's active DTS, with
		// the ini reader passed along.
		TaxonomySet taxonomySet = loadTaxonomy(xbrlTemplate.getInstance().getActiveDts().getOfficeSchema(), reader);
		htmlReport.setTaxonomySet(taxonomySet);
		ReportSetting reportSetting = new ReportSetting();
		// java.sql.Date.toString yields the yyyy-MM-dd form, dropping the time of day; the start
		// date is set in the same form only when the service returns one.
		reportSetting.setReportEndDate((new java.sql.Date(endDate.getTime())).toString());

		Date start = reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (start != null) {
			reportSetting.setReportStartDate((new java.sql.Date(start.getTime())).toString());
		}

		reportSetting.setReportType(reportTypeId);
		reportSetting.setDefaultIdentifier(stockCode);
		reportSetting.setDefaultScheme(xbrlTemplate.getInstance().getContexts().scheme);
		htmlReport.setReportSetting(reportSetting);

		// 设置xdb信息。
		XdbParams xdbParam = getXdbParams(template, report);
		HtmlProcessContext processContext = new HtmlProcessContext();
		processContext.setTemplatePath(templatePath);
		processContext.setXdbParams(xdbParam);
		processContext.setXdbService(getDbService());
		processContext.setRuleLevelCenter(getRuleLevelCenter());
		processContext.setOfficalTaxonomySet(taxonomySet);
		processContext.setReport(htmlReport);
		// 是否保存报告页面填报清单。
		processContext.setSaveControlInfo(true);
		// Common cleaning is on only when template.ini exists and common/clean parses as true.
		processContext.setCommonClean(reader != null && XmlBoolean.valueOf(reader.getValue("common", "clean")));
		// 保存场景信息
		processContext.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));

		fillComment(processContext);

		// 公式参数。
		addFormulaParams(processContext, reportId, reader);

		// XBRL=>EXCEL转换
		ExcelBaseProcessor baseExcelProc = new ExcelBaseProcessor(report, proccessPath, templatePath);
		// The Excel processor gets the same end date, start date, identifier and scheme as the
		// main settings before it is registered; a failure here is only printed, and validation
		// continues without it.
		try {
			net.obsavex.xbrl.excel.ReportSetting rs = baseExcelProc.getReportSetting();
			rs.setReportEndDate((new java.sql.Date(endDate.getTime())).toString());
			rs.setReportStartDate(reportSetting.getReportStartDate());
			rs.setDefaultIdentifier(stockCode);
			rs.setDefaultScheme(xbrlTemplate.getInstance().getContexts().scheme);
			reportSetting.addWordProcessListener(baseExcelProc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		response.setHandle(request.getHandle());
		// XbrlFileProcessor shares the context's storage and instance and receives the handle
		// folder as its template path, so the files it saves land with the other outputs.
		XbrlFileProcessor fp = new XbrlFileProcessor(reportSetting, request, response);
		fp.setDataPath(proccessPath).setReportId(reportId);
		fp.setReportType(template.getReportType().getId());
		fp.setServerContext(this.context);
		fp.setStockCode(stockCode).setStorage(processContext.getStorage());
		fp.setTemplatePath(finalPath);
		fp.setInstance(processContext.getInstance());
		fp.setProcessContext(processContext);
		reportSetting.addWordProcessListener(fp);
		// Validation runs here; everything after reads its outcome from processContext through
		// getValidateResult, getStorage and getInstance.
		htmlReport.validateReportAfterWord(processContext);

		// 目标化。
		if (processContext.getStorage() != null) {
			// Output is produced only when validation left storage in the context; otherwise the
			// final else logs an export error. saveApiHome writes the XBRL file, and its file name
			// is the base for every other output name.
			IndexLine xbrlFile = fp.saveApiHome(processContext, finalPath, stockCode);
			String fileName = xbrlFile.getFileName();
			xbrlFullPath = StorageGate.makePath(finalPath, fileName);

			// 检查审计报告是否上传
			if (reader != null) {
				try {
					// audit_report lists acceptable attachment names separated by "|"; the first
					// attached one stops the search. For "a.pdf|b.pdf" with only b.pdf attached,
					// the second check succeeds and no warning is added; if none is attached, a
					// RULE Warning is added. Errors in this check are printed and ignored.
					String audit_report = reader.getValue("common", "audit_report");
					if (!StringUtils.isEmpty(audit_report)) {
						String strAudit[] = StringUtils.split(audit_report, "|");
						boolean hasAduit = false;
						for (String aduit : strAudit) {
							hasAduit = reportService.hasAttachedFile(reportId, aduit);
							if (hasAduit) {
								break;
							}
						}
						if (!hasAduit) {
							ValidateResult result = processContext.getValidateResult();
							XbrlMessage msg = new XbrlMessage();
							msg.setLevel(MsgLevel.Warning);
							msg.setMessage("未上传会计师事务所出具的“审计报告”");
							msg.setCatalog("RULE");
							result.addError(msg, null);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// 处理对应页面刷红
			ValidateResult result = processContext.getValidateResult();

			// Each error tag is checked against every page's control set, building page id to
			// tags; a tag shown on pages p1 and p3 gives {p1:[T], p3:[T]}. If no tag matches any
			// page, the error pages are set to null, not an empty map.
			if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
				Map<String, Set<String>> errorPageMapping = new HashMap<String, Set<String>>();
				for (String tg : result.getErrorTags()) {
					for (Map.Entry<String, Set<String>> et : pageMapping.entrySet()) {
						if (et.getValue().contains(tg)) {
							String pageId = et.getKey();
							Set<String> pageTags = errorPageMapping.get(pageId);
							if (pageTags == null) {
								pageTags = new HashSet<String>();
								errorPageMapping.put(pageId, pageTags);
							}
							pageTags.add(tg);
						}
					}
				}
				result.getRoot().setErrorPages(errorPageMapping.size() > 0 ? errorPageMapping : null);
			}

			validateResult.setJsonResult(result.toJson());

			if (StringUtils.isEmpty(fileName) == false) {
				// The name drops its last four characters, so "X.zip" becomes "X_CHK.json"; the
				// .docx, .pdf, .xlsx and _CMP.json names follow the same rule, so the file name
				// needs a four-character extension such as ".zip".
				String chkFileName = fileName.substring(0, fileName.length() - 4) + "_CHK.json";

				chkFullPath = StorageGate.makePath(finalPath, chkFileName);
				IOHelper.saveAsFile(validateResult.getJsonResult().getBytes("UTF-8"), chkFullPath);
			}

			response.setHandle(request.getHandle());
			response.setMessage(validateResult.getJsonResult());
			XbrlInstance inst = processContext.getInstance();
			// Only when validation produced no instance and no page was loaded, an uploaded
			// excel-xbrl.zip in the working directory is parsed against the taxonomy and copied
			// into the output folder, replacing xbrlFullPath.
			if (inst == null && htmlReport.getPages().size() == 0) {
				String uploadPath = StorageGate.makePath(proccessPath, "excel-xbrl.zip");
				if (new File(uploadPath).exists()) {
					// 解析。
					inst = XbrlHelper.getXbrlInstance(
							XbrlLoader.create(taxonomySet).buildInstance(new InputSource(uploadPath), taxonomySet));
					xbrlFullPath = StorageGate.makePath(finalPath, "excel-xbrl.zip");
					FileUtils.copyFile(new File(uploadPath), new File(xbrlFullPath));
				}
			}
			// Database loading needs CAN_XBRL2DB (default false), an instance and zero validation
			// errors; its failures are only logged and never reach the response.
			if (inst != null && SystemConfig.getInstance().getBoolean("CAN_XBRL2DB", false)
					&& result.getError() == 0) {
				// 执行入库任务！
				try {
					ProcessResult r = processXbrl2DB(report, template, inst, null, xbrlTemplate, xdbParam);
					if (r != null && r.isOK() == false) {
						logger.error("Xbrl2DB: " + stockCode + " - " + reportId + " ==> " + r.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			boolean needWord = true;
			// For these report types no Word or PDF is built; the .xlsx then becomes the display
			// file and disType is logged as "1".
			if ("RS0001".equals(report.getReportType()))
				needWord = false;
			if ("RS0002".equals(report.getReportType()))
				needWord = false;
			if ("RS0010".equals(report.getReportType()))
				needWord = false;
			if ("RS0030".equals(report.getReportType()) || "RS0031".equals(report.getReportType())) {
				needWord = false;
			}

			// 生成WORD。
			if (needWord) {
				htmlReport.buildWord(processContext, false, true);
				// PDF
				if (processContext.getExportedDocument() != null) {
					// Two streams are taken up front, one for the .docx copy and one for the PDF
					// conversion.
					InputStream inWord = processContext.getExportedDocument().getInputStream();
					InputStream inPdf = processContext.getExportedDocument().getInputStream();

					// The display name is the report name or, when empty, company name plus the
					// first four characters of the short end date plus template name; in this
					// method it appears only in export error messages.
					StringBuilder withoutSuffixFileName = new StringBuilder(100).append(report.getName());
					if (StringUtils.isEmpty(report.getName())) {
						withoutSuffixFileName.append(companyService.getById(report.getCompId()).getNeeqName());
						if (report.getEndDate() != null) {
							withoutSuffixFileName.append(DateUtil.toShortDate(report.getEndDate()).substring(0, 4));
						}
						if (template != null) {
							withoutSuffixFileName.append(template.getName());
						}
					}

					String Idf = fileName;
					String disFileName = withoutSuffixFileName.toString() + ".docx";
					// The .docx goes next to the XBRL file; on an IOException the response becomes
					// an error with the display name and message, and the PDF step still runs.
					String docxFullPath = StorageGate.makePath(finalPath,
							Idf.substring(0, Idf.length() - 4) + ".docx");
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(docxFullPath);
						BufferedOutputStream out = new BufferedOutputStream(fos);

						IOUtil.copyCompletely(inWord, out);
						out.flush();
						disFullPath = docxFullPath;
					} catch (IOException e) {
						response.setError();
						withoutSuffixFileName.setLength(0);
						withoutSuffixFileName.append(",导出WORD失败：").append(disFileName).append(e.getMessage());
						response.setMessage(withoutSuffixFileName.toString());
						response.setFile(null);
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					String pdfTmp = StorageGate.makePath(finalPath,
							Idf.substring(0, Idf.length() - 4) + "_tmp.pdf");
					String pdfFileName = Idf.substring(0, Idf.length() - 4) + ".pdf";
					String pdfOutPath = StorageGate.makePath(finalPath,
							Idf.substring(0, Idf.length() - 4) + ".pdf");
					fos = null;
					try {
						// Fields and list labels are updated before saving so computed fields and
						// numbering are current in the PDF. The PDF is written to _tmp.pdf and
						// watermarked into .pdf; any exception marks the response as an error and
						// processing continues.
						FastByteArrayOutputStream pdfOut = new FastByteArrayOutputStream();
						Document doc = HtmlReportProcessor.openAsposeDocument(inPdf);
						doc.updateFields();
						doc.updateListLabels();
						doc.save(pdfOut, SaveFormat.PDF);
						InputStream in = pdfOut.getInputStream();

						fos = new FileOutputStream(pdfTmp);
						BufferedOutputStream out = new BufferedOutputStream(fos);
						IOUtil.copyCompletely(in, out);
						out.flush();
						// The buffered stream is flushed first so the temp file on disk holds the
						// whole PDF when PdfReader opens it; pdfWaterMark deletes that temp file
						// afterwards.
						this.pdfWaterMark(pdfTmp, pdfOutPath);
						pdfFullPath = pdfOutPath;
					} catch (Exception e) {
						response.setError();
						withoutSuffixFileName.setLength(0);
						withoutSuffixFileName.append(",导出PDF失败：").append(pdfFileName).append(e.getMessage());
						response.setMessage(withoutSuffixFileName.toString());
						response.setFile(null);
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// buildWord produced no document, so only an error message is set and no Word
					// or PDF path is recorded.
					response.setHandle(request.getHandle());
					response.setError();
					response.setMessage("error:未能生成导出文件! 可能原因：报告尚未填写任何内容。");
				}
			}

			// 统一目标化。ExcelBridge
			ExcelBridge eb = new ExcelBridge();
			// The .xlsx is made for every report type from Normal.xlsx and the instance, with the
			// end date from DateUtil.toShortDate; on failure the response gets an error and
			// disFullPath stays unset.
			String tpl = StorageGate.makePath(templatePath, "Normal.xlsx");
			FileOutputStream fos = null;
			try {
				String Idf = xbrlFile.getFileName();
				String tf = StorageGate.makePath(finalPath,
						Idf.substring(0, Idf.length() - 4) + ".xlsx");
				fos = new FileOutputStream(tf);
				StreamResult streamResult = new StreamResult();
				streamResult.setOutputStream(fos);
				net.obsavex.xbrl.excel.ReportSetting rs = new net.obsavex.xbrl.excel.ReportSetting();
				rs.setDefaultIdentifier(stockCode);
				rs.setDefaultScheme(xbrlTemplate.getInstance().getContexts().scheme);
				rs.setReportEndDate(DateUtil.toShortDate(report.getEndDate()));
				eb.setReportSetting(rs);
				eb.toExcel(inst, tpl, streamResult);
				if (!needWord) {
					disFullPath = tf;
				}
			} catch (Exception e) {
				response.setError();
				response.setMessage("error:未能生成导出文件! 可能原因：报告尚未填写任何内容。");
				response.setHandle(request.getHandle());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// State is "ok", or the response message when the response is an error, and
			// "validation error" overrides both when errors > 0. For example, a failed PDF export
			// plus two validation errors gives "validation error", so the response row is still
			// written; an export failure alone skips that row.
			String msg = result.getTotalMessage();
			String state = "ok";
			if (HtmlProcessResponse.ERR == response.getCode()) {
				state = response.getMessage();
			}
			if (result != null && result.getError() > 0) {
				state = "validation error";
			}

			// The comparison runs only after all outputs exist and uses the XBRL file name both
			// for the current file and to name _CMP.json; it may return null or "".
			String sqJsonFilePath = reportCompare(request, finalPath, xbrlFile.getFileName(), xbrlFile.getFileName(),
					"", "");

			// 直连提交
			String needDirect = request.getMetaValue("needDirect");
			// Direct submission needs zero errors and meta needDirect "1"; it has to run before
			// logging because it stores the direct_* meta values that logCTLRequestAndResponse
			// copies into the response row.
			if (result.getError() == 0 && StringUtils.equals(needDirect, "1")) {
				submitDirectRequest(request, report, request.getHandle(), String.valueOf(response.getCode()), state);
			}

			// disType is "0" when Word output was attempted and "1" when the .xlsx is the display
			// file.
			logCTLRequestAndResponse(request, request.getHandle(), msg, state, needWord ? "0" : "1", xbrlFullPath,
					chkFullPath, disFullPath, pdfFullPath, report, sqJsonFilePath);
			logger.info("DONE:  " + request.getHandle() + " REPORT: " + request.getReportId());
			return null;
		} else {
			// Validation left no storage, so no file is written and all paths are logged empty.
			response.setHandle(request.getHandle());
			response.setCode(HtmlProcessResponse.ERR);
			response.setMessage("error:未能生成导出文件! 可能原因：报告尚未填写任何内容。");
			logCTLRequestAndResponse(request, request.getHandle(), "未能生成导出文件! 可能原因：报告尚未填写任何内容。",
					response.getCode() == HtmlProcessResponse.ERR ? response.getMessage() : "ok", "", "", "", "", "", report, "");
			return null;
		}
	}

	/**
	 * Records a request's outcome in the database and then removes requestId from the Redis
	 * processing set, which happens on every call whatever the state.
	 */
	public void logCTLRequestAndResponse(HtmlProcessRequest request, String requestId, String msg, String state,
			String disType, String xbrlPath, String fullChk, String disPath, String pdfPath, CrReport report,
			String sqJsonFilePath) {
		Map<String, Object> ctlRequestMap = new HashMap<String, Object>();
		ctlRequestMap.put("state", state);
		ctlRequestMap.put("requestId", requestId);
		ctlRequestMap.put("respDate", new Date());
		ctlRequestMap.put("message", msg);

		// The request row gets message, state and response time on every call.
		String updateSqlResp = "update CTL_REPORT_REQUEST SET MSG = :message, STATE = :state, RESP_DATE=:respDate WHERE CTL_REPORT_REQUEST.ID = :requestId";
		reportService.executeSql(updateSqlResp, ctlRequestMap);
		// Only "ok" and "validation error" write a response row; deleting by id before inserting
		// keeps one row when a handle is processed again.
		if ("ok".equals(state) || "validation error".equals(state)) {
			Map<String, Object> delParams = new HashMap<String, Object>();
			delParams.put("requestId", requestId);
			String sqlCtlReponseDel = "delete from CTL_REPORT_RESPONSE where id = :requestId";
			reportService.executeSql(sqlCtlReponseDel, delParams);

			// 上传状态处理
			String direct_requestID = request.getMetaValue("direct_requestID");

			// Direct code and message default to "" when absent; the request id stays null when
			// absent and is checked below.
			String direct_processCode = request.getMetaValue("direct_processCode") == null ? ""
					: request.getMetaValue("direct_processCode");
			String direct_processMessage = request.getMetaValue("direct_processMessage") == null ? ""
					: request.getMetaValue("direct_processMessage");
			ctlRequestMap.clear();

			ctlRequestMap.put("id", requestId);
			ctlRequestMap.put("reqId", requestId);
			ctlRequestMap.put("fundCode", report.getStockCode());
			ctlRequestMap.put("reportMarkDate", report.getEndDate());
			ctlRequestMap.put("reportType", report.getReportType());
			ctlRequestMap.put("disType", disType);
			ctlRequestMap.put("xbrlPath", xbrlPath);
			ctlRequestMap.put("disPath", disPath);
			ctlRequestMap.put("validationPath", fullChk);
			ctlRequestMap.put("pdfPath", pdfPath);
			ctlRequestMap.put("comparePath", sqJsonFilePath);

			String sql = "INSERT INTO CTL_REPORT_RESPONSE (ID,REQ_ID,FUND_CODE,REPORT_MARK_DATE,REPORT_TYPE,DIS_TYPE,XBRL_PATH,DIS_PATH,VALIDATION_PATH,PDF_PATH,COMPARE_PATH) VALUES(:id,:reqId,:fundCode,:reportMarkDate,:reportType,:disType,:xbrlPath,:disPath,:validationPath,:pdfPath,:comparePath)";
			reportService.executeSql(sql, ctlRequestMap);
			// Direct status columns are updated only for a non-empty request id;
			// submitDirectRequest stores "" when no direct configuration exists, so that case
			// leaves them unset.
			if (!StringUtils.isEmpty(direct_requestID)) {
				// 更新上传状态
				Map<String, Object> directParams = new HashMap<String, Object>();
				directParams.put("directRequestId", direct_requestID);
				directParams.put("directProcessCode", direct_processCode);
				directParams.put("directProcessMsg", direct_processMessage);
				directParams.put("requestId", requestId);
				String updateDirectUpdstatus = "UPDATE CTL_REPORT_RESPONSE SET DIRECT_REQUEST_ID = :directRequestId, DIRECT_PROCESS_CODE = :directProcessCode, DIRECT_PROCESS_MSG = :directProcessMsg WHERE ID = :requestId";
				reportService.executeSql(updateDirectUpdstatus, directParams);

			}

		}
		// 清除该reuqestId
		redisTemplate.opsForSet().remove(RedisConstants.REDIS_PROCESS_REQUESTS, requestId);

	}

	/**
	 * Stamps a logo image on each page of input into output and deletes input afterwards, on
	 * success or failure; errors come back as RuntimeException.
	 */
	public void pdfWaterMark(String input, String output) {
		// The image path is SSE_REPORT_HOME/waterMark/logo-china.png from the config properties.
		String fileName = ConfigUtil.getConfigProperties().getProperty("SSE_REPORT_HOME") + File.separator
				+ "waterMark" + File.separator + "logo-china.png";
		PdfReader reader = null;
		PdfStamper stamper = null;
		PdfContentByte under = null;
		try {
			reader = new PdfReader(input);
			stamper = new PdfStamper(reader, new FileOutputStream(output));
			PdfGState gs = new PdfGState();
			BaseFont base = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
			Image img = Image.getInstance(fileName);
			int toPage = stamper.getReader().getNumberOfPages();

			float w = img.getWidth();

			for (int i = 1; i <= toPage; i++) {
				// Using the size with rotation places the logo on the page as displayed: its
				// horizontal centre at 70% of the width and its bottom at 5% of the height. A
				// 595×842 page with a 100-wide image gives x = 416.5 − 50 = 366.5 and y = 42.1.
				Rectangle rectangle = stamper.getReader().getPageSizeWithRotation(i);// 获取页面的大小和旋转角度

				under = stamper.getOverContent(i); // 内容上层加水印
				under.saveState();
				// Opacity 0.3 applies to what is drawn after setGState, which includes the image
				// added below.
				gs.setFillOpacity(0.3f);// 设置透明度为0.3
				under.setGState(gs);

				under.beginText();
				under.setColorFill(BaseColor.GRAY);
				under.setFontAndSize(base, 60); // 字体大小为60
				/**
				 * 添加水印
				 */
				img.setAbsolutePosition(
						(float) (rectangle.getWidth() * 0.7) - (w / 2),
						(float) (rectangle.getHeight() * 0.05));
				under.endText();
				under.addImage(img);
			}
			// Closing the stamper writes the output PDF; the reader is closed after it.
			stamper.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			under = null;
			reader = null;
			stamper = null;
			// The input file is removed in finally, so the temp PDF is gone whether watermarking
			// succeeded or not.
			File deleteTmp = new File(input);
			if (deleteTmp.exists()) {
				try {
					FileInputStream fis = new FileInputStream(deleteTmp);
					fis.close();
					FileUtils.forceDelete(deleteTmp);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 上期报告比较
	 */
	public String reportCompare(HtmlProcessRequest request, String finalPath, String xbrlfileName, String fileName,
			String state, String msg) throws IOException {
		// 判断是否需要跟上期比较
		if (SystemConfig.getInstance().getBoolean("LAST_DATA_COMPARE", true) == false) {
			// With LAST_DATA_COMPARE false (default true) it returns null, and build stores null
			// as the compare path.
			return null;
		}
		// 上期比较
		String reportId = request.getReportId();
		// Compares this report's XBRL with a prior-period report: it finds or creates the "SQ"
		// report, re-initialises and exports it, compares the two files into _CMP.json, and sets
		// meta compareFlag and compareMessage; it returns the _CMP.json path, or "" when the
		// export fails.
		CrReport report = reportService.getById(reportId);
		String compareFullPath = "";

		String finalXbrl = finalPath.concat(File.separator).concat(xbrlfileName);
		File fileInstance = new File(finalXbrl);
		// A missing current file is only logged; the comparison still tries to open it.
		if (!fileInstance.exists()) {
			logger.error("XBRL实例文档不存在");
		}
		String fileInstanceName = fileInstance.getName();
		// 本期比较文件
		String postXbrl = finalPath.concat(File.separator).concat(fileInstanceName);
		CrTemplate template = report.getTemplateId();
		// 上期报告
		CrReport postReport = reportService.getReport(report.getCompId(), report.getStockCode(),
				"SQ".concat(report.getReportType()), report.getEndDate());
		// When no prior report exists, one is created with a new id, status "0" and type "SQ" plus
		// the report type (type "X" gives "SQX"), copying company, stock code, name, end date and
		// principal user, and saved before initialising.
		if (postReport == null) {
			String reportId1 = String.valueOf(identifierService.getNextId("cr_report"));
			postReport = new CrReport();
			postReport.setTemplateId(template);
			postReport.setId(reportId1);
			postReport.setStatus("0");
			postReport.setEndDate(report.getEndDate());
			postReport.setStockCode(report.getStockCode());
			postReport.setName(report.getName());
			postReport.setReportType("SQ".concat(report.getReportType()));
			postReport.setPrincipalUser(report.getPrincipalUser());
			postReport.setCompId(report.getCompId());
			postReport.setCreateDate(new Date());
			reportService.save(postReport);
		}

		// 初始化报告
		QViewParams queryParams = new QViewParams();
		// 初始化报告结构
		queryParams.setReportType(template.getReportType().getId());
		// The prior report is re-initialised on each call with override, content clearing and
		// removal of extra tuples, using the SQ_INIT_REPORT_SCENARIO_ID scenario (default 0) and
		// the requesting user.
		queryParams.setStockCode(postReport.getStockCode());
		queryParams.setReportEndDate(postReport.getEndDate());
		queryParams.setCompId(postReport.getCompId());
		queryParams.setWorkScenarioId(
				SystemConfig.getInstance().getInt32("SQ_INIT_REPORT_SCENARIO_ID", 0));
		queryParams.setOverride(true);
		queryParams.setOverrideClearContent(true);
		queryParams.setUserId(request.getUserId());
		queryParams.setUserName(request.getUserName());
		DefaultUser.findOpUser(queryParams);
		queryParams.setRemoveExtraTuples(true);
		reportService.initReport(postReport, queryParams);

		Map<String, Object> jsonValues = new HashMap<String, Object>();
		// The export request is built as JSON and read back as HtmlProcessRequest: a random
		// 32-character handle from a UUID with dashes removed, empty pageId, userId "1" and cmp
		// true.
		jsonValues.put("handle", StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
		jsonValues.put("reportId", postReport.getId());
		jsonValues.put("pageId", "");
		jsonValues.put("userId", "1");
		jsonValues.put("cmp", true);
		HtmlProcessRequest postRequest = (HtmlProcessRequest) JSonHelper.readValue(JSonHelper.fromObject(jsonValues),
				HtmlProcessRequest.class);
		HtmlProcessResponse postResponse = processor.doExportXbrl(postRequest);
		if (postResponse.getCode() == HtmlProcessResponse.ERR) {
			// These assignments change only the local parameters, which the caller never sees; the
			// meta values carry the failure as compareFlag "false" with an empty message.
			state = "99";
			msg = "生成上期报告文件失败" + postResponse.getMessage();
			logger.error("生成上期报告文件失败" + postResponse.getMessage());
			// 如果源文件生成异常
			request.addMetaValue("compareFlag", String.valueOf(false));
			request.addMetaValue("compareMessage", "");
		} else {
			HtmlProcessResponse.FileDownload file = postResponse.getFile();
			String dataPath = ReportUtil.getDataPath(postReport);
			String uuidFile = file.getUuidFile();
			// The exported file is expected under the prior report's data path in tmp/<uuidFile>;
			// if it is missing this is only logged.
			String fullPath = dataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(uuidFile);
			File fileCheck = new File(fullPath);
			if (!fileCheck.exists()) {
				logger.error("上期数报告文件生成失败" + postResponse.getMessage());
			}
			String postXbrlFullPath = dataPath.concat(File.separator).concat("tmp").concat(File.separator)
					.concat(uuidFile);

			String cmp_fileName = fileName.substring(0, fileName.length() - 4) + "_CMP.json";
			compareFullPath = finalPath.concat(File.separator).concat(cmp_fileName);
			try {
				CompareContext cc = new CompareContext();
				cc.setReportEndDate(DateUtil.dateToString(report.getEndDate(),"yyyy-MM-dd"));
				cc.setReportType(report.getReportType());
				// 白名单，取值由配置文件读取。
				List<String> whiteFacts = getWhiteOrBlackConcepts(report,"whiteConcepts");
				if (whiteFacts != null && !whiteFacts.isEmpty()) {
					cc.setWhiteConcepts(whiteFacts);
				}
				// 黑名单。
				List<String> blackFacts = getWhiteOrBlackConcepts(report,"blackConcepts");
				if (blackFacts != null && !blackFacts.isEmpty()) {
					cc.setIgnoreConcepts(blackFacts);
				}

				// splitToSet(null) returns null, so all four fact-ID filters are set to null.
				Set<String> white = splitToSet(null);
				Set<String> black = splitToSet(null);
				cc.setV1WhiteFactIDs(white);
				cc.setV1BlackFactIDs(black);
				cc.setV2WhiteFactIDs(white);
				cc.setV2BlackFactIDs(black);
				cc.setSpedified(true);
				cc.setMinPrecision(SystemConfig.getInstance().getBoolean("COMPARE_MIN_PRECISION", true));
				// The current file is v1 and the prior export is v2; the comparator writes its
				// JSON to compareFullPath.
				List ret = compareXbrlFiles(postXbrl, postXbrlFullPath, compareFullPath, cc);
				CompareResult cmp = (CompareResult) ret.get(0);
				String comparePass = "";
				// comparePass is "1" only when the comparison reported no error message and no
				// changed facts; otherwise "0".
				if (!StringUtils.isEmpty(cmp.getErrorMessage())) {
					comparePass = "0";
				} else {
					List facts = cmp.getChangeFacts();
					if (facts != null && !facts.isEmpty()) {
						comparePass = "0";
					} else {
						comparePass = "1";
					}
				}

				// 比较结果读入
				String compareResult = FileUtils.readFileToString(new File(compareFullPath), "UTF-8");
				request.addMetaValue("compareFlag", comparePass.equals("1") ? "true" : "false");
				request.addMetaValue("compareMessage", compareResult);
			} catch (IOException e) {
				throw e;
			}
		}

		return compareFullPath;
	}

	/**
	 * Reads a "|"-separated concept list from template.ini's [xbrl] key; the ini path is
	 * templatePath with "template.ini" appended directly. It returns an empty list when the file
	 * or value is missing, and "a|b" gives [a, b]. StringUtils.split drops empty tokens, so "a||b"
	 * gives [a, b] too.
	 */
	public static List<String> getWhiteOrBlackConcepts(CrReport report,String whiteOrBlack) throws IOException {
		String templatePath = getTemplatePath(report);
		List<String> factName = new ArrayList<String>();
		if (FileUtils.getFile(templatePath + "template.ini").exists()) {
			IniReader reader = new IniReader(templatePath + "template.ini", "UTF-8");
			String data = reader.getValue("xbrl", whiteOrBlack);
			if (!StringUtils.isEmpty(data)) {
				factName = new ArrayList<String>();
				if (data.indexOf("|") != -1) {
					String array[] = StringUtils.split(data, "|");
					for (String str : array) {
						factName.add(str);
					}
					return factName;
				}
				factName.add(data);
			}
		}
		return factName;
	}

	/**
	 * Compares canonical paths, so "." and ".." are resolved first; adding the separator to the
	 * base keeps "/data/r10/x" from passing for base "/data/r1".
	 */
	private static boolean isInsideFolder(String baseDir, String filePath) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Returns null for null or empty text; otherwise it splits on "|", skipping empty names, or
	 * returns a one-element set when there is no "|".
	 */
	private Set<String> splitToSet(String text) {
		if (!StringUtils.isEmpty(text)) {
			Set<String> white = new HashSet<String>();
			if (text.indexOf("|") != -1) {
				String array[] = StringUtils.split(text, "|");
				for (String name : array) {
					if (!StringUtils.isEmpty(name)) {
						white.add(name);
					}
				}
			} else {
				white.add(text);
			}
			return white;
		}
		return null;
	}

	/**
	 * Loads the v1 and v2 XBRL files through one resolver under two different URI prefixes, so
	 * entries of the two zips stay apart. It then compares them and returns a list holding the
	 * CompareResult at index 0 and v2's owner DTS at index 1.
	 */
	private List compareXbrlFiles(String v1f, String v2f, String rp, CompareContext cc) throws IOException {

		String v1 = "http://www.abc.cn/";

		String v2 = "http://www.cba.cn/";
		String v1Path = null;
		InputSource inV1 = null;
		XbrlUrlResolver xbrlUrlResolver = new XbrlUrlResolver();
		// For a zip, the main instance is the first entry whose name contains "V01" or starts with
		// "CN_" or "instance/CN_", addressed under the v1 prefix.
		if (StringUtils.endsWithIgnoreCase(v1f, "zip")) {
			ZipStream zip1 = new ZipStream(IOHelper.toInputStream(new File(v1f)));
			String mainFile = null;
			Collection<String> names = zip1.getEntries();
			for (String name : names) {
				if (name.contains("V01") || name.startsWith("CN_") || name.startsWith("instance/CN_")) {
					mainFile = name;
					break;
				}
			}

			v1Path = v1 + mainFile;
			xbrlUrlResolver.addZipMapping(v1, zip1);
			IOHelper.toInputStream(new File(v1f));
			inV1 = new InputSource(v1Path);
		} else {
			// A plain file is read as a byte stream under the system id base1.xml in the v1
			// prefix.
			v1Path = v1 + "base1.xml";
			InputStream in = IOHelper.toInputStream(new File(v1f));
			inV1 = new InputSource(v1Path);
			inV1.setByteStream(in);
		}
		String v2Path = null;
		// v2 is always opened as a zip and its main entry is found by the same name rule.
		ZipStream zip2 = new ZipStream(IOHelper.toInputStream(new File(v2f)));
		String mainFile = null;
		Collection<String> names = zip2.getEntries();
		for (String name : names) {
			if (name.contains("V01") || name.startsWith("CN_") || name.startsWith("instance/CN_")) {
				mainFile = name;
				break;
			}
		}
		v2Path = v2 + mainFile;
		xbrlUrlResolver.addZipMapping(v2, zip2);
		IOHelper.toInputStream(new File(v2f));
		InputSource inV2 = new InputSource(v2Path);

		XbrlLoader loader = new XbrlLoader();
		loader.getHandlerContext().setXmlResolver(xbrlUrlResolver);
		// Schema validation is off, so loading does not validate the instances.
		loader.getHandlerContext().getOptions().setValidate(false);

		loader.load(inV1);
		XbrlInstance xbrlDoc1 = XbrlHelper.getXbrlInstance(loader.getDocument(v1Path));
		loader.load(inV2);
		XbrlInstance xbrlDoc2 = XbrlHelper.getXbrlInstance(loader.getDocument(v2Path));
		TaxonomySet ownerDoc = xbrlDoc2.getOwnerDTS();
		cc.setOutputFileName(rp);
		// Facts are matched by the SpedifiedAndFirst key type; the captions label v1 as
		// current-period data and v2 as prior-period data in the output.
		cc.setCmpKeyType(CmpKeyType.SpedifiedAndFirst);
		cc.setV1Xbrl(xbrlDoc1);
		cc.setV2Xbrl(xbrlDoc2);
		cc.setV1Caption("本期数据");
		cc.setV2Caption("上期数据");
		CompareResult xcr = XbrlComparator.compare(cc);
		List ret = new ArrayList();
		ret.add(0, xcr);
		ret.add(1, ownerDoc);
		return ret;
	}

	/**
	 * 直连上传请求提交
	 * 
	 * @param request
	 * @param report
	 * @param object 请求句柄
	 * @param state 响应代码
	 * @param state2 处理状态
	 */

	private void submitDirectRequest(HtmlProcessRequest request, CrReport report, String object, String state,
			String state2) {
		// Queues a direct submission in CTL_DIRECT_REQUEST, with credentials from the request meta
		// or, when no user name is given, from the company's CR_COMPANY_DIRECT row. In every case
		// it leaves direct_requestID, direct_processCode and direct_processMessage in the meta for
		// logCTLRequestAndResponse.
		String directUserName = request.getMetaValue("directUserName");
		String directPassword = request.getMetaValue("directPassword");
		String directEkey = request.getMetaValue("directEKey");
		String autoCommit = request.getMetaValue("autoCommit");
		// 请求没有上传凭证
		if (StringUtils.isBlank(directUserName)) {
			String recvSysFlag = "1";
			// 债券报告
			if (report.getReportType().startsWith("PB")) {
				recvSysFlag = "1";
			}
			// 基金报告
			else {
				recvSysFlag = "2";
			}
			Map<String, Object> mapParam = new HashMap<String, Object>();
			mapParam.put("compId", report.getCompId());
			mapParam.put("recvSysFlag", recvSysFlag);

			List<Map<String, Object>> reportDirect = reportService.findBySql(
					"SELECT * FROM CR_COMPANY_DIRECT WHERE COMP_ID= :compId AND RECV_SYS_FLAG = :recvSysFlag ",
					mapParam);

			// 如果发送请求的机构没有设置直连信息，也不上传，终止。
			if (CollectionUtils.isEmpty(reportDirect)) {
				// 待发送的直连消息
				request.addMetaValue("direct_requestID", "");
				// No direct configuration for the company gives code "20" with an empty request id
				// and no insert.
				request.addMetaValue("direct_processCode", "20");
				request.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
				return;
			} else {
				// 需要上传，但是该用户没有直连上传的权限且机构不存在上传凭证
				if (StringUtils.equals("0", reportDirect.get(0).get("ENABLE_DIRECT").toString())) {
					request.addMetaValue("direct_requestID", "");
					request.addMetaValue("direct_processCode", "20");
					request.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
					return;
				}
				// 取得用户配置的上传信息
				directUserName = reportDirect.get(0).get("USER_NAME").toString();
				directPassword = reportDirect.get(0).get("PWD").toString();
				directEkey = reportDirect.get(0).get("E_KEY").toString();
			}
		}
		String requestUUID = String
				.valueOf(identifierService.getNextId("CTL_DIRECT_REQUEST"));
		// 保存上报系统直连提交请求
		String sqlCtlDirectStr = "INSERT INTO CTL_DIRECT_REQUEST"
				+ "(ID, REQ_DATE, FUND_CODE, REPORT_MARK_DATE, REPORT_TYPE, REPORT_ID, COMP_ID, USER_NAME, PWD, E_KEY, UPD_USER, UPD_TIME, AUTO_COMMIT, IF_REQUEST_UUID, IF_PROCESS_CODE, IF_PROCESS_MESSAGE) VALUES"
				+ " (:id, SYSDATE, :fundCode, :reportMarkDate, :reportType, :reportId, :compId, :userName, :pwd, :eKey, "
				+ "'admin', SYSDATE, :autoCommit, :ifRequestUuid, :ifProcessCode, :ifProcessMessage)";
		// String.valueOf turns a null into the text "null", so an absent autoCommit meta value is
		// stored as "null".
		Map<String, Object> directParams = new HashMap<String, Object>();
		directParams.put("id", requestUUID);
		directParams.put("fundCode", String.valueOf(report.getStockCode()));
		directParams.put("reportMarkDate", report.getEndDate());
		directParams.put("reportType", String.valueOf(report.getReportType()));
		directParams.put("reportId", String.valueOf(report.getId()));
		directParams.put("compId", String.valueOf(report.getCompId()));
		directParams.put("userName", String.valueOf(directUserName));
		directParams.put("pwd", String.valueOf(directPassword));
		directParams.put("eKey", String.valueOf(directEkey));
		directParams.put("autoCommit", String.valueOf(autoCommit));
		directParams.put("ifRequestUuid", String.valueOf(object));
		directParams.put("ifProcessCode", String.valueOf(state));
		directParams.put("ifProcessMessage", String.valueOf(state2));

		// 保存提交的请求
		reportService.executeSql(sqlCtlDirectStr, directParams);

		// 待发送的直连消息
		request.addMetaValue("direct_requestID", requestUUID);
		// Code "100" with the new id marks the request as stored and waiting to be sent.
		request.addMetaValue("direct_processCode", "100");
		request.addMetaValue("direct_processMessage", "已提交直连报送请求，等待定时任务发送直连报送请求");

		return;
	}

}
