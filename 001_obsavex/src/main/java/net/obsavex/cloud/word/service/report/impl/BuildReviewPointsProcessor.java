/*
 * Runs the review-point checks for one report. build finds the report's XBRL instance and an
 * optional Word document among its attachments. validateReport then checks them against the
 * template's mapping, rules and text checks, compares non-string facts with the prior year's
 * reports, and records each difference as a warning. A ReportContext carries the shared state
 * between steps: the loaded instance and document, the accumulated ValidateResult, and a
 * comparison workbook that exists only once a difference is found. Afterwards the JSON result is
 * cached in Redis for most action types, a review-points workbook is filled through Db2Excel, and
 * build saves the error info, validate.txt and previous-cmp.xlsx.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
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
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.impl.nlp.TextBlockContentValidator;
import net.obsavex.cloud.word.service.report.impl.nlp.WordContentValidator;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.db.storage.Db2Excel;
import net.obsavex.xbrl.db.storage.Db2ExcelRequest;
import net.obsavex.xbrl.db.storage.Db2ExcelResponse;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.CheckLevel;
import org.xbrl.word.template.mapping.DocumentMapping;
import net.obsavex.cloud.data.velocity.StringHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * reportService, companyService, redisTemplate, dbService, context and processor are not declared
 * in this class, so they come from HtmlReportSubProcessor.
 */
public class BuildReviewPointsProcessor extends HtmlReportSubProcessor {
    private static final Logger logger = Logger
	    .getLogger(BuildReviewPointsProcessor.class);

    /**
     * 构造.
     */
    public BuildReviewPointsProcessor(HtmlReportProcessor processor) {
	super(processor);
    }

    /**
     * Queries reports of the four listed types for the same company and stock code, in the year
     * before this report's end date, newest first. It returns lightweight CrReport beans carrying
     * only id, type, end date and name, plus the caller's comp id and stock code.
     */
    private List<CrReport> findPreviousReports(CrReport bean) {
	String sql = "select report_id, report_type, report_mark_date, report_name from cr_report ";
	sql += " where report_type in ('GB0101','GB0301','GB0501','GB0701')";
	sql += " and report_mark_date >= :start_date and report_mark_date < :end_date ";

	// 发行人、证券代码 均符合
	sql += " and comp_id = :comp_id";
	sql += " and stock_code = :stock_code";
	sql += " order by report_mark_date desc";

	Map<String, Object> params = new HashMap<String, Object>();
	params.put("stock_code", bean.getStockCode());
	params.put("comp_id", bean.getCompId());
	// The window is half-open. For an end date of 2023-06-30 it runs from 2022-06-30 inclusive to
	// 2023-06-30 exclusive, so the report itself and any same-day report are left out.
	params.put("start_date", DateUtils.addYears(bean.getEndDate(), -1));
	params.put("end_date", bean.getEndDate());

	List<Map<String, Object>> records = reportService.findBySql2(sql, params,
		null, 1);
	List<CrReport> result = new ArrayList<CrReport>();
	for (Map<String, Object> map : records) {
	    CrReport b = new CrReport();
	    // String.valueOf turns a missing column into the text "null" rather than a null id or
	    // name.
	    b.setId(String.valueOf(map.get("report_id")));
	    b.setCompId(bean.getCompId());
	    b.setStockCode(bean.getStockCode());
	    b.setReportType(String.valueOf(map.get("report_type")));
	    b.setEndDate((Date) map.get("report_mark_date"));
	    b.setName(String.valueOf(map.get("report_name")));
	    result.add(b);
	}
	return result;
    }

