/*
 * Fills the JSON value documents of a report's pages with item values and records how complete
 * each page is. Callers first set the mapping, page maps, params and services, then run execute.
 * doExecute sets a trace id and completes the params from the report in initTaskInfo. setup then
 * builds the shared query context, the Velocity and script roots and an optional history context.
 * Finally fillPage runs for each selected page and saves it. Per-pass state (contexts, script
 * cache, page percentages, result) lives in fields that reset clears; params, mapping, page maps,
 * pageId, the data reader and services survive reset.
 */
package net.obsavex.cloud.data;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.data.javaScript.JavaScriptContainer;
import net.obsavex.cloud.data.javaScript.JavaScriptContext;
import net.obsavex.cloud.data.javaScript.JscriptContext;
import net.obsavex.cloud.data.velocity.DbQuery;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.IHtmlDataBuilder;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.ReportServiceHolder;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.fusion.data.api.DataBuilder;
import net.obsavex.fusion.data.api.DataContext;
import net.obsavex.fusion.data.api.DataException;
import net.obsavex.fusion.data.api.JdbcDataReader;
import net.obsavex.fusion.data.api.QueryContext;
import net.obsavex.fusion.data.api.SchemeContext;
import net.obsavex.fusion.data.model.ImDataScheme;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculatePreconditionsService;
import net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateService;
import net.obsavex.fusion.data.utils.IdGenerator;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.xbrl.html.HtmlPages;
import org.xbrl.html.PageInfo;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.xml.XmlBoolean;

/**
 * Report data initialisation (loaded by name from CrReportServiceImpl.initReportNew and run as a
 * Hibernate Work). For every page of the page map (only params' page when one is given) the page
 * document is loaded and each mapped item gets its value from its SetValue key code: a
 * "##velocity" script (Velocity, with the tools of /velocity-tools.xml), a "##js" script (the
 * Nashorn sandbox), or "$NAME" for a query parameter. Items without a key code take the
 * prior-period value when params name a history report (DATA_REPORT_ID), and the template's Word
 * text when template cell values are to be loaded. Values already present are kept unless params
 * ask to override them. The documents are saved back, and the share of filled items per page is
 * reported in getPageComplete().
 */
public class HtmlDataInitializer extends DataBuilder implements IHtmlDataBuilder, Work {
	private static final Logger logger = LoggerFactory.getLogger(HtmlDataInitializer.class);

	/**
	 * When true, setup opens no history context even if params name one.
	 */
	protected boolean indexQuery;
	protected QViewParams queryParams;
	protected CrReport report;
	protected JdbcDataReader dataReader;
	protected DocumentMapping mapping;
	/**
	 * Page segment to item names; each segment is also the base name of a "<segment>.json" file
	 * under dataPath.
	 */
	protected PageMaps _pageMaps;

	private String dataPath;
	private String templatePath;
	/**
	 * When non-empty, only the page map entry with exactly this key is filled.
	 */
	private String pageId;
	/**
	 * Lets items with no key code and no history value take the template's Word text.
	 */
	private boolean loadTemplateCellValue;
	private ReportServiceHolder reportServiceHolder;
	private ApplicationContext applicationContext;
	private Object extractor;
	private ImDtsRuleAutoCalculateService acService;
	private ImDtsRuleAutoCalculateElementsService acEleService;
	private ImDtsRuleAutoCalculatePreconditionsService acPreService;

	private QueryContext queryContext;
	private HtmlReportContext reportContext;
	private HistoryReportContext historyContext;
	private VelocityScope velocityRoot;
	private JavaScriptContext javaScriptRoot;
	/**
	 * Script containers keyed by item name plus script, reused by later calls until reset replaces
	 * the map.
	 */
	private Map<String, JavaScriptContainer> javaScripts = new HashMap<String, JavaScriptContainer>();
	/**
	 * Percentage of filled items per segment; pages with no sourced items, or locked pages, get no
	 * entry.
	 */
	private Map<String, Integer> pageComplete = new HashMap<String, Integer>();
	/**
	 * Created lazily by doExecute and kept until reset, so logs of several passes accumulate in
	 * it.
	 */
	private QueryResult queryResult;

