/*
 * Installs report templates into the database and the template folder, and also unpacks help
 * archives. A path ending in Template.xlsx goes to an Excel installer, then to taxonomy building,
 * table creation and report info. A Word package with a mapping goes through more steps: its
 * template record is saved, control tags are shortened to short ids, and the renames reach the
 * mapping, scenario mappings and option documents. Mapping versions are logged in mapping.his,
 * HTML pages and .map files are written, then controls, outlines, pages and a menu tree are saved.
 * The installedFiles, dataTypeProcessor, templateId and controlIdMap fields are written during a
 * run, so calls on one instance work on shared state.
 */
package net.obsavex.cloud.word.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import net.obsavex.cloud.html.validation.WorkScenario;
import net.obsavex.cloud.html.validation.WorkScenarioConfig;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.data2db.Data2DbTableCreator;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.report.CrConceptMapping;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateControl;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.model.report.CrTemplateTag;
import net.obsavex.cloud.word.model.report.CrTemplateTree;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipCollection;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;
import org.xbrl.html.PageInfo;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.db.TemplateInstaller;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.tagging.IWordControl;
import org.xbrl.word.tagging.OpenXml2Page;
import org.xbrl.word.tagging.OutlineNode;
import org.xbrl.word.tagging.OutlineNodeCollection;
import org.xbrl.word.tagging.OutlineTree;
import org.xbrl.word.tagging.TopVisualElement;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WdParagraph;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtDts;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapPlaceholder;
import org.xbrl.word.template.mapping.MapSection;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.XdmHelper;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.io.compression.ZipInputStream;
import system.lang.MutableInteger;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

/**
 * Implements TemplateInstaller; services and the session factory are injected through the setters,
 * and the public entry points are install(List, Repository), install(String, Repository) and
 * installHelp.
 */
public class CloudTemplateInstallerImpl implements TemplateInstaller {
    private ApplicationContext appContext;
    private SessionFactory sessionFactory = null;
    private final static Logger logger = LoggerFactory.getLogger(CloudTemplateInstallerImpl.class);
    private TemplateServiceI templateService;
    private CrReportTypeServiceI reportTypeService;
    private HtmlReportProcessor htmlReportProcessor;
    /**
     * Per-thread value built by setXdbWordTemplate as templateId, then the separator "|^|", then
     * templateKey; other threads never see it.
     */
    private final static ThreadLocal<String> xdbWordTemplate = new ThreadLocal<String>();

    /**
     * Example: ("12", "abc") stores "12|^|abc" for the calling thread. A null or empty id removes
     * the value instead, so getXdbWordTemplate then returns null. The key is not checked, so a
     * null key gives "12|^|null".
     */
    public static void setXdbWordTemplate(String templateId, String templateKey) {
        if (templateId != null && templateId.length() != 0) {
            String value = new StringBuilder().append(templateId).append("|^|").append(templateKey).toString();
            xdbWordTemplate.set(value);
        }
        else
            xdbWordTemplate.remove();
    }

    /**
     * Reads only the calling thread's value; it is null if setXdbWordTemplate was never called on
     * this thread or was last called with an empty id.
     */
    public static String getXdbWordTemplate() {
        return xdbWordTemplate.get();
    }

    public HtmlReportProcessor getHtmlReportProcessor() {
        return htmlReportProcessor;
    }

    public void setHtmlReportProcessor(HtmlReportProcessor htmlReportProcessor) {
        this.htmlReportProcessor = htmlReportProcessor;
    }

    public CrReportTypeServiceI getReportTypeService() {
        return reportTypeService;
    }

    public void setReportTypeService(CrReportTypeServiceI reportTypeService) {
        this.reportTypeService = reportTypeService;
    }

    public TemplateServiceI getTemplateService() {
        return templateService;
    }

    public void setTemplateService(TemplateServiceI templateServiceImpl) {
        this.templateService = templateServiceImpl;
    }

    public TemplateOutlineServiceI getTemplateOutlineService() {
        return templateOutlineService;
    }

    public void setTemplateOutlineService(TemplateOutlineServiceI templateOutlineService) {
        this.templateOutlineService = templateOutlineService;
    }

    public TemplatePageServiceI getTemplatePageService() {
        return templatePageService;
    }

    public void setTemplatePageService(TemplatePageServiceI templatePageService) {
        this.templatePageService = templatePageService;
    }

    /**
     * Looks up the bean named "sessionFactory" only while no factory is set yet, so a factory
     * already injected through setSessionFactory is kept.
     */
    public void setApplicatonContext(ApplicationContext ctx) {
        appContext = ctx;
        if (appContext != null && sessionFactory == null) {
            sessionFactory = (SessionFactory) appContext.getBean("sessionFactory");
        }
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Only the first non-null factory is kept; later calls and null arguments are ignored,
     * whichever setter supplied the first one.
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        if (this.sessionFactory == null && sessionFactory != null) {
            this.sessionFactory = sessionFactory;
        }
    }

    /**
     * Paths already handled in the current batch, stored with backslashes. installFile adds a
     * folder's Template.xlsx here when it installs it next to a Word template, so the batch loop
     * skips that workbook later.
     */
    private List<String> installedFiles = new ArrayList<String>();
    /**
     * Created at the start of install(List) and set back to null at its end. It is handed to every
     * ExcelTemplateInstaller, so a single-file install outside a batch passes whatever value the
     * field holds, normally null.
     */
    private DataTypeProcessor dataTypeProcessor = null;
    private TemplateOutlineServiceI templateOutlineService;
    private TemplatePageServiceI templatePageService;

    /**
     * Forward slashes become backslashes so that the same path written either way matches in
     * isInstalledFile.
     */
    private void addInstalledFile(String file) {
        String f = file.replace('/', '\\');
        installedFiles.add(f);
    }

    /**
     * Matching is exact and case-sensitive after the slash change. Example: "C:/t/Axis/a.docx"
     * becomes "C:\t\Axis\a.docx", which contains "\Axis\", so it counts as installed and is
     * skipped even if it never was.
     */
    private boolean isInstalledFile(String file) {
        String f = file.replace('/', '\\');
        if (installedFiles.contains(f) || f.contains("\\Axis\\")) {
            return true;
        }
        return false;
    }

    /**
     * Batch entry: clears the installed list, creates one DataTypeProcessor shared by every file,
     * installs each path in order, then drops the processor. An exception from any file ends the
     * loop and propagates to the caller.
     */
    public void install(List<String> fileList, Repository rep) throws Exception {
        installedFiles.clear();
        dataTypeProcessor = new DataTypeProcessor(reportTypeService);
        for (String file : fileList) {
            // Order matters: a Template.xlsx listed after its Word template was already installed
            // as a side effect and is skipped here. Listed before it, the workbook is installed on
            // its own first.
            if (isInstalledFile(file))
                continue;
            install(file, rep);
        }
        dataTypeProcessor = null;
    }

    /**
     * Installs one file inside a Hibernate session. Null or empty paths are ignored. If the thread
     * has no session bound to sessionFactory, one is opened and bound for the duration; otherwise
     * the existing bound session is reused and left open for its owner.
     */
    @SuppressWarnings("deprecation")
    public void install(String normalFile, Repository rep) throws Exception {
        if (StringUtils.isEmpty(normalFile))
            return;

        // A resource is already present when the caller runs inside a Spring-managed transaction
        // or an open-session-in-view filter, and that session must then be shared rather than
        // replaced.
        boolean isNewSession = !TransactionSynchronizationManager.hasResource(sessionFactory);
        Session session = null;
        if (isNewSession) {
            session = sessionFactory.openSession();
            try {
                // Binding throws IllegalStateException when a resource is already bound. Only a
                // message starting with "Already" is tolerated and the opened session is still
                // used; any other IllegalStateException propagates.
                TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
            } catch (java.lang.IllegalStateException ex) {
                if (!ex.getMessage().startsWith("Already"))
                    throw ex;
            }
        } else {
            // The borrowed session is never flushed or closed here because isNewSession is false;
            // its owner handles both.
            session = ((SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory)).getSession();
            LogWatch.debug("Save InViewSession: " + normalFile);
        }

        try {
            installWithSession(session, normalFile, isNewSession, rep);
        } finally {
            // Only a session this method opened and bound is unbound and closed; the isOpen check
            // skips a session already closed by installWithSession.
            if (isNewSession) {
                TransactionSynchronizationManager.unbindResource(sessionFactory);
                if (session != null && session.isOpen())
                    session.close();
            }
        }
    }

