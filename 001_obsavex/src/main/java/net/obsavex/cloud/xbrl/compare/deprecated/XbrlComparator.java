/*
 * Compares two XBRL instances fact by fact and collects the differences as ChangeFact entries in a
 * CompareResult, which a subclass then renders. compare() runs the optional preprocessors, builds
 * the comparator, calls init() and then compareFacts(), and restores the instances afterwards even
 * if the comparison failed. init() must run first, because it loads the fact maps, picks the
 * filter mode, resolves concept filters and groups contexts from both instances so that
 * isSameContext can work. compareFacts() pairs item facts by context and unit and tuples by key
 * items or by full child matching, and records each removed, added or changed fact. Two filter
 * families exist: concept ignore/white lists, which apply only when the context is marked
 * specified, and per-side fact-id black/white lists, which apply only when it is not.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextWrapper;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.FractionDenominator;
import net.obsavex.xbrl.core.FractionNumerator;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.extensions.EqualExtensions;
import net.obsavex.xbrl.core.extensions.MathUtils;
import net.obsavex.xbrl.excel.utils.Decimal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import system.lang.Int32;
import system.qizx.api.QName;
import system.xmlmind.util.ArrayUtil;

/**
 * xbrl 实例比较抽象类
 */
@Deprecated
public abstract class XbrlComparator {
	/**
	 * Created in init(); it holds the item and tuple counts and owns the changeFacts list that
	 * every comparison step appends to.
	 */
	CompareResult result;

	/**
	 * Kept for lookups made after init(), such as the configured tuple primary items in
	 * getPrimaryItems.
	 */
	CompareContext context;

	/**
	 * Chooses where getPrimaryItems looks for tuple key concepts: the configured map, the first
	 * non-numeric child item, or both.
	 */
	private CmpKeyType cmpKeyType;

	/**
	 * Facts grouped by concept QName, taken from each instance in init(); these maps are read and
	 * never changed here.
	 */
	Map<QName, List<Fact>> v1Facts;

	Map<QName, List<Fact>> v2Facts;

	XbrlInstance v1Xbrl;

	XbrlInstance v2Xbrl;

	TaxonomySet v1Dts;

	TaxonomySet v2Dts;

	/**
	 * Maps each context wrapper to a single Context or to a Context[] of distinct contexts from
	 * both instances that share that key; isSameContext tests membership by reference.
	 */
	Map<ContextWrapper, Object> contextGroups;

	/**
	 * Concept names as given; init() resolves them against the v1 DTS into ignoreQNames and
	 * whiteQNames.
	 */
	List<String> ignoreConcepts;

	List<String> whiteConcepts;

	/**
	 * Filled only when the matching name list is non-empty and stays null otherwise;
	 * isConceptIncluded reads a set only in the mode that guarantees it was filled.
	 */
	Set<QName> ignoreQNames;

	Set<QName> whiteQNames;

	// 需要按id忽略/包含事实。
	private Set<String> v1WhiteFactIds;
	private Set<String> v2WhiteFactIds;// 白名单能和黑名单之间的冲突以白名单优先;
	private Set<String> v1BlackFactIds;
	private Set<String> v2BlackFactIds;

	//用来解决报表区间月末问题，如果设定了此值，则只比较区间月末的事实
	//例如设定报表区间为 2014-08-31 ，那么只会比较 20140831 的事实
	private String reportType;
	/**
	 * Normalised in place by isTargetFactIncluded: its dashes are removed on the first call.
	 */
	private String reportEndDate;

	/**
	 * Filter modes chosen by init(); MODE_FACT_ID takes precedence over the concept-list modes.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_IGNORE_LIST = 1;
	private static final int MODE_WHITE_LIST = 2;
	private static final int MODE_IGNORE_AND_WHITE = 3;
	private static final int MODE_FACT_ID = 4;
	/**
	 * Set once in init() and read by isConceptIncluded and isFactIncluded.
	 */
	private int filterMode;

	/**
	 * When true only the concept lists filter; when false only the fact-id lists filter.
	 */
	private boolean specified;
	private static final int SIDE_V1 = 1;
	private static final int SIDE_V2 = 2;

	/**
	 * When true, a unit made of pure alone and a unit made of shares alone count as the same unit
	 * in isSameUnit.
	 */
	private boolean ignorePureShareUnit = false;
	/**
	 * When true, numeric facts that have a unit are rounded to the larger decimals of the pair
	 * before they are compared.
	 */
	private boolean minPrecision = false;

	private List<ChangeFact> changeFacts;
	/**
	 * Scratch list shared by addChange and compareTuples; it is cleared before use and copied into
	 * each ChangeFact, so those entries never share it.
	 */
	private List<ChangeFact> tupleChangeBuffer = new ArrayList<ChangeFact>();

	// 按忽略/白名单概念判断是否参与比较
	private boolean isConceptIncluded(QName concept) {
		// Concept filters act only for a specified comparison; otherwise, and in any mode not
		// handled below, the concept is included.
		if (specified) {
			if (filterMode == MODE_NONE) {
				return true;
			}
			// When both lists are present, only the white list decides; a concept outside it is
			// excluded even if it is not on the ignore list.
			if (filterMode == MODE_WHITE_LIST || filterMode == MODE_IGNORE_AND_WHITE) {
				if (whiteQNames.contains(concept))
					return true;
				else
					return false;
			}
			if (filterMode == MODE_IGNORE_LIST) {
				if (ignoreQNames.contains(concept))
					return false;
				else
					return true;
			}
		}
		return true;
	}

	// 按事实id的黑白名单判断是否参与比较
	private boolean isFactIncluded(Fact item, int side) {
		// Fact-id filtering acts only when the comparison is not specified and init() chose
		// MODE_FACT_ID.
		if (!specified) {
			if (filterMode != MODE_FACT_ID)
				return true;

			String itemId = item.getId();
			// Facts without an id cannot be listed, so they always take part.
			if (StringUtils.isBlank(itemId))
				return true;

			// The white list is checked first, so an id that is on both lists of a side is
			// included; an id on neither list is included too.
			if (side == SIDE_V1) {
				if (containsId(v1WhiteFactIds, itemId))
					return true;
				if (containsId(v1BlackFactIds, itemId))
					return false;
			} else if (side == SIDE_V2) {
				if (containsId(v2WhiteFactIds, itemId))
					return true;
				if (containsId(v2BlackFactIds, itemId))
					return false;
			}
		}
		return true;
	}

