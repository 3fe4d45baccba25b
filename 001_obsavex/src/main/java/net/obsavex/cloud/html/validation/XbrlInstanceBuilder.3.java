package net.obsavex.cloud.html.validation;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.DuplicateItem;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdContentControlType;
import org.xbrl.word.tagging.WdRange;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.Decimal;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;

public class XbrlInstanceBuilder extends XbrlBuilderBase
{
    private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

	private MapSection currentSection;
	private boolean cleanEmptyTuples;
	// caption facts already placed in a child tuple row
	private HashSet<Fact> factSet = new HashSet<Fact>();
	private ValueDocument valueDocument;
	boolean compareEnabled;
	private boolean logValues;
    
    private HashSet<String> declaredNamespaces = new HashSet<String>();
    @SuppressWarnings("unused")
    private void parseCurrency(String ns) {
        if (!declaredNamespaces.contains(ns)) {
            XmlSchema[] xs = _dts.getSchemas(ns);
            if (xs != null) {
                for (XmlSchema s : xs) {
                    String ns2 = s.getPrefixOfNamespace(ns);
                    if (!StringUtils.isEmpty(ns2))
                        instanceRoot.setAttribute("xmlns:" + ns2, ns);
                }
            }
            declaredNamespaces.add(ns);
        }
    }

    Map<Fact, DuplicateItem> getUnitBuilder() {
        return duplicateItems;
    }
    private Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, DuplicateItem>();

    @SuppressWarnings("unused")
	private boolean validateNumericValue(XdmElement e, XbrlConcept c, WdRange r) {
        String v = e.getInnerText();
        boolean rv = true;
        if (!StringUtils.isEmpty(v) && c.isNumeric()) {
        	Decimal d = Decimal.parse(v);
        	if (d == null) {
        	}
        }
        return rv;
    }

    private HashSet<HtmlControl> controlSet = new HashSet<HtmlControl>();
    
    /**
     * Builds one fact from a control: resolves the concept, cleans and normalizes the text, sets
     * context, unit and decimals, and appends the fact to parent. Returns true only when a fact
     * was appended. When c is null, the call fails at c.getAddr() after the concept is resolved,
     * so a control is effectively required.
     */
    @SuppressWarnings("unused")
	private boolean buildFactFromControl(MapItemType type, DocumentMapping mapping, XdmElement parent, HtmlControl c) {
        ContentOutControlInfo ctx = new ContentOutControlInfo();

        // Resolve concept by qname first(if SerialContext is enabled).
        String rowGroupTuple = type.getRowGroupTuple();
        String colGroupTuple = type.getColGroupTuple();
        
        XbrlConcept concept = null;
        // 序列化处理
        if (type.isSerialConcept() && c != null && serialContext != null) {
            XbrlConcept c2 = serialContext.GetConcept(c);
            if (c2 != null) {
                concept = c2;
            }
        }

        boolean isTuple = false;
        if (!StringUtils.isEmpty(rowGroupTuple) || !StringUtils.isEmpty(colGroupTuple))
            isTuple = true;

        String conceptName = concept == null ? type.getConcept() : concept.getPrefixedName();
        if (c != null)
            controlSet.add(c);

        // When the mapping names no concept, an extension concept is built and its prefixed name
        // is used instead.
        if (StringUtils.isEmpty(conceptName) && type.getExtendConcept() != null) {
            XbrlConcept concept2 = getExtendBuilder().BuildConcept(type.getExtendConcept(), type);
            if (concept2 != null)
                conceptName = concept2.getPrefixedName();
        }

        XbrlConcept oldConcept = null;
        if (!StringUtils.isEmpty(conceptName)) {
            oldConcept = concept == null ? _dts.getConcept(conceptName) : concept;
            String value = "", competitive_val = "";
            if (c != null) {
                ctx.Mapping = type;
                value = resolveControlText(c, oldConcept, ctx, type);
                if (c.getControlType() == WdContentControlType.wdContentControlComboBox) {
                    value = c.Value(value);
                }
                // Placeholder texts count as no value, so they go down the empty-value path rather
                // than becoming fact content.
                if ("（空）".equals(value) || "单击输入".equals(value) || "--".equals(value) || "单击此处输入文字。".equals(value)) {
                    value = "";
                }
                // The cleaned raw text is kept before formatting; it decides whether an empty
                // optional item is skipped, and it is stored as an "ST:" tag on a nil fact.
                competitive_val = value;
                boolean isEmpty = false;
                if (oldConcept != null) {
                    value = formatValue(value, oldConcept, type, c, _isApp);
                    boolean isApp = _isApp.isApp();
                    if (StringUtils.isEmpty(value)) {
                        isEmpty = true;
                        value = "";

                        // 不是可选项
                        if (!cleanEmptyTuples) {
                            if (!type.isOptRequired() && StringUtils.isEmpty(competitive_val)) {
                                return false;
                            }
                        }
                    }
                    GenericMutable<BigDecimal> gm = new GenericMutable<BigDecimal>();
                    // 标准化值
                    String value2 = normalizeValue(c, value, type, parent, gm);

                    // The control address is stored on the fact so the fact can be traced back to
                    // its source control.
                    Fact fact = _instance.createFact(oldConcept.getQName());                    
                    fact.setAttribute(WordDocument.gbcAddr, c.getAddr());//设置目标节点地址
                    String xmlValue = value2;
                    // The prefix and suffix are attached only to a non-empty value, so an empty
                    // value never turns into a bare prefix or suffix.
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getPrefix())) {
                        xmlValue = type.getPrefix() + xmlValue;
                    }
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getSuffix())) {
                        xmlValue += type.getSuffix();
                    }
                    // FilterValue may change the value to fit the concept. When it differs from
                    // xmlValue and format errors are on, a warning reports both values; otherwise
                    // the column type is recorded as dbType.
                    String xbrlValue = DataFixer.FilterValue(oldConcept, xmlValue);
                    fact.setInnerText(xbrlValue == null ? "" : xbrlValue);
                    if ((compareEnabled || logValues || cleanEmptyTuples) && c != null) {
                        applyControlAttributes(fact, c);
                    }
                    
