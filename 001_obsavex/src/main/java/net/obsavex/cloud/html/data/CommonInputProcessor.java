/*
 * Handles one file-import request by loading the report's template, mapping, template.ini and
 * taxonomy into an HtmlReport, then passing the uploaded file to an XBRL, Word or Excel branch
 * processor chosen by its extension. Outcomes go into a result map with "result" and "message"
 * keys on the request object, which is also returned as the response. Three LRU caches of two
 * entries each (taxonomy sets, mappings, Word template documents) persist across requests on this
 * processor instance. Cache clear requests are only queued, and they are applied at the start of
 * the next import, before any cache lookup.
 */
package net.obsavex.cloud.html.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.PooledProcessor;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.web.HttpUtility;

/**
 * 原始报告输入的入口处理器，按上传文件的扩展名选择输入word,excel,xbrl的分支处理器<br/>
 * 这是一个服务处理器<br/>
 * 处理word的具体逻辑委托给WordInputProcessor，通过Excel则委托给ExcelInputProcessor
 */
public class CommonInputProcessor implements PooledProcessor {
	/**
	 * LRU map of capacity two keyed by DTS path. Adding a third path evicts the least recently
	 * used entry.
	 */
	private Map<String, TaxonomySet> taxonomySetCache = new LRUMap(2);
	// 按映射文件路径缓存
	private Map<String, DocumentMapping> mappingCache = new LRUMap(2);
	// 按模板文档路径缓存
	private Map<String, WordDocument> wordDocumentCache = new LRUMap(2);
	/**
	 * Only the Word branch receives this context.
	 */
	private ServerContext serverContext;
	/**
	 * Holds at most one pending clear per cache type. The value is a key prefix, and an empty
	 * string means the whole cache.
	 */
	private final Map<CacheType, String> pendingCacheClears = new ConcurrentHashMap<CacheType, String>();