    @Override
    public Response build(HtmlProcessRequest request) throws Exception {
	// build fills the ReportContext that validateReport and the comparison step read, so the
	// instance must be loaded before validateReport is called.
	String reportId = request.getReportId();
	CrReport report = reportService.getById(reportId);
	ReportContext context = new ReportContext();
	context.report = report;
	context.xbrlInstance = null;

	this.processor.updatePageContent(report);

	CrReportFileVO xbrlFile = null;
	CrReportFileVO wordFile = null;
	List<CrReportFileVO> files = reportService.getAttachments(reportId);
	// With no break, the last attachment with the type code wins when several share it.
	for (CrReportFileVO file : files) {
	    if ("XBRL".equals(file.getTypeCode())) {
		xbrlFile = file;
	    } else if ("WORD".equals(file.getTypeCode())) {
		wordFile = file;
	    }
	}
	// Fallback when no attachment is typed XBRL: any ".xml" file on disk whose content is
	// recognised as an XBRL instance; again the last match wins.
	if (xbrlFile == null) {
	    for (CrReportFileVO file : files) {
		if (file.getFileName() != null
			&& file.getFileName().endsWith(".xml")) {
		    String path = Path.combine(ReportUtil.getDataPath(report),
			    file.getFileName());
		    File instanceFile = new File(path);
		    if (instanceFile.exists()
			    && XbrlHelper.isXbrlInstance(IOHelper
				    .toInputStream(instanceFile))) {
			xbrlFile = file;
		    }
		}
	    }

	}

	// Same fallback for Word: a ".docx" file that exists and is recognised as an XBRL-tagged
	// report.
	if (wordFile == null) {
	    for (CrReportFileVO file : files) {
		if (file.getFileName() != null
			&& file.getFileName().endsWith(".docx")) {
		    String path = Path.combine(ReportUtil.getDataPath(report),
			    file.getFileName());
		    if (new File(path).exists()
			    && WordDocument.isXbrlReport(new InputSource(path))) {
			wordFile = file;
		    }
		}
	    }
	}

	// The instance is mandatory and the Word document optional; without a Word file,
	// validateReport simply skips the Word content check.
	if (xbrlFile == null) {
	    throw new IOException("附件实例文档未找到！");
	}

	String xbrlPath = Path.combine(ReportUtil.getDataPath(report),
		xbrlFile.getFileName());
	XbrlLoader xbrlLoader = new XbrlLoader();
	xbrlLoader.load(xbrlPath);
	context.xbrlInstance = XbrlHelper.getXbrlInstance(xbrlLoader
		.getDocument(xbrlPath));

	if (wordFile != null) {
	    String wordPath = Path.combine(ReportUtil.getDataPath(report),
		    wordFile.getFileName());
	    context.activeDocument = new WordDocument().open(wordPath);
	}

	// validateReport fills context.validateResult and may create context.compareWorkbook; both are
	// read below.
	HtmlProcessResponse reportResp = validateReport(request, context);
	if (report != null) {
	    // The error info is stored as text by concatenating with an empty string.
	    report.setErrorInfo(context.validateResult.getError() + "");
	    reportService.update(report);

	    // The response message holds the JSON validation result, which is written as UTF-8 to
	    // validate.txt in the report's data folder.
	    if (!StringUtils.isEmpty(reportResp.getMessage())) {
		String vfile = ReportUtil.getDataPath(report) + File.separator
			+ "validate.txt";
		IOHelper.saveAsFile(
			reportResp.getMessage().getBytes(
				Charset.forName("UTF-8")), vfile);
	    }
	}

	// The workbook exists only when at least one fact differed from a previous report. A write
	// failure is logged and does not fail the build, and the stream is closed in finally.
	if (context.compareWorkbook != null) {
	    FileOutputStream os = null;
	    try {
		String excelFile = ReportUtil.getDataPath(report)
			+ File.separator + "previous-cmp.xlsx";
		os = new FileOutputStream(excelFile);
		context.compareWorkbook.write(os);
		os.flush();
	    } catch (Throwable e) {
		logger.error("save compare excel", e);
	    } finally {
		if (os != null) {
		    os.close();
		}
	    }
	}

	return reportResp;
    }

    /**
     * Picks which previous reports to compare against and delegates each one to
     * compareReportFacts.
     */
    private void compareWithPreviousReports(HtmlProcessRequest request,
	    ReportContext context) {
	if (context.xbrlInstance == null) {
	    return;
	}
	// Any failure during lookup or comparison is logged and swallowed, so validation still returns
	// its result.
	try {
	    // 找到往期的同类报告
	    List<CrReport> reports = this.findPreviousReports(context.report);
	    if (reports == null || reports.size() == 0) {
		return;
	    }
	    String reportType = context.report.getReportType();
	    int year = DateUtil.getFullYear(context.report.getEndDate());
	    boolean needDoCompare = false;
	    for (CrReport cr : reports) {
		String prevType = cr.getReportType();
		Date prevEndDate = cr.getEndDate();
		// The flag is reset per candidate so that one match does not carry over to later reports.
		needDoCompare = false;
		// A GB0101 report is compared only with the GB0101 of the prior year. GB0301, GB0501 and
		// GB0701 are compared only with a prior-year GB0101. For example, a GB0301 ending
		// 2023-06-30 matches a GB0101 ending 2022-12-31, because 2022 + 1 = 2023.
		if ("GB0101".equals(reportType)) {
		    if (reportType.equals(prevType)) {
			if (year == DateUtil.getFullYear(prevEndDate) + 1) {
			    needDoCompare = true;
			}
		    }
		} else if (("GB0301".equals(reportType)
			|| "GB0501".equals(reportType) || "GB0701"
			    .equals(reportType))
			&& "GB0101".equals(prevType)) {
		    if (year == DateUtil.getFullYear(prevEndDate) + 1) {
			needDoCompare = true;
		    }
		}
		if (needDoCompare) {
		    compareReportFacts(cr, request, context);
		}
	    }
	} catch (Throwable e) {
	    logger.error("compare with previous report: ", e);
	}
    }

