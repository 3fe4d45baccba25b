/*
 * Turns a Word or PDF input into an XBRL instance by generating a tagged Word document and
 * validating it. process first swaps a PDF input for a cached or freshly converted .docx, then
 * picks the main or audit report setting. It then calls generateWordDocument, which opens and
 * caches the Normal.docx template, fills it from the current instance and runs axis tagging on the
 * input. The validated instance replaces _instance and is handed to the base class's process when
 * content import is on. Audit runs also build that instance into the data path's Normal.docx.
 */
package net.obsavex.cloud.html.data;

import com.baidu.translate.MD5;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.PasswdToken;
import net.obsavex.xbrl.core.AccelerateType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.report.BuildOptions;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.WordBuilder;
import org.xbrl.word.report.WordInputBuilder;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.tagging.core.AxisSmartTagging;
import org.xbrl.word.tagging.core.TaggingOptions;
import org.xbrl.word.template.ConfigConnection;
import org.xbrl.word.template.XmtContexts;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.TaggingType;
import org.xbrl.word.utils.PDF2Word;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.Path;

/**
 * 所有数据生成word 再导入
 */
public class WordInputProcessor extends XbrlInputProcessor {

    private final static Logger logger = LoggerFactory.getLogger(WordInputProcessor.class);

    private String typeCode;

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Supplies the fixed operation-type code "w" for this processor to the base class.
     */
    @Override
    protected String getOpType() {
        return "w";
    }

    public void setTypeCode(final String typeCode) {
        this.typeCode = typeCode;
    }

    public WordInputProcessor(final PasswdToken crWizard) {
        super(crWizard);
    }

    /**
     * Selects which report setting process uses and whether the audit Normal.docx build runs;
     * false, the default, means the main report.
     */
    private Boolean isAuditWord = false;
    /**
     * Opened by generateWordDocument on first use and reused on every later call; presetting it
     * through the setter skips loading Normal.docx from the report home.
     */
    private WordDocument templateDocument;

    public WordDocument getTemplateDocument() {
        return this.templateDocument;
    }

    public void setTemplateDocument(final WordDocument templateDocument) {
        this.templateDocument = templateDocument;
    }

    /**
     * Returns the server context's cache manager, or null when there is no server context or it
     * has none; taxonomy sets are then loaded without caching.
     */
    public CacheManager getCacheManager() {
        if (getServerContext() != null) {
            final CacheManager cacheManager = getServerContext().getCacheManager();
            if (cacheManager != null) {
                return cacheManager;
            }
        }
        return null;
    }

    /**
     * Returns the taxonomy set for a schema. It takes the set from the cache manager when one is
     * available and has it; otherwise it loads the set with XbrlLoader and stores it back under
     * the interned schema string.
     */
    private TaxonomySet containsChinese(final String defSchema) {
        TaxonomySet result = null;
        final CacheManager cacheManager = getCacheManager();
        if (cacheManager != null) {
            result = cacheManager.getTaxonomySet(defSchema);
            if (result != null) {
                return result;
            }
        }
        // The interned string serves both as the load target and as the cache key.
        final String file = defSchema.intern();
        final XbrlLoader loader = new XbrlLoader();
        loader.getHandlerContext().getOptions().setTraceLoading(false);
        loader.getHandlerContext().setDefaultLang("zh-CN");

        // Adds loading accelerations that skip presentation and reference linkbases and keep
        // minimal attribute nodes.
        final EnumSet<AccelerateType> types = loader.getHandlerContext().getOptions().getAccelerateType();
        types.add(AccelerateType.NoPresentationLinkLoading);
        types.add(AccelerateType.NoReferenceLinkeLoading);
        types.add(AccelerateType.MiniAttributeNodes);
        loader.getHandlerContext().getOptions().setAccelerateType(types);
        if (getServerContext() != null && getServerContext().getRunningParams() != null) {
            // 设置缓存路径，路径一致时不更改
            final String cacheHome = getServerContext().getRunningParams().getXbrlCacheHome();
            final String theXbrlCacheHome = loader.getHandlerContext().getXmlResolver().getCacheBase();
            // An empty or null cacheHome leaves the resolver's own cache base in place.
            if (StringUtils.isEmpty(cacheHome) == false && !cacheHome.equals(theXbrlCacheHome)) {
                loader.getHandlerContext().getXmlResolver().setCacheBase(cacheHome);
            }
        }
        // Loading runs only after every option above is set; the loader's active DTS becomes the
        // result.
        loader.load(file);
        result = loader.getActiveDTS();

        if (cacheManager != null) {
            cacheManager.cacheTaxonomySet(file, result);
        }
        return result;
    }

