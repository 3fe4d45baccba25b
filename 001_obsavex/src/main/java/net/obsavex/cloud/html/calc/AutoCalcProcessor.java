/*
 * Fills empty numeric controls of an HTML report with values computed from the rules in the
 * template's CustomAlgorithm.xml. process() loads those rules and the Normal.page map from page id
 * to item names, caching both per template path in the server's mapping cache. It then groups the
 * report pages by id and, for each function definition that matches the report type and fund-type
 * parameter, visits the mapping items of that definition's concept. calcItem and calcTupleItem
 * find or create the empty target controls, and calcControl and calcTupleControl take each operand
 * from page controls, priority operands or defaults and fold them with sumValues. Pages that
 * receive a non-zero result are recorded and returned by getModified after process.
 */
package net.obsavex.cloud.html.calc;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlReport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.report.MappingCacheValue;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.Int32;
import system.xmlmind.util.ArrayUtil;

/**
 * 自动计算处理器。
 */
public class AutoCalcProcessor {
	private static final Logger logger = LoggerFactory
			.getLogger(AutoCalcProcessor.class);
	private HtmlReport report;
	private DocumentMapping mapping;
	private XmtTemplate template;
	private CustomAlgorithm customAlgorithm;
	private ServerContext serverContext;
	/**
	 * Created lazily by markModified, so it stays null when nothing was written and getModified
	 * may then return null.
	 */
	private HashSet<HtmlPage> modifiedPages;
	/**
	 * Built only inside process; until then getPagesById falls back to scanning every report page.
	 */
	private Map<String, HtmlPage[]> pagesById;
	/**
	 * Maps a page id to the set of item names on that page; a value injected through setPageMaps
	 * stops getPageMaps from reading Normal.page.
	 */
	private PageMaps pageMaps;

	public AutoCalcProcessor(ServerContext serverContext, HtmlReport report) {
		this.serverContext = serverContext;
		this.report = report;
		this.mapping = report.getMapping();
		this.template = report.getTemplate();
	}

	public void setPageMaps(PageMaps value) {
		pageMaps = value;
	}

	/**
	 * Looks up the entry keyed by the full file path inside the template's MappingCacheValue;
	 * returns null when there is no cache or the entry is not a CustomAlgorithm.
	 */
	private CustomAlgorithm getCachedAlgorithm(String file) {
		if (StringUtils.isEmpty(file))
			return null;
		Object o = serverContext.getCacheManager().getCache(CacheType.Mapping,
				getTemplatePath());
		if (o instanceof MappingCacheValue) {
			o = ((MappingCacheValue) o).get(file);
			if (o instanceof CustomAlgorithm)
				return (CustomAlgorithm) o;
		}
		return null;
	}

	/**
	 * Same lookup as getCachedAlgorithm, but accepts only a PageMaps entry.
	 */
	private PageMaps getCachedPageMaps(String file) {
		if (StringUtils.isEmpty(file))
			return null;
		Object o = serverContext.getCacheManager().getCache(CacheType.Mapping,
				getTemplatePath());
		if (o instanceof MappingCacheValue) {
			o = ((MappingCacheValue) o).get(file);
			if (o instanceof PageMaps)
				return (PageMaps) o;
		}
		return null;
	}

	private String getTemplatePath() {
		return template.getTemplateFullPath(serverContext);
	}

	private CustomAlgorithm loadCustomAlgorithm() {
		String templeUrl = getTemplatePath();
		String file = Path.combine(templeUrl, "CustomAlgorithm.xml");
		// The file must still exist on disk, so removing it turns auto calculation off even when a
		// parsed copy is cached.
		if (new File(file).exists()) {
			CustomAlgorithm ca = getCachedAlgorithm(file);
			// 无需要更新，则直接返回。
			if (ca != null)
				return ca;
			try {
				customAlgorithm = new CustomAlgorithm();
				customAlgorithm.load(file);
				Object o = serverContext.getCacheManager().getCache(
						CacheType.Mapping, templeUrl);
				// Adds to the template's existing cache or creates one; if the cache slot holds
				// some other type, the rules are still returned but are not cached.
				if (o instanceof MappingCacheValue) {
					((MappingCacheValue) o).put(file, customAlgorithm);
				} else if (o == null) { // 缓存模板的Mapping。
					MappingCacheValue mcv = new MappingCacheValue();
					serverContext.getCacheManager().cache(CacheType.Mapping,
							templeUrl, mcv);
					mcv.put(file, customAlgorithm);
				}
				return customAlgorithm;
			} catch (Throwable e) {
				logger.error("load auto calc config", e);
			}
		}
		return null;
	}

