/*
 * Keeps small in-memory caches of the parsed word template, its mapping, its INI settings,
 * unit-registry plugins and taxonomy sets, so that repeated report processing can reuse them
 * instead of reloading files. Each loader normalizes the path and looks the key up; on a miss it
 * parses the file and stores the result. Each cache holds at most three entries and drops the
 * least recently used one. Clear requests are only queued in clearList by clearCache and take
 * effect when a subclass calls doClearCache, which either empties a whole group or drops the keys
 * under a path prefix.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.qizx.xdm.XdmDocument;

public class HtmlProcessReportBase {

	// 模板映射缓存
	private final Map<String, DocumentMapping> mappingCache = new LRUMap<String, DocumentMapping>(3);
	// 模板缓存
	private final Map<String, XmtTemplate> templateCache = new LRUMap<String, XmtTemplate>(3);
	// 模板配置缓存
	private final Map<String, IniReader> templateConfigCache = new LRUMap<String, IniReader>(3);
	// 清除缓存
	protected final Map<CacheType, String> clearList = new ConcurrentHashMap<CacheType, String>();
	// 单位注册插件
	private final Map<IniReader, UnitsRegistryPlugin> pluginCache = new LRUMap<IniReader, UnitsRegistryPlugin>(3);
	// 标准分类
	private final Map<String, TaxonomySet> taxonomyCache = new LRUMap<String, TaxonomySet>(3);

	private HtmlReportProcessor htmlProcessor;

	/**
	 * Parses the XML file into an XdmDocument and then builds a DocumentMapping from it. The
	 * result is cached only after both loads succeed, so a failed load throws to the caller and is
	 * tried again on the next call.
	 */
	protected DocumentMapping loadMapping(String mappingFile) throws Exception {
		mappingFile = this.normalizePath(mappingFile);
		DocumentMapping mapping = mappingCache.get(mappingFile);
		if (mapping == null) {
			XdmDocument doc = new XdmDocument();
			mapping = new DocumentMapping();
			try {
				doc.load(mappingFile);
				mapping.load(doc);
				mappingCache.put(mappingFile, mapping);
			} catch (Exception e) {
				throw e;
			}
		}
		return mapping;
	}

	/**
	 * Same pattern as loadMapping: the template is cached only when XmtTemplate.fromFile succeeds.
	 */
	protected XmtTemplate loadTemplate(String templateFile) throws Exception {
		templateFile = this.normalizePath(templateFile);
		XmtTemplate xmt = templateCache.get(templateFile);
		if (xmt == null) {
			try {
				xmt = XmtTemplate.fromFile(templateFile);
				templateCache.put(templateFile, xmt);
			} catch (Exception e) {
				throw e;
			}
		}
		return xmt;
	}

	/**
	 * Unlike the other loaders this never throws. A missing or unreadable file caches null, and
	 * the containsKey check then returns that null on later calls without touching the disk until
	 * the entry is cleared or evicted.
	 */
	protected IniReader loadTemplateConfig(String templateFile) {
		templateFile = this.normalizePath(templateFile);
		if (templateConfigCache.containsKey(templateFile)) {
			return templateConfigCache.get(templateFile);
		}
		File temp = new File(templateFile);
		if (temp.exists()) {
			try {
				IniReader reader = new IniReader(temp.getAbsolutePath());
				templateConfigCache.put(templateFile, reader);
				return reader;
			} catch (IOException e) {
				templateConfigCache.put(templateFile, null);
				e.printStackTrace();
			}
		} else {
			templateConfigCache.put(templateFile, null);

		}
		return null;
	}

	/**
	 * Each add method pre-seeds a cache under the normalized path, replacing any entry there, so
	 * the matching loader returns the given object without reading the file.
	 */
	public void addTemplateConfig(String templatePath, IniReader ini) {
		templateConfigCache.put(this.normalizePath(templatePath), ini);
	}

	public void addTemplate(String templatePath, XmtTemplate xmt) {
		templateCache.put(this.normalizePath(templatePath), xmt);
	}

	public void addMapping(String mappingPath, DocumentMapping mapping) {
		mappingCache.put(this.normalizePath(mappingPath), mapping);
	}

	public void addTaxonomy(String officialSchema, TaxonomySet dts) {
		taxonomyCache.put(this.normalizePath(officialSchema), dts);
	}

	/**
	 * Only on systems whose separator is '/' are backslashes rewritten, e.g. "tpl\\a\\Normal.map"
	 * becomes "tpl/a/Normal.map". On Windows the path is returned unchanged.
	 */
	private String normalizePath(String path) {
		if (File.separatorChar == '/') {
			path = StringUtils.replace(path, "\\", File.separator);
		}
		return path;
	}

	/**
	 * The keys are copied first so that entries can be removed while iterating. The match is a
	 * plain prefix test, so the prefix "a/b" also removes "a/bc/x".
	 */
	private void removeTaxonomyEntries(String relativePath) {
		List<String> keys = new ArrayList<String>(taxonomyCache.keySet());
		for (String key : keys) {
			if (key.startsWith(relativePath)) {
				taxonomyCache.remove(key);
			}
		}
	}

	/**
	 * Applies the same prefix removal to the mapping, template and config caches, but not to the
	 * taxonomy or plugin caches.
	 */
	private void removeCachedEntries(String relativePath) {
		// 清除映射
		List<String> keys = new ArrayList<String>(mappingCache.keySet());
		for (String key : keys) {
			if (key.startsWith(relativePath)) {
				mappingCache.remove(key);
			}
		}
		// 清除模板
		keys = new ArrayList<String>(templateCache.keySet());
		for (String key : keys) {
			if (key.startsWith(relativePath)) {
				templateCache.remove(key);
			}
		}
		// 清除模板配置
		keys = new ArrayList<String>(templateConfigCache.keySet());
		for (String key : keys) {
			if (key.startsWith(relativePath)) {
				templateConfigCache.remove(key);
			}
		}
	}

	/**
	 * Applies every queued request, then empties the queue. A request queued by another thread
	 * while this loop runs may be removed by the final clear without being applied.
	 */
	protected void doClearCache() {
		String argument;
		for (Map.Entry<CacheType, String> entry : clearList.entrySet()) {
			CacheType type = entry.getKey();
			// An empty argument is turned into null, which selects the clear-everything branch.
			argument = StringUtils.isEmpty(entry.getValue()) ? null : entry.getValue();
			switch (type) {
			case Taxonomy: // 标准
				if (argument == null) {
					taxonomyCache.clear(); // 清除缓存
				} else {
					this.removeTaxonomyEntries(argument);
				}
				break;
			// WordTemplate falls through to Mapping, so both types clear the same three caches.
			case WordTemplate:
			case Mapping: // 映射
				if (argument == null) {
					mappingCache.clear(); // 清除缓存
					templateCache.clear();
					templateConfigCache.clear();
				} else { // 清除指定键
					this.removeCachedEntries(argument);
				}
				break;
			default:
				break;
			}
		}
		clearList.clear();
	}

	/**
	 * Only queues the request with an empty argument; nothing is evicted until doClearCache runs.
	 */
	public void clearCache(CacheType cacheType) {
		if (cacheType == null) {
			return;
		}
		synchronized (clearList) {
			clearList.put(cacheType, "");
		}
	}

	/**
	 * A null reportType is stored as "", which clears the whole group instead of a prefix.
	 */
	public void clearCache(CacheType cacheType, String reportType) {
		if (cacheType == null) {
			return;
		}
		synchronized (clearList) {
			clearList.put(cacheType, reportType == null ? "" : reportType);
		}
	}

	/**
	 * Returns the cached plugin for this reader, or reads unit.registry.plugin from the [xbrl]
	 * section and instantiates that class. When the class cannot be loaded or created, the stack
	 * trace is printed, null is returned and nothing is cached, so the next call tries again.
	 */
	protected UnitsRegistryPlugin getActiveUnitPlugin(IniReader ini) {
		if (ini == null) {
			return null;
		}
		UnitsRegistryPlugin plugin = pluginCache.get(ini);
		if (plugin != null) {
			return plugin;
		}
		String pluginClass = ini.getValue("xbrl", "unit.registry.plugin");
		if (StringUtils.isEmpty(pluginClass)) {
			return null;
		} else {
			try {
				// Class.newInstance needs an accessible no-argument constructor.
				plugin = (UnitsRegistryPlugin) Class.forName(pluginClass).newInstance();
				pluginCache.put(ini, plugin);
				return plugin;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected Map<String, Object> getParameters(IniReader iniReader) {
		return this.getSectionValues(iniReader, "param");
	}

	/**
	 * Returns null rather than an empty map when the reader is null or the section has no keys.
	 * Otherwise it maps each key to its string value.
	 */
	protected Map<String, Object> getSectionValues(IniReader iniReader, String section) {
		if (iniReader == null) {
			return null;
		}
		List<String> keys = iniReader.getKeys(section);
		if (keys == null || keys.size() == 0) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : keys) {
			map.put(key, iniReader.getValue(section, key));
		}
		return map;
	}

	/**
	 * Looks the entry up exactly as given, with no path normalization. On a miss an XbrlLoader
	 * loads the entry, and its active DTS is cached and returned.
	 */
	protected TaxonomySet loadTaxonomy(String entry) {
		TaxonomySet taxonomy = taxonomyCache.get(entry);
		if (taxonomy == null) {
			XbrlLoader loader = new XbrlLoader();
			loader.load(entry);
			taxonomy = loader.getActiveDTS();
			taxonomyCache.put(entry, taxonomy);
		}
		return taxonomy;
	}

	/**
	 * The result ends with a separator, e.g. report home "/r" and relative path "t1" give
	 * "/r/t1/", so file names can be appended directly.
	 */
	protected static String getTemplatePath(CrReport report) {
		return new StringBuilder(String.valueOf(SystemConfig.getReportHome())).append(File.separator)
				.append(report.getTemplateId().getRelativePath()).append(File.separator).toString();
	}

	protected static String getDataPath(CrReport report) {
		return ReportUtil.getDataPath(report);
	}

	/**
	 * Empties the taxonomy, mapping, template and config caches at once. The plugin cache and any
	 * queued clear requests are left as they are.
	 */
	protected void clear() {
		taxonomyCache.clear();
		mappingCache.clear();
		templateCache.clear();
		templateConfigCache.clear();
	}

	public HtmlReportProcessor getHtmlProcessor() {
		return htmlProcessor;
	}

	public void setHtmlProcessor(HtmlReportProcessor htmlProcessor) {
		this.htmlProcessor = htmlProcessor;
	}
}