    /**
     * Builds and tags a Word document for the given setting, or returns null when the template or
     * input is missing, the template cannot be opened, tagging fails or tagging yields no
     * template. The setting is changed along the way: template path, taxonomy set, a fallback
     * report end date and the JDBC parameter.
     */
    private WordDocument generateWordDocument(final ReportSetting rs) {
        final CrTemplate template = getCrReport().getTemplateId();
        String templatePath = "";
        if (this.templateDocument == null) {
            // The template path is report home, then the template's relative path, then
            // Normal.docx.
            templatePath = Path.combine(Path.combine(getServerContext().getReportHome(), template.getRelativePath()),
                    "Normal.docx");
            if (!new File(templatePath).exists()) {
                logger.error("模板文件不存在：" + templatePath);
                return null;
            }

            InputSource input = this.getInstanceSource();
            // The input counts as present either as an in-memory byte stream or as an existing
            // file named by its system ID.
            if (input.getByteStream() == null && !new File(input.getSystemId()).exists()) {
                logger.error("普通Word内容不存在：" + templatePath);
                return null;
            }

            final WordDocument doc4tpl = new WordDocument();
            try {
                File file = new File(templatePath);
                // The canonical path becomes the system ID of the template source and later the
                // DocumentFile name.
                templatePath = file.getCanonicalPath();
                final InputStream fis = IOHelper.toInputStream(file);
                input = new InputSource(templatePath);
                input.setByteStream(fis);
                doc4tpl.open(input, WdOpenOption.All);
                this.templateDocument = doc4tpl; // Cache;
            } catch (final Exception e) {
                logger.error("打开模板失败：", e);
                return null; // 读取不出来就不再继续
            }
        }

        final XmtTemplate tpl = this.templateDocument.getTemplate();
        tpl.setReportTemplatePath(template.getRelativePath());
        rs.setTemplatePath(Path.combine(getServerContext().getReportHome(), template.getRelativePath()));

        // The processor's own taxonomy set takes precedence; only when it is null is one loaded
        // from the template instance's office schema through containsChinese.
        final TaxonomySet rt = getTaxonomySet();
        TaxonomySet ts = rt;
        if (ts == null) {
            ts = containsChinese(tpl.getInstance().getActiveDts().getOfficeSchema());
        }
        rs.setTaxonomySet(ts);

        // 报告期间
        if (StringUtils.isEmpty(rs.getReportEndDate())) {
            // The end date is filled only when the setting has none, taking it from the template's
            // contexts.
            rs.setReportEndDate(tpl.getInstance().getContexts().getReportEndDate());
        }

        // 字典配置
        final ConfigConnection conn = new ConfigConnection();
        conn.setDBUrl(SystemConfig.getInstance().getString("jdbc.url")); // JDBC连接URL
        conn.setDriverClassName(SystemConfig.getInstance().getString("jdbc.driverClassName")); // 驱动字符串
        conn.setPassWord(SystemConfig.getInstance().getString("jdbc.password")); // 密码
        conn.setUserName(SystemConfig.getInstance().getString("jdbc.username")); // 用户名
        // The connection built from the SystemConfig jdbc.* keys goes both into the report
        // parameters and to the builder below.
        rs.setParameter("_DEFAULT_JDBC_CONFIG", conn); // 设置当前连接信息

        final WordReport report = new WordReport(this.templateDocument.getTemplate());
        report.setReportSetting(rs);
        // The builder fills the template from this._instance, which is the instance the processor
        // held before this run.
        final WordInputBuilder builder = new WordInputBuilder(report, this._instance);

        // When the template came from an earlier call, templatePath is still the empty string
        // here, so this DocumentFile gets an empty name.
        DocumentFile doc = new DocumentFile(templatePath);
        doc.setDocument(this.templateDocument);
        doc.setTemplate(this.templateDocument.getTemplate());
        doc.setMapping(this.templateDocument.getMapping());
        this.templateDocument.setAutoSaveBeforeClose(false);// 关闭前不自动保存
        builder.setSavePackageAfterBuilder(false);// 不保存包文档
        builder.setCurrentConn(conn);
        // The build writes into the DocumentFile that wraps the cached template document itself.
        builder.build(null, doc);

        // Axis tagging then reads the input source against the filled template, with PDF table
        // merging and the automatic wizard step switched on.
        final AxisSmartTagging engine = new AxisSmartTagging(getServerContext());
        final TaggingOptions options = new TaggingOptions();
        options.setAutoMergeTable4PDF(true);
        options.setAutoWizardProcess(true);
        engine.setTaggingOptions(options);
        engine.setTemplateDocument(this.templateDocument);
        final boolean result = engine.doTagging(rs, getInstanceSource(), false);
        if (result) {
            final XmtTemplate newTpl = engine.getWordDocument().getTemplate();
            if (newTpl != null) {
                // The tagged template's contexts take this processor's identifier and period end
                // date; process later overwrites them from the report setting.
                newTpl.getInstance().getContexts().company = this.getDefaultIdentifier();
                newTpl.getInstance().getContexts().setReportEndDate(this.getPeriodEndDate());
                return engine.getWordDocument();
            }

            logger.error("XmtTemplate 未找到");
        }
        return null;
    }

