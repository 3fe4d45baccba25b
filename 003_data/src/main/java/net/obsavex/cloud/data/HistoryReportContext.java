/*
 * Fills values of an active report from its previous-period (history) report.
 * prepare(QueryContext) must run first, after setReportContext and, if used, setSchemeContext. It
 * finds the history report's data folder, page segments, mapping and template, picks the copy mode
 * and whether to read through an XBRL export or through per-segment JSON page documents, and
 * computes the date caches for both periods. It sets valid only when every step succeeds. getValue
 * and getTupleValue then either delegate to a HistoryXbrlInputProcessor built on first use, or
 * walk the cached page documents segment by segment. On the JSON path they choose history items
 * that match the active item by concept and period under the copy mode, and pass each raw value
 * through convertValue.
 */
package net.obsavex.cloud.data;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.ReportServiceHolder;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessRequest;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessResponse;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.fusion.data.api.DataBuilder;
import net.obsavex.fusion.data.api.DataContext;
import net.obsavex.fusion.data.api.DataSourceType;
import net.obsavex.fusion.data.api.IHistoryReport;
import net.obsavex.fusion.data.api.QueryContext;
import net.obsavex.fusion.data.api.SchemeContext;
import net.obsavex.fusion.data.api.TupleKeyType;
import net.obsavex.fusion.data.api.TupleRowset;
import net.obsavex.fusion.data.api.XbrlCopyMode;
import net.obsavex.fusion.data.model.ImDataConfig;
import net.obsavex.fusion.data.utils.IdGenerator;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;

import system.io.Path;
import system.lang.Decimal;

/**
 * Every public read returns an empty result while valid is false, and only the last step of
 * prepare sets it to true.
 */
public class HistoryReportContext implements IHistoryReport {
	
	/**
	 * The report being filled; its template supplies the active-period dates and template.ini.
	 */
	private CrReport activeReport;
	/**
	 * The previous-period report that values are read from; its data path and template come from
	 * the report context in prepare.
	 */
	private CrReport historyReport;
	/**
	 * Supplies the active report's dates, active template and template paths; prepare and
	 * initInputProcessor dereference it, so it must be set first.
	 */
	private HtmlReportContext reportContext;
	private SchemeContext schemeContext;
	private ReportServiceHolder serviceHolder;
	/**
	 * Built once by initInputProcessor and reused for every later lookup.
	 */
	private HistoryXbrlInputProcessor inputProcessor;

	/**
	 * Stays true unless the scheme tags or the history config carry HIS_JSON; prepare can set it
	 * back to true afterwards.
	 */
	private boolean useXbrlProcessor = true;
	/**
	 * Decided in prepare from the scheme tags, then the history config, and falls back to
	 * XC_SP_NUM.
	 */
	private XbrlCopyMode copyMode;
	private TaxonomySet taxonomySet;
	/**
	 * Active-period dates computed in prepare; the isEquals checks compare items across periods
	 * against these and historyDateCache.
	 */
	private XmtDateCache activeDateCache;
	private XmtDateCache historyDateCache;
	private HtmlDataInitializer dataInitializer;
	private QueryContext queryContext;
	private HtmlReportProcessor htmlProcessor;

	/**
	 * Maps a segment name to its loaded JSON document, so each segment file is read at most once
	 * per context.
	 */
	private Map<String, ValueDocument> pageDocumentCache;
	private final static Logger log = LoggerFactory.getLogger(HistoryReportContext.class);
	private String dataPath;
	private String templatePath;
	private boolean valid; // 历史报告是否有效

	// 上期报告的映射
	private DocumentMapping documentMapping;
	/**
	 * Segment names from the history template's Normal.page plus scenario aliases; the lookups use
	 * only the keys, in iteration order.
	 */
	private PageMaps pageMaps;

	/**
	 * Fetched from the service holder on first use and cached.
	 */
	public HtmlReportProcessor getHtmlProcessor() {
		if (htmlProcessor == null)
			htmlProcessor = serviceHolder.getHtmlReportProcessor();
		return htmlProcessor;
	}

	/**
	 * The taxonomy is captured here from the query context's active DTS, so dataInitializer must
	 * not be null.
	 */
	public HistoryReportContext(ReportServiceHolder holder, CrReport active, CrReport his,
			HtmlDataInitializer dataInitializer) {
		this.serviceHolder = holder;
		this.activeReport = active;
		this.historyReport = his;
		this.dataInitializer = dataInitializer;
		this.taxonomySet = dataInitializer.getQueryContext().getActiveDTS();
	}

	CrReport getHistoryReport() {
		return historyReport;
	}