	/**
	 * 基于定义名称的页面映射。
	 * 
	 * @return
	 */
	public PageMaps getPageMaps() {
		// An injected or previously loaded map takes precedence over the file and the cache.
		if (pageMaps != null)
			return pageMaps;
		String templeUrl = getTemplatePath();
		String file = Path.combine(templeUrl, "Normal.page");
		if (new File(file).exists()) {
			PageMaps nv = getCachedPageMaps(file);
			// 无需要更新，则直接返回。
			if (nv != null) {
				pageMaps = nv;
				return pageMaps;
			}
			try {
				// Normal.page is read as UTF-8 JSON straight into PageMaps.
				nv = (PageMaps) JSonHelper.readValue(IOHelper.readAllUtf8(file),
						PageMaps.class);
				Object o = serverContext.getCacheManager().getCache(
						CacheType.Mapping, templeUrl);
				if (o instanceof MappingCacheValue) {
					((MappingCacheValue) o).put(file, nv);
				} else if (o == null) { // 缓存模板的Mapping。
					MappingCacheValue mcv = new MappingCacheValue();
					serverContext.getCacheManager().cache(CacheType.Mapping,
							templeUrl, mcv);
					mcv.put(file, nv);
				}
				pageMaps = nv;
				return pageMaps;
			} catch (Throwable e) {
				logger.error("load page mapping", e);
			}
		} else {
			logger.debug("no Noraml.page file.");
		}
		return null;
	}

	/**
	 * Returns false when the rules, the page map or any matching function definition is missing,
	 * or when no control received a value.
	 */
	public boolean process() throws IOException {
		customAlgorithm = loadCustomAlgorithm();
		if (customAlgorithm == null)
			return false;
		pageMaps = getPageMaps();
		if (pageMaps == null)
			return false;
		// Groups pages by id in report order, e.g. pages A1(id "a"), B(id "b"), A2(id "a") give
		// "a" → [A1, A2] and "b" → [B].
		pagesById = new HashMap<String, HtmlPage[]>();
		for (HtmlPage p : report.getPages()) {
			HtmlPage[] tp = pagesById.get(p.getPageId());
			if (tp == null) {
				pagesById.put(p.getPageId(), new HtmlPage[] { p });
			} else
				pagesById.put(p.getPageId(), (HtmlPage[]) ArrayUtil.append(tp,
						p));
		}
		ReportSetting setting = report.getReportSetting();
		List<FunctionDefinition> lfs = customAlgorithm.getCustomFunctions(
				setting.getReportType(),
				setting.getParameterAsString("jj_fund_type"));
		if (lfs == null || lfs.isEmpty())
			return false;

		for (FunctionDefinition fd : lfs) {
			// 处理元组的计算。
			if ("functionTtuple".equals(fd.getLocalName())) {
				for (MapItemType m : mapping.getConceptItems(fd.getConcept())) {
					if (fd.isEqualItem(m, template))
						calcTupleItem(fd, m);
				}
			} else { // 普通计算类型。
				for (MapItemType m : mapping.getConceptItems(fd.getConcept())) {
					if (fd.isEqualItem(m, template))
						calcItem(fd, m);
				}
			}
		}
		if (modifiedPages == null || modifiedPages.isEmpty())
			return false;
		return true;
	}

	public Set<HtmlPage> getModified() {
		return modifiedPages;
	}

