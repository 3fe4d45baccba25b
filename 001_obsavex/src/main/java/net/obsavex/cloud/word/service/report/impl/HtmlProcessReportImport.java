/*
 * Imports one uploaded file into a report. The report's template folder supplies Normal_tpl.xml,
 * Normal.map and template.ini, from which an HtmlReport with its taxonomy and a ReportSetting is
 * built. An input processor is then chosen by the file's extension: XBRL (.zip, .xml, .xbrl), Word
 * (.docx, .pdf) or Excel (.xls, .xlsx, .xlsm). The processor is either handed to the report
 * service or run directly, and its counts and error text go into an HtmlProcessResponse. Opened
 * Word template documents are kept in a small per-instance cache, which both import methods prune
 * through doClearCache before they start.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.data.ExcelInputProcessor;
import net.obsavex.cloud.html.data.WordInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.io.IOHelper;
import system.web.HttpUtility;
import system.xml.XmlBoolean;

/**
 * Builds on the inherited loaders (loadTemplate, loadMapping, loadTemplateConfig, loadTaxonomy)
 * and on getHtmlProcessor. Each import reads the user, service and document cache held on the
 * instance, so they must be set before an import is run.
 */
public class HtmlProcessReportImport extends HtmlProcessReportBase {
    private static final Logger log = LoggerFactory.getLogger(HtmlProcessReportImport.class);

    /**
     * Holds at most two WordDocuments; adding a third evicts the least recently used one. Keys are
     * the canonical or local file paths of the template documents, which lets normalizePath drop
     * entries by path prefix.
     */
    private Map<String, WordDocument> documentCache = new LRUMap<String, WordDocument>(2);

    /**
     * Stays null until setCrReportService is called. While it is null, doImport runs each
     * processor's own process method instead of passing it to the service.
     */
    private CrReportServiceI crReportService = null;

    /**
     * 当前操作用户.
     */
    private SystemUser systemUser;

    public SystemUser getSystemUser() {
        return this.systemUser;
    }

    /**
     * The user set here is passed to every input processor that doImport and doImportByZS create.
     */
    public void setSystemUser(SystemUser systemUser) {
        this.systemUser = systemUser;
    }

    public HtmlProcessReportImport() {
        super();
    }

    /**
     * The service set here is given to every processor. In doImport it also decides whether
     * processing is routed through saveXbrlInput or saveWork.
     */
    public void setCrReportService(CrReportServiceI reportService) {
        this.crReportService = reportService;
    }

