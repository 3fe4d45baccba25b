/*
 * Reads the audit history of report pages, filtered by report id and page id when given. Each
 * empty argument drops its filter. On PostgreSQL both queries sort by a number derived from the
 * page id.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrPageStatusHis;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrPageStatusHisServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CrPageStatusHisServiceImpl extends BaseServiceImpl<CrPageStatusHis> implements
		CrPageStatusHisServiceI {

	@Override
	public List<CrPageStatusHis> findByReportIdAndPageId(String reportId, String pageId) {
		StringBuffer bh = new StringBuffer();
		// "1=1" lets each optional condition be appended with a leading "and".
		bh.append("from CrPageStatusHis where 1=1 ");
		Map<String, Object> map = new HashMap<>();
		if (!StringUtils.isEmpty(reportId)) {
			bh.append("and reportId = :reportid ");
			map.put("reportid", reportId);
		}
		if (!StringUtils.isEmpty(pageId)) {
			bh.append("and pageId = :pageid ");
			map.put("pageid", pageId);
		}
		// pgsql 兼容处理
		if (super.getDialect().toString().contains("Postgres")){
			// translate maps the characters of "page:@" to '0' and keeps '-', so "page:3" becomes
			// "000003". A null, empty or "undefined" page id is replaced by '-1'. The result goes
			// through ora_to_number, with audit time breaking ties in ascending order.
			bh.append(" order by " + " ora_to_number(translate(case when pageId is null or pageId ='' or pageId = 'undefined' then '-1' else pageId end,'page:@-','000000-')) asc , auditTime asc");
		}else{
			// Other dialects give the newest audit entries first.
			bh.append(" order by auditTime desc");
		}
		return this.find(bh.toString(), map);
	}

	@Override
	public List find(String reportId, String pageId) {
		StringBuffer hqlBuf = new StringBuffer();
		hqlBuf.append("select audit_opinion as \"auditOpinion\" from cr_page_status_his where 1=1 ");
		Map<String, Object> row = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(reportId)) {
			hqlBuf.append(" and report_id =:reportId ");
			row.put("reportId", reportId);
		}
		if (!StringUtils.isEmpty(pageId)) {
			hqlBuf.append(" and page_id =:pageid ");
			row.put("pageid", pageId);
		}
		// Only PostgreSQL gets an ordering here; on other dialects the row order is left to the
		// database.
		if (super.getDialect().toString().contains("Postgre")){
			hqlBuf.append(" order by " + " ora_to_number(translate(case when page_id is null or page_id ='' or page_id = 'undefined' then '-1' else page_id end,'page:@-','000000-'))");
		}
		return this.findBySql(hqlBuf.toString(), row);
	}
}