	/**
	 * An empty id yields HtmlPage.Empty, and an unknown id also yields HtmlPage.Empty once the
	 * index exists.
	 */
	private HtmlPage[] getPagesById(String id) {
		if (StringUtils.isEmpty(id))
			return HtmlPage.Empty;
		if (this.pagesById == null) {
			List<HtmlPage> list = new ArrayList<HtmlPage>();
			for (HtmlPage p : report.getPages()) {
				if (StringUtils.equals(p.getPageId(), id))
					list.add(p);
			}
			return list.toArray(new HtmlPage[0]);
		} else {
			HtmlPage[] pages = pagesById.get(id);
			return pages != null ? pages : HtmlPage.Empty;
		}
	}

	/**
	 * 普通类型的计算。
	 * 
	 * @param fd
	 * @param m
	 */
	private void calcItem(FunctionDefinition fd, MapItemType m) {
		try {
			// 基于映射重新从实例文档中获得普通项目的值。
			String pageId = null;
			// The first entry in the map's iteration order that lists the item fixes the page id,
			// so an item listed under several ids is only filled on one of them.
			for (Map.Entry<String, Set<String>> e : pageMaps.entrySet()) {
				if (e.getValue().contains(m.getName())) {
					pageId = e.getKey();
					break;
				}
			}
			if (pageId == null)
				return;
			for (HtmlPage page : getPagesById(pageId)) {
				ValueDocument xdoc = page.getDocument();
				List<HtmlControl> list = xdoc.getContentControlsFromName(m
						.getName());
				IMapInfo parent = m.getParent();
				// Under a repeating parent, each parent control that holds no item control gets a
				// new empty item control with the document's next id, so every parent instance has
				// a target.
				if (parent != null) {
					List<HtmlControl> hcc = xdoc.getContentControlsFromName(parent
							.getName());
					for (HtmlControl itemCtrl : list) {
						if (itemCtrl.getParent() != null)
							hcc.remove(itemCtrl.getParent());
					}
					for (HtmlControl parentCtrl : hcc) {
						HtmlControl hc = new HtmlControl(m.getName());
						parentCtrl.appendChild(hc);
						hc.setId(Integer.toString(xdoc.getNextId()));
						list.add(hc);
					}
				}
				// 去掉有值控件。
				for (int i = list.size() - 1; i > -1; i--) {
					if (!StringUtils.isEmpty(list.get(i).getValue()))
						list.remove(i);
				}
				for (HtmlControl hc : list) {
					calcControl(fd, hc, m, page);
				}
			}
		} catch (Throwable e) {
			logger.error("calc item " + m, e);
		}
	}

	/**
	 * 计算合计值。
	 * 
	 * @param fd
	 * @param hc
	 */
	private void calcControl(FunctionDefinition fd, HtmlControl hc,
			MapItemType m, HtmlPage oCPage) {
		// Collects one value per calc element of the definition, then folds them in order with
		// sumValues.
		List<CalcElementValue> cps = new ArrayList<CalcElementValue>();
		for (CalcElement ce : fd.getCalcElements()) {
			CalcElementValue cep = new CalcElementValue(ce);
			MapItemType thism = null;
			MapItemType sourceItem = null;
			List<MapItemType> allMaps = new ArrayList<MapItemType>();
			// thism ends as the last matching item, and sourceItem as the last match whose parent
			// is the same object as the target's parent.
			for (MapItemType mt : mapping.getConceptItems(ce.getConcept())) {
				if (ce.isEqualItem(mt, template)) {
					thism = mt;
					allMaps.add(mt);
					if (mt.getParent() == m.getParent()) // 处理在DOM上最接近的控件的有值。
						sourceItem = mt;
				}
			}
			if (sourceItem != null) {
				for (HtmlPage p : getPagesWithItem(sourceItem, oCPage)) {
					for (HtmlControl l : p.getDocument()
							.getContentControlsFromName(sourceItem.getName())) {
						// Each non-empty control overwrites the previous one, so the last control
						// in page order supplies this operand's single value.
						if (!StringUtils.isEmpty(l.getInnerText()))
							cep.setValue(l.getInnerText());
					}
				}
			} else {
				// 1 从源文档（元数据）中获得计算项目的值。
				for (MapItemType mt : allMaps) {
					for (HtmlPage p : getPagesWithItem(mt, oCPage)) {
						for (HtmlControl l : p.getDocument()
								.getContentControlsFromName(mt.getName())) {
							if (!StringUtils.isEmpty(l.getInnerText()))
								cep.setValue(l.getInnerText());
						}
					}
				}
			}
			// 2 从源文档或其它地方获得优先级（次选项目）项目的值。
			if (!StringUtils.isEmpty(cep.getValue())) {
			} else if (!ce.getCalcPriorities().isEmpty()) {
				BigDecimal bv = this.calcFromPriorities(ce, oCPage, thism);
				if (bv != null)
					cep.setDecimalValue(bv);
			}
			// 3 使用默认值（数量）。
			if (cep.getDecimalValue() == null)
				cep.setDecimalValue(ce.getDefaultValue());
			cps.add(cep);
		}
		// 计算未赋值。
		BigDecimal bv = this.sumValues(cps, m);
		// A null or zero result leaves the control unchanged and the page unmarked.
		if (bv != null && BigDecimal.ZERO.compareTo(bv) != 0) {
			hc.setText(m.formatValue(bv.toPlainString()));
			markModified(oCPage);
		}
	}

