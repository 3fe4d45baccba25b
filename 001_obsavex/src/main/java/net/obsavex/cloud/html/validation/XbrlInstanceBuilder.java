package net.obsavex.cloud.html.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.report.DuplicateItem;
import org.xbrl.word.report.DuplicateSubItem;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.TupleCountValidator;
import org.xbrl.word.report.TupleKey;
import org.xbrl.word.report.WdApplication;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdContentControlType;
import org.xbrl.word.tagging.WdPlaceholderText;
import org.xbrl.word.tagging.WdRange;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.VirtualTuple;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.StringHelper;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;

public class XbrlInstanceBuilder extends XbrlBuilderBase
{
    private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

    private WdApplication wdApplication = new WdApplication();

    private String concept;

    private String scenarioKey;

    private int firstCount;

    private int attachmentMaxBytes;

    private HtmlPage htmlPage;

    private Boolean richFormatFlag;

    private PlainTextMode plainTextMode;

    private Map<String, String> notes;

    private MapSection currentSection;

    private HashMap<String, XdmElement> elementCache = null;

    private boolean cleanEmptyTuples;

    private boolean checkFlag;

    private boolean hasShowDecimals;

    private boolean hasItemDecimals;

    private String currentName;

    private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder();

    private HashSet<String> declaredNamespaces = new HashSet<String>();

    private Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, DuplicateItem>();

    private HashSet<XdmElement> elementSet = new HashSet<XdmElement>();

    private HashSet<HtmlControl> controlSet = new HashSet<HtmlControl>();

    private HashSet<Fact> factSet = new HashSet<Fact>();

    private ValueDocument valueDocument;

    private WordDocument wordDocument;

    private HashSet<IMapInfo> mapInfoSet;

    private boolean buildFacts;

    private boolean finishInstance;

    private String contextLabel;

    boolean compareEnabled;

    private boolean logValues;

    private XbrlUsage xbrlUsage;

    private SectionCustomInfo sectionCustomInfo;

    private List<String> idList = new ArrayList<String>();

    private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();

    private Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();

    PrefixLocalName prefixLocalName = new PrefixLocalName();

    boolean nestedFlag;

    boolean keepEmptyFacts;

    private Map<VirtualTuple, WdTable> pendingTuples = new LinkedHashMap<VirtualTuple, WdTable>();

    private HashSet<VirtualTuple> committedTuples = new HashSet<VirtualTuple>();

    private TupleCountValidator tupleCountValidator;

    private Set<WdContentControl> contentControlSet = new HashSet<WdContentControl>();

    private Set<HtmlControl> controlTypeSet = new HashSet<HtmlControl>();

    public XbrlInstanceBuilder(HtmlReport report, XbrlInstance instance)
    {
        super(report, instance);
        _report = report;
        _dts = instance != null ? instance.getOwnerDTS() : null;
        _template = report != null ? report.getTemplate() : null;

        templateConfig = isDecimal(getPerShareUnitId());

    }

    @Override
    public TaxonomySet getTaxonomySet()
    {
        return this._dts;
    }

    private String resolveControlText(HtmlControl cc, XbrlConcept concept, ContentOutControlInfo info, MapItemType map)
    {
        String text;
        if (map != null && map.getControlType() == ControlType.Picture
                && cc.getControlType() == WdContentControlType.wdContentControlPicture)
        { // 图片
            text = getControlImageName(cc);
            return text;
        }

        boolean isDateText = false;
        text = null;
        if (concept != null)
        {
            if (concept.isNumeric() || concept.isTypeOf(ConceptType.DateTimeItem)
                    || concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.BooleanItem))
            {
                isDateText = true;
            }
            else
            {
                info.richFormat = cc.IsRichFormat();
                if (info.richFormat)
                    text = cc.ToHtml();
                else
                    text = cc.ToText(map);
            }
        }

        if (text == null)
            text = getHtmlControlText(cc);