    /**
     * Loads the previous report's instance the same way build does, then for each concept present
     * in both instances compares this period's facts with their counterparts. Each mismatch goes
     * to a sheet row and a warning.
     */
    private void compareReportFacts(CrReport prevReport,
	    HtmlProcessRequest request, ReportContext context) {
	CrReportFileVO xbrlFile = null;
	List<CrReportFileVO> files = reportService.getAttachments(prevReport
		.getId());
	for (CrReportFileVO file : files) {
	    if ("XBRL".equals(file.getTypeCode())) {
		xbrlFile = file;
	    }
	}
	if (xbrlFile == null) {
	    for (CrReportFileVO file : files) {
		if (file.getFileName() != null
			&& file.getFileName().endsWith(".xml")) {
		    String path = Path.combine(
			    ReportUtil.getDataPath(prevReport),
			    file.getFileName());
		    File instanceFile = new File(path);
		    if (instanceFile.exists()) {
			if (XbrlHelper.isXbrlInstance(IOHelper
				.toInputStream(instanceFile))) {
			    xbrlFile = file;
			}
		    }
		}
	    }
	}
	if (xbrlFile == null) {
	    return;
	}
	String xbrlPath = Path.combine(
		ReportUtil.getDataPath(prevReport), xbrlFile.getFileName());
	File xf = new File(xbrlPath);
	if (!xf.exists()) {
	    return;
	}

	XbrlLoader xbrlLoader = new XbrlLoader();
	xbrlLoader.load(xbrlPath);
	XbrlInstance xbrlInstance = XbrlHelper.getXbrlInstance(xbrlLoader
		.getDocument(xbrlPath));
	if (xbrlInstance == null) {
	    return;
	}

	// 比较结果的Excel工作表，出现不一致时才创建
	Sheet s = null;
	// Row 0 holds the header written by createComparisonSheet, so the first difference lands on
	// row 1.
	int rowNo = 0;
	final String errorId = "和往期（" + prevReport.getName() + "）比较不一致";
	List<Fact> listFact = new ArrayList<Fact>();
	// 本期：
	Date thisPeriodEnd = context.report.getEndDate();
	int thisYear = DateUtil.getFullYear(thisPeriodEnd);
	// For an end date of 2023-06-30 the three marker strings are "2023-01-01", "2022-12-31" and
	// "2022-06-30".
	String thisPeriodStart = thisYear + "-01-01";
	String lastAcc = (thisYear - 1) + "-12-31";
	// 去年的同天
	String lastDay = (thisYear - 1)
		+ DateUtil.dateToString(thisPeriodEnd, "-MM-dd");

	XbrlInstance xdoc_this = context.xbrlInstance;
	TaxonomySet xbrlDts = xdoc_this.getOwnerDTS();
	Map<QName, List<Fact>> factList = xdoc_this.getAllFacts(false);
	Map<QName, List<Fact>> factList_last = xbrlInstance.getAllFacts(false);
	// Only concepts in the current instance are iterated; a concept missing from the previous
	// instance is skipped.
	for (Map.Entry<QName, List<Fact>> entry : factList.entrySet()) {
	    List<Fact> listFact_old = factList_last.get(entry.getKey());
	    if (listFact_old == null || listFact_old.size() == 0) {
		// 没有找到的就不找了。
		continue;
	    }

	    // listFact is reused for each concept and holds only the current concept's candidate
	    // facts.
	    listFact.clear();
	    for (Fact cur : entry.getValue()) {
		// 比较的时候跳过文字类报错
		if (cur.getConcept() == null || cur.getConcept().isStringItem()) {
		    continue;
		}
		// Only facts whose direct parent is the instance itself are compared, on both sides.
		if (cur.getParent() != xdoc_this) {
		    continue;
		}
		Context curCtx = cur.getContext();
		if (curCtx == null) {
		    continue;
		}

		// 只保留当期
		Pair<String, String> pp = curCtx.getPeriodDuration();
		// A fact whose end equals one of the three markers is always kept. Any other end is kept
		// only if the pair's key is empty or ends with "-01-01". So 2023-01-01..2023-06-30 is
		// kept, and a 2023-04-01..2023-06-30 duration is dropped.
		String end = pp.getValue();
		if (!thisPeriodStart.equals(end) && !lastAcc.equals(end)
			&& !lastDay.equals(end)) {
		    if (StringUtils.isEmpty(pp.getKey())
			    || pp.getKey().endsWith("-01-01")) {
			listFact.add(cur);
		    }
		    continue;
		}
		listFact.add(cur);
	    }
	    if (listFact.size() == 0) {
		continue;
	    }

	    // 比较
	    for (Fact cur : listFact) {
		Fact other = null;
		Context curCtx = cur.getContext();
		Pair<String, String> pp = curCtx.getPeriodDuration();
		boolean isDurationPeriod = cur.getConcept().getPeriodType() == PeriodType.Duration;
		// 结束日期的前一天
		String prevDay = isDurationPeriod ? "" : DateUtil
			.getPrevDate(pp.getValue());
		// The first previous fact with a matching context is taken; later candidates are ignored.
		for (Fact ov : listFact_old) {
		    if (ov.getParent() != xbrlInstance) {
			continue;
		    }
		    Context ctx = ov.getContext();
		    if (ctx == null) {
			continue;
		    }
		    // Duration facts need an exact XdtEqual context. Other facts accept either the same
		    // context or one matching on prevDay.
		    if (isDurationPeriod) {
			if (!ctx.XdtEqual(curCtx)) {
			    continue;
			}
		    } else {
			// xdt:dateUnion
			if (ctx.XdtEqual(curCtx) || ctx.XdtEqual(curCtx, "", prevDay)) {
			} else {
			    continue;
			}
		    }
		    other = ov;
		    break;
		}
		if (other == null) {
		    continue;
		}

		// Facts with different units are not compared at all, so a unit change produces no
		// warning.
		if (!cur.UEqual(other)) {
		    continue;
		}
		boolean isSame = true;
		if (cur.getConcept().isSimpleNumeric()) {
		    // Both values are rounded to the coarser precision before comparing. With decimals -2
		    // and 0, both are rounded at -2, so 12,340 and 12,345 both become 12,300 and count as
		    // equal. An unparsable decimals value falls back to 0.
		    int decimal = Math.min(Int32.parse(cur.getDecimals(), 0),
			    Int32.parse(other.getDecimals(), 0));
		    if (!StringUtils.equals(Fact.getDecimalRoundedValue(
			    cur.getInnerText(), decimal), Fact
			    .getDecimalRoundedValue(other.getInnerText(),
				    decimal))) {
			isSame = false;
		    }
		} else {
		    // Non-numeric, non-string items are compared as text with whitespace trimmed.
		    if (!StringUtils.equals(CLRString.trimAll(cur.getInnerText()),
			    CLRString.trimAll(other.getInnerText()))) {
			isSame = false;
		    }
		}

		if (!isSame) {
		    // The sheet is created on the first difference only, so previous reports with no
		    // differences leave no sheet.
		    if (s == null) {
			s = createComparisonSheet(prevReport, request, context);
		    }

		    String factName = XbrlHelper.getStandardLabel(xbrlDts,
			    cur.getConcept(), "zh-CN");
		    // 取维度
		    factName = appendDimensionLabel(cur, factName);

		    // Columns are label, period end, current value and previous value. Numeric values go
		    // in as BigDecimal, so the cells are numeric.
		    ++rowNo;
		    writeCell(s, rowNo, 0, factName);
		    writeCell(s, rowNo, 1, pp.getValue());
		    writeCell(s, rowNo, 2, parseValue(cur.getConcept(), cur.getInnerText()));
		    writeCell(s, rowNo, 3, parseValue(cur.getConcept(), other.getInnerText()));
		    String content = factName + " 本报告："
			    + formatValue(cur.getConcept(), cur.getInnerText());
		    content += (" 往期：" + formatValue(cur.getConcept(), other
			    .getInnerText()));
		    // Each difference becomes a Warning under one errorId per previous report; the content
		    // shows both values through formatValue.
		    XbrlMessage message = new XbrlMessage(errorId, content,
			    MsgLevel.Warning, null);
		    context.validateResult.addError(message, null);
		}
	    }
	}
    }

