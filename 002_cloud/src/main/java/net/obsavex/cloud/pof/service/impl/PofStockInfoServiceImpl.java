/*
 * Computes report-filing, custody and disclosure-violation statistics for fund products with SQL
 * over cr_report, cr_report_schedule, the data_pf tables and pof_stock_info, caches the results in
 * Redis, and also serves PofStockInfo lookups and paged searches. The init* methods and
 * reportStatusCount write the caches: each runs count and list queries through the inherited
 * countBySql/findBySql and stores the results under fixed keys such as reportCountRedis,
 * violationsRedis and monthReportStatusRedis. Readers like getViolationCount, getLiquidateStocks
 * and getViolationsInform read those same keys, so they return 0 or null until the matching writer
 * has run. Date filters are built per database: a dialect whose name contains "MySQL" gets
 * str_to_date, any other gets to_date. Most queries skip companies whose comp_id is four
 * characters starting with "10".
 */
package net.obsavex.cloud.pof.service.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.word.dao.base.impl.BaseDaoImpl;
import net.obsavex.cloud.word.model.report.MonthReportStatusObj;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.dialect.Dialect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.xbrl.word.utils.Decimal;

/**
 * Spring service bean; find, getByHql, findBySql, countBySql, executeSql and getDialect are not
 * declared here, so they come from BaseServiceImpl<PofStockInfo>.
 */
@Service
public class PofStockInfoServiceImpl extends BaseServiceImpl<PofStockInfo> implements PofStockInfoServiceI {
    /**
     * Integer-valued hash view of the shared redisTemplate bean; it writes the comTrusteeRedis,
     * reportCountRedis and stkTrusteeRedis hashes and the counter fields of violationsRedis.
     */
    @Resource(name = "redisTemplate")
    private HashOperations<String, String, Integer> trusteeOper;

    /**
     * Map-valued view of the same template; it writes and reads the mangerAll, manger, product and
     * liquidate fields, so violationsRedis mixes number fields and map fields written through two
     * typed views.
     */
    @Resource(name = "redisTemplate")
    private HashOperations<String, String, Map<String, Object>> disclosureViolations;
    /**
     * Hash view whose values are MonthReportStatusObj; reportStatusCount uses it to store one
     * object per month or per quarter.
     */
    @Resource(name = "redisTemplate")
    private HashOperations<String, String, MonthReportStatusObj> reportStatusOper;//  报告详细情况统计信息
    /**
     * Plain template used to delete whole keys before a rebuild and to push the company lists
     * built by allReportStatus.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    /**
     * Used directly by getByCompanyId and getAll; the other lookups go through the inherited find
     * and getByHql instead.
     */
    @Autowired
    private BaseDaoImpl<PofStockInfo> baseDao;

