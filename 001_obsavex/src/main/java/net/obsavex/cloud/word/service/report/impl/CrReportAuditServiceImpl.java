/*
 * Serves report audit records: it reads audit rows joined with reports, schedules, companies and
 * users into view objects, lists reports awaiting resubmission, and names the users and roles tied
 * to a report. Most list queries are built as SQL or HQL strings. Optional filters are appended
 * only when their inputs are non-empty, and their named parameters go into a map passed alongside.
 * Rows from native SQL are read as Maps keyed by column name and copied field by field into
 * CrReportVO or RedisReport, with null columns turned into empty strings or left unset. Every
 * write of an audit entity through save, update, saveOrUpdate or delete goes to the base class
 * first and then to onAuditChanged. updateReportState writes through the DAO directly and skips
 * that step.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrPageStatusHis;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportAudit;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrReportVO;
import net.obsavex.cloud.word.model.report.CrRoleObjectPermission;
import net.obsavex.cloud.word.model.report.DataDict;
import net.obsavex.cloud.word.model.report.RedisReport;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.impl.RedisReportAuditInfo;
import net.obsavex.cloud.word.service.report.CrAgencyServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusHisServiceI;
import net.obsavex.cloud.word.service.report.CrReportAuditServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRoleObjectPermissionServiceI;
import net.obsavex.cloud.word.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/***********************************************************************************
 * @方法说明： 审批服务实现
 ***********************************************************************************/
@Service(value = "NeeqReportAuditServiceImpl")
public class CrReportAuditServiceImpl extends BaseServiceImpl<CrReportAudit> implements CrReportAuditServiceI {


    /**
     * Used here to run report queries and to save reports in updatebackReport.
     */
    @Autowired
    private CrReportServiceI reportService;
    /**
     * Looked up once per report, by compId, to get the company name or the main account id.
     */
    @Autowired
    private CrCompanyServiceI companyService;
    /**
     * Schedules are fetched by the report's id, so a schedule is keyed by its report id.
     */
    @Autowired
    private CrReportScheduleServiceI reportScheduleService;
    @Autowired
    private RedisReportAuditInfo redisReportAuditInfo;
    @Autowired
    private CrReportPermServiceI reportPermService;
    @Autowired
    private CrPageStatusHisServiceI pageStatusHisService;
    @Autowired
    private CrAgencyServiceI agencyService;
    /**
     * Resolves which role holds a named permission on a company; see getAgencyUsersByReport.
     */
    @Autowired
    private CrRoleObjectPermissionServiceI roleObjectPermissionService;
    /**
     * Used directly for the native update and the opinion lookup instead of the inherited query
     * helpers.
     */
    @Autowired
    private BaseDaoI baseDao;

    /**
     * Builds one view per audit, in the audit list's order, by scanning the whole report list for
     * the report whose id equals the audit's reportId. With a audits and r reports this costs a×r
     * comparisons. An audit with no matching report still yields a view that holds only its four
     * audit fields. Each match costs two further lookups: the company by compId for its name, and
     * the schedule by the report id.
     */
    @Override
    public List<CrReportVO> coverCrReportToCrReportVO(List<CrReport> ReportList, List<CrReportAudit> ReportAuditList) {
        List<CrReportVO> ReportVOList = new LinkedList<>();
        for ( CrReportAudit reportAudit : ReportAuditList ) {
            CrReportVO ReportVO = new CrReportVO();
            ReportVO.setAuditCompleteRatio(reportAudit.getCompleteRatio());
            ReportVO.setAuditOption(reportAudit.getAuditOpinion());
            ReportVO.setAuditflag(reportAudit.getAuditFlag());
            ReportVO.setAuditTime(reportAudit.getAuditTime());
            for ( CrReport Report : ReportList ) {
                if ( Report.getId() .equals( reportAudit.getReportId() ) ) {
                    ReportVO.setCompId( Report.getCompId() );
                    ReportVO.setCompleteRatio( Report.getCompleteRatio() );
                    ReportVO.setCreateDate( Report.getCreateDate() );
                    ReportVO.setCreateUser( Report.getCreateUser() );
                    ReportVO.setEndDate( Report.getEndDate() );
                    ReportVO.setId( Report.getId() );
                    ReportVO.setName( Report.getName() );
                    ReportVO.setPrincipalUser( Report.getPrincipalUser() );
                    ReportVO.setStatus( Report.getStatus() );
                    ReportVO.setStatusText( Report.getStatusText() );
                    ReportVO.setStatusTextClass( Report.getStatusTextClass() );
                    ReportVO.setTemplateId( Report.getTemplateId() );
                    // The company returned by getById is dereferenced at once, so every matched
                    // report's company must exist.
                    ReportVO.setCompanyName( companyService.getById( Report.getCompId() ).getNeeqName() );
                    ReportVO.setSchedule( reportScheduleService.getById( Report.getId() ) );
                    ReportVO.setPrincipalUser( Report.getPrincipalUser() );
                }
            }
            ReportVOList.add( ReportVO );
        }
        return ReportVOList;
    }