    /**
     * Formats a value for the warning text. Non-numeric values pass through unchanged; percent
     * schema types are scaled to a percentage; other numbers get thousands separators.
     */
    private String formatValue(XbrlConcept concept, String value) {
	if (concept == null || !concept.isSimpleNumeric()) {
	    return value;
	}
	if (concept.getSchemaTypeName() != null
		&& concept.getSchemaTypeName().getLocalPart()
			.startsWith("percent")) {
	    // 百分比类型以百分号的形式展示
	    BigDecimal bigDecimal = Decimal.parse(value);
	    // For example, "0.125" becomes "12.500%", because the product keeps the scale of the
	    // parsed value. If parsing fails, the value falls through to formatComma.
	    if (bigDecimal != null) {
		return bigDecimal.multiply(BigDecimal.valueOf(100))
			.toPlainString()
			+ "%";
	    }
	}

	return StringHelper.formatComma(value);
    }

    /**
     * Returns a BigDecimal for parsable numeric values so writeCell stores a number; everything
     * else stays a string.
     */
    private Object parseValue(XbrlConcept concept, String value) {
	if (concept == null || !concept.isSimpleNumeric()) {
	    return value;
	}

	BigDecimal bigDecimal = Decimal.parse(value);
	if (bigDecimal != null) {
	    return bigDecimal;
	}
	return value;
    }