	//月末服务用的方法：指定比较月末日期
	private boolean isTargetFactIncluded(Fact item) {
		//如果未指定报表区间，则给予通过
		if (StringUtils.isEmpty(reportType) || StringUtils.isEmpty(reportEndDate))
			return true;

		// Only these two report types are limited to the period end; all other types pass.
		if ("PB0002".equals(reportType) || "PB0003".equals(reportType)) {
			// Writes the dash-free form back into the field, e.g. 2014-08-31 becomes 20140831;
			// later calls find no dash and leave it unchanged.
			reportEndDate = reportEndDate.replace("-", "");

			// A plain substring test on the context id, so a fact passes only if its contextRef
			// contains the compact date.
			if (!StringUtils.contains(item.getContextRef(), reportEndDate))
				return false;
		}

		//如果是其他类型的报表，给与通过
		return true;
	}

	/**
	 * A null or empty set contains nothing, so the id is reported as absent.
	 */
	private boolean containsId(Set<String> ids, String targetId) {
		if (ids != null && ids.size() > 0 && ids.contains(targetId)) {
			return true;
		}
		return false;
	}

	/**
	 * Called once for v1 contexts and once for v2 contexts so that equal contexts from the two
	 * instances end up in one group.
	 */
	private void groupContexts(Map<ContextWrapper, Object> groups, List<Context> contexts) {
		ContextWrapper key;
		for (Context item : contexts) {
			key = new ContextWrapper(item);
			// Stores the wrapper on the context; isEqualFact, compareItems and matchAllKeys later
			// read it back through getContextWrapper.
			item.setContextWrapper(key);

			Object value = groups.get(key);
			if (value == null) {
				// The first context for a key is stored as it is, with no array.
				groups.put(key, item);
			} else {
				if (value instanceof Context) {
					Context old = (Context) value;
					// A second distinct context turns the entry into a two-element array; the same
					// reference added again changes nothing.
					if (old != item) // 不是同一个引用
					{
						groups.put(key, new Context[] { old, item });
					}
				} else if (value instanceof Context[]) {
					Context[] list = (Context[]) value;
					// Further contexts are appended only if that reference is not already in the
					// array, so each group holds distinct contexts.
					if (!ArrayUtils.contains(list, item)) {
						groups.put(key, (Context[]) ArrayUtil.append(list, item, Context.class));
					}
				} else
					throw new RuntimeException("grouped context value type error.");
			}
		}// end for-each
	}

	/**
	 * Must run before compareFacts; it copies settings from the context, counts facts, chooses the
	 * filter mode and builds the context groups.
	 */
	void init(CompareContext context) {
		this.cmpKeyType = context.getCmpKeyType();
		this.result = new CompareResult();
		this.v1Xbrl = context.getV1Xbrl();
		this.v2Xbrl = context.getV2Xbrl();

		this.context = context;
		this.v1Facts = this.v1Xbrl.getFacts(false);
		this.v2Facts = this.v2Xbrl.getFacts(false);
		this.v1Dts = this.v1Xbrl.getOwnerDTS();
		this.v2Dts = this.v2Xbrl.getOwnerDTS();

		this.changeFacts = new ArrayList<ChangeFact>();
		this.result.setChangeFacts(changeFacts);

		this.ignoreConcepts = context.getIgnoreConcepts();
		this.whiteConcepts = context.getWhiteConcepts();

		v1BlackFactIds = context.getV1BlackFactIDs();
		v1WhiteFactIds = context.getV1WhiteFactIDs();
		v2BlackFactIds = context.getV2BlackFactIDs();
		v2WhiteFactIds = context.getV2WhiteFactIDs();
		this.specified = context.isSpedified();
		reportEndDate = context.getReportEndDate();
		reportType = context.getReportType();

		// Counts fact instances per side, item versus tuple, skipping QNames that the owning DTS
		// cannot resolve; e.g. 3 facts of an item concept plus 2 of a tuple concept give 3 items
		// and 2 tuples.
		int itemCount = 0;
		int tupleCount = 0;
		XbrlConcept concept;
		for (Map.Entry<QName, List<Fact>> item : v1Facts.entrySet()) {
			concept = v1Dts.getConcept(item.getKey());
			if (concept == null)
				continue;
			if (concept.isItem())
				itemCount += item.getValue().size();
			else
				tupleCount += item.getValue().size();
		}

		result.v1ItemCount = itemCount;
		result.v1TupleCount = tupleCount;

		// Fact-id mode wins whenever the comparison is not specified and any of the four id sets
		// is non-empty; otherwise the concept lists decide: both lists give IGNORE_AND_WHITE, one
		// list gives that list's mode, and neither gives NONE.
		if (!specified
				&& ((v1BlackFactIds != null && v1BlackFactIds.size() != 0)
						|| (v1WhiteFactIds != null && v1WhiteFactIds.size() != 0)
						|| (v2BlackFactIds != null && v2BlackFactIds.size() != 0) || (v2WhiteFactIds != null && v2WhiteFactIds
							.size() != 0))) {
			filterMode = MODE_FACT_ID;
		} else if ((ignoreConcepts != null && ignoreConcepts.size() != 0)
				|| (whiteConcepts != null && whiteConcepts.size() != 0)) {
			if (ignoreConcepts != null && ignoreConcepts.size() != 0) {
				if (whiteConcepts != null && whiteConcepts.size() != 0) {
					filterMode = MODE_IGNORE_AND_WHITE;
				} else
					filterMode = MODE_IGNORE_LIST;
			} else
				filterMode = MODE_WHITE_LIST;
		}

		else {
			filterMode = MODE_NONE;
		}

		// Names are resolved only against the v1 DTS, and names it does not know are dropped
		// without notice.
		if (ignoreConcepts != null && ignoreConcepts.size() > 0) {
			ignoreQNames = new HashSet<QName>();
			for (String name : ignoreConcepts) {
				concept = v1Dts.getConcept(name);
				if (concept != null)
					ignoreQNames.add(concept.getQName());
			}
		}

		if (whiteConcepts != null && whiteConcepts.size() > 0) {
			whiteQNames = new HashSet<QName>();
			for (String name : whiteConcepts) {
				concept = v1Dts.getConcept(name);
				if (concept != null)
					whiteQNames.add(concept.getQName());
			}
		}

		itemCount = 0;
		tupleCount = 0;
		for (Map.Entry<QName, List<Fact>> item : v2Facts.entrySet()) {
			concept = v2Dts.getConcept(item.getKey());
			if (concept == null)
				continue;
			if (concept.isItem())
				itemCount += item.getValue().size();
			else
				tupleCount += item.getValue().size();
		}

		result.v2ItemCount = itemCount;
		result.v2TupleCount = tupleCount;

		// Both instances' contexts go into one map, which is what lets isSameContext match a v1
		// context with a v2 context.
		this.contextGroups = new HashMap<ContextWrapper, Object>();
		groupContexts(contextGroups, v1Xbrl.getContexts());
		groupContexts(contextGroups, v2Xbrl.getContexts());

		ignorePureShareUnit = context.isIgnorePureShareUnit();

		minPrecision = context.isMinPrecision();
	}

