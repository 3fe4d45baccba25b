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

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder
{
    private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);
    public static final QName QNameTypedFiles = IQName.get("http://www.sse.com.cn/cbm","typedFiles"); 
    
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
    private UnitBuilder unitBuilder;
    
    /** 配置 */
    TemplateConfig templateConfig;

    DocumentMapping mapping;

    XmtDateCache dateCache;

    /**
     * 报表的 taxonomySet
     */
    private TaxonomySet reportTaxonomySet;

    protected TaxonomySet _dts;

    Map<QName, List<Fact>> factsByName;

    private boolean keepEmptyFacts = true;

    private XbrlStorage storage;
    
    SerialItemContext serialContext;
    
    ControlCellGroup controlGroup = new ControlCellGroup();
    
    private Boolean assertionLevelSupported;
    
    private ContextNaming contextNaming = ContextNaming.Default;
    
    int counter, errorCount;

    protected HtmlReport _report;
    
    public ContextNaming getContextNaming() {
        return contextNaming;
    }

    public void setContextNaming(ContextNaming caseNum) {
        this.contextNaming = caseNum;
    }
    
    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return factsByName;
    }

    public DocumentMapping getMapping() {
        return mapping;
    }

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

    public void setXbrlInstance(XbrlInstance value) {
        this._instance = value;
        // Holds the same reference as _instance; both fields must be kept in step, since the unit
        // builder and the process context read instance while the context builder reads _instance.
        instance = (_instance == null) ? null : value;
        if (value == null) {
            // With no instance the fact index is an empty map, so getAllFacts never returns null
            // after construction.
            factsByName = new HashMap<QName, List<Fact>>();
        } else {
            factsByName = instance.getAllFacts(true);
        }
    }

    private ReportSetting reportSetting;

    public void setReportSetting(ReportSetting setting) {
        reportSetting = setting;
        if (reportSetting != null) {
            // Empty facts are kept only when the setting allows overriding XBRL values; with no
            // setting the field keeps its last value (true by default).
            keepEmptyFacts = reportSetting.isOverrideXbrlValue();
            if (!StringUtils.isEmpty(setting.getDefaultCurrencyCode())) {
                monenyCode = setting.getDefaultCurrencyCode().trim();
                // A prefixed code such as "iso4217:USD" is cut to its local part "USD", so the
                // QName below is built from the bare code.
                int p = monenyCode.indexOf(":");
                if (p != -1)
                    monenyCode = monenyCode.substring(p + 1);
            }
        } else {
            // Clearing the setting also drops any filter on active items, so all items are
            // processed again.
            activeNames = null;
        }
        // Runs on every call, also for a null setting, so the default currency QName always
        // follows the current monenyCode ("CNY" unless changed).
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
        return (reportSetting == null)? ContextElementType.None: reportSetting.getDefaultContextElement();
    }

    protected XbrlBuilderBase(HtmlReport report, XbrlInstance instance){
        this._report = report;
        // Must run before anything else reads factsByName or instance; a null instance still
        // yields an empty fact map.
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

    @Override
    public String getPeriodEndDate() {
        // The period end date is kept in the field named currencyScope.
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

    @Override
    public String getPeriodStartDate() {
        // Assumes the end date begins with a four-digit year; an end date of "2023-06-30" gives a
        // start of "2023-01-01". An end date shorter than four characters throws
        // StringIndexOutOfBoundsException.
        if (StringUtils.isEmpty(periodStartDate) && !StringUtils.isEmpty(currencyScope)) {
            // 缺省为期末所在年份的1月1日
            periodStartDate = new StringBuilder(currencyScope.substring(0, 4)).append("-01-01").toString();
        }
        return periodStartDate;
    }
    
    public void setPeriodEndDate(String value) {
        currencyScope = value;
        // The start date is derived only when none was set, so calling setPeriodStartDate before
        // this keeps the explicit value. Calling it afterwards replaces the derived one.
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
        // An empty or null code falls back to "CNY". Unlike setReportSetting, this neither strips
        // a prefix nor rebuilds qnameDefaultCurrency.
        monenyCode = StringUtils.isEmpty(value) ? "CNY" :value;
    }

    protected String monenyCode = "CNY";
    protected QName qnameDefaultCurrency;

    /**
     * Needs instance to be non-null, and monenyCode must be final before this runs, because the
     * monetary unit id is cached under that code.
     */
    void initStandardUnits() {
        // shares
        sharesUnitId = getUnitBuilder().createStdUnit("shares");

        // pure
        pureUnitId = getUnitBuilder().createStdUnit("pure");
        monetaryUnitId = getUnitBuilder().createStdUnit("iso4217:" + monenyCode);
        stdUnitCache.put(monenyCode, monetaryUnitId);
        // Units already in the instance are registered too, so later lookups can reuse them
        // instead of creating duplicates.
        for(Unit unit : (List<Unit>) (List) instance.getUnits()){
            registerUnit(unit);
        }
    }
    
    private ProcessContext processContext;
    
    /**
     * 处理上下文
     */
    public ProcessContext getProcessContext() {
        // Every call creates a new ProcessContext, so callers do not share state between calls.
        processContext = new ProcessContext(instance.getOwnerDTS());
        return processContext;
    }

    /**
     * @param mapping
     */
    void initContexts(DocumentMapping mapping) {
        // The duration context uses the derived or explicit start date, and the instant context
        // uses only the end date. Both depend on the period end date being set first.
        ContextBuilder ctxBuilder = getContextBuilder(mapping);
        ctxIdThisPeriod = ctxBuilder.build(getPeriodStartDate(),
                getPeriodEndDate());
        ctxIdThisPeriodEnd = ctxBuilder.build(null, getPeriodEndDate());
        
        // Read after getContextBuilder, because that call may replace contextNaming from the
        // template config.
        gmjjNaming = contextNaming == ContextNaming.GMJJ;
        
        IniReader iniReader = htmlContext.getTemplateIni();
        // Each flag becomes true only for the exact text "true" (ignoring case). A missing key
        // parses as false.
        if(iniReader != null){
            //控制cell是否检查有重复字符，缺省为false
            checkRepeatChar = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_REPEAT_CHAR"));
            //控制cell是否检查空白字符，缺省为false 
            checkEmptyChar = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_EMPTY_CHAR"));
            checkDbcOrSbc = Boolean.parseBoolean(iniReader.getValue("common", "CHECK_DBC_OR_SBC"));
        }
    }
    
    /**
     * All three branches return the same text. Any failure while reading prints the stack trace
     * and returns an empty string, never null.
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
    
    public ContextBuilder getContextBuilder(DocumentMapping mapping){
        // GMJJ naming copies the XDB parameters into the report settings on every call, even when
        // the cached builder is reused.
        if(contextNaming.equals(ContextNaming.GMJJ)){
            _report.getReportSetting().getParameters().putAll(getXdbParams());
        }
        // The builder is cached per mapping. A different mapping instance, compared by reference,
        // builds a new one.
        if (contextBuilder == null) {
            contextBuilder = new ContextBuilder(this, _instance, _report,
                    mapping);
            contextBuilder.setDateCache(dateCache);
            // An explicit naming wins over the template's "xbrl/context_id_naming" value. The same
            // naming is pushed to the unit builder so unit ids follow the same scheme.
            if (getContextNaming() != ContextNaming.Default) {
                contextBuilder.setContextNaming(contextNaming);
                // Called for its side effect of creating unitBuilder, which the next line reads
                // directly.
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
    
    private boolean isDecimal(String s) {
        try{
            // Any text BigDecimal accepts counts, including exponent forms such as "1E3". Null or
            // malformed text returns false.
            new BigDecimal(s);
            return true;
        }catch(Throwable t){
            return false;
        }
    }

    static final char[] whitespaceChars;
    static {
        whitespaceChars = new char[] {
                0x3000,
                0x0020, 0x0009, 0x000A, 0x000D,
                0x00a0 };

        // Sorted so the array can be searched with Arrays.binarySearch. It covers the ideographic
        // space, ASCII space, tab, LF, CR and no-break space.
        Arrays.sort(whitespaceChars);
    }

    private StringBuilder buffer = new StringBuilder();

    static final QName tagName = IQName.get("http://www.obsavex.net", "tag");
    
    public static final QName obsavexOtherTags = IQName.get("http://www.obsavex.net", "otherTags");
    
    static final QName idName = IQName.get("http://www.obsavex.net","id");
    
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
         * True unless the block spans several rows but a single column.
         */
        private boolean isGridLayout() {
            if (rowSpan > 1) {
                return colSpan > 1;
            } else {
                return true;
            }
        }

        /**
         * r and c are offsets from the mapped range's top-left cell. Repeat number 'offset' shifts
         * by whole blocks: down by rowSpan in grid layout, otherwise right by colSpan. For
         * example, with rowSpan 2, offset 3 and base row 10, r=0 reads row 16.
         */
        Range getRange2(int r, int c) {
            int r2 = xlRange.getRowIndex() + r, c2 = xlRange.getColIndex() + c;
            if (!isGridLayout()) {
                c2 += offset * colSpan;
            } else {
                r2 += offset * rowSpan;
            }
            // Returns null when the sheet has no row or cell there.
            return cellAt(r2, c2);
        }
    }
    
    private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();

    private static class CellGroupContext extends CellGroup {
        
        Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();

        Map<String, CellValue> otherValuesByName;

        Fact fact;

        String key;
        
        /**
         * A null group becomes the default group, with an empty id rather than null.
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
        
        String getTupleName() {
            // Only groups of type "tuple" name a tuple; every other group returns an empty string.
            if("tuple".equals(getGroupType())) {
                return getConceptName();
            }
            return StringUtils.EMPTY;
        }
        
        void putValue(CellValue v) {
            // Values are keyed by name, so a later value with the same name replaces the earlier
            // one.
            valuesByName.put(v.getName(), v);
        }
    }
    protected DataInfo _isApp = new DataInfo();
    
    HashSet<String> missingMulRefs;
    
    private ExtendBuilder extendBuilder;
    
    public static EnumSet<AccelerateType> AccelarateTypes = 
            EnumSet.of(AccelerateType.CopyRelationshipSet, AccelerateType.NoPresentationLinkProcess, 
                    AccelerateType.NoReferenceLinkProcess, AccelerateType.NoRelationshipSetPostProcess, 
                    AccelerateType.NoGenericLinkChildValidate);
    ValidateResult validateResult;
    
    /** 黑名单  */
    protected List<String> blackValidList = new ArrayList<String>();
    
    private boolean clearValueOfBlackList;
    
    private class ForwardingHandlerContext extends HandlerContext 
    {
        @Override
        public void sendMessage(XbrlMessage e) {
            // Sends engine messages on to the builder so they are reported alongside its own.
            XbrlBuilderBase.this.sendMessage(e);
        }
    }

    CellExecutor cellLocator;

    Boolean cachedFlag;
    
    boolean degradeMode;

    private Map<String, ComplexRule> complexRules;
    
    private Map<String, String> conceptToItemName;

    private SimpleRuleExecutor ruleExecutor;

    private Boolean dateCacheApplied;
    
    private Method reflectMethod;
    
    private ProcessContext processContext2;
    
    private static Map<String, String> currencyMap;
    static {
        try {
            // Maps the enumeration's display text to its value, both trimmed. Entries missing
            // either attribute are skipped. A missing or unreadable resource leaves the map empty
            // rather than failing class loading.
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
                    // Reached only when loading succeeds; on an exception the stream is left open.
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    Map<String, String> stdUnitCache = new HashMap<String, String>();
    
    Map<Fact, FactLocation>     factLocations = new HashMap<Fact, FactLocation>();
    // 需要忽略的fact
    protected HashSet<Fact> __inapplicableFacts = new HashSet<Fact>();


    static final class FactGroup extends HashMap<FactKey, List<FactKey>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Facts with equal FactKeys share one list, so a list longer than one shows duplicates
         * under that key.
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
    
    Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();

    Map<IContentControl, CellGroupContext> controlGroups = new HashMap<IContentControl, CellGroupContext>();

    HtmlProcessContext htmlContext;
    
    //是否校验
    boolean validateEnabled = true;
    
    private final List<String> fullWidthItems = new ArrayList<String>();
    private final List<String> halfWidthItems = new ArrayList<String>();

    boolean gmjjNaming;
    private Map<ExtendedLink, ExtendedLinkSummary> extendedLinkSummaries;

    String outputPath;

    private boolean checkEmptyChar = false;
    
    private boolean checkRepeatChar = false;
    
    private boolean checkDbcOrSbc = false;

    DataFormatter dataFormatter = new DataFormatter();

    private Map<String, Unit> registeredUnits;

    ServerContext serverContext;

    Repository repository;

    String textKey;

    private XdbParams xdbParams;

    private XdbService xdbService;

    private UnitsRegistryPlugin unitsRegistryPlugin;

    List<String> primaryList = null;

    List<String> secondaryList = null;

    private Map<String, Map<String, List<XmtOption>>> optionsBySelect = new HashMap<String, Map<String, List<XmtOption>>>();

    private Map<String, SelectBinding> pendingCascades = new HashMap<String, SelectBinding>();
    
    private Set<String> reportFileNames = null;

    // 下拉选择与对应的fact及映射项
    private class SelectBinding
    {
        XmtSelect select;

        Fact fact;

        MapItemType itemType;

        private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType) {
            this.select = select;
            this.fact = fact;
            this.itemType = itemType;
        }
    }
}