    /**
     * Builds a readable label from the fact's dimensions. The member "母公司" is prefixed to the
     * label; all other members are joined with "、" in trailing parentheses. For example, label X
     * with members A and B gives "X(A、B)".
     */
    private String appendDimensionLabel(Fact cur, String factLabel) {
	String factName = factLabel;
	String memberLabel = null;
	for (MemberElement[] list : cur.getContext().getDimensionContents()
		.values()) {
	    if (list == null || list.length == 0) {
		continue;
	    }
	    // Only the first member of each dimension is used.
	    MemberElement me = list[0];
	    String memberName = null;
	    if (me instanceof ExplicitMember) {
		ExplicitMember m = (ExplicitMember) me;
		QName mName = m.getDimensionContent();
		XbrlConcept mConcept = cur.getOwnerDTS().getConcept(mName);
		if (mConcept != null) {
		    memberName = XbrlHelper.getStandardLabel(cur.getOwnerDTS(),
			    mConcept, "zh-CN");
		    if (memberName != null) {
			// Explicit members use the standard zh-CN label of the member concept with "[member]"
			// removed. Members with no concept in the DTS, and typed members, use their inner
			// text.
			memberName = StringUtils.replace(memberName,
				"[member]", "").trim();
		    }
		} else {
		    memberName = m.getInnerText();
		}
	    } else if (me instanceof TypedMember) {
		memberName = me.getInnerText();
	    } else {
		memberName = me.getInnerText();
	    }

	    if ("母公司".equals(memberName)) {
		factName = memberName + factName;
	    } else {
		if (memberLabel == null) {
		    memberLabel = memberName;
		} else {
		    memberLabel += "、" + memberName;
		}
	    }
	}
	if (memberLabel != null) {
	    factName += "(" + memberLabel + ")";
	}
	return factName;
    }

    /**
     * Creates the workbook on first use and adds one sheet per previous report. The sheet is named
     * from the safe report name plus the report end date.
     */
    private Sheet createComparisonSheet(CrReport prevReport,
	    HtmlProcessRequest request, ReportContext context) {
	if (context.compareWorkbook == null) {
	    context.compareWorkbook = new XSSFWorkbook();
	}
	String sheetName = prevReport.getName();
	sheetName = WorkbookUtil.createSafeSheetName(sheetName);
	sheetName += (" " + DateUtil.dateToString(prevReport.getEndDate(),
		"yyyy-MM-dd"));
	Sheet sheet = context.compareWorkbook.createSheet(sheetName);
	writeCell(sheet, 0, 0, "项目");
	writeCell(sheet, 0, 1, "时期");
	writeCell(sheet, 0, 2, "本期");
	writeCell(sheet, 0, 3, "上期");
	// POI widths are in 1/256 of a character, so these are about 25, 12, 16 and 16 characters.
	sheet.setColumnWidth(0, 6400);
	sheet.setColumnWidth(1, 3072);
	sheet.setColumnWidth(2, 4096);
	sheet.setColumnWidth(3, 4096);
	return sheet;
    }

    /**
     * Reuses an existing row and cell or creates them. Strings, Integers and BigDecimals (as
     * double) are set directly; anything else is written as String.valueOf, so null becomes
     * "null".
     */
    private Cell writeCell(Sheet sheet, int row, int col, Object value) {
	Row r = sheet.getRow(row);
	if (r == null) {
	    r = sheet.createRow(row);
	}
	Cell c = r.getCell(col);
	if (c == null) {
	    c = r.createCell(col);
	}
	if (value instanceof String) {
	    c.setCellValue((String) value);
	} else if (value instanceof Integer) {
	    c.setCellValue((Integer) value);
	} else if (value instanceof BigDecimal) {
	    c.setCellValue(((BigDecimal)value).doubleValue());
	} else {
	    c.setCellValue(String.valueOf(value));
	}
	return c;
    }

    /**
     * Scans the direct element children of the instance root for "JiaoYanCuoWuTuple". Each tuple
     * becomes one SELECT_VALUE message.
     */
    private void collectCheckErrors(XdmElement docElem, ValidateResult result) {
	XdmNode node = docElem.getFirstChild();
	while (node != null) {
	    // 节点类型 2：元素
	    if (node.getNodeNature() == 2
		    && "JiaoYanCuoWuTuple".equals(node.getLocalName())) {
		XdmElement e = (XdmElement) node;
		MsgLevel level = MsgLevel.Warning;
		String msg = "";
		XdmNode n = e.getFirstChild();
		while (n != null) {
		    if (n.getNodeNature() == 2
			    && "CuoWuDengJi".equals(n.getLocalName())) {
			// The level defaults to Warning and stays Warning if "CuoWuDengJi" is missing or
			// unparsable. With repeated children, the last "CuoWuDengJi" and "CuoWuXiaoXi" win.
			CheckLevel lvl = CheckLevel.tryParse(n.getInnerText());
			if (CheckLevel.Error == lvl) {
			    level = MsgLevel.Error;
			} else if (CheckLevel.Warning == lvl) {
			    level = MsgLevel.Warning;
			}
		    }

		    if (n.getNodeNature() == 2
			    && "CuoWuXiaoXi".equals(n.getLocalName())) {
			msg = n.getInnerText();
		    }
		    n = n.getNextSibling();
		}
		XbrlMessage message = new XbrlMessage("SELECT_VALUE", msg,
			level, null);
		result.addError(message, null);
	    }

	    node = node.getNextSibling();
	}
    }