	private void markModified(HtmlPage oCPage) {
		if (this.modifiedPages == null)
			this.modifiedPages = new HashSet<HtmlPage>();
		this.modifiedPages.add(oCPage);
	}

	/**
	 * 从CalcElementPriority上获得关联的值，计算CalcElement的值。
	 * 
	 * @param ce
	 * @param oCPage
	 * @return
	 */
	private BigDecimal calcFromPriorities(CalcElement ce, HtmlPage oCPage,
			MapItemType thisItem) {
		// Each priority operand takes the last non-empty control text, or its own default, and the
		// operands are folded with thisItem's decimals, forming a sub-formula for one calc
		// element.
		List<CalcElementValue> cps = new ArrayList<CalcElementValue>();
		for (CalcElementPriority ce1 : ce.getCalcPriorities()) {
			CalcElementValue cep = new CalcElementValue(ce1);
			// 可有多项有此项目。
			for (MapItemType mt : mapping.getConceptItems(ce1.getConcept())) {
				if (ce1.isEqualItem(mt, template)) {
					for (HtmlPage p : getPagesWithItem(mt, oCPage)) {
						for (HtmlControl l : p.getDocument()
								.getContentControlsFromName(mt.getName())) {
							if (!StringUtils.isEmpty(l.getInnerText()))
								cep.setValue(l.getInnerText());
						}
					}
				}
			}
			if (cep.getDecimalValue() == null) {
				cep.setDecimalValue(ce1.getDefaultValue());
			}
			cps.add(cep);
		}
		return sumValues(cps, thisItem);
	}

	/**
	 * 求和
	 * 
	 * @param list
	 *            项目列表。
	 * @param bi
	 *            计算出项目。
	 * @return
	 */
	private BigDecimal sumValues(List<CalcElementValue> list, MapItemType bi) {
		// Left-to-right fold from zero with no operator precedence, e.g. +5, -2, *3 gives
		// ((0+5)-2)*3 = 9; a leading "*" or "/" therefore acts on zero.
		BigDecimal av = BigDecimal.ZERO;
		int count = 0;
		for (CalcElementValue c : list) {
			if (c.getDecimalValue() == null)
				continue;
			// count covers only non-zero operands, so a list that is all null or zero returns null
			// and nothing is written; a weight outside the five symbols is counted but leaves av
			// unchanged.
			if (BigDecimal.ZERO.compareTo(c.getDecimalValue()) != 0)
				count++;
			switch (c.getAtom().getWeight()) {
			case "+":
				av = av.add(c.getDecimalValue());
				break;
			case "-":
				av = av.subtract(c.getDecimalValue());
				break;
			case "*":
				av = av.multiply(c.getDecimalValue());
				break;
			case "/":
				// A zero divisor aborts the whole sum with null rather than throwing.
				if (BigDecimal.ZERO.compareTo(c.getDecimalValue()) == 0)
					return null;
				// The scale is the larger of av's current scale and the item's display decimals
				// (parsed with a fallback of 0), e.g. 10 / 3 with "2" gives 3.33 rounded half-up.
				int se = av.scale();
				if (bi != null) {
					int osc = Int32.parse(bi.getShowDecimals(true), 0);
					if (se < osc)
						se = osc;
				}
				av = av.divide(c.getDecimalValue(), se, BigDecimal.ROUND_HALF_UP);
				break;
			case "%":
				// A zero modulus likewise returns null for the whole sum.
				if (BigDecimal.ZERO.compareTo(c.getDecimalValue()) == 0)
					return null;
				av = av.remainder(c.getDecimalValue());
				break;
			}
		}
		return count == 0 ? null : av;
	}