	// -------------------------------------------------

	XbrlComparator() {
	}

	/**
	 * 根据CompareContext创建比较器对象并完成比较工作。
	 * 
	 * @param context
	 * @return
	 */
	private static XbrlComparator createComparator(CompareContext context) {
		// Any Throwable from preprocessing, init or comparison is turned into an error message on
		// the result instead of propagating.
		XbrlComparator c = null;

		try {
			// 预处理xbrl实例
			if (context.getV1Preprocessor() != null) {
				context.getV1Preprocessor().preprocessor(context.getV1Xbrl());
			}
			if (context.getV2Preprocessor() != null) {
				context.getV2Preprocessor().preprocessor(context.getV2Xbrl());
			}

			// The concrete comparator is always the Excel renderer, whatever the context holds.
			c = new ComparisonExcelRenderer();
			c.init(context);

			// 开始比较
			c.compareFacts();
			// Marked compared only when compareFacts finished; compare() renders only in that
			// case.
			c.result.setCompared(true);
		} catch (Throwable e) { // 若有例外则不抛出，设置消息再返回。
			// Even on failure the caller gets a comparator with a non-null result that carries the
			// error message.
			if (c == null)
				c = new ComparisonExcelRenderer();
			if (c.result == null)
				c.result = new CompareResult();
			c.result.setErrorMessage(e.getMessage());
		} finally {
			// 后处理各个文件
			if (context.getV1Preprocessor() != null) {
				// Restores the instances in finally, so they are reset whether the comparison
				// worked or not.
				context.getV1Preprocessor().restore(context.getV1Xbrl());
			}
			if (context.getV2Preprocessor() != null) {
				context.getV2Preprocessor().restore(context.getV2Xbrl());
			}
		}
		return c;
	}

	/**
	 * 比较 Xbrl 实例并得到结果对象。
	 * 
	 * @param context
	 * @return
	 */
	public static CompareResult compare(CompareContext context) {
		// Returns a result in every case: an error result if either instance is missing, otherwise
		// the comparator's result with rendering errors recorded as its message.
		XbrlComparator c;

		// 判断参数
		if (context.getV1Xbrl() == null || context.getV2Xbrl() == null) {
			// The message says that two instance documents must be provided.
			CompareResult result = new CompareResult();
			result.setErrorMessage("必须提供两个实例文档进行比较。");
			return result;
		}

		// 创建比较器后进行比较
		c = createComparator(context);

		// 比较之后根据情况渲染结果
		if (c.result.isCompared()) {
			// Rendering runs only after a successful comparison; an IOException from it is stored
			// as the error message.
			try {
				c.renderResult();
			} catch (IOException e) {
				c.result.setErrorMessage(e.getMessage());
			}
		}

		return c.result;
	}

	/**
	 * 子类实现结果渲染
	 * 
	 */
	protected abstract void renderResult() throws IOException;

	/**
	 * Runs two passes: step A walks the v1 concepts and compares them with v2, step B adds the
	 * facts of concepts that exist only in v2; countChanges then tallies the result.
	 */
	void compareFacts() {
		// 步骤A
		// v1标记
		Set<QName> v1Concepts = new HashSet<QName>();
		XbrlConcept concept;
		List<Fact> v2List;
		// Every v1 QName is recorded before any filtering, so step B skips the concept even if
		// step A filtered it out.
		for (Map.Entry<QName, List<Fact>> item : v1Facts.entrySet()) {
			QName key = item.getKey();
			v1Concepts.add(key);

			concept = v1Dts.getConcept(key);
			if (concept == null)
				continue; // 不可能发生的事情（DTS中如何会有不存在的概念）

			if (!isConceptIncluded(concept.getQName()))
				continue;

			// When the concept is missing from v2, each included v1 fact is added as a removal
			// without the period-end check.
			v2List = v2Facts.get(key);
			if (v2List == null) // 全部为新增
			{
				for (Fact fact : item.getValue()) {
					if (!this.isFactIncluded(fact, SIDE_V1))
						continue;
					addChange(fact, SIDE_V1);
				}
			} else {
				// Items are paired by context and unit, tuples by key items; the array copies let
				// those methods null out slots without touching the fact maps.
				if (concept.isItem())
					compareItems(concept, item.getValue().toArray(new Fact[item.getValue().size()]),
							v2List.toArray(new Fact[v2List.size()]));
				else if (concept.isTuple())
					this.compareTuples(concept, item.getValue().toArray(new Fact[item.getValue().size()]),
							v2List.toArray(new Fact[v2List.size()]));
			}
		}

		// 步骤B
		// v2遍历，凡是v1未处理的则为新增数据
		for (Map.Entry<QName, List<Fact>> entry : v2Facts.entrySet()) {
			QName key = entry.getKey();
			// Step B handles only QNames that never appear in v1; QNames present on both sides
			// were already handled in step A.
			if (v1Concepts.contains(key))
				continue;
			if (!isConceptIncluded(key))
				continue;

			if (v1Facts.get(key) != null)
				continue; // 步骤A已处理

			for (Fact fact : entry.getValue()) {
				// Facts that exist only in v2 must pass both the fact-id filter and the period-end
				// check before they are recorded as additions.
				if (isFactIncluded(fact, SIDE_V2) && isTargetFactIncluded(fact))
					addChange(fact, SIDE_V2);
			}
		}

		// 统计数据
		countChanges();
	}