    /**
     * Loads an instance from a fixed local path and walks its "JiaoYanCuoWuTuple" elements in the
     * same way as collectCheckErrors.
     */
    public static void main(String[] args) throws IOException {
	String file = "G:\\usr\\files\\poc\\report\\data\\eq\\430418.neeq\\2410012\\upload\\62013.xml";
	XdmDocument document = new XdmDocument();
	document.load(file);
	final XdmElement docElem = document.getDocumentElement();
	XdmNode node = docElem.getFirstChild();
	while (node != null) {
	    // 节点类型 2：元素
	    if (node.getNodeNature() == 2
		    && "JiaoYanCuoWuTuple".equals(node.getLocalName())) {
		XdmElement e = (XdmElement) node;
		MsgLevel level = MsgLevel.Warning;
		String msg = "";
		XdmNode n = e.getFirstChild();
		while (n != null) {
		    if (n.getNodeNature() == 2
			    && "CuoWuDengJi".equals(n.getLocalName())) {
			CheckLevel lvl = CheckLevel.tryParse(n.getInnerText());
			if (CheckLevel.Error == lvl) {
			    level = MsgLevel.Error;
			} else if (CheckLevel.Warning == lvl) {
			    level = MsgLevel.Warning;
			}
		    }

		    if (n.getNodeNature() == 2
			    && "CuoWuXiaoXi".equals(n.getLocalName())) {
			msg = n.getInnerText();
		    }
		    n = n.getNextSibling();
		}
		XbrlMessage message = new XbrlMessage("SELECT_VALUE", msg,
			level, null);
	    }

	    node = node.getNextSibling();
	}
    }

    /**
     * Runs the full validation and returns the response carrying the JSON result. It expects ctx
     * with xbrlInstance already loaded; report, template, company and response are taken from ctx
     * when present and looked up otherwise.
     */
    private HtmlProcessResponse validateReport(HtmlProcessRequest request,
	    ReportContext ctx) throws IOException {
	ActionType actionType = request.getActionType();
	String reportId = request.getReportId();
	boolean needLoadInstance = true;

	HtmlValidateResult result = new HtmlValidateResult();
	CrReport report = (ctx != null && ctx.report != null) ? ctx.report
		: reportService.getById(reportId);
	// A deleted report yields an ERR response. Except for DirectFile actions, it is also cached
	// under the request handle.
	if (report == null) {
	    HtmlProcessResponse errorResp = (ctx != null && ctx.response != null) ? ctx.response
		    : new HtmlProcessResponse();
	    errorResp.setHandle(request.getHandle());
	    errorResp.setCode(HtmlProcessResponse.ERR);
	    errorResp.setMessage("报告已删除!");
	    if (actionType != ActionType.DirectFile) {
		// 加入redis中，5分钟后自动过期
		String redisKey = RedisConstants.REDIS_AJAX_PREFIX
			+ request.getUserId();
		// The whole per-user hash gets its expiry reset to 5 minutes on each write, not just this
		// entry.
		redisTemplate.boundHashOps(redisKey).put(request.getHandle(),
			fromObject(errorResp));
		redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
	    }
	    return errorResp;
	}
	CrTemplate template = (ctx != null && ctx.template != null) ? ctx.template
		: report.getTemplateId();

	// The identifier falls back in order: the request's context identifier, then the report's
	// stock code, then the company's code.
	String scheme = request.getContextIdentifier();
	if (StringUtils.isEmpty(scheme)) {
	    scheme = report.getStockCode();
	    if (StringUtils.isEmpty(scheme)) {
		CrCompany company = (ctx != null && ctx.company != null) ? ctx.company
			: companyService.getById(report.getCompId());
		scheme = company.getNeeqCode();
	    }
	}

	Date referenceDate = report.getEndDate();
	String reportType = template.getReportType().getId();
	String templatePath = this.getTemplatePath(report);
	HtmlReport htmlreport = new HtmlReport();
	// This sets a JVM-wide system property, so it affects every later validation in the process,
	// not only this one.
	System.setProperty("duplicate-as-consistency", "true");

	DocumentMapping mapping = null;
	XmtTemplate xtemplate = null;
	IniReader templateIni = null;
	Db2Excel db2excel = null;
	// The template, mapping and ini are loaded from the template folder; any failure here is
	// rethrown as IOException.
	try {
	    String xtemplate_path = StorageGate.makePath(templatePath,
		    "Normal_tpl.xml");
	    xtemplate = loadTemplate(xtemplate_path);
	    String mapping_path = StorageGate.makePath(templatePath,
		    "Normal.map");
	    mapping = loadMapping(mapping_path);

	    String cfg_path = StorageGate
		    .makePath(templatePath, "template.ini");
	    templateIni = loadTemplateConfig(cfg_path);
	    // The ini settings are applied to the mapping before the mapping is handed to HtmlReport.
	    syncFromTemplateIni(templateIni, mapping);
	} catch (Exception e) {
	    throw new IOException(e);
	}

	// 本期实例
	XbrlInstance xdoc_this = ctx.xbrlInstance;
	// Validation uses the DTS of the current instance rather than one loaded from the template.
	TaxonomySet xbrlDts = xdoc_this.getOwnerDTS();

	htmlreport.setMapping(mapping);
	htmlreport.setTemplate(xtemplate);
	htmlreport.setTaxonomySet(xbrlDts); // 基于本期实例的DTS进行校验
	ReportSetting setting = new ReportSetting();
	// java.sql.Date.toString renders dates as yyyy-MM-dd.
	setting.setReportEndDate(new java.sql.Date(referenceDate.getTime())
		.toString());
	Date reportStartDate = reportService.getReportStartDate(report.getId(),
		report.getTaskId());
	if (reportStartDate != null) {
	    setting.setReportStartDate(new java.sql.Date(reportStartDate
		    .getTime()).toString());
	}
	setting.setReportType(reportType);
	setting.setDefaultIdentifier(scheme);
	setting.setDefaultScheme(xtemplate.getInstance().getContexts().scheme);

	if (templateIni != null) {
	    String rules = templateIni.getValue("xbrl", "rules");
	    if (!StringUtils.isEmpty(rules)) {
		String[] ss = StringUtils.split(rules.trim(), '|');
		for (int i = 0; i < ss.length; i++) {
		    String val = ss[i];
		    if (!val.startsWith("http://") && !new File(val).exists()) {
			File tmp = new File(StorageGate.makePath(templatePath,
				val));
			ss[i] = tmp.getCanonicalPath();
		    }
		}
		setting.setGlobalRules(ss);
	    }

	    // A regular.xml in the template folder is appended to the global rules unless its
	    // canonical path is already listed.
	    File regular = new File(templatePath, "regular.xml");
	    if (regular.exists()) {
		String rule_file = regular.getCanonicalPath();
		String[] ss = setting.getGlobalRules();
		if (ss == null || ss.length == 0) {
		    setting.setGlobalRules(new String[] { rule_file });
		} else if (!ArrayUtils.contains(ss, rule_file)) {
		    setting.setGlobalRules((String[]) ArrayUtil.append(ss,
			    rule_file, String.class));
		}
	    }
	} else {
	    // Without an ini, only regular.xml can supply global rules.
	    File regular = new File(templatePath, "regular.xml");
	    if (regular.exists()) {
		String rule_file = regular.getCanonicalPath();
		String[] ss = setting.getGlobalRules();
		if (ss == null || ss.length == 0) {
		    setting.setGlobalRules(new String[] { rule_file });
		} else if (!ArrayUtils.contains(ss, rule_file)) {
		    setting.setGlobalRules((String[]) ArrayUtil.append(ss,
			    rule_file, String.class));
		}
	    }
	}

	htmlreport.setReportSetting(setting);

	XdbParams xdbParams = getXdbParams(template, report);
	HtmlProcessContext hpc = new HtmlProcessContext();
	hpc.setServerContext(this.context);
	hpc.setInstance(ctx.xbrlInstance);
	hpc.setTemplatePath(templatePath);
	hpc.setRuleLevelCenter(this.getRuleLevelCenter());
	hpc.setXdbParams(xdbParams);
	hpc.setXdbService(this.dbService);
	hpc.setOfficalTaxonomySet(xbrlDts);
	hpc.setReport(htmlreport);
	hpc.setSaveControlInfo(true);
	hpc.setUnitsPlugin(this.processor.loadUnitsRegistryPlugin(templateIni));

	// Common cleaning is on only when the ini's common/clean value reads as true.
	hpc.setCommonClean(templateIni != null
		&& XmlBoolean.valueOf(templateIni.getValue("common", "clean")));
	String scenario = request.getMetaValue("scenario");
	hpc.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, scenario);
	hpc.setTypeInfoService(this.processor.getTypeInfoService());