	/**
	 * 获得包含同名项目的页面。
	 * 
	 * @param item
	 * @param oCPage
	 *            原始的计算页面。
	 * @return
	 */
	private List<HtmlPage> getPagesWithItem(MapItemType item,
			HtmlPage oCPage) {
		List<HtmlPage> list = new ArrayList<HtmlPage>();
		PageMaps pms = getPageMaps();
		if (pms == null)
			return list;
		// When the page being calculated lists the item, only that page is searched, which keeps
		// values local to it; otherwise every page whose id lists the item is searched.
		Set<String> set = pms.get(oCPage.getPageId());
		if (set != null && set.contains(item.getName())) {
			list.add(oCPage);
			return list;
		}
		for (Map.Entry<String, Set<String>> e : pageMaps.entrySet()) {
			if (e.getValue().contains(item.getName())) {
				for (HtmlPage p : getPagesById(e.getKey())) {
					list.add(p);
				}
			}
		}
		return list;
	}

	/**
	 * Finds or creates the empty target controls the same way calcItem does, but hands each one to
	 * calcTupleControl.
	 */
	private void calcTupleItem(FunctionDefinition fd, MapItemType m) {
		try {
			// 基于映射重新从实例文档中获得普通项目的值。
			String pageId = null;
			for (Map.Entry<String, Set<String>> e : pageMaps.entrySet()) {
				if (e.getValue().contains(m.getName())) {
					pageId = e.getKey();
					break;
				}
			}
			if (pageId == null)
				return;
			for (HtmlPage page : getPagesById(pageId)) {
				ValueDocument xdoc = page.getDocument();
				List<HtmlControl> list = xdoc.getContentControlsFromName(m
						.getName());
				// 添加不存在的重复元组。
				IMapInfo parent = m.getParent();
				if (parent != null) {
					List<HtmlControl> hcc = xdoc.getContentControlsFromName(parent
							.getName());
					for (HtmlControl itemCtrl : list) {
						if (itemCtrl.getParent() != null)
							hcc.remove(itemCtrl.getParent());
					}
					for (HtmlControl parentCtrl : hcc) {
						HtmlControl hc = new HtmlControl(m.getName());
						parentCtrl.appendChild(hc);
						hc.setId(Integer.toString(xdoc.getNextId()));
						list.add(hc);
					}
				}
				// 去掉有值控件。
				for (int i = list.size() - 1; i > -1; i--) {
					if (!StringUtils.isEmpty(list.get(i).getValue()))
						list.remove(i);
				}
				for (HtmlControl hc : list) {
					calcTupleControl(fd, hc, m, page);
				}
			}
		} catch (Throwable e) {
			logger.error("calc item " + m, e);
		}
	}