	/**
	 * Returns null for a null name or when no taxonomy was available at construction.
	 */
	public XbrlConcept getConcept(String ns) {
		if ((ns == null) || taxonomySet == null) {
			return null;
		}
		return this.taxonomySet.getConcept(ns);
	}

	/**
	 * Built once and reused. The mapItem given on the first call is the only one passed to init();
	 * later calls ignore their argument. Returns null when the export gave no XBRL instance.
	 */
	private HistoryXbrlInputProcessor initInputProcessor(IMapInfo mapItem) {
		if (this.inputProcessor != null) {
			return this.inputProcessor;
		}
		// The processor is stored before the export runs, so an early return below still leaves a
		// non-null field; by then valid is false and the public lookups stop before reaching here.
		this.inputProcessor = new HistoryXbrlInputProcessor(null, schemeContext, queryContext);
		XbrlInstance xbrl = null;
		HtmlReportProcessor htmlReportProcessor = getHtmlProcessor();

		// The request asks for an export of the history report and for the built XBRL instance and
		// HTML report to be kept as response attributes; the handle is unique per call.
		HtmlProcessRequest reuqest = new HtmlProcessRequest();
		reuqest.setHandle("INI" + IdGenerator.getNextId());
		reuqest.setReportId(this.historyReport.getId());
		reuqest.addMetaValue("KEEP_XBRL_INSTANCE", "true");
		reuqest.addMetaValue("KEEP_HTML_REPORT", "true");
		reuqest.addMetaValue("_TARGET_ACTION", "export");
		reuqest.addMetaValue("USAGE_CACHED_PAGE", "true");
		reuqest.addMetaValue("API_CALL", "true");

		HtmlProcessResponse process = htmlReportProcessor.doExportXbrl(reuqest);

		// instanceof checks let a missing or differently typed attribute pass silently.
		Object obj = process.getAttribute("XBRL");
		if (obj instanceof XbrlInstance) {
			xbrl = (XbrlInstance) obj;
		}
		obj = process.getAttribute("HTML_REPORT");
		if (obj instanceof HtmlReport) {
			HtmlReport report = (HtmlReport) obj;
			this.inputProcessor.fallbackHtmlReport = report;
			// Its page list is cleared after the reference is stored, so the fallback keeps the
			// report object without its pages.
			report.getPages().clear();
		}
		if (xbrl == null) {
			// Without an XBRL instance there are no history facts to read, so the context serves
			// nothing from now on.
			this.valid = false;
			return null;
		}
		this.inputProcessor.setXbrl(xbrl);
		this.inputProcessor.setCrReport(activeReport);
		// template.ini is read from the active report's template folder, not the history one.
		String activePath = ReportUtil.getTemplatePath(activeReport);
		String iniPath = Path.combine(activePath, "template.ini");
		inputProcessor.setTemplateIni(htmlReportProcessor.loadTemplateConfig(iniPath));

		inputProcessor.setCrReportServiceI(this.serviceHolder.getReportService());

		HtmlReport activeRep = htmlReportProcessor.getHtmlReport(activeReport);

		// The active HTML report is bound to the history instance's taxonomy and the active
		// template path before the processor uses it.
		activeRep.setTaxonomySet(xbrl.getOwnerDTS());
		activeRep.setTemplatePath(activePath);

		this.inputProcessor.setHtmlReport(activeRep);

		// activeDateCache comes from prepare, so an XBRL lookup made before prepare would hand the
		// processor a null cache.
		this.inputProcessor.dateCache = this.activeDateCache;

		// 初始化上期日期
		this.inputProcessor.historyDateCache = new XmtDateCache();
		this.inputProcessor.historyDateCache.setReportEndDate(DateUtil.toShortDate(historyReport.getEndDate()));
		// The history period dates are computed by the history mapping's template from the history
		// end date alone.
		documentMapping.getTemplate().calculateDates(this.inputProcessor.historyDateCache);

		// Same template path for both reports switches the processor into history-period mode.
		if (StringUtils.equals(this.reportContext.getTemplatePath(activeReport), this.templatePath)) {
			inputProcessor.historyPeriodMode = true;
		}

		// init runs last, after every setter above, with the map item of the first lookup.
		this.inputProcessor.init(mapItem);
		return this.inputProcessor;
	}

	public SchemeContext getSchemeContext() {
		return schemeContext;
	}

	public void setSchemeContext(SchemeContext schemeContext) {
		this.schemeContext = schemeContext;
	}

	public CrReport getActiveReport() {
		return activeReport;
	}

	/**
	 * Creates the cache on first use; returns null for a segment not loaded yet.
	 */
	public ValueDocument getPageDocs(String segment) {
		if (pageDocumentCache == null) {
			pageDocumentCache = new HashMap<String, ValueDocument>();
		}
		return this.pageDocumentCache.get(segment);
	}