        String formText = text;
        // 替换占位符
        WdPlaceholderText phText = cc.getPlaceholderText();
        String placeholder = phText != null ? phText.getValue() : "";
        // 判别是否是占位符文本
        if (phText != null && placeholder != null && placeholder.equals(formText))
            text = "";
        else if (isDateText || (!StringUtils.isEmpty(text) && text.length() <= 4 && cc.isShowingPlchdr()))
        {
            String temp = trim(text);
            if (StringUtils.isEmpty(temp))
                text = "";
        }

        // Full-width spaces would break parsing of numeric and date values, so they are removed
        // for those types.
        if (isDateText) // 去除全角空格
            if (!StringUtils.isEmpty(text))
                text = text.replace("\u3000", "");

        if (concept != null && info.Mapping != null && StringUtils.isEmpty(info.Mapping.getSelectOptions()))
        { // 对比文档中的文本
            // cellContent starts as null and is never assigned here, so the document-comparison
            // block below does not run in this method.
            XdmElement cellContent = null;
            ControlType ct = info.Mapping.getControlType();
            if (cellContent != null && (!concept.isNumeric()
                    && !(ct == ControlType.CellText || ct == ControlType.CellRichText)))
                cellContent = null;
            if (cellContent != null)
            {
                WdRange rg = new WdRange(cellContent);
                String rgText = getRangeText(rg);

                if (!StringUtils.isEmpty(placeholder))
                    rgText = rgText.replace(placeholder, "");
                rgText = rgText.trim();
                if (!StringUtils.equals(text, rgText) && !StringUtils.equals(formText, rgText))
                {
                    if (concept.isNumeric())
                    {
                        if (StringHelper.isDecimal(rgText))
                        {
                            // A percent item whose cell text is the control text plus "%" is
                            // treated as equal and not reported.
                            if (!map.isPercentItem() || !rgText.equals(text + "%"))
                            {
                                info.oldValue = text;
                                info.newValue = rgText;
                                info.level = MsgLevel.Error;
                                info.IsDiff = false;
                                text = rgText;
                            }
                        }
                    }
                    else
                    {
                        info.oldValue = text;
                        info.newValue = rgText;
                        info.level = MsgLevel.Warning;
                        info.IsDiff = true;
                        text = rgText;
                    }
                }
            }
        }

        if (concept != null && !StringUtils.isEmpty(text))
        {
            // Short dash or slash markers in numeric or date cells mean "no value" and produce an
            // empty string.
            if ((text.length() != 0) && (text.length() < 10)
                    && (concept.isNumeric() || concept.isSimpleNumeric() || concept.isTypeOf(ConceptType.DateItem)
                            || concept.isTypeOf(ConceptType.DateTimeItem)))
            {
                String temp = text.trim();
                if ("/".equals(temp) || "—".equals(temp) || "-".equals(temp))
                    return "";
            }

            // An eight-character date such as "20231231" is turned into the standard date form; a
            // parse failure keeps the original text.
            if (text.length() == 8 && (concept.isTypeOf(ConceptType.DateItem)
                    || concept.isTypeOf(ConceptType.DateTimeItem)))
            {
                try
                {
                    text = Date.parseTerseDate(text).toString();
                }
                catch (Throwable t)
                {

                }
            }
        }