    /***********************************************************************************
     * @方法说明：根据公司获取报告审批列表
     ***********************************************************************************/
    @Override
    public List<CrReportVO> getReportAuditByCompany(List companyList) {
        // Company ids are joined into one string and placed straight into the IN list. If that
        // string is empty, the method returns null rather than an empty list.
        String companyIds = StringUtil.coverListToString( companyList, "getId" );
        if ( StringUtils.isEmpty( companyIds ) ) {
            return null;
        }
        StringBuffer reportHql = new StringBuffer( "from CrReport where compId in (" ).append( companyIds )
                .append( ")" );
        List<CrReport> reports = reportService.find( reportHql.toString() );
        String Ids = StringUtil.coverListToString( reports, "getId" );
        // Companies that have no reports also give null, before any audit query runs.
        if ( StringUtils.isEmpty( Ids ) ) {
            return null;
        }
        // Audits are ordered by auditFlag descending, and the view list built below keeps that
        // order.
        StringBuffer reportAuditHql = new StringBuffer( "from CrReportAudit where reportId in (" ).append( Ids )
                .append( ") order by auditFlag desc" );
        List<CrReportAudit> ReportAudits = find( reportAuditHql.toString() );
        return coverCrReportToCrReportVO( reports, ReportAudits );

    }

    /**
     * Lists audits for the given companies whose schedule disclosure date lies strictly between
     * discStart and discEnd, as flat RedisReport records. The two strings are bound as parameters,
     * and the database compares them against disc_date. The joins are left joins, but the WHERE
     * conditions on disc_date and cr_report.comp_id drop any audit that has no matching schedule
     * or report.
     */
    @Override
    public List<RedisReport> findRedisReportByTimeAndCompanys( List companyList, String discStart, String discEnd ) {
        String companyIds = StringUtil.coverListToString( companyList, "getId" );
        if ( StringUtils.isEmpty( companyIds ) ) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(
                "select cr_report_audit.report_id, cr_report_audit.audit_time, cr_report_audit.audit_flag, cr_report.comp_id, cr_report_schedule.disc_date from cr_report_audit "
                        + " left join cr_report on cr_report_audit.report_id = cr_report.report_id "
                        + " left join cr_report_schedule on cr_report_audit.report_id =cr_report_schedule.report_id "
                        + " WHERE 1 = 1" );
        Map parameters = new HashMap();
        buffer.append( " and disc_date > :discStart" );
        parameters.put( "discStart", discStart );
        buffer.append( " and disc_date < :discEnd" );
        parameters.put( "discEnd", discEnd );
        buffer.append( " and cr_report.comp_id in (" ).append( companyIds ).append( ")" );
        List reportList = findBySql( buffer.toString(), parameters );
        return mapToRedisReports( reportList );
    }

    /**
     * report_id and comp_id are cast to String. audit_time, audit_flag and disc_date go through
     * toString, so their text follows the type the database returns. A null column becomes an
     * empty string, so no field of a RedisReport is left null.
     */
    private List<RedisReport> mapToRedisReports( List<Map> reportList ) {
        List<RedisReport> reports = new LinkedList<>();
        for ( Map report : reportList ) {

            RedisReport redisReport = new RedisReport();
            redisReport.setReportId( report.get( "report_id" ) == null ? "" : ( String ) report.get( "report_id" ) );
            redisReport.setAuditTime( report.get( "audit_time" ) == null ? "" : report.get( "audit_time" ).toString() );
            redisReport.setCompId( report.get( "comp_id" ) == null ? "" : ( String ) report.get( "comp_id" ) );
            redisReport.setAuditFlag( report.get( "audit_flag" ) == null ? "" : report.get( "audit_flag" ).toString() );
            redisReport.setDiscDate( report.get( "disc_date" ) == null ? "" : report.get( "disc_date" ).toString() );
            reports.add( redisReport );
        }
        return reports;
    }

