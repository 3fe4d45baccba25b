/*
 * Builds the ordered list of auto-calculation rule definitions for one report from rule records,
 * their formula elements and their preconditions, all supplied through a DataCalculator and a
 * TemplateRuler. load() first pulls product, fund, conversion and task-period data from the
 * calculator. It then filters each rule by page, product type, report period, precondition and
 * element count, and turns its split expression into a RuleDefinition with one target element and
 * a list of operand RuleElements. Each kept rule also goes into a RuleGraph that links a rule's
 * inputs to the rule whose output has the same code, segments and period; rules that would give an
 * input two sources or close a cycle are dropped. Each node's dependency depth then becomes its
 * definition's priority before the list is sorted. setRuler must be called before load, and
 * findRules returns null until load has run.
 */
package net.obsavex.cloud.html.autocalc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculate;
import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements;
import net.obsavex.fusion.data.model.ImDtsRuleAutoCalculatePreconditions;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 规则表达式解析器
 *
 */
public class RuleAssembler {
	/**
	 * 计算上下文
	 */
	private DataCalculator calculator;
	/**
	 * Source of the rule records; its getRules() map gives each rule's element list and is read by
	 * load() directly.
	 */
	private TemplateRuler ruler;
	/**
	 * Result of load(); the same instance is cleared and refilled on each load, so a list obtained
	 * from findRules changes on reload.
	 */
	private List<RuleDefinition> definitions;
	private static final Logger logger = LoggerFactory.getLogger(RuleAssembler.class);
	/**
	 * Fund share rows from the calculator; the ShiFouFenJi precondition counts as met only when
	 * there is more than one.
	 */
	private List<Map<String, String>> fenJiList;
	/**
	 * Its "type" entry must appear among a rule's comma-separated product types, and the whole map
	 * is passed to the scenario and product-code preconditions.
	 */
	private Map<String, String> typeMap;
	/**
	 * Its "taskPeriod" entry must equal one of a rule's report periods for the rule to be kept.
	 */
	private Map<String, String> taskPeriodMap;
	/**
	 * Conversion configuration loaded by load() and exposed only through getZhuanXing in this
	 * class.
	 */
	private Map<String, String> zhuanXing;

	public RuleAssembler(DataCalculator ctx) {
		this.calculator = ctx;
	}

	/**
	 * Maps a period label to the context offset stored on elements. A null or empty label is read
	 * as 本期数 and gives "0", as does 本期期初数. The prior-period and prior-year labels give "1", the
	 * two 上上年 labels give "2", and any other label is reported on stderr and gives "-1".
	 */
	private String toPeriodCode(String periodRef) {
		String code = periodRef;
		if (StringUtils.isEmpty(periodRef))
			periodRef = "本期数";
		switch (periodRef) {
		case "本期数":
		case "本期期初数":
			return "0";
		case "上期数":
		case "上期期初数":
		case "上期期末数":
		case "上期豁免期数":
		case "上年同期数":
		case "上年同期期末数":
		case "上年末数":
			return "1";
		case "上上年同期数":
		case "上上年期末数":
			return "2";
		default:
			System.err.println("periodRef：" + code + "，没有对应的转换值。");
			return "-1";
		}
	}

	/**
	 * Captures each bracketed token that has no closing bracket inside, so "[c]=[a]+[b]" yields
	 * three matches; load() uses the count as the number of elements a formula refers to.
	 */
	static Pattern ELEMENT_PATTERN = Pattern.compile("(\\[[^]]+\\])");

