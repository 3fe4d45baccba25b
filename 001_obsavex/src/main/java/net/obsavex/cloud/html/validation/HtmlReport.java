/*
 * Turns a report's HTML pages into an XBRL instance, validates that instance and renders Word
 * documents from it; separately, it checks instances packed in zip files. Several entry points set
 * a busy flag, attach this report to the HtmlProcessContext and call buildValidationBuilder. That
 * method resolves the taxonomy, names the instance file, feeds every page to an
 * XbrlInstanceBuilder, and then saves or validates according to the context's XbrlUsage. The Word
 * paths then run a WordBuilder with ConsolidationListener over a docx template. validateZipDirect
 * pairs zip files with JSON descriptors, may rewrite context periods, and then loads each instance
 * and runs its formulas. Template, mapping and report setting must be set before building.
 */
package net.obsavex.cloud.html.validation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.SSFCheckResult;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.formula.FormulaProcessor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.common.util.JSonHelper;
import org.xbrl.word.report.AttachedFileList;
import org.xbrl.word.report.BuildOptions;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.ExtendBuilder;
import org.xbrl.word.report.IBuilder;
import org.xbrl.word.report.IReport;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.WordBuilder;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.report.XbrlBuildListener;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.WordProcessListener;
import org.xbrl.word.template.ConfigConnection;
import org.xbrl.word.template.OccType;
import org.xbrl.word.template.XmtBidirectional;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtFile;
import org.xbrl.word.template.XmtFormula;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.io.compression.ZipStream;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.xml.NameTable;
import system.xmlmind.util.ArrayUtil;

/**
 * HTML报告类。
 *
 */
public class HtmlReport implements IReport {
	private static final Logger logger = Logger.getLogger(HtmlReport.class);

	private String pageId;
	/**
	 * validateZipDirect scans this folder for descriptor files. saveExportNameJson also uses it as
	 * a prefix for namejson.json. That second use joins the strings by plain concatenation, so the
	 * value needs a trailing separator for the file to land inside the folder.
	 */
	private String dataPath;
	/**
	 * buildValidationBuilder uses this as the prefix for template.ini when the context carries no
	 * parsed ini. The two are joined by plain concatenation, so a trailing separator is expected
	 * here as well.
	 */
	private String templatePath;
	/**
	 * buildDbQueryParams passes this value to the Word builder as the REPORT_ID query parameter,
	 * even when it is null.
	 */
	private String reportId;
	// 页面列表。
	private java.util.List<HtmlPage> pages;
	// 模板。
	private XmtTemplate template;

	/**
	 * Each call to buildValidationBuilder, buildDirectBuilder or createEmptyInstance replaces this
	 * cache. It is filled with the report dates and the company, and on the validation path with
	 * every String-valued xdb parameter, before template.calculateDates reads it.
	 */
	private XmtDateCache dateCache;
	// 所有分类标准的DTS集合。
	private TaxonomySet taxonomySet;
	// 建立映射关系。
	private DocumentMapping mapping;

	/**
	 * The build methods read this field directly rather than through getReportSetting. It must
	 * therefore be assigned, or created through that getter, before they run. Otherwise the first
	 * access to the default identifier fails.
	 */
	private ReportSetting reportSetting;

	/** 审计报告身份设置 */
	private ReportSetting auditReportSetting;