	// The error view builder is loaded by class name. If loading or instantiation fails, it is
	// logged and validation continues without a builder.
	String vbc = request.getErrorViewBuilder();
	if (!StringUtils.isEmpty(vbc)) {
	    try {
		Class<? extends VerificationReportBuilder> bc = Class.forName(
			vbc, false,
			BuildReviewPointsProcessor.class.getClassLoader())
			.asSubclass(VerificationReportBuilder.class);
		VerificationReportBuilder builder = bc.newInstance();
		hpc.setErrorViewBuilder(builder);
		builder.addParameter("wdMapping", mapping);
		builder.addParameter("wdTemplate", xtemplate);
	    } catch (Throwable e) {
		logger.error("cross error builder", e);
	    }
	}

	// ctx.validateResult is set right after validation because the text, Word and comparison
	// checks and build all add to or read that same result.
	HtmlProcessResponse response = (ctx != null && ctx.response != null) ? ctx.response
		: new HtmlProcessResponse();
	htmlreport.validateReportDirect(hpc);
	ValidateResult validateResult = hpc.getValidateResult();
	ctx.validateResult = validateResult;

	// 本期实例中的检查错误
	collectCheckErrors(ctx.xbrlInstance.getOwnerDocument().getDocumentElement(),
		ctx.validateResult);

	// 进行文本类校验
	TextBlockContentValidator tcv = new TextBlockContentValidator(
		ctx.xbrlInstance, validateResult);
	tcv.check();

	if (ctx.activeDocument != null) {
	    // 进行Word文档内容校验
	    WordContentValidator wcv = new WordContentValidator(
		    ctx.activeDocument, ctx.xbrlInstance, validateResult);
	    // The Word check reuses the NLP context built by the text-block check, so tcv.check must
	    // run first.
	    wcv.setNlpContext(tcv.getNlpContext());
	    wcv.check();
	}

