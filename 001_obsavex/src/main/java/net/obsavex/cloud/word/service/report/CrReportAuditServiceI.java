package net.obsavex.cloud.word.service.report;

import java.math.BigInteger;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrPageStatusHis;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportAudit;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrReportVO;
import net.obsavex.cloud.word.model.report.RedisReport;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 报告审核的接口
 * 
 */
public interface CrReportAuditServiceI extends BaseServiceI<CrReportAudit> {


    /**
     * Builds view objects by pairing each report with its audit records.
     */
    public List<CrReportVO> coverCrReportToCrReportVO(
            List<CrReport> reports,
            List<CrReportAudit> crReportAudits);

    /** 显示审核表管理数据 **/
    public List<RedisReport> findRedisReportByTimeAndCompanys(List companys,
                                                              String startDate, String endDate);

    /** 获取所有企业用户 **/
    public List<String> getCompanyUsersByReport(CrReport crReport);

    /** 获取所有管理用户 **/
    public List<String> getAgencyUsersByReport(CrReport crReport);
    /**
     * 通过公司获取CrReportVO
     * @param cCrompanys
     * @return
     */
    public List<CrReportVO> getReportAuditByCompany(List<CrCompany> cCrompanys);

    /**
     * 通过reportId更新报告状态
     * @param reportId
     * @param reportType
     */
    public void updateReportState(String reportId, Integer reportType);

    /**
     * 获取审核意见
     * @param reportId
     * @return
     */
    public String getAuditOpinion(String reportId);

    /**
     * 根据企业Id 和 报告时间 获取所有可以生效的报告
     * @param companyId 企业Id
     * @param startDate 查询开始时间
     * @param endDate 查询结束时间
     * @return 具有审核表的所有报告
     *
     */
    public List<CrReportVO> getAllReportsForAudit(String companyId,
                                                  String startDate, String endDate);

    /**
     * 根据企业Id 和 报告时间 获取所有重新申请中的报告
     * @param companyId 企业Id
     * @param startDate 查询开始时间
     * @param endDate 查询结束时间
     * @return 具有审核表的所有重新申请中的报告
     */
    List<CrReportVO> getAllReportsForApplyAgain(String companyId, String startDate, String endDate);

    /**
     * 通过企业ID，获取所有退回状态报告
     * @param companyId
     * @return
     */
    List<CrReportVO> getAllReportsForApplyAgain(String companyId, String keyWordLike);


    /**
     * Counts the same reports that the keyword overload of getAllReportsForApplyAgain lists, for
     * paging.
     */
    BigInteger getReportsForApplyAgainCount(String companyId, String keyWordLike);

    /**
     * 退回报告，保存报告状态信息
     * @param report
     * @param audit
     * @param pageStatusHis
     * @param reportSchedule
     */
    void updatebackReport(CrReport report, CrReportAudit audit, CrPageStatusHis pageStatusHis, CrReportSchedule reportSchedule);
}
