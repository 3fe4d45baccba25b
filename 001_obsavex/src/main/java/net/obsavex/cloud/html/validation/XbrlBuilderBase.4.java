package net.obsavex.cloud.html.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.DataInfo;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.FixedDataType;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.FormatStyle;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.RangeUtils;
import org.xbrl.word.utils.ScaleCellValue;
import org.xbrl.word.utils.StringHelper;
import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder
{
    private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
    protected XbrlInstance _instance;
    XbrlInstance instance;
    ContextBuilder contextBuilder;

    DocumentMapping mapping;

    protected XmtTemplate _template;
    protected TaxonomySet _dts;
    Map<QName, List<Fact>> factsByName;
    SerialItemContext serialContext;

    int counter;

    protected String ctxIdThisPeriod;
    protected String ctxIdThisPeriodEnd;
    protected String sharesUnitId;
    protected String pureUnitId;
    protected String monetaryUnitId;
    protected String monenyCode = "CNY";

    boolean enabled = true;

    protected DataInfo _isApp = new DataInfo();

    private class SelectBinding
    {
        XmtSelect select;
        Fact fact;
        MapItemType itemType;

        private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType)
        {
            this.select = select;
            this.fact = fact;
            this.itemType = itemType;
        }
    }

    /**
     * 定位一个单元格(Tag)在word文档中的位置及表格的数据方向定义(gridLayout或columnLayout)
     */
    class CellLocator
    {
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

        private Range cellAt(int rowIndex, int colIndex)
        {
            Row row = sheet.getRow(rowIndex);
            if (row != null)
            {
                Cell cell = row.getCell(colIndex);
                if (cell != null)
                {
                    return RangeUtils.create(cell);
                }
            }
            return null;
        }

        /**
         * Returns false only when the range spans several rows but one column. Everything else is
         * treated as a grid.
         */
        private boolean isGridLayout()
        {
            if (rowSpan > 1)
            {
                if (colSpan > 1)
                {
                    // 行列均跨，默认为表格。
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // 不跨行时是表格形态。
                return true;
            }
        }

        /**
         * Shifts the cell by offset repeats of the tag's span: down by rowSpan in grid layout,
         * right by colSpan otherwise. Returns null when the sheet has no such row or cell.
         */
        Range getRange2(int rowOffset, int colOffset)
        {
            int row = xlRange.getRowIndex() + rowOffset;
            int col = xlRange.getColIndex() + colOffset;
            if (!isGridLayout())
            {
                col += offset * colSpan;
            }
            else
            {
                row += offset * rowSpan;
            }

            return cellAt(row, col);
        }

    }

    /**
     * 按主体（或空）分类的单元格值上下文
     */
    private static class CellGroupContext extends CellGroup
    {
        Map<String, CellValue> valuesByName;
        Map<String, CellValue> otherValuesByName;
        Fact fact;
        String key;

        /**
         * A null group makes the default group, with id "".
         */
        CellGroupContext(CellGroup group)
        {
            valuesByName = new HashMap<>();
            if (group != null)
            {
                setConceptName(group.getConceptName());
                setGroupType(group.getGroupType());
                setId(group.getId());
                setName(group.getName());
                setParentId(group.getParentId());
                setAction(group.getAction());
            }
            else
            {
                setId("");
            }
        }

        String getTupleName()
        {
            if ("tuple".equals(getGroupType()))
            {
                return getConceptName();
            }
            else
            {
                return "";
            }
        }

        void putValue(CellValue value)
        {
            valuesByName.put(value.getName(), value);
        }

    }

    CellGroupContext defaultGroup = new CellGroupContext(null);
    Map<String, CellGroupContext> cellGroups = new HashMap<>();

    /**
     * Returns the group for an element, keyed by its id attribute. Elements without an id get a
     * generated "T<n>" id written back onto them. The instance itself and null both map to
     * defaultGroup. Parent groups are created first, recursively up to the instance. Any failure
     * yields null.
     */
    private CellGroupContext getOrCreateGroup(XdmElement element)
    {
        try
        {
            String s = "";
            if (element != null)
            {
                s = element.getAttributeValue(QNameConstants.id);
                if (StringUtils.isEmpty(s))
                {
                    if (element != this._instance)
                    {
                        s = "T" + (++counter);
                        element.setAttribute(QNameConstants.id, s);
                    }
                }
            }
            if (element == null || element == this._instance)
            {
                return this.defaultGroup;
            }

            CellGroupContext g = this.cellGroups.get(s);
            if (g != null)
                return g;

            // The parent chain must end at the instance, which is the recursion's stop. A null
            // parent returns defaultGroup because of the null check above.
            CellGroupContext parentGroup = getOrCreateGroup((XdmElement) element.getParent());
            if (parentGroup == null)
            {
                return null;
            }

            g = new CellGroupContext(parentGroup);
            g.setId(s);
            this.cellGroups.put(s, g);
            return g;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }

    HtmlProcessContext htmlContext;

    static final QName tagName = IQName.get("http://www.obsavex.net", "tag");

    /**
     * Values beginning with '$' are parameter references: the rest of the text is looked up in the
     * HTML context's params, then in the template's bind values. Returns null when neither has it,
     * or when no params are available. Other values pass through unchanged.
     */
    private String resolveXdbParam(String userValue)
    {
        if (StringUtils.isEmpty(userValue))
            return userValue;
        if (userValue.charAt(0) != '$')
            return userValue;
        if (htmlContext != null && htmlContext.getXdbParams() != null)
        {
            String key = userValue.substring(1).intern();
            Object value = htmlContext.getXdbParams().get(key);
            if (value != null)
                return value.toString();
            String boundValue = _template.getUserDefinedBindValue(userValue);
            if (!StringUtils.isEmpty(boundValue))
            {
                return boundValue;
            }
            System.err.println("getUserDefinedBindValue not found: " + key);
            return null;
        }
        return null;
    }

    //自定义封面
    Fact buildCustomFact(String format, String value, DocumentMapping mapping)
    {
        String s = StringUtils.removeStart(format, "/");
        String[] parts = StringUtils.split(s, '/');
        XdmElement parent = this._instance;

        String name = parts[parts.length - 1];

        for (int i = 0; i < parts.length - 1; i++)
        {
            XbrlConcept concept = _dts.getConcept(parts[i]);

            if (concept == null) //概念不存在
            {
                logger.info(parts[i] + " concept not found, when build custom head item.");
            }
            else
            {
                QName conceptName = concept.getQName();
                List<Fact> list = factsByName.get(conceptName);
                if (list != null && list.size() != 0)
                {
                    parent = list.get(0);
                }
                else
                {
                    Fact lastFact = this._instance.createFact(concept.getQName());
                    parent.appendChild(lastFact);
                    registerFact(lastFact);
                    parent = lastFact;
                }
            }
        }
        XbrlConcept cpt = _dts.getConcept(name);
        value = resolveXdbParam(value);
        value = formatValue(value, cpt, (MapItemType) null, (WdContentControl) null, this._isApp);

        Fact last = this._instance.createFact(cpt.getQName());
        last.setInnerText(value);
        ContextBuilder ctx = getContextBuilder(mapping);
        String ctxId = null;
        try
        {
            ctxId = ctx.build(cpt);
        }
        catch (Exception e)
        {
            LoggingService.Error(e);
        }
        if (!StringUtils.isEmpty(ctxId))
        {
            last.setAttribute("contextRef", ctxId);
        }
        // A context from the builder takes priority. Otherwise, duration concepts use the current
        // period and instant concepts use the period end.
        try
        {
            if (last.getAttribute(QNameConstants.contextRef) == null)
            {
                switch (cpt.getPeriodType())
                {
                    case Duration:
                        last.setContextRef(this.ctxIdThisPeriod);
                        break;
                    case Instant:
                        last.setContextRef(this.ctxIdThisPeriodEnd);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            LoggingService.Error(e);
        }
        if (cpt.isNumeric())
        {
            // Custom values are written exactly as entered, so the decimals attribute is always
            // INF.
            last.setAttribute("decimals", "INF");
            String unitId = "";
            if (cpt.isMonetaryItem())
            {
                unitId = monetaryUnitId;
            }
            else if (cpt.isSharesItem())
            {
                unitId = this.sharesUnitId;
            }
            else
            {
                unitId = pureUnitId;
            }
            last.setUnitRef(unitId);
        }
        parent.appendChild(last);

        // The fact is always appended, but it is registered only when no duplicate exists, so
        // lookups keep returning the first one.
        if (findDuplicate(last) == null)
        {
            registerFact(last);
        }
        return last;
    }

    /**
     * Values found in the content control win over those from the node's group. The node gets a
     * generated id first, so that findCellValue can key its group by that id.
     */
    public CellValue getCellValue(String tag, XdmElement node, IContentControl cc)
    {
        if (node != null)
        {
            String id = node.getAttributeValue(QNameConstants.id);
            if (StringUtils.isEmpty(id) && node != this._instance)
            {
                // 为其分配主体的id.
                id = "T" + (++counter);
                node.setAttribute(QNameConstants.id, id);
            }
        }
        if (cc != null)
        {
            // 先检查cc内，再检查容器内。
            CellValue cellValue = getContentControlValue(tag, cc);
            if (cellValue != null)
            {
                return cellValue;
            }
        }
        if (node != null)
        {
            return findCellValue(node.getAttributeValue(QNameConstants.id), tag, node);
        }
        return null;
    }

    /**
     * Values read from a nested content control are cached in the group under the entity id. Later
     * reads therefore return the first text even if the control changes.
     */
    private CellValue getContentControlValue(String entityId, IContentControl cc)
    {
        CellGroupContext g = getControlGroup(cc);
        if (g != null)
        {
            CellValue val = getCachedValue(g, entityId);
            if (val != null)
                return val;
            IContentControl entityCC = cc.findContentControl(entityId);
            if (entityCC != null)
            {
                String text = entityCC.text();
                CellValue newValue = new CellValue();
                newValue.setGroupId(g.getId());
                newValue.setName(entityId);
                newValue.setText(text);
                newValue.setValue(text);
                g.valuesByName.put(entityId, newValue);
                return newValue;
            }
        }
        return null;
    }

    /**
     * Resolution order: cached group value; then a child fact tagged with entityId when the
     * mapping's parent concept equals the node; then facts of the mapped concept, narrowed by tag
     * and context, or by walking up from the node. The result is cached in otherValuesByName. An
     * empty groupId means the instance-level group.
     */
    CellValue findCellValue(String groupId, String entityId, XdmElement node)
    {
        if (groupId == null)
        {
            groupId = "";
        }
        CellGroupContext g = this.cellGroups.get(groupId);

        if (g != null)
        {
            CellValue v = getCachedValue(g, entityId);

            if (v != null)
                return v;
        }

        if (g == null)
        {
            // 尝试创建group
            g = getOrCreateGroup(node);
            // getOrCreateGroup may create groups keyed by generated ids, so the lookup is repeated
            // with the requested id. It may still be null.
            g = this.cellGroups.get(groupId);
        }

        IMapInfo find = mapping.getMapping(entityId);

        if (g != null && find != null && find.getParent() != null && find.getParent() instanceof MapConcept)
        {
            MapConcept pMapConcept = (MapConcept) find.getParent();

            if (pMapConcept.getConcept().equals(node.getPrefixedName()))
            {
                for (XdmNode firstchield = node.getFirstChild(); firstchield != null; firstchield = firstchield
                        .getNextSibling())
                {
                    if (firstchield instanceof Fact)
                    {
                        Fact fact = (Fact) firstchield;
                        if (fact != null && entityId != null && entityId.equals(fact.getAttributeValue(tagName)))
                        {
                            ScaleCellValue scalevalue = new ScaleCellValue();
                            scalevalue.setName(entityId);
                            scalevalue.setValue(fact.getInnerText());
                            scalevalue.setScale(fact.getInnerText());
                            scalevalue.setGroupId(groupId);

                            if (g.otherValuesByName == null)
                            {
                                g.otherValuesByName = new HashMap<>();
                            }
                            g.otherValuesByName.put(entityId, scalevalue);
                            return scalevalue;
                        }
                    }
                }
            }
        }
        // 检查fact列表.
        if (g != null && find != null && find instanceof MapItemType)
        {
            MapItemType mapItemType = (MapItemType) find;
            XbrlConcept concept = this.instance.getOwnerDTS().getConcept(mapItemType.getConcept());
            if (concept != null)
            {
                QName conceptName = concept.getQName();
                List<Fact> list = factsByName.get(conceptName);
                List<Fact> availbast = null;
                if (list != null && list.size() != 0)
                {
                   availbast = new ArrayList<>(list);
                }
                else
                {
                   availbast = this.collectFacts(conceptName, entityId, mapItemType, node);
                }
                if (availbast != null && availbast.size() > 0)
                {
                   List<Fact> selectedList2 = new ArrayList<Fact>();
                   if (node != null && node == this._instance)
                   {
                      for (Fact fact : availbast)
                      {
                         String rTag = fact.getAttributeValue(WordDocument.obsavexTag);
                         if (rTag != null && rTag.contains(entityId))
                         {
                            if (mapItemType.getAxisValues() != null && mapItemType.getAxisValues().size() > 0)
                            {
                               String factCtxId = fact.getContextRef();
                               String expectCtxId = this.getContextBuilder(getMapping()).build(fact.getConcept(),
                                       mapItemType);
                               if (StringUtils.equals(expectCtxId, factCtxId))
                               {
                                  selectedList2.add(fact);
                               }
                            }
                            else
                            {
                               selectedList2.add(fact);
                            }
                         }
                         else
                         {
                            String factCtxId = fact.getContextRef();
                            String expectCtxId = this.getContextBuilder(getMapping()).build(fact.getConcept(),
                                    mapItemType);
                            if (StringUtils.equals(expectCtxId, factCtxId))
                            {
                               selectedList2.add(fact);
                            }
                         }
                      }
                   }
                   // availbast is always a new list, either a copy or collectFacts' result, so
                   // clearing it leaves factsByName untouched. A single match survives; otherwise
                   // the nearest ancestor fact of the concept, when found, is kept.
                   availbast.clear();
                   if (selectedList2.size() == 1)
                   {
                      availbast.add(selectedList2.get(0));
                   }
                   else
                   {
                      if (node != null && node != this._instance)
                      {
                         //按层级查找概念名称匹配的事实。
                         XdmElement parent = node;
                         XdmNode newF = parent.element(conceptName);
                         while (newF == null)
                         {
                            parent = (XdmElement) parent.getParent();
                            if (parent == null)
                               break;
                            newF = parent.element(conceptName);
                         }
                         if (newF != null && newF instanceof Fact)
                         {
                            availbast.clear();
                            availbast.add((Fact) newF);
                         }
                      }
                   }
                }

                if (availbast != null && availbast.size() > 0)
                {
                   XdmElement locationNode = null;
                   if (StringUtils.isEmpty(groupId))
                   {
                      locationNode = this.instance;
                   }
                   else
                   {
                      locationNode = this.instance.getOwnerDocument().getElementById(groupId);
                   }

                   if (locationNode != null)
                   {
                      for (Fact fact : availbast)
                      {
                         // Only a fact whose direct parent is the group's element counts, which
                         // keeps values from leaking between tuples.
                         if (fact.getParent() == locationNode)
                         {
                            ScaleCellValue scalevalue = new ScaleCellValue();
                            scalevalue.setName(entityId);
                            scalevalue.setValue(fact.getInnerText());
                            scalevalue.setScale(fact.getInnerText());
                            scalevalue.setGroupId(groupId);
                            if (g.otherValuesByName == null)
                            {
                               g.otherValuesByName = new HashMap<>();
                            }
                            g.otherValuesByName.put(entityId, scalevalue);
                            return scalevalue;
                         }
                      }
                   }
                }
            }
        }

        return null;
    }

    abstract List<Fact> collectFacts(QName conceptName, String entityId, MapItemType mapItemType, XdmElement node);

    /**
     * Sets the fact's unitRef. A currency read from the item's unit cell comes first (EPS items
     * fall back to monenyCode), giving currency or per-share units. Otherwise monetary, shares,
     * per-share or registry-derived units are used, with pure as the final fallback.
     */
    protected void bindUnit(Fact last, MapItemType itemM, XbrlConcept cpt, XdmElement node)
    {
        boolean isBindNode = false;
        if (!StringUtils.isEmpty(itemM.getUnitRef()) || itemM.getFixedType() != FixedDataType.None)
        {
            String currencyCode = "";
            if (!StringUtils.isEmpty(itemM.getUnitRef()))
            {
                CellValue cellv = this.findCellValue(node.getAttributeValue("id"), itemM.getUnitRef(), node);
                // Falls back to the instance-level group when the unit cell is not in the node's
                // own group.
                if (cellv == null)
                    cellv = this.findCellValue("", itemM.getUnitRef(), node);
                if (cellv != null)
                    currencyCode = cellv.getValue();
            }
            // 获取币种前缀
            if (itemM.getFixedType() == FixedDataType.EPS && StringUtils.isEmpty(currencyCode))
            {
                currencyCode = this.monenyCode;
            }
            if (!StringUtils.isEmpty(currencyCode))
            {
                QName currencyName = this.parseCurrency(currencyCode);
                if (cpt.isMonetaryItem())
                {
                    if(currencyName != null){
                        String unitId = this.getUnitIdForCurrency(currencyName);
                        if (unitId != null)
                        {
                            last.setUnitRef(unitId);
                            isBindNode = true;
                        }
                    }
                }
                else if (itemM.getFixedType() == FixedDataType.EPS
                        || QNameConstants.numPerShareItemType.equals(cpt.getSchemaTypeName()))
                {
                    if (currencyName != null)
                    {
                        last.setUnitRef(getPerShareUnit(currencyName));
                        isBindNode = true;
                    }
                }
                else if (QNameConstants.decimalItemType.equals(cpt.getSchemaTypeName()))
                {
                    if (currencyName != null)
                    {
                        String unitId = this.getUnitIdForCurrency(currencyName);
                        if (unitId != null)
                        {
                            last.setUnitRef(unitId);
                            isBindNode = true;
                        }
                    }
                }
            }
        }
        if (!isBindNode)
        {
            if (cpt.isMonetaryItem())
            {
                last.setUnitRef(this.monetaryUnitId);
            }
            else if (cpt.isSharesItem())
            {
                last.setUnitRef(this.sharesUnitId);
            }
            else
            {
               if (itemM.getFixedType() == FixedDataType.EPS || QNameConstants.numPerShareItemType.equals(cpt.getSchemaTypeName()))
               {
                  QName currencyName = this.parseCurrency(this.monenyCode);
                  if (currencyName != null)
                  {
                     last.setUnitRef(getPerShareUnit(currencyName));
                     isBindNode = true;
                  }
               }
               else
               {
                  UnitsRegistryPlugin units = this.getUnitsPlugin();
                  if (units != null)
                  {
                     UnitMeasures measures = units.getMeasures(this.getTaxonomySet(), cpt.getSchemaTypeName(), null);
                     if (measures != null)
                     {
                        if (measures.getNumeratorMeasures() != null && measures.getNumeratorMeasures().length > 0)
                        {
                           String id = this.getOrCreateUnit(measures);
                           if (id != null)
                           {
                              last.setUnitRef(id);
                              isBindNode = true;
                           }
                        }
                     }
                  }

                  if (!isBindNode)
                  {
                     last.setUnitRef(this.pureUnitId);
                  }
               }
            }
        }
    }

    private HashSet<MapItemType> cachedRuleItems = new HashSet<>();

    /**
     * Only items that carry complex rules are kept. Because the store is a set, an item added
     * twice is held once.
     */
    protected void cacheRuleItem(MapItemType mapItem)
    {
        if (mapItem != null && mapItem.getComplexRules() != null && mapItem.getComplexRules().length > 0)
        {
           cachedRuleItems.add(mapItem);
        }
    }

    private StringBuilder buffer = new StringBuilder();
    final static char whitespaceChars[] = { (char) 0x3000, ' ', '\t', '\n', '\r', (char) 0x00A0, };

    /**
     * Digits other than '0' and '9', plus '-' and '.', are never treated as whitespace. Otherwise
     * the full-width space, NBSP and the listed control characters count, then anything
     * Character.isWhitespace accepts.
     */
    public static boolean isWhitespace(char thisChar)
    {
        if ((thisChar > '0' && thisChar < '9') || (thisChar == '-') || (thisChar == '.'))
            return false;
        for (int i = 0; i < whitespaceChars.length; i++)
        {
            if (thisChar == whitespaceChars[i])
            {
                return true;
            }
        }
        if (Character.isWhitespace(thisChar))
            return true;
        return false;
    }

    public String trimNumber(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.trim();
    }

    /**
     * Trims leading and trailing whitespace using isWhitespace, so full-width spaces and
     * non-breaking spaces are removed too. Returns the same instance when nothing was cut, and ""
     * for null. Uses the shared buffer field, so it must not run concurrently on one builder.
     */
    public String trim(String value)
    {
        if (value == null)
        {
            return "";
        }

        buffer.setLength(0);
        buffer.append(value);
        // 去掉末尾的空字符。
        for (int i = buffer.length() - 1; i > -1 && isWhitespace(buffer.charAt(i)); i--)
        {
            buffer.delete(i, i + 1);
        }
        // 去掉头部的空字符。
        while (buffer.length() > 0 && isWhitespace(buffer.charAt(0)))
        {
            buffer.delete(0, 1);
        }
        // Equal length means no character was removed, so the original string is returned without
        // a copy.
        if (buffer.length() == value.length())
        {
            // 未发生裁剪
            return value;
        }
        return buffer.toString();
    }

    /**
     * Converts cell text into the lexical form of the concept's type. isApp is reset first and set
     * to not applicable when the text is a dash, "不适用", "/" or otherwise unparseable. Text that is
     * null or empty always yields "". Numbers lose thousands separators; '‰' divides by 1000; '%'
     * divides by 100 unless the item is a percent item; "(12)" becomes "-12"; "5年" becomes "5".
     */
    protected String formatValue(String text, XbrlConcept cpt, MapItemType itemM, WdContentControl cc, DataInfo isApp)
    {
        isApp.reset();
        String txt = text;
        if (StringUtils.isEmpty(text))
        {
            txt = "";
        }
        else
        {
            if (cpt == null)
                return txt;

            if (cpt.isSimpleNumeric())
            {
                if (cc != null && itemM != null && itemM.getFormatStyle() == FormatStyle.NoComma)
                {
                    if (!txt.contains(",") && !txt.contains("，"))
                    {
                    }
                }
                // 去千分符
                txt = trimNumber(StringUtils.replace(StringUtils.replace(txt, ",", ""), "，", ""));
                BigDecimal test = Decimal.parse(txt);
                if (test != null)
                {
                    return txt;
                }
                // 如果文本包括非数字字符，对于非数字的意义需要结合MapItem的具体意义判断。
                if ("-".equals(txt) || "–".equals(txt) || "—".equals(txt) || "－".equals(txt) || "--".equals(txt)
                        || "——".equals(txt))
                {
                    text = "";
                    txt = "";
                    isApp.setApplicable(false);
                }

                if (txt.length() > 0)
                {
                    char lastChar = txt.charAt(txt.length() - 1);
                    switch (lastChar)
                    {
                        case '‰':
                        {
                            // 千分之x
                            BigDecimal num = DataFixer.decimalValueOf(txt.substring(0, txt.length() - 1));
                            if (num != null)
                            {
                                // For example, "3‰" gives 3 / 1000 = 0.003. Unscaled divide throws
                                // on a non-terminating quotient, which cannot happen for powers of
                                // ten.
                                txt = num.divide(new BigDecimal(1000)).toPlainString();
                            }
                        }
                            break;
                        case '%':
                        case '％':
                        {
                            // 转换为小数；百分比项则仍写入百分数。
                            String str = txt.substring(0, txt.length() - 1);
                            BigDecimal num = DataFixer.decimalValueOf(str);
                            // "12.5%" becomes 0.125 for ordinary numeric items. A percent item
                            // keeps "12.5", because the percent is stored as written.
                            if (num != null && (itemM == null || !itemM.isPercentItem()))
                            {
                                txt = num.divide(new BigDecimal(100)).toPlainString();
                            }
                            else
                            {
                                txt = str;
                            }
                        }
                            break;
                        case ')':
                        case '）':
                            // Only a fully bracketed value is negated: "(1,234)" has already lost
                            // its comma, so it becomes "-1234". A lone closing bracket is left as
                            // it is.
                            if (txt.charAt(0) == '(' || txt.charAt(0) == '（')
                            {
                                // 如果是(xxx）转为负数记法。
                                txt = "-" + txt.substring(1, txt.length() - 1);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (txt.length() > 0)
                {
                    test = Decimal.parse(txt);
                    if (test == null)
                    {
                        // 检查是否含其他字符串串内容
                        String s = txt;
                        int pos = -1;
                        if (txt.length() > 1 && txt.endsWith("年"))
                        {
                            s = txt.substring(0, txt.length() - 1);
                            if (Decimal.parse(s) != null)
                            {
                                txt = s;
                            }
                            else
                            {
                                isApp.setApplicable(false);
                            }
                        }
                        else if ("不适用".equals(txt) || "/".equals(txt))
                        {
                            txt = "";
                            isApp.setApplicable(false);
                        }
                        else if ((pos = txt.indexOf("/")) != -1)
                        {
                            // 类似于105.99/97.12
                            try
                            {
                                String str1 = txt.substring(0, pos).trim();
                                String str2 = txt.substring(pos + 1);
                                return BigDecimalConstants.valueOf(str1)
                                        .divide(BigDecimalConstants.valueOf(str2)).toPlainString();
                            }
                            catch (Exception e)
                            {
                            }
                            isApp.setApplicable(false);
                            return txt;
                        }
                        else if (txt.endsWith("个百分点") && itemM != null
                                && itemM.getFormatStyle() != FormatStyle.PercentChange)
                        {
                            //增加或减少多少个百分点
                            String numTxt = txt.replace("个百分点", "");
                            if (numTxt.startsWith("增加"))
                            {
                                numTxt = StringUtils.replace(numTxt, "增加", "");
                            }
                            else if (numTxt.startsWith("减少"))
                            {
                                numTxt = "-" + StringUtils.replace(numTxt, "减少", "");
                            }
                            BigDecimal num = Decimal.parse(numTxt);

                            if (num != null)
                            {
                                if(!BigDecimal.ONE.equals(itemM.getBaseScale())){
                                    return numTxt;
                                }
                                txt = num.divide(BigDecimal.valueOf(100)).toPlainString();
                            }
                            else
                            {
                                txt = text.trim();
                                isApp.setApplicable(false);
                            }
                        }
                        else
                        {
                            txt = text.trim();
                            isApp.setApplicable(false);
                        }
                    }
                }
            }
            else if (cpt.isTypeOf(ConceptType.DateItem) || cpt.isTypeOf(ConceptType.DateTimeItem))
            {
                // Turns 年, 月, '.' and '/' into '-', so "2020年1月2日" becomes "2020-1-2" once 日 is
                // dropped. The second '/' in the search set has no target character, so
                // replaceChars deletes it.
                txt = trimNumber(StringUtils.replaceChars(txt, "年月.//", "----"));
                // Reference comparison: replaceChars returns a new string only when something
                // changed, so 日 is stripped only after a replacement took place.
                if (text != txt)
                {
                    txt = txt.replace("日", "");
                }
                // Anything longer than yyyy-MM-dd cannot be a plain date, so the original text is
                // kept unchanged.
                if (txt.length() > 10)
                {
                    txt = text;
                }
                else
                {
                    try
                    {
                        Date date = StringHelper.tryParseDate(txt);
                        if (date == null)
                        {
                            return txt;
                        }
                        return date.toString();
                    }
                    catch (Exception e)
                    {
                        return txt;
                    }
                }
            }
            else if (cpt.isTypeOf(ConceptType.TimeItem))
            {
                txt = StringHelper.normalizeTime(txt);
            }
            else
            {
                if (itemM == null)
                {
                    return txt;
                }
                switch (itemM.getFormatStyle())
                {
                    case Date:
                        txt = StringHelper.normalizeTime(txt);
                        break;
                    case DateTime:
                        txt = StringHelper.normalizeTime(txt);
                        break;
                    default:
                        break;
                }
            }
        }

        return txt;
    }

}