                    if (_isApp.isFormatError()) {
                        if (!xmlValue.equals(xbrlValue)) {
                            sendMessage(new XbrlMessage("XBRL", "“" + type.toString() + "”的内容错误：“" + xmlValue
                                    + "”，调整为：“" + xbrlValue + "”", MsgLevel.Warning, fact), false);
                        } else {
                            String normType = type.getColumnType();
                            if (!StringUtils.isEmpty(normType))
                                fact.setAttribute("dbType", "http://www.vendor.example", normType);
                        }
                    }
                    // errorCount is incremented for every fact built here, even when
                    // checkTextCharacters rejects the id, so ids are unique but may skip numbers.
                    String id = "I" + (++errorCount);
                    if (checkTextCharacters(type, id)) {
                        fact.setId(id);
                    }
                    String contextRef = null;
                    if (oldConcept != null) {
                        ContextBuilder cb = getContextBuilder(mapping);
                        try {
                            // A failing context builder is only logged; the fact then falls back
                            // to the default period context below.
                            contextRef = cb.build(oldConcept, type);
                        } catch (Exception e) {
                            logger2.error(e);
                        }
                        
                        if (!StringUtils.isEmpty(contextRef))
                            fact.setAttribute("contextRef", contextRef);
                        try {
                            // fill context id
                            if (StringUtils.isEmpty(fact.getAttributeValue(QNameConstants.contextRef))) {
                                switch (oldConcept.getPeriodType()) {                                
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
                        } catch (Exception e) {
                            logger2.error(e);
                        }
                        if (oldConcept.isNumeric()) {
                            // fill unitRef
                            bindUnit(fact, type, oldConcept, parent);
                            // normalize decimals
                            String decimals = "";
                            // A precision from the PRECISION_INFO parameter overrides the computed
                            // decimals, unless it is blank or "-1". Int32.parse falls back to -1
                            // for unparsable text.
                            List<String> list = (List<String>) getXdbParams().get("PRECISION_INFO");
                            if(list != null && list.size() > 0){
                            	decimals = selectFactValue(type, list);
                            }
                            if (StringUtils.isNotBlank(decimals) && !"-1".equals(decimals)) {
                            	normalizeDecimals2(fact, Int32.parse(decimals, -1));
                            } else {
                            	decimals = resolveDecimals(fact.getInnerText(), gm.value, type);
                            	// The decimals setting on the mapping clamps the computed decimals
                            	// and pads trailing zeros onto xbrlValue. The fact text itself is
                            	// not rewritten here; only normalizeMonetaryValue sees the padded
                            	// value.
                            	if (!StringUtils.isEmpty(type.getDecimals())) {
                            		decimals = clampDecimals(decimals, type);
                            		xbrlValue = appendTailZero(xbrlValue, decimals);
                            	}
                            }
                            fact.setAttribute("decimals", decimals);
                            // normalize currency value
                            normalizeMonetaryValue(fact, xbrlValue, oldConcept);
                        }
                        // An empty value becomes a nil fact. The source text is stored as a tag
                        // only when no tag exists yet, so a tag set by applyControlAttributes is
                        // kept.
                        if (isEmpty) {
                            fact.setNil(true);
                            if (fact.getTag() == null) {
                                if (!StringUtils.isEmpty(competitive_val))
                                    fact.setTag("ST:" + competitive_val);
                            }
                        } else {
                            if (compareEnabled && currentSection != null) {
                                if (cellLocator != null)
                                    cellLocator.increment(currentSection, 1);
                            }
                        }
                    }

                    parent.appendChild(fact);
                    // When the caption reference names this item itself, the fact is the caption.
                    // Otherwise it is bound to a child tuple row and/or column under the caption.
                    String caption = type.getKeyCode(KeyActionType.CaptionItemRef);
                    if (StringUtils.equals(caption, type.getName()))
                    	c.setTargetFact(fact);
                    else if (!StringUtils.isEmpty(caption)) {
                    	c.setTargetFact(fact);
                        if (type.hasKeyAction(KeyActionType.ChildTupleRow)) {
                            wrapInChildTupleRow(fact, type, parent, c);
                        }
                        if (type.hasKeyAction(KeyActionType.ChildTupleCol)) {
                            bindChildTupleCol(fact, type, parent, c);
                        }
                    }
                    
                    cacheRuleItem(type);
                    validateItem(c, type, fact, xbrlValue);
                    // A difference found while resolving the control text is reported against the
                    // finished fact.
                    if (ctx.IsDiff) {
                        ctx.TargetFact = fact;
                        reportDiff(ctx);
                    }

                    if (c != null)
                        c.setTargetFact(fact);
                    // A monetary fact may expand into several facts. With isApp false, the fact is
                    // marked inapplicable only when the expansion returns just the original fact.
                    if (oldConcept.isMonetaryItem()) {
                        Fact[] facts = expandFacts(fact, fact.getInnerText(), oldConcept, gm.value, type);
                        for (Fact f3 : facts) {
                            if(!isApp && facts.length == 1 && fact == f3) {
                                __inapplicableFacts.add(f3);
                            }
                            mergeFact(f3, type, oldConcept, c);
                        }
                    } else {
                        if(!isApp) {
                            __inapplicableFacts.add(fact);
                        }
                        mergeFact(fact, type, oldConcept, c);
                    }
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    /**
     * Wraps fact in a ChildTupleCol tuple. Columns that share a caption fact, matched by its
     * vendor "id" attribute, share one row unless the NoShareChildTuple dummy code is set. Any
     * lookup failure falls back to a fresh tuple holding only the fact.
     */
    private void bindChildTupleCol(Fact fact, MapItemType type, XdmElement parent, HtmlControl ctrl) {
        String val = type.getKeyCode(KeyActionType.ChildTupleCol);
        if (StringUtils.isEmpty(val))
            return;
        XbrlConcept childTupleCol = getTaxonomySet().getConcept(val);
        if (childTupleCol == null) {
        	logger2.error(new StringBuilder("ChildTupleCol ").append(val).append(" concept not found.").toString());
        	return ;
        }
        String tablePrefix = type.getKeyCode(KeyActionType.CaptionItemRef);

        // Control Id loc info
        String id = null;
        if (ctrl != null) {
            id = ctrl.getColRef();
        }
        if (ctrl == null || StringUtils.isEmpty(tablePrefix) || StringUtils.isEmpty(id)) {
            Fact f2 = instanceRoot.createFact(childTupleCol.getQName());
            parent.appendChild(f2);
            f2.appendChild(fact);
            return;
        }
        Fact row = null;
        // 获得表头的 fact item
        HtmlControl cell = null;
        for (HtmlControl c : valueDocument.getContentControlsFromName(tablePrefix)) {
            if (StringUtils.equals(c.getId(), id)) {
                cell = c;
                break;
            }
        }
        if (cell == null) {
            Fact f2 = instanceRoot.createFact(childTupleCol.getQName());
            parent.appendChild(f2);
            f2.appendChild(fact);
            return;
        }
        // The header control has not produced a fact yet, so it is built on demand with a null
        // parent. This recursion ends because the caption item's own caption reference points to
        // itself.
        if (cell.getTargetFact() == null) {
            // 表头未映射，需要创建表头映射
            MapItemType capMap = documentMapping.getItem(tablePrefix);
            if (capMap != null)
                buildFactFromControl(capMap, documentMapping, cell, null);
            if (cell.getTargetFact() == null) {
                Fact f2 = instanceRoot.createFact(childTupleCol.getQName());
                parent.appendChild(f2);
                f2.appendChild(fact);
                return;
            }
        }

        Fact caption = cell.getTargetFact();

        String group = caption.getAttributeValue("id", "http://www.vendor.example");
        if (!StringUtils.isEmpty(group) && !type.hasKeyCode(KeyActionType.Dummy, "NoShareChildTuple")) {
            for (XdmNode node = parent.firstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Fact && childTupleCol.getQName().equals(node.getNodeName())) {
                    // check caption
                    Fact row2 = (Fact) node;
                    Fact capFact = row2.getSingleFact(caption.getNodeName());
                    if (capFact != null && group.equals(capFact.getAttributeValue("id", "http://www.vendor.example"))) {
                        row = row2;
                        break;
                    }
                }
            }
        }

        // A new row takes the caption as its first child. A caption already used by an earlier
        // row, or under a NEW_4_COLUMN or NEW_4_COL_GROUP tuple, is deep-copied; otherwise the
        // original node is moved. This keeps one caption node from being attached to two rows.
        if (row == null) {
            row = instanceRoot.createFact(childTupleCol.getQName());
            parent.appendChild(row);
            MapItemType capMap = documentMapping.getItem(tablePrefix);
            if (capMap != null && capMap.getParent() instanceof ITuple
                    && capMap instanceof MapInfo) {
                MapInfo mp = (MapInfo) capMap.getParent();
                if (!StringUtils.isEmpty(mp.getDummyCode("NEW_4_COLUMN"))
                        || !StringUtils.isEmpty(mp.getDummyCode("NEW_4_COL_GROUP")))
                    factSet.add(caption);
            }
            if (factSet.contains(caption))
                try {
                    // 一定条件下才 Clone
                    caption = (Fact) row.getOwnerDocument().importNode(caption, true);
                } catch (DataModelException e) {
                    e.printStackTrace();
                }
            else
                factSet.add(caption);
            row.prependChild(caption);
        }
        row.appendChild(fact);
    }

	/**
	 * Builds a fact from the fixed value in the mapping, with no control. Returns true only when a
	 * fact was appended.
	 */
	private boolean buildVirtualTupleItem(MapItemType type, DocumentMapping mapping, XdmElement parent) {
		boolean result = false;
        String conceptName = type.getConcept();
        if (StringUtils.isEmpty(conceptName) && type.getExtendConcept() != null) {
            XbrlConcept concept2 = getExtendBuilder().BuildConcept(type.getExtendConcept(), type);
            if (concept2 != null)
                conceptName = concept2.getPrefixedName();
        }
        if (!StringUtils.isEmpty(conceptName)) {
            XbrlConcept oldConcept = getTaxonomySet().getConcept(conceptName);
            String value = type.getValue();
            if (oldConcept != null) {
            	// 仅当目标概念是 xbrli:decimalItemType 时，删除数值中的逗号
            	if (oldConcept.isSimpleNumeric()) {
            		// Both ASCII and full-width commas are removed, so "1,234，5" becomes "12345".
            		value = value.replace(",", "");
            		value = value.replace("，", "");
            	}
                if ("（空）".equals(value) || "单击输入".equals(value) || "--".equals(value) || "单击此处输入文字。".equals(value)) {
                    value = "";
                }
                boolean isEmpty = false;
                if (oldConcept != null) {
                    value = formatValue(value, oldConcept, type, (WdContentControl)null, _isApp);
                    if (StringUtils.isEmpty(value.trim())) {
                        isEmpty = true;
                        value = "";
                    	// An empty value yields no fact unless a simple rule requires at least one
                    	// occurrence; in that case a nil fact is emitted.
                    	if (!type.hasSimpleRules() || type.getSimpleRule().getMinOccurs() == 0)
                            return result;
                    }
                    GenericMutable<BigDecimal> gm = new GenericMutable<BigDecimal>();
                    String value2 = normalizeValue(null, value, type, instanceRoot, gm);

                    Fact fact = _instance.createFact(oldConcept.getQName());                    
                    String xmlValue = value2;
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getPrefix())) {
                        xmlValue = type.getPrefix() + xmlValue;
                    }
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getSuffix())) {
                        xmlValue += type.getSuffix();
                    }
                    String xbrlValue = xmlValue;
                    fact.setInnerText(xbrlValue);
                    String contextRef = null;
                    if (oldConcept != null) {
                        ContextBuilder cb = getContextBuilder(mapping);
                        try {
                            contextRef = cb.build(oldConcept, type);
                        } catch (Exception e) {
                            logger2.error(e);
                        }
                        
                        if (!StringUtils.isEmpty(contextRef))
                            fact.setAttribute("contextRef", contextRef);
                        try {
                            // fill context id
                            if (fact.getAttribute(QNameConstants.contextRef) == null) {
                                switch (oldConcept.getPeriodType()) {                                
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
                        } catch (Exception e) {
                            logger2.error(e);
                        }
                        
                        if (oldConcept.isNumeric()) {
                            // fill unitRef
                            bindUnit(fact, type, oldConcept, parent);
                            // normalize decimals
                            String decimals = resolveDecimals(fact.getInnerText(), (BigDecimal) gm.value, type);
                            if (!StringUtils.isEmpty(type.getDecimals())) 
                            {
                                decimals = clampDecimals(decimals, type);
                                xbrlValue = appendTailZero(xmlValue, decimals);
                            }
                        	
                            fact.setAttribute("decimals", decimals);
                            // normalize currency value
                            normalizeMonetaryValue(fact, xbrlValue, oldConcept);
                        }
                        if (isEmpty)
                            fact.setNil(true);
                    }

                    parent.appendChild(fact);
                    if ((compareEnabled || logValues)) {
                    	if (type.getSimpleRule() != null)
                    		setTagAttribute(fact, type.name);
                	}
                    
                    result = true;
                }
            }
            else {
            	logMessage("buildTupleItemVirtual, concept not found: " + conceptName);
            }
        }