    /**
     * 资产管理机构过程管理信息
     */
    public Map allReportStatus() {
        // Values are mixed: the processTime string, int counts and BigDecimal sums;
        // initReportCount stores this map as a whole.
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        // This instance is moved back for the monthly period and then replaced by a fresh instance
        // for the quarterly period.
        Calendar calendar = Calendar.getInstance();
        String time = DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss");// 生成处理时间
        resultMap.put("processTime", time);
        // 获得当前月
        int curMonth = calendar.get(Calendar.MONTH);// 0-11
        // 本期季度反推前一季度
        int curquarter = (int) Math.floor(curMonth / 3);
        // Calendar.MONTH is zero-based, so in August curMonth is 7.
        resultMap.put("curMonth", curMonth);// 当前月份
        // In January to March curMonth / 3 is 0, and the published quarter is shown as 1 in that
        // case; in any other month it is the integer quotient, for example 2 in August.
        resultMap.put("curquarter", curquarter == 0 ? 1 : curquarter);// 当前季度
        // Quarter index times three gives the one-based number of the last month of the most
        // recent finished quarter: in August 2 * 3 = 6, and setting MONTH to 6 - 1 = 5 below gives
        // the end of June.
        int quarterMonth = curquarter * 3; // 季报当前月份，如计算出8月，实际对应的是7月季报
        /***************************************************************************
         * 统计上个月的月报情况
         ***************************************************************************/
        String reportType = "PB0001";
        // add moves back one month and also changes the year in January. The result is then moved
        // to the last day of that month to match report_mark_date.
        calendar.add(Calendar.MONTH, -1);
        DateUtil.gotoLastDayOfMonth(calendar);
        // The period end is kept as a yyyy-MM-dd string and parsed inside the SQL by str_to_date
        // or to_date; run in March it is the last day of February.
        String monthEnd = DateUtil.dateToString(calendar.getTime(), "yyyy-MM-dd");
        //上上个月时间点
        calendar.roll(Calendar.MONTH, -1);
        DateUtil.gotoLastDayOfMonth(calendar);
        String lastEnd = DateUtil.dateToString(calendar.getTime(), "yyyy-MM-dd");
        Map<String, Object> params = new HashMap<String, Object>();
        String function = "to_char";
        String formate = ",'999'";
        //判断数据库类型，设置不同的拼接规则
        Dialect di = getDialect();
        if (di != null && di.toString().contains("MySQL")) {
            function = "cast";
            formate = "AS DECIMAL";
        }
        // 只统计排有披露日期的报告
        String requiredCon = " cr_report.report_id in (select report_id from cr_report_schedule where disc_date is not null) ";
        // Counts distinct monthly products whose report is in status 4, 6 or 8 and has a scheduled
        // disclosure date; the period condition is appended further down.
        String sql = new StringBuilder("select count(distinct(stock_code))" +
                " from cr_report" +
                " where cr_report.comp_id NOT LIKE '10__' AND report_type = :reportType and status in ('4','6','8')" +
                " and" + requiredCon).toString();
        // Sums p1020_0040 over data_pf_1020 rows of the period, but only for products that also
        // have a report with a scheduled disclosure date for the same type and mark date; this
        // query already binds :monthEnd itself, so the dialect block does not extend it.
        String sqlReportMonth = new StringBuilder("SELECT SUM(p1020_0040) as nav" +
                " FROM data_pf_1020 WHERE report_type = :reportType AND data_pf_1020.report_mark_date = :monthEnd" +
                " and EXISTS (SELECT 1 FROM cr_report WHERE stock_code=data_pf_1020.stock_id and report_type=:reportType and report_mark_date=data_pf_1020.report_mark_date and "
                + requiredCon + ")").toString();
        // Sums p1040_0010 as income and p1040_0030 as nav; the period condition is appended after
        // the EXISTS clause, so its unqualified report_mark_date refers to data_pf_1040, and only
        // the quarterly section runs this query.
        String sqlReport = new StringBuilder("select sum(p1040_0010) as income, sum(p1040_0030) as nav from data_pf_1040" +
                " where  report_type = :reportType" +
                " and EXISTS (SELECT 1 FROM cr_report WHERE stock_code=data_pf_1040.stock_id and report_type=:reportType" +
                " and report_mark_date=data_pf_1040.report_mark_date and " + requiredCon + ")").toString();

        //获得报告或者数据应提交总数
        String sqlall = new StringBuilder("select count(distinct(stock_code))" +
                " from cr_report" +
                " where " + requiredCon + "and cr_report.comp_id NOT LIKE '10__'" +
                " AND report_type = :reportType ").toString();
        //获得资产管理机构数量
        String sqlManagerAll = new StringBuilder("select count(distinct(comp_id))" +
                " from cr_report where " + requiredCon + "and cr_report.comp_id NOT LIKE '10__' AND report_type = :reportType ").toString();
        //添加管理人信息
        String sqlManagerDoneInfo = new StringBuilder("SELECT MAX(cr_report.status) AS status, cr_report.comp_id, cr_company.neeq_name, cr_company.neeq_code, COUNT(cr_report.report_id) AS reports" +
                " FROM cr_report LEFT JOIN cr_company ON cr_report.comp_id = cr_company.comp_id" +
                " WHERE cr_report.comp_id NOT LIKE '10__' AND report_type = :reportType and" + requiredCon).toString();
        // Same text as the done query; only the HAVING clause appended below tells the two apart.
        String sqlManagerUnInfo = new StringBuilder("SELECT MAX(cr_report.status) AS status, cr_report.comp_id, cr_company.neeq_name, cr_company.neeq_code, COUNT(cr_report.report_id) AS reports" +
                " FROM cr_report LEFT JOIN cr_company ON cr_report.comp_id = cr_company.comp_id" +
                " WHERE cr_report.comp_id NOT LIKE '10__' AND report_type = :reportType and" + requiredCon).toString();

        // Besides the date condition, the two company queries get their grouping here; the
        // non-MySQL branch also groups by neeq_name and neeq_code because those selected columns
        // must appear in GROUP BY on stricter databases.
        if (di != null && di.toString().contains("MySQL")) {
            sql = sql.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') ");
            sqlManagerAll = sqlManagerAll.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') ");
            sqlReport = sqlReport.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') ");
            sqlall = sqlall.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') ");
            // HAVING counts the reports of a group whose status has not passed. Each company appears once, in either the
            // done list or the not-done list, depending on whether that count is zero.
            sqlManagerDoneInfo = sqlManagerDoneInfo.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') GROUP BY cr_report.comp_id HAVING SUM(CASE WHEN cr_report.status IN('4','6','8') THEN 0 ELSE 1 END) = 0");
            sqlManagerUnInfo = sqlManagerUnInfo.concat(" and report_mark_date = str_to_date(:monthEnd,'%Y-%m-%d') GROUP BY cr_report.comp_id HAVING SUM(CASE WHEN cr_report.status IN('4','6','8') THEN 0 ELSE 1 END) > 0");
        } else {
            sql = sql.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') ");
            sqlManagerAll = sqlManagerAll.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') ");
            sqlReport = sqlReport.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') ");
            sqlall = sqlall.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') ");
            sqlManagerDoneInfo = sqlManagerDoneInfo.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') GROUP BY cr_report.comp_id, cr_company.neeq_name, cr_company.neeq_code HAVING SUM(CASE WHEN cr_report.status IN('4','6','8') THEN 0 ELSE 1 END) = 0");
            sqlManagerUnInfo = sqlManagerUnInfo.concat(" and report_mark_date = to_date(:monthEnd,'yyyy-MM-dd') GROUP BY cr_report.comp_id, cr_company.neeq_name, cr_company.neeq_code HAVING SUM(CASE WHEN cr_report.status IN('4','6','8') THEN 0 ELSE 1 END) > 0");
        }
        // One parameter map serves every monthly query, because each of them uses only :reportType
        // and :monthEnd.
        params.put("monthEnd", monthEnd);
        params.put("reportType", reportType);
        BigInteger doneMonth = countBySql(sql, params);//已通过的月报产品数
        BigInteger managerMonthAll = countBySql(sqlManagerAll, params);//月报应提交的资产管理机构总数
        List<Map> month = findBySql(sqlReportMonth, params);// 获得月报基金净值
        // A null or empty list and a NULL sum both end up as zero, because SUM over no matching
        // rows returns one row whose nav is NULL.
        if (month != null && !month.isEmpty()) {
            Map monthMap = month.get(0);
            BigDecimal navMonth = monthMap.get("nav") == null ? BigDecimal.ZERO : Decimal.parse(monthMap.get("nav").toString());
            resultMap.put("incomeMonth", 0);// 基金净利润 (月报没有)
            resultMap.put("navMonth", navMonth);
        } else {
            resultMap.put("incomeMonth", 0);// 基金净利润 (月报没有)
            resultMap.put("navMonth", 0);
        }
        //获得月报提交信息
        List<Map> managerMonthDoneInfo = findBySql(sqlManagerDoneInfo, params);
        // Deleting the key first keeps only the current run in the list; leftPush prepends, so the
        // list holds the rows in reverse query order.
        redisTemplate.delete("managerMonthDoneInfo");
        for (Map tmap : managerMonthDoneInfo) {
            String compId = tmap.get("comp_id") == null ? "" : tmap.get("comp_id").toString();
            String reports = tmap.get("reports") == null ? "" : tmap.get("reports").toString();
            String neeq_name = tmap.get("neeq_name") == null ? "" : tmap.get("neeq_name").toString();
            String neeq_code = tmap.get("neeq_code") == null ? "" : tmap.get("neeq_code").toString();
            // Each entry is comp_id:reports:neeq_code:neeq_name with nulls written as empty
            // strings, for example company "A7" with 2 reports, code "X" and name "Y" gives
            // "A7:2:X:Y".
            redisTemplate.opsForList().leftPush("managerMonthDoneInfo", compId.concat(":").concat(reports).concat(":").concat(neeq_code).concat(":").concat(neeq_name));
        }
        //获得月报未提交信息
        List<Map> managerMonthUnInfo = findBySql(sqlManagerUnInfo, params);
        // Rebuilt the same way as the done list, from the companies with at least one report that
        // has not passed.
        redisTemplate.delete("managerMonthUnInfo");
        for (Map tmap : managerMonthUnInfo) {
            String compId = tmap.get("comp_id") == null ? "" : tmap.get("comp_id").toString();
            String reports = tmap.get("reports") == null ? "" : tmap.get("reports").toString();
            String neeq_name = tmap.get("neeq_name") == null ? "" : tmap.get("neeq_name").toString();
            String neeq_code = tmap.get("neeq_code") == null ? "" : tmap.get("neeq_code").toString();
            redisTemplate.opsForList().leftPush("managerMonthUnInfo", compId.concat(":").concat(reports).concat(":").concat(neeq_code).concat(":").concat(neeq_name));
        }
        // 已通过的月报产品数
        resultMap.put("doneMonth", doneMonth.intValue());
        // 月报提交的资产管理机构数量
        resultMap.put("managerMonthDone", managerMonthDoneInfo.size());
        // 月报未提交的资产管理机构数量
        resultMap.put("managerMonthUn", managerMonthUnInfo.size());
        // 月报应提交的资产管理机构总数
        resultMap.put("managerMonthAll", managerMonthAll.intValue());
        // 月报应提交的基金产品总数
        BigInteger allProduct = countBySql(sqlall, params);
        // allProduct counts every product with a scheduled disclosure date in the period, whatever
        // its status, so doneMonth is at most allProduct.
        resultMap.put("allProduct", allProduct.intValue());

        /***************************************************************************
         * 统计季报  季报当前月份，如计算出8月，实际对应的是7月季报
         ***************************************************************************/
        reportType = "PB0002";
        //根据不同的月份季报，设置季报月份
        calendar = Calendar.getInstance();
        // The day is set to 1 before the month changes; otherwise, on the 31st, setting a 30-day
        // month would let the lenient calendar move into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // From January to March quarterMonth is 0, so MONTH becomes -1, which the lenient calendar
        // turns into December of the previous year.
        calendar.set(Calendar.MONTH, quarterMonth - 1);// 设定月
        DateUtil.gotoLastDayOfMonth(calendar);
        monthEnd = DateUtil.dateToString(calendar.getTime(), "yyyy-MM-dd");
        calendar.roll(Calendar.MONTH, -1);
        DateUtil.gotoLastDayOfMonth(calendar);
        lastEnd = DateUtil.dateToString(calendar.getTime(), "yyyy-MM-dd");
        //重新设置参数
        params.clear();
        params.put("monthEnd", monthEnd);
        params.put("reportType", reportType);
        BigInteger doneQuarter = countBySql(sql, params);//已通过的季报产品数
        BigInteger managerQuarterAll = countBySql(sqlManagerAll, params);//季报应提交的资产管理机构总数
        // Only the quarterly section reads income and nav from data_pf_1040; a null or empty
        // result is published as zeros.
        List<Map> quarter = findBySql(sqlReport, params);// 获得季报情况
        if (quarter != null && !quarter.isEmpty()) {
            Map quarterMap = quarter.get(0);
            BigDecimal incomeQuarter = quarterMap.get("income") == null ? BigDecimal.ZERO : Decimal.parse(quarterMap.get("income").toString());
            BigDecimal navQuarter = quarterMap.get("nav") == null ? BigDecimal.ZERO : Decimal.parse(quarterMap.get("nav").toString());
            resultMap.put("incomeQuarter", incomeQuarter);// 基金净利润
            resultMap.put("navQuarter", navQuarter);
        } else {
            resultMap.put("incomeQuarter", 0);// 基金净利润
            resultMap.put("navQuarter", 0);
        }

        //获得季报提交信息
        List<Map> managerQuarterDoneInfo = findBySql(sqlManagerDoneInfo, params);
        // The quarterly company lists are rebuilt with the same delete-then-leftPush pattern and
        // the same entry format as the monthly ones.
        redisTemplate.delete("managerQuarterDoneInfo");
        for (Map tmap : managerQuarterDoneInfo) {
            String compId = tmap.get("comp_id") == null ? "" : tmap.get("comp_id").toString();
            String reports = tmap.get("reports") == null ? "" : tmap.get("reports").toString();
            String neeq_name = tmap.get("neeq_name") == null ? "" : tmap.get("neeq_name").toString();
            String neeq_code = tmap.get("neeq_code") == null ? "" : tmap.get("neeq_code").toString();
            redisTemplate.opsForList().leftPush("managerQuarterDoneInfo", compId.concat(":").concat(reports).concat(":").concat(neeq_code).concat(":").concat(neeq_name));
        }
        //获得季报未提交信息
        List<Map> managerQuarterUnInfo = findBySql(sqlManagerUnInfo, params);
        redisTemplate.delete("managerQuarterUnInfo");
        for (Map tmap : managerQuarterUnInfo) {
            String compId = tmap.get("comp_id") == null ? "" : tmap.get("comp_id").toString();
            String reports = tmap.get("reports") == null ? "" : tmap.get("reports").toString();
            String neeq_name = tmap.get("neeq_name") == null ? "" : tmap.get("neeq_name").toString();
            String neeq_code = tmap.get("neeq_code") == null ? "" : tmap.get("neeq_code").toString();
            redisTemplate.opsForList().leftPush("managerQuarterUnInfo", compId.concat(":").concat(reports).concat(":").concat(neeq_code).concat(":").concat(neeq_name));
        }
        // 已通过的季报产品数
        resultMap.put("doneQuarter", doneQuarter.intValue());
        // 季报提交的资产机构数量
        resultMap.put("managerQuarterDone", managerQuarterDoneInfo.size());
        // 季报未提交的资产机构数量
        resultMap.put("managerQuarterUn", managerQuarterUnInfo.size());
        // 季报应提交的资产管理机构总数
        resultMap.put("managerQuarterAll", managerQuarterAll.intValue());
        // 季报应提交的基金产品总数
        BigInteger allProductQuarter = countBySql(sqlall, params);
        resultMap.put("allProductQuarter", allProductQuarter.intValue());
        // Besides this map, the four managerMonth/managerQuarter Done/Un lists in Redis have been
        // replaced as a side effect.
        return resultMap;
    }