	public HtmlDataInitializer(CrReport report, String dataPath, String templatePath) {
		reset(report, dataPath, templatePath);
	}

	@Override
	public void reset(CrReport report, String dataPath, String tempPath) {
		this.report = report;
		this.dataPath = dataPath;
		this.templatePath = tempPath;
		this.queryContext = null;
		this.reportContext = null;
		this.historyContext = null;
		this.velocityRoot = null;
		this.javaScriptRoot = null;
		this.javaScripts = new HashMap<String, JavaScriptContainer>();
		this.pageComplete = new HashMap<String, Integer>();
		this.queryResult = null;
	}

	@Override
	public void execute(Connection connection) throws SQLException {
		// Hibernate runs this with the connection of the session it was handed to.
		doExecute(connection);
	}

	/**
	 * One data pass over the current mapping and page map. The outcome (code, exception, logs) is
	 * kept in getQueryResult(); a failure is recorded there rather than thrown.
	 */
	protected void doExecute(Connection conn) throws SQLException {
		if (this.queryResult == null)
			this.queryResult = new QueryResult();
		QueryResult result = this.queryResult;
		// The trace id is "INI" plus a generated id, used as the prefix of log lines; the finally
		// block clears it.
		setCurrentTraceId("INI" + IdGenerator.getNextId());
		try {
			// The reader is bound only to the first connection seen; later passes reuse it even on
			// another connection.
			if (this.dataReader == null)
				this.dataReader = new JdbcDataReader(conn);
			initTaskInfo();
			QueryContext context = new QueryContext();
			HtmlReportProcessor processor = reportServiceHolder != null ? reportServiceHolder.getHtmlReportProcessor() : null;
			context.setReportContext(new HtmlReportContext(report, processor));
			setup(context);
			// Checked after setup, so the context and history are still built; the pass then ends
			// as a success with one log line.
			if (mapping == null || _pageMaps == null) {
				result.addLog("no mapping or page map: nothing to initialise");
				result.setReturnCode(200);
				return;
			}
			for (Map.Entry<String, Set<String>> entry : _pageMaps.entrySet()) {
				String segment = entry.getKey();
				if (StringUtils.isNotEmpty(pageId) && !pageId.equals(segment))
					continue;
				fillPage(segment, entry.getValue());
			}
			result.setReturnCode(200);
		} catch (DataException | IOException | RuntimeException e) {
			logger.error(String.format("[%s] report data init %s", currentTraceId(), report != null ? report.getId() : null), e);
			result.setReturnCode(500);
			result.setException(e);
		} finally {
			setCurrentTraceId(null);
		}
	}

	/**
	 * Fills the query parameters from the report where they are not given yet.
	 */
	protected void initTaskInfo() throws DataException {
		if (report == null)
			throw new DataException("report not set");
		if (queryParams == null)
			queryParams = new QViewParams();
		if (StringUtils.isEmpty(queryParams.getReportId()) && report.getId() != null)
			queryParams.setReportId(report.getId());
		if (StringUtils.isEmpty(queryParams.getStockCode()))
			queryParams.setStockCode(report.getStockCode());
		if (StringUtils.isEmpty(queryParams.getCompId()))
			queryParams.setCompId(report.getCompId());
		// REPORT_TYPE is read through the generic lookup, so a value set under that key by any
		// means counts as given.
		if (queryParams.get("REPORT_TYPE") == null && report.getReportType() != null)
			queryParams.setReportType(report.getReportType());
		if (queryParams.getReportEndDate() == null && report.getEndDate() != null)
			queryParams.setReportEndDate(report.getEndDate());
		setStockCode(queryParams.getStockCode());
	}

