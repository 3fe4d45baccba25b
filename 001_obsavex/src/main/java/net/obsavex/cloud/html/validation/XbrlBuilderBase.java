package net.obsavex.cloud.html.validation;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.XdbService;
import net.obsavex.cloud.word.service.report.impl.TemplateConfig;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.CurrencyValue;
import org.xbrl.word.report.DataInfo;
import org.xbrl.word.report.ExtendBuilder;
import org.xbrl.word.report.FactLocation;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.UnitBuilder;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.ComplexRule;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.SimpleRuleExecutor;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.RangeUtils;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import com.baidu.translate.MD5;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.PkMapInfoUtil;
import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.ArcroleRef;
import net.obsavex.xbrl.core.ArcroleType;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Currencies;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.core.formula.AssertionSet;
import net.obsavex.xbrl.core.formula.FormulaProcessor;
import net.obsavex.xbrl.core.messages.CalcDetail;
import org.apache.commons.lang.ArrayUtils;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.FormulaBuilder;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.EmptyControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.core.AxisSmartTagging;
import org.xbrl.word.tagging.core.TaggingOptions;
import org.xbrl.word.template.MatchResult;
import org.xbrl.word.template.mapping.CheckLevel;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.FixedDataType;
import org.xbrl.word.template.mapping.FormatStyle;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapMultiple;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.PDF2Word;
import org.xbrl.word.utils.ScaleCellValue;
import org.xbrl.word.utils.StringHelper;
import org.xml.sax.InputSource;
import system.io.IOHelper;
import system.io.Path;
import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.lang.type.TypeContext;
import system.lang.type.TypeException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleMoment;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;
import system.text.Html2Text;
import system.web.HttpUtility;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder
{
    private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
    /**
     * Same qualified name that convertPdfFiles builds inline to fetch the typed-file list from the
     * formula parameters; each item of that list is a three-part 'type|path|…' string.
     */
    public static final QName QNameTypedFiles = IQName.get("http://www.sse.com.cn/cbm","typedFiles"); 
    
    /**
     * Instance being built; after setXbrlInstance this field and the package-level instance field
     * refer to the same object, and the unit, context and extend builders capture whichever
     * instance is current when they are first created.
     */
    protected XbrlInstance _instance;

    /**
     * 报表文档模板
     */
    protected XmtTemplate _template;

    /**
     * 生成的xbrl instance
     */
    XbrlInstance instance;

    /**
     * instance context builder
     */
    ContextBuilder contextBuilder;
    /**
     * Created lazily by getUnitBuilder and afterwards only reconfigured, never replaced;
     * getContextBuilder copies the context naming into it so unit ids and context ids follow the
     * same scheme.
     */
    private UnitBuilder unitBuilder;
    
    /** 配置 */
    TemplateConfig templateConfig;

    /**
     * Mapping consulted by the cell lookups, rule indexing, ignore-rule checks and sendMessage;
     * several of those paths read it without a null check, so it must be assigned before facts are
     * built or formula messages arrive.
     */
    DocumentMapping mapping;

    /**
     * Date cache handed to each ContextBuilder that getContextBuilder creates and, through
     * applyDateCache, to the formula builder before a formula run.
     */
    XmtDateCache dateCache;

    /**
     * 报表的 taxonomySet
     */
    private TaxonomySet reportTaxonomySet;

    /**
     * Taxonomy set used by buildCustomFact, the label lookups, getTaxonomySet and the custom-type
     * and tuple checks; createFact instead resolves concepts against the report's taxonomy set
     * captured in the constructor.
     */
    protected TaxonomySet _dts;

    /**
     * Index of facts by element name, rebuilt by setXbrlInstance and kept current by registerFact
     * and removeFact; each list is in registration order, and findDuplicate walks it from the end
     * so the most recent fact is found first.
     */
    Map<QName, List<Fact>> factsByName;

    /**
     * When true, createFact goes on with an empty value instead of returning null, and an existing
     * fact hit by a blank value is removed; setReportSetting overwrites this with the setting's
     * override flag.
     */
    boolean keepEmptyFacts = true;

    private XbrlStorage storage;
    
    SerialItemContext serialContext;
    
    ControlCellGroup controlGroup = new ControlCellGroup();
    
    /**
     * Null until sendMessage first handles a formula message; it then holds whether the mapping's
     * runtime class has a public getAssertionLevel(String) method, so the reflection probe runs
     * only once.
     */
    private Boolean assertionLevelSupported;
    
    private ContextNaming contextNaming = ContextNaming.Default;
    
    /**
     * counter feeds every synthetic id this builder makes, both the 'T'-prefixed ids written onto
     * XML elements and the plain numeric ids of control groups, so the two kinds never share a
     * number.
     */
    int counter, errorCount;

    protected HtmlReport _report;
    
    public ContextNaming getContextNaming() {
        return contextNaming;
    }

    public void setContextNaming(ContextNaming caseNum) {
        this.contextNaming = caseNum;
    }
    
    /**
     * Returns the live index rather than a copy, so callers that change its lists change what
     * registerFact and findDuplicate see.
     */
    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return factsByName;
    }

    public DocumentMapping getMapping() {
        return mapping;
    }

    /**
     * Creates the storage on first use with fixed arguments when setStorage has not supplied one;
     * saveEntries writes through this getter.
     */
    public XbrlStorage getStorage() {
        if (storage == null) {
            storage = XbrlStorage.createStorage(0, "http://zip.local/");
        }
        return storage;
    }

    void setStorage(XbrlStorage storage) {
        this.storage = storage;
    }
    
    public XmtTemplate getActiveTemplate() {
        return _template;
    }

    /**
     * Creates the unit builder on the first call from this builder, the instance field and the
     * report; later calls return the same object, so it keeps the instance that was current at
     * creation.
     */
    private UnitBuilder getUnitBuilder(){
        if(unitBuilder == null){
            unitBuilder = new UnitBuilder(this,instance,_report);
        }
        return unitBuilder;
    }
    
    @Override
    public XbrlInstance getXbrlInstance() {
        return _instance;
    }

    /**
     * Assigns both instance fields and rebuilds factsByName from the instance's getAllFacts(true),
     * or an empty map for null, so the index is never null afterwards; the FactGroup buckets in
     * factGroups are left as they were.
     */
    public void setXbrlInstance(XbrlInstance value) {
        this._instance = value;
        instance = (_instance == null) ? null : value;
        if (value == null) {
            factsByName = new HashMap<QName, List<Fact>>();
        } else {
            factsByName = instance.getAllFacts(true);
        }
    }

    private ReportSetting reportSetting;

    /**
     * Besides storing the setting, copies its override flag into keepEmptyFacts and its default
     * currency code into monenyCode after trimming and dropping any prefix up to the first colon,
     * so 'iso4217:USD' becomes 'USD'. qnameDefaultCurrency is rebuilt in the ISO 4217 namespace on
     * every call, from the old code when the setting is null or has no code; a null setting also
     * clears activeNames.
     */
    public void setReportSetting(ReportSetting setting) {
        reportSetting = setting;
        if (reportSetting != null) {
            keepEmptyFacts = reportSetting.isOverrideXbrlValue();
            if (!StringUtils.isEmpty(setting.getDefaultCurrencyCode())) {
                monenyCode = setting.getDefaultCurrencyCode().trim();
                int p = monenyCode.indexOf(":");
                if (p != -1)
                    monenyCode = monenyCode.substring(p + 1);
            }
        } else {
            activeNames = null;
        }
        qnameDefaultCurrency = IQName.get("http://www.xbrl.org/2003/iso4217", monenyCode);
    }

    Collection<String> activeNames;

    /**
     * 需要处理或输出的报表项
     * @param names
     */
    void setActiveNames(Collection<String> names)
    {
        activeNames = names;
    }
    /**
     * 自动上下文类型
     */
    public ContextElementType getDefaultContextElement() {
        // None when no report setting has been applied, otherwise the setting's own default.
        return (reportSetting == null)? ContextElementType.None: reportSetting.getDefaultContextElement();
    }

    /**
     * setXbrlInstance runs first so factsByName exists before anything else; the report's taxonomy
     * set is captured once here, is what createFact resolves concepts against, and stays null for
     * a null report.
     */
    protected XbrlBuilderBase(HtmlReport report, XbrlInstance instance){
        this._report = report;
        setXbrlInstance(instance);   //必须指定
        reportTaxonomySet = (report!=null)?report.getTaxonomySet():null;
    }
    
    private String defaultIdentifier;

    public String getDefaultIdentifier() {
        return defaultIdentifier;
    }

    public void setDefaultIdentifier(String value) {
        defaultIdentifier = value;
    }

    private String defaultScheme;
    
    public String getDefaultScheme() {
        return defaultScheme;
    }

    public void setDefaultScheme(String value) {
        defaultScheme = value;
    }
    
    private String currencyScope;

    /**
     * The period end date is held in the field named currencyScope, which currencyCodeOf also
     * passes to the repository as the scope of a currency-name lookup.
     */
    @Override
    public String getPeriodEndDate() {
        return currencyScope;
    }

    // 当期duration 上下文id
    protected String ctxIdThisPeriod;

    @Override
    public String getCurrentPeriodDurationContextId() {
        return ctxIdThisPeriod;
    }

    // 当期instant 上下文id
    protected String ctxIdThisPeriodEnd;

    @Override
    public String getCurrentPeriodInstantContextId() {
        return ctxIdThisPeriodEnd;
    }

    private String periodStartDate;

    /**
     * Fills a missing start date with January 1 of the end date's year, taken from the end date's
     * first four characters, so an end date in year YYYY gives 'YYYY-01-01'; the derived value is
     * stored, so it stays even if the end date changes later.
     */
    @Override
    public String getPeriodStartDate() {
        if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(currencyScope)) {
            // 缺省为期末所在年份的1月1日
            periodStartDate = new StringBuilder(currencyScope.substring(0, 4)).append("-01-01").toString();
        }
        return periodStartDate;
    }
    
    /**
     * Sets the end date and derives the start date the same way only when none is set yet; a
     * setPeriodStartDate call afterwards replaces the derived value. A non-empty end date shorter
     * than four characters makes substring throw.
     */
    public void setPeriodEndDate(String value) {
        currencyScope = value;
        if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(currencyScope)) {
            // 缺省为期末所在年份的1月1日
            periodStartDate = new StringBuilder(currencyScope.substring(0, 4)).append("-01-01").toString();
        }
    }

    public void setPeriodStartDate(String value) {
        periodStartDate = value;
    }

    protected String sharesUnitId;
    protected String pureUnitId;
    protected String monetaryUnitId;
    protected String earningPerShareUnitId;

    /** 如  CNY */
    public void setDefaultCurrencyCode(String value) {
        // Empty input falls back to 'CNY'; unlike setReportSetting this does not rebuild
        // qnameDefaultCurrency, from which the default per-share unit is created.
        monenyCode = StringUtils.isEmpty(value) ? "CNY" :value;
    }

    protected String monenyCode = "CNY";
    protected QName qnameDefaultCurrency;

    /**
     * Must run after the instance is set and before any fact gets a unit: creates the standard
     * shares, pure and default-currency units, caches the currency unit id under its code so
     * stdUnitOf reuses it, and registers every unit already in the instance into unitMap so the
     * currency and per-share lookups find those instead of creating copies.
     */
    void initStandardUnits() {
        // shares
        sharesUnitId = getUnitBuilder().createStdUnit("shares");

        // pure
        pureUnitId = getUnitBuilder().createStdUnit("pure");
        monetaryUnitId = getUnitBuilder().createStdUnit("iso4217:" + monenyCode);
        stdUnitCache.put(monenyCode, monetaryUnitId);
        for(Unit unit : (List<Unit>) (List) instance.getUnits()){
            registerUnit(unit);
        }
    }
    
    private ProcessContext processContext;
    
    /**
     * 处理上下文
     */
    public ProcessContext getProcessContext() {
        // Builds a fresh ProcessContext over the instance's taxonomy set on every call and stores
        // it, replacing any earlier one.
        processContext = new ProcessContext(instance.getOwnerDTS());
        return processContext;
    }

    /**
     * @param mapping
     */
    void initContexts(DocumentMapping mapping) {
        // Builds the current-period duration context from start to end date and the instant
        // context at the end date; createFact, buildCustomFact and updateErrorAssertions use these
        // ids as fallbacks by period type. It also fixes gmjjNaming and reads three check flags
        // from the template ini's common section, where a missing key parses as false; htmlContext
        // must already be set because it is read without a null check.
        ContextBuilder ctxBuilder = getContextBuilder(mapping);
        ctxIdThisPeriod = ctxBuilder.build(getPeriodStartDate(),
                getPeriodEndDate());
        ctxIdThisPeriodEnd = ctxBuilder.build(null, getPeriodEndDate());
        
        gmjjNaming = contextNaming == ContextNaming.GMJJ;
        
        IniReader iniReader = htmlContext.getTemplateIni();
        if(iniReader != null){
            //控制cell是否检查有重复字符，缺省为false
            checkRepeatChar = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_REPEAT_CHAR"));
            //控制cell是否检查空白字符，缺省为false 
            checkEmptyChar = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_EMPTY_CHAR"));
            checkDbcOrSbc = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_DBC_OR_SBC"));
        }
    }
    
    /**
     * Returns the control's text whatever the concept is; any Throwable is printed and turned into
     * an empty string, which createFact then treats as a blank value.
     */
    private String readControlText(WdContentControl control,
            XbrlConcept concept) {
        try{
            if(concept == null) {
                return control.text();
            } else if (concept.isNumeric()) {
                return control.text();
            } else {
                return control.text();
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Returns the cached context builder when it was made for the same mapping object, compared by
     * identity, and otherwise makes a new one with the date cache. An explicitly set non-default
     * naming wins; otherwise the template config's context_id_naming value, when present, is
     * parsed and stored. Either way the naming is copied into the unit builder too. With GMJJ
     * naming the xdb parameters are copied into the report parameters on every call, before the
     * builder check.
     */
    public ContextBuilder getContextBuilder(DocumentMapping mapping){
        if(contextNaming.equals(ContextNaming.GMJJ)){
            _report.getReportSetting().getParameters().putAll(getXdbParams());
        }
        if (contextBuilder == null) {
            contextBuilder = new ContextBuilder(this, _instance, _report,
                    mapping);
            contextBuilder.setDateCache(dateCache);
            if (getContextNaming() != ContextNaming.Default) {
                contextBuilder.setContextNaming(contextNaming);
                getUnitBuilder();
                unitBuilder.setContextNaming(contextNaming);
            } else if (templateConfig != null) {
                String value = templateConfig.getValue("xbrl",
                        "context_id_naming");
                if (!StringUtils.isEmpty(value)) {
                    contextNaming = ContextNaming.parse(value);
                    contextBuilder.setContextNaming(contextNaming);
                    getUnitBuilder();
                    unitBuilder.setContextNaming(contextNaming);
                }
            }
        } else if (contextBuilder.getWorkBookMapping() != mapping) {
            contextBuilder = new ContextBuilder(this, _instance, _report,
                    mapping);
            contextBuilder.setDateCache(dateCache);
            if (getContextNaming() != ContextNaming.Default) {
                contextBuilder.setContextNaming(getContextNaming());
                getUnitBuilder();
                unitBuilder.setContextNaming(getContextNaming());
            } else if (templateConfig != null) {
                String value = templateConfig.getValue("xbrl",
                        "context_id_naming");
                if (!StringUtils.isEmpty(value)) {
                    setContextNaming(ContextNaming.parse(value));
                    contextBuilder.setContextNaming(getContextNaming());
                    getUnitBuilder();
                    unitBuilder.setContextNaming(getContextNaming());
                }
            }
        }
        return contextBuilder;
    }
    
    /**
     * True when BigDecimal accepts the text; null or malformed input lands in the catch and yields
     * false, so '1,234' is false while '1234.5' and '1E3' are true.
     */
    private boolean isDecimal(String s) {
        try{
            new BigDecimal(s);
            return true;
        }catch(Throwable t){
            return false;
        }
    }

    /**
     * Characters that isWhitespace treats as blank in addition to Character.isWhitespace:
     * ideographic space, space, tab, line feed, carriage return and no-break space. The array is
     * sorted once but scanned linearly.
     */
    static final char[] whitespaceChars;
    static {
        whitespaceChars = new char[] {
                0x3000,
                0x0020, 0x0009, 0x000A, 0x000D,
                0x00a0 };

        Arrays.sort(whitespaceChars);
    }

    /**
     * Scratch buffer that trim reuses on each call instead of allocating a new builder.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Attribute on facts holding the name of the mapping item they were built from; findCellValue,
     * comparePdfFacts and updateFactTag read it and removeFactAttributes strips it.
     */
    static final QName tagName = IQName.get("http://www.obsavex.net", "tag");
    
    /**
     * Attribute listing other item names mapped to the same fact as '|'-separated 'name!id'
     * entries; updateFactTag swaps one of them with the current tag.
     */
    public static final QName obsavexOtherTags = IQName.get("http://www.obsavex.net", "otherTags");
    
    /**
     * Attribute holding the control id that belongs to the current tag; updateFactTag moves it
     * together with the tag.
     */
    static final QName idName = IQName.get("http://www.obsavex.net","id");
    
    /**
     * Locates the cell of one repetition of a repeated block in a POI sheet, relative to the
     * block's origin in xlRange and a block size of rowSpan by colSpan.
     */
    class CellLocator
    {
        int offset;

        Range currentRange;

        XlRangeContext rangeContext;

        List<Fact> facts;

        DocumentMapping mapping;

        ForEach forEach;

        MapTuple tuple;

        int rowSpan, colSpan;

        Sheet sheet;

        Range range;

        XlRange xlRange;
        
        /**
         * Returns null when the row or the cell does not exist in the sheet rather than creating
         * it.
         */
        private Range cellAt(int r, int c) {
            Row r_ = sheet.getRow(r);
            if (r_ != null) {
                Cell c_ = r_.getCell(c);
                if (c_ != null) {
                    return RangeUtils.create(c_);
                }
            }
            return null;
        }
        
        /**
         * False only for a block taller than one row and at most one column wide; such blocks
         * repeat to the right, every other block repeats downward.
         */
        private boolean isGridLayout() {
            if (rowSpan > 1) {
                return colSpan > 1;
            } else {
                return true;
            }
        }

        /**
         * Adds the block origin to the relative position and then shifts by the repetition offset:
         * downward by offset times rowSpan in grid layout, otherwise rightward by offset times
         * colSpan. With origin row 5, column 2, rowSpan 2, colSpan 3 and offset 1, cell (0,1) maps
         * to row 7, column 3; with rowSpan 2, colSpan 1 and offset 3, cell (0,0) maps to row 5,
         * column 5.
         */
        Range getRange2(int r, int c) {
            int r2 = xlRange.getRowIndex() + r, c2 = xlRange.getColIndex() + c;
            if (!isGridLayout()) {
                c2 += offset * colSpan;
            } else {
                r2 += offset * rowSpan;
            }
            return cellAt(r2, c2);
        }
    }
    
    /**
     * Items whose complex rules buildRules compiles even when the item has no general rule; filled
     * by cacheRuleItem.
     */
    private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();

    /**
     * Named cell values of one group, which is either an XML element keyed by its id in cellGroups
     * or a content control keyed in controlGroups; lookups read valuesByName, then
     * otherValuesByName, then the group named by parentId.
     */
    private static class CellGroupContext extends CellGroup {
        
        Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();

        /**
         * Created on first need; caches values taken from existing facts so the cell-value
         * searches do not scan the fact index again.
         */
        Map<String, CellValue> otherValuesByName;

        Fact fact;

        String key;
        
        /**
         * Copies concept name, group type, id, name, parentId and action from the given group; the
         * builders pass the parent group here and overwrite the id afterwards. A null group gives
         * a root group with an empty id and no parent id.
         */
        CellGroupContext(CellGroup group) { //标题等杂项
            if(group != null) {
                super.setConceptName(group.getConceptName());
                super.setGroupType(group.getGroupType());
                super.setId(group.getId());
                super.setName(group.getName());
                super.setParentId(group.getParentId());
                super.setAction(group.getAction());
            } else {
                super.setId(StringUtils.EMPTY);
            }
        }
        
        /**
         * The concept name only when the group type is 'tuple', otherwise an empty string.
         */
        String getTupleName() {
            if("tuple".equals(getGroupType())) {
                return getConceptName();
            }
            return StringUtils.EMPTY;
        }
        
        void putValue(CellValue v) {
            valuesByName.put(v.getName(), v);
        }
    }
    /**
     * Applicability holder that buildCustomFact passes to formatValue; formatValue resets it on
     * entry, so it only reflects the most recent call.
     */
    protected DataInfo _isApp = new DataInfo();
    
    /**
     * Names already logged by reportMissingMulRef, created on first use.
     */
    HashSet<String> missingMulRefs;
    
    private ExtendBuilder extendBuilder;
    
    /**
     * Loader speed-ups shared by both validation passes, which skip presentation and reference
     * link processing, relationship-set post-processing and generic-link child validation.
     */
    public static EnumSet<AccelerateType> AccelarateTypes = 
            EnumSet.of(AccelerateType.CopyRelationshipSet, AccelerateType.NoPresentationLinkProcess, 
                    AccelerateType.NoReferenceLinkProcess, AccelerateType.NoRelationshipSetPostProcess, 
                    AccelerateType.NoGenericLinkChildValidate);
    /**
     * Collects the messages of sendMessage and of the character and style checks; runValidation,
     * validate2 and updateErrorAssertions dereference it without null checks, so it must be set
     * first, as checkReportIdentity does.
     */
    ValidateResult validateResult;
    
    /** 黑名单  */
    protected List<String> blackValidList = new ArrayList<String>();
    
    private boolean clearValueOfBlackList;
    
    /**
     * Handler that sends every loader and formula message through this builder's sendMessage so
     * level rewriting and recording apply; runValidation and validate2 also test for this type to
     * tell whether the taxonomy set's earlier handler came from one of their runs.
     */
    private class ForwardingHandlerContext extends HandlerContext 
    {
        @Override
        public void sendMessage(XbrlMessage e) {
            XbrlBuilderBase.this.sendMessage(e);
        }
    }

    /**
     * Section cache built by initSectionFilter; null unless some section has related report types
     * or some item compares against the database.
     */
    SectionRowCache cellLocator;

    Boolean cachedFlag;
    
    /**
     * Set from the validate request's downgrade flag; when true, sendMessage lowers Error and
     * Fatal levels to Warning for messages sent with autoChangeLevel.
     */
    boolean degradeMode;

    /**
     * Rule index by id, built on the first getComplexRule call and never rebuilt.
     */
    private Map<String, ComplexRule> complexRules;
    
    /**
     * Concept prefixed name to mapping item name, built once by sendMessage; when two items share
     * a concept, the one iterated later wins.
     */
    private Map<String, String> conceptToItemName;

    private SimpleRuleExecutor ruleExecutor;

    /**
     * Null until applyDateCache first runs, then whether the formula builder accepted
     * setDateCache; reflectMethod keeps the found method for later calls.
     */
    private Boolean dateCacheApplied;
    
    private Method reflectMethod;
    
    /**
     * Process context of the latest formula run; getAssertionSetId reads assertion sets from it
     * and returns null while it is unset.
     */
    private ProcessContext processContext2;
    
    /**
     * Static map from a currency's display text to its code, loaded once from the TypeDefine.xml
     * resource in CurrencyValue's package by reading every enumeration element's text and value
     * attributes; pairs with an empty side are skipped, and a missing resource or a parse error
     * leaves the map empty or partly filled.
     */
    private static Map<String, String> currencyMap;
    static {
        try {
            currencyMap = new ConcurrentHashMap<String, String>();
            InputStream in = CurrencyValue.class
                    .getResourceAsStream("TypeDefine.xml");
            if (in != null) {
                try {
                    XdmDocument doc = new XdmDocument();
                    doc.load(in);
                    ItemSequence itemSequence = doc
                            .selectItems("//enumeration");
                    while (itemSequence
                            .moveToNextItem()) {
                        XdmElement _elt = (XdmElement) itemSequence
                                .getNode();
                        String value = _elt
                                .getAttributeValue("value");
                        String text = _elt.getAttributeValue("text");
                        if (!StringUtils
                                .isEmpty(value)
                                && !StringUtils
                                        .isEmpty(text)) {
                            currencyMap.put(text.trim(),
                                    value.trim());
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Currency code to unit id, seeded by initStandardUnits with the default currency and extended
     * by stdUnitOf.
     */
    Map<String, String> stdUnitCache = new HashMap<String, String>();
    
    /**
     * Locations that the formula passes move to GotoCreateLocation for the run and back to
     * GotoTarget afterwards.
     */
    Map<Fact, FactLocation>     factLocations = new HashMap<Fact, FactLocation>();
    // 需要忽略的fact
    protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();


    /**
     * Buckets of FactKeys whose facts share name, parent and context; findDuplicate builds one per
     * element name once that name has more than 200 facts, and registerFact adds to an existing
     * bucket map afterwards.
     */
    static final class FactGroup extends HashMap<FactKey, List<FactKey>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * The first key of a bucket becomes the map key; later equal keys are found through it and
         * appended to the same list, each still pointing at its own fact.
         */
        public void addFact(Fact fact) {
            FactKey key = new FactKey(fact);
            List<FactKey> list = this.get(key);
            if(list == null) {
                list = new ArrayList<FactKey>();
                this.put(key, list);
            }
            list.add(key);
        }
    }

    private Map<QName, FactGroup> factGroups = new HashMap<QName, FactGroup>();

    boolean enabled = true;

    boolean internalFlag = true;

    boolean applyConceptAttributes;
    
    //默认分组
    CellGroupContext defaultGroup = new CellGroupContext(null);
    
    /**
     * Element groups keyed by element id, filled by getOrCreateGroup(XdmElement) and read by id in
     * the cell-value searches; defaultGroup, returned for the instance root, is never stored here.
     */
    Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

    /**
     * Control groups keyed by the control object itself, filled by
     * getOrCreateGroup(IContentControl).
     */
    Map<IContentControl, CellGroupContext> controlGroups = new HashMap<IContentControl, CellGroupContext>();

    /**
     * Processing context that supplies the template ini, xdb and formula parameters, scenario
     * checks and rule levels; validate2 assigns it, the other paths expect it already set.
     */
    HtmlProcessContext htmlContext;
    
    //是否校验
    boolean validateEnabled = true;
    
    /**
     * Names of items in which checkTextCharacters saw full-width or half-width characters;
     * checkTextStyle compares the two lists.
     */
    private final List<String> fullWidthItems = new ArrayList<String>();
    private final List<String> halfWidthItems = new ArrayList<String>();

    boolean gmjjNaming;
    /**
     * One summary per extended link, created by getExtendedLinkSummary so all new relationships of
     * a link go through the same summary.
     */
    private Map<ExtendedLink, ExtendedLinkSummary> extendedLinkSummaries;

    /**
     * Storage path of the instance, set by setOutputPath or saveEntries as base directory plus '/'
     * plus file name.
     */
    String outputPath;

    /**
     * These three flags are read from the template ini in initContexts and decide whether
     * validateItem runs checkTextCharacters at all.
     */
    private boolean checkEmptyChar = false;
    
    private boolean checkRepeatChar = false;
    
    private boolean checkDbcOrSbc = false;

    DataFormatter dataFormatter = new DataFormatter();

    private Map<String, Unit> registeredUnits;

    /**
     * Set by setServerContext; createWordDocument reads it without a null check.
     */
    ServerContext serverContext;

    /**
     * Repository from the server context, consulted for currency code validity and name-to-code
     * lookups when present.
     */
    Repository repository;

    String textKey;

    private XdbParams xdbParams;

    private XdbService xdbService;

    List<String> primaryList = null;

    List<String> secondaryList = null;

    /**
     * Per select id, the child options grouped by their parent value, built lazily by
     * getOptionsByParent.
     */
    private Map<String, Map<String, List<XmtOption>>> optionsBySelect = new HashMap<String, Map<String, List<XmtOption>>>();

    /**
     * Cascade checks waiting for a dependent item's fact, keyed by that item's name;
     * applyCascadeValues adds entries and checkSelectValue removes and runs them.
     */
    private Map<String, SelectBinding> pendingCascades = new HashMap<String, SelectBinding>();
    
    /**
     * Names of uploaded report files, parsed once from the formula parameters by
     * checkUploadedFiles.
     */
    private Set<String> reportFileNames = null;

    // 下拉选择与对应的fact及映射项
    private class SelectBinding
    {
        /**
         * Select, parent fact and parent item of a deferred cascade check, replayed by
         * checkSelectValue through applyCascadeValues.
         */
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
	 * Registered units by id, created on the first registerUnit call; the currency and per-share
	 * searches scan its values.
	 */
	private Map<String, Unit> unitMap;

	public HtmlProcessContext getHtmlProcessContext() {
		return htmlContext;
		
	}

	/**
	 * Builds one fact for a mapped control under parent: reads and cleans the control text,
	 * applies percent and mulRef scaling, sets context, decimals and unit, then registers the new
	 * element, merges it into an equal existing fact or drops it. Returns the registered or merged
	 * fact, or null when the item has no concept, the concept is unknown, the value is blank or a
	 * step fails.
	 */
	private Fact createFact(WdContentControl wdContentControl,
			MapItemType itemType, DocumentMapping mapping, XdmElement parent) {
		if (StringUtils.isEmpty(itemType.getConcept()))
			return null;

		// The item concept is resolved through the mapping's namespaces and looked up in the
		// report's taxonomy set, not in _dts.
		IQName concept = mapping.tryNamespaceURI(itemType.getConcept())
				.getIQName();
		XbrlConcept itemConcept = reportTaxonomySet.getConcept(concept);
		if (itemConcept == null) {
			logError("concept not found: " + concept);
			return null;
		}

		String contentText = null;
		boolean doFormat = false;
		BigDecimal dec =null;
		int decimals = 0;
		boolean isDecimal = false;
		
		boolean isNumericItemtype = itemConcept.isNumeric();
		// For numeric concepts the characters matched by the pattern, commas and spaces among
		// them, are removed before any parsing.
		contentText = readControlText(wdContentControl,itemConcept);
		if(isNumericItemtype&&contentText!=null){
			contentText = contentText.replaceAll(",|\ufffd\ufffd| ", ""); //去除逗号
		}
		// A percent item ending in '%' or the alternative suffix is divided by 100 here, so
		// '55.33%' becomes 0.5533 with decimals 4 from the product's scale; a parse failure is
		// swallowed and leaves the text for the next checks.
		boolean isPercentItemtype=QNameConstants.numPercentItemType.equals(itemConcept.getSchemaTypeName());
		
		if(isPercentItemtype&&contentText!=null&&contentText.length()>1&&
				(contentText.endsWith("%")||contentText.endsWith("\ufffd\ufffd"))){
			try {
				String value = contentText.substring(0,contentText.length()-1);
				BigDecimal tmpDec = new BigDecimal(value);
				dec = tmpDec.multiply(new BigDecimal("0.01"));
				decimals =dec.scale();
				contentText = dec.toPlainString();
				doFormat = true;
			}catch (Throwable e) {
			}
		}
		// isDecimal is true only for numeric concepts whose cleaned text parses; it later decides
		// whether decimals and unit are copied onto an existing fact.
		isDecimal = itemConcept!=null&&isNumericItemtype&&isDecimal(contentText);

		// Numbers not yet converted take decimals from their own scale, so '1234.50' gives 2; a
		// percent item without a sign is still divided by 100, so '12' becomes 0.12 with decimals
		// 2. toPlainString keeps small values out of exponent form.
		if(isDecimal && !doFormat){
			dec = new BigDecimal(contentText);
			if(isPercentItemtype){
				dec = new BigDecimal(contentText).multiply(new BigDecimal("0.01"));//百分比 *0.01，例如55.33%->0.5533
			}
			decimals =dec.scale();
			contentText = dec.toPlainString();//不使用科学计数法，例如0.0000005不输出为5E-7
			doFormat=true;
		}
		// A blank value stops here only when keepEmptyFacts is false; otherwise it goes on as an
		// empty string and at the end is dropped or clears an existing fact.
		if (StringUtils.isEmpty(contentText)) {
			contentText = StringUtils.EMPTY;
			if (!keepEmptyFacts)
				return null;
		} else if (!StringUtils.isEmpty(itemType.getMulRef())) {
			// With a mulRef, the base value is read from the cell group named by the parent
			// element's id and must be a valid ScaleCellValue; a missing mapping, a non-multiple
			// mapping, a missing cell or an invalid scale each return null.
			IMapInfo mi = mapping.tryGetMapping(itemType.getMulRef());
			if (mi== null) {
				logError(itemType.getMulRef() + " found. return.");
				return null;
			} else if (!(mi instanceof MapMultiple)) {
				logError(itemType.getMulRef()
						+ " mulRef is not a multiple Node. return.");
				return null;
			} else {
				XdmElement elem = parent;
				String groupId = elem.getAttributeValue(QNameConstants.id);

				CellValue cell = this.loadCellValue(groupId, mi.getName());
				if (cell == null) {
					return null;
				}
				ScaleCellValue scaleCell = (ScaleCellValue) cell;
				if (!scaleCell.isValid()) {
					logError(itemType.getMulRef()
							+ " mulRef is not valid. return.");
					return null;
				}

				// An Integer scale of 1 leaves the text alone. Other Integer scales multiply the
				// value and lower decimals by the scale's whole base-10 logarithm, so '12.34' with
				// scale 10000 gives '123400.00' and decimals 2 minus 4, that is -2. Double, Long
				// and other scales only multiply and keep decimals as set above. Any failure is
				// logged and returns null.
				Number scale = scaleCell.getScale();
				try {
					if (scale instanceof Integer && scale.intValue() == 1)	{
					} else {
						if (scale instanceof Integer) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue
									.multiply(new BigDecimal(scale.intValue()));
							int newScale = oldValue.scale()- (int)Math.log10(scale.intValue());
							decimals = newScale;
							if(newScale<0)
								newScale = 0;
							newValue.setScale(newScale);
							contentText = newValue.toPlainString();
						} else if (scale instanceof Double) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue.multiply(new BigDecimal(scale.doubleValue()));
							contentText = newValue.toPlainString();
						} else if (scale instanceof Long) {
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue
									.multiply(new BigDecimal(scale.longValue()));
							contentText = newValue.toPlainString();
						}
						else{
							BigDecimal oldValue = new BigDecimal(contentText);
							BigDecimal newValue = oldValue.multiply(new BigDecimal(scale.doubleValue()));
							contentText = newValue.toPlainString();
						}
					}
				} catch (Exception e) {
					logError(itemType.getMulRef()
							+ " mulRef * baseValue error. return.");
					logError(e.getMessage());
					return null;
				}
			}
		}

		// The fact is created detached and only appended to parent after its context and unit are
		// set.
		Fact item = this._instance.createFact(concept);
		item.setInnerText(contentText);
		String defaultContextRef = null;
		if (itemConcept != null) {
			if (applyConceptAttributes)
				isFactAllowed(item, itemConcept, wdContentControl);

			// The context builder picks the context from concept, item and control; an exception
			// returns null, and nothing needs undoing because the fact is not attached yet.
			ContextBuilder builder = this.getContextBuilder(mapping);
			try {
				defaultContextRef = builder.build(itemConcept, itemType,
						wdContentControl);
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}

			if (!StringUtils.isEmpty(defaultContextRef))
				item.setAttribute("contextRef", defaultContextRef);
			// 如果没有设置contextRefs, 则根据时间类型决定上下文.
			try {
				// Without a context from the builder, a duration concept gets the current-period
				// duration context and an instant concept the period-end instant context.
				if (item.getAttribute(QNameConstants.contextRef) == null) {
					switch (itemConcept.getPeriodType()) {
					case Duration:
						item.setContextRef(this.ctxIdThisPeriod);
						break;
					case Instant:
						item.setContextRef(this.ctxIdThisPeriodEnd);
						break;
					}
				}
			} catch (DataModelException e) {
				e.printStackTrace();
			}
			// Every numeric fact gets a decimals attribute, 0 unless the percent, plain-number or
			// integer-scale steps above set it.
			if (itemConcept.isNumeric()) {
				item.setAttribute("decimals", Integer.toString(decimals));

				boolean hasUnit = false;
				// A unitRef cell is looked up in the parent's group and parsed as a currency;
				// monetary and decimal-typed concepts take that currency's unit, per-share
				// concepts a currency-per-share unit, and other numeric types ignore the cell.
				if (!StringUtils.isEmpty(itemType.getUnitRef())) {
					CellValue cell = this.loadCellValue(parent
							.getAttributeValue("id"), itemType.getUnitRef());
					if (cell != null) {
						QName currency = parseCurrency(cell.getValue());
						if (itemConcept.isMonetaryItem()) {
							if (currency != null) {
								String unit_id = this.getUnitIdForCurrency(currency);
								if (unit_id != null) {
									hasUnit = true;
									item.setUnitRef(unit_id);
								}
							}
						} else if (QNameConstants.numPerShareItemType.equals(itemConcept
								.getSchemaTypeName())) {
							if (currency != null) {
								item.setUnitRef(this.getPerShareUnit(currency));
								hasUnit = true;
							}
						} else if (QNameConstants.decimalItemType.equals(itemConcept
								.getSchemaTypeName())) { // 货币单位
							if (currency != null) {
								String unit_id = this.getUnitIdForCurrency(currency);
								if (unit_id != null) {
									hasUnit = true;
									item.setUnitRef(unit_id);
								}
							}
						}
					}
				}

				// Without a unit from the cell the default follows the type: default-currency unit
				// for monetary, shares unit for shares, default per-share unit for per-share, pure
				// for everything else.
				if (!hasUnit) {
					if (itemConcept.isMonetaryItem()) {
						item.setUnitRef(this.monetaryUnitId);
					} else if (itemConcept.isSharesItem()) {
						item.setUnitRef(this.sharesUnitId);
					} else if (QNameConstants.numPerShareItemType.equals(itemConcept
							.getSchemaTypeName())) {
						item.setUnitRef(this.getPerShareUnitId());
					} else {
						item.setUnitRef(this.pureUnitId);
					}
				}
			}
		}
		// Appended before the existing-fact search so the comparison runs on an attached element;
		// every path that does not keep it removes it again.
		parent.appendChild(item);

		// An existing non-nil fact with the same parent and XdtEqual2 dimensions is the merge
		// target; nil matches are deleted from the tree by findExistingFact.
		Fact existsItem = findExistingFact(item, parent);
		boolean fill = item.getInnerText() != null
				&& !"".equals(item.getInnerText().trim());
		// A new non-blank fact is indexed and marks the document modified; a new blank one is
		// removed and null returned.
		if (existsItem == null) {
			if (fill) {
				registerFact(item);
				this.markModified();
				if (logger.isDebugEnabled()) {
					logDebug("put Fact: " + item);
				}
				return item;
			} else {
				parent.removeChild(item);
				this.markModified();
				return null;
			}
		} else if (existsItem != null) {//更新属性单位
			// With keepEmptyFacts on, a blank value removes both the new and the existing element
			// and returns null; otherwise the existing fact takes the new text and, for decimal
			// values, the new decimals and any unit. With keepEmptyFacts off the existing fact is
			// returned unchanged.
			if (this.keepEmptyFacts) {
				if (!fill) {// Remove it.
					parent.removeChild(item);
					parent.removeChild(existsItem);
					return null;
				}

				existsItem.setInnerText(item.getInnerText());
				if (isDecimal) {
					existsItem.setDecimals(Integer.toString(decimals));
					if (!StringUtils.isEmpty(item.getUnitRef()))
						existsItem.setUnitRef(item.getUnitRef());
				}
			}
			parent.removeChild(item);
			return existsItem;
		}

		return null;
	}

	/**
	 * Returns null outside the ISO 4217 namespace. The code 'CNY' always maps to monetaryUnitId
	 * whatever monenyCode holds; other codes reuse a registered unit with exactly that single
	 * numerator and no denominator, and only then is a standard unit created and registered.
	 */
	private String getUnitIdForCurrency(QName currency) {
		if (!currency.getNamespaceURI().equals("http://www.xbrl.org/2003/iso4217"))
			return null;  
		
		if (currency.getLocalPart().equals("CNY"))
			return this.monetaryUnitId;

		Unit unit;
        if (unitMap != null) {
            for (Iterator<Unit> iter = unitMap.values().iterator(); iter
                    .hasNext();) {
                unit = iter.next();
                if (unit.getDenominatorMeasures().length != 0)
                    continue;

                QName[] measures = unit.getNumeratorMeasures();
                if (measures.length != 1)
                    continue;
                if (measures[0].equals(currency))
                    return unit.getId();
            }
        }

        String unitId= getUnitBuilder().createStdUnit(currency);
        XdmElement elem = this.instance.getOwnerDocument()
                .getElementById(unitId);
        if (elem instanceof Unit)
            this.registerUnit((Unit) elem);
        return unitId;
	}

	/**
	 * Reuses the first registered unit that isEquals reports equal to the measures; null or empty
	 * numerators give null. A created unit is registered only when its id resolves to a Unit
	 * element in the instance document.
	 */
	private String getOrCreateUnit(UnitMeasures unit) {
		if (unit == null || unit.getNumeratorMeasures() == null
				|| unit.getNumeratorMeasures().length == 0)
			return null;

		if (this.unitMap != null) {
            for (Unit u : unitMap.values()) {
                if (unit.isEquals(u)) {
                    return u.getId();
                }
            }
        }

        String unitId = getUnitBuilder().createUnit(unit);
		XdmElement elem = this.instance.getOwnerDocument()
				.getElementById(unitId);
		if (elem instanceof Unit)
			this.registerUnit((Unit) elem);
		return unitId;
	}

	/**
	 * Null and 'CNY' currencies share the lazily created default per-share unit built from
	 * qnameDefaultCurrency over shares. Other currencies reuse a registered unit with that single
	 * numerator and shares as the single denominator, or get a new registered one.
	 */
	private String getPerShareUnit(QName currency) {

		if (currency == null || currency.getLocalPart().equals("CNY")) {
			if (StringUtils.isEmpty(this.earningPerShareUnitId))
				this.earningPerShareUnitId = getUnitBuilder().createUnit(
						this.qnameDefaultCurrency, QNameConstants.shares);

			return this.earningPerShareUnitId;
		}

		if (this.unitMap != null) {
			for (Unit unit : this.unitMap.values()) {
				QName[] measures = unit.getDenominatorMeasures();
				if (measures.length != 1)
					continue;

				if (!measures[0].equals(QNameConstants.shares))
					continue;

				measures = unit.getNumeratorMeasures();
				if (measures.length != 1)
					continue;

				if (measures[0].equals(currency))
					return unit.getId();
			}
		}

        String unitId = getUnitBuilder().createUnit(currency,
                QNameConstants.shares);
		XdmElement elem = this.instance.getOwnerDocument()
				.getElementById(unitId);
		if (elem instanceof Unit)
			this.registerUnit((Unit) elem);
		return unitId;
	}

	/**
	 * A unit registered under an id already present replaces the earlier entry.
	 */
	private void registerUnit(Unit unit) {
		if (unit == null)
			return;

		if (this.unitMap == null)
			this.unitMap = new HashMap<String, Unit>();

		if (unit != null)
			this.unitMap.put(unit.getId(), unit);
	}

	/**
	 * An 'iso4217:' prefix in any letter case is accepted and the rest used as the code without
	 * validation, while any other prefix gives null. An unprefixed string is used as is when
	 * Currencies or the repository knows it as a code, and otherwise translated from a display
	 * name by currencyCodeOf, null when that fails too. So 'ISO4217:EUR' gives the EUR name and
	 * 'xbrli:pure' gives null.
	 */
	private QName parseCurrency(String str) {
		if (StringUtils.isEmpty(str))
			return null;

		int pos = str.indexOf(":");
		boolean hasPrefix = false;
		if (pos != -1) {
			String prefix = str.substring(0, pos);

			if (prefix.equalsIgnoreCase("iso4217")) {
				hasPrefix = true;
			} else
				return null;

			str = str.substring(pos + 1);
		}
		if (!hasPrefix && !Currencies.IsValidCode(str)
				&& !(repository != null && repository.isValidCurrencyCode(str))) {
			String code = currencyCodeOf(str);
			if (!StringUtils.isEmpty(code))
				return IQName.get("http://www.xbrl.org/2003/iso4217", code);
			return null;
		}

		return IQName.get("http://www.xbrl.org/2003/iso4217", str);
	}

	/**
	 * Lazily creates the default-currency per-share unit that getPerShareUnit also uses for null
	 * and 'CNY' currencies.
	 */
	private String getPerShareUnitId() {
		if (StringUtils.isEmpty(this.earningPerShareUnitId)) {
			this.earningPerShareUnitId = getUnitBuilder().createUnit(
					this.qnameDefaultCurrency, QNameConstants.shares);
		}

		return this.earningPerShareUnitId;
	}

	
	/**
	 * Adds the fact to its name's list in factsByName and, when findDuplicate has already built a
	 * FactGroup for this name, to that group too, so later duplicate searches see it.
	 */
	void registerFact(Fact item) {
		QName name = item.getNodeName();
		List<Fact> list = factsByName.get(name);
		if (list == null) {
			list = new ArrayList<Fact>();
			factsByName.put(name, list);
		}

		list.add(item);

		FactGroup g = this.factGroups.get(name);
		if (g != null)
			g.addFact(item);
	}

	/**
	 * Scans facts of the same name under the same parent for XdtEqual2 matches; a nil match is
	 * removed from the tree, not from factsByName, and the scan goes on, while the first non-nil
	 * match is returned.
	 */
	Fact findExistingFact(Fact item, XdmElement parent) {
		List<Fact> list = factsByName.get(item.getNodeName());
		if (list == null || list.size() <= 0)
			return null;

		for (Fact fact : list) {
			if (fact.getParent() != parent)
				continue;
			if (fact.XdtEqual2(item)) {
				if (fact.isNil()) {// 已经存在nil元素
					fact.getParent().removeChild(fact);
				} else {
					logDebug("find exists fact in instance: " + fact);
					return fact;
				}
			}
		}

		return null;
	}
	
	/**
	 * Same context object, or both present with equal context wrappers; one missing context means
	 * different.
	 */
	static boolean sameContext(Fact f1, Fact f2) {
		Context c1 = f1.getContext();
		Context c2 = f2.getContext();

		if (c1 == c2)
			return true;

		if (c1 == null || c2 == null)
			return false;

		return c1.getContextWrapper().equals(c2.getContextWrapper());
	}

	/**
	 * 查找布局中的重复信息
	 * 
	 * @param item
	 * @return
	 */
	Fact findDuplicate(Fact item) {
		// Finds a fact under item's parent with the same name and context, newest first, so
		// buildCustomFact can skip indexing a repeat. Numeric concepts also need UEqual, the same
		// unit, while non-numeric ones match on context alone; nil matches are removed from tree
		// and index and the search continues.
		QName name = item.getNodeName();

		XbrlConcept concept = null;

		List<Fact> list = factsByName.get(item.getNodeName());
		if (list == null || (list == null && list.size() <= 0))
			return null;

		// Above 200 facts of one name, a FactGroup is built once for that name and only the bucket
		// equal to the item's FactKey is scanned instead of the whole list.
		if (list.size() > 200) {
			FactGroup g = this.factGroups.get(name);
			if (g == null) {
				g = new FactGroup();
				this.factGroups.put(name, g);
				for (Fact fact : list)
					g.addFact(fact);
			}

			List<FactKey> keys = g.get(new FactKey(item));
			if (keys == null)
				return null;

			Fact fact;
			for (int i = keys.size() - 1; i > -1; i--) {
				fact = keys.get(i).fact;
				if (fact.getParent() != item.getParent())
					continue;

				if (sameContext(fact, item)) { // 两个对象上下文一致,即在同一个组织节点及时间上
					if (fact.isNil()) {// 已经存在nil元素
						fact.getParent().removeChild(fact);
						removeFact(fact);
					} else {
						if (concept == null)
							concept = item.getConcept();

						if (concept != null && concept.isNumeric()) {
							if (fact.UEqual(item))
								return fact;
						} // 既不是是数字类型也不是重复的数字类型
						else
							return fact;
					}
				}
			}
		} else {
			// Small lists are scanned directly, skipping the item itself.
			Fact fact;
			for (int i = list.size() - 1; i > -1; i--) {
				fact = list.get(i);
				if (fact == null || item == fact)
					continue;
				if (fact.getParent() != item.getParent())
					continue;

				if (sameContext(fact, item)) { // 两个对象上下文一致,即在同一个组织节点及时间上
					if (fact.isNil()) {// 已经存在nil元素
						fact.getParent().removeChild(fact);
						removeFact(fact);
					} else {
						if (concept == null)
							concept = item.getConcept();

						if (concept != null && concept.isNumeric()) {
							if (fact.UEqual(item))
								return fact;
						} // 既不是是数字类型也不是重复的数字类型
						else
							return fact;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Removes from the index only; the element stays in the XML tree.
	 */
	void removeFact(Fact item) {
		List<Fact> list = factsByName.get(item.getNodeName());
		if (list != null) {
			list.remove(item);
		}
	}

	boolean isAllowed() {
		return true;
	}

	boolean isDisclosure() {
		return enabled;
	}
	
	public void setDisclosure(boolean value) {
		enabled = value;
	}
	
	public boolean isInternal() {
		return internalFlag;
	}
	
	public void setInternal(boolean flag) {
		internalFlag = flag;
	}
	
	private boolean isFactAllowed(XdmElement factElement, XbrlConcept concept,
			WdContentControl contentControl) {
		return true;
	}

	/**
	 * Flags the instance document as modified so saveEntries writes it even without the clean
	 * flag.
	 */
	private void markModified() {
		this.instance.getOwnerDocument().setModified(true);
	}

	/**
	 * Searches the group's own values, then its fact-derived cache, then recursively the group
	 * named by parentId, taken as empty when null. The walk stops when parentId equals the group's
	 * own id or names no stored group.
	 */
	private CellValue findCellValue(CellGroupContext context, String key) {
		CellValue cell = context.valuesByName.get(key);
		if (cell != null)
			return cell;

		if(context.otherValuesByName!=null){
			cell = context.otherValuesByName.get(key);
			if (cell != null)
				return cell;
		}

		String parentId = context.getParentId();
		if (parentId == null)
			parentId = "";

		if (!parentId.equals(context.getId())) {
			CellGroupContext parentContext = this.cellGroups.get(parentId);
			if (parentContext != null)
				return findCellValue(parentContext, key);
		}

		return null;
	}

	/**
	 * Finds a value by key for the group with this id, null meaning the root. When the group chain
	 * has none and the key maps to an item whose concept exists, the first fact of that concept
	 * directly under the group's element, or under the instance for an empty id, supplies the
	 * value, which is cached in otherValuesByName; without a stored group this fallback is
	 * skipped.
	 */
	private CellValue loadCellValue(String groupId, String key) {
		if (groupId == null)
			groupId = "";

		CellGroupContext context = this.cellGroups.get(groupId);
		CellValue cell;
		if (context != null) {
			cell = findCellValue(context, key);
			if (cell != null)
				return cell;
		}

		IMapInfo mif = mapping.tryGetMapping(key);
		if (context != null && mif != null && mif instanceof MapItemType) {
			MapItemType mit = (MapItemType) mif;
			XbrlConcept n = this.instance.getOwnerDTS().getConcept(
					mit.getConcept());
			if (n != null) {
				List<Fact> list = factsByName.get(n.getQName());
				if (list != null && list.size() > 0) {
					XdmElement parent = null;
					if (!StringUtils.isEmpty(groupId))
						parent = this.instance.getOwnerDocument()
								.getElementById(groupId);
					else
						parent = this.instance;

					if (parent == null)
						return null;

					for (Fact f : list) {
						if (f.getParent() == parent) {
							cell = new CellValue();
							cell.setName(key);
							cell.setValue(f.getInnerText());
							cell.setGroupId(groupId);
							
							if (context.otherValuesByName==null)
								context.otherValuesByName = new HashMap<String, CellValue>();
							context.otherValuesByName.put(key, cell);
							
							return cell;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Looks up the control by the mapping name; on failure the error is logged, the mapping is
	 * added to removedMaps when a list is passed, and null is returned.
	 */
	private IContentControl getContentControl(IWordDocument wordDocument,
			IMapInfo mapInfo, ArrayList<IMapInfo> removedMaps) {
		String name = mapInfo.getName();

		WdContentControl cc = null;

		try {
			cc = (WdContentControl) getRange(wordDocument, name);
		} catch (Exception e) {
			logger.error(e);
			if (removedMaps == null)
				removedMaps = new ArrayList<IMapInfo>();
			removedMaps.add(mapInfo);
		}

		return cc;
	}

	/**
	 * Validation is switched on, then taken from the running params' formula flag when a context
	 * is given, and the repository is captured for currency lookups.
	 */
	void setServerContext(ServerContext serverContext) {
		this.validateEnabled = true;
		
		this.serverContext = serverContext;
		if (serverContext != null) {
			this.validateEnabled = serverContext.getRunningParams()
					.isValidateFormula();
			this.repository = serverContext.getRepository();
		}
	}
	
	static void logDebug(Object msg) {
		logger.debug(msg);
	}
	
	static void logError(Object msg) {
		logger.error(msg);
	}
	Map<String, CellGroupContext> groupsByKey = new HashMap<String, CellGroupContext>();

	/**
	 * Returns the instance output path set by setOutputPath or saveEntries.
	 */
	String getPrefix()
	{
		return this.outputPath;
	}

	// 返回控件绑定的分组对象
	private CellGroupContext getOrCreateGroup(IContentControl control)
	{
		// Memoized per control. A real control's group is made after its parent's, so ancestors
		// exist first; it starts as a copy of the parent group's fields and gets the next counter
		// value as id. EmptyControl.NULL stands for no parent and gets a root group with an empty
		// id.
		CellGroupContext group = controlGroups.get(control);
		if (group != null)
			return group;
		if (control != EmptyControl.NULL)
		{
			IContentControl parent = control.getParentControl();
			if (parent == null)
				parent = EmptyControl.NULL;
			// 从父容器继承
			CellGroupContext parentGroup = this.getOrCreateGroup(parent);
			group = new CellGroupContext(parentGroup);
			group.setId(++counter + "");
			controlGroups.put(control, group);
			return group;
		}
		group = new CellGroupContext(null);
		controlGroups.put(control, group);
		return group;
	}

	/**
	 * True when any fact of the same name reports isDuplicate against this one.
	 */
	private boolean isDuplicateFact(Fact fact)
	{
		List<Fact> facts = factsByName.get(fact.getNodeName());
		if (facts == null || facts.size() == 0)
			return false;
		for (Fact other : facts)
		{
			if (fact.isDuplicate(other))
				return true;
		}
		return false;
	}

	/**
	 * Returns at once for a null forEach and does nothing otherwise.
	 */
	private void processForEach(WdContentControl control, ForEach forEach, DocumentMapping documentMapping)
	{
		if (forEach == null)
		{
			return;
		}
	}

	/**
	 * Only logs the tuple when it is null or has no concept; a tuple with a concept returns at
	 * once.
	 */
	private void processTuple(WdContentControl control, MapTuple tuple, DocumentMapping documentMapping,
			XdmElement element)
	{
		if (tuple != null && !StringUtils.isEmpty(tuple.getConcept()))
			return;
		logDebug((Object) ("" + tuple));
	}

	/**
	 * Makes sure a domain concept exists in the first schema of domainNs and links it under the
	 * dimension. A missing element is created as an abstract, nillable, duration non-numeric
	 * domain item with id 'prefix_name', its type's schema is imported and its label set. Returns
	 * false only when no namespace or schema is found; a dimension concept absent from the
	 * taxonomy returns true without linking.
	 */
	private boolean linkDimensionToDomain(MapDimension dm, String domainNs, String domainName, String conceptLabel)
	{
		if (StringUtils.isEmpty(domainNs))
			return false;
		XmlSchema[] schemas = instance.getOwnerDTS().getSchemas(domainNs);
		if (schemas == null || schemas.length == 0)
			return false;
		XbrlSchema domainSchema = (XbrlSchema) schemas[0];
		XbrlConcept domainConcept;
		XmlSchemaElement schemaElement = domainSchema.getElementByName(domainName);
		if (schemaElement == null)
		{
			String prefix = domainSchema.getPrefixOfNamespace(domainNs);
			domainConcept = new XbrlConcept(domainSchema, true);
			domainConcept.setName(domainName);
			domainConcept.setId(prefix + "_" + domainName); // ID规则.
			domainConcept.setNillable(true);
			domainConcept.setAbstract(true);
			domainConcept.setSubstitutionGroup(QNameConstants.Item);
			domainConcept.setSchemaTypeName(QNameConstants.nonnumDomainItemType);
			domainConcept.setPeriodType(PeriodType.Duration);
			domainConcept.getSchema().setModified(true);

			// 导入Schema和相关联的Core Schema.
			importSchemaFor(_instance.getOwnerDTS(), domainSchema, QNameConstants.nonnumDomainItemType);
			setConceptLabel(domainConcept, _instance.getOwnerDTS(), conceptLabel);
		}
		else
		{
			domainConcept = (XbrlConcept) schemaElement;
		}

		TaxonomySet dts = _instance.getOwnerDTS();
		XbrlConcept dimConcept = dts.getConcept(dm.getConcept());
		if (dimConcept == null)
			return true;
		// With a presentation role whose set exists, only that set and the first definition set
		// whose role starts with it are linked. Without one, every presentation set containing the
		// dimension is linked, each with the first definition set whose role starts with that
		// set's role.
		String presentationRole = dm.presentationRole;
		RelationshipSet rs = dts.getPresentationRelationships(presentationRole);
		if (rs == null)
		{
			for (RelationshipSet relSet : dts.getPresentationRelationships())
			{
				if (!relSet.contains(dimConcept))
					continue;
				String roleUri = relSet.getRoleURI();
				linkPresentationParent(dimConcept, domainConcept, dts, relSet);
				// 只处理第一个匹配的定义关系集
				for (RelationshipSet rsd : dts.getDefinitionRelationships())
				{
					if (rsd.getRoleURI().startsWith(roleUri) && rsd.contains(dimConcept))
					{
						linkDimensionDomain(dimConcept, domainConcept, dts, rsd);
						break;
					}
				}
			}
			return true;
		}

		linkPresentationParent(dimConcept, domainConcept, dts, rs);
		for (RelationshipSet rsd : dts.getDefinitionRelationships())
		{
			if (rsd.getRoleURI().startsWith(presentationRole) && rsd.contains(dimConcept))
			{
				linkDimensionDomain(dimConcept, domainConcept, dts, rsd);
				break;
			}
		}
		return true;
	}

	/**
	 * Chooses the parent for the domain: the dimension itself when it has no dimension-domain
	 * children or several, or the single existing domain when there is exactly one, so the new
	 * concept becomes a member below it. Returns true early when the concept is already a target.
	 */
	private boolean linkDimensionDomain(XbrlConcept dimConcept, XbrlConcept domainConcept, TaxonomySet dts,
			RelationshipSet rsd)
	{
		// 检查成员是否已经在Rs中
		Collection<Relationship> rss = rsd.getChildren(dimConcept, "http://xbrl.org/int/dim/arcrole/dimension-domain");
		XbrlConcept parent = null;
		if (rss == null || rss.size() == 0)
		{
			parent = dimConcept;
		}
		else if (rss.size() > 1)
		{
			for (Relationship rt : rss)
			{
				if (rt.toTarget() == domainConcept)
					return true;
			}
			parent = dimConcept;
		}
		else
		{
			for (Relationship rt : rss)
			{
				if (rt.toTarget() == domainConcept)
					return true;
				parent = rt.toConcept();
			}
		}

		if (parent == null)
			return false;
		List<Relationship> children = rsd.getChildren(parent);
		for (Relationship rt : children)
		{
			if (rt.toTarget() == domainConcept)
				return true;
		}

		// New arcs go after the parent's existing children: order is the last child's order plus
		// one, so 3 becomes 4, or 1 when there are none.
		BigDecimal order = BigDecimal.ONE;
		if (children.size() > 0)
		{
			Relationship last = children.get(children.size() - 1);
			// 顺序加一
			order = last.arc().getOrder().add(BigDecimal.ONE);
		}

		ExtendedLink el = null; // new extended link
		Linkbase linkbase = null;
		// Prefers the first editable definition linkbase that already has an extended link for the
		// set's role; otherwise the first editable linkbase receives a new one.
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.definitionLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.definitionLink, rsd.getRoleURI());
			for (ExtendedLink k : extendedLinks)
			{
				el = k;
				linkbase = lb;
				break;
			}
			if (linkbase != null)
				break;
		}
		if (linkbase == null)
		{
			for (Linkbase lb : linkbases)
			{
				linkbase = lb;
				break;
			}
		}

		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create definitionLink, not found linkbase.");
			return false;
		}

		// A new extended link in a non-default role also needs a roleRef in the linkbase and the
		// role type allowed on definition links; the linkbase document is marked modified.
		if (el == null)
		{
			String roleUri = rsd.getRoleURI();
			el = linkbase.addExtendedLink(QNameConstants.definitionLink, roleUri);
			if (!"http://www.xbrl.org/2003/role/link".equals(roleUri))
			{
				// 添加roleRef到Linkbase中。
				if (linkbase.getRoleRef(roleUri) == null)
				{
					RoleType[] roleTypes = dts.getRoleTypes().get(roleUri);
					if (roleTypes.length > 0)
						linkbase.addRoleRef(roleTypes[0]);
				}
				RoleType roleType = dts.getRoleTypes().getSingle(roleUri);
				if (roleType != null)
				{
					if (!roleType.canUsedOn(QNameConstants.definitionLink))
						roleType.addUsedOn(QNameConstants.definitionLink); // 该角色在definition链接里面使用
				}
			}
			linkbase.getOwnerDocument().setModified(true);
		}
		// The arcrole is dimension-domain when the parent is a dimension and domain-member
		// otherwise, and an arcroleRef is prepended when the linkbase lacks one. The domain
		// concept is then removed from the set's roots because it now has a parent.
		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		Map arcAttributes = null;
		String arcRole = "http://xbrl.org/int/dim/arcrole/domain-member";
		if (parent.isDimension())
			arcRole = "http://xbrl.org/int/dim/arcrole/dimension-domain";

		if (linkbase.getArcroleRef(arcRole) == null)
		{
			ArcroleType arcRef = dts.getArcroleTypes().getSingle(arcRole);
			if (arcRef != null)
			{
				ArcroleRef arcroleRef = linkbase.createArcroleRef();
				arcroleRef.setArcroleType(arcRef);
				linkbase.prependChild(arcroleRef);
			}
		}

		els.addRelationship(parent, domainConcept, QNameConstants.definitionArc, arcRole, order.toPlainString(), 0, ArcUse.Optional,
				arcAttributes);
		rsd.removeRoot(domainConcept);
		return true;
	}

	/**
	 * Same steps as linkDimensionDomain for presentation: the single existing child becomes the
	 * parent when there is exactly one, otherwise the given parent is used; the child is added
	 * with a parent-child arc after the last existing child and dropped from the roots.
	 */
	private boolean linkPresentationParent(XbrlConcept parent, XbrlConcept child, TaxonomySet dts, RelationshipSet presentationRelSet)
	{
		Collection<Relationship> prels = presentationRelSet.getChildren(parent, false, false);
		XbrlConcept from = null;
		if (prels == null || prels.size() == 0 || prels.size() > 1)
		{
			if (prels != null)
			{
				for (Relationship rt : prels)
				{
					if (rt.toTarget() == child)
						return true;
				}
			}
			from = parent;
		}
		else
		{
			for (Relationship rt : prels)
			{
				if (rt.toTarget() == child)
					return true;
				from = rt.toConcept();
			}
		}

		if (from == null)
			return false;
		// 最后位置添加
		List<Relationship> toRels = presentationRelSet.getChildren(from);
		for (Relationship rt : toRels)
		{
			if (rt.toTarget() == child)
				return true;
		}

		BigDecimal order = BigDecimal.ONE;
		if (toRels.size() > 0)
		{
			Relationship last = toRels.get(toRels.size() - 1);
			// 顺序加一
			order = last.arc().getOrder().add(BigDecimal.ONE);
		}
		ExtendedLink el = null; // new extended link
		Linkbase linkbase = null;
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.presentationLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.presentationLink,
					presentationRelSet.getRoleURI());
			for (ExtendedLink k : extendedLinks)
			{
				el = k;
				linkbase = lb;
				break;
			}
			if (linkbase != null)
				break;
		}
		if (linkbase == null)
		{
			for (Linkbase lb : linkbases)
			{
				linkbase = lb;
				break;
			}
		}

		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create presentation, not found linkbase.");
			return false;
		}

		if (el == null)
		{
			String roleUri = presentationRelSet.getRoleURI();
			el = linkbase.addExtendedLink(QNameConstants.presentationLink, roleUri);
			if (!"http://www.xbrl.org/2003/role/link".equals(roleUri))
			{
				// 添加roleRef到Linkbase中。
				if (linkbase.getRoleRef(roleUri) == null)
				{
					RoleType[] roleTypes = dts.getRoleTypes().get(roleUri);
					if (roleTypes.length > 0)
						linkbase.addRoleRef(roleTypes[0]);
				}
				RoleType roleType = dts.getRoleTypes().getSingle(roleUri);
				if (roleType != null)
				{
					if (!roleType.canUsedOn(QNameConstants.presentationLink))
						roleType.addUsedOn(QNameConstants.presentationLink); // 该角色在presentation链接里面使用
				}
			}
			linkbase.getOwnerDocument().setModified(true);
		}

		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		els.addRelationship(from, child, QNameConstants.presentationArc, "http://www.xbrl.org/2003/arcrole/parent-child",
				order.toPlainString(), 0, ArcUse.Optional, null);
		presentationRelSet.removeRoot(child);

		return true;
	}

	// 设置和清除标签
	// 已经存在标签，则更新标签值，如果没有标签则添加，默认标签角色(http://www.xbrl.org/2003/role/label).
	private boolean setConceptLabel(XbrlConcept concept, TaxonomySet dts, String innerText)
	{
		// Works with an empty language, which every language starts with: the first editable label
		// linkbase with any extended link is used, else the first whose base URI ends in '.xml'.
		// An existing standard-role label is left alone when its text is equal, purged when
		// innerText is empty, and updated otherwise. If none exists, a new loc, label resource and
		// concept-label arc are appended, named through getNextLabel so they stay unique in the
		// link.
		String labelLink = "http://www.xbrl.org/2003/role/link";
		String labelRole = "http://www.xbrl.org/2003/role/label";
		String lang = "";
		Linkbase linkbase = null;
		List<Linkbase> linkbases = XbrlHelper.getEditableLinkbases(dts, QNameConstants.labelLink);
		for (Linkbase lb : linkbases)
		{
			List<ExtendedLink> extendedLinks = lb.getExtendedLinks(QNameConstants.labelLink);
			for (ExtendedLink k : extendedLinks)
				if (k.getFirstResourceLang().startsWith(lang))
				{
					linkbase = lb;
					break;
				}
			if (linkbase != null)
				break;
		}
		if (linkbase == null) // 按文件名查找标签链接库
		{
			for (Linkbase lb : linkbases)
			{
				String baseUri = lb.getOwnerDocument().getBaseURI();
				if (baseUri.endsWith(lang + ".xml") || (lang.equals("") && baseUri.endsWith("cn.xml")))
				{
					linkbase = lb;
					break;
				}
			}
		}
		if (linkbase == null)
		{
			logger.error("Build Xbrl Instance --> create label, not found label linkbase.");
			return false;
		}

		ExtendedLink el = linkbase.getExtendedLink(QNameConstants.labelLink, labelLink);
		if (el == null)
		{
			el = linkbase.addExtendedLink(QNameConstants.labelLink, labelLink);
		}

		if (!"http://www.xbrl.org/2003/role/link".equals(labelLink))
		{
			if (linkbase.getRoleRef(labelLink) == null)
			{
				RoleType[] roleTypes = dts.getRoleTypes().get(labelLink);
				if (roleTypes.length > 0)
					linkbase.addRoleRef(roleTypes[0]);
			}
		}

		Loc locFrom = null;
		// Only the first standard-role label found in any label relationship set is touched; the
		// method returns right after handling it.
		for (RelationshipSet rs : dts.getLabelRelationships())
		{
			for (Relationship rt : new ArrayList<Relationship>(rs.getChildren(concept)))
			{
				if (!(rt.toTarget() instanceof Label))
					continue;
				Label label = (Label) rt.toTarget();
				if (!label.getRole().equals(labelRole))
					continue;
				if (!label.getLang().startsWith(lang))
					continue;
				String t = label.getInnerText();
				if (lang.startsWith(lang))
				{
					Loc fromPoint = (Loc) rt.fromPoint();
					if (t.equals(innerText)) // value equal
						return true;
					// 删除所有关联标签
					if (StringUtils.isEmpty(innerText))
						rs.purgeRelationships(label);
					else
						label.setInnerText(innerText);
					label.getOwnerDocument().setModified(true);
					return true;
				}
			}
		}

		if (StringUtils.isEmpty(labelRole))
			labelRole = "http://www.xbrl.org/2003/role/label";

		// 创建或清除标签标签
		ExtendedLinkSummary els = getExtendedLinkSummary(el, dts);
		// With no existing label, an empty text purges the summary's editable standard-role labels
		// for the concept instead of creating one.
		if (StringUtils.isEmpty(innerText))
		{
			RelationshipSet rs = els.getRelationshipSet();
			List<Relationship> rels = rs.getChildren(concept);
			if (rels == null || rels.size() == 0)
				return true;
			for (Relationship k : rels)
			{
				if (!(k.toTarget() instanceof Label))
					continue;
				Label label = (Label) k.toTarget();
				String labLang = label.getLang();
				if (!labLang.startsWith(lang))
					continue;
				if (!label.getRole().equals(labelRole))
					continue;
				if (k.isReadOnly())
					continue;
				rs.purgeRelationship(k);
			}
			return true;
		}

		XbrlDocument doc = el.getOwnerDocument();

		String newLoc = els.getNextLabel(concept.getName());
		if (locFrom == null)
		{
			locFrom = el.createLoc(concept, newLoc);
			el.appendChild(locFrom);
		}

		String newResource = els.getNextLabel("label_" + concept.getName());
		Resource newLabel = el.createResource(QNameConstants.label, newResource, labelRole);
		newLabel.setAttribute(QNameConstants.xmlLang, lang);
		newLabel.appendChild(doc.createTextNode(innerText));
		el.appendChild(newLabel);

		Arc arc = el.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
		arc.setAttribute(QNameConstants.xlinkFrom, newLoc);
		arc.setAttribute(QNameConstants.xlinkTo, newResource);
		el.appendChild(arc);

		els.addRelationship(locFrom, newLabel, arc);
		els.getExtendedLink().getOwnerDocument().setModified(true);

		return true;
	}

	/**
	 * Summaries are cached per extended link; the taxonomy set only matters when a summary is
	 * first created.
	 */
	private ExtendedLinkSummary getExtendedLinkSummary(ExtendedLink extLink, TaxonomySet taxonomySet)
	{
		if (extendedLinkSummaries == null)
			extendedLinkSummaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
		else
		{
			ExtendedLinkSummary els = extendedLinkSummaries.get(extLink);
			if (els != null)
				return els;
		}
		ExtendedLinkSummary els = new ExtendedLinkSummary(extLink, taxonomySet);
		extendedLinkSummaries.put(extLink, els);
		return els;
	}

	/**
	 * Skips types in the core instance namespace and namespaces the schema already imports;
	 * otherwise imports the first loaded schema for the namespace, or the loader's core schema
	 * when none is loaded, and does nothing when neither exists.
	 */
	private void importSchemaFor(TaxonomySet ts, XbrlSchema schema, QName conceptType)
	{
		if (conceptType == null || conceptType.isEmpty()
				|| conceptType.getNamespaceURI().equals("http://www.xbrl.org/2003/instance"))
		{
			return;
		}

		String namespace = conceptType.getNamespaceURI();
		List<XmlSchemaExternal> schemaExternals = schema.getExternals();
		if (schemaExternals != null)
			for (XmlSchemaExternal external : schemaExternals)
			{
				if (!(external instanceof XmlSchemaImport))
					continue;
				XmlSchemaImport import_ = (XmlSchemaImport) external;
				if (namespace.equals(import_.getNamespace()))
					return;
			}

		XmlSchema[] downloadedSchemas = ts.getSchemas(namespace);
		XmlSchema loadedSchema;
		if (downloadedSchemas != null && downloadedSchemas.length != 0)
			loadedSchema = downloadedSchemas[0];
		else
			loadedSchema = XbrlLoader.getCoreSchema(namespace); // 加载Core Schema

		if (loadedSchema != null)
			ts.importCoreSchema(schema, namespace, loadedSchema.getSourceURI()); // 引入Core Schema
	}

    /**
     * Returns the group of an element, creating its ancestors' groups first. An element other than
     * the instance root without an id gets 'T' plus the next counter value written into the XML,
     * so later lookups by id work. The root and null map to defaultGroup; any Throwable is printed
     * and gives null.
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

    /**
     * Values starting with '$' name an xdb parameter: '$code' looks up 'code' and returns its
     * string form, then falls back to the template's user-defined binding of '$code'. Null results
     * when neither exists, after a note on standard error, or when no parameters are available;
     * other values return unchanged.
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
        // Builds a fact from a slash path such as '/p:T/p:V': every segment but the last is a
        // tuple concept, reused from the first indexed fact of that concept or created under the
        // current parent and indexed, and the last is the value concept. Unknown tuple concepts
        // are logged and skipped. The leaf concept must exist in _dts because it is used without a
        // null check.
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
        // The value may be an xdb parameter reference and is formatted with no item or control, so
        // only concept-driven rules apply; applicability lands in _isApp.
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
        // Numeric custom facts get decimals 'INF' and a unit by type: default currency, shares or
        // pure, per-share concepts also getting pure here.
        if (cpt.isNumeric())
        {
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
        // The fact stays attached even when findDuplicate finds a repeat; only indexing is skipped
        // then.
        parent.appendChild(last);

        if (findDuplicate(last) == null)
        {
            registerFact(last);
        }
        return last;
    }

    /**
     * Gives the node an id when it lacks one so its group can be found, then checks the control's
     * values before the node's group chain.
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
     * After the group chain, falls back to a child control named by the id and caches its text, as
     * both text and value, in the control's group.
     */
    private CellValue getContentControlValue(String entityId, IContentControl cc)
    {
        CellGroupContext g = getOrCreateGroup(cc);
        if (g != null)
        {
            CellValue val = findCellValue(g, entityId);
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
     * Resolves a named value for an element: first the group chain, then a child fact tagged with
     * the name when the name belongs to a concept block matching the node, then facts of the
     * item's concept. Found fact values become ScaleCellValues whose scale is parsed from the same
     * text, and are cached in the group's otherValuesByName.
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
            CellValue v = findCellValue(g, entityId);

            if (v != null)
                return v;
        }

        // Creating the node's group may give the node a new id; the group is then fetched again by
        // the given groupId, which finds it only when that id matches.
        if (g == null)
        {
            // 尝试创建group
            g = getOrCreateGroup(node);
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
                // Candidates come from the index, or from the subclass's collectFacts when the
                // index has none of the concept.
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
                   // At the instance root a candidate tagged with the name is kept, and for items
                   // with axis values only when its context equals the one the builder would make;
                   // other candidates are kept on the context test alone. Only a single survivor
                   // is used. Below the root, the first element with the concept name found as a
                   // child of the node or of its nearest ancestor replaces the list.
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

                // The chosen fact counts only when it sits directly under the group's element, or
                // under the instance for an empty id.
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

    /**
     * Supplies candidate facts of a concept when the index holds none; implemented by subclasses.
     */
    abstract List<Fact> collectFacts(QName conceptName, String entityId, MapItemType mapItemType, XdmElement node);

    /**
     * Sets the unit of a numeric fact from its item. A unitRef is read from the node's group, then
     * the root group, and an EPS item without one uses the default currency; monetary and
     * decimal-typed concepts get that currency's unit, EPS or per-share ones a currency-per-share
     * unit. Without a match the defaults are monetary, shares, per-share in the default currency,
     * then the units plugin's measures for the schema type, and finally pure.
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

    /**
     * Remembers items with complex rules so buildRules compiles them even without a general rule.
     */
    protected void cacheRuleItem(MapItemType mapItem)
    {
        if (mapItem != null && mapItem.getComplexRules() != null && mapItem.getComplexRules().length > 0)
        {
           cachedRuleItems.add(mapItem);
        }
    }

    /**
     * Digits 1 through 8, '-' and '.' are never blank; any other character is blank when listed in
     * whitespaceChars or when Character.isWhitespace says so.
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

    /**
     * Null becomes empty; otherwise only a standard trim, unlike trim, which also removes
     * ideographic and no-break spaces.
     */
    public String trimNumber(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.trim();
    }

    /**
     * Strips characters that isWhitespace counts as blank from both ends in the shared buffer, so
     * an ideographic space, a space and '12' give '12'; when nothing was removed the original
     * string object is returned.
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
        if (buffer.length() == value.length())
        {
            // 未发生裁剪
            return value;
        }
        return buffer.toString();
    }

    /**
     * Normalizes text for a concept and reports in isApp whether the value is applicable. Numbers
     * lose ASCII and full-width commas and then go through the suffix rules; dates become ISO form
     * when parseable; time items and items styled as date or date-time are normalized. A null
     * concept returns the text unchanged and empty text returns an empty string.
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
                    // Dash-only placeholders mean no amount: the value becomes empty and isApp not
                    // applicable.
                    text = "";
                    txt = "";
                    isApp.setApplicable(false);
                }

                if (txt.length() > 0)
                {
                    // Suffix rules: '5‰' becomes 0.005, '12.5%' becomes 0.125 except for percent
                    // items, which keep '12.5', and '(1234)' or its full-width-bracket form
                    // becomes '-1234'.
                    char lastChar = txt.charAt(txt.length() - 1);
                    switch (lastChar)
                    {
                        case '‰':
                        {
                            // 千分之x
                            BigDecimal num = DataFixer.decimalValueOf(txt.substring(0, txt.length() - 1));
                            if (num != null)
                            {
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
                    // Text that is still not a decimal: a '年' suffix is stripped when a number
                    // remains, '不适用' or '/' clear the value, 'a/b' returns the quotient, a
                    // percentage-point phrase becomes a signed number, and anything else is kept
                    // trimmed but marked not applicable.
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
                                // Division uses BigDecimal.divide without a math context, so
                                // '10/4' gives '2.5' while '1/3' throws and the text is returned
                                // as not applicable.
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
                            // '增加2个百分点' gives '2' and '减少2个百分点' gives '-2'; with a base scale
                            // other than 1 that number is returned as is, otherwise it is divided
                            // by 100, so 2 points become 0.02.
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
                // Year, month, dot and slash characters become '-', and '日' is removed only when
                // that produced a new string, detected by reference because unchanged input keeps
                // its identity. Text longer than 10 characters falls back to the original; shorter
                // text is returned in ISO form when it parses as a date.
                txt = trimNumber(StringUtils.replaceChars(txt, "年月.//", "----"));
                if (text != txt)
                {
                    txt = txt.replace("日", "");
                }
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

	/**
	 * 智能格式化数字格式：去掉千分符号、百分比转换；日期格式化为YYYY-MM-DD，无法识别的日期原样返回。
	 * 
	 * @param value
	 *            例如60%则表示0.6, 97.2%表示0.972
	 */
	protected String formatValue(String value, XbrlConcept xc, MapItemType mapItem,
			HtmlControl ctrl, DataInfo isApp) {
		// The HtmlControl variant follows the same number rules with differences: a Comma2Decimals
		// item first drops a trailing '.00', so '1,234.00' becomes '1234'; a percentage-point
		// phrase needs a non-null mapItem; a year-only date item keeps its text; and an
		// unparseable date sets isApp's format error.
		isApp.reset();
		String origin = value;
		if (StringUtils.isEmpty(value)) {

			value = "";
			return value;
		}

		if (xc != null) {
			if (xc.isSimpleNumeric()) {
				if (ctrl != null && mapItem != null
						&& mapItem.getFormatStyle() == FormatStyle.NoComma
						&& !value.contains(",") && !value.contains("，"))
					;
				if (mapItem != null
						&& mapItem.getFormatStyle() == FormatStyle.Comma2Decimals
						&& value.endsWith(".00"))
					value = value.substring(0, value.length() - 3);
				value = StringUtils.replace(value, ",", "");
				value = StringUtils.replace(value, "，", ""); // 全角逗号

				value = trimNumber(value);
				if (Decimal.parse(value) != null) {
					return value;
				} else if ("-".equals(value) || "–".equals(value) || "—".equals(value)
						|| "－".equals(value) || "--".equals(value) || "——".equals(value)) {

					// a. Amount Unknown: Remove
					origin =  "";
					value =  "";
					isApp.setApplicable(false);
				}

				if (value.length() > 0) {
					char c = value.charAt(value.length() - 1);
					switch (c) {
					case ')':
					case '）':// 中文的括号
						if (value.charAt(0) == '(' || value.charAt(0) == '（') {
							value = "-" + value.substring(1, value.length() - 1);
						}
						break;
					case '%':
					case '％': {
						value = value.substring(0, value.length() - 1);
						BigDecimal dec = DataFixer.decimalValueOf(value);
						if (dec != null && (mapItem == null || !mapItem.isPercentItem())) {
							dec = dec.divide(new BigDecimal(100)); // 将百分比数值转换为真实值。
							value = dec.toPlainString();
						}
					}
						break;
					case '‰': {
						BigDecimal dec = DataFixer.decimalValueOf(value.substring(0,
								value.length() - 1));
						if (dec != null) {
							dec = dec.divide(new BigDecimal(1000)); // 将千分比数值转换为真实值。
							value = dec.toPlainString();

						}
					}
						break;
					}
				}

				// 检查带后缀的值，如“20个百分点”、“9.8年”
				if (value.length() > 0 && (Decimal.parse(value) == null)) {
					int i = -1;
					if (value.length() > 1 && value.endsWith("年")) {
						String v2 = value.substring(0, value.length() - 1);
						if (Decimal.parse(v2) != null)
							value = v2; // 去掉后缀
						else {
							isApp.setApplicable(false);
						}
					} else if ("不适用".equals(value) || "/".equals(value)) {
						value = "";
						isApp.setApplicable(false);
					} else if ((i = value.indexOf("/")) != -1) {
						try {
							String v1 = value.substring(0, i).trim();
							String v2 = value.substring(i + 1);
							BigDecimal d1 = BigDecimalConstants.valueOf(v1), d2 = BigDecimalConstants.valueOf(v2);
							return d1.divide(d2).toPlainString();
						} catch (Exception e) {
							isApp.setApplicable(false);
							return value;
						}

					} else if (value.endsWith("个百分点")
							&& mapItem.getFormatStyle() != FormatStyle.PercentChange) {
						String sp = value.replace("个百分点", "");
						if (sp.startsWith("增加"))
							sp = StringUtils.replace(sp, "增加", "");
						else if (sp.startsWith("减少"))
							sp = "-" + StringUtils.replace(sp, "减少", "");
						BigDecimal p = Decimal.parse(sp);
						if (p != null) {
							if (!BigDecimal.ONE.equals(mapItem.getBaseScale())) {
								return sp;
							} else {
								p = p.divide(BigDecimal.valueOf(100));
								value = p.toPlainString();
							}
						} else {
							value = origin.trim();
							isApp.setApplicable(false);
						}
					} else {
						value = origin.trim();
						isApp.setApplicable(false);
					}
				}
			} else if (xc.isTypeOf(ConceptType.DateItem)
					|| xc.isTypeOf(ConceptType.DateTimeItem)) {
				value = StringUtils.replaceChars(value, "年月.//", "----");
				value = trimNumber(value);
				// '日' is stripped only when replacement or trimming produced a new string, checked
				// by reference.
				if (origin != value)
					value = value.replace("日", ""); // 字符串有变化时去掉中文尾部
				// 处理无效日期
				if (value.length() <= 10) {
					// Only text of at most 10 characters is parsed; longer text falls back to the
					// untouched original.
					try {
						if (xc.isTypeOf(ConceptType.GYearItem)) {
							// 年份直接以字符串方式返回
							if (value == null || value.length() != 4)
								return value;
						} else {
							Date date = StringHelper.tryParseDate(value);
							if (date != null)
								value = date.toString();
							else {
								if (isApp != null)
									isApp.setFormatError(true);
								return value;
							}
						}
					} catch (Exception e) {
						return value;
					}
				} else {
					value = origin;
				}
			} else if (xc.isTypeOf(ConceptType.TimeItem)) {
				value = StringHelper.normalizeTime(value);
			} else if (mapItem != null) {
				// For other concept types only the two time format styles are normalized; every
				// other style leaves the value.
				switch (mapItem.getFormatStyle()) {
				case TimeYyyyhmm:
				case TimeYyyySpaceh_mm:
					value = StringHelper.normalizeTime(value);
				}
			}
		}
		return value;
	}

	/**
	 * Logs each missing mulRef name once per builder, remembering the names in missingMulRefs.
	 */
	private void reportMissingMulRef(String mulRef) {
		if (missingMulRefs == null) {
			missingMulRefs = new HashSet<String>();
		}
		if (!missingMulRefs.contains(mulRef)) {
			missingMulRefs.add(mulRef);
			LoggingService.Error(mulRef + " mulRef not found. return.");
		}
	}

	/**
	 * 根据映射项，标准化输出数据。如：匹配下拉框标签、乘以标度值、保留正负号并补足小数位。
	 */
	String normalizeValue(HtmlControl ctrl, String value, MapItemType itemType,
			XdmElement element, GenericMutable<BigDecimal> scaleFactor) {
		// Returns the value to store for an item and sets scaleFactor to the multiplier used, 1
		// when none. Steps run in order: ANSI digits for numeric concepts, select-option mapping,
		// percent-change trimming, recording the leading sign, base-scale multiplication, mulRef
		// multiplication, then sign and decimals. itemType must be non-null, and a value that is
		// empty after the base-scale step returns null.
		scaleFactor.value = BigDecimal.ONE;

		// 数值项转换为ANSI数字
		if (itemType != null && itemType.getXbrlConcept() != null
				&& itemType.getXbrlConcept().isSimpleNumeric()) {
			value = CurrencyValue.toAnsiDigitals(value);
		}

		// The select maps a key or a display value to the stored value, and the option '空' stores
		// an empty string; combined selects are matched by matchSelectValue instead, which sets
		// scaleFactor to zero.
		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(itemType.getSelectOptions())) {
			XmtSelect select = _template.getOptions().getSelectById(itemType.getSelectOptions());
			if (select != null) {
				String kv = select.getValue(value); // 可以是键或者值
				if (kv.equals("空"))
					kv = "";
				// 如果是组合下拉框，则按值匹配处理
				if (select.isCombined()) {
					return matchSelectValue(ctrl, value, itemType, element, scaleFactor, select);
				} else if ("_buildInISO4217".equals(select.getId()) && kv != null) {
					boolean b = kv.equals(value);
				}

				value = kv;
			}
		}

		// 百分比变化：需要去除 value 取值中的“文字”部分。
		if (itemType.getFormatStyle() == FormatStyle.PercentChange && !StringUtils.isEmpty(value)) {
			value = StringHelper.trimPercentChange(value);
		}

		// The sign is recorded before scaling because a scaled number printed by toPlainString
		// loses a leading '+'; applySignAndDecimals puts it back.
		boolean positive = false, negative = false;
		if (null != value && value.length() > 0) {
			char c = value.charAt(0);
			positive = (c == '+');
			negative = (c == '-');
		}

		// 标度为1或0时不做转换
		if (itemType.getBaseScale().compareTo(BigDecimal.ONE) == 0
				|| itemType.getBaseScale().compareTo(BigDecimal.ZERO) == 0) {
		} else {
			// A negative base scale negates the value only when the template enables negated
			// labels and otherwise leaves it; a positive one multiplies and becomes scaleFactor.
			// With GMJJ naming a percent item is padded to four decimals, so a product of 0.125
			// becomes '0.1250'.
			BigDecimal d = DataFixer.decimalValueOf(value);
			if (d != null) {
				if (itemType.getBaseScale().compareTo(BigDecimal.ZERO) < 0) {// 标度是负数，
					// 仅在启用取反标签时取反，否则原样输出
					if (_template.isEnableNegatedLabel()) {
						value = d.multiply(BigDecimalConstants.MinusOne).toPlainString();
					}
				} else { // 标度为正
					BigDecimal dv = Decimal.multiply(d, itemType.getBaseScale());
					scaleFactor.value = itemType.getBaseScale(); // 记录标度
					if (gmjjNaming && itemType.isPercentItem() && dv.scale() < 4) {
						dv = dv.setScale(4);
					}
					value = dv.toPlainString();

				}
			}
		}

		if (StringUtils.isEmpty(value))
			return null;

		// A mulRef item is multiplied by the base value cell found through the element's group; a
		// missing mapping is logged once, and a missing or invalid cell leaves the value unscaled,
		// each path still getting sign and decimals.
		if (!StringUtils.isEmpty(itemType.getMulRef())) {
			IMapInfo baseValueItem = itemType.getOwnerDocument().getMapping(itemType.getMulRef());
			if (baseValueItem == null) {
				reportMissingMulRef(itemType.getMulRef());
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}
			CellValue cellVal = findCellValue(element.getAttributeValue(QNameConstants.id),
					baseValueItem.getName(), element);
			if (cellVal == null) {
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}
			ScaleCellValue sCellVal = (ScaleCellValue) cellVal;
			if (!sCellVal.isValid()) {
				LoggingService.Error(itemType.getMulRef() + " mulRef is not valid. return.");
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}

			BigDecimal baseValue = (BigDecimal) sCellVal.getScale();

			try {
				// scaleFactor records the base value even when it is 1. For bases above 1 an
				// all-zero fraction is dropped, so a product printed as '15000.00' ends as
				// '15000', while a non-zero fraction stays; a failure is logged and leaves the
				// value.
				scaleFactor.value = baseValue; // 记录标度
				if (baseValue.compareTo(BigDecimal.ONE) == 0) {
					return applySignAndDecimals(value, positive, negative, itemType);
				}
				BigDecimal d = DataFixer.decimalValueOf(value);
				if (d != null) {
					String beforePoint = "";
					value = (d = Decimal.multiply(d, baseValue)).toPlainString();
					// 标度大于1时，小数部分全为零则去掉小数部分
					if(baseValue.compareTo(BigDecimal.ONE)>0) {
						
						int i=value.indexOf(".");
						if(i!=-1) {
							boolean onlyzero=true;
							for (int k = i+1; k < value.length(); k++) {
								char c = value.charAt(k);
								if('0'!=c)
								{
									onlyzero=false;break;
								}
							}
							if(onlyzero) {
								beforePoint = value.substring(0, i);
								value=beforePoint;
							}
						}
					}
				}
			} catch (Exception e) {
				logger.error(itemType.getMulRef() + " mulRef * baseValue error. return.");
			}
		}
		value = applySignAndDecimals(value, positive, negative, itemType);
		return value;

	}

	/**
	 * Fast path for '0' to '6'; anything else goes through Int32.parse with -1 as the fallback,
	 * which appendTailZero treats as no padding.
	 */
	private static final int parseDecimalsCount(String decimal) {
		switch (decimal) {
		case "1":
			return 1;
		case "2":
			return 2;
		case "3":
			return 3;
		case "4":
			return 4;
		case "5":
			return 5;
		case "6":
			return 6;
		case "0":
			return 0;
		}
		return Int32.parse(decimal, -1);
	}

	/**
	 * Pads a parseable number with trailing zeros up to d fraction digits, adding a point when
	 * missing; values with enough digits, non-numbers and d of zero or less come back unchanged.
	 * With d 2, '12' becomes '12.00' and '1.5' becomes '1.50'; errors are logged and the input
	 * returned.
	 */
	public String appendTailZero(String value, String decimal) {
		try {
			int d = parseDecimalsCount(decimal);
			if (d <= 0)
				return value;
			int pos = value.lastIndexOf(".");

			if (pos == -1 || (value.length() - 1 - pos) < d) {
				BigDecimal dec = Decimal.parse(value);
				if (dec != null) {
					// 没有小数点时先补小数点，再补足尾部的零
					if (pos == -1) {
						value += ".";
						pos = value.length() - 1;
					}
					int len = value.length();
					for (int i = 0; i < d - (len - pos) + 1; i++) {
						value += "0";
					}
				}
			}
		} catch (Throwable e) {
			logger.error("normalize decimal", e);
		}
		return value;
	}

	/**
	 * Same padding with the digit count given as a number.
	 */
	public String appendTailZero(String value, int d) {
		try {

			if (d <= 0)
				return value;
			int pos = value.lastIndexOf(".");

			if (pos == -1 || (value.length() - 1 - pos) < d) {
				BigDecimal dec = Decimal.parse(value);
				if (dec != null) {
					// 没有小数点时先补小数点，再补足尾部的零
					if (pos == -1) {
						value += ".";
						pos = value.length() - 1;
					}
					int len = value.length();
					for (int i = 0; i < d - (len - pos) + 1; i++) {
						value += "0";
					}
				}
			}
		} catch (Throwable e) {
			logger.error("normalize decimal", e);
		}
		return value;
	}

	/**
	 * 应用正负符号输出到结果字符串，并按需补足小数位
	 */
	private String applySignAndDecimals(String value, boolean positive, boolean negative,
			MapItemType itemType) {
		// Puts back a '+' or '-' recorded before scaling when the value lost it. With GMJJ naming
		// the item's decimals are padded; without explicit decimals, percent items default to 4
		// and shares or monetary concepts to 2, the latter winning when both apply.
		if (positive) {
			if (!value.startsWith("+"))
				value = "+" + value;
		} else if (negative) {
			if (!value.startsWith("-"))
				value = "-" + value;
		}
		if (gmjjNaming && itemType != null) {
			String dec = itemType.getDecimals();
			if (dec == null || dec.length() == 0) {
				if (itemType.isPercentItem()) {
					dec = "4";
				}
				XbrlConcept xc = itemType.getXbrlConcept();
				if (xc != null && (xc.isSharesItem() || xc.isMonetaryItem())) {
					dec = "2";
				}
			}
			if (dec != null && dec.length() > 0) {
				int d = Int32.parse(dec, Integer.MAX_VALUE);
				if (d != Integer.MAX_VALUE && d > 0) {
					value = appendTailZero(value, d);
				}
			}
		}
		return value;
	}

	/**
	 * 获取扩展模块构造器。
	 * 
	 * @return 扩展构造器。
	 */
	public ExtendBuilder getExtendBuilder() {
		// Created on the first call over _dts and the instance; runValidation and validate2 read
		// the field directly and only use it when it already exists.
		if (extendBuilder == null) {
			extendBuilder = new ExtendBuilder(_dts, _instance, this);
		}
		return extendBuilder;
	}

	/**
	 * 设置扩展构造器
	 * 
	 * @param builder
	 *            扩展构造器。
	 */
	void setExtendBuilder(ExtendBuilder builder) {
		this.extendBuilder = builder;
	}

	/**
	 * Walks the mapping tree depth first. Tuples with complex rules are built; an item is built
	 * for complex rules when it has a general rule or was cached by cacheRuleItem, otherwise for
	 * simple rules when it has any; children are visited either way.
	 */
	private void buildRules(IMapInfo map) {
		if (map == null || map.getChildren() == null)
			return;
		for (IMapInfo child : (List<IMapInfo>) (List) map.getChildren()) {
			if (child instanceof MapTuple) {
				MapTuple tuple = (MapTuple) child;
				if (tuple.getComplexRules() != null && tuple.getComplexRules().size() > 0)
					this.getExtendBuilder().buildRule(tuple);

				if (child.getChildren() != null && child.getChildren().size() > 0) {
					buildRules(child);
				}
			} else {
				MapItemType mapItem = child instanceof MapItemType ? (MapItemType) child : null;
				if (mapItem != null && mapItem.getComplexRules() != null
						&& mapItem.getComplexRules().length > 0
						&& (mapItem.containsGeneralRule() || this.cachedRuleItems.contains(mapItem)))
					this.getExtendBuilder().buildRule(mapItem);
				else if (mapItem != null && mapItem.getSimpleRules() != null
						&& mapItem.getSimpleRules().length > 0)
					this.getExtendBuilder().buildRule(mapItem);

				if (child.getChildren() != null && child.getChildren().size() > 0) {
					buildRules(child);
				}
			}
		}
	}

	/**
	 * 构造映射表中的规则和脚本。
	 * 
	 * @param map
	 *            映射源。
	 */
	void buildMappingRules(IMapInfo map) {
		// Compiles the collected formulas once all rules are built and then calls clear on the
		// extend builder; a compile IOException is printed, not thrown.
		buildRules(map);
		try {
			this.getExtendBuilder().getFormulaBuilder().compileFormulas();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.getExtendBuilder().clear();
	}

	/**
	 * 移除指定的事实。
	 * 
	 * @param fact
	 *            事实。
	 * @param deleteFromTree
	 *            是否要从树形结构中移除。
	 */
	@SuppressWarnings("unused")
	void removeFact(Fact fact, boolean deleteFromTree) {
		List<Fact> list=this.factsByName.get(fact.getNodeName());
		if(list!=null)
			list.remove(fact);
		// 从树形结构中移除。
		if (deleteFromTree) {
			XdmElement parent = fact.getParent();
			if (parent != null) {
				parent.removeChild(fact);
			}
		}
	}

	/**
	 * When official schemas are configured and the extension schema exists but has no elements,
	 * and the instance has a single schemaRef pointing at it, that ref is replaced by refs to each
	 * official schema, all given the ini's custom_schema_ref href when set. The returned list
	 * holds the dropped extension schema and the extend builder's removable files, which
	 * saveEntries deletes and does not write. If any official URI is not a loaded schema, nothing
	 * changes and the list is empty.
	 */
	private List<IXbrlDocument> prepareSchemaDocuments() {
		// 扩展Schema为空时，以官方Schema替换实例中的schemaRef，并返回可移除的文档。
		boolean b = false;

		List<IXbrlDocument> removedDocs = new ArrayList<IXbrlDocument>();
		XbrlSchema targetSchema = this.getExtendBuilder().getTargetSchema();

		IniReader tplIni = this.htmlContext.getTemplateIni();
		String customSchemaRef = null;
		if (tplIni != null) {
			customSchemaRef = tplIni.getValue("xbrl", "custom_schema_ref");
		}

		if (this.getExtendBuilder().getOfficialSchemas() != null
				&& this.getExtendBuilder().getOfficialSchemas().length > 0
				&& (targetSchema == null || targetSchema.getElements().size() == 0)) {
			List<XdmElement> list = instance.elements(QNameConstants.schemaRef);
			if (list.size() == 1 && list.get(0) instanceof SchemaRef) {
				SchemaRef sr = (SchemaRef) list.get(0);
				if (targetSchema != null && sr.getAbosoluteHref().equals(targetSchema.getBaseURI())) {
					List<XbrlSchema> referenceSchemaList = new ArrayList<XbrlSchema>();
					for (String uri : this.getExtendBuilder().getOfficialSchemas()) {

						IXbrlDocument document = _dts.getDocument(uri);
						if (document instanceof XbrlSchema) {
							referenceSchemaList.add((XbrlSchema) document);
						} else {
							return removedDocs;
						}
					}
					b = true;
					for (XbrlSchema schema : referenceSchemaList) {
						SchemaRef newschemaRef = this.instance.createSchemaRef(schema.getBaseURI());
						if (StringUtils.isNotEmpty(customSchemaRef))
							newschemaRef.setAttribute(QNameConstants.xlinkHref, customSchemaRef);
						this.instance.insertBefore(newschemaRef, sr);
					}
					this.instance.removeChild(sr);
					removedDocs.add(targetSchema);
				}
			}
		}

		if (b) {
			for (String uri : (List<String>) (List) this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument document = _dts.getDocument(uri);
				if (document != null) {
					removedDocs.add(document);
				}
			}
		}
		return removedDocs;
	}

	/**
	 * 设置输出文件路径。
	 * 
	 * @param outputDir
	 *            输出目录。
	 * @param instanceFileName
	 *            文件名称信息,为空时会给定默认实例文件名称
	 */
	void setOutputPath(String outputDir, String instanceFileName) {
		// Defaults the file name to 'instance.xbrl' and joins it to the directory with '/'.
		if (StringUtils.isEmpty(instanceFileName))
			instanceFileName = "instance.xbrl";
		outputPath = outputDir + "/" + instanceFileName;
	}
    /**
     * Set by initSectionFilter when a section has related report types; checkDuplicateSections
     * runs only then.
     */
    private boolean checkDuplicates; // 检查报告重复Cache

    /**
     * When true, validate reports only the no-related-data warning and skips every check.
     */
    Boolean flagE;

    /**
     * Needs mapping, xdb service and params. Registers each section in the mapping's item list
     * that has related report types, keeps the cache when such sections exist or any item compares
     * against the database, and loads the story-type keys for the company and report period when
     * sections were registered.
     */
    void initSectionFilter() {
        if (mapping == null || xdbService == null || xdbParams == null)
        {
            return;
        }

        cellLocator = new SectionRowCache(xdbService, xdbParams);
        // 注册relatedReportTypes不为空的MapSection
        for (IMapInfo info : mapping.getMapItems()) {
            if (info instanceof MapSection) {
                MapSection section = (MapSection) info;
                if (StringUtils.isEmpty(section.getRelatedReportTypes())) {
                    continue;
                }
                checkDuplicates = true;
                cellLocator.addSection(section);
            }
        }

        boolean checkComp = false;
        for (IMapInfo i2 : mapping.getAllMapping().values()) {
            if (i2 instanceof MapItemType) {
                MapItemType t = (MapItemType) i2;
                if (t.isCompareDB()) {
                    checkComp = true;
                    break;
                }
            }
        }
        if (!checkDuplicates && !checkComp) {
            cellLocator = null;
        }
        if (checkDuplicates) {
            cellLocator.keys =
                    xdbService.findStoryTypes(xdbParams.getCompId(),
                            xdbParams.getReportStartDate(),
                            xdbParams.getReportEndDate());
        }
    }

    // 保存所有Entry，包括Instance，Schema，Linkbase等
    boolean saveEntries(String keyBase, String fileName, boolean clean) {
        // Writes the instance as keyBase/fileName, defaulting to 'instance.xbrl', and every
        // taxonomy document whose local path lies under keyBase, writing only modified documents
        // unless the clean flag is set and clearing their modified flags. Documents returned by
        // prepareSchemaDocuments are deleted from storage and not written. An empty keyBase
        // returns false, and a write error returns false, possibly after some entries were already
        // written.
        if (StringUtils.isEmpty(keyBase)) {
            return false;
        }

        List<IXbrlDocument> docs = this.prepareSchemaDocuments();

        // 删除Schema文件
        for (IXbrlDocument doc : docs) {
            try {
                this.getStorage().removeEntry(doc.getBaseURI());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // 保存Instance文档
        if (StringUtils.isEmpty(fileName)) {
            fileName = "instance.xbrl";
        }
        // 保存文件
        outputPath = keyBase + "/" + fileName;
        try {
            if (clean || this.instance.getOwnerDocument().isModified()) {
                getStorage().putEntry(this.outputPath,
                        this.instance.getOwnerDocument());// 保存主文件
                instance.getOwnerDocument().setModified(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 保存XBRL文档
        for (IXbrlDocument doc : _dts.getDocuments()) {
            if (docs.contains(doc)) {
                continue;
            }
            String localPath = HttpUtility.toLocalPath(doc.getDocUri());
            if (localPath.startsWith(keyBase)) {
                try {
                    if (clean || doc.isModified()) {
                        getStorage().putEntry(doc.getBaseURI(), doc);
                        doc.setModified(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects items with general rules anywhere in the tree into cachedRuleItems.
     */
    private void cacheRuleItems(IMapInfo iMapInfo) {
        // cache Rule-Item;
        if (iMapInfo.getChildren() == null
                || iMapInfo.getChildren().size() <= 0) {
            return;
        }
        for (IMapInfo item : iMapInfo.getChildren()) {
            // 根据MapItem缓存相关Rule
            if (item instanceof MapItemType) {
                MapItemType ti = (MapItemType) item;
                if (ti != null && ti.containsGeneralRule()) {
                    cacheRuleItem(ti);
                }
            }// end if
            if (item.getChildren() != null) {
                cacheRuleItems(item);
            }// end if
        }// end foreach
    }

    /**
     * Opens the Normal.docx template under the report home and the template path, translated by
     * the repository when path translation is on, then runs smart tagging of the source against
     * it. Returns null when the template or source file is missing, opening fails, or tagging
     * fails or yields no template; on success the tagged template gets the default identifier and
     * the period end. The setting passed in is changed to carry the taxonomy set and report end
     * date.
     */
    private WordDocument createWordDocument(InputSource source,
                                            ReportSetting setting) {
        // 使用PDF生成的Word打开
        WordDocument document = null;
        {
            String tf = _template.getReportTemplatePath();
            ServerContext context = this.serverContext;
            if (context.getRunningParams() != null
                    && context.getRunningParams().isPathTranslateEnabled()) {
                tf = context.getRepository().translatePath(tf);
            }
            String path = Path.combine(this.serverContext.getReportHome(), tf);
            if (document == null) {
                String path2 = Path.combine(path, "Normal.docx");
                if (!new File(path2).exists()) {
                    logger.error("模板文件不存在：" + path2);
                    return null;
                }
                if (source.getByteStream() == null
                        && !new File(source.getSystemId()).exists()) {
                    logger.error("普通Word内容不存在：" + path2);
                    return null;
                }
                WordDocument doc2 = new WordDocument();
                try {
                    File file = new File(path2);
                    String baseHref = file.getCanonicalPath();
                    InputStream stream = IOHelper.toInputStream(file);
                    InputSource inputSource = new InputSource(baseHref);
                    inputSource.setByteStream(stream);
                    doc2.open(inputSource, WdOpenOption.All);
                    document = doc2;
                } catch (Exception e) {
                    logger.error("打开模板失败：", e);
                    return null;
                }
            }
        }
        // 使用智能标记
        setting.setTaxonomySet(getTaxonomySet());
        setting.setReportEndDate(_template.getInstance().getContexts()
                .getReportEndDate());

        AxisSmartTagging tagging = new AxisSmartTagging(this.serverContext);
        TaggingOptions options = new TaggingOptions();
        options.setAutoMergeTable4PDF(true);
        tagging.setTaggingOptions(options);
        tagging.setTemplateDocument(document);
        if (tagging.doTagging(setting, source, false)) {
            XmtTemplate template = tagging.getWordDocument().getTemplate();
            if (template == null) {
                logger.error("XmtTemplate 未找到");
            } else {
                template.getInstance().getContexts().company = this
                        .getDefaultIdentifier();
                template.getInstance().getContexts()
                        .setReportEndDate(this.getPeriodEndDate());
                return tagging.getWordDocument();
            }
        }
        return null;
    }

    // 转换并比对PDF事实
    private void comparePdfFacts(HtmlProcessContext context,
                                 String wordFile) {
        // 打开PDF文档内容
        WordDocument doc = createWordDocument(
                new InputSource(wordFile), reportSetting);
        // Builds a second instance from the converted document, exported silently without formula
        // or instance validation, and compares it with this builder's facts.
        if (doc == null) {
            return;
        }

        WordReport wr = new WordReport(_template);
        wr.setReportSetting(reportSetting);

        DocumentFile page = new DocumentFile();
        page.setDocument(doc);
        page.setFileName(doc.getBaseURI());
        page.setTemplate(doc.getTemplate());
        page.setTaxonomySet(_dts);
        page.setMapping(doc.getMapping());
        wr.getDocuments().add(page);
        // 使用过滤模式保存Instance
        WordProcessContext pl = new WordProcessContext();
        pl.setSaveControlInfo(true);
        pl.setSaveWordDecimals(true);
        pl.setValidateFormula(false);
        pl.setValidateInstance(false);
        pl.setXbrlUsage(XbrlUsage.ExportSilence);

        XbrlInstance xml = wr.validateReportAsync(pl).getInstance();
        if (xml == null) {
            return;
        }

        // 将PDF-facts与报表上的facts比对
        Map<QName, List<Fact>> newFacts = xml.getAllFacts(true);
        // Each builder fact is paired with the first root-level fact of the other instance that is
        // XdtEqual2 to it; numeric texts are compared after trimAll, others after HTML-to-text and
        // trimAll. A difference is formatted through the fact's mapping item and sent as a warning
        // naming the concept label.
        for (Map.Entry<QName, List<Fact>> it : factsByName.entrySet()) {
            List<Fact> oldFacts = newFacts.get(it.getKey());
            if (oldFacts == null) {
                continue;
            }
            for (Fact f0 : it.getValue()) {
                Fact pdf = null;
                for (Fact f1 : oldFacts) {
                    if (f1.getParent() == xml
                            && f1.XdtEqual2(f0)) {
                        pdf = f1;
                        break;
                    }
                }
                if (pdf != null) {
                    String v0 = f0.getConcept().isSimpleNumeric() ? CLRString.trimAll(f0
                            .getInnerText()) : CLRString.trimAll(Html2Text
                            .toText(f0.getInnerText()));
                    String v1 = pdf.getConcept().isSimpleNumeric() ? CLRString.trimAll(pdf
                            .getInnerText()) : CLRString.trimAll(Html2Text
                            .toText(pdf.getInnerText()));
                    if (!StringUtils.equals(v0, v1)) {
                        String tag = f0.getAttributeValue(tagName);
                        MapItemType item = !StringUtils.isEmpty(tag) ? mapping
                                .getItem(tag) : null;
                        // 对数值进行格式化
                        if (item != null) {
                            v0 = item.formatValue(v0);
                            v1 = item.formatValue(v1);
                        }
                        StringBuilder sb = new StringBuilder();
                        String label = XbrlHelper.getLabel(f0.getConcept(),
                                getTaxonomySet(), LabelView.Label);
                        sb.append(" “").append(label)
                                .append("”的PDF比对不一致：")
                                .append("报告[" + v0 + "]")
                                .append("，PDF[" + v1 + "]");
                        XbrlMessage vre = new XbrlMessage(
                                "PDF比对", sb.toString(),
                                MsgLevel.Warning, null);
                        vre.setTargetFact(f0);
                        sendMessage(vre);
                    }
                }
            }
        }
    }

    // 根据设置将PDF转换为Word并比对
    private void convertPdfFiles(HtmlProcessContext context) {
        // Runs only when the xdb parameters name a cmp_pdf_file_type and the formula parameters
        // hold the typed-file sequence. Each entry must split into exactly three '|' parts;
        // entries of the named type that point at an existing PDF under the report's data path are
        // compared.
        if (context == null) {
            return;
        }
        if (context.getXdbParams() == null) {
            return;
        }
        if (context.getXdbParams().get("cmp_pdf_file_type") == null) {
            return;
        }

        ItemSequence files = context.getFormulaParams()
                .get(IQName.get("http://www.sse.com.cn/cbm",
                        "typedFiles"));
        if (!(files instanceof ResultSequence)) {
            return;
        }

        Object fileType = context.getXdbParams().get("cmp_pdf_file_type");
        if (!(fileType instanceof String)) {
            return;
        }

        ResultSequence rs = (ResultSequence) files;
        try {
            while (rs.moveToNextItem()) {
                String fileName = rs.getString();
                String[] attribs = StringUtils.split(fileName, '|');
                if (attribs.length != 3) {
                    continue;
                }

                if (!fileType.equals(attribs[0])) {
                    // 未匹配上特定文件类别
                    continue;
                }

                // 文件路径：整个报告包的相对路径
                String path = this.htmlContext.getReport()
                        .getDataPath();
                String pdfPath = Path.combine(path, attribs[1]);
                if (!StringUtils.endsWith(pdfPath, ".pdf")) {
                    continue;
                }
                if (!new File(pdfPath).exists()) {
                    // 文件不存在
                    continue;
                }

                // Word文件路径
                String wordPath = StringUtils.replace(pdfPath, ".pdf", ".docx");
                // A sibling .docx with the same name is used first, then a .docx named by the
                // PDF's MD5 digest in the data path, and only then is the PDF converted and saved
                // under that digest name; empty conversion output skips the file.
                File file = new File(wordPath);
                if (!file.exists()) {
                    // 使用MD5缓存文件
                    String md5 = MD5.md5(new File(pdfPath));
                    wordPath = Path.combine(path, md5 + ".docx");
                    if (new File(wordPath).exists()) {
                        // ok
                    } else {
                        PDF2Word p2w = new PDF2Word();
                        byte[] data = p2w.convertTextInChannel(pdfPath);
                        if (data != null && data.length > 0) {
                            IOHelper.saveAsFile(data, wordPath);
                        } else {
                            continue;
                        }
                    }
                }

                if (new File(wordPath).exists()) {
                    comparePdfFacts(context,
                            wordPath);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The sequence is reset afterwards so other readers of the formula parameters can
            // iterate it from the start.
            try {
                rs.reset();
            } catch (EvaluationException e) {
                e.printStackTrace();
            }
        }
    }

    // 数据校验
    void validate(HtmlProcessContext context) {
        // context可能为null
        if (reportSetting == null && context != null && context.getReport() != null) {
            // The report's own setting fills in when none was applied.
            reportSetting = context.getReport().getReportSetting();
        }
        // A set flagE replaces validation with a single warning sent without level rewriting.
        if (flagE != null && flagE == true) {
            XbrlMessage msg = new XbrlMessage();
            {
                msg.setLevel(MsgLevel.Warning);
                msg.setMessage("无相关数据，请保留空行。");
                sendMessage(msg, false);
            }
            return;
        }

        if (context != null && context.getValidateRequest() != null) {
            degradeMode = context.getValidateRequest().isDowngradeVerify();
        }

        // Rule items are cached only when formulas will be validated, before runValidation;
        // updateErrorAssertions then writes the failed assertion ids, and any exception is logged
        // rather than thrown.
        try {
            if (mapping != null) {
                if (context == null || context.isValidateFormula()) {
                    cacheRuleItems(mapping);
                }
            }
            this.runValidation(context);
            updateErrorAssertions();
        } catch (Exception e) {
            logger.error("validate active instance", e);
        }
    }

    // 更新错误断言ID
    private void updateErrorAssertions() {
        // Uses _dts, else the instance's taxonomy set, and does nothing unless that set defines
        // the concept named in the lookup below.
        TaxonomySet taxonomySet = _dts == null ? _instance.getOwnerDTS() : _dts;
        if (taxonomySet == null) {
            return;
        }
        XbrlConcept concept = taxonomySet
                .getConcept("neeq-gxt:CuoWuGuiZeBianHao");
        if (concept == null) {
            return;
        }
        Set<String> errorIdSet = validateResult.getErrorAssertionId();
        // 错误断言ID以空格分隔
        StringBuilder error = new StringBuilder(errorIdSet == null ? 0 : errorIdSet.size() * 20);
        if (null != errorIdSet) {
            for (String errorId : errorIdSet) {
                error.append(" ").append(errorId);
            }
        }
        QName factName = concept.getQName();
        List<Fact> fts = this.factsByName.get(factName);
        Fact fact2 = null;
        if (fts != null && fts.size() > 0) {
            fact2 = fts.get(0);
            fact2.setInnerText(error.toString());
        } else {
            fact2 = _instance.createFact(factName);
            _instance.appendChild(fact2);
            fact2.setContextRef(concept.getPeriodType() == PeriodType.Duration ? ctxIdThisPeriod
                    : ctxIdThisPeriodEnd);
            fact2.setInnerText(error.toString());
            this.registerFact(fact2);
        }
    }

    // 清除属性，减小Instance体积
    void removeFactAttributes() {
        // Marks the document modified first so the stripped facts get saved, then removes the tag,
        // other-tags, id, gbcAddr and XML id attributes from every indexed fact.
        if (_instance == null) {
            return;
        }

        _instance.getOwnerDocument().setModified(true);

        for (List<Fact> it : factsByName.values()) {
            for (Fact fact : it) {
                fact.removeAttributeNode(tagName);
                fact.removeAttributeNode(obsavexOtherTags);
                fact.removeAttributeNode(idName);
                fact.removeAttributeNode(WordDocument.gbcAddr);
                fact.removeAttributeNode(QNameConstants.id);
            }
        }
    }

    // 移除元素Id，减少文档体积
    void removeFactIds() {
        // Only the XML ids; unlike removeFactAttributes this does not mark the document modified.
        for (List<Fact> it : factsByName.values()) {
            for (Fact fact : it) {
                fact.removeAttributeNode(QNameConstants.id);
            }
        }
    }


    /**
     * 根据Id获取formula规则
     *
     * @param id 规则Id
     * @return 复杂规则总类
     */
    private ComplexRule getComplexRule(String id) {

        // Built on the first call from every mapping item's complex rules with non-empty ids,
        // setting each rule's parent to its item; a later rule with the same id overwrites an
        // earlier one and the index is never rebuilt.
        if (complexRules == null) {
            complexRules = new HashMap<String, ComplexRule>();
            if (mapping != null) {
                Collection<IMapInfo> infos = mapping.getAllMapping()
                        .values();
                for (IMapInfo imi : infos) {
                    if (!(imi instanceof MapItem)) {
                        continue;
                    }
                    MapItem mt = (MapItem) imi;
                    if (mt == null || mt.getComplexRules() == null) {
                        continue;
                    }
                    for (ComplexRule cr : mt.getComplexRules()) {
                        String ruleId = cr.getId();
                        if (!StringUtils.isEmpty(ruleId)) {
                            cr.setParent(mt);
                            complexRules.put(ruleId, cr);
                        }
                    }
                }
            }
        }
        return complexRules.get(id);
    }

    @Override
    public void sendMessage(XbrlMessage msg) {
        // Loader and formula messages arrive here and may have their level lowered in degrade
        // mode.
        sendMessage(msg, true);
    }

    private String getAssertionSetId(String id) {
        // Returns the assertion set id only when exactly one set contains the assertion; none or
        // several give null, as does a missing formula context.
        if (processContext2 == null) {
            return null;
        }
        AssertionSet[] sets = processContext2.formula().getAssertionSets(id);
        if (sets == null) {
            return null;
        } else if (sets.length == 1) {
            return sets[0].getId();
        } else if (sets.length > 1) {
            StringBuilder ids = new StringBuilder();
            for (AssertionSet as : sets) {
                String assertSetId = as.getId();
                if (StringUtils.isEmpty(assertSetId)) {
                    continue;
                }
                if (ids.length() > 0) {
                    ids.append("|");
                }
                ids.append(assertSetId);
            }
            return null;
        } else {
            return null;
        }
    }
	XbrlInstance sourceInstance;

	int itemIndex;
	int groupIndex;

	public void sendMessage(XbrlMessage msg, boolean autoChangeLevel) {
		// Every message runs a pipeline: blank or specifically ignored messages are dropped,
		// non-formula messages below Note are dropped, formula messages get rule-based levels and
		// filters, and surviving messages are recorded in validateResult with an item name.
		String txt = msg.getMessage();
		if (txt == null || txt.trim().length() == 0)
			return;
		String code = msg.getId();

		// 忽略特定消息
		if ("70016.4".equals(code) || (msg.getMessage() != null && msg.getMessage().startsWith("通用弧"))) {
			System.out.println("IGNORE: " + msg.getMessage());
			return;
		}
		// fsr marks formula results, the codes '90000', '90001' and '90002' or the Formula
		// catalog; only these bypass the Note threshold.
		boolean fsr = "90000".equals(code) || "90001".equals(code) || "90002".equals(code) || "Formula".equals(msg.getCatalog());
		// 只处理级别为notice以上消息
		if (!fsr && msg.getLevel().intValue() < MsgLevel.Note.intValue()) {
			return;
		}

		String ruleId = null;
		String itemName = null;
		// A String tag is the failed rule id: the fact's tag is moved to the item owning that
		// rule, the id is recorded as an error assertion, and the message is grouped under its
		// assertion set.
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
				// A mapped complex rule filters by scenario, returning early without recording,
				// and supplies the level, lowered from Error or Fatal to Warning in degrade mode,
				// plus the item name from the rule's parent item.
				if (rule != null) {
					// 仅处理匹配场景的断言
					if (!htmlContext.isScenarioOf(rule.getScenarioCondition()))
						return;
					if (!StringUtils.isEmpty(rule.getRuleItem())) {
						validateResult.addErrorRule(rule.getRuleItem(), msg);
					}
					MsgLevel level = rule.getMsgLevel();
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
					// Without a mapped rule, a 'GLOBAL_' prefix of the id sets the level, so
					// GLOBAL_WARN_12 becomes a Warning; other ids keep their level apart from
					// degrade mode.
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
					// Formula messages without a rule-id tag all become Warnings in degrade mode
					// whatever their level; a CalcDetail tag can still supply an assertion id
					// whose prefix levels, applied afterwards, can raise it again, followed by the
					// scenario and ignore-rule checks.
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
						Set<String> ignoreRules = mapping.getIgnoreRules();
						if (ignoreRules != null && ignoreRules.contains(StringHelper.getRuleIdPrefix(ruleId))) {
							return;
						}
					}
				}
			}

			// Ignore rules match on the rule id's prefix as StringHelper computes it.
			if (!StringUtils.isEmpty(ruleId)) {
				Set<String> ignoreRules = mapping.getIgnoreRules();
				if (ignoreRules != null && ignoreRules.contains(StringHelper.getRuleIdPrefix(ruleId))) {
					return;
				}
			}
			// 提取[WARN]标识
			String text = msg.getMessage();
			// A '[WARN]' prefix demotes Error or Fatal to Warning and is stripped; at other levels
			// the prefix stays in the text.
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
				assertionLevelSupported = false;
				try {
					Method m = mapping.getClass().getMethod("getAssertionLevel", String.class);
					if (m != null) {
						assertionLevelSupported = true;
					}
				} catch (Throwable e) {
				}
			}
			// Levels are applied in order, each overriding the last: the rule's own level, the
			// [WARN] demotion, the mapping's assertion level, then the rule-level center, which
			// also sets the catalog to 'FormulaX' or 'Formula:' plus the rule group.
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
			// Non-formula messages are demoted in degrade mode unless their catalog is REPORT,
			// which keeps identity mismatches Fatal.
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
		// level. Without the attribute the level stays as it is.
		if ("129".equals(code) && "XBRL".equals(msg.getCatalog())) {
			if (msg.getDetail() != null && msg.getDetail().getTarget() != null) {
				String calcLevel = msg.getDetail().getTarget().getAttributeValue("calcLevel", "http://www.obsavex.net");
				switch (StringUtils.defaultString(calcLevel)) {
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
			// Without an item name or target fact, the target concept is mapped to an item name
			// through conceptToItemName, and a String tag is the last fallback.
			if (StringUtils.isEmpty(itemName) && msg.getTargetFact() == null && msg.getTargetQName() != null) {
				XbrlConcept concept = _dts.getConcept(msg.getTargetQName());
				if (concept != null) {
					String conceptText = concept.getPrefixedName();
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
			// With degraded validation and a non-empty black list, a message whose trimmed text
			// matches a black-list rule is recorded as a Warning when it was an Error; other
			// levels and unmatched messages are recorded unchanged.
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
	 * Moves a fact's primary tag to the item that owns the failed rule. The id loses any '@@'
	 * suffix, and the last item of the fact's concept that has the rule wins. When it differs from
	 * the current tag and appears in the other-tags list as 'name!id', the two swap: tag 'A' with
	 * id '7' and other tags 'B!9|C' become tag 'B', id '9' and other tags 'A!7|C'. Errors are
	 * logged.
	 */
	private void updateFactTag(String ruleId, Fact fact) {
		try {
			if (StringUtils.isEmpty(ruleId) || fact == null)
				return;
			String factTag = fact.getAttributeValue(tagName);
			if (StringUtils.isEmpty(factTag))
				return;
			int q = ruleId.lastIndexOf("@@");
			if (q != -1) {
				ruleId = ruleId.substring(0, q);
			}
			MapItemType targetItem = null;
			for (MapItemType item : getMapping().getConceptItems(fact.getPrefixedName())) {
				for (ComplexRule rule : item.getComplexRules()) {
					if (ruleId.equals(rule.getId())) {
						targetItem = item;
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
	 * A black-list rule is a set of '@'-separated fragments that must all occur in the message, so
	 * 'x@y' matches any text containing both x and y; the first matching rule ends the search.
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

	/**
	 * Created once; the scenario conditions are copied from htmlContext only at creation.
	 */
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
		// Validates in two passes over the same instance: a loader pass with calculation checks on
		// and formulas off, then a formula pass when enabled and formulas exist. The taxonomy
		// set's handler is saved before and restored afterwards.
		if (this._instance == null)
			return;
		validateResult.setStarted(true);

		VerificationReportBuilder vrb = ctx != null ? ctx.getErrorViewBuilder() : null;
		if (vrb != null) {
			vrb.setup(_instance, null);
			validateResult.setReportBuilder(vrb);
		}

		// The extended schema is compiled before the loader validates the instance.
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
		// Redefined labels come from the mapping, which must therefore be set.
		hc.getOptions().setRedefinedLabels(mapping.getConceptRedefinedLabel());
		hc.getXmlResolver().setCacheBase(SystemConfig.getInstance().getString("XBRL_CACHE_HOME"));
		final HandlerContext orignHc = _instance.getOwnerDTS().getHandlerContext();
		loader.setHandlerContext(hc);
		// Pre-checks before loader validation: pending simple rules through checkLast, the onStart
		// hook, missing sections and custom types, whose failures are logged; the PDF comparison
		// follows the loader pass.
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
		// A null ctx means formulas are validated, with no formula parameters and no disclosure date.
		boolean needValidateFormula = ctx == null || ctx.isValidateFormula();
		hc.getOptions().setValidateFormula(needValidateFormula);
		hc.getOptions().setIgnoreFormulaException(true);
		if (needValidateFormula && (extendBuilder != null && extendBuilder.isContainFormula() || _instance.getOwnerDTS().hasFormula())) {
			try {
				// Facts are moved to their creation locations for the formula run and moved back
				// in finally, even on failure.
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
					// Runtime parameters come from the formula builder after it receives the date
					// cache; context formula parameters are copied over them, then the disclosure
					// date, report start and end dates and report type are added when they parse
					// or are present, and finally the ignore list.
					applyDateCache(dateCache);
					Map ops = extendBuilder.getFormulaBuilder().createRuntimeParameters();
					objects.putAll(ops);
				}
				Map initObjects = mergeSequences(objects, ctx != null ? ctx.getFormulaParams() : null);
				if (ctx != null && ctx.getValidateRequest() != null && !StringUtils.isEmpty(ctx.getValidateRequest().getDisclosureDate())) {
					try {
						SingleMoment disclosureDate = parseAsDate(ctx.getValidateRequest().getDisclosureDate());
						if (disclosureDate != null) {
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
					// Handlers and process contexts are detached and cleared so no state of this
					// run stays attached to the taxonomy set; errors here are only logged.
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
		// Restores the taxonomy set's earlier handler, or clears it when that handler was a
		// ForwardingHandlerContext left by an earlier run.
		if (orignHc instanceof ForwardingHandlerContext) {
			_instance.getOwnerDTS().setHandlerContext(null);
		} else {
			_instance.getOwnerDTS().setHandlerContext(orignHc);
		}
	}
	private String ruleKey;
	DataFormatter formatter = new DataFormatter();
	/**
	 * Xbrl Units 注册表插件
	 */
	private UnitsRegistryPlugin unitsPlugin;
	List<String> compareIds = null;
	List<String> failedNames = null;

	/**
	 * 应用日期缓存
	 */
	private void applyDateCache(final XmtDateCache date) {
		// Passes the date cache to the formula builder's setDateCache through reflection,
		// tolerating builders without that method. The lookup runs once; when it fails, later
		// calls do nothing, and invocation errors are ignored.
		if (extendBuilder == null || extendBuilder.getFormulaBuilder() == null || date == null)
			return;
		final FormulaBuilder fb = extendBuilder.getFormulaBuilder();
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
		// Collects rule ids whose configured level is OK for this identifier and report type and
		// passes them as one wrapped set under the assertion-severity ignoreIDs parameter; nothing
		// is added when there are none or no rule-level center exists.
		try {
			final RuleLevelCenter rc = htmlContext.getRuleLevelCenter();
			if (rc == null)
				return;
			final List<IRuleLevel> levels = rc.findAll(defaultIdentifier, htmlContext.getReport().getReportSetting().getReportType(), null);
			if (levels != null && !levels.isEmpty()) {
				Set<String> ids = null;
				for (final IRuleLevel lv : levels) {
					// 级别为OK的规则忽略
					switch (lv.getMsgLevel()) {
					case OK: {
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
		// Accepts text that DataFixer validates as a date, or that becomes valid after
		// fixDateValue; otherwise, or after an exception that is printed, returns null.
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
		// Each entry of news is copied item by item into a new ResultSequence that replaces any
		// entry of olds under the same key; a null news returns olds as is and a null olds starts
		// a new map. Copying iterates the source sequences without resetting them.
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
		// False when the instance declares a prefix for the obsavex tag namespace; otherwise true
		// only when the first context's identifier scheme starts with the fixed prefix tested
		// here.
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
		// Variant of runValidation that needs a non-null htmlCtx and assigns it to htmlContext,
		// turns off calculation and tuple-model checks, builds mapping rules and runs noop only
		// for instances isNeeqInstance rejects, and runs formulas only when the extend builder has
		// some. Formulas are recompiled first and run against the extend builder's target taxonomy
		// set when it has one, with only the runtime parameters.
		if (_instance == null)
			return;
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
		handlerContext.getOptions().setValidateCalculation(false);
		handlerContext.setDefaultLang( "zh-CN");
		handlerContext.getOptions().setValidateFormula(false);
		handlerContext.getOptions().setValidateTupleModel(false);
		handlerContext.getOptions().setTraceLoading(false);
		handlerContext.getOptions().setAccelerateType(AccelarateTypes);
		handlerContext.getOptions().setLabelView(LabelView.Label);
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
		final boolean validateFormula = htmlCtx == null ? true : htmlCtx.isValidateFormula();
		handlerContext.getOptions().setValidateFormula(validateFormula);
		handlerContext.getOptions().setIgnoreFormulaException(true);
		if (extendBuilder != null && extendBuilder.isContainFormula() && validateFormula) {
			try {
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
		if (hc2 instanceof ForwardingHandlerContext) {
			_instance.getOwnerDTS().setHandlerContext(null);
		} else {
			_instance.getOwnerDTS().setHandlerContext(hc2);
		}
	}

	private String describeFact(final Fact f2) {
		// Label and value, with values of 20 or more characters cut to 18 plus '...'; empty for
		// facts without a concept.
		if (f2.getConcept() != null) {
			final String label = getLabel(f2);
			final String text = f2.getInnerText();
			return label + " = " + (text.length() < 20 ? text : text.substring(0, 18) + "...");
		}
		return "";
	}

	/**
	 * 获取fact对应concept的中文标签文本
	 */
	public String getLabel(final Fact f) {
		// Returns the first label whose language starts with 'zh' and whose role is empty or the
		// standard label role, searched in the fact's own taxonomy set or else _dts; otherwise the
		// prefixed name.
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

	public String getLabel(TaxonomySet dts, final XbrlConcept concept) {
		// Same label choice for a concept, using _dts when no set is passed; a null concept gives
		// an empty string.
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

	/**
	 * Hook run before loader validation; empty here.
	 */
	void onStart() {
	}

	/**
	 * Needs the section cache, which initSectionFilter creates whenever it sets checkDuplicates. A
	 * registered section the cache has no count for is reported as a warning tagged with its name
	 * when any of its '|'-separated related report types is among the loaded keys.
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
		// The repository answers first, scoped by the period end date; otherwise the static map
		// from display text to code answers, possibly with null.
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
	 * The static initializer fills the map, so the lookup here only runs if it is null.
	 */
	Map<String, String> getCurrencyMap() {
		if (currencyMap == null)
			this.currencyCodeOf("美元");
		return currencyMap;
	}

	/**
	 * Creates the standard ISO 4217 unit for a code once and reuses its id afterwards.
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

	/**
	 * Translates a display name or code through currencyCodeOf and returns that currency's
	 * standard unit id, or null.
	 */
	String stdUnitOfCurrency(final String currency) {
		String s = currencyCodeOf(currency);
		if (!StringUtils.isEmpty(s)) {
			s = this.stdUnitOf(s);
			return s;
		}
		return null;
	}

	/**
	 * Adopts the context's validateResult when none is set, which the rest of validation relies
	 * on. Compares the request's company code with the template's company, and the template's
	 * report type with the types the repository lists for the request's type code and department;
	 * mismatches are Fatal REPORT messages sent without level rewriting, so degrade mode keeps
	 * them Fatal.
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

	/**
	 * 验证数据项值的合法性。 包括有效性验证，检查选项等。
	 * 
	 * @param control
	 * 
	 * @param item
	 * @param fact
	 * @param value
	 */
	protected void validateItem(HtmlControl control, MapItemType item, Fact fact, String value) {
		// Option and uploaded-file checks run for every item; the character checks run only when
		// at least one of the ini flags is set.
		checkSelectValue(control, item, fact, value);
		checkUploadedFiles(item, fact, value);
		
		if (checkDbcOrSbc || checkEmptyChar || checkRepeatChar) {
		    this.checkTextCharacters(item, value);
		}
	}
	
	/**
     * 验证是否为全角或半角、是否有空格、是否有重复符号
     * 
     * @param itemType
     * @param text
     */
	private void checkTextCharacters(MapItemType itemType, String text) {
	    // Scans the text once, flagging ASCII spaces, two identical adjacent punctuation
	    // characters and the presence of full-width (U+FF01 to U+FF5E or ideographic space) and
	    // half-width (printable ASCII or space) characters, each only when its flag is on. Repeats
	    // and spaces become one Fatal message added straight to the validate result, bypassing
	    // sendMessage; width findings only record the item name for checkTextStyle.
	    if (text == null) {
	        return;
	    }
	    boolean isRepeatExist = false;
        char repeatChar = 0;
        boolean isSpaceChar = false;
        boolean isHalfWidth = false;
        boolean isFullWidth = false;
        for(int i= 0; i< text.length(); i++){
            char ch = text.charAt(i);
            
            // 判断空格
            if(checkEmptyChar) {
                if (ch == 0x20) {
                    isSpaceChar = true;
                }
            }
            
            // 判断重复标点
            if (checkRepeatChar) {
                // Punctuation as the last character ends the scan, so its width is not checked;
                // 'a!!b' reports '!', and with several repeated pairs the last one is named.
                if (String.valueOf(ch).matches("[\\pP\\p{Punct}]")) {
                    int nextInt = (i == text.length()-1) ? -1 : i+1;
                    if (nextInt == -1) {
                        break;
                    }
                    if (ch == text.charAt(nextInt)) {
                        isRepeatExist = true;
                        repeatChar = ch;
                    }
                }
            }
            
            // 判断全角半角
            if (checkDbcOrSbc) {
                if ((ch >= 0xFF01 && ch <= 0xFF5E) || ch == 0x3000) {
                    isFullWidth = true;
                } else if ((ch >= 0x21 && ch <= 0x7E) || ch == 0x20) {
                    isHalfWidth = true;
                }
            }
        }
        
        // 存储重复/空格结果
        String msg = null;
        if (isRepeatExist) {
            msg = "不能出现连续的符号：" + repeatChar;
        }
        if (isSpaceChar) {
            if (msg == null) {
                msg = "不能出现空格.";
            } else {
                msg += "，并且不能出现空格.";
            }
        }
        if (msg != null) {
            XbrlMessage emsg = new XbrlMessage();
            emsg.setLevel(MsgLevel.Fatal);
            emsg.setMessage(msg);
            this.htmlContext.getValidateResult().addError(emsg, itemType.getName());
        }
        
        // 存储半角/全角结果
        if (isHalfWidth) {
            halfWidthItems.add(itemType.getName());
        }
        if (isFullWidth) {
            fullWidthItems.add(itemType.getName());
        }
	}
	
	
	/**
	 * 验证全文是否同时出现了全角和半角字符
	 */
	public void checkTextStyle() {
	    // Reports only when both widths occur somewhere: every entry of the smaller list gets a
	    // Fatal message, the full-width list on a tie, and an item appears once per time it was
	    // checked.
	    if (fullWidthItems.isEmpty() || halfWidthItems.isEmpty()) {
	        return;
	    }
	    
	    List<String> itemName = null;
	    
	    // 判断哪个少一点，错误提示在少的那部分
	    if (halfWidthItems.size() >= fullWidthItems.size()) {
	        itemName = fullWidthItems;
	    } else {
	        itemName = halfWidthItems;
	    }
	    
	    for (String key : itemName) {
	        XbrlMessage emsg = new XbrlMessage();
            emsg.setLevel(MsgLevel.Fatal);
            emsg.setMessage("全文不能同时出现全角和半角字符，请修改。");
            this.htmlContext.getValidateResult().addError(emsg, key);
	    }

	}
	
	public static void main(String[] args) {
	    // Stand-alone demonstration of the same scans on a fixed sample, printing each character's
	    // width class and the repeat and space findings to standard output.
	    char[] chars = "aaaa bb!！#".toCharArray();
	    boolean isRepeatExist = false;
	    char repeatChar = 0;
	    boolean isSpaceChar = false;
	    for(int i= 0; i< chars.length; i++){
            char ch = chars[i];
            
            // 判断空格
            if (ch == 0x20) {
                isSpaceChar = true;
            }
            
            // 判断重复标点
            if (String.valueOf(ch).matches("[\\pP\\p{Punct}]")) {
                int nextInt = (i == chars.length-1) ? -1 : i+1;
                if (nextInt == -1) {
                    break;
                }
                if (ch == chars[nextInt]) {
                    isRepeatExist = true;
                    repeatChar = ch;
                }
            }
            
            // 判断全角半角
            if ((ch >= 0xFF01 && ch <= 0xFF5E) || ch == 0x3000) {
                System.out.println("全角  " + ch);
            } else if ((ch >= 0x21 && ch <= 0x7E) || ch == 0x20) {
                System.out.println("半角  " + ch);
            }
        }
	    
	    if (isRepeatExist) {
            System.out.println("连续字符串" + repeatChar);
        }
	    if (isSpaceChar) {
            System.out.println("空格");
        }
    }
	
	

	/**
	 * 检查选择项
	 * 
	 * @param control
	 * @param type
	 * @param fact
	 * @param value
	 */
	private void checkSelectValue(HtmlControl control, MapItemType type, Fact fact, String value) {

		// Validates a fact's value against its item's select options, rewriting the fact to the
		// stored option value when the display text was used; skipped without template, item or
		// value, or with CheckLevel.Ignore.
		if (_template == null || type == null || StringUtils.isEmpty(value)) {
			return;
		}

		if (type.getCheckOption() == CheckLevel.Ignore) {
			return;
		}

		value = value.trim();

		if (StringUtils.isEmpty(value)) {
			return;
		}

		// 处理子项联动级联控件值改变情况，子项发生改变文档，则文档中其子项自控件发生变化；
		SelectBinding binding = this.pendingCascades.remove(type.getName());
		// A pending cascade registered under this item's name runs now that its fact exists, and
		// this item's own value is then not checked further.
		if (binding != null) {
			this.applyCascadeValues(binding.select, binding.fact, binding.itemType);
			return;
		}
		if (StringUtils.isEmpty(type.getSelectOptions()) || StringUtils.isEmpty(value)) {
			return;
		}

		// 验证合法选项。
		XmtSelect select = _template == null ? null : _template.getOptions().getSelectById(type.getSelectOptions());
		if (select == null) {
			return;
		}

		boolean pass = false;
		ControlType controlType = type.getControlType();

		// Child options of a cascade are skipped; a text match replaces the fact text with the
		// option value when the two differ, and a value match just passes.
		for (XmtOption o : select.getOptions()) {

			// 如果是子项联动级联控件，则判断时排除其子项。
			if (!StringUtils.isEmpty(o.getParentValue())) {
				continue;
			}

			if (StringUtils.equals(o.getText(), value)) {
				if (!StringUtils.equals(o.getValue(), o.getText()) && !StringUtils.isEmpty(o.getValue())) {
					fact.setInnerText(o.getValue());
				}
				pass = true;
				break;
			} else if (StringUtils.equals(o.getText(), value) || StringUtils.equals(o.getValue(), value)) {
				pass = true;
				break;
			}
		}

		// 若是非法选项，则对于自定义多选框再验证是否是多选。
		if (!pass && controlType == ControlType.CustomCheckbox) {
			// A failing custom checkbox value that contains the select's separator, '、' or '|' is
			// rechecked as a multi-select.
			String separator = select.getOptionSeparator();
			if ((!StringUtils.isEmpty(separator) && StringUtils.contains(value, separator))
					|| (StringUtils.contains(value, "、") || StringUtils.contains(value, "|"))) {
				controlType = ControlType.MultipleCombobox;
			}
		}

		// 处理级联选项
		if (pass && !StringUtils.isEmpty(type.getCascadeControls())) {
			applyCascadeValues(select, fact, type);
		}

		// 再对多选框验证一次
		if (!pass && (controlType == ControlType.CustomMultiCheck || controlType == ControlType.MultipleCombobox)) {
			// Every part split on any of '；;、|' must be an option text or value; failing that, a
			// split on '、' and '|' alone is tried when it gives more than one part.
			String[] parts = StringUtils.split(value, "；;、|");
			for (String p : parts) {
				pass = false;
				for (XmtOption o : select.getOptions()) {
					if (StringUtils.equals(o.getText(), p) || StringUtils.equals(o.getValue(), p)) {
						pass = true;
						break;
					}
				}
				if (!pass) {
					break;
				}
			}
			if (!pass) {
				parts = StringUtils.split(value, "、|");
				if (parts.length > 1) {
					for (String p : parts) {
						pass = false;
						for (XmtOption o : select.getOptions()) {
							if (StringUtils.equals(o.getText(), p) || StringUtils.equals(o.getValue(), p)) {
								pass = true;
								break;
							}
						}
						if (!pass) {
							break;
						}
					}
				}
			}
		}
		// Tab-separated custom-checkbox values pass when every part is an option.
		if (!pass && value.contains("\t") && type.getControlType() == ControlType.CustomCheckbox) {
			String[] vals = StringUtils.split(value, '\t');
			boolean allOpt = true;
			for (String v : vals) {
				boolean inOpt = false;
				for (XmtOption o : select.getOptions()) {
					if (StringUtils.equals(o.getText(), v) || StringUtils.equals(o.getValue(), v)) {
						inOpt = true;
						break;
					}
				}
				if (!inOpt) {
					allOpt = false;
					break;
				}
			}
			// 全是选项，算正确的情况
			if (allOpt) {
				pass = true;
			}
		}
		// 对于组合选项，勾选了才行。
		if (!pass && select.isCombined() && control != null) {
			// Combined selects pass when matchSelectValue marked the control with validOption
			// 'true'.
			pass = "true".equals(control.getAttribute("validOption"));
		}

		// 未通过，则报告错误
		if (!pass) {
			// The message names the item and value; the level is Error for CheckLevel.Error and
			// Warning otherwise.
			String sn = type.toString();
			MsgLevel level = MsgLevel.Warning;
			StringBuilder sb = new StringBuilder();
			sb.append("“").append(sn).append("”【").append(value).append("】不符合该项填列要求，");
			if (type.getCheckOption() == CheckLevel.Error) {
				sb.append("错误。");
				level = MsgLevel.Error;
			} else if (type.getCheckOption() == CheckLevel.Warning) {
				sb.append("可能错误。");
				level = MsgLevel.Warning;
			}

			String msg = sb.toString();

			XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
			emsg.setTargetFact(fact);
			sendMessage(emsg);
		}
	}

	private List<XmtOption> getOptionsByParent(XmtSelect select, String parentValue) {
		// Indexes a select's options that have a parent value by that value once, then answers
		// from the index; null when no option has that parent.
		Map<String, List<XmtOption>> optionsByParent = this.optionsBySelect.get(select.getId());
		if (optionsByParent == null) {
			optionsByParent = new HashMap<>();
			this.optionsBySelect.put(select.getId(), optionsByParent);

			for (XmtOption option : select.getOptions()) {
				String parent = option.getParentValue();
				if (StringUtils.isEmpty(parent)) {
					continue;
				}
				List<XmtOption> options = optionsByParent.get(parent);
				if (options == null) {
					options = new ArrayList<>();
					optionsByParent.put(parent, options);
				}
				options.add(option);
			}
		}

		return optionsByParent.get(parentValue);

	}

	private void applyCascadeValues(XmtSelect select, Fact fact, MapItemType itemType) {
		// For each '|'-separated cascade item, finds its facts among the parent fact's siblings;
		// when none exist yet, the check is parked in pendingCascades under that item's name. Each
		// non-empty sibling value must be a child option of the parent fact's current value, by
		// text, which is rewritten to the option value, or by value; otherwise a message at the
		// parent item's check level targets the sibling.
		String[] cas = StringUtils.split(itemType.getCascadeControls(), '|');
		for (String key : cas) {
			IMapInfo mi = this.mapping.tryGetMapping(key);
			if (mi == null || !(mi instanceof MapItem)) {
				continue;
			}
			MapItem cmi = (MapItem) mi;

			XbrlConcept concept = this.getTaxonomySet().getConcept(cmi.getConcept());
			if (concept == null) {
				continue;
			}
			XdmElement[] factArray = fact.getParent().getElements(concept.getQName());
			if (factArray == null || factArray.length == 0) {
				// 联动项尚未出现，待其校验时再处理
				pendingCascades.put(key, new SelectBinding(select, fact, itemType));
				continue;
			}
			for (XdmElement element : factArray) {
				Fact linkFact = (Fact) element;
				String cv = linkFact.getInnerText().trim();
				if (StringUtils.isEmpty(cv)) {
					continue;
				}
				List<XmtOption> options = getOptionsByParent(select, fact.getInnerText());
				if (options == null || options.size() == 0) {
					continue;
				}
				boolean found = false;
				for (XmtOption o : options) {
					if (StringUtils.equals(o.getText(), cv)) {
						if (!StringUtils.equals(o.getValue(), o.getText()) && !StringUtils.isEmpty(o.getValue())) {
							linkFact.setInnerText(o.getValue());
						}
						found = true;
						break;
					} else if (StringUtils.equals(o.getValue(), cv)) {
						found = true;
						break;
					}
				}
				if (!found) {
					String sn = cmi.toString();
					MsgLevel level = MsgLevel.Warning;
					StringBuilder sb = new StringBuilder();
					sb.append("“").append(sn).append("”【").append(cv).append("】不符合该项填列要求，");
					if (itemType.getCheckOption() == CheckLevel.Error) {
						sb.append("错误。");
						level = MsgLevel.Error;
					} else if (itemType.getCheckOption() == CheckLevel.Warning) {
						sb.append("可能错误。");
						level = MsgLevel.Warning;
					}

					String msg = sb.toString();
					XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
					emsg.setTargetFact(linkFact);
					sendMessage(emsg);

				}
			}
		}
	}

	void noop() {

	}

	/**
	 * 处理已上传文件报表验证
	 * 
	 * @param type
	 * @param fact
	 * @param value
	 */
	private void checkUploadedFiles(MapItemType type, Fact fact, String value) {
		// Only file controls are checked. The uploaded names are parsed once from the reportFiles
		// formula parameter: a single item's string form, or a bracketed list split on commas.
		if (type == null || StringUtils.isEmpty(value) || type.getControlType() != ControlType.File) {
			return;
		}
		value = value.trim();
		if (StringUtils.isEmpty(value)) {
			return;
		}

		// 获取已上传文件列表。
		if (this.reportFileNames == null) {
			this.reportFileNames = new HashSet<>();

			QName qn = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
			ItemSequence files = this.htmlContext.getFormulaParams().get(qn);
			try {
				if (files != null) {
					long cnt = files.countItems();
					if (cnt == 1) {
						this.reportFileNames.add(org.apache.commons.lang.StringUtils.trim(files.toString()));
					} else if (cnt > 1) {
						String listStr = files.toString();
						if (listStr.charAt(0) == '[' && listStr.charAt(listStr.length() - 1) == ']') {
							listStr = listStr.substring(1, listStr.length() - 1);
						}
						for (String text : StringUtils.split(listStr, ',')) {
							this.reportFileNames.add(org.apache.commons.lang.StringUtils.trim(text));
						}
					}
				}
			} catch (Exception e) {
			}
		}

		// 选择值可能是多个文件，用；分割。
		String[] fileNames;
		// A value with two or more dots is taken as several names split on '；' or ';', so
		// 'a.pdf;b.pdf' yields two names and 'a.pdf' one; each name not uploaded is an Error.
		if (value.indexOf('.') < value.lastIndexOf('.')) {
			fileNames = StringUtils.split(value, "；;");
		} else {
			fileNames = new String[] { value };
		}

		// 逐个检查是否在上传列表内。
		for (String name : fileNames) {
			name = org.apache.commons.lang.StringUtils.trim(name);
			if (StringUtils.isEmpty(name)) {
				continue;
			}
			if (!this.reportFileNames.contains(name)) {
				String sn = type.toString();
				MsgLevel level = MsgLevel.Warning;
				StringBuilder sb = new StringBuilder();
				sb.append("“").append(sn).append("”【").append(name).append("】文件未上传，");
				sb.append("错误。");
				level = MsgLevel.Error;

				String msg = sb.toString();
				XbrlMessage emsg = new XbrlMessage("SELECT_VALUE", msg, level, null);
				emsg.setTargetFact(fact);
				sendMessage(emsg);
			}
		}
	}

	/**
	 * 对已经填写数据项的控件验证选择值和表达式。
	 * 
	 * @param mapInfos
	 */
	private void checkMappedItems(List<IMapInfo> mapInfos) {
		// 是否有选择项。
		boolean hasOption = false;
		// 是否有验证表达式。
		boolean hasFormula = false;
		// 是否要检查上传文件。
		boolean hasUploadedFile = false;

		// Recurses into non-item entries and, for items with options, simple rules or a file
		// control, checks every fact of the item's concept; option checks run without a control,
		// so combined selects cannot pass by the validOption mark here.
		Map<QName, List<Fact>> factMap = getAllFacts();
		for (IMapInfo info : mapInfos) {
			if (info.getMapType() != MapType.Item) {
				List<IMapInfo> children = info.getChildren();
				if (children != null) {
					checkMappedItems(children);
				}
				continue;
			}

			MapItemType type = (MapItemType) info;

			// 是否有选择项。
			hasOption = false;
			if (!StringUtils.isEmpty(type.getSelectOptions())) {
				hasOption = true;
			}

			// 是否有验证表达式。
			hasFormula = false;
			if (type.hasSimpleRules()) {
				hasFormula = true;
			}

			// 是否要检查上传文件。
			hasUploadedFile = false;
			if (type.getControlType() == ControlType.File) {
				hasUploadedFile = true;
			}

			if (!(hasOption || hasFormula || hasUploadedFile)) {
				continue;
			}
			XbrlConcept concept = getTaxonomySet().getConcept(type.getConcept());
			if (concept == null) {
				continue;
			}
			List<Fact> cells = factMap.get(concept.getQName());
			if (cells == null) {
				continue;
			}
			for (Fact cell : cells) {
				if (hasOption) {
					checkSelectValue(null, type, cell, cell.getInnerText());
				}

				if (hasFormula) {
					this.getRuleExecutor().check(type, cell, null);
				}

				if (hasUploadedFile) {
					this.checkUploadedFiles(type, cell, cell.getInnerText());
				}
			}
		}
	}

	/**
	 * 自定义类型校验
	 */
	protected void checkCustomType() {

		// For each concept mapping with a custom type, parses every fact value with a type context
		// from the type-info service; a TypeException becomes an Error naming the label and value,
		// other failures are logged.
		if (htmlContext == null || htmlContext.getTypeInfoService() == null || mapping == null || _dts == null) {
			return;
		}
		// 创建类型校验器
		TypeContext context = htmlContext.getTypeInfoService().createTypeContext();

		Collection<IMapInfo> collInfo = mapping.getAllMapping().values();

		for (IMapInfo info : collInfo) {
			if (info instanceof MapConcept) {
				MapConcept item = (MapConcept) info;

				String typeName = item.getCustomType();
				if (StringUtils.isEmpty(typeName)) {
					// 不是自定义类型
					continue;
				}
				String conceptid = info.getConcept();
				XbrlConcept concept = this.getTaxonomySet().getConcept(conceptid);
				if (concept == null) {
					continue;
				}
				List<Fact> factList = factsByName.get(concept.getQName());
				if ((factList == null) || (factList.size() <= 0)) {
					continue;
				}
				for (Fact fact : factList) {
					String value = fact.getInnerText();

					try {

						context.parseValue(value, typeName);
					} catch (TypeException e) {
						// 添加错误信息
						String name = getLabel(fact);
						StringBuilder sb = new StringBuilder();
						sb.append("“").append(name).append("”的内容错误：“").append(value).append("”，");
						sb.append(e.getMessage());

						XbrlMessage emsg = new XbrlMessage("XBRL", sb.toString(), MsgLevel.Error, fact);
						this.sendMessage(emsg);
						continue;
					} catch (Throwable ex) {
						logger.error("checkCustomType:" + value + " as " + typeName, ex);
					}
				}
			}
		}
	}

	// 比对映射信息的一项条目合法性
	protected void validateTuple(IMapInfo sub) {
		// Checks the tuple facts of a mapping tuple for repeated primary keys and, when every key
		// item is an enumeration, for missing key combinations; key items are children that
		// PkMapInfoUtil marks as PK and whose concept exists.
		if (!(sub instanceof MapTuple)) {
			return;
		}
		MapTuple tt = (MapTuple) sub;
		List<IMapInfo> items = ((MapTuple) sub).getChildren();
		// 没有子项或者未设置概念，则不需要检查
		if (items == null || items.size() == 0 || StringUtils.isEmpty(tt.getConcept())) {
			return;
		}
		// 搜集主键
		List<MapItemType> keyTags = new ArrayList<MapItemType>();
		List<XbrlConcept> keyConcepts = new ArrayList<XbrlConcept>();
		for (IMapInfo it : items) {
			if (!(it instanceof MapItemType)) {
				continue;
			}
			MapItemType mt = (MapItemType) it;
			if (PkMapInfoUtil.isPK(mt)) {
				if (!StringUtils.isEmpty(mt.getConcept())) {
					XbrlConcept concept = this.getTaxonomySet().getConcept(mt.getConcept());
					if (concept != null) {
						keyTags.add(mt);
						keyConcepts.add(concept);
					}
				}
			}
		}
		if (keyTags.size() == 0) {
			return;
		}
		// 检查主键重复
		Set<String> keys = new HashSet<String>();
		XbrlConcept ct = this.getTaxonomySet().getConcept(tt.getConcept());
		if (ct == null) {
			return;
		}
		List<Fact> tlist = this.factsByName.get(ct.getQName());
		if (tlist == null || tlist.size() == 0) {
			return;
		}
		// Each tuple's key joins its key children's texts with spaces in key-item order, '-'
		// standing for a missing or nil child; a repeated key is an Error anchored on the first
		// key child found.
		Fact errFact = null; // 锚点（取主键项）
		for (Fact fact : tlist) {
			String keyValue = "";
			errFact = null;
			int ci = 0;
			for (XbrlConcept cc : keyConcepts) {
				boolean findItem = false;
				if (keyValue.length() > 0) {
					keyValue += " ";
				}
				XdmElement[] elements = fact.getElements(cc.getQName());
				if (elements != null) {
					for (XdmElement element : elements) {
						// A child concept can appear more than once under a tuple, so the element
						// is taken only when its tag attribute in the obsavex namespace equals this
						// key tag's name; ci keeps keyTags and keyConcepts aligned.
						if (StringUtils.equals(element.getAttributeValue("tag", "http://www.obsavex.net"),
								keyTags.get(ci).getName())) {
							Fact cFact = (Fact) element;
							keyValue += cFact.isNil() ? "-" : cFact.getInnerText();
							findItem = true;
							if (errFact == null) {
								errFact = cFact;
							}
							break;
						}
					}
				}
				if (!findItem) {
					keyValue += "-";
				}
				ci++;
			}
			if (keys.add(keyValue) == false) {
				// 主键重复
				if (errFact != null) {
					String msg = "“" + sub.getCaption() + "”数据重复：" + keyValue;
					XbrlMessage duplicateMessage = new XbrlMessage("SELECT_VALUE", msg, MsgLevel.Error, null);
					duplicateMessage.setTargetFact(errFact);
					sendMessage(duplicateMessage);
				}
			}
		}

		// -----------------------枚举主键-----------------------
		List<String> primarys = new ArrayList<String>();
		List<XmtSelect> selects = new ArrayList<XmtSelect>();
		// The completeness check needs every key item to have a select and takes errFact from the
		// last tuple as anchor. With key options A, B and X, the expected keys are 'A X' and 'B
		// X'; if only 'A X' was filled, '[B X]' is reported missing.
		for (MapItemType keyTag : keyTags) {
			String optId = keyTag.getSelectOptions();
			if (StringUtils.isEmpty(optId)) {
				continue;
			}
			XmtSelect sel = this._template.getOptions().getSelectById(optId);
			if (sel != null) {
				selects.add(sel);
			}
		}
		// 不是所有主键均为枚举，则不处理
		if (selects.size() != keyTags.size() || errFact == null) {
			return;
		}
		// 计算主键枚举项目叉积
		for (XmtSelect sel : selects) {
			primarys = crossOptions(primarys, sel);
		}
		if (primarys == null || primarys.size() == 0) {
			return;
		}
		// 倒序循环，查看事实值中已经存在的枚举项，已经存在表示已填报
		for (int i = primarys.size() - 1; i >= 0; i--) {
			String op = primarys.get(i);
			if (keys.contains(op)) {
				primarys.remove(i);
			}
		}
		// 如果剩下的项目不为空，则表示有缺项
		if (primarys.size() > 0) {
			String msg1 = "“" + sub.getCaption() + "”缺以下数据：" + primarys.toString();
			XbrlMessage missingMessage = new XbrlMessage("SELECT_VALUE", msg1, MsgLevel.Error, null);
			missingMessage.setTargetFact(errFact);
			sendMessage(missingMessage);
		}
	}

	// 枚举叉积
	private List<String> crossOptions(List<String> left, XmtSelect right) {
		// Extends every combination in left with every option value of right, joined by a space;
		// an empty left starts from the option values and a select without options leaves left
		// unchanged.
		List<XmtOption> opts = right.getOptions();
		// 枚举没有值
		if (opts == null || opts.size() == 0) {
			return left;
		}
		List<String> result = new ArrayList<String>();
		if (left == null || left.size() == 0) {
			for (XmtOption opt : opts) {
				result.add(opt.getValue());
			}
			return result;
		}

		for (String o1 : left) {
			for (XmtOption o2 : opts) {
				result.add(o1 + " " + o2.getValue());
			}
		}
		return result;
	}

	// 复杂类型（元素及属性）处理接口，根据值及类型等信息匹配概念及值
	boolean matchOption(String matchValue, String concept, HtmlControl control, MapItemType tag, XdmElement target,
			XmtSelect sel, MatchResult mrs) {
		// 默认实现忽略，由具体的实现类完成
		return false;
	}
	// 获取选项值，如果不存在可用选项，返回当前原始值
	private String matchSelectValue(HtmlControl control, String currValue, MapItemType tag, XdmElement target,
			GenericMutable<BigDecimal> amount, XmtSelect sel) {
		// Matches a value against a combined select and pushes the matched option's typed values
		// onto other concepts through matchOption and applyConceptValues. A single-choice control
		// returns the first match's MatchResult value and marks the control valid; a multi-choice
		// control checks every part, marks the control valid when all matched and returns the
		// original text. amount is always set to zero.
		amount.value = BigDecimal.ZERO;
		String matchValue = currValue;
		MatchResult mrs = new MatchResult();
		mrs.setDTS(this.getTaxonomySet());
		mrs.setMapping(getMapping());
		XmtOption otherOption = null;
		List<String> keys = new ArrayList<String>();
		keys.add(currValue);
		boolean isRadio = !(tag.getControlType() == ControlType.MultipleCombobox
				|| tag.getControlType() == ControlType.CustomMultiCheck);
		if (!isRadio) {
			// 多选，以顿号分割
			keys.clear();
			// 如果包含顿号，需要参照列表来进行处理（有些选项也包含顿号）
			if (currValue.contains("\u3001")) {
				// Multi-choice text containing '、' first has every option text found in it pulled
				// out, since option texts may contain '、' themselves, then stray separators are
				// tidied and the rest is split; options 'A、B' and 'C' with value 'A、B、C' give the
				// keys 'A、B' and 'C'.
				for (XmtOption opt : sel.getOptions()) {
					// 复杂类型禁止
					if (!StringUtils.isEmpty(opt.getFormat())) {
						continue;
					}
					String matchStr = StringUtils.replace(currValue, opt.getText(), "");
					if (!StringUtils.equals(currValue, matchStr)) {
						keys.add(opt.getText());
						currValue = matchStr;
					}
				}
				// 去除多余的顿号
				while (true) {
					String tempVal = StringUtils.replace(currValue, "\u3001\u3001", "\u3001");
					if (StringUtils.equals(currValue, tempVal)) {
						if (currValue.startsWith("\u3001")) {
							currValue = currValue.substring(1);
						}
						if (currValue.endsWith("\u3001")) {
							currValue = currValue.substring(0, currValue.length() - 1);
						}
						break;
					}
					currValue = tempVal;
				}
			}
			for (String k : StringUtils.split(currValue, '\u3001')) {
				keys.add(k);
			}
		}
		boolean compared = true;
		for (String segmentKey : keys) {
			boolean matched = false;
			// The other-item option is set aside and tried after the regular options for the same
			// part.
			for (XmtOption opt : sel.getOptions()) {
				if (opt.isOtherItem()) {
					otherOption = opt;
					continue;
				}
				if (opt.isMatch(segmentKey, mrs)) {
					matched = true;
					if (!StringUtils.isEmpty(opt.getTypeValue()) && !StringUtils.isEmpty(opt.getTypeConcept())) {
						String[] cs = StringUtils.split(opt.getTypeConcept(), '|');
						String[] vs = StringUtils.split(opt.getTypeValue(), '|');
						for (int i = 0; i < cs.length; i++) {
							String ownerConcept = cs[i].trim();
							matchOption(i < vs.length ? vs[i] : "", ownerConcept, control, tag, target, sel, mrs);
						}
					}
					if (!StringUtils.isEmpty(mrs.getX()) && !StringUtils.isEmpty(opt.getXConcept())) {
						applyConceptValues(opt.getXConcept(), mrs.getX(), control, mrs, tag, target, sel);
					}
					if (!StringUtils.isEmpty(mrs.getY()) && !StringUtils.isEmpty(opt.getYConcept())) {
						applyConceptValues(opt.getYConcept(), mrs.getY(), control, mrs, tag, target, sel);
					}
					// 找到一项即返回
					if (isRadio) {
						if (control != null) {
							control.setAttribute("validOption", "true");
						}
						return mrs.getValue();
					}
				}
			}
			if (otherOption != null) {
				if (otherOption.isMatch(segmentKey, mrs)) {
					matched = true;
					if (StringUtils.isEmpty(otherOption.getTypeValue()) == false &&
							StringUtils.isEmpty(otherOption.getTypeConcept()) == false) {
						String[] cs = StringUtils.split(otherOption.getTypeConcept(), '|');
						String[] vs = StringUtils.split(otherOption.getTypeValue(), '|');
						for (int i = 0; i < cs.length; i++) {
							String ownerConcept = cs[i].trim();
							matchOption(i < vs.length ? vs[i] : "", ownerConcept, control, tag, target, sel, mrs);
						}
					}
					if (StringUtils.isEmpty(mrs.getX()) == false && StringUtils.isEmpty(otherOption.getXConcept()) == false) {
						applyConceptValues(otherOption.getXConcept(), mrs.getX(), control, mrs, tag, target, sel);
					}
					if (StringUtils.isEmpty(mrs.getY()) == false && StringUtils.isEmpty(otherOption.getYConcept()) == false) {
						applyConceptValues(otherOption.getYConcept(), mrs.getY(), control, mrs, tag, target, sel);
					}

					// 找到一项即返回
					if (isRadio) {
						if (control != null) {
							control.setAttribute("validOption", "true");
						}
						return mrs.getValue();
					}
				}
			}
			// compared stays true only when every part matched.
			compared = compared && matched;
		}
		if (compared && control != null) {
			control.setAttribute("validOption", "true");
		}
		// 多选，返回原文
		return matchValue;
	}

	private void applyConceptValues(String concepts, String value, HtmlControl control, MatchResult mrs, MapItemType tag, XdmElement target,
			XmtSelect sel) {
		// Each '|'-separated target may be a '+' expression of concepts, quoted literals, numbers
		// and other text. Concept parts append the matched value, quoted literals their inner
		// text, numbers are added while the running result is numeric, and other text is appended.
		// With matched value '5' and x:A a known concept, 'x:A+100' and '100+x:A' both give '105'
		// and ''Q'+x:A' gives 'Q5'. The last concept part names the target, otherwise the whole
		// expression.
		String[] keys = StringUtils.split(concepts, '|');
		String matchValue = value;
		for (int ii = 0; ii < keys.length; ii++) {
			String ownerConcept = keys[ii].trim();
			// 可能是复合概念
			String[] npss = StringUtils.split(ownerConcept, '+');
			String nv = "";
			String nc = ownerConcept;
			Boolean containsConcept = null; // 前一常量项是否为文本，null 表示尚无常量项
			for (String ps : npss) {
				if (this.getTaxonomySet().getConcept(ps.trim()) != null) {
					// 可能填以概念
					nc = ps;
					if (containsConcept != null && containsConcept == false && Decimal.parse(matchValue) != null && Decimal.parse(nv) != null) {
						// 处理数字，尝试加法运算
						nv = Decimal.parse(nv).add(Decimal.parse(matchValue)).toPlainString();
					} else {
						// 字符串
						nv += matchValue;
					}
				} else if (ps.startsWith("'") || ps.startsWith("\"")) {
					containsConcept = true;
					String nv6 = ps;
					// 或者引号字符串
					if (ps.charAt(0) == ps.charAt(ps.length() - 1)) {
						nv6 = ps.substring(1, ps.length() - 1);
					}
					nv += nv6;
				} else if (Decimal.parse(ps.trim()) != null) {
					containsConcept = false;
					if (StringUtils.isEmpty(nv)) {
						nv = ps.trim();
					} else if (Decimal.parse(nv) != null) {
						nv = Decimal.parse(nv).add(Decimal.parse(ps.trim())).toPlainString();
					} else {
						nv += ps;
					}
				} else {
					// 或者任意字符串
					containsConcept = true;
					nv += ps;
				}
			}
			ownerConcept = nc;
			matchOption(nv, ownerConcept, control, tag, target, sel, mrs);
		}
	}

	/**
	 * Hash key for finding facts with the same name, parent and context. The hash adds the name's
	 * hash times 31 minus 1 to the context wrapper's and parent's hashes; equality needs equal
	 * hashes, the same parent, the same name object compared by identity, and sameContext. A
	 * FactKey also compares equal to a raw Fact that passes the same test.
	 */
	static final class FactKey {
		private final Fact fact;
		private final Context context;
		private final int hash;

		FactKey(Fact fact) {
			this.fact = fact;
			context = fact.getContext();
			int hash1 = fact.getNodeName().hashCode() * 0x1f - 1;
			if (context != null) {
				hash1 += context.getContextWrapper().hashCode();
			}
			if (fact.getParent() != null) {
				hash1 += fact.getParent().hashCode();
			}
			this.hash = hash1;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof Fact) {
				Fact fact = (Fact) obj;
				if (fact.getNodeName() == this.fact.getNodeName() && fact.getParent() == this.fact.getParent()) {
					return XbrlBuilderBase.sameContext(fact, this.fact);
				}
				return false;
			}
			if (obj instanceof FactKey) {
				FactKey fk2 = (FactKey) obj;
				if (fk2.hashCode() == hashCode() && fk2.fact.getParent() == this.fact.getParent()) {
					return fk2.fact.getNodeName() == this.fact.getNodeName() && XbrlBuilderBase.sameContext(fk2.fact, this.fact);
				}
				return false;
			}
			return false;
		}
	}
}