	public void load() {

		// Reference data is refreshed on every call before any rule is examined, because the
		// filters and preconditions below read these fields.
		calculator.loadProductConfigs();
		fenJiList = calculator.queryFunds();
		typeMap = calculator.queryProduct();
		zhuanXing = calculator.queryZhuanXingConfigs();
		taskPeriodMap = calculator.queryTaskPeriod();
		if (definitions == null) {
			definitions = new ArrayList<>();
		} else {
			definitions.clear();
		}
		RuleGraph graph = new RuleGraph();
		for (ImDtsRuleAutoCalculate rule : this.ruler.getRules().keySet()) {
			// Rules tied to a tuple tag starting with _PLD_ are kept only when the report has a
			// page with exactly that id; rules with other tags pass this check.
			String tupleTag = StringUtils.trimToEmpty(rule.getRelatedTupleTag());
			if (tupleTag.startsWith("_PLD_")) {
				boolean match = false;
				for (HtmlPage page : calculator.getHtmlReport().getPages()) {
					if (page.getPageId().equals(tupleTag)) {
						match = true;
						break;
					}
				}
				if (match == false)
					continue;
			}
			String productTypes = StringUtils.trimToEmpty(rule.getProductTypes());
			
			// A rule with no product types never matches, and pieces are not trimmed, so "A, B"
			// does not match type "B" because the second piece is " B".
			String[] arrTypes = StringUtils.split(productTypes, ',');
			String acTy = typeMap.get("type");
			boolean isSupp = false;
			if (arrTypes != null && arrTypes.length > 0) {
				for (String ty : arrTypes) {
					if (acTy != null && acTy.equals(ty)) {
						isSupp = true;
						break;
					}
				}
			}
			if (!isSupp) {
				System.out.println("产品类型：" + acTy);
				continue;
			}
			RuleDefinition def = new RuleDefinition(this);
			def.setNo(rule.getRuleCode());
			def.setName(rule.getRuleName());

			// Strips one leading and one trailing comma, and StringUtils.split also drops empty
			// pieces, so ",a,b," gives {a, b}; a rule with no periods leaves isMatched false and
			// is skipped.
			String period = StringUtils.trimToEmpty(rule.getReportPeriods());
			if (!StringUtils.isEmpty(period) && period.startsWith(","))
				period = period.substring(1);
			if (!StringUtils.isEmpty(period) && period.endsWith(","))
				period = period.substring(0, period.length() - 1);
			if (!StringUtils.isEmpty(period))
				def.setPeriods(StringUtils.split(period, ','));

			boolean isMatched = false;
			String taskPeriod = taskPeriodMap.get("taskPeriod"); // 当前任务期间
			if (def.getPeriods() != null) {
				for (String rulePeriod : def.getPeriods()) {
					if (taskPeriod != null && taskPeriod.equals(rulePeriod)) {
						isMatched = true;
						break;
					}
				}
			}
			if (!isMatched) {
				System.out.println("报告周期：" + taskPeriod);
				continue;
			}

			def.setRule(rule.getRuleExpression());
			if (StringUtils.isEmpty(def.getRule())) {
				System.out.println("缺少公式：" + rule.getRuleId());
				continue;
			}

			def.setParent(rule.getRelatedTupleTag());
			// Operator/token pairs of the expression; the target's token is removed below and the
			// remaining pairs become operands.
			List<Pair<String, String>> nodes = def.split();
			// Precision is the number of characters after the first dot of the margin rate, e.g.
			// "0.005" gives 3; it stays 2 when the rate is empty, has no dot, or starts with the
			// dot as in ".01".
			String precision = "2";
			if (!StringUtils.isEmpty(rule.getMarginRate())) {
				int idx = rule.getMarginRate().indexOf(".");
				if (idx > 0) {
					precision = String.valueOf(rule.getMarginRate().length() - (idx + 1));
				}
			}
			def.setPrecision(precision);

			if (!checkPreconditions(rule))
				continue; // 前置条件不满足

			List<ImDtsRuleAutoCalculateElements> eles = this.ruler.getRules().get(rule);
			if (CollectionUtils.isEmpty(eles)) {
				System.out.println("规则：" + rule.getRuleId() + "缺少element.");
				continue;
			}

			// 计算公式里分项数量和分量关联的分项数量必须匹配
			Matcher matcher = ELEMENT_PATTERN.matcher(rule.getRuleExpression());
			// With this count, "[c]=[a]+[b]" needs exactly three element records; any other count
			// skips the rule with a line in the calculator's logs.
			int elementCounts = 0;
			while (matcher.find()) {
				elementCounts++;
			}
			if (elementCounts != eles.size()) {
				this.calculator.getLogs().append("规则：" + rule.getRuleCode() + "，分项数量与公式不匹配！\n");
				continue;
			}

			// 分项元素中意味着要填充到哪一个规则标签的，其他分项元素都模拟为single rule标签
			ImDtsRuleAutoCalculateElements mainElement = null;
			// The first element with elementOrder 1 is the target that the rule fills; elements
			// with a null order are neither target nor operand.
			for (int i = 0; i < eles.size(); i++) {
				ImDtsRuleAutoCalculateElements element = eles.get(i);
				if (element.getElementOrder() != null && element.getElementOrder().intValue() == 1) {
					mainElement = element; // 主元素
					break;
				}
			}
			if (mainElement == null) {
				System.out.println("规则：" + rule.getRuleId() + "没有找到order=1的元素");
				continue;
			}
			// The token must equal "[code]" exactly; its element data is copied onto the
			// definition itself and the token is dropped so only operands remain. If no token
			// matches, the definition's concept stays unset and processing continues.
			for (int j = 0; j < nodes.size(); j++) {
				if (!nodes.get(j).getValue().equals("[" + mainElement.getElementCode() + "]"))
					continue;
				RuleElement ep = new RuleElement(this);
				ep.setConcept(mainElement.getElementCode());
				ep.setContextType(toPeriodCode(mainElement.getPeriodRef()));
				ep.setScenario(mainElement.getScenarioTransfer());
				ep.setSegment(mainElement.getSegments());
				ep.setPeriod(mainElement.getPeriodRef());
				ep.setType(mainElement.getElementTuple());// 元素类型
				ep.setParentConcept(mainElement.getElementParentCode());

				def.setConcept(ep.getConcept());
				def.setContextType(ep.getContextType());
				def.setPeriod(ep.getPeriod());
				def.setScenario(ep.getScenario());
				def.setSegment(ep.getSegment());
				def.setElementType(ep.getType());
				def.setParentConcept(ep.getParentConcept());
				// The break right after removal keeps the index loop from stepping past a shifted
				// item.
				nodes.remove(j);
				break;
			}
			for (Pair<String, String> nd : nodes) {
				// The operand is paired with the first element of order above 1 whose "[code]"
				// occurs anywhere in the token, so a compound token can match on a contained code.
				ImDtsRuleAutoCalculateElements ele = null;
				for (int i = 0; i < eles.size(); i++) {
					ImDtsRuleAutoCalculateElements element = eles.get(i);
					// 公式节点
					if (element.getElementOrder() != null && element.getElementOrder().intValue() > 1 && nd.getValue().contains("[" + element.getElementCode() + "]")) {
						ele = element;
						break;
					}
				}

				// A token with no matching element and no nested parts is dropped; one with nested
				// parts is kept as a group whose concept is the raw token text.
				if (ele == null && CollectionUtils.isEmpty(nd.getChildren())) {
					System.out.println("规则：" + rule.getRuleId() + "没有找到order=1的元素");
					continue;
				}

				RuleElement ep = new RuleElement(this);
				if (ele == null) {
					ep.setConcept(nd.getValue());
					String rawOperator = nd.getKey();
					// An "=" operator is stored as "+"; any other operator, null included, is kept
					// as it is.
					String normalizedOperator = "=".equals(rawOperator) ? "+" : rawOperator;
					ep.setOperator(normalizedOperator);
				} else {
					ep.setConcept(ele.getElementCode());
					ep.setContextType(toPeriodCode(ele.getPeriodRef()));
					ep.setScenario(ele.getScenarioTransfer());
					ep.setSegment(ele.getSegments());
					ep.setPeriod(ele.getPeriodRef());
					ep.setType(ele.getElementTuple());// 元素类型
					ep.setParentConcept(ele.getElementParentCode());
					String rawOperator = nd.getKey();
					String normalizedOperator = "=".equals(rawOperator) ? "+" : rawOperator;
					ep.setOperator(normalizedOperator);

				}

				def.getElist().add(ep);
				// 处理内嵌运算
				for (Pair<String, String> c : nd.getChildren()) {
					// Nested tokens must equal "[code]" exactly, unlike the contains match above;
					// unmatched ones are reported and skipped, and an empty operator defaults to
					// "+".
					ImDtsRuleAutoCalculateElements ele2 = null;
					for (int i = 0; i < eles.size(); i++) {
						ImDtsRuleAutoCalculateElements element = eles.get(i);
						// 公式节点
						if (element.getElementOrder() != null && element.getElementOrder().intValue() > 1 && c.getValue().equals("[" + element.getElementCode() + "]")) {
							ele2 = element;
							break;
						}
					}
					if (ele2 == null) {
						System.out.println("规则：" + rule.getRuleId() + "，找不到：" + nd.getValue());
						continue;
					} else {
						RuleElement ep2 = new RuleElement(this);

						ep2.setConcept(ele2.getElementCode());
						ep2.setContextType(toPeriodCode(ele2.getPeriodRef()));
						ep2.setScenario(ele2.getScenarioTransfer());
						ep2.setSegment(ele2.getSegments());
						ep2.setPeriod(ele2.getPeriodRef());
						ep2.setType(ele2.getElementTuple());// 元素类型
						ep2.setParentConcept(ele2.getElementParentCode());
						ep2.setOperator(StringUtils.isEmpty(c.getKey()) ? "+" : c.getKey());

						ep.getChildren().add(ep2);
					}

				}
			}
			// Linking throws when this rule's output would feed an input that already has a
			// source, or would close a cycle; the rule is then left out of definitions, though its
			// node stays in the graph.
			try {
				graph.addRule(rule, eles, def);
			} catch (java.lang.IllegalStateException ex) {
				ex.printStackTrace();
				continue;
			}

			// This check runs after the graph step, so a rule without operands still takes part in
			// dependency linking before being rejected here.
			if (CollectionUtils.isEmpty(def.getElist())) {
				this.calculator.getLogs().append("规则：" + def.getNo() + "，计算分量必填").append("\n");
				continue;
			}

			definitions.add(def);
		}

		// Priorities are set only after every rule is linked, since a node's depth can depend on
		// links made by rules added later; sorting uses RuleDefinition's own ordering.
		graph.assignPriorities();
		Collections.sort(definitions);
		for (int i = 0; i < definitions.size(); i++) {
			RuleDefinition d = definitions.get(i);
			System.out.println((i + 1) + "," + d.getNo() + "," + d.getRule() + "," + d.getPriority());
		}
	}

