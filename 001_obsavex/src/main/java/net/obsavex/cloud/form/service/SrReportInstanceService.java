/*
 * Service contract for SrReportInstance entities, adding a lookup of the instance stored for one
 * form and report period.
 */
package net.obsavex.cloud.form.service;

import java.util.Date;

import net.obsavex.cloud.form.model.SrReportInstance;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SrReportInstanceService extends BaseServiceI<SrReportInstance>{
    SrReportInstance getInstance(String reportFormId,Date markDate);
}