        return text;
    }

    private static String getContentControlText(WdContentControl cc)
    {
        WdRange range = cc.getRange();
        return getRangeText(range);
    }

    private static String getHtmlControlText(HtmlControl cc)
    {
        if (cc.getChildren() != null)
        {
            // The child count is read but not used; the returned text is the control's inner text.
            cc.getChildren().size();
        }
        String innerText = cc.getInnerText();
        return innerText;
    }

    private static String getRangeText(WdRange rg)
    {
        String text = rg.ToText();
        return text;
    }

    private boolean applySectionFact(MapSection section, DocumentMapping mapping)
    {
        String targetConcept = section.getOptionTargetConcept();
        if (!StringUtils.isEmpty(targetConcept))
        {
            XbrlConcept concept = this.getTaxonomySet().getConcept(targetConcept);
            if (concept == null)
                return false;

            String value = section.getOptionTargetConceptValue();
            if (concept != null)
                value = formatValue(value, concept, (MapItemType) null, (WdContentControl) null, this._isApp);

            QName name = concept.getQName();
            Fact fact;
            fact = this._instance.createFact(name);
            fact.setInnerText(value);

            // Empty non-string facts are marked nil because an empty value is not valid for those
            // types.
            if (!concept.isTypeOf(ConceptType.StringItem) && (value == null || value.length() == 0))
                fact.setNil(true);

            if (this.compareEnabled || this.logValues)
                setTagAttribute(fact, section.name);

            if (concept != null)
            {
                try
                {
                    String ctxRef = fact.getAttributeValue(QNameConstants.contextRef);
                    if (StringUtils.isEmpty(ctxRef))
                    {
                        // Period types mapped to 2 get the period-end context and those mapped to
                        // 3 the whole-period context; any other type keeps no context unless one
                        // was already set.
                        switch (periodTypeIndexes()[concept.getPeriodType().ordinal()])
                        {
                        case 2:
                            fact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case 3:
                            fact.setContextRef(this.ctxIdThisPeriod);
                            break;
                        default:
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    logger2.error(e);
                }

                if (concept.isNumeric())
                {
                    if (!StringUtils.isEmpty(value))
                    {
                        // Decimals are derived from the formatted text itself, with zero as the
                        // reference value.
                        String decimals = resolveDecimals(fact.getInnerText(), BigDecimal.ZERO, null);
                        fact.setAttribute("decimals", decimals);
                    }

                    if (concept.isMonetaryItem())
                        fact.setUnitRef(this.monetaryUnitId); // 货币单位
                    else if (concept.isSharesItem())
                        fact.setUnitRef(this.sharesUnitId); // 股数单位
                    else
                        fact.setUnitRef(this.pureUnitId); // 纯数字
                }

                if (StringUtils.isEmpty(value)) // xml:nil
                    fact.setNil(true);

                // The fact is appended before the duplicate check and removed again if it loses,
                // so findDuplicate sees it in place.
                this.factContainer.appendChild(fact);
                Fact duplicate = findDuplicate(fact);
                if (duplicate == null)
                    registerFact(fact);
                else if (duplicate.isNil())
                {
                    if (duplicate.getParent() != null)
                        duplicate.getParent().removeChild(duplicate);
                    this.removeFact(duplicate);
                    registerFact(fact);
                }
                else
                {
                    String oldValue = fact.getInnerText();
                    // Only conflicting duplicates are recorded for reporting; an equal duplicate
                    // is silently dropped.
                    if (!oldValue.equals(duplicate.getInnerText()))
                    { // 重复事实项不一致
                        DuplicateItem di = this.duplicateItems.get(duplicate);
                        if (di == null)
                        {
                            di = new DuplicateItem(duplicate, null);
                            this.duplicateItems.put(duplicate, di);
                        }
                        di.getSubItems().add(new DuplicateSubItem(fact));
                    }
                    this.factContainer.removeChild(fact);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 应用复合事实项。
     */
    private boolean applyTupleFacts(ITuple tuple, Fact fact, DocumentMapping mapping)
    {
        boolean isAdded = true;
        String conceptValue;
        String[] concepts;
        String[] values;

        if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
        {
            // Concepts may be separated by ASCII or full-width semicolons or by spaces; values
            // only by semicolons, so values may contain spaces.
            concepts = StringUtils.split(tuple.getCatalogConcept(), "; ；");
            conceptValue = tuple.getCatalogConceptValue();
            if (conceptValue == null)
                conceptValue = "";
            values = StringUtils.split(conceptValue, ";；");
            for (int i = 0; i < concepts.length; i++)
            {
                String subConceptValue = "";
                // Missing trailing values default to empty, which produces nil facts for
                // non-string concepts.
                if (i < values.length)
                    subConceptValue = values[i];
                // The result is true only if every concept was applied; later concepts are still
                // tried after a failure.
                isAdded &= applyTupleFact(tuple, fact, mapping, concepts[i], subConceptValue);
            }
        }
        return isAdded;
    }

    private boolean applyTupleFact(ITuple tuple, Fact fact, DocumentMapping mapping, String targetConcept,
            String sTargetConceptValue)
    {
        if (!StringUtils.isEmpty(targetConcept))
        {
            XbrlConcept concept = this.getTaxonomySet().getConcept(targetConcept);
            if (concept == null)
                return false;

            String value = sTargetConceptValue;
            if (concept != null)
                value = formatValue(value, concept, (MapItemType) null, (WdContentControl) null, this._isApp);

            MapItemType map = null;
            if (tuple.getChildren() != null)
            {
                for (IMapInfo mp : (List<IMapInfo>) (List) tuple.getChildren())
                {
                    if (!(mp instanceof MapItemType))
                        continue;
                    MapItemType map2 = (MapItemType) mp;
                    if (map2 != null)
                    {
                        XbrlConcept itemConcept = this.getTaxonomySet().getConcept(map2.getConcept());
                        // The first child item with the same content and period type lends its
                        // mapping for context lookup; the clone drops the period reference and
                        // extension so the target concept's own context is built.
                        if (itemConcept != null && (itemConcept.getContentType() == concept.getContentType()
                                && itemConcept.getPeriodType() == concept.getPeriodType()))
                        {
                            map = (MapItemType) map2.clone();
                            if (map != null)
                            {
                                map.setPeriodRef(null);
                                map.setExtendConcept(null);
                            }
                            break;
                        }
                    }
                }
            }

            Fact tupleFact;
            QName name = concept.getQName();
            tupleFact = this._instance.createFact(name);
            tupleFact.setInnerText(value);

            if (!concept.isTypeOf(ConceptType.StringItem) && (value == null || value.length() == 0))
                tupleFact.setNil(true);

            if (this.compareEnabled || this.logValues)
                setTagAttribute(tupleFact, tuple.getName());

            if (concept != null)
            {
                try
                {
                    if (map != null)
                    {
                        // 使用子项的类型查找合适的 context
                        String ctxId = getContextBuilder(this.mapping).build(concept, map);
                        if (!StringUtils.isEmpty(ctxId))
                            tupleFact.setContextRef(ctxId);
                    }

                    String ctxRef = tupleFact.getAttributeValue(QNameConstants.contextRef);
                    // Unlike the section path this checks only for null, so an empty context id
                    // set earlier is kept.
                    if (ctxRef == null)
                    {
                        switch (periodTypeIndexes()[concept.getPeriodType().ordinal()])
                        {
                        case 2:
                            tupleFact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case 3:
                            tupleFact.setContextRef(this.ctxIdThisPeriod);
                            break;
                        default:
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    logger2.error(e);
                }

                if (concept.isNumeric())
                {
                    if (!StringUtils.isEmpty(value))
                    {
                        String decimals = resolveDecimals(tupleFact.getInnerText(), BigDecimal.ZERO, null);
                        tupleFact.setAttribute("decimals", decimals);
                    }

                    if (concept.isMonetaryItem())
                        tupleFact.setUnitRef(this.monetaryUnitId);
                    else if (concept.isSharesItem())
                        tupleFact.setUnitRef(this.sharesUnitId);
                    else
                        tupleFact.setUnitRef(this.pureUnitId); // 纯数字
                }

                if (StringUtils.isEmpty(value)) // xml:nil
                    tupleFact.setNil(true);

                fact.appendChild(tupleFact);

                Fact duplicate = findDuplicate(tupleFact);
                if (duplicate == null)
                    registerFact(tupleFact);
                else if (duplicate.isNil())
                {
                    if (duplicate.getParent() != null)
                        duplicate.getParent().removeChild(duplicate);
                    this.removeFact(duplicate);
                    registerFact(tupleFact);
                }
                else
                {
                    String oldValue = tupleFact.getInnerText();
                    // In this tuple path a duplicate is recorded when the values are equal, the
                    // reverse of the section path; in both cases the new fact is removed from the
                    // tuple.
                    if (StringUtils.equals(oldValue, duplicate.getInnerText()))
                    {
                        // 重复事实项错误
                        DuplicateItem di = this.duplicateItems.get(duplicate);
                        if (di == null)
                        {
                            di = new DuplicateItem(duplicate, null);
                            this.duplicateItems.put(duplicate, di);
                        }
                        di.getSubItems().add(new DuplicateSubItem(tupleFact));
                    }
                    fact.removeChild(tupleFact);
                }

                return true;
            }
        }
        return false;
    }

    private String clampDecimals(String decimals, MapItemType map)
    {
        // "INF" means exact precision and is never clamped.
        if ("INF".equals(decimals))
            return decimals;

        // An unparsable decimals value becomes Integer.MIN_VALUE, so an unparsable minimum never
        // raises the result, while an unparsable input is raised to any parsable minimum.
        int minValue = Int32.parse(map.getDecimals(), Integer.MIN_VALUE);
        int dec = Int32.parse(decimals, Integer.MIN_VALUE);
        if (dec < minValue)
            return Integer.toString(minValue);
        return decimals;
    }

    // 最小值修正精度
    private String minDecimals(String decimals, String minDecimals)
    {
        // An empty minimum leaves the value as given.
        if ("INF".equals(decimals) || StringUtils.isEmpty(minDecimals))
            return decimals;

        int minValue = Int32.parse(minDecimals, Integer.MIN_VALUE);
        int dec = Int32.parse(decimals, Integer.MIN_VALUE);
        // Only non-negative precisions are raised; negative ones (rounding to tens, thousands) are
        // kept even when below the minimum, e.g. "-3" with minimum "2" stays "-3", while "1"
        // becomes "2".
        if (dec >= 0 && dec < minValue)
            decimals = minDecimals;
        return decimals;
    }

    private static void normalizeDecimals(Fact fact, int decimals)
    {
        String s = fact.getInnerText();

        // An empty text with positive decimals is left untouched; with zero or negative decimals
        // the padding still runs, so an empty text becomes "." followed by zero digits.
        if (StringUtils.isEmpty(s) && decimals > 0)
            return;

        String s2 = s;

        int pos = s.indexOf(".");
        // Integer text gains a point and exactly `decimals` zeros, e.g. "12" with 3 becomes
        // "12.000"; with decimals 0 or less it becomes "12." because leftPad never shortens "0"
        // below one character... the padded string is at least "0", so "12" with 0 becomes "12.0".
        if (pos == -1) // 整数
        {
            s += ".";
            s += StringUtils.leftPad("0", decimals, '0');
        }
        else
        {
            int count = s.length() - 1 - pos;
            int remainingCount = decimals - count;
            // Fewer fraction digits than required: zeros are appended, e.g. "1.5" with 3 needs 2
            // more and becomes "1.500".
            if (remainingCount > 0) // 少位数
            {
                // 补0
                s += StringUtils.leftPad("0", remainingCount, '0');
            }
            else if (remainingCount < 0) // 多位数
            {
                // More fraction digits than required: the surplus tail is dropped only when it
                // parses to zero, e.g. "0.123000" with 3 drops "000" to give "0.123"; "0.1234"
                // with 3 keeps its text because "4" is not zero.
                count = -remainingCount;
                // 删末尾x位数
                int d = Int32.parse(s.substring(s.length() - count), -1);
                if (d == 0)
                    s = s.substring(0, s.length() - count);
            }
        }

        // Reference comparison on purpose: any concatenation or substring above yields a new
        // object, so the fact is rewritten only when a branch changed the text.
        if (s2 != s)
            fact.setInnerText(s);
    }

    public static void main(String[] args)
    {
        XbrlDocument doc = new XbrlDocument("", new NameTable());
        XbrlInstance instance = doc.createXbrlInstance();
        instance.setOwnerDTS(XbrlLoader.getXbrlCore());
        Fact fact = instance.createFact(QNameConstants.xbrl);
        fact.setInnerText("0.123000");
        normalizeDecimals(fact, 8);
        System.out.println(fact.getInnerText());
    }

    private void reportDuplicateValue(Fact fact, MapItemType map, XbrlConcept concept)
    {
        // 获取当前项在历史库中的数据，不一致时报警
        String s = map.getCompareKeyCode();
        if (!StringUtils.isEmpty(s))
        {
            String cmpCode = s.toLowerCase();

            String[] items = StringUtils.split(cmpCode, '.');
            // The compare key must be "table.column"; any other shape skips the check.
            if (items.length != 2)
                return;
            List records = cellLocator.query(items[0]);
            // Only the first record returned by the lookup is compared.
            if (records != null && records.size() > 0)
            {
                boolean alert = false;
                DynaBean rec = (DynaBean) records.get(0);
                Object tmp = rec.get(items[1]);
                if (tmp != null)
                {
                    String value0 = tmp.toString();
                    String value1 = fact.getInnerText();
                    if (!StringUtils.equals(value0, value1))
                    {
                        alert = true;
                        if (concept != null && concept.isNumeric())
                        {
                            BigDecimal d1 = Decimal.parse(value1);
                            BigDecimal d0 = Decimal.parse(value0);

                            // Percent items store the historical value as a ratio, so it is scaled
                            // by the percent factor before comparison; a failure here leaves the
                            // plain comparison result.
                            if (MapItemType.Percent == map.getBaseScale())
                            {
                                try
                                {
                                    if (d0 != null)
                                    {
                                        BigDecimal d00 = d0.multiply(MapItemType.Percent);
                                        if (d00 != null)
                                        {
                                            d0 = d00;
                                            alert = d1.compareTo(d00) != 0;
                                        }
                                    }
                                }
                                catch (Throwable t)
                                {

                                }
                            }

                            // Values that differ only below the fact's precision do not raise an
                            // alert, e.g. 1.004 and 1.0 with decimals 2 both round to 1.00.
                            if (alert && d1 != null && d0 != null)
                            {
                                String decimals = fact.getDecimals();
                                if (!StringUtils.isEmpty(decimals) && !"INF".equals(decimals))
                                {
                                    int digits = Integer.valueOf(decimals);
                                    BigDecimal r1 = Fact.round(d1, digits);
                                    BigDecimal r0 = Fact.round(d0, digits);
                                    if (r1 != null && r0 != null)
                                        alert = r1.compareTo(r0) != 0;
                                }
                            }
                        }

                        if (alert)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("“").append(map.toString());
                            // Keys ending in "_fz0" refer to note data and get a different message
                            // text.
                            if (cmpCode.endsWith("_fz0"))
                                builder.append("”和附注中数据不一致：");
                            else
                                builder.append("”和历史数据不一致：");
                            builder.append(value1).append("、").append(value0).append("。");

                            XbrlMessage msg = new XbrlMessage("DUPLICATE", builder.toString(), MsgLevel.Warning,
                                    null);
                            msg.setTag(fact);
                            sendMessage(msg);
                        }
                    }
                }
            }
        }
    }

    private boolean applyAttributes(Fact fact, MapItemType item)
    {
        boolean isAdded = false;
        // Attributes are taken out of the builder, so each item's extra attributes are applied
        // once.
        Map<String, String> atts = attributeBuilder.removeAttribute(item);

        if (atts != null)
        {
            ReportSetting setting = null;
            if (_report != null)
                setting = _report.getReportSetting();

            for (String key : atts.keySet())
            {
                String value = atts.get(key);
                String ns = null;
                // The report setting maps an attribute name to a prefix and that prefix to a
                // namespace; the namespace is declared on the instance only when it has no prefix
                // yet.
                String prefix = setting != null ? (String) setting.getParameter(key) : null;
                if (prefix != null)
                    ns = (String) setting.getParameter(prefix);
                if (_instance != null && ns != null)
                {
                    if (StringUtils.isEmpty(_instance.getPrefixOfNamespace(ns)))
                        _instance.setAttribute("xmlns:" + prefix, ns);
                }
                fact.setAttribute(key, ns, value);
                isAdded = true;
            }
        }
        return isAdded;
    }

}
