package net.obsavex.cloud.html.validation;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.XdbService;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.core.formula.FormulaProcessor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.ExtendBuilder;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.FormulaBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.RangeUtils;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleWrappedObject;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
	
	protected XbrlInstance _instance;
	XbrlInstance instance;
	ContextBuilder contextBuilder;
	/**
	 * XBRL指标映射文档
	 */
	DocumentMapping mapping;
	/**
	 * 公告模板
	 */
	protected XmtTemplate _template;
	XmtDateCache dateCache;

	protected TaxonomySet _dts;
	ControlCellGroup controlGroup = new ControlCellGroup();
	int counter;
	int errorCount;
	protected HtmlReport _report;
	Collection<String> activeNames;
	private String ruleKey;
	private String currencyScope;
	DataFormatter formatter = new DataFormatter();
	/**
	 * 服务器上下文
	 */
	ServerContext serverContext;
	Repository repository;
	boolean applyConceptAttributes;
	Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();
	HtmlProcessContext htmlContext;
	boolean validateEnabled = true;
	private ExtendBuilder extendBuilder;
	public static EnumSet<AccelerateType> AccelarateTypes;

	/**
	 * 存放校验结果的Result
	 */
	ValidateResult validateResult;
	/**
	 * 是否检查Duplicate指标
	 */
	private boolean checkDuplicates;
	SectionRowCache cellLocator;
	private Boolean dateCacheApplied;
	private Method reflectMethod;
	private ProcessContext processContext2;
	private static Map<String, String> currencyMap;
	/**
	 * 回避 getUnitBuilder().createStdUnit() 的占用时间，以提高性能
	 */
	Map<String, String> stdUnitCache = new HashMap<String, String>();
	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();

	protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();
	private XdbParams xdbParams;
	private XdbService xdbService;
	/**
	 * Xbrl Units 注册表插件
	 */
	private UnitsRegistryPlugin unitsPlugin;
	List<String> compareIds = null;
	List<String> failedNames = null;

	private class SelectBinding {
		XmtSelect select;
		Fact fact;
		MapItemType itemType;

		private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType) {
			this.select = select;
			this.fact = fact;
			this.itemType = itemType;
		}

	}

	class CellLocator {
		Range range;
		Sheet sheet;
		XlRange xlRange;
		int rowSpan;
		int colSpan;
		MapTuple tuple;
		ForEach forEach;
		DocumentMapping mapping;
		List<Fact> facts;

		XlRangeContext rangeContext;
		Range currentRange;
		int offset;

		/**
		 * Returns null when the row or the cell does not exist in the sheet, so callers must
		 * expect null for blank areas.
		 */
		private Range cellAt(final int row, final int col) {
			final Row r = sheet.getRow(row);
			if (r != null) {
				final Cell cell = r.getCell(col);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		/**
		 * Horizontal only when rowSpan > 1 and colSpan <= 1. Every other shape, including
		 * single-row blocks, counts as vertical.
		 */
		private boolean isGridLayout() {
			// true: 纵向
			// false: 横向
			if (rowSpan > 1)
				return colSpan > 1 ? true : false;
			else
				return true;
		}

		/**
		 * Cell for the offset-th repetition of a repeated block, relative to xlRange. In vertical
		 * (grid) layout, whole blocks stack down by rowSpan. Otherwise they move right by colSpan.
		 * Example: xlRange at row 4, rowSpan 2, offset 3, rowOffset 1 gives row 4 + 1 + 3*2 = 11.
		 */
		Range getRange2(final int rowOffset, final int colOffset) {
			int row = this.xlRange.getRowIndex() + rowOffset;
			int col = this.xlRange.getColIndex() + colOffset;
			if (!isGridLayout())
				col += offset * colSpan;
			else
				row += offset * rowSpan;
			return cellAt(row, col);
		}
	}

	private static class CellGroupContext extends CellGroup {
		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
		Map<String, CellValue> otherValuesByName;
		Fact fact;
		String key;

		/**
		 * A null group yields an empty context with id "" rather than failing, so callers can
		 * always get a context object.
		 */
		CellGroupContext(final CellGroup group) {
			if (group != null) {
				this.setConceptName(group.getConceptName());
				this.setGroupType(group.getGroupType());
				this.setId(group.getId());
				this.setName(group.getName());
				this.setParentId(group.getParentId());
				this.setAction(group.getAction());
			} else {
				this.setId("");
			}
		}

		/**
		 * Only groups of type "tuple" have a tuple name; every other group type yields "".
		 */
		String getTupleName() {
			if ("tuple".equals(this.getGroupType()))
				return this.getConceptName();
			else
				return "";
		}

		/**
		 * Values are keyed by name, so a later value with the same name replaces the earlier one.
		 */
		void putValue(final CellValue value) {
			this.valuesByName.put(value.getName(), value);
		}

	}

	/**
	 * Routes loader and formula messages into this builder's sendMessage, so they reach the same
	 * validation result as the builder's own messages.
	 */
	private class ForwardingHandlerContext extends HandlerContext {

		public void sendMessage(final XbrlMessage msg) {
			XbrlBuilderBase.this.sendMessage(msg);
		}

	}

	/**
	 * 应用日期缓存
	 */
	private void applyDateCache(final XmtDateCache date) {
		// Does nothing until there is an extend builder, a formula builder and a date cache, so a
		// call with any of these missing leaves dateCacheApplied untouched and a later call can
		// still try.
		if (extendBuilder == null || extendBuilder.getFormulaBuilder() == null || date == null)
			return;
		final FormulaBuilder fb = extendBuilder.getFormulaBuilder();
		// dateCacheApplied works as three states. Null means not yet probed, false means the
		// formula builder has no usable setDateCache, and true means the method is cached in
		// reflectMethod. Reflection is looked up only once per builder, and a failed probe is
		// never retried.
		if (dateCacheApplied == null) {
			dateCacheApplied = false;
			try {
				final Method m = fb.getClass().getMethod("setDateCache", XmtDateCache.class);
				if (m != null) {
					this.reflectMethod = m;
					m.invoke(fb, date);
					dateCacheApplied = true;
					return;
				}
			} catch (final Throwable e) {
			}
		}
		// On later calls only the cached Method is invoked. Any failure is swallowed, so a date
		// cache that cannot be set never stops the build.
		if (dateCacheApplied && this.reflectMethod != null) {
			try {
				this.reflectMethod.invoke(fb, date);
			} catch (final Throwable e) {
			}
		}
	}

	/**
	 * 将rulelevel中指定级别的ruleid作为xbrl规则的ignoreIDs参数
	 */
	private void fillIgnoreAssertionIds(final Map<QName, ItemSequence> params) {
		try {
			final RuleLevelCenter rc = htmlContext.getRuleLevelCenter();
			if (rc == null)
				return;
			final List<IRuleLevel> levels = rc.findAll(ruleKey, htmlContext.getReport().getReportSetting().getReportType(), null);
			if (levels != null && !levels.isEmpty()) {
				Set<String> ids = null;
				for (final IRuleLevel lv : levels) {
					// 按消息级别的映射表取值
					switch (msgLevelIndex()[lv.getMsgLevel().ordinal()]) {
					case 3: {
						if (!StringUtils.isEmpty(lv.getRuleId())) {
							if (ids == null)
								ids = new HashSet<String>();
							ids.add(lv.getRuleId());
						}
						break;
					}
					}
				}
				if (ids != null && !ids.isEmpty()) {
					final ResultSequence vs = new ResultSequence(new SingleWrappedObject(ids));
					params.put(IQName.get("http://xbrl.org/2022/assertion-severity", "ignoreIDs"), vs);
				}
			}
		} catch (final Throwable e) {
			logger.error("fill ignore assertionIDs", e);
		}
	}

	/**
	 * 解析日期字符串
	 */
	static SingleMoment parseAsDate(final String text) {
		if (!StringUtils.isEmpty(text)) {
			try {
				SingleMoment v = null;
				if (DataFixer.isValiateDate(text))
					v = SingleMoment.date(Date.parseDate(text));
				else {
					final String s2 = DataFixer.fixDateValue(text);
					if (DataFixer.isValiateDate(s2)) {
						v = SingleMoment.date(Date.parseDate(s2));
					}
				}
				return v;
			} catch (Throwable e) {
				System.out.println("parseAsDate: " + text + " " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * 融合news到olds中
	 */
	private Map<QName, ItemSequence> mergeSequences(Map<QName, ItemSequence> olds, final Map<QName, ItemSequence> news) {
		if (news == null)
			return olds;
		if (olds == null)
			olds = new HashMap<QName, ItemSequence>();
		for (final Map.Entry<QName, ItemSequence> e : news.entrySet()) {
			final ResultSequence seq = new ResultSequence();
			final ItemSequence seq2 = e.getValue();
			try {
				while (seq2.moveToNextItem()) {
					seq.addItem(seq2.getCurrentItem());
				}
			} catch (final EvaluationException e1) {
				e1.printStackTrace();
			}
			olds.put(e.getKey(), seq);
		}

		return olds;
	}

	/**
	 * 是否为新三板的XBRL实例
	 */
	private boolean isNeeqInstance(final XbrlInstance ins) {
		if (ins == null)
			return false;
		final String nsPrefix = ins.getPrefixOfNamespace(WordDocument.obsavexTag.getNamespaceURI());
		if (!StringUtils.isEmpty(nsPrefix))
			return false;
		final List<Context> contexts = ins.getContexts();
		if (contexts.size() > 0 && !StringUtils.isEmpty(contexts.get(0).getIdentifierScheme())) {
			if (contexts.get(0).getIdentifierScheme().startsWith("http://www.neeq.com.cn"))
				return true;
		}
		return false;
	}

	/**
	 * 校验XBRL实例，并按需执行公式校验
	 */
	void validate2(final HtmlProcessContext htmlCtx) {
		if (_instance == null)
			return;
		// Mapping-rule building is skipped for NEEQ instances.
		final boolean isNeeq = isNeeqInstance(_instance);
		this.htmlContext = htmlCtx;
		validateResult.setStarted(true);
		final VerificationReportBuilder vrb = htmlCtx.getErrorViewBuilder();
		if (vrb != null) {
			vrb.setup(_instance, null);
			validateResult.setReportBuilder(vrb);
		}
		if (extendBuilder != null) {
			extendBuilder.compileExtendedSchema();
		}
		final XbrlLoader loader = XbrlLoader.create(_report.getTaxonomySet());
		final HandlerContext handlerContext = new ForwardingHandlerContext();
		// The first pass validates the instance only. Calculation, formula and tuple-model checks
		// are switched off and formula checking is switched back on below if requested.
		handlerContext.getOptions().setValidateCalculation(false);
		handlerContext.setDefaultLang( "zh-CN");
		handlerContext.getOptions().setValidateFormula(false);
		handlerContext.getOptions().setValidateTupleModel(false);
		handlerContext.getOptions().setTraceLoading(false);
		handlerContext.getOptions().setAccelerateType(AccelarateTypes);
		handlerContext.getOptions().setLabelView(LabelView.Label);
		// The DTS's original handler context is saved so it can be restored at the end. The DTS is
		// shared, and leaving this run's forwarding context on it would send later messages here.
		final HandlerContext hc2 = _instance.getOwnerDTS().getHandlerContext();
		loader.setHandlerContext(handlerContext);
		if (!isNeeq)
			buildMappingRules(mapping.getMapItems());
		getRuleExecutor().checkLast();
		onStart();
		checkDuplicateSections();
		loader.validateInstance(_instance);
		if (!isNeeq)
			noop();
		// With no HTML context, formula validation defaults to on.
		final boolean validateFormula = htmlCtx == null ? true : htmlCtx.isValidateFormula();
		handlerContext.getOptions().setValidateFormula(validateFormula);
		handlerContext.getOptions().setIgnoreFormulaException(true);
		if (extendBuilder != null && extendBuilder.isContainFormula() && validateFormula) {
			try {
				// Facts are moved to their creation locations while formulas run and always moved
				// back to their targets in finally, so message positions match the source cells.
				if (this.factLocations != null) {
					for (final FactLocation l : this.factLocations.values()) {
						l.GotoCreateLocation();
					}
				}
				handlerContext.getOptions().setTraceFormula(true); 
				handlerContext.getOptions().setTraceLoading(true);
				try {
					getExtendBuilder().getFormulaBuilder().compileFormulas();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Formulas run against the extended taxonomy when one was compiled, otherwise
				// against the instance's own DTS.
				final TaxonomySet localDTS = extendBuilder.getTargetTaxonomySet() != null ? extendBuilder.getTargetTaxonomySet() : _instance.getOwnerDTS();
				localDTS.setHandlerContext(handlerContext);
				this.processContext2 = new ProcessContext(localDTS);
				this.processContext2.setHandlerContext(handlerContext);
				this.processContext2.getHandlerContext().getOptions().setValidateInstance(true);
				this.processContext2.getHandlerContext().getOptions().setValidateFormula(true);
				this.processContext2.getHandlerContext().getOptions().setTraceFormula(false);
				final FormulaProcessor processor = new FormulaProcessor(this.processContext2);
				final Map<QName, ItemSequence> params = extendBuilder.getFormulaBuilder().createRuntimeParameters();
				processor.process(_instance, params);
			} catch (final Exception e) {
				LoggingService.Error(e.getMessage());
			} finally {
				if (this.factLocations != null) {
					for (final FactLocation l : this.factLocations.values()) {
						l.GotoTarget();
					}
				}
				// Handler contexts are detached and process contexts cleared even after a failure,
				// so state from this run does not stay on the shared DTS. Errors during this reset
				// are only logged.
				try {
					final TaxonomySet dts = _instance.getOwnerDTS();
					if (dts != null) {
						dts.setHandlerContext(null);
						if (dts.getProcessContext() != null) {
							dts.getProcessContext().setHandlerContext(null);
							dts.getProcessContext().clear();
						}
					}
					if (this.processContext2 != null) {
						this.processContext2.setHandlerContext(null);
						this.processContext2.clear();
					}
					if (loader != null)
						loader.setHandlerContext(null);
				} catch (final Throwable e) {
					logger.error("reset handlerContext", e);
				}
			}
		}
		// If the saved context was itself a forwarding context from an earlier builder, it is
		// cleared rather than restored.
		if (hc2 instanceof ForwardingHandlerContext) {
			_instance.getOwnerDTS().setHandlerContext(null);
		} else {
			_instance.getOwnerDTS().setHandlerContext(hc2);
		}
	}

	private String describeFact(final Fact f2) {
		if (f2.getConcept() != null) {
			final String label = getLabel(f2);
			final String text = f2.getInnerText();
			// Fact text is shortened for messages. Text under 20 characters is kept whole;
			// otherwise the first 18 characters plus "..." are used, so 25 characters become 21.
			final String label2 = label + " = " + (text.length() < 20 ? text : text.substring(0, 18) + "...");
			return label2;
		}
		return "";
	}

	/**
	 * 获取fact对应concept的中文标签文本
	 */
	public String getLabel(final Fact f) {
		final XbrlConcept concept = f.getConcept();
		if (concept != null) {
			final TaxonomySet dts = f.getOwnerDTS();
			final List<Label> set = concept.getLabels(dts != null ? dts : this._dts);
			for (final Label l : set) {
				final String lang = l.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					final String role = l.getRole();
					if (StringUtils.isEmpty(role) || "http://www.xbrl.org/2003/role/label".equals(role))
						return l.getInnerText();
				}
			}
		}
		return f.getPrefixedName();
	}

	/**
	 * Same label rule as above. Gives "" for a null concept, and the prefixed name when neither
	 * DTS is available.
	 */
	public String getLabel(TaxonomySet dts, final XbrlConcept concept) {
		dts = dts != null ? dts : this._dts;
		if (concept != null && dts != null) {
			final List<Label> set = concept.getLabels(dts);
			for (final Label l : set) {
				final String lang = l.getLang();
				if (!StringUtils.isEmpty(lang) && lang.startsWith("zh")) {
					final String role = l.getRole();
					if (StringUtils.isEmpty(role) || "http://www.xbrl.org/2003/role/label".equals(role))
						return l.getInnerText();
				}
			}
		}
		return concept != null ? concept.getPrefixedName() : "";
	}

	void onStart() {
	}

	/**
	 * Warns only for sections that have no count and whose related report types (split on '|')
	 * include a key present in the locator.
	 */
	private void checkDuplicateSections() {
		if (!this.checkDuplicates)
			return;
		final Set<MapSection> sections = this.cellLocator.getSections();
		if (sections == null)
			return;
		for (final MapSection s : sections) {
			if (!this.cellLocator.hasSectionCount(s)) {
				boolean bool = false;
				final String[] ts = StringUtils.split(s.getRelatedReportTypes(), '|');
				for (final String t : ts) {
					if (!StringUtils.isEmpty(t) && this.cellLocator.keys.contains(t)) {
						bool = true;
						break;
					}
				}
				// 是否存在相关会计期的key，如果存在但无值，则提示"应该有此节内容"
				if (bool) {
					final StringBuilder s2 = new StringBuilder();
					s2.append("本报告期应有“").append(s.getTitle()).append("”的内容，但当前未披露，请复核！");
					final XbrlMessage msg = new XbrlMessage("DUPLICATE", s2.toString(), MsgLevel.Warning, null);
					msg.setTag(s.getName());
					sendMessage(msg);
				}
			}
		}
	}

	/**
	 * 获取币种对应的币别码
	 */
	String currencyCodeOf(final String currencyCode) {
		if (StringUtils.isEmpty(currencyCode))
			return null;
		String s;
		if (this.repository != null) {
			s = this.repository.getCurrencyCode(currencyCode, this.currencyScope);
			if (!StringUtils.isEmpty(s))
				return s;
		}
		if (currencyMap != null) {
			s = currencyMap.get(currencyCode);
			return s;
		}
		return null;
	}

	/**
	 * When currencyMap is still null, a lookup is run first. Whatever currencyMap holds afterwards
	 * is returned, possibly null.
	 */
	Map<String, String> getCurrencyMap() {
		if (currencyMap == null)
			this.currencyCodeOf("美元");
		return currencyMap;
	}

	/**
	 * Results are cached per currency code to avoid repeated createStdUnit calls. The code is used
	 * as an iso4217 unit.
	 */
	String stdUnitOf(final String currencyCode) {
		if (StringUtils.isEmpty(currencyCode))
			return null;
		String v = this.stdUnitCache.get(currencyCode);
		if (v != null)
			return v;
		v = this.getUnitBuilder().createStdUnit("iso4217:" + currencyCode);
		this.stdUnitCache.put(currencyCode, v);
		return v;
	}

	String stdUnitOfCurrency(final String currency) {
		String s = currencyCodeOf(currency);
		if (!StringUtils.isEmpty(s)) {
			s = this.stdUnitOf(s);
			return s;
		}
		return null;
	}

	/**
	 * Mismatched company code or report type is sent as Fatal. A report type is checked only when
	 * the repository returns a non-empty list for the request type and department.
	 */
	void checkReportIdentity(final HtmlProcessContext htmlContext) {
		if (this.validateResult == null)
			this.validateResult = htmlContext.getValidateResult();
		if (htmlContext.getValidateRequest() == null)
			return;
		String companyCode = htmlContext.getValidateRequest().getCompanyCode();
		if (!StringUtils.isEmpty(companyCode) && this._template != null) {
			final String contextName = _template.getInstance().getContexts().company;
			if (!companyCode.equals(contextName)) {
				final XbrlMessage msg = new XbrlMessage();
				msg.setCatalog("REPORT");
				msg.setMessage("Word报告中公司代码[" + contextName + "]和公告公司代码[" + companyCode + "]不一致。");
				msg.setLevel(MsgLevel.Fatal);
				// The extra false argument is passed through as given by this class's sendMessage
				// overload.
				this.sendMessage(msg, false);
			}
		}
		final String reportTypeStr = htmlContext.getValidateRequest().getTypeCode();
		final String deptCode = htmlContext.getValidateRequest().getDeptCode();
		if (this._template != null && !StringUtils.isEmpty(reportTypeStr)) {
			final String rt = _template.getReportType();
			if (!StringUtils.isEmpty(rt)) {
				final String[] rtn = htmlContext.getServerContext().getRepository().getReportTypes(reportTypeStr, deptCode);
				if (rtn != null && rtn.length > 0) {
					if (!ArrayUtils.contains(rtn, rt)) {
						final String n = htmlContext.getValidateRequest().getTypeName();
						final XbrlMessage msg = new XbrlMessage();
						msg.setCatalog("REPORT");
						final StringBuilder s = new StringBuilder();
						s.append("Word报告类型[").append(rt).append("]和公告类型[").append(reportTypeStr);
						if (!StringUtils.isEmpty(n))
							s.append(" - ").append(n);
						s.append("]不匹配。");
						msg.setMessage(s.toString());
						msg.setLevel(MsgLevel.Fatal);
						this.sendMessage(msg, false);
					}
				}
			}
		}
	}

	public Set<Fact> getInapplicableFacts() {
		return this.__inapplicableFacts;
	}

	void warnNotUpgraded() {
		sendMessage(new XbrlMessage("COMMON", "Word报告没有升级到最新版本，请视情况决定是否升级！", MsgLevel.Warning, null), false);
	}

	void onEnd() {
	}

	public TaxonomySet getTaxonomySet() {
		return this._dts;
	}

	public XdbParams getXdbParams() {
		return xdbParams;
	}

	public void setXdbParams(final XdbParams xdbParams) {
		this.xdbParams = xdbParams;
	}

	public XdbService getXdbService() {
		return xdbService;
	}

	public void setXdbService(final XdbService xdbService) {
		this.xdbService = xdbService;
	}

	public UnitsRegistryPlugin getUnitsPlugin() {
		return unitsPlugin;
	}

	public void setUnitsPlugin(final UnitsRegistryPlugin unitsPlugin) {
		this.unitsPlugin = unitsPlugin;
	}

	public List<String> getCompareIds() {
		return this.compareIds;
	}

	public List<String> getNotCompareIds() {
		return this.failedNames;
	}

}
