/*
 * Turns a filled value document of HTML controls into facts of an XBRL instance, driven by a
 * DocumentMapping. buildInstance sets the run state and calls buildInstanceDocument, which
 * declares namespaces, contexts and units and then hands each mapping entry to buildMapping.
 * buildMapping dispatches controls by map type to processMapItem, mapSection/buildSection,
 * fillTuple, buildRegion or fillAxisTuple, and these recurse through child controls. Each item
 * value is read, normalized, given a context, unit and decimals, and passed to mergeFact, which
 * indexes it or collects conflicting values in duplicateItems for onStart to report.
 * buildInstanceDocument must set valueDocument and mapping before any build method runs.
 */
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
import net.obsavex.cloud.data.velocity.StringHelper;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.xdm.XdmElement;
import system.xml.NameTable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.word.service.report.impl.TemplateConfig;
import net.obsavex.cloud.xbrl.model.AddExtraXbrlElement;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.cloud.html.autocalc.Pair;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.XbrlHelper;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.common.util.JSonHelper;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.CurrencyValue;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.ScenarioItem;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.WordProcessListener;
import org.xbrl.word.tagging.html.HtmlJsoupConverter;
import org.xbrl.word.template.MatchResult;
import org.xbrl.word.template.XmtBidirectional;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtUserDefinedItem;
import org.xbrl.word.template.XmtUserDefinedItems;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.CompareType;
import org.xbrl.word.template.mapping.ExtendDirection;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.IItemRegion;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapAxisTuple;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapMeasure;
import org.xbrl.word.template.mapping.MapMultiple;
import org.xbrl.word.template.mapping.MapRegion;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.template.mapping.NamespaceDeclare;
import org.xbrl.word.template.mapping.RepeatType;
import org.xbrl.word.template.mapping.SectionStatus;
import org.xbrl.word.template.mapping.SimpleRule;
import org.xbrl.word.template.mapping.TupleUsage;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.XdmHelper;
import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmComment;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xml.schema.XmlSchema;
import system.xmlmind.util.Base64;

public class XbrlInstanceBuilder extends XbrlBuilderBase
{
    private static final Logger logger2 = Logger.getLogger(XbrlInstanceBuilder.class);

    private WdApplication wdApplication = new WdApplication();

    private String concept;

    private String scenarioKey;

    /**
     * Byte limit for picture files, used by validateFileSize. 0 means the template configuration
     * has not been read yet; -1 means no limit is configured or the configured text did not parse.
     */
    private int firstCount;

    /**
     * Byte limit for attachment files; -1 means no limit. It is filled in the same one-time
     * configuration read as firstCount.
     */
    private int attachmentMaxBytes;

    /**
     * Page being built, set by buildInstance; validateFileSize resolves attachment and picture
     * file names against its data path.
     */
    private HtmlPage htmlPage;

    /**
     * Lazily read "textblock-as-plain-text" setting; null means the configuration has not been
     * consulted yet.
     */
    private Boolean richFormatFlag;

    /**
     * Lazily read "plain-text-mode" setting; null means not yet parsed.
     */
    private PlainTextMode plainTextMode;

    /**
     * Note texts keyed by item or concept name, filled by putTagValue and written at the end as a
     * Base64 JSON comment on the instance document.
     */
    private Map<String, String> notes;

    /**
     * Section whose cells are counted through cellLocator while comparing. mapSection sets it only
     * for sections with related report types and clears it afterwards.
     */
    private MapSection currentSection;

    /**
     * Tuple parent facts created by processMapItem, keyed by MapTuple name, so every later item of
     * the same tuple mapping lands in one shared tuple fact.
     */
    private HashMap<String, XdmElement> elementCache = null;

    /**
     * When true, trailing empty tuple controls are dropped, empty items still produce nil facts,
     * and buildSection walks mapping children instead of document controls. Set from
     * mapping.isSaveNils and by updateErrorAssertions.
     */
    private boolean cleanEmptyTuples;

    /**
     * Whether the mapping declares item decimals; when true processMapItem raises the resolved
     * decimals to the mapping's minimum through minDecimals.
     */
    private boolean checkFlag;

    /**
     * Whether the mapping declares display decimals; gates a second minDecimals pass in
     * processMapItem.
     */
    private boolean hasShowDecimals;

    /**
     * Whether the mapping declares item-level decimals; gates the third minDecimals pass in
     * processMapItem.
     */
    private boolean hasItemDecimals;

    /**
     * Cached "custom_default_decimals" value used by resolveDecimals; null until first read, ""
     * when nothing is configured.
     */
    private String currentName;

    private String sourceId;

    /**
     * Collects controls that only supply XML attributes for other items (addAttribute) and hands
     * them back once per item in applyAttributes.
     */
    private XbrlAttributeBuilder attributeBuilder = new XbrlAttributeBuilder();

    /**
     * Namespaces already processed by parseCurrency, so each one is declared on the instance at
     * most once.
     */
    private HashSet<String> declaredNamespaces = new HashSet<String>();

    /**
     * Conflicting values keyed by the fact that was registered first; each entry gathers the later
     * facts as DuplicateSubItems, and onStart turns entries into messages.
     */
    private Map<Fact, DuplicateItem> duplicateItems = new HashMap<Fact, DuplicateItem>();

    private HashSet<XdmElement> elementSet = new HashSet<XdmElement>();

    /**
     * Controls already turned into facts by buildFactFromControl; processMapItem skips tuple
     * members whose control is in this set so no control yields two facts.
     */
    private HashSet<HtmlControl> controlSet = new HashSet<HtmlControl>();

    /**
     * Facts already placed as caption children of a tuple row. A second placement of the same fact
     * uses an imported deep copy so the first row keeps its child.
     */
    private HashSet<Fact> factSet = new HashSet<Fact>();

    private ValueDocument valueDocument;

    private WordDocument wordDocument;

    /**
     * Mapping items reached through collectFacts without a matching control, recorded by
     * buildRules.
     */
    private HashSet<IMapInfo> mapInfoSet;

    /**
     * When false, buildInstanceDocument skips identifier, contexts, units, template and attachment
     * facts and walks the mapping only.
     */
    private boolean buildFacts;

    /**
     * When true, buildInstanceDocument runs the closing steps: extra elements, enum normalization,
     * count facts, notes comment, tuple normalization, rule building and text style checks.
     */
    private boolean finishInstance;

    private String contextLabel;

    /**
     * Set when the usage contains Validate. It enables control id/tag attributes, cell counting,
     * history comparison and rule tags on facts.
     */
    boolean compareEnabled;

    /**
     * Taken from the process context's save-control-info flag; together with compareEnabled it
     * decides whether facts carry the source tag attribute.
     */
    private boolean logValues;

    private XbrlUsage xbrlUsage;

    private SectionCustomInfo sectionCustomInfo;

    /**
     * Primary-section names whose option fact has been written; buildSection returns early for a
     * section whose primary section is already listed.
     */
    private List<String> idList = new ArrayList<String>();

    /**
     * TupleKey per tuple mapping, parsed once by getTupleKey and reused for every tuple fact of
     * that mapping.
     */
    private Map<ITuple, TupleKey> tupleKeys = new HashMap<ITuple, TupleKey>();

    /**
     * Empty tuple facts kept only because their mapping is marked necessary; fillTuple removes the
     * stored one when a filled, unmerged tuple of the same mapping is built.
     */
    private Map<ITuple, Fact> tupleFacts = new HashMap<ITuple, Fact>();

    PrefixLocalName prefixLocalName = new PrefixLocalName();

    /**
     * Tuples waiting to be committed, in insertion order. retainPendingTuples and
     * flushPendingTuples empty it and move each key into committedTuples.
     */
    private Map<VirtualTuple, WdTable> pendingTuples = new LinkedHashMap<VirtualTuple, WdTable>();

    /**
     * Tuples already committed; a key found here is not committed again.
     */
    private HashSet<VirtualTuple> committedTuples = new HashSet<VirtualTuple>();

    /**
     * Created anew for each document in buildInstanceDocument and run by onEnd.
     */
    private TupleCountValidator tupleCountValidator;

    private Set<WdContentControl> contentControlSet = new HashSet<WdContentControl>();

    /**
     * Controls already counted for a count region. applyCountRegionToControl skips them, and
     * checkDuplicateSections looks here by tag to find count regions that were never counted.
     */
    private Set<HtmlControl> controlTypeSet = new HashSet<HtmlControl>();

    /**
     * Stores the report, the taxonomy set owning the instance and the report's template, then
     * loads template.ini from the template directory. templateConfig is therefore set before any
     * build step runs, and report must not be null.
     */
    public XbrlInstanceBuilder(HtmlReport report, XbrlInstance instance)
    {
        super(report, instance);
        _report = report;
        _dts = instance != null ? instance.getOwnerDTS() : null;
        _template = report != null ? report.getTemplate() : null;

        templateConfig = loadTemplateConfig(getTemplateDirectory());

    }

    /**
     * Returns the taxonomy set taken from the instance in the constructor, or the one set later
     * through setTaxonomySet.
     */
    @Override
    public TaxonomySet getTaxonomySet()
    {
        return this._dts;
    }

    /**
     * Reads a control's value for a concept. Picture controls give an image name. Numeric, date,
     * dateTime and boolean concepts use the plain inner text; other concepts use HTML when the
     * control is rich format, else text. Placeholder text, blank short values and dash markers
     * become "", and 8-character date values go through Date.parseTerseDate. info records
     * rich-format state and any difference found.
     */
    private String resolveControlText(HtmlControl cc, XbrlConcept concept, ContentOutControlInfo info, MapItemType map)
    {
        String text;
        // Both the mapping and the control must be pictures; a picture mapping on another control
        // kind falls through to text reading.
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
            // Typed concepts take the raw inner text (text stays null here), because formatting
            // and placeholder rules below treat them differently from free text.
            if (concept.isNumeric() || concept.isTypeOf(ConceptType.DateTimeItem)
                    || concept.isTypeOf(ConceptType.DateItem) || concept.isTypeOf(ConceptType.BooleanItem))
            {
                isDateText = true;
            }
            else
            {
                // Only string-like concepts record rich format, and only they may return HTML
                // markup.
                info.richFormat = cc.IsRichFormat();
                if (info.richFormat)
                    text = cc.ToHtml();
                else
                    text = cc.ToText(map);
            }
        }

        // Typed concepts, and string concepts whose text reading returned null, fall back to the
        // control's inner text.
        if (text == null)
            text = getHtmlControlText(cc);

        String formText = text;
        // 替换占位符
        WdPlaceholderText phText = cc.getPlaceholderText();
        // A value equal to the placeholder text means the user never typed anything, so it becomes
        // "". For typed concepts, or for text of at most 4 characters shown as a placeholder, a
        // value that trims to nothing also becomes "".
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

        // Full-width spaces (U+3000) would break number and date parsing, so typed concepts lose
        // them.
        if (isDateText) // 去除全角空格
            if (!StringUtils.isEmpty(text))
                text = text.replace("\u3000", "");