	public void putPageDocs(String segment, ValueDocument vdoc) {
		if (pageDocumentCache == null) {
			pageDocumentCache = new HashMap<String, ValueDocument>();
		}
		this.pageDocumentCache.put(segment, vdoc);

	}

	/**
	 * Starts at the parent, not the control itself, and climbs to the root; true as soon as any
	 * ancestor is a tuple context in dc.
	 */
	private boolean hasTupleContextAncestor(DataContext dc, HtmlControl control) {
		HtmlControl tmp = control.getParentControl();
		while (tmp != null) {
			if (dc.containsTupleContext(dc, tmp)) {
				return true;
			}
			tmp = tmp.getParentControl();
		}
		return false;
	}

	/**
	 * Returns null while invalid. On the JSON path, every history tuple for the node's concept in
	 * every segment becomes one row. Each active child column takes its value from a matching
	 * history item, and a row is kept only when a non-key column got a value.
	 */
	public TupleRowset getTupleValue(final IMapInfo mapNode, DataContext dctx, ImDataConfig tupleConfig, MapItemType[] vv) {
		if (valid == false || historyReport == null) {
			return null;
		}
		// 使用历史电子文档处理
		if (this.useXbrlProcessor) {
			HistoryXbrlInputProcessor processor = initInputProcessor(mapNode);
			return processor == null ? null : processor.getTupleValue(mapNode, dctx, tupleConfig, this.copyMode, vv);
		}

		// Only a MapInfo that is itself a tuple child enables the ancestor check below, which
		// drops tuples outside any tuple context of dctx.
		MapInfo ti = (mapNode instanceof MapInfo) ? (MapInfo) mapNode : null;
		boolean optimize = ti != null && ti.isTupleChild(false);

		// The tuple config can override the context copy mode and the key type, whose default is
		// no primary key.
		XbrlCopyMode xcm = copyMode;
		TupleKeyType tkt = TupleKeyType.PK_NP;// 无主键
		if (tupleConfig != null) {
			xcm = tupleConfig.getCopyMode(copyMode);
			tkt = tupleConfig.getTupleKeyType(TupleKeyType.PK_NP);
		}

		List<MapItemType> select = new ArrayList<MapItemType>();
		List<MapItemType> firstSelect = new ArrayList<MapItemType>();
		List<MapItemType> others = new ArrayList<MapItemType>();

		// All history mappings for the concept are searched unless one has the node's own name;
		// then only that one is used, and the last such match wins. Example: maps [A, B, C] with
		// node B gives [B]; with node D all three are searched.
		IMapInfo[] conceptMaps = documentMapping.getConceptMaps(mapNode.getConcept());
		IMapInfo[] ii = conceptMaps;
		for (int i = 0, j = conceptMaps.length; i < j; i++) {
			IMapInfo mapInfo = conceptMaps[i];
			if (mapInfo.getName().equals(mapNode.getName())) {
				ii = new IMapInfo[] { mapInfo };
			}
		}

		TupleRowset result = null;
		RowSetDynaWrapper rs = null;
		try {
			// Each segment file is dataPath/segment.json, opened with the history report's
			// password token and cached even when empty.
			for (Entry<String, Set<String>> entry : this.pageMaps.entrySet()) {
				String segment = entry.getKey();
				ValueDocument docs = getPageDocs(segment);
				if (docs == null) {
					String path = StorageGate.makePath(this.dataPath, segment + ".json");
					docs = ValueDocument.fromJsonFile(historyReport.createPasswdToken(), path);
					putPageDocs(segment, docs);
				}
				if (docs.isEmpty()) {
					continue;
				}
				for (int i = 0, j = ii.length; i < j; i++) {
					IMapInfo mapItem = ii[i];
					List<HtmlControl> tuples = docs.getContentControlsFromName(mapItem.getName());
					if (tuples == null || tuples.isEmpty()) {// 上期不存在
						continue;
					}

					// 主键过滤
					for (int m = tuples.size() - 1; m > -1; m--) {
						HtmlControl tuple = tuples.get(m);
						if (!matchesPrimaryKey(tkt, vv, tuple)) {
							tuples.remove(m);
						}
					}
					if (tuples.isEmpty()) { // 都被过滤掉了
						continue;
					}

					// The row set is created at the first surviving tuple, with one column per
					// child of the active node.
					if (rs == null) {
						rs = new RowSetDynaWrapper(null, true);
						addDynaProperties(mapNode, rs);
					}
					// 建立映射子项
					MapInfo mapping = (MapInfo) this.documentMapping.getMapping(tuples.get(0).getTag());

					mapping.getChildItems(select);// 收集子项

					MapItemType[] values = select.toArray(new MapItemType[select.size()]);
					// 遍历组节点中的每个元组
					for (HtmlControl tuple : tuples) {
						if (optimize && !hasTupleContextAncestor(dctx, tuple)) {
							continue; // 提前拒绝，优化性能
						}

						// One bean per history tuple; it joins the row set only when columnCount
						// ends above zero.
						DynaBean bean = rs.createDynaBean();
						// 填充
						int columnCount = 0;
						// 遍历本期每个子项
						for (IMapInfo child : mapNode.getChildren()) {
							if (child instanceof MapItemType) {
								MapItemType current = (MapItemType) child;
								// A child item without a concept is matched by its plain name in
								// the history tuple and takes the control's inner text.
								if (StringUtils.isEmpty(current.getConcept())) {
									HtmlControl subControl = tuple.getContentControl(child.getName());
									if (subControl != null && subControl.getParent().isVanish() == false
											&& StringUtils.isNotEmpty(subControl.getValue())) {
										columnCount++;
										bean.set(child.getName(), subControl.getInnerText());
									}
									continue;
								}
								if (StringUtils.isEmpty(current.getConcept())) {
									if (this.schemeContext.isDebugEnabled()) {
										log.error(String.format("[%s] history report item: %s CONCEPT not found.",
												DataBuilder.currentTraceId(), current.getConcept()));
									}
									continue;
								}

								// Numeric concepts take the stricter branch of XC_SP_NUM in
								// collectConceptItems.
								boolean isName = queryContext.isNumericItem(current.getConcept());

								// Key columns (those in vv) are filled but not counted. Example:
								// vv holds a code item and a tuple has only the code filled, so
								// columnCount stays 0 and the row is dropped.
								boolean isFirst = ArrayUtils.contains(vv, current);
								// The caller's firstSelect receives the exact matches and others
								// receives the fallbacks.
								collectConceptItems(current, values, isName, xcm, firstSelect, others, isFirst);
								// Exact matches are tried in order and the first non-empty one
								// wins. Fallbacks are tried only when none hit; there every
								// non-empty one writes the same key, so the last one stays and
								// each one counts.
								boolean done = false;
								for (int l1 = 0, l2 = firstSelect.size(); l1 < l2; l1++) {
									current = firstSelect.get(l1);
									HtmlControl subControl = tuple.getContentControl(current.getName());
									if (subControl != null && subControl.getParent().isVanish() == false
											&& StringUtils.isNotEmpty(subControl.getValue())) {
										if (!isFirst) {
											columnCount++;
										}
										String value = subControl.getValue();
										value = convertValue(value, current, subControl);
										bean.set(child.getName().toLowerCase(), value);
										done = true;
										break;
									}
								}
								if (!done) { // 尝试其余同概念项
									for (int l1 = 0, l2 = others.size(); l1 < l2; l1++) {
										current = others.get(l1);
										HtmlControl subControl = tuple.getContentControl(current.getName());
										if (subControl != null && subControl.getParent().isVanish() == false
												&& StringUtils.isNotEmpty(subControl.getValue())) {
											if (!isFirst) {
												columnCount++;
											}
											String value = subControl.getValue();
											value = convertValue(value, current, subControl);
											bean.set(child.getName().toLowerCase(), value);
										}
									}
								}
							} else {
								// A non-item child is matched by name. Here the vanish flag of the
								// control itself is checked, not that of its parent.
								HtmlControl subControl = tuple.getContentControl(child.getName());
								if (subControl != null && StringUtils.isNotEmpty(subControl.getValue())
										&& subControl.isVanish() == false) {
									columnCount++;
									bean.set(child.getName().toLowerCase(), subControl.getInnerText());
								}
							}
						}
						if (columnCount > 0) {
							rs.add(bean);
							// Links the row to its source tuple control, so later steps can find
							// where the row came from.
							RowSetDynaWrapper.addTupleContext(bean, tuple);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(String.format("[%s] 根据item[%s]取历史数据，错误！\n", DataBuilder.currentTraceId(), mapNode.getName() + mapNode.getCaption()), e);
		}
		// A row set is produced only when at least one row survived; hint tags are copied only
		// when a tuple config was given.
		if (rs != null && rs.getRows().size() > 0) {
			result = new TupleRowset(dataInitializer, mapNode, mapNode.getConcept(), rs.getRows());
			result.setSourceType(DataSourceType.REPORT);
		}
		if (result != null && tupleConfig != null) {
			result.setHintTags(tupleConfig.getHintTags());
		}
		return result;
	}

	/**
	 * For a tuple with children, returns false at the first item child whose concept falls outside
	 * the active period. Non-tuples and empty tuples count as within.
	 */
	public boolean IsWithinReportPeriod(IMapInfo mapNode) {
		if (mapNode instanceof ITuple) {
			List<IMapInfo> children = mapNode.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				for (IMapInfo child : children) {
					if (child instanceof MapItemType) {
						MapItemType item = (MapItemType) child;
						if (!item.IsWithinReportPeriod(activeDateCache, this.getConcept(item.getConcept()))) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return true;
	}

	/**
	 * Only PK_SP filters. Every key item in vv needs some child of the tuple whose mapping
	 * isEquals it across both date caches, and one missing key rejects the tuple. An empty vv
	 * accepts every tuple; other key types accept all.
	 */
	private boolean matchesPrimaryKey(TupleKeyType tkt, MapItemType[] vv, HtmlControl tuple) {
		if (tkt == TupleKeyType.PK_SP) {
			boolean ret = true;
			for (MapItemType kv : vv) {
				MapItemType target = null;
				for (HtmlControl child : tuple.getChildren()) {
					IMapInfo mi = this.documentMapping.getMapping(child.getTag());
					if (!(mi instanceof MapItemType)) {
						continue;
					}
					MapItemType item = (MapItemType) mi;
					if (kv.isEquals(item, activeDateCache, historyDateCache)) {
						target = item;
						break;
					}
				}
				if (target == null) {
					return false;
				}
			}
			return ret;
		}

		return true;
	}

	/**
	 * Fills select with preferred history items and firstSelect with fallbacks; getValue reads
	 * select first. XC_NO leaves both empty, so getValue returns the null value.
	 */
	private void collectMatchingItems(MapItemType current, MapItemType[] values, boolean isName, XbrlCopyMode xcm,
			List<MapItemType> select, List<MapItemType> firstSelect) {
		select.clear();
		firstSelect.clear();
		// 建立上期的items

		switch (xcm) {
		case XC_NO: {
			break;
		}
		// Numeric items need a matching period. Other items keep each non-tuple-child candidate,
		// with matches in select and the rest as fallbacks. Example: text item, history X same
		// period and Y other period, gives select [X] and firstSelect [Y].
		case XC_SP_NUM: {
			if (isName) {
				for (MapItemType item : values) {
					if (current.isEquals(item, activeDateCache, historyDateCache) && !item.isTupleChild(true)) {
						select.add(item);
					}
				}
			} else {
				for (MapItemType item : values) {
					if (item.isTupleChild(true)) {
						continue; // 跳过
					}
					if (current.isEquals(item, activeDateCache, historyDateCache)) {
						select.add(item);
					} else {
						firstSelect.add(item);
					}
				}
			}
			break;
		}
		case XC_SP_ALL: {
			for (MapItemType item : values) {
				if (current.isEquals(item, activeDateCache, historyDateCache) && !item.isTupleChild(true)) {
					select.add(item);
				}
			}
			break;
		}
		case XC_SP_FIRST: {
			for (MapItemType item : values) {
				if (item.isTupleChild(true)) {
					continue; // 跳过
				}
				if (current.isEquals(item, activeDateCache, historyDateCache)) {
					select.add(item);
				} else {
					firstSelect.add(item);
				}
			}
			break;
		}
		// The active item itself is used, so the history document is searched by the active item's
		// name.
		case XC_COPY: {
			select.add(current);
			break;
		}
		case XC_COPY_DISLOCATION: {
			// With at most one candidate the active item's own name is used; otherwise the
			// taxonomy concept joins the isEquals check.
			if (values == null || values.length <= 1) {
				select.add(current);
				break;
			}
			for (MapItemType item : values) {
				if (current.isEquals(item, activeDateCache, historyDateCache, getConcept(current.getConcept()))
						&& !item.isTupleChild(true)) {
					select.add(item);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Same modes as collectMatchingItems, but candidates must share the active item's concept.
	 * Only XC_SP_NUM numeric and XC_SP_ALL also skip tuple children.
	 */
	private void collectConceptItems(MapItemType current, MapItemType[] values, boolean isName, XbrlCopyMode xcm,
			List<MapItemType> select, List<MapItemType> firstSelect, boolean isFirst) {
		select.clear();
		firstSelect.clear();
		String concept = current.getConcept();
		// 建立上期的items

		switch (xcm) {
		case XC_NO: {
			break;
		}
		case XC_SP_NUM: {
			if (isName) {
				for (MapItemType item : values) {
					if (StringUtils.equals(concept, item.getConcept())
							&& current.isEquals(item, activeDateCache, historyDateCache) && !item.isTupleChild(true)) {
						select.add(item);
					}
				}
			} else {
				for (MapItemType item : values) {
					if (!StringUtils.equals(concept, item.getConcept())) {
						continue;
					}
					if (current.isEquals(item, activeDateCache, historyDateCache)) {
						select.add(item);
					} else {
						firstSelect.add(item);
					}
				}
			}
			break;
		}
		case XC_SP_ALL: {
			for (MapItemType item : values) {
				if (StringUtils.equals(concept, item.getConcept())
						&& current.isEquals(item, activeDateCache, historyDateCache) && !item.isTupleChild(true)) {
					select.add(item);
				}
			}
			break;
		}
		case XC_SP_FIRST: {
			for (MapItemType item : values) {
				if (StringUtils.equals(concept, item.getConcept())) {
					if (current.isEquals(item, activeDateCache, historyDateCache)) {
						select.add(item);
					} else {
						firstSelect.add(item);
					}
				}
			}
			break;
		}
		case XC_COPY:
		// Key items take every candidate with the same concept; other items need isEquals with the
		// taxonomy concept.
		case XC_COPY_DISLOCATION: {
			for (MapItemType item : values) {
				if (isFirst && current.getConcept().equals(item.getConcept())) {
					select.add(item);
				} else if (current.isEquals(item, activeDateCache, historyDateCache,
						getConcept(current.getConcept()))) {
					select.add(item);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Returns ApiValue.NULL_VALUE while invalid or when nothing non-empty is found. On the JSON
	 * path it takes the first non-empty candidate, after converting it.
	 */
	public Object getValue(MapItemType mapItem, DataContext dc) {
		if (valid == false || historyReport == null) {
			return ApiValue.NULL_VALUE;
		}

		// 使用历史电子文档处理
		if (this.useXbrlProcessor) {
			HistoryXbrlInputProcessor processor = initInputProcessor(mapItem);
			Object value = processor == null ? null : processor.getValue(mapItem, dc, this.copyMode);
			return value == null ? ApiValue.NULL_VALUE : ApiValue.getEmptyValue(value);
		}

		if (copyMode == null) { // 默认不取历史数据
			return ApiValue.NULL_VALUE;
		}
		try {

			if (this.schemeContext.isDebugEnabled()) {
				log.debug(String.format("title = %s, name = %s", mapItem.toString(), mapItem.name));
			}

			// 建立上期的items
			MapItemType[] ii = documentMapping.getConceptItems(mapItem.getConcept());
			boolean isName = queryContext.isNumericItem(mapItem.getConcept());
			List<MapItemType> select = new ArrayList<MapItemType>();
			List<MapItemType> firstSelect = new ArrayList<MapItemType>();
			collectMatchingItems(mapItem, ii, isName, copyMode, select, firstSelect);

			// Segments are walked in pageMaps order, with exact matches then fallbacks inside each
			// one. A fallback hit in an earlier segment therefore beats an exact hit in a later
			// segment.
			for (Entry<String, Set<String>> entry : this.pageMaps.entrySet()) {
				String segment = entry.getKey();
				ValueDocument docs = getPageDocs(segment);
				if (docs == null) {
					String path = StorageGate.makePath(this.dataPath, segment + ".json");
					docs = ValueDocument.fromJsonFile(historyReport.createPasswdToken(), path);
					putPageDocs(segment, docs);
				}
				if (docs.isEmpty()) {
					continue;
				}
				HtmlControl control = null;
				int j = select.size();
				for (int i = 0; i < j; i++) {
					MapItemType selectItem = select.get(i);
					control = docs.getContentControlFromName(selectItem.getName());
					if (control != null && StringUtils.isNotEmpty(control.getValue())) {
						String value = convertValue(control.getValue(), selectItem, control);
						return value == null ? ApiValue.NULL_VALUE : ApiValue.getEmptyValue(value);
					}
				}

				j = firstSelect.size();
				for (int i = 0; i < j; i++) {
					MapItemType selectItem = firstSelect.get(i);
					control = docs.getContentControlFromName(selectItem.getName());
					if (control != null && StringUtils.isNotEmpty(control.getValue())) {
						String value = convertValue(control.getValue(), selectItem, control);
						return value == null ? ApiValue.NULL_VALUE : ApiValue.getEmptyValue(value);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the null value returned.
			log.error(String.format("根据item[%s]取历史数据，错误！\n", mapItem.name), e);
		}
		return ApiValue.NULL_VALUE;
	}

	/**
	 * Applies at most one numeric rule and returns the first that yields a number. Unparsable
	 * values fall through to the next rule and finally come back unchanged. The control must not
	 * be null.
	 */
	private String convertValue(String value, MapItemType current, HtmlControl control) {
		// Non-percent items with a base scale other than 1 are multiplied by it. Example: 12.5
		// with a scale of 100 (no fraction digits) gives 1250.0.
		if (BigDecimal.ONE.compareTo(current.getBaseScale()) != 0 && !current.isPercentItem()) {
			BigDecimal decimalValue = Decimal.parse(value);
			if (decimalValue != null) {
				return decimalValue.multiply(current.getBaseScale()).toPlainString();
			}
		}

		// 比例计算（如上期需要处理）
		if (!StringUtils.isEmpty(current.getMulRef())) {
			// The reference item is looked up in the same document as the value's control.
			List<HtmlControl> mulRefControls = control.getOwnerDocument().getContentControlsFromName(current.getMulRef());

			HtmlControl mulRefControl = null;
			// A single reference control is used directly. Otherwise the nearest ancestor,
			// starting from the parent, that contains a reference control decides which one.
			if (mulRefControls != null && mulRefControls.size() == 1) {
				mulRefControl = mulRefControls.get(0);
			} else if (control != null && mulRefControls != null) { // 根据上下文检索，如果未找到，暂不考虑跨表处理
				HtmlControl root = control.getParentControl();
				while (root != null) {
					for (HtmlControl cc : mulRefControls) {
						if (cc.isDecedantOf(root)) {
							mulRefControl = cc;
							break;
						}
					}
					if (mulRefControl != null) {
						break;
					} else {
						root = root.getParentControl();
					}
				}
			}

			if (mulRefControl != null) { // 相乘
				BigDecimal decimalValue = Decimal.parse(value);
				if (decimalValue != null) {
					BigDecimal decimalValue2 = Decimal.parse(mulRefControl.getInnerText());
					if (decimalValue2 != null) {
						// The value is multiplied by the reference control's inner text.
						return decimalValue.multiply(decimalValue2).toPlainString();
					}
				}
			}
		}

		// 百分比到实际值
		if (current.isPercentItem()) { // 百分比
			// Percent items are scaled only when the text has no % sign. Example: 0.125 with a
			// scale of 100 gives 12.500.
			if (BigDecimal.ONE.compareTo(current.getBaseScale()) != 0 && !StringUtils.endsWith(value, "%")) {
				BigDecimal decimalValue = Decimal.parse(value);
				if (decimalValue != null) {
					return decimalValue.multiply(current.getBaseScale()).toPlainString();
				}
			}
		}
		return value;
	}

	/**
	 * valid is reset first, so any early return below leaves the context invalid and the lookups
	 * empty.
	 */
	public void prepare(QueryContext qc) {
		this.valid = false;
		this.queryContext = qc;
		HtmlReportContext rc = (HtmlReportContext) qc.getReportContext();
		this.dataPath = rc.getDataPath(this.historyReport);
		this.templatePath = rc.getTemplatePath(this.historyReport);

		// 取该报告对应的数据的文件是否存在
		File f = new File(dataPath);
		// No data folder for the history report means there is nothing to read.
		if (!f.exists()) {
			return;
		}
		try {
			String normalTplPath = StorageGate.makePath(this.templatePath, "Normal.page");
			// Segments come from the history template's Normal.page.
			this.pageMaps = rc.getPageMaps(normalTplPath);

			//追加情景标记的页关联信息
			String reportHome=SystemConfig.getReportHome() + File.separator + this.historyReport.getTemplateId().getRelativePath()+File.separator;
			String tpl_iniPath=StorageGate.makePath(reportHome, "template.ini");//template.ini的路径
			IniReader tItemReader = new IniReader();
			// A failed template.ini load is printed and ignored, leaving the reader empty.
			try {
				tItemReader.load(tpl_iniPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			List pageScenarios = this.serviceHolder.getReportService().findPageScenario(this.historyReport,dataInitializer.getQueryParams());
			Map<String, Set<String>> pagesMap=new HashMap<String, Set<String>>();
			// pagesMap is filled with segment to scenario-segment names. Each scenario name gets
			// the same set as its segment. Example: {P1:{a}} with {P1:{P1_s}} becomes {P1:{a},
			// P1_s:{a}}, so P1_s.json is also read.
			dataInitializer.initScenaioMap(tItemReader, pagesMap, pageScenarios,reportHome);
			if (MapUtils.isNotEmpty(pagesMap)) {
				Map<String, Set<String>> pageMap = new HashMap<String, Set<String>>();
				for (Entry<String, Set<String>> entry : this.pageMaps.entrySet()) {
					if (pagesMap.containsKey(entry.getKey())) {
						for (String s : pagesMap.get(entry.getKey())) {
							pageMap.put(s, entry.getValue());
						}
					}
				}
				this.pageMaps.putAll(pageMap);
			}
			
			String mappingPath = StorageGate.makePath(this.templatePath, "Normal.map");
			this.documentMapping = rc.getMapping(mappingPath);

			// Without the history mapping, or a template for it from Normal_tpl.xml, the context
			// stays invalid.
			if (this.documentMapping == null) {
				log.error("历史报告的映射未找到！" + mappingPath);
				return;
			} else if (this.documentMapping.getTemplate() == null) { // 模板
				String tplxmlPath = StorageGate.makePath(this.templatePath, "Normal_tpl.xml");
				XmtTemplate tpl = rc.getTemplate(tplxmlPath);
				if (tpl == null) {
					log.error("历史报告的模板未找到！" + tplxmlPath);
					return;
				}
				this.documentMapping.setTemplate(tpl);
			}
		} catch (Exception e) {
			log.error("加载历史报告映射信息错误：", e);
			return;
		}

		// With no scheme context these settings keep their defaults, so reading stays on the XBRL
		// path.
		if (this.schemeContext != null) {
			//方案标记中含 HIS_JSON 时使用JSON方式
			String[] itemTags = ImDataConfig.getHintTags(this.schemeContext.getDataScheme().getSchemeTag());
			this.useXbrlProcessor = !ArrayUtils.contains(itemTags, "HIS_JSON");
			this.copyMode = ImDataConfig.getCopyMode(itemTags, null);

			// The history config can force JSON, but supplies a copy mode only when the tags gave
			// none.
			ImDataConfig historyConfig = this.schemeContext.getHistoryConfig();
			if (historyConfig != null) {
				//取配置信息，可覆盖现在的
				if(historyConfig.hasHint("HIS_JSON")){
					this.useXbrlProcessor = false;
				}
				if (this.copyMode == null) {
					XbrlCopyMode configCopyMode = historyConfig.getCopyMode(null);
					if (configCopyMode != null) {
						this.copyMode = configCopyMode;
					}
				}
			}
			
			//本期与上期模板不同时，改用XBRL方式
			if (this.useXbrlProcessor == false && this.activeReport.getTemplateId() != historyReport.getTemplateId()) {
				this.useXbrlProcessor = true;
				if (this.schemeContext.isDebugEnabled()) {
					log.warn(String.format("[%s] 当前报告和上期报告不是同一模板，不能使用JSON方式访问", DataBuilder.currentTraceId()));
					log.warn(String.format("[%s] [%s] [%s][%s]", DataBuilder.currentTraceId(), activeReport.getId(),
							activeReport.getStockCode(), activeReport.getEndDate()));
					log.warn(String.format("[%s] 当前：[%s]", DataBuilder.currentTraceId(), activeReport.getTemplateId().getAppKey()));
					log.warn(String.format("[%s] 上期：[%s]", DataBuilder.currentTraceId(), historyReport.getTemplateId().getAppKey()));
				}
			}
		}
		if (this.copyMode == null) {
			this.copyMode = XbrlCopyMode.XC_SP_NUM;
		}

		// 初始化当前日期
		this.activeDateCache = new XmtDateCache();
		this.activeDateCache.setReportEndDate(this.reportContext.getReportEndDate());
		this.activeDateCache.setReportStartDate(this.reportContext.getReportStartDate());
		XmtTemplate activeTemplate = this.reportContext.getActiveTemplate();
		if (activeTemplate == null) {
			log.error("加载当前报告映射信息错误");
			return;
		}

		this.activeDateCache.setXdbParams(dataInitializer.getQueryParams());
		activeTemplate.calculateDates(this.activeDateCache);

		// 初始化上期日期
		this.historyDateCache = new XmtDateCache();
		this.historyDateCache.setReportEndDate(DateUtil.toShortDate(historyReport.getEndDate()));
		this.historyDateCache.setXdbParams(dataInitializer.getQueryParams());
		this.documentMapping.getTemplate().calculateDates(this.historyDateCache);

		// Reached only after paths, mapping, template and both date caches are ready.
		this.valid = true;
	}

	@Override
	public boolean isValid() {
		return this.valid;
	}

	public HtmlReportContext getReportContext() {
		return reportContext;
	}

	public void setReportContext(HtmlReportContext reportContext) {
		this.reportContext = reportContext;
	}

	/**
	 * Adds one column per child of the node: String for items and Object for others, under the
	 * child's name as given.
	 */
	private void addDynaProperties(IMapInfo mapInfo, RowSetDynaWrapper rs) {
		List ii = new ArrayList();
		List<IMapInfo> list = mapInfo.getChildren();
		for (IMapInfo mapItem : list) {
			if (mapItem instanceof MapItemType) {
				ii.add(rs.createDynaProperty(mapItem.getName(), String.class));
			} else {
				ii.add(rs.createDynaProperty(mapItem.getName(), Object.class));
			}
		}
		rs.addProperties(ii);
	}

}