	/**
	 * Binds the report context to the parameters and mapping, and opens the history report named
	 * by DATA_REPORT_ID (when it is another report).
	 */
	protected void setup(QueryContext context) throws DataException {
		this.queryContext = context;
		this.reportContext = (HtmlReportContext) context.getReportContext();
		reportContext.setParams(queryParams);
		reportContext.setActiveMapping(mapping);
		context.setActiveDTS(mapping != null ? mapping.getTaxonomySet() : null);

		this.velocityRoot = new VelocityScope();
		velocityRoot.put("db", new DbQuery(dataReader));
		this.javaScriptRoot = new JavaScriptContext();

		this.historyContext = null;
		String hisId = queryParams.getDataReportId();
		// No history when indexQuery is set, when no service holder exists, when no id is given,
		// or when the id is this report's own.
		if (indexQuery || reportServiceHolder == null || StringUtils.isEmpty(hisId) || hisId.equals(report.getId()))
			return;
		CrReport his = reportServiceHolder.getReportService().getById(hisId);
		if (his == null)
			return;
		HistoryReportContext history = new HistoryReportContext(reportServiceHolder, report, his, this);
		history.setReportContext(reportContext);
		SchemeContext scheme = new SchemeContext();
		ImDataScheme dataScheme = new ImDataScheme();
		dataScheme.setSchemeTag(queryParams.getDataScheme());
		scheme.setDataScheme(dataScheme);
		history.setSchemeContext(scheme);
		history.prepare(context);
		// An invalid history context is dropped, so items without a key code go straight to the
		// template text rule.
		if (history.isValid())
			this.historyContext = history;
	}

	private void fillPage(String segment, Set<String> names) throws IOException {
		String file = StorageGate.makePath(dataPath, segment + ".json");
		ValueDocument vdoc = loadDocument(false, file);
		// A locked page is neither changed nor saved and adds nothing to pageComplete.
		if (vdoc.isLocked())
			return;
		DataContext dataContext = new DataContext(this);
		int total = 0;
		int filled = 0;
		for (String name : names) {
			IMapInfo info = mapping.getMapping(name);
			// Names with no mapping, or mapped to anything other than an item, are skipped and not
			// counted.
			if (!(info instanceof MapItemType))
				continue;
			MapItemType item = (MapItemType) info;
			HtmlControl control = vdoc.getContentControlFromName(name);
			String value = resolveValue(item, dataContext);
			if (value == null)
				continue;
			total++;
			// An existing non-empty value counts as filled and is kept unless params ask to
			// override it.
			if (control != null && StringUtils.isNotEmpty(control.getValue()) && !queryParams.isOverride()) {
				filled++;
				continue;
			}
			// An empty result counts in the total but not as filled: four sourced items where one
			// script yields "" give 75.
			if (value.length() == 0)
				continue;
			if (control == null) {
				control = new HtmlControl(name);
				// A control missing from the document is created with the document's next free id
				// before its value is set.
				control.setId(Integer.toString(vdoc.getNextId()));
				vdoc.addControl(control);
			}
			control.setValue(value);
			filled++;
		}
		saveDocument(vdoc, false, file);
		if (total > 0)
			pageComplete.put(segment, (int) (100.0 * filled / total));
	}

	/**
	 * The value of an item from its key code, history or template text; null when the item has
	 * no source, "" when the source gave nothing.
	 */
	private String resolveValue(MapItemType item, DataContext dataContext) {
		String code = item.getSetValueKeyCode(null);
		try {
			if (StringUtils.isNotEmpty(code)) {
				Object value;
				// Prefixes are tried in this order; a key code of any other form returns null at
				// once, skipping history and template text.
				if (code.startsWith("##velocity"))
					value = evaluateVelocity(code, item, dataContext);
				else if (code.startsWith("##js"))
					value = evaluateJavaScript(code, item, dataContext);
				else if (code.startsWith("$"))
					value = getParam(code.substring(1));
				else
					return null;
				// Script and parameter results are trimmed, and a null result becomes "", which
				// fillPage counts as unfilled.
				return value == null ? "" : value.toString().trim();
			}
			if (historyContext != null) {
				Object value = historyContext.getValue(item, dataContext);
				// NULL_VALUE marks that history has no value; the value is then returned
				// untrimmed.
				if (value != ApiValue.NULL_VALUE)
					return value.toString();
			}
		} catch (RuntimeException e) {
			queryResult.addLog(item.getName() + ": " + e.getMessage());
			logger.error(String.format("[%s] init item %s", currentTraceId(), item.getName()), e);
			return "";
		}
		// Reached only when there is no key code, or history gave nothing usable.
		if (loadTemplateCellValue && StringUtils.isNotEmpty(item.getWordText()))
			return item.getWordText();
		return null;
	}

