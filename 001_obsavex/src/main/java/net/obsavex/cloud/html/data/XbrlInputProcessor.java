/*
 * Imports an XBRL instance, either zipped or as a single XML file, into an HTML report's per-page
 * value documents. It loads the instance, patches it from instructions in its comments, checks it
 * against the report, then walks the template mapping and fills or creates HtmlControl nodes from
 * the facts that match. process drives every step in a fixed order and sets the shared fields the
 * build methods read later: taxonomySet, factsByName, mapping, template, variableScope, the period
 * context ids and multiples. For each page, buildAndSaveControls resets idCounter and
 * rootControls, and buildControl dispatches each mapping to the item, tuple, axis-tuple or section
 * builder. The finished control tree is saved to the page file or, when a JDBC connection was
 * given through execute, to the database.
 */
package net.obsavex.cloud.html.data;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.ContentControlBag;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.IHtmlControlCollection;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.PlainText2Html;
import net.obsavex.cloud.html.validation.PlainTextMode;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.RevisionContext;
import net.obsavex.cloud.word.util.PkMapInfoUtil;
import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.Entity;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.jdbc.Work;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.ObsavexStringUtils;
import org.xbrl.word.report.IBuilder;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.TupleKey;
import org.xbrl.word.report.TupleKeyItem;
import org.xbrl.word.report.XbrlBuilderBase;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.IWordDocument;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XPathDateSpan;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtPeriodDate;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.XmtVariableScope;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.ControlType;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IControlRegion;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.ItemCellType;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapAxisTuple;
import org.xbrl.word.template.mapping.MapConcept;
import org.xbrl.word.template.mapping.MapDimension;
import org.xbrl.word.template.mapping.MapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapMultiple;
import org.xbrl.word.template.mapping.MapRegion;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.KeyActionFilter;
import org.xbrl.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.BigDecimalConstants;
import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.api.XdmNodeType;
import system.qizx.xdm.XQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;
import system.xmlmind.util.Base64;

/**
 * Serves both as a Hibernate Work, so execute can run process on a session's connection, and as
 * the IBuilder that ContextBuilder calls back for report dates, identifiers, parameters and facts.
 * Run state lives in fields. bagsByMapping, multiples, scaleCache, tupleKeys and tupleBuckets are
 * never cleared, so their entries stay visible to every later page and to any later process call
 * on the same instance.
 */
public class XbrlInputProcessor implements Work, IBuilder {
    private static final Logger logger = Logger.getLogger(XbrlInputProcessor.class);

    /**
     * Source of the instance; the extension of its system id (.zip, .xml or .xbrl) picks the
     * loading path in loadXbrlInstance, and an XbrlInputSource can hand over an instance that is
     * already parsed.
     */
    private InputSource instanceSource;

    /**
     * Loaded instance that every build step reads facts, contexts and units from; it is also
     * changed in place by the comment overrides, the fund count and the consolidation flag.
     */
    protected XbrlInstance _instance;

    /**
     * Token passed to ValueDocument.fromJsonFile whenever a page's value file is read.
     */
    protected PasswdToken _pwdToken;

    /**
     * Template settings, read from the common, checkItems and xbrl sections; when null, text block
     * conversion, check items, chapter occurrence parameters, context naming and the lax context
     * switch are all skipped.
     */
    IniReader templateIni;

    /**
     * 从数据库导入时使用的连接
     */
    private Connection connection = null;
    /**
     * User recorded in each page's RevisionContext.
     */
    private SystemUser systemUser;
    private ServerContext serverContext;

    /**
     * Optional service; when set it supplies the revision writer and, together with a connection,
     * the page data read from the database.
     */
    private CrReportServiceI crReportService;

    /**
     * 当前报告
     */
    private CrReport crReport;

    /**
     * Built from the report parameters only for GMJJ context naming; when present it drops the
     * items and sections it reports as not valid.
     */
    private KeyActionFilter keyActionFilter;

    private boolean importContent = true;

    /**
     * When true, duration concepts match a context whose end date alone equals the report
     * context's, through xdtEqual3.
     */
    private boolean ignoreStartDate = false;

    /**
     * Report being filled; it supplies the mapping, the template, the settings, the data and
     * template paths, and the pages that already exist.
     */
    private HtmlReport htmlReport;

    /**
     * 是否含有图片
     */
    private boolean hasImages;
    /**
     * Zip opened by loadXbrlInstance; kept so that process can copy image entries out after the
     * checks pass.
     */
    private ZipStream zipStream;
    /**
     * Inverted RENAME comment map: keys are names that appear in the zip and in facts, values are
     * the names to use instead.
     */
    private Map<String, String> renameMap;

    /**
     * Reason for the last failure; process returns early after setting it, so a caller reads it to
     * learn why nothing was imported.
     */
    private String errorMessage;
    private DocumentMapping mapping;
    /**
     * template and activeTemplate both receive the report's template in process; activeTemplate
     * also supplies select options, occurrences and period dates.
     */
    private XmtTemplate template;
    private XmtTemplate activeTemplate;
    /**
     * Holds the date cache that getContextBuilder reads, so it must be set before any context is
     * built.
     */
    private XmtVariableScope variableScope;
    /**
     * Facts grouped by concept QName, filled once in process from the whole instance; facts
     * created later are added here by hand so lookups stay in step with the instance.
     */
    private Map<QName, List<Fact>> factsByName;
    /**
     * Expected check item values given by the caller, keyed by check code and read in
     * validateCheckItems.
     */
    private Map<String, String> checkValues;

    /**
     * Page document being built; set at the start of buildAndSaveControls and used by every
     * control lookup during that page.
     */
    private ValueDocument valueDocument;

    /**
     * Top-level controls of the page being built; tuple builders add cloned or parentless controls
     * here, and it is set back to null once the page's controls are flattened.
     */
    List<HtmlControl> rootControls = null;
    /**
     * Built lazily by getContextBuilder and rebuilt when a different mapping object is passed in.
     */
    private ContextBuilder contextBuilder;
    /**
     * Selects which template a new ContextBuilder receives and is passed on to that builder.
     */
    private boolean buildNew;
    private TaxonomySet taxonomySet;
    /**
     * Turns on the parent-chain ignore-period check in isSameContext; it starts true and this
     * class has no setter for it.
     */
    private boolean useNestedPeriod = true;
    /**
     * Bags for checkbox items, keyed by their mapping; isApplicable reads their values and
     * removeUnusedControls detaches the confirm checkboxes among them.
     */
    private HashMap<IMapInfo, ContentControlBag> bagsByMapping = new HashMap<IMapInfo, ContentControlBag>();

    /**
     * Sections and items with an applicability condition met while building a page;
     * removeUnusedControls tests them and clears the list.
     */
    private List<ContentControlBag> sectionBags = new ArrayList<ContentControlBag>();

    /**
     * Scale of each referenced item, so getScaleValue computes each one once.
     */
    private HashMap<MapItemType, BigDecimal> scaleCache = new HashMap<MapItemType, BigDecimal>();

    /**
     * Source of control ids; reset for each page and incremented before each new control takes its
     * id, so an empty page numbers from 1 and a filled one continues after its highest saved id.
     */
    private MutableInteger idCounter;

    /**
     * Notes from the NOTES comment, parsed on first use by applyNote; an empty map when the
     * comment is missing or cannot be read.
     */
    private Map<String, String> notes;

    /**
     * Scale multiple per MapMultiple name, filled in process and then lazily in applyScale.
     */
    private Map<String, Number> multiples = new HashMap<String, Number>();

    public void setCrReport(CrReport crReport) {
        this.crReport = crReport;
    }

    public CrReport getCrReport() {
        return crReport;
    }

    /**
     * Created on first request from whatever taxonomySet holds at that moment.
     */
    private ProcessContext processContext;

    public boolean isIgnoreStartDate() {
        return ignoreStartDate;
    }

    public void setIgnoreStartDate(boolean ignoreStartDate) {
        this.ignoreStartDate = ignoreStartDate;
    }

    /**
     * 模板定制配置
     */
    public IniReader getTemplateIni() {
        return templateIni;
    }

    public void setTemplateIni(IniReader templateIni) {
        this.templateIni = templateIni;
    }

    /**
     * Only the password token is set here; everything else comes from setters before process or
     * execute is called.
     */
    public XbrlInputProcessor(PasswdToken token) {
        _pwdToken = token;
    }

    /**
     * Returns the instance, taking it from an XbrlInputSource on the first call when none was set;
     * any other source leaves it null, so loadXbrlInstance parses the stream instead.
     */
    public XbrlInstance getXbrl() {
        if (_instance == null) {
            if (instanceSource != null && instanceSource instanceof XbrlInputSource) {
                _instance = ((XbrlInputSource) instanceSource).getXbrl();
            }
        }
        return _instance;
    }

    public void setXbrl(XbrlInstance xbrl) {
        _instance = xbrl;
    }

    public InputSource getInstanceSource() {
        return instanceSource;
    }

    public void setInstanceSource(InputSource instanceSource) {
        this.instanceSource = instanceSource;
    }

    /**
     * @return the htmlReport
     */
    public HtmlReport getHtmlReport() {
        return htmlReport;
    }

    /**
     * @param htmlReport the htmlReport to set
     */
    public void setHtmlReport(HtmlReport htmlReport) {
        this.htmlReport = htmlReport;
        // A key action filter is created only for GMJJ context naming; for any other naming a
        // filter set earlier stays as it was.
        if (htmlReport.getReportSetting() != null) {
            if (ContextNaming.GMJJ.equals(htmlReport.getReportSetting()
                    .getContextNaming())) {
                keyActionFilter = new KeyActionFilter(htmlReport.getReportSetting()
                        .getParameters());
            }
        }
    }

    //需要转为纯文本
    private void convertTextBlocks() {
        // Runs only when textblock-as-plain-text in the common section parses as true; every
        // non-null text of a string-item fact is then passed through PlainText2Html using the
        // configured plain-text-mode.
        if (templateIni == null) {
            return;
        }
        Boolean valid = XmlBoolean.valueOf(templateIni.getValue("common", "textblock-as-plain-text"));
        if (valid) {
            PlainTextMode mode = PlainTextMode.parse(templateIni.getValue("common", "plain-text-mode"));
            PlainText2Html tagify = new PlainText2Html();
            tagify.setTextMode(mode);
            for (List<Fact> facts : _instance.getAllFacts(false).values()) {
                for (Fact fact : facts) {
                    if (fact.getConcept() == null || !fact.getConcept().isStringItem()) {
                        continue;
                    }
                    String value = fact.getInnerText();
                    if (value == null) {
                        continue;
                    }
                    String newValue = tagify.parse(value);
                    // Identity comparison: the fact is rewritten only when the converter returned
                    // a different string object.
                    if (newValue != value) {
                        fact.setInnerText(newValue);
                    }
                }
            }
        }
    }

    /**
     * Applies instructions kept in top-level comments of the instance document, after text block
     * conversion. The comments are read in document order, so a later RENAME or HTML comment
     * replaces an earlier one of the same kind.
     */
    private void applyCommentOverrides() {
        convertTextBlocks();
        //取出xbrl实例中的注释
        Map<String, String> htmlMap = null;
        XdmNode node = _instance.getOwnerDocument().getFirstChild();
        while (node != null) {
            if (node.getNodeType() == XdmNodeType.Comment) {
                String text = node.getInnerText();
                // The RENAME JSON object is stored inverted. Example: {"logo.png":"img_1.png"}
                // becomes img_1.png -> logo.png, so process saves the zip entry img_1.png as
                // logo.png and a fact reading img_1.png is rewritten below to logo.png.
                if (text.startsWith("RENAME=")) {
                    renameMap = new HashMap<String, String>();
                    Map<?, ?> map = (Map<?, ?>) JSonHelper.fastParse(text.substring("RENAME=".length()), HashMap.class);
                    if (map != null) {
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            renameMap.put(String.valueOf(entry.getValue()),
                                    String.valueOf(entry.getKey()));
                        }
                    }
                } else if (text.startsWith("HTML=Base64:")) {
                    // The Base64 form is decoded as UTF-8 and then parsed as the same id-to-text
                    // JSON object as the plain form.
                    String html = text.substring("HTML=Base64:".length());
                    htmlMap = (Map<String, String>) JSonHelper.fastParse(new String(Base64.decode(html), CLRString.UTF8), HashMap.class);
                } else if (text.startsWith("HTML=")) {
                    htmlMap = (Map<String, String>) JSonHelper.fastParse(text.substring("HTML=".length()), HashMap.class);
                }
            }
            node = node.getNextSibling();
        }
        //文本修正
        if (htmlMap != null) {
            // Each HTML entry replaces the inner text of the element whose id equals the key; ids
            // not found in the document are ignored.
            XbrlDocument dom = _instance.getOwnerDocument();
            for (Map.Entry<String, String> entry : htmlMap.entrySet()) {
                XdmElement ele = dom.getElementById(entry.getKey());
                if (ele != null) {
                    ele.setInnerText(entry.getValue());
                }
            }
        }