	/**
	 * Indices shared by graph nodes and input references; depth and depthComputed serve only as
	 * the cache for RuleNode.depth().
	 */
	abstract class RuleNodeBase {
		int ruleIndex; // 规则
		int elementIndex; // 公式节点
		int depth; // 下行层级深度
		boolean depthComputed = false;
	}

	/**
	 * 规则对象节点
	 */
	class RuleNode extends RuleNodeBase {
		/**
		 * Input elements of this rule, one per element after position 0; null until the first one
		 * is added.
		 */
		List<ElementRef> references;
		ImDtsRuleAutoCalculate rule;
		List<ImDtsRuleAutoCalculateElements> elements;
		RuleDefinition definition;

		/**
		 * Identity used in error messages and in the trail printed by the cycle check.
		 */
		String key() {
			return this.rule.getRuleCode() + "[" + this.rule.getRuleExpression() + "]";
		}

		/**
		 * Two elements count as the same quantity when code, trimmed segments and trimmed period
		 * label all match.
		 */
		String elementKey(int i) {
			ImDtsRuleAutoCalculateElements ele = this.elements.get(i);
			return ele.getElementCode() + StringUtils.trimToEmpty(ele.getSegments()) + StringUtils.trimToEmpty(ele.getPeriodRef());
		}

