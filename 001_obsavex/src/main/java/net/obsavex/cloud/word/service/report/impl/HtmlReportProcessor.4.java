package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.TaxonomyMeta;
import net.obsavex.cloud.html.validation.WorkScenarioConfig;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.ReflectionHelper;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.report.TemplatePage;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.ReportDataBuilder;
import net.obsavex.cloud.word.service.report.ReportProcessContext;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlOptions;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.html.HtmlPages;
import org.xbrl.html.PageInfo;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;
import system.io.IOHelper;
import system.io.Path;
import system.qizx.xdm.XdmDocument;
import system.xml.XmlBoolean;

// Report processor for HTML reports: page loading, the taxonomy, mapping and template
// caches, and the XBRL and Excel export entry points.
@Transactional
public class HtmlReportProcessor implements RedisProcessor {
	static final Charset utf8Charset = Charset.forName("UTF-8");
	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);

	private int counter;
	private int lastIndex = -1;
	private boolean cacheEnabled;
	private ServerContext serverContext;
	private RedisTemplate<String, String> redisTemplate;
	private CrPageStatusServiceI pageStatusService;

	@Autowired
	private TemplateOutlineServiceI templateOutlineService;
	@Autowired
	private CrReportServiceI reportService;

	static final ActionType[] actionTypes;
	private static final TemplateConfig defaultTemplateConfig;

	private final Map<String, TaxonomySet> taxonomySetCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, DocumentMapping> documentMappingCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, PageMaps> pageMapsCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, XmtTemplate> xmtTemplateCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, TemplateConfig> templateConfigCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, ItemExpressionRegistry> processorCache = Collections.synchronizedMap(new LRUMap(3));
	private final Map<String, InputSource> inputSourceCache = Collections.synchronizedMap(new LRUMap(4));
	private final Map<String, List<ITemplatePage>> templatePagesCache = Collections.synchronizedMap(new LRUMap(20));
	private final Map<String, PageMaps> dynamicPageMapsCache = Collections.synchronizedMap(new LRUMap(20));
	private final Map<String, PageLinkedMaps> pageLinkedMapsCache = Collections.synchronizedMap(new LRUMap(10));
	private final Map<String, WordDocument> wordDocumentCache = Collections.synchronizedMap(new LRUMap(10));

	/**
	 * 加载网页数据（不含界面控制）
	 *
	 * @param crReport
	 *            报告定义
	 * @param report
	 *            接收加载的页面
	 */
	public void loadHtmlPages(HtmlProcessRequest request, CrReport crReport, HtmlReport report, CrTemplate template,
			XdbParams params) {
		if (request == null || crReport == null || report == null || template == null || params == null)
			return;
		String metaValue = request.getMetaValue("DB_TEMPLATE_ID");
		String reportId = request.getReportId();
		String path = getReportRootPath(crReport);
		String dataPath = getReportDataPath(crReport);
		// A report id with an underscore is a sub-report: its data comes from the "v" + suffix
		// folder, e.g. "R1_3" reads from dataPath + "v3", and it is never read from the database
		// (index stays != -1).
		int index = reportId.indexOf("_");
		if (index != -1)
			dataPath += "v" + reportId.substring(index + 1); // 子报告采用版本号对应的数据

		boolean usageCachePage = XmlBoolean.valueOf(request.getMetaValue("USAGE_CACHED_PAGE"));
		List<ITemplatePage> templatePages = findTemplatePages(template.getId());
		String targetPageIds = request.getMetaValue("TARGET_PAGE_IDS");
		if (StringUtils.isEmpty(targetPageIds))
			targetPageIds = request.getPageId();
		Set<String> targetPages = null;
		// TARGET_PAGE_IDS wins over the request page id; the list is split on ',' if any comma is
		// present, otherwise on '|', so the two separators cannot be mixed in one value.
		if (!StringUtils.isEmpty(targetPageIds)) {
			// 多页面处理
			char ch = '|';
			if (targetPageIds.contains(","))
				ch = ',';
			String[] tmpTargetPages = StringUtils.split(targetPageIds, ch);
			targetPages = new HashSet<String>();
			for (String tmpPageId : tmpTargetPages) {
				targetPages.add(tmpPageId);
			}
		}

		// Page controls come from Normal.page under the report root and are cached by full file
		// name, so changes need evictCaches to be seen.
		Map<String, Set<String>> pagesControls = loadTemplatePageControls(StorageGate.makePath(path, "Normal.page")); // 加载模板虚表控制配置
		HtmlPages pagesInfo = null;
		List<PageScenario> pageScenarios = params.getPageScenario(true);
		if (params.isDynamicOutline()) {
			// 需要动态处理目录
			path = Path.combine(path, "Normal.pageinfo");
			File file = new File(path);
			if (file.exists()) {
				pagesInfo = (HtmlPages) JSonHelper.readValue(IOHelper.readAllUtf8(path), HtmlPages.class);
			}
		}
		Set<String> vanishPageIdSet = new HashSet<String>();
		// Each page id is loaded at most once per call even if the template lists it several
		// times; the set is filled before loading, so a failing page is not retried later in the
		// loop.
		for (ITemplatePage templatePage : templatePages) {
			String pageId = templatePage.getPageId();
			if (StringUtils.isEmpty(pageId))
				continue;
			if (targetPages != null) { // 只加载目标网页数据
				if (!targetPages.contains(pageId))
					continue;
			}

			if (vanishPageIdSet.contains(pageId))
				continue; // 当前报告已加载过此虚表
			vanishPageIdSet.add(pageId);
			PageInfo pageInfo = (pagesInfo != null) ? (PageInfo) pagesInfo.get(pageId) : null;
			// A page is loaded per scenario only when the page info names both a scenario name and
			// value; each matching PageScenario adds its own HtmlPage keyed as pageId + "-" +
			// scenarioKey, and a page with no matching scenario adds nothing.
			if (pageInfo != null && pageScenarios != null && !StringUtils.isEmpty(pageInfo.getScenarioName())
					&& !StringUtils.isEmpty(pageInfo.getScenarioValue())) {
				// 按页面配置的情景分别加载
				for (PageScenario pageScenario : pageScenarios) {
					if (StringUtils.equals(pageScenario.getScenarioName(), pageInfo.getScenarioName())
							&& StringUtils.equals(pageScenario.getScenarioValue(), pageInfo.getScenarioValue())) {
						String scenarioKey = pageScenario.getScenarioKey();
						String cachePageId = pageId + "-" + scenarioKey;
						// A cached ValueDocument in the request attributes replaces both database
						// and file loading, but only when USAGE_CACHED_PAGE is true.
						if (usageCachePage && (request.getAttribute(cachePageId) instanceof ValueDocument)) {
							// 使用页面缓存
							HtmlPage page = new HtmlPage();
							ValueDocument document = (ValueDocument) request.getAttribute(cachePageId);
							page.setReportId(crReport.getId());
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping((Set<String>) pagesControls.get(pageId));
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							document.removeVanish();
							continue;
						}

						String filename = StorageGate.makePath(dataPath, cachePageId + ".json");
						// Database storage is used when a DB_TEMPLATE_ID meta value is given or
						// the report is stored in the database; with the meta value the user id is
						// passed along as USERID.
						if (index == -1 && (!StringUtils.isEmpty(metaValue) || reportService.isDbStorage(crReport))) {
							// 从数据库加载
							HtmlPage page = new HtmlPage();
							// Pages read from the database carry the request report id, while file
							// and cached pages carry the CrReport id.
							page.setReportId(reportId);
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping((Set<String>) pagesControls.get(pageId));
							Map metaValues = new HashMap();
							metaValues.put("USERID", request.getUserId());
							ValueDocument document;
							if (!StringUtils.isEmpty(metaValue))
								document = reportService.getDataFromDb(crReport, cachePageId, metaValue, metaValues);
							else
								document = reportService.getDataFromDb(crReport, cachePageId);
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							document.removeVanish();
						} else {
							HtmlPage page = new HtmlPage();
							page.setReportId(crReport.getId());
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping((Set<String>) pagesControls.get(pageId));
							ValueDocument document = ValueDocument.fromJsonFile(crReport.createPasswdToken(), filename);
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							document.removeVanish();
						}
					}
				}
			} else {
				if (usageCachePage && (request.getAttribute(pageId) instanceof ValueDocument)) {
					ValueDocument document = (ValueDocument) request.getAttribute(pageId);
					HtmlPage page = new HtmlPage();
					page.setReportId(crReport.getId());
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping((Set<String>) pagesControls.get(pageId));
					page.setDocument(document);
					report.getPages().add(page);
					document.removeVanish();
					continue;
				}

				String filename = StorageGate.makePath(dataPath, pageId + ".json");
				if (index == -1 && (!StringUtils.isEmpty(metaValue) || reportService.isDbStorage(crReport))) {
					HtmlPage page = new HtmlPage();
					page.setReportId(reportId);
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping((Set<String>) pagesControls.get(pageId));
					Map metaValues = new HashMap();
					metaValues.put("USERID", request.getUserId());
					ValueDocument document;
					if (!StringUtils.isEmpty(metaValue))
						document = reportService.getDataFromDb(crReport, pageId, metaValue, metaValues);
					else
						document = reportService.getDataFromDb(crReport, pageId);
					page.setDocument(document);
					report.getPages().add(page); // 逐页加载完毕统一加到Report实例中
					document.removeVanish();
				} else {
					// A missing data file is created as "{}" only when the page has controls
					// configured, so fromJsonFile below finds a file; write errors are ignored and
					// the load is still attempted.
					if (!new File(filename).exists()) {
						if (!(pagesControls.get(pageId) == null || pagesControls.get(pageId).size() <= 0)) {
							try {
								IOHelper.saveAsFile("{}".getBytes(), filename);
							} catch (IOException e) {
							}
						}
					}

					HtmlPage page = new HtmlPage();
					page.setReportId(crReport.getId());
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping((Set<String>) pagesControls.get(pageId));
					ValueDocument document = ValueDocument.fromJsonFile(crReport.createPasswdToken(), filename);
					page.setDocument(document);
					report.getPages().add(page); // 逐页加载完毕统一加到Report实例中
					document.removeVanish();
				}
			}
		}
	}

	public HtmlProcessResponse doExportReportData(HtmlProcessRequest request) {
		// These flags make doExportXbrl keep the XBRL instance and process context in the response
		// so the data builder below can use them.
		request.addMetaValue("API_CALL", "true"); // 内部调用
		request.addMetaValue("KEEP_XBRL_INSTANCE", "true"); // 保留XBRL，用于验证数据
		request.addMetaValue("KEEY_REPORT_PROCESS_CONTEXT", "true"); // 保留ReportProcessContext
		request.addMetaValue("IS_ONLY_EXPORT_XBRL", "false");

		HtmlProcessResponse processResponse = doExportXbrl(request);
		XbrlInstance instance = (XbrlInstance) processResponse.getAttribute("XBRL");
		ReportProcessContext reportProcessContext = (ReportProcessContext) processResponse
				.getAttribute("REPORT_PROCESS_CONTEXT");
		// When the export returned no context, a fresh one is built from the stored report so the
		// builder still gets a report.
		if (reportProcessContext == null) {
			reportProcessContext = new ReportContext();
			CrReport crReport = reportService.getById(request.getReportId());
			reportProcessContext.setReport(crReport);
		}
		if (instance != null)
			reportProcessContext.setXbrlInstance(instance);
		reportProcessContext.setContext(serverContext);
		CrReport crReport = reportProcessContext.getReport();
		if (crReport != null) {
			ReportDataBuilder builder = reportService.getDataBuilder(crReport.getReportType(),
					crReport.getRegulator());
			if (builder != null) {
				// The file from the XBRL export is deleted before building; it is replaced only
				// when the builder reports RESULT_CODE "200" with a DOWNLOAD_FILE, otherwise the
				// response keeps the old file entry.
				HtmlProcessResponse.FileDownload downloadedFile = processResponse.getFile();
				if (downloadedFile != null)
					downloadedFile.deleteFile(crReport);
				Map<String, Object> xResult = builder.build(reportProcessContext);
				downloadedFile = (HtmlProcessResponse.FileDownload) xResult.get("DOWNLOAD_FILE");
				if ("200".equals(xResult.get("RESULT_CODE"))) {
					if (downloadedFile != null)
						processResponse.setFile(downloadedFile);
				}
			}
		}
		// The result is stored per user under the request handle; the expiry applies to the whole
		// user hash, so each new result extends it for all handles to 5 minutes.
		String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
		redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(processResponse));
		redisTemplate.expire(key, 5, TimeUnit.MINUTES); // 保留最近5分钟消息
		return processResponse;
	}

	/**
	 * 加载分类标准 Load XBRL taxonomy
	 *
	 * @param entry
	 *            分类标准入口URL
	 */
	public TaxonomySet loadTaxonomy(String entry) {
		return loadTaxonomy(entry, null);
	}

	public TaxonomySet loadTaxonomy(String entry, IniReader reader) {
		// A failed load is logged and not cached, so null is returned and the next call retries
		// the load.
		TaxonomySet taxonomySet = taxonomySetCache.get(entry);
		if (taxonomySet == null) {
			try {
				XbrlLoader xbrlLoader = new XbrlLoader();

				xbrlLoader.getHandlerContext().getXmlResolver()
						.setCacheBase(SystemConfig.getInstance().getString("XBRL_CACHE_HOME"));
				boolean autoEnhanceDTS = SystemConfig.isAutoEnhanceDTS();
				xbrlLoader.getHandlerContext().getOptions().setAutoEnhanceDTS(autoEnhanceDTS);

				xbrlLoader.load(entry); // 加载分类标准，并建立DTS
				taxonomySet = xbrlLoader.getActiveDTS(); // 获取当前DTS
				// The set is cached before its meta property is set; other threads can see it
				// slightly before __META is present.
				taxonomySetCache.put(entry, taxonomySet);
				TaxonomyMeta meta = new TaxonomyMeta(entry, null);
				meta.setTaxonomySet(taxonomySet);
				taxonomySet.setProperty("__META", meta); // 缓存分类标准相关信息
			} catch (Throwable e) {
				System.err.println("DTS: " + entry);
				e.printStackTrace();
			}
		}

		// 按配置启用简略日期解析
		if (reader != null && taxonomySet != null
				&& XmlBoolean.valueOf(reader.getValue("common", "parseTerseDate"))) {
			XbrlOptions options = taxonomySet.getHandlerContext().getOptions();
			if (options != null)
				ReflectionHelper.setObject(options, "setParseTerseDate", true);
		}
		return taxonomySet;
	}

	/**
	 * Eviction matches by key prefix, so a directory path removes every cached entry under it;
	 * keys are copied first because the maps change while looping.
	 */
	private void evictTaxonomies(String fullPath) {
		List<String> keys = new ArrayList<String>(taxonomySetCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				taxonomySetCache.remove(key);
	}

	private void evictCaches(String fullPath) {
		List<String> keys = new ArrayList<String>(documentMappingCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				documentMappingCache.remove(key);

		keys = new ArrayList<String>(pageMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				pageMapsCache.remove(key);

		keys = new ArrayList<String>(xmtTemplateCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				xmtTemplateCache.remove(key);

		keys = new ArrayList<String>(processorCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				processorCache.remove(key);

		keys = new ArrayList<String>(templateConfigCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				templateConfigCache.remove(key);

		keys = new ArrayList<String>(templatePagesCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				templatePagesCache.remove(key);

		keys = new ArrayList<String>(dynamicPageMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				dynamicPageMapsCache.remove(key);

		keys = new ArrayList<String>(pageLinkedMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				pageLinkedMapsCache.remove(key);

		keys = new ArrayList<String>(wordDocumentCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				wordDocumentCache.remove(key);
	}

	private void evictInputSources(String fullPath) {
		List<String> keys = new ArrayList<String>(inputSourceCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				inputSourceCache.remove(key);
	}

	/**
	 * Backslashes become '/' only on Unix-like systems; on Windows the name is kept as is, and the
	 * same file written two ways yields two cache keys.
	 */
	private String normalizePath(String filename) {
		if (File.separatorChar == '/')
			filename = StringUtils.replace(filename, "\\", File.separator);
		return filename;
	}

	/**
	 * 加载模板映射配置（缓存）
	 */
	public DocumentMapping loadMapping(String mapFile) throws Exception {
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		DocumentMapping mapping = documentMappingCache.get(mapFile);
		if (mapping == null) {
			XdmDocument xdmDoc = new XdmDocument();
			mapping = new DocumentMapping();
			try {
				xdmDoc.load(mapFile);
				mapping.load(xdmDoc);
				// The mapping is cached before scenario.xml is read, so a failure there leaves a
				// mapping without a scenario in the cache.
				documentMappingCache.put(mapFile, mapping);
				String path = Path.combine(new File(mapFile).getParent(), "scenario.xml"); // 工作情景配置文件（固定）
				if (new File(path).exists()) {
					WorkScenarioConfig scenarioConfig = new WorkScenarioConfig();
					scenarioConfig.load(path);
					mapping.setProperty("scenario", scenarioConfig);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return mapping;
	}

	/**
	 * 加载网页配置（缓存）
	 */
	public PageMaps loadPageMaps(String mapFile) throws Exception {
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		PageMaps pageMaps = pageMapsCache.get(mapFile);
		if (pageMaps == null) {
			try {
				pageMaps = (PageMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(mapFile), PageMaps.class));
				pageMapsCache.put(mapFile, pageMaps);
			} catch (Exception e) {
				throw e;
			}
		}
		return pageMaps;
	}

	/**
	 * 加载模板（缓存）
	 */
	public XmtTemplate loadTemplate(String mapFile) throws Exception {
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		XmtTemplate xmtTemplate = xmtTemplateCache.get(mapFile);
		if (xmtTemplate == null) {
			try {
				xmtTemplate = XmtTemplate.fromFile(mapFile);
				xmtTemplateCache.put(mapFile, xmtTemplate);
			} catch (Exception e) {
				throw e;
			}
		}
		return xmtTemplate;
	}

	/**
	 * 查找模板中的页面定义集合（缓存） templateId:模板主键
	 * 
	 * @return 列表 <Page>
	 */
	List<ITemplatePage> findTemplatePages(String templateId) {
		// An empty result is cached too, so a template with no outline is not queried again until
		// evicted.
		List templatePages = templatePagesCache.get(templateId);
		if (templatePages != null)
			return templatePages;

		templatePages = templateOutlineService.findByTemplateId(templateId);
		List<ITemplatePage> pages;
		if (templatePages != null && templatePages.size() > 0) {
			pages = new ArrayList<ITemplatePage>(templatePages.size());
			for (Object templatePageObj : templatePages) {
				pages.add(new TemplatePage((CrTemplateOutline) templatePageObj));
			}
		} else
			pages = new ArrayList<ITemplatePage>(0);
		templatePagesCache.put(templateId, pages);

		return pages;
	}

	/**
	 * 加载模板虚表控制配置（缓存）
	 */
	public PageMaps loadTemplatePageControls(String fullFilename) {
		PageMaps pageMaps = dynamicPageMapsCache.get(fullFilename);
		if (pageMaps != null)
			return pageMaps;

		// A missing control file yields an empty PageMaps, which is cached as well.
		if (new File(fullFilename).exists()) {
			pageMaps = (PageMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(fullFilename), PageMaps.class));
		} else {
			pageMaps = new PageMaps();
		}
		dynamicPageMapsCache.put(fullFilename, pageMaps);

		return pageMaps;
	}

	/**
	 * 加载模板页面关联配置（缓存）
	 */
	public PageLinkedMaps loadTemplatePageLinkedControls(String fullFilename) {
		PageLinkedMaps pageMaps = pageLinkedMapsCache.get(fullFilename);
		if (pageMaps != null)
			return pageMaps;

		if (new File(fullFilename).exists()) {
			pageMaps = (PageLinkedMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(fullFilename),
					PageLinkedMaps.class));
		} else {
			pageMaps = new PageLinkedMaps();
		}
		pageLinkedMapsCache.put(fullFilename, pageMaps);

		return pageMaps;
	}

	/**
	 * 加载Word文档模板（缓存）
	 */
	public WordDocument loadWordTemplate(String fullFilename) throws ValidateException {
		WordDocument resultDocument = wordDocumentCache.get(fullFilename);
		if (resultDocument != null)
			return resultDocument;
		// A missing Word file returns null and is not cached, so each call checks the disk again.
		if (new File(fullFilename).exists()) {
			resultDocument = new WordDocument();
			resultDocument.open(fullFilename, WdOpenOption.All);
			wordDocumentCache.put(fullFilename, resultDocument);
		}
		return resultDocument;
	}

	/**
	 * 缓存模板配置
	 */
	public TemplateConfig getTemplateConfig(CrReport crReport) {
		if (crReport == null)
			return null;
		String path = crReport.getTemplatePath(crReport.getTemplateId()); // 获取模板相关的根目录
		path = Path.combine(path, "template.ini");
		return getTemplateConfig(path);
	}

	public TemplateConfig getTemplateConfig(String fullFilename) {
		fullFilename = normalizePath(fullFilename);
		TemplateConfig templateConfig = templateConfigCache.get(fullFilename);
		if (templateConfig != null)
			return templateConfig;
		File file = new File(fullFilename);
		// A missing or unreadable template.ini caches the shared default, so later calls do not
		// retry until the entry is evicted.
		if (file.exists()) {
			try {
				TemplateConfig config = new TemplateConfig(file.getAbsolutePath());
				templateConfigCache.put(fullFilename, config);
				return config;
			} catch (IOException e) {
				templateConfigCache.put(fullFilename, defaultTemplateConfig);
				e.printStackTrace();
			}
		} else {
			templateConfigCache.put(fullFilename, defaultTemplateConfig);
		}
		return defaultTemplateConfig;
	}

	/**
	 * 缓存模板配置（无配置文件时返回null）
	 */
	public IniReader loadTemplateConfig(String fullFilename) {
		TemplateConfig templateConfig = getTemplateConfig(fullFilename);
		// Identity compare with the default tells "no own config" apart from a real one; callers
		// get null instead of the default.
		return templateConfig == defaultTemplateConfig ? null : templateConfig;
	}

	ItemExpressionRegistry getXdmDocumentCache(String fullFilename) throws Exception {
		fullFilename = normalizePath(fullFilename); // 可能由于业务参数配置不适应Linux系统
		ItemExpressionRegistry processor = processorCache.get(fullFilename);
		// The registry is cached before its document loads, so if loading throws, later calls get
		// an empty registry without retrying.
		if (processor == null) {
			processor = new ItemExpressionRegistry();
			processorCache.put(fullFilename, processor);
			try {
				if (new File(fullFilename).exists()) {
					XdmDocument xdmDocument = new XdmDocument();
					xdmDocument.load(fullFilename);
					processor.loadDocument(xdmDocument);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return processor;
	}

	public Response doExportExcelByXbrl(HtmlProcessRequest request) {
		return new ExcelExporter(this).build(request);
	}
}