        //修改图片名称
        if (renameMap != null && !renameMap.isEmpty()) {
            for (List<Fact> facts : _instance.getAllFacts(false).values()) {
                for (Fact fact : facts) {
                    if (fact.getConcept() == null || !fact.getConcept().isStringItem()) {
                        continue;
                    }
                    String value = fact.getInnerText();
                    // Texts of 100 characters or more are never looked up in the rename map.
                    if (value.length() >= 100) {
                        continue;
                    }
                    String newValue = renameMap.get(value);
                    if (newValue != null) {
                        fact.setInnerText(newValue);
                    }
                }
            }
        }
    }

    /**
     * Returns true once _instance holds a parsed instance. An instance that was already supplied
     * is only patched; otherwise the extension of the system id selects zip or single-file
     * loading, both with validation off and resolved against the report's taxonomy set when it has
     * one. Any other extension leaves _instance null and the result is false.
     */
    protected boolean loadXbrlInstance() throws IOException {
        if (getXbrl() != null) {
            applyCommentOverrides();
            return true;
        }
        // A missing system id is replaced by a zip name, so an unnamed stream is read as a zip
        // archive.
        if (StringUtils.isEmpty(instanceSource.getSystemId())) {
            instanceSource.setSystemId(ZipStream.FILE_DOMAIN + "xbrl.zip");
        }
        String fileName = instanceSource.getSystemId();
        TaxonomySet sourceDTS = null;
        if (htmlReport != null && htmlReport.getTaxonomySet() != null) {
            sourceDTS = htmlReport.getTaxonomySet();
        }
        if (StringUtils.endsWithIgnoreCase(fileName, ".zip")) {
            zipStream = new ZipStream(instanceSource.getByteStream());
            String accountFile = null;
            // One pass notes whether any entry is a .jpg or .png file and picks the first entry
            // whose file name starts with CN as the instance.
            for (String file : zipStream.getEntries()) {
                String name = IOHelper.getFileName(file);
                if (!hasImages) {
                    if (StringUtils.endsWithIgnoreCase(name, ".jpg")
                            || StringUtils.endsWithIgnoreCase(name, ".png")) {
                        hasImages = true;
                    }
                }
                if (accountFile == null) {
                    if (name.startsWith("CN")) {
                        accountFile = file;
                    }
                }
            }
            // Without a CN entry the first entry that XbrlHelper recognises as an instance is
            // used; if there is none, loading returns false.
            if (accountFile == null) {
                for (String key : zipStream.getEntries()) {
                    if (XbrlHelper.isXbrlInstance(zipStream.getEntry(key))) {
                        accountFile = key;
                        break;
                    }
                }
            }
            if (accountFile == null) {
                return false;
            }
            XbrlLoader loader = (sourceDTS != null ? XbrlLoader.create(sourceDTS) : new XbrlLoader());
            loader.getHandlerContext().getXmlResolver().addZipMapping("http://zip.local/", zipStream);
            //add xbrl instance
            String systemId = "http://zip.local/" + accountFile;
            loader.getHandlerContext().getOptions().setValidate(false);
            loader.load(systemId);
            _instance = XbrlHelper.getXbrlInstance(loader.getDocument(systemId));
            applyCommentOverrides();
        } else if (StringUtils.endsWithIgnoreCase(fileName, ".xml")
                || StringUtils.endsWithIgnoreCase(fileName, ".xbrl")) {
            XbrlLoader loader = (sourceDTS != null ? XbrlLoader.create(sourceDTS) : new XbrlLoader());
            String systemId = "http://zip.local/xbrl.xml";
            loader.getHandlerContext().getOptions().setValidate(false);
            // The single stream is mapped to a fixed zip.local name so it loads through the same
            // resolver setup as the zip case.
            loader.getHandlerContext().getXmlResolver().addFileMapping(systemId, instanceSource.getByteStream());
            loader.load(systemId);
            _instance = XbrlHelper.getXbrlInstance(loader.getDocument(systemId));
            applyCommentOverrides();
        }
        if (_instance == null) {
            return false;
        }
        return true;
    }

    public String getErrorMesssage() {
        return errorMessage;
    }

    public void setErrorMesssage(String errorMesssage) {
        this.errorMessage = errorMesssage;
    }

    /**
     * Null codes are ignored, and a repeated code replaces the earlier value.
     */
    public void setCheckValue(String checkCode, String value) {
        if (checkCode != null) {
            if (checkValues == null) {
                checkValues = new HashMap<String, String>();
            }
            checkValues.put(checkCode, value);
        }
    }

    /**
     * 校验导入数据中的检查项是否与本产品的值一致
     */
    private boolean validateCheckItems() throws InvalidInputException {
        // Each key of the checkItems section is a check code, and its value has the form
        // label|concept|default. The expected value is the caller's value for the code, else the
        // default field, and an entry with neither is skipped. The first failing check sets
        // errorMessage and returns false; with no template settings the check passes.
        List<StringHolder> items = null;
        if (templateIni != null) {
            items = new ArrayList<StringHolder>();
            for (String key : templateIni.getKeys("checkItems")) {
                StringHolder holder = new StringHolder();
                holder.setFirstText(key);
                String value = templateIni.getValue("checkItems", key);
                String[] values = StringUtils.split(value, "|");
                if (values != null) {
                    if (values.length > 0) {
                        holder.setSecondText(values[0]);
                    }
                    // Because the entry is added only here, an entry with just a label is never
                    // checked, while a third field still sets the default.
                    if (values.length > 1) {
                        holder.setFourthText(values[1]);
                        items.add(holder);
                    }
                    if (values.length > 2) {
                        holder.setThirdText(values[2]);
                    }
                }
            }
        }
        if (items != null) {
            if (factsByName == null) {
                factsByName = _instance.getAllFacts(true);
            }
            for (StringHolder item : items) {
                boolean matched = false;
                // Example: the entry CODE=Code|ns:FundCode|123 with no caller value passes only if
                // some ns:FundCode fact has exactly the text 123.
                XbrlConcept valueConcept = taxonomySet.getConcept(item.getFourthText());
                String value = null;
                if (!StringUtils.isEmpty(item.getFirstText())) {
                    if (checkValues != null) {
                        value = checkValues.get(item.getFirstText());
                    }
                }
                if (StringUtils.isEmpty(value)) {
                    value = item.getThirdText();
                }
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                // No fact at all for the concept fails with the unfilled wording; facts that exist
                // but none equal the value fail with the plain mismatch wording.
                List<Fact> valueFacts = factsByName.get(valueConcept.getQName());
                if (valueFacts != null) {
                    for (Fact fact : valueFacts) {
                        if (StringUtils.equals(value, fact.getInnerText())) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        StringBuilder sb = new StringBuilder();
                        // The message prefix depends on whether this processor is the Excel
                        // subclass.
                        if (this instanceof ExcelInputProcessor) {
                            sb.append("导入模板中");
                        } else {
                            sb.append("导入数据中");
                        }
                        sb.append(item.getSecondText());
                        sb.append("和本产品").append(item.getSecondText())
                                .append("不匹配，本产品");
                        sb.append(item.getSecondText()).append("为")
                                .append(value);
                        errorMessage = sb.toString();
                        return false;
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    if (this instanceof ExcelInputProcessor) {
                        sb.append("导入模板中");
                    } else {
                        sb.append("导入数据中");
                    }
                    sb.append(item.getSecondText());
                    sb.append("和本产品").append(item.getSecondText())
                            .append("不匹配（未填），本产品");
                    sb.append(item.getSecondText()).append("为").append(value);
                    errorMessage = sb.toString();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the distinct FenJiJiJinJiBie values among contexts that carry at least one item fact,
     * looking in both segment and scenario. Returns -1 when the taxonomy lacks
     * amac:FenJiJiJinJingZhiYueBaoXuanXiangShuoMing, so process skips updateFundCount.
     */
    private int countFundClassValues() {
        XbrlConcept concept = taxonomySet
                .getConcept("amac:FenJiJiJinJingZhiYueBaoXuanXiangShuoMing");
        if (concept == null) {
            return -1;
        }
        Set<String> categories = new HashSet<String>();
        String categoryElement = "FenJiJiJinJiBie";
        List<Fact> items = null;
        Map<Context, List<Fact>> factsByContext = null;
        for (Context ctx : _instance.getContexts()) {
            XdmNode ele;
            String category = null;
            Segment seg = ctx.getSegment();
            if (seg != null) {
                ele = seg.getFirstChild();
                while (ele != null) {
                    // The last matching child wins, and a scenario value overrides a segment value
                    // from the same context.
                    if (ele.isElement() && categoryElement.equals(ele.getLocalName())) {
                        category = ele.getInnerText().trim();
                    }
                    ele = ele.getNextSibling();
                }
            }
            Scenario scenario = ctx.getScenario();
            if (scenario != null) {
                ele = scenario.getFirstChild();
                while (ele != null) {
                    if (ele.isElement()
                            && categoryElement.equals(ele.getLocalName())) {
                        category = ele.getInnerText().trim();
                    }
                    ele = ele.getNextSibling();
                }
            }
            if (category != null) {
                if (factsByContext == null) {
                    // Facts are grouped by context only once, at the first context that has a
                    // category.
                    factsByContext = _instance.getAllItemsGroupByContext();
                }
                items = factsByContext.get(ctx);
                // A category whose context holds no item facts is not counted.
                if (items != null && items.size() > 0) {
                    categories.add(category);
                }
            }
        }
        return categories.size();
    }

    /**
     * Strips table-title suffixes from the amac:FenJiJiJinFenJiMingCheng facts and makes sure the
     * count fact holds at least count, creating it in the current period context when it is
     * missing; factsByName is updated so later lookups see the new fact.
     */
    private void updateFundCount(int count) {
        XbrlConcept concept = taxonomySet
                .getConcept("amac:FenJiJiJinJingZhiYueBaoXuanXiangShuoMing");
        if (concept != null) {
            XbrlConcept concept2 = taxonomySet
                    .getConcept("amac:FenJiJiJinFenJiMingCheng");
            if (concept2 != null) {
                List<Fact> items = factsByName.get(concept2.getQName());
                if (items != null) {
                    for (Fact item : items) {
                        String text = item.getInnerText();
                        // Each suffix is removed at most once, longest first. Example: A级基金净值表
                        // loses 级基金净值表 and becomes A, and a text ending only in 基金净值表 loses just
                        // that part.
                        text = StringUtils.removeEnd(
                                StringUtils.removeEnd(
                                        StringUtils.removeEnd(text, "级基金净值表"),
                                        "类基金净值表"), "基金净值表");
                        item.setInnerText(text);
                    }
                }
            }
            List<Fact> items = factsByName.get(concept.getQName());
            if (items != null && items.size() != 0) {
                Fact fact = items.get(0);
                String existingText = fact.getInnerText();
                // Text that cannot be parsed counts as 0. Example: an existing 1 is first raised
                // to 2, so a count of 2 leaves the text unchanged, while an existing 3 with a
                // count of 5 is set to 5.
                int value = Int32.parse(existingText, 0);
                if (value == 1) {
                    value = 2;
                }
                if (value < count) {
                    fact.setInnerText(String.valueOf(count));
                }
            } else {
                Fact fact = _instance.createFact(concept.getQName());
                fact.setInnerText(String.valueOf(count));
                // The new fact takes the duration or instant context id made by
                // buildPeriodContexts, which process runs before this method.
                if (concept.getPeriodType() == PeriodType.Duration) {
                    fact.setContextRef(durationContextId);
                } else {
                    fact.setContextRef(instantContextId);
                }
                ((XdmElement) _instance).appendChild(fact);
                items = new ArrayList<Fact>();
                items.add(fact);
                factsByName.put(concept.getQName(), items);
            }
        }
    }

    /**
     * Operation code stored in each page's revision context; protected so that a subclass can
     * return its own code.
     */
    protected String getOpType() {
        return "x";
    }

    /**
     * Builds the date cache from the report setting: parameters, start and end dates, company, and
     * each named date, stored against the template's period date node when the template defines
     * that name and under the raw name otherwise.
     */
    private XmtVariableScope createVariableScope() {
        XmtDateCache dateCache = new XmtDateCache();
        dateCache.setXdbParams(htmlReport.getReportSetting().getParameters());
        ReportSetting rs = htmlReport.getReportSetting();
        if (rs != null) {
            dateCache.setReportEndDate(rs.getReportEndDate());
            dateCache.setReportStartDate(rs.getReportStartDate());
            dateCache.setCompany(rs.getDefaultIdentifier());
            for (Map.Entry<String, String> kvp : rs.getDateValues().entrySet()) {
                XmtPeriodDate node = activeTemplate
                        .getPeriodDate(kvp.getKey());
                if (node != null) {
                    dateCache.setDate(node, kvp.getValue());
                } else {
                    dateCache.setDate(kvp.getKey(), kvp.getValue());
                }
            }
        } else {
            // Without a report setting only the company is taken, from the template's contexts.
            if (template != null) {
                dateCache
                        .setCompany(template.getInstance().getContexts().company);
            }
        }
        return new XmtVariableScope(_instance, rs, activeTemplate, dateCache);
    }

    /**
     * Runs the whole import. Each early return sets errorMessage, except when no instance could be
     * loaded or the template has no Normal.page file. override becomes overrideExisting, which
     * decides whether controls that already hold text are rewritten. pageId is a comma-separated
     * list of page ids, and an empty value means every page listed in Normal.page.
     */
    public void process(String pageId, boolean override) {
        this.overrideExisting = override;
        try {
            // A false result without an exception leaves errorMessage as it was.
            if (!loadXbrlInstance()) {
                return;
            }
        } catch (IOException e) {
            errorMessage = "未找到可导入的实例文档（*.zip;*.xml;*.xbrl）";
            e.printStackTrace();
            return;
        }
        if (htmlReport == null) {
            errorMessage = "未找到需要导入的报告";
            return;
        }
        // The first context with a non-empty identifier decides: it must equal the report's
        // default identifier. Example: report identifier 100 and first context identifier 200 stop
        // the import.
        if (!StringUtils.isEmpty(getDefaultIdentifier())) {
            XdmNode node = _instance.getFirstChild();
            String company = getDefaultIdentifier();
            while (node != null) {
                if (node.isElement()) {
                    if (node instanceof Context) {
                        String id = ((Context) node).getIdentifierValue();
                        if (!StringUtils.isEmpty(id)) {
                            if (!StringUtils.equals(company, id)) {
                                errorMessage = "报告主体不同，导入实例文档选择有误";
                                return;
                            }
                            break;
                        }
                    }
                }
                node = node.getNextSibling();
            }
        }
        // taxonomySet and factsByName are set here, before any step that looks up concepts or
        // facts.
        taxonomySet = _instance.getOwnerDTS();
        factsByName = _instance.getAllFacts(true);
        if (!validateCheckItems()) {
            return;
        }
        // Zip entries that are .jpg or .png files, or that appear in the rename map, are copied
        // into the report's data path under their target name; failures are printed and do not
        // stop the import.
        if ((hasImages || renameMap != null) && zipStream != null) {
            try {
                String imageDir = htmlReport.getDataPath();
                for (String key : zipStream.getEntries()) {
                    boolean matched = false;
                    if (StringUtils.endsWithIgnoreCase(key, ".jpg")
                            || StringUtils.endsWithIgnoreCase(key, ".png")) {
                        matched = true;
                    }
                    if (matched == false) {
                        if (renameMap != null && renameMap.containsKey(key)) {
                            matched = true;
                        }
                    }
                    if (matched) {
                        String fileName = renameMap != null ? renameMap.get(key) : null;
                        if (StringUtils.isEmpty(fileName)) {
                            fileName = key;
                        }
                        String targetPath = StorageGate.makePath(imageDir, fileName);
                        // The entry name is resolved against the data folder and skipped with a
                        // warning when it ends up outside, for example through ../ segments.
                        if (!isInsideFolder(imageDir, targetPath)) {
                            logger.warn("skip image outside data path: " + fileName);
                            continue;
                        }
                        IOHelper.saveAsFile(zipStream.getEntry(key), targetPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.mapping = htmlReport.getMapping();
        this.activeTemplate = htmlReport.getTemplate();
        this.template = htmlReport.getTemplate();
        // The report setting's identifier, dates and scheme overwrite the template's contexts, so
        // every context built later uses the report's values.
        XmtContexts contexts = template.getInstance().getContexts();
        {
            contexts.company = htmlReport.getReportSetting()
                    .getDefaultIdentifier();
            contexts.reportEndDate = htmlReport.getReportSetting()
                    .getReportEndDate();
            contexts.reportStartDate = htmlReport.getReportSetting()
                    .getReportStartDate();
            contexts.scheme = htmlReport.getReportSetting().getDefaultScheme();
        }
        XmtVariableScope scope = createVariableScope();
        // The scope is published through XPathDateSpan's static setter only while the dates are
        // calculated, then cleared again.
        XPathDateSpan.setScopeVariables(scope);
        template.calculateDates(scope.getDateCache());
        XPathDateSpan.setScopeVariables(null);
        this.variableScope = scope;
        // Normal.page maps each page id to the mapping names placed on that page; without this
        // file nothing is built.
        String normalPageJson = StorageGate.makePath(
                htmlReport.getTemplatePath(), "Normal.page");
        if (new File(normalPageJson).exists() == false) {
            return;
        }
        String json = IOHelper.readAllUtf8(normalPageJson);
        Map<String, Set<String>> pageMap = JSonHelper.readValue(json,
                PageMaps.class);
        // Period contexts are built first, because the fund count and consolidation facts below
        // use their ids.
        buildPeriodContexts(mapping);
        {
            int count = countFundClassValues();
            if (count > -1) {
                updateFundCount(count);
            }
        }

        //是否合并报表
        {
            // When the instance has no dis-core:ShiFouHeBingBaoBiao fact, one is created: true if
            // any context's segment text contains 母公司, false otherwise. It goes under the first
            // dis-core:ZiGongSiQingKuangTuple fact, which is created when that concept exists
            // without facts, and at the instance root when the concept is absent.
            XbrlConcept tag = taxonomySet
                    .getConcept("dis-core:ShiFouHeBingBaoBiao");
            if (tag != null) {
                List<Fact> items = factsByName.get(tag.getQName());
                if (items == null || items.size() == 0) {
                    boolean isConsolidated = false;
                    for (Context context : _instance.getContexts()) {
                        Segment seg = context.getSegment();
                        if (seg != null && seg.getInnerText().contains("母公司")) {
                            isConsolidated = true;
                            break;
                        }
                    }
                    Fact fact = _instance.createFact(tag.getQName());
                    fact.setInnerText(isConsolidated ? "true" : "false");
                    fact.setContextRef(this.durationContextId);
                    XdmElement parent = _instance;
                    XbrlConcept parentTag = taxonomySet
                            .getConcept("dis-core:ZiGongSiQingKuangTuple");
                    if (parentTag != null) {
                        List<Fact> facts = factsByName.get(parentTag.getQName());
                        if (facts != null && facts.size() != 0) {
                            parent = facts.get(0);
                        } else {
                            Fact element = _instance.createFact(parentTag
                                    .getQName());
                            parent = element;
                            _instance.appendChild(parent);
                            facts = new ArrayList<Fact>();
                            facts.add(element);
                            factsByName.put(parentTag.getQName(), facts);
                        }
                    }
                    parent.appendChild(fact);
                    items = new ArrayList<Fact>();
                    items.add(fact);
                    factsByName.put(tag.getQName(), items);
                }
            }
        }

        // Resolves each MapMultiple's value in order: the text of the first fact of its concept,
        // then the report's default scale when the item's default HTML scale ends in 元, then the
        // item's own default. The results are cached in multiples for applyScale.
        String defaultScale = this.getHtmlReport().getReportSetting()
                .getDefaultScale();
        BigDecimal pageScale = null;
        if (StringUtils.isEmpty(defaultScale) == false) {
            pageScale = MapMultiple.parseScale(defaultScale, null);
        }
        for (IMapInfo info : mapping.getAllMapping().values()) {
            if (!(info instanceof MapMultiple)) {
                continue;
            }
            MapMultiple item = (MapMultiple) info;
            XbrlConcept c = taxonomySet.getConcept(item.getConcept());
            if (c == null) {
                continue;
            }
            List<Fact> items = factsByName.get(c.getQName());
            if (items != null && items.size() > 0) {
                item.setMultiple(items.get(0).getInnerText());
                multiples.put(item.getName(), item.getMultiple());
            } else {
                if (pageScale != null
                        && item.getDefaultHtmlScale() != null
                        && item.getDefaultHtmlScale().endsWith("元")) {
                    multiples.put(item.getName(), pageScale);
                } else {
                    if (StringUtils.isEmpty(item.getDefaultHtmlScale()) == false) {
                        item.setMultiple(item.getDefaultHtmlScale());
                        multiples.put(item.getName(), item.getMultiple());
                    }
                }
            }
        }

        // Explicit page list: mapping names become top-level infos, and on this path the key
        // action filter is not applied to sections.
        if (StringUtils.isEmpty(pageId) == false) {
            String[] pageList = StringUtils.split(pageId, ',');
            for (String page : pageList) {
                if (StringUtils.isEmpty(page)) {
                    continue;
                }
                Set<String> mapSet = pageMap.get(page);
                if (mapSet == null) {
                    continue;
                }
                Set<IMapInfo> itemSet = new HashSet<IMapInfo>();
                for (String name : mapSet) {
                    // Only the top info of each name is kept, and the set drops duplicates, so
                    // several names under one section build that section once.
                    MapInfo mapInfo = (MapInfo) mapping.getMapping(name);
                    if (mapInfo == null) {
                        continue;
                    }
                    IMapInfo info = mapInfo.getTopInfo();
                    if (info != null) {
                        itemSet.add(info);
                    }
                }// for name
                // Pages that already exist supply their documents; otherwise the page's JSON file
                // in the data path is read, or the database copy when a service, a connection and
                // database storage are all present.
                List<ValueDocument> additional = new ArrayList<ValueDocument>();
                List<HtmlPage> htmlPages = getHtmlReport().getHtmlPage(page);
                if (!htmlPages.isEmpty()) {
                    for (HtmlPage oldPage : htmlPages) {
                        ValueDocument doc = oldPage.getDocument();
                        if (doc != null) {
                            doc.setHtmlPage(oldPage);
                            additional.add(doc);
                        }
                    }
                } else {
                    String fileName = StorageGate.makePath(
                            htmlReport.getDataPath(),
                            new StringBuilder(page).append(".json").toString());
                    ValueDocument value = ValueDocument.fromJsonFile(_pwdToken,
                            fileName);
                    //若报告上传到数据库，则从数据库取值
                    if (this.crReportService != null && this.connection != null && Data2DbProcessor.isDbStorage(htmlReport.getTemplatePath())) {
                        // Only the current page id is passed here.
                        value = this.crReportService.getDataFromDb2Import(this.getCrReport(), page);
                    }
                    additional.add(value);
                }
                for (ValueDocument doc : additional) {
                    // With a revision writer available, each document records its revisions under
                    // this page, report, mapping, user and operation type.
                    if (this.crReportService != null && this.crReportService.getRevisionWrtier() != null) {
                        RevisionContext context = new RevisionContext();
                        context.setPageId(doc.getPageKey(true));
                        context.setReport(this.crReport);
                        context.setMapping(this.mapping);
                        context.setSystemUser(this.systemUser);
                        context.setOpType(getOpType());
                        context.setRevisionWriter(this.crReportService.getRevisionWrtier());
                        doc.setRevisionContext(context);
                    }
                    // Locked documents are left untouched.
                    if (doc.isLocked()) {
                        continue;
                    }
                    // Builds and saves the page's controls, then saves the data that pages share.
                    doc.setMapping(mapping);
                    buildAndSaveControls(doc, itemSet, doc.getPageKey(true));
                    doc.saveShareData();
                }
            } // for pageId
        } else {
            // All pages: the same steps as above, except that sections rejected by the key action
            // filter are left out.
            for (Map.Entry<String, Set<String>> entry : pageMap.entrySet()) {
                pageId = entry.getKey();
                Set<String> mapSet = entry.getValue();
                Set<IMapInfo> itemSet = new HashSet<IMapInfo>();
                for (String name : mapSet) {
                    IMapInfo info = mapping.getMapping(name);
                    if (info == null) {
                        continue;
                    }
                    MapInfo mapInfo = (MapInfo) info;
                    info = mapInfo.getTopInfo();
                    if (info != null) {
                        if (keyActionFilter != null
                                && (info instanceof MapSection)) {
                            if (keyActionFilter
                                    .processSectionKeyAction((MapSection) info) == false) {
                                continue;
                            }
                        }
                        itemSet.add(info);
                    }
                }// for name
                List<ValueDocument> additional = new ArrayList<ValueDocument>();
                List<HtmlPage> htmlPages = getHtmlReport().getHtmlPage(pageId);
                if (!htmlPages.isEmpty()) {
                    for (HtmlPage oldPage : htmlPages) {
                        ValueDocument doc = oldPage.getDocument();
                        if (doc != null) {
                            doc.setHtmlPage(oldPage);
                            additional.add(doc);
                        }
                    }
                } else {
                    String fileName = StorageGate.makePath(
                            htmlReport.getDataPath(),
                            new StringBuilder(pageId).append(".json").toString());
                    ValueDocument value = ValueDocument.fromJsonFile(_pwdToken,
                            fileName);
                    //若报告上传到数据库，则从数据库取值
                    if (this.crReportService != null && this.connection != null && Data2DbProcessor.isDbStorage(htmlReport.getTemplatePath())) {
                        value = this.crReportService.getDataFromDb2Import(this.getCrReport(), pageId);
                    }
                    additional.add(value);
                }
                for (ValueDocument doc : additional) {
                    if (this.crReportService != null && this.crReportService.getRevisionWrtier() != null) {
                        RevisionContext context = new RevisionContext();
                        context.setPageId(doc.getPageKey(true));
                        context.setReport(this.crReport);
                        context.setMapping(this.mapping);
                        context.setSystemUser(this.systemUser);
                        context.setOpType(getOpType());
                        context.setRevisionWriter(this.crReportService.getRevisionWrtier());
                        doc.setRevisionContext(context);
                    }
                    if (doc.isLocked()) {
                        continue;
                    }
                    doc.setMapping(mapping);
                    buildAndSaveControls(doc, itemSet, doc.getPageKey(true));
                    doc.saveShareData();
                }
            } // for pageId
        }
    }

    /**
     * True when the canonical form of path lies under the canonical form of folder; an empty
     * folder means the working directory. Adding the separator keeps a sibling folder that shares
     * a prefix out. Example: base /data/r and target /data/report/a.png give the prefix /data/r/,
     * which does not match.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(StringUtils.isEmpty(folder) ? "." : folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Set from process's override flag; when false, controls that already hold text keep it.
     */
    private boolean overrideExisting;
    /**
     * Lets nil facts be used and bypasses the read-only keep rule; forced on while axis tuples are
     * built.
     */
    private boolean overrideAll;
    /**
     * Ids of the report period's duration and instant contexts, set in buildPeriodContexts.
     */
    private String durationContextId;
    private String instantContextId;
    /**
     * Lets nil facts be matched and used.
     */
    private boolean overrideToNull = false;
    private ActionType actionType;

    /**
     * For a page with a scenario name, stores the page's scenario key as a parameter named by
     * chapter.context.occ.value, or SheBaoZuHeDaiMa when that setting is empty; getParameterValue
     * later pads it. Nothing is stored without template settings.
     */
    private void applyChapterOcc(HtmlPage htmlPage) {
        if (htmlPage == null) {
            return;
        }
        if (StringUtils.isEmpty(htmlPage.getScenarioName())) {
            return;
        }
        if (templateIni != null) {
            String occ = templateIni.getValue("common",
                    "chapter.context.occ.value");
            if (StringUtils.isEmpty(occ)) {
                occ = "SheBaoZuHeDaiMa";
            }
            this.putParameter(occ, htmlPage.getScenarioKey());
        }
    }

    /**
     * Builds one page's control tree and saves it. An empty document gets new controls for every
     * top-level mapping, while a filled one reuses the control named after each mapping and
     * numbers only the new ones. Conditional controls are then removed and the tree is flattened
     * into the document, which is written to the database when a connection and database storage
     * apply and to its file otherwise; an IOException sets errorMessage.
     */
    private void buildAndSaveControls(ValueDocument doc, Set<IMapInfo> itemSet,
                                      String pageKey) {
        this.valueDocument = doc;
        try {
            applyChapterOcc(doc.getHtmlPage(true));
            // A fresh state per page, so values captured for a special section and its tuple
            // assignments do not carry over to the next page.
            BuildState state = new BuildState();
            idCounter = new MutableInteger(); // reset

            if (doc.isEmpty()) {
                rootControls = new ArrayList<HtmlControl>();
                for (IMapInfo info : itemSet) {
                    String name = info.getName();
                    HtmlControl control2 = new HtmlControl(name);
                    // Ids start at 1 here because the counter was just reset.
                    idCounter.increment();
                    control2.setId(Integer.toString(idCounter.intValue()));
                    // For report type PB0002 in the 股权投资 industry, two period concepts take their
                    // values from the report setting rather than the instance: amac:BaoGaoQiShiRi
                    // gets ReportSetting.getStartOfQuarter of the end date, and
                    // amac:BaoGaoJieZhiRi the end date itself.
                    String reportType = htmlReport.getReportSetting()
                            .getReportType();
                    String industry = htmlReport.getTemplate().getIndustry();
                    // 起始日、终止日从本系统中读取
                    if (StringUtils.equals(reportType, "PB0002")
                            && StringUtils.equals(industry, "股权投资")) {
                        String concept = info.getConcept();
                        if (StringUtils.equals(concept, "amac:BaoGaoQiShiRi")) {
                            control2.setValue(ReportSetting
                                    .getStartOfQuarter(htmlReport
                                            .getReportSetting()
                                            .getReportEndDate()));
                        }
                        if (StringUtils.equals(concept, "amac:BaoGaoJieZhiRi")) {
                            control2.setValue(htmlReport.getReportSetting()
                                    .getReportEndDate());
                        }
                    }
                    rootControls.add(control2);
                    buildControl(info, control2, null, state);
                }
                // Runs before flattening so that removed sections and confirm checkboxes never
                // reach the document.
                removeUnusedControls(rootControls);

                // addTo collects each root and its descendants into one list, which becomes the
                // document's control array.
                ArrayList<HtmlControl> children = new ArrayList<HtmlControl>();
                for (HtmlControl child : rootControls) {
                    child.addTo(children);
                }
                // Cleared so that tuple builders cannot add to a page that is already finished.
                rootControls = null;
                doc.setValueControl(children.toArray(new HtmlControl[children
                        .size()]));
            } else {
                // New ids continue after the highest saved id so they cannot clash. Example: a
                // page whose highest id is 40 gives its first new control id 41.
                idCounter.setValue(doc.getMaxId());
                rootControls = new ArrayList<HtmlControl>();
                for (IMapInfo info : itemSet) {
                    HtmlControl control2 = doc.getContentControlFromName(info
                            .getName());
                    if (control2 == null) {
                        control2 = new HtmlControl(info.getName());
                        idCounter.increment();
                        control2.setId(Integer.toString(idCounter.intValue()));
                    }
                    String reportType = htmlReport.getReportSetting()
                            .getReportType();
                    String industry = htmlReport.getTemplate().getIndustry();
                    // 起始日、终止日从本系统中读取
                    if (StringUtils.equals(reportType, "PB0002")
                            && StringUtils.equals(industry, "股权投资")) {
                        String concept = info.getConcept();
                        if (StringUtils.equals(concept, "amac:BaoGaoQiShiRi")) {
                            control2.setValue(ReportSetting
                                    .getStartOfQuarter(htmlReport
                                            .getReportSetting()
                                            .getReportEndDate()));
                        }
                        if (StringUtils.equals(concept, "amac:BaoGaoJieZhiRi")) {
                            control2.setValue(htmlReport.getReportSetting()
                                    .getReportEndDate());
                        }
                    }
                    rootControls.add(control2);
                    buildControl(info, control2, null, state);
                }
                removeUnusedControls(rootControls);

                ArrayList<HtmlControl> children = new ArrayList<HtmlControl>();
                for (HtmlControl child : rootControls) {
                    child.addTo(children);
                }
                rootControls = null;
                doc.setValueControl(children.toArray(new HtmlControl[children
                        .size()]));
            }
            // save
            if (this.connection != null && Data2DbProcessor.isDbStorage(htmlReport.getTemplatePath())) {
                // The document is parsed before being handed to Data2DbProcessor with the report
                // id, page key and template path.
                doc.parse();
                Data2DbProcessor data2DbProcessor = new Data2DbProcessor();
                data2DbProcessor.savePageData(htmlReport.getReportId(), pageKey, htmlReport.getTemplatePath(), connection, doc);
            } else {
                doc.save(doc.getFileName());
            }
        } catch (IOException e) {
            errorMessage = new StringBuilder("保存文件失败：").append(
                    IOHelper.getFileName(doc.getFileName())).toString();
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the mapping type: items fill one control, tuples go to the simple or the full
     * tuple builder depending on whether a special section is open, axis tuples go to the
     * dimension builder, and sections and other containers recurse into their children.
     */
    private void buildControl(IMapInfo info, HtmlControl control, XdmElement element, BuildState state) {
        if (info instanceof MapItemType) {
            MapItemType mapItem = (MapItemType) info;
            // Items rejected by the key action filter are skipped, and their control keeps what it
            // had.
            if (keyActionFilter != null
                    && keyActionFilter.isNotValid(mapItem.getName())) {
                return;
            }
            buildMappedItem(mapItem, control, element);
        } else if (info instanceof MapTuple) {
            MapTuple tuple = (MapTuple) info;
            if (state.special) {
                buildTupleSimple(tuple, control, element, state);
            } else {
                buildTupleFact(tuple, control, element, state);
            }
        } else if (info instanceof MapAxisTuple) {
            MapAxisTuple tuple = (MapAxisTuple) info;
            buildAxisTupleFact(tuple, control, element, state);
        } else if (info instanceof MapSection) {
            MapSection section = (MapSection) info;
            // A section with an applicability condition is remembered so that removeUnusedControls
            // can drop it when the condition fails.
            if (!StringUtils.isEmpty(section.getApplicableCtrl())) {
                ContentControlBag occurrence = new ContentControlBag();
                occurrence.setMapping(section);
                occurrence.setContentControl(control);
                sectionBags.add(occurrence);
            }
            // A special section loads its captured values from <section name>.ctrl_text in the
            // template path and assigns tuple facts before its children are built. The finally
            // block sets the flag back to false, so it does not carry over to the next sibling.
            state.special = section.getSpecial() == 1;
            try {
                if (state.special) {
                    String filePath = StorageGate.makePath(
                            htmlReport.getTemplatePath(),
                            new StringBuilder(info.getName()).append(
                                    ".ctrl_text").toString());
                    // An empty text gives an empty value map, so no tuple of the section counts as
                    // having a value.
                    String json = IOHelper.readAllUtf8(filePath);
                    if (!StringUtils.isEmpty(json)) {
                        state.valuesByName = JSonHelper.readValue(json,
                                HashMap.class);
                    } else {
                        state.valuesByName = new HashMap<String, String>();
                    }
                    matchTupleFacts(info, state, element);
                }
                buildChildControls(info, control, element, state);
            } finally {
                state.special = false;
            }
        } else {
            buildChildControls(info, control, element, state);
        }
    }

    /**
     * Collects tuple mappings under info without descending into a tuple, so tuples nested in
     * another tuple are not listed separately.
     */
    private void collectTuples(IMapInfo info, List<ITuple> list) {
        if (info instanceof ITuple) {
            list.add((ITuple) info);
            return;
        }
        if (info.getChildren() == null) {
            return;
        }
        for (IMapInfo child : info.getChildren()) {
            if (child instanceof ITuple) {
                list.add((ITuple) child);
            } else if (child.getChildren() != null) {
                collectTuples(child, list);
            }
        }
    }

    /**
     * Groups the section's tuples by concept and, for each concept where at least one tuple has a
     * captured value, hands that concept's facts to fillTupleFacts. Groups with no captured value
     * keep no assignment, so their tuples later fall back to context checks.
     */
    private void matchTupleFacts(IMapInfo info, BuildState state, XdmElement outerElement) {
        if (state.valuesByName == null)
            return;
        List<ITuple> tuples = new ArrayList<ITuple>();
        collectTuples(info, tuples);
        if (tuples.size() == 0) {
            return;
        }
        //按tuple concept分组
        Map<String, List<ITuple>> map = new HashMap<>();
        for (ITuple tuple : tuples) {
            String key = tuple.getConcept();
            List<ITuple> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            list.add(tuple);
        }
        //判断tuple有没有内容
        for (Map.Entry<String, List<ITuple>> entry : map.entrySet()) {
            // hasValue becomes true if any tuple of the group has a captured value; lastEmpty ends
            // as the last tuple that has none.
            boolean hasValue = false;
            ITuple lastEmpty = null;
            for (ITuple tuple : entry.getValue()) {
                if (hasMappedChild(state, tuple)) {
                    hasValue = true;
                } else {
                    lastEmpty = tuple;
                }
            }
            if (hasValue) {
                // Facts are looked up under the outer element, or across the whole instance when
                // there is none.
                List<Fact> singleTuple = findTupleFacts(outerElement, entry.getKey());
                if (singleTuple != null && singleTuple.size() > 0) {
                    fillTupleFacts(singleTuple, state, entry.getValue(), lastEmpty);
                }
            }
        }
    }

    /**
     * Each tuple except lastEmpty takes its key from the first child with a captured value and
     * claims every fact that has a child element with exactly that text and whose context fits
     * that child's axis values. Facts nobody claims are handed to a fallback tuple at the end.
     */
    private void fillTupleFacts(List<Fact> entry, BuildState state, List<ITuple> list,
                                ITuple lastEmpty) {
        List<Fact> facts = new ArrayList<Fact>(entry);
        Set<ITuple> hasValues = new HashSet<ITuple>();
        for (ITuple tuple : list) {
            if (tuple == lastEmpty) {
                continue;
            }
            String key = null;
            MapItemType mapItem = null;
            for (IMapInfo child : tuple.getChildren()) {
                String value = state.valuesByName.get(child.getName());
                // The placeholder （空） counts as no value.
                if (!StringUtils.isEmpty(value) && !"（空）".equals(value)) {
                    key = value;
                    if (child instanceof MapItemType) {
                        mapItem = (MapItemType) child;
                    }
                    hasValues.add(tuple);
                    break;
                }
            }
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            // Walking backwards while each claimed fact is inserted at the front keeps the tuple's
            // list in document order and lets facts.remove(i) run without skipping an element.
            // Example: facts F1 and F3 both match; F3 is added first, then F1 goes before it,
            // giving F1, F3.
            for (int i = facts.size() - 1; i > -1; i--) {
                Fact fact = facts.get(i);
                if (fact == null) {
                    continue;
                }
                for (XdmNode ele = fact.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
                    if (ele.isElement() && ele instanceof Fact
                            && StringUtils.equals(key, ele.getInnerText())) {
                        Context context = ((Fact) ele).getContext();
                        boolean matched = true;
                        // With axis values on the item, the fact's context elements must match
                        // them; without, the fact's context must have no segment or scenario
                        // element at all.
                        if (mapItem != null && context != null) {
                            List<XdmElement> axisValues = collectContextElements(context);
                            List<AxisValue> axisItems = mapItem.getAxisValues();
                            if (axisItems != null && axisItems.size() != 0) {
                                matched = matchesAxisValues(mapItem,
                                        context, axisValues, this.activeTemplate);
                            } else {
                                matched = axisValues == null
                                        || axisValues.size() == 0;
                            }
                        }
                        if (matched) {
                            state.addTupleFact(tuple, fact, false);
                            facts.remove(i);
                        }
                        // Only the first child whose text equals the key is examined per fact.
                        break;
                    }
                }
            }

        }
        if (facts.size() == 0) {
            return;
        }
        ITuple lastTuple;
        // Unclaimed facts go to the empty tuple, or to the last tuple when there is no empty one
        // and the last tuple did not get a value itself; otherwise they are dropped.
        if (lastEmpty != null) {
            //剩余数据放在空的标签里
            for (Fact fact : facts) {
                state.addTupleFact(lastEmpty, fact, true);
            }
        } else {
            //剩余数据放在最后一个标签里
            lastTuple = list.get(list.size() - 1);
            if (hasValues.contains(lastTuple)) {
                return;
            }
            for (Fact fact : facts) {
                state.addTupleFact(lastTuple, fact, true);
            }
        }
    }

    /**
     * Compares a context's elements with the item's axis values occurrence by occurrence: an
     * occurrence without a dimension compares same-named scenario children by trimmed text, a
     * typed dimension compares the typed member text, and an explicit dimension requires the
     * member concept. The counts must be equal, and an unknown occurrence, dimension or member
     * fails the match; entries without occRef are not checked.
     */
    private boolean matchesAxisValues(MapItemType mapItem, Context context,
                                      List<XdmElement> axisValues, XmtTemplate template) {
        TaxonomySet TaxonomySet = _instance.getOwnerDTS();
        int count1 = mapItem.getAxisValues() == null ? 0 : mapItem
                .getAxisValues().size();
        int count2 = axisValues == null ? 0 : axisValues.size();
        if (count1 != count2) {
            return false;
        }
        // With no axis values on either side there is nothing to compare.
        if (count1 == 0) {
            return true;
        }
        List<AxisValue> axisItems = mapItem.getAxisValues();
        List<XdmElement> dateAxis = axisValues;
        if (axisItems.size() != dateAxis.size()) {
            return false;
        }
        for (AxisValue item : axisItems) {
            if (StringUtils.isEmpty(item.occRef)) {
                continue;
            }
            XmtOcc occ = template.getOcc(item.occRef);
            if (occ == null) {
                return false;
            }
            if (StringUtils.isEmpty(occ.dimension)) {
                // MapOcc
                XdmElement scenario = occ.getOwnerElement();
                if (scenario == null) {
                    return false;
                }
                // Only elements with the same node name are compared, so an element present on one
                // side only does not fail the match.
                for (XdmElement scenarioItem : scenario.elements()) {
                    for (XdmElement contextItem : dateAxis) {
                        if (((Object) scenarioItem.getNodeName())
                                .equals(contextItem.getNodeName())) {
                            String v1 = scenarioItem.getInnerText().trim();
                            String v2 = contextItem.getInnerText().trim();
                            if (StringUtils.equals(v1, v2) == false) {
                                return false;
                            }
                        }
                    }

                }
                continue;
            } else if (StringUtils.isEmpty(occ.member)) {
                // typed dimension, compare date value
                XdmElement scenario = occ.getOwnerElement();
                if (scenario == null) {
                    return false;
                }
                // Every scenario element is compared with the single typed member of the
                // dimension, so a scenario with two elements matches only when both equal it.
                for (XdmElement scenarioItem : scenario.elements()) {
                    {
                        XbrlConcept d = TaxonomySet.getConcept(occ.dimension);
                        if (d == null) {
                            return false;
                        }
                        MemberElement m = context.getDimensionValue(d
                                .getQName());
                        if ((Object) m instanceof TypedMember) {
                            String v1 = ((TypedMember) (Object) m).getInnerText()
                                    .trim();
                            String v2 = scenarioItem.getInnerText().trim();
                            if (StringUtils.equals(v1, v2) == false) {
                                return false;
                            }
                            continue;
                        }
                        return false;
                    }
                }
                continue;
            } else {
                XbrlConcept d = TaxonomySet.getConcept(occ.dimension);
                XbrlConcept m = TaxonomySet.getConcept(occ.member);
                if (d == null || m == null) {
                    return false;
                }
                MemberElement mi = context.getDimensionValue(d.getQName());
                if ((Object) mi instanceof ExplicitMember) {
                    ExplicitMember me = (ExplicitMember) (Object) mi;
                    if (((Object) m.getQName()).equals(me.getDimensionContent()) == false) {
                        return false;
                    } else {
                        continue;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the element children of the segment followed by those of the scenario, or null when
     * the context has neither part.
     */
    private List<XdmElement> collectContextElements(Context ctx) {
        Segment seg = ctx.getSegment();
        Scenario scenario = ctx.getScenario();
        if (seg == null && scenario == null) {
            return null;
        }
        List<XdmElement> list = new ArrayList<XdmElement>();
        if (seg != null) {
            XdmNode firstChild = seg.getFirstChild();
            while (firstChild != null) {
                if (firstChild.isElement()) {
                    list.add((XdmElement) firstChild);
                }
                firstChild = firstChild.getNextSibling();
            }
        }
        if (scenario != null) {
            XdmNode firstChild = scenario.getFirstChild();
            while (firstChild != null) {
                if (firstChild.isElement()) {
                    list.add((XdmElement) firstChild);
                }
                firstChild = firstChild.getNextSibling();
            }
        }
        return list;
    }

    /**
     * A child counts as mapped when the captured map holds any non-null value for its name, an
     * empty string included.
     */
    private boolean hasMappedChild(BuildState state, ITuple tuple) {
        for (IMapInfo item : tuple.getChildren()) {
            if (state.valuesByName.get(item.getName()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the concept is not in the taxonomy, or when the outer element is neither the
     * instance nor a fact.
     */
    private List<Fact> findTupleFacts(XdmElement outerElement, String tupleConcept) {
        XbrlConcept d = _instance.getOwnerDTS().getConcept(tupleConcept);
        if (d == null) {
            return null;
        }
        List<Fact> facts = null;
        if (outerElement == null || (outerElement instanceof XbrlInstance)) {
            facts = factsByName.get(d.getQName());
        } else if (outerElement instanceof Fact) {
            facts = ((Fact) outerElement).getFacts(d.getQName());
        }
        return facts;
    }

    /**
     * Creates the context builder on first use and recreates it when a different mapping object is
     * passed; a null mapping reuses the current one. It reads variableScope's date cache, so
     * process must have set variableScope before the first call. The context naming comes from
     * context_id_naming in the xbrl section.
     */
    public ContextBuilder getContextBuilder(DocumentMapping mapping) {
        if (this.contextBuilder == null) {
            if (this.buildNew) {
                this.contextBuilder = new ContextBuilder(this, this._instance, htmlReport, mapping, template);
                this.contextBuilder.setBuildNew(this.buildNew);
            } else {
                this.contextBuilder = new ContextBuilder(this, this._instance, htmlReport, mapping, htmlReport.getTemplate());
            }
            this.contextBuilder.setDateCache(variableScope.getDateCache());
            if (this.templateIni != null) {
                String value = this.templateIni.getValue("xbrl",
                        "context_id_naming");
                if (StringUtils.isEmpty(value) == false) {
                    ContextNaming naming = ContextNaming.parse(value);
                    this.contextBuilder.setContextNaming(naming);
                }
                initContextLax();
            }
        } else if (mapping != null
                && ((Object) mapping).equals(contextBuilder.getWorkBookMapping()) == false) {
            //模板已切换
            if (this.buildNew) {
                this.contextBuilder = new ContextBuilder(this, this._instance, htmlReport, mapping, template);
                this.contextBuilder.setBuildNew(this.buildNew);
            } else {
                this.contextBuilder = new ContextBuilder(this, this._instance, htmlReport, mapping, htmlReport.getTemplate());
            }
            // After a mapping switch the builder always runs with buildNew off, whichever branch
            // created it.
            this.contextBuilder.setBuildNew(false);
            this.contextBuilder.setDateCache(variableScope.getDateCache());
            if (this.templateIni != null) {
                String value = this.templateIni.getValue("xbrl",
                        "context_id_naming");
                if (StringUtils.isEmpty(value) == false) {
                    ContextNaming naming = ContextNaming.parse(value);
                    this.contextBuilder.setContextNaming(naming);
                }
                initContextLax();
            }
        }
        return contextBuilder;
    }

    /**
     * Shared by all instances: null means not yet tried, and false means an earlier attempt threw,
     * after which every call returns at once.
     */
    private static volatile Boolean contextLaxInitialized;

    /**
     * Turns Context's complex lax mode on only when a chapter occurrence name is configured and
     * has a length, either chapter.context.occ.length.<name> or the general
     * chapter.context.occ.length; in every other case it is switched off. It runs on each builder
     * creation unless an earlier attempt failed.
     */
    private void initContextLax() {
        try {
            //配置了章节上下文长度时，启用 Context.setComplexLax 以允许非标准的实体标识
            if (this.templateIni != null) {
                if (contextLaxInitialized != null && !contextLaxInitialized) {
                    return;
                }
                Context.setComplexLax(false);
                contextLaxInitialized = true;
                String occValue = this.templateIni.getValue("common",
                        "chapter.context.occ.value");
                if (StringUtils.isEmpty(occValue)) {
                    return;
                }
                String occLength = this.templateIni.getValue("common",
                        "chapter.context.occ.length." + occValue);
                if (StringUtils.isEmpty(occLength)) {
                    occLength = this.templateIni.getValue("common",
                            "chapter.context.occ.length");
                }
                if (StringUtils.isEmpty(occLength)) {
                    return;
                }
                Context.setComplexLax(true);
                contextLaxInitialized = true;
            }
        } catch (Throwable e) {
            contextLaxInitialized = false;
            logger.error("init context lax:", e);
        }
    }

    /**
     * Data model errors are logged and the build goes on; the result is always null.
     */
    private Fact buildTupleFact(MapTuple tuple, HtmlControl contentControl, XdmElement element,
                                BuildState state) {
        try {
            buildTupleControls(contentControl, tuple, mapping, element, state);
        } catch (DataModelException e) {
            logger.error(new StringBuilder("build tuple: ").append(tuple.getName()).append(" ").append(tuple.toString()).toString(), e);
        }
        return null;
    }

    /**
     * Axis tuples always overwrite: both override flags are forced on for the build and restored
     * in finally, even when it throws.
     */
    private Fact buildAxisTupleFact(MapAxisTuple tuple, HtmlControl contentControl, XdmElement element,
                                    BuildState state) {
        boolean oldOverrideExisting = overrideExisting;
        boolean oldOverrideAll = overrideAll;
        try {
            overrideAll = true;
            overrideExisting = true;
            buildAxisTupleControls(contentControl, tuple, mapping, element, state);
        } catch (DataModelException e) {
            logger.error(new StringBuilder("build tuple: ").append(tuple.getName()).append(" ").append(tuple.toString()).toString(), e);
        } finally {
            overrideAll = oldOverrideAll;
            overrideExisting = oldOverrideExisting;
        }
        return null;
    }

    /**
     * Used inside special sections, where fillTupleFacts may already have assigned facts to the
     * tuple.
     */
    private Fact buildTupleSimple(MapTuple tuple, HtmlControl contentControl, XdmElement element,
                                  BuildState state) {
        try {
            buildExistingTupleControls(contentControl, tuple, mapping, element, state);
        } catch (DataModelException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Dimension children are built first, and each one's text is set as the member on the context
     * builder, so the contexts built for items in the second pass carry that member. The second
     * pass builds every child, dimensions included. Each child reuses the first control with its
     * name under the parent, or a new control is appended and cached.
     */
    private void buildChildControls(IMapInfo info, HtmlControl contentControl, XdmElement element,
                                    BuildState state) {
        if (info.getChildren() != null) {
            // 先处理维度，设置维度成员
            for (IMapInfo child : info.getChildren()) {
                if (!(child instanceof MapDimension)) {
                    continue;
                }
                MapDimension mapDimension = (MapDimension) child;
                HtmlControl childControl;
                List<HtmlControl> listChildItems = valueDocument
                        .getContentControlsFromName(child.getName(), contentControl);
                if (listChildItems == null || listChildItems.size() == 0) {
                    childControl = new HtmlControl(child.getName());
                    contentControl.appendChild(childControl);
                    idCounter.increment();
                    childControl.setId(Integer.toString(idCounter.intValue()));
                    cacheControl(childControl);
                } else if (listChildItems.size() == 1) {
                    childControl = listChildItems.get(0);
                } else {
                    childControl = listChildItems.get(0);
                    logger.debug(new StringBuilder(
                            "find more child item: ").append(listChildItems.size())
                            .append(" ").append(child.getName()).toString());
                }
                buildControl(child, childControl, element, state);
                String name = childControl.getInnerText();
                getContextBuilder(mapping).setMemberConcept(mapDimension, name);
            }

            for (IMapInfo child : info.getChildren()) {
                HtmlControl childControl;
                List<HtmlControl> listChildItems = valueDocument
                        .getContentControlsFromName(child.getName(), contentControl);
                // Children of a region may sit beside the region's control rather than inside it,
                // so the parent's parent is searched when nothing is found.
                if (listChildItems.isEmpty() && info instanceof MapRegion) {
                    // 区域中的子项从上级控件中查找
                    listChildItems = valueDocument
                            .getContentControlsFromName(child.getName(),
                                    contentControl.getParentControl());
                }
                if (listChildItems == null || listChildItems.size() == 0) {
                    childControl = new HtmlControl(child.getName());
                    contentControl.appendChild(childControl);
                    idCounter.increment();
                    childControl.setId(Integer.toString(idCounter.intValue()));
                    cacheControl(childControl);
                } else if (listChildItems.size() == 1) {
                    childControl = listChildItems.get(0);
                } else {
                    childControl = listChildItems.get(0);
                    logger.debug(new StringBuilder(
                            "find more child item: ").append(listChildItems.size())
                            .append(" ").append(child.getName()).toString());
                }
                buildControl(child, childControl, element, state);
            }

        }
    }

    /**
     * 查找或创建子Tuple的控件并填充
     */
    private void buildTupleControl(IMapInfo info, HtmlControl contentControl, XdmElement element,
                                   MapTuple mapTuple, BuildState state) {
        // Only mappings of type Tuple are handled: the first control with the tuple's name is
        // reused, else a new one is appended and cached, and the tuple is built under it with the
        // given element as outer element.
        HtmlControl childControl;
        if (mapTuple.getMapType() == MapType.Tuple) {
            MapTuple tuple2 = mapTuple;
            List<HtmlControl> listChildItems = valueDocument
                    .getContentControlsFromName(tuple2.getName(), contentControl);
            if (listChildItems == null || listChildItems.size() == 0) {
                childControl = new HtmlControl(tuple2.getName());
                contentControl.appendChild(childControl);
                idCounter.increment();
                childControl.setId(Integer.toString(idCounter.intValue()));
                cacheControl(childControl);
            } else if (listChildItems.size() == 1) {
                childControl = listChildItems.get(0);
            } else {
                childControl = listChildItems.get(0);
                logger.info(new StringBuilder(
                        "find more child item: ").append(listChildItems.size())
                        .append(" ").append(tuple2.getName()).toString());
            }
            buildControl(tuple2, childControl, element, state);
        }
    }

    /**
     * Looks the name up directly, then through the mapping's namespace declarations, using the
     * taxonomy's prefix table when only a prefix is known. Returns null when neither lookup finds
     * a concept.
     */
    private XbrlConcept resolveConcept(DocumentMapping mapping, String concept) {
        String prefix = null;
        String localName = null;
        String uri = null;
        XbrlConcept c = taxonomySet.getConcept(concept);
        if (c != null) {
            return c;
        }
        {
            XQName name = mapping.tryNamespaceURI(concept);
            if (name != null) {
                prefix = name.getPrefix();
                localName = name.getLocalPart();
                uri = name.getNamespaceURI();
            }
            if (StringUtils.isEmpty(uri) && StringUtils.isEmpty(prefix) == false) {
                uri = taxonomySet.getNamespaceOfPrefix(prefix);
            }
        }
        QName qname = _instance.getOwnerDocument().createQName(uri, localName);
        c = taxonomySet.getConcept(qname);
        return c;
    }

    /**
     * Returns the facts of name whose context matches and that sit at the instance root or
     * directly inside the tuple the item belongs to, or null when there are none. That tuple is
     * the item's true parent concept, else its row group tuple, else its column group tuple.
     */
    private List<Fact> findExistingFacts(QName name, Context context, MapItemType item) {
        if (context == null) {
            return null;
        }
        String tupleConcept = StringUtils.isEmpty(item
                .getTrueParentConcept(true)) ? item.getRowGroupTuple() : item
                .getTrueParentConcept(true);
        if (StringUtils.isEmpty(tupleConcept)) {
            tupleConcept = item.getColGroupTuple();
        }
        QName tupleName = null;
        if (StringUtils.isEmpty(tupleConcept) == false) {
            XbrlConcept TupleConcept = resolveConcept(mapping, tupleConcept);
            if (TupleConcept != null) {
                tupleName = TupleConcept.getQName();
            }
        }
        List<Fact> list = null;
        List<Fact> facts;
        if ((facts = factsByName.get(name)) != null && facts != null
                && facts.size() > 0) {
            for (Fact fact : facts) {
                XdmElement factTuple = fact.getParent();
                Context c1 = fact.getContext();
                try {
                    // Nil facts count only when the item reads an attribute or an override flag
                    // allows them; a context comparison that throws is logged and only that fact
                    // is skipped.
                    if (factTuple != null
                            && (factTuple.equals(_instance) || tupleName != null
                            && ((Object) tupleName).equals(factTuple.getNodeName()))
                            && fact.getContext() != null
                            && isSameContext(c1, context, item)) {
                        if ((fact.isNil() == false || item.getAttributeName() != null || overrideToNull)
                                || overrideAll) {
                            if (list == null) {
                                list = new ArrayList<Fact>();
                            }
                            list.add(fact);
                        }
                    }
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                    logger.error(String
                            .format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败",
                                    context.getId()));
                    logger.error(ex.getMessage());
                }
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * When the item or any ancestor ignores the period, contexts match on segment and scenario
     * alone, and a missing part matches only a missing part. Otherwise, with ignoreStartDate on
     * and a duration concept, only end dates are compared through xdtEqual3; in every other case
     * XdtEqual2 decides.
     */
    private boolean isSameContext(Context ctx1, Context ctx2, IMapInfo item) {
        if (ctx1 == null || ctx2 == null) {
            return false;
        }
        if (useNestedPeriod) {
            boolean ignorePeriod = item.isIgnorePeriod();
            int loopCount = 0;
            if (ignorePeriod == false && item != null) {
                if (item.isIgnorePeriod() == false) {
                    IMapInfo parent = item.getParent();
                    while (parent != null) {
                        if (parent.isIgnorePeriod()) {
                            ignorePeriod = true;
                            break;
                        }
                        parent = parent.getParent();
                        loopCount++;
                        // The ancestor walk stops after about twenty levels with a message, so a
                        // cyclic parent chain cannot loop forever.
                        if (loopCount > 21) {
                            if (parent != null) {
                                System.err.println(new StringBuilder("Nested loop ")
                                        .append(parent.getName()).toString());
                                break;
                            }
                        }
                    }
                } else {
                    ignorePeriod = true;
                }
            }
            if (ignorePeriod) {
                boolean similar = false;
                if (ctx1.getScenario() == null && ctx2.getScenario() == null) {
                    similar = true;
                } else if (ctx1.getScenario() == null
                        || ctx2.getScenario() == null) {
                    similar = false;
                }
                if (ctx1.getScenario() != null && ctx2.getScenario() != null) {
                    similar = ctx1.getScenario().XdtEqual(ctx2.getScenario());
                }
                boolean similar2 = false;
                if (ctx1.getSegment() == null && ctx2.getSegment() == null) {
                    similar2 = true;
                } else if (ctx1.getSegment() == null
                        || ctx2.getSegment() == null) {
                    similar2 = false;
                }
                if (ctx1.getSegment() != null && ctx2.getSegment() != null) {
                    similar2 = ctx1.getSegment().XdtEqual(ctx2.getSegment());
                }
                if (similar && similar2) {
                    return true;
                }
                return false;
            }
        }
        if (ignoreStartDate) {
            XbrlConcept c = resolveConcept(mapping, item.getConcept());
            if (PeriodType.Duration.equals(c.getPeriodType())) {
                // 忽略开始日期时仅比较结束日期
                return xdtEqual3(ctx1, ctx2);
            }
        }
        return ctx1.XdtEqual2(ctx2);
    }

    /**
     * Example: a context starting at the beginning of the year and one starting mid-year, both
     * ending on the same day with the same entity, segment, scenario and last dimension members,
     * are equal here.
     */
    public boolean xdtEqual3(Context reportContext, Context othCtx) {
        if (reportContext == othCtx) {
            return true;
        }

        if (othCtx == null) {
            return false;
        }

        Entity entity1 = reportContext.getEntity();
        Entity entity2 = othCtx.getEntity();

        // compare entity
        if (entity1 == null || !entity1.nonXdtEqual(entity2)) {
            return false;
        }

        // compare period（仅比较结束日期）
        if (reportContext.getPeriod() != null && othCtx.getPeriod() != null) {
            if (!reportContext.getPeriod().getEndDate()
                    .equals(othCtx.getPeriod().getEndDate())) {
                return false;
            }
        }

        // compare segment
        if (!OpenContextComponent.nonXdtEqual(reportContext.getSegment(),
                othCtx.getSegment())) {
            return false;
        }

        // compare scenario
        if (!OpenContextComponent.nonXdtEqual(reportContext.getScenario(),
                othCtx.getScenario())) {
            return false;
        }

        Map<QName, MemberElement[]> dims1 = reportContext.getDimensionContents();
        Map<QName, MemberElement[]> dims2 = othCtx.getDimensionContents();

        // Both contexts need the same number of dimensions, and every dimension of the first must
        // exist in the second.
        if (dims1.size() != dims2.size()) {
            return false;
        }

        // compare dimensions（仅比较最后一个成员）
        for (Map.Entry<QName, MemberElement[]> etr : dims1.entrySet()) {
            MemberElement[] lm1 = etr.getValue();
            MemberElement[] lm2 = dims2.get(etr.getKey());

            if (lm2 == null || lm2.length == 0) {
                return false;
            }
            if (lm1 == null || lm1.length == 0) {
                return false;
            }
            if (!lm1[lm1.length - 1].XdtEqual(lm2[lm2.length - 1])) {
                return false;
            }
        }

        return true;
    }

    /**
     * 填充note，此功能只在遇到__NOTE为concept时
     *
     * @param contentControl
     * @param mapItem
     */
    private void applyNote(HtmlControl contentControl, MapItemType mapItem) {
        // Fills a __NOTE item. The Base64 JSON of the NOTES comment is parsed once into notes, and
        // a note keyed by the item's name wins. Otherwise up to ten following siblings carrying
        // the Dummy key code NoteRef:<name> are tried, and the noteRef attribute of the first
        // matching fact is used; as a last resort the note keyed by the last such sibling's
        // concept is used.
        if (this.notes == null) {
            try {
                XbrlDocument dom = _instance.getOwnerDocument();
                XdmNode node = dom.firstChild();
                while (node != null) {
                    if (node.getNodeType() == XdmNodeType.Comment) {
                        String text = node.getInnerText();
                        if (text.startsWith("NOTES=")) {
                            // 6 is the length of NOTES=.
                            String json = text.substring(6);
                            json = new String(Base64.decode(json), CLRString.UTF8);
                            this.notes = (Map<String, String>) JsonHelper.fromJson(json, Map.class);
                        }
                    }
                    node = node.getNextSibling();
                }
            } catch (Throwable e) {
                logger.warn("invalid note comment");
            }
            if (this.notes == null) {
                this.notes = new HashMap<String, String>();
            }
        }
        String value = this.notes.get(mapItem.getName());
        if (!StringUtils.isEmpty(value)) {
            contentControl.setText(value);
            return;
        }
        String key = new StringBuilder("NoteRef:").append(mapItem.getName()).toString();
        String lastConcept = null;
        IMapInfo parent = mapItem.getParent();
        if (parent != null && parent.getChildren() != null) {
            List<IMapInfo> children = parent.getChildren();
            // The scan starts after the item, or at the first child when the item is not in the
            // list. Example: an item at index 3 among 20 children scans indexes 4 to 13; the count
            // - 1 bound keeps the last child out of the scan.
            int pos = children.indexOf(mapItem);
            if (pos == -1) {
                pos = 0;
            } else {
                pos += 1;
            }
            int count = children.size();
            for (int i = pos; i < count - 1 && i < pos + 10; i++) {
                IMapInfo child = children.get(i);
                if (!(child instanceof MapItemType)) {
                    continue;
                }
                MapItemType item = (MapItemType) child;
                if (!item.hasKeyCode(KeyActionType.Dummy, key)) {
                    continue;
                }
                lastConcept = item.getConcept();
                XbrlConcept concept = resolveConcept(this.mapping, lastConcept);
                if (concept == null) {
                    continue;
                }
                ContextBuilder contextBuilder = getContextBuilder(this.mapping);
                String contextId = contextBuilder.getContextId(concept, item);
                if (StringUtils.isEmpty(contextId)) {
                    continue;
                }
                List<Fact> elements = findExistingFacts(concept.getQName(), contextBuilder.getContext(contextId), item);
                if (elements == null) {
                    continue;
                }
                for (Fact element : elements) {
                    value = element.getAttributeValue("noteRef", "http://www.obsavex.net");
                    if (!StringUtils.isEmpty(value)) {
                        contentControl.setText(value);
                        return;
                    }
                }
            } // for i
        } // if
        if (lastConcept != null) {
            value = this.notes.get(lastConcept);
        }

        if (!StringUtils.isEmpty(value)) {
            contentControl.setText(value);
        }
    }

    /**
     * Fills one item control from the single fact found for its concept in its context and returns
     * that fact; null means nothing was filled or several facts stayed ambiguous. Checkboxes are
     * always refreshed and registered as bags, so that applicability conditions can read their
     * values.
     */
    private Fact buildItemFact(HtmlControl contentControl, MapItemType item, DocumentMapping mapping) {
        boolean overrideMap = this.overrideExisting;
        ContentControlBag bag = null;
        switch (item.getControlType()) {
            case CustomCheckbox:
                bag = new ContentControlBag();
                bag.setMapping(item);
                bag.setContentControl(contentControl);
                bag.setValue(contentControl.getInnerText());
                if (item.getSelectOptions() != null) {
                    XmtSelect options = activeTemplate.getOptions().getSelectById(
                            item.getSelectOptions());
                    if (options != null) {
                        bag.setValue(options.getValue(bag.getValue()));
                    }
                }
                // overrideMap lets a checkbox be refilled even when its control already holds
                // text.
                bagsByMapping.put(item, bag);
                overrideMap = true;
                break;
            case ConfirmCheckbox:
                bag = new ContentControlBag();
                bag.setMapping(item);
                bag.setContentControl(contentControl);
                bag.setValue(contentControl.getInnerText());
                if (item.getSelectOptions() != null) {
                    XmtSelect options = activeTemplate.getOptions().getSelectById(
                            item.getSelectOptions());
                    if (options != null) {
                        bag.setValue(options.getValue(bag.getValue()));
                    }
                }
                bagsByMapping.put(item, bag);
                overrideMap = true;
                break;
            default:
                break;
        }
        String currentValue = contentControl.getInnerText();
        // Without overrideAll, a read-only item keeps a non-empty value, and with
        // EXCEL_IMPORT_OVERRIDE set it is always left alone; when empty it only receives its
        // default word text.
        if (!overrideAll) {
            if (item.isReadOnly()) {
                if (!StringUtils.isEmpty(currentValue.trim())
                        || SystemConfig.getInstance().getBoolean(
                        "EXCEL_IMPORT_OVERRIDE", false)) {
                    if (StringUtils.isEmpty(currentValue.trim())) {
                        // 默认值
                        if (!StringUtils.isEmpty(item.getWordText())) {
                            contentControl.setText(item.getWordText());
                        }
                    }
                    return null;
                }
            }
        }
        currentValue = currentValue.trim();
        // 存在的值跳过
        if (currentValue.length() != 0) {
            // A control that already has text is overwritten only for checkboxes or when
            // overrideExisting is on.
            if (overrideMap == false) {
                return null;
            }
        }

        // Items with an applicability condition are queued so that removeUnusedControls can test
        // them.
        if (!StringUtils.isEmpty(item.getApplicableCtrl())) {
            if (bag == null) {
                bag = new ContentControlBag();
                bag.setMapping(item);
                bag.setContentControl(contentControl);
            }
            sectionBags.add(bag);
        }
        // 特殊的 __NOTE 元素
        if ("__NOTE".equals(item.getConcept())) {
            applyNote(contentControl, item);
            return null;
        }

        // The item's base concept is looked up, with the base taxonomy set as a fallback.
        XbrlConcept concept = _instance.getOwnerDTS().getConcept(item.getBaseConcept());
        if (concept == null && _instance.getOwnerDTS().getBaseTaxonomySet() != null) {
            concept = _instance.getOwnerDTS().getBaseTaxonomySet()
                    .getConcept(item.getBaseConcept());
        }
        if (concept != null) {
            QName name = concept.getQName();
            String contextId;
            // With no fact of the concept anywhere, no context needs to be built.
            if (factsByName.get(name) == null) {
                // missing fact, return now
                return null;
            }
            List<Fact> elements = null;
            Context context = null;
            ContextBuilder contextBuilder = getContextBuilder(this.mapping);

            try {
                // Exceptions from the context builder and an empty context id both end the item
                // without filling it.
                contextId = contextBuilder.build(concept, item);
            } catch (RuntimeException rex) {
                logger.error(rex);
                return null;
            }
            //出错时返回null
            if (StringUtils.isEmpty(contextId)) {
                return null;
            }
            context = contextBuilder.getContext(contextId);
            // findExistingFacts keeps only facts at the root or inside the item's own tuple.
            elements = this.findExistingFacts(name, context, item);
            if (elements == null) {
                return null;
            }

            if (elements == null || elements.size() <= 0) {
                return null;
            }

            String skipMode = templateIni == null ? null : templateIni.getValue("common", "skip-json-process-mode");
            // In SSF mode several candidates are reduced to one: the first whose text contains 社保
            // or 养老 or a character in the range containsChinese checks wins, else the longest
            // text. Example: texts 12 and abc1 with no such characters pick abc1.
            if ("SSF".equalsIgnoreCase(skipMode) && elements.size() > 1) {
                Fact current = null;
                int lastLength = 0;
                for (Fact candidate : elements) {
                    String value1 = candidate.getInnerText() == null ? "" : candidate.getInnerText();
                    if (value1.contains("社保") || value1.contains("养老") || this.containsChinese(value1)) {
                        current = candidate;
                        break;
                    } else if (lastLength < value1.length()) {
                        lastLength = value1.length();
                        current = candidate;
                    }
                }
                if (current != null) {
                    elements.clear();
                    elements.add(current);
                }
            }

            // A single candidate fills the control and is returned; a runtime error while filling
            // is logged and null is returned.
            if (elements.size() == 1) {
                try {
                    fillControl(contentControl, item, this.mapping, elements, concept, bag, elements.get(0));
                    return elements.get(0);
                } catch (RuntimeException ex) {
                    logger.error(ex);
                }
            } else {
                boolean found = true;
                // Several monetary facts fill the control from the first one, and setControlText
                // may list them by unit.
                if (concept.isMonetaryItem()) {
                    fillControl(contentControl, item, this.mapping, elements, concept, bag, elements.get(0));
                    found = false;
                }
                {
                    //判断contentcontol是否有上级标签
                    String parentTag = item.getParentConcept();
                    if (!StringUtils.isEmpty(parentTag)) {
                        // An item inside a repeated parent pairs its same-named controls with the
                        // facts in order; extra controls keep their text.
                        List<HtmlControl> childControls = valueDocument.getContentControlsFromName(item.getName());
                        int index = 0;
                        for (HtmlControl ctrl : childControls) {
                            if (index < elements.size()) {
                                fillControl(ctrl, item, this.mapping, elements, concept, bag, elements.get(index++));
                            } else {
                                break;
                            }
                        }
                        found = false;
                    }
                }
                // When neither case applies, the ambiguity is logged at debug level and the
                // control is not filled.
                if (found) {
                    logger.debug(new StringBuilder("WordBuilder: ")
                            .append(item.toString()).append(", ").append("found items:")
                            .append(elements.size()).toString());
                    for (Fact e : elements) {
                        logger.debug(new StringBuilder("fact: ").append(e)
                                .toString());
                    }
                    return null;
                }
            }
        }
        return null;

    }

    private Fact buildMappedItem(MapItemType item, HtmlControl contentControl,
                                 XdmElement tuple) {
        return buildItemFact(contentControl, item, mapping);
    }

    private boolean containsChinese(String text) {
        char[] chars;
        int length = (chars = (text == null ? "" : text).toCharArray()).length;

        for (int i = 0; i < length; ++i) {
            char ch = chars[i];
            if (ch > '\u4e00' && ch < '\u9fa5') {
                return true;
            }
        }

        return false;
    }

    private static void logError(Object message) {
        logger.error(message.toString());
    }

    /**
     * Converts an XBRL value to the page's scale. When mulRef names an item, the value is divided
     * by that item's scale; when it names a MapMultiple, it is divided by the cached multiple,
     * else by the multiple read from that control's text, else by the multiple's default. Without
     * mulRef only the item's base scale is applied. Returns null when mulRef names some other
     * mapping type or the division fails.
     */
    private String applyScale(MapItemType item, DocumentMapping mapping,
                              String baseValue, Fact fact) {
        if ("风险收益特征".equals(item.getLabel())) {
            System.out.println("风险收益特征0");
        }
        if (!StringUtils.isEmpty(item.getMulRef())) {
            IMapInfo info = mapping.tryGetMapping(item.getMulRef());
            if (info == null) {
                logger.error(item.getMulRef() + " mulRef not found. return.");
                baseValue = item.applyBaseScaleXbrl2View(baseValue,
                        activeTemplate);
            } else {
                if (!(info instanceof MapMultiple)) {
                    if (info instanceof MapItemType) {
                        BigDecimal d2 = getScaleValue((MapItemType) info);
                        BigDecimal resultValue1 = new BigDecimal(0);
                        boolean matched = false;
                        try {
                            resultValue1 = new BigDecimal(baseValue);
                            matched = true;
                        } catch (Exception ex) {
                        }

                        if (matched == true) {
                            // A missing or zero scale leaves the number undivided, and text that
                            // is not a number is kept unchanged.
                            if (d2 != null && BigDecimal.valueOf(0).compareTo(d2) != 0) {
                                resultValue1 = resultValue1.divide(d2);
                            }
                            baseValue = item.applyBaseScaleXbrl2View(resultValue1.toPlainString(), activeTemplate);
                        }
                    } else {
                        logDebug(item.getMulRef()
                                + " mulRef is not a multiple Node. return.");
                        return null;
                    }
                } else {
                    Number value = multiples.get(info.getName());
                    MapMultiple specialScale = (MapMultiple) info;
                    if (value == null) {
                        HtmlControl input = valueDocument
                                .getContentControlFromName(info.getName());
                        if (input != null) {
                            specialScale.setMultiple(input.getInnerText());
                            value = specialScale.getMultiple();
                            multiples.put(specialScale.getName(), value);
                        } else {
                            if (StringUtils.isEmpty(specialScale
                                    .getDefaultHtmlScale()) == false) {
                                specialScale.setMultiple(specialScale
                                        .getDefaultHtmlScale());
                                value = specialScale.getMultiple();
                                multiples.put(specialScale.getName(), value);
                            }
                        }
                    }
                    if (value != null) {
                        BigDecimal mulValue = Decimal.valueOf(value);
                        try {
                            if (mulValue == null) {
                                logError(item.getMulRef()
                                        + " mulRef missing value.");
                            } else if (mulValue.equals(BigDecimalConstants.MinusOne)
                                    || mulValue
                                    .equals(BigDecimalConstants
                                            .valueOf("0"))
                                    || mulValue.compareTo(BigDecimalConstants
                                    .valueOf("0.0")) == 0
                                    || mulValue.compareTo(BigDecimal.ONE) == 0) {
                                // 倍数为 -1、0 或 1 时不做换算
                            } else {
                                // Example: 12500000 with a multiple of 10000 gives 1250.
                                // BigDecimal.divide without a rounding mode throws when the
                                // quotient has no exact decimal, such as 1 divided by 3, and the
                                // catch below then returns null.
                                BigDecimal d1 = new BigDecimal(baseValue);
                                BigDecimal d2 = mulValue;
                                BigDecimal resultValue1 = d1.divide(d2);
                                String dec = fact
                                        .getAttributeValue(WordDocument.obsavexDec);
                                if (!StringUtils.isEmpty(dec)) {
                                    // Example: 12500 divided by 10000 gives 1.25; a obsavex dec of 4
                                    // widens it to 1.2500, while a dec below the scale never
                                    // trims.
                                    int rounding = Integer.valueOf(dec);
                                    if (rounding > resultValue1.scale()) {
                                        resultValue1 = resultValue1
                                                .setScale(rounding);
                                    }
                                }
                                baseValue = item.applyBaseScaleXbrl2View(
                                        resultValue1.toPlainString(),
                                        activeTemplate);
                            }
                        } catch (RuntimeException ex) {
                            logDebug(item.getMulRef()
                                    + " mulRef * baseValue error. return.");
                            logDebug(ex.getMessage());
                            return null;
                        }
                    } else {
                        // An invalid multiple is only logged; the base scale is still applied.
                        if (specialScale.isValid() == false) {
                            logDebug(item.getMulRef()
                                    + " mulRef is not valid. return.");
                        }
                        baseValue = item.applyBaseScaleXbrl2View(baseValue,
                                activeTemplate);
                    }
                }
            }
        } else {
            // 处理单位及其他
            if ("1".equals(item.getBaseScaleAsDecimal()) == false) {
                baseValue = item.applyBaseScaleXbrl2View(baseValue,
                        activeTemplate);
            }
        }
        return baseValue;
    }

    private static void logDebug(Object message) {
        logger.debug(message.toString());
    }

    /**
     * @param item
     * @return
     */
    private BigDecimal getScaleValue(MapItemType item) {
        // Computes a referenced item's scale once and caches it: from the fact found for the item
        // when it has a concept, else from its control's text. Null comes back, and nothing is
        // cached, when the control is not a WdContentControl or the item has no concept.
        BigDecimal scale = new BigDecimal(1);
        scale = scaleCache.get(item);
        if (scale == null) {
            HtmlControl tempCtrl = this.valueDocument.getContentControl(item.getName(), "");
            HtmlControl ctrl = (Object) tempCtrl instanceof WdContentControl ? tempCtrl : null;
            if (ctrl != null) {
                if (!StringUtils.isEmpty(item.getConcept())) {
                    // Building the item's fact here also fills the referenced control from the
                    // instance.
                    Fact fact = buildItemFact(ctrl,
                            item, item.getOwnerDocument());
                    if (fact != null) {
                        scale = MapMultiple.GetScale(fact.getInnerText()
                                .trim());
                        scaleCache.put(item, scale);
                    } else {
                        scale = MapMultiple.GetScale(ctrl.getInnerText());
                        scaleCache.put(item, scale);
                    }
                }
            } else {
                logger.error("scaleRef not found: " + item.getName());
            }
        }
        return scale;
    }

    /**
     * Takes either the named attribute of the fact or its scaled text, strips the item's prefix
     * and suffix, and writes the result to the control. The bag, when given, receives the value as
     * it was before stripping, together with the first fact.
     */
    private void fillControl(HtmlControl contentControl, MapItemType item,
                             DocumentMapping mapping, List<Fact> elements, XbrlConcept concept, ContentControlBag bag,
                             Fact fact) {
        String value = null;
        String attribute = item.getAttributeName();
        if (attribute != null) {
            try {
                Node[] attributes = fact.getAttributes();
                for (Node n : attributes) {
                    if (attribute.equals(n.getLocalName())) {
                        value = n.getString();
                        break;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            value = applyScale(item, mapping, fact.getInnerText(), fact);
        }

        String newValue = value;
        // The prefix is removed once from the start. Example: prefix No. on No.12 gives 12.
        if (value != null && !StringUtils.isEmpty(value) && !StringUtils.isEmpty(item.getPrefix())) {
            if (value.startsWith(item.getPrefix())) {
                newValue = newValue.substring(item.getPrefix().length());
            }
        }
        // The suffix test uses the unstripped value, and trimEnd is given the characters of the
        // suffix.
        if (value != null && !StringUtils.isEmpty(value) && !StringUtils.isEmpty(item.getSuffix())) {
            if (value.endsWith(item.getSuffix())) {
                newValue = ObsavexStringUtils.trimEnd(newValue, item.getSuffix()
                        .toCharArray());
            }
        }
        setControlText(contentControl, concept, newValue, item, elements);

        if (bag != null) {
            bag.setValue(value);
            bag.setFact(elements.get(0));
        }
    }

    /**
     * Writes value into the control by control type: pictures and checkboxes take it as their
     * value, select options translate it, date pickers take the value, and monetary items may show
     * several units. Locked controls are never changed, and runtime errors are logged instead of
     * thrown. The gbcAddr attribute of the first fact is copied to the control afterwards.
     */
    private void setControlText(HtmlControl contentControl, XbrlConcept concept, String value,
                                MapItemType item, List<Fact> elements) {
        if (contentControl.isLocked()) {
            return;
        }
        if (ControlType.Picture.equals(item.getControlType())) {
            try {
                contentControl.setValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            if (!StringUtils.isEmpty(item.getSelectOptions())) {
                XmtSelect options = activeTemplate.getOptions().getSelectById(
                        item.getSelectOptions());
                if (options != null) {
                    String encodedValue = options.getValue(value);
                    // When encoding returns the value unchanged, the value is normalised, and
                    // measure cells then pass through normalizeMeasure, which returns its input.
                    if (value.equals(encodedValue)) {
                        // 再尝试归一化
                        String normalized = options.normalizeValue(value);
                        if (item.getCellType().equals(ItemCellType.Measure)) {
                            encodedValue = normalizeMeasure(normalized,
                                    contentControl);
                        }
                    }
                    value = encodedValue;
                }
            }
            if (item.getControlType().equals(ControlType.CustomCheckbox)
                    || item.getControlType()
                    .equals(ControlType.ConfirmCheckbox)) {
                setControlValue(contentControl, item, value);
            } else if (item.getControlType().equals(ControlType.DatePicker)) {
                Date date = new Date(0);
                boolean parsed = false;
                boolean handled = false;
                SimpleDateFormat fmt = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                try {
                    date = fmt.parse(value);
                    parsed = true;
                } catch (ParseException e) {

                }
                if (parsed) {
                    XdmElement xbrlElement = null;
                    if (xbrlElement != null) {
                        String rawFormat = xbrlElement
                                .getAttributeValue(WordDocument.val);
                        if (!StringUtils.isEmpty(rawFormat)) {
                            try {
                                fmt = new SimpleDateFormat(rawFormat);
                                value = fmt.format(date);
                                if (rawFormat.contains("/")
                                        && !rawFormat.contains("-")) {
                                    value = value.replace('-', '/');
                                }
                                contentControl.setText(value);
                                handled = true;
                            } catch (RuntimeException ex) {
                                logger.error(ex);
                            }
                        }
                    }
                }
                if (handled == false) {
                    contentControl.setValue(value);
                }
            } else {
                boolean processed = false;
                // For a monetary item whose unit mapping yields a unit text, facts whose unit
                // measure differs from that text are listed as code-and-value pairs, with a U_RMB
                // code taken as equal to CNY or 元. Example: two facts in units coded A and B with
                // scaled values 10 and 20 give A 10;B 20.
                if (concept.isMonetaryItem()) {
                    StringBuilder sb = new StringBuilder();
                    {
                        String unitTag = item.getUnitRef();
                        String unitText = "";
                        IMapInfo info = mapping.tryGetMapping(unitTag);
                        if (info != null) {
                            MapItemType unitItem = (MapItemType) (info instanceof MapItemType ? info
                                    : null);
                            if (unitItem != null) {
                                XmtSelect options = activeTemplate.getOptions()
                                        .getSelectById(
                                                unitItem.getSelectOptions());
                                if (options != null) {
                                    if (!StringUtils.isEmpty(unitItem
                                            .getConcept())) {
                                        XbrlConcept unitConcept = resolveConcept(
                                                mapping,
                                                unitItem.getConcept());
                                        if (unitConcept != null) {
                                            HtmlControl unitCtrl = valueDocument
                                                    .getContentControl(
                                                            unitItem.getName(),
                                                            "");
                                            unitCtrl = unitCtrl instanceof HtmlControl ? unitCtrl
                                                    : null;
                                            unitText = options.getValue(this
                                                    .readControlValue(
                                                            unitCtrl,
                                                            unitConcept));
                                        }
                                    }
                                    boolean mulUnits = false;
                                    if (elements.size() > 1) {
                                        for (Fact ele : elements) {
                                            String unitRef = ele.getUnitRef();
                                            QName measure = getUnitMeasure(unitRef);
                                            if (!unitText.equals(unitRef)
                                                    && measure != null
                                                    && !StringUtils
                                                    .isEmpty(unitText)
                                                    && !measure.getLocalPart()
                                                    .equals(unitText)) {
                                                if ("U_RMB".equals(options
                                                        .getText(measure
                                                                .getLocalPart()))
                                                        && ("CNY"
                                                        .equals(unitText) || "元"
                                                        .equals(unitText))) {
                                                    // 避免对CNY与U_RMB进行字符串的比较
                                                    continue;
                                                }
                                                mulUnits = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        Fact ele = elements.get(0);
                                        String unitRef = ele.getUnitRef();
                                        QName measure = getUnitMeasure(unitRef);
                                        if (!unitText.equals(unitRef)
                                                && measure != null
                                                && !StringUtils
                                                .isEmpty(unitText)
                                                && !measure.getLocalPart()
                                                .equals(unitText)) {
                                            String text = options.getText(measure
                                                    .getLocalPart());
                                            if ("U_RMB".equals(text)
                                                    && ("CNY".equals(unitText) || "元"
                                                    .equals(unitText))) {
                                                // 避免对CNY与U_RMB进行字符串的比较
                                            } else {
                                                mulUnits = true;
                                            }
                                        }
                                    }
                                    if (mulUnits) {
                                        for (Fact ele : elements) {
                                            String unitRef = ele.getUnitRef();
                                            QName measure = getUnitMeasure(unitRef);
                                            if (!unitText.equals(unitRef)
                                                    && measure != null
                                                    && !StringUtils
                                                    .isEmpty(unitText)
                                                    && !measure.getLocalPart()
                                                    .equals(unitText)) {
                                                String unitCode = options
                                                        .getText(measure
                                                                .getLocalPart());
                                                processed = true;
                                                String multipleValue = applyScale(
                                                        item,
                                                        mapping,
                                                        ele.getInnerText(), ele);
                                                sb.append(String.format(
                                                        "%1$s %2$s;", unitCode,
                                                        multipleValue));
                                            }
                                        }
                                    }
                                    // The format leaves a trailing semicolon, which is dropped.
                                    if (processed) {
                                        value = sb
                                                .deleteCharAt(sb.length() - 1)
                                                .toString();
                                    }
                                }
                            }
                        }
                    }
                }
                // Simple numeric values are formatted with the item's settings; other values are
                // written as they are.
                if (!processed && value != null) {
                    if (concept.isSimpleNumeric()) {
                        value = ObsavexStringUtils.MapItemFormat(value, item);
                        contentControl.setText(value);
                    } else if (concept.isNonNumeric()) {
                        contentControl.setText(value);
                    } else {
                        contentControl.setText(value);
                    }
                } else {
                    contentControl.setText(value);
                }
            }
            {
                String addr = elements.get(0).getAttributeValue(
                        WordDocument.gbcAddr);
                contentControl.setAddr(addr);
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            logger.error(ex.getMessage());
        }
    }

    /**
     * First numerator measure of the unit, or null for an unknown unit or one without numerator
     * measures.
     */
    private QName getUnitMeasure(String unitRef) {
        Unit unit = _instance.getUnit(unitRef);
        if (unit != null) {
            QName[] names = unit.getNumeratorMeasures();
            if (names != null && names.length > 0) {
                return names[0];
            }
        }
        return null;
    }

    /**
     * Value of the control, or an empty string for a null control or when reading throws, so
     * callers can trim the result without a null check.
     */
    private String readControlValue(HtmlControl ctrl, XbrlConcept unitConcept) {
        try {
            if (ctrl == null) {
                return "";
            }
            if (unitConcept == null) {
                return ctrl.getValue();
            }
            if (unitConcept.isNumeric()) {
                return ctrl.getValue();
            } else {
                return ctrl.getValue();
            }
        } catch (RuntimeException e) {
            logger.error(e.getMessage());
        }
        return "";
    }

    private void setControlValue(HtmlControl contentControl, MapItemType item,
                                 String value) {
        contentControl.setValue(value);
    }

    private String normalizeMeasure(String encodedValue, HtmlControl ctrl) {
        return encodedValue;
    }

    public ProcessContext getProcessContext() {
        if (processContext == null) {
            processContext = new ProcessContext(this.taxonomySet);
        }
        return this.processContext;
    }

    /**
     * Scheme of the active template's contexts, which process overwrote with the report's default
     * scheme.
     */
    public String getDefaultScheme() {
        return this.activeTemplate.getInstance().getContexts().scheme;
    }

    public String getDefaultIdentifier() {
        return htmlReport.getReportSetting().getDefaultIdentifier();
    }

    public String getPeriodEndDate() {
        return htmlReport.getReportSetting().getReportEndDate();
    }

    /**
     * Reports the scenario as the default context element to the context builder.
     */
    public ContextElementType getDefaultContextElement() {
        return ContextElementType.Scenario;
    }

    public String getPeriodStartDate() {
        return htmlReport.getReportSetting().getReportStartDate();
    }

    @Override
    public String getCurrentPeriodDurationContextId() {
        return durationContextId;
    }

    @Override
    public String getCurrentPeriodInstantContextId() {
        return instantContextId;
    }

    /**
     * The sheet argument is not used; the lookup goes to the current page document.
     */
    public IContentControl getRange(IWordDocument sheet, String name) {
        HtmlControl contentControl = null;
        try {
            HtmlControl tempCtrl = this.valueDocument.getContentControl(
                    name, "");
            contentControl = tempCtrl instanceof HtmlControl ? tempCtrl : null;
        } catch (RuntimeException ex) {
            logger.error(ex);
        }
        return contentControl;
    }

    @Override
    public XbrlInstance getXbrlInstance() {
        return _instance;
    }

    private XbrlStorage storage;

    /**
     * Created on first request with the same zip.local base used when loading.
     */
    public XbrlStorage getStorage() {
        if (storage == null) {
            storage = XbrlStorage.createStorage(0, "http://zip.local/");
        }
        return storage;
    }

    public XmtTemplate getActiveTemplate() {
        return this.activeTemplate;
    }

    public DocumentMapping getMapping() {
        return this.mapping;
    }

    /**
     * Returns the first Chinese label whose role is empty or the standard label role, falling back
     * to the prefixed name, or an empty string for a null concept. A null taxonomy set means the
     * instance's own.
     */
    public String getLabel(TaxonomySet dts, XbrlConcept concept) {
        if (dts == null) {
            dts = this._instance.getOwnerDTS();
        }
        if (concept != null && dts != null) {
            for (Label label : concept.getLabels(dts)) {
                String lang = label.getLang();
                if (StringUtils.isEmpty(lang) == false && lang.startsWith("zh")) {
                    String role = label.getRole();
                    if (StringUtils.isEmpty(role) == false
                            && "http://www.xbrl.org/2003/role/label".equals(role) == false) {
                        continue;
                    }
                    return label.getInnerText();
                }
            }
        }
        return concept != null ? concept.getPrefixedName() : "";
    }

    public Set<Fact> getInapplicableFacts() {
        return null;
    }

    public TaxonomySet getTaxonomySet() {
        return _instance != null ? this._instance.getOwnerDTS() : null;
    }

    /**
     * Parsed tuple keys, cached per tuple mapping.
     */
    private Map<ITuple, TupleKey> tupleKeys = new HashMap<>();
    /**
     * Buckets keyed by themselves, so an equal bucket built for a sibling tuple finds the stored
     * one.
     */
    private Map<TupleBucket, TupleBucket> tupleBuckets = new HashMap<>();

    /**
     * 按 tuple concept、主键元素、外层元素及上级映射分组缓存 tuple 事实
     */
    private TupleBucket getTupleBucket(ITuple tuple, XbrlConcept concept, XdmElement outerElement) {
        // Tuples without a primary concept get no bucket. The first tuple to reach a bucket seeds
        // it with all facts of the tuple concept and with its own key; later tuples are only added
        // to the tuple list, so matchesPrimary always uses the first tuple's key.
        if (StringUtils.isEmpty(tuple.getPrimaryConcept())) {
            return null;
        }
        TupleKey key = tupleKeys.get(tuple);
        if (key == null) {
            key = TupleKey.parse(tuple, null);
            tupleKeys.put(tuple, key);
        }
        // Equality covers concept, primary concept, outer element and parent mapping, so siblings
        // under one parent over the same facts share a bucket.
        TupleBucket bucket = new TupleBucket(tuple.getConcept(), tuple.getPrimaryConcept(), outerElement, tuple.getParent());
        TupleBucket existing = tupleBuckets.get(bucket);
        if (existing == null) {
            tupleBuckets.put(bucket, bucket);
            bucket.keys.add(key);
            bucket.tuples.add(tuple);
            List<Fact> items = null;
            if (outerElement == null || (outerElement instanceof XbrlInstance)) {
                items = factsByName.get(concept.getQName());
            } else if (outerElement instanceof Fact) {
                items = ((Fact) outerElement).getFacts(concept.getQName());
            }
            if (items != null) {
                bucket.facts.addAll(items);
            }
            existing = bucket;
        } else if (!existing.tuples.contains(tuple)) {
            existing.tuples.add(tuple);
        }
        return existing;
    }

    /**
     * 按子Tuple的列填充数据
     */
    private boolean fillChildTupleRows(MapItemType mapItem, Fact fact, List<HtmlControl> childCtrls,
                                       HtmlControl contentControl) {
        // Places each child tuple of the fact in a column: the child's caption value is looked up
        // among the texts of the caption controls, the matching control's id becomes the colRef,
        // and the child control with that colRef is filled or created. Example: a child whose
        // caption reads Q1 matches the caption control with id 7 and fills the control with colRef
        // 7.
        String childTupleConcept = mapItem
                .getKeyCode(KeyActionType.ChildTupleCol);
        XbrlConcept childTupleCol = resolveConcept(mapping, childTupleConcept);
        List<XdmElement> childTuples = XdmHelper.getElementsByTagName(fact, childTupleCol.getQName());
        String captionItemRef = mapItem.getKeyCode(KeyActionType.CaptionItemRef);

        List<HtmlControl> captionControls = valueDocument
                .getContentControlsFromName(captionItemRef);
        String captionConcept = mapping.getInfo(captionItemRef).getConcept();
        XbrlConcept captionItemCol = resolveConcept(mapping, captionConcept);

        for (XdmElement child : childTuples) {
            XdmElement element = XdmHelper.element(child, captionItemCol.getQName());
            String value = element != null ? element.getInnerText() : "";
            String colRef = null;
            // A caption with no matching control leaves colRef null, which then matches a control
            // without a colRef.
            for (HtmlControl ctrl : captionControls) {
                if (StringUtils.equals(value, ctrl.getInnerText())) {
                    colRef = ctrl.getId();
                    break;
                }
            }
            boolean local = false;
            for (HtmlControl ctrl : childCtrls) {
                if (StringUtils.equals(ctrl.getColRef(), colRef)) {
                    this.fillItemFromElement(ctrl, mapItem, mapping, child);
                    local = true;
                    break;
                }
            }
            if (!local) {
                HtmlControl ctrl = new HtmlControl();
                ctrl.setTag(mapItem.getName());
                idCounter.increment();
                ctrl.setId(Integer.toString(idCounter.intValue()));
                ctrl.setColRef(colRef);
                childCtrls.add(ctrl);
                contentControl.appendChild(ctrl);
                cacheControl(ctrl);
                fillItemFromElement(ctrl, mapItem, mapping, child);
            }
        }
        return true;
    }

    /**
     * Registers a new control with the page so that later name lookups find it.
     */
    private void cacheControl(HtmlControl ctrl) {
        valueDocument.cache(ctrl, true, false);
    }

    /**
     * Fills one repeated control per tuple fact: facts come from the outer element or the whole
     * instance, controls named after the tuple are reused in order, and more are cloned from the
     * last one as needed. Controls left over are removed by the override rules at the end. The
     * result is the number of candidate facts, not the number of filled controls.
     */
    private int buildTupleControls(HtmlControl parentControl, MapTuple tuple,
                                   DocumentMapping mapping, XdmElement outerElement, BuildState state) throws DataModelException {
        if (tuple == null || mapping == null) {
            logger.debug(new StringBuilder("tuple映射为空：").append(tuple).toString());
            return 0;// abort and keep content control
        }
        // Without a parent control only item-type tuples are handed on, to buildTupleItem, which
        // returns 0.
        if (parentControl == null) {
            if (tuple.getXtype().equals("item")) {
                return buildTupleItem(tuple, mapping, outerElement);
            }
            return 0;
        }
        if (!StringUtils.isEmpty(tuple.getRowGroupKey())) {
            //行组合清单
            return buildRowGroupTuple(parentControl, tuple, mapping, outerElement);
        } else {
            // 通常的情况
            if (tuple.getConcept() == null) {
                logger.debug(new StringBuilder("tuple Concept为空：").append(tuple).toString());
                return 0;// abort and keep content control
            }
            XbrlConcept tupleConcept = resolveConcept(mapping, tuple.getConcept());
            if (tupleConcept == null || tupleConcept.isTuple() == false) {
                return 0;//abort and keep content control
            }
            QName tupleConceptName = tupleConcept.getQName();
            List<Fact> elements = null;
            if (outerElement == null || (outerElement instanceof XbrlInstance)) {
                elements = factsByName.get(tupleConceptName);
            } else if (outerElement instanceof Fact) {
                elements = ((Fact) outerElement).getFacts(tupleConceptName);
            }
            if ((elements == null || elements.isEmpty())) {
                return 0;// abort
            }
            boolean regularTemplate = tuple.isRegularTemplate(true);
            int addedIndex = -1;
            HtmlControl lastChild = null; // for sibling reference if need clone

            // With a bucket the tuple works on a copy of the shared fact list, and each fact it
            // places is removed from the bucket so that the following sibling tuples skip it.
            TupleBucket bucket = getTupleBucket(tuple, tupleConcept, outerElement);
            if (bucket != null) {
                elements = new ArrayList<>(bucket.facts);
                // 同时登记紧随其后的兄弟 tuple
                for (IMapInfo info = tuple.getNextSibling(); info != null
                        && info instanceof ITuple; info = info.getNextSibling()) {
                    // Registering the siblings now lets isLastTuple tell which tuple comes last in
                    // the bucket.
                    ITuple nextTuple = (ITuple) info;
                    getTupleBucket(nextTuple, resolveConcept(mapping, nextTuple.getConcept()), outerElement);
                }
            }
            HtmlControl parentControl1 = parentControl.getParent();
            // Candidates are searched under the grandparent, or the whole document at the root, so
            // repeats that sit beside the parent are found.
            List<HtmlControl> controls = findControlsByName(parentControl1 != null ? parentControl1 : parentControl.getOwnerDocument(), tuple.getName());
            List<HtmlControl> candidateControls = controls;

            // When none are found the parent itself is the single candidate if it carries the
            // tuple's name; otherwise the tuple is skipped with an error.
            if (controls == null || controls.isEmpty()) {
                if (StringUtils.equals(parentControl.getTag(), tuple.getName())) {
                    controls = new ArrayList<HtmlControl>();
                    controls.add(parentControl);
                } else {
                    logger.error(String
                            .format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素",
                                    tuple.getName()));
                    return 0;
                }
            } else {
                // For primary-key tuples the list is reordered to follow the facts, with null
                // entries for facts that have no saved control.
                controls = matchPkControls(controls, elements, tuple);
            }
            // 已有的Candidate
            int pattern_count = controls.size();
            HtmlControl lastTupleClone = null;
            for (int itemIndex = 0; itemIndex < elements.size(); itemIndex++) {
                Fact tupleElement = elements.get(itemIndex);
                // A regular template takes every fact; otherwise the fact must pass
                // matchesTupleFilter.
                if (regularTemplate || matchesTupleFilter(tupleElement, tuple, mapping)) {
                    if (bucket != null) {
                        // A fact that fails the primary-key match is still placed here when its
                        // obsavex tag names this tuple, or when this is the last tuple in the
                        // bucket; otherwise it is left for a sibling.
                        if (!bucket.matchesPrimary(tupleElement, mapping)) {
                            if (StringUtils.equals(tupleElement.getAttributeValue(WordDocument.obsavexTag),
                                    tuple.getName())) {
                                bucket.facts.remove(tupleElement);
                            } else if (!bucket.isLastTuple(tuple)) {
                                continue;
                            }
                        } else {
                            bucket.facts.remove(tupleElement);
                        }
                    }
                    ++addedIndex;
                    //若不存在需要的repeating section则添加。
                    HtmlControl tupleControl = controls.size() > addedIndex ? controls
                            .get(addedIndex) : null;
                    // An empty slot, from a missing control or a primary-key gap, gets a clone of
                    // the last non-null control, else of the last original candidate. Each clone
                    // is inserted after the control it was cloned from, which is the previous
                    // clone, so repeats stay in fact order.
                    if (tupleControl == null) {
                        if (lastTupleClone == null) {
                            // 用最后一个Tuple创建
                            for (int i = controls.size() - 1; i >= 0 && lastTupleClone == null; i--) {
                                lastTupleClone = controls.get(i);
                            }
                            if (lastTupleClone == null) {
                                lastTupleClone = candidateControls.get(candidateControls.size() - 1);
                            }
                        }
                        HtmlControl cloned = lastTupleClone.cloneNew();
                        tupleControl = cloned instanceof HtmlControl ? cloned
                                : null;
                        idCounter.increment();
                        tupleControl.setId(Integer.toString(idCounter.intValue()));
                        if (lastTupleClone.getParent() != null) {
                            lastTupleClone.getParent().insertAfter(tupleControl,
                                    lastChild != null ? lastChild : lastTupleClone);
                        } else {
                            // 无上级控件时加入根控件列表
                            rootControls.add(tupleControl);
                        }
                        lastTupleClone = tupleControl;
                    } else {
                        // A reused control without a parent is added to the root list so that it
                        // is kept when the page is flattened.
                        if (tupleControl.getParent() == null
                                && rootControls.indexOf(tupleControl) < 0) {
                            rootControls.add(tupleControl);
                        }
                    }
                    lastChild = buildTupleChildControl(tuple, tupleElement,
                            tupleControl);
                    if (tupleControl == null) {
                        logger.error(String.format("Tuple XdmElement is null, id:%1$s tag:%2$s",
                                tupleElement.getId(),
                                tupleElement.getAttribute(XbrlBuilderBase.obsavexTag)));
                        return 0;
                    }
                    for (IMapInfo info : tuple.getChildren()) {
                        switch (info.getMapType()) {
                            case Item:
                            case Multiple:
                            case Measure:
                                MapItemType mapItem = (MapItemType) (info instanceof MapItemType ? info
                                        : null);
                                if (mapItem == null) {
                                    throw new NullArgumentException("mapItem");
                                }
                                List<HtmlControl> childControls = tupleControl
                                        .getContentControlsFromName(mapItem.getName());
                                // An item whose parent concept is the tuple itself is treated as a
                                // direct child.
                                String parentConcept = mapItem.getParentConcept();
                                if (parentConcept != null
                                        && parentConcept.equals(tuple.getConcept())) {
                                    parentConcept = null;
                                }
                                if (StringUtils.isEmpty(parentConcept)) {
                                    // Items carrying CaptionItemRef, ChildTupleCol and the RowItem
                                    // dummy code fill column cells from child tuples instead of a
                                    // single control.
                                    if (mapItem
                                            .hasKeyAction(KeyActionType.CaptionItemRef)
                                            && mapItem
                                            .hasKeyAction(KeyActionType.ChildTupleCol)
                                            && mapItem.hasKeyCode(KeyActionType.Dummy,
                                            "RowItem")) {
                                        // 子Tuple按列填充
                                        fillChildTupleRows(mapItem, tupleElement,
                                                childControls, tupleControl);
                                        break;
                                    }
                                    if (childControls.size() == 0) {
                                        {
                                            HtmlControl child = new HtmlControl();
                                            child.setTag(mapItem.getName());
                                            idCounter.increment();
                                            child.setId(Integer.toString(idCounter.intValue()));
                                            childControls.add(child);
                                            tupleControl.appendChild(child);
                                            cacheControl(child);
                                        }
                                        fillItemFromElement(childControls.get(0),
                                                mapItem, mapping, tupleElement);
                                    } else if (childControls.size() > 1) {
                                        // Several controls with the item's name inside one repeat
                                        // are ambiguous, so the item is skipped.
                                        logger.error(new StringBuilder("Tuple.Item Control count > 1:")
                                                .append(tuple.getName()).append(".")
                                                .append(info.getName()).append(" ")
                                                .append(tuple.getConcept()).append("/")
                                                .append(mapItem.getConcept()).toString());
                                        break;
                                    } else {
                                        if (childControls.size() == 1) {
                                            if (StringUtils.isEmpty(mapItem
                                                    .getParentConcept())) {
                                                fillItemFromElement(
                                                        childControls.get(0), mapItem,
                                                        mapping, tupleElement);
                                            } else {
                                                buildChildTupleItem(mapItem,
                                                        tupleElement, childControls.get(0),
                                                        mapping, 0);
                                            }
                                        }
                                    }
                                } else {
                                    // Items under a nested parent concept get a container control
                                    // tagged with that concept, and the first occurrence of the
                                    // parent is filled.
                                    childControls = tupleControl
                                            .getContentControlsFromName(parentConcept);
                                    if (childControls.isEmpty()) {
                                        {
                                            HtmlControl child = new HtmlControl();
                                            child.setTag(parentConcept);
                                            idCounter.increment();
                                            child.setId(Integer.toString(idCounter.intValue()));
                                            childControls.add(child);
                                            tupleControl.appendChild(child);
                                            cacheControl(child);
                                        }
                                    }

                                    XbrlConcept parentTupleConcept = resolveConcept(
                                            mapping, parentConcept);
                                    if (parentTupleConcept != null) {
                                        buildChildTupleItem(mapItem, tupleElement,
                                                childControls.get(0), mapping, 0);
                                    }
                                }
                                break;
                            case Tuple:
                                MapTuple childTuple = (MapTuple) (info instanceof MapTuple ? info
                                        : null);
                                if (childTuple != null) {
                                    buildTupleControl(tuple, tupleControl,
                                            tupleElement, childTuple, state);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Later occurrences of nested parents are added after the direct children are
                    // filled.
                    buildTupleChildren(tuple, tupleControl, tupleElement, mapping);
                }
            }
            // Example: three candidate controls and one placed fact leave addedIndex at 0, so
            // controls 2 and 1 are removed. With overrideExisting on and no fact placed, all three
            // are removed; with it off and none placed, all three stay.
            if (parentControl1 != null) {
                //未完全填充时再删除
                if ((addedIndex + 1) < pattern_count && this.overrideExisting) {
                    for (int i = pattern_count - 1; i > addedIndex; i--) {
                        parentControl1.removeChild(controls.get(i));
                    }
                } else if (!this.overrideExisting && addedIndex > -1) {
                    //按格式加载后有空Tuple需要删除
                    for (int i = pattern_count - 1; i > addedIndex; i--) {
                        parentControl1.removeChild(controls.get(i));
                    }
                }
            }
            return elements.size();
        }
    }

    /**
     * For tuples whose primary key includes a read-only item, returns one entry per fact: the
     * saved control whose key equals the fact's key values, or null when there is none. Any other
     * tuple gets its candidates back unchanged.
     */
    private List<HtmlControl> matchPkControls(List<HtmlControl> candidats,
                                              List<Fact> elements, MapTuple tuple) {
        if (!PkMapInfoUtil.isPK(tuple)) {
            return candidats;
        }
        if (!PkMapInfoUtil.hasReadOnlyPKItem(tuple)) {
            return candidats;
        }
        List<MapItemType> pkItems = PkMapInfoUtil.getPKItems(tuple);
        if (pkItems == null || pkItems.size() == 0) {
            return candidats;
        }
        List<XbrlConcept> pkConcepts = new ArrayList<XbrlConcept>();
        for (int i = 0; i < pkItems.size(); i++) {
            XbrlConcept concept = taxonomySet.getConcept(
                    pkItems.get(i).getConcept());
            if (concept == null) {
                logger.error(new StringBuilder("未找到元素定义：")
                        .append(pkItems.get(i).getConcept())
                        .toString());
                return candidats;
            }
            pkConcepts.add(concept);
        }

        Map<String, HtmlControl> controlsByKey = PkMapInfoUtil.getPk2ControlMap(candidats, pkItems);
        List<HtmlControl> controls = new ArrayList<HtmlControl>();

        for (Fact element : elements) {
            // Non-empty key values are joined with an underscore in key order. Example: values A
            // and B give A_B, and an empty first value gives just B.
            String key = "";
            for (XbrlConcept concept : pkConcepts) {
                List<Fact> es = element.getFacts(concept.getQName());
                if (es != null && es.size() > 0) {
                    String kVal = es.get(0).getInnerText();
                    if (!StringUtils.isEmpty(kVal)) {
                        key = (StringUtils.isEmpty(key) ? "" : key + "_") + kVal;
                    }
                }
            }
            HtmlControl c = null;
            if (!StringUtils.isEmpty(key)) {
                c = controlsByKey.get(key);
            }
            controls.add(c);
        }

        List<String> readonlyTags = PkMapInfoUtil.getReadOnlyItems(tuple);
        for (HtmlControl c : candidats) {
            if (c != null) {
                // Parentless candidates are added to the root list so they survive flattening.
                if (c.getParent() == null && rootControls.indexOf(c) < 0) {
                    rootControls.add(c);
                }
                if (controls.indexOf(c) < 0) {
                    // 未匹配到主键的控件清空非只读项的值
                    List<HtmlControl> cs = c.getChildren();
                    for (HtmlControl cc : cs) {
                        if (!StringUtils.isEmpty(cc.getValue())
                                && !readonlyTags.contains(cc.getTag())) {
                            cc.setValue(null);
                        }
                    }
                }
            }
        }
        return controls;
    }

    private Map<String, Object> parameters;

    /**
     * @param paramName
     * @param value
     */
    void putParameter(String paramName, Object value) {
        // A null value removes the parameter, so getParameter falls back to the template's period
        // dates.
        if (parameters == null) {
            parameters = new HashMap<String, Object>();
        }
        if (value != null) {
            parameters.put(paramName, value);
        } else {
            parameters.remove(paramName);
        }
    }

    /**
     * Builds one repeat per distinct value of the tuple's dimension found in the instance, in
     * first-seen order, or sorted by the tuple for a typed dimension. For each value the dimension
     * is set as a parameter and as the member on the context builder, so the children's contexts
     * point at that member. Returns the number of distinct values.
     */
    private int buildAxisTupleControls(HtmlControl parentControl, MapAxisTuple tuple,
                                       DocumentMapping mapping, XdmElement outerElement, BuildState state) throws DataModelException {
        if (tuple == null || mapping == null) {
            logger.debug(new StringBuilder("tuple映射为空：").append(tuple).toString());
            return 0;// abort and keep content control
        }
        if (parentControl == null) {
            if (tuple.getXtype().equals("item")) {
                return buildAxisTupleItem(tuple, mapping, outerElement);
            }
            return 0;
        }

        if (!StringUtils.isEmpty(tuple.getRowGroupKey())) {
            //行组合清单
            return buildRowGroupAxisTuple(parentControl, tuple, mapping, outerElement);
        } else {
            // 通常的情况
            if (tuple.getConcept() == null) {
                logger.debug(new StringBuilder("tuple Concept为空：").append(tuple).toString());
                return 0;// abort and keep content control
            }
            XbrlConcept tupleConcept = resolveConcept(mapping, tuple.getConcept());
            // An ifrs: concept that is not found is tried again with the ifrs-full: prefix.
            if (tupleConcept == null) {
                if (tuple.getConcept() != null) {
                    if (tuple.getConcept().startsWith("ifrs:")) {
                        tupleConcept = taxonomySet.getConcept(StringUtils
                                .replaceOnce(tuple.getConcept(), "ifrs:",
                                        "ifrs-full:"));
                    }
                }
            }
            if (tupleConcept == null || tupleConcept.isDimension() == false) {
                return 0;//abort and keep content control
            }

            MapDimension dimension = tuple.getDimension(tuple.getConcept());
            if (dimension == null) {
                return 0;
            }
            ContextBuilder ctx = getContextBuilder(mapping);

            // Keys are the dimension values isDynamicMatch returns for each fact of each child
            // item; the linked map keeps them unique and in insertion order.
            LinkedHashMap<Object, Object> potataByConcept = new LinkedHashMap<Object, Object>();
            for (IMapInfo info : tuple.getChildren()) {
                if (!(info instanceof MapItemType)) {
                    continue;
                }
                MapItemType mapItem = (MapItemType) info;
                XbrlConcept concept = taxonomySet.getConcept(mapItem.getConcept());
                if (concept == null) {
                    continue;
                }
                List<Fact> list = factsByName.get(concept.getQName());
                if (list == null || list.size() <= 0)
                    continue;
                for (Fact fact : list) {
                    Object value = ctx.isDynamicMatch(mapItem, fact, tupleConcept);
                    if (value != null) {
                        potataByConcept.put(value, value);
                    }
                }
            }
            Collection<Object> elements = potataByConcept.keySet();
            // Typed values are sorted by the tuple; explicit members keep the order of the facts.
            if (tupleConcept.isTypedDimension() && elements.size() > 0) {
                elements = tuple.sortTypedAxisValue(elements);
            }

            List<HtmlControl> controls = null;
            HtmlControl parentControl1 = parentControl.getParent();
            // Candidates are first looked for inside the parent; when the parent is itself the
            // tuple's control, its siblings under the grandparent are used instead.
            controls = parentControl
                    .getContentControlsFromName(tuple.getName());
            if (StringUtils.equals(parentControl.getTag(), tuple.getName())) {
                controls = findControlsByName(parentControl1 != null ? parentControl1 : parentControl.getOwnerDocument(), tuple.getName());
            }

            if (controls == null || controls.isEmpty()) {
                if (StringUtils.equals(parentControl.getTag(), tuple.getName())) {
                    controls = new ArrayList<HtmlControl>();
                    controls.add(parentControl);
                } else {
                    logger.error(String
                            .format("WordBuilder.BuildTuple：未能找到名称为：%1$s的元素",
                                    tuple.getName()));
                    return 0;
                }
            }
            // 已有的Candidate
            int pattern_count = controls.size();
            int addedIndex = -1;
            int regionIndex = -1;
            HtmlControl lastChild = null; // for sibling reference if need clone
            HtmlControl lastTupleClone = null;

            // The parameter and member stay set after the loop, so the last value remains visible
            // to later lookups.
            for (Object value : elements) {
                putParameter(dimension.getName(), value);
                ctx.setMemberConcept(dimension, value.toString());
                ++regionIndex;
                ++addedIndex;
                {
                    HtmlControl tupleControl = controls.size() > addedIndex ? controls
                            .get(addedIndex) : null;
                    if (tupleControl == null) {
                        if (lastTupleClone == null) {
                            // 用最后一个Tuple创建
                            lastTupleClone = controls.get(controls.size() - 1);
                        }
                        HtmlControl cloned = lastTupleClone.cloneNew();
                        tupleControl = cloned instanceof HtmlControl ? cloned
                                : null;
                        if (tupleControl == null) {
                            continue;
                        }
                        idCounter.increment();
                        tupleControl.setId(Integer.toString(idCounter.intValue()));
                        if (lastTupleClone.getParent() != null) {
                            lastTupleClone.getParent().insertAfter(tupleControl,
                                    lastChild != null ? lastChild : lastTupleClone);
                        } else {
                            // 无上级控件时加入根控件列表
                            rootControls.add(tupleControl);
                        }
                        lastTupleClone = tupleControl;
                    } else {
                        if (tupleControl.getParent() == null
                                && rootControls.indexOf(tupleControl) < 0) {
                            rootControls.add(tupleControl);
                        }
                    }
                    for (IMapInfo info : tuple.getChildren()) {
                        switch (info.getMapType()) {
                            case Item:
                            case Multiple:
                            case Measure:
                                MapItemType mapItem = (MapItemType) (info instanceof MapItemType ? info
                                        : null);
                                if (mapItem == null) {
                                    throw new NullArgumentException("mapItem");
                                }
                                List<HtmlControl> childControls = tupleControl
                                        .getContentControlsFromName(mapItem
                                                .getName());
                                if (StringUtils.isEmpty(mapItem.getParentConcept())) {
                                    if (childControls.size() == 0) {
                                        {
                                            HtmlControl child = new HtmlControl();
                                            child.setTag(mapItem.getName());
                                            idCounter.increment();
                                            child.setId(Integer.toString(idCounter.intValue()));
                                            childControls.add(child);
                                            tupleControl.appendChild(child);
                                        }
                                        // Children are filled from all facts of their concept,
                                        // filtered by the context built for the current member.
                                        fillItemFromFacts(childControls.get(0), mapItem,
                                                mapping);
                                    } else if (childControls.size() > 1) {
                                        logger.error(new StringBuilder("Tuple.Item Control count > 1:")
                                                .append(tuple.getName()).append(".")
                                                .append(info.getName()).append(" ")
                                                .append(tuple.getConcept()).append("/")
                                                .append(mapItem.getConcept()).toString());
                                        break;
                                    } else {
                                        if (childControls.size() == 1
                                                && StringUtils.isEmpty(mapItem
                                                .getParentConcept())) {
                                            fillItemFromFacts(childControls.get(0), mapItem,
                                                    mapping);
                                        }
                                    }
                                } else {
                                    childControls.size();
                                }
                                break;
                            // A dimension child shows the current member value.
                            case Dimension:
                                childControls = tupleControl
                                        .getContentControlsFromName(info.getName());
                                if (childControls.size() == 0) {
                                    HtmlControl child = new HtmlControl();
                                    child.setTag(info.getName());
                                    idCounter.increment();
                                    child.setId(Integer.toString(idCounter.intValue()));
                                    childControls.add(child);
                                    tupleControl.appendChild(child);
                                    child.setValue(value.toString());
                                } else if (childControls.size() > 1) {
                                    logger.error(new StringBuilder("Tuple.Item Control count > 1:")
                                            .append(tuple.getName()).append(".")
                                            .append(info.getName()).append(" ")
                                            .append(tuple.getConcept()).toString());
                                    break;
                                } else {
                                    if (childControls.size() == 1) {
                                        childControls.get(0).setValue(value.toString());
                                    }
                                }
                                break;
                            case AxisTuple:
                                MapAxisTuple childTuple = (MapAxisTuple) (info instanceof MapAxisTuple ? info
                                        : null);
                                if (childTuple != null) {
                                    // Nested axis tuples are built under the current repeat while
                                    // the current member is still set.
                                    buildAxisTupleControls(tupleControl, childTuple,
                                            this.mapping, null, state);
                                }
                                break;
                            default:
                                break;
                        }

                    }

                }
            }
            // Leftover controls are removed by the same rules as in buildTupleControls.
            if (parentControl1 != null) {
                //未完全填充时再删除
                if ((addedIndex + 1) < pattern_count && this.overrideExisting) {
                    for (int i = pattern_count - 1; i > addedIndex; i--) {
                        parentControl1.removeChild(controls.get(i));
                    }
                } else if (!this.overrideExisting && addedIndex > -1) {
                    //按格式加载后有空Tuple需要删除
                    for (int i = pattern_count - 1; i > addedIndex; i--) {
                        parentControl1.removeChild(controls.get(i));
                    }
                }
            }
            return potataByConcept.size();
        }
    }

    /**
     * Tuple builder for special sections. It places the facts fillTupleFacts assigned to the tuple
     * without further checks; when none were assigned, it takes all facts of the tuple concept and
     * keeps those that pass the filter and are either tagged with this tuple or contain the first
     * captured value. Existing controls are reused and more are cloned, and none are removed.
     * Returns the size of the fact list, from which facts placed in the filtered case have been
     * removed.
     */
    private int buildExistingTupleControls(HtmlControl parentControl, MapTuple tuple,
                                           DocumentMapping mapping, XdmElement outerElement, BuildState state) throws DataModelException {
        if (tuple == null || mapping == null) {
            logger.debug(new StringBuilder("tuple映射为空：").append(tuple).toString());
            return 0;// abort and keep content control
        }
        if (parentControl == null) {
            if (tuple.getXtype().equals("item")) {
                return buildTupleItem(tuple, mapping, outerElement);
            }
            return 0;
        }
        if (!StringUtils.isEmpty(tuple.getRowGroupKey())) {
            //行组合清单
            return buildRowGroupTuple(parentControl, tuple, mapping, outerElement);
        } else {
            // 通常的情况
            if (tuple.getConcept() == null) {
                logger.debug(new StringBuilder("tuple Concept为空：").append(tuple).toString());
                return 0;// abort and keep content control
            }
            XbrlConcept tupleConcept = resolveConcept(mapping, tuple.getConcept());
            if (tupleConcept == null || tupleConcept.isTuple() == false) {
                return 0;//abort and keep content control
            }
            QName tupleConceptName = tupleConcept.getQName();
            List<Fact> elements = state.getTupleFacts(tuple);
            // Context checks run only when nothing was assigned in advance.
            boolean useContextCheck = elements == null || elements.size() == 0;
            if (elements == null) {
                if (outerElement == null || (outerElement instanceof XbrlInstance)) {
                    // A copy, so the facts claimed below stay in factsByName for later items and
                    // pages.
                    elements = factsByName.get(tupleConceptName);
                    if (elements != null) {
                        elements = new ArrayList<>(elements);
                    }
                } else if (outerElement instanceof Fact) {
                    elements = ((Fact) outerElement).getFacts(tupleConceptName);
                }
            }
            if ((elements == null || elements.isEmpty())) {
                return 0;// abort
            }

            int addedIndex = -1;
            HtmlControl lastChild = null; // for sibling reference if need clone

            // Candidates are searched only under the parent's parent; when none are found nothing
            // is built.
            List<HtmlControl> controls = findControlsByName(parentControl.getParent(), tuple.getName());
            if (controls == null || controls.isEmpty()) {
                return 0;
            }

            HtmlControl lastTupleClone = null;
            //复制一份用于遍历，匹配到的事实从原列表中移除
            List<Fact> itemSet = new ArrayList<>(elements);

            for (int itemIndex = 0; itemIndex < itemSet.size(); itemIndex++) {
                Fact element = itemSet.get(itemIndex);
                if (useContextCheck) {
                    if (matchesTupleFilter(element, tuple, mapping) == false) {
                        continue;
                    }
                    //防止出现兄弟tuple的字段
                    String tag = element.getAttributeValue(WordDocument.obsavexTag);
                    if (!StringUtils.isEmpty(tag) && StringUtils.equals(tag, tuple.getName())) {
                        elements.remove(element);
                    } else {
                        if (tuple.getChildren().size() <= 0) {
                            continue;
                        }

                        String firstValue = null;
                        //取map的第一个值，有些tuple全是可空字段，如果全为空可能匹配不准确。
                        for (IMapInfo child : tuple.getChildren()) {
                            String v1 = state.valuesByName.get(child.getName());
                            if (!StringUtils.isEmpty(v1)) {
                                firstValue = v1;
                                break;
                            }
                        }
                        // A fact counts only if some child element's text equals the first
                        // captured value; with no captured value every filtered fact counts.
                        // Example: captured values empty, X and Y give the first value X, and a
                        // fact with a child reading X is placed.
                        boolean empty = true;
                        if (!StringUtils.isEmpty(firstValue)) {
                            for (XdmNode ele = element.getFirstChild(); ele != null; ele = ele.getNextSibling()) {
                                if (ele.isElement() == true) {
                                    if (StringUtils.equals(firstValue, ele.getInnerText())) {
                                        empty = false;
                                    }
                                }
                            }
                        } else {
                            empty = false;
                        }

                        if (!empty) {
                            elements.remove(element);
                        } else {
                            if (empty == false && !StringUtils.isEmpty(firstValue)) {

                            }
                            continue;
                        }
                    }
                }

                ++addedIndex;
                {
                    HtmlControl tupleControl = controls.size() > addedIndex ? controls
                            .get(addedIndex) : null;
                    if (tupleControl == null) {
                        if (lastTupleClone == null) {
                            // 用最后一个Tuple创建
                            lastTupleClone = controls.get(controls
                                    .size() - 1);
                        }
                        HtmlControl cloned = lastTupleClone.cloneNew();
                        tupleControl = cloned instanceof HtmlControl ? cloned
                                : null;

                        idCounter.increment();
                        tupleControl.setId(Integer.toString(idCounter.intValue()));
                        lastTupleClone.getParent().insertAfter(tupleControl,
                                lastChild != null ? lastChild : lastTupleClone);
                        lastTupleClone = tupleControl;
                    }
                    lastChild = buildTupleChildControl(tuple, element,
                            tupleControl);
                    for (IMapInfo info : tuple.getChildren()) {
                        switch (info.getMapType()) {
                            case Item:
                            case Multiple:
                            case Measure:
                                MapItemType mapItem = (MapItemType) (info instanceof MapItemType ? info
                                        : null);
                                if (mapItem == null) {
                                    throw new NullArgumentException("mapItem");
                                }
                                List<HtmlControl> childControls = tupleControl
                                        .getContentControlsFromName(mapItem
                                                .getName());
                                if (StringUtils.isEmpty(mapItem.getParentConcept())) {
                                    if (childControls.size() == 0) {
                                        {
                                            HtmlControl child = new HtmlControl();
                                            child.setTag(mapItem.getName());
                                            idCounter.increment();
                                            child.setId(Integer.toString(idCounter.intValue()));
                                            childControls.add(child);
                                            tupleControl.appendChild(child);
                                        }
                                        fillItemFromElement(childControls.get(0),
                                                mapItem, mapping, element);
                                    } else if (childControls.size() > 1) {
                                        logger.error(new StringBuilder("Tuple.Item Control count > 1:")
                                                .append(tuple.getName()).append(".")
                                                .append(info.getName()).append(" ")
                                                .append(tuple.getConcept()).append("/")
                                                .append(mapItem.getConcept()).toString());
                                        break;
                                    } else {
                                        if (childControls.size() == 1) {
                                            if (StringUtils.isEmpty(mapItem
                                                    .getParentConcept())) {
                                                fillItemFromElement(
                                                        childControls.get(0), mapItem,
                                                        mapping, element);
                                            } else {
                                                buildChildTupleItem(mapItem, element,
                                                        childControls.get(0), mapping, 0);
                                            }
                                        }
                                    }
                                } else {
                                    if (childControls.size() > 0) {
                                        buildChildTupleItem(mapItem, element,
                                                childControls.get(0), mapping, 0);
                                    }
                                }
                                break;
                            case Tuple:
                                MapTuple childTuple = (MapTuple) (info instanceof MapTuple ? info
                                        : null);
                                if (childTuple != null) {
                                    buildTupleControl(tuple, tupleControl, element,
                                            childTuple, state);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    buildTupleChildren(tuple, tupleControl, element, mapping);
                }
            }
            return elements.size();
        }
    }

    private int buildTupleItem(MapTuple tuple, DocumentMapping mapping,
                               XdmElement outerElement) {
        return 0;
    }

    private int buildAxisTupleItem(MapAxisTuple tuple, DocumentMapping mapping,
                                   XdmElement outerElement) {
        return 0;
    }

    private int buildRowGroupTuple(HtmlControl contentControl, MapTuple tuple,
                                   DocumentMapping mapping, XdmElement outerElement) {
        //行组合清单
        return 0;
    }

    private int buildRowGroupAxisTuple(HtmlControl contentControl,
                                       MapAxisTuple tuple, DocumentMapping mapping, XdmElement outerElement) {
        //行组合清单
        return 0;
    }

    /**
     * Fills the control for mapItem from the occurrence at currentTupleIndex of its concept under
     * the tuple fact, or of the tuple's child tuples when the item has no XBRL concept. Too few
     * occurrences leave the control untouched; a missing child control is created.
     */
    private void buildChildTupleItem(MapItemType mapItem, Fact tupleElement,
                                     HtmlControl contentControl, DocumentMapping mapping, int currentTupleIndex) {
        if (StringUtils.isEmpty(mapItem.getParentConcept())) {
            return;
        }
        List<Fact> elements = new ArrayList<Fact>();
        if (mapItem.getXbrlConcept() == null) {
            List<Fact> children = tupleElement.getFacts();
            //查询Tuple下的子Tuple
            for (Fact element : children) {
                if (element.isTuple()) {
                    elements.add(element);
                }
            }
        } else {
            elements = tupleElement.getFacts(mapItem.getXbrlConcept()
                    .getQName());
        }
        // Example: index 2 needs at least three occurrences.
        if (elements.size() < (currentTupleIndex + 1)) {
            return;
        }
        Fact element2 = elements.get(currentTupleIndex);
        HtmlControl child = null;
        try {
            child = contentControl.getContentControl(mapItem.getName());
        } catch (DataModelException e) {
            e.printStackTrace();
        }
        if (child == null) {
            child = new HtmlControl();
            child.setTag(mapItem.getName());
            idCounter.increment();
            child.setId(Integer.toString(idCounter.intValue()));
            contentControl.appendChild(child);
        }
        fillItemFromElement(child, mapItem, mapping, element2);
    }

    /**
     * fill single simple text value from xbrl element base on additional/custom
     * xbrl mapping information
     */
    private boolean fillItemFromElement(HtmlControl contentControl, MapItemType item,
                                        DocumentMapping mapping, XdmElement tupleElement) {
        // Fills a control from the children of a tuple fact: the single child of the item's
        // concept in the item's context is scaled, stripped of prefix and suffix and written. With
        // several matches nothing is written, except that a monetary item is passed an empty
        // value. Returns true only when a value was written.
        XbrlConcept concept = null;
        if (StringUtils.isEmpty(item.getConcept())) {
            if (item.getExtendConcept() != null) {
                concept = null;
            }
        } else {
            concept = resolveConcept(mapping, item.getConcept());
        }
        if (concept == null) {
            return false;
        }
        QName name = concept.getQName();
        String contextId;
        String currentValue = readControlValue(contentControl, concept);
        if (!overrideAll) {
            if (item.isReadOnly()) {
                if (!StringUtils.isEmpty(currentValue.trim())
                        || SystemConfig.getInstance().getBoolean(
                        "EXCEL_IMPORT_OVERRIDE", false)) {
                    if (StringUtils.isEmpty(currentValue.trim())) {
                        //默认值
                        if (!StringUtils.isEmpty(item.getWordText())) {
                            contentControl.setText(item.getWordText());
                        }
                    }
                    return false;
                }
            }
        }

        currentValue = currentValue.trim();
        //存在的值跳过
        if (currentValue.length() != 0) {
            // A control that has text is kept unless overrideExisting is on or the item has
            // default word text.
            if (this.overrideExisting == false && StringUtils.isEmpty(item.getWordText())) {
                return false;
            }
        }
        // The tuple element is cast to a fact, and its direct child facts are the candidates.
        List<Fact> elements = ((Fact) tupleElement).getFacts();
        if (elements == null || elements.isEmpty()) {
            return false;

        }
        ContextBuilder contextBuilder = getContextBuilder(mapping);

        try {
            contextId = contextBuilder.build(concept, item);
        } catch (RuntimeException rex) {
            logger.error(rex);
            return false;
        }
        //出错时返回null
        if (StringUtils.isEmpty(contextId)) {
            return false;
        }
        Context context = contextBuilder.getContext(contextId);
        List<Fact> elements2 = filterFacts(elements, name, context, item);

        if (elements2 != null && elements2.size() > 0) {
            if (elements2.size() == 1) {
                try {
                    Fact element = elements2.get(0);
                    String value = element.getInnerText();
                    value = applyScale(item, mapping, value, element);
                    String newValue = value;
                    if (value != null && !StringUtils.isEmpty(value)) {
                        if (!StringUtils.isEmpty(item.getPrefix())) {
                            // replace removes every occurrence, not only the leading one. Example:
                            // prefix X on X1X gives 1.
                            if (value.startsWith(item.getPrefix())) {
                                newValue = newValue.replace(item.getPrefix(), "");
                            }
                        }
                    }
                    if (value != null && !StringUtils.isEmpty(value)) {
                        if (!StringUtils.isEmpty(item.getSuffix())) {
                            if (value.endsWith(item.getSuffix())) {
                                newValue = newValue.replace(item.getSuffix(), "");
                            }
                        }
                    }
                    setControlText(contentControl, concept, newValue, item, elements2);
                    return true;
                } catch (RuntimeException ex) {
                    logger.error(ex);
                }
            } else {
                if (concept.isMonetaryItem()) {
                    setControlText(contentControl, concept, "", item, elements2);
                }
                logger.debug(new StringBuilder("WordBuilder: ").append(item)
                        .append(", ").append("found items:")
                        .append(elements2.size()).toString());
                for (Fact e : elements2) {
                    logger.debug(new StringBuilder("fact: ").append(e).toString());
                }
            }
        }
        return false;
    }

    /**
     * 从全部事实中查找并填充控件的值
     */
    private boolean fillItemFromFacts(HtmlControl contentControl, MapItemType item,
                                      DocumentMapping mapping) {
        // Same filling as fillItemFromElement but over every fact of the concept in the instance;
        // axis tuples use it. With overrideExisting on, a concept without facts, an empty context
        // id or no matching fact empties the control.
        XbrlConcept concept = null;
        if (StringUtils.isEmpty(item.getConcept())) {
            if (item.getExtendConcept() != null) {
                concept = null;
            }
        } else {
            concept = resolveConcept(mapping, item.getConcept());
        }
        if (concept == null) {
            return false;
        }
        QName name = concept.getQName();
        String contextId;

        String currentValue = readControlValue(contentControl, concept);

        if (!overrideAll) {
            if (item.isReadOnly()) {
                if (!StringUtils.isEmpty(currentValue.trim())
                        || SystemConfig.getInstance().getBoolean(
                        "EXCEL_IMPORT_OVERRIDE", false)) {
                    if (StringUtils.isEmpty(currentValue.trim())) {
                        //默认值
                        if (!StringUtils.isEmpty(item.getWordText())) {
                            contentControl.setText(item.getWordText());
                        }
                    }
                    return false;
                }
            }
        }
        currentValue = currentValue.trim();
        //存在的值跳过
        if (currentValue.length() != 0) {
            if (this.overrideExisting == false && StringUtils.isEmpty(item.getWordText())) {
                return false;
            }
        }

        List<Fact> elements = factsByName.get(name);
        if (elements == null || elements.isEmpty()) {
            if (this.overrideExisting == true) {
                contentControl.setValue("");
            }
            return false;
        }
        ContextBuilder contextBuilder = getContextBuilder(mapping);

        try {
            contextId = contextBuilder.build(concept, item);
        } catch (RuntimeException rex) {
            logger.error(rex);
            return false;
        }
        //出错时返回null
        if (StringUtils.isEmpty(contextId)) {
            if (this.overrideExisting == true) {
                contentControl.setValue("");
            }
            return false;
        }
        Context context = contextBuilder.getContext(contextId);
        List<Fact> elements2 = filterFacts(elements, name, context, item);

        if (elements2 != null && elements2.size() > 0) {
            if (elements2.size() == 1) {
                try {
                    Fact element = elements2.get(0);
                    String value = element.getInnerText();
                    value = applyScale(item, mapping, value, element);
                    String newValue = value;
                    if (value != null && !StringUtils.isEmpty(value)) {
                        if (!StringUtils.isEmpty(item.getPrefix())) {
                            if (value.startsWith(item.getPrefix())) {
                                newValue = newValue.replace(item.getPrefix(), "");
                            }
                        }
                    }
                    if (value != null && !StringUtils.isEmpty(value)) {
                        if (!StringUtils.isEmpty(item.getSuffix())) {
                            if (value.endsWith(item.getSuffix())) {
                                newValue = newValue.replace(item.getSuffix(), "");
                            }
                        }
                    }
                    setControlText(contentControl, concept, newValue, item, elements2);
                    return true;
                } catch (RuntimeException ex) {
                    logger.error(ex);
                }
            } else {
                if (concept.isMonetaryItem()) {
                    setControlText(contentControl, concept, "", item, elements2);
                }
                logger.debug(new StringBuilder("WordBuilder: ").append(item)
                        .append(", ").append("found items:")
                        .append(elements2.size()).toString());
                for (Fact e : elements2) {
                    logger.debug(new StringBuilder("fact: ").append(e).toString());
                }
            }
        } else {
            if (this.overrideExisting == true) {
                setControlText(contentControl, concept, "", item, elements2);
            }
        }
        return false;
    }

    /**
     * Null for a null collection or an empty name.
     */
    private List<HtmlControl> findControlsByName(IHtmlControlCollection contentControls, String name) {
        List<HtmlControl> results = null;
        if (contentControls != null
                && (StringUtils.isEmpty(name) == false)) {
            results = contentControls.getContentControlsFromName(name);
        }
        return results;
    }

    /**
     * Decides whether a tuple fact belongs to this tuple mapping. With a catalog concept, exactly
     * one child of that concept must carry the catalog value. Otherwise the fact qualifies when
     * any mapped child item, not rejected by the key action filter, finds exactly one fact of its
     * concept in its context among the fact's children.
     */
    private boolean matchesTupleFilter(Fact element, MapTuple tuple,
                                       DocumentMapping mapping) {
        if (element == null || tuple == null) {
            return false;
        }
        List<Fact> elements = element.getFacts();
        List<IMapInfo> children = tuple.getChildren();
        List<MapConcept> concepts = new ArrayList<MapConcept>();
        for (IMapInfo child : children) {
            if (child instanceof MapConcept) {
                concepts.add((MapConcept) child);
            }
        }
        boolean hasMatched = false;
        ContextBuilder contextBuilder = getContextBuilder(mapping);
        {
            // 模板化Tuple存在元素分类设置
            if (!StringUtils.isEmpty(tuple.getCatalogConcept())) {
                XbrlConcept categoryConcept = resolveConcept(mapping,
                        tuple.getCatalogConcept());
                List<Fact> facts = new ArrayList<Fact>();
                for (Fact fact : elements) {
                    if (((Object) categoryConcept).equals(fact.getConcept())) {
                        facts.add(fact);
                    }
                }
                if (facts.isEmpty()) {
                    logError(String
                            .format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s未找到。",
                                    tuple.getName(), tuple.getCatalogConcept()));
                    return false;
                } else {
                    // Zero or several catalog facts reject the fact with a logged error.
                    if (facts.size() > 1) {
                        logError(String
                                .format("WordBuilder.TupleFilter Tuple:%1$s,分类元素%2$s存在多个值%3$s",
                                        tuple.getName(), tuple.getCatalogConcept(),
                                        facts));
                        return false;
                    } else {
                        if (facts.size() == 1
                                && StringUtils.equals(facts.get(0).getInnerText(), tuple
                                .getCatalogConceptValue())) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        for (MapConcept item : concepts) {
            XbrlConcept concept = resolveConcept(mapping, item.getConcept());
            if (concept == null) {
                continue;
            }
            MapItemType mapItem = (MapItemType) (item instanceof MapItemType ? item
                    : null);
            if (mapItem == null) {
                continue;
            }
            if (keyActionFilter != null) {
                if (keyActionFilter.isNotValid(mapItem.getName())) {
                    continue;
                }
            }
            {
                QName name = concept.getQName();
                List<Fact> actualFacts = elements;

                if (!StringUtils.isEmpty(mapItem.getParentConcept())) {
                    XbrlConcept parentConcept = resolveConcept(
                            mapping, mapItem.getTrueParentConcept(true));
                    Fact trueParent = null;
                    for (Fact fact : elements) {
                        if (fact.equals(parentConcept)) {
                            trueParent = fact;
                            break;
                        }
                    }
                    if (trueParent != null) {
                        actualFacts = trueParent.getFacts();
                    }
                }
                List<Fact> elements2 = null;
                // Items whose context cannot be built are skipped rather than rejecting the fact.
                String contextId = contextBuilder.build(concept, mapItem);
                if (StringUtils.isEmpty(contextId)) {
                    continue;
                }
                Context ctx = contextBuilder.getContext(contextId);
                elements2 = filterFacts(actualFacts, name, ctx, mapItem);
                if (elements2 != null && elements2.size() == 1) {
                    hasMatched = true;
                    break;
                }
            }
        }
        return hasMatched;
    }

    /**
     * 生成当前报告期的时段及时点上下文
     *
     * @param mapping
     */
    private void buildPeriodContexts(DocumentMapping mapping) {
        // Builds the report period's duration context from start to end date and its instant
        // context at the end date, keeping both ids for new facts and for IBuilder callers.
        ContextBuilder ctxBuilder = getContextBuilder(mapping);
        durationContextId = ctxBuilder.build(getPeriodStartDate(),
                getPeriodEndDate());
        instantContextId = ctxBuilder.build(null, getPeriodEndDate());
    }

    /**
     * Keeps facts of the given concept whose context matches ctx under isSameContext, dropping nil
     * facts unless an override flag allows them; returns null when none match.
     */
    private List<Fact> filterFacts(List<Fact> elements, QName name,
                                   Context ctx, IMapInfo mapItem) {
        List<Fact> list = null;
        if (elements != null && elements.size() > 0) {
            for (Fact e : elements) {
                if (e.getConcept() != null
                        && ((Object) name).equals(e.getConcept().getQName())) {
                    if (e.getContext() != null) {
                        if (isSameContext(e.getContext(), ctx,
                                mapItem)) {
                            if ((e.isNil() == false || this.overrideToNull)
                                    || this.overrideAll) {
                                if (list == null) {
                                    list = new ArrayList<Fact>();
                                }
                                list.add(e);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 查找Tuple下的子Tuple
     */
    private HtmlControl buildTupleChildControl(MapTuple tuple, Fact tupleElement,
                                               HtmlControl contentControl) throws DataModelException {
        if (tuple == null || tupleElement == null || contentControl == null) {
            return null;
        }
        List<Fact> childTuples = new ArrayList<Fact>();
        List<Fact> children = tupleElement.getFacts();
        for (Fact element : children) {
            if (element.isTuple()) {
                childTuples.add(element);
            }
        }
        return null;
    }

    /**
     * 为多次出现的上级元素补充控件并填值
     */
    private void buildTupleChildren(MapTuple tuple, HtmlControl ctrl, Fact element,
                                    DocumentMapping mapping) {
        // For items whose true parent concept is a nested tuple other than this one, fills the
        // second and later occurrences of that parent; the first was already filled by
        // buildTupleControls. Controls tagged with the parent concept are added until there is one
        // per occurrence. Example: three occurrences and one existing control add two controls and
        // fill indexes 1 and 2.
        for (IMapInfo info : tuple.getChildren()) {
            switch (info.getMapType()) {
                case Item:
                case Multiple:
                case Measure:
                    MapItemType mapItem = (MapItemType) (info instanceof MapItemType ? info
                            : null);
                    if (mapItem == null) {
                        throw new NullArgumentException("mapItem");
                    }
                    // 处理扩展TUPLE情况
                    String pc = mapItem.getTrueParentConcept(true);
                    //仅处理父元素不是当前tuple的情况
                    if (pc != null && pc.equals(tuple.getConcept())) {
                        pc = null;
                    }
                    if (!StringUtils.isEmpty(pc)) {
                        XbrlConcept concept = resolveConcept(mapping, pc);
                        if (concept != null) {
                            List<Fact> elements = element.getFacts(concept.getQName());
                            for (int i = 1; i < elements.size(); i++) {
                                List<HtmlControl> childControls = ctrl.getContentControlsFromName(pc);
                                int count = childControls.size();
                                while (count <= i) {
                                    count += 1;
                                    HtmlControl childControl = new HtmlControl();
                                    childControl.setTag(pc);
                                    idCounter.increment();
                                    childControl.setId(Integer.toString(idCounter.intValue()));
                                    childControls.add(childControl);
                                    ctrl.appendChild(childControl);
                                }
                                buildChildTupleItem(mapItem, element, childControls.get(i), mapping, i);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Regroups the facts from the instance on each call, independent of factsByName.
     */
    @Override
    public Map<QName, List<Fact>> getAllFacts() {
        return _instance != null ? _instance.getAllFacts(true) : null;
    }

    /**
     * 移除适用条件不满足的区域控件及确认复选框控件
     */
    private void removeUnusedControls(List<HtmlControl> rootList) {
        // Detaches sections whose mapping is a control region and whose condition holds for none
        // of its alternatives, then every confirm checkbox that has a parent, and clears
        // sectionBags for the next page. A failing root section is removed from rootList instead.
        for (ContentControlBag bag : sectionBags) {
            IControlRegion region = (IControlRegion) (bag.getMapping() instanceof IControlRegion ? bag.getMapping()
                    : null);
            if (region == null) {
                continue;
            }
            Map<String, Boolean> result = new HashMap<String, Boolean>();
            isApplicable(region.getApplicableCtrl(), result);
            if (!result.get("temp")) {
                HtmlControl contentControl = bag.getContentControl();
                HtmlControl parent = contentControl.getParent();
                if (parent == null) {
                    rootList.remove(contentControl);
                    continue;
                }
                parent.removeChild(contentControl);
            }
        }
        for (ContentControlBag bag : bagsByMapping.values()) {
            MapItemType item = (MapItemType) (bag.getMapping() instanceof MapItemType ? bag.getMapping() : null);
            if (item != null && ControlType.ConfirmCheckbox.equals(item.getControlType()) && bag != null
                    && bag.getContentControl() != null && bag.getContentControl().getParent() != null) {
                HtmlControl contentControl = bag.getContentControl();
                HtmlControl parent = contentControl.getParent();
                if (parent == null) {
                    rootList.remove(contentControl);
                    continue;
                }
                parent.removeChild(contentControl);
            }
        }
        sectionBags.clear();
    }

    /**
     * 适用条件格式：值@映射名|值@映射名，仅有映射名时值为 true
     */
    private final boolean isApplicable(String applicableCtrl, Map<String, Boolean> result) {
        // Example: Y@HasX|null@Other is met when the HasX bag holds Y or the Other bag holds an
        // empty string, and a bare HasX needs the value true. Only checkbox items get bags, so
        // conditions naming other mappings are never met. The outcome is also stored under temp in
        // result.
        String[] conditions = StringUtils.split(applicableCtrl, '|');
        result.put("temp", false);
        for (String condition : conditions) {
            String[] parts = StringUtils.split(condition, '@');
            String expected = parts.length == 1 ? "true" : parts[0];
            String name = parts.length == 1 ? parts[0] : parts[1];
            IMapInfo info = this.mapping.tryGetMapping(name);
            if (info != null) {
                ContentControlBag bag = bagsByMapping.get(info);
                if (bag != null) {
                    if (expected.equals("null")) {
                        expected = "";
                    }
                    if (expected.equals(bag.getValue())) {
                        result.put("temp", true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isOverrideAll() {
        return overrideAll;
    }

    public void setOverrideAll(boolean overrideAll) {
        this.overrideAll = overrideAll;
    }

    public boolean isOverride2Null() {
        return overrideToNull;
    }

    public void setOverride2Null(boolean override2Null) {
        this.overrideToNull = override2Null;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Pads the chapter occurrence parameter with leading zeros to its configured length. Example:
     * value 123 with length 6 gives 000123; a missing, zero or unparsable length returns the value
     * unchanged.
     */
    public Object getParameterValue(String name) {
        Object value = getParameter(name);
        if (value instanceof String && templateIni != null
                && name.equals(templateIni.getValue("common", "chapter.context.occ.value"))) {
            String text = (String) value;
            String length = templateIni.getValue("common",
                    new StringBuilder("chapter.context.occ.length.").append(name).toString());
            if (StringUtils.isEmpty(length)) {
                length = templateIni.getValue("common", "chapter.context.occ.length");
            }
            if (!StringUtils.isEmpty(length)) {
                int size = Int32.parse(length, 0);
                if (size > 0) {
                    // 按配置长度左补零
                    return StringUtils.leftPad(text, size, '0');
                }
            }
        }
        return value;
    }

    /**
     * Looks in the explicit parameters first, then at the template's period date of that name; an
     * empty name yields an empty string and an unknown name null.
     */
    private Object getParameter(String name) {
        if (StringUtils.isEmpty(name)) {
            return "";
        }
        if (parameters != null) {
            Object value = parameters.get(name);
            if (value != null) {
                return value;
            }
        }
        if (getActiveTemplate() != null) {
            XmtPeriodDate periodDate = activeTemplate.getPeriodDate(name);
            if (periodDate != null && !StringUtils.isEmpty(periodDate.value)) {
                return periodDate.value;
            }
        }
        return null;
    }

    /**
     * Per-page build state: whether a special section is open, the values captured for it by
     * mapping name, and the tuple facts fillTupleFacts assigned.
     */
    static class BuildState {
        boolean special;
        Map<String, String> valuesByName;
        private Map<ITuple, List<Fact>> tupleFacts;

        List<Fact> getTupleFacts(ITuple tuple) {
            return tupleFacts != null ? tupleFacts.get(tuple) : null;
        }

        /**
         * add true appends and false inserts at the front, which fillTupleFacts relies on to keep
         * document order while it walks backwards.
         */
        void addTupleFact(ITuple tuple, Fact fact, boolean add) {
            if (tupleFacts == null) {
                tupleFacts = new HashMap<>();
            }
            List<Fact> list = tupleFacts.get(tuple);
            if (list == null) {
                list = new ArrayList<>();
                tupleFacts.put(tuple, list);
            }
            if (add) {
                list.add(fact);
            } else {
                list.add(0, fact);
            }
        }
    }

    /**
     * Shared pool of tuple facts for sibling tuple mappings with the same concept, primary
     * concept, outer element and parent; facts are removed as tuples place them.
     */
    class TupleBucket {
        final List<TupleKey> keys = new ArrayList<>();
        final ArrayList<Fact> facts = new ArrayList<>();
        final String concept;
        final String primaryConcept;
        final XdmElement element;
        final IMapInfo parent;
        final List<ITuple> tuples = new ArrayList<>();

        /**
         * True when tuple is the most recently registered one, which for siblings registered in
         * order is the last.
         */
        final boolean isLastTuple(ITuple tuple) {
            if (tuples.get(tuples.size() - 1) == tuple) {
                return true;
            }
            return false;
        }

        /**
         * 按第一个有文本的主键项判断事实是否匹配
         */
        final boolean matchesPrimary(Fact fact, DocumentMapping mapping) {
            // Only the first primary item with default word text is checked: the fact matches when
            // one of its children of that concept has the same trimmed text. Example: word text A
            // matches a fact with a child reading A. When no item has text, every fact matches.
            TupleKey key = keys.get(0);
            List<TupleKeyItem> items = key.getParsedPrimaryItems();
            for (TupleKeyItem item : items) {
                MapItemType mapItem = item.getMapItem();
                String text = mapItem.getWordText();
                if (StringUtils.isEmpty(text)) {
                    continue;
                }
                String concept = mapItem.getConcept();
                XbrlConcept c1 = resolveConcept(mapping, concept);
                if (c1 != null) {
                    List<Fact> children = fact.getFacts(c1.getQName());
                    for (Fact e : children) {
                        if (StringUtils.equals(e.getInnerText().trim(), text)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
            return true;
        }

        TupleBucket(String concept, String primaryConcept, XdmElement element, IMapInfo parent) {
            this.concept = concept;
            this.primaryConcept = primaryConcept;
            this.element = element;
            this.parent = parent;
        }

        /**
         * The hash uses only the two concept names, a subset of what equals compares, so equal
         * buckets always hash alike.
         */
        @Override
        public int hashCode() {
            return concept.hashCode() + 13 * primaryConcept.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof TupleBucket) {
                TupleBucket fp = (TupleBucket) o;
                if (parent == fp.parent && element == fp.element && StringUtils.equals(concept, fp.concept)
                        && StringUtils.equals(primaryConcept, fp.primaryConcept)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    public CrReportServiceI getCrReportServiceI() {
        return crReportService;
    }

    public void setCrReportServiceI(CrReportServiceI crReportServiceI) {
        this.crReportService = crReportServiceI;
    }

    public SystemUser getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(SystemUser systemUser) {
        this.systemUser = systemUser;
    }

    public ServerContext getServerContext() {
        return serverContext;
    }

    public void setServerContext(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    /**
     * Page list and override flag kept for execute.
     */
    private String processPageId;
    private boolean processOverride;

    public boolean isImportContent() {
        return importContent;
    }

    public void setImportContent(boolean importContent) {
        this.importContent = importContent;
    }

    /**
     * Must be called before execute, which passes these values on to process.
     */
    public void setProcessParam(String pageId, boolean override) {
        processPageId = pageId;
        processOverride = override;
    }

    /**
     * Hibernate Work entry point; the connection makes page loading and saving go through the
     * database when database storage applies.
     */
    public void execute(Connection connection) throws SQLException {
        //当从DB中导入时需赋值
        this.connection = connection;
        process(processPageId, processOverride);
    }
}
