/*
 * Holds one batch report job: the user and organisation that started it, the kind of batch, and a
 * file name and task id that are set later. The three-argument constructor also gives the job a
 * random handler id, while the no-argument constructor leaves the handler null.
 */
package net.obsavex.cloud.pof.model;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class BatchReportVO {
    private String fileName;
    private String taskid;
    private String orgId;
    private String userId;
    /**
     * A 32-character lowercase hex id made by the three-argument constructor, or whatever
     * setHandler stores.
     */
    private String handler;
    
    private ReportBatchType type;
    
    /**
     * Kinds of batch job, split between trustee-side jobs and company-side jobs, plus share
     * import.
     */
    public enum ReportBatchType{
        TrusteesImport,
        TrusteesSend,
        TrusteesExportXBRL,
        TrusteesImportV1,
        CompanyValidate,
        CompanyExportXBRL,
        CompanyImport,
        CompanySend,
        CompanyImportV1,
        ShareImport,
    }
    
    public BatchReportVO() {
    }
    
    public BatchReportVO(String userId,String orgId,ReportBatchType type) {
        this.userId=userId;
        this.type=type;
        this.orgId=orgId;
        // A random UUID such as "123e4567-e89b-12d3-a456-426614174000" has its four hyphens
        // removed, which leaves 32 hex characters.
        handler=StringUtils.replace(UUID.randomUUID().toString(), "-", "");
    }
   
    public  ReportBatchType getType() {
        return type;
    }
    public  void setType(ReportBatchType type) {
        this.type = type;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getTaskid() {
        return taskid;
    }
    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }
    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

}