	private String evaluateVelocity(String script, MapItemType item, DataContext dataContext) {
		// A fresh container is built for every call; all share velocityRoot and so the "db" query
		// tool over the data reader.
		ScriptContext sc = new ScriptContext();
		sc.setParams(queryParams);
		sc.setDataContext(dataContext);
		VelocityContainer container = new VelocityContainer(velocityRoot, script, item.getName());
		container.setRuntimeContext(sc);
		return container.evaluate();
	}

	/** Scripts see the context as "ctx" (ctx.get("STOCK_CODE")); one sandbox per script and pass. */
	private Object evaluateJavaScript(String script, MapItemType item, DataContext dataContext) {
		// Keying by name and script gives two items with the same script separate containers.
		String key = item.getName() + "\n" + script;
		JavaScriptContainer container = javaScripts.get(key);
		if (container == null) {
			container = new JavaScriptContainer(javaScriptRoot, script, item.getName(), null);
			// "ctx" is bound to the container itself.
			container.setInjectJavaBeans(Collections.<String, Object>singletonMap("ctx", container));
			javaScripts.put(key, container);
		}
		// The runtime context is replaced on each call, so a cached container sees the current
		// item's data context.
		JscriptContext jc = new JscriptContext();
		jc.setParams(queryParams);
		jc.setDataContext(dataContext);
		container.setRuntimeContext(jc);
		return container.eval();
	}

	/**
	 * The page document at vdocJson (a file of the data folder); with mapJson the mapping is
	 * attached to it.
	 */
	protected ValueDocument loadDocument(boolean mapJson, String vdocJson) {
		// The document is read with the report's password token, so the report must be set.
		ValueDocument vdoc = ValueDocument.fromJsonFile(report.createPasswdToken(), vdocJson);
		if (mapJson)
			vdoc.setMapping(mapping);
		return vdoc;
	}

	protected ValueDocument saveDocument(ValueDocument vdoc, boolean mapJson, String vdocJson) throws IOException {
		// Written back to the path it came from.
		vdoc.save(vdocJson);
		return vdoc;
	}

	/**
	 * Adds to pagesMap, for every page of the template's page info that is bound to a scenario
	 * (dynamic outline in template.ini), the page ids of the matching scenarios (pageId-key).
	 */
	public void initScenaioMap(IniReader iniReader, Map<String, Set<String>> pagesMap, List pageScenarios, String reportHome) {
		if (iniReader == null || pageScenarios == null || pageScenarios.isEmpty())
			return;
		// Only templates whose common section enables dynamic-outline are handled.
		if (!XmlBoolean.valueOf(iniReader.getValue("common", "dynamic-outline")))
			return;
		String infoFile = StorageGate.makePath(reportHome, "Normal.pageinfo");
		// A missing or unreadable page info file leaves pagesMap unchanged.
		if (!new File(infoFile).exists())
			return;
		HtmlPages pages;
		try {
			pages = (HtmlPages) JSonHelper.readValue(IOHelper.readAllUtf8(infoFile), HtmlPages.class);
		} catch (Exception e) {
			logger.error("read " + infoFile, e);
			return;
		}
		for (Map.Entry<String, PageInfo> page : pages.entrySet()) {
			PageInfo info = page.getValue();
			if (info == null || StringUtils.isEmpty(info.getScenarioName()) || StringUtils.isEmpty(info.getScenarioValue()))
				continue;
			for (Object o : pageScenarios) {
				// Elements of other types in the raw list are skipped.
				if (!(o instanceof PageScenario))
					continue;
				PageScenario scenario = (PageScenario) o;
				if (StringUtils.equals(scenario.getScenarioName(), info.getScenarioName())
						&& StringUtils.equals(scenario.getScenarioValue(), info.getScenarioValue())) {
					Set<String> ids = pagesMap.get(page.getKey());
					if (ids == null) {
						ids = new HashSet<String>();
						pagesMap.put(page.getKey(), ids);
					}
					// Page "p3" with scenario key "A" adds "p3-A"; a set holds it, so repeated
					// matches add it once.
					ids.add(page.getKey() + "-" + scenario.getScenarioKey());
				}
			}
		}
	}

