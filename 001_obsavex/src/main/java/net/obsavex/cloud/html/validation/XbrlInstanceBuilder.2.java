package net.obsavex.cloud.html.validation;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.tagging.WdContentControlType;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

	private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

	private static final String NoValue = "\uff08\u7a7a\uff09"; //（空）

	private static final String NoValue3 = "--";

	private static final String NoValue4 = "\u5355\u51fb\u8f93\u5165"; //单击输入

	private static final String NoValue5 = "\u5355\u51fb\u6b64\u5904\u8f93\u5165\u6587\u5b57\u3002"; //单击此处输入文字。

	private MapSection currentSection;

	private HashMap<String, XdmElement> elementCache = null;

	private boolean cleanEmptyTuples;

	private boolean checkFlag;

	private boolean hasShowDecimals;

	private boolean hasItemDecimals;

	private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder();

	private HashSet<HtmlControl> controlSet = new HashSet<HtmlControl>();

	private HashSet<Fact> factSet = new HashSet<Fact>();

	private ValueDocument valueDocument;

	boolean compareEnabled;

	private boolean logValues;

	@SuppressWarnings("unused")
	private boolean processMapItem(MapItemType mi, DocumentMapping dp,
			HtmlControl hc, XdmElement parent) {
		if (attributeBuilder.addAttribute(hc, mi))
			return false;
		if ("__NOTE".equals(mi.getConcept())) {
			putTagValue(mi.getName(), hc.getInnerText());
			return true;
		}
		XdmElement target = parent == null ? instance : parent;
		ContentOutControlInfo hi = new ContentOutControlInfo();
		// Tuple children are skipped for controls already in controlSet.
		if ((mi.getParent() instanceof MapTuple || StringUtils
				.isNotEmpty(mi.getParentConcept()))
				&& hc != null
				&& controlSet.contains(hc))
			return false;
		// Row and column group tuples can nest. The target moves into each tuple unless it is
		// already that element, and a detached tuple is attached first.
		if (StringUtils.isNotEmpty(mi.getRowGroupTuple())) {
			Fact tuple = controlGroup.getRowTuple(hc, mi);
			if (tuple != null
					&& !target.getNodeName().equals(tuple.getNodeName())) {
				if (tuple.getParent() == null)
					target.appendChild(tuple);
				target = tuple;
			}
		}
		if (StringUtils.isNotEmpty(mi.getColGroupTuple())) {
			Fact tuple = controlGroup.getColTuple(hc, mi);
			if (tuple != null
					&& !target.getNodeName().equals(tuple.getNodeName())) {
				if (tuple.getParent() == null)
					target.appendChild(tuple);
				target = tuple;
			}
		}
		XbrlConcept serialConcept = null;
		if (mi.isSerialConcept() && hc != null && serialContext != null) {
			XbrlConcept sc = serialContext.GetConcept(hc);
			if (sc != null)
				serialConcept = sc;
		}
		String concept_name = (serialConcept == null) ? mi.getConcept()
				: serialConcept.getPrefixedName();
		// An extended concept always replaces the mapped concept, and the mapping object itself is
		// cleared. Later calls for the same item therefore also go through the extend builder.
		if (mi.getExtendConcept() != null) {
			mi.setConcept(null);
			concept_name = null;
		}
		if (StringUtils.isEmpty(concept_name)
				&& mi.getExtendConcept() != null) {
			XbrlConcept concept = getExtendBuilder().BuildConcept(
					mi.getExtendConcept(), mi);
			if (concept != null)
				concept_name = concept.getPrefixedName();
		}
		if (StringUtils.isEmpty(concept_name))
			return false;
		XbrlConcept concept = (serialConcept == null) ? _dts
				.getConcept(concept_name) : serialConcept;
		if (concept == null) {
			if ("label".equals(concept_name))
				return false;
			logger2.info("concept not found: " + concept_name);
			return false;
		}
		QName cqn = concept.getQName();
		String nsv = cqn.getNamespaceURI();
		String value = "";
		if (hc == null)
			return false;
		hi.setMapping(mi);
		value = resolveControlText(hc, concept, hi, mi);
		String tailText = hc.getPlaceholderTextValue();
		if (hc.getControlType() == WdContentControlType.wdContentControlComboBox)
			value = hc.Value(value);
		// Placeholder texts, "--" and the control's own placeholder text count as no input, so
		// they never become fact values.
		if (NoValue.equals(value) || NoValue4.equals(value)
				|| NoValue3.equals(value) || NoValue5.equals(value)
				|| tailText != null && tailText.equals(value))
			value = "";
		GenericMutable<BigDecimal> decivalue = new GenericMutable<BigDecimal>();
		String normalValue = value;
		boolean emptyValue = false;
		boolean ownPrec = true;
		if (concept != null && !StringUtils.isEmpty(value)) {
			normalValue = formatValue(value, concept, mi, hc, _isApp);
			ownPrec = _isApp.isApp();
		}
		// An empty value makes the fact nil, unless the item has select options with a non-empty
		// default. Without select options, an optional item with no attributes is skipped
		// entirely, but only when empty tuples are not being cleaned.
		if (StringUtils.isEmpty(normalValue)) {
			// 当itemList的下拉选项的默认值非空，自动添加一个值为默认值的fact
			emptyValue = true;
			normalValue = "";
			if (!StringUtils.isEmpty(mi.getSelectOptions())) {
				String defaultValue = getDefaultOptionValue(dp, mi);
				if (!StringUtils.isEmpty(defaultValue)) {
					normalValue = defaultValue;
					emptyValue = false;
				}
			} else if (!cleanEmptyTuples && !mi.isOptRequired()
					&& StringUtils.isEmpty(value)
					&& !attributeBuilder.hasAttribute(mi))
				return false;
		}
		String valueString = normalizeValue(hc, normalValue, mi, instance,
				decivalue);
		parseCurrency(nsv);
		Fact fact = null;
		// The control's existing fact is reused only when it has the same concept name. Otherwise
		// a new fact gets a sequential "I" id, provided the text check passes.
		if (hc.getTargetFact() != null
				&& hc.getTargetFact().getNodeName().equals(cqn)) {
			fact = hc.getTargetFact();
		} else {
			fact = _instance.createFact(cqn);
			String factId = "I" + (++errorCount);
			if (CheckTextCharacters(mi, factId))
				fact.setId(factId);
		}
		fact.setAttribute(WordDocument.gbcAddr, hc.getAddr());
		String text = valueString;
		if (! StringUtils.isEmpty(valueString) && ! StringUtils.isEmpty(mi.getPrefix()))
			text = mi.getPrefix() + text;
		if (! StringUtils.isEmpty(valueString) && ! StringUtils.isEmpty(mi.getSuffix()))
			text += mi.getSuffix();
		text = DataFixer.FilterValue(concept, text);
		fact.setInnerText(text);
		// A nil fact remembers the raw input in its tag as "ST:" plus the value, unless a tag is
		// already set.
		if (valueString == null || valueString.length() == 0) {
			fact.setNil(true);
			if (!StringUtils.isEmpty(value) && fact.getTag() == null)
				fact.setTag("ST:" + value);
		}
		if (compareEnabled || logValues || cleanEmptyTuples) {
			applyControlAttributes(fact, hc);
		}
		// ===== unit/context 处理 ======
		if (concept != null) {
			ContextBuilder builder = getContextBuilder(dp);
			// 创建context
			String ctxId = null;
			try {
				ctxId = builder.build(concept, mi);
			} catch (Exception ex) {
				logger2.error(ex);
			}
			if (!StringUtils.isEmpty(ctxId)) {
				fact.setAttribute("contextRef", ctxId);
			}
			// If the context builder gave no contextRef, fall back to the default current-period
			// context by period type. Instant concepts use the period-end context and duration
			// concepts use the period context.
			try {
				String ctxRef = fact.getAttributeValue(QNameConstants.contextRef);
				if (StringUtils.isEmpty(ctxRef)) {
					switch (concept.getPeriodType()) {
					case Instant:
						fact.setContextRef(ctxIdThisPeriodEnd);
						break;
					case Duration:
						fact.setContextRef(ctxIdThisPeriod);
						break;
					default:
						break;
					}
				}
			} catch (Exception ex) {
				logger2.error(ex);
			}
			// The calcLevel lookup key is concept#period, with the period defaulting to this
			// period. A plain concept key is tried only when the item has no explicit periodRef.
			String c = StringUtils.isEmpty(mi.getPeriodRef()) ?"本期" :mi.getPeriodRef();
			String calcLevelDimension = templateConfig.getValue("calcLevel", mi.getConcept() + "#" + c);
			// 如果材料中未找到
			if (StringUtils.isEmpty(calcLevelDimension) && StringUtils.isEmpty(mi.getPeriodRef()))
				calcLevelDimension = templateConfig.getValue("calcLevel", mi.getConcept());
			if (! StringUtils.isEmpty(calcLevelDimension))
				fact.setAttribute("calcLevel", "http://www.xbrl-vendor.example", calcLevelDimension);
			if (concept.isNumeric()) {
				bindUnit(fact, mi, concept,instance);
				if (!emptyValue) {
					String dd = "";
					// A precision entry other than blank or "-1" overrides every computed decimals
					// value.
					List<String> decimalsList = (List<String>) getXdbParams()
							.get("PRECISION_INFO");
					if (decimalsList != null && decimalsList.size() > 0)
						dd = selectFactValue(mi, decimalsList);
					if (StringUtils.isNotBlank(dd)
							&& !"-1".equals(dd)) {
						normalizeDecimals2(fact, Int32.parse(dd,
								-1));
						fact.setAttribute("decimals", dd);
					} else {
						String precision = resolveDecimals(
								fact.getInnerText(), decivalue.value, mi);
						// Each enabled limit takes the minimum with the computed precision. When
						// the result differs, the value is rescaled only if the validation
						// precision is larger and the value kept its own precision. The displayed
						// text is padded with trailing zeros to match.
						String decimals = checkFlag ? minDecimals(precision,
								mi.getDecimals()) : precision;
						decimals = hasShowDecimals ? minDecimals(decimals,
								mi.getShowDecimals(true)) : decimals;
						decimals = hasItemDecimals ? minDecimals(decimals,
								mi.getItemDecimals(true)) : decimals;
						if (!precision.equals(decimals)) {
							// 校验精度的强制转换
							int itemPrecision = Int32.parse(precision, -1);
							int validatePrecision = Int32
									.parse(decimals, -1);
							if (itemPrecision < validatePrecision && ownPrec)
								normalizeDecimals(fact, validatePrecision);
							text = appendTailZero(text, decimals);
						}
						fact.setAttribute("decimals", decimals);
					}
				}
				normalizeMonetaryValue(fact, text, concept);
			}
			if (emptyValue)
				fact.setNil(true);
			else if (compareEnabled && currentSection != null
					&& cellLocator != null) {
				cellLocator.increaseCount(currentSection, 1);
			}
			if (compareEnabled && mi.isCompareDB()) {
				reportDuplicateValue(fact, mi, concept);
			}
			if (StringUtils.isNotEmpty(mi.getParentConcept())) {
				XbrlConcept pc = _dts.getConcept(mi
						.getTrueParentConcept(true));
				if (pc == null) {
					logger2.error("虚拟父元素不存在："
							+ mi.getTrueParentConcept(true) + " @"
							+ mi.getName() + " " + mi.toString());
				} else {
					QName pq = pc.getQName();
					Fact factN = null;
					List<Fact> groupFacts = factsByName.get(pq);
					if (groupFacts != null && groupFacts.size() != 0) {
						// Reuse the first existing virtual-parent fact that has no child of the
						// same name and contextRef. If every group already holds such a child, a
						// new parent fact is created, so each parent carries at most one value per
						// concept and context.
						for (Fact g : groupFacts) {
							boolean flag = false;
							for (Node n : g.getChildren().toArray()) {
								if (!(n instanceof Fact))
									continue;
								Fact d = (Fact) n;
								if (d.getNodeName().equals(fact.getNodeName())
										&& fact.getAttributeValue(QNameConstants.contextRef)
												.equals(d.getAttributeValue(QNameConstants.contextRef))) {
									flag = true;
									break;
								}
							}
							if (!flag) {
								factN = g;
								break;
							}
						}
						if (factN == null) {
							factN = this.instance.createFact(pq);
							this.instance.appendChild(factN);
							registerFact(factN);
						}
					} else {
						factN = this.instance.createFact(pq);
						this.instance.appendChild(factN);
						registerFact(factN);
					}
					target = factN;
				}
			} else if (mi.getParent() instanceof MapTuple) {
				MapTuple mt = (MapTuple) mi.getParent();
				XbrlConcept pc = _dts.getConcept(mt.getConcept());
				if (pc != null
						&& !target.getLocalName().equals(pc.getName())) {
					// Tuple parents are cached by mapping name, so all items of one MapTuple share
					// a single tuple fact. When the tuple is first created, child items with
					// default values are built into it through synthetic controls.
					if (elementCache == null)
						elementCache = new HashMap<String, XdmElement>();
					XdmElement tuple = elementCache.get(mt.getName());
					if (tuple == null) {
						// 创建父元素
						Fact tupleFact = this.instance.createFact(pc.getQName());
						tupleFact.setTag(mt.getName());
						tuple = tupleFact;
						target.appendChild(tuple);
						elementCache.put(mt.getName(), tuple);
						for (IMapInfo mic : mt.getChildren()) {
							if (mic instanceof MapItemType) {
								MapItemType m = (MapItemType) mic;
								if (!StringUtils.isEmpty(m.getDefaultValue())) {
									HtmlControl c1 = new HtmlControl();
									c1.setValue(m.getDefaultValue());
									c1.setTag(m.getName());
									buildFactFromControl(m, dp, tuple, c1);
								}
							}
						}
					}
					target = tuple;
				}
			}
			if (gmjjNaming) {
				String aux = mi.getDummyCode("NoteRef");
				if (!StringUtils.isEmpty(aux)) {
					HtmlControl noteControl = valueDocument.getContentControlFromName(aux);
					if (noteControl != null)
						putTagValue(mi.getConcept(), noteControl.getInnerText());
				}
			}
			// Append the fact unless it is already attached and registered in factSet. A detached
			// fact, or one reused from the control but not yet in factSet, is attached under the
			// final target, which may have changed to a tuple or virtual parent above.
			if (fact.getParent() == null || !factSet.contains(fact))
				target.appendChild(fact);
			String cab = mi.getKeyCode(KeyActionType.CaptionItemRef);
			// When this item is its own caption, the first fact built for the control is kept. A
			// later pass finds a target fact already set, removes the new duplicate and stops,
			// while still reporting success.
			if (StringUtils.equals(cab, mi.getName())) {
				if (hc.getTargetFact() != null) {
					target.removeChild(fact);
					return true;
				}
				hc.setTargetFact(fact);
				applyControlAttributes(fact, hc);
			} else if (!StringUtils.isEmpty(cab)) {
				hc.setTargetFact(fact);
				if(mi.hasKeyAction(KeyActionType.ChildTupleRow)){
					wrapInChildTupleRow(fact, mi, target, hc);
				}
				if(mi.hasKeyAction(KeyActionType.ChildTupleCol)){
					bindChildTupleCol(fact, mi, target, hc);
				}
			}
			applyAttributes(fact, mi);
			if (hi.IsDiff) {
				hi.TargetFact = fact;
				reportDiff(hi);
			}
			cacheRuleItem(mi);
			// 校验元素值类型等问题
			validateItem(hc, mi, fact, text);
			if (concept.isMonetaryItem()) {
				Fact[] factArray = expandFacts(fact, fact.getInnerText(),concept, decivalue.value, mi);
				for (Fact f : factArray) {
					// A value without its own precision is marked inapplicable. For monetary facts
					// this happens only when expansion returned the original fact alone.
					if (!ownPrec && factArray.length == 1 && fact == f)
						__inapplicableFacts.add(f);
					mergeFact(f, mi, concept, hc);
				}
			} else {
				if (!ownPrec)
					__inapplicableFacts.add(fact);
				mergeFact(fact, mi, concept, hc);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Wraps the fact in a new tuple of the ChildTupleRow concept under target. It then prepends
	 * the caption fact whose control id equals this control's colRef.
	 */
	private void wrapInChildTupleRow(Fact child, MapItemType mi,
			XdmElement target,HtmlControl control) {
		String tupleKey = mi.getKeyCode(KeyActionType.ChildTupleRow);
		if(StringUtils.isEmpty(tupleKey))
			return;
		XbrlConcept concept = getTaxonomySet().getConcept(tupleKey);
		if(concept !=null){
			Fact tuple = instance.createFact(concept.getQName());
			target.appendChild(tuple);
			tuple.appendChild(child);
			if(control !=null)
			{
				String key = mi.getKeyCode(KeyActionType.CaptionItemRef);
				if(! StringUtils.isEmpty(key))
				{
					String colRef = control.getColRef();
					if(! StringUtils.isEmpty(colRef))
					{
						Collection<HtmlControl> ctrls = valueDocument.getContentControlsFromName(key);
						for(HtmlControl c : ctrls)
						{
							if(StringUtils.equals(c.getId(), colRef))
							{
								Fact f = c.getTargetFact();
								if(f!=null){
									// A caption fact already placed elsewhere is deep-copied, so
									// one node is never moved between two tuples. The first use
									// places the original and records it in factSet.
									if(factSet.contains(f)){
										try {
											f = (Fact)tuple.getOwnerDocument().importNode(f,true);
										} catch (DataModelException e) {
											e.printStackTrace();
										}
									}else factSet.add(f);
									tuple.prependChild(f);
								}
								break;
							}
						}
					}
				}
			}
		}else logger2.error("ChildTuplelRow "+tupleKey+" concept not found.");
	}

	/**
	 * Walks up from the control to the nearest ancestor mapped with the Dummy key "GroupTuple:"
	 * plus the concept. It then prepends the first caption fact found inside that container.
	 */
	private void prependGroupTupleItem(Fact tuple, MapInfo mi,HtmlControl control) {
		String key = mi.getKeyCode(KeyActionType.CaptionItemRef);
		if(StringUtils.isEmpty(key))
			return;
		String tupleName = "GroupTuple:"+mi.getConcept();
		HtmlControl tupleTag = null;
		HtmlControl child = control;
		while(child != null)
		{
			MapInfo tupleMap = mapping.getInfo(child.getSourceTag());
			if(tupleMap !=null && tupleMap.hasKeyCode(KeyActionType.Dummy, tupleName)){
				// 找到groupTuple容器
				tupleTag = child;
				break;
			}
			child = child.getParentControl();
		}
		// When no container is found, tupleTag stays null and the search below runs with it.
		if(tupleTag==null)
			logger2.info("groupTuple container not found:"+tupleName);
		Collection<HtmlControl> collectd=valueDocument.getContentControlsFromName(key);
		// Only the first matching caption control is used, even if it has no target fact.
		for(HtmlControl c : collectd)
		{
			if(c.isDecedantOf(tupleTag))
			{
				Fact f = c.getTargetFact();
				if(f!=null){
					if(factSet.contains(f)){
						try {
							f = (Fact)tuple.getOwnerDocument().importNode(f,true);
						} catch (DataModelException e) {
							e.printStackTrace();
						}
					}else factSet.add(f);
					tuple.prependChild(f);
				}
				break;
			}
		}
	}

}
