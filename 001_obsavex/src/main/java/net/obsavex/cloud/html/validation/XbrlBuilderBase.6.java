package net.obsavex.cloud.html.validation;

import com.baidu.translate.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.XdbService;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.LabelView;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.formula.AssertionSet;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.core.AxisSmartTagging;
import org.xbrl.word.tagging.core.TaggingOptions;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.ComplexRule;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItem;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.utils.CellGroup;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.PDF2Word;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.text.Html2Text;
import system.web.HttpUtility;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {
    private static final Logger logger = Logger
            .getLogger(XbrlBuilderBase.class);
    protected XbrlInstance _instance;
    XbrlInstance instance;
    DocumentMapping mapping;
    protected XmtTemplate _template;
    // 日期上下文缓存
    XmtDateCache dateCache;
    protected TaxonomySet _dts;
    // 按概念名缓存事实
    Map<QName, List<Fact>> factsByName;
    SerialItemContext serialContext;
    int counter;
    int errorCount;
    // 本期上下文
    protected String ctxIdThisPeriod;
    // 本期末上下文
    protected String ctxIdThisPeriodEnd;
    Collection<String> activeNames;
    private ReportSetting reportSetting;
    ServerContext serverContext;
    boolean enabled = true;
    // 按id缓存的单元格组
    Map<String, CellGroupContext> cellGroups = new HashMap<String, CellGroupContext>();
    // 按控件缓存的单元格组
    Map<IContentControl, CellGroupContext> controlGroups = new HashMap<IContentControl, CellGroupContext>();
    HtmlProcessContext htmlContext;
    String outputPath; // 当前Instance保存路径
    static final QName tagName = IQName.get(
            "http://www.obsavex.net", "tag");
    public static final QName obsavexOtherTags = IQName.get("http://www.obsavex.net",
            "otherTags");
    static final QName idName = IQName.get(
            "http://www.obsavex.net", "id");
    ValidateResult validateResult;
    private boolean checkDuplicates; // 需要检查报告重复
    SectionRowCache cellLocator; // 检查报告重复Cache

    Boolean flagE;
    boolean degradeMode; // 降级校验
    // 按Id缓存的复杂规则
    private Map<String, ComplexRule> complexRules;
    private ProcessContext processContext2; // 用来获取AssertionSet
    private XdbParams xdbParams;
    private XdbService xdbService;

    // 单元格组上下文
    private static class CellGroupContext extends CellGroup {
        Map<String, CellValue> valuesByName = new HashMap<String, CellValue>();
        Map<String, CellValue> otherValuesByName;
        Fact fact; // 与单元格组关联的事实
        String key;

        CellGroupContext(CellGroup group) {
            if (group != null) {
                setConceptName(group.getConceptName());
                setGroupType(group.getGroupType());
                setId(group.getId());
                setName(group.getName());
                setParentId(group.getParentId());
                setAction(group.getAction());
            } else {
                setId("");
            }
        }

        String getTupleName() {
            if ("tuple".equals(getGroupType())) {
                return getConceptName();
            }
            return "";
        }

        void putValue(CellValue value) {
            valuesByName.put(value.getName(), value);
        }

    }

    // select与对应事实、映射项的绑定
    private class SelectBinding {
        XmtSelect select;
        Fact fact;
        MapItemType itemType;

        private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType) {
            this.select = select;
            this.fact = fact;
            this.itemType = itemType;
        }
    }

    private class ForwardingHandlerContext extends HandlerContext {
        public void sendMessage(XbrlMessage xbrlMessage) {
            // 发送Handler消息
            XbrlBuilderBase.this.sendMessage(xbrlMessage);
        }
    }

    void initSectionFilter() {
        // Without mapping, service and parameters there is nothing to check, so the cache stays
        // unset.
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
        // The cache is dropped only when neither duplicate checking nor database comparison is
        // needed; if any item compares with the database it is kept even without sections.
        if (!checkDuplicates && !checkComp) {
            cellLocator = null;
        }
        // Story types are loaded only when at least one section declares related report types,
        // which is also the only case where the cache is certain to be non-null here.
        if (checkDuplicates) {
            cellLocator.keys =
                    xdbService.findStoryTypes(xdbParams.getCompId(),
                            xdbParams.getReportStartDate(),
                            xdbParams.getReportEndDate());
        }
    }

    // 保存所有Entry，包括Instance，Schema，Linkbase等
    boolean saveEntries(String keyBase, String fileName, boolean clean) {
        if (StringUtils.isEmpty(keyBase)) {
            return false;
        }

        // Schema documents are prepared first so their entries can be removed and then skipped
        // when saving the DTS documents below.
        List<IXbrlDocument> docs = this.prepareSchemaDocuments();

        // 删除Schema文件
        for (IXbrlDocument doc : docs) {
            try {
                // A failed removal is only printed; saving continues.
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
            // Writes the instance when a clean save is requested or it has changed, then clears
            // the modified flag so the next save can skip it.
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
            // Only DTS documents stored under keyBase are written; documents from other locations
            // are left untouched.
            if (localPath.startsWith(keyBase)) {
                try {
                    if (clean || doc.isModified()) {
                        getStorage().putEntry(doc.getBaseURI(), doc);
                        doc.setModified(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first write failure stops the loop and reports false, so later documents
                    // are not saved.
                    return false;
                }
            }
        }
        return true;
    }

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
                // The report template directory must contain Normal.docx, which is opened as the
                // template document for tagging.
                String path2 = Path.combine(path, "Normal.docx");
                if (!new File(path2).exists()) {
                    logger.error("模板文件不存在：" + path2);
                    return null;
                }
                // The source must be readable either from its system id path or from an attached
                // byte stream.
                if (!new File(source.getSystemId()).exists()
                        && source.getByteStream() == null) {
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
        // Returns the tagged document only when tagging succeeds and produced a template; its
        // contexts are then given this report's company and period end date.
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
        // Validation is switched off and usage is silent export, so this pass only builds an
        // instance from the PDF content.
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
        // Only concepts present in both the report and the PDF instance are compared.
        for (Map.Entry<QName, List<Fact>> it : factsByName.entrySet()) {
            List<Fact> oldFacts = newFacts.get(it.getKey());
            if (oldFacts == null) {
                continue;
            }
            for (Fact f0 : it.getValue()) {
                Fact pdf = null;
                for (Fact f1 : oldFacts) {
                    // A PDF fact matches when it sits directly in the PDF instance and has equal
                    // dimensional context.
                    if (f1.getParent() == xml
                            && f1.XdtEqual2(f0)) {
                        pdf = f1;
                        break;
                    }
                }
                if (pdf != null) {
                    // Numeric values compare trimmed raw text; other values are converted from
                    // HTML to plain text first.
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
        if (context == null) {
            return;
        }
        if (context.getXdbParams() == null) {
            return;
        }
        // Comparison runs only when the parameter cmp_pdf_file_type is set and is a string.
        if (context.getXdbParams().get("cmp_pdf_file_type") == null) {
            return;
        }

        ItemSequence files = (ItemSequence) context.getFormulaParams()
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
                // Each entry must split on '|' into exactly three parts; the first is the file
                // type and the second the path relative to the report data path.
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
                        // Empty conversion output skips this file without writing anything.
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
            try {
                // The sequence is reset afterwards, even after an error, so later readers start
                // from the first item.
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
            reportSetting = context.getReport().getReportSetting();
        }
        // When flagE is set only a warning is sent and no validation runs.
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

        try {
            if (mapping != null) {
                // Rule items are cached when there is no context or formula validation is enabled.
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
        // Falls back to the instance's own taxonomy set when no DTS was assigned.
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
        // Reuses the first existing fact for this concept when present, so repeated validation
        // overwrites the error list instead of appending a second fact.
        List<Fact> fts = this.factsByName.get(factName);
        Fact fact2 = null;
        if (fts != null && fts.size() > 0) {
            fact2 = fts.get(0);
            fact2.setInnerText(error.toString());
        } else {
            fact2 = _instance.createFact(factName);
            _instance.appendChild(fact2);
            // Duration concepts take the current-period context and instant concepts the
            // period-end context; both ids must be set before this runs.
            fact2.setContextRef(concept.getPeriodType() == PeriodType.Duration ? ctxIdThisPeriod
                    : ctxIdThisPeriodEnd);
            fact2.setInnerText(error.toString());
            this.registerFact(fact2);
        }
    }

    // 清除属性，减小Instance体积
    void removeFactAttributes() {
        if (_instance == null) {
            return;
        }

        // The document is marked modified so the next save writes the stripped attributes.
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

        // Rules are indexed lazily on first use; each rule with a non-empty id gets its MapItem as
        // parent, and a later duplicate id replaces an earlier one.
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
        // Forwards with the second argument set to true; the flagE warning path passes false
        // instead.
        sendMessage(msg, true);
    }

    private String getAssertionSetId(String id) {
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
            // With more than one assertion set the joined ids are built, but null is returned
            // regardless; only the single-set case yields an id.
            return null;
        } else {
            return null;
        }
    }
}