	/** A query parameter by name, else by its upper-case name. */
	public Object getParam(String name) {
		if (queryParams == null || name == null)
			return null;
		Object value = queryParams.get(name);
		// "$report_id" looks up "report_id" first, then "REPORT_ID".
		if (value == null)
			value = queryParams.get(name.toUpperCase());
		return value;
	}

	public JdbcDataReader getDataReader() {
		// A reader made here has no connection, and doExecute then reuses it instead of binding
		// the connection it gets.
		if (dataReader == null)
			dataReader = new JdbcDataReader();
		return dataReader;
	}

	public QueryContext getQueryContext() {
		return queryContext;
	}

	public QViewParams getQueryParams() {
		return queryParams;
	}

	@Override
	public void setParams(QViewParams params) {
		// A null is replaced by empty params so later code can read them without checks.
		this.queryParams = params != null ? params : new QViewParams();
	}

	@Override
	public void setPageMaps(PageMaps pageMaps) {
		this._pageMaps = pageMaps;
	}

	@Override
	public void setMapping(DocumentMapping mapping) {
		this.mapping = mapping;
	}

	@Override
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Override
	public void setLoadTemplateCellValue(boolean isCreate) {
		this.loadTemplateCellValue = isCreate;
	}

	@Override
	public Map<String, Integer> getPageComplete() {
		return pageComplete;
	}

	@Override
	public void setReportServiceHolder(ReportServiceHolder scriptService) {
		this.reportServiceHolder = scriptService;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public Object getQueryResult() {
		return queryResult;
	}

	@Override
	public Object getDataSession() {
		// Null until setup has built a report context.
		return reportContext != null ? reportContext.getSession() : null;
	}

	@Override
	public void setExtractor(Object extractor) {
		this.extractor = extractor;
	}

	@Override
	public void setAcService(ImDtsRuleAutoCalculateService acService) {
		this.acService = acService;
	}

	@Override
	public void setAcEleService(ImDtsRuleAutoCalculateElementsService acEleService) {
		this.acEleService = acEleService;
	}

	@Override
	public void setAcPreService(ImDtsRuleAutoCalculatePreconditionsService acPreService) {
		this.acPreService = acPreService;
	}

	/** Outcome of a pass, read by name (getReturnCode, getException, getQueryLogs, getDebugMessage). */
	public static class QueryResult {
		/**
		 * Zero until a pass ends; doExecute sets 200 on success and 500 on a caught failure.
		 */
		private int returnCode;
		private Exception exception;
		private final List<String> queryLogs = new ArrayList<String>();

		public int getReturnCode() {
			return returnCode;
		}

		void setReturnCode(int returnCode) {
			this.returnCode = returnCode;
		}

		public Exception getException() {
			return exception;
		}

		void setException(Exception exception) {
			this.exception = exception;
		}

		public List<String> getQueryLogs() {
			return queryLogs;
		}

		void addLog(String log) {
			queryLogs.add(log);
		}

		public String getDebugMessage() {
			// Null, not an empty string, when no line was logged.
			return queryLogs.isEmpty() ? null : StringUtils.join(queryLogs, "\n");
		}
	}
}