	public ProcessType getProcessType() {
		return ProcessType.ImportFile;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public ServerContext getServerContext() {
		return this.serverContext;
	}

	// 模板父目录
	private static String buildTemplateDir(CrReport reportobject) {
		// A root of /data and a relative path of a/b give /data/a/b/ on Unix. The trailing
		// separator is part of the result, and a missing property makes StringBuilder append the
		// text "null".
		String root = ConfigUtil.getConfigProperties().getProperty(
				"SSE_REPORT_HOME");
		return (new StringBuilder()).append(root).append(File.separator)
				.append(reportobject.getTemplateId().getRelativePath())
				.append(File.separator).toString();
	}

	private static String resolveDataPath(CrReport reportobject) {
		return ReportUtil.getDataPath(reportobject);
	}

	public Response process(Request request) {
		// The cast sits outside the try, so a request of another type throws ClassCastException to
		// the caller.
		ImportRequestResponse requestResponse = (ImportRequestResponse) request;
		try {
			importResponse(requestResponse);
		} catch (Exception e) {
			// Any failure overwrites the message and forces result to false in the map that
			// importResponse installed at its start.
			requestResponse.getResult().put("message", e.getMessage());
			requestResponse.getResult().put("result", false);
			e.printStackTrace();
		}
		return requestResponse;
	}

	private Response importResponse(ImportRequestResponse requestResponse)
			throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		// A fresh map replaces any earlier result, so nothing carries over between imports.
		requestResponse.setResult(result);
		String typeCode = requestResponse.getTypeCode();
		CrReport reportobject = requestResponse.getReport();
		CrTemplate templateobject = reportobject.getTemplateId();
		Date reportDate = reportobject.getEndDate();
		String reportTypeId = templateobject.getReportType().getId();

		// 1 设定所有关联文件路径
		// 模板父目录
		String _ctpPath = buildTemplateDir(reportobject);
		// 数据实例目录
		String _dataPath = resolveDataPath(reportobject);

		// 当前页面ID
		String _pageId = requestResponse.getPageId();
		MultipartFile _docfile = requestResponse.getOfficeFile();
		boolean _overrideImport = requestResponse.isOverride();

		// 2 加载文件
		// 2.1处理缓存清理
		applyPendingCacheClears();
		// 2.2加载模板文件(常态)
		XmtTemplate template = new XmtTemplate();
		// The template XML is not cached and is parsed again on every import.
		template.load(StorageGate.makePath(_ctpPath, "Normal_tpl.xml"));

		// 加载映射文件
		DocumentMapping mapping = loadMapping(StorageGate.makePath(_ctpPath,
				"Normal.map"));
		// 加载模板配置信息
		IniReader inir = loadIniReader(StorageGate.makePath(_ctpPath,
				"template.ini"));

		// 2.3初始化上下文
		HtmlReport report = new HtmlReport();
		report.setDataPath(_dataPath);
		report.setTemplatePath(_ctpPath);
		report.setPageId(_pageId);
		report.setReportId(reportobject.getId());
		report.setMapping(mapping);
		report.setTemplate(template);
		// 载入Dts
		TaxonomySet activeDTS = loadTaxonomySet(template.getInstance()
				.getActiveDts().getOfficeSchema());
		// This may be null, because loadTaxonomySet logs load failures instead of throwing.
		report.setTaxonomySet(activeDTS);

		// 获取公司信息
		CrCompany company = requestResponse.getCompany();

		ReportSetting reportSetting = new ReportSetting();
		// java.sql.Date.toString gives yyyy-mm-dd, for example 2023-12-31. A null end date fails
		// here with NullPointerException.
		reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime())
				.toString());
		reportSetting.setReportType(reportTypeId);
		// The company must be non-null, or this line throws.
		reportSetting.setDefaultIdentifier(company.getNeeqCode());
		reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
		reportSetting.setTemplatePath(report.getTemplatePath());
		reportSetting.setTaxonomySet(activeDTS);
		reportSetting.setDefaultScale(reportobject.getDefaultScale());
		// The plugin is null when template.ini is absent or names no plugin class.
		reportSetting.setUnitPlugin(createUnitPlugin(inir));
		report.setReportSetting(reportSetting);

		HtmlProcessContext pageContext = new HtmlProcessContext();
		pageContext.setTemplatePath(_ctpPath);
		pageContext.setOfficalTaxonomySet(activeDTS);
		pageContext.setReport(report);

		requestResponse.setMapping(mapping);
		// 通过输入参数，用对应类型的分支Processor处理
		// 任何异常中断当前导入操作，返回错误信息

		// 3 按document类型选择分支Processor调用
		result.put("result", true);

		String docfileName = _docfile.getOriginalFilename();
		// Matching ignores case, so Report.XBRL takes this branch. A null filename matches no
		// branch and falls to the unsupported case.
		if (StringUtils.endsWithIgnoreCase(docfileName, ".zip")
				|| StringUtils.endsWithIgnoreCase(docfileName, ".xml")
				|| StringUtils.endsWithIgnoreCase(docfileName, ".xbrl")) {
			// xbrl instance and packaged instances
			XbrlInputProcessor processor = new XbrlInputProcessor(
					reportobject.createPasswdToken());
			processor.setHtmlReport(report);
			XbrlInputSource source = new XbrlInputSource();
			source.setSystemId(docfileName);
			source.setByteStream(_docfile.getInputStream());
			processor.setInstanceSource(source);
			processor.process(_pageId, _overrideImport);

			result.put("message", processor.getErrorMesssage());
		} else if (StringUtils.endsWithIgnoreCase(docfileName, ".docx")) {
			// MS WORD format
			WordInputProcessor processor = new WordInputProcessor(
					reportobject.createPasswdToken());
			processor.setCrReport(reportobject);
			processor.setServerContext(this.serverContext);
			processor.setHtmlReport(report);
			processor.setTypeCode(typeCode);

			// _ctpPath already ends with a separator, so the separator is doubled. The canonical
			// path collapses it and resolves relative parts so that the cache key is stable.
			File normalFile = new File((new StringBuilder(String.valueOf(_ctpPath))).append(File.separator).append("Normal.docx").toString());
			String normalCacheKey = normalFile.getCanonicalPath();
			WordDocument cachedDocument = wordDocumentCache.get(normalCacheKey);
			// On a cache miss this passes null, and the processor is left to load the template
			// document itself.
			processor.setTemplateDocument(cachedDocument);

			XbrlInputSource source = new XbrlInputSource();
			source.setSystemId(docfileName);
			source.setByteStream(_docfile.getInputStream());
			processor.setInstanceSource(source);
			processor.process(_pageId, _overrideImport);

			// 处理器重新加载了模板文档时，将其放入缓存
			WordDocument templateDocument = processor.getTemplateDocument();
			// Identity comparison means only a document the processor loaded itself is stored,
			// under the local path of its base URI.
			if (templateDocument!=null && templateDocument!=cachedDocument){
				wordDocumentCache.put(HttpUtility.toLocalPath(templateDocument.getBaseURI()), templateDocument);
			}

			// Only an empty type code, the literal "null" or "statement" replaces the current
			// instance. Other type codes leave it unchanged.
			if (StringUtils.isEmpty(typeCode) || "null".equals(typeCode)
					|| "statement".equals(typeCode)) {
				// 允许置换当前instance
				requestResponse.setInstance(processor.getXbrlInstance());

				// 初始化引起的二级缓存
				requestResponse.setInitLevel2(true);
			}

			result.put("message", processor.getErrorMesssage());
		} else if (StringUtils.endsWithIgnoreCase(docfileName, ".xlsx")
				|| StringUtils.endsWithIgnoreCase(docfileName, ".xls")
				|| StringUtils.endsWithIgnoreCase(docfileName, ".xlsm")) {
			// MS EXCEL format
			ExcelInputProcessor processor = new ExcelInputProcessor(
					reportobject.createPasswdToken());
			processor.setImportTemplate(requestResponse.isImportTemplate());
			processor.setHtmlReport(report);
			processor.setTemplateIni(inir);
			processor.setKeepWorkbook(requestResponse.isKeepInputDocument());
			XbrlInputSource source = new XbrlInputSource();
			source.setSystemId(docfileName);
			source.setByteStream(_docfile.getInputStream());
			processor.setInstanceSource(source);
			processor.process(_pageId, _overrideImport);

			// Workbook, instance and mapped cells are copied to the response even when the
			// processor reported errors.
			requestResponse.setInputDocument(processor.getActiveWorkbook());
			requestResponse.setInstance(processor.getXbrlInstance());
			requestResponse.setMappedCells(processor.getMappedCells());

			result.put("message", processor.getErrorMesssage());
			// Any non-empty error message turns the import into a failure.
			if(!StringUtils.isEmpty(processor.getErrorMesssage()))
				result.put("result", false);
		} else {
			// For example, .doc or .pdf uploads end here without being read.
			result.put("result", false);
			// 不支持
			result.put("message",
					"不支持的文件格式：" + IOHelper.getFileName(docfileName));
		}

		// 4 返回
		return requestResponse;
	}

	/**
	 * Returns null when template.ini is missing or cannot be read. The IOException is only
	 * printed.
	 */
	private IniReader loadIniReader(String path) {
		File file = new File(path);
		if (file.exists()) {
			try {
				return new IniReader(file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private void clearTaxonomyCache(String keyPrefix) {
		// The keys are copied first, so that removing entries does not happen while the live key
		// set is being iterated.
		for (String dtsKey : new ArrayList<String>(taxonomySetCache.keySet())) {
			if (dtsKey.startsWith(keyPrefix))
				taxonomySetCache.remove(dtsKey);
		}
	}

	/**
	 * A prefix clear reaches both the mapping cache and the Word template cache.
	 */
	private void clearMappingCaches(String keyPrefix) {
		for (String mappingKey : new ArrayList<String>(mappingCache.keySet())) {
			if (mappingKey.startsWith(keyPrefix))
				mappingCache.remove(mappingKey);
		}
		for (String templateKey : new ArrayList<String>(wordDocumentCache.keySet())) {
			if (templateKey.startsWith(keyPrefix))
				wordDocumentCache.remove(templateKey);
		}
	}

	private void applyPendingCacheClears() {
		for (Map.Entry<CacheType, String> info : pendingCacheClears.entrySet()) {
			CacheType type = info.getKey();
			// An empty prefix becomes null, which selects a full clear of the affected caches.
			String keyPrefix = StringUtils.isEmpty(info.getValue()) ? null
					: info.getValue();
			switch (type) {
			case Taxonomy:
				if (keyPrefix == null)
					taxonomySetCache.clear();
				else
					clearTaxonomyCache(keyPrefix);
				break;
			// WordTemplate and Mapping requests behave the same and clear both mapping and
			// template document caches.
			case WordTemplate:
			case Mapping:
				if (keyPrefix == null) {
					mappingCache.clear();
					wordDocumentCache.clear();
				} else
					clearMappingCaches(keyPrefix);
				break;
			default:
				break;
			}
		}
		// Every queued request is removed once applied, so each clear takes effect only once.
		pendingCacheClears.clear();
	}

	// 根据模板路径查找映射表并返回DocumentMapping
	private DocumentMapping loadMapping(String path) throws Exception {
		// On a miss, the mapping is parsed from disk and then cached.
		DocumentMapping mapping = mappingCache.get(path);
		if (mapping == null) {
			XdmDocument doc = new XdmDocument();
			mapping = new DocumentMapping();
			try {
				// On systems whose separator is '/', backslashes become forward slashes, so
				// a\b\Normal.map turns into a/b/Normal.map.
				if (File.separatorChar == '/') {
					path = StringUtils.replace(path, "\\", File.separator);
				}
				doc.load(path);
				mapping.load(doc);
				mappingCache.put(path, mapping);
			} catch (Exception e) {
				// The failure propagates to process, which records it, and nothing is cached.
				throw e;
			}
		}
		return mapping;
	}

	// 根据模板路径查找Dts并返回TaxonomySet
	private TaxonomySet loadTaxonomySet(String path) {
		TaxonomySet taxonomySet = taxonomySetCache.get(path);
		if (taxonomySet == null) {
			// Any Throwable is logged with the DTS path and null is returned without caching, so
			// the next import retries the load.
			try {
				XbrlLoader loader = new XbrlLoader();
				if (File.separatorChar == '/') {
					path = StringUtils.replace(path, "\\", File.separator);
				}
				loader.getHandlerContext().getOptions().setAutoEnhanceDTS(true);
				loader.load(path);
				taxonomySet = loader.getActiveDTS();
				taxonomySetCache.put(path, taxonomySet);
			} catch (Throwable e) {
				System.err.println((new StringBuilder()).append("DTS: ")
						.append(path).toString());
				e.printStackTrace();
			}
		}
		return taxonomySet;
	}

	/**
	 * 请求清空指定类型的全部缓存，在下次导入时执行
	 */
	public void clearCache(CacheType type) {
		// A null type is ignored.
		if (type == null)
			return;
		synchronized (pendingCacheClears) {
			// 相同类型的清空请求，最后一个生效
			pendingCacheClears.put(type, "");
		}
	}

	/**
	 * 清空指定前缀的缓存，比如机构或者制度
	 */
	public void clearCache(CacheType type, String keyPrefix) {
		if (type == null)
			return;
		synchronized (pendingCacheClears) {
			// A null prefix is stored as an empty string, which applyPendingCacheClears treats as
			// a full clear.
			pendingCacheClears.put(type, keyPrefix == null ? "" : keyPrefix);
		}
	}

	/**
	 * Unlike clearCache, this empties all three caches immediately instead of queueing.
	 */
	public void close() throws IOException {
		taxonomySetCache.clear();
		mappingCache.clear();
		wordDocumentCache.clear();
	}

	private UnitsRegistryPlugin createUnitPlugin(IniReader iniReader) {
		if (iniReader == null)
			return null;
		// The class name comes from key unit.registry.plugin in the [xbrl] section of
		// template.ini.
		String pluginClass = iniReader.getValue("xbrl", "unit.registry.plugin");
		if (!StringUtils.isEmpty(pluginClass)) {
			try {
				// The class is created through its no-argument constructor, so each import gets a
				// new plugin instance.
				return (UnitsRegistryPlugin) Class.forName(pluginClass)
						.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				// After any of these failures the stack trace is printed and the method falls
				// through to return null.
				e.printStackTrace();
			}
		}
		return null;
	}
}