	/**
	 * With this constructor the template stays null until setTemplate is called. Until then
	 * buildValidationBuilder and createEmptyInstance return null, and the validation paths produce
	 * no instance.
	 */
	public HtmlReport() {
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public HtmlReport(XmtTemplate template) {
		this.template = template;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String value) {
		this.dataPath = value;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String value) {
		this.templatePath = value;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String value) {
		this.reportId = value;
	}

	/**
	 * Makes two passes over the template's DTS list. The first pass looks only at active DTSes,
	 * the second at all of them. Within a file, a non-empty officialFile is returned at once
	 * without any existence check. A localFile is returned only if it exists on disk. For example,
	 * with an active DTS holding a missing local file A and then a file with official path X, the
	 * result is X. The method returns an empty string when nothing qualifies or when there is no
	 * template.
	 */
	String findFirstFilePath() {
		String localFile = null;
		String officialFile = null;
		String useFile = null;
		if (this.template != null) {
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (dts.active) {
					for (XmtFile file : dts.getFiles()) {
						if (!StringUtils.isEmpty(file.officialFile)) {
							return file.officialFile;
						} else if (!StringUtils.isEmpty(file.localFile)) {
							localFile = file.localFile;
							if (new File(file.localFile).exists()) {
								return file.localFile;
							}
						}
					}
				}
			}

			// Active DTSes are visited again here, but they yielded nothing in the first pass. In
			// effect, this pass can only find a match in an inactive DTS.
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				for (XmtFile file : dts.getFiles()) {
					if (!StringUtils.isEmpty(file.officialFile)) {
						return file.officialFile;
					} else if (!StringUtils.isEmpty(file.localFile)) {
						localFile = file.localFile;
						if (new File(file.localFile).exists()) {
							return file.localFile;
						}
					}
				}
			}
			return "";
		}
		return "";
	}

	String getOutputFolder() {
		return null;
	}


	public DocumentMapping getMapping() {
		return mapping;
	}

	void resetState() {

	}

	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	public XmtTemplate getTemplate() {
		return template;
	}

	public void setTemplate(XmtTemplate value) {
		this.template = value;
	}


	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet value) {
		this.taxonomySet = value;
	}

	public java.util.List<HtmlPage> getPages() {
		// The list is created on first access and never replaced. Callers can therefore add pages
		// to the returned list, and it is never null.
		if (pages == null) {
			pages = new java.util.ArrayList<HtmlPage>();
		}
		return pages;
	}

	/**
	 * 获取指定页面。
	 *
	 * @param pageId
	 *            页面供应商编号。
	 */
	public java.util.List<HtmlPage> getHtmlPage(String pageId) {
		// Empty or null ids give an empty list. Otherwise the id is split at its last hyphen into
		// a page id and a scenario value.
		java.util.List<HtmlPage> list = new java.util.ArrayList<HtmlPage>();
		if (StringUtils.isEmpty(pageId)) {
			return list;
		}
		// Example: "ABC-2" gives page id "ABC" and scenario "2". "A-B-C" gives "A-B" and "C",
		// because only the last hyphen splits. "ABC" keeps the whole string as the page id with an
		// empty scenario.
		int pos = pageId.lastIndexOf("-");
		String vendorId = pos == -1 ? pageId : pageId.substring(0, pos);
		String scenarioId = pos == -1 ? "" : pageId.substring(pos + 1); // 主报告空scenario

		for (HtmlPage p : getPages()) {
			if (StringUtils.equals(p.getPageId(), vendorId)) {
				// An empty scenario matches every page with that page id, whatever its scenario
				// value. A non-empty scenario must equal the page's scenario value exactly.
				if (StringUtils.isEmpty(scenarioId) || scenarioId.equals(p.getScenarioValue())) {
					list.add(p);
				}
			}
		}
		return list;
	}

	public void setReportSetting(ReportSetting value) {
		this.reportSetting = value;
	}

	public ReportSetting getReportSetting() {
		// The setting is created lazily, so this getter never returns null. The object it creates
		// has default values only.
		if (this.reportSetting == null) {
			this.reportSetting = new ReportSetting();
		}
		return this.reportSetting;
	}



	/**
	 * 单元编号都局部的，需要建立映射NS
	 *
	 * @param dts
	 * @param instance
	 *            XBRL实例。
	 * @param qnameValue
	 *            带前缀的名称。
	 * @param prefixMap
	 *            命名空间到前缀的映射。
	 */
	private void registerNamespacePrefix(TaxonomySet dts, XbrlInstance instance, String qnameValue,
			Map<String, String> prefixMap) {
		String prefix;
		int pos = qnameValue.indexOf(':');
		if (pos != -1) {
			prefix = qnameValue.substring(0, pos);
			if (!prefixMap.containsValue(prefix)) {
				String ns = instance.getNamespaceOfPrefix(prefix);
				if (ns == null) {
					ns = dts.getNamespaceOfPrefix(prefix);
					if (ns == null) {
						return;
					}
					prefixMap.put(ns, prefix);
					instance.setAttribute("xmlns:" + prefix, ns);
				} else {
					prefixMap.put(ns, prefix);
				}
			}
		}
	}

	/**
	 * 按工作场景准备映射配置。
	 */
	private void applyScenarioConfig(HtmlProcessContext ctx) {
		// Does nothing unless the mapping holds a "scenario" property of type WorkScenarioConfig.
		// In that case the mapping is prepared for the work scenario id carried by the context.
		if (ctx == null || mapping == null || mapping.getProperty("scenario") == null) {
			return;
		}
		Object ob = mapping.getProperty("scenario");
		if (!(ob instanceof WorkScenarioConfig)) {
			return;
		}

		WorkScenarioConfig config = (WorkScenarioConfig) ob;
		config.prepareWorkScenario(this.mapping, ctx.getWorkScenarioId());
	}

	// 处理中标志，防止重入。
	private boolean busy;

	public HtmlProcessContext validateReportAsync(HtmlProcessContext ctx) {
		// The guard is a plain field check. Re-entrant calls that arrive while another build is
		// running return the context untouched, without adding any message.
		if (this.busy) {
			return ctx;
		}

		// The scenario step runs before the busy flag is set. Its failures are only printed, so
		// validation still proceeds with whatever mapping state remains.
		try {
			applyScenarioConfig(ctx);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		try {
			this.busy = true;
			ctx.setReport(this);

			// When there are no pages, an Error message is recorded and the method returns early.
			// The finally block still clears the busy flag.
			if (this.getPages().size() <= 0) {
				// 无页面内容。
				XbrlMessage message = new XbrlMessage();
				message.setLevel(MsgLevel.Error);
				message.setMessage("未发现报告内容！");
				ctx.getValidateResult().addError(message, null);
				return ctx;
			}

			ctx.setXbrlUsage(XbrlUsage.Validate);
			// The export action switches the usage to Export. buildValidationBuilder then saves
			// the instance without running validation.
			if (ctx.getXdbParams() != null && "export".equals(ctx.getXdbParams().get("_TARGET_ACTION"))) {
				ctx.setXbrlUsage(XbrlUsage.Export);
			}

			XbrlBuilderBase builder = this.buildValidationBuilder(ctx);
			// The instance file path is recorded only for request-driven runs. Storage and
			// instance are copied back to the context whenever a builder was produced.
			if (ctx.getValidateRequest() != null && builder != null) {
				ctx.getValidateResult().setInstanceFile(builder.outputPath);
			}
			if (builder != null) {
				ctx.setStorage(builder.getStorage());
				ctx.setInstance(builder.getXbrlInstance());
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	public boolean validateZipDirect(HtmlProcessContext ctx) {
		// Direct zip processing is skipped when running as a client. It is also skipped when the
		// template config lacks skip-json-process-mode, or sets it to anything other than SSF,
		// compared case-insensitively. In each of these cases the method returns false.
		String whoami = ctx.getServerContext().getRunningParams().getProperty("who_am_i");
		if ("client".equalsIgnoreCase(whoami)) {
			// 客户端运行，忽略
			return false;
		}

		IniReader template = ctx.getXdbParams().getTemplateConfig(true);
		if (template == null || StringUtils.isEmpty(template.getValue("common", "skip-json-process-mode"))) {
			return false;
		}

		try {
			if (!"SSF".equalsIgnoreCase(template.getValue("common", "skip-json-process-mode"))) {
				return false;
			}
			String validateDataPath = this.getDataPath();
			String filename;

			List<File> candidates = new ArrayList<File>();
			List<File> jsonFiles = new ArrayList<File>();
			// If the folder does not exist, listFiles yields null. The loop then throws, and the
			// outer catch logs the exception and returns false.
			File[] files = new File(validateDataPath).listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".zip.json")) {
					filename = file.getCanonicalPath();
					// Removing five characters strips ".json": for example, "x.zip.json" gives
					// "x.zip". A descriptor counts only if that zip exists, and it is a candidate
					// only if "x.zip.done" does not.
					String zipfile = filename.substring(0, filename.length() - 5);
					String markfile = zipfile + ".done";
					if (new File(zipfile).exists()) {
						// 对应zip文件存在。
						jsonFiles.add(file);
						if (!new File(markfile).exists()) {
							candidates.add(file);
						}
					}
				}
			}

			// Unprocessed descriptors take priority and are handled in sorted path order. Only
			// when none remain are all paired descriptors processed again.
			if (!candidates.isEmpty()) {
				// 处理未处理，按名称排序。
				Collections.sort(candidates);
				for (File file : candidates) {
					processZipJsonFile(file, ctx);
				}
				return true;
			} else if (!jsonFiles.isEmpty()) {
				// 处理已经处理。
				Collections.sort(jsonFiles);
				for (File file : jsonFiles) {
					processZipJsonFile(file, ctx);
				}
				return true;
			} else {
				logger.error("file not found: *.zip.json, *.zip in path:" + validateDataPath);
				return false;
			}
		} catch (Throwable ex) {
			logger.error("direct zip validate", ex);
		}
		return false;
	}

	/**
	 * Reads the JSON descriptor into an SSFCheckResult. It then tries to produce a
	 * period-corrected copy of the zip, runs the instance check on whichever zip applies, and
	 * writes the sscc result in a finally block. The result is therefore written even when the
	 * check throws.
	 */
	private void processZipJsonFile(File file, HtmlProcessContext mainctx) throws IOException {
		String filename = file.getCanonicalPath();

		String zipfile = filename.substring(0, filename.length() - 5);
		InputStream input = IOHelper.toInputStream(file);
		String json = IOHelper.toString(input);
		SSFCheckResult template = (SSFCheckResult) JSonHelper.parseWithJackson(json, SSFCheckResult.class);

		// A descriptor without an ssccPath is logged and skipped entirely. No handler context is
		// created for it and no result is written.
		if (StringUtils.isEmpty(template.getSsccPath())) {
			logger.error("ssccPath is empty @" + file.getAbsolutePath());
			return;
		}
		try {
			// A null or missing path means no rewrite happened, so the original zip is checked.
			// Preparation failures are only logged, with the same fallback.
			String fn = prepareZipFileSSF0(zipfile, mainctx);
			if (!StringUtils.isEmpty(fn)) {
				if (new File(fn).exists()) {
					zipfile = fn;
				}
			}

		} catch (Throwable ex) {
			logger.error("prepare SSF zip:", ex);
		}

		SSFHandlerContext hctx = new SSFHandlerContext(zipfile, this, mainctx, template);
		try {
			processZipInstance(zipfile, hctx, mainctx);
		} finally {
			hctx.writeSscc();
		}
	}

	/**
	 * Only zip names containing one of two fixed markers are processed; all others return null.
	 * The method picks the zip's single XBRL instance entry, corrects its context periods and,
	 * only if something changed, saves a copy of the whole archive under a G2 subfolder. It
	 * returns that copy's path, or null when nothing was written.
	 */
	public static String prepareZipFileSSF0(String filename, HtmlProcessContext ctx) throws IOException,
			XMLStreamException {
		File zipFile = new File(filename);
		String zip = zipFile.getName();
		if (!zip.contains("YLWT01Y") && !zip.contains("JNWT01Y")) {
			return null;
		}

		// Example: a zip at /data/x.zip maps to /data/G2/x.zip.
		String g2zipFile = zipFile.getParent();
		g2zipFile = Path.combine(g2zipFile, "G2");
		// 处理中间文件
		g2zipFile += File.separator + zipFile.getName();
		File foutFile = new File(g2zipFile);
		// A leftover copy is deleted up front. After this call, the G2 file exists only if this
		// run rewrote it.
		if (foutFile.exists()) {
			foutFile.delete();
		}

		// Entry names are decoded as GBK. The stream is closed in the finally block on every
		// return path.
		ZipStream stream = new ZipStream(IOHelper.toInputStream(new File(filename)), "GBK");
		try {
			List<String> oldEntries = new ArrayList<String>();
			for (String entry : stream.getEntries()) {
				if (entry.endsWith(".xml")) {
					oldEntries.add(entry);
				}
			}

			XbrlDocument document = null;
			InputStream stm;
			String fileName;
			if (oldEntries.isEmpty()) {
				return null;
			} else if (oldEntries.size() > 1) {
				// With several XML entries, each is probed as an XBRL instance. No instance, or
				// more than one, makes the method give up and return null.
				List<String> list = new ArrayList<String>();
				for (String entry : oldEntries) {
					stm = stream.getEntry(entry);
					if (XbrlHelper.isXbrlInstance(stm)) {
						list.add(entry);
					}
				}
				if (list.isEmpty()) {
					return null;
				} else if (list.size() > 1) {
					// 多个XBRL实例。
					return null;
				}
				fileName = list.get(0);
				// The chosen entry is fetched again for loading. The stream left from probing
				// belonged to whatever entry was probed last and has already been read.
				stm = stream.getEntry(fileName);
			} else {
				fileName = oldEntries.get(0);
				stm = stream.getEntry(fileName);
			}

			// A leading slash is stripped before the name is used for the document URI, the
			// file-name split and the replacement entry.
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}

			// When the name has more than four underscore-separated parts, the fourth part is
			// taken as the report end date and normalised by DataFixer. If the fixed value were
			// 2023-12-31, endMonth would become "-12-31" and thisYear 2023. Shorter names leave
			// endMonth null and thisYear at -1.
			String[] name = StringUtils.split(fileName, "_");
			String strEndDate = null;
			String startDate;
			java.util.HashSet<String> fixPeriodStartedSetInstants = new java.util.HashSet<String>();
			String strDate;
			String endMonth = null;
			int thisYear = -1;
			int year;

			if (name.length > 4) {
				strEndDate = name[3];
				strEndDate = DataFixer.fixDateValue(strEndDate, true);
				if (!StringUtils.isEmpty(strEndDate)) {
					fixPeriodStartedSetInstants.add(strEndDate);
					endMonth = strEndDate.substring(4);
					thisYear = Int32.parse(strEndDate.substring(0, 4), 0);
				}
			}

			boolean changed = false;
			document = new XbrlDocument("http://zip.local/" + fileName, new NameTable());
			document.load(stm);
			XbrlInstance instance = XbrlHelper.getXbrlInstance(document);

			// First pass over duration contexts. A start date that is not a quarter start is reset
			// to January 1 of its year: 2023-03-15 becomes 2023-01-01.
			java.util.HashSet<String> startDates = new java.util.HashSet<String>();
			for (Context context : instance.getContexts()) {
				Pair<String, String> pair = context.getPeriodDuration();
				startDate = CLRString.trim(pair.getKey());
				strEndDate = CLRString.trim(pair.getValue());
				if (!StringUtils.isEmpty(startDate)) {
					// 改正错误上下文的开始日期
					if (!startDate.endsWith("-01-01") && !startDate.endsWith("-07-01") && !startDate.endsWith("-04-01")
							&& !startDate.endsWith("-10-01")) {
						// 如果期间开始时间是1月1日或每个季度的第一天就不需要处理了
						strDate = startDate.substring(0, 4) + "-01-01";
						context.getPeriod().getStartDateElement().setInnerText(strDate);
						startDates.add(startDate);
						logger.warn("fix period.startDate = " + strDate + " @" + context.getId() + " #" + zip);
						changed = true;
					}
					// 处理跨年时间
					if (!StringUtils.equals(startDate.substring(0, 4), strEndDate.substring(0, 4))) {
						// 起止间跨越了年度
						strDate = strEndDate.substring(0, 4) + startDate.substring(4);
						if (strDate.compareTo(strEndDate) > 0) {
							strDate = strEndDate.substring(0, 4) + "-01-01";
						}
						context.getPeriod().getStartDateElement().setInnerText(strDate);
						startDates.add(startDate);
						logger.warn("fix period.startDate = " + strDate + " @" + context.getId() + " #" + zip);
						changed = true;
					}
				}
			}

			// Second pass over instant contexts, which have an empty start. Instants equal to the
			// file-name date, or ending with the same month-day, are left alone. So are year-end
			// instants and instants whose year is the parse fallback 0.
			for (Context context : instance.getContexts()) {
				Pair<String, String> fixDate = context.getPeriodDuration();
				startDate = CLRString.trim(fixDate.getKey());
				strEndDate = CLRString.trim(fixDate.getValue());
				if (StringUtils.isEmpty(startDate)) {
					if (!fixPeriodStartedSetInstants.contains(strEndDate)) {

						if (endMonth == null || !strEndDate.endsWith(endMonth)) {
							if (strEndDate.endsWith("-12-31")) {
								continue;
							}

							// 检查年份
							year = Int32.parse(strEndDate.substring(0, 4), 0);
							if (year == 0) {
								continue;
							}
							// This skip applies only when the file name supplied a year. Instants
							// before 2021 ending in one of the listed month-days are kept as they
							// are. For example, 2020-03-31 survives.
							if (thisYear != -1 && year < 2021) {
								if (strEndDate.endsWith("-03-31") || strEndDate.endsWith("-07-01")
										|| strEndDate.endsWith("-06-30") || strEndDate.endsWith("-09-30")) {
									continue;
								}
							}

							// Every other instant becomes December 31 of the previous year. With
							// file date 2023-06-30, the instant 2023-03-31 becomes 2022-12-31.
							strDate = Integer.toString(year - 1);
							strDate += "-12-31";
							context.getPeriod().getInstantElement().setInnerText(strDate);
							changed = true;
							logger.warn("fix period.instant = " + strDate + " @" + context.getId() + " #" + zip);
						}
					}
				}
			}

			// Only on change is the parent folder created, the document serialised back into its
			// entry and the whole archive saved to the G2 path.
			if (changed) {
				if (!foutFile.getParentFile().exists()) {
					foutFile.getParentFile().mkdirs();
				}

				FastByteArrayOutputStream out = new FastByteArrayOutputStream();
				document.save(out);
				stream.putEntry(fileName, out.toByteArray());
				String ssfzipNew = g2zipFile;
				stream.save(ssfzipNew);
				return ssfzipNew;
			}
			return null;
		} finally {
			stream.close();
		}
	}

	public static void main(String[] args) throws IOException, XMLStreamException {
	}

	private void processZipInstance(String zipfile, SSFHandlerContext mainctx, HtmlProcessContext ctx) throws IOException {
		// Calling getReportSetting here guarantees the reportSetting field exists. The direct
		// field reads further down therefore never see null.
		mainctx.setIdentifier(getReportSetting().getDefaultIdentifier());

		// Rule files are gathered from three places: the report setting's global rules, the
		// repository's rules for the template's report type, end date and industry, and the active
		// DTS's global rules. ArrayUtils.contains skips duplicates, so each URI appears once, in
		// first-seen order.
		String[] myRules = getReportSetting().getGlobalRules();
		if (this.template != null) {
			// 获取通用校验公式
			XmtContexts info = this.template.getInstance().getContexts();
			String reportType = this.template.getReportType();
			String industry = this.template.getIndustry();

			// The template contexts receive the setting's dates and identifier before the
			// repository lookup, which reads the end date from these contexts.
			this.template.getInstance().getContexts().reportStartDate = this.reportSetting.getReportStartDate();
			this.template.getInstance().getContexts().reportEndDate = this.reportSetting.getReportEndDate();
			this.template.getInstance().getContexts().company = this.reportSetting.getDefaultIdentifier();

			try {
				if (ctx != null && ctx.getServerContext() != null) {
					String[] files = ctx.getServerContext().getRepository().getGlobalRules(reportType,
							info.reportEndDate, industry);
					if (files != null && files.length > 0) {
						if (myRules == null) {
							myRules = new String[0];
						}
						for (String file : files) {
							if (!ArrayUtils.contains(myRules, file)) {
								myRules = (String[]) ArrayUtil.append(myRules, file, String.class);
							}
						}
					}
				}
			} catch (Throwable t) {
				// A repository failure is only logged. Loading continues with the rules collected
				// so far.
				logger.error("Repository.getGlobalRules", t);
			}

			XmtDts activeDts = findDts();
			if (activeDts != null && !activeDts.getGlobalRules().isEmpty()) {
				for (XmtFormula rule : activeDts.getGlobalRules()) {
					if (!StringUtils.isEmpty(rule.getRuleURI())) {
						// Only DTS rules whose URI starts with http are added; other rule URIs are
						// ignored here.
						if (rule.getRuleURI().startsWith("http")) {
							if (myRules == null) {
								myRules = new String[0];
							}
							if (!ArrayUtils.contains(myRules, rule.getRuleURI())) {
								myRules = (String[]) ArrayUtil.append(myRules, rule.getRuleURI(), String.class);
							}
						}
					}
				}
			}
		}

		XbrlLoader loader;
		// An already-resolved taxonomy set is reused by the loader; otherwise a fresh loader
		// resolves the DTS from the instance itself.
		if (this.getTaxonomySet() != null) {
			loader = XbrlLoader.create(this.getTaxonomySet());
		} else {
			loader = new XbrlLoader();
		}
		mainctx.getXmlResolver().setCacheBase(ctx.getServerContext().getRunningParams().getXbrlCacheHome());

		// The zip is opened with GBK entry names. Only entries ending in .xml are considered as
		// instance candidates.
		ZipStream zs = new ZipStream(IOHelper.toInputStream(new File(zipfile)), "GBK");
		InputStream stm;
		List<String> entries = new ArrayList<String>();
		for (String entry : zs.getEntries()) {
			if (entry.endsWith(".xml")) {
				entries.add(entry);
			}
		}

		String uri = null;
		// No candidate, or several XBRL instances, is reported as a Fatal PACK message with id
		// 0001 or 0002. The uri then stays null and nothing is loaded.
		if (entries.isEmpty()) {
			// 未找到上传的实例文档文件
			XbrlMessage msg = new XbrlMessage("PACK", "未找到上传的实例文档文件", MsgLevel.Fatal, null);
			msg.setId("0001");
			mainctx.sendMessage(msg);
		} else if (entries.size() > 1) {
			List<String> list = new ArrayList<String>();
			for (String entry : entries) {
				stm = zs.getEntry(entry);
				if (XbrlHelper.isXbrlInstance(stm)) {
					list.add(entry);
				}
			}
			if (list.isEmpty()) {
				// 未找到上传的实例文档文件
				XbrlMessage msg = new XbrlMessage("PACK", "未找到上传的实例文档文件", MsgLevel.Fatal, null);
				msg.setId("0001");
				mainctx.sendMessage(msg);
			} else if (list.size() > 1) {
				// 找到多个实例文档文件
				XbrlMessage msg = new XbrlMessage("PACK", "找到多个实例文档文件", MsgLevel.Fatal, null);
				msg.setId("0002");
				mainctx.sendMessage(msg);
			} else {
				// 默认为第一个。
				uri = list.get(0);
			}
		} else {
			// 默认为第一个。
			uri = entries.get(0);
		}

		if (!StringUtils.isEmpty(uri)) {
			// The zip is registered under a fixed local URL prefix, so the loader resolves the
			// instance and its relative references from inside the archive.
			mainctx.getXmlResolver().addZipMapping("http://zip.local/", zs);
			if (uri.startsWith("/")) {
				uri = uri.substring(1);
			}
			String url = "http://zip.local/" + uri;

			// 必须设置XBRL加载参数。
			mainctx.getOptions().setValidateCalculation(true);
			mainctx.setDefaultLang("zh-CN");
			mainctx.getOptions().setValidateFormula(false);
			mainctx.getOptions().setTraceLoading(false);
			mainctx.getOptions().setAccelerateType(XbrlBuilderBase.AccelarateTypes);
			mainctx.getOptions().setLabelView(LabelView.Label);

			// This call overrides the false set a few lines earlier, so formulas are validated,
			// while formula exceptions are ignored rather than aborting the load.
			mainctx.getOptions().setValidateFormula(true);
			mainctx.getOptions().setIgnoreFormulaException(true);

			if (mapping != null) {
				mainctx.getOptions().setRedefinedLabels(mapping.getConceptRedefinedLabel());
			}

			// The collected rule files are loaded together with the instance, so their formulas
			// run against it.
			loader.load(url, myRules, mainctx);

			// When the document did not yield an instance, a Fatal PACK message with id 0003 is
			// sent instead of running formulas.
			XbrlInstance instance = XbrlHelper.getXbrlInstance(loader.getDocument(url));
			if (instance != null) {
				mainctx.setXbrlInstance(instance);

				TaxonomySet dts = loader.getActiveDTS();
				FormulaProcessor processor;
				ProcessContext pctx = new ProcessContext(dts);
				pctx.setHandlerContext(mainctx);
				pctx.getHandlerContext().getOptions().setTraceFormula(false);

				processor = new FormulaProcessor(pctx);

				// Formula parameters start as a copy of the context's parameters. Entries added
				// below replace copied ones that have the same name.
				Map<QName, ItemSequence> params = this.mergeFormulaParams(new HashMap<QName, ItemSequence>(),
						ctx.getFormulaParams());

				// The disclosure date parameter is added only when the request carries a parsable
				// date. Parse failures are printed and the parameter is left out.
				if (ctx.getValidateRequest() != null) {
					if (!StringUtils.isEmpty(ctx.getValidateRequest().getDisclosureDate())) {
						try {
							SingleMoment value = XbrlBuilderBase.parseAsDate(ctx.getValidateRequest()
									.getDisclosureDate());
							if (value != null) {
								params.put(IQName.get("http://www.sse.com.cn/cbm", "disclosureDate"),
										new ResultSequence(value));
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}

				// getReportSetting never returns null, so this block always runs. The date
				// parameters are added only when parsable, and the report type only when
				// non-empty.
				if (this.getReportSetting() != null) {
					SingleMoment value = XbrlBuilderBase.parseAsDate(this.getReportSetting().getReportEndDate());
					if (value != null) {
						params.put(IQName.get("http://www.sse.com.cn/cbm", "reportEndDate"), new ResultSequence(value));
					}
					value = XbrlBuilderBase.parseAsDate(this.getReportSetting().getReportStartDate());
					if (value != null) {
						params.put(IQName.get("http://www.sse.com.cn/cbm", "reportStartDate"),
								new ResultSequence(value));
					}
					if (!StringUtils.isEmpty(this.getReportSetting().getReportType())) {
						SingleString s = new SingleString(this.getReportSetting().getReportType());
						params.put(IQName.get("http://www.sse.com.cn/cbm", "reportType"), new ResultSequence(s));
					}
				}

				// The formulas receive the zip's file name and the names of all its entries, not
				// only the XML ones.
				IQName name = IQName.get("http://www.sse.com.cn/cbm", "reportZipEntries");
				IQName name2 = IQName.get("http://www.sse.com.cn/cbm", "reportZipFile");
				params.put(name2, new ResultSequence(new SingleString(IOHelper.getFileName(zipfile))));

				ResultSequence list = new ResultSequence();
				for (String name3 : zs.getEntries()) {
					list.addItem(new SingleString(name3));
				}
				params.put(name, list);

				processor.process(instance, params);
			} else {
				XbrlMessage msg = new XbrlMessage("PACK", "实例文档加载失败：" + uri, MsgLevel.Fatal, null);
				msg.setId("0003");
				mainctx.sendMessage(msg);
			}
		}
	}

	/**
	 * Copies each sequence of params2 into a new ResultSequence, item by item. The result does not
	 * share params2's sequence objects. If iteration fails, the items read so far are still
	 * stored. A null params2 returns params unchanged. A null params is replaced by a new map.
	 * Keys already present are overwritten by params2.
	 */
	private Map<QName, ItemSequence> mergeFormulaParams(Map<QName, ItemSequence> params,
			Map<QName, ItemSequence> params2) {
		if (params2 == null) {
			return params;
		}
		if (params == null) {
			params = new HashMap<QName, ItemSequence>();
		}

		for (java.util.Map.Entry<QName, ItemSequence> pair : params2.entrySet()) {
			ResultSequence seq = new ResultSequence();
			ItemSequence iseq = pair.getValue();
			try {
				while (iseq.moveToNextItem()) {
					seq.addItem(iseq.getCurrentItem());
				}
			} catch (EvaluationException e) {
				e.printStackTrace();
			}
			params.put(pair.getKey(), seq);
		}

		return params;
	}

	/**
	 * Validates an instance already set on the context, without building one from pages. A null
	 * context or missing instance throws IllegalArgumentException before the busy flag is set.
	 */
	public HtmlProcessContext validateReportDirect(HtmlProcessContext ctx) {
		if (this.busy) {
			return ctx;
		}

		if (ctx == null || ctx.getInstance() == null) {
			throw new IllegalArgumentException("需要设置XBRL实例文档对象.");
		}

		try {
			this.busy = true;
			ctx.setReport(this);
			ctx.setXbrlUsage(XbrlUsage.Validate);

			XbrlBuilderBase builder = this.buildDirectBuilder(ctx);
			if (ctx.getValidateRequest() != null && builder != null) {
				ctx.getValidateResult().setInstanceFile(builder.outputPath);
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	/**
	 * Two-phase validation: build the instance from the pages, fill the Word template from it,
	 * then validate. Without Normal.docx under the template path, this delegates to the
	 * single-pass validateReportAsync before setting the busy flag, so that method's own guard
	 * does not block it.
	 */
	public HtmlProcessContext validateReportAfterWord(HtmlProcessContext ctx) {
		if (this.busy) {
			return ctx;
		}

		String wordfile = StorageGate.makePath(ctx.getTemplatePath(), "Normal.docx");
		if (!new File(wordfile).exists()) {
			// 单次校验
			return this.validateReportAsync(ctx);
		}

		try {
			this.busy = true;
			ctx.setReport(this);

			if (this.getPages().size() > 0) {
				// Validate2Phase makes buildValidationBuilder save without validating and keep
				// control attributes on the facts. The Word build below relies on those
				// attributes.
				ctx.setXbrlUsage(XbrlUsage.Validate2Phase);
				XbrlBuilderBase builder = this.buildValidationBuilder(ctx);
				if (ctx.getValidateRequest() != null && builder != null) {
					ctx.getValidateResult().setInstanceFile(builder.outputPath);
				}

				// COMMIT_EXPORT_WORD defaults to true. When it is false, neither the Word build
				// nor the validation runs in this method.
				boolean exportWord = SystemConfig.getInstance().getBoolean("COMMIT_EXPORT_WORD", true);
				if (builder != null && exportWord) {
					ctx.setStorage(builder.getStorage());
					ctx.setInstance(builder.getXbrlInstance());

					// 执行转换。
					XbrlInstance instance = builder.getXbrlInstance();
					XbrlUrlResolver resolver = new XbrlUrlResolver();
					resolver.addZipMapping("http://zip.local/", ctx.getStorage());

					WordDocument wordDocument = new WordDocument();
					try {
						wordDocument.open(wordfile);
					} catch (ValidateException ex) {
						ex.printStackTrace();
					}
					WordReport report = new WordReport(wordDocument.getTemplate());
					report.setReportSetting(this.getReportSetting());
					report.setTaxonomySet(instance.getOwnerDTS());

					WordBuilder wbuilder = new WordBuilder(report, instance);
					wbuilder.setXmlUrlResolver(resolver);
					wbuilder.setAttachedFiles(this.attachedFiles);
					wbuilder.setListener(new ConsolidationListener());
					wbuilder.setBuildOptions(this.getBuildOptions(ctx));
					DocumentFile docFile = new DocumentFile(wordfile);
					docFile.setDocument(wordDocument);
					docFile.setTemplate(wordDocument.getTemplate());
					docFile.setMapping(wordDocument.getMapping());

					wordDocument.setAutoSaveBeforeClose(false);
					// The package is not saved after building. The filled document stays in memory
					// and is handed to the context.
					wbuilder.setSavePackageAfterBuilder(false);
					wbuilder.build(null, docFile);
					ctx.setWordDocument(wordDocument);

					// Registered Word listeners run after the build, with the document and
					// instance, before validation starts.
					if (this.getReportSetting() != null && this.getReportSetting().getWordProcessListener() != null) {
						for (WordProcessListener v : this.getReportSetting().getWordProcessListener()) {
							v.afterFromWord(wordDocument, instance);
						}
					}

					// Validation runs only after the Word build and the listeners. Its messages go
					// into the context's validate result.
					builder.validateResult = ctx.getValidateResult();
					builder.validate(ctx);
				}
			} else {
				// 没有页面。
				XbrlMessage message = new XbrlMessage();
				message.setLevel(MsgLevel.Warning);
				message.setMessage("未发现需要验证的Word文档！");
				ctx.getValidateResult().addError(message, null);
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	/**
	 * Before each Word build, this makes sure the instance holds a fact for one fixed concept, if
	 * the DTS defines it. When no such fact exists, one is created whose value says whether any
	 * context segment contains a fixed marker text. It is attached to a tuple of a second fixed
	 * concept when that concept exists, and registered in the builder's fact map.
	 */
	class ConsolidationListener implements XbrlBuildListener {

		public void beforeBuild(IBuilder builder) {
			XbrlInstance instance = builder.getXbrlInstance();
			XbrlConcept concept = instance.getOwnerDTS().getConcept("dis-core:ShiFouHeBingBaoBiao");
			if (concept == null) {
				return;
			}
			QName name = concept.getQName();

			Map<QName, List<Fact>> allFacts = builder.getAllFacts();
			XdmElement elem = null;
			if (allFacts != null) {
				// When the builder supplies a fact map, only that map is consulted. The instance
				// is searched directly only when the map is null.
				List<Fact> list = allFacts.get(name);
				if (list != null && list.size() > 0) {
					elem = list.get(0);
				}
			} else {
				elem = instance.element(name);
			}

			if (elem == null) {
				// 找母公司，如果有母公司就+合并
				boolean merge = false;
				// The first context whose segment text contains the marker sets the value to true;
				// contexts without a segment are skipped.
				for (Context ctx : instance.getContexts()) {
					Segment segment = ctx.getSegment();
					if (segment == null) {
						continue;
					}
					if (segment.getInnerText().contains("母公司")) {
						merge = true;
						break;
					}
				}
				Fact fact = instance.createFact(name);
				fact.setInnerText(merge ? "true" : "false");
				instance.appendChild(fact);

				// The fact takes the builder's current-period duration or instant context,
				// matching the concept's period type.
				if (concept.getPeriodType() == PeriodType.Duration) {
					fact.setContextRef(builder.getCurrentPeriodDurationContextId());
				} else {
					fact.setContextRef(builder.getCurrentPeriodInstantContextId());
				}

				concept = instance.getOwnerDTS().getConcept("dis-core:ZiGongSiQingKuangTuple");
				if (concept != null) {
					elem = null;
					// The tuple lookup follows the same rule: fact map if present, otherwise the
					// instance. A missing tuple is created, appended to the instance and
					// registered in the map.
					List<Fact> list = allFacts != null ? allFacts.get(concept.getQName()) : null;
					if (list != null && list.size() > 0) {
						elem = list.get(0);
					} else if (allFacts == null) {
						elem = instance.element(concept.getQName());
					}
					if (elem == null) {
						elem = instance.createFact(concept.getQName());
						instance.appendChild(elem);
						if (allFacts != null) {
							List<Fact> fs = new ArrayList<Fact>();
							fs.add((Fact) elem);
							allFacts.put(elem.getNodeName(), fs);
						}
					}
					if (elem != null) {
						elem.appendChild(fact);
					}
				}
				// The fact map entry for the new fact is replaced by a one-element list, so later
				// lookups in this build find it.
				if (allFacts != null) {
					List<Fact> fs = new ArrayList<Fact>();
					fs.add(fact);
					allFacts.put(fact.getNodeName(), fs);
				}
			}
		}

		public void afterBuild(IBuilder builder) {
		}
	}
	public HtmlProcessContext exportWord(HtmlProcessContext ctx, boolean isSummary) {
		// Defaults to an in-memory result document and silent export, without validation.
		return this.exportWord(ctx, isSummary, true);
	}

	/**
	 * 替换文件命名中的占位符。
	 * @param docxFile
	 * @param context
	 * @return
	 */
	private String replaceFileNamePlaceholders(String docxFile, HtmlProcessContext context) {
		// Fills placeholders in a configured file name in three stages: fixed keys from the xdb
		// parameters and report setting, then REPORT_TYPE@ and REPORT_INFO@ fields with optional
		// date formats, then qualified concept names taken from instance facts.
		XdbParams xdbParams = context.getXdbParams();

		// commons-lang replace returns the text unchanged for a null replacement. A missing
		// parameter therefore leaves its placeholder in place.
		docxFile = StringUtils.replace(docxFile, "{COMPANY_ID}", xdbParams.getCompId());
		docxFile = StringUtils.replace(docxFile, "{STOCK_CODE}", xdbParams.getStockCode());
		docxFile = StringUtils.replace(docxFile, "{REPORT_TYPE}", xdbParams.getReportType());
		docxFile = StringUtils.replace(docxFile, "{COMPANY_CODE}", xdbParams.getCompanyCode());

		docxFile = StringUtils.replace(docxFile, "{REPORT_END_DATE}", this.getReportSetting().getReportEndDate());
		Object reportVersion = xdbParams.get("REPORT_VERSION");
		// 版本
		if (reportVersion != null && !StringUtils.isEmpty((String) reportVersion)) {
			docxFile = StringUtils.replace(docxFile, "{REPORT_VERSION}", (String) reportVersion);
		}
		// 公司名称
		Object companyName = xdbParams.get("COMPANY_NAME");
		if (companyName != null && !StringUtils.isEmpty((String) companyName)) {
			docxFile = StringUtils.replace(docxFile, "{COMPANY_NAME}", (String) companyName);
		}
		// 报告id
		Object reportId = xdbParams.get("COMP_REPORT_ID");
		if (reportId != null && !StringUtils.isEmpty((String) reportId)) {
			docxFile = StringUtils.replace(docxFile, "{COMP_REPORT_ID}", (String) reportId);
		}
		// 证券名称
		Object stockName = xdbParams.get("STOCK_NAME");
		if (stockName != null && !StringUtils.isEmpty((String) stockName)) {
			docxFile = StringUtils.replace(docxFile, "{STOCK_NAME}", (String) stockName);
		}
		// 基金简称
		Object fundShortName = xdbParams.get("FUND_SHORT_NAME");
		if (fundShortName != null && !StringUtils.isEmpty((String) fundShortName)) {
			docxFile = StringUtils.replace(docxFile, "{FUND_SHORT_NAME}", (String) fundShortName);
		}
		// 基金英文简称
		Object fundShortNameEnglish = xdbParams.get("FUND_SHORT_NAME_ENGLISH");
		if (fundShortNameEnglish != null && !StringUtils.isEmpty((String) fundShortNameEnglish)) {
			docxFile = StringUtils.replace(docxFile, "{FUND_SHORT_NAME_ENGLISH}", (String) fundShortNameEnglish);
		}
		// 基金代码
		Object fundCode = xdbParams.get("FUND_CODE");
		if (fundCode != null && !StringUtils.isEmpty((String) fundCode)) {
			docxFile = StringUtils.replace(docxFile, "{FUND_CODE}", (String) fundCode);
		}

		String[] nameList = null;
		if (StringUtils.isNotEmpty(docxFile)) {
			// Splitting on the opening brace yields pieces that each begin just after a brace.
			// Each piece is inspected for a REPORT_TYPE@ or REPORT_INFO@ prefix.
			nameList = docxFile.split("\\{");
		}

		if (nameList != null) {
			for (String name : nameList) {
				if (name.startsWith("REPORT_TYPE@") || name.startsWith("REPORT_INFO@")) {
					// Example: the piece "REPORT_INFO@report_end_date#yyyyMMdd}.docx" gives field
					// name report_end_date and format yyyyMMdd. The value is looked up under
					// REPORT_END_DATE. If that value is a Date for 2023-12-31, it becomes
					// "2023-12-31", then "20231231", and it replaces
					// "{REPORT_INFO@report_end_date#yyyyMMdd}".
					String field = name.substring(name.indexOf("@") + 1, name.lastIndexOf("}"));// 取出字段及日期格式
					String fieldName = null;
					String format = null;
					if (field.contains("#")) {
						String[] array = field.split("#");
						fieldName = array[0];
						format = array[1];
					} else {
						fieldName = field;
					}

					Object reportType = xdbParams.get(fieldName.toUpperCase());
					if (reportType instanceof Date) {
						reportType = DateUtil.dateToString((Date) reportType, "yyyy-MM-dd");
					}

					// A null or empty value leaves the placeholder untouched.
					if (reportType != null && StringUtils.isNotEmpty((String) reportType)) {
						String value = (String) reportType;
						if (StringUtils.isNotEmpty(format)) {
							value = DateUtil.dateToString(DateUtil.parseDate(value, "yyyy-MM-dd"), format);
						}
						// The search text is rebuilt as the brace plus the piece up to and
						// including its last closing brace, which matches the placeholder as
						// written.
						docxFile = StringUtils.replace(docxFile, "{" + name.substring(0, name.lastIndexOf("}") + 1),
								value);
					}
				}
			}
		}

		String tempFileName = docxFile;
		// The third stage consumes one brace pair per iteration from a working copy. It continues
		// while that copy still holds both a brace and a colon, so only qualified names such as
		// "p:Name@yyyyMMdd" are expected here.
		while (tempFileName.contains("{") && tempFileName.contains(":")) {
			String xbrlFiled = tempFileName.substring(tempFileName.indexOf("{") + 1, tempFileName.indexOf("}"));
			tempFileName = tempFileName.substring(tempFileName.indexOf("}") + 1);
			// 公告期间截取格式化
			String xbrlFiledValue = xbrlFiled;
			String format = null;
			if (xbrlFiledValue.contains("@")) {
				format = xbrlFiledValue.substring(xbrlFiledValue.indexOf("@") + 1);
				xbrlFiledValue = xbrlFiledValue.substring(0, xbrlFiledValue.indexOf("@"));
			}

			XbrlInstance instance = context.getInstance();
			// Without an instance the loop stops, and every remaining concept placeholder stays in
			// the name.
			if (instance == null) {
				break;
			}
			Map<QName, List<Fact>> factmap = instance.getAllFacts(true);
			XbrlConcept concept = this.taxonomySet.getConcept(xbrlFiledValue);
			// An unknown concept removes its placeholder. A known concept without facts leaves the
			// placeholder as written.
			if (concept == null) {
				docxFile = StringUtils.replace(docxFile, "{" + xbrlFiled + "}", "");
				continue;
			}

			List<Fact> reportName = factmap.get(concept.getQName());
			// The first fact of the concept supplies the value. With a format after @, the fact
			// text is parsed and reformatted.
			if (!CollectionUtils.isEmpty(reportName)) {
				Fact fact = reportName.get(0);
				String reportTypeValue = fact.getInnerText();
				if (xbrlFiled.contains("@")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(format);
					try {
						String pattern = "";
						// The parse pattern is trimmed to the text's length, so "2023-12" parses
						// with "yyyy-MM". Text without a separator uses yyyyMMdd. Parse failures
						// are printed, and the raw fact text is used instead.
						if (StringUtils.contains(reportTypeValue, "-")) {
							pattern = "yyyy-MM-dd".substring(0, reportTypeValue.length());
						} else if (StringUtils.contains(reportTypeValue, "/")) {
							pattern = "yyyy/MM/dd".substring(0, reportTypeValue.length());
						} else {
							pattern = "yyyyMMdd";
						}

						reportTypeValue = dateFormat.format(new SimpleDateFormat(pattern).parse(reportTypeValue));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				docxFile = StringUtils.replace(docxFile, "{" + xbrlFiled + "}", reportTypeValue);

			}

		}

		return docxFile;
	}

	/**
	 * 导出Word。
	 *
	 * @param ctx
	 *            处理上下文。
	 * @param isSummary
	 *            是否摘要。
	 */
	public HtmlProcessContext exportWord(HtmlProcessContext ctx, boolean isSummary, boolean useMemoryStream) {
		// Defaults to silent export, without validation.
		return this.exportWord(ctx, isSummary, useMemoryStream, false);

	}

	public HtmlProcessContext exportWord(HtmlProcessContext ctx, boolean isSummary, boolean useMemoryStream, boolean isValidate) {
		// Main export path: build the instance from the pages, optionally validate it, fix up the
		// report title fact, and then render either the summary template or the normal template
		// from the built instance.
		if (this.busy) {
			return ctx;
		}

		try {
			this.busy = true;
			ctx.setReport(this);

			if (this.getPages().size() > 0) {
				// ExportValidate makes buildValidationBuilder validate the saved instance.
				// ExportSilence only saves it.
				if(isValidate){
					ctx.setXbrlUsage(XbrlUsage.ExportValidate);
				}else{
					ctx.setXbrlUsage(XbrlUsage.ExportSilence);
				}
				XbrlBuilderBase builder = this.buildValidationBuilder(ctx);
				if (ctx.getValidateRequest() != null && builder != null) {
					ctx.getValidateResult().setInstanceFile(builder.outputPath);
				}
				try {
					// The title step reads the instance that buildValidationBuilder stored on the
					// context. Any exception here is only logged, so the export continues.
					String isSetReportTitle = SystemConfig.getInstance().getString("isSetReportTitle");
					if ("true".equals(isSetReportTitle)) {
						XbrlInstance instance = ctx.getInstance();
						Map<QName, List<Fact>> factmap = instance.getAllFacts(true);

						XbrlConcept concept = this.taxonomySet.getConcept("amac:BaoGaoBiaoTi");
						if (concept != null) {
							List<Fact> reportName = factmap.get(concept.getQName());
							// A new title fact is appended only when a fact of the second fixed
							// concept exists to lend its context reference. Otherwise the created
							// fact stays detached. An existing title fact is filled only when its
							// text is blank.
							if (reportName == null || reportName.size() == 0) {
								// 如果不存在返回的事实值为空则执行事实值新增操作
								Fact fact = instance.createFact(concept.getQName());
								fact.setInnerText(ctx.getXdbParams().getReportTitle());

								concept = this.taxonomySet.getConcept("amac:JiJinMingCheng");
								if (concept != null) {
									reportName = factmap.get(concept.getQName());
									Fact fact2 = null;
									if (reportName != null && reportName.size() > 0) {
										fact2 = reportName.get(0);
									}

									if (fact2 != null) {
										fact.setContextRef(fact2.getContextRef());// 将上下文id设置成和基金名称上下文id一样
										instance.appendChild(fact);
									}
								}
							} else {
								// 如果存在就执行修改操作
								Fact fact = reportName.get(0);
								if (StringUtils.isBlank(fact.getInnerText())) {
									fact.setInnerText(ctx.getXdbParams().getReportTitle());
								}

							}

						}
					}
				} catch (Exception e1) {
					logger.error(e1.getMessage());
				}

				// A null builder means no template or no taxonomy. Nothing is rendered and the
				// name JSON is not written.
				if (builder != null) {
					ctx.setStorage(builder.getStorage());
					ctx.setInstance(builder.getXbrlInstance());

					// 执行转换。
					XbrlInstance instance = builder.getXbrlInstance();
					if(ctx.getWordListener()!=null){
						ctx.getWordListener().beforeConvert(instance, this, ctx);
					}

					XbrlUrlResolver resolver = new XbrlUrlResolver();
					resolver.addZipMapping("http://zip.local/", ctx.getStorage());

					// Connection settings come from the jdbc entries of SystemConfig. Only the
					// normal-template build receives them.
					ConfigConnection currentConn = new ConfigConnection();
					currentConn.setDBUrl(SystemConfig.getInstance().getString("jdbc.url"));
					currentConn.setDriverClassName(SystemConfig.getInstance().getString("jdbc.driverClassName"));
					currentConn.setPassWord(SystemConfig.getInstance().getString("jdbc.password"));
					currentConn.setUserName(SystemConfig.getInstance().getString("jdbc.username"));

					if (isSummary) {
						String docxFile = StorageGate.makePath(ctx.getTemplatePath(), "Summary.docx");

						// Backslashes from the template path are turned into slashes on systems
						// whose separator is a slash.
						if (File.separatorChar == '/') {
							docxFile = StringUtils.replace(docxFile, "\\", "/");
						}

						// A missing summary template records a Warning and returns at once.
						// afterConvert and the name JSON are skipped, while the finally block
						// still clears the busy flag.
						if (!new File(docxFile).exists()) {
							// 未找到摘要模板。
							XbrlMessage message = new XbrlMessage();
							message.setLevel(MsgLevel.Warning);
							message.setMessage("未找到摘要模板不能转换！");
							ctx.getValidateResult().addError(message, null);
							return ctx;
						}

						// 执行转换。
						org.xbrl.word.tagging.WordDocument wordDocument = new org.xbrl.word.tagging.WordDocument();
						try {
							wordDocument.open(docxFile);
						} catch (ValidateException e) {
							e.printStackTrace();
						}
						org.xbrl.word.report.WordReport report = new org.xbrl.word.report.WordReport(
								wordDocument.getTemplate());
						report.setReportSetting(this.getReportSetting());
						report.setTaxonomySet(instance.getOwnerDTS());

						WordBuilder wbuilder = new WordBuilder(report, instance);
						wbuilder.setXmlUrlResolver(resolver);
						wbuilder.setListener(new ConsolidationListener());
						DocumentFile docFile = new DocumentFile(docxFile);
						docFile.setDocument(wordDocument);
						docFile.setTemplate(wordDocument.getTemplate());
						docFile.setMapping(wordDocument.getMapping());

						wordDocument.setAutoSaveBeforeClose(false);
						// The summary is always rendered into a memory stream, whatever
						// useMemoryStream says.
						FastByteArrayOutputStream resultStream = new FastByteArrayOutputStream();
						wbuilder.setResultStream(resultStream);
						wbuilder.setAttachedFiles(this.attachedFiles);
						wbuilder.setServerContext(ctx.getServerContext());
						wbuilder.BuildSummary(null, docFile);

						ctx.setWordTOC(wordDocument.hasTOC());
						ctx.setExportedDocument(resultStream);
					} else {
						String docxFile = StorageGate.makePath(ctx.getTemplatePath(), "Normal.docx");
						org.xbrl.word.tagging.WordDocument wordDocument = new org.xbrl.word.tagging.WordDocument();
						try {
							wordDocument.open(docxFile);
						} catch (ValidateException e) {
							e.printStackTrace();
						}
						org.xbrl.word.report.WordReport report = new org.xbrl.word.report.WordReport(
								wordDocument.getTemplate());
						report.setReportSetting(this.getReportSetting());
						report.setTaxonomySet(instance.getOwnerDTS());
						// The map returned is the context's own XdbParams object with extra keys,
						// which is why the builder's query params are cast back to XdbParams
						// afterwards.
						Map<String, Object> paramsMap = this.buildDbQueryParams(ctx);

						WordBuilder wbuilder = new WordBuilder(report, instance);
						wbuilder.setXmlUrlResolver(resolver);
						wbuilder.setAttachedFiles(this.attachedFiles);
						wbuilder.setListener(new ConsolidationListener());
						wbuilder.setDbQueryParams(paramsMap);
						wbuilder.setStorage(ctx.getStorage());
						wbuilder.setBuildOptions(this.getBuildOptions(ctx));
						wbuilder.setServerContext(ctx.getServerContext());

						DocumentFile docFile = new DocumentFile(docxFile);
						docFile.setDocument(wordDocument);
						docFile.setTemplate(wordDocument.getTemplate());
						docFile.setMapping(wordDocument.getMapping());

						wordDocument.setAutoSaveBeforeClose(false);
						boolean exportDocAsBytes;
						exportDocAsBytes = useMemoryStream;

						ctx.setWordTOC(wordDocument.hasTOC());
						// In memory mode, the bytes and the template document go to the context.
						// Otherwise the package is not saved, and the filled document itself is
						// handed over.
						if (exportDocAsBytes) {
							FastByteArrayOutputStream resultStream = new FastByteArrayOutputStream();
							wbuilder.setResultStream(resultStream);
							wbuilder.setCurrentConn(currentConn);
							wbuilder.build(null, docFile);
							ctx.setExportedDocument(resultStream);
							ctx.setTemplateWordDocument(wordDocument);
						} else {
							wbuilder.setSavePackageAfterBuilder(false);
							wbuilder.setCurrentConn(currentConn);
							wbuilder.build(null, docFile);
							ctx.setWordDocument(wordDocument);
						}

						// After the normal build, the context's storage and xdb parameters are
						// replaced by the builder's, so later steps see what the build produced.
						ctx.setStorage(wbuilder.getStorage());
						ctx.setXdbParams((XdbParams) wbuilder.getDbQueryParams());
					}

					if(ctx.getWordListener()!=null){
						ctx.getWordListener().afterConvert(instance, this, ctx);
					}
					// The export names are written after every successful conversion of either
					// template.
					saveExportNameJson(ctx);
				}
			} else {
				// 没有页面。
				XbrlMessage message = new XbrlMessage();
				message.setLevel(MsgLevel.Warning);
				message.setMessage("未发现需要验证的Word文档！");
				ctx.getValidateResult().addError(message, null);
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	/**
	 * 保存报文命名
	 * @param ctx
	 * @throws IOException
	 */
	private void saveExportNameJson(HtmlProcessContext ctx) throws IOException {
		// Runs only when a data path and a template ini exist. Each configured naming entry, for
		// word, pdf, xbrl and zip, is resolved through replaceFileNamePlaceholders. The resulting
		// map, with a lastTime timestamp in milliseconds, is written to namejson.json under the
		// data path. An existing file is overwritten; otherwise it is created.
		if(this.dataPath!=null&&ctx.getTemplateIni()!=null){
			Map<String, Object> map = new HashMap<>();
			String wordName = ctx.getTemplateIni().getValue("common", "EXPORT_WORD_NAME");
			String pdfName = ctx.getTemplateIni().getValue("common", "EXPORT_PDF_NAME");
			String xbrlName = ctx.getTemplateIni().getValue("xbrl", "xbrl_file_naming");
			String zipName = ctx.getTemplateIni().getValue("xbrl", "zip_file_naming");
			if(wordName!=null){
				map.put("word", this.replaceFileNamePlaceholders(wordName, ctx));
			}
			if(pdfName!=null){
				map.put("pdf", this.replaceFileNamePlaceholders(pdfName, ctx));
			}
			if(xbrlName!=null){
				map.put("xbrl", this.replaceFileNamePlaceholders(xbrlName, ctx));
			}
			if(zipName!=null){
				map.put("zip", this.replaceFileNamePlaceholders(zipName, ctx));
			}
			if(!map.isEmpty()){
				map.put("lastTime", String.valueOf(System.currentTimeMillis()));

				File namejson = new File(this.dataPath+"namejson.json");
				if(namejson.exists()){
					try (FileWriter fw = new FileWriter(namejson)) {
						fw.write(JSonHelper.fromObject(map));
					}
				}else{
					IOHelper.saveAsFile(JSonHelper.fromObject(map).getBytes(StandardCharsets.UTF_8),this.dataPath+"namejson.json");
				}
			}
		}
	}
	/**
	 * 更新生成的文档。
	 *
	 * @param docxFile
	 *            Word文件。
	 * @param ctx
	 *            处理上下文。
	 */
	public HtmlProcessContext refreshWord(String docxFile, HtmlProcessContext ctx) {
		// Re-renders the given docx from the instance already on the context, without rebuilding
		// it from pages. The context must carry an instance, since its owner DTS is read. A
		// failure there surfaces as a Fatal message.
		if (this.busy) {
			return ctx;
		}
		try {
			this.busy = true;
			ctx.setReport(this);

			XbrlInstance instance = ctx.getInstance();
			if(ctx.getWordListener()!=null){
				ctx.getWordListener().beforeConvert(instance, this, ctx);
			}

			XbrlUrlResolver resolver = new XbrlUrlResolver();
			// The zip mapping is registered only when the context has storage, so references into
			// the stored package resolve only in that case.
			if (ctx.getStorage() != null) {
				resolver.addZipMapping("http://zip.local/", ctx.getStorage());
			}

			org.xbrl.word.tagging.WordDocument wordDocument = new org.xbrl.word.tagging.WordDocument();
			try {
				wordDocument.open(docxFile);
			} catch (ValidateException e) {
				e.printStackTrace();
			}
			org.xbrl.word.report.WordReport report = new org.xbrl.word.report.WordReport(wordDocument.getTemplate());
			report.setReportSetting(this.getReportSetting());
			report.setTaxonomySet(instance.getOwnerDTS());

			Map<String, Object> paramsMap = this.buildDbQueryParams(ctx);
			WordBuilder wbuilder = new WordBuilder(report, instance);
			wbuilder.setXmlUrlResolver(resolver);
			wbuilder.setAttachedFiles(this.attachedFiles);
			wbuilder.setListener(new ConsolidationListener());
			wbuilder.setDbQueryParams(paramsMap);
			wbuilder.setBuildOptions(this.getBuildOptions(ctx));
			wbuilder.setServerContext(ctx.getServerContext());

			DocumentFile docFile = new DocumentFile(docxFile);
			docFile.setDocument(wordDocument);
			docFile.setTemplate(wordDocument.getTemplate());
			docFile.setMapping(wordDocument.getMapping());

			wordDocument.setAutoSaveBeforeClose(false);
			// Unlike the other Word paths, this one saves the package after building, so the
			// result is written back to the docx location.
			wbuilder.setSavePackageAfterBuilder(true);
			wbuilder.build(null, docFile);
			ctx.setWordDocument(wordDocument);

			if(ctx.getWordListener()!=null){
				ctx.getWordListener().afterConvert(instance, this, ctx);
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	/**
	 * 构建Word文件。
	 *
	 * @param ctx
	 *            处理上下文。
	 * @param isSummary
	 *            是否摘要。
	 */
	public HtmlProcessContext buildWord(HtmlProcessContext ctx, boolean isSummary, boolean useMemoryStream) {
		// Renders Normal.docx from the instance and storage already on the context, without
		// building or validating. With no pages it does nothing and adds no message.
		if (this.busy) {
			return ctx;
		}
		try {
			XbrlInstance instance = ctx.getInstance();

			this.busy = true;
			ctx.setReport(this);

			if (this.getPages().size() > 0) {
				ctx.setXbrlUsage(XbrlUsage.ExportSilence);

				// 执行转换。
				XbrlUrlResolver resolver = new XbrlUrlResolver();
				resolver.addZipMapping("http://zip.local/", ctx.getStorage());

				String docxFile = StorageGate.makePath(ctx.getTemplatePath(), "Normal.docx");
				org.xbrl.word.tagging.WordDocument wordDocument = new org.xbrl.word.tagging.WordDocument();
				try {
					wordDocument.open(docxFile);
				} catch (ValidateException e) {
					e.printStackTrace();
				}
				org.xbrl.word.report.WordReport report = new org.xbrl.word.report.WordReport(wordDocument.getTemplate());
				report.setReportSetting(this.getReportSetting());
				report.setTaxonomySet(instance.getOwnerDTS());
				Map<String, Object> paramsMap = this.buildDbQueryParams(ctx);

				WordBuilder wbuilder = new WordBuilder(report, instance);
				wbuilder.setXmlUrlResolver(resolver);
				wbuilder.setAttachedFiles(this.attachedFiles);
				wbuilder.setListener(new ConsolidationListener());
				wbuilder.setDbQueryParams(paramsMap);
				wbuilder.setBuildOptions(this.getBuildOptions(ctx));

				DocumentFile docFile = new DocumentFile(docxFile);
				docFile.setDocument(wordDocument);
				docFile.setTemplate(wordDocument.getTemplate());
				docFile.setMapping(wordDocument.getMapping());

				wordDocument.setAutoSaveBeforeClose(false);
				boolean exportDocAsBytes;
				exportDocAsBytes = useMemoryStream;

				// With a memory stream the bytes go to the context; otherwise the unsaved document
				// object does. The TOC flag is set in both cases.
				if (exportDocAsBytes) {
					FastByteArrayOutputStream resultStream = new FastByteArrayOutputStream();
					wbuilder.setResultStream(resultStream);
					wbuilder.build(null, docFile);
					ctx.setWordTOC(wordDocument.hasTOC());
					ctx.setExportedDocument(resultStream);
				} else {
					wbuilder.setSavePackageAfterBuilder(false);
					wbuilder.build(null, docFile);
					ctx.setWordTOC(wordDocument.hasTOC());
					ctx.setWordDocument(wordDocument);
				}
			}
		} catch (Throwable err) {
			err.printStackTrace();
			XbrlMessage message = new XbrlMessage();
			message.setLevel(MsgLevel.Fatal);
			message.setMessage("验证异常：" + err.getMessage());
			ctx.getValidateResult().addError(message, null);
		} finally {
			this.busy = false;
		}
		return ctx;
	}

	/**
	 * 构建Word导出所需要的参数
	 *
	 * @return
	 */
	private Map<String, Object> buildDbQueryParams(HtmlProcessContext ctx) {
		// The XdbParams object itself is used as the map. Every put below therefore also changes
		// the context's parameters, which later reach the Word builder as its query params.
		XdbParams params = ctx.getXdbParams();
		Map<String, Object> map = params;
		String stockCode = params.getStockCode();
		if (null != stockCode && !stockCode.equals("")) {
			map.put("STOCK_CODE", stockCode); // 证券代码
		}
		// REPORT_ID is always put, even when this report has no id. The other keys depend on their
		// values being present.
		map.put("REPORT_ID", this.getReportId());
		Date reportEndDate = params.getReportEndDate();
		if (null != reportEndDate) {
			map.put("REPORT_END_DATE", reportEndDate);
		}
		String reportType = params.getReportType();
		if (null != reportType && !reportType.equals("")) {
			map.put("REPORT_TYPE", reportType);
		}

		String compId = params.getCompId();
		if (null != compId && !compId.equals("")) {
			map.put("COMP_ID", compId);
		}
		Date reportStartDate = params.getReportStartDate();
		if (null != reportStartDate && !reportStartDate.equals("")) {
			map.put("REPORT_START_DATE", reportStartDate);
		}
		String reportNo = params.getReportNo();
		if (null != reportNo && reportNo.equals("")) {
			map.put("REPORT_NO", reportNo);
		}
		String reportDiscDate = params.getReportDiscDate();
		if (null != reportDiscDate && reportDiscDate.equals("")) {
			map.put("REPORT_DISC_DATE", reportDiscDate);
		}

		String stockId = params.getStockId();
		if (null != stockId && stockId.equals("")) {
			map.put("STOCK_ID", stockId);
		}
		String reportTitle = params.getReportTitle();
		if (null != reportTitle && reportTitle.equals("")) {
			map.put("REPORT_TITLE", reportTitle);
		}
		return map;
	}

	/**
	 * 判断是否应该处理。
	 */
	private boolean shouldProcess(HtmlProcessContext ctx) {
		return true;
	}

	/**
	 * 获取Office标准地址。
	 */
	String getOfficeSchema() {
		// Returns the office schema of the first active DTS, even when it is empty. Otherwise it
		// returns the first non-empty schema among inactive DTSes. An empty string means none was
		// found or there is no template.
		if (this.template != null) {
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (dts.active) {
					return dts.getOfficeSchema();
				}
			}

			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (!dts.active) {
					String s = dts.getOfficeSchema();
					if (!StringUtils.isEmpty(s)) {
						return s;
					}
				}
			}
		}
		return "";
	}

	/**
	 * 获取活动的DTS，没有则返回第一个非活动的DTS。
	 */
	XmtDts findDts() {
		// Returns the first active DTS or, failing that, the first inactive one. It returns null
		// without a template or when the DTS list is empty.
		if (this.template != null) {
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (dts.active) {
					return dts;
				}
			}

			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				if (!dts.active) {
					return dts;
				}
			}
		}
		return null;
	}

	/**
	 * 获取指定标签内容控件。
	 *
	 * @param tag
	 *            标签。
	 * @return 内容控件。
	 */
	private HtmlControl findControlByTag(String tag) {
		// Pages are searched in list order, and the first page whose document has a control with
		// this name wins.
		HtmlControl ctrl;
		for (HtmlPage page : this.getPages()) {
			ctrl = page.getDocument().getContentControlFromName(tag);
			if (ctrl != null) {
				return ctrl;
			}
		}
		return null;
	}

	/**
	 * 将固定值填入其他控件。
	 *
	 */
	private void fillCompanyFromBidi() {
		// Copies the trimmed text of the control bound to each STOCK_CODE bidirectional item into
		// the template's company. This happens only when the company is empty or equals a fixed
		// six-digit value. Items with an empty tag, items with other values and items without a
		// matching control are skipped.
		if (this.template == null || this.getPages() == null) {
			return;
		}

		if (this.template.getAppInfo() == null || this.template.getAppInfo().isEmptyBidi()) {
			return;
		}

		List<XmtBidirectional> list = this.template.getAppInfo().getBidirectionalItems().getItems();
		if (list == null) {
			return;
		}

		XmtContexts contexts = this.template.getInstance().getContexts();
		for (XmtBidirectional item : list) {
			if (StringUtils.isEmpty(item.Tag)) {
				continue;
			} else if ("STOCK_CODE".equals(item.Value)) {
				// 设置为股票代码。
				HtmlControl ctrl = this.findControlByTag(item.Tag);
				if (ctrl == null) {
					continue;
				}
				String stockCode = ctrl.getInnerText();
				if (stockCode != null) {
					stockCode = stockCode.trim();
				}
				if (!StringUtils.isEmpty(stockCode)) {
					if (StringUtils.isEmpty(contexts.company) || "999999".equals(contexts.company)) {
						contexts.company = stockCode;
					}
				}
			}
		}
	}

	private XbrlBuilderBase buildValidationBuilder(HtmlProcessContext ctx) {
		// Usage and any existing instance are read first, because the usage picks the save and
		// validate branch at the end. A null instance makes this method create one.
		XbrlUsage usage = ctx.getXbrlUsage();
		XbrlInstance instance = ctx.getInstance();
		IniReader templateIni = null;
		if (this.getTemplate() == null) {
			return null;
		}

		this.shouldProcess(ctx);

		// Taxonomy resolution order: a cache hit by office schema URL, then the context's official
		// set (which replaces a cache hit), then a fresh load. The loaded set is stored in the
		// cache, or on the context when no cache exists.
		if (this.getTaxonomySet() == null) {
			String schemaUrl = this.getOfficeSchema();
			if (!StringUtils.isEmpty(schemaUrl)) {
				CacheManager cache = ctx.getCacheManager();
				if (cache != null) {
					TaxonomySet cacheSet = ctx.getCacheManager().getTaxonomySet(schemaUrl);
					if (cacheSet != null) {
						this.setTaxonomySet(cacheSet);
					}
				}
				if (ctx.getOfficalTaxonomySet() != null) {
					this.setTaxonomySet(ctx.getOfficalTaxonomySet());
				}

				if (this.getTaxonomySet() == null) {
					String key = schemaUrl;
					// Interning makes equal schema URLs the same object. Concurrent loads of one
					// schema therefore wait for each other, while different schemas do not block.
					key = key.intern();
					synchronized (key) {
						XbrlLoader loader = new XbrlLoader();
						loader.getHandlerContext().getXmlResolver()
								.setCacheBase(SystemConfig.getInstance().getString("XBRL_CACHE_HOME"));
						loader.getHandlerContext().getOptions().setTraceLoading(false);
						loader.load(key);
						TaxonomySet dts = loader.getActiveDTS();
						this.setTaxonomySet(dts);
						if (cache != null) {
							cache.cacheTaxonomySet(key, dts);
						} else {
							ctx.setOfficalTaxonomySet(dts);
						}
					}
				}
			}
		}

		if (this.getTaxonomySet() == null && ctx.getOfficalTaxonomySet() != null) {
			this.setTaxonomySet(ctx.getOfficalTaxonomySet());
		}

		// With no taxonomy from any source, the stop message is set and null is returned. Callers
		// then skip storage and instance updates.
		if (this.getTaxonomySet() == null) {
			ctx.getValidateResult().setStopMessage("请先加载分类标准，然后提取XBRL实例文档！");
			return null;
		}
		this.mapping.setTaxonomySet(this.getTaxonomySet());

		XmtContexts contexts = this.template.getInstance().getContexts();
		// Callers set the context's report to this object beforehand. These calls therefore update
		// this report's own fields.
		ctx.getReport().setTaxonomySet(this.getTaxonomySet());
		ctx.getReport().setTemplatePath(ctx.getTemplatePath());

		XbrlInstanceBuilder builder = new XbrlInstanceBuilder(ctx.getReport(), instance);
		String rootDir = "http://zip.local/instance";
		String tempDir = null;

		String templatePath = this.getTemplatePath();
		templateIni = null;
		// A template ini on the context takes precedence over the file under the template path. A
		// read failure is printed, and the build goes on without ini settings.
		if (ctx.getTemplateIni() != null) {
			templateIni = ctx.getTemplateIni();
		} else if (FileUtils.getFile(templatePath + "template.ini").exists()) {
			try {
				templateIni = new IniReader(templatePath + "template.ini", "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.fillCompanyFromBidi();

		// 生成实例文件名。
		StringBuilder fn = new StringBuilder();
		// Default name: "CN_" + identifier, ".SS" for one fixed scheme, then "_" + report type +
		// "_" + end date + ".xml". The report type comes from the setting, or the template when
		// empty. Example: identifier 123456, another scheme, type ANN, end date 2023-12-31 give
		// CN_123456_ANN_2023-12-31.xml.
		fn.append("CN_");
		fn.append(this.reportSetting.getDefaultIdentifier());
		if (StringUtils.equals(this.reportSetting.getDefaultScheme(), "http://www.sse.com.cn")) {
			fn.append(".SS");
		}

		String reportType = this.reportSetting.getReportType();
		if (StringUtils.isEmpty(reportType)) {
			reportType = this.template.getReportType();
		}
		fn.append("_").append(reportType);
		fn.append("_").append(this.reportSetting.getReportEndDate());
		if ((this.saveEnabled == true && this.strictCalc == true) || this.saveEnabled == false) {
		}
		fn.append(".xml");

		String xbrlFileName = fn.toString();
		// A non-empty xbrl_file_naming entry replaces the default name, after placeholder
		// substitution.
		if (templateIni != null) {
			if (!StringUtils.isEmpty(templateIni.getValue("xbrl", "xbrl_file_naming"))) {
				xbrlFileName = this.replaceFileNamePlaceholders(templateIni.getValue("xbrl", "xbrl_file_naming"), ctx);
			}
		}

		builder.enabled = strictCalc;
		builder.internalFlag = saveEnabled;
		builder.expandFactsEnabled=ctx.isSmartProcessCurrency();
		builder.keepEmptyFacts=ctx.isOutputEmptyTuple();
		builder.setDefaultIdentifier(this.reportSetting.getDefaultIdentifier());
		builder.setDefaultScheme(this.reportSetting.getDefaultScheme());
		builder.setPeriodStartDate(this.reportSetting.getReportStartDate());
		builder.setPeriodEndDate(this.reportSetting.getReportEndDate());
		builder.setDefaultCurrencyCode(this.defaultCurrency);
		builder.mapping = this.mapping;
		builder._template = this.template;
		builder.validateResult = ctx.getValidateResult();
		// blackValidRules may list several rule names separated by "|". A single name is added as
		// it is.
		if (templateIni != null) {
			String rulesName = templateIni.getValue("xbrl", "blackValidRules");
			if (!StringUtils.isEmpty(rulesName)) {
				if (rulesName.contains("|")) {
					String[] listRuList = StringUtils.split(rulesName, "|");
					builder.blackValidList.addAll(Arrays.asList(listRuList));
				} else {
					builder.blackValidList.add(rulesName);
				}
			}

			// 加入context命名
			String namingStr = templateIni.getValue("xbrl", "context_id_naming");
			if (StringUtils.isNotEmpty(namingStr)) {
				ContextNaming naming = ContextNaming.parse(namingStr);
				builder.setContextNaming(naming);
				this.reportSetting.setContextNaming(naming);
			}
		}
		builder.setXdbService(ctx.getXdbService());
		builder.setXdbParams(ctx.getXdbParams());
		builder.setUnitsPlugin(ctx.getUnitsPlugin());
		ctx.setXbrlBuilder(builder);

		String reportType2 = this.template.getReportType();
		String industry = this.template.getIndustry();

		// The company written here is the setting's default identifier. It replaces any value
		// fillCompanyFromBidi placed earlier in this method.
		this.template.getInstance().getContexts().reportStartDate = this.reportSetting.getReportStartDate();
		this.template.getInstance().getContexts().reportEndDate = this.reportSetting.getReportEndDate();
		this.template.getInstance().getContexts().company = this.reportSetting.getDefaultIdentifier();

		dateCache = new XmtDateCache();
		dateCache.setReportEndDate(this.reportSetting.getReportEndDate());
		dateCache.setReportStartDate(this.reportSetting.getReportStartDate());
		dateCache.setCompany(this.reportSetting.getDefaultIdentifier());

		dateCache.setXdbParams(ctx.getXdbParams());
		builder.dateCache = dateCache;
		XdbParams xdbParams = ctx.getXdbParams();
		Set<String> ketSet = xdbParams.keySet();
		// Every String-valued xdb parameter is registered as a named date in the cache. Values of
		// other types are skipped. This has to finish before calculateDates runs.
		for (String key : ketSet) {
			if (!(xdbParams.get(key) instanceof String)) {

			} else {
				builder.dateCache.setDate(key, (String) xdbParams.get(key));
			}
		}
		// 将日期相关计算初始完毕
		this.template.calculateDates(dateCache);

		// Only when no instance exists is one created by an ExtendBuilder at the root folder plus
		// file name, with the office schema and collected rules. The result is stored on the
		// context even if creation failed.
		if (instance == null) {
			String url = rootDir + "/" + xbrlFileName;
			ExtendBuilder b = null;
			try {
				String[] myRules = getReportSetting().getGlobalRules();

				try {
					if (ctx != null && ctx.getServerContext() != null) {
						String[] files = ctx.getServerContext().getRepository().getGlobalRules(reportType2,
								contexts.reportEndDate, industry);
						if (files != null && files.length > 0) {
							if (myRules == null) {
								myRules = new String[0];
							}
							for (String file : files) {
								if (!ArrayUtils.contains(myRules, file)) {
									myRules = (String[]) ArrayUtil.append(myRules, file, String.class);
								}
							}
						}
					}
				} catch (Throwable t) {
					logger.error("Repository.getGlobalRules", t);
				}

				b = new ExtendBuilder(this.getTaxonomySet(), builder, new String[] { this.getOfficeSchema() }, url,
						myRules);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			builder.setExtendBuilder(b);
			if (b != null) {
				instance = b.getInstance();
			}

			ctx.setInstance(instance);
		}
		XbrlInstance doc = instance;

		// 添加模板配置的命名空间及注释
		this.applyTemplateNamespaces(instance, ctx);

		// 添加Context中定义的命名空间。
		boolean hasDimension = this.template.isDimensional();
		HashSet<String> invalidNS = new HashSet<String>();
		// Explicit dimensions only mark the template as dimensional. For other context items, the
		// prefixes of the owner element's children are declared once per namespace URI, with the
		// first prefix winning. Children without a prefix are skipped.
		for (XmtOcc info : this.template.getInstance().getContexts().getOccs()) {
			if (info.getOccType() == OccType.ExplictDimension) {
				hasDimension = true;
				continue;
			} else if (info.getOccType() == OccType.TypedDimension) {
				hasDimension = true;
				if (info.getOwnerElement() == null) {
					continue;
				}
				for (XdmElement elem : info.getOwnerElement().elements()) {
					if (StringUtils.isEmpty(elem.getPrefix()) || invalidNS.contains(elem.getNamespaceURI())) {
						continue;
					}
					invalidNS.add(elem.getNamespaceURI());
					doc.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
				}
			} else {
				if (info.getOwnerElement() == null) {
					continue;
				}
				for (XdmElement elem : info.getOwnerElement().elements()) {
					if (StringUtils.isEmpty(elem.getPrefix()) || invalidNS.contains(elem.getNamespaceURI())) {
						continue;
					}
					invalidNS.add(elem.getNamespaceURI());
					doc.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
				}
			}
		}

		// When nothing dimensional was seen, a non-XDT file in the xbrldi namespace marks the
		// template dimensional. The flag stays set on the template for later builds.
		if (!hasDimension) {
			for (XmtDts dts : this.template.getInstance().getAllDts()) {
				for (XmtFile file : dts.getNonXdtFiles()) {
					if (StringUtils.equals(file.namespaceURI, "http://xbrl.org/2006/xbrldi")) {
						hasDimension = true;
						this.template.setDimensional(true);
						break;
					}
				}
				if (hasDimension) {
					break;
				}
			}
		}
		// dimension
		if (hasDimension) {
			doc.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
		}

		// The output path and section filter must be set before the pages are built into the
		// instance.
		builder.setOutputPath(rootDir, xbrlFileName);
		builder.initSectionFilter();

		String dir = null;
		HtmlPage p;
		int count = this.getPages().size();
		// Each page receives this report's mapping, template and taxonomy before building. The
		// flags mark the first and last page: three pages give (true,false), (false,false),
		// (false,true), and a single page gives (true,true).
		for (int i = 0; i < count; i++) {
			p = this.getPages().get(i);
			dir = p.getDataPath();

			// 设置Mapping
			p.setMapping(this.getMapping());
			p.setTemplate(this.getTemplate());
			p.setTaxonomySet(this.getTaxonomySet());
			ctx.getValidateResult().setReport(this);

			prepareHtmlPage(p, ctx);

			builder.buildInstance(p, ctx, i == 0, i == (count - 1));
		}

		// The root folder is a constant, so this block always runs. dir holds the last page's data
		// path, and every caller reaches here with at least one page. Its jpg and png files are
		// copied into storage under the root folder.
		if (rootDir != null) {
			File temp = new File(dir);
			if (temp.exists() && temp.isDirectory()) {
				for (File file : temp.listFiles()) {
					String name = file.getName();
					if (StringUtils.endsWithIgnoreCase(name, ".jpg") || StringUtils.endsWithIgnoreCase(name, ".png")) {
						name = StorageGate.makePath(rootDir, name);
						name = StringUtils.replace(name, "\\", "/");
						try {
							builder.getStorage().putEntry(name, IOHelper.toBytes(IOHelper.toInputStream(file)));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			XbrlUsage phaseUsage = XbrlUsage.Validate2Phase;

			// Validate and ExportValidate validate after the first save; Export and the other
			// usages only save. Fact attributes are then stripped unless control info is kept or
			// the usage is Validate2Phase, and the entries are saved again with false.
			if (builder.saveEntries(rootDir, xbrlFileName, true)) {
				try {
					if (usage == XbrlUsage.Export) {
						logger.debug("XbrlUsage is Export");
					} else if (usage == XbrlUsage.Validate) {
						builder.validateResult = ctx.getValidateResult();
						builder.validate(ctx);
					} else if (usage == XbrlUsage.ExportValidate) {
						builder.validateResult = ctx.getValidateResult();
						builder.validate(ctx);
					} else {
						// 只导出。
					}
				} finally {
					// 清理临时数据。
					if (ctx.isSaveControlInfo() || usage == XbrlUsage.Validate2Phase) {
						// 保持在XBRL实例文档的Fact中，以便后续创建报告时，获取。
					} else {
						builder.removeFactAttributes();
					}
					builder.saveEntries(rootDir, xbrlFileName, false);
				}
			}
		}

		return builder;
	}

	/**
	 * Validates an existing instance: the taxonomy comes from the context's official set or the
	 * instance's own DTS. No pages, template ini, blacklist or context naming are used. An
	 * extender is attached from the collected rules, and validate2 runs immediately.
	 */
	private XbrlBuilderBase buildDirectBuilder(HtmlProcessContext ctx) {
		ctx.getXbrlUsage();
		XbrlInstance instance = ctx.getInstance();
		if (this.getTaxonomySet() == null && ctx.getOfficalTaxonomySet() != null) {
			this.setTaxonomySet(ctx.getOfficalTaxonomySet());
		}
		if (this.taxonomySet == null) {
			this.taxonomySet = instance.getOwnerDTS();
		}
		this.mapping.setTaxonomySet(this.getTaxonomySet());

		this.template.getInstance().getContexts();
		ctx.getReport().setTaxonomySet(this.getTaxonomySet());
		XbrlInstanceBuilder builder = new XbrlInstanceBuilder(ctx.getReport(), instance);
		String rootDir = "http://zip.local/instance";
		String tempDir = null;

		this.fillCompanyFromBidi();

		// 生成实例文件名。
		StringBuilder fn = new StringBuilder();
		fn.append("CN_");
		fn.append(this.reportSetting.getDefaultIdentifier());
		if (StringUtils.equals(this.reportSetting.getDefaultScheme(), "http://www.sse.com.cn")) {
			fn.append(".SS");
		}
		// Unlike buildValidationBuilder, the name always uses the template's report type, and the
		// template ini naming is not applied.
		fn.append("_").append(this.template.getReportType());
		fn.append("_").append(this.reportSetting.getReportEndDate());
		if ((this.saveEnabled == true && this.strictCalc == true) || this.saveEnabled == false) {
		}
		fn.append(".xml");

		String xbrlFileName = fn.toString();

		builder.enabled = strictCalc;
		builder.internalFlag = saveEnabled;
		builder.setDefaultIdentifier(this.reportSetting.getDefaultIdentifier());
		builder.setDefaultScheme(this.reportSetting.getDefaultScheme());
		builder.setPeriodStartDate(this.reportSetting.getReportStartDate());
		builder.setPeriodEndDate(this.reportSetting.getReportEndDate());
		builder.setDefaultCurrencyCode(this.defaultCurrency);
		builder.mapping = this.mapping;
		builder._template = this.template;
		builder.validateResult = ctx.getValidateResult();
		builder.setXdbService(ctx.getXdbService());
		builder.setXdbParams(ctx.getXdbParams());
		builder.setUnitsPlugin(ctx.getUnitsPlugin());
		ctx.setXbrlBuilder(builder);

		this.template.getInstance().getContexts().reportStartDate = this.reportSetting.getReportStartDate();
		this.template.getInstance().getContexts().reportEndDate = this.reportSetting.getReportEndDate();
		this.template.getInstance().getContexts().company = this.reportSetting.getDefaultIdentifier();

		dateCache = new XmtDateCache();
		dateCache.setReportEndDate(this.reportSetting.getReportEndDate());
		dateCache.setReportStartDate(this.reportSetting.getReportStartDate());
		dateCache.setCompany(this.reportSetting.getDefaultIdentifier());
		builder.dateCache = dateCache;
		// 将日期相关计算初始完毕
		this.template.calculateDates(dateCache);

		try {
			String[] myRules = getReportSetting().getGlobalRules();

			try {
				if (ctx != null && ctx.getServerContext() != null) {
					String[] files = ctx.getServerContext().getRepository().getGlobalRules(
							this.template.getReportType(), this.reportSetting.getReportEndDate(),
							this.template.getIndustry());
					if (files != null && files.length > 0) {
						if (myRules == null) {
							myRules = new String[0];
						}
						for (String file : files) {
							if (!ArrayUtils.contains(myRules, file)) {
								myRules = (String[]) ArrayUtil.append(myRules, file, String.class);
							}
						}
					}
				}
			} catch (Throwable t) {
				logger.error("Repository.getGlobalRules", t);
			}

			// Rule collection mirrors buildValidationBuilder, but the extender wraps the given
			// instance instead of creating one. IO and URI errors are printed, and the builder
			// then has no extender.
			builder.setExtendBuilder(ExtendBuilder.createExtender(instance, this.getTaxonomySet(), builder, myRules));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		builder.setOutputPath(rootDir, xbrlFileName);
		builder.initSectionFilter();
		builder.validateResult = ctx.getValidateResult();
		builder.validate2(ctx);
		return builder;
	}

	private void applyTemplateNamespaces(XbrlInstance doc, HtmlProcessContext ctx) {
		// Every key in the ini namespace section becomes an xmlns declaration on the instance
		// root, overwriting an existing declaration with the same prefix.
		if (ctx.getTemplateIni() != null) {
			IniReader ini = ctx.getTemplateIni();
			for (String key : ini.getKeys("namespace")) {
				doc.setAttribute("xmlns:" + key, ini.getValue("namespace", key));
			}
		}

		String create = ctx.getCreateComment();
		String build = ctx.getBuildComment();
		// With neither comment text set, the document's comments are left as they are.
		if (StringUtils.isEmpty(create) && StringUtils.isEmpty(build)) {
			return;
		}

		XdmComment createNode = null;
		XdmComment buildNode = null;
		XbrlDocument rootNode;

		rootNode = doc.getOwnerDocument();
		XdmNode node = rootNode.firstChild();
		// Only top-level document nodes are scanned. The last comment starting with each prefix is
		// the one updated; if none exists, a new comment is appended after the existing children.
		while (node != null) {
			if (node.getNodeType() == XdmNodeType.Comment && node instanceof XdmComment) {
				XdmComment c = (XdmComment) node;
				String text = c.getInnerText();
				if (text != null && text.startsWith("Create time")) {
					createNode = c;
				} else if (text != null && text.startsWith("Build time")) {
					buildNode = c;
				}
			}
			node = node.getNextSibling();
		}

		if (!StringUtils.isEmpty(create)) {
			if (createNode == null) {
				rootNode.appendChild(rootNode.createComment(create));
			} else {
				createNode.setInnerText(create);
			}
		}
		if (!StringUtils.isEmpty(build)) {
			if (buildNode == null) {
				rootNode.appendChild(rootNode.createComment(build));
			} else {
				buildNode.setInnerText(build);
			}
		}
	}

	/**
	 * Passed to every builder as the default currency code.
	 */
	String defaultCurrency = "CNY";
	/**
	 * Copied into builder.enabled by both build methods.
	 */
	boolean strictCalc = true;
	/**
	 * Copied into builder.internalFlag by both build methods.
	 */
	boolean saveEnabled = true;
	/**
	 * Handed to each WordBuilder so the documents it renders can include these files.
	 */
	private AttachedFileList attachedFiles;

	private void prepareHtmlPage(HtmlPage p, HtmlProcessContext ctx) {
	}

	/**
	 * 创建空实例时调用。
	 */
	public XbrlInstance createEmptyInstance() {
		if (this.getTemplate() == null) {
			return null;
		}

		if (this.getTaxonomySet() == null) {
			String schemaUrl = this.getOfficeSchema();
			if (!StringUtils.isEmpty(schemaUrl)) {
				if (this.getTaxonomySet() == null) {
					String key = schemaUrl;
					key = key.intern();
					// The load is locked per interned schema URL, as in buildValidationBuilder,
					// but the result is neither cached nor stored on any context.
					synchronized (key) {
						XbrlLoader loader = new XbrlLoader();
						loader.getHandlerContext().getOptions().setTraceLoading(false);
						loader.load(key);
						this.setTaxonomySet(loader.getActiveDTS());
					}
				}
			}
		}

		if (this.getTaxonomySet() == null) {
			return null;
		}
		this.mapping.setTaxonomySet(this.getTaxonomySet());

		XmtContexts contexts = this.template.getInstance().getContexts();
		String rootDir = "http://zip.local/instance";
		String tempDir = null;

		this.fillCompanyFromBidi();

		// 生成实例文件名。
		StringBuilder fn = new StringBuilder();
		fn.append("CN_");
		fn.append(this.reportSetting.getDefaultIdentifier());
		if (StringUtils.equals(this.reportSetting.getDefaultScheme(), "http://www.sse.com.cn")) {
			fn.append(".SS");
		}
		fn.append("_").append(this.template.getReportType());
		fn.append("_").append(this.reportSetting.getReportEndDate());
		fn.append(".xml");

		String xbrlFileName = fn.toString();

		String reportType = this.template.getReportType();
		String industry = this.template.getIndustry();

		this.template.getInstance().getContexts().reportStartDate = this.reportSetting.getReportStartDate();
		this.template.getInstance().getContexts().reportEndDate = this.reportSetting.getReportEndDate();
		this.template.getInstance().getContexts().company = this.reportSetting.getDefaultIdentifier();

		dateCache = new XmtDateCache();
		dateCache.setCompany(this.reportSetting.getDefaultIdentifier());
		dateCache.setReportEndDate(this.reportSetting.getReportEndDate());
		dateCache.setReportStartDate(this.reportSetting.getReportStartDate());
		// 将日期相关计算初始完毕
		this.template.calculateDates(dateCache);

		// The document URI here is the bare file name, not a path under the storage root used by
		// the build paths.
		XbrlDocument document = new XbrlDocument(xbrlFileName, new NameTable());
		document.setSchemas(this.getTaxonomySet());
		XbrlInstance doc = document.createXbrlInstance();
		document.appendChild(doc);
		doc.setOwnerDTS(this.getTaxonomySet());
		doc.setAttribute("xmlns:gbc", "http://www.obsavex.net");

		XmtDts dts = this.getTemplate().getInstance().getActiveDts();
		if (dts != null) {
			// Files of the active DTS with both a prefix and a namespace get an xmlns declaration.
			// Those with an official file also append a namespace-location pair to schemaLocation:
			// "ns1 a.xsd" becomes "ns1 a.xsd ns2 b.xsd".
			for (XmtFile file : dts.getNonXdtFiles()) {
				if (!StringUtils.isEmpty(file.prefix) && !StringUtils.isEmpty(file.namespaceURI)) {
					doc.setAttribute("xmlns:" + file.prefix, file.namespaceURI);
					if (!StringUtils.isEmpty(file.officialFile)) {
						String schemaLocation = doc.getAttributeValue(QNameConstants.schemaLocation);
						if (StringUtils.isEmpty(schemaLocation)) {
							doc.setAttribute(QNameConstants.schemaLocation,
									file.namespaceURI + " " + file.officialFile);
						} else {
							doc.setAttribute(QNameConstants.schemaLocation, schemaLocation + " " + file.namespaceURI
									+ " " + file.officialFile);
						}
					}
				}
			}
		}
		// The schemaRef points to the taxonomy set's entry file and is appended after the
		// namespace declarations.
		doc.appendChild(doc.createSchemaRef(this.getTaxonomySet().getEntryFile()));

		// 添加Context中定义的命名空间。
		boolean hasDimension = this.template.isDimensional();
		HashSet<String> invalidNS = new HashSet<String>();
		for (XmtOcc info : this.template.getInstance().getContexts().getOccs()) {
			if (info.getOccType() == OccType.ExplictDimension) {
				hasDimension = true;
				continue;
			} else if (info.getOccType() == OccType.TypedDimension) {
				hasDimension = true;
				if (info.getOwnerElement() == null) {
					continue;
				}
				for (XdmElement elem : info.getOwnerElement().elements()) {
					if (StringUtils.isEmpty(elem.getPrefix()) || invalidNS.contains(elem.getNamespaceURI())) {
						continue;
					}
					invalidNS.add(elem.getNamespaceURI());
					doc.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
				}
			} else {
				for (XdmElement elem : info.getOwnerElement().elements()) {
					if (StringUtils.isEmpty(elem.getPrefix()) || invalidNS.contains(elem.getNamespaceURI())) {
						continue;
					}
					invalidNS.add(elem.getNamespaceURI());
					doc.setAttribute("xmlns:" + elem.getPrefix(), elem.getNamespaceURI());
				}
			}
		}

		if (!hasDimension) {
			for (XmtDts d : this.template.getInstance().getAllDts()) {
				for (XmtFile file : d.getNonXdtFiles()) {
					if (StringUtils.equals(file.namespaceURI, "http://xbrl.org/2006/xbrldi")) {
						hasDimension = true;
						this.template.setDimensional(true);
						break;
					}
				}
				if (hasDimension) {
					break;
				}
			}
		}

		// dimension
		if (hasDimension) {
			doc.setAttribute("xmlns:xbrldi", "http://xbrl.org/2006/xbrldi");
		}
		return doc;
	}

	public AttachedFileList getAttachedFiles() {
		return this.attachedFiles;
	}

	public void setAttachedFiles(AttachedFileList value) {
		this.attachedFiles = value;
	}


	private BuildOptions buildOptions;

	/**
	 * 获取构建选项设置。
	 *
	 * @return
	 */
	public BuildOptions getBuildOptions(HtmlProcessContext ctx) {
		// Built once from every known option found in SystemConfig and then cached.
		if (buildOptions == null) {
			BuildOptions options = new BuildOptions();

			SystemConfig sc = SystemConfig.getInstance();
			for (String name : BuildOptions.getOptions()) {
				String v = sc.getString(name);
				if (v != null) {
					options.setOption(name, v);
				}
			}
			this.buildOptions = options;
		}

		// 支持模板设置。
		if (ctx != null) {
			IniReader reader = ctx.getTemplateIni();
			if (reader != null) {
				for (String name : reader.getKeys("common")) {
					String v = reader.getValue("common", name);
					if (v != null) {
						buildOptions.setOption(name, v);
					}
				}
			}
		}

		return buildOptions;
	}
	public ReportSetting getAuditreportSetting() {
		// When unset, a new empty setting is returned but not stored, so changes made to it are
		// not kept.
		return this.auditReportSetting == null ? new ReportSetting() : this.auditReportSetting;
	}

	public void setAuditreportSetting(ReportSetting auditreportSetting) {
		this.auditReportSetting = auditreportSetting;
	}


	private Boolean degradeValidation;

	public Boolean getDegradeValidation() {
		// An unset value reads as false.
		return (degradeValidation==null?false:degradeValidation);
	}

	public void setDegradeValidation(Boolean degradeValidation) {
		this.degradeValidation = degradeValidation;
	}
}
