/*
 * Service contract for SrReportForm entities, adding one call that runs a caller-supplied query
 * with named parameters.
 */
package net.obsavex.cloud.form.service;

import java.util.HashMap;

import net.obsavex.cloud.form.model.SrReportForm;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SrReportFormService extends BaseServiceI<SrReportForm>{
    void deleteSrReportForm(String hql, HashMap<String, Object> paramMap);
}