    /***********************************************************************************
     * @方法说明：覆写保存
     ***********************************************************************************/
    @Override
    public Serializable save(CrReportAudit entity) {
        // The hook runs only after the base save returns, so an exception from the save skips it.
        super.save( entity );
        onAuditChanged( entity );
        return null;
    }

    @Override
    public void delete(CrReportAudit entity) {
        // Same order as save: the base delete first, then the hook, which still receives the
        // entity.
        super.delete( entity );
        onAuditChanged( entity );
    }

    @Override
    public void update(CrReportAudit entity) {
        super.update( entity );
        onAuditChanged( entity );
    }

    @Override
    public void saveOrUpdate(CrReportAudit entity) {
        super.saveOrUpdate( entity );
        onAuditChanged( entity );
    }

    /**
     * Collects up to two user ids. The report's principal user comes first if it is set. The
     * company's main account id follows when it is non-empty and differs from the principal.
     * Example: principal "u1" with main account "u1" gives ["u1"]; an empty principal with main
     * account "m1" gives ["m1"].
     */
    @Override
    public List<String> getCompanyUsersByReport(CrReport entity) {
        List<String> companyUsers = new ArrayList<>();
        // add principaluser
        String principalUser = entity.getPrincipalUser();
        if ( !StringUtils.isEmpty( principalUser ) )
            companyUsers.add( principalUser );
        // add mainAccUser if not in companyUsers
        String mainAccId = "";
        // The company is fetched by the report's compId and dereferenced at once, so it must
        // exist.
        mainAccId = companyService.getById( entity.getCompId() ).getMainAccId();
        if ( !StringUtils.equals( principalUser, mainAccId ) ) {
            if ( !StringUtils.isEmpty( mainAccId ) )
                companyUsers.add( mainAccId );
        }
        return companyUsers;
    }

    /**
     * Returns role ids, not user ids. The first is the role granted "anyAudit" on the report's
     * company. The second is the role granted "anyAuditManager", unless it is the same role.
     * Either lookup may find nothing, so the list holds zero, one or two ids. The first lookup
     * argument is passed as null in both calls.
     */
    @Override
    public List<String> getAgencyUsersByReport(CrReport entity) {
        List<String> agencyUsers = new ArrayList<>();
        CrRoleObjectPermission anyAuditRole = roleObjectPermissionService
                .getRoleObjectPermissionBy( null, entity.getCompId(), "anyAudit" );
        String anyAuditRoleId = null;
        if ( anyAuditRole != null ) {
            anyAuditRoleId = anyAuditRole.getRoleId();
            if ( anyAuditRole != null )
                agencyUsers.add( anyAuditRole.getRoleId() );
        }
        CrRoleObjectPermission anyAuditMangerRole = roleObjectPermissionService
                .getRoleObjectPermissionBy( null, entity.getCompId(), "anyAuditManager" );
        // StringUtils.equals treats two nulls as equal. So when there is no anyAudit role, the
        // manager role is still added, unless its own id is null.
        if ( anyAuditMangerRole != null && !StringUtils.equals( anyAuditRoleId, anyAuditMangerRole.getRoleId() ) ) {
            agencyUsers.add( anyAuditMangerRole.getRoleId() );
        }
        return agencyUsers;
    }

    @Async
    private void onAuditChanged(CrReportAudit entity) {
    }

    /***********************************************************************************
     * @方法说明：根据reportId更改状态
     ***********************************************************************************/
    @Override
    public void updateReportState(String reportId, Integer state) {
        // Native SQL, not HQL, despite the variable name. It sets audit_flag on every audit row of
        // the report. Going through baseDao bypasses the overridden update, so onAuditChanged is
        // not called.
        String hql = "update  cr_report_audit set audit_flag =:state where report_id = :reportId";
        Map parameters = new HashMap();
        parameters.put( "reportId", reportId );
        parameters.put( "state", state );
        baseDao.executeSql( hql, parameters );
    }

    /***********************************************************************************
     * @方法说明：获取建议的审批意见
     ***********************************************************************************/
    @Override
    public String getAuditOpinion(String reportId) {
        // A null or empty id returns null without querying.
        if ( StringUtils.isEmpty( reportId ) ) {
            return null;
        }
        String auditOpinion = null;
        String sql = "select t.audit_opinion from cr_report_audit t where t.report_id = :reportId";
        Map parameters = new HashMap();
        parameters.put( "reportId", reportId );
        List findBySql = baseDao.findBySql( sql, parameters );
        // Only the first row is read. A report with no audit row, or with a null opinion, yields
        // null.
        if ( findBySql != null && findBySql.size() > 0 ) {
            auditOpinion = (String) ( (Map) findBySql.get( 0 ) ).get( "audit_opinion" );
        }
        return auditOpinion;
    }


