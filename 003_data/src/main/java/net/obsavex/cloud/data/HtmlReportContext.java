/*
 * Holds the per-report state an HTML report run needs: identifiers copied from the report, query
 * parameters, a data session and the active document mapping. Mapping, template and page-map files
 * are loaded on demand and cached in the session, keyed by category and normalized path, so
 * repeated lookups of one file within a session reuse one object. The active mapping is resolved
 * lazily from the report's template folder, and gets its template attached from the same folder
 * when it has none.
 */
package net.obsavex.cloud.data;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.impl.HtmlReportProcessor;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.fusion.data.api.DataSession;
import net.obsavex.fusion.data.api.ReportContext;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;

/**
 * Html引擎环境上下文
 *
 */
public class HtmlReportContext implements ReportContext {
    private String reportId;
    private String entityCode;
    private String reportType;
    private String reportEndDate;
    /**
     * Never assigned in this class; getReportStartDate returns null regardless.
     */
    private String reportStartDate;

    private CrReport report;
    private DocumentMapping activeMapping;
    private String indexSystemCode;
    private HtmlReportProcessor htmlProcessor;
    private String targetContainerTag;
    private String reportPeriods;
    private List<String> targetConcept;

    /**
     * Identifiers are copied from the report here, once, so later changes to the report do not
     * reach these fields.
     */
    public HtmlReportContext(CrReport rep, HtmlReportProcessor proc) {
        htmlProcessor = proc;
        loadReport(rep);
    }

    public HtmlReportProcessor getHtmlProcessor() {
        return htmlProcessor;
    }