    /**
     * Flushes only a session it owns, then closes it in the finally block. On failure it prints
     * the stack trace and, for a BatchUpdateException, also prints the exception JDBC chained to
     * it, then rethrows the original.
     */
    private void installWithSession(Session session, String normalFile, boolean isNewSession, Repository rep)
            throws Exception {

        try {
            installFile(normalFile, session, isNewSession, rep);

            if (isNewSession)
                session.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof java.sql.BatchUpdateException) {
                Exception e2 = ((java.sql.BatchUpdateException) e).getNextException();
                if (e2 != null) {
                    logger.info("batch update next exception ===");
                    e2.printStackTrace();
                }
            }
            throw e;
        } finally {
            if (session != null && isNewSession) {
                session.close();
            }
        }
    }

    /**
     * Appends the mapping version to the list kept per section in mapping.his. The key is
     * "name@sectionVersion" under the docType group. Example: section "s1" with version 2 and
     * mapVersion "3|" uses key "s1@2". An empty value becomes "3|", "1|" becomes "1|3|", and
     * "1|3|" is left unchanged.
     */
    private void recordMapVersion(MapSection section, String docType, String version, IniReader reader) {
        String key = new StringBuilder().append(section.getName()).append("@").append(section.getVersion().toString())
                .toString();
        String value = reader.getValue(docType, key);
        if (StringUtils.isEmpty(value)) {
            reader.setValue(docType, key, version);
        } else {
            if (!value.contains(version)) {
                reader.setValue(docType, key, new StringBuilder().append(value).append(version).toString());
            }
        }
    }

    /**
     * A fresh ExcelTemplateInstaller is built on every call but shares this instance's services
     * and the batch DataTypeProcessor. installFile passes loadOnly false for a standalone workbook
     * and true for the Template.xlsx found next to a Word template. The returned id comes from the
     * Excel installer.
     */
    private String installExcelTemplate(String file, Session session, boolean closeSession, boolean loadOnly) throws Exception {
        ExcelTemplateInstaller excelTemplateInstaller = new ExcelTemplateInstaller();
        excelTemplateInstaller.setTemplateInfo(templateControlService, templateService, templateOutlineService, templatePageService);
        excelTemplateInstaller.setReportTypeService(reportTypeService);
        excelTemplateInstaller.setDataTypeProcessor(dataTypeProcessor);
        return excelTemplateInstaller.install(file, session, closeSession, loadOnly);
    }

    /**
     * Builds the taxonomy for the given template file with the repository and template service;
     * BuildException and IOException propagate to the install call.
     */
    private void buildTaxonomy(String normalFile, Repository rep) throws BuildException, IOException {
        TaxonomyBuilder builder = new TaxonomyBuilder(normalFile);
        builder.setRepository(rep);
        builder.setTemplateService(templateService);
        builder.build();
    }

    /**
     * Id of the Word template being installed. The Word branch of installFile sets it from
     * saveTemplateRecord, and createOpenXmlPage, saveOutlineTree and saveReportInfo read it later.
     * The Excel branch uses a local variable instead, so the field keeps the value of the last
     * Word template.
     */
    private String templateId;

    /**
     * Two paths: workbooks named *Template.xlsx are installed and return early. Any other file is
     * opened as a Word package, and everything else only happens when that package carries a
     * DocumentMapping; without one the method writes nothing.
     */
    private void installFile(String normalFile, Session session, boolean closeSession, Repository rep) throws Exception {
        logger.info(normalFile);
        // Case-insensitive suffix test, so "x/Template.xlsx" and "x/MyTemplate.XLSX" both take the
        // Excel path.
        if (StringUtils.endsWithIgnoreCase(normalFile, "Template.xlsx")) {
            // This local shadows the templateId field, so the ids used by the three following
            // calls come from the Excel installer and the field stays unchanged.
            String templateId = installExcelTemplate(normalFile, session, closeSession, false);

            buildTaxonomy(normalFile, rep);

            // Tables are created after the taxonomy is built from the same file, then report
            // metadata is read from the workbook's folder.
            Data2DbTableCreator.createTable(normalFile, templateId, templateControlService);
            saveReportInfo(templateId, new File(normalFile).getParent());
            return;
        }

        InputStream in = null;
        try {
            File file = new File(normalFile);

            in = IOHelper.toInputStream(file);

            // The InputSource carries the file path as its system id next to the byte stream, so
            // the document knows where it was loaded from.
            WordDocument wordDoc = new WordDocument();
            InputSource source = new InputSource();
            source.setByteStream(in);
            source.setSystemId(normalFile);

            wordDoc.open(source, WdOpenOption.AllNoFix);
            DocumentMapping mapping = wordDoc.getMapping();
            if (mapping != null) {
                String folder = file.getParent().toString();
                // Base path without the .docx suffix (case-insensitive), e.g. "D:\T\r.docx" gives
                // "D:\T\r". It names the .map files, the sibling .xlsx and the HTML pages.
                String basePath = StringUtils.removeEndIgnoreCase(normalFile, ".docx");

                XmtTemplate unpackTemplate = wordDoc.getTemplate();
                // Assigns the field, not a local, so every later helper in this install sees the
                // id. It is null when the document has no template or when several rows share its
                // appKey.
                templateId = saveTemplateRecord(unpackTemplate, folder);

                // Concept DDL is synchronised from the template's taxonomy before tag shortening,
                // and only when enabled in the configuration.
                syncConceptDdl(unpackTemplate);

                // Renames tags in wordDoc and in the mapping in memory, and updates the database
                // and side files. It returns true whenever shortening is enabled, so with the
                // default setting the docx below is always rewritten.
                boolean modified = this.shortenControlTags(this.templateId, folder, wordDoc);

                // 因为重命名了mapping, 所以需要update.
                mapping.processHtmlRelationships();

                // The renamed package overwrites the source docx only when tags were shortened;
                // with shortening disabled the file on disk is left as it was.
                if (modified) {
                    FileOutputStream out = new FileOutputStream(normalFile);
                    try {
                        wordDoc.savePackage(out);
                    } finally {
                        out.close();
                    }
                }

                // mapping.his sits in the template folder and keeps, per docType, a "versions"
                // list plus one entry for each versioned section.
                if (unpackTemplate != null) {
                    String docType = unpackTemplate.getDocType().toString();
                    String hisFile = StorageGate.makePath(file.getParent(), "mapping.his");
                    IniReader reader = new IniReader(hisFile);

                    // Example: mapping version 1.2 gives mapVersion "1.2|". An empty "versions"
                    // becomes "1.2|", "1.0|" becomes "1.0|1.2|", and a list that already contains
                    // "1.2|" is left unchanged.
                    String version = reader.getValue(docType, "versions");
                    String mapVersion = new StringBuilder().append(mapping.getVersion().toString()).append("|")
                            .toString();
                    if (StringUtils.isEmpty(version)) {
                        reader.setValue(docType, "versions", mapVersion);
                    } else {
                        if (!version.contains(mapVersion)) {
                            reader.setValue(docType, "versions", new StringBuilder().append(version).append(mapVersion)
                                    .toString());
                        }
                    }
                    for (IMapInfo map : mapping.getMapItems()) {

                        if (map instanceof MapSection) {
                            MapSection section = (MapSection) map;
                            // Sections whose version is numerically zero are not recorded;
                            // compareTo makes 0 and 0.00 count the same.
                            if (BigDecimal.ZERO.compareTo(section.getVersion()) == 0)
                                continue;
                            recordMapVersion(section, docType, mapVersion, reader);
                        }
                    }

                    // The INI is written once, after the docType list and all section entries are
                    // updated.
                    reader.save(hisFile);
                }

                OpenXml2Page openxml2page = null;
                // HTML pages are built unless the configuration turns this off. Without them
                // openxml2page stays null and the menu tree step below is skipped.
                boolean isBuildHtmlPage = SystemConfig.getInstance().getBoolean("template.install.save.html.page", true);
                if (isBuildHtmlPage) {
                    // createOpenXmlPage also saves outline and page rows, and creates the template
                    // record itself if templateId is still empty.
                    openxml2page = createOpenXmlPage(wordDoc, folder, basePath);
                }

                // 保存mapping
                FastByteArrayOutputStream bytes = new FastByteArrayOutputStream();
                // The mapping is serialised once into memory after tag renaming, so both files
                // carry the short ids. It is then written twice: "basePath.map.<plain version>"
                // (e.g. "D:\T\r.map.1.2") and the unversioned "D:\T\r.map".
                mapping.save(bytes);
                String mappingFile = new StringBuilder().append(basePath).append(".map.")
                        .append(mapping.getVersion().toPlainString()).toString();
                IOHelper.saveAsFile(bytes.getInputStream(), mappingFile);
                IOHelper.saveAsFile(bytes.getInputStream(), new StringBuilder().append(basePath).append(".map")
                        .toString());

                // Taxonomy building comes after the .map files are on disk and before table
                // creation.
                buildTaxonomy(normalFile, rep);

                // 创建表
                Data2DbTableCreator.createTable(normalFile, templateId, templateControlService);

                // 导出Excel文件中的customXml.
                File excel = new File(new StringBuilder(basePath).append(".xlsx").toString());
                // The workbook checked here shares the docx base name (e.g. "D:\T\r.xlsx"); its
                // embedded custom XML parts are copied out.
                if (excel.exists()) {
                    extractCustomXml(excel);
                }

                // The folder-wide Template.xlsx is installed in load-only mode and recorded in
                // installedFiles, so a batch containing it won't install it a second time.
                String excelFile = new StringBuilder(folder).append(File.separator).append("Template.xlsx").toString();
                if (new File(excelFile).exists()) {
                    addInstalledFile(excelFile);
                    installExcelTemplate(excelFile, session, closeSession, true);
                }

                // 保存报表数据.
                saveReportInfo(this.templateId, folder);

                // Control rows are written only when template.ini selects the matching context id
                // naming; the check is inside saveTemplateControls.
                saveTemplateControls(templateId, wordDoc, folder);

                // 生成菜单数据.
                if (templateService.isTableExists("CR_TEMPLATE_TREE") && openxml2page != null) {
                    // Menu data needs both the CR_TEMPLATE_TREE table and the HTML outline. Any
                    // failure here, such as duplicate keys in the concept or outline maps, is
                    // logged and does not stop the install.
                    try {
                        XmtTemplate template = wordDoc.getTemplate();
                        Map<String, Map<String, Object>> map = loadConceptMap(template);
                        // loadConceptMap clears the stored concept rows for this DTS before
                        // returning, and the tree is saved only when at least one concept row was
                        // found.
                        if (!map.isEmpty()) {
                            OutlineTree outline = openxml2page.getOutline();
                            this.saveOutlineTree(outline, map, wordDoc);
                        }
                    } catch (Exception e) {
                        logger.error("生成菜单树异常！", e);
                    }
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught, printed and rethrown; every other exception propagates
            // unchanged. The finally block closes the input stream either way.
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private TemplateControlServiceI templateControlService;
    /**
     * Points to the tag-to-control-id map loaded in shortenControlTags, which then adds the newly
     * assigned ids to that same map.
     */
    private Map<String, String> controlIdMap;

    public TemplateControlServiceI getTemplateControlService() {
        return templateControlService;
    }

    public void setTemplateControlService(TemplateControlServiceI templateControlService) {
        this.templateControlService = templateControlService;
    }

    /**
     * Stores one control row per mapped section, with its page and its position on that page. The
     * whole step runs only when template.ini in the folder has [xbrl] context_id_naming equal to
     * "GMJJ"; a missing file or another value returns without writing.
     */
    private void saveTemplateControls(String templateId, WordDocument doc, String folder) {
        {
            String tempIni = StorageGate.makePath(folder, "template.ini");
            try {
                IniReader ini = new IniReader(tempIni);
                String value = ini.getValue("xbrl", "context_id_naming");
                if (!"GMJJ".equals(value)) {
                    return;
                }
            } catch (IOException e) {
                logger.info("读取template.ini异常" + e.getMessage());
                return;
            }
        }
        DocumentMapping mapping = doc.getMapping();
        List<CrTemplateControl> controls = new ArrayList<CrTemplateControl>();
        // The page-to-controls map comes from the HtmlReportProcessor when one is injected;
        // otherwise Normal.page is read from disk as JSON.
        String normalPage = Data2DbProcessor.UnityPrefix(StorageGate.makePath(folder, "Normal.page"));
        PageLinkedMaps linkedMap = null;
        if (this.getHtmlReportProcessor() != null) {
            linkedMap = this.getHtmlReportProcessor().loadTemplatePageLinkedControls(normalPage);
        } else {
            // Without a processor, a missing Normal.page ends the step, since there is then
            // nothing to order the controls by.
            if (!new File(normalPage).exists()) {
                logger.info("未找到Normal.page");
                return;
            }
            String content = IOHelper.readAllUtf8(normalPage);
            linkedMap = JSonHelper.readValue(content, PageLinkedMaps.class);
        }

        if (linkedMap == null) {
            logger.info("Normal.page为空");
            return;
        }
        Map<String, Integer> orderIndexMap = new HashMap<String, Integer>();
        Map<String, String> pageMap = new HashMap<String, String>();

        // Inverts the page lists. Example: {"p1":["a","b"], "p2":["c"]} gives orders a=0, b=1, c=0
        // and pages a,b to p1 and c to p2. A code listed under two pages keeps the page iterated
        // last.
        for (String pageCode : linkedMap.keySet()) {
            List<String> codes = linkedMap.get(pageCode);
            for (int i = 0; i < codes.size(); i++) {
                orderIndexMap.put(codes.get(i), i);
                pageMap.put(codes.get(i), pageCode);
            }

        }

        // Only MapSection entries become rows, with tag id and control id both set to the mapping
        // key. Sections absent from Normal.page get a null page and order.
        for (Entry<String, IMapInfo> e : mapping.getAllMapping().entrySet()) {
            String controlId = e.getKey();
            IMapInfo mapInfo = e.getValue();
            if (mapInfo instanceof MapSection) {
                CrTemplateControl tc = new CrTemplateControl();
                tc.setTagId(controlId);
                tc.setControlId(controlId);
                tc.setTemplateId(templateId);
                String caption = ((MapSection) mapInfo).getTitle();
                tc.setControlCaption(caption);
                tc.setPageId(pageMap.get(controlId));
                tc.setControlOrder(orderIndexMap.get(controlId));
                controls.add(tc);
            }
        }

        // The whole list for the template goes to the service in one call.
        templateControlService.updateTemplateControls(templateId, controls);
    }

    /**
     * 加载标签信息.
     * 
     * @return 以标签中concept QNAME作为key，标签原始属性作为value
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Map<String, Map<String, Object>> loadConceptMap(XmtTemplate template) {
        // Starts with an empty map, which is returned unchanged when the active DTS has no office
        // schema; installFile then skips the menu tree.
        Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
        String dts = template.getInstance().getActiveDts().getOfficeSchema();
        if (StringUtils.isNotEmpty(dts)) {
            // One row per concept of the DTS registered under this entry URL. The left join keeps
            // concepts without an index row, so their INDEX_ID, ENTRY_ID and DATA_TYPE are null.
            String sql = "select CONCEPT_QNAME NAME, CONCEPT_CODE CODE,a.DTS_ID,b.INDEX_ID, b.ENTRY_ID,b.DATA_TYPE from IM_DTS_CONCEPT a left join IM_INDEX b on a.INDEX_ID = b.INDEX_ID where DTS_ID = (select DTS_ID from IM_DTS_REGISTRY where DTS_ENTRY_URL = :officeSchema)";
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("officeSchema", dts);
            List<Map<String, Object>> list = templateService.findBySql(sql, param);

            // The concept relation rows are deleted before the concept rows because the first
            // delete selects relations through the concept ids. Both deletes run whenever the
            // schema is set, even if the query found nothing.
            templateService.executeSql(
                    "delete from TEMPLATE_CONCEPT_RELATION where CONCEPT_ID in (select ID from TEMPLATE_CONCEPT where DTS = (select CODE from TEMPLATE_CONCEPT_CONFIG where DTS = :officeSchema))",
                    param);
            templateService.executeSql("delete from TEMPLATE_CONCEPT where DTS = (select CODE from TEMPLATE_CONCEPT_CONFIG where DTS = :officeSchema)",
                    param);

            if (list != null && !list.isEmpty()) {
                // Keys are the NAME column values. Collectors.toMap throws IllegalStateException
                // on a duplicate name, which the caller in installFile catches and logs.
                map = (Map) list.stream().collect(Collectors.toMap(i -> i.get("NAME"), i -> i));
            }
        }
        return map;
    }

    /**
     * 保存菜单信息.
     * 
     * @param outline
     *            菜单
     * @param map
     *            概念名称到DTS的映射
     */
    private void saveOutlineTree(OutlineTree outline, Map<String, Map<String, Object>> map, WordDocument doc) {
        // Builds CR_TEMPLATE_TREE and CR_TEMPLATE_TAG rows from the outline and replaces the
        // template's stored rows with them. It needs a non-empty templateId field. Outline ids are
        // looked up by outline text, and toMap throws if two outlines share a text. When no tree
        // node was built, the database is not touched.
        List<CrTemplateTree> list = new ArrayList<CrTemplateTree>();
        ArrayList<CrTemplateTag> models = new ArrayList<CrTemplateTag>();
        if (outline != null && StringUtils.isNotEmpty(templateId)) {
            Map<String, String> map2 = null;
            List<CrTemplateOutline> models2 = templateOutlineService.findByTemplateId(templateId);
            if (models2 != null) {
                map2 = models2.stream().collect(Collectors.toMap(CrTemplateOutline::getOutlineText, CrTemplateOutline::getId));
            }
            Map<String, CrTemplateTree> map3 = new HashMap<String, CrTemplateTree>();
            // One counter numbers every tree row, outline nodes and concept leaves alike, starting
            // at 1 and carried through the recursion.
            int id = 1;
            for (OutlineNode node : outline.getRootNode().getNodes()) {
                id = this.buildTreeNode(id, null, map2, map3, node, list, models, map, doc);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        // Old rows are deleted only after the new list is known to be non-empty; the new rows are
        // then written inside the service's doWork.
        templateService.executeSql("delete from CR_TEMPLATE_TREE where TEMPLATE_ID = '" + templateId + "'");
        templateService.executeSql("delete from CR_TEMPLATE_TAG where TEMPLATE_ID = '" + templateId + "'");
        SaveTemplateTreeWork worker = new SaveTemplateTreeWork(list, models, templateId);
        templateService.doWork(worker);
    }

    /**
     * Adds a row for the outline node, then leaf rows for the concepts it holds, then recurses
     * into its children, and returns the next free id. A node's own content is the run of
     * top-level elements from its paragraph up to its first child's paragraph, or up to the next
     * node's paragraph when it has no children.
     */
    private int buildTreeNode(int id, CrTemplateTree parent, Map<String, String> map, Map<String, CrTemplateTree> maps, OutlineNode node,
            List<CrTemplateTree> list, List<CrTemplateTag> models, Map<String, Map<String, Object>> map2, WordDocument doc) {
        List<TopVisualElement> elements = doc.getTopVisualElements();
        CrTemplateTree tree = new CrTemplateTree();
        list.add(tree);
        tree.setText(node.getText());
        // Nodes are registered by text so a later child can find its parent row; two nodes with
        // the same text keep the later one.
        maps.put(node.getText(), tree);
        tree.setPageId(node.getPageId());
        if (node.getParentNode() != null) {
            CrTemplateTree t = maps.get(node.getParentNode().getText());
            if (t != null) {
                tree.setParentId(t.getId());
            }
        }
        // A non-null parent argument overrides the parent id looked up by text. Paths list
        // ancestor ids between commas: a root with id 1 gets ",1,", and a child with id 4 under it
        // gets ",1,4,".
        if (parent != null) {
            tree.setParentId(parent.getId());
            tree.setPath(new StringBuilder(parent.getPath()).append(id).append(",").toString());
        } else {
            tree.setPath(new StringBuilder(",").append(id).append(",").toString());
        }
        String outlineId = null;
        if (map != null) {
            outlineId = map.get(tree.getText());
            tree.setOutlineId(outlineId);
        }
        Integer firstId = null;
        // Nodes with children are typed "role". firstId is the index of the first child's
        // paragraph among the document's top-level visual elements.
        if (node.hasChildren()) {
            firstId = elements.indexOf(node.getNodes().get(0).getParagraph());
            tree.setType("role");
        }
        tree.setId(id);
        id++;
        // Without a next node, or when its paragraph is not a top-level element, the range runs to
        // the last element. That index is excluded by the loop's "<" bound.
        int stopIndex = elements.size() - 1;
        OutlineNode nextParagraph = node.getNextNode();
        if (nextParagraph != null) {
            int nStopIndex = elements.indexOf(nextParagraph.getParagraph());
            if (nStopIndex != -1) {
                stopIndex = nStopIndex;
            } else {
                stopIndex = elements.size() - 1;
            }
        }
        // Scanning is skipped only when the node has children and its first child's paragraph sits
        // exactly at the stop index; leaf nodes are always scanned.
        if ((firstId == null || firstId != stopIndex) || !node.hasChildren()) {
            int startIndex = 0;
            WdParagraph paragraph = node.getParagraph();
            if (paragraph != null) {
                startIndex = elements.indexOf(paragraph);
            }
            // For a node with children the scan ends at the first child's paragraph, so content
            // below the children is credited to them in their own calls.
            stopIndex = firstId != null ? firstId : stopIndex;
            // Concepts already turned into leaf rows under this node, so each concept appears at
            // most once per node.
            ArrayList<String> exitsConceptName = new ArrayList<String>();
            for (int i = startIndex; i < stopIndex; i++) {
                TopVisualElement e = elements.get(i);
                if (e instanceof WdParagraph) {
                    // A paragraph's own controls are used when it has any; otherwise the content
                    // control enclosing the paragraph, if there is one, stands in for it.
                    List<IWordControl> ccs = XdmHelper.getChildControls((XdmElement) elements.get(i));
                    if (!ccs.isEmpty()) {
                        for (IWordControl c : ccs) {
                            addTemplateTag(map2, models, node, c, doc.getMapping(), outlineId);
                            id = addTreeItemForTag(map2, doc, list, id, node, tree, exitsConceptName, c.getTag());
                        }
                    } else {
                        WdContentControl cc = XdmHelper.getParentContentControl((WdParagraph) e);
                        if (cc != null) {
                            addTemplateTag(map2, models, node, cc, doc.getMapping(), outlineId);
                            id = addTreeItemForTag(map2, doc, list, id, node, tree, exitsConceptName, cc.getTag());
                        }
                    }
                } else {
                    // Any top-level element that is not a paragraph is handled as a table and read
                    // through its logical rows and primary cells.
                    WdTable table = (WdTable) e;

                    List<WdLogicRow> rows = table.getLogicRows();
                    if (rows != null) {
                        List<String> ts = new ArrayList<String>();
                        for (WdLogicRow row : rows) {
                            for (WdLogicCell cell : row.getCells()) {
                                List<IWordControl> cs = cell.getPrimaryCell().getCellControls();
                                if (!cs.isEmpty()) {
                                    for (IWordControl c : cs) {
                                        // A tag row is added for every cell control, even a
                                        // repeated one, while ts lets only the first cell with a
                                        // given tag in this table try to add a tree leaf.
                                        addTemplateTag(map2, models, node, c, doc.getMapping(), outlineId);
                                        if (ts.contains(c.getTag())) {
                                            continue;
                                        }
                                        ts.add(c.getTag());
                                        id = addTreeItemForTag(map2, doc, list, id, node, tree, exitsConceptName, c.getTag());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (OutlineNode child : node.getNodes()) {
            id = this.buildTreeNode(id, tree, map, maps, child, list, models, map2, doc);
        }
        return id;
    }

    /**
     * 保存模板标签.
     */
    private void addTemplateTag(Map<String, Map<String, Object>> map2, List<CrTemplateTag> models, OutlineNode node, IWordControl c,
            DocumentMapping mapping, String outlineId) {
        // Builds one tag row. When the mapping knows the tag it adds the map type, the parent map
        // name, the concept, and the concept code from the concept map. The outline id, page and
        // outline text of the enclosing node are set in every case.
        CrTemplateTag m2 = new CrTemplateTag();
        m2.setTag(c.getTag());
        IMapInfo ymap = mapping.getMapping(c.getTag());
        if (ymap != null) {
            m2.setTagType(ymap.getMapType().toString());
            if (ymap.getParent() != null) {
                m2.setParentTag(ymap.getParent().getName());
            }
            m2.setConceptName(ymap.getConcept());
            Map<String, Object> map = map2.get(ymap.getConcept());
            if (map != null) {
                m2.setConceptCode((String) map.get("CODE"));
            }
        }
        m2.setOutlineId(outlineId);
        m2.setPageId(node.getPageId());
        m2.setOutlineText(node.getText());
        models.add(m2);
    }

    /**
     * 同一菜单中同一概念仅在菜单树中添加一次.
     */
    @SuppressWarnings("unchecked")
    private int addTreeItemForTag(Map options, WordDocument doc, List<CrTemplateTree> list, int id, OutlineNode node, CrTemplateTree parent,
            List<String> exitsConceptName, String tag) {
        // Returns id unchanged when the tag has no mapping item, or when its concept is null,
        // "label", "__NOTE", starts with "biaoti:" or was already added for this node. Otherwise
        // it adds one leaf row and returns id + 1.
        MapItemType item = doc.getMapping().getItem(tag);
        if (item != null) {
            String concept = item.getConcept();
            if (concept == null || concept.equals("label") || concept.equals("__NOTE") || exitsConceptName.contains(concept)
                    || concept.startsWith("biaoti:")) {
                return id;
            }
            CrTemplateTree tt = new CrTemplateTree();
            tt.setText(item.getLabel());
            tt.setConceptName(concept);
            tt.setTag(tag);
            // Concept metadata comes from the DTS query row. A concept missing from it still gets
            // a leaf, just without code, type, DTS, index or entry ids.
            Map<String, Object> map = (Map<String, Object>) options.get(concept);
            if (map != null) {
                tt.setConceptCode((String) map.get("CODE"));
                tt.setType((String) map.get("DATA_TYPE"));
                tt.setDtsId((String) map.get("DTS_ID"));
                tt.setIndexId((String) map.get("INDEX_ID"));
                tt.setEntryId((String) map.get("ENTRY_ID"));
            }
            // Example: parent path ",2," and id 7 give path ",2,7,", and the method returns 8. The
            // leaf takes its outline id from the parent row and its page from the node.
            tt.setPath(new StringBuilder(parent.getPath()).append(id).append(",").toString());
            tt.setOutlineId(parent.getOutlineId());
            tt.setPageId(node.getPageId());
            tt.setId(id);
            tt.setParentId(parent.getId());
            id++;
            list.add(tt);
            exitsConceptName.add(concept);
        }
        return id;
    }

    /*
     * 缩短ContentControls的标签值.
     */
    private boolean shortenControlTags(String templateId, String folder, WordDocument wordDoc) throws IOException {
        // Shortening is on unless the configuration disables it; returning false leaves the
        // document, mapping and files untouched.
        SystemConfig config = SystemConfig.getInstance();
        boolean isShorten = config.getBoolean("template.install.shorten.cc.tag", true);
        if (!isShorten)
            return false;

        // Stored tag-to-control-id pairs for this template. New assignments are added to this same
        // map, which also drives all renaming below.
        final Map<String, String> idMap = templateControlService.findByTemplateId(templateId);
        this.controlIdMap = idMap;

        // Reverse index of the ids already taken, sized so 1.25 × entries fits, used to skip
        // numbers that collide with stored ids.
        Map<String, String> reverseMap = new HashMap<String, String>((int) (idMap.size() * 1.25f));
        for (Entry<String, String> e : idMap.entrySet()) {
            reverseMap.put(e.getValue(), e.getKey());
        }

        // Numbering continues after the number of stored entries, e.g. 3 stored pairs make the
        // first new id number 4.
        int count = idMap.size();
        DocumentMapping mapping = wordDoc.getMapping();
        // 为尚无控件ID的映射分配短ID
        for (Entry<String, IMapInfo> e : mapping.getAllMapping().entrySet()) {
            String tag = e.getKey();
            // Only mapping keys starting with '_' (and an empty key) get new ids; other keys and
            // keys that already have a stored id are skipped.
            if (tag.length() > 0 && tag.charAt(0) != '_') {
                continue;
            }

            IMapInfo mapInfo = e.getValue();
            String controlId = idMap.get(tag);
            if (controlId != null) {
                continue;
            }

            String idPrefix = "i";
            // The prefix follows the map type: tuples "t", regions "r", placeholders "h", other
            // types "i". Sections and page placeholders keep their tag as control id, so they are
            // stored but not shortened.
            switch (mapInfo.getMapType()) {
            case Tuple:
                idPrefix = "t";
                break;
            case Section:
                idPrefix = null;
                controlId = tag;
                break;
            case Region:
                idPrefix = "r";
                break;
            case Placeholder:
                idPrefix = "h";
                if (mapInfo instanceof MapPlaceholder && ((MapPlaceholder) mapInfo).isPage()) {
                    idPrefix = null;
                    controlId = tag;
                }
                break;
            default:
                break;
            }

            // One counter serves every prefix. Example with 3 stored pairs: a tuple gets "t4",
            // then an item gets "i5". If "t4" was already a stored id, the tuple takes "t5"
            // instead.
            if (idPrefix != null) {
                controlId = new StringBuilder(idPrefix).append(++count).toString();
                while (reverseMap.containsKey(controlId)) {
                    controlId = new StringBuilder(idPrefix).append(++count).toString();
                }
            }

            CrTemplateControl tc = new CrTemplateControl();
            tc.setTagId(tag);
            tc.setControlId(controlId);
            tc.setTemplateId(templateId);

            // Each new pair is saved right away and added to idMap so the renaming below includes
            // it.
            templateControlService.saveOrUpdate(tc);
            idMap.put(tag, controlId);
        }

        // 改名docx中所有的ContentControl.
        for (Entry<String, String> e : idMap.entrySet()) {
            // Every content control still carrying the old tag is retagged; tags with no controls
            // in the document are skipped.
            List<WdContentControl> ccs = wordDoc.getContentControlsFromName(e.getKey());
            if (ccs == null)
                continue;

            for (IWordControl cc : ccs) {
                cc.setTag(e.getValue());
            }
        }
        // The document cache is reset after all controls are retagged and before the mapping is
        // renamed.
        wordDoc.resetCache();

        // 改名mapping中的名称.
        mapping.rename(idMap);

        // Scenario mappings in the folder are renamed with the same map so they keep matching the
        // shortened tags.
        renameScenarioMappings(folder, idMap);

        // Each .docx in the "options" subfolder is reopened and its controls retagged through
        // idMap. A file is rewritten only if at least one tag changed, and a failure on one file
        // is printed while the loop goes on with the next.
        String optsFolder = StorageGate.makePath(folder, "options");
        File fileFolder = new File(optsFolder);
        if (fileFolder.exists()) {
            for (File file : fileFolder.listFiles()) {
                if (StringUtils.endsWithIgnoreCase(file.getName(), ".docx")) {
                    try {
                        String filename = file.getCanonicalPath();
                        InputSource source = new InputSource();
                        source.setSystemId(filename);
                        source.setByteStream(IOHelper.toInputStream(file));

                        WordDocument doc2 = new WordDocument();
                        doc2.open(source, WdOpenOption.All);
                        List<WdContentControl> ccs2 = doc2.getContentControls();
                        int saveCount = 0;
                        for (WdContentControl cc : ccs2) {
                            String oldTag = cc.getTag();
                            if (oldTag == null)
                                continue;
                            String tag = idMap.get(oldTag);
                            if (tag != null) {
                                cc.setTag(tag);
                                saveCount++;
                            }
                        }

                        if (saveCount > 0) {
                            FileOutputStream out = new FileOutputStream(filename);
                            try {
                                doc2.savePackage(out);
                            } finally {
                                out.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Returns true even when no tag changed, since installFile only needs to know that
        // shortening ran.
        return true;
    }

    /**
     * For each scenario in scenario.xml that has a mapping, renames it through idMap and saves it
     * to its own file, resolved against the folder. A missing scenario.xml means nothing to do,
     * and any Throwable is logged rather than thrown.
     */
    private void renameScenarioMappings(String folder, Map<String, String> idMap) {
        try {
            String scenarioFile = Path.combine(folder, "scenario.xml");
            if (new File(scenarioFile).exists()) {
                WorkScenarioConfig scenarios = new WorkScenarioConfig();
                scenarios.load(scenarioFile);

                for (WorkScenario scenario : scenarios.getScenarios()) {
                    DocumentMapping scenarioMapping = scenario.getScenarioMapping();
                    if (scenarioMapping == null)
                        continue;
                    scenarioMapping.rename(idMap);
                    // 保存数据!
                    String filename = Path.combine(folder, scenario.getScenarioMappingFile());
                    scenarioMapping.save(filename);

                    logger.info("Save scenario mapping: {}", filename);
                }
            }
        } catch (Throwable e) {
            logger.error("rename scenario mapping", e);
        }

    }

    /**
     * 创建HTML格式.
     */
    private OpenXml2Page createOpenXmlPage(WordDocument doc, String folder, String basePath) {
        // The converter class can be replaced through "openxml2page.class". It is created through
        // its no-argument constructor, and any failure to load or create it falls back to the
        // default OpenXml2Page.
        SystemConfig config = SystemConfig.getInstance();
        String converterClsName = config.getString("openxml2page.class");

        OpenXml2Page openxml2page = null;
        if (StringUtils.isEmpty(converterClsName)) {
            openxml2page = new OpenXml2Page();
        } else {
            try {
                Class<?> cls = Class.forName(converterClsName);
                openxml2page = (OpenXml2Page) cls.newInstance();
            } catch (Throwable e) {
                e.printStackTrace();

                openxml2page = new OpenXml2Page();
            }
        }
        // Script, stylesheet, attachment page and ignore-key settings come straight from the
        // configuration; the standard-control flag defaults to false.
        openxml2page.setIgnoreKey(config.getString("template.map.ignoreKey"));
        openxml2page.setWordHtmlJs(config.getString("cloud.editor.js.href"));
        openxml2page.setWordHtmlCss(config.getString("audit.html.word.css"));
        openxml2page.setAttachmentPage(config.getString("cloud.editor.attachment.page.href"));
        openxml2page.setStandardControl(config.getBoolean("cloud.editor.control.standard", false));

        // Only the file name is passed on: "D:\T\r" becomes "r". '/' is tried first and '\' only
        // when there is no '/'.
        int p = basePath.lastIndexOf("/");
        if (p == -1)
            p = basePath.lastIndexOf("\\");
        if (p != -1)
            basePath = basePath.substring(p + 1);
        openxml2page.toHtmlPages(doc, folder, basePath);

        // Uses the id from installFile. If that is empty, a record is saved from the converter's
        // template, but only into this local variable, so the field stays empty.
        String templateId = this.templateId;
        if (StringUtils.isEmpty(templateId)) {
            templateId = saveTemplateRecord(openxml2page.getTemplate(), folder);
        }
        // Outlines need a template id. Pages are saved afterwards in every case, even when the id
        // is null or empty.
        if (!StringUtils.isEmpty(templateId)) {
            saveOutlines(templateId, openxml2page.getOutline(), openxml2page.getPageInfo());
        }

        savePages(templateId, openxml2page.getPageInfo());

        return openxml2page;
    }

    /**
     * Joins regulator, report class, report type, guideline date and industry with "|", e.g.
     * "R|C|T|G|I". Null parts appear as "null", and saveTemplateRecord matches on this exact
     * string.
     */
    private String buildAppKey(XmtTemplate template) {
        StringBuilder sb = new StringBuilder();
        sb.append(template.getRegulator()).append("|");
        sb.append(template.getReportClass()).append("|");
        sb.append(template.getReportType()).append("|");
        sb.append(template.getGuidelineDate()).append("|");
        sb.append(template.getIndustry());
        return sb.toString();
    }

    /**
     * 确保报告类型有效!
     */
    private CrReportType ensureReportType(String reportType, String reportName) {
        // An empty report type gives null, so the template gets no report type. An unknown id is
        // created with the given name; an existing type is returned without being updated.
        if (StringUtils.isEmpty(reportType))
            return null;
        CrReportType rt = this.reportTypeService.getById(reportType);
        if (rt == null) {
            rt = new CrReportType();
            rt.setId(reportType);
            rt.setName(reportName);
            this.reportTypeService.save(rt);
        }
        return rt;
    }

    /**
     * Creates or updates the template row matched by appKey and returns its id, or null. The
     * folder must contain "Template", or substring gets -1 and throws. Example:
     * "D:\data\Template\A\B" gives relative path "Template/A/B".
     */
    private String saveTemplateRecord(XmtTemplate unpackTemplate, String folder) {
        String relativePath = folder.substring(folder.indexOf("Template"));
        relativePath = StringUtils.replace(relativePath, "\\", "/");
        if (unpackTemplate == null) {
            logger.error("unpack template is null -> " + folder);
            return null;
        }
        String appKey = buildAppKey(unpackTemplate);
        String periodType = null;
        // Period type "Q" is set only when the regulator text contains the fixed literal checked
        // here and the report type is one of IR0001 to IR0004; otherwise no period type is set.
        if (unpackTemplate.getRegulator() != null) {
            if (unpackTemplate.getRegulator().contains("保监会")) {
                String reportType = unpackTemplate.getReportType();
                if ("IR0004".equals(reportType) || "IR0003".equals(reportType) || "IR0002".equals(reportType)
                        || "IR0001".equals(reportType)) {
                    periodType = "Q";
                }
            }
        }

        String hql = "from CrTemplate where appKey = :appKey";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("appKey", appKey);
        List<CrTemplate> list = templateService.find(hql, param);
        // Several rows with one appKey are logged and null is returned, so installFile goes on
        // with a null template id.
        if (list.size() > 1) {
            logger.error("db cr_template error: " + appKey);
            return null;
        }

        if (list.size() == 1) {
            CrTemplate template = list.get(0);
            template.setIndustry(unpackTemplate.getIndustry());
            template.setModifyDate(new Date());
            template.setName(unpackTemplate.getTitle());
            CrReportType rt = this.ensureReportType(unpackTemplate.getReportType(), unpackTemplate.getReportName());
            template.setReportType(rt);
            // An optional system property sets the publish date. java.sql.Date.valueOf needs the
            // yyyy-[m]m-[d]d form, and any parse error is printed and ignored.
            String dateStr = System.getProperty("ISSUE_TEMPLATE_VERSION_DATE");
            if (!StringUtils.isEmpty(dateStr)) {
                try {
                    template.setPublishDate(java.sql.Date.valueOf(dateStr));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            template.setRelativePath(relativePath);
            // An existing period type is only overwritten, never cleared, when this template has
            // none.
            if (!StringUtils.isEmpty(periodType)) {
                template.setPeriodType(periodType);
            }
            templateService.save(template);

            return template.getId();
        } else {
            CrTemplate template = new CrTemplate();

            template.setAppKey(appKey);
            template.setName(unpackTemplate.getTitle());

            // A fixed far-future date is the fallback when the guideline date is empty or does not
            // parse. The report year below comes from whichever date is used.
            java.sql.Date reportDate = java.sql.Date.valueOf("4000-01-01");
            if (!StringUtils.isEmpty(unpackTemplate.getGuidelineDate())) {
                try {
                    reportDate = java.sql.Date.valueOf(unpackTemplate.getGuidelineDate());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            template.setReportMarkDate(reportDate);

            String dateStr = System.getProperty("ISSUE_TEMPLATE_VERSION_DATE");
            if (!StringUtils.isEmpty(dateStr)) {
                try {
                    template.setPublishDate(java.sql.Date.valueOf(dateStr));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            CrReportType rt = this.ensureReportType(unpackTemplate.getReportType(), unpackTemplate.getReportName());
            template.setReportType(rt);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(reportDate);

            template.setReportYear(calendar.get(Calendar.YEAR));
            template.setIndustry(unpackTemplate.getIndustry());
            template.setModifyDate(new Date());
            template.setRelativePath(relativePath);

            // Ids are decimal strings. The search starts at row count + 1 and counts up until
            // unused, e.g. 5 rows with ids 1-4 and 6 try 6 (taken), then use 7.
            long nextId = templateService.count() + 1;
            while (templateService.getById(Long.toString(nextId)) != null)
                nextId++;

            template.setId(Long.toString(nextId));
            if (!StringUtils.isEmpty(periodType)) {
                template.setPeriodType(periodType);
            }
            templateService.save(template);
            return template.getId();
        }
    }

    /**
     * Report metadata from the folder is written through ObjectMetaInstaller in the service's
     * doWork; any failure is logged and not thrown.
     */
    private void saveReportInfo(String templateId, String folder) {
        try {
            ObjectMetaInstaller installer = new ObjectMetaInstaller(templateId, folder);
            templateService.doWork(installer);
        } catch (Throwable e) {
            logger.error("save report info ", e);
        }
    }

    /**
     * Rebuilds the outline rows of a template from the outline tree. Only nodes that carry a page
     * id are kept. Top-level nodes and their descendants get one running order number, and a
     * numeric id is allocated unless an existing row with the same text is reused.
     */
    private void saveOutlines(String templateId, OutlineTree outlineTree, Map<String, PageInfo> pageInfos) {
        String sql = "from CrTemplateOutline where templateId = :tempalteId order by outlineOrder desc";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("tempalteId", templateId);

        Map<String, Object> param2 = new HashMap<String, Object>();
        param2.put("templateId", templateId);
        // The SQL delete runs before the HQL query; rows the query still returns are matched by
        // outline text and their ids are reserved so new rows don't take them.
        templateOutlineService.executeSql("delete from cr_template_outline where template_id = :templateId", param2);

        Set<String> allIds = new HashSet<String>();
        List<CrTemplateOutline> list = templateOutlineService.find(sql, param);
        CrTemplateOutline[] array = list.toArray(new CrTemplateOutline[list.size()]);
        Map<String, CrTemplateOutline> map = new HashMap<String, CrTemplateOutline>();
        for (CrTemplateOutline node : array) {
            allIds.add(node.getId());
            String key = node.getOutlineText();
            if (!StringUtils.isEmpty(key)) {
                map.put(key, node);
            }
        }

        OutlineSaveContext ctx = new OutlineSaveContext();
        ctx.templateId = templateId;
        ctx.tree = outlineTree;
        ctx.pageInfos = pageInfos;
        ctx.usedIds = allIds;

        // Running counter shared with addChildOutlines; it sets both the outline order and the
        // starting point for new ids.
        MutableInteger id = new MutableInteger(0);
        OutlineNodeCollection nodes = outlineTree.getRootNode().getNodes();
        for (Iterator<OutlineNode> it = nodes.iterator(); it.hasNext();) {
            OutlineNode node = it.next();
            String title = node.getText();
            // A final top-level node whose title equals this fixed literal is left out; the same
            // title elsewhere in the list is kept.
            boolean finalSection = "文档结束".equals(title) && nodes.indexOf(node) == nodes.size() - 1;
            if (finalSection)
                continue;

            CrTemplateOutline m = null;
            id.add(1);
            m = map.get(title);
            // A node without a page id is skipped whether or not a row matches its text, and its
            // children are never visited.
            if (m != null) {
                if (StringUtils.isEmpty(node.getPageId())) {
                    continue;
                } else {
                    list.remove(m);
                }
            } else if (!StringUtils.isEmpty(node.getPageId())) {
                m = new CrTemplateOutline();
                m.setTemplateId(templateId);
                m.setId(ctx.allocateId(id.intValue()));
            } else {
                continue;
            }

            m.setOutlineText(title);
            if (StringUtils.isEmpty(node.getPageId())) {
                m.setPageId(null);
                m.setPageType(0);
            } else {
                // The node's page id must be a key of pageInfos, because the page id and weight
                // are read from that entry.
                PageInfo pi = pageInfos.get(node.getPageId());
                m.setPageId(pi.getPageId());
                m.setPageType(0);
                m.setPageWeight(pi.getPageWeight());
            }

            m.setOutlineOrder(id.intValue());

            ctx.outlines.add(m);

            addChildOutlines(ctx, templateId, id, node, m, pageInfos, list, map);
        }

        // All collected rows are saved once the walk ends; existing rows that no node claimed are
        // then deleted when their page type is 0.
        for (CrTemplateOutline c : ctx.outlines) {
            templateOutlineService.saveOrUpdate(c);
        }

        for (CrTemplateOutline c : list) {
            if (c.getPageType() == 0) {
                templateOutlineService.delete(c);
            }
        }
    }

    /**
     * Upserts one page row per PageInfo, keyed by page id within the template. Stored rows not
     * matched are deleted when their page type is 0. The image flag is stored as 1 or 0.
     */
    private void savePages(String templateId, Map<String, PageInfo> pageInfos) {
        String sql = "from CrTemplatePage where templateId = :tempalteId";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("tempalteId", templateId);

        Set<String> set = new HashSet<String>();
        List<CrTemplatePage> list = templatePageService.find(sql, param);
        CrTemplatePage[] array = list.toArray(new CrTemplatePage[list.size()]);
        Map<String, CrTemplatePage> map = new HashMap<String, CrTemplatePage>();
        for (CrTemplatePage node : array) {
            set.add(node.getPageId());
            String key = node.getPageId();
            map.put(key, node);
        }

        for (PageInfo pi : pageInfos.values()) {
            CrTemplatePage m = map.get(pi.getPageId());
            if (m != null) {
                list.remove(m);
            } else {
                m = new CrTemplatePage();
                m.setTemplateId(templateId);
                m.setPageId(pi.getPageId());
            }

            m.setPageType(pi.getPageType());
            m.setPageWeight(pi.getPageWeight());
            m.setBuildImage(pi.isBuildImage() ? 1 : 0);

            templatePageService.save(m);
        }

        for (CrTemplatePage c : list) {
            if (c.getPageType() == 0) {
                templatePageService.delete(c);
            }
        }
    }

    /**
     * State shared through the outline recursion: ids already taken or handed out, and the rows to
     * save, in visit order.
     */
    static class OutlineSaveContext {
        String templateId;
        OutlineTree tree;
        Map<String, PageInfo> pageInfos;
        Set<String> usedIds;
        List<CrTemplateOutline> outlines = new ArrayList<CrTemplateOutline>();

        /**
         * Tries the string of the requested number and moves to larger numbers while it is taken.
         * The id it returns is added to usedIds, so no later call gets it again.
         */
        String allocateId(int id) {
            String outlineId = Integer.toString(id);
            while (usedIds.contains(outlineId)) {
                outlineId = Integer.toString(id++);
            }
            usedIds.add(outlineId);
            return outlineId;
        }
    }

    /**
     * Recursive part of saveOutlines. The counter rises by 1 for each child, and by 1 more when a
     * new row is created. Example: counter 3 and a new child gives 5 as both id start and order,
     * while a reused row would get order 4. Reused rows get parent and pid; new rows get the
     * parent only.
     */
    private void addChildOutlines(OutlineSaveContext ctx, String templateId, MutableInteger id, OutlineNode pnode, CrTemplateOutline pm,
            Map<String, PageInfo> pageInfos, List<CrTemplateOutline> list, Map<String, CrTemplateOutline> map) {

        for (Iterator<OutlineNode> it = pnode.getNodes().iterator(); it.hasNext();) {
            OutlineNode node = it.next();
            id.add(1);

            String title = node.getText();

            CrTemplateOutline m = null;
            m = map.get(title);
            if (m != null) {
                if (StringUtils.isEmpty(node.getPageId())) {
                    continue;
                }

                list.remove(m);

                m.setParent(pm);
                m.setPid(pm.getId());
            } else if (!StringUtils.isEmpty(node.getPageId())) {
                id.add(1);
                m = new CrTemplateOutline();
                m.setParent(pm);
                m.setId(ctx.allocateId(id.intValue()));
                m.setTemplateId(templateId);
            } else {
                continue;
            }

            m.setOutlineText(title);
            if (StringUtils.isEmpty(node.getPageId())) {
                m.setPageId(null);
                m.setPageType(0);
            } else {
                PageInfo pi = pageInfos.get(node.getPageId());
                m.setPageId(pi.getPageId());
                m.setPageType(0);
                m.setPageWeight(pi.getPageWeight());
            }

            // The order is written only when it differs, leaving matching reused rows as they are.
            if (m.getOutlineOrder() != id.intValue()) {
                m.setOutlineOrder(id.intValue());
            }

            ctx.outlines.add(m);

            addChildOutlines(ctx, templateId, id, node, m, pageInfos, list, map);
        }
    }

    /**
     * Unpacks a system help archive into "<helpDir>/system" and builds its index with "../.." as
     * the site prefix. Zip entry names are decoded as GBK, and nothing happens when no help
     * directory is configured.
     */
    private void installSystemHelp(String helpZipFile, String entryName, Repository rep) throws Exception {
        String helpDir = HelpInstaller.getHelpDir();
        if (StringUtils.isEmpty(helpDir))
            return;

        FileInputStream inStream = new FileInputStream(helpZipFile);
        try {
            ZipInputStream zipIn = new ZipInputStream(inStream, "GBK");
            String helpFolder = new StringBuilder(helpDir).append(File.separator).append("system").toString();
            // On Linux and Unix, backslashes become '/' and doubled slashes are collapsed, e.g.
            // "/h\system" becomes "/h/system".
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
                helpFolder = StringUtils.replace(StringUtils.replace(helpFolder, "\\", "/"), "//", "/");
            }
            logger.info(helpFolder);
            zipIn.extractTo(helpFolder);

            buildHelpIndex(helpFolder, "../..");
        } finally {
            inStream.close();
        }
    }

    /**
     * Same steps as installSystemHelp, but unpacks into "<helpDir>/proxy".
     */
    private void installProxyHelp(String helpZipFile, String entryName, Repository rep) throws Exception {
        String helpDir = HelpInstaller.getHelpDir();
        if (StringUtils.isEmpty(helpDir))
            return;

        FileInputStream inStream = new FileInputStream(helpZipFile);
        try {
            ZipInputStream zipIn = new ZipInputStream(inStream, "GBK");
            String helpFolder = new StringBuilder(helpDir).append(File.separator).append("proxy").toString();
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
                helpFolder = StringUtils.replace(StringUtils.replace(helpFolder, "\\", "/"), "//", "/");
            }
            logger.info(helpFolder);
            zipIn.extractTo(helpFolder);

            buildHelpIndex(helpFolder, "../..");
        } finally {
            inStream.close();
        }
    }

    /**
     * Derives the target folder from the entry name. Example: "docs/abc-help.zip" is cut at the
     * last '-' to "docs/abc", then after the last '/' to "abc". Cuts happen only at positions
     * above 0, so a name starting with '-' or '/' keeps that part.
     */
    private void installHelpZip(String helpZipFile, String entryName, Repository rep) throws Exception {
        String helpDir = HelpInstaller.getHelpDir();
        if (StringUtils.isEmpty(helpDir))
            return;

        int p = entryName.lastIndexOf('-');
        if (p > 0) {
            entryName = entryName.substring(0, p);
        }
        p = entryName.lastIndexOf('/');
        if (p > 0) {
            entryName = entryName.substring(p + 1);
        }
        p = entryName.lastIndexOf('\\');
        if (p > 0) {
            entryName = entryName.substring(p + 1);
        }

        FileInputStream inStream = new FileInputStream(helpZipFile);
        try {
            ZipInputStream zipIn = new ZipInputStream(inStream, "GBK");
            String sitePath = entryName;
            String helpFolder = new StringBuilder(helpDir).append(File.separator).append(sitePath).toString();
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
                helpFolder = StringUtils.replace(StringUtils.replace(helpFolder, "\\", "/"), "//", "/");
            }
            logger.info(helpFolder);
            zipIn.extractTo(helpFolder);

            buildHelpIndex(helpFolder, "../..");
        } finally {
            inStream.close();
        }
    }

    /**
     * Dispatches by entry name, first match wins: "system-help.zip", then "proxy-help.zip", then
     * any "-help.zip". Otherwise the path after "Template" names a help site, and every template
     * whose appKey starts with it gets that help path.
     */
    public void installHelp(String helpZipFile, String entryName, Repository rep) throws Exception {
        String helpDir = HelpInstaller.getHelpDir();
        if (StringUtils.isEmpty(helpDir))
            return;

        if (entryName.endsWith("system-help.zip")) {
            installSystemHelp(helpZipFile, entryName, rep);
            return;
        }
        if (entryName.endsWith("proxy-help.zip")) {
            installProxyHelp(helpZipFile, entryName, rep);
            return;
        }
        if (entryName.endsWith("-help.zip")) {
            installHelpZip(helpZipFile, entryName, rep);
            return;
        }

        int p = entryName.indexOf("Template");
        if (p == -1)
            return;
        // Skips "Template" plus one separator. Example: "Template/R/C/T/help.zip" gives
        // "R/C/T/help.zip", then "R/C/T/" after "help.zip" is removed. That yields appKey "R|C|T"
        // and site path "R/C/T".
        String path = entryName.substring(p + "Template".length() + 1);
        path = StringUtils.removeEndIgnoreCase(path, "help.zip");
        path = StringUtils.replace(path, "\\", "/");

        String[] names = StringUtils.split(path, '/');
        String appKey = StringUtils.join(names, "|");
        String sitePath = StringUtils.join(names, "/");
        String firstParts = "..";
        // With a repository, each part is translated for the site path. Each part also adds "/.."
        // to the relative prefix, so three parts give "../../../.."; without one the prefix stays
        // "..".
        if (rep != null) {
            for (int i = 0; i < names.length; i++) {
                names[i] = rep.translate(names[i]);
                firstParts += "/..";
            }
            sitePath = StringUtils.join(names, "/");
        }

        FileInputStream inStream = new FileInputStream(helpZipFile);
        try {
            ZipInputStream zipIn = new ZipInputStream(inStream, "GBK");
            String helpFolder = new StringBuilder(helpDir).append(File.separator).append(sitePath).toString();
            if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
                helpFolder = StringUtils.replace(StringUtils.replace(helpFolder, "\\", "/"), "//", "/");
            }
            logger.info(helpFolder);
            zipIn.extractTo(helpFolder);

            writeHelpIdMap(helpFolder);

            buildHelpIndex(helpFolder, firstParts);
        } finally {
            inStream.close();
        }

        // appKey is matched with LIKE as a prefix, so every template of the report family under
        // this path gets the translated site path.
        String hql = "from CrTemplate where appKey like :appKey";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("appKey", new StringBuilder().append(appKey).append("%").toString());
        List<CrTemplate> list = templateService.find(hql, param);
        for (CrTemplate template : list) {

            template.setHelpPath(sitePath);
            templateService.save(template);
        }
    }

    /**
     * Builds helpId.json from alias.h and constant.h, both required. alias.h lines "IDH_A =
     * a\b.htm" give name-to-target pairs. constant.h lines of exactly three space-separated
     * tokens, such as "X IDH_A 100", then map value "100" to "a/b.htm".
     */
    private void writeHelpIdMap(String helpFolder) throws IOException {
        File aliasH = new File(StorageGate.makePath(helpFolder, "alias.h"));
        File constantH = new File(StorageGate.makePath(helpFolder, "constant.h"));
        if (!aliasH.exists() || !constantH.exists())
            return;
        Map<String, String> values = new HashMap<String, String>();
        String text = IOHelper.readAll(aliasH.getCanonicalPath());
        for (String line : StringUtils.split(text, '\n')) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            String[] vs = StringUtils.split(line, '=');
            if (vs.length == 2) {
                // Lines without exactly one usable "=" split are ignored. split drops empty
                // tokens, and trim removes a trailing carriage return.
                values.put(vs[0].trim(), vs[1].trim());
            }
        }

        Map<String, String> map = new HashMap<String, String>();
        text = IOHelper.readAll(constantH.getCanonicalPath());
        for (String line : StringUtils.split(text, '\n')) {
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            String[] vs = StringUtils.split(line, ' ');
            if (vs.length != 3) {
                continue;
            }
            String value = vs[2].trim();
            String key = vs[1].trim();
            // The constant's name is swapped for its alias target; names with no alias are left
            // out of the output.
            key = values.get(key);
            if (!StringUtils.isEmpty(key)) {
                map.put(value, StringUtils.replace(key, "\\", "/"));
            }
        }

        IOHelper.saveAsFile(JSonHelper.fromObject(map).getBytes("UTF-8"), StorageGate.makePath(helpFolder, "helpId.json"));
    }

    /**
     * Recursively rewrites .htm and .html files read as GBK. When "gb2312" is found and "charset"
     * comes before it, or does not occur at all (indexOf -1), the first "gb2312" becomes "utf-8"
     * and the file is saved as UTF-8. Files without "gb2312" are left as they are.
     */
    private void convertHtmlCharset(File folder) {
        if (folder == null)
            return;

        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                if (StringUtils.endsWithIgnoreCase(file.getName(), ".htm") || StringUtils.endsWithIgnoreCase(file.getName(), ".html")) {
                    String html = IOHelper.readAll(file.getAbsolutePath(), "GBK");
                    int p = StringUtils.indexOf(html, "gb2312");
                    if (p != -1) {
                        if (StringUtils.indexOf(html, "charset") < p) {
                            html = StringUtils.replaceOnce(html, "gb2312", "utf-8");
                            try {
                                IOHelper.saveAsFile(html.getBytes("UTF-8"), file.getAbsolutePath());
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (file.isDirectory()) {
                convertHtmlCharset(file);
            }
        }
    }

    /**
     * Turns the first .hhp project in the folder into help.html and left.html. Both the ALIAS and
     * the MAP include files must be named and present; otherwise the method returns after the
     * charset conversion and writes neither page.
     */
    private void buildHelpIndex(String helpFolder, String relativePath) throws IOException {
        File folder = new File(helpFolder);
        convertHtmlCharset(folder);
        File[] hhpFiles = folder.listFiles(new FileSuffixFilter(".hhp"));
        if (hhpFiles.length == 0) {
            return;
        }
        // Several projects only trigger a warning; the first entry returned by listFiles is used,
        // and that order is not fixed by File.listFiles.
        if (hhpFiles.length > 1) {
            System.err.println(new StringBuilder("found ").append(hhpFiles.length).append(" *.hhp files").toString());
        }
        File file = hhpFiles[0];
        IniReader ini = new IniReader(file.getAbsolutePath(), "GBK");

        String fullTextIndexFile = ini.getValue("OPTIONS", "Contents file");
        String titleName = ini.getValue("OPTIONS", "Title");
        String defaultTopic = ini.getValue("OPTIONS", "Default topic");

        List<String> keys = ini.getKeys("ALIAS");
        String aliasFile = null;
        // Keys starting with "#include " name the include file; when several appear, the last one
        // wins.
        if (keys.size() > 0) {
            for (String key : keys) {
                if (key.startsWith("#include ")) {
                    aliasFile = StringUtils.split(key, ' ')[1];
                }
            }
        }

        String mapFile = null;
        keys = ini.getKeys("MAP");
        if (keys.size() > 0) {
            for (String key : keys) {
                if (key.startsWith("#include ")) {
                    mapFile = StringUtils.split(key, ' ')[1];
                }
            }
        }

        Map<String, String> aliasMap = new HashMap<String, String>();
        Map<String, String> menuMap = new HashMap<String, String>();
        if (StringUtils.isEmpty(aliasFile) || StringUtils.isEmpty(mapFile))
            return;
        File xaliasFile = new File(StorageGate.makePath(helpFolder, aliasFile));
        if (!xaliasFile.exists())
            return;
        File xmapFile = new File(StorageGate.makePath(helpFolder, mapFile));
        if (!xmapFile.exists())
            return;

        {
            // The page template is a class-path resource next to this class, with {DEFAULT} and
            // {TITLE} replaced by the project's default topic and title.
            String html = IOHelper.toString(getClass().getResourceAsStream("help.html"));
            html = StringUtils.replace(html, "{DEFAULT}", defaultTopic);
            html = StringUtils.replace(html, "{TITLE}", titleName);
            IOHelper.saveAsFile(html.getBytes("UTF-8"), StorageGate.makePath(helpFolder, "help.html"));
        }
        String html = IOHelper.toString(getClass().getResourceAsStream("left.html"));
        String fullText = IOHelper.readAll(StorageGate.makePath(helpFolder, fullTextIndexFile), "GBK");
        // Keeps the text from the first "<UL>" through the end of the last "</UL>" (+5 for its
        // length). The match is case-sensitive, and the substring fails when either tag is
        // missing.
        fullText = fullText.substring(fullText.indexOf("<UL>"), fullText.lastIndexOf("</UL>") + 5);

        try {
            // JTidy repairs the contents markup into a DOM, silently and with forced output, so
            // malformed lists still produce a tree.
            Tidy tidy = new Tidy();
            tidy.setQuiet(true);
            tidy.setShowWarnings(false);
            tidy.setForceOutput(true);
            tidy.setShowErrors(0);
            StringReader reader = new StringReader(fullText);
            Document doc = tidy.parseDOM(reader, null);
            reader.close();

            List<ZTreeItem> list = new ArrayList<ZTreeItem>();
            buildZTree(doc, list, 0);
            logger.info(new StringBuilder("index-size:").append(list.size()).toString());

            String index = JSonHelper.fromObject(list);
            // {SITE} gets the relative prefix and {INDEX} the JSON list. Any parse or build error
            // is rethrown as an IOException carrying only the message.
            html = StringUtils.replace(StringUtils.replace(html, "{SITE}", relativePath), "{INDEX}", index);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        IOHelper.saveAsFile(html.getBytes("UTF-8"), StorageGate.makePath(helpFolder, "left.html"));
    }

    /**
     * Flattens nested ul/li lists into items linked by parent id. An li adds an item (ids from 1);
     * a ul makes the last item the parent of what follows and opens it if top-level. Example:
     * ul(li A ul(li B), li C) gives A(1, pId 0, open), B(2, pId 1), C(3, pId 0).
     */
    private void buildZTree(Node node, List<ZTreeItem> list, Integer pId) {
        Node subNode = node.getFirstChild();
        while (subNode != null) {
            if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                String name = subNode.getLocalName();
                if (StringUtils.equals("ul", name)) {
                    int parentId = 0;
                    if (list.size() > 0) {
                        ZTreeItem pItem = list.get(list.size() - 1);
                        parentId = pItem.id;
                        if (pItem.pId == 0)
                            pItem.open = true;
                    }
                    buildZTree(subNode, list, parentId);
                } else if (StringUtils.equals("li", name)) {
                    ZTreeItem item = new ZTreeItem();
                    if (list.size() == 0) {
                        item.id = 1;
                    } else {
                        ZTreeItem pItem = list.get(list.size() - 1);
                        item.id = pItem.id + 1;
                    }

                    list.add(item);
                    item.pId = pId;

                    // The li's own subtree is walked with the same pId so its object and param
                    // children fill in the item just added.
                    buildZTree(subNode, list, pId);
                } else if (StringUtils.equals("object", name)) {
                    // Only objects of type text/sitemap are walked; other embedded objects are
                    // skipped.
                    String type = ((Element) subNode).getAttribute("type");
                    if ("text/sitemap".equals(type)) {
                        buildZTree(subNode, list, pId);
                    }
                } else if (StringUtils.equals("param", name)) {
                    if (list.size() > 0) {
                        ZTreeItem pItem = list.get(list.size() - 1);
                        Element elem = (Element) subNode;
                        String attrValue = elem.getAttribute("name");
                        // "Name" sets the label. "Local" sets the link with '/' separators and
                        // opens it in the "main" frame. "ImageNumber" is accepted and ignored, and
                        // a param seen before any item is dropped.
                        if ("Name".equals(attrValue)) {
                            pItem.name = elem.getAttribute("value");
                        } else if ("Local".equals(attrValue)) {
                            pItem.url = StringUtils.replace(elem.getAttribute("value"), "\\", "/");
                            pItem.target = "main";
                        } else if ("ImageNumber".equals(attrValue)) {

                        }
                    }
                } else {
                    buildZTree(subNode, list, pId);
                }
            } else if (subNode.getNodeType() == Node.DOCUMENT_NODE || subNode.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                buildZTree(subNode, list, pId);
            }
            subNode = subNode.getNextSibling();
        }
    }

    /**
     * Copies database column, unit and Chinese label data from the active taxonomy into concept
     * mappings. It runs only when "template.install.sync.ddl" is true, defaulting to false, and
     * only when the active DTS has an office schema. The taxonomy is loaded from that entry URL.
     */
    private void syncConceptDdl(XmtTemplate template) {
        boolean syncOntology = SystemConfig.getInstance().getBoolean("template.install.sync.ddl", false);
        if (!syncOntology)
            return;

        XmtDts dts = template.getInstance().getActiveDts();
        if (dts == null)
            return;

        String entryUrl = dts.getOfficeSchema();
        if (StringUtils.isEmpty(entryUrl))
            return;

        XbrlLoader loader = new XbrlLoader();
        loader.load(entryUrl);
        TaxonomySet dtsMgr = loader.getActiveDTS();

        Collection<RelationshipSet> labels = dtsMgr.getLabelRelationships();

        List<CrConceptMapping> datas = new ArrayList<CrConceptMapping>();
        for (XmlSchema schema : dtsMgr.getSchemas()) {
            if (schema instanceof XbrlSchema) {
                for (XmlSchemaElement ele2 : ((XbrlSchema) schema).getElements().values()) {
                    // Every concept element of every XBRL schema in the DTS is tried; only
                    // mappings reporting isValid are saved, all in one call.
                    if ((Object) ele2 instanceof XbrlConcept) {
                        XbrlConcept concept = (XbrlConcept) (Object) ele2;
                        CrConceptMapping m = new CrConceptMapping();
                        m.setQName(concept.getPrefixedName());
                        fillConceptLabels(labels, concept, m);
                        if (m.isValid()) {
                            datas.add(m);
                        }
                    }
                }
            }
        }
        templateService.saveConceptMapping(datas);
    }

    /**
     * Scans each label relationship set for labels of the concept. The two custom label roles fill
     * the column definition and the unit, and a standard-role label whose language starts with
     * "zh" fills the Chinese label. A later match overwrites an earlier one, and parse() runs once
     * all labels are in.
     */
    private void fillConceptLabels(Collection<RelationshipSet> labels, XbrlConcept concept, CrConceptMapping m) {
        for (RelationshipSet relationshipSet : labels) {
            List<Relationship> children = relationshipSet.getChildren(concept);
            for (Relationship rel : children) {
                if (rel.toTarget() instanceof Label) {
                    Label label = (Label) rel.toTarget();
                    if ("http://xbrl.obsavex.net/2016/role/dbLabel".equals(label.getRole())) {
                        m.setColumnDef(label.getInnerText());
                    } else if ("http://xbrl.obsavex.net/2016/role/measureLabel".equals(label.getRole())) {
                        m.setUnit(label.getInnerText());
                    } else {
                        if (label.isStandardRoleURI(label.getRole())) {
                            if (label.getLang() != null && label.getLang().startsWith("zh")) {
                                m.setLabelCn(label.getInnerText());
                            }
                        }
                    }
                }
            }
        }
        m.parse();
    }

    /**
     * Copies the workbook's custom XML parts into a sibling folder named after the file with dots
     * replaced, e.g. "r.xlsx" gives "r-xlsx". A root named "mapping" goes to mapping.xml and
     * "template" to template.xml, and other roots are ignored.
     */
    private void extractCustomXml(File excelFile) throws IOException, InvalidFormatException, XMLStreamException {
        File folder = excelFile.getParentFile();
        String outFolder = StringUtils.replace(excelFile.getName(), ".", "-");
        outFolder = folder.getAbsolutePath() + File.separator + outFolder;
        File fileFolder = new File(outFolder);
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }

        String CUSTOMXML_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml";

        FileInputStream fis = new FileInputStream(excelFile);
        try {
            OPCPackage opcPack = OPCPackage.open(fis);
            // Custom XML is looked up through the package's first main-document relationship, the
            // workbook part, not through the package root.
            PackageRelationshipCollection relCol = opcPack.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument");
            PackageRelationship rel = relCol.getRelationship(0);
            PackagePart pkgPart = opcPack.getPart(rel);

            PackageRelationshipCollection custXmlCol = pkgPart.getRelationshipsByType(CUSTOMXML_TYPE);
            for (Iterator<PackageRelationship> iter = custXmlCol.iterator(); iter.hasNext();) {
                PackageRelationship xmlRel = iter.next();
                PackagePart xmlPart = opcPack.getPart(PackagingURIHelper.createPartName(xmlRel.getTargetURI()));

                // A relationship whose target part is missing stops the whole extraction with an
                // exception.
                if (xmlPart == null) {
                    throw new IllegalArgumentException("No data found for customXml with r:id " + xmlRel.getId());
                }

                InputStream stream = xmlPart.getInputStream();
                XdmDocument doc = new XdmDocument();
                doc.load(stream);
                String rootName = doc.getDocumentElement().getLocalName();
                if (rootName.equals("mapping")) {
                    doc.save(outFolder + File.separator + "mapping.xml");
                } else if ("template".equals(rootName)) {
                    doc.save(outFolder + File.separator + "template.xml");
                }

            }

        } finally {
            fis.close();
        }
    }

    /**
     * One node of the help index serialised into left.html: id counts from 1 in document order,
     * pId is 0 for top-level items, and open is set only on top-level items that have children.
     */
    public class ZTreeItem {
        private Integer id;
        private Integer pId;
        private String name;
        private String url;
        private String target;
        private Boolean open;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public Boolean getOpen() {
            return open;
        }

        public void setOpen(Boolean open) {
            this.open = open;
        }

        public Integer getpId() {
            return pId;
        }

        public void setpId(Integer pId) {
            this.pId = pId;
        }
    }

    /**
     * Accepts names ending in the suffix regardless of case; buildHelpIndex uses it to find ".hhp"
     * projects.
     */
    private static class FileSuffixFilter implements FilenameFilter {
        String suffix;

        FileSuffixFilter(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (StringUtils.endsWithIgnoreCase(filename, suffix)) {
                return true;
            }
            return false;
        }

    }
}