	/**
	 * 计算元组类型的合计值。
	 * 
	 * @param fd
	 *            计算定义。
	 * @param thisTuple
	 *            原始元组定义。
	 * @param tupleItem
	 *            计算的元组内项目。
	 * @param oCPage
	 */
	private void calcTupleControl(FunctionDefinition fd, HtmlControl thisTuple,
			MapItemType tupleItem, HtmlPage oCPage) {
		// Unlike calcControl, each non-empty control adds its own operand with the element's
		// weight, so a "+" element adds up every occurrence.
		List<CalcElementValue> cps = new ArrayList<CalcElementValue>();
		// When set, the tuplename attribute limits values to items inside that child tuple of the
		// current tuple control.
		final String ttName = fd.getAttributeValue("tuplename");
		for (CalcElement ce : fd.getCalcElements()) {
			int count = 0;
			MapItemType thism = null;
			MapItemType sourceItem = null; // 用于获得最接近值。
			MapItemType sourceTupleItem = null;// 用于获得元组内项目的值。
			List<MapItemType> allMaps = new ArrayList<MapItemType>();
			for (MapItemType mt : mapping.getConceptItems(ce.getConcept())) {
				if (ce.isEqualItem(mt, template)) {
					thism = mt;
					allMaps.add(mt);
					if (mt.getParent() == tupleItem.getParent()) // 同一个元组的值。
						sourceItem = mt;
					if (!StringUtils.isEmpty(ttName)) {// 只使用当前元组下面的动态子元组。
						if (CalcElement.isChildItemOf(ttName, mt)) {
							sourceTupleItem = mt;
						}
					}
				}
			}
			// 优先从最接近的同元组内项目获得值。
			if (sourceItem != null) {
				for (HtmlPage p : getPagesWithItem(sourceItem, oCPage)) {
					for (HtmlControl l : p.getDocument()
							.getContentControlsFromName(sourceItem.getName())) {
						if (!StringUtils.isEmpty(l.getInnerText())) {
							CalcElementValue cep = new CalcElementValue(ce);
							cep.setValue(l.getInnerText());
							cps.add(cep);
							count++;
						}
					}
				}
			} else if (sourceTupleItem != null) { // 从当前元组下获得值。
				// A null parent control disables the descendant filter, so values from every
				// control with that name are taken.
				HtmlControl parentHc = CalcElement.getControlWithTupleConcept(
						ttName, thisTuple, mapping, sourceTupleItem);
				for (HtmlPage p : getPagesWithItem(sourceTupleItem, oCPage)) {
					for (HtmlControl l : p.getDocument()
							.getContentControlsFromName(
									sourceTupleItem.getName())) {
						if (StringUtils.isEmpty(l.getInnerText()))
							continue;
						if (parentHc == null || l.isDecedantOf(parentHc)) {
							CalcElementValue cep = new CalcElementValue(ce);
							cep.setValue(l.getInnerText());
							cps.add(cep);
							count++;
						}
					}
				}
			} else {
				// 1
				// 从源文档（元数据）中获得计算项目的值。到此可能从同名的元组获得值。并计算总和。或者使用默认值。
				for (MapItemType mt : allMaps) {
					for (HtmlPage p : getPagesWithItem(mt, oCPage)) {
						for (HtmlControl l : p.getDocument()
								.getContentControlsFromName(mt.getName())) {
							if (!StringUtils.isEmpty(l.getInnerText())) {
								CalcElementValue cep = new CalcElementValue(ce);
								cep.setValue(l.getInnerText());
								cps.add(cep);
								count++;
							}
						}
					}
				}
			}
			// 2
			// 第一步没有获得值时，从源文档或其它地方获得优先级（次选项目）项目的值。
			if (count == 0) {
				if (!ce.getCalcPriorities().isEmpty()) {
					BigDecimal bv = this
							.calcFromPriorities(ce, oCPage, thism);
					if (bv != null) {
						CalcElementValue cep = new CalcElementValue(ce);
						cep.setDecimalValue(bv);
						cps.add(cep);
						count++;
					}
				}
			}
			// 3 使用默认值（数量）。
			if (count == 0 && ce.getDefaultValue() != null) {
				// The default is stored as text, just like values read from controls.
				CalcElementValue cep = new CalcElementValue(ce);
				cep.setValue(ce.getDefaultValue().toPlainString());
				cps.add(cep);
				count++;
			}
			// 4 如果前面都没有取到值，则添加一个空值。
			if (count == 0) {
				CalcElementValue cep = new CalcElementValue(ce);
				cps.add(cep);
				count++;
			}
		}
		// 计算未赋值。
		BigDecimal bv = this.sumValues(cps, tupleItem);
		// The result goes to the target tuple control only when it is non-null and non-zero.
		if (bv != null && BigDecimal.ZERO.compareTo(bv) != 0) {
			thisTuple.setText(tupleItem.formatValue(bv.toPlainString()));
			markModified(oCPage);
		}
	}


}