    /**
     * Lists every audit with its report, schedule, principal user nickname and company name,
     * limited to reports that have a stock code. date1 and date2 are optional inclusive bounds on
     * submit_date. status picks the audit_flag filter: "done" keeps flags up to 1, and "undone"
     * keeps flags above 1. The text index of ReportAuditStatus _4, _5 or _6 keeps that exact flag.
     * Any other value, including null, applies no flag filter.
     */
    @Override
    public List<CrReportVO> getAllReportsForAudit(String date1, String date2, String status) {
        List<CrReportVO> crReportVOList = new ArrayList<>();
        StringBuffer reportHql = new StringBuffer(
                "select cr_report_audit.report_id, cr_report_audit.audit_time, cr_report_audit.audit_flag, cr_report_audit.complete_ratio, cr_report_audit.audit_opinion, cr_report.report_name, cr_report.status,  cr_report_schedule.submit_date,cr_report_schedule.feedbac_date, sys_user.nickname, cr_company.neeq_name, cr_report.stock_code from cr_report_audit " );
        reportHql.append(
                "left join cr_report on cr_report_audit.report_id = cr_report.report_id  left join cr_report_schedule on cr_report_audit.report_id =cr_report_schedule.report_id  " );
        reportHql.append(
                "left join sys_user on cr_report.principal_user =sys_user.id  left join cr_company on cr_company.comp_id =cr_report.comp_id " )
                .append( "WHERE stock_code is not null" );
        Map parameters = new HashMap();
        // Each bound is appended together with its parameter, so the query never names a parameter
        // missing from the map.
        if ( !StringUtils.isEmpty( date1 ) ) {
            reportHql.append( " and submit_date >= :beginDate" );
            parameters.put( "beginDate", date1 );
        }
        if ( !StringUtils.isEmpty( date2 ) ) {
            reportHql.append( " and submit_date <= :endDate" );
            parameters.put( "endDate", date2 );
        }
        // Example: status "done" with a row whose audit_flag is 1 keeps it; the same row is
        // dropped under "undone".
        if ( "done".equals( status ) ) {
            reportHql.append( " and audit_flag <= 1 " );
        } else if ( "undone".equals( status ) ) {
            reportHql.append( " and audit_flag > 1 " );
        } else if ( Integer.toString( DataDict.ReportAuditStatus._4.getIndex() ).equals( status ) ) {
            reportHql.append( " and audit_flag = " ).append( DataDict.ReportAuditStatus._4.getIndex() ).append( " " );
        } else if ( Integer.toString( DataDict.ReportAuditStatus._5.getIndex() ).equals( status ) ) {
            reportHql.append( " and audit_flag = " ).append( DataDict.ReportAuditStatus._5.getIndex() ).append( " " );
        } else if ( Integer.toString( DataDict.ReportAuditStatus._6.getIndex() ).equals( status ) ) {
            reportHql.append( " and audit_flag = " ).append( DataDict.ReportAuditStatus._6.getIndex() ).append( " " );
        }
        List reports = findBySql( reportHql.toString(), parameters );
        for ( Map report : (List<Map>) reports ) {
            CrReportVO crReportVO = new CrReportVO();
            Object complete_ratio = report.get( "complete_ratio" );
            // Numeric columns are assumed to arrive as BigDecimal, and intValue drops any
            // fraction.
            if ( complete_ratio != null )
                crReportVO.setAuditCompleteRatio( ( (BigDecimal) complete_ratio ).intValue() );
            crReportVO.setAuditOption(
                    report.get( "audit_opinion" ) == null ? "" : (String) report.get( "audit_opinion" ) );
            Object audit_flag = report.get( "audit_flag" );
            if ( audit_flag != null )
                crReportVO.setAuditflag( ( (BigDecimal) audit_flag ).intValue() );
            crReportVO.setAuditTime(
                    report.get( "audit_time" ) == null ? null : (Date) report.get( "audit_time" ) );
            crReportVO.setCompId( report.get( "comp_id" ) == null ? "" : (String) report.get( "comp_id" ) );
            crReportVO.setId( report.get( "report_id" ) == null ? "" : (String) report.get( "report_id" ) );
            crReportVO.setName( report.get( "report_name" ) == null ? "" : (String) report.get( "report_name" ) );
            crReportVO
                    .setPrincipalUser( report.get( "nickname" ) == null ? "" : (String) report.get( "nickname" ) );
            String reportStatus = report.get( "status" ) == null ? "" : (String) report.get( "status" );
            if ( !StringUtils.isEmpty( reportStatus ) ) {
                crReportVO.setStatus( reportStatus );
                // Status is parsed as an integer to get its text. A non-numeric status throws
                // NumberFormatException and fails the whole list.
                crReportVO.setStatusText( StringUtil.getReportStatusText( Integer.parseInt( reportStatus ) ) );
                crReportVO.setStatusTextClass( StringUtil.getReportStatusTextClass( reportStatus ) );
            }
            crReportVO.setCompanyName(
                    report.get( "neeq_name" ) == null ? "" : (String) report.get( "neeq_name" ) );
            // A fresh schedule object carries only the dates for display; nothing in this method
            // saves it.
            CrReportSchedule rs = new CrReportSchedule();
            rs.setSubmitDate( report.get( "audit_time" ) == null ? null : (Date) report.get( "audit_time" ) );
            rs.setFeedbackDate( report.get( "feedbac_date" ) == null ? null : (Date) report.get( "feedbac_date" ) );
            crReportVO.setSchedule( rs );
            crReportVOList.add( crReportVO );
        }
        return crReportVOList;
    }