    @Override
    public void process(final String corpFileID, final boolean override) {

        if (this.getInstanceSource() != null) {
            String input = this.getInstanceSource().getSystemId();
            if (StringUtils.endsWithIgnoreCase(input, ".pdf")) {
                // PDF 加载时，自动转换为Word
                String pdf2word = null;
                // The PDF's MD5 names the converted file, so a repeat of the same PDF reuses any
                // .docx in the first data path whose name starts with that hash.
                final String md5 = MD5.md5(new File(input));
                if (StringUtils.isEmpty(md5) == false) {
                    final String dataPath = getCrReport().getDataPath(0);
                    final File dirPath = new File(dataPath);
                    if (dirPath.exists()) {
                        for (final File item : dirPath.listFiles()) {
                            if (item.getName().endsWith(".docx") && item.getName().startsWith(md5)) {
                                pdf2word = item.getAbsolutePath();
                                break;
                            }
                        }
                    }
                }

                // docx 不存在，先转换
                if (pdf2word == null || new File(pdf2word).exists() == false) {
                    final PDF2Word p2w = new PDF2Word();
                    final byte[] bytes = p2w.convertTextInChannel(input);
                    if (bytes != null && bytes.length > 0) {
                        final String file = Path.combine(getCrReport().getDataPath(0), md5 + ".docx");
                        try {
                            IOHelper.saveAsFile(bytes, file);
                            pdf2word = file;
                        } catch (final IOException e) {
                            e.printStackTrace();
                        } // 保存为本地文件
                    }
                }
                // docx 不存在
                if (pdf2word == null || new File(pdf2word).exists() == false) {
                    return;
                }

                // docx 已存在，转为docx处理
                this.setInstanceSource(new InputSource(pdf2word));
            }
        }

        //判断处理的是正文还是审计word
        final ReportSetting rs = this.isAuditWord ? this.getHtmlReport().getAuditreportSetting() : this.getHtmlReport().getReportSetting();

        final WordDocument doc = this.generateWordDocument(rs);
        if (doc != null && doc.getTemplate() != null) {
            final XmtContexts ctx = doc.getTemplate().getInstance().getContexts();
            // The setting's identifier and both period dates overwrite what generateWordDocument
            // placed in the contexts.
            ctx.company = rs.getDefaultIdentifier();
            ctx.reportEndDate = rs.getReportEndDate();
            ctx.reportStartDate = rs.getReportStartDate();

            // A fresh report holds the tagged document as its only DocumentFile, named by the
            // document's base URI.
            final WordReport report = new WordReport(doc.getTemplate());
            report.setReportSetting(rs);

            final DocumentFile item = new DocumentFile();
            item.setDocument(doc);
            item.setFileName(doc.getBaseURI());
            item.setTemplate(doc.getTemplate());
            item.setTaxonomySet(rs.getTaxonomySet());
            item.setMapping(doc.getMapping());
            report.getDocuments().add(item);

            final WordProcessContext wpc = new WordProcessContext();
            // Control information is saved and XBRL usage is set to ExportSilence for this
            // validation pass.
            wpc.setSaveControlInfo(true);
            wpc.setSaveWordDecimals(override);  // 返回覆盖原有word文件中文数字，或是模板中的文数字
            wpc.setValidateFormula(false); //关闭公式验证
            wpc.setValidateInstance(false); //关闭自动验证
            wpc.setXbrlUsage(XbrlUsage.ExportSilence);

            // The instance produced by validation replaces _instance, which both the base process
            // and the audit build below read.
            this._instance = report.validateReportAsync(wpc).getInstance();

            // Base-class processing runs only when content import is enabled; otherwise the result
            // is left only in _instance.
            if (this.isImportContent()) {
                if (this.isAuditWord) {
                    this.getHtmlReport().setReportSetting(this.getHtmlReport().getReportSetting()); //报告设置
                }
                super.process(corpFileID, override);
            }

            //加工普通内容和审计报告内容
            if (isAuditWord) {
                final String dataPath = this.getHtmlReport().getDataPath();
                // Plain string concatenation, so dataPath must end with a path separator for
                // Normal.docx to resolve inside that directory.
                final String normalTemplatePath = dataPath + "Normal.docx";
                WordDocument normalDoc = new WordDocument();
                try {
                    normalDoc.open(normalTemplatePath);
                    // Axis tagging is set and the initialized flag cleared before the DUMMY lookup
                    // below, so that lookup initializes the axes under axis tagging.
                    normalDoc.getMapping().setTaggingType(TaggingType.Axis);
                    normalDoc.setAxisInitialized(false);
                    normalDoc.getContentControl("DUMMY", null); //加载模板的axis轴
                    normalDoc.getTemplate().getInstance().getContexts().company = rs.getDefaultIdentifier();
                    final WordReport auditReport = new WordReport(normalDoc.getTemplate());
                    final WordBuilder builder = new WordBuilder(auditReport, this._instance);
                    final BuildOptions opt = new BuildOptions();
                    // Keeping content controls leaves the tags in the rebuilt document.
                    opt.setOption("word_keep_content_control", true);
                    builder.setBuildOptions(opt);
                    final DocumentFile docFile = new DocumentFile();
                    docFile.setDocument(normalDoc);
                    docFile.setTemplate(normalDoc.getTemplate());
                    docFile.setMapping(normalDoc.getMapping());
                    builder.build(null, docFile);
                } catch (final ValidateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected boolean loadXbrlInstance() throws IOException {
        if (getXbrl() != null) {
            return true;
        }
        return false;
    }

    public Boolean getIsAuditWord() {
        return isAuditWord;
    }

    public void setIsAuditWord(Boolean isAuditWord) {
        this.isAuditWord = isAuditWord;
    }
}