		void addReference(ElementRef ref) {
			if (references == null)
				references = new ArrayList<>();
			this.references.add(ref);
		}

		/**
		 * True when any input of this node has the same key as the given rule's output element,
		 * which addRule always places at elementIndex 0.
		 */
		boolean hasReferenceTo(RuleNode rule) {
			if (CollectionUtils.isEmpty(this.references))
				return false;
			// 引用是否包括rule
			String key1 = rule.elementKey(rule.elementIndex);
			for (int i = 0; i < references.size(); i++) {
				ElementRef ref1 = references.get(i);
				String key2 = elementKey(ref1.elementIndex);
				if (key1.equals(key2))
					return true;
			}
			return false;
		}

		/**
		 * Records rule1 as the source of each input whose key equals rule1's output. An input may
		 * have only one source, so a second matching rule throws; before linking, rule1's chain is
		 * searched for a path back to this node, which would form a cycle.
		 */
		void linkDependency(RuleNode rule1) {
			// 将rule1指向this，检测循环
			if (CollectionUtils.isEmpty(this.references))
				return;
			String key1 = rule1.elementKey(rule1.elementIndex);
			for (int i = 0; i < this.references.size(); i++) {
				ElementRef ref = this.references.get(i);
				String key2 = ref.elementKey(ref.elementIndex);
				if (!key1.equals(key2))
					continue;
				// 将rule指向rule1
				if (ref.target != null) {
					String error = "规则：" + key() + "，分量：" + ref.elementKey(ref.elementIndex) + "，引用超过1次！分别是：" + ref.target.key() + ";" + rule1.key();
					calculator.getLogs().append(error).append("\n");
					if (logger != null)
						logger.error(error);
					throw new java.lang.IllegalStateException(error);
				}
				rule1.checkCycle(this, new HashSet<>());
				ref.target = rule1;
			}
		}