    /**
     * Writes the four records in a fixed order: report, page status history, schedule, then the
     * audit. The audit goes last through this class's own saveOrUpdate, so onAuditChanged runs
     * only after the other three writes have returned.
     */
    @Override
    public void updatebackReport(CrReport report, CrReportAudit reportAudit, CrPageStatusHis pageStatusHis, CrReportSchedule reportSchedule) {
        reportService.saveOrUpdate( report );
        pageStatusHisService.saveOrUpdate( pageStatusHis );
        reportScheduleService.saveOrUpdate( reportSchedule );

        saveOrUpdate( reportAudit );
    }

    /**
     * Lists up to 30 audits whose report status is '6', oldest feedback date first. params may
     * carry three optional keys. beginDate is an inclusive lower bound on feedbac_date. endDate is
     * compared with datediff, so feedback on that calendar day or earlier counts. orgId is matched
     * against agency_id. Keys that are null or empty are removed from params, which changes the
     * caller's map and leaves only the names the query uses.
     */
    public List<CrReportVO> getAllReportsForApplyAgain(Map params) {
        List<CrReportVO> crReportVOList = new ArrayList<>();

        StringBuffer reportHql = new StringBuffer(
                "select cr_report_audit.report_id, cr_report_audit.audit_time, cr_report_audit.audit_flag, cr_report_audit.complete_ratio, cr_report_audit.audit_opinion, cr_report.report_name, cr_report.status, cr_report_schedule.feedbac_date, cr_company.neeq_name, cr_report.stock_code, stk_stock_dict.stock_name from cr_report_audit " );
        reportHql.append(
                "left join cr_report on cr_report_audit.report_id = cr_report.report_id  left join cr_report_schedule on cr_report_audit.report_id =cr_report_schedule.report_id  " );
        reportHql.append(
                "left join cr_company on cr_company.comp_id =cr_report.comp_id left join stk_stock_dict on stk_stock_dict.stock_code =cr_report.stock_code " )
                .append( "WHERE status = '6'" );
        if ( params.get( "beginDate" ) != null && !StringUtils.isEmpty( params.get( "beginDate" ).toString() ) ) {
            reportHql.append( " and feedbac_date >= :beginDate " );
        } else {
            params.remove( "beginDate" );
        }
        if ( params.get( "endDate" ) != null  && !StringUtils.isEmpty( params.get( "endDate" ).toString() ) ) {
            // datediff counts whole days between the two dates. Feedback at any time on the
            // endDate day gives 0 and is kept; the next day gives 1 and is dropped.
            reportHql.append( " and datediff(feedbac_date,:endDate) <= 0" );
        } else {
            params.remove( "endDate" );
        }

        if ( params.get( "orgId" ) != null  && !StringUtils.isEmpty( params.get( "orgId" ).toString() )  ) {
            reportHql.append( " and agency_id = :orgId " );
        } else {
            params.remove( "orgId" );
        }
        // limit 0,30 returns only the first 30 rows of the ordered result.
        reportHql.append( " order by feedbac_date limit 0,30" );
        List reports = findBySql( reportHql.toString(), params );

        // Mapping mirrors getAllReportsForAudit, adding the stock name from stk_stock_dict and
        // filling only the feedback date of the schedule.
        for ( Iterator iterator = reports.iterator(); iterator.hasNext(); ) {
            Map report = (Map) iterator.next();
            CrReportVO crReportVO = new CrReportVO();
            Object complete_ratio = report.get( "complete_ratio" );
            if ( complete_ratio != null )
                crReportVO.setAuditCompleteRatio( ( (BigDecimal) complete_ratio ).intValue() );
            crReportVO.setAuditOption(
                    report.get( "audit_opinion" ) == null ? "" : (String) report.get( "audit_opinion" ) );
            Object audit_flag = report.get( "audit_flag" );
            if ( audit_flag != null )
                crReportVO.setAuditflag( ( (BigDecimal) audit_flag ).intValue() );
            crReportVO.setAuditTime( report.get( "audit_time" ) == null ? null : (Date) report.get( "audit_time" ) );
            crReportVO.setCompId( report.get( "comp_id" ) == null ? "" : (String) report.get( "comp_id" ) );
            crReportVO.setId( report.get( "report_id" ) == null ? "" : (String) report.get( "report_id" ) );
            crReportVO.setName( report.get( "report_name" ) == null ? "" : (String) report.get( "report_name" ) );
            crReportVO
                    .setPrincipalUser( report.get( "nickname" ) == null ? "" : (String) report.get( "nickname" ) );
            String reportStatus = report.get( "status" ) == null ? "" : (String) report.get( "status" );
            if ( !StringUtils.isEmpty( reportStatus ) ) {
                crReportVO.setStatus( reportStatus );
                crReportVO.setStatusText( StringUtil.getReportStatusText( Integer.parseInt( reportStatus ) ) );
                crReportVO.setStatusTextClass( StringUtil.getReportStatusTextClass( reportStatus ) );
            }
            crReportVO.setCompanyName( report.get( "neeq_name" ) == null ? "" : (String) report.get( "neeq_name" ) );
            crReportVO.setStockName( report.get( "stock_name" ) == null ? "" : (String) report.get( "stock_name" ) );
            CrReportSchedule rs = new CrReportSchedule();
            rs.setFeedbackDate(
                    report.get( "feedbac_date" ) == null ? null : ( (Date) report.get( "feedbac_date" ) ) );
            crReportVO.setSchedule( rs );
            crReportVOList.add( crReportVO );
        }
        return crReportVOList;

    }

