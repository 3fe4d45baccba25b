/*
 * Spring service for SrReportInstance records. getInstance returns the record whose formId and
 * reportPeriod equal the arguments, and ReportInstanceBuilder uses it to skip a timed build when
 * that form already has an instance for the period.
 */
package net.obsavex.cloud.form.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.form.model.SrReportInstance;
import net.obsavex.cloud.form.service.SrReportInstanceService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class SrReportInstanceServiceImpl extends BaseServiceImpl<SrReportInstance> implements  SrReportInstanceService{

    @Override
    public SrReportInstance getInstance(String reportFormId, Date markDate) {
        // The period is matched by equality, so callers must pass a date with the same time part
        // as the stored one; ReportInstanceBuilder parses a yyyy-MM-dd string on both sides.
        String hql = " from SrReportInstance where formId=:fid and reportPeriod=:markDate";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("fid", reportFormId);
        parameters.put("markDate", markDate);
        return this.getByHql(hql, parameters);
    }

}
