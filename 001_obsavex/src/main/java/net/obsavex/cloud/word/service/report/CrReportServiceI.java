/*
 * Main report service contract, built on BaseServiceI for CrReport. It covers initialising report
 * data, importing files, querying and paging reports, and per-report passwords and attachments. It
 * also covers reading and writing report JSON in the database, saving page edits, and permission
 * and cache lookups. Report lookups are overloaded on company, template and year, narrowed by a
 * Date, a period or a fund type. Data builders are registered and fetched by the same reportType
 * and tag pair.
 */
package net.obsavex.cloud.word.service.report;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportCompanyVO;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.model.xdb.XdbReportInfo;
import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.service.report.impl.revision.RevisionWriter;
import net.obsavex.xbrl.core.Fact;

import org.apache.commons.beanutils.DynaBean;
import org.xbrl.word.report.AttachedFileList;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * 报告信息的接口
 * 
 */
public interface CrReportServiceI extends BaseServiceI<CrReport> {

    /**
     * Three initialisation entry points share this shape: the report plus QViewParams go in, a
     * String-keyed result map comes out, and IOException is passed to the caller.
     */
    Map<String, Object> initReport(CrReport report,QViewParams qParams) throws IOException;
    
    Map<String, Object> initReportByQueue(CrReport report, QViewParams qParams) throws IOException;

    Map<String, Object> initReportNew(CrReport report,QViewParams qParams) throws IOException;

    /**
     * Imports the file at filePath into the report. onlySingleTable, the sheetIndexExs index list
     * and the free-form userParams map are passed along with it, and the outcome comes back as a
     * map.
     */
    Map<String, Object> importDB(CrReport crReport, String filePath,
                                 boolean onlySingleTable, List<Integer> sheetIndexExs,
                                 Map<String,Object> userParams) throws IOException;

    /**
     * History lookup by company, template and year, with extTemplates passed as further template
     * ids.
     */
    List<XdbReportInfo> findHistory(String companyId, String templateId, String year,
                                    List<String> extTemplates) throws IOException;

    List<CrReport> findbyCompanyId(String cId);

    String refreshCharts(CrReport report, String outputDir, String rsh, String uploadRoot, String pid);

    long getCountByCompanyId(String cId);

    /**
     * Takes a map from Fact to MapItemType plus free-form params, and reports the outcome as a
     * boolean.
     */
    boolean savePeriodStartData(Map<Fact, MapItemType> startSet,
                                Map<String, Object> params);
    
    /**
     * These four methods read and write, by report id, a password and a separate boolean saving
     * flag.
     */
    String getPassword(String reportId);
    
    void savePassword(String reportId, String psw);
    
    boolean isPasswordSaving(String reportId);
    
    void setPasswordSaving(String reportId, boolean iNeedRefresh);
    
    /**报告文件是否存在
     * @param reportId 
     * @param fileAttachmentType 
     * @return
     */
	AttachedFileList getAttachedFiles(String reportId, String fileAttachmentType);
	
	 /**
     * 判断相关附件是否存在，如果所有存在 返回true.
     * @param CrFileType文件类型定义，如query_file_types_attached
     * @return
     */
	boolean hasAttachedFile(String crReportId, String CrFileType);
    
    
    /**
     * @param crReports
     * @return
     */
    public List<CrReportCompanyVO> coverCrReportToCrReportCompanyVO(
            List<CrReport> crReports);

    /**
     * Returns only the id of the report for a company, template and year. The getReport overloads
     * return the entity, narrowed by a Date, a period string, or a fund type plus Date.
     */
    public String getReportId(String cId, String tId, String year);

    CrReport getReport(String cId, String tId, String year, java.util.Date ss);

    /**
     * 通过companyId，templateId，year，period获取报告
     * @param companyId
     * @param templateId
     * @param year
     * @param period
     * @return
     */
    CrReport getReport(String companyId, String templateId, String year, String period);

    CrReport getReportByFundType(String companyId, String templateId, String year,
                                 String fundType, Date ss);

    /**
     * Two overloads attach permissions to a report: one from an organisation id and agency id, the
     * other from a StkStockDict record.
     */
    void addReportPerm(CrReport crReport, String orgId, String agencyId);

    List<CrReportFileVO> getAttachments(String reportId);

    /**
     * 执行PDF文件处理，添加水印
     */
    public void manipulatePdf(String reportId,String pdfName,boolean isGW);
    