        if (concept != null && info.Mapping != null && StringUtils.isEmpty(info.Mapping.getSelectOptions()))
        { // 对比文档中的文本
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
            // For numeric and date concepts a lone "/", "—" or "-" (after trimming, and only in
            // texts shorter than 10 characters) is a "no value" marker and yields "".
            if ((text.length() != 0) && (text.length() < 10)
                    && (concept.isNumeric() || concept.isSimpleNumeric() || concept.isTypeOf(ConceptType.DateItem)
                            || concept.isTypeOf(ConceptType.DateTimeItem)))
            {
                String temp = text.trim();
                if ("/".equals(temp) || "—".equals(temp) || "-".equals(temp))
                    return "";
            }

            // An 8-character date value is given to Date.parseTerseDate; if parsing throws, the
            // text is kept unchanged.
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

    /**
     * Returns the inner text of the control; the children list is only touched, not read.
     */
    private static String getHtmlControlText(HtmlControl cc)
    {
        if (cc.getChildren() != null)
        {
            cc.getChildren().size();
        }
        return cc.getInnerText();
    }

    private static String getRangeText(WdRange rg)
    {
        return rg.ToText();
    }

    /**
     * Writes the fact for a section's option target concept, using the section's configured value.
     * Returns false when no target concept is set or the concept is unknown, otherwise true. A new
     * fact replaces an existing nil duplicate; against a valued duplicate it is removed and, only
     * when the text differs, recorded as a DuplicateSubItem of that duplicate.
     */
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

            // An empty value for any type other than a string item is written as nil, since an
            // empty numeric or date element is not a valid value.
            if (!concept.isTypeOf(ConceptType.StringItem) && (value == null || value.length() == 0))
                fact.setNil(true);

            if (this.compareEnabled || this.logValues)
                setTagAttribute(fact, section.name);

            if (concept != null)
            {
                try
                {
                    String ctxRef = fact.getAttributeValue(QNameConstants.contextRef);
                    // Only a missing or empty contextRef is filled: instant concepts get the
                    // period-end context and duration concepts the period context.
                    if (StringUtils.isEmpty(ctxRef))
                    {
                        // Instant concepts get the period-end context and duration concepts the
                        // whole-period context; any other type keeps no context unless one was
                        // already set.
                        switch (concept.getPeriodType())
                        {
                        case Instant:
                            fact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case Duration:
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
                        // decimals comes from the written text with scale zero: "12.50" gives "2",
                        // while "100" has no point and gives the configured default or "0".
                        String decimals = resolveDecimals(fact.getInnerText(), BigDecimal.ZERO, null);
                        fact.setAttribute("decimals", decimals);
                    }

                    // Unit is chosen from the concept type: monetary, shares or pure.
                    if (concept.isMonetaryItem())
                        fact.setUnitRef(this.monetaryUnitId); // 货币单位
                    else if (concept.isSharesItem())
                        fact.setUnitRef(this.sharesUnitId); // 股数单位
                    else
                        fact.setUnitRef(this.pureUnitId); // 纯数字
                }

                // Any empty value, string items included, ends up nil here.
                if (StringUtils.isEmpty(value)) // xml:nil
                    fact.setNil(true);

                // The fact is appended before findDuplicate runs so it sits in the tree either
                // way; the valued-duplicate branch detaches it again.
                this.instance.appendChild(fact);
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
                    this.instance.removeChild(fact);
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
            concepts = StringUtils.split(tuple.getCatalogConcept(), "; ；");
            conceptValue = tuple.getCatalogConceptValue();
            if (conceptValue == null)
                conceptValue = "";
            values = StringUtils.split(conceptValue, ";；");
            for (int i = 0; i < concepts.length; i++)
            {
                String subConceptValue = "";
                if (i < values.length)
                    subConceptValue = values[i];
                isAdded &= applyTupleFact(tuple, fact, mapping, concepts[i], subConceptValue);
            }
        }
        return isAdded;
    }

    /**
     * Builds one catalog fact for targetConcept as a child of the tuple fact. Context comes from
     * the first child item mapping whose concept has the same content type and period type; a
     * clone of it without periodRef and extendConcept is passed to the ContextBuilder. Returns
     * false for an empty or unknown concept.
     */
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
                        if (itemConcept != null && (itemConcept.getContentType() == concept.getContentType()
                                && itemConcept.getPeriodType() == concept.getPeriodType()))
                        {
                            // A clone is used so clearing periodRef and extendConcept does not
                            // alter the shared mapping item.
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
                    // Falls back to the standard contexts only when no contextRef attribute exists
                    // at all.
                    if (ctxRef == null)
                    {
                        switch (concept.getPeriodType())
                        {
                        case Instant:
                            tupleFact.setContextRef(this.ctxIdThisPeriodEnd);
                            break;
                        case Duration:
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

                // Duplicate detection runs after appending, so a rejected fact is detached from
                // the tuple again below.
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
                    // As in the section path, a duplicate is recorded when the values differ; in
                    // both cases the new fact is removed from the tuple.
                    if (!StringUtils.equals(oldValue, duplicate.getInnerText()))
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

    /**
     * Raises decimals to the mapping item's declared minimum. With mapping decimals "2", "0"
     * becomes "2" and "3" stays "3"; "INF" is returned unchanged. An unparsable mapping value
     * parses as Integer.MIN_VALUE and never raises anything.
     */
    private String clampDecimals(String decimals, MapItemType map)
    {
        if ("INF".equals(decimals))
            return decimals;

        int minValue = Int32.parse(map.getDecimals(), Integer.MIN_VALUE);
        int dec = Int32.parse(decimals, Integer.MIN_VALUE);
        if (dec < minValue)
            return Integer.toString(minValue);
        return decimals;
    }

    // 最小值修正精度
    private String minDecimals(String decimals, String minDecimals)
    {
        if ("INF".equals(decimals) || StringUtils.isEmpty(minDecimals))
            return decimals;

        int minValue = Int32.parse(minDecimals, Integer.MIN_VALUE);
        int dec = Int32.parse(decimals, Integer.MIN_VALUE);
        if (dec >= 0 && dec < minValue)
            decimals = minDecimals;
        return decimals;
    }

    /**
     * Pads or trims a fact's text toward the given number of fractional digits. "5" with 2 becomes
     * "5.00"; "0.123000" with 8 becomes "0.12300000"; "1.2300" with 2 becomes "1.23" because the
     * dropped "00" parses to zero. "1.234" with 2 stays as is, since the dropped "4" is not zero.
     * leftPad never shortens "0", so at least one zero is appended on the padding paths.
     */
    private static void normalizeDecimals(Fact fact, int decimals)
    {
        String s = fact.getInnerText();

        if (StringUtils.isEmpty(s) && decimals > 0)
            return;

        String s2 = s;

        int pos = s.indexOf(".");
        if (pos == -1) // 整数
        {
            s += ".";
            s += StringUtils.leftPad("0", decimals, '0');
        }
        else
        {
            int count = s.length() - 1 - pos;
            int remainingCount = decimals - count;
            if (remainingCount > 0) // 少位数
            {
                // 补0
                s += StringUtils.leftPad("0", remainingCount, '0');
            }
            else if (remainingCount < 0) // 多位数
            {
                count = -remainingCount;
                // 删末尾x位数
                int d = Int32.parse(s.substring(s.length() - count), -1);
                if (d == 0)
                    s = s.substring(0, s.length() - count);
            }
        }

        // A reference comparison: any append or substring produces a new String, which is the
        // signal that the text changed.
        if (s2 != s)
            fact.setInnerText(s);
    }

    /**
     * Runs normalizeDecimals on "0.123000" with 8 digits against the core taxonomy and prints
     * "0.12300000".
     */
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

    /**
     * Compares a fact with stored history when the item has a compare key of the form
     * "table.column" (lower-cased; any other number of dot parts returns). The first record of
     * cellLocator.query(table) supplies the column value. Text that differs raises a warning
     * unless a numeric check shows equality: for percent base scale the stored value is scaled by
     * MapItemType.Percent first, and with finite decimals both sides are rounded to them before
     * comparing.
     */
    private void reportDuplicateValue(Fact fact, MapItemType map, XbrlConcept concept)
    {
        // 获取当前项在历史库中的数据，不一致时报警
        String s = map.getCompareKeyCode();
        if (!StringUtils.isEmpty(s))
        {
            String cmpCode = s.toLowerCase();

            String[] items = StringUtils.split(cmpCode, '.');
            if (items.length != 2)
                return;
            List records = cellLocator.query(items[0]);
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
                            // A compare code ending in "_fz0" names the notes data, so the message
                            // says notes instead of history.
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

    /**
     * Applies the XML attributes collected for this item and removes them from attributeBuilder,
     * so each is written once. For each attribute name the report setting gives a prefix and that
     * prefix gives a namespace; an unbound namespace is declared on the instance as xmlns:prefix.
     * Returns true when at least one attribute was written.
     */
    private boolean applyAttributes(Fact fact, MapItemType item)
    {
        boolean isAdded = false;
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

    /**
     * Whether the text can be set as the id of the item's fact: a non-empty XML name (a letter or
     * '_' first, then letters, digits, '_', '-' or '.'). Unlike the base class's value check it
     * sends no message.
     */
    private boolean checkTextCharacters(MapItemType item, String text)
    {
        if (StringUtils.isEmpty(text) || !(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_'))
            return false;
        for (int i = 1; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '-' && ch != '.')
                return false;
        }
        return true;
    }

    /**
     * A node is skipped when only some report items are to be processed (activeNames) and its
     * local name is not one of them.
     */
    private boolean isSkippedNodeName(QName name)
    {
        return activeNames != null && name != null && !activeNames.contains(name.getLocalPart());
    }

	private static final String NoValue = "\uff08\u7a7a\uff09"; //（空）

	/**
	 * Together with the constants around it, these are placeholder texts that processMapItem
	 * treats as an unfilled control and replaces with "".
	 */
	private static final String NoValue3 = "--";

	private static final String NoValue4 = "\u5355\u51fb\u8f93\u5165"; //单击输入

	private static final String NoValue5 = "\u5355\u51fb\u6b64\u5904\u8f93\u5165\u6587\u5b57\u3002";

	/**
	 * Main path from one item control to one or more facts: checks whether the control only
	 * supplies attributes or notes, picks the parent element (row or column group tuple, virtual
	 * parent, or tuple mapping), resolves the concept, reads and normalizes the value, sets id,
	 * context, calcLevel, unit and decimals, appends the fact, links captions and child tuples,
	 * validates it, and hands every resulting fact to mergeFact. Returns false when no fact is
	 * produced.
	 */
	@SuppressWarnings("unused")
	private boolean processMapItem(MapItemType mi, DocumentMapping dp,
			HtmlControl hc, XdmElement parent) {
		// addAttribute returns true when the control's value becomes an attribute of another
		// item's fact, so no fact of its own is built.
		if (attributeBuilder.addAttribute(hc, mi))
			return false;
		// "__NOTE" items only store their text for the notes comment written at the end.
		if ("__NOTE".equals(mi.getConcept())) {
			putTagValue(mi.getName(), hc.getInnerText());
			return true;
		}
		XdmElement target = parent == null ? instance : parent;
		ContentOutControlInfo hi = new ContentOutControlInfo();
		// Tuple members or virtual-parent members whose control was already consumed by
		// buildFactFromControl are skipped so the control does not yield a second fact.
		if ((mi.getParent() instanceof MapTuple || StringUtils
				.isNotEmpty(mi.getParentConcept()))
				&& hc != null
				&& controlSet.contains(hc))
			return false;
		// A row group tuple fact found for this control becomes the parent, attached under the
		// current target if detached. The column group check runs afterwards, so with both present
		// the column tuple nests inside the row tuple.
		if (StringUtils.isNotEmpty(mi.getRowGroupTuple())) {
			Fact tuple = controlGroup.findRowGroupFact(hc, mi);
			if (tuple != null
					&& !target.getNodeName().equals(tuple.getNodeName())) {
				if (tuple.getParent() == null)
					target.appendChild(tuple);
				target = tuple;
			}
		}
		if (StringUtils.isNotEmpty(mi.getColGroupTuple())) {
			Fact tuple = controlGroup.findColGroupFact(hc, mi);
			if (tuple != null
					&& !target.getNodeName().equals(tuple.getNodeName())) {
				if (tuple.getParent() == null)
					target.appendChild(tuple);
				target = tuple;
			}
		}
		// With serial concepts the control decides the concept through serialContext, overriding
		// the mapped concept name.
		XbrlConcept serialConcept = null;
		if (mi.isSerialConcept() && hc != null && serialContext != null) {
			XbrlConcept sc = serialContext.GetConcept(hc);
			if (sc != null)
				serialConcept = sc;
		}
		String concept_name = (serialConcept == null) ? mi.getConcept()
				: serialConcept.getPrefixedName();
		// An extend concept clears the mapped concept on the shared mapping item, so this and
		// every later call resolve the concept through the extend builder.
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
			// The pseudo concept "label" is skipped without logging.
			if ("label".equals(concept_name))
				return false;
			logger2.info("concept not found: " + concept_name);
			return false;
		}
		QName cqn = concept.getQName();
		String nsv = cqn.getNamespaceURI();
		String value = "";
		// Checked after the concept lookup, so an unknown concept is logged even when no control
		// exists.
		if (hc == null)
			return false;
		hi.setMapping(mi);
		value = resolveControlText(hc, concept, hi, mi);
		String tailText = hc.getPlaceholderTextValue();
		// For combo boxes the display text is mapped back to the stored option value.
		if (hc.getControlType() == WdContentControlType.wdContentControlComboBox)
			value = hc.Value(value);
		if (NoValue.equals(value) || NoValue4.equals(value)
				|| NoValue3.equals(value) || NoValue5.equals(value)
				|| tailText != null && tailText.equals(value))
			value = "";
		GenericMutable<BigDecimal> decivalue = new GenericMutable<BigDecimal>();
		String normalValue = value;
		boolean emptyValue = false;
		boolean ownPrec = true;
		// formatValue reports through _isApp whether the value fits the concept's format; ownPrec
		// later decides whether decimals may be padded and whether the fact is listed as
		// inapplicable.
		if (concept != null && !StringUtils.isEmpty(value)) {
			normalValue = formatValue(value, concept, mi, hc, _isApp);
			ownPrec = _isApp.isApp();
		}
		// An empty value falls back to the select list's default option. Without options, the item
		// is dropped unless empty tuples are kept, the item is required, or attributes wait for
		// it.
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
		// normalizeValue returns the text to write and puts the detected scale into decivalue for
		// the decimals calculation.
		String valueString = normalizeValue(hc, normalValue, mi, instance,
				decivalue);
		// parseCurrency declares the prefix of the concept's namespace on the instance the first
		// time that namespace is seen.
		parseCurrency(nsv);
		Fact fact = null;
		// A control already holding a fact of the same concept (a caption built earlier) reuses it
		// instead of creating a second one.
		if (hc.getTargetFact() != null
				&& hc.getTargetFact().getNodeName().equals(cqn)) {
			fact = hc.getTargetFact();
		} else {
			fact = _instance.createFact(cqn);
			// errorCount is shared with buildFactFromControl, so ids run "I1", "I2", … across both
			// paths; checkTextCharacters always accepts this form.
			String factId = "I" + (++errorCount);
			if (checkTextCharacters(mi, factId))
				fact.setId(factId);
		}
		fact.setAttribute(WordDocument.gbcAddr, hc.getAddr());
		String text = valueString;
		// Prefix and suffix are added only around a non-empty value: prefix "X" and value "12"
		// give "X12".
		if (! StringUtils.isEmpty(valueString) && ! StringUtils.isEmpty(mi.getPrefix()))
			text = mi.getPrefix() + text;
		if (! StringUtils.isEmpty(valueString) && ! StringUtils.isEmpty(mi.getSuffix()))
			text += mi.getSuffix();
		text = DataFixer.FilterValue(concept, text);
		fact.setInnerText(text);
		// An empty written value becomes nil; when the control held raw text that normalization
		// dropped, "ST:" plus that text is kept as the fact's tag.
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
			// The ContextBuilder result wins; when it throws or returns nothing, instant concepts
			// fall back to the period-end context and duration concepts to the period context.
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
			// calcLevel is looked up under "concept#period" with period defaulting to "本期", for
			// example "a:Cash#本期". Items without a periodRef also try the bare concept name.
			String c = StringUtils.isEmpty(mi.getPeriodRef()) ?"本期" :mi.getPeriodRef();
			String calcLevelDimension = templateConfig.getValue("calcLevel", mi.getConcept() + "#" + c);
			// 如果材料中未找到
			if (StringUtils.isEmpty(calcLevelDimension) && StringUtils.isEmpty(mi.getPeriodRef()))
				calcLevelDimension = templateConfig.getValue("calcLevel", mi.getConcept());
			if (! StringUtils.isEmpty(calcLevelDimension))
				fact.setAttribute("calcLevel", "http://www.xbrl-vendor.example", calcLevelDimension);
			// Numeric facts get a unit and, when not empty, decimals. A PRECISION_INFO entry
			// chosen by selectFactValue (other than blank or "-1") rounds or pads the value to
			// that scale. Otherwise decimals are inferred from the text and raised by the mapping
			// minimums. Example: "12.5" infers "1"; a minimum of "2" raises it to "2" and, when
			// the format applies, normalizeDecimals writes "12.50".
			if (concept.isNumeric()) {
				bindUnit(fact, mi, concept,instance);
				if (!emptyValue) {
					String dd = "";
					List<Map> decimalsList = (List<Map>) getXdbParams()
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
				// Monetary values that are not plain decimals are split into number and unit text
				// by normalizeMonetaryValue.
				normalizeMonetaryValue(fact, text, concept);
			}
			// Only non-empty values count as filled cells of the current section while comparing.
			if (emptyValue)
				fact.setNil(true);
			else if (compareEnabled && currentSection != null
					&& cellLocator != null) {
				cellLocator.increment(currentSection, 1);
			}
			if (compareEnabled && mi.isCompareDB()) {
				reportDuplicateValue(fact, mi, concept);
			}
			// Virtual parent: the fact joins the first existing parent fact that has no child of
			// the same name and context, otherwise a new parent fact at the instance root. Two
			// facts of one concept and context therefore end up in two separate parent facts.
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
			// gmjjNaming: the item's NoteRef dummy code names a control whose text is stored as
			// the note for this concept.
			if (gmjjNaming) {
				String aux = mi.getDummyCode("NoteRef");
				if (!StringUtils.isEmpty(aux)) {
					HtmlControl noteControl = valueDocument.getContentControlFromName(aux);
					if (noteControl != null)
						putTagValue(mi.getConcept(), noteControl.getInnerText());
				}
			}
			// A reused caption fact that is already attached and placed in a row stays where it
			// is; every other fact is appended to the chosen target.
			if (fact.getParent() == null || !factSet.contains(fact))
				target.appendChild(fact);
			// An item that is its own caption gives its control the fact, but only the first time:
			// a repeat removes the new fact and returns. Items pointing to another caption also
			// mark the control and may be wrapped in row or column child tuples.
			String cab = mi.getKeyCode(KeyActionType.CaptionItemRef);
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
			// cacheRuleItem and validateItem run on the fact before it is split by currency, using
			// the written text.
			cacheRuleItem(mi);
			// 校验元素值类型等问题
			validateItem(hc, mi, fact, text);
			// Monetary values may expand into one fact per currency segment. A single unchanged
			// fact whose value did not fit the format is listed in __inapplicableFacts before
			// merging.
			if (concept.isMonetaryItem()) {
				Fact[] factArray = expandFacts(fact, fact.getInnerText(),concept, decivalue.value, mi);
				for (Fact f : factArray) {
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
	 * Wraps the fact in a new tuple of the ChildTupleRow concept under target. The caption control
	 * whose id equals this control's column reference supplies its fact as the first child of the
	 * row. The first row takes the original caption fact; later rows take imported copies, tracked
	 * through factSet.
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
	 * Finds the group-tuple container by walking up from the control to the first ancestor whose
	 * mapping has the Dummy key "GroupTuple:<concept>". The first CaptionItemRef control inside
	 * that container gives its fact as the tuple's first child, the original on first use and a
	 * copy afterwards. Only that first descendant is considered, even if it has no fact.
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
		if(tupleTag==null)
			logger2.info("groupTuple container not found:"+tupleName);
		Collection<HtmlControl> collectd=valueDocument.getContentControlsFromName(key);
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
    /**
     * Declares on the instance an xmlns prefix for the namespace, taking the prefix bound in each
     * schema of that namespace, and remembers the namespace so the work happens once.
     */
    @SuppressWarnings("unused")
    private void parseCurrency(String ns) {
        if (!declaredNamespaces.contains(ns)) {
            XmlSchema[] xs = _dts.getSchemas(ns);
            if (xs != null) {
                for (XmlSchema s : xs) {
                    String ns2 = s.getPrefixOfNamespace(ns);
                    if (!StringUtils.isEmpty(ns2))
                        _instance.setAttribute("xmlns:" + ns2, ns);
                }
            }
            declaredNamespaces.add(ns);
        }
    }

    /**
     * Returns the live duplicateItems map itself, so callers see and change the same entries
     * onStart reports.
     */
    Map<Fact, DuplicateItem> getUnitBuilder() {
        return duplicateItems;
    }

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
    
    /**
     * Builds a fact for an item inside a tuple or virtual parent and appends it to parent, which
     * must not be null. Unlike processMapItem it records the control in controlSet, always creates
     * a new fact, warns when FilterValue changed the value, stores the column type as dbType, and
     * clamps decimals only when the mapping declares them. Returns true when a fact was appended.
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
                // The same placeholder texts as the NoValue constants are treated as no value.
                if ("（空）".equals(value) || "单击输入".equals(value) || "--".equals(value) || "单击此处输入文字。".equals(value)) {
                    value = "";
                }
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
                            // Without cleanEmptyTuples an empty optional item produces nothing;
                            // competitive_val holds the value before formatting, so text that
                            // formatting emptied still yields a nil fact.
                            if (!type.isOptRequired() && StringUtils.isEmpty(competitive_val)) {
                                return false;
                            }
                        }
                    }
                    GenericMutable<BigDecimal> gm = new GenericMutable<BigDecimal>();
                    // 标准化值
                    String value2 = normalizeValue(c, value, type, parent, gm);

                    Fact fact = _instance.createFact(oldConcept.getQName());                    
                    fact.setAttribute(WordDocument.gbcAddr, c.getAddr());//设置目标节点地址
                    String xmlValue = value2;
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getPrefix())) {
                        xmlValue = type.getPrefix() + xmlValue;
                    }
                    if (!StringUtils.isEmpty(value2) && !StringUtils.isEmpty(type.getSuffix())) {
                        xmlValue += type.getSuffix();
                    }
                    String xbrlValue = DataFixer.FilterValue(oldConcept, xmlValue);
                    fact.setInnerText(xbrlValue == null ? "" : xbrlValue);
                    if ((compareEnabled || logValues || cleanEmptyTuples) && c != null) {
                        applyControlAttributes(fact, c);
                    }
                    
                    // On a format error the user sees the original and adjusted text; when the
                    // filter kept the value, the column type is stored on the fact instead.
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
                    String id = "I" + (++errorCount);
                    if (checkTextCharacters(type, id)) {
                        fact.setId(id);
                    }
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
                            List<Map> list = (List<Map>) getXdbParams().get("PRECISION_INFO");
                            if(list != null && list.size() > 0){
                            	decimals = selectFactValue(type, list);
                            }
                            // A precision entry forces rounding or padding through
                            // normalizeDecimals2; otherwise decimals are inferred from the text,
                            // and a declared mapping minimum raises them through clampDecimals.
                            if (StringUtils.isNotBlank(decimals) && !"-1".equals(decimals)) {
                            	normalizeDecimals2(fact, Int32.parse(decimals, -1));
                            } else {
                            	decimals = resolveDecimals(fact.getInnerText(), gm.value, type);
                            	if (!StringUtils.isEmpty(type.getDecimals())) {
                            		decimals = clampDecimals(decimals, type);
                            		xbrlValue = appendTailZero(xbrlValue, decimals);
                            	}
                            }
                            fact.setAttribute("decimals", decimals);
                            // normalize currency value
                            normalizeMonetaryValue(fact, xbrlValue, oldConcept);
                        }
                        // Empty values are written as nil and, like processMapItem, keep the
                        // pre-format text under an "ST:" tag.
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
                    // Caption handling matches processMapItem except that a repeated caption is
                    // not removed here.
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
                    if (ctx.IsDiff) {
                        ctx.TargetFact = fact;
                        reportDiff(ctx);
                    }

                    // The control's target fact is set last so it always points at the fact built
                    // by this call.
                    if (c != null)
                        c.setTargetFact(fact);
                    // Monetary values go through currency expansion; each resulting fact is
                    // merged, and a single fact whose format did not fit is listed as
                    // inapplicable.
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
     * Places the fact into a column child tuple grouped by caption. The caption cell is the
     * CaptionItemRef control with this control's column reference as id; if it or its fact cannot
     * be found, even after processMapItem builds the caption, the fact gets its own tuple. Rows
     * whose caption child carries the same namespaced id are shared unless the Dummy key
     * "NoShareChildTuple" is set.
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
            Fact f2 = _instance.createFact(childTupleCol.getQName());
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
            Fact f2 = _instance.createFact(childTupleCol.getQName());
            parent.appendChild(f2);
            f2.appendChild(fact);
            return;
        }
        if (cell.getTargetFact() == null) {
            // 表头未映射，需要创建表头映射
            MapItemType capMap = mapping.getItem(tablePrefix);
            if (capMap != null)
                processMapItem(capMap, mapping, cell, null);
            if (cell.getTargetFact() == null) {
                Fact f2 = _instance.createFact(childTupleCol.getQName());
                parent.appendChild(f2);
                f2.appendChild(fact);
                return;
            }
        }

        Fact caption = cell.getTargetFact();

        String group = caption.getAttributeValue("id", "http://www.vendor.example");
        // Searches only direct children of parent for a row of the column tuple concept whose
        // caption child carries the same group id.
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

        if (row == null) {
            row = _instance.createFact(childTupleCol.getQName());
            parent.appendChild(row);
            // A new row gets the caption as first child. With the NEW_4_COLUMN or NEW_4_COL_GROUP
            // dummy codes the caption is put into factSet first, so even the first row receives a
            // copy and the original stays in place.
            MapItemType capMap = mapping.getItem(tablePrefix);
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
	 * Builds a fact for a "VIRTUAL…" item that has no control, taking the value from the mapping.
	 * Commas are stripped only for simple numeric concepts. An empty value produces a nil fact
	 * only when the item has a simple rule with minOccurs above zero; otherwise nothing is built.
	 * Returns true when a fact was appended.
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
                    	if (!type.hasSimpleRules() || type.getSimpleRule().getMinOccurs() == 0)
                            return result;
                    }
                    GenericMutable<BigDecimal> gm = new GenericMutable<BigDecimal>();
                    String value2 = normalizeValue(null, value, type, _instance, gm);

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
                    // The tag attribute is written only for items carrying a simple rule, since
                    // only rule checks need to trace the fact back.
                    if ((compareEnabled || logValues)) {
                    	if (type.getSimpleRule() != null)
                    		setTagAttribute(fact, type.name);
                	}
                    
                    result = true;
                }
            }
            else {
            	logDebug("buildTupleItemVirtual, concept not found: " + conceptName);
            }
        }

        return result;
    }

    /**
     * For monetary concepts, returns true when the value is already a plain decimal or empty.
     * Otherwise it splits leading digits, signs and points from a trailing unit text: "1200USD"
     * gives number "1200" and unit "USD".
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
	 * Builds facts for one mapping item on demand: with a control of that id it runs
	 * processMapItem at the instance root, otherwise it records the item through buildRules. It
	 * returns whatever facts of elemQName are indexed afterwards, possibly null.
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
				processMapItem(itemtype, itemtype.getOwnerDocument(), control, null);
			} else {
				buildRules(itemtype);
			}
		}
        
        return factsByName.get(elemQName);
	}
    /**
     * Records a mapping item that had no control; each item is stored once.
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

	/**
	 * Infers the XBRL decimals attribute from a value's text and its scale. Empty text gives
	 * "INF". Scale 0 or 1 counts digits after the point, or uses the default d when there is none.
	 * Other scales count digits after the point or, without one, derive a negative value from
	 * trailing zeros. d is the configured default or "0", and with gmjjNaming the item's decimals,
	 * "4" for percents or "2" for monetary and shares items.
	 */
	private String resolveDecimals(String str, BigDecimal scale,
			MapItemType mapItem) {
		// 理论值
		String d = "0";

		// currentName is loaded from configuration only once and then cached, with "" meaning not
		// configured. d takes the configured default on every call, or "0" when none is
		// configured.
		if (this.currentName == null) {
			String customDefaultDecimals = this.templateConfig.getValue(
					"xbrl", "custom_default_decimals");
			this.currentName = StringUtils.isNotEmpty(customDefaultDecimals) ? customDefaultDecimals
					: "";
		}
		d = StringUtils.isEmpty(this.currentName) ? "0" : this.currentName;

		if (gmjjNaming && mapItem != null) {
			String q = mapItem.getDecimals();
			if (!StringUtils.isEmpty(q)) {
				d = q;
			} else if (mapItem.getXbrlConcept() != null) {
				if (mapItem.isPercentItem())
					d = "4";

				XbrlConcept concept = mapItem.getXbrlConcept();
				if (concept != null
						&& (concept.isMonetaryItem() || concept.isSharesItem()))
					d = StringUtils.isEmpty(this.currentName) ? "2"
							: this.currentName;

			} else if (mapItem.isPercentItem()) {
				d = "4";
			} else {
				int n = mapItem.getFormatStyle().getDecimals();
				if (n != Integer.MAX_VALUE) {
					d = Integer.toString(n);
				}
			}
		}

		// Scale 1 means the value was not rescaled, so it is handled like scale 0.
		if (StringUtils.isEmpty(str) == false
				&& scale.compareTo(BigDecimal.ZERO) != 0) {
			int i = str.indexOf('.');
			if (scale.compareTo(BigDecimal.ONE) == 0) {
				return i != -1 ? Integer.toString(str.length() - i - 1) :
					// 当前没有decimals
					(!this.gmjjNaming && "0".equals(d)) ? "0" : d;
			} else {
				// Q=-Math.Log10(scale)
				int k = -(int) Math.log10(scale.doubleValue());

				if (k < 0) {
					if (i != -1)
						return Integer.toString(str.length() - i - 1);

					// Without a point, trailing zeros set the precision, bounded below by k.
					// "1200000" with scale 10000 has 5 trailing zeros, so max(-5, -4) gives "-4".
					// A text made only of zeros returns "INF".
					for (int x = str.length() - 1; x > -1; x--) {
						if (str.charAt(x) != '0')
							return Integer.toString(Math.max(
									-(str.length() - x - 1), k));
					}
					return "INF";
				} else {
					// Both branches compute the same expression; with no point (i = -1) it yields
					// the whole length, so "123" gives "3".
					return i == -1 ? Integer.toString(str.length() - i - 1)
							: Integer.toString(str.length() - i - 1);
				}
			}

		} else if (StringUtils.isEmpty(str) == false
				&& scale.compareTo(BigDecimal.ZERO) == 0) {
			// Scale 0 reads the digits after the point: "12.50" gives "2"; no point gives the
			// default d.
			int i = str.indexOf('.');
			if (i != -1)
				return Integer.toString(str.length() - i - 1);
			// 当前没有decimals
			return (!this.gmjjNaming && "0".equals(d)) ? "0" : d;
		} else {
			return "INF";
		}
	}

	/**
	 * Entry point for one page. It stores the page, flags and context, reads degrade mode, checks
	 * the report identity when facts are built, and runs buildInstanceDocument. Any exception is
	 * logged and makes the result false; the Word document is closed in every case.
	 */
	boolean buildInstance(HtmlPage htmlPage, HtmlProcessContext context,
			boolean boolBuilderFact, boolean isFinished) {
		this.htmlPage = htmlPage;
		
		buildFacts = boolBuilderFact;
		finishInstance = isFinished;
		htmlContext = context;
		setServerContext(context != null ? context.getServerContext() : null);
		
		boolean flag = true;
		if(context != null && context.getValidateRequest() != null)
			degradeMode = context.getValidateRequest().isDowngradeVerify();

		if (buildFacts) {
			checkReportIdentity(context);
		}

		XbrlUsage usage = null;
		try {
			if (context != null) {
				usage = context.getXbrlUsage();
				this.logValues = context.isSaveControlInfo();
			}
			buildInstanceDocument(htmlPage, usage);
		} catch (Exception e) {
			flag = false;
			logger2.error(e.getMessage());
			logger2.error(e);
			e.printStackTrace();
		} finally {
			if (this.wordDocument != null) {
				this.wordDocument.close();
			}
		}
		return flag;
	}

	/**
	 * Turns each collected duplicate into an error message, skipping expected cases. Captions
	 * repeated in different tuples are dropped, as are text values equal after plain-text
	 * conversion and numeric values that are all zero or empty. The message names the cell or,
	 * without a mapping, the concept label and period, lists the distinct values, and then the
	 * entry is cleared.
	 */
	@Override
	void onStart() {
		for (DuplicateItem entry : this.duplicateItems.values()) {
			
			DuplicateItem item = entry;
			MapItemType mapItem = item.getMapInfo() instanceof MapItemType ? (MapItemType) item
					.getMapInfo() : null;
			if (mapItem != null
					&& StringUtils.equals(mapItem.getName(),
							mapItem.getKeyCode(KeyActionType.CaptionItemRef))) {
				Set<XdmNode> parents = new HashSet<XdmNode>();
				// For caption items, sub-items whose fact was detached are removed. When the
				// remaining facts all sit under different parents (set size equals item count),
				// each tuple has its own caption and nothing is reported.
				for (int i = item.getSubItems().size() - 1; i > -1; i--) {
					DuplicateSubItem subItem = (DuplicateSubItem) item.getSubItems().get(i);
					if (subItem.getTargetFact() == null)
						continue;

					if (subItem.getTargetFact().getParent() == null) {
						item.getSubItems().remove(i);
					} else {
						parents.add(subItem.getTargetFact().getParent());
					}
				}
				if (parents.size() == item.getSubItems().size())
					continue;
			}

			Set<String> distictValues = item.getDistictValues();
			MapItemType itemObj = item.getMapInfo() instanceof MapItemType ? (MapItemType) item
					.getMapInfo() : null;

			// 文字性质且页面为大段文本
			if (itemObj != null && item.getXbrlConcept() != null
					&& item.getXbrlConcept().isStringItem()) {
				// Large text blocks may differ only in markup or spacing, so values are compared
				// as trimmed plain text; a single remaining value means no real conflict.
				Set<String> newSet = new HashSet<String>();
				for (String v1 : distictValues) {
					HtmlJsoupConverter vt = new HtmlJsoupConverter(
							this.wordDocument);
					v1 = vt.tryPlainText(v1);
					v1 = CLRString.trimAll(v1);
					
					newSet.add(v1);
					if (newSet.size() > 1)
						break;
				}
				if (newSet.size() == 1)
					continue;
			}

			if (itemObj != null && item.getXbrlConcept() != null
					&& item.getXbrlConcept().isSimpleNumeric()) {
				// An unparsable value counts as non-zero, so only lists made entirely of zeros or
				// empty values are skipped; "0" and "0.00" are not reported.
				boolean nonZero = false;
				for (String v : distictValues) {
					if (StringUtils.isEmpty(v))
						continue;
					BigDecimal value = Decimal.parse(StringUtils.replace(v, ",",
							""));
					if (value == null || BigDecimal.ZERO.compareTo(value) != 0) {
						nonZero = true;
						break;
					}
				}
				if (nonZero == false)// 都是0
					continue;
			}

			String cellName = null;
			if (item.getMapInfo() != null) {
				cellName = item.getMapInfo().toString();
			}

			if (StringUtils.isEmpty(cellName)) {
				XbrlConcept xbrlConcept = item.getFirstFact().getConcept();
				cellName = getLabel(this.getTaxonomySet(), xbrlConcept);
				Context context = item.getFirstFact().getContext();
				if (context != null) {
					Pair periodPair = context.getPeriodDuration();
					cellName = new StringBuilder(String.valueOf(cellName)).append("@")
							.append((String) periodPair.getValue()).toString();
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append("“").append(cellName).append("”出现前后不一致的")
					.append(item.getDistinctValueCount()).append("个取值，");
			int i = 0;
			for (String v : distictValues) {
				// Values are joined with "、" and the last one is followed by "，": values "1" and
				// "2" give "1、2，".
				sb.append(v).append(++i == distictValues.size() ? "，" : "、");
			}

			sb.append("请注意修改");
			String msg = sb.toString();
			XbrlMessage message = new XbrlMessage("DUPLICATE", msg,
					MsgLevel.Error, null);
			message.setTag(item);
			this.sendMessage(message);
			// 清空实例
			item.PostClear();
		}
	}

	/**
	 * Reports a difference between the table cell text and the control text, at the level stored
	 * in info, only when IsDiff was set.
	 */
	void reportDiff(ContentOutControlInfo info) {
		if (info.IsDiff == true) {
			String text = this.getLabel(info.TargetFact);
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(text).append("” ").append("单元格内:").append(info.newValue)
					.append("，").append("控件内:").append(info.oldValue);

			String msg = sb.toString();
			XbrlMessage message = new XbrlMessage("OUT_CC", msg,
					info.level, null);
			message.setTargetFact(info.TargetFact);
			sendMessage(message);
		}
	}
	
	/**
	 * Sends an error naming a section that may not be customized or hidden; customize selects
	 * which of the two texts is used.
	 */
	private void reportForbiddenSection(MapSection section, boolean customize){
		if(section == null)
			return;
		
		XbrlMessage message = new XbrlMessage(
				"COMMON",
				new StringBuilder(String.valueOf(customize ? "禁止定制模块：" : "禁止隐藏模块："))
						.append(section.getTitle()).toString(),
				MsgLevel.Error,
				null);
		message.setTag(section.getName());
		sendMessage(message);
	}

	/**
	 * True for null, empty and texts made only of '0', '.' and ','. "0,000.00" gives true, "0.01"
	 * gives false.
	 */
	private boolean isZeroValue(String zeroValue) {
		if (zeroValue != null) {
			int len = zeroValue.length();
			for (int i = 0; i < len; ++i) {
				char c = zeroValue.charAt(i);
				if (c != '0' && c != '.' && c != ',')
					return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Turns on cleanEmptyTuples for regular templates. Its result decides in buildInstanceDocument
	 * whether only a nil placeholder tuple is written and the mapping walk is skipped.
	 */
	private boolean updateErrorAssertions() {
		if (mapping.isRegularTemplate(true)) {
			this.cleanEmptyTuples = true;

		}

		return false;
	}

	/**
	 * Stores the page's scenario key in the XDB parameters under the configured occurrence key
	 * name, or a fixed default name. Nothing happens without a scenario name, page scenarios or
	 * template configuration.
	 */
	private void putScenarioKey(HtmlPage htmlPage) {
		if(htmlPage == null || StringUtils.isEmpty(htmlPage.getScenarioName())) {
			return;
		}
		if(this.htmlContext.getXdbParams().getPageScenario(true) == null || this.templateConfig == null) {
			return;
		}
		String socialNo = this.templateConfig.getValue("common", "chapter.context.occ.value");
		if(StringUtils.isEmpty(socialNo)) {
			socialNo = "SheBaoZuHeDaiMa";
		}
		this.htmlContext.getXdbParams().put(socialNo, htmlPage.getScenarioKey());
	}
	/**
	 * Builds the instance for one page in a fixed order: page state, usage flags, default
	 * currency, mapping checks and parsing, namespace declarations, and then, when building facts,
	 * identifier, contexts, units, template and attachment facts, scenario comment and listeners.
	 * After that come required controls, the mapping walk (all top-level items or the named
	 * sections) and, when finishing, the closing steps.
	 */
	void buildInstanceDocument(HtmlPage htmlPage, XbrlUsage usage)
			throws Exception {
		if(this.validateResult == null)
			this.validateResult = htmlPage.validateResult;
		compareEnabled = usage.contains(XbrlUsage.Validate);
		
		// The default currency QName uses the ISO 4217 namespace with the configured currency
		// code.
		qnameDefaultCurrency = system.qizx.xdm.IQName.getQName(
				this.monenyCode, "http://www.xbrl.org/2003/iso4217");

		this.cellGroups.put("", this.defaultGroup);
		xbrlUsage = usage;
		this.applyConceptAttributes = xbrlUsage
				.contains(XbrlUsage.Validate);
		if (htmlPage.getDocument() == null)
			return;
		if (htmlPage.getDocument() == null) {
			logger2.error("当前工作文档没有找到：" + htmlPage.getFileName());
			return;
		}
		
		this.sourceId = htmlPage.getFileName();
		this.valueDocument = htmlPage.getDocument();
		this.valueDocument.updateOrders();

		DocumentMapping mapping = htmlPage.getMapping();
		this._template = htmlPage.getTemplate();

		if (mapping == null) {
			XbrlMessage message = new XbrlMessage();
			message.setMessage("Word报告中没有找到映射信息！");
			this.sendMessage(message);
			return;
		}

		// Saving nils in the mapping switches on empty-tuple handling for the whole page.
		this.cleanEmptyTuples = mapping.isSaveNils();

		this.mapping = mapping;
		this.mapping.setTemplate(this._template);
		this.mapping.setTaxonomySet(htmlPage.getTaxonomySet());
		if (mapping != null && mapping.getVersion() != null
				&& htmlPage.getNormalVersion() != null
				&& mapping.getVersion().compareTo(htmlPage.getNormalVersion()) < 0) {
			warnNotUpgraded();
		}

		// An optimized but incomplete mapping is reported as fatal, but building continues.
		if (mapping.isOptimized() && !mapping.isCompleted()) {
			XbrlMessage msg = new XbrlMessage("COMMON",
					"映射信息未补齐，数据抽取验证不完整！", MsgLevel.Fatal, null);

			sendMessage(msg);
		}

		// parse must run before the decimals flags below are read.
		mapping.parse();

		checkFlag = mapping.containsDecimals();

		hasShowDecimals = mapping.containsShowDecimals();
		
		hasItemDecimals = mapping.containsItemDecimals();
		
		//tuple validate;
		this.tupleCountValidator = new TupleCountValidator(this);

		if(this.compareEnabled) {
			this.instance.setAttribute("xmlns:gbc", "http://www.vendor.example");
		}
		
		// Namespace declarations of the mapping become xmlns:prefix attributes on the instance;
		// empty declarations are skipped.
		for (Object objDeclare : mapping.getNamespaceDeclares()) {
			NamespaceDeclare declare = (NamespaceDeclare) objDeclare;
			if (declare.IsEmpty())
				continue;
			if (StringUtils.isEmpty(declare.Prefix))
				this.instance.setAttribute(declare.Prefix,
						declare.NamespaceURI);
			else {
				String key = new StringBuilder("xmlns:").append(declare.Prefix).toString();
				this.instance.setAttribute(key, declare.NamespaceURI);
			}
		}

		if (this._report.getReportSetting() != null) {
			this._report.getReportSetting().setXbrlInstance(this.instance);
		}
		putScenarioKey(htmlPage);//put scenario key
		if(this.buildFacts) {
			applyStockCodeIdentifier();
			// Contexts and units must exist before any fact is built, because fact building only
			// refers to their ids.
			initContexts(mapping);
			initStandardUnits();

			buildTemplateItems();

			buildReportFileItems();

			
			if(this.htmlContext.getXdbParams() != null) {
				List<PageScenario> pageScenarios = htmlContext.getXdbParams().getPageScenario(true);
				if(pageScenarios != null && this.templateConfig != null) {
					String socialNo = this.templateConfig.getValue("common", "chapter.context.occ.value");
					if(StringUtils.isEmpty(socialNo)) {
						socialNo = "SheBaoZuHeDaiMa";
					}
					// Page scenarios go into a document comment "XBRL2WORD:SCENARIO <json>", one
					// entry per scenario, carrying the occurrence parameter under the configured
					// key name.
					String scenarioKey = "XBRL2WORD:SCENARIO";
					List<ScenarioItem> items = new ArrayList<ScenarioItem>(pageScenarios.size());
					for(PageScenario scenario: pageScenarios) {
						ScenarioItem item = new ScenarioItem();
						item.setScenarioKey(scenario.getScenarioName());
						item.setScenarioValue(scenario.getScenarioValue());
						item.addParameter(socialNo, scenario.getScenarioKey());
						items.add(item);
					}
					StringBuilder text = new StringBuilder(scenarioKey).append(" ").append(JSonHelper.fromObject(items));
					XdmComment comment = this._instance.getOwnerDocument().createComment(text.toString());
					this._instance.getOwnerDocument().appendChild(comment);
				}
			}
			if(this._report.getReportSetting() != null && this._report.getReportSetting().getWordProcessListener() != null) {
				for(Object objListener : this._report.getReportSetting().getWordProcessListener()) {
					WordProcessListener p = (WordProcessListener) objListener;
					p.beforeBuildInstance(this.wordDocument, this, this.instance);
				}
				//更新factsByName
				this.factsByName = this.instance.getAllFacts(true);
			}
		}
	
		this.sectionCustomInfo = new SectionCustomInfo(this.mapping);
		// Required controls are added to the value document before walking it, so required
		// sections and items missing from the page still produce (nil) facts.
		buildRequiredControls(htmlPage, this.valueDocument);

		String validateSectionName = this.validateResult != null ? this.validateResult.getValidateSectionName() :null;
		if (updateErrorAssertions()) {
			if (this.flagE == null)
				this.flagE = true;
			if(mapping.getMapItems().size() == 1 && mapping.getMapItems().get(0) instanceof MapTuple) {
				//保存一条nil记录。
				MapTuple tuple = (MapTuple)mapping.getMapItems().get(0);
				XbrlConcept tupleConcept = this._dts.getConcept(tuple.getConcept());
				if(tupleConcept != null) {
					Fact emptyTuple = this._instance.createFact(tupleConcept.getQName());
					emptyTuple.setNil(true);
					this._instance.appendChild(emptyTuple);
				}
			}
			return;
		}else{
			this.flagE = false;//重置标志.
		}
		// A validate section name restricts the walk to the ';'-separated mapping entries;
		// otherwise every top-level item is built, filtered by the page mapping when one is set.
		if(StringUtils.isEmpty(validateSectionName) == false){
			
			String[] names = StringUtils.split(validateSectionName, ';');
			for(String name : names){
				IMapInfo mapInfo = mapping.getMapping(name);
				if (mapInfo != null) {
					buildMapping(mapInfo, mapping, this.instance);
				}
			}
		}else{
	
			List mapItems = mapping.getMapItems();
			int len = mapItems.size();
	
			for (int x = 0; x < len; x++) {
				IMapInfo mapInfo = (IMapInfo) mapItems.get(x);
				if (mapInfo != null) {
					if (htmlPage.getPageMapping() != null
							&& htmlPage.getPageMapping().contains(
									mapInfo.getName()) == false) {
						continue;
					}
					buildMapping(mapInfo, mapping, this.instance);
				}
			}
		}

		if(this.finishInstance){
			addExtraXbrlElements(mapping);//添加额外需要的值；
			applyEnumNormalization();
			checkDuplicateSections();
			
			//添加注释信息
			if(this.notes != null) {
			
				// Notes are stored as a comment "NOTES=" followed by the Base64 of their UTF-8
				// JSON.
				String infos = JSonHelper.fromObject(this.notes);
				String key = new StringBuilder("NOTES=").append(Base64.encode(infos.getBytes(CLRString.UTF8))).toString();
				XdmComment comment = this._instance.getOwnerDocument().createComment(key);
				this._instance.getOwnerDocument().appendChild(comment);
			}
			// Only top-level tuples are normalized here.
			for(XdmNode node = this._instance.getFirstChild(); node != null; node = node.getNextSibling()){
				if(node instanceof Fact){
					Fact fact = (Fact)node;
					if(fact != null && fact.isTuple()) {
						XbrlHelper.normalizeTuple(fact);
					}
				}				
			}
			
			if(this.compareEnabled && this.validateEnabled){
				this.mapping.setTaxonomySet(this._dts);
				if(StringUtils.isEmpty(validateSectionName) == false) {
					String[] names = StringUtils.split(validateSectionName, ';');
					for(String name : names){
						IMapInfo mapInfo = mapping.getMapping(name);
						if (mapInfo != null) {
							buildMappingRules(mapInfo);
						}
					}
				}else {
					buildMappingRules((IMapInfo) this.mapping);
				}
			}
			checkTextStyle();
		}
	}
	
	/**
	 * Adds header facts supplied by the process context. An entry is skipped when its text is
	 * blank, its concept is unknown, or a non-empty fact of the concept already uses the same
	 * context id. The fund class, when given, becomes an axis member of the context. Counts of
	 * each outcome are logged at info level.
	 */
	private void addExtraXbrlElements(DocumentMapping mapping) {
		HtmlProcessContext ctx = this.getHtmlProcessContext();
		if(ctx == null || ctx.getExtraXbrlElements().isEmpty()) {
			return;
		}
		
		int total = ctx.getExtraXbrlElements().size();
		int exist = 0, add = 0, notFound = 0, empty = 0;
		
		// A local name index; new facts are added to it so a later entry for the same concept and
		// context is seen as existing.
		Map<QName, List<Fact>> facts = this._instance.getAllFacts(false);
		ContextBuilder cb = this.getContextBuilder(mapping);
		
		for(AddExtraXbrlElement info : ctx.getExtraXbrlElements()){
			if(StringUtils.isBlank(info.getText())) {
				++empty;
				continue;
			}
			
			XbrlConcept concept = this._dts.getConcept(info.getConceptName());
			if(concept == null) {
				++notFound;
				continue;
			}
			
			try {
				MapItemType item = new MapItem(mapping);
				if(StringUtils.isNotBlank(info.getFundClass())) {
					AxisValue axisValue = new AxisValue();
					axisValue.occRef = info.getFundClass();
					item.addAxisValue(axisValue);
				}
				
				// context
				String contextRef = cb.build(concept, item);
				List<Fact> list = facts.get(concept.getQName());
				if(list != null && list.size() > 0) {
					boolean found = false;
					for(Fact value: list) {
						if(StringUtils.isEmpty(value.getInnerText())) {
							continue;
						}
						String ctxRef = value.getAttributeValue(QNameConstants.contextRef);
						if(ctxRef.equals(contextRef)) {
							++exist;
							found = true;
							break;
						}
						
					}
					if(found) continue;//exists
				}
				
				//添加一个元素
				Fact fact = this._instance.createFact(concept.getQName());
				fact.setInnerText(info.getText());
				this._instance.appendChild(fact);
				//设置
				if(!StringUtils.isEmpty(contextRef)) {
					fact.setAttribute("contextRef", contextRef);
				}
				if(list == null) {
					list = new ArrayList<Fact>();
					facts.put(concept.getQName(), list);
				}
				list.add(fact);
				++add;
			} catch(Exception e) {
				logger2.error("添加额外元素发生异常！！！！");
				e.printStackTrace();
			}
		}
		
		if(logger2.isInfoEnabled()) {
			logger2.info(new StringBuilder("追加公告头元素:总计(").append(total)
					.append("),已存在(").append(exist)
					.append("),追加(").append(add)
					.append("),未知(").append(notFound)
					.append("),空值(").append(empty)
					.append(")").toString());
		}
	}
	private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

	/**
	 * For every count-region mapping whose tag never appeared among counted controls,
	 * initRegionFact writes a count fact of "0" or "false", so the count is present even when the
	 * region is absent from the page.
	 */
	private void checkDuplicateSections() {
		if (mapping == null) {
			return;
		}
		for (IMapInfo mapInfo : (Collection<IMapInfo>) mapping.getAllMapping().values()) {
			if ((mapInfo instanceof IItemRegion)) {
				IItemRegion regionInfo = (IItemRegion) mapInfo;

				if (!StringUtils.isEmpty(regionInfo.getCountConcept())) {
					boolean hasTag = false;
					String name = mapInfo.getName();
					for (HtmlControl control : controlTypeSet) {
						if (StringUtils.equals(control.getTag(), name)) {
							hasTag = true;
							break;
						}
					}
					if (!hasTag) {
						initRegionFact(regionInfo);
					}
				}
			}
		}
	}

	/**
	 * Writes template facts: the configured API version under api_version_concept (or a default
	 * concept name) when the concept exists, then one fact per user-defined item of the template.
	 * Errors in the version step are logged; the user-defined loop stops at the first exception.
	 */
	private void buildTemplateItems() {
		try {
			// The template configuration is loaded once and cached in templateConfig for later calls.
			if (templateConfig == null) {
				templateConfig = loadTemplateConfig(getTemplateDirectory());
			}
			TemplateConfig config = templateConfig;
			if (config != null) {
				String apiVersion = CLRString.trimAll(config.getValue("common", "api_version"));
				if (!StringUtils.isEmpty(apiVersion)) {
					String versionQname = CLRString.trimAll(config.getValue("common", "api_version_concept"));
					String value = versionQname;
					if (StringUtils.isEmpty(value)) {
						value = "amac:templateVersion";
					}
					XbrlConcept concept = _dts.getConcept(value);
					if (concept != null) {
						buildCustomFact(value, apiVersion, mapping);
					} else {
						logger.error("[common] api_version_concept=" + value + ", concept not found.");
					}
				}
			}
		} catch (Throwable e) {
			logger.error("build templateVersion item:", e);
		}

		XmtUserDefinedItems udis = _template.getAppInfo().getUserDefinedItems();
		if ((udis == null) || (udis.getItems() == null) || (udis.getItems().size() == 0)) {
			return;
		}
		try {
			for (XmtUserDefinedItem udi : (List<XmtUserDefinedItem>) udis.getItems()) {
				buildCustomFact(udi.XPath, udi.Value, mapping);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Creates a fact for each attached file whose code is listed in the "attachment-concepts"
	 * section, holding the file name, and checks the file with validateFileSize using the third
	 * field as message prefix. Entries with fewer than three fields or an unlisted code are
	 * skipped.
	 */
	private void buildReportFileItems() {
		if ((this.templateConfig == null) || (getHtmlProcessContext() == null) || (getHtmlProcessContext().getFormulaParams() == null)) {
			return;
		}
		ItemSequence files = getHtmlProcessContext().getFormulaParams().get(QNameTypedFiles);
		if (files == null) {
			return;
		}
		try {
			files.moveTo(0L);
			while (files.moveToNextItem()) {
				// each entry is "code|fileName|fileSize"
				String[] items = StringUtils.split(files.getString(), '|');

				if (items.length >= 3) {
					String code = items[0];
					String fileName = items[1];
					String fileSize = items[2];
					String qname = this.templateConfig.getValue("attachment-concepts", code);
					if (!StringUtils.isEmpty(qname)) {
						Fact item = buildCustomFact(qname, fileName, this.mapping);
						if (item != null) {
							validateFileSize(item, false, fileSize);
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			logger.error("build report file items", ex);
		} catch (EvaluationException ex) {
			logger.error("build report file items", ex);
		} finally {
			// The shared sequence is rewound in every case so later readers start at its first
			// item.
			try {
				files.moveTo(0L);
			} catch (EvaluationException ignored) {
			}
		}
	}

	/**
	 * Uses the text of the control tagged for the value "STOCK_CODE" as the entity identifier,
	 * also written to the template contexts. The control must exist and be non-blank, and the
	 * current identifier must be empty or "999999".
	 */
	private void applyStockCodeIdentifier() {
		if ((_template == null) || (this.valueDocument == null)) {
			return;
		}
		if (_template.getAppInfo() == null) {
			return;
		}
		if (!_template.getAppInfo().isEmptyBidi()) {
			List<XmtBidirectional> bidi = _template.getAppInfo().getBidirectionalItems().getItems();
			if (bidi == null) {
				return;
			}
			for (XmtBidirectional item : bidi) {
				if ((!StringUtils.isEmpty(item.Tag)) && ("STOCK_CODE".equals(item.Value))) {
					HtmlControl sc = this.valueDocument.getContentControlFromName(item.Tag);
					if (sc == null) {
						continue;
					}
					String code = sc.getInnerText();
					if (code != null)
						code = code.trim();
					if ((!StringUtils.isEmpty(code)) && ((StringUtils.isEmpty(getDefaultIdentifier())) || ("999999".equals(getDefaultIdentifier())))) {
						setDefaultIdentifier(code);
						_template.getInstance().getContexts().company = code;
					}
				}
			}
		}
	}

	/**
	 * Builds one mapping entry. Trailing empty tuple controls are removed first, then every
	 * control with the entry's name gets its region facts and is dispatched by map type. With no
	 * controls, regions and sections descend into children when any of them has controls; a
	 * required entry without controls gets a temporary "__TMP<n>" control so its required facts
	 * are still built.
	 */
	private void buildMapping(IMapInfo mapInfo, DocumentMapping mapping, XdmElement parent) {
		String mapName = mapInfo.getName();
		List<HtmlControl> arr = this.valueDocument.getContentControlsFromName(mapName);

		removeEmptyTupleControlsFor(arr, mapInfo);
		if ((arr != null) && (arr.size() > 0)) {
			for (HtmlControl control : arr) {
				mapRegionFacts(mapInfo, mapping, control, parent);

				if (control == null) {
					continue;
				}
				switch (mapInfo.getMapType()) {
				case CheckBox:
				case Item:
				case TimeStampMark:
					if ((mapInfo instanceof MapItemType)) {
						processMapItem((MapItemType) mapInfo, mapping, control, parent);
					}
					break;
				case Section:
					mapSection(control, (MapSection) mapInfo, mapping, parent);
					break;
				case Tuple:
					if ((mapInfo instanceof MapTuple))
						buildTuple(control, (MapTuple) mapInfo, mapping, parent);
					break;
				case Region:
					buildRegion(control, (MapRegion) mapInfo, mapping, parent);
					break;
				case AxisTuple:
					if ((mapInfo instanceof MapAxisTuple))
						buildAxisTuple(control, (MapAxisTuple) mapInfo, mapping, parent);
					break;
				}
			}
			flushPendingTuples(mapping);
			// validateTuple runs after all controls of the entry are built, so it sees every
			// instance of a repeating tuple.
			validateTuple(mapInfo);
		} else {
			if ((mapInfo == null) || (!((mapInfo instanceof MapRegion)) && (!(mapInfo instanceof MapSection))))
				return;
			boolean hasWB = false;
			if (mapInfo.getChildren() != null)
				for (IMapInfo child : mapInfo.getChildren()) {
					hasWB = (hasWB) || (hasControls(child));
					if (hasWB) {
						break;
					}
				}
			if (hasWB) {
				for (IMapInfo child : mapInfo.getChildren()) {
					buildMapping(child, mapping, parent);
				}
			} else if ((mapInfo instanceof MapInfo)) {
				MapInfo m = (MapInfo) mapInfo;
				if (m.isOptRequired()) {
					HtmlControl child = new HtmlControl();
					child.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
					child.setTag(m.getName());
					this.valueDocument.addControl(child);

					ensureRequiredControls(m, child);

					if ((mapInfo instanceof MapRegion))
						buildRegion(child, (MapRegion) mapInfo, mapping, parent);
					else if ((mapInfo instanceof MapSection))
						mapSection(child, (MapSection) mapInfo, mapping, parent);
				}
			}
			flushPendingTuples(mapping);
		}
	}

	/**
	 * Like hasControls but looks the names up in the Word document: true when the item or, for
	 * regions, any descendant item has content controls.
	 */
	private boolean cacheRuleItems(IMapInfo mapInfo) {
		if (mapInfo == null) {
			return false;
		}
		List<WdContentControl> arr = this.wordDocument.getContentControlsFromName(mapInfo.getName());
		boolean hasWB = (arr != null) && (arr.size() > 0);
		if ((!hasWB) && ((mapInfo instanceof MapRegion))) {
			for (IMapInfo child : mapInfo.getChildren()) {
				if (cacheRuleItems(child)) {
					return true;
				}
			}
		}
		return hasWB;
	}

	/**
	 * True when the value document has controls for the item or, for regions, for any descendant
	 * mapping.
	 */
	private boolean hasControls(IMapInfo mapInfo) {
		if (mapInfo == null) {
			return false;
		}
		List<HtmlControl> arr = this.valueDocument.getContentControlsFromName(mapInfo.getName());
		boolean hasWB = (arr != null) && (arr.size() > 0);
		if ((!hasWB) && ((mapInfo instanceof MapRegion))) {
			for (IMapInfo child : mapInfo.getChildren()) {
				if (hasControls(child)) {
					return true;
				}
			}
		}
		return hasWB;
	}

	/**
	 * Sets currentSection only for sections with related report types and always resets it to null
	 * afterwards, not to the previous value. After a nested section returns, the outer section no
	 * longer counts cells.
	 */
	private void mapSection(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		try {
			if ((mapInfo != null) && (!StringUtils.isEmpty(mapInfo.getRelatedReportTypes()))) {
				this.currentSection = mapInfo;
			}

			buildSection(control, mapInfo, mapping, parent);
		} finally {
			this.currentSection = null;
		}
	}

	/**
	 * Builds one section control. It stops for an already built primary section, or for an option
	 * section without a selection or value; otherwise it writes the option fact. It then ensures
	 * required controls, checks them while comparing, binds control groups, wraps a repeatable
	 * section in a tuple fact "T<n>", and dispatches the child controls.
	 */
	private void buildSection(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		MapSection oldSection = mapInfo;
		GenericMutable dwdoc = new GenericMutable();
		if (!StringUtils.isEmpty(mapInfo.getPrimarySection())) {
			if (this.idList.contains(mapInfo.getPrimarySection())) {
				return;
			}
		}
		if (!StringUtils.isEmpty(mapInfo.getOptionTargetConcept())) {
			// An option section whose control has neither a selection nor an actual value is
			// skipped entirely, children included.
			if ((StringUtils.isEmpty(control.getSelected())) && (!control.hasActualValue())) {
				return;
			}
			applySectionFact(mapInfo, mapping);

			this.idList.add(mapInfo.getPrimarySection());
		}
		if (oldSection == mapInfo) {
			SectionStatus sectionStatus = mapInfo.getSectionStatus();
			if (sectionStatus == SectionStatus.None)
				;
		}
		if (mapInfo.isOptRequired()) {
			ensureRequiredControls(mapInfo, control);
		}

		if (this.compareEnabled) {
			checkRequiredControls(control, mapInfo);
		}

		if (dwdoc.value != null) {
			this.serialContext.Prepare(mapInfo, (WordDocument) dwdoc.value);
		}

		this.controlGroup.bind(this.valueDocument, mapInfo, control, this._instance);

		XdmElement item = parent;
		if (item == null) {
			item = this.instance;
		}
		// A section repeated as a unit gets its own tuple fact, carrying the section name, that
		// becomes the parent of all its child facts.
		if ((mapInfo.getRepeatable() == RepeatType.Section) && (!StringUtils.isEmpty(mapInfo.getTupleConcept()))) {
			XbrlConcept concept = getTaxonomySet().getConcept(mapInfo.getTupleConcept());
			if (concept != null) {
				Fact fact = this.instance.createFact(concept.getQName());
				fact.setId("T" + ++this.counter);
				fact.setAttribute(WordDocument.obsavexTag, mapInfo.getName());
				item.appendChild(fact);
				item = fact;
			} else {
				logger.error("模块配置元组名称错误：" + mapInfo.getTupleConcept());
			}
		}
		try {
			mapRegionFacts(mapInfo, this.mapping, control, item);
			List list = control.getChildren();
			if (list == null) {
				return;
			}
			removeEmptyTupleControls(mapInfo, list);

			// With cleanEmptyTuples the mapping children drive the walk, so every Item child gets
			// a fact; a missing one gets a temporary control, added only to the local list, that
			// leads to a nil fact.
			if (this.cleanEmptyTuples) {
				for (IMapInfo child : mapInfo.getChildren()) {
					List<HtmlControl> cs = control.getContentControlsFromName(child.getName());
					if ((cs.size() == 0) && (child.getMapType() == MapType.Item)) {
						HtmlControl c = new HtmlControl();
						c.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
						c.setTag(child.getName());
						cs.add(c);
					}
					IMapInfo currentMapInfo = child;
					for (HtmlControl findControl : cs)
						switch (currentMapInfo.getMapType()) {
						case CheckBox:
						case Item:
						case TimeStampMark:
							if ((currentMapInfo instanceof MapItemType)) {
								processMapItem((MapItemType) currentMapInfo, mapping, findControl, item);
							}
							break;
						case Region:
							buildRegion(findControl, (MapRegion) currentMapInfo, mapping, item);
							break;
						case Section:
							// A child section of the same name is the section's own content, so
							// only its children are walked; running mapSection again would repeat
							// option, required-control and tuple handling.
							if (StringUtils.equals(((MapSection) currentMapInfo).name, mapInfo.name)) {
								mapSectionChildren(findControl, (MapSection) currentMapInfo, mapping, item);
							} else {
								mapSection(findControl, (MapSection) currentMapInfo, mapping, item);
							}
							break;
						case Tuple:
							if ((currentMapInfo instanceof MapTuple))
								buildTuple(findControl, (MapTuple) currentMapInfo, mapping, item);
							break;
						case AxisTuple:
							if ((currentMapInfo instanceof MapAxisTuple))
								buildAxisTuple(findControl, (MapAxisTuple) currentMapInfo, mapping, item);
							break;
						}
				}
			} else {
				for (HtmlControl hpage : (List<HtmlControl>) list) {
					if (!(hpage instanceof HtmlControl)) {
						logger.debug("1112");
					} else {
						HtmlControl childControl = hpage;
						String tag = childControl.getTag();
						IMapInfo childMapInfo = mapping.getMapping(tag);
						// A tag with no mapping may be a virtual tuple of the section; only those
						// extending downward are built as tuples.
						if ((childMapInfo == null) && (mapInfo.lookupVirtualTuple(tag) != null)) {
							VirtualTuple vt = mapInfo.lookupVirtualTuple(tag);
							if (vt.getOrientation() == ExtendDirection.Down)
								childMapInfo = vt.asTuple();
						}
						if (childMapInfo == null) {
							logger.debug("tag mapping not found :" + tag);
							// Unmapped controls are transparent: their children are dispatched
							// with the same section and parent element.
							buildControlChildren(childControl, mapInfo, mapping, item);
						} else {
							switch (childMapInfo.getMapType()) {
							case CheckBox:
							case Item:
							case TimeStampMark:
								if ((childMapInfo instanceof MapItemType)) {
									processMapItem((MapItemType) childMapInfo, mapping, childControl, item);
								}
								break;
							case Section:
								if (StringUtils.equals(((MapSection) childMapInfo).name, mapInfo.name)) {
									mapSectionChildren(childControl, (MapSection) childMapInfo, mapping, item);
								} else {
									mapSection(childControl, (MapSection) childMapInfo, mapping, item);
								}
								break;
							case Tuple:
								if ((childMapInfo instanceof MapTuple))
									buildTuple(childControl, (MapTuple) childMapInfo, mapping, item);
								break;
							case Region:
								buildRegion(childControl, (MapRegion) childMapInfo, mapping, item);
								break;
							case AxisTuple:
								if ((childMapInfo instanceof MapAxisTuple))
									buildAxisTuple(childControl, (MapAxisTuple) childMapInfo, mapping, item);
								break;
							}
						}
					}
				}
			}
			retainPendingTuples(mapping);
		} finally {
			if ((dwdoc != null) && (dwdoc.value != null)) {
				this.serialContext.releaseCustomSection((WordDocument) dwdoc.value);
				((WordDocument) dwdoc.value).close();
				dwdoc.value = null;
			}
		}
	}

	/**
	 * Creates a registered "__TMP<n>" control when none is given, then, for required mappings,
	 * adds a cached sub-control for every required child that has none, recursing into new and
	 * existing sub-controls. Optional mappings return the control unchanged.
	 */
	private HtmlControl ensureRequiredControls(MapInfo mapping, HtmlControl control) {
		if (control == null) {
			control = new HtmlControl();
			control.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
			control.setTag(mapping.getName());
			this.valueDocument.addControl(control);
		}
		if ((!mapping.isOptRequired()) || (mapping.getChildren() == null)) {
			return control;
		}
		for (IMapInfo child : mapping.getChildren()) {
			if ((child instanceof MapInfo)) {
				MapInfo mc = (MapInfo) child;
				if (mc.isOptRequired()) {
					List<HtmlControl> cs = control.getContentControlsFromName(mc.getName());
					if ((cs == null) || (cs.size() == 0)) {
						HtmlControl sub = new HtmlControl();
						sub.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
						sub.setTag(mc.getName());
						control.appendChild(sub);
						this.valueDocument.cache(sub, true);

						ensureRequiredControls(mc, sub);
					} else if (mc.getChildren() != null) {
						Iterator iterator = cs.iterator();
						while (iterator.hasNext()) {
							HtmlControl o = (HtmlControl) iterator.next();
							ensureRequiredControls(mc, o);
						}
					}
				}
			}
		}
		return control;
	}

	/**
	 * Top-level counterpart of ensureRequiredControls for the page: missing required children are
	 * added as temporary controls of the value document. Errors are logged and otherwise ignored.
	 */
	private void buildRequiredControls(HtmlPage page, ValueDocument valueDocument) {
		try {
			if ((!page.isOptRequired()) || (page.getChildren() == null)) {
				return;
			}
			for (IMapInfo child : page.getChildren()) {
				if ((child instanceof MapInfo)) {
					MapInfo mc = (MapInfo) child;
					if (mc.isOptRequired()) {
						List<HtmlControl> cs = valueDocument.getContentControlsFromName(mc.getName());
						if ((cs == null) || (cs.size() == 0)) {
							HtmlControl sub = new HtmlControl();
							sub.setId("__TMP" + Integer.toString(this.valueDocument.getNextId()));
							sub.setTag(mc.getName());
							valueDocument.addControl(sub);

							ensureRequiredControls(mc, sub);
						} else if (mc.getChildren() != null) {
							Iterator iterator = cs.iterator();
							while (iterator.hasNext()) {
								HtmlControl o = (HtmlControl) iterator.next();
								ensureRequiredControls(mc, o);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.error("buildRequiredControls: " + e.getMessage());
		}
	}

	/**
	 * Dispatches the child controls of a section control without the section-level steps of
	 * buildSection, and then retains pending tuples.
	 */
	private void mapSectionChildren(HtmlControl control, MapSection mapInfo, DocumentMapping mapping, XdmElement parent) {
		if (control.getChildren() == null) {
			return;
		}
		List list = control.getChildren();
		removeEmptyTupleControls(mapInfo, list);

		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			HtmlControl hpage = (HtmlControl) iterator.next();

			if (!(hpage instanceof HtmlControl)) {
				logger.debug("1112");
			} else {
				HtmlControl childControl = hpage;
				String tag = childControl.getTag();
				IMapInfo childMapInfo = mapping.getMapping(tag);
				if (childMapInfo == null) {
					logger.debug("tag mapping not found :" + tag);
					buildControlChildren(childControl, mapInfo, mapping, parent);
				} else {
					switch (childMapInfo.getMapType()) {
					case CheckBox:
					case Item:
					case TimeStampMark:
						if ((childMapInfo instanceof MapItemType)) {
							processMapItem((MapItemType) childMapInfo, mapping, childControl, parent);
						}
						break;
					case Region:
						buildRegion(childControl, (MapRegion) childMapInfo, mapping, parent);
						break;
					case Section:
						if (StringUtils.equals(((MapSection) childMapInfo).name, mapInfo.name)) {
							mapSectionChildren(childControl, (MapSection) childMapInfo, mapping, parent);
						} else {
							mapSection(childControl, (MapSection) childMapInfo, mapping, parent);
						}
						break;
					case Tuple:
						if ((childMapInfo instanceof MapTuple))
							buildTuple(childControl, (MapTuple) childMapInfo, mapping, parent);
						break;
					case AxisTuple:
						if ((childMapInfo instanceof MapAxisTuple)) {
							buildAxisTuple(childControl, (MapAxisTuple) childMapInfo, mapping, parent);
						}
						break;
					}
				}
			}
		}
		retainPendingTuples(mapping);
	}

	/**
	 * Marks the fact with the control's id (only when non-empty) and source tag in the obsavex
	 * namespace, so messages can lead back to the control.
	 */
	private void applyControlAttributes(Fact fact, WdContentControl cc) {
		if ((cc == null) || (fact == null)) {
			return;
		}
		String controlId = cc.getId();
		if (!StringUtils.isEmpty(controlId)) {
			fact.setAttribute("id", "http://www.obsavex.net", controlId);
		}
		fact.setAttribute("tag", "http://www.obsavex.net", cc.getSourceTag());
	}

	/**
	 * Same marking for an HTML control.
	 */
	private void applyControlAttributes(Fact fact, HtmlControl cc) {
		if ((cc == null) || (fact == null)) {
			return;
		}
		String controlId = cc.getId();
		if (!StringUtils.isEmpty(controlId)) {
			fact.setAttribute("id", "http://www.obsavex.net", controlId);
		}
		fact.setAttribute("tag", "http://www.obsavex.net", cc.getSourceTag());
	}

	/**
	 * Writes the given mapping or section name as the fact's tag attribute in the obsavex
	 * namespace.
	 */
	private void setTagAttribute(Fact fact, String tag) {
		fact.setAttribute("tag", "http://www.obsavex.net", tag);
	}

	/**
	 * Dispatches the children of an unmapped control by their own mapping type, under the same map
	 * info and parent element; unmapped grandchildren are handled recursively the same way.
	 * Temporary files of custom sections are cleared after every call.
	 */
	private void buildControlChildren(HtmlControl control, IMapInfo info, DocumentMapping mapping, XdmElement element) {
		try {
			List<HtmlControl> children = control.getChildren();
			if (children == null) {
				return;
			}
			this.removeEmptyTupleControls(info, children);
			for (HtmlControl control1 : children) {
				String tag = control1.getTag();
				IMapInfo mapItem = mapping.getMapping(tag);
				if (mapItem == null) {
					logger2.debug("tag mapping not found :" + tag);
					this.buildControlChildren(control1, info, mapping, element);
					continue;
				}
				// 按映射类型处理
				switch (mapItem.getMapType()) {
				case CheckBox:
				case Item:
				case TimeStampMark:
					MapItemType itemType = (mapItem instanceof MapItemType) ? (MapItemType) mapItem : null;
					if (itemType != null) {
						this.processMapItem(itemType, mapping, control1, element);
					}
					break;

				case Tuple:
					if (mapItem instanceof MapTuple) {
						MapTuple tuple = (MapTuple) mapItem;
						this.buildTuple(control1, tuple, mapping, element);
					}
					break;
				case Section:
					this.mapSection(control1, (MapSection) mapItem, mapping, element);
					break;

				case Region:
					this.buildRegion(control1, (MapRegion) mapItem, mapping, element);
					break;
				case AxisTuple:
					if (mapItem instanceof MapAxisTuple) {
						MapAxisTuple tuple = (MapAxisTuple) mapItem;
						this.buildAxisTuple(control1, tuple, mapping, element);
					}
					break;
				default:
					break;
				}
			}
		} finally {
			sectionCustomInfo.ClearTempFiles();
		}
	}

	/**
	 * With cleanEmptyTuples, for each tuple child of info, the last control in the list with that
	 * source tag is examined; if empty, it and the empty same-tag controls directly before it are
	 * removed from the list and the document. [T filled, T empty, T empty] loses both empties; [T
	 * empty, T filled] loses nothing, because the last control is filled.
	 */
	private void removeEmptyTupleControls(IMapInfo info, List<HtmlControl> list) {
		if (!this.cleanEmptyTuples || list == null || list.isEmpty() || info == null
				|| info.getChildren() == null)
			return;

		for (IMapInfo mapItem : (List<IMapInfo>) (List) info.getChildren()) {
			if (!(mapItem instanceof ITuple))
				continue;
			IMapInfo mapInfo = mapItem;
			String name = mapInfo.getName();

			for (int i = list.size() - 1; i > -1; i--) {
				HtmlControl control = list.get(i);
				if (control != null && name.equals(control.getSourceTag())) {
					if (control.isEmptyContent(true)) {
						list.remove(i);
						this.valueDocument.removeControl(control);
						i--;

						// 连续的空控件一并去除
						for (; i > -1; i--) {
							control = list.get(i);
							if (control == null || !name.equals(control.getSourceTag()) || !control.isEmptyContent(true))
								break;
							list.remove(i);
							this.valueDocument.removeControl(control);
						}
					}
					break;
				}
			}

		}
	}

	/**
	 * Builds a region control: its own region or count fact first, then each child control by
	 * mapping type, with unmapped children walked through buildControlChildren.
	 */
	private void buildRegion(HtmlControl control, MapRegion region, DocumentMapping mapping, XdmElement element) {
		mapRegionFacts(region, this.mapping, control, element);
		List<HtmlControl> children = control.getChildren();
		if (children == null) {
			return;
		}
		this.removeEmptyTupleControls(region, children);
		for (HtmlControl control1 : children) {
			String tag = control1.getTag();
			IMapInfo mapItem = mapping.getMapping(tag);
			if (mapItem == null) {
				logger2.debug("tag mapping not found :" + tag);
				this.buildControlChildren(control1, region, mapping, element);
				continue;
			}
			// 按映射类型处理
			switch (mapItem.getMapType()) {
			case CheckBox:
			case Item:
			case TimeStampMark:
				if (mapItem instanceof MapItemType)
					processMapItem((MapItemType) mapItem, mapping, control1, element);
				break;

			case Tuple:
				if (mapItem instanceof MapTuple) {
					MapTuple tuple = (MapTuple) mapItem;
					this.buildTuple(control1, tuple, mapping, element);
				}
				break;
			case Section:
				mapSection(control1, (MapSection) mapItem, mapping, element);
				break;
			case Region:
				buildRegion(control1, (MapRegion) mapItem, mapping, element);
				break;
			case AxisTuple:
				if (mapItem instanceof MapAxisTuple) {
					MapAxisTuple tuple = (MapAxisTuple) mapItem;
					this.buildAxisTuple(control1, tuple, mapping, element);
				}
				break;
			default:
				break;
			}
		}
		retainPendingTuples(mapping);
	}

	private void applyForEach(WdRange range, ForEach each, DocumentMapping mapping) {
	}

	/**
	 * Returns null for tuples without a primary concept; otherwise the key is parsed on first use
	 * and cached per tuple mapping.
	 */
	public TupleKey getTupleKey(ITuple info) {
		if (StringUtils.isEmpty(info.getPrimaryConcept()))
			return null;

		TupleKey key = this.tupleKeys.get(info);
		if (key == null) {
			key = TupleKey.Parse(info, this);
			this.tupleKeys.put(info, key);
		}
		return key;
	}

	/**
	 * 按tuple映射生成元素
	 *
	 * @param control
	 * @param tuple
	 * @param mapping
	 * @param element
	 */
	private void buildTuple(HtmlControl control, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		// Required children are added before checking for an empty child list.
		if (tuple.isOptRequired() && control != null)
			this.ensureRequiredControls(tuple, control);

		// LIST为空的不填充
		if (tuple.getChildren().size() == 0)
			return;

		// 段落和表格用按套数填充方式
		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			// Paragraph and table usages, and every other usage, are filled the same way.
			fillTuple(control, tuple, mapping, element);
		}
		else {
			// 暂同段落和表格处理一致
			fillTuple(control, tuple, mapping, element);
		}
	}

	private void buildAxisTuple(HtmlControl control, MapAxisTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		// Same guards as buildTuple, then fillAxisTuple.
		if (tuple.isOptRequired() && control != null)
			this.ensureRequiredControls(tuple, control);

		// LIST为空的不填充
		if (tuple.getChildren().size() == 0)
			return;

		// 段落和表格用按套数填充方式
		if (tuple.getUsage() == TupleUsage.Paragraph || tuple.getUsage() == TupleUsage.Table) {
			fillAxisTuple(control, tuple, mapping, element);
		}
		else {
			// 暂同段落和表格处理一致
			fillAxisTuple(control, tuple, mapping, element);
		}
	}



	/**
	 * 增加到比较列表	<br/>
	 *
	 * @param info
	 * @param id 元素ID
	 * @return
	 */
	private boolean addToCompareList(MapConcept info, String id) {
		CompareType compareType = info.getCompareType();
		if ((compareType == CompareType.Compare) || info.hasKeyAction(KeyActionType.CompareData)) {
			if (compareIds == null)
				compareIds = new ArrayList<String>();
			compareIds.add(id);
			return true;
		}
		else if (compareType == CompareType.NotCompare) {
			if (failedNames == null)
				failedNames = new ArrayList<String>();
			failedNames.add(id);
			return true;
		}
		return false;
	}

	/**
	 * Trims the trailing run of empty controls of one tuple mapping from its own control list, as
	 * removeEmptyTupleControls does per child.
	 */
	private void removeEmptyTupleControlsFor(List<HtmlControl> list, IMapInfo info) {
		if (!this.cleanEmptyTuples || info == null || list == null || list.isEmpty())
			return;

		if (!(info instanceof ITuple))
			return;
		IMapInfo mapInfo = info;
		String name = mapInfo.getName();
		for (int i = list.size() - 1; i > -1; i--) {
			HtmlControl control = list.get(i);
			if (control != null && name.equals(control.getSourceTag())) {
				if (control.isEmptyContent(true)) {
					list.remove(i);
					this.valueDocument.removeControl(control);
					i--;

					// 连续的空控件一并去除
					for (; i > -1; i--) {
						control = list.get(i);
						if (control == null || !name.equals(control.getSourceTag()) || !control.isEmptyContent(true))
							break;
						list.remove(i);
						this.valueDocument.removeControl(control);
					}
				}
				break;
			}

		}
	}

	/**
	 * 按套数填充tuple
	 *
	 * @param control 当前控件
	 * @param tuple   当前tuple映射
	 * @param element 父元素
	 */
	private void fillTuple(HtmlControl control, MapTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.getChildren().size() == 0)
			return;
		String concept = tuple.getConcept();
		// 未定义概念时使用扩展概念
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept extendConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (extendConcept != null) {
				concept = extendConcept.getPrefixedName();
				extendConcept.getQName();
			}
		}
		Fact tupleFact = null;
		XbrlConcept tupleConcept = null;

		// 不是组合元素时才创建tuple容器
		if (!"__GROUP".equals(tuple.getConcept())) {
			// 没有定义Dts中的元素则忽略
			tupleConcept = _dts.getConcept(concept);
			if (tupleConcept == null)
				return;
			QName tupleName = tupleConcept.getQName();

			if (tupleFact == null) {
				tupleFact = _instance.createFact(tupleName);
				tupleFact.setId("T" + (++this.counter));
				// The tag is first the tuple mapping name and then replaced by the control's tag.
				tupleFact.setTag(tuple.getName());
				element.appendChild(tupleFact);
				tupleFact.setTag(control.getTag());
				addToCompareList(tuple, tupleFact.getId());
			}

			this.prependGroupTupleItem(tupleFact, tuple, control);
		}

		if(tupleFact!=null)
			element =  tupleFact;

		HtmlControl parent = control;
		// 隐藏的控件不生成
		if (parent.isVanish())
			return;

		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {

			MapInfo mapInfo = (item instanceof MapInfo) ? ((MapInfo) item) : null;

			if (mapInfo == null)
				continue;
			// 查找文档中对应的控件
			List<HtmlControl> controls = this.valueDocument.getContentControlsFromName(mapInfo.name, parent);
			int controlsSize = controls.size();

			if ((controlsSize == 0) && (mapInfo.isOptRequired())) {
				int rr = 0;
			}
			for (HtmlControl control1 : controls) {
				Fact fact = tupleFact;

				// 按映射类型处理
				switch (item.getMapType()) {
				case Tuple:
					MapTuple itemTuple = (MapTuple) item;
					try {
						buildTuple(control1, itemTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				case CheckBox:
				case Item:
				case TimeStampMark:
					MapItemType mapItem = (MapItemType) item;

					// Items with a parent concept that is a declared child of the tuple concept go
					// into a sub-fact. The index of their parent control among the tuple control's
					// tagged controls picks it; missing sub-facts up to that index are created.
					// With index 2 and one existing sub-fact, two are created and the last one is
					// used.
					if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
						String concept1 = mapItem.getTrueParentConcept(true);
						XbrlConcept concept2 = this.instance.getOwnerDTS().getConcept(concept1);
						Fact childElementparent = null;
						XbrlConcept[] childConcepts = tupleConcept != null ? tupleConcept.getChildConcepts() : null;
						boolean isChildConcept = false;
						if (childConcepts != null) {
							for (XbrlConcept xbrlConcept : childConcepts) {
								if (xbrlConcept.getRefName() != null && concept2 != null
										&& xbrlConcept.getRefName().equals(concept2.getQName()))
									isChildConcept = true;
							}
						}

						boolean newFact = concept2 != null && childConcepts != null && isChildConcept;
						if (newFact) {
							HtmlControl controlParent = control1.getParentControl();
							if (controlParent.getTag().equals(mapItem.getParentConcept())) {
								int ix = parent.indexOfTagControl(controlParent);
								XdmElement[] equalsName = element.getElements(concept2.getQName());
								if (ix == -1 || ix >= equalsName.length) {
									for (int i = equalsName.length; i < ix + 1; i++) {
										Fact fact2 = this.instance.createFact(concept2.getQName());
										element.appendChild(fact2);
										childElementparent = fact2;
									}
								}
								else {
									XdmElement fact3 = equalsName[ix];
									childElementparent = (fact3 instanceof Fact) ? (Fact) fact3 : null;

								}
								fact = childElementparent;
							}

							if (childElementparent == null) {
								XdmElement equalsNameElement = element.element(concept2.getQName());
								Fact fact3 = (equalsNameElement instanceof Fact) ? (Fact) equalsNameElement : null;
								if (fact3 == null && newFact) {
									fact3 = this.instance.createFact(concept2.getQName());
									tupleFact.appendChild(fact3);
									fact = fact3;
								}
							}

						}

					}

					buildFactFromControl(mapItem, mapping, fact != null ? fact : element, control1);
					break;

				case Region:
					MapRegion regionItem = (item instanceof MapRegion) ? ((MapRegion) item) : null;
					if (regionItem != null)
						buildRegion(control1, regionItem, mapping, element);
					break;
				default:
					break;

				}

			}

			// Virtual items are built only when the document has no control for them.
			if ((controlsSize == 0) && (mapInfo.name != null) && (mapInfo.name.startsWith("VIRTUAL")) && (item instanceof MapItemType)) {

				this.buildVirtualTupleItem((MapItemType) item, mapping, element);
			}

		}

		String $default = this.getExtendBuilder().getExtendNamespaceURI();

		List<XbrlConcept> extendConcepts = null;

		// 收集扩展命名空间下的子元素概念
		if (tupleFact != null) {
			// When a standard tuple holds children from the extension namespace, an extension
			// tuple from BuildTuple is created at the instance root. The tuple is moved into it,
			// and the extension children are moved out of the tuple into the wrapper with their
			// creation location saved.
			if (!org.apache.commons.lang.StringUtils.equals(tupleFact.getNamespaceURI(), $default)) {
				XdmNode nextNode = tupleFact.getFirstChild();

				while (nextNode != null) {
					Fact nextFact= (nextNode instanceof Fact)?((Fact)nextNode):null;
					if (nextFact != null && org.apache.commons.lang.StringUtils.equals(nextNode.getNamespaceURI(), $default)) {
						XbrlConcept extendConcept = nextFact.getConcept();
						if (extendConcepts == null) {
							extendConcepts = new ArrayList<XbrlConcept>();
							extendConcepts.add(extendConcept);
						}
						else if (!extendConcepts.contains(extendConcept)) {
							extendConcepts.add(extendConcept);
						}
					}
					nextNode = nextNode.getNextSibling();
				}
			}
		}

		if (extendConcepts != null && extendConcepts.size() > 0 && tupleFact != null) { // 产生一个TUPLE Concept
			XbrlConcept concept2 = this.getExtendBuilder().BuildTuple(tupleConcept, extendConcepts);
			Fact fact2 = _instance.createFact(concept2.getQName());
			fact2.setId("T" + (++this.counter));
			this.instance.appendChild(fact2);

			fact2.appendChild(tupleFact);
			XdmNode nextNode = tupleFact.getFirstChild();
			while (nextNode != null) {
				XdmNode nextNode2 = nextNode.getNextSibling();
				Fact nextFact= (nextNode instanceof Fact)?((Fact)nextNode):null;
				if (nextFact != null && org.apache.commons.lang.StringUtils.equals(nextNode.getNamespaceURI(), $default)) {
					FactLocation location = factLocations.get(nextFact);
					if (location != null) {
						location.SaveCreateLocation();
					}
					fact2.appendChild(nextFact);
				}
				nextNode = nextNode2;
			}
		}

		if (tupleFact != null) {
			// 如果整个tuple空,则不作为对比进行处理
			if (org.apache.commons.lang.StringUtils.isEmpty(tupleFact.getInnerText())) {
				// 除非定义必报
				if (tuple.isNecessary() && !isSkippedNodeName(tupleFact.getNodeName()))
				{
					if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
						this.applyTupleFacts(tuple, tupleFact, mapping);
					registerFact(tupleFact);
					tupleFacts.put(tuple, tupleFact);
					return;
				}
				if (!this.keepEmptyFacts) {
					tupleFact.getParent().removeChild(tupleFact);
					return;
				}
				return;
			}
			else {

				if (!StringUtils.isEmpty(tuple.getCatalogConcept()))
					this.applyTupleFacts(tuple, tupleFact, mapping);
				registerFact(tupleFact);

				boolean hasMergeTuple = false;
				// 测试Tuple等效比较
				TupleKey key = getTupleKey(tuple);
				if (key != null) {
					XbrlHelper.normalizeTuple(tupleFact);
					hasMergeTuple = this.mergeDuplicateTuple(tupleFact, key);
				}
				Fact tupleFact2 = this.tupleFacts.get(tuple);
				if (!hasMergeTuple && tupleFact2 != null) {
					XdmElement parent2 = tupleFact2.getParent();
					if (parent2 != null) {
						parent2.removeChild(tupleFact2);
						this.tupleFacts.remove(tuple);
					}
				}
			}
		}
	}


	/**
	 * Fills an axis tuple directly under element, without creating a tuple fact. Dimension
	 * children are read first and set as members on the ContextBuilder ("" when no control), so
	 * every later child fact's context carries them. The remaining children are built from
	 * controls under this control, with empty tuple controls trimmed first.
	 */
	private void fillAxisTuple(HtmlControl control, MapAxisTuple tuple, DocumentMapping mapping, XdmElement element) {
		if (tuple == null) {
			logger2.debug("tuple映射为空：" + tuple);
			return;
		}
		if (tuple.getChildren().size() == 0)
			return;

		String concept = tuple.getConcept();
		// 未定义概念时使用扩展概念
		if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
			tuple.updateExtendInfo();
			XbrlConcept extendConcept = this.getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
			if (extendConcept != null) {
				concept = extendConcept.getPrefixedName();
				extendConcept.getQName();
			}
		}

		// 先设置维度成员
		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {
			if (item.getMapType() != MapType.Dimension || !(item instanceof MapDimension))
				continue;
			MapDimension mapItem = (MapDimension) item;
			HtmlControl control1 = null;
			try {
				control1 = control.getContentControl(mapItem.getName());
			}
			catch (DataModelException e) {
				e.printStackTrace();
			}

			if (control1 != null) {
				this.getContextBuilder(this.mapping).setMemberConcept(mapItem, control1.getInnerText());
			}
			else {
				this.getContextBuilder(this.mapping).setMemberConcept(mapItem, "");
			}
		}
		XbrlConcept tupleConcept = _dts.getConcept(concept);
		if (tupleConcept == null)
			return;
		QName tupleName = tupleConcept.getQName();

		HtmlControl parent = control;


		for (IMapInfo item : (List<IMapInfo>) (List) tuple.getChildren()) {

			MapInfo mapInfo = (item instanceof MapInfo) ? ((MapInfo) item) : null;

			if (mapInfo == null)
				continue;
			// 查找文档中对应的控件
			List<HtmlControl> controls = this.valueDocument.getContentControlsFromName(mapInfo.name, parent);

			// 去除空元素
			this.removeEmptyTupleControlsFor(controls, mapInfo);
			int controlsSize = controls.size();

			for (HtmlControl control1 : controls) {

				// 按映射类型处理
				switch (item.getMapType()) {

				case Tuple:
					MapTuple itemTuple = (MapTuple) item;
					try {
						buildTuple(control1, itemTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				case CheckBox:
				case Item:
				case TimeStampMark:
					MapItemType mapItem = (MapItemType) item;
					buildFactFromControl(mapItem, mapping, element, control1);
					break;

				case Region:
					MapRegion regionItem = (item instanceof MapRegion) ? ((MapRegion) item) : null;
					if (regionItem != null)
						buildRegion(control1, regionItem, mapping, element);
					break;

				case AxisTuple:
					MapAxisTuple itemAxisTuple = (MapAxisTuple) item;
					try {
						fillAxisTuple(control1, itemAxisTuple, mapping, element);
					} catch (Exception ex) {
						if (serverContext != null)
							serverContext.getDbWriteService().occurException("buildTupleNested",ex);
						ex.printStackTrace();
					}
					break;
				default:
					break;

				}

			}

			if ((controlsSize == 0) && (mapInfo.name != null) && (mapInfo.name.startsWith("VIRTUAL")) && (item instanceof MapItemType)) {

				this.buildVirtualTupleItem((MapItemType) item, mapping,  element);
			}

		}

	}

	/**
	 * Configured picture size text, shown in the size-exceeded message.
	 */
	private String imageMaxSize;

	/**
	 * Configured attachment size text, shown in the size-exceeded message.
	 */
	private String attachmentMaxSize;

	/**
	 * Gates expandFacts; when false, monetary values always stay one fact.
	 */
	boolean expandFactsEnabled;

	// Searches the descendants of a tuple for a fact carrying the given gbcId
	private boolean containsGbcId(Fact fact, String gbcId) {
		if (StringUtils.isEmpty(gbcId))
			return false;

		for (XdmNode node = fact.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.isElement() && node instanceof Fact) {
				Fact child = (Fact) node;
				if (gbcId != null && gbcId.equals(child.getAttributeValue(WordDocument.gbcId))) {
					return true;
				}
				if (child.isTuple() && containsGbcId(child, gbcId)) {
					return true;
				}
			}
		}
		return false;
	}

	// Merges the children of a tuple into existing tuples with the same key
	@SuppressWarnings("unchecked")
	private boolean mergeDuplicateTuple(Fact fact, TupleKey key) {
		QName nodeName = fact.getNodeName();
		List list = factsByName.get(nodeName);
		boolean merged = false;
		try {
			if (list != null && list.size() > 0) {
				for (Fact existing : (List<Fact>) list) {
					if (existing == fact || !key.IsEqualTuple(existing, fact, getContextBuilder(mapping))) {
						continue;
					}
					merged = true;
					// An identical tuple needs no merging. Detaching here and again after the loop
					// relies on removeFact accepting a fact that is already detached.
					if (existing.SEqual2(fact)) {
						removeFact(fact, true);
						continue;
					}
					for (Fact child : (List<Fact>) (List) fact.getFacts()) {
						List sameFacts = existing.getFacts(child.getNodeName());
						if (sameFacts.size() == 0) {
							existing.appendChild(child);
							continue;
						}
						boolean matched = false;
						for (Fact other : (List<Fact>) sameFacts) {
							if (other.CEqual(child) && other.UEqual(child)) {
								matched = true;
								if (other.VEqual(child)) {
									continue;
								}
								if (StringUtils.isEmpty(other.getInnerText())) {
									other.setInnerText(child.getInnerText());
									continue;
								}
								DuplicateItem inf = this.duplicateItems.get(other);
								if (inf == null) {
									inf = new DuplicateItem(other, null);
									this.duplicateItems.put(other, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(child));
							}
						}
						if (!matched && child.isItem()) {
							existing.appendChild(child);
						}
					}
				}
			}
			if (merged) {
				removeFact(fact, true);
			}
		} catch (Exception e) {
			logger2.error(e);
		}
		return merged;
	}

	private boolean hasFacts(QName name) {
		List list = factsByName.get(name);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	private boolean buildItem(MapItemType item, DocumentMapping mapping, XdmElement sectionElement,
			XdmElement parent, WdRange range) {
		return false;
	}

	/**
	 * Builds a tuple fact from a binding-document section element: the tuple's prefixed concept is
	 * resolved through the DTS, the fact is appended to parent, and each child element is
	 * dispatched by its mapRef as an item or a nested tuple.
	 */
	private void buildTuple(MapTuple tuple, DocumentMapping mapping, XdmElement sectionElement,
			XdmElement parent, WdRange range) {
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept())) {
			if (tuple.getChildren().size() == 0) {
				return;
			}
			XmlHelper.split(tuple.getConcept(), prefixLocalName);
			String prefix = prefixLocalName.prefix;
			String localName = prefixLocalName.localName;
			String namespace = _dts.getNamespaceOfPrefix(prefix);
			QName name = this.instance.getOwnerDocument().createQName(namespace, localName);
			if (_dts.getConcept(name) == null) {
				return;
			}
			Fact fact = this.instance.createFact(name);
			parent.appendChild(fact);
			for (XdmNode node = sectionElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.isElement() == false) {
					continue;
				}
				XdmElement element = (XdmElement) node;
				String mapRef = element.getAttributeValue("mapRef");
				IMapInfo mapItem = mapping.getMapping(mapRef);
				if (mapItem == null) {
					logger2.error("mapRef: " + mapRef + " not found.");
				} else if ("item".equals(element.getLocalName())) {
					if (mapItem instanceof MapItemType) {
						this.buildItem((MapItemType) mapItem, mapping, element, fact, range);
					} else {
						logger2.error("映射信息非MapItem类型：" + mapRef);
					}
				} else if ("tuple".equals(element.getLocalName())) {
					if (mapItem instanceof MapTuple) {
						this.buildTuple((MapTuple) mapItem, mapping, element, fact, range);
					} else {
						logger2.error("映射信息非MapTupe类型：" + mapRef);
					}
				}
			}
			return;
		}
		logger2.debug("tuple映射为空：" + tuple);
	}

	/**
	 * Walks the binding-document section of this name and builds its item and tuple elements at
	 * the instance root, logging unknown mapRefs and mismatched types.
	 */
	private void applySection(WdRange range, MapSection section, DocumentMapping mapping) {
		XdmElement bindingSectionElement = this.wordDocument.getBindingDocument()
				.getSection(section.getName());
		if (bindingSectionElement == null) {
			logger2.error("binding section: " + section.getName() + " not found.");
			return;
		}
		for (XdmNode node = bindingSectionElement.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.isElement() == false) {
				continue;
			}
			XdmElement element = (XdmElement) node;
			String mapRef = element.getAttributeValue("mapRef");
			IMapInfo mapItem = mapping.getMapping(mapRef);
			if (mapItem == null) {
				logger2.error("mapRef: " + mapRef + " not found.");
				continue;
			}
			mapItem.getName();
			if ("item".equals(element.getLocalName())) {
				if (mapItem instanceof MapItemType) {
					this.buildItem((MapItemType) mapItem, mapping, element, this.instance, range);
				} else {
					logger2.error("映射信息非MapItem类型：" + mapRef);
				}
			} else if ("tuple".equals(element.getLocalName())) {
				if (mapItem instanceof MapTuple) {
					this.buildTuple((MapTuple) mapItem, mapping, element, this.instance, range);
				} else {
					logger2.error("映射信息非MapTupe类型：" + mapRef);
				}
			}
		}
	}

	// Parses a size such as "2M" or "512KB" into bytes; returns -1 if not a number
	private int reportMissingMulRef(String arg) {
		// Every "B" is removed, then one trailing G, M or K sets the multiplier: "512KB" gives 512
		// × 1024 = 524288, "2M" gives 2097152. Text that does not parse returns -1.
		String text = StringUtils.replace(CLRString.trimAll(arg.toUpperCase()), "B", "");
		int mul = 1;
		if (text.endsWith("G")) {
			mul = 1024 * 1024 * 1024;
			text = text.substring(0, text.length() - 1);
		} else if (text.endsWith("M")) {
			mul = 1024 * 1024;
			text = text.substring(0, text.length() - 1);
		} else if (text.endsWith("K")) {
			mul = 1024;
			text = text.substring(0, text.length() - 1);
		}

		int tmpSize = (int) Int32.parse(text, -1);
		if (tmpSize == -1)
			return tmpSize;

		return tmpSize * mul;
	}

	/**
	 * Checks that a picture or attachment named by the fact exists under the page's data path and
	 * stays within the configured size. Returns 0 when there is no file name or no page, -1 after
	 * sending an error, and 1 otherwise, including when no limit is set or checking fails with an
	 * exception.
	 */
	private int validateFileSize(Fact fact, boolean isImage, String prefix) {
		try {
			if (StringUtils.isEmpty(fact.getInnerText()))
				return 0;

			if (this.htmlPage == null) {
				logger2.warn("activeHtmlPage is not initialized.");
				return 0;
			}

			String fullPath = Path.combine(this.htmlPage.getDataPath(), fact.getInnerText());
			File file = new File(fullPath);
			if (file.exists() == false || file.isFile() == false || file.length() == 0) {
				StringBuilder messages = new StringBuilder();
				messages.append(isImage ? "图片" : "附件");
				if (!StringUtils.isEmpty(prefix))
					messages.append("（ ").append(prefix).append("）");
				messages.append("[").append(fact.getInnerText()).append("]");
				XbrlMessage message = new XbrlMessage("COMMON", messages.toString() + "未找到",
						MsgLevel.Error, null);
				message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
						+ fact.getAttribute(WordDocument.gbcId));
				message.setTargetFact(fact);
				sendMessage(message);
				return -1;
			}

			// Size limits are read once from the template configuration
			if (firstCount == 0) {
				firstCount = -1;
				attachmentMaxBytes = -1;
				IniReader ini = this.htmlContext.getXdbParams().getTemplateConfig(true);
				if (ini != null) {
					String fileSize = ini.getValue("common", "image-max-size");
					if (StringUtils.isEmpty(fileSize)) {
						fileSize = ini.getValue("common", "picture-max-size");
					}

					if (!StringUtils.isEmpty(fileSize)) {
						this.imageMaxSize = fileSize;
						firstCount = reportMissingMulRef(fileSize);
					}

					fileSize = ini.getValue("common", "attachment-max-size");
					if (!StringUtils.isEmpty(fileSize)) {
						this.attachmentMaxSize = fileSize;
						attachmentMaxBytes = reportMissingMulRef(fileSize);
					}
				}
			}

			if ((isImage && this.firstCount == -1) || (!isImage && this.attachmentMaxBytes == -1))
				return 1;

			long contentLength = file.length();

			if ((isImage && contentLength > this.firstCount) || (!isImage && contentLength > this.attachmentMaxBytes)) {
				StringBuilder messages = new StringBuilder();
				messages.append(isImage ? "图片" : "附件");
				if (!StringUtils.isEmpty(prefix))
					messages.append("（").append(prefix).append("）");
				messages.append("[").append(fact.getInnerText()).append("]");
				String fileSize = isImage ? this.imageMaxSize : this.attachmentMaxSize;
				XbrlMessage message = new XbrlMessage("COMMON", messages.toString() + "文件大小超过" + fileSize,
						MsgLevel.Error, null);
				message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
						+ fact.getAttribute(WordDocument.gbcId));
				message.setTargetFact(fact);
				sendMessage(message);
				return -1;
			}
		} catch (RuntimeException e) {
			logger2.error("validate attachment file size", e);
		} catch (DataModelException e) {
			logger2.error("validate attachment file size", e);
		}

		return 1;
	}

	/**
	 * Expands monetary values by currency only when expandFactsEnabled is set; any failure falls
	 * back to the single original fact.
	 */
	private Fact[] expandFacts(Fact sourceFact, String id, XbrlConcept concept, BigDecimal value,
			MapItemType mapItem) {
		try {
			if (this.expandFactsEnabled) {
				return expandCurrencyFacts(sourceFact, id, concept, value, mapItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Fact[]{sourceFact};
	}

	private WdContentControl findContentControl(WdRange docSource, XdmElement parent) {
		return null;
	}

	/**
	 * Reads "textblock-as-plain-text" once and caches it; without configuration the answer is
	 * false.
	 */
	private boolean isTextBlockAsPlainText() {
		if (this.richFormatFlag == null) {
			this.richFormatFlag = false;
			if (this.templateConfig != null) {
				this.richFormatFlag = Boolean.valueOf(XmlBoolean.valueOf(this.templateConfig.getValue("common",
						"textblock-as-plain-text")));
			}
		}

		if (this.richFormatFlag != null && this.richFormatFlag.booleanValue())
			return true;

		return false;
	}
	
	/**
	 * Parses "plain-text-mode" once and caches it; without configuration it stays Default.
	 */
	private PlainTextMode getPlainTextMode() {
		if (this.plainTextMode == null) {
			this.plainTextMode = PlainTextMode.Default;
			if (this.templateConfig != null) {
				this.plainTextMode = PlainTextMode.parse(templateConfig.getValue("common", "plain-text-mode"));
			}
		}

		return this.plainTextMode;
	}

	/**
	 * In SSF plain-text mode for text blocks, a string fact containing a "data:image/" base64
	 * image gets an error asking for pictures to be inserted through the menu. Failures are only
	 * logged.
	 */
	private void validateTextBlock(Fact fact) {
		try {
			if (fact.getConcept() != null && fact.getConcept().isStringItem()
					&& this.isTextBlockAsPlainText() && this.getPlainTextMode() == PlainTextMode.SSF) {
				String text = fact.getInnerText();
				if (text != null && text.contains("data:image/") && text.contains("base64")) {
					StringBuilder messages = new StringBuilder();
					messages.append("不支持内嵌图片，请使用菜单插入图片");
					String name = XbrlHelper.getLabel(fact.getConcept(), this.getTaxonomySet(),
							LabelView.Label, "zh-CN");
					if (!StringUtils.isEmpty(name)) {
						messages.append("（ ");
						messages.append(name).append("）");
					}

					XbrlMessage message = new XbrlMessage("COMMON", messages.toString(), MsgLevel.Error, null);
					message.setTag(fact.getAttribute(WordDocument.obsavexTag) + "!"
							+ fact.getAttribute(WordDocument.gbcId));
					message.setTargetFact(fact);
					sendMessage(message);
				}
			}
		} catch (Throwable e) {
			logger2.error("validateTextBlock", e);
		}
	}

	/**
	 * Runs item checks and then files the fact: it runs simple rules, checks picture size and text
	 * blocks, drops decimals from nil simple numerics, and records serial extension facts. Without
	 * a duplicate it registers the fact. A nil duplicate is replaced. Otherwise the new fact is
	 * detached after possibly updating the kept fact or recording a conflict, and its tags are
	 * merged into the kept fact.
	 */
	private void mergeFact(Fact fact, MapItemType mapItem, XbrlConcept concept, IContentControl range) {
		if (mapItem.hasSimpleRules()) {
			try {
				this.getRuleExecutor().check(mapItem, fact, range);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (mapItem.getControlType() == ControlType.Picture) {
			this.validateFileSize(fact, true, null);
		}

		this.validateTextBlock(fact);

		if (concept != null && concept.isSimpleNumeric() && fact.isNil()) {
			fact.removeAttributeNode(QNameConstants.decimals);
		}

		if (mapItem != null && mapItem.isSerialConcept() && concept != null
				&& concept.getSchema() == this.getExtendBuilder().getTargetSchema()) {
			FactLocation factLocation = new FactLocation();
			factLocation.setTargetFact(fact);

			this.factLocations.put(fact, factLocation);
		}

		Fact f = findDuplicate(fact);
		if (f == null) {
			registerFact(fact);
			if (this.compareEnabled && mapItem.getSimpleRule() != null) {
				fact.setAttribute("tag", "http://www.xbrl-vendor.example", mapItem.name);
			}
		} else if (f.isNil()) {
			if (f.getParent() != null) {
				f.getParent().removeChild(f);
			}
			removeFact(f);

			registerFact(fact);
			if (mapItem.getSimpleRule() != null) {
				fact.setAttribute("tag", "http://www.xbrl-vendor.example", mapItem.name);
			}
			mergeOtherTags(fact, f);
		} else {
			if (StringUtils.equals(fact.getInnerText(), f.getInnerText()) == false) {
				String strValue1 = f.getInnerText();
				String strValue2 = fact.getInnerText();

				strValue1 = trim(strValue1);
				strValue2 = trim(strValue2);
				// Both values zero or empty count as equal and the kept fact is set to "0".
				if (("0".equals(strValue1) || "".equals(strValue1))
						&& ("0".equals(strValue2) || "".equals(strValue2))) {
					strValue1 = "0";
					strValue2 = "0";
					f.setInnerText(strValue1);
				}
				boolean parsed = strValue1.equals(strValue2);

				if (parsed == false) {
					// A kept fact without digits takes the new value, and its decimals for numeric
					// concepts.
					if (StringUtils.isEmpty(trimNumber(strValue1))) {
						f.setInnerText(fact.getInnerText());
						if (concept != null && concept.isNumeric()) {
							f.setDecimals(fact.getDecimals());
						}
					} else if (concept != null && concept.isNumeric()) {
						int decimals1 = f.inferredDecimals();
						int decimals2 = fact.inferredDecimals();

						// Equal inferred precision with different text is a real conflict.
						if (decimals1 == decimals2) {
							DuplicateItem inf = this.duplicateItems.get(f);
							if (inf == null) {
								inf = new DuplicateItem(f, mapItem);
								this.duplicateItems.put(f, inf);
							}
							inf.getSubItems().add(new DuplicateSubItem(fact));
						} else if (decimals1 > decimals2) {
							String tv2 = Fact.getDecimalRoundedValue(strValue1, decimals2);
							if (tv2.equals(strValue2) == false) {
								DuplicateItem inf = this.duplicateItems.get(f);
								if (inf == null) {
									inf = new DuplicateItem(f, mapItem);
									this.duplicateItems.put(f, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(fact));
							}
						} else
						{
							// The new fact is more precise: when it rounds to the kept value, the
							// kept fact takes the more precise text and decimals.
							String tv2 = Fact.getDecimalRoundedValue(strValue2, decimals1);
							if (tv2.equals(strValue1)) {
								f.setInnerText(fact.getInnerText());
								f.setDecimals(fact.getDecimals());
							} else {
								DuplicateItem inf = this.duplicateItems.get(f);
								if (inf == null) {
									inf = new DuplicateItem(f, mapItem);
									this.duplicateItems.put(f, inf);
								}
								inf.getSubItems().add(new DuplicateSubItem(fact));
							}
						}
					} else {
						DuplicateItem inf = this.duplicateItems.get(f);
						if (inf == null) {
							inf = new DuplicateItem(f, mapItem);
							this.duplicateItems.put(f, inf);
						}
						inf.getSubItems().add(new DuplicateSubItem(fact));
					}
				}

			}
			if (fact.getParent() != null) {
				fact.getParent().removeChild(fact);
			}

			mergeOtherTags(f, fact);

		}

	}

	/**
	 * 将货币类型的值转换成多个FACT并自动折算精度
	 * 
	 * @param fact
	 *            fact元素
	 * @param value
	 *            值
	 * @param concept
	 *            项目概念
	 * @param scale
	 *            精度
	 * @param itemType
	 *            指标
	 * @return 返回多个FACT对象
	 */
	private Fact[] expandCurrencyFacts(Fact fact, String value,
			XbrlConcept concept, BigDecimal scale, MapItemType itemType) {
		if (concept.isMonetaryItem()) {
			BigDecimal decimal = Decimal.parse(value);
			if (decimal != null) {
				return new Fact[] { fact };
			}
			CurrencyValue[] currencyValues = CurrencyValue.parse(value.trim(),
					getCurrencyMap(), this.repository, false);
			if (currencyValues == null || currencyValues.length == 0) {
				return new Fact[] { fact };
			}
			String unitId = fact.getUnitRef();
			CurrencyValue cy = currencyValues[0];

			if (!StringUtils.isEmpty(cy.Currency())) {
				String unitRef = this.stdUnitOfCurrency(cy.Currency());
				if (!StringUtils.isEmpty(unitRef)) {
					fact.setUnitRef(unitRef);
				}
			}

			if (cy.ContainScale()) {
				BigDecimal dvalue = Decimal.parse(cy.Value);
				if (dvalue != null) {
					fact.setInnerText(Decimal.multiply(dvalue, cy.Scale())
							.toPlainString());
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), cy.Scale(), itemType));
				} else {
					fact.setInnerText(cy.Value);
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), cy.Scale(), itemType));
				}
			} else if (cy.CurrencyPrefix()
					&& scale.compareTo(BigDecimal.ZERO) != 0
					&& scale.compareTo(BigDecimal.ONE) != 0) {
				BigDecimal dvalue = Decimal.parse(cy.Value);
				if (dvalue != null) {
					fact.setInnerText(Decimal.multiply(dvalue, scale)
							.toPlainString());
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), scale, itemType));
				} else {
					fact.setInnerText(cy.Value);
					fact.setAttribute("decimals", resolveDecimals(
							fact.getInnerText(), scale, itemType));
				}
			} else {
				fact.setInnerText(cy.Value);
				fact.setAttribute("decimals",
						resolveDecimals(fact.getInnerText(), scale, itemType));
			}

			if (currencyValues.length > 1) {
				List<Fact> factss = new ArrayList<Fact>();
				factss.add(fact);

				Fact old = fact;
				for (int i = 1; i < currencyValues.length; i++) {
					Fact nfact = this.instance.createFact(fact.getNodeName());
					// 复制属性
					try {
						for (Node anode : fact.getAttributes()) {
							nfact.setAttribute(anode.getNodeName(),
									anode.getStringValue());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (fact.getParent() != null) {
						fact.getParent().insertAfter(nfact, old);
					}

					// Copies start with the original unit and switch to the segment's own currency
					// unit when it has one.
					nfact.setUnitRef(unitId);
					CurrencyValue cy2 = currencyValues[i];

					if (!StringUtils.isEmpty(cy2.Currency())) {
						String unitRef = this
								.stdUnitOfCurrency(cy2.Currency());
						if (!StringUtils.isEmpty(unitRef)) {
							nfact.setUnitRef(unitRef);
						}
					}

					if (cy2.ContainScale()) {
						BigDecimal dvalue = Decimal.parse(cy2.Value);
						if (dvalue != null) {
							nfact.setInnerText(Decimal.multiply(dvalue,
									cy2.Scale()).toPlainString());
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), cy2.Scale(), itemType));
						} else {
							nfact.setInnerText(cy2.Value);
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), cy2.Scale(), itemType));
						}
					} else if (cy2.CurrencyPrefix()
							&& scale.compareTo(BigDecimal.ZERO) != 0
							&& scale.compareTo(BigDecimal.ONE) != 0) {
						BigDecimal dvalue = Decimal.parse(cy2.Value);
						if (dvalue != null) {
							nfact.setInnerText(Decimal.multiply(dvalue, scale)
									.toPlainString());
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), scale, itemType));
						} else {
							nfact.setInnerText(cy2.Value);
							nfact.setAttribute("decimals", resolveDecimals(
									nfact.getInnerText(), scale, itemType));
						}
					} else {
						nfact.setInnerText(cy2.Value);
						nfact.setAttribute("decimals", resolveDecimals(
								nfact.getInnerText(), scale, itemType));
					}

					factss.add(nfact);
					old = nfact;
				}

				return factss.toArray(new Fact[factss.size()]);
			}
		}
		return new Fact[] { fact };
	}

	/**
	 * 必填项检查器
	 * 
	 * @param item
	 *            当前项目或区域的映射信息
	 */
	private void checkRequiredItems(IMapInfo item) {
		if (item == null || item.getChildren() == null) {
			return;
		}

		for (IMapInfo i : item.getChildren()) {
			if (i instanceof MapItemType) {
				MapItemType map = (MapItemType) i;
				// item 产生了简单验证
				if (map.getSimpleRule() != null
						&& map.getSimpleRule().getMinOccurs() > 0
						&& !StringUtils.isEmpty(map.name)) {
					XbrlMessage msg = new XbrlMessage("MUST", map.toString()
							+ " " + "必填", map.getSimpleRule().getMsgLevel(),
							null);
					if (this.validateResult != null) {
						this.validateResult.addError(msg, map.getName());
					} else {
						this.sendMessage(msg);
					}
				}
				continue;
			}
			if (i instanceof MapRegion || i instanceof MapTuple) {
				this.checkRequiredItems(i);
				continue;
			}
		}
	}

	/**
	 * 将未提交的下拉重复表标记为已提交
	 * 
	 * @param mapping
	 *            文档映射信息
	 */
	private void retainPendingTuples(DocumentMapping mapping) {
		if (this.pendingTuples.size() == 0) {
			return;
		}
		Map<VirtualTuple, WdTable> pending = new LinkedHashMap<VirtualTuple, WdTable>(
				this.pendingTuples);
		this.pendingTuples.clear();
		for (Map.Entry<VirtualTuple, WdTable> entry : pending.entrySet()) {
			if (committedTuples.contains(entry.getKey())) {
				continue;
			}

			this.committedTuples.add(entry.getKey());
		}
	}

	/**
	 * Same commit step as retainPendingTuples, called by buildMapping after an entry is finished.
	 */
	private void flushPendingTuples(DocumentMapping mapping) {
		if (this.pendingTuples.size() == 0) { // 所有数寄都记录完了
			return;
		}
		Map<VirtualTuple, WdTable> pending = new LinkedHashMap<VirtualTuple, WdTable>(
				this.pendingTuples);
		this.pendingTuples.clear();
		for (Map.Entry<VirtualTuple, WdTable> entry : pending.entrySet()) {
			if (committedTuples.contains(entry.getKey())) {
				continue;
			}

			this.committedTuples.add(entry.getKey());
		}
	}

	/**
	 * 保存WORD文档里的图片
	 * 
	 * @param control
	 *            控件
	 */
	private String saveControlImage(WdContentControl control) {
		if (control == null || control.isShowingPlcHdr()) {
			return "";
		}
		XdmElement content = XdmHelper.element(control, "sdtContent");

		List<?> drawings = XdmHelper.descendants(content,
				WordDocument.drawing);
		XdmElement drawing = drawings.size() > 0 ? (XdmElement) drawings.get(0)
				: null;
		if (drawing == null) {
			return "";
		}

		XdmElement tmpPic = XdmHelper.descendantAny(drawing, WordDocument.picPic);

		XdmElement bobj = XdmHelper.Element(tmpPic, "blipFill", "blip");
		if (bobj == null) {
			return "";
		}
		String rid = bobj.getAttributeValue(WordDocument.embed);
		system.util.Pair p = this.wordDocument.getImage(rid);
		if (p != null) {
			if (!StringUtils.isEmpty(this.outputPath)) {
				int index = ((String) p.key).lastIndexOf("/");
				String name = ((String) p.key).substring(index + 1);
				try {
					String s = this.outputPath;
					int ff = s.lastIndexOf('/');
					if (ff != -1) {
						s = s.substring(0, ff);
					} else {
						int gg = s.lastIndexOf("\\");
						if (gg != -1) {
							s = s.substring(0, gg);
						}
					}
					this.getStorage()
							.putEntry(
									StorageGate.makePath(s, name),
									IOHelper.toBytes((InputStream) p.value));
					return name;
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				}
			}

		}
		return "";
	}

	/**
	 * 取控件对应的图片名称
	 * 
	 * @param control
	 *            控件
	 * @return 总是返回空字符串
	 */
	private String getControlImageName(HtmlControl control) {
		if (control == null || control.isShowingPlchdr()) {
			return "";
		}
		return "";
	}

	/**
	 * 检测器输出最后有不通过报告，在此强制输出
	 */
	@Override
	void onEnd() {
		if (this.tupleCountValidator != null) {
			this.tupleCountValidator.check();
		}
	}

	/**************************************************************** 统计计数方法 ****************************************************************/

	/**
	 * 应用计数区域
	 * 
	 * @param itemRegion
	 *            计数区域（可能是重复表也可能是合计行）
	 * @param control
	 *            计数标志控件（一个重复表中有多个计数标志，所以每个计数标志都会触发一次计数操作，该参数就代表执行本次操作的计数标志控件）
	 */
	private void applyCountRegion(IItemRegion itemRegion,
			WdContentControl control) {
		XbrlConcept concept = this._dts.getConcept(itemRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ itemRegion.getCountConcept());
			return;
		}

		Fact fact = null;

		QName conName = concept.getQName();
		List<Fact> facts = this.factsByName.get(conName);
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			this._instance.appendChild(fact);
			this.registerFact(fact);
		}

		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		if (isBoolean) {
			if (XmlBoolean.valueOf(fact.getInnerText())) { // ture的时候就没必要再判断了
				return;
			}
		}

		int count = this.countFilledWordControls(itemRegion, control, 0,
				isBoolean);

		if (isBoolean) {
			fact.setInnerText(count > 0 ? "true" : "false");
		} else {
			int origin = Int32.parse(fact.getInnerText(), 0);
			fact.setInnerText(Integer.toString(origin + count));
		}
	}

	/**
	 * 计数至少（1）填了多少word控件
	 * 
	 * @param region
	 *            需要统计的区域的映射信息
	 * @param control
	 *            当前控件
	 * @param count
	 *            原数量
	 * @return 含当前控件内的数量
	 */
	private int countFilledWordControls(IMapInfo region, IWordControl control,
			int count, boolean trunc) {
		if (region.getChildren() == null || region.getChildren().size() <= 0) {
			return count;
		}

		for (IMapInfo region2 : region.getChildren()) {
			List<IWordControl> contls = this.wordDocument
					.getContentControlsFromName(region2.getName());
			if (contls == null || contls.size() <= 0) {
				continue;
			}

			if (region2 instanceof MapItemType) {
				MapItemType item = (MapItemType) region2;
				if (!((Object) item instanceof MapMultiple)
						&& !((Object) item instanceof MapMeasure)) {
					for (IWordControl cc : contls) {
						String text = CLRString.trim(cc.getInnerText());
						if (!StringUtils.isEmpty(text)) {
							count++;
							if (trunc) {
								return count;
							}
						}
					}
				}
			}
			if (region2.getChildren() != null
					&& region2.getChildren().size() > 0) {
				for (IWordControl cc : contls) {
					count = countFilledWordControls(region2, cc, count, trunc);

					if (trunc && count > 0) {
						return count;
					}

				}
			}
		}

		return count;
	}

	/**
	 * 至少填了多少html控件
	 * 
	 * @param region
	 *            需要统计的区域的映射信息
	 * @param control
	 *            当前控件
	 * @param count
	 *            原数量
	 * @return 含当前控件内的数量
	 */
	private int countFilledHtmlControls(IMapInfo region, HtmlControl control,
			int count, boolean trunc) {
		if (region.getChildren() == null || region.getChildren().size() <= 0) {
			return count;
		}

		for (IMapInfo region2 : region.getChildren()) {
			List<HtmlControl> contls = this.valueDocument
					.getContentControlsFromName(region2.getName());
			if (contls == null || contls.size() <= 0) {
				continue;
			}

			if (region2 instanceof MapItemType) {
				MapItemType item = (MapItemType) region2;
				if (!((Object) item instanceof MapMultiple)
						&& !((Object) item instanceof MapMeasure)) {
					for (HtmlControl cc : contls) {
						String text = CLRString.trim(cc.getInnerText());
						if (!StringUtils.isEmpty(text)) {
							count++;
							if (trunc) { // 截断操作，不需要精确计数，有填到一个就马上返回
								return count;
							}
						}
					}
				}
			}
			if (region2.getChildren() != null
					&& region2.getChildren().size() > 0) {
				for (HtmlControl cc : contls) {
					count = countFilledHtmlControls(region2, cc, count, trunc);
					if (trunc && count > 0) {
						return count;
					}
				}
			}
		}

		return count;
	}

	/**
	 * 进入区域前，按照映射信息把控件里的值导入到实例里
	 * 
	 * @param region
	 *            区域的映射信息 用该区域去过滤当前控件的子级的EVA事件
	 * @param mapping
	 *            文档映射信息
	 * @param control
	 *            当前控件 保存结果到实例
	 * @param tuple
	 *            上层Tuple
	 */
	private void mapRegionFacts(IMapInfo region, DocumentMapping mapping,
			HtmlControl control, XdmElement tuple) {
		if (!(region instanceof IItemRegion)) {
			return;
		}
		if (region.getMapType() == MapType.Section
				|| region.getMapType() == MapType.Region) {

		} else {
			return;
		}

		IItemRegion subRegion = (IItemRegion) region;

		if (subRegion == null) {
			return;
		}

		if (!StringUtils.isEmpty(subRegion.getConcept())) {
			MapItem item = new MapItem(mapping);
			item.setName(region.getName());
			item.setConcept(subRegion.getConcept());
			item.setPeriodRef(subRegion.getPeriodRef());
			if (subRegion.getAxisValues() != null) {
				for (AxisValue av : subRegion.getAxisValues()) {
					item.addAxisValue(av);
				}
			}

			this.mapRegionFacts(item, mapping, control, tuple);
			return;
		} else if (!StringUtils.isEmpty(subRegion.getCountConcept())) {
			this.applyCountRegionToControl(subRegion, control);
			return;
		}
	}

	/**
	 * Counts each control at most once through controlTypeSet. The count fact is created on first
	 * need with the control's tag, the period or period-end context by period type, and, for
	 * integer counts, decimals 0 and the pure unit. Later controls add to the same fact; booleans
	 * stop once true.
	 */
	private void applyCountRegionToControl(IItemRegion subRegion,
			HtmlControl control) {
		if (control != null) {
			if (this.controlTypeSet.contains(control)) {
				return;
			}
		}
		this.controlTypeSet.add(control);
		XbrlConcept concept = this._dts.getConcept(subRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ subRegion.getCountConcept());
			return;
		}
		Fact fact = null;
		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		QName conName = concept.getQName();
		List<Fact> facts = this.factsByName.get(conName);
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			fact.setAttribute("tag", "http://www.vendor.example", control.getTag()); // 为fact设置控件tag的属性
			this._instance.appendChild(fact);
			// 表格的计数标签是临时的（只是为了统计表格内的控件）,不存在现实中的场景，所以意义上是属于区域内的
			fact.setContextRef(concept.getPeriodType() == PeriodType.Duration ? this.ctxIdThisPeriod
					: this.ctxIdThisPeriodEnd);
			if (!isBoolean) {
				fact.setDecimals("0");
				fact.setUnitRef(this.pureUnitId);
			}
			this.registerFact(fact);
		}
		if (isBoolean) {
			if (XmlBoolean.valueOf(fact.getInnerText())) { // ture的时候就没必要再判断了
				return;
			}
		}

		int count = this.countFilledHtmlControls(subRegion, control, 0,
				isBoolean);

		if (isBoolean) {
			fact.setInnerText(count > 0 ? "true" : "false");
		} else {
			int origin = Int32.parse(fact.getInnerText(), 0);
			fact.setInnerText(Integer.toString(origin + count));
		}
	}

	/**
	 * Makes sure a count region has a fact, writing "false" or "0" with the standard context when
	 * none exists yet.
	 */
	private void initRegionFact(IItemRegion subRegion) {
		XbrlConcept concept = this._dts.getConcept(subRegion
				.getCountConcept());
		if (concept == null) {
			logger2.info("concept not found: "
					+ subRegion.getCountConcept());
			return;
		}
		boolean isBoolean = concept.isTypeOf(ConceptType.BooleanItem);
		QName conName = concept.getQName();
		List<Fact> facts = this.factsByName.get(conName);
		Fact fact = null;
		if (facts != null && facts.size() > 0) {
			fact = facts.get(0);
		} else {
			fact = this._instance.createFact(conName);
			this._instance.appendChild(fact);
			// 表格的计数标签是临时的（只是为了统计表格内的控件）,不存在现实中的场景，所以意义上是属于区域内的
			fact.setContextRef(concept.getPeriodType() == PeriodType.Duration ? this.ctxIdThisPeriod
					: this.ctxIdThisPeriodEnd);
			if (!isBoolean) {
				fact.setDecimals("0");
				fact.setUnitRef(this.pureUnitId);
			}

			fact.setInnerText(isBoolean ? "false" : "0");
			this.registerFact(fact);
		}
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this._dts = taxonomySet;
	}

	/**
	 * The usage passed to buildInstanceDocument wins; before that the context's usage is returned,
	 * or null without a context.
	 */
	public XbrlUsage getXbrlUsage() {
		if (this.xbrlUsage != null) {
			return this.xbrlUsage;
		}
		if (this.htmlContext != null) {
			return this.htmlContext.getXbrlUsage();
		}
		return null;
	}

	/**
	 * 检测区域内是否有必填但未填的控件
	 * 
	 * @param parent
	 *            Html控件
	 * @param mapInfo
	 *            与Html控件对应的映射信息
	 */
	void checkRequiredControls(HtmlControl parent, IMapInfo mapInfo) {
		if (this.valueDocument == null || parent == null || mapInfo == null
				|| mapInfo.getChildren() == null) {
			return;
		}

		ValueDocument doc = parent.getOwnerDocument() instanceof ValueDocument ? parent
				.getOwnerDocument() : null;
		if (doc == null) {
			doc = this.valueDocument; // 强制使用当前主文档
		}
		for (IMapInfo info : mapInfo.getChildren()) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType) info;
				SimpleRule rule = item.getRequiredRule(false);
				if (rule == null) { // 不必填，就不必判断了
					continue;
				}

				String name = item.name;
				if (StringUtils.isEmpty(name)) {
					continue;
				}

				List<HtmlControl> controls = doc.getContentControlsFromName(
						name, parent);
				if (controls != null && controls.size() != 0) { // 正在的必填项已给值
					continue;
				}
				XbrlMessage msg = new XbrlMessage("MUST", "请填写“"
						+ item.toString() + "” ", rule.getMsgLevel(), null);

				this.sendMessage(msg);
			} else if (info instanceof MapRegion || info instanceof MapTuple) {
				HtmlControl childCon = doc.getContentControlFromName(info
						.getName());
				if (childCon != null && childCon.isDecedantOf(parent)) {
					this.checkRequiredControls(childCon, info);
				}
			}
		}
	}

	/**
	 * 获取参数值
	 * 
	 * @param key
	 *            参数名
	 * @return 参数值（未找到则返回null）
	 */
	public Object getParameterValue(String key) {
		if (key == null || this.htmlContext == null) {
			return null;
		}

		Object result = this.htmlContext.getXdbParams().get(key);
		if (result == null) {
			result = this.htmlContext.getXdbParams().get(key.toUpperCase());
		}

		if (result instanceof String && this.templateConfig != null
				&& key.equals(this.templateConfig.getValue("common",
						"chapter.context.occ.value"))) {
			String value = (String) result;
			String occLen = this.templateConfig.getValue("common",
					"chapter.context.occ.length." + key);
			if (StringUtils.isEmpty(occLen)) {
				occLen = this.templateConfig.getValue("common",
						"chapter.context.occ.length");
			}

			if (!StringUtils.isEmpty(occLen)) {
				int length = Int32.parse(occLen, 0);
				if (length > 0) {
					value = StringUtils.leftPad(value, length, '0');
				}
			}

			return value;
		}

		return result;
	}

	/**
	 * Tuple parent facts created by matchOption, keyed by MapTuple name; separate from
	 * elementCache, so the two paths do not share tuple facts.
	 */
	private HashMap<String, XdmElement> _groupFacts;

	/**
	 * 应用枚举值类型的规范化值转换。
	 */
	private void applyEnumNormalization() {
		try {
			Object meta = getTaxonomySet().getProperty("__META");
			if (meta == null && getTaxonomySet().getBaseTaxonomySet() != null) {
				meta = getTaxonomySet().getBaseTaxonomySet().getProperty("__META");
			}

			if (meta == null || !(meta instanceof TaxonomyMeta))
				return;

			if (factsByName == null)
				return;

			TaxonomyMeta tm = (TaxonomyMeta) meta;
			if (tm != null) {
				for (Map.Entry<QName, QName> e : tm.getConceptEnumTypes().entrySet()) {
					QName enumname = e.getKey();
					List<Fact> items = factsByName.get(enumname);
					if (items == null || items.size() <= 0)
						continue;

					EnumType et = tm.getConceptEnumType(e.getValue());
					if (et == null)
						continue;
					for (Fact fact : items) {
						String oldValue = fact.getInnerText();
						String newValue = et.normalize(oldValue);
						if (!StringUtils.equals(oldValue, newValue)) {
							fact.setInnerText(newValue);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of the first option marked default in the item's select list, or null when
	 * the list or a default is missing.
	 */
	private String getDefaultOptionValue(DocumentMapping mapping, MapItemType item) {
		XmtSelect setting = mapping.getTemplate().getOptions().getSelectById(item.getSelectOptions());
		if (setting != null) {
			List<XmtOption> list = setting.getOptions();
			for (int i = 0; i < list.size(); i++) {
				XmtOption opt = list.get(i);
				if (opt == null)
					continue;
				if (opt.isDefault()) {
					return opt.getValue();
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * When controlFact carries a tag different from factItem's, appends "tag!id" of controlFact
	 * and then controlFact's own other-tags to factItem's other-tags, separated by "|". Empty
	 * other-tags plus tag "A", id "c3" and other-tags "B!c1" give "A!c3|B!c1".
	 */
	private void mergeOtherTags(Fact factItem, Fact controlFact) {
		if (factItem == null || controlFact == null)
			return;

		String oldTag = controlFact.getAttributeValue(tagName);
		if (StringUtils.isEmpty(oldTag) || oldTag.equals(factItem.getAttributeValue(tagName))) {
			return;
		}

		String tagValue = factItem.getAttributeValue(obsavexOtherTags);
		String otherTag = controlFact.getAttributeValue(obsavexOtherTags);

		String id = controlFact.getAttributeValue(idName);
		String newTag = oldTag + "!" + id;
		if (StringUtils.isEmpty(tagValue)) {
			tagValue = newTag;
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(tagValue);
			sb.append("|");
			sb.append(newTag);
			tagValue = sb.toString();
		}

		if (!StringUtils.isEmpty(otherTag)) {
			StringBuilder sb = new StringBuilder();
			sb.append(tagValue);
			sb.append("|");
			sb.append(otherTag);
			tagValue = sb.toString();
		}

		factItem.setAttribute(obsavexOtherTags, tagValue);
	}

	/**
	 * The template path followed by the platform separator.
	 */
	String getTemplateDirectory() {
		StringBuilder sb = new StringBuilder();
		sb.append(_report.getTemplatePath());
		sb.append(File.separator);
		return sb.toString();
	}

	/**
	 * Reads template.ini from the template directory; when reading fails it returns a
	 * TemplateConfig built with true, so callers always get an object.
	 */
	TemplateConfig loadTemplateConfig(String templateDir) {
		String templateConfig = StorageGate.makePath(templateDir, "template.ini");
		try {
			return new TemplateConfig(templateConfig);
		} catch (IOException e) {
			e.printStackTrace();
			return new TemplateConfig(true);
		}
	}

	/**
	 * The tag node is not used; the value comes from the three-argument getCellValue.
	 */
	public CellValue getCellValue(String baseValue, XdmElement instance, IContentControl item, XdmElement tagNode) {
		return getCellValue(baseValue, instance, item);
	}

	/**
	 * Stores a note by name; a null name or empty value is ignored and a later value for the same
	 * name replaces the earlier one.
	 */
	private void putTagValue(String name, String value) {
		if (notes == null)
			notes = new HashMap<String, String>();

		if (name == null || StringUtils.isEmpty(value))
			return;

		notes.put(name, value);
	}

	/*
	 * 根据映射项与取值生成事实，并追加到实例中。
	 */
	@Override
	boolean matchOption(String value, String elName, HtmlControl itemData, MapItemType mapItem, XdmElement node,
			XmtSelect choice, MatchResult choiceResult) {
		ContentOutControlInfo diffInfo = new ContentOutControlInfo();

		XdmElement _instance = (node == null ? instance : node);
		XbrlConcept pConcept = null;
		if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
			pConcept = this.getTaxonomySet().getConcept(mapItem.getParentConcept());
		}
		XbrlConcept dangConcept = null;
		if (mapItem.isSerialConcept() && itemData != null && serialContext != null) {
			XbrlConcept dang = serialContext.GetConcept(itemData);
			if (dang != null) {
				dangConcept = dang;
			}
		}

		// 如果是扩展单元，不需要直接指定名称。
		if (mapItem.getExtendConcept() != null) {
			mapItem.setConcept(null);
			elName = null;
		}

		if (StringUtils.isEmpty(elName) && mapItem.getExtendConcept() != null) {
			XbrlConcept c = this.getExtendBuilder().BuildConcept(mapItem.getExtendConcept(), mapItem);
			if (c != null) {
				elName = c.getPrefixedName();
			}
		}

		if (!StringUtils.isEmpty(elName)) {
			XbrlConcept concept = dangConcept == null ? _dts.getConcept(elName) : dangConcept;
			if (concept == null) {
				reportMissingElement(elName, mapItem.getName());
				return false;
			}

			QName qName = concept.getQName();

			String nameSpace = qName.getNamespaceURI();
			String sampleValue = value;
			String newValue = value;
			boolean isNil = false;
			// 格式化后是否适用
			boolean isApp = true;

			/* 格式化数值 */
			if (concept != null && !StringUtils.isEmpty(sampleValue)) {
				String tempValue = CLRString.trim(sampleValue);
				if (StringUtils.isEmpty(tempValue)) {
					newValue = tempValue;
				}
				// 自动进行格式化处理
				newValue = formatValue(newValue, concept, mapItem, itemData, _isApp);
				isApp = _isApp.isApp();
			}

			if (StringUtils.isEmpty(newValue)) {
				newValue = "";
				isNil = true;
				// 如果任意，同时没有一个数据，则不创建元素。
				if (mapItem.isOptional() && mapItem.getSetDbAction() == null)
					return false;
			}

			GenericMutable<BigDecimal> outValue = new GenericMutable<BigDecimal>();
			// 数值类型需要提取数值
			if (concept.isSimpleNumeric()) {
				// Numeric text is extracted with the select options turned off, so option lookup
				// cannot replace the number.
				newValue = resolveNumericValue(itemData, newValue, mapItem, _instance, outValue);
			}
			this.parseCurrency(nameSpace);

			Fact tmpFact = instance.createFact(qName);
			// 前缀信息
			if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(mapItem.getPrefix())) {
				StringBuilder sb = new StringBuilder();
				sb.append(mapItem.getPrefix());
				sb.append(newValue);
				newValue = sb.toString();
			}

			// 后缀信息
			if (!StringUtils.isEmpty(newValue) && !StringUtils.isEmpty(mapItem.getSuffix())) {
				StringBuilder sb = new StringBuilder();
				sb.append(newValue);
				sb.append(mapItem.getSuffix());
				newValue = sb.toString();
			}

			// 针对数值进行过滤策略。
			String outValue2 = DataFixer.FilterValue(concept, newValue);
			tmpFact.setInnerText(outValue2);
			if (newValue == null || newValue.length() == 0) {
				tmpFact.setNil(true);
			}

			if (concept != null) {
				// contextRef, period type, decimals, unitRef
				ContextBuilder ctxBuilder = getContextBuilder(getMapping());
				String ctxId = null;
				try {
					ctxId = ctxBuilder.build(concept, mapItem);
				} catch (Exception e) {
					logger2.error("build select sub value context", e);
				}
				if (!StringUtils.isEmpty(ctxId)) {
					tmpFact.setAttribute("contextRef", ctxId);
				}

				try {
					if (StringUtils.isEmpty(tmpFact.getAttributeValue(QNameConstants.contextRef))) {
						switch (concept.getPeriodType()) {
						case Instant:
							tmpFact.setContextRef(ctxIdThisPeriodEnd);
							break;
						case Duration:
							tmpFact.setContextRef(ctxIdThisPeriod);
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					logger2.error("process select sub value context", e);
				}

				if (concept.isNumeric()) {
					if (!isNil) {
						tmpFact.setAttribute("decimals", resolveDecimals(tmpFact.getInnerText(), outValue.value, mapItem));
					}

					// 单位处理
					bindUnit(tmpFact, mapItem, concept, _instance);

					this.normalizeMonetaryValue(tmpFact, outValue2, concept);
				}
				if (isNil)
					tmpFact.setNil(true);

				// 虚拟父元素处理。策略：如果当前作用域节点就是父元素，则直接作为其子节点，反之需要获取或创建一个虚拟父节点。
				if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
					{
						XbrlConcept parentConcept = _dts.getConcept(mapItem.getParentConcept());
						if (parentConcept == null || _instance == null || !_instance.getNodeName().equals(parentConcept.getQName()))// 如果ParentHint与作用域名称相同，则不再创建虚拟父节点。
						{
							if (parentConcept != null) {
								QName pQN = parentConcept.getQName();
								Object p = null;
								List<Fact> items = this.factsByName.get(pQN);

								if (items != null && items.size() != 0) {
									p = items.get(0);
								} else {
									Fact fp = instance.createFact(pQN);
									instance.appendChild(fp);
									registerFact(fp);
									p = fp;
								}
								_instance = (XdmElement) p;
							} else {
								logger2.error("虚拟父元素不存在：" + mapItem.getParentConcept());
							}
						}
					}
				} else {
					// 显示指定嵌套关系
					MapTuple parent = mapItem.getParent() instanceof MapTuple ? (MapTuple) mapItem.getParent() : null;
					if (parent != null) {
						XbrlConcept parentConcept = _dts.getConcept(parent.getConcept());
						if (parentConcept != null) {
							// A tuple mapping's parent fact is looked up in _groupFacts by name or
							// created under the scope, with default-valued children built once.
							if (!_instance.getLocalName().equals(parentConcept.getName())) {
								// 查询或创建父元素
								if (_groupFacts == null)
									_groupFacts = new HashMap<String, XdmElement>();
								XdmElement nl = _groupFacts.get(parent.getName());
								if (nl == null) {
									Fact fp = instance.createFact(parentConcept.getQName());
									fp.setTag(parent.getName());
									nl = fp;
									_instance.appendChild(nl);
									_groupFacts.put(parent.getName(), nl);
									// 外包的同时需要创建子项
									for (IMapInfo schi : parent.getChildren()) {
										if (schi instanceof MapItemType) {
											MapItemType schms = (MapItemType) schi;
											String defValue = schms.getDefaultValue();
											if (!StringUtils.isEmpty(defValue)) {
												HtmlControl ctable = new HtmlControl();
												ctable.setValue(defValue);
												ctable.setTag(schms.getName());
												this.buildFactFromControl(schms, mapping, nl, ctable);
											}
										}
									}
								}
								_instance = nl;
							}
						}
					}
				}

				_instance.appendChild(tmpFact);
				if (diffInfo.IsDiff) {
					diffInfo.TargetFact = tmpFact;
					this.reportDiff(diffInfo);
				}
				cacheRuleItem(mapItem);

				/**
				 * 规则：如果数值类型为MonetaryItemType，则展开为多个事实进行输出。
				 */
				Fact[] facts;
				if (concept.isMonetaryItem()) {
					facts = this.expandFacts(tmpFact, tmpFact.getInnerText(), concept, outValue.value, mapItem);
				} else {
					facts = new Fact[] { tmpFact };
					if (!isApp) {
						this.__inapplicableFacts.add(tmpFact);
					}
				}

				for (Fact fact : facts) {
					if (!isApp && facts.length == 1 && tmpFact == fact) {
						this.__inapplicableFacts.add(fact);
					}

					this.mergeFact(fact, mapItem, concept, itemData);
				}

				// The source tag attribute is removed after merging, so only the gbc attributes
				// remain on the written fact.
				tmpFact.removeAttributeNode(WordDocument.obsavexTag);

				return true;
			}
		}

		return false;
	}

	/**
	 * 提取数值
	 * 
	 * @param mapItem
	 * @param itemData
	 * @param newValue
	 * @param node
	 * @param outValue
	 */
	String resolveNumericValue(HtmlControl itemData, String newValue, MapItemType mapItem, XdmElement node,
			GenericMutable<BigDecimal> outValue) {
		String fixedNumberValue;

		// 不应用子项选择条件
		String oldValue = null;
		if (mapItem == null) {
			fixedNumberValue = normalizeValue(itemData, newValue, mapItem, node, outValue);
		} else {
			try {

				oldValue = mapItem.getSelectOptions();
				mapItem.setSelectOptions(null);

				fixedNumberValue = normalizeValue(itemData, newValue, mapItem, node, outValue);
			} finally {
				mapItem.setSelectOptions(oldValue);
			}
		}

		return fixedNumberValue;
	}

	/**
	 * Sends "元素未找到" with the element name, as a warning in degrade mode and as an error otherwise.
	 */
	void reportMissingElement(String eleName, String tag) {
		StringBuilder sb = new StringBuilder();
		sb.append("元素未找到：");
		sb.append(eleName);
		XbrlMessage msg = new XbrlMessage();
		msg.setTag(tag);
		msg.setMessage(sb.toString());
		msg.setId("0");
		msg.setLevel(degradeMode ? MsgLevel.Warning : MsgLevel.Error);
		this.sendMessage(msg);
	}

	/**
	 * Pads or rounds the fact's text to the given scale with HALF_UP and returns the result. "7"
	 * with 2 gives "7.00", "1.5" with 3 gives "1.500", "12.345" with 2 gives "12.35". Empty text
	 * with a positive scale returns "" and leaves the fact unchanged. leftPad never shortens "0",
	 * so "7" with scale 0 gives "7.0".
	 */
	private static String normalizeDecimals2(Fact tmpFact, int scale) {
		String targetValue = tmpFact.getInnerText();
		if (StringUtils.isEmpty(targetValue) && scale > 0) {
			return "";
		}
		String oldValue = targetValue;

		int dotPos = targetValue.indexOf(".");
		if (dotPos == -1) {
			targetValue += "." + StringUtils.leftPad("0", scale, '0');
		} else
		{
			int dd = scale - (targetValue.length() - 1 - dotPos);
			if (dd > 0) {
				targetValue += StringUtils.leftPad("0", dd, '0');
			}
			// 如果小数位多于指定位数，则进行四舍五入。
			else if (dd < 0) {
				BigDecimal bigV = new BigDecimal(targetValue);
				bigV = bigV.setScale(scale, RoundingMode.HALF_UP);
				targetValue = bigV.toPlainString();
			}
		}

		if (targetValue != oldValue) {
			tmpFact.setInnerText(targetValue);
		}

		return targetValue;
	}

	/**
	 * Exact match against the comma-separated parts of the value's text: "A,B" contains "B", while
	 * "A, B" does not, since the part is " B".
	 */
	private static boolean containsItem(Object itemValue, String compareStr) {
		if (itemValue == null) {
			return false;
		}

		for (String item : itemValue.toString().split(",")) {
			if (item.equals(compareStr)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * 符合以下条件才进行匹配（取PRECISION_VALUE）： 
	 * 1.PRODUCT_TYPE不能为空；
	 * 2.REPORT_TYPE不能为空；
	 * 3.FUND_CLASS包含axis的occref的值；
	 * 4.PERIOD包含periodref的值
	 * 
	 * 匹配权重 1.同时符合4个条件的为第一权重 2.只符合条件1,2,3的为第二权重 3.只符合条件1,2,4的为第三权重 4.只符合条件1,2的为第四权重 
	 * 5.只符合条件2,3,4的为第五权重 6.只符合条件2,3的为第六权重 7.只符合条件1的为第七权重 8.只符合条件2的为第八权重 
	 * 9.任何条件都不符合的为第九权重
	 * 
	 * 描述： 
	 * 1.一条数据符合某个权重，则会跳过之前所有校验对比，去取这个权重的值 
	 * 2.若符合条件的数据中出现多个相同权重的，则随机取值 
	 * 3.若这批相同权重的数据中有的值为-1，则忽略取值
	 */
	private static String selectFactValue(MapItemType item, List<Map> lists) {
		String factValue = "";
		if (lists != null) {
			String fundClass = "";
			if (item.getAxisValues() != null) {
				fundClass = ((AxisValue) item.getAxisValues().get(0)).getOccRef();
			}
			String period = StringUtils.isEmpty(item.getPeriodRef()) ? "本期" : item.getPeriodRef();

			Map<String, String> valueMaps = new HashMap<String, String>();
			for (Map map : lists) {
				if (map.get("CONCEPT_ID").equals(item.getConcept())) {
					// 第一权重
					if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("FUND_CLASS"), fundClass) && containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("1", map, valueMaps);
					}
					// 第二权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("FUND_CLASS"), fundClass)) {
						putPrecisionValue("2", map, valueMaps);
					}
					// 第三权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null
							&& containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("3", map, valueMaps);
					}
					// 第四权重
					else if (map.get("PRODUCT_TYPE") != null && map.get("REPORT_TYPE") != null) {
						putPrecisionValue("4", map, valueMaps);
					}
					// 第五权重
					else if (map.get("REPORT_TYPE") != null && containsItem(map.get("FUND_CLASS"), fundClass)
							&& containsItem(map.get("PERIOD"), period)) {
						putPrecisionValue("5", map, valueMaps);
					}
					// 第六权重
					else if (map.get("REPORT_TYPE") != null && containsItem(map.get("FUND_CLASS"), fundClass)) {
						putPrecisionValue("6", map, valueMaps);
					}
					// 第七权重
					else if (map.get("PRODUCT_TYPE") != null) {
						putPrecisionValue("7", map, valueMaps);
					}
					// 第八权重
					else if (map.get("REPORT_TYPE") != null) {
						putPrecisionValue("8", map, valueMaps);
					}
					// 第九权重
					else {
						putPrecisionValue("9", map, valueMaps);
					}
				}
			}
			if (valueMaps.size() > 0) {
				// 取权重最大的值
				List<String> keys = new ArrayList<String>(valueMaps.keySet());
				// putPrecisionValue keeps at most one entry, so the first key is the best grade
				// found.
				factValue = valueMaps.get(keys.get(0));
			}
		}
		return factValue;
	}

	/**
	 * Keeps the map at one entry. A value for the grade already stored replaces it, even "-1". A
	 * new grade is taken only when its value is not "-1" and its number is lower than the stored
	 * grade, which is then removed. Rows without PRECISION_VALUE are ignored.
	 */
	private static void putPrecisionValue(String key, Map map, Map<String, String> valueMaps) {
		Object value = map.get("PRECISION_VALUE");
		if (value == null) {
			return;
		}

		if (valueMaps.get(key) != null) {
			// 注意： 这是随机取值的
			valueMaps.replace(key, value.toString());
			logger2.info("有多条相同的数据，随机取值ID为 ' " + map.get("ID") + " ' 的值进行下次比对，此次取值并不代表最终取值！");
		} else {
			if(!"-1".equals(map.get("PRECISION_VALUE"))) {
				if (valueMaps.size() > 0) {
					List<String> keys = new ArrayList<String>(valueMaps.keySet());
					if (Integer.valueOf(key) < Integer.valueOf(keys.get(0))) {
						valueMaps.remove(keys.get(0));
						valueMaps.put(key, value.toString());
					}
				} else {
					valueMaps.put(key, value.toString());
				}
			}
		}
	}

}