    /**
     * 执行数据导入。
     */
    public boolean doImport(CrReport crReport, CrCompany company, String fileName) {
        // Wraps the file name in a request with override switched on and leaves every other
        // request field at its default. The result is true only when the full import returns code
        // OK. An IOException is printed and turns into false.
        HtmlProcessRequest request = new HtmlProcessRequest();
        request.setFileName(fileName);
        request.setOverride(true);

        try {
            HtmlProcessResponse response = doImport(crReport, company, request);
            if (response.getCode() == HtmlProcessResponse.OK) {
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * 执行数据导入。
     */
    public HtmlProcessResponse doImport(CrReport crReport, CrCompany company,
                                        HtmlProcessRequest request) throws IOException {
        // Applies any invalidations queued in the inherited clearList first, so a stale cached
        // Word template is not reused by this import.
        this.doClearCache();

        String type = request.getType();

        CrTemplate template = crReport.getTemplateId();
        Date endDate = crReport.getEndDate();

        String reportType = template.getReportType().getId();

        String templatePath = this.getTemplatePath(crReport);
        // When a version is given, it is appended to the data path with a trailing separator. For
        // example, "v2" turns a path ending in a separator into that path plus "v2" and a
        // separator, so the result is only a subdirectory if getDataPath already ends with one.
        String dataPath = this.getDataPath(crReport);

        if (!StringUtils.isEmpty(request.getVersion())) {
            dataPath = dataPath + request.getVersion() + File.separator;
        }

        String pageId = request.getPageId();
        String fileName = request.getFileName();
        File inputFile = new File(fileName);
        // The stream is opened once here and becomes the byte stream of whichever processor is
        // chosen. The absolute path in url is what the extension checks below test.
        InputStream input = IOHelper.toInputStream(inputFile);
        String url = inputFile.getAbsolutePath();
        boolean override = request.isOverride();
        // This Boolean may be null. Each branch that reads it treats null the same as false.
        Boolean overrideAll = request.isOverrideAll();

        HtmlProcessResponse response = new HtmlProcessResponse();
        response.setHandle(request.getHandle());

        //// 加载Word模板（映射数据和映射关系）以及配置项。
        XmtTemplate wordTemplate = null;
        DocumentMapping mapping = null;
        IniReader templateConfig = null;

        // If any of the three template resources fails to load, an ERR response carrying the
        // exception message is returned. The uploaded file is deleted on that path unless this is
        // an audit Word import.
        try {
            wordTemplate = this.loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
            mapping = this.loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
            templateConfig = this.loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
        } catch (Exception e) {
            response.setCode(HtmlProcessResponse.ERR);
            StringBuilder sb = new StringBuilder();
            sb.append("导入文件异常!").append(e.getMessage());
            response.setMessage(sb.toString());
            if (!request.getIsAuditWord()) {
                inputFile.delete();
            }
            return response;
        }

        HtmlReport report = new HtmlReport();
        report.setDataPath(dataPath);
        report.setTemplatePath(templatePath);
        report.setPageId(pageId);
        report.setReportId(crReport.getId());
        report.setMapping(mapping);
        report.setTemplate(wordTemplate);

        //// 加载taxonomy。
        TaxonomySet taxonomySet = this.loadTaxonomy(
                wordTemplate.getInstance().getActiveDts().getOfficeSchema());

        report.setTaxonomySet(taxonomySet);

        // 初始化。
        ReportSetting reportSetting = new ReportSetting();
        // Going through java.sql.Date renders the end date as year-month-day text with no time
        // part.
        reportSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
        reportSetting.setReportType(reportType);
        //// 设置实体标识
        String identifier = request.getContextIdentifier();
        // The identifier comes from the first source that applies: the request's context
        // identifier if it is non-empty, then the company's NEEQ code when a company is given, and
        // otherwise the report's stock code. The company's code is used even if it is empty.
        if (StringUtils.isEmpty(identifier)) {
            if (company != null) {
                identifier = company.getNeeqCode();
            } else {
                identifier = crReport.getStockCode();
            }
        }

        //// 启用时使用实体编码作为实体标识，而不是股票代码.
        boolean regStockFlag = false;
        if (templateConfig != null) {
            regStockFlag = XmlBoolean.valueOf(
                    templateConfig.getValue("xbrl", "regulator_entity_code_enabled"));
        }

        // When template.ini enables regulator_entity_code_enabled under [xbrl] and a processor
        // exists, a non-empty entity code replaces whatever identifier was chosen above, including
        // one supplied by the request.
        if (regStockFlag) {
            if (this.getHtmlProcessor() == null) {
                log.error("htmlReportProcessor null");
            } else {
                String regStockCode = this.getHtmlProcessor().getCompanyEntityCode(
                        crReport.getTemplateId(), crReport.getCompId());

                if (!StringUtils.isEmpty(regStockCode)) {
                    identifier = regStockCode;
                }
            }
        }

        //// 设置context id规则
        if (templateConfig != null) {
            // The context id naming rule is only set when a template.ini was loaded; without one,
            // ReportSetting keeps its own default.
            reportSetting.setContextNaming(ContextNaming.parse(
                    templateConfig.getValue("xbrl", "context_id_naming")));
        }
        reportSetting.setDefaultIdentifier(identifier);

        //// 设置默认的scheme
        reportSetting.setDefaultScheme(wordTemplate.getInstance().getContexts().scheme);
        // The scheme, template path, taxonomy and default scale all come from objects loaded
        // above, so the order of these steps matters: the template and taxonomy must exist first.
        reportSetting.setTemplatePath(report.getTemplatePath());
        reportSetting.setTaxonomySet(taxonomySet);
        reportSetting.setDefaultScale(crReport.getDefaultScale());

        //// Unit Plugin
        reportSetting.setUnitPlugin(this.getActiveUnitPlugin(templateConfig));

        //// 取动态变量
        reportSetting.setParameters(this.getParameters(templateConfig));
        report.setReportSetting(reportSetting);

        HtmlProcessContext pageContext = new HtmlProcessContext();
        pageContext.setTemplatePath(templatePath);
        pageContext.setOfficalTaxonomySet(taxonomySet);
        pageContext.setReport(report);

        // Without an HTML processor, the XDB parameters, report file parameters and HTML pages are
        // all skipped. The report then carries only what template.ini provided.
        HtmlReportProcessor hrp = this.getHtmlProcessor();
        if (hrp != null) {
            // 取动态变量。
            pageContext.setXdbParams(hrp.buildXdbParams(template, crReport));
            hrp.fillReportFileParams(pageContext, request.getReportId(), templateConfig);

            // 加载HTML页面。
            hrp.loadHtmlPages(request, crReport, report, template, pageContext.getXdbParams());

            //// 设置模型级的动态变量值，仅当ReportSetting没有设置相同的参数时。
            if (pageContext.getXdbParams() != null) {
                // Parameters from template.ini win. An XDB value is copied only for a key that
                // getParameters did not already set, so a key present in both keeps the
                // template.ini value.
                for (Map.Entry<String, Object> en : pageContext.getXdbParams().entrySet()) {
                    if (!reportSetting.getParameters().containsKey(en.getKey())) {
                        reportSetting.setParameter(en.getKey(), en.getValue());
                    }
                }
            }
        }

        // 根据文件拓展名，识别输入文件的实际格式，并调用约定的数据输入过程。
        if (StringUtils.endsWithIgnoreCase(url, ".zip")
                || StringUtils.endsWithIgnoreCase(url, ".xml")
                || StringUtils.endsWithIgnoreCase(url, ".xbrl")) {
            /////// 以下为XBRL实例文档输入处理。

            XbrlInputProcessor bip = new XbrlInputProcessor(crReport.createPasswdToken());
            // Branches are tested in order (XBRL, then Word/PDF, then Excel), each by a
            // case-insensitive suffix match. Any other extension falls through to the
            // unsupported-format response.
            bip.setHtmlReport(report);
            bip.setIgnoreStartDate(request.isIgnoreStartDate());
            bip.setCrReportServiceI(this.crReportService);
            bip.setSystemUser(this.systemUser);
            bip.setServerContext(this.getHtmlProcessor().getServerContext());

            String[] checkValues = request.getCheckValues();
            if (checkValues != null) {
                // Check values come as flat key/value pairs. The loop advances i once in the call
                // and once in the for step, so the array {"a","1","b","2"} gives
                // setCheckValue("a","1") and then setCheckValue("b","2").
                for (int i = 0; i < checkValues.length; i++) {
                    bip.setCheckValue(checkValues[i++], checkValues[i]);
                }
            }

            XbrlInputSource input1 = new XbrlInputSource();
            input1.setSystemId(url);
            input1.setByteStream(input);
            bip.setInstanceSource(input1);
            bip.setTemplateIni(templateConfig);

            // Only an explicit TRUE turns on override-all; null and FALSE both pass false.
            if (overrideAll != null && overrideAll.booleanValue()) {
                bip.setOverrideAll(overrideAll);
            } else {
                bip.setOverrideAll(false);
            }

            if (request.isOverride2Null()) {
                bip.setOverride2Null(true);
            }

            // With a service present, the processor goes to saveXbrlInput together with the page
            // id and override flag; otherwise process is called here directly.
            if (this.crReportService != null) {
                this.crReportService.saveXbrlInput(bip, pageId, override);
            } else {
                bip.process(pageId, override);
            }

            // The processor's message is always copied, but the code becomes ERR only when that
            // message is non-empty. Otherwise the response keeps its existing code.
            response.setMessage(bip.getErrorMesssage());
            if (!StringUtils.isEmpty(bip.getErrorMesssage())) {
                response.setCode(HtmlProcessResponse.ERR);
            }
        } else if (StringUtils.endsWithIgnoreCase(url, ".docx")
                || StringUtils.endsWithIgnoreCase(url, ".pdf")) {
            ///// 以下为Word文档输入处理。

            WordInputProcessor wip = new WordInputProcessor(crReport.createPasswdToken());
            wip.setCrReport(crReport);
            wip.setCrReportServiceI(this.crReportService);
            wip.setSystemUser(this.systemUser);
            wip.setServerContext(this.getHtmlProcessor().getServerContext());
            // For a non-audit import, the template is the cached Normal.docx under the template
            // path, looked up by canonical path. It can be null when nothing is cached yet, in
            // which case the processor receives null.
            File templeFile = new File(templatePath + File.separator + "Normal.docx");
            String path = templeFile.getCanonicalPath();
            WordDocument td = documentCache.get(path);
            // Audit Word imports get their own ReportSetting with axisTagging set to "true" and a
            // template taken from the request's audit path. A template that is not cached is
            // opened with WdOpenOption.All. A ValidateException there returns ERR right away; the
            // input file is kept, as audit imports always keep it.
            if (request.getIsAuditWord()) {
                ReportSetting auditReportSetting = new ReportSetting();
                auditReportSetting.setParameter("axisTagging", "true");
                auditReportSetting.setReportEndDate(request.getReportEndDate());
                auditReportSetting.setDefaultIdentifier(identifier);
                auditReportSetting.setReportType(reportType);
                report.setAuditreportSetting(auditReportSetting);

                File auditTemplate = new File(request.getAuditPath());
                path = auditTemplate.getCanonicalPath();
                td = documentCache.get(path);

                if (td == null) {
                    try {
                        td = new WordDocument();
                        td.open(path, WdOpenOption.All);
                    } catch (ValidateException e) {
                        e.printStackTrace();
                        response.setCode(HtmlProcessResponse.ERR);
                        StringBuilder sb = new StringBuilder();
                        sb.append("导入文件异常!").append(e.getMessage());
                        response.setMessage(sb.toString());
                        return response;
                    }
                }
            }

            wip.setTemplateDocument(td);
            wip.setHtmlReport(report);
            wip.setTypeCode(type);

            String[] checkValues = request.getCheckValues();
            if (checkValues != null) {
                for (int i = 0; i < checkValues.length; i++) {
                    wip.setCheckValue(checkValues[i++], checkValues[i]);
                }
            }

            XbrlInputSource input1 = new XbrlInputSource();
            input1.setSystemId(url);
            input1.setByteStream(input);
            wip.setInstanceSource(input1);
            wip.setIsAuditWord(request.getIsAuditWord());

            // saveWork is used only when all three hold: a service exists, the report uses
            // database storage, and the import is an audit import. In that case the page id and
            // override flag are set on the processor beforehand instead of being passed to
            // process.
            if (this.crReportService != null && this.crReportService.isDbStorage(crReport)
                    && request.getIsAuditWord()) {
                wip.setProcessParam(pageId, override);
                this.crReportService.saveWork(wip);
            } else {
                wip.process(pageId, override);
            }

            WordDocument tmp = wip.getTemplateDocument();
            // When the processor ends up with a template document other than the one it was given,
            // that document is cached under the local form of its base URI so a later import can
            // reuse it. A document identical to td is not stored again here.
            if (tmp != null && tmp != td) {
                path = HttpUtility.toLocalPath(tmp.getBaseURI());
                documentCache.put(path, tmp);
            }

            if (!StringUtils.isEmpty(type) && !"null".equals(type)) {
                if ("statement".equals(type)) {
                }
            }
            response.setMessage(wip.getErrorMesssage());
            if (!StringUtils.isEmpty(wip.getErrorMesssage())) {
                response.setCode(HtmlProcessResponse.ERR);
            }
        } else if (StringUtils.endsWithIgnoreCase(url, ".xlsx")
                || StringUtils.endsWithIgnoreCase(url, ".xls")
                || StringUtils.endsWithIgnoreCase(url, ".xlsm")) {
            //// 以下为EXCEL文档数据输入处理。

            //// 清除以前的数据.
            File dataFile = ReportUtil.getDataExcel(
                    ReportUtil.getDataPath(crReport));
            // Any existing data Excel in the report's data folder is deleted before the new
            // workbook is read. This uses ReportUtil.getDataPath and not the versioned dataPath
            // built above.
            if (dataFile != null) {
                dataFile.delete();
            }

            ExcelInputProcessor ep = new ExcelInputProcessor(crReport.createPasswdToken());
            if (overrideAll != null && overrideAll.booleanValue()) {
                ep.setOverrideAll(overrideAll);
            } else {
                ep.setOverrideAll(false);
            }

            ep.setCrReport(crReport);
            ep.setCrReportServiceI(this.crReportService);
            ep.setSystemUser(this.systemUser);
            // Override-to-null is only ever switched on here, never off, so the processor's
            // default applies when the request does not ask for it.
            ep.setServerContext(this.getHtmlProcessor().getServerContext());
            if (request.isOverride2Null()) {
                ep.setOverride2Null(true);
            }
            ep.setActionType(request.getActionType());
            ep.setHtmlReport(report);
            ep.setTemplateIni(templateConfig);
            ep.setKeepWorkbook(request.isKeepInputDocument());

            String[] checkValues = request.getCheckValues();
            if (checkValues != null) {
                for (int i = 0; i < checkValues.length; i++) {
                    ep.setCheckValue(checkValues[i++], checkValues[i]);
                }
            }

            XbrlInputSource input1 = new XbrlInputSource();
            input1.setSystemId(url);
            input1.setByteStream(input);
            ep.setInstanceSource(input1);

            if (this.crReportService != null) {
                this.crReportService.saveXbrlInput(ep, pageId, override);
            } else {
                ep.process(pageId, override);
            }

            // Tuple and item counts plus the import message are attached to the response only when
            // hasData(true) reports something to show.
            HtmlProcessResponse.FileInputResult fileInput = new HtmlProcessResponse.FileInputResult();
            fileInput.setTupleCount(ep.getTupleCount());
            fileInput.setItemCount(ep.getItemCount());
            fileInput.setMessage(ep.getImportMessage());
            if (fileInput.hasData(true)) {
                response.setFileInput(fileInput);
            }

            // For ImportValidate2DB, the XBRL instance and the bypass-JSON flag are added as
            // response attributes, and the input is copied as data plus its extension. A backup
            // copy is made only when JSON is not bypassed; if it is bypassed, the file result is
            // marked nojson. Every other action type just writes the backup copy.
            if (request.getActionType() == ActionType.ImportValidate2DB) {
                response.setAttribute("XBRL", ep.getXbrlInstance());
                response.setAttribute("NO_JSON", ep.isBypassJson());

                int extPos = url.lastIndexOf(".");
                // The extension is taken from the last dot and lower-cased, so "Report.XLSX" gives
                // ".xlsx" and the copy is named data.xlsx. The ".xls" fallback only applies to a
                // name with no dot.
                String fileExt = extPos != -1 ? url.substring(extPos).toLowerCase() : ".xls";
                org.apache.commons.io.FileUtils.copyFile(inputFile, new File(
                        ReportUtil.getDataPath(crReport) + "data" + fileExt));

                if (ep.isBypassJson()) {
                    fileInput.setNojson(true);
                } else {
                    // 保存源文件
                    org.apache.commons.io.FileUtils.copyFile(inputFile, new File(
                            ReportUtil.getDataPath(crReport) + "backup" + fileExt));
                }
            } else {
                int extPos = url.lastIndexOf(".");
                String fileExt = extPos != -1 ? url.substring(extPos).toLowerCase() : ".xls";
                org.apache.commons.io.FileUtils.copyFile(inputFile, new File(
                        ReportUtil.getDataPath(crReport) + "backup" + fileExt));
            }

            response.setMessage(ep.getErrorMesssage());
            // Unlike the other branches, this one tests the message after it has been stored on
            // the response; the outcome is the same, with ERR only for a non-empty error.
            if (!StringUtils.isEmpty(response.getMessage())) {
                response.setCode(HtmlProcessResponse.ERR);
            }
        } else {
            // The unsupported-format message shows only the file name, not the full path.
            response.setCode(HtmlProcessResponse.ERR);
            StringBuilder sb = new StringBuilder();
            sb.append("不支持的文件格式：").append(IOHelper.getFileName(url));
            response.setMessage(sb.toString());
        }

        // The uploaded file is removed after every branch unless this is an audit Word import,
        // which keeps its input.
        if (!request.getIsAuditWord()) {
            inputFile.delete();
        }

        return response;
    }

    /**
     * 按请求元数据中的参数导入Excel数据。
     */
    public HtmlProcessResponse doImportByZS(CrReport crReport, CrCompany company,
                                            HtmlProcessRequest request) throws IOException {
        // A narrower Excel-only import driven by request metadata. The report type, data path and
        // input file path are read from the keys reportType, dataPath and filePath. It skips the
        // regulator entity code, context naming, template parameters and HTML processor steps. It
        // never deletes the input file and does not clear an earlier data Excel.
        this.doClearCache();

        Date endDate = crReport.getEndDate();
        String reportType = request.getMetaValue("reportType");
        String templatePath = this.getTemplatePath(crReport);
        String dataPath = request.getMetaValue("dataPath");

        String pageId = request.getPageId();
        String fileName = request.getMetaValue("filePath");
        File inputFile = new File(fileName);

        InputStream input = IOHelper.toInputStream(inputFile);
        // Only the bare file name is kept, so the extension check and the processor's system id
        // see the name without its folder.
        String url = inputFile.getName();
        boolean override = request.isOverride();
        Boolean overrideAll = request.isOverrideAll();

        HtmlProcessResponse response = new HtmlProcessResponse();
        response.setHandle(request.getHandle());

        //// 加载Word模板（映射数据和映射关系）以及配置项。
        XmtTemplate wordTemplate = null;
        DocumentMapping mapping = null;
        IniReader templateConfig = null;

        try {
            wordTemplate = this.loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
            mapping = this.loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
            templateConfig = this.loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
        } catch (Exception e) {
            response.setCode(HtmlProcessResponse.ERR);
            StringBuilder sb = new StringBuilder();
            sb.append("导入文件异常!").append(e.getMessage());
            response.setMessage(sb.toString());
            // On a template load failure the ERR response is returned and the input file is left
            // in place.
            return response;
        }

        HtmlReport report = new HtmlReport();
        report.setDataPath(dataPath);
        report.setTemplatePath(templatePath);
        report.setPageId(pageId);
        report.setReportId(crReport.getId());
        report.setMapping(mapping);
        report.setTemplate(wordTemplate);

        //// 加载taxonomy。
        TaxonomySet taxonomySet = this.loadTaxonomy(
                wordTemplate.getInstance().getActiveDts().getOfficeSchema());

        report.setTaxonomySet(taxonomySet);

        // 初始化。
        ReportSetting reportSetting = new ReportSetting();
        reportSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
        reportSetting.setReportType(reportType);
        //// 设置实体标识
        String identifier = request.getContextIdentifier();
        if (StringUtils.isEmpty(identifier)) {
            if (company != null) {
                identifier = company.getNeeqCode();
            } else {
                identifier = crReport.getStockCode();
            }
        }
        // The identifier is decided by the same precedence as in doImport, with no regulator code
        // override.
        reportSetting.setDefaultIdentifier(identifier);

        //// 设置默认的scheme
        reportSetting.setDefaultScheme(wordTemplate.getInstance().getContexts().scheme);
        reportSetting.setTemplatePath(report.getTemplatePath());
        reportSetting.setTaxonomySet(taxonomySet);
        reportSetting.setDefaultScale(crReport.getDefaultScale());

        //// Unit Plugin
        reportSetting.setUnitPlugin(this.getActiveUnitPlugin(templateConfig));
        report.setReportSetting(reportSetting);

        // 根据文件拓展名，识别输入文件的实际格式，并调用约定的数据输入过程。
        if (StringUtils.endsWithIgnoreCase(url, ".xlsx")
                || StringUtils.endsWithIgnoreCase(url, ".xls")
                || StringUtils.endsWithIgnoreCase(url, ".xlsm")) {
            //// 以下为EXCEL文档数据输入处理。
            ExcelInputProcessor ep = new ExcelInputProcessor(crReport.createPasswdToken());
            if (overrideAll != null && overrideAll.booleanValue()) {
                ep.setOverrideAll(overrideAll);
            } else {
                ep.setOverrideAll(false);
            }

            ep.setCrReportServiceI(this.crReportService);
            ep.setSystemUser(this.systemUser);
            ep.setActionType(request.getActionType());
            ep.setHtmlReport(report);
            ep.setTemplateIni(templateConfig);
            ep.setKeepWorkbook(request.isKeepInputDocument());

            String[] checkValues = request.getCheckValues();
            if (checkValues != null) {
                for (int i = 0; i < checkValues.length; i++) {
                    ep.setCheckValue(checkValues[i++], checkValues[i]);
                }
            }

            XbrlInputSource input1 = new XbrlInputSource();
            input1.setSystemId(url);
            input1.setByteStream(input);
            ep.setInstanceSource(input1);

            // The processor is always run directly here, even when a report service is set.
            ep.process(pageId, override);

            HtmlProcessResponse.FileInputResult fileInput = new HtmlProcessResponse.FileInputResult();
            fileInput.setTupleCount(ep.getTupleCount());
            fileInput.setItemCount(ep.getItemCount());
            fileInput.setMessage(ep.getImportMessage());
            if (fileInput.hasData(true)) {
                response.setFileInput(fileInput);
            }

            if (request.getActionType() == ActionType.ImportValidate2DB) {
                response.setAttribute("XBRL", ep.getXbrlInstance());
                response.setAttribute("NO_JSON", ep.isBypassJson());

                int extPos = url.lastIndexOf(".");
                String fileExt = extPos != -1 ? url.substring(extPos).toLowerCase() : ".xls";
                // The copy goes to ReportUtil.getDataPath for the report, not to the dataPath
                // taken from metadata. Outside ImportValidate2DB no copy is made at all.
                org.apache.commons.io.FileUtils.copyFile(inputFile, new File(
                        ReportUtil.getDataPath(crReport) + "data" + fileExt));

                if (ep.isBypassJson()) {
                    fileInput.setNojson(true);
                } else {
                    // 保存源文件
                    org.apache.commons.io.FileUtils.copyFile(inputFile, new File(
                            ReportUtil.getDataPath(crReport) + "backup" + fileExt));
                }
            }

            response.setMessage(ep.getErrorMesssage());
            if (!StringUtils.isEmpty(response.getMessage())) {
                response.setCode(HtmlProcessResponse.ERR);
            }
        } else {
            response.setCode(HtmlProcessResponse.ERR);
            StringBuilder sb = new StringBuilder();
            sb.append("不支持的文件格式：").append(IOHelper.getFileName(url));
            response.setMessage(sb.toString());
        }

        // An ERR response is returned for any extension other than the three Excel ones.
        return response;
    }

    /**
     * Removes every cached document whose key starts with the given path. Because this is a plain
     * prefix test, "/t/a" also removes "/t/ab/x.docx". The keys are copied into a list first so
     * removals do not disturb iteration over the map's key set.
     */
    private void normalizePath(String path) {
        List<String> items = new ArrayList<String>(documentCache.keySet());
        for (String key : items) {
            if (key.startsWith(path)) {
                documentCache.remove(key);
            }
        }
    }

    @Override
    public void doClearCache() {
        // Entries come from the inherited clearList. WordTemplate and Mapping entries are handled
        // the same way: an empty value clears the whole document cache, while a path prunes only
        // matching keys. Other cache types are left for the base class.
        for (Map.Entry<CacheType, String> en : this.clearList.entrySet()) {
            String path = StringUtils.isEmpty(en.getValue()) ? null : en.getValue();

            switch (en.getKey()) {
                case WordTemplate:
                    if (path == null) {
                        this.documentCache.clear();
                    } else {
                        this.normalizePath(path);
                    }
                    break;
                case Mapping:
                    if (path == null) {
                        this.documentCache.clear();
                    } else {
                        this.normalizePath(path);
                    }
                    break;
                default:
                    break;
            }
        }

        // The base class runs after this class has pruned its own document cache, so both levels
        // are cleared in one call.
        super.doClearCache();
    }

    /**
     * 清除所有缓存的数据。
     */
    @Override
    public void clear() {
        // Drops every cached Word document before the base class clears its own caches.
        this.documentCache.clear();
        super.clear();
    }
}
