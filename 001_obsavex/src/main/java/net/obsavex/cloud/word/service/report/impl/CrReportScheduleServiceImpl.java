/*
 * Finds report schedules whose disclosure date falls strictly between two dates given as
 * yyyy-MM-dd text.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.util.DateUtil;

import org.springframework.stereotype.Service;

/**
 * @方法说明： 报告进度服务实现
 */
@Service
public class CrReportScheduleServiceImpl extends BaseServiceImpl<CrReportSchedule> implements CrReportScheduleServiceI {
    /**
     * Both strings are parsed with the yyyy-MM-dd pattern before binding, so the HQL compares
     * dates rather than text. Both bounds are exclusive, so a disclosure date equal to either
     * parsed bound is left out.
     */
    @Override public List<CrReportSchedule> findReportScheduleByDiscDate(String startDate, String endDate)
    {
        String hql = "from CrReportSchedule where discDate > :startDate and discDate < :endDate";
        Map params = new HashMap();
        params.put("startDate", DateUtil.parseDate(startDate, "yyyy-MM-dd"));
        params.put("endDate", DateUtil.parseDate(endDate, "yyyy-MM-dd"));

        return this.find(hql, params);
    }
}