    /***********************************************************************************
     * @方法说明： 重新提交审批列表
     ***********************************************************************************/
    @Override
    public List<CrReportVO> getAllReportsForApplyAgain(String beginDate, String endDate) {
        // Builds a fresh map on each call, so the key removal in the map overload touches nothing
        // the caller holds. orgId is absent, so no agency filter applies.
        Map params = new HashMap();
        params.put( "beginDate", beginDate );
        params.put( "endDate", endDate );
        return getAllReportsForApplyAgain(params);
    }

    /***********************************************************************************
     * @方法说明：根据上市公司或者审计公司查询条件 重新提交审批列表
     ***********************************************************************************/
    @Override
    public List<CrReportVO> getAllReportsForApplyAgain(String beginDate, String endDate, String orgId) {
        // Same as the two-argument form with orgId added; a null or empty orgId drops the agency
        // filter.
        Map params = new HashMap();
        params.put( "beginDate", beginDate );
        params.put( "endDate", endDate );
        params.put( "orgId", orgId );
        return getAllReportsForApplyAgain(params);
    }

    /***********************************************************************************
     * @方法说明：统计需要重新提呈的报告数量
     ***********************************************************************************/
    @Override
    public BigInteger getReportsForApplyAgainCount(String beginDate, String endDate) {

        List<CrReportVO> crReportVOList = new ArrayList<>();

        Map parms = new HashMap();
        StringBuffer reportHql = new StringBuffer(
                "select count(*) from cr_report_schedule a, cr_report b " + "WHERE b.status = '6' and a.report_id=b.report_id ");

        if ( !StringUtils.isEmpty( beginDate ) ) {
            reportHql.append( " and a.feedbac_date >= :beginDate " );
            parms.put( "beginDate", beginDate );
        }
        if ( !StringUtils.isEmpty( endDate ) ) {
            reportHql.append( " and datediff(a.feedbac_date,:endDate) <= 0" );
            parms.put( "endDate", endDate );
        }

        return countBySql( reportHql.toString(), parms);
    }

}