	// 做比较（当期非首期）
	compareWithPreviousReports(request, ctx);

	// 保存复核要点自动检查结果
	try {
	    // Review-point results are saved only when review-points.xml yields a non-empty registry;
	    // failures are rethrown as IOException.
	    String path_reviewpoints = StorageGate.makePath(templatePath,
		    "review-points.xml");
	    ItemExpressionRegistry registry = processor
		    .getXdmDocumentCache(path_reviewpoints);
	    if (registry != null && !registry.isEmpty()) {
		processor.saveAutoReviewResults(hpc, report.getId(), registry,
			htmlreport, validateResult);
	    }
	} catch (Exception e) {
	    throw new IOException(e);
	}

	// 统计出错标签所在的页面
	if (validateResult.getErrorTags() != null
		&& validateResult.getErrorTags().size() > 0) {
	    // 读取Page文件
	    String path_page = StorageGate.makePath(templatePath, "Normal.page");
	    Map<String, Set<String>> page_mapping = loadTemplatePageControls(path_page);
	    Map<String, Set<String>> error_pages = new HashMap<String, Set<String>>();
	    for (String errorTag : validateResult.getErrorTags()) {
		for (Map.Entry<String, Set<String>> pageEntry : page_mapping
			.entrySet()) {
		    if (pageEntry.getValue().contains(errorTag)) {
			String pn = pageEntry.getKey();
			Set<String> tagSet = error_pages.get(pn);
			if (tagSet == null) {
			    tagSet = new HashSet<String>();
			    error_pages.put(pn, tagSet);
			}
			tagSet.add(errorTag);
		    }
		}
	    }
	    validateResult.getRoot().setErrorPages(
		    error_pages.size() > 0 ? error_pages : null);
	}
	// The JSON is taken after the comparison step and the page grouping, so it includes their
	// results.
	result.setJsonResult(validateResult.toJson());

	response.setHandle(request.getHandle());
	response.setMessage(result.getJsonResult());
	// DirectFile and ImportValidate2DB actions skip the Redis cache; other actions store the JSON
	// under the handle with a 5-minute expiry.
	if (actionType != ActionType.DirectFile
		&& actionType != ActionType.ImportValidate2DB) {
	    // 加入redis中，5分钟后自动过期
	    String redisKey = RedisConstants.REDIS_AJAX_PREFIX
		    + request.getUserId();
	    redisTemplate.boundHashOps(redisKey).put(request.getHandle(),
		    result.getJsonResult());
	    redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
	}

	// The Db2Excel connection is built from the application's jdbc.* configuration values.
	XdbConnection xdbConnection = new XdbConnection();
	xdbConnection.setDriverClass(SystemConfig.getConfigValues().get(
		"jdbc.driverClassName"));
	xdbConnection.setUrl(SystemConfig.getConfigValues().get("jdbc.url"));
	xdbConnection.setUserName(SystemConfig.getConfigValues().get(
		"jdbc.username"));
	xdbConnection.setPassword(SystemConfig.getConfigValues().get(
		"jdbc.password"));
	db2excel = new Db2Excel(xdbConnection);
	Db2ExcelRequest request1 = new Db2ExcelRequest();
	InputSource is = new InputSource();
	File file = new File(templatePath);
	InputStream inputStream = null;
	InputStream in = null;
	try {
	    if (null == inputStream) {
		// review-points.xlsx is read from the parent of the template folder, not from the template
		// folder itself, and is buffered fully in memory.
		inputStream = new FileInputStream(new File(
			file.getParent(), "review-points.xlsx"));
	    }
	    if (null == in) {
		in = new FastByteArrayInputStream(IOHelper.toBytes(inputStream));
	    }

	    is.setByteStream(in);
	    request1.setExcelInputSource(is);
	    Map<String, String> params = new HashMap<String, String>();
	    // REPORT_ID and COMP_ID are the parameters passed to Db2Excel for filling the workbook.
	    params.put("REPORT_ID", report.getId());
	    params.put("COMP_ID", report.getCompId());
	    request1.setParameters(params);
	    Db2ExcelResponse response1 = db2excel.process(request1);
	    if (!response1.isSucc()) {
		System.out.println("失败：" + response.getMessage());
	    } else {
		String reviewpoints = "review-points";
		// "upload" is appended directly to the data path returned by ReportUtil. Failures in this
		// block are printed and never thrown, so the validation response is still returned.
		IOHelper.saveAsFile(
			response1.getExcelStream().getInputStream(),
			ReportUtil.getDataPath(report) + "upload"
				+ File.separator + reviewpoints + ".xlsx");
		System.out.println("完成" + ReportUtil.getDataPath(report)
			+ "upload" + File.separator + reviewpoints + ".xlsx");
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (inputStream != null) {
		try {
		    inputStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}

	// The returned response carries the handle and JSON result whether or not the workbook export
	// succeeded.
	return response;
    }
}
