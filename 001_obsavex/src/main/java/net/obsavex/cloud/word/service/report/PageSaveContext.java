/*
 * Carries the state of one direct page save. It holds the report, page identity, user, save mode,
 * new and old page data, shared data, revision-tracking settings, the servlet request and
 * response, and a JSON response map filled during the save. Most accessors just get and set a
 * field. The data path, template path and response map are created on first read. Setting the page
 * key also derives the page id.
 */
package net.obsavex.cloud.word.service.report;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.model.report.CrReport;

/**
 * 直接保存上下文用
 */
public class PageSaveContext {
    private CrReport report;
    private String pageId;
    private String pageKey;
    private SystemUser systemUser;
    private String mode;
    private String newData;
    /** 差异比较时使用 */
    private String oldData;
    /**
     * Created on first read by getResponseJson, so callers can add entries without checking for
     * null.
     */
    private Map<String, Object> responseJson;
    private HttpServletRequest request;
    private HttpServletResponse response;
    /** 原数据共享 */
    private String oldShareData;
    /** 新数据共享 */
    private String newShareData;
    private String version;

    //用于判断是否按照编辑页面的样式保存修订痕迹
    private boolean saveRevisionRecordByEdit;

    //旧表格中修订痕迹的最大值
    private int oldMaxId;

    private String dataPath;
    private String templatePath;

    public boolean isSaveRevisionRecordByEdit() {
        return saveRevisionRecordByEdit;
    }

    public void setSaveRevisionRecordByEdit(boolean saveRevisionRecordByEdit) {
        this.saveRevisionRecordByEdit = saveRevisionRecordByEdit;
    }

    public int getOldMaxId() {
        return oldMaxId;
    }

    public void setOldMaxId(int oldMaxId) {
        this.oldMaxId = oldMaxId;
    }

    public String getDataPath() {
        // On first call, resolves the report's data path for index 0 and caches it. report must be
        // set before then. A non-null value given through setDataPath is returned as is.
        if (dataPath == null) this.dataPath = this.report.getDataPath(0);
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getTemplatePath() {
        // On first call, takes the template path from the report for the report's own template id
        // and caches it. As with the data path, report must be set first.
        if (this.templatePath == null) this.templatePath = report.getTemplatePath(report.getTemplateId());
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public CrReport getReport() {
        return report;
    }

    public void setReport(CrReport report) {
        this.report = report;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public SystemUser getSystemUser() {
        return systemUser;
    }

    public void setSystemUser(SystemUser systemUser) {
        this.systemUser = systemUser;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Case-sensitive exact match, so a null mode or "DIFF" is not diff mode.
     */
    public boolean isDiffMode() { return "diff".equals(mode); }

    public String getNewData() {
        return newData;
    }

    public void setNewData(String newData) {
        this.newData = newData;
    }

    public String getOldData() {
        return oldData;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    public Map<String, Object> getResponseJson() {
        if (responseJson == null) responseJson = new HashMap<String, Object>();
        return responseJson;
    }

    public void setResponseJson(Map<String, Object> responseJson) {
        this.responseJson = responseJson;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public String getOldShareData() {
        return oldShareData;
    }

    public void setOldShareData(String oldShareData) {
        this.oldShareData = oldShareData;
    }

    public String getNewShareData() {
        return newShareData;
    }

    public void setNewShareData(String newShareData) {
        this.newShareData = newShareData;
    }

    public String getPageKey() {
        return pageKey;
    }

    /**
     * Also overwrites pageId with the key minus its last hyphen suffix: "p12-3" gives "p12",
     * "a-b-c" gives "a-b", and a key with no hyphen becomes the page id whole. A null key leaves
     * pageId unchanged. A later setPageId call replaces the derived value.
     */
    public void setPageKey(String gatherName) {
        this.pageKey = gatherName;
        if (gatherName != null) {
            this.pageId = gatherName;
            int pos = gatherName.lastIndexOf("-");
            if (pos != -1) this.pageId = gatherName.substring(0, pos);
        }
    }
}