        return result;
    }

    /**
     * Splits a non-numeric monetary value into a leading numeric part and a trailing unit, so
     * "100USD" gives 100 and the unit "USD". Returns true when the value already parses as a
     * number or is empty. attrUnit0 is never assigned, so a split value never rewrites the fact
     * and the method returns false.
     */
    private boolean normalizeMonetaryValue(Fact fact, String value, XbrlConcept oldConcept) 
    {
        if (oldConcept.isMonetaryItem()) 
        {
        	if (DataFixer.decimalValueOf(value) != null)
        		return true;
        	if (StringUtils.isEmpty(value))
        		return true;
        	String v = value.trim();
        	StringBuilder sb = new StringBuilder();
        	String unit = null;
        	for (int i = 0; i < v.length(); i++) {
        		char c = v.charAt(i);
        		// Only digits, signs and dots count as numeric. The first other character starts
        		// the unit, and any digits after it belong to the unit text.
        		if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
        			sb.append(c);
        		} else {
        			unit = v.substring(i);
        			break;
        		}
        	}
        	
        	BigDecimal d = DataFixer.decimalValueOf(sb.toString());
        	
        	if (unit != null && d != null) {
        		String attrUnit0 = null;
        		if (!StringUtils.isEmpty(attrUnit0)) {	                	
	                fact.setInnerText(d.toPlainString());
	                fact.setUnitRef(attrUnit0);
	                return true;
        		}
        	}
            return false;
        }
        return false;
    }
    
	/**
	 * Builds the fact for elemId from its control, or queues the mapping for rules when there is
	 * none, then returns the facts gathered under elemQName; this may be null. isItemTuple is
	 * never set to true, so the build step always runs.
	 */
	@Override
	List<Fact> collectFacts(QName elemQName, String elemId, MapItemType itemtype, XdmElement builtParent) 
	{
		HtmlControl control = valueDocument.getContentControlFromName(elemId);
		
		boolean isItemTuple = false;
		if (itemtype.parent instanceof MapTuple && builtParent instanceof Fact) {
			Fact itemTupleUnit = (Fact) (builtParent instanceof Fact ? builtParent : null);
			MapTuple mpTuple = itemtype.getParent() instanceof MapTuple ? (MapTuple) itemtype.getParent() : null;
			if (itemTupleUnit != null && mpTuple != null && itemTupleUnit.isTuple()) {
				StringUtils.equals(itemTupleUnit.getPrefixedName(), mpTuple.getConcept());
			}
		}

		if (!isItemTuple) {
			if (control != null) {
				buildFactFromControl(itemtype, itemtype.getOwnerDocument(), control, null);
			} else {
				buildRules(itemtype);
			}
		}
        
        return factsByName.get(elemQName);
	}
	
    private HashSet<IMapInfo> mapInfoSet;
    /**
     * Collects each mapping at most once for later rule building. A null mapping is ignored.
     */
    private void buildRules(IMapInfo mi){
        if(mi != null) {
            if(mapInfoSet == null){
                mapInfoSet = new HashSet<IMapInfo>();
            }
            if(!mapInfoSet.contains(mi))
                mapInfoSet.add(mi);
        }        
    }

}