		/**
		 * Depth-first walk along source links from this node that throws if any input points at
		 * rule; keys gathers the visited rule keys for the message. If A's input already links to
		 * B, linking B's input to A calls A.checkCycle(B), which finds that link and throws. Links
		 * are added only after this check passes, so the walk always ends.
		 */
		void checkCycle(RuleNode rule, Set<String> keys) {
			if (CollectionUtils.isEmpty(this.references))
				return;
			keys.add(this.key());
			for (int i = 0; i < references.size(); i++) {
				ElementRef ref = references.get(i);
				if (ref.target == rule) {
					String error = "规则：" + rule.key() + "存在循环引用！检查链如下：" + keys.toString();
					calculator.getLogs().append(error).append("\n");
					if (logger != null)
						logger.error(error);
					throw new java.lang.IllegalStateException(error);
				}
				if (ref.target != null) {
					ref.target.checkCycle(rule, keys);
				}
			}
		}

		/**
		 * Length of the longest chain of source links below this node, cached after the first
		 * call: with A fed by B and B fed by C, C is 0, B is 1 and A is 2. Inputs without a source
		 * add nothing.
		 */
		int depth() {
			if (this.depthComputed == true)
				return this.depth;
			this.depth = 0;
			if (!CollectionUtils.isEmpty(references)) {
				for (ElementRef ref : references) {
					if (ref.target == null)
						continue;
					int d = ref.target.depth() + 1;
					if (this.depth < d)
						this.depth = d;
				}
			}
			this.depthComputed = true;
			return this.depth;
		}
	}

	class RuleGraph {
		/**
		 * Nodes in insertion order, so a node's ruleIndex equals its position.
		 */
		LinkedList<RuleNode> rules;

		/**
		 * Duplicates are judged by formula text alone, so a second rule with the same expression
		 * is not added and its definition gets no priority from assignPriorities.
		 */
		boolean contains(ImDtsRuleAutoCalculate rule) {
			if (this.rules == null)
				return false;
			for (RuleNode node : rules) {
				if (rule.getRuleExpression().equals(node.rule.getRuleExpression()))
					return true;
			}
			return false;
		}

		/**
		 * The element at list position 0 is taken as the rule's output and every later one as an
		 * input, whatever their elementOrder values.
		 */
		void addRule(ImDtsRuleAutoCalculate rule, List<ImDtsRuleAutoCalculateElements> elements, RuleDefinition def) {
			if (this.rules == null)
				this.rules = new LinkedList<>();
			if (this.contains(rule)) {
				return;
			}
			int ruleIndex = rules.size();
			RuleNode node = new RuleNode();
			node.ruleIndex = ruleIndex;
			node.elementIndex = 0; // 0都是主元素
			node.rule = rule;
			node.elements = elements;
			node.definition = def;
			// The node is appended before linking, so both loops stop one short of the end to skip
			// it; if linking throws, the node and any links already made stay in place.
			rules.add(node);
			// 其他元素都记为references
			for (int i = 1; i < elements.size(); i++) {
				ElementRef ref = new ElementRef();
				ref.ruleIndex = ruleIndex;
				ref.elementIndex = i;
				ref.owner = node;
				node.addReference(ref);
			}

			// 检查规则之间是否相互引用
			// 遍历：是否引用新增加的规则
			for (int i = 0, j = rules.size() - 1; i < j; i++) {
				// Existing rules that read the new rule's output are linked first, then the new
				// rule's inputs are linked to existing outputs.
				RuleNode ref1 = rules.get(i);
				if (!ref1.hasReferenceTo(node))
					continue;
				ref1.linkDependency(node); // ref1依赖node
			}
			// 遍历：新规则是否引用已存在的节点
			for (int i = 0, j = rules.size() - 1; i < j; i++) {
				RuleNode ref1 = rules.get(i);
				if (!node.hasReferenceTo(ref1))
					continue;
				node.linkDependency(ref1); // node依赖ref1
			}

		}

		/**
		 * Stores each node's depth as its definition's priority, so a rule fed by other rules gets
		 * a higher number than its sources.
		 */
		void assignPriorities() {
			if (CollectionUtils.isEmpty(this.rules))
				return;
			for (int i = 0; i < rules.size(); i++) {
				RuleNode nd = this.rules.get(i);
				int p = nd.depth();
				nd.definition.setPriority(p);
			}
		}
	}

