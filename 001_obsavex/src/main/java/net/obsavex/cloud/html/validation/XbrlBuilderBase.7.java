package net.obsavex.cloud.html.validation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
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
import net.obsavex.xbrl.core.messages.CalcDetail;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.report.ExtendBuilder;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.mapping.ComplexRule;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.SimpleRuleExecutor;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.StringHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	// 某些数据已经被中间处理过，尝试将全局数据控制在较小的范围，不留太多脏数据
	DocumentMapping mapping;
	// html文档索引,计算上下文和单元缓存
	protected HtmlReport _report;
	protected TaxonomySet _dts;
	// 中间的结果数据,处理好的报告数据
	protected XbrlInstance _instance;
	XbrlInstance sourceInstance;
	XmtDateCache dateCache;
	protected List<String> blackValidList = new ArrayList<String>();

	boolean validateEnabled = true;

	int itemIndex;
	int groupIndex;

	ServerContext serverContext;

	static final QName tagName = IQName.get("http://www.obsavex.net", "tag");
	public static final QName obsavexOtherTags = IQName.get("http://www.obsavex.net", "otherTags");
	static final QName idName = IQName.get("http://www.obsavex.net", "id");
	private Boolean assertionLevelSupported;

	public void sendMessage(XbrlMessage msg, boolean autoChangeLevel) {
		String txt = msg.getMessage();
		if (txt == null || txt.trim().length() == 0)
			return;
		String code = msg.getId();

		// 忽略特定消息
		if ("70016.4".equals(code) || (msg.getMessage() != null && msg.getMessage().startsWith("通用弧"))) {
			System.out.println("IGNORE: " + msg.getMessage());
			return;
		}
		// Formula-side messages are recognised by codes 90000-90002 or the "Formula" catalog; they
		// skip the level filter below, so even OK or Info results reach the rule lookup and are
		// recorded.
		boolean fsr = "90000".equals(code) || "90001".equals(code) || "90002".equals(code) || "Formula".equals(msg.getCatalog());
		// 只处理级别为notice以上消息
		if (!fsr && msg.getLevel().intValue() < MsgLevel.Note.intValue()) {
			return;
		}

		String ruleId = null;
		String itemName = null;
		if (fsr) {
			Object obj = msg.getTag();
			if (obj instanceof String) {
				ruleId = (String) obj;
			}
			if (!StringUtils.isEmpty(ruleId)) {
				// 自动调整断言Tag
				updateFactTag(ruleId, msg.getTargetFact());
				validateResult.addErrorAssertionId(ruleId);
				// 断言组
				String asId = getAssertionSetId(ruleId);
				if (!StringUtils.isEmpty(asId)) {
					validateResult.addErrorRule(asId, msg);
				}
				// 生效规则
				ComplexRule rule = getComplexRule(ruleId);
				if (rule != null) {
					// 仅处理匹配场景的断言
					if (!htmlContext.isScenarioOf(rule.getScenarioCondition()))
						return;
					if (!StringUtils.isEmpty(rule.getRuleItem())) {
						validateResult.addErrorRule(rule.getRuleItem(), msg);
					}
					MsgLevel level = rule.getMsgLevel();
					// Degrade mode only lowers Fatal or Error to Warning. Other severities keep
					// the rule's own level.
					if (autoChangeLevel && degradeMode) {
						switch (msg.getLevel()) {
						case Fatal:
						case Error:
							level = MsgLevel.Warning;
							break;
						}
					}
					msg.setLevel(level);
					MapItemType item = null;
					if (rule.getParent() instanceof MapItemType) {
						item = (MapItemType) rule.getParent();
					}
					if (item != null) {
						itemName = item.getName();
					}

				} else {
					// A passed assertion stays OK even when its id carries a GLOBAL_ prefix. This
					// check runs before the prefix checks for that reason.
					if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else if (ruleId.startsWith("GLOBAL_ERROR")) {
						msg.setLevel(MsgLevel.Error);
					} else if (ruleId.startsWith("GLOBAL_WARN")) {
						msg.setLevel(MsgLevel.Warning);
					} else if (ruleId.startsWith("GLOBAL_NOTE")) {
						msg.setLevel(MsgLevel.Note);
					} else if (ruleId.startsWith("GLOBAL_INFO")) {
						msg.setLevel(MsgLevel.Info);
					} else if (ruleId.startsWith("GLOBAL_FATAL")) {
						msg.setLevel(MsgLevel.Fatal);
					} else if (msg.getLevel() == MsgLevel.OK) {
						msg.setLevel(MsgLevel.OK);
					} else {
						switch (msg.getLevel()) {
						case Fatal:
						case Error:
							if (autoChangeLevel && degradeMode)
								msg.setLevel(MsgLevel.Warning);
							break;
						}
					}
				}
			} else {
				// 替换级别
				if (autoChangeLevel && degradeMode) {
					msg.setLevel(MsgLevel.Warning);
				}

				CalcDetail cd = msg.getTag() instanceof CalcDetail ? (CalcDetail) msg.getTag() : null;
				if (cd != null && !StringUtils.isEmpty(cd.getAssertionId())) {
					ruleId = cd.getAssertionId();
					// 自动调整断言Tag
					updateFactTag(ruleId, msg.getTargetFact());
					if (ruleId.startsWith("GLOBAL_ERROR")) {
						msg.setLevel(MsgLevel.Error);
					} else if (ruleId.startsWith("GLOBAL_WARN")) {
						msg.setLevel(MsgLevel.Warning);
					} else if (ruleId.startsWith("GLOBAL_NOTE")) {
						msg.setLevel(MsgLevel.Note);
					} else if (ruleId.startsWith("GLOBAL_INFO")) {
						msg.setLevel(MsgLevel.Info);
					} else if (ruleId.startsWith("GLOBAL_FATAL")) {
						msg.setLevel(MsgLevel.Fatal);
					}
					// 生效规则
					ComplexRule rule = getComplexRule(ruleId);
					if (rule != null) {
						// 仅处理匹配场景的断言
						if (!htmlContext.isScenarioOf(rule.getScenarioCondition()))
							return;
						// Ignore rules are matched on the rule id prefix from
						// StringHelper.getRuleIdPrefix, not on the full id.
						Set<String> ignoreRules = mapping.getIgnoreRules();
						if (ignoreRules != null && ignoreRules.contains(StringHelper.getRuleIdPrefix(ruleId))) {
							return;
						}
					}
				}
			}

			if (!StringUtils.isEmpty(ruleId)) {
				Set<String> ignoreRules = mapping.getIgnoreRules();
				if (ignoreRules != null && ignoreRules.contains(StringHelper.getRuleIdPrefix(ruleId))) {
					return;
				}
			}
			// 提取[WARN]标识
			String text = msg.getMessage();
			// A message starting with "[WARN]" has those 6 characters stripped and is lowered to
			// Warning. This happens only when it is Fatal or Error; otherwise the text keeps its
			// marker.
			if (text != null && text.startsWith("[WARN]")) {
				switch (msg.getLevel()) {
				case Fatal:
				case Error:
					msg.setMessage(text.substring(6));
					msg.setLevel(MsgLevel.Warning);
					break;
				}
			}

			// 检查mapping是否支持getAssertionLevel
			if (assertionLevelSupported == null) {
				// The reflective probe runs once per builder; the result is cached as a Boolean,
				// where null means not yet probed. If the lookup throws, the flag stays false and
				// mapping-level overrides are skipped.
				assertionLevelSupported = false;
				try {
					Method m = mapping.getClass().getMethod("getAssertionLevel", String.class);
					if (m != null) {
						assertionLevelSupported = true;
					}
				} catch (Throwable e) {
				}
			}
			if (assertionLevelSupported) {
				MsgLevel level = mapping.getAssertionLevel(ruleId);
				if (level != null) {
					msg.setLevel(level);
				}
			}

			// 读取规则级别
			RuleLevelCenter rf = htmlContext.getRuleLevelCenter();
			if (rf != null && !StringUtils.isEmpty(ruleId)) {
				IRuleLevel rl = rf.find(defaultIdentifier, htmlContext.getReport().getReportSetting().getReportType(), ruleId);
				if (rl != null) {
					msg.setLevel(rl.getMsgLevel());
					String group = rl.getRuleGroup();
					if (StringUtils.isEmpty(group)) {
						msg.setCatalog("FormulaX");
					} else {
						msg.setCatalog("Formula:" + group);
					}
				}
			}
		} else {// FS之外，替换级别
			if (autoChangeLevel && degradeMode && !"REPORT".equals(msg.getCatalog())) {
				switch (msg.getLevel()) {
				case Fatal:
				case Error:
					msg.setLevel(MsgLevel.Warning);
					break;
				}
			}
		}

		// For calculation message 129, the target element's obsavex calcLevel attribute sets the
		// level. The switch on a null String throws NullPointerException when the attribute is
		// absent.
		if ("129".equals(code) && "XBRL".equals(msg.getCatalog())) {
			if (msg.getDetail() != null && msg.getDetail().getTarget() != null) {
				String calcLevel = msg.getDetail().getTarget().getAttributeValue("calcLevel", "http://www.obsavex.net");
				switch (calcLevel) {
				case "error":
					msg.setLevel(MsgLevel.Error);
					break;
				case "warning":
					msg.setLevel(MsgLevel.Warning);
					break;
				}
			}
		}
		if (validateResult != null) {
			if (StringUtils.isEmpty(itemName) && msg.getTargetFact() == null && msg.getTargetQName() != null) {
				XbrlConcept concept = _dts.getConcept(msg.getTargetQName());
				if (concept != null) {
					String conceptText = concept.getPrefixedName();
					// The concept-to-item map is built lazily on first use from every MapItemType
					// with a concept. If two items share a concept, the one iterated last wins.
					if (conceptToItemName == null) {
						conceptToItemName = new HashMap<String, String>();
						for (IMapInfo mi : mapping.getAllMapping().values()) {
							if (mi instanceof MapItemType) {
								MapItemType item = (MapItemType) mi;
								if (item.getConcept() != null) {
									conceptToItemName.put(item.getConcept(), item.getName());
								}
							}
						}
					}
					itemName = conceptToItemName.get(conceptText);
				}
			}

			if (itemName == null && msg.getTag() instanceof String) {
				itemName = (String) msg.getTag();
			}
			// Blacklist entries only lower Error to Warning; Fatal and other levels pass through
			// unchanged. The message is recorded either way.
			if (_report.getDegradeValidation() && !blackValidList.isEmpty()) {// 执行黑名单策略，命中后Error转为Warning，否则级别不变
				boolean find = anyRuleMatches(blackValidList, txt.trim());
				if (!find) {
					validateResult.addError(msg, itemName);
				} else {
					if (MsgLevel.Error.equals(msg.getLevel())) {
						msg.setLevel(MsgLevel.Warning);
					}
					validateResult.addError(msg, itemName);
				}
			} else {
				validateResult.addError(msg, itemName);
			}
		}
	}

	/**
	 * Moves a fact's primary tag to the mapping item that owns the failing rule, so the message is
	 * reported against that item. The previous "tag!id" pair is swapped into the pipe-separated
	 * otherTags list. Example: tag A, id 5, otherTags "B!7|C" and rule on B give tag B, id 7,
	 * otherTags "A!5|C". Nothing changes unless the target item name already appears in otherTags.
	 * Any failure is logged and swallowed.
	 */
	private void updateFactTag(String ruleId, Fact fact) {
		try {
			if (StringUtils.isEmpty(ruleId) || fact == null)
				return;
			String factTag = fact.getAttributeValue(tagName);
			if (StringUtils.isEmpty(factTag))
				return;
			// Any "@@" suffix is cut off before matching rule ids. For example, "R1@@3" is matched
			// as "R1".
			int q = ruleId.lastIndexOf("@@");
			if (q != -1) {
				ruleId = ruleId.substring(0, q);
			}
			MapItemType targetItem = null;
			for (MapItemType item : getMapping().getConceptItems(fact.getPrefixedName())) {
				for (ComplexRule rule : item.getComplexRules()) {
					if (ruleId.equals(rule.getId())) {
						targetItem = item;
						// This break exits only the inner loop. If several items hold the rule,
						// the last one found wins.
						break;
					}
				}
			}
			if (targetItem != null && !StringUtils.equals(targetItem.getName(), factTag)) {
				String idAttrVal = fact.getAttributeValue(idName);
				String otherTags = fact.getAttributeValue(obsavexOtherTags);
				if (!StringUtils.contains(otherTags, targetItem.getName()))
					return;
				String[] arr = StringUtils.split(otherTags, '|');
				for (int i = 0; i < arr.length; i++) {
					if (arr[i].startsWith(targetItem.getName())) {
						String[] arr2 = StringUtils.split(arr[i], '!');
						if (arr2[0].equals(targetItem.getName())) {
							// 找到相关项
							String oldTagName = factTag + "!" + idAttrVal;
							fact.setAttribute(tagName, targetItem.getName());
							if (arr2.length == 2) {
								fact.setAttribute(idName, arr2[1]);
							} else {
								fact.removeAttributeNode(idName);
							}
							arr[i] = oldTagName;
							String txt = StringUtils.join(arr, '|');
							fact.setAttribute(obsavexOtherTags, txt);
							return;
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("update fact tag for rule error", e);
		}
	}

	/**
	 * Each blacklist entry is split on '@'. Every part must occur as a substring of the message,
	 * so "abc@xyz" matches text containing both. An empty list never matches.
	 */
	private static boolean anyRuleMatches(List<String> rules, String msg) {
		boolean find = false;
		for (int i = 0; i < rules.size(); i++) {
			String[] rule = rules.get(i).split("@");
			boolean match = true;
			for (int m = 0; m < rule.length; m++) {
				if ((msg.indexOf(rule[m])) < 0) {
					match = false;
					break;
				}
			}
			if (match) {
				find = true;
				break;
			}
		}
		return find;
	}

	private Map<String, String> conceptToItemName;

	private SimpleRuleExecutor ruleExecutor;

	private ProcessContext processContext2;

	/**
	 * Routes loader and formula messages into this builder's sendMessage. runValidation compares
	 * against this type to tell its own context apart from a foreign one.
	 */
	private class ForwardingHandlerContext extends HandlerContext {
		public void sendMessage(XbrlMessage msg) {
			XbrlBuilderBase.this.sendMessage(msg);
		}
	}

	SimpleRuleExecutor getRuleExecutor() {
		if (ruleExecutor == null) {
			ruleExecutor = new SimpleRuleExecutor(this);
			if (this.htmlContext != null)
				ruleExecutor.setScenarioConditions(htmlContext.getScenarioCondition());
		}
		return ruleExecutor;
	}

	/**
	 * 校验实例，并在需要时执行公式校验
	 */
	private void runValidation(HtmlProcessContext ctx) {
		if (this._instance == null)
			return;
		validateResult.setStarted(true);

		VerificationReportBuilder vrb = ctx.getErrorViewBuilder();
		if (vrb != null) {
			vrb.setup(_instance, null);
			validateResult.setReportBuilder(vrb);
		}

		if (extendBuilder != null) {
			extendBuilder.compileExtendedSchema();
		}

		XbrlLoader loader = XbrlLoader.create(_report.getTaxonomySet());
		ForwardingHandlerContext hc = new ForwardingHandlerContext();
		hc.getOptions().setValidateCalculation(true);
		hc.setDefaultLang("zh-CN");
		hc.getOptions().setValidateFormula(false);
		hc.getOptions().setTraceLoading(false);
		hc.getOptions().setAccelerateType(AccelarateTypes);
		hc.getOptions().setLabelView(LabelView.Label);
		hc.getOptions().setRedefinedLabels(mapping.getConceptRedefinedLabel());
		hc.getXmlResolver().setCacheBase(SystemConfig.getInstance().getString("XBRL_CACHE_HOME"));
		// The DTS's prior handler context is kept, so it can be restored after formula processing
		// replaces it.
		final HandlerContext orignHc = _instance.getOwnerDTS().getHandlerContext();
		loader.setHandlerContext(hc);
		// These run before instance validation so that their messages are recorded along with the
		// loader's.
		getRuleExecutor().checkLast();
		onStart();
		checkDuplicateSections();
		try {
			checkCustomType();
		} catch (Throwable e2) {
			logger.error("checkCustomType", e2);
		}
		loader.validateInstance(_instance);
		// 转换pdf文件
		convertPdfFiles(htmlContext);
		noop();
		// A null ctx means formulas are validated. However, ctx.getFormulaParams() below would
		// then throw; that exception is caught and logged.
		boolean needValidateFormula = ctx == null || ctx.isValidateFormula();
		hc.getOptions().setValidateFormula(needValidateFormula);
		hc.getOptions().setIgnoreFormulaException(true);
		if (needValidateFormula && (extendBuilder != null && extendBuilder.isContainFormula() || _instance.getOwnerDTS().hasFormula())) {
			try {
				// Facts are temporarily moved to their creation location for formula evaluation.
				// The finally block always moves them back to their target.
				if (factLocations != null) {
					for (FactLocation location : factLocations.values()) {
						location.GotoCreateLocation();
					}
				}
				hc.getOptions().setTraceFormula(true);
				hc.getOptions().setTraceLoading(true);
				_instance.getOwnerDTS().setHandlerContext(hc);
				processContext2 = new ProcessContext(_instance.getOwnerDTS());
				processContext2.getHandlerContext().getOptions().setTraceFormula(false);
				FormulaProcessor fp = new FormulaProcessor(processContext2);
				Map objects = new HashMap<>();
				// 加入动态生成的业务公式参数
				if (extendBuilder != null && extendBuilder.getFormulaBuilder() != null) {
					// The date cache must be applied before createRuntimeParameters so that the
					// runtime parameters see it.
					applyDateCache(dateCache);
					Map ops = extendBuilder.getFormulaBuilder().createRuntimeParameters();
					objects.putAll(ops);
				}
				Map initObjects = mergeSequences(objects, ctx.getFormulaParams());
				if (ctx.getValidateRequest() != null && !StringUtils.isEmpty(ctx.getValidateRequest().getDisclosureDate())) {
					try {
						SingleMoment disclosureDate = parseAsDate(ctx.getValidateRequest().getDisclosureDate());
						if (disclosureDate != null) {
							// The disclosure date is optional. A parse failure is printed and
							// leaves this parameter out, but formula processing still continues.
							initObjects.put(IQName.get("http://www.sse.com.cn/cbm", "disclosureDate"), new ResultSequence(disclosureDate));
						}
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
				}
				if (_report.getReportSetting() != null) {
					SingleMoment reportEnd = parseAsDate(_report.getReportSetting().getReportEndDate());
					if (reportEnd != null) {
						initObjects.put(IQName.get("http://www.sse.com.cn/cbm", "reportEndDate"), new ResultSequence(reportEnd));
					}
					SingleMoment reportStart = parseAsDate(_report.getReportSetting().getReportStartDate());
					if (reportStart != null) {
						initObjects.put(IQName.get("http://www.sse.com.cn/cbm", "reportStartDate"), new ResultSequence(reportStart));
					}
					if (!StringUtils.isEmpty(_report.getReportSetting().getReportType())) {
						SingleString reportType = new SingleString(_report.getReportSetting().getReportType());
						initObjects.put(IQName.get("http://www.sse.com.cn/cbm", "reportType"), new ResultSequence(reportType));
					}
				}
				fillIgnoreAssertionIds(initObjects);
				fp.process(_instance, initObjects);
			} catch (Exception e) {
				LoggingService.Error(e.getMessage());
			} finally {
				if (factLocations != null) {
					for (FactLocation location : factLocations.values()) {
						location.GotoTarget();
					}
				}
				// 重置HandlerContext
				try {
					// Handler contexts are detached and process contexts cleared, so the shared
					// taxonomy keeps no reference to this run. Errors here are only logged.
					TaxonomySet taxonomySet = _instance.getOwnerDTS();
					if (taxonomySet != null) {
						taxonomySet.setHandlerContext(null);
						if (taxonomySet.getProcessContext() != null) {
							taxonomySet.getProcessContext().setHandlerContext(null);
							taxonomySet.getProcessContext().clear();
						}
					}
					
					if (processContext2 != null) {
						processContext2.setHandlerContext(null);
						processContext2.clear();
					}
					if (loader != null) {
						loader.setHandlerContext(null);
					}
				} catch (Throwable e) {
					logger.error("reset handlerContext", e);
				}
			}
		}
		// If the saved context was a forwarding context from an earlier builder, it is cleared
		// instead of restored. This avoids routing messages to a stale builder.
		if (orignHc instanceof ForwardingHandlerContext) {
			_instance.getOwnerDTS().setHandlerContext(null);
		} else {
			_instance.getOwnerDTS().setHandlerContext(orignHc);
		}
	}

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

	/**
	 * Copies only the descriptive fields of a CellGroup. A null group yields an empty id, which
	 * serves as the key for ungrouped cells.
	 */
	private static class CellGroupContext extends CellGroup {
		CellGroupContext(CellGroup cg) {
			if (cg != null) {
				this.setConceptName(cg.getConceptName());
				this.setGroupType(cg.getGroupType());
				this.setId(cg.getId());
				this.setName(cg.getName());
				this.setParentId(cg.getParentId());
				this.setAction(cg.getAction());
			} else {
				this.setId("");
			}
		}

		Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();

		Map<String, CellValue> otherValuesByName;

		/**
		 * Only groups of type "tuple" have a tuple name; all other groups give "".
		 */
		String getTupleName() {
			if ("tuple".equals(getGroupType())) {
				return this.getConceptName();
			}
			return "";
		}

		Fact fact;

		String key;

		/**
		 * Values are keyed by name, so a later cell with the same name replaces an earlier one.
		 */
		void putValue(CellValue cv) {
			this.valuesByName.put(cv.getName(), cv);
		}
	}

	Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

	ControlCellGroup controlGroup = new ControlCellGroup();

	HtmlProcessContext htmlContext;

	private String defaultIdentifier;

	Collection<String> activeNames;

	boolean degradeMode;

	private ExtendBuilder extendBuilder;

	Map<Fact, FactLocation> factLocations = new HashMap<Fact, FactLocation>();

	public static EnumSet<AccelerateType> AccelarateTypes;
	
	ValidateResult validateResult;
}
