/*
 * Spring service that answers the two CrReportDirect lookups with HQL queries run through the base
 * class's getByHql.
 */
package net.obsavex.cloud.hof.direct.service.dao.impl;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.hof.direct.service.dao.CrReportDirectServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class CrReportDirectServiceImpl extends BaseServiceImpl<CrReportDirect> implements CrReportDirectServiceI {
	@Override
	public CrReportDirect findLast(String reportId) {
		// Orders by startTime descending so the newest attempt for the report comes first; the id
		// is bound as a named parameter instead of being concatenated into the query text.
		String hql = "from CrReportDirect where reportId = :reportId order by startTime desc";
		Map<String, Object> params = new HashMap<>();
		params.put("reportId", reportId);
		return getByHql(hql, params);
	}

	@Override
	public CrReportDirect getByRequestUUID(String requestUUID) {
		// Same ordering as findLast, keyed on the request UUID instead of the report id.
		String hql = "from CrReportDirect where requestUUID = :requestUUID order by startTime desc";
		Map<String, Object> params = new HashMap<>();
		params.put("requestUUID", requestUUID);
		return getByHql(hql, params);
	}
}