	/**
	 * One input element of its owner rule; target is the rule whose output supplies it, or null
	 * when no loaded rule does.
	 */
	class ElementRef extends RuleNodeBase {
		RuleNode target;
		RuleNode owner;

		/**
		 * Same key as RuleNode.elementKey, read from the owner's elements.
		 */
		String elementKey(int i) {
			ImDtsRuleAutoCalculateElements ele = this.owner.elements.get(i);
			return ele.getElementCode() + StringUtils.trimToEmpty(ele.getSegments()) + StringUtils.trimToEmpty(ele.getPeriodRef());
		}

	}

	/**
	 * 合并到当前结果
	 */
	private static boolean combineCondition(Boolean currentResult, boolean nextValue, String relation) {
		// Conditions fold left to right with no precedence. The first value is taken as is and its
		// relation ignored; after that "and" in any case means AND, and any other relation, null
		// included, means OR. For example, true, then false with and, then true with or gives
		// true.
		if (currentResult == null) {
			return nextValue;
		}
		if ("and".equalsIgnoreCase(relation)) {
			return currentResult && nextValue;
		}
		return currentResult || nextValue;
	}

	/**
	 * Rules with no preconditions pass; otherwise each known type contributes one boolean combined
	 * in list order, unknown types are skipped, and a list made only of unknown types fails.
	 */
	private boolean checkPreconditions(ImDtsRuleAutoCalculate rule) {
		// 规则的所有前置条件
		List<ImDtsRuleAutoCalculatePreconditions> preconditions = calculator.getAcPreService().findByRuleId(rule.getRuleId());

		if (CollectionUtils.isEmpty(preconditions)) {
			return true;
		}
		Boolean result = null;// 存放当前结果
		for (int i = 0; i < preconditions.size(); i++) {
			ImDtsRuleAutoCalculatePreconditions c = preconditions.get(i);
			if ("SUPPLEMENT_TYPE".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.matchesSupplementType(c), c.getAndorRelation());
			} else if ("JiJinLeiBie".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.matchesFundType(c), c.getAndorRelation());
			} else if ("GaiJiJinDeJiJinLeiXing".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.matchesFundType2(c), c.getAndorRelation());
			} else if ("PRODUCT_OVERVIEW".equalsIgnoreCase(c.getPreconditionType())) {
                result = combineCondition(result, calculator.matchesOverviewFundType2(c), c.getAndorRelation());
            } else if ("ShiFouFenJi".equalsIgnoreCase(c.getPreconditionType())) {
				// A null or empty list, like a single entry, yields false.
				boolean aa = false;
				if (!CollectionUtils.isEmpty(fenJiList)) {// 多于一份即为分级
					if (fenJiList.size() > 1) {
						aa = true;
					} else {
						aa = false;
					}
				}
				result = combineCondition(result, calculator.matchesYesNo(c, aa), c.getAndorRelation());
			} else if ("REPORT_SCENARIO".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.matchesEffectiveDate(c, typeMap), c.getAndorRelation());
			} else if ("GaiJiJinBaoGaoNeiShiFouZhuanXing".equalsIgnoreCase(c.getPreconditionType())) {
				// 是否转型
				result = combineCondition(result, calculator.matchesConversionFlag(c), c.getAndorRelation());
			} else if ("SUIT".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.matchesProductCode(c, typeMap), c.getAndorRelation());
			} else if ("UNSUIT".equalsIgnoreCase(c.getPreconditionType())) {
				result = combineCondition(result, calculator.excludesProductCode(c, typeMap), c.getAndorRelation());
			}
		}
		if (result == null)
			result = false;

		return result.booleanValue();
	}

	/**
	 * Null before the first load; afterwards the same list instance that each later load clears
	 * and refills.
	 */
	public List<RuleDefinition> findRules() {
		return definitions;
	}

	public DataCalculator getCtx() {
		return calculator;
	}

	public List<Map<String, String>> getFenJiList() {
		return fenJiList;
	}

	public Map<String, String> getZhuanXing() {
		return zhuanXing;
	}

	public static void main(String[] args) {
		// Prints the pattern's group count of 1, then each match of the sample formula: [c], [a]
		// and [b].
		Matcher matcher = ELEMENT_PATTERN.matcher("[c]=[a]+[b]");
		System.out.println(matcher.groupCount());
		while (matcher.find()) {
			System.out.println(matcher.group());
		}
	}

	public void setRuler(TemplateRuler ruler) {
		this.ruler = ruler;
	}

}