	/**
	 * Records a fact that exists on one side only; a tuple becomes one change whose child list
	 * holds a one-sided change for each direct child.
	 */
	private void addChange(Fact fact, int side) {
		if (fact.isTuple()) {
			// The shared buffer is cleared first and then copied into the new ChangeFact, because
			// compareTuples reuses it.
			tupleChangeBuffer.clear();
			List<Fact> items = fact.getFacts();
			int size = items.size();
			Fact item;
			for (int i = 0; i < size; i++) {
				item = items.get(i);
				if (side == SIDE_V1)
					tupleChangeBuffer.add(new ChangeFact(item, null));
				else if (side == SIDE_V2)
					tupleChangeBuffer.add(new ChangeFact(null, item));
			}
			if (side == SIDE_V1)
				changeFacts.add(new ChangeFact(fact, null, new ArrayList<ChangeFact>(tupleChangeBuffer)));
			else if (side == SIDE_V2)
				changeFacts.add(new ChangeFact(null, fact, new ArrayList<ChangeFact>(tupleChangeBuffer)));
		} else {
			if (side == SIDE_V1)
				changeFacts.add(new ChangeFact(fact, null));
			else if (side == SIDE_V2)
				changeFacts.add(new ChangeFact(null, fact));
		}
	}

	/**
	 * Ignored changes are skipped; type 1 counts as an addition, types 2 and 3 as changes, and any
	 * other type, such as 0 or 4, is not counted.
	 */
	private void countChanges() {
		for (ChangeFact change : changeFacts) {
			if (change.isIgnored())
				continue;

			if (change.isItem()) {
				switch (change.getChangeType()) {
				case 2:
					result.incChangeItemCount();
					break;
				case 1:
					result.incAddItemCount();
					break;
				case 3:
					result.incChangeItemCount();
					break;
				}
			} else {
				switch (change.getChangeType()) {
				case 2:
					result.incChangeTupleCount();
					break;
				case 1:
					result.incAddTupleCount();
					break;
				case 3:
					result.incChangeTupleCount();
					break;
				}
			}
		}
	}