    /**
     * 产品托管情况统计
     */
    @Override
    public Map preAllCompanyByTrustee() {
        // A product is counted as held in custody when fund_trustee is not null; a null count
        // result is published as 0.
        HashMap<String, Integer> resultMap = new HashMap<String, Integer>();
        // 有托管的产品数量
        BigInteger ownCount = countBySql("select count(stock_code) from  pof_stock_info where pof_stock_info.company_id NOT LIKE '10__' AND fund_trustee is not null ");
        // 未托管的产品数量
        BigInteger noCount = countBySql("select count(stock_code) from  pof_stock_info where pof_stock_info.company_id NOT LIKE '10__' AND fund_trustee is null ");
        resultMap.put("ownCount", ownCount == null ? 0 : ownCount.intValue());
        resultMap.put("noCount", noCount == null ? 0 : noCount.intValue());
        return resultMap;
    }

    /**
     * 基金托管资金情况
     */
    @Override
    public Map getAllStkWithTrustee() {
        // Trustee kinds are found by substring match on the trustee name; a name that contains
        // both substrings is counted in both buckets.
        HashMap<String, Integer> resultMap = new HashMap<String, Integer>();
        // 银行托管信息
        BigInteger bankCounts = countBySql("select count(stock_code) from  pof_stock_info where pof_stock_info.company_id NOT LIKE '10__' AND fund_trustee like '%银行%'");
        // 证券公司托管信息
        BigInteger agencyCounts = countBySql("select count(stock_code) from  pof_stock_info where pof_stock_info.company_id NOT LIKE '10__' AND fund_trustee like '%证券%'");
        // 托管信息
        BigInteger allCounts = countBySql("select count(stock_code) from  pof_stock_info where pof_stock_info.company_id NOT LIKE '10__' AND fund_trustee is not null");

        int bankCount = bankCounts == null ? 0 : bankCounts.intValue();
        int agencyCount = agencyCounts == null ? 0 : agencyCounts.intValue();
        int allCount = allCounts == null ? 0 : allCounts.intValue();
        // Whatever is neither a bank nor a securities trustee is the remainder, for example 100 in
        // custody, 60 with banks and 25 with securities firms give 15.
        int otherCount = allCount - agencyCount - bankCount;
        resultMap.put("bankCount", bankCount);
        resultMap.put("agencyCount", agencyCount);
        resultMap.put("allCount", allCount);
        resultMap.put("otherCount", otherCount);
        return resultMap;
    }

