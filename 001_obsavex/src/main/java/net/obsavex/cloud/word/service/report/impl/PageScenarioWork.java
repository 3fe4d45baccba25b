/*
 * Loads the page scenarios of a report as a Hibernate ReturningWork, run on a JDBC connection
 * supplied by the session. execute picks a query view by name and runs its SQL with the report
 * type and company id as parameters. Each complete row becomes a PageScenario. close releases the
 * DbReader, which is created on the first execute and reused afterwards.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.QViewConfig;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.ReturningWork;

public class PageScenarioWork implements Closeable, ReturningWork<List<PageScenario>> {
	private final CrReport report;
	private final XdbParams params;
	private DbReader reader;
	
	@Override
	public List<PageScenario> execute(Connection conn) throws SQLException {
		List<PageScenario> result = new ArrayList<PageScenario>();
		String selectSql = null;
		// The reader is bound to the connection of the first call, and later calls reuse it even
		// when given another connection.
		if(this.reader == null){
			this.reader = new DbReader(conn);
		}
		
		String qname = null;
		if(params != null){
			Object v = params.get("page-scenario-view");
			if(v instanceof String){
				qname = (String)v;
			}
		}
		
		// Without a "page-scenario-view" string in params, the name is derived: report type
		// "annual-report" gives "pv_annual_report". If that view is not found, "cr_page_view" is
		// tried next.
		if(StringUtils.isEmpty(qname)){
			//约定名称, 区分report-type所有方案
			qname = "pv_" +StringUtils.replace(report.getReportType(), "-", "_").toLowerCase();
		}
		
		QViewConfig qview = reader.findQView(qname);
		if(qview == null){
			qview = reader.findQView("cr_page_view");
		}
		
		if(qview != null){
			selectSql = qview.getSql();
		}
		
		// With no view found, or a view without SQL, an empty list is returned.
		if(selectSql == null){
			return result;
		}
		
		// When params is given, the two keys below are written into that same object, so the
		// caller sees them afterwards.
		Map<String, Object> funcParams = params == null ? new HashMap<String, Object>() : params;
		//约定: report-type 转大写
		funcParams.put("REPORT_TYPE", report.getReportType().toUpperCase());
		funcParams.put("COMPANY_CODE", report.getCompId());
		
		RowSetDynaClass ds = reader.queryByParams(selectSql, funcParams);
		if(ds != null){
			for(Object row: ds.getRows()){
				if(row instanceof DynaBean){
					DynaBean bn = (DynaBean)row;
					Object SCENARIO_NAME = bn.get("scenario_name"),
							SCENARIO_KEY = bn.get("scenario_key"),
							SCENARIO_VALUE = bn.get("scenario_value"),
							SCENARIO_KEY_TITLE = bn.get("scenario_key_title");
					
					// Rows missing a name, key or value are skipped. A missing key title becomes
					// the text "null" through String.valueOf.
					if(SCENARIO_NAME == null || SCENARIO_KEY == null || SCENARIO_VALUE == null) continue;
					
					PageScenario scen = new PageScenario();
					scen.setScenarioName(String.valueOf(SCENARIO_NAME));
					scen.setScenarioKey(String.valueOf(SCENARIO_KEY));
					scen.setScenarioValue(String.valueOf(SCENARIO_VALUE));
					scen.setScenarioKeyTitle(String.valueOf(SCENARIO_KEY_TITLE));
					result.add(scen);
				}
			}
			return result;
		}
		
		return result;
	}

	PageScenarioWork(CrReport report, XdbParams params) {
		this.report = report;
		this.params = params;
	}

	@Override
	public void close() throws IOException {
		if(this.reader != null){
			this.reader.close();
		}
	}
}