	/**
	 * Two contexts match if they are the same reference, or if both are present, their wrappers
	 * hash alike and c2 belongs to the group stored under v1's wrapper.
	 */
	boolean isSameContext(ContextWrapper v1, ContextWrapper v2) {
		Context c2 = v2.getContext();
		if (v1.getContext() == c2)
			return true;// 引用相等

		if (v1.getContext() != null && c2 != null && v1.hashCode() == v2.hashCode()) {
			// The group comes from groupContexts; membership is tested by reference, so equality
			// is decided by how the contexts were grouped.
			Object value = contextGroups.get(v1);
			if (value != null) {
				if (value instanceof Context) {
					if (value == c2) {
						return true;
					} else {
						return false;
					}
				} else {
					if (value instanceof Context[]) {
						Context[] list = (Context[]) value;
						for (int i = 0; i < list.length; i++) {
							if (list[i] == c2) {
								return true;
							}
						}
						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Units match if they are the same reference or isMatch accepts them; a missing unit on one
	 * side only never matches.
	 */
	boolean isSameUnit(Fact v1, Fact v2) {
		Unit u1 = v1.getUnit();
		Unit u2 = v2.getUnit();
		if (u1 == u2)
			return true;

		if (u1 == null || u2 == null)
			return false;

		// Without the pure/shares option, isMatch alone decides.
		if (!ignorePureShareUnit)
			return u1.isMatch(u2);

		if (u1.isMatch(u2))
			return true;

		QName[] v1N = u1.getNumeratorMeasures();
		QName[] v1D = u1.getDenominatorMeasures();
		QName[] v2N = u2.getNumeratorMeasures();
		QName[] v2D = u2.getDenominatorMeasures();

		// With the option, a unit with a single numerator and no denominator matches one of the
		// same shape when one numerator is pure and the other is shares, in either order.
		if (v1N.length == v2N.length && v2N.length == 1 && v1D.length == v2D.length && v1D.length == 0) {
			if (QNameConstants.pure.equals(v1N[0]) && QNameConstants.shares.equals(v2N[0])) {
				return true;
			}
			if (QNameConstants.shares.equals(v1N[0]) && QNameConstants.pure.equals(v2N[0])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With checkValue false, only the context and unit are compared; callers use that to pair
	 * facts first and then compare their values separately.
	 */
	private boolean isEqualFact(Fact v1, Fact v2, boolean checkValue) {
		// A fact whose concept is filtered out counts as equal, so it never produces a difference
		// here.
		if (!isConceptIncluded(v1.getNodeName()))
			return true;

		Context c1 = v1.getContext();
		if (c1 == null)
			return false;

		ContextWrapper v1cw = c1.getContextWrapper();

		Context c2 = v2.getContext();
		if (c2 == null)
			return false;

		ContextWrapper v2cw = c2.getContextWrapper();

		if (isSameContext(v1cw, v2cw) && isSameUnit(v1, v2)) {
			if (checkValue)
				return isValueEqual(v1, v2);
			else
				return true;
		} else
			return false;
	}

	/**
	 * Compares fact values by kind: strings for non-numeric facts, reduced integer pairs for
	 * fractions, and rounded decimals for other numeric facts.
	 */
	public boolean isValueEqual(Fact v1, Fact v2) {
		// A non-numeric fact never equals a numeric one; a failure while reading either string
		// counts as unequal.
		if (v1.isNonNumeric()) {
			if (v2.isNonNumeric()) {
				try {
					return v1.getStringValue().equals(v2.getStringValue());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return false;
		}

		// A nil fact equals only another nil fact, and then only if the value checks below also
		// pass.
		if (v1.isNil() != v2.isNil())
			return false;

		// A fraction equals only another fraction.
		if (v1.isFraction()) {
			if (!v2.isFraction())
				return false;
			FractionNumerator v1Numerator = v1.getNumerator();
			FractionDenominator v1Denominator = v1.getDenominator();

			FractionNumerator v2Numerator = v2.getNumerator();
			FractionDenominator v2Denominator = v2.getDenominator();

			try {
				String v1N = v1Numerator.getStringValue();
				String v1D = v1Denominator.getStringValue();
				// Fast path when neither side's numerator or denominator has a decimal point: each
				// side is reduced by its GCD and the pairs are compared, e.g. 2/4 reduces to 1/2
				// and equals 1/2.
				if (!v1N.contains(".") && !v1D.contains(".")) {
					long v1nv1 = v1Numerator.getInteger(); // 转换为非小数值
					long v1dv1 = v1Denominator.getInteger();
					long gcd = MathUtils.GCD(v1nv1, v1dv1);
					if (gcd > 1) {
						v1nv1 = v1nv1 / gcd;
						v1dv1 = v1dv1 / gcd;
					}

					String v2N = v2Numerator.getStringValue();
					String v2D = v2Denominator.getStringValue();

					// If only v1 is integral, control drops out of this block and reaches the
					// XEqual comparison below.
					if (!v2N.contains(".") && !v2D.contains(".")) {
						long v1nv2 = v2Numerator.getInteger();
						long v1dv2 = v2Denominator.getInteger();
						gcd = MathUtils.GCD(v1nv2, v1dv2);
						if (gcd > 1) {
							v1nv2 = v1nv2 / gcd;
							v1dv2 = v1dv2 / gcd;
						}
						if (v1nv1 == v1nv2 && v1dv1 == v1dv2) {
							return true;
						}
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}

			// Fallback for decimal fractions: the numerators and the denominators are compared
			// pairwise with XEqual.
			if (v1Numerator != null && EqualExtensions.XEqual(v1Numerator, v2Numerator) && v1Denominator != null
					&& EqualExtensions.XEqual(v1Denominator, v2Denominator)) {
				return true;
			}
			return false;
		}

		if (v2.isFraction())
			return false;

		// Same rounding as in compareItems: empty text counts as 0, and both values are rounded to
		// the larger decimals of the pair.
		if (this.minPrecision && v1.getUnit() != null) {
			String v1val = v1.getInnerText();
			if (StringUtils.isEmpty(v1val))
				v1val = "0";
			String v2val = v2.getInnerText();
			if (StringUtils.isEmpty(v2val))
				v2val = "0";

			int decimals = getCompareDecimals(v1, v2);
			String s1 = Fact.getDecimalRoundedValue(v1val, decimals);
			String s2 = Fact.getDecimalRoundedValue(v2val, decimals);
			return Decimal.parse(s1).compareTo(Decimal.parse(s2)) == 0;
		}

		// numeric
		int precision1 = v1.inferredPrecision();
		int precision2 = v2.inferredPrecision();
		int decimals = precision1;
		if (decimals == 0 || decimals == Integer.MAX_VALUE) {
			if (precision2 != 0 && precision2 != Integer.MAX_VALUE) {
				if (precision2 < precision1)
					decimals = precision2;
			}
		}

		try {
			String normalV1 = Fact.getRoundedValue(v1.getStringValue().trim(), decimals);
			String normalV2 = Fact.getRoundedValue(v2.getStringValue().trim(), decimals);

			if (normalV1.equals(normalV2))
				return true;
			// BigDecimal.equals also compares scale, so 1.0 and 1.00 still differ at this step; a
			// value that does not parse makes the facts unequal.
			return new BigDecimal(normalV1).equals(new BigDecimal(normalV2));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts the digits after the decimal point: 12.345 gives 3, 12 gives 0, and empty text gives
	 * 6.
	 */
	private int inferDecimals(String val) {
		if (StringUtils.isEmpty(val))
			return 6;
		int index = val.indexOf('.');
		if (index == -1)
			return 0;

		return val.length() - index - 1;
	}

	/**
	 * Picks the finer of the two decimals settings, so rounding never discards digits that either
	 * fact reports.
	 */
	private int getCompareDecimals(Fact v1, Fact v2) {
		String v1d = v1.getDecimals();
		String v2d = v2.getDecimals();

		// INF is replaced by the digit count of the text; other values go through Int32.parse with
		// 6 as its second argument. E.g. decimals 2 against INF with text 1.5 gives max(2, 1) = 2.
		int v1Decimals = "INF".equals(v1d) ? inferDecimals(v1.getInnerText()) : Int32.parse(v1d, 6);
		int v2Decimals = "INF".equals(v2d) ? inferDecimals(v2.getInnerText()) : Int32.parse(v2d, 6);

		return Math.max(v1Decimals, v2Decimals);
	}

	/**
	 * Pairs each included v1 item with the first unused v2 fact of the same context and unit;
	 * unmatched v1 facts become removals and unused v2 facts become additions.
	 */
	private void compareItems(XbrlConcept concept, Fact[] v1FactList, Fact[] v2FactList) {
		Fact v1Fact;
		Fact v2Fact;
		for (int i = 0, len = v1FactList.length; i < len; i++) {
			v1Fact = v1FactList[i];
			if (!isFactIncluded(v1Fact, SIDE_V1))
				continue;
			if (!isConceptIncluded(v1Fact.getNodeName()))
				continue;

			Context c1 = v1Fact.getContext();
			if (c1 == null)
				continue;

			ContextWrapper v1cw = c1.getContextWrapper();

			// Clears the slot in the array copy; the pairing itself only consults and clears v2
			// slots.
			v1FactList[i] = null;
			boolean found = false;
			for (int j = 0, len1 = v2FactList.length; j < len1; j++) {
				v2Fact = v2FactList[j];
				if (v2Fact == null || !isFactIncluded(v2Fact, SIDE_V2))
					continue;

				Context c2 = v2Fact.getContext();
				if (c2 == null)
					continue;
				ContextWrapper v2cw = c2.getContextWrapper();

				if (isSameContext(v1cw, v2cw) && isSameUnit(v1Fact, v2Fact)) {
					// A paired v2 fact is consumed, so each v2 fact is matched at most once even
					// when several v1 facts share its context and unit.
					v2FactList[j] = null;

					boolean sameValue = false;
					// When minPrecision applies, the rounded comparison is tried first, and
					// isValueEqual runs only if it reports a difference.
					if (minPrecision && v1Fact.getUnit() != null) {
						String v1val = v1Fact.getInnerText();
						if (StringUtils.isEmpty(v1val))
							v1val = "0";
						String v2val = v2Fact.getInnerText();
						if (StringUtils.isEmpty(v2val))
							v2val = "0";

						int decimals = getCompareDecimals(v1Fact, v2Fact);
						String s1 = Fact.getDecimalRoundedValue(v1val, decimals);
						String s2 = Fact.getDecimalRoundedValue(v2val, decimals);
						sameValue = Decimal.parse(s1).compareTo(Decimal.parse(s2)) == 0;
					}
					// A value difference is recorded only if the v2 fact passes the period-end
					// check; equal pairs record nothing.
					if (!sameValue && !isValueEqual(v1Fact, v2Fact) && this.isTargetFactIncluded(v2Fact)) {
						changeFacts.add(new ChangeFact(v1Fact, v2Fact));
					}

					found = true;
					break;
				}
			}
			// A v1 fact with no context is skipped above, so it is recorded neither as matched nor
			// as removed.
			if (!found) {
				if (this.isTargetFactIncluded(v1Fact))
					changeFacts.add(new ChangeFact(v1Fact, null));
			}
		} // end for i

		// Whatever remains in the v2 copy had no partner and is recorded as an addition, subject
		// to both filters.
		for (Fact f : v2FactList) {
			if (f != null && isFactIncluded(f, SIDE_V2) && this.isTargetFactIncluded(f)) {
				changeFacts.add(new ChangeFact(null, f));
			}
		}
	}

	// 变化类型 4 表示被忽略的变化
	void collectChanges(Fact value, List<ChangeFact> result, boolean excluded, int side) {
		// Flattens a fact into one-sided item changes: items are recorded directly and tuples are
		// walked recursively, so nested tuples add only their leaf items.
		if (value == null)
			return;

		if (value.isItem()) {
			// Excluded facts are still listed, but with type 4, so countChanges does not count
			// them.
			if (excluded) {
				if (side == SIDE_V1) {
					result.add(new ChangeFact(value, null, 4));
				} else {
					result.add(new ChangeFact(null, value, 4));
				}
			} else {
				if (side == SIDE_V1)
					result.add(new ChangeFact(value, null));
				else
					result.add(new ChangeFact(null, value));
			}
		} else if (value.isTuple()) {
			// Recursion reuses the same result list, side and exclusion flag for every descendant.
			for (Fact w : value.getFacts()) {
				collectChanges(w, result, excluded, side);
			}
		} else
			return;
	}

	// 比较v1Tuple、v2Tuple两者的子元素是否相同。
	boolean compareTuple(Fact v1Tuple, Fact v2Tuple, List<ChangeFact> changes, boolean v1Excluded, boolean v2Excluded) {
		// Appends to changes one entry per compared child, type 0 for unchanged ones, and returns
		// false if any child differs, is missing or is extra.
		if (v1Tuple == v2Tuple)
			return true;

		if (v1Tuple == null || v2Tuple == null)
			return false;

		// Two items compare directly; a difference is recorded as type 4 when either side is
		// excluded.
		if (v1Tuple.isItem() && v2Tuple.isItem()) {
			if (!isEqualFact(v1Tuple, v2Tuple, true)) {
				if (v1Excluded || v2Excluded)
					changes.add(new ChangeFact(v1Tuple, v2Tuple, 4));
				else
					changes.add(new ChangeFact(v1Tuple, v2Tuple));

				return false;
			} else {
				// Equal items are recorded as type 0 so that tuple renderers can still show them.
				changes.add(new ChangeFact(v1Tuple, v2Tuple, 0));
				return true;
			}
		} else {
			if (v1Tuple.isTuple() && v2Tuple.isTuple()) {
				boolean result = true;// 默认值
				List<Fact> children1 = v1Tuple.getFacts();
				List<Fact> children2 = v2Tuple.getFacts();

				// Unequal child counts mark the result as false, but each child is still paired so
				// that the details are recorded.
				if (children1.size() != children2.size())
					result = false; // 个数不等，会这样吗？

				// Holds v2 children already paired, so two v1 children cannot claim the same v2
				// child.
				List<Fact> processed = new ArrayList<Fact>();
				boolean childExcluded;
				for (int i = 0, size1 = children1.size(); i < size1; i++) {
					childExcluded = false;
					Fact current = children1.get(i);
					if (v1Excluded || !isFactIncluded(current, SIDE_V1))
						childExcluded = true;
					if (!isConceptIncluded(current.getNodeName()))
						childExcluded = true;

					boolean found = false;
					boolean isItem = current.isItem();
					for (int j = 0, size2 = children2.size(); j < size2; j++) {
						Fact another = children2.get(j);
						// Candidates must share the concept id; excluding a candidate on the v2
						// side marks the current v1 child as excluded.
						if (!current.getConcept().getId().equals(another.getConcept().getId()))
							continue;

						if (v2Excluded || !isFactIncluded(another, SIDE_V2))
							childExcluded = true;

						if (processed.contains(another))
							continue;

						// Item children pair on context and unit alone; a value difference is then
						// recorded as a change, not as a missing child.
						if (isItem) {
							if (isEqualFact(current, another, false)) {
								found = true;
								processed.add(another);

								if (isValueEqual(current, another)) {
									changes.add(new ChangeFact(current, another, 0));
								} else {
									result = false;
									if (v1Excluded || v2Excluded || childExcluded)
										changes.add(new ChangeFact(current, another, 4));
									else
										changes.add(new ChangeFact(current, another));
								}
								break;
							}
						} else {
							// Tuple children pair only when isMatchingFact succeeds, and the pair
							// is recorded as unchanged without descending further.
							if (isMatchingFact(current, another)) {
								found = true;
								processed.add(another);
								changes.add(new ChangeFact(current, another, 0));
								break;
							}
						}
					}

					// A v1 child with no partner is recorded as removed, with type 4 when the v2
					// tuple is excluded.
					if (!found) {
						result = false;
						if (v2Excluded)
							changes.add(new ChangeFact(current, null, 4));
						else
							changes.add(new ChangeFact(current, null));
					}
				} // end for I

				// Any v2 child that was not paired is recorded as added, with type 4 when it or
				// its tuple is excluded.
				for (int i = 0, size1 = children2.size(); i < size1; i++) {
					childExcluded = false;
					Fact current = children2.get(i);
					if (!isFactIncluded(current, SIDE_V2))
						childExcluded = true;
					if (!isConceptIncluded(current.getNodeName()))
						childExcluded = true;
					if (processed.contains(current))
						continue;
					if (v2Excluded || childExcluded)
						changes.add(new ChangeFact(null, current, 4));
					else
						changes.add(new ChangeFact(null, current));
				}

				return result;
			}
		}
		return false;
	}

	// 如果两者匹配则返回true，否则返回false。

	boolean isMatchingFact(Fact v1Tuple, Fact v2Tuple) {
		// All-or-nothing test used when no key items are available: every included v1 child must
		// find a distinct v2 child with the same concept id, context, unit and value.
		if (v1Tuple == v2Tuple)
			return true;

		if (v1Tuple == null || v2Tuple == null)
			return false;

		if (v1Tuple.isItem() && v2Tuple.isItem()) {
			if (!isEqualFact(v1Tuple, v2Tuple, true))
				return false;
			else
				return true;
		} else {
			if (v1Tuple.isTuple() && v2Tuple.isTuple()) {
				List<Fact> children1 = v1Tuple.getFacts();
				List<Fact> children2 = v2Tuple.getFacts();

				// Tuples with different child counts never match, whatever the filters.
				if (children1.size() != children2.size())
					return false; // 个数不等，会这样吗？

				List<Fact> processed = new ArrayList<Fact>();
				for (Fact current : children1) {
					// v1 children filtered out by fact id or concept are not required to find a
					// partner.
					if (!isFactIncluded(current, SIDE_V1) || !isConceptIncluded(current.getNodeName()))
						continue;

					boolean found = false;
					boolean isItem = current.isItem();
					// v2 children with the wrong concept id, filtered out by fact id, or already
					// paired are skipped.
					for (Fact another : children2) {
						if (!current.getConcept().getId().equals(another.getConcept().getId()))
							continue;

						if (!isFactIncluded(another, SIDE_V2))
							continue;

						if (processed.contains(another))
							continue;

						if (isItem) {
							if (isEqualFact(current, another, true)) {
								found = true;
								processed.add(another);
								break;
							}
						} else {
							if (isMatchingFact(current, another)) {
								found = true;
								processed.add(another);
								break;
							}
						}
					}

					// One unmatched v1 child makes the whole tuple unmatched.
					if (!found)
						return false;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the QNames that identify a tuple: configured ones first when the key type allows it,
	 * then the first non-numeric child item, otherwise an empty array.
	 */
	private QName[] getPrimaryItems(XbrlConcept tuple) {
		QName[] list;

		// 检查配置
		Map<QName, QName[]> tuplePrimaryItems = context.getTuplePrimaryItems();
		// These three key types consult the configuration; if no entry exists for the tuple, the
		// search goes on below.
		if (tuplePrimaryItems != null) {
			switch (cmpKeyType) {
			case Unkown:
			case SpecifiedAndNo:
			case SpedifiedAndFirst:
				list = tuplePrimaryItems.get(tuple.getQName());
				if (list != null) {
					return list;
				}
			}
		}

		// 检查第一个字符串项目
		switch (cmpKeyType) {
		// For these two key types, the first child concept that the v1 DTS reports as a
		// non-numeric item becomes the only key.
		case FirstNonNumericItem:
		case SpedifiedAndFirst:
			XbrlConcept item = null;
			for (XbrlConcept c : tuple.getChildConcepts()) {
				item = v1Dts.getConcept(c.getQName());

				if (item.isItem() && item.isNonNumeric())
					return new QName[] { c.getQName() };
			}
		}

		// 都没有，返回空数组
		return QName.EmptyArray;
	}

	/**
	 * Loads the v1 tuple's value for each key into its holder; it fails if there are no keys or if
	 * any key lacks a single fact in the tuple.
	 */
	private boolean fillSingleFacts(Fact v1Tuple, ConceptFactHolder[] keys) {
		if (keys.length == 0)
			return false;

		for (ConceptFactHolder key : keys) {
			// The holders are reused for every v1 tuple, so a failed fill can leave earlier values
			// in them, which are then unused because the result is false.
			Fact v1 = v1Tuple.getSingleFact(key.getQname());
			if (v1 == null) // 找不到
				return false;

			key.setFact(v1);
		}// end for-each
		return true;
	}

	/**
	 * A v2 tuple matches when, for every key, one of its children of that QName has the same
	 * context, unit and value as the stored v1 fact.
	 */
	private boolean matchAllKeys(Fact v2Tuple, ConceptFactHolder[] keys) {
		for (ConceptFactHolder key : keys) {
			List<Fact> v2Facts = v2Tuple.getFacts(key.getQname());
			if (v2Facts == null || v2Facts.size() == 0)
				return false;

			Fact v1 = key.getFact();
			ContextWrapper v1cw = v1.getContext().getContextWrapper();

			boolean found = false;
			// A QName with no child in the v2 tuple fails at once; otherwise the first child that
			// satisfies all three tests is enough.
			for (Fact v2 : v2Facts) {
				if (this.isSameContext(v1cw, v2.getContext().getContextWrapper())
						&& this.isSameUnit(v1, v2))
				{
					if (this.isValueEqual(v1, v2)) {
						found = true;
						break;
					}
				}
			}
			// end for v2 inner
			if (!found) // 从循环中跳出。
				return false;
		} // end for keys
		return true;
	}

	/**
	 * Pairs tuples of one concept by key items when every key has a value in the v1 tuple, and by
	 * full child matching when it does not; unpaired tuples become removals or additions with
	 * flattened children.
	 */
	private void compareTuples(XbrlConcept tuple, Fact[] v1TupleList, Fact[] v2TupleList) {
		QName[] pks = null;
		// Keys may come from a pk attribute on the first v1 tuple, a semicolon-separated list of
		// concept names, e.g. "a; b" splits into a and b after trimming; names unknown to the v1
		// DTS are dropped.
		String pksStr = v1TupleList[0].getAttributeValue("pk", "http://www.obsavex.net");
		if (!StringUtils.isEmpty(pksStr)) {
			List<QName> list = new ArrayList<QName>();
			String[] items = StringUtils.split(pksStr, ';');
			for (String item : items) {
				XbrlConcept concept = v1Dts.getConcept(item.trim());
				if (concept != null)
					list.add(concept.getQName());
			}
			pks = list.toArray(new QName[list.size()]);
		}

		// A pk attribute that is present takes precedence over the configured or derived keys,
		// even when none of its names resolve and the array is empty.
		QName[] primaryItems = pks != null ? pks : this.getPrimaryItems(tuple);

		// 初始化用来存放子事实的数组
		ConceptFactHolder[] keys = new ConceptFactHolder[primaryItems.length];
		// One holder per key, reused across all v1 tuples.
		for (int i = 0; i < primaryItems.length; i++)
			keys[i] = new ConceptFactHolder(primaryItems[i]);

		// Exclusion is computed per tuple, but an excluded tuple is still matched so that its
		// changes can be recorded with type 4.
		for (int i = 0, len1 = v1TupleList.length; i < len1; i++) {
			Fact v1Tuple = v1TupleList[i];
			v1TupleList[i] = null;

			boolean v1Excluded = false;
			if (!isFactIncluded(v1Tuple, SIDE_V1))
				v1Excluded = true;

			if (!isConceptIncluded(v1Tuple.getNodeName()))
				v1Excluded = true;

			// Decides how this v1 tuple is paired: by key values when every key filled, otherwise
			// by isMatchingFact.
			boolean hasKeysValue = fillSingleFacts(v1Tuple, keys);

			// 是否找到了匹配项
			boolean found = false;

			for (int j = 0, len2 = v2TupleList.length; j < len2; j++) {
				Fact v2Tuple = v2TupleList[j];
				if (v2Tuple == null)
					continue;

				boolean v2Excluded = false;
				if (!isFactIncluded(v2Tuple, SIDE_V2))
					v2Excluded = true;

				// A key match claims the v2 tuple even if the children differ; the differences go
				// into one change that keeps the keys.
				if (hasKeysValue) {
					if (matchAllKeys(v2Tuple, keys)) {
						found = true;
						v2TupleList[j] = null;

						this.tupleChangeBuffer.clear();
						// The buffer is copied into the change, and a tuple with no differences
						// adds no entry at all.
						if (!compareTuple(v1Tuple, v2Tuple, tupleChangeBuffer, v1Excluded, v2Excluded))
						// 当 tuple 中有 change 和 noChange的情况出现时，这里只记录有不同的情况。
						{
							ChangeFact change = new ChangeFact(v1Tuple, v2Tuple, new ArrayList<ChangeFact>(
									tupleChangeBuffer));
							change.setPrimaryConcepts(primaryItems, keys);
							this.changeFacts.add(change);
						}

						break;
					}
				} else {
					// 没有主键值时，按子元素整体匹配。
					if (isMatchingFact(v1Tuple, v2Tuple)) {
						// Without keys, only a tuple whose included children all match is paired,
						// and that pairing records nothing.
						v2TupleList[j] = null;
						found = true;
						break;
					}
				}
			} // end for v2Tuple InnerFor loop

			// With no partner, the v1 tuple is recorded as removed, with its leaf items flattened
			// as children.
			if (!found) {
				// 将此事实作为删除事实处理
				ArrayList<ChangeFact> changes = new ArrayList<ChangeFact>();
				collectChanges(v1Tuple, changes, v1Excluded, SIDE_V1);

				ChangeFact change = new ChangeFact(v1Tuple, null, new ArrayList<ChangeFact>(changes));
				change.setPrimaryConcepts(primaryItems);
				changeFacts.add(change);
			}
		} // for i

		// 未处理的事实，当作新增数据。
		for (Fact v2Tuple : v2TupleList) {
			// v2 tuples left unclaimed are recorded as added, with flattened children and type 4
			// for excluded ones.
			if (v2Tuple != null) {
				boolean v2Excluded = false;
				if (!isFactIncluded(v2Tuple, SIDE_V2))
					v2Excluded = true;

				List<ChangeFact> changes = new ArrayList<ChangeFact>();
				collectChanges(v2Tuple, changes, v2Excluded, SIDE_V2);

				ChangeFact change = new ChangeFact(null, v2Tuple, new ArrayList<ChangeFact>(changes));
				change.setPrimaryConcepts(primaryItems);
				this.changeFacts.add(change);
			}
		}
	}

	/**
	 * Label for display: the v1 concept's label from the v1 DTS, then the v2 concept's label from
	 * the v2 DTS, and otherwise the fact's prefixed name.
	 */
	String getChangeLabel(ChangeFact change) {
		XbrlConcept concept = null;
		Fact fact = change.getV1Fact();
		if (fact != null) {
			concept = fact.getConcept();
			if (concept != null)
				return XbrlHelper.getLabel(concept, v1Dts, LabelView.Label);
		}

		fact = change.getV2Fact();
		if (fact != null) {
			concept = fact.getConcept();
			if (concept != null)
				return XbrlHelper.getLabel(concept, v2Dts, LabelView.Label);
		}

		// Reached when neither fact has a concept; v1's prefixed name is used if a v1 fact exists,
		// otherwise v2's.
		return change.getV1Fact() != null ? change.getV1Fact().getPrefixedName() : change.getV2Fact()
				.getPrefixedName();
	}

}