    public List<CrReport> findbyProductId(String productId);

    /**
     * 为报告添加权限信息
     * @param crReport
     * @param stockDict
     */
    public void addReportPerm(CrReport crReport, StkStockDict stockDict);
  
    public CrReport getById(String id);

    /**
     * A count and paged list over the same filters: offset and count select a page of raw Map
     * rows, and the list overload without them takes only the filters.
     */
    int getReportCount(String companyId, String templateId, String year, String status, String period);

    List<Map> getReportList(String companyId, String templateId, String year, String status,
                            String period, int offset, int count);

    List<Map> getReportList(String companyId, String templateId, String year, String status, String period);

    Date getReportStartDate(String reportId, String sql);

    /**
     * Task cache lookup by report id, with an overload that also takes a Date.
     */
    TaskReportCache getTaskReportCache(String reportId);

    TaskReportCache getTaskReportCache(String reportId, Date date);

    void initXdbParams(XdbParams params);

    /**
     * Loads rows as DynaBean objects from the XML definition at xmlPath, with argsMap supplying
     * the arguments.
     */
    List<DynaBean> initSqlData(String xmlPath, Map<String, Object> argsMap);

    String getReportFilePath(CrReport crReport, String key);

    List<String> getReportFileNames(String crReportId);

    List<String> getReportTypedFiles(String cReportId);

    /**
     * Besides getById there are two more id-based loaders, getMiniReport and getLessReport.
     */
    CrReport getMiniReport(String id);

    /**
     * 获取最小化的 CrReport
     * 
     * @param rid
     * @return
     */
    public CrReport getLessReport(String rid);
    
    /**
     * 是否保存到了数据库。
     * @param crReport
     * @return true 数据存到了数据库。
     */
    public boolean isDbStorage(CrReport crReport);
    
    /**
     * 从数据库读取数据。fileName=>JsonDataKeys
     * @param crReport
     * @param fileNameOrKey
     * @return
     */
    public ValueDocument getDataFromDb(CrReport crReport, String fileNameOrKey);
    
    /**
     * 直接从数据库元数据表中获取，不经过from文件.
     * @param crReport
     * @param accStand
     * @param sheetId
     * @param idNames
     * @return
     */
    public ValueDocument getDataFromDb(CrReport crReport, String accStand, String sheetId, Map<String, String> idNames);
    
    /**
     * 从数据库获取JSON数据，进行部分Sheet导入。
     * @param crReport
     * @param json
     * @param startIndex
     * @param endIndex
     * @return 导入的JSON
     */
    public String getDataFromDb(CrReport crReport, String json, int startIndex, int endIndex);
    
    /**
     * 获取待导入的JSON数据，from根据connfig配置自动分配去处。
     * @param crReport
     * @param fileName
     * @return
     */
    public ValueDocument getDataFromDb2Import(CrReport crReport, String fileName);
    
    /**
     * 将json保存到数据库。from根据connfig配置自动分配去处。
     * @param crReport
     * @param keyOrSql
     * @param json
     * @return
     */
    public boolean saveData2Db(CrReport crReport, String keyOrSql, String json);

    /**
     * Saves the processor's input to path; isObjectStorage is a boolean switch supplied by the
     * caller.
     */
    public void saveXbrlInput(XbrlInputProcessor xip, String path, boolean isObjectStorage);

    /**
     * Two ways to save page JSON: a PageSaveContext bundle, or the report, file name, servlet
     * request and response, user and data models passed separately; both return a String-keyed map
     * and may throw IOException.
     */
    public Map<String, Object> savePageJson(PageSaveContext context) throws IOException;

    public Map<String, Object> savePageJson(CrReport report, String fileName, HttpServletRequest req, HttpServletResponse resp,
                                            SystemUser user , Map<String, Object> dataModels) throws IOException;

    public RevisionWriter getRevisionWrtier();

    /**
     * 注册数据构建器
     * @param reportType
     * @param tag
     * @param builder
     */
    void registerDataBuilder(String reportType, String tag, ReportDataBuilder builder);

    /**
     * 获取某个类型报告的数据构建器
     * @param reportType
     * @param tag
     * @return
     */
    ReportDataBuilder getDataBuilder(String reportType, String tag);

    List<CrReport> findbyParams(String templateId, String params);

    List<PageScenario> findPageScenario(CrReport report,XdbParams params);
    
}