    @Override
    public void initComTrustee() {
        // putAll overwrites the ownCount and noCount fields without deleting the hash first.
        Map<String, Integer> com_trustee = preAllCompanyByTrustee();
        trusteeOper.putAll("comTrusteeRedis", com_trustee);
    }

    @Override
    public void initReportCount() {
        // Stores the full allReportStatus map, including processTime and the nav and income sums,
        // and refreshes the four company lists in Redis along the way.
        Map<String, Integer> all_report = allReportStatus();
        trusteeOper.putAll("reportCountRedis", all_report);
    }

    @Override
    public void initStkWithTrustee() {
        // Overwrites the bankCount, agencyCount, allCount and otherCount fields of
        // stkTrusteeRedis.
        Map<String, Integer> stk_trustee = getAllStkWithTrustee();
        trusteeOper.putAll("stkTrusteeRedis", stk_trustee);
    }

    @Override
    public void reportStatusCount() {
        // Both maps cover the current calendar year: months up to the current one, and all four
        // quarters.
        Map<String, MonthReportStatusObj> monthResult = new HashMap<String, MonthReportStatusObj>();
        Map<String, MonthReportStatusObj> quarterlyResult = new HashMap<String, MonthReportStatusObj>();
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);// 0-11
        // i walks month indices 0 to 11, and j counts the quarters seen so far, giving the keys
        // quarterly_0 to quarterly_3.
        for (int i = 0, j = 0; i < 12; i++) {
            // Setting day 1 before the month keeps a late day of the current month from spilling
            // into the next month; the period end is then computed from that month.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, i);
            DateUtil.gotoLastDayOfMonth(calendar);
            // 季末月份统计季报
            if (i == 2 || i == 5 || i == 8 || i == 11) {
                MonthReportStatusObj result = getReportStatusCount(calendar, "PB0002");
                result.setTitle((j + 1) + "季报");
                quarterlyResult.put("quarterly_" + j, result);
                j++;
            }
            // 当前月及之前的月份统计月报
            if (i < month + 1) {
                MonthReportStatusObj result = getReportStatusCount(calendar, "PB0001");// 月报
                result.setTitle((i + 1) + "月");
                monthResult.put("month_" + (i + 1), result);
            }
        }
        //部分月报信息
        redisTemplate.delete("monthReportStatusRedis");
        reportStatusOper.putAll("monthReportStatusRedis", monthResult);
        //部分季报信息
        redisTemplate.delete("quarterlyReportStatusRedis");
        reportStatusOper.putAll("quarterlyReportStatusRedis", quarterlyResult);
    }

    /**
     * 初始化定期报告披露违规信息
     */
    @Override
    public void initDiscViolations() {
        // Today is both the cut-off for overdue disclosures and the andate written into each
        // inserted row.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String startdate = ConfigUtil.getConfigProperties().getProperty("DiscViolationDate");
        Map<String, Object> manger = new HashMap<String, Object>();
        Map<String, Object> mangerAll = new HashMap<String, Object>();
        Map<String, Object> product = new HashMap<String, Object>();

        // startDate comes from the DiscViolationDate property, with a fixed fallback when it is
        // empty; java.sql.Date.valueOf throws IllegalArgumentException if the configured text is
        // not yyyy-mm-dd.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("endDate", java.sql.Date.valueOf(date));
        params.put("startDate", java.sql.Date.valueOf(StringUtils.isEmpty(startdate) ? "1990-01-01" : startdate));
        //定期报告违规的申请公司信息
        String compCount = "SELECT COUNT(cr_report.report_id) AS count, cr_company.neeq_name, cr_report.comp_id" +
                " FROM cr_report LEFT JOIN cr_report_schedule ON cr_report.report_id = cr_report_schedule.report_id" +
                " LEFT JOIN cr_company ON cr_report.comp_id = cr_company.comp_id" +
                " WHERE cr_report_schedule.disc_date <:endDate" +
                " AND cr_report.report_mark_date >= :startDate AND cr_report.comp_id NOT LIKE '10__'" +
                " AND cr_report.status NOT IN('4','6','8')" +
                " GROUP BY cr_report.comp_id, cr_company.neeq_name  HAVING COUNT(cr_report.report_id) >1 ORDER BY neeq_name";
        //定期报告违规的申请产品信息
        String stockCount = "SELECT COUNT(cr_report.report_id) AS count, stk_stock_dict.stock_name as stock_name," +
                " stk_stock_dict.stock_code as stock_code FROM cr_report LEFT JOIN cr_report_schedule ON" +
                " cr_report.report_id = cr_report_schedule.report_id LEFT JOIN stk_stock_dict ON" +
                " cr_report.stock_code = stk_stock_dict.stock_code" +
                " WHERE cr_report_schedule.disc_date <:endDate " +
                " AND cr_report.report_mark_date >= :startDate " +
                " AND cr_report.comp_id NOT LIKE '10__' AND cr_report.status NOT IN('4','6','8')" +
                " GROUP BY cr_report.stock_code, stk_stock_dict.stock_name, stk_stock_dict.stock_code  HAVING COUNT(cr_report.report_id) >1 ORDER BY stock_name";
        //当日新检测到的定期报告披露违规产品
        List<Map> IllegalDisc = findBySql(stockCount, params);
        // A product is flagged when it has more than one report in status other than 4, 6 or 8
        // whose disclosure date is before today and whose mark date is on or after startDate; one
        // overdue report alone is not enough.
        if (IllegalDisc != null && !IllegalDisc.isEmpty()) {
            for (Map m1 : IllegalDisc) {
                //生成插入信息
                Map<String, Object> tempPara = new HashMap<String, Object>();
                // One row is written to pof_illegal_disc for each flagged product on each call.
                tempPara.put("stockCode", (String) m1.get("stock_code"));
                tempPara.put("date", java.sql.Date.valueOf(date));
                tempPara.put("prompt", "产品: " + (String) m1.get("stock_name") + "涉嫌披露违规,多个定期报告未按时披露");
                //总表中插入信息
                this.executeSql("insert into pof_illegal_disc (stock_code,andate,prompt) values(:stockCode,:date,:prompt)", tempPara);
            }
        }
        // Same rules as the product query, grouped per company and ordered by name.
        List<Map> compResult = findBySql(compCount, params);
        Integer allCounts = 0;
        if (compResult != null && !compResult.isEmpty()) {
            for (Map temp : compResult) {
                // Both maps are keyed by neeq_name, so two companies with the same name share one
                // entry with the later row winning, while allCounts still adds both counts.
                mangerAll.put((String) temp.get("neeq_name"), temp.get("count"));
                manger.put((String) temp.get("neeq_name"), temp.get("count"));
                allCounts += Integer.parseInt(temp.get("count").toString());
            }
        }

        if (IllegalDisc != null && !IllegalDisc.isEmpty()) {
            for (Map temp : IllegalDisc) {
                // A product with no stk_stock_dict row has a null stock_name after the left join,
                // so its stock_code is used as the key instead.
                product.put(temp.get("stock_name") != null ? (String) temp.get("stock_name") : (String) temp.get("stock_code"), temp.get("count"));
            }
        }
        Map<String, Map<String, Object>> info = new HashMap<String, Map<String, Object>>();
        info.put("manger", manger);
        info.put("mangerAll", mangerAll);
        info.put("product", product);
        // Deleting the whole hash also clears informCount from setViolationsInform and the
        // liquidate field; liquidate is written again by initLiquidate at the end.
        redisTemplate.delete("violationsRedis");
        // allManger and allProduct are the sizes of the keyed maps, so entries that collapsed on a
        // shared key count once.
        trusteeOper.put("violationsRedis", "allManger", manger.size());
        trusteeOper.put("violationsRedis", "allProduct", product.size());
        trusteeOper.put("violationsRedis", "allCounts", allCounts);
        disclosureViolations.putAll("violationsRedis", info);
        // This call has to come after the delete above, or the liquidate field would be wiped
        // again.
        initLiquidate();
    }

    @Override
    public int getViolationCount(String companyName) {
        // Returns 0 when the hash, the company entry or the count is missing. The stored count is
        // read back as the Number that the count query produced.
        Map<String, Object> map = disclosureViolations.get("violationsRedis", "mangerAll");
        if (map != null) {
            // companyName must match the neeq_name key written by initDiscViolations exactly.
            Object count = map.get(companyName);
            if (count != null) {
                Number value = (Number) count;
                return value.intValue();
            }
        }
        return 0;
    }

    /**
     * 获取月度、季度报告状态统计信息
     */
    public MonthReportStatusObj getReportStatusCount(Calendar calendar, String reportType) {
        // Returns one MonthReportStatusObj per call; every counter starts at 0, so an empty period
        // gives all-zero counts apart from the fields that are set only when a count query returns
        // a row.
        MonthReportStatusObj result = new MonthReportStatusObj();
        Map<String, Object> params = new HashMap<String, Object>();
        int none = 0, begin = 0, submit = 0, wait = 0, pass = 0, back = 0, apply = 0, applypass = 0, applypause = 0, allReport = 0;
        String sql = "select status from cr_report where report_type=:reportType and comp_id NOT LIKE '10__' ";
        // 判断是否是mysql方言，设置不同的日期查询规则
        Dialect di = getDialect();
        if (di != null && di.toString().contains("MySQL")) {
            sql = sql.concat(" and report_mark_date = str_to_date( :enddate,'%Y-%m-%d') ");
        } else {
            sql = sql.concat(" and report_mark_date = to_date( :enddate,'yyyy-MM-dd') ");
        }
        // The bound period end is the calendar's current date formatted yyyy-MM-dd; the same
        // params serve all four queries here.
        params.put("enddate", DateUtil.dateToString(calendar.getTime(), "yyyy-MM-dd"));
        params.put("reportType", reportType);
        List<Map> reports = findBySql(sql, params);

        // 若期末没有报告，则不统计
        if (reports != null && !reports.isEmpty()) {
            // A null status becomes "9", which matches no branch, so such a report only adds to
            // allReport.
            for (Map report : reports) {
                // 报告总数
                allReport += 1;
                // 报告状态
                String status = report.get("status") == null ? "9" : report.get("status").toString();
                // 未发起
                if ("0".equals(status)) {
                    none += 1;
                }
                // 审核中
                if ("1".equals(status)) {
                    begin += 1;
                }
                // 已提交
                if ("2".equals(status)) {
                    submit += 1;
                }
                // 指定审核人
                if ("3".equals(status)) {
                    wait += 1;
                }
                // 审核通过未备案/已备案/暂停备案
                if ("4".equals(status) || "6".equals(status) || "8".equals(status)) {
                    pass += 1;
                }
                // 退合
                if ("5".equals(status)) {
                    back += 1;
                }
                //已申请
                if ("6".equals(status)) {
                    apply += 1;
                }
                //已受理
                if ("7".equals(status)) {
                    applypass += 1;
                }
                //暂停受理
                if ("8".equals(status)) {
                    applypause += 1;
                }

            }
        }
        result.setAllreport(allReport);
        result.setNone(none);
        result.setBegin(begin);
        result.setSubmit(submit);
        result.setWait(wait);
        result.setPass(pass);
        result.setBack(back);
        result.setApply(apply);
        result.setApplypass(applypass);
        result.setApplypause(applypause);
        //查询必须报告总数
        sql = "select count(*) as num from cr_report a, cr_report_schedule b where a.report_id=b.report_id and b.disc_date is not null  and a.report_type=:reportType and a.comp_id NOT LIKE '10__' ";
        if (di != null && di.toString().contains("MySQL")) {
            sql = sql.concat(" and a.report_mark_date = str_to_date( :enddate,'%Y-%m-%d') ");
        } else {
            sql = sql.concat(" and a.report_mark_date = to_date( :enddate,'yyyy-MM-dd') ");
        }
        reports = findBySql(sql, params);

        if (reports != null && reports.size() > 0) {
            // The count comes back as a Number of a driver-specific type, so it is read through
            // intValue.
            Number obj = (Number) reports.get(0).get("num");
            result.setRequiredAll(obj.intValue());
        }
        //获取通过的必须报告总数
        sql = sql.concat(" and a.status in ('4','6','8') ");
        reports = findBySql(sql, params);
        if (reports != null && reports.size() > 0) {
            Number obj = (Number) reports.get(0).get("num");
            result.setRequiredPass(obj.intValue());
        }
        //获取通过的大产品总数
        sql = "select count(*) as num from cr_report a where report_type=:reportType and comp_id NOT LIKE '10__'  and (stock_code in (select stock_code " +
                "from pof_stock_info where fund_capital >= 5000 or fund_capital_max >= 5000))";
        // Counts passed reports of the period for products whose fund_capital or fund_capital_max
        // is at least 5000, and stores the result as pass1.
        if (di != null && di.toString().contains("MySQL")) {
            sql = sql.concat(" and a.report_mark_date = str_to_date( :enddate,'%Y-%m-%d') ");
        } else {
            sql = sql.concat(" and a.report_mark_date = to_date( :enddate,'yyyy-MM-dd') ");
        }
        sql = sql.concat(" and a.status in ('4','6','8') ");

        reports = findBySql(sql, params);
        if (reports != null && reports.size() > 0) {
            Number obj = (Number) reports.get(0).get("num");
            result.setPass1(obj.intValue());
        }
        return result;
    }

    @Override
    public List<Map> getPofInfoByManagerOrProduct(String MName, String MCode, String PName, String PCode, Integer iDisplayStart, Integer iDisplayLength) {
        // The first list element is a map holding countAll; the rows of the page follow it.
        List<Map> stkPofInfos = new ArrayList<Map>();
        StringBuffer sql = new StringBuffer("SELECT pof_stock_info.fund_code as fund_code, pof_stock_info.stock_code as stock_code," +
                " pof_stock_info.fund_name as stock_name, cr_company.neeq_name, cr_company.neeq_code " +
                " FROM pof_stock_info , cr_company " +
                " WHERE cr_company.comp_id = pof_stock_info.company_id ");
        StringBuffer sqlAll = new StringBuffer("SELECT COUNT(*) FROM pof_stock_info , cr_company " +
                " WHERE cr_company.comp_id = pof_stock_info.company_id ");
        Map<String, Object> params = new HashMap<String, Object>();
        // Empty arguments add no filter; names match as substrings and codes match exactly, and
        // the count query receives exactly the same conditions.
        if (!StringUtils.isEmpty(MName)) {
            sql.append("AND cr_company.neeq_name LIKE :MName ");
            sqlAll.append("AND cr_company.neeq_name LIKE :MName ");
            params.put("MName", "%" + MName + "%");
        }
        if (!StringUtils.isEmpty(MCode)) {
            sql.append("AND cr_company.neeq_code = :MCode ");
            sqlAll.append("AND cr_company.neeq_code = :MCode ");
            params.put("MCode", MCode);
        }
        if (!StringUtils.isEmpty(PName)) {
            sql.append("AND pof_stock_info.fund_name LIKE :PName ");
            sqlAll.append("AND pof_stock_info.fund_name LIKE :PName ");
            params.put("PName", "%" + PName + "%");
        }
        if (!StringUtils.isEmpty(PCode)) {
            sql.append("AND pof_stock_info.fund_code = :PCode ");
            sqlAll.append("AND pof_stock_info.fund_code = :PCode ");
            params.put("PCode", PCode);
        }
        // Counting happens before LIMIT is appended, so countAll is the total number of matching
        // rows, not the page size.
        BigInteger All = countBySql(sqlAll.toString(), params);
        Map allCount = new HashMap();
        allCount.put("countAll", All);
        stkPofInfos.add(allCount);
        // MySQL-style LIMIT offset,count, added only when both values are given; start 20 and
        // length 10 return rows 21 to 30.
        if (iDisplayStart != null && iDisplayLength != null) {
            sql.append(" LIMIT :iDisplayStart,:iDisplayLength");
            params.put("iDisplayStart", iDisplayStart);
            params.put("iDisplayLength", iDisplayLength);
        }
        stkPofInfos.addAll(findBySql(sql.toString(), params));
        return stkPofInfos;
    }

    /**
     * 判定产品在所要报告时间之前是否清算，如果没有清算，允许生成报告，清算了，则不能生成报告。也就是清算时间
     */
    @Override
    public boolean canCreateReport(String compId, String stockCode, Date periodEndDate) {
        // Reports are allowed while the product is not liquidated or was liquidated strictly after
        // the period end: a liquidation one day after the end passes, one on the end day does not.
        String hql = " from PofStockInfo where stockCode=:stockCode and companyId=:compId and (liquidatedDate is null or datediff(liquidatedDate,:endDate) > 0)";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCode", stockCode);
        params.put("compId", compId);
        params.put("endDate", periodEndDate);
        List<PofStockInfo> list = this.find(hql, params);
        // true as soon as any row matches, false for a null or empty result.
        if (list != null && list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 初始化到期未出清算告的所有产品
     */
    public void initLiquidate() {
        // Groups the due products by company id, with each entry a {stockCode, fundName} pair.
        HashMap<String, Object> map = new HashMap<String, Object>();
        // A product is due when it has no liquidation date, its fund end date is earlier than
        // three days from now, and its type is not 99.
        String hql = "from PofStockInfo where liquidatedDate is null and fundEnddate < :date and (type is null or type <> 99)";
        Map<String, Object> params = new HashMap<String, Object>();
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH); // 获得当月几号
        // Past the month end the lenient calendar rolls into the next month: day 30 + 3 in a
        // 30-day month becomes the 3rd of the next month; the time of day is kept.
        cal.set(Calendar.DAY_OF_MONTH, day + 3); // 设置为3天后
        params.put("date", cal.getTime());
        List<PofStockInfo> list = find(hql, params);
        if (list != null) {
            for (PofStockInfo pofStock : list) {
                List<String[]> codeList = (List<String[]>) map.get(pofStock.getCompanyId());
                if (codeList == null) {
                    codeList = new ArrayList<String[]>();
                    map.put(pofStock.getCompanyId(), codeList);
                }
                String[] arr = new String[]{pofStock.getStockCode(), pofStock.getFundName()};
                codeList.add(arr);
            }
        }

        // Written into violationsRedis after initDiscViolations has deleted and rebuilt that hash.
        disclosureViolations.put("violationsRedis", "liquidate", map);
    }

    @Override
    public List<String[]> getLiquidateStocks(String compId) {
        // Returns null when the hash, the field or the company's entry is missing; a company with
        // no due product has no entry at all.
        Map<String, Object> map = disclosureViolations.get("violationsRedis", "liquidate");
        if (map != null) {
            return (List<String[]>) map.get(compId);
        }
        return null;
    }

    @Override
    public PofStockInfo getByStockCode(String stockCode) {
        // Looks up by stock code alone, across all companies.
        String hql = "from PofStockInfo where stockCode=:stockCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCode", stockCode);
        return this.getByHql(hql, params);
    }

    @Override
    public List<PofStockInfo> getByCompanyId(String companyId) {
        String hql = "from PofStockInfo where companyId=:companyId";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("companyId", companyId);
        // Goes through baseDao directly and returns every product of the company.
        return baseDao.find(hql, params);
    }

    @Override
    public PofStockInfo getByFundCode(String fundCode, String companyId) {
        // The ordering, by type and then newest passDate first, decides which row comes first when
        // a company has several products with the same fund code.
        String hql = "from PofStockInfo where companyId=:companyId and fundCode=:fundCode order by type, passDate desc";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fundCode", fundCode);
        params.put("companyId", companyId);
        return this.getByHql(hql, params);
    }

    @Override
    public PofStockInfo getByFundCode(String fundCode) {
        String hql = "from PofStockInfo where fundCode=:fundCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fundCode", fundCode);
        return this.getByHql(hql, params);
    }

    @Override
    public List<Map> allReportStatusInfo(String reportType, String monthEnd, List<String> status,
                                         String iDisplayStart, String iDisplayLength) {
        // '0' matches no case of the switch, so no extra product filter is added.
        return allReportStatusInfo(reportType, monthEnd, status, iDisplayStart, iDisplayLength, '0');

    }

    @Override
    public List<Map> allReportStatusInfo(String reportType, String monthEnd, List<String> status, String iDisplayStart, String iDisplayLength, char specialType) {
        // Same result shape as getPofInfoByManagerOrProduct: countAll first, then the rows; null
        // instead of a list when reportType or monthEnd is empty.
        List<Map> result = new ArrayList<Map>();
        StringBuffer buffer = new StringBuffer("SELECT a.report_name,a.status, a.report_id, b.neeq_name, b.neeq_code," +
                " c.fund_name, c.fund_code, b.main_acc_id FROM cr_report a LEFT JOIN cr_company b ON " +
                " a.comp_id = b.comp_id LEFT JOIN pof_stock_info c ON a.stock_code = c.stock_code WHERE a.comp_id NOT LIKE '10__' ");
        StringBuffer bufferAll = new StringBuffer("SELECT count(a.report_id) FROM cr_report a LEFT JOIN cr_company b ON " +
                " a.comp_id = b.comp_id LEFT JOIN pof_stock_info c ON a.stock_code = c.stock_code WHERE a.comp_id NOT LIKE '10__' ");
        if (StringUtils.isEmpty(reportType)) {
            return null;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        buffer.append("AND a.report_type = :reportType ");
        bufferAll.append("AND a.report_type = :reportType ");
        params.put("reportType", reportType);
        if (StringUtils.isEmpty(monthEnd)) {
            return null;
        }
        getDialect();
        // monthEnd is bound as the given string and compared directly, without str_to_date or
        // to_date.
        buffer.append("AND a.report_mark_date = :monthEnd ");
        bufferAll.append("AND a.report_mark_date = :monthEnd ");
        params.put("monthEnd", monthEnd);
        // status must not be null; an empty list adds no filter, and a filled one is expanded into
        // the IN list.
        if (!status.isEmpty()) {
            buffer.append("AND a.status IN (:status) ");
            bufferAll.append("AND a.status IN (:status) ");
            params.put("status", status);
        }
        String s;
        // 'H' keeps products whose fund_capital or fund_capital_max is at least 5000; 'L' keeps
        // the rest, treating null values as small, so a report with no pof_stock_info row falls
        // under 'L'; 'R' keeps reports that have a scheduled disclosure date.
        switch (specialType) {
            case 'H':
                s = "AND (c.fund_capital >= 5000 or c.fund_capital_max >= 5000) ";
                buffer.append(s);
                bufferAll.append(s);
                break;
            case 'L':
                s = "AND ((c.fund_capital < 5000 or c.fund_capital is null) and (c.fund_capital_max < 5000 or c.fund_capital_max is null)) ";
                buffer.append(s);
                bufferAll.append(s);
                break;
            case 'R':
                s = "AND a.report_id in (select report_id from cr_report_schedule where disc_date is not null) ";
                buffer.append(s);
                bufferAll.append(s);
                break;
            default:
                break;
        }

        BigInteger All = countBySql(bufferAll.toString(), params);
        Map allCount = new HashMap();
        allCount.put("countAll", All);
        result.add(allCount);
        // ORDER BY and LIMIT go only into the row query, after the count has been run.
        buffer.append("ORDER BY b.neeq_name,a.stock_code");
        if (iDisplayStart != null && iDisplayLength != null) {
            buffer.append(" LIMIT :iDisplayStart,:iDisplayLength");
            // Integer.parseInt throws NumberFormatException when the paging strings are not
            // numbers.
            params.put("iDisplayStart", Integer.parseInt(iDisplayStart));
            params.put("iDisplayLength", Integer.parseInt(iDisplayLength));
        }
        result.addAll(findBySql(buffer.toString(), params));
        return result;
    }

    @Override
    public Map<String, PofStockInfo> getAll() {
        Map<String, PofStockInfo> result = new HashMap<String, PofStockInfo>();
        // Keyed by stock code; if two rows share a code, the later one replaces the earlier.
        List<PofStockInfo> list = baseDao.find("from PofStockInfo");
        for (PofStockInfo s : list) {
            result.put(s.getStockCode(), s);
        }
        return result;
    }

    @Override
    public PofStockInfo getByStockCode(String stockCode, String companyId) {
        String hql = "from PofStockInfo where companyId=:companyId and stockCode=:stockCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCode", stockCode);
        params.put("companyId", companyId);
        return this.getByHql(hql, params);
    }

    @Override
    public List<PofStockInfo> getByStockType(String stockCode, String companyId) {
        // Returns every other product of the same company, leaving out the given stock code.
        String hql = "from PofStockInfo where companyId=:companyId and stockCode !=:stockCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("stockCode", stockCode);
        params.put("companyId", companyId);
        return this.find(hql, params);
    }

    @Override
    public void setViolationsInform(int iCount) {
        // Stored in violationsRedis, which initDiscViolations deletes on each rebuild, so the
        // value lasts only until the next rebuild.
        trusteeOper.put("violationsRedis", "informCount", iCount);
    }

    @Override
    public int getViolationsInform() {
        // 0 when the field is absent, for example after a rebuild.
        Integer i = trusteeOper.get("violationsRedis", "informCount");
        if (i != null) {
            return i;
        }
        return 0;
    }


}