    /**
     * Loads Normal.map from the template folder on first use; on an IO failure the error is
     * printed, null is returned and the next call tries again.
     */
    public DocumentMapping getActiveMapping() {
        if (this.activeMapping == null) {
            String mapFile = StorageGate.makePath(getTemplatePath(this.report), "Normal.map");
            try {
                this.activeMapping = getMapping(mapFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs on every call, so a mapping given through setActiveMapping without a template also
        // gets Normal_tpl.xml attached; a failed template load leaves the template null.
        if (this.activeMapping != null && this.activeMapping.getTemplate() == null) {
            try {
                XmtTemplate tpl = getTemplate(StorageGate.makePath(getTemplatePath(this.report), "Normal_tpl.xml"));
                if (tpl != null)
                    this.activeMapping.setTemplate(tpl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.activeMapping;
    }

    public XmtTemplate getActiveTemplate() {
        DocumentMapping mapping = getActiveMapping();
        return mapping != null ? mapping.getTemplate() : null;
    }

    public void setActiveMapping(DocumentMapping aMapping) {
        activeMapping = aMapping;
    }

    public CrReport getActiveReport() {
        return report;
    }

    /**
     * With a null report every identifier stays null; the end date is reduced to its short form by
     * DateUtil.
     */
    private void loadReport(CrReport rep) {
        report = rep;
        if (rep != null) {
            reportId = rep.getId();
            reportEndDate = DateUtil.toShortDate(rep.getEndDate());
            reportType = rep.getReportType();
            entityCode = rep.getStockCode();
        }
    }

    public String getReportTableName() {
        return "cr_report";
    }

    public String getReportId() {
        return reportId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public String getReportType() {
        return reportType;
    }

    public String getReportStartDate() {
        return null;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    /**
     * Starts as "0", and getTenantId also returns "0" when it is later set to null or empty.
     */
    private String tenantId = "0";

    public String getTenantId() {
        return StringUtils.isEmpty(tenantId) ? "0" : tenantId;
    }

    /**
     * Reads the field, not getActiveMapping, so it returns null until the mapping has been loaded
     * or set.
     */
    public String getDTSEntry() {
        if (activeMapping != null && activeMapping.getTemplate() != null)
            return activeMapping.getTemplate().getInstance().getActiveDts().getOfficeSchema();
        return null;
    }

    public String getTemplateId() {
        return null;
    }

    public String getIndexSystemCode() {
        return this.indexSystemCode;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    private QViewParams params;
    private DataSession session;

    public QViewParams getParams() {
        return params;
    }

    /**
     * Each import key is taken out of the parameters only while its field is still null, and then
     * removed, so getParam no longer returns it and later calls keep the first value.
     * IMPORT_TARGET_CONCEPT is taken only when it is a List.
     */
    public void setParams(QViewParams params) {
        this.params = params;
        if (params != null && this.targetContainerTag == null) {
            Object s = params.get("IMPORT_TARGET_CONTAINER_TAG");
            if (s != null) {
                this.targetContainerTag = s.toString();
                params.remove("IMPORT_TARGET_CONTAINER_TAG");
            }
        }
        if (params != null && this.targetConcept == null) {//目标行概念
            Object s = params.get("IMPORT_TARGET_CONCEPT");
            if (s instanceof List) {
                this.targetConcept = (List<String>) s;
                params.remove("IMPORT_TARGET_CONCEPT");
            }
        }
    }

    public String getTargetContainerTag() {
        return this.targetContainerTag;
    }

    public List<String> getTargetConcept() {
        return this.targetConcept;
    }

    public Object getParam(String name) {
        return params != null ? params.get(name) : null;
    }

    /**
     * Creates the parameter set on first write, so setParam works before setParams has been
     * called.
     */
    public void setParam(String name, Object value) {
        if (params == null)
            params = new QViewParams();
        params.put(name, value);
    }

    /**
     * Created lazily; it holds the file caches used by getMapping, getTemplate and getPageMaps, so
     * replacing it through setSession drops those cached objects for this context.
     */
    public DataSession getSession() {
        if (session == null)
            session = new DataSession();
        return session;
    }

    public void setSession(DataSession session) {
        this.session = session;
    }

    public String getDataPath(CrReport report) {
        return ReportUtil.getDataPath(report);
    }

    /**
     * Appends post as is, with no separator added; a null or empty post gives the plain data path.
     */
    public String getDataPath(CrReport report, String post) {
        String ret = ReportUtil.getDataPath(report);
        if (StringUtils.isNotEmpty(post))
            ret = ret.concat(post);
        return ret;
    }

    /**
     * Built from the configured report home and the template's relative path, and it ends with a
     * separator.
     */
    public String getTemplatePath(CrReport report) {
        return SystemConfig.getReportHome() + File.separator + report.getTemplateId().getRelativePath() + File.separator;
    }

    /**
     * Checks the session cache first; a loader failure other than IOException is wrapped in an
     * IOException with the same message, and the loaded mapping is cached under "mapping" and its
     * normalized path.
     */
    public DocumentMapping getMapping(String mapFile) throws IOException {
        mapFile = normalizePath(mapFile);
        DocumentMapping ret = null;
        Object v = getSession().get("mapping", mapFile);
        if (v != null && v instanceof DocumentMapping) {
            return (DocumentMapping) v;
        }
        try {
            ret = getHtmlProcessor().loadMapping(mapFile);
        } catch (Exception e) {
            if (e instanceof IOException)
                throw (IOException) e;
            else
                throw new IOException(e.getMessage(), e);
        }
        getSession().put("mapping", mapFile, ret);
        return ret;
    }

    /**
     * Where the separator is '/', backslashes become '/', so "a\b.map" and "a/b.map" share one
     * cache entry; on other systems the path is left as is.
     */
    private String normalizePath(String file) {
        if (file != null && File.separatorChar == '/')
            file = StringUtils.replace(file, "\\", File.separator);
        return file;
    }

    /**
     * Same cache pattern as getMapping under "template", but loader exceptions pass through
     * unchanged.
     */
    public XmtTemplate getTemplate(String tplFile) throws Exception {
        tplFile = normalizePath(tplFile);
        Object v = getSession().get("template", tplFile);
        if (v != null && v instanceof XmtTemplate)
            return (XmtTemplate) v;
        XmtTemplate tpl = null;
        try {
            tpl = getHtmlProcessor().loadTemplate(tplFile);
        } catch (Exception e) {
            throw e;
        }
        getSession().put("template", tplFile, tpl);
        return tpl;
    }

    /**
     * Parses the file as UTF-8 JSON into PageMaps and caches it under "page-map"; read and parse
     * errors are not caught here.
     */
    public PageMaps getPageMaps(String pageFile) throws IOException {
        pageFile = normalizePath(pageFile);
        PageMaps ret = null;
        Object v = getSession().get("page-map", pageFile);
        if (v != null && v instanceof PageMaps) {
            return (PageMaps) v;
        }
        ret = (PageMaps) JSonHelper.readValue(IOHelper.readAllUtf8(pageFile), PageMaps.class);
        getSession().put("page-map", pageFile, ret);
        return ret;
    }

    public String getEntityCategory() {
        return null;
    }

    public String getEntityType() {
        return null;
    }

    @Override
    public void setIndexSystemCode(String systemCode) {
        indexSystemCode = systemCode;

    }

    public String getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(String reportPeriods) {
        this.reportPeriods = reportPeriods;
    }
}
