/*
 * Adds two lookups of CrReportDirect records to the base service: by report id and by request
 * UUID.
 */
package net.obsavex.cloud.hof.direct.service.dao;

import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface CrReportDirectServiceI extends BaseServiceI<CrReportDirect> {

	CrReportDirect findLast(String reportId);

	CrReportDirect getByRequestUUID(String requestUUID);

}
