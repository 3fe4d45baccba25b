/*
 * Backs a review screen where rows of report data tables are listed, edited cell by cell and later
 * accepted or pushed on to another schema. Each edit made by saveReview runs a typed UPDATE and
 * then writeChangeLog records it in rev_change_log, moving any earlier entry for the same cell to
 * rev_change_his. acceptReview replays logged values through applyChange, while the sync methods
 * copy data tables report by report. Each step stamps review_accept_time, db_change_time or
 * prod_issue_time in xdb_report_info, and getCanAcceptReports and getCanIssueReports compare those
 * stamps with import_date to choose which reports to list.
 */
package net.obsavex.cloud.word.service.review.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.NullValue;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.review.CanAcceptReport;
import net.obsavex.cloud.word.model.xdb.review.CanAcceptReportType;
import net.obsavex.cloud.word.model.xdb.review.RevTable;
import net.obsavex.cloud.word.model.xdb.review.RevTableColumn;
import net.obsavex.cloud.word.model.xdb.review.ReviewTable;
import net.obsavex.cloud.word.model.xdb.review.XdbTable;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.review.ReviewServiceI;
import net.obsavex.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "ReviewServiceI"; every query goes through the findBySql,
 * executeSql and doWork helpers inherited from BaseServiceImpl.
 */
@Service("ReviewServiceI")
public class ReviewService extends BaseServiceImpl<XdbTable> implements ReviewServiceI {
	/**
	 * Used only to reach the cached index categories that getReviewTables turns into a tree.
	 */
	@Autowired
	private WordService wordService;

	/**
	 * The three log statements are built on first use in writeChangeLog and then reused on later
	 * calls; copyHistorySql and deleteLogSql are built together, and only the emptiness of
	 * copyHistorySql is checked.
	 */
	private String insertLogSql;
	private String copyHistorySql;
	private String deleteLogSql;
	
	@Override
	public List<ReviewTable> getReviewTables() {
		// Each category is wrapped once and indexed by id, so the second pass can link children to
		// parents by lookup instead of by nested search.
		ArrayList<ReviewTable> list = new ArrayList<ReviewTable>();
		ArrayList<ReviewTable> roots = new ArrayList<ReviewTable>();
		HashMap<String, ReviewTable> maps = new HashMap<String, ReviewTable>();
		ReviewTable t1;
		for (StkIndexCat c : wordService.getQueryServer().getCacheManager().getIndexCat().values()) {
			ReviewTable t = new ReviewTable(c);
			maps.put(t.getId(), t);
			list.add(t);
			String parentId = c.getParentId();
			// Roots are chosen by parentId, but children are attached by catalog, so a node whose
			// catalog matches no id and whose parentId is neither empty nor "/" ends up in no part
			// of the returned tree.
			if (StringUtils.isEmpty(parentId) || "/".equals(parentId)) {
				roots.add(t);
			}
		}
		for (ReviewTable t : list) {
			t1 = maps.get(t.getCatalog());
			if (t1 != null) {
				t1.appendChild(t);
			}
		}
		// Sorting happens only after all links exist, because a child list is still growing while
		// the second loop runs.
		for (ReviewTable t : list) {
			if (t.getChildren() != null && t.getChildren().size() > 0) {
				Collections.sort(t.getChildren());
			}
		}
		Collections.sort(roots);
		return roots;
	}

	
	/**
	 * Builds a filtered SELECT over one data table and pairs the rows with column metadata, so the
	 * caller gets both the grid and which columns are editable or hidden.
	 */
	@Override
	public RevTable findViewRows(String tableName, Map<String, String> params) {
		Map<String, Object> paramsValues = new HashMap<String, Object>();
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ");
		// An empty SCHEMA leaves the table name unqualified and lets the connection's search path
		// decide.
		String schema = params.get("SCHEMA");
		if (!StringUtils.isEmpty(schema)) {
			builder.append(schema).append(".");
		}
		builder.append(tableName);
		builder.append(" WHERE 1 = 1");
		String key, value;
		// Empty values are skipped, so they never turn into a filter. Only the five keys below add
		// a condition; REPORT_MARK_DATE is parsed with Date.valueOf, REPORT_ID with Long.valueOf,
		// and the rest are bound as strings.
		for (Map.Entry<String, String> e : params.entrySet()) {
			value = e.getValue();
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			key = e.getKey().toUpperCase();
			if ("TABLENAME".equals(key)) {
				continue;
			}
			if ("SCHEMA".equals(key)) {
				continue;
			}
			if ("STOCK_ID".equals(key)) {
				builder.append(" AND STOCK_ID = :STOCK_ID");
			} else if ("REPORT_TYPE".equals(key)) {
				builder.append(" AND REPORT_TYPE = :REPORT_TYPE");
			} else if ("REPORT_YEAR".equals(key)) {
				builder.append(" AND REPORT_YEAR = :REPORT_YEAR");
			} else if ("REPORT_MARK_DATE".equals(key)) {
				builder.append(" AND REPORT_MARK_DATE = :REPORT_MARK_DATE");
				paramsValues.put(key, Date.valueOf(value));
				continue;
			} else if ("REPORT_ID".equals(key)) {
				builder.append(" AND REPORT_ID = :REPORT_ID");
				paramsValues.put(key, Long.valueOf(value));
				continue;
			}
			paramsValues.put(key, value);
		}
		RevTable result = new RevTable();
		StringBuilder builderColunms = new StringBuilder();
		builderColunms.append("SELECT * FROM vw_all_tab_columns");
		builderColunms.append(" WHERE TABLE_NAME=lower(:table_name)");
		Map<String, Object> columnParams = new HashMap<String, Object>();
		columnParams.put("table_name", tableName);
		// Column metadata is looked up by lower-cased table name, so a caller may pass the name in
		// any case.
		List<Map<String, Object>> rs = this.findBySql(builderColunms.toString(), columnParams);
		// Fails with the table name as the message when the table has no columns or is not found
		// in the given schema, and the row query never runs.
		if (rs.isEmpty() || !isKnownTable(schema, tableName)) {
			throw new IllegalArgumentException(tableName);
		}
		RevTableColumn col;
		boolean idiskey = false, ridiskey = false;
		for (Map<String, Object> r : rs) {
			col = new RevTableColumn();
			col.setName(ObjectUtils.toString(r.get("column_name"), null));
			col.setTitle(ObjectUtils.toString(r.get("column_comment"), null));
			col.setDataType(ObjectUtils.toString(r.get("data_type"), null));
			// The key columns stay visible but read-only. id_ and rev_id are hidden from the grid,
			// and finding them also decides the sort order applied below.
			if ("report_id".equals(col.getName()) || "report_mark_date".equals(col.getName()) || "stock_id".equals(col.getName())) {
				col.setReadOnly(true);
				result.getColumns().add(col);
			} else if ("id_".equals(col.getName())) {
				col.setReadOnly(true);
				idiskey = true;
				result.getHiddenColumns().add(col);
			} else if ("rev_id".equals(col.getName())) {
				col.setReadOnly(true);
				ridiskey = true;
				result.getHiddenColumns().add(col);
			} else {
				result.getColumns().add(col);
			}
		}
		// rev_id wins over ID_ when a table has both, so rows come back in revision order; with
		// neither, the row order is left to the database.
		if (ridiskey) {
			builder.append(" ORDER BY rev_id");			
		} else if (idiskey) {
			builder.append(" ORDER BY ID_");
		}
		result.setRows(this.findBySql(builder.toString(), paramsValues));
		return result;
	}

	/**
	 * Returns upper-cased column name to upper-cased data type for one table, found by table name
	 * only; putTypedValue uses this map to convert text into the bound Java type.
	 */
	private Map<String, String> loadColumnTypes(String schema, String dataTable) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM vw_all_tab_columns");
		builder.append(" WHERE TABLE_NAME=lower(:table_name)");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_name", dataTable);
		List<Map<String, Object>> rs = this.findBySql(builder.toString(), params);
		Map<String, String> result = new HashMap<String, String>();
		String n, t;
		for (Map<String, Object> m : rs) {
			n = ObjectUtils.toString(m.get("column_name"), null);
			// A column with no data_type is treated as "VARCHAR", which putTypedValue binds as a
			// plain string.
			t = ObjectUtils.toString(m.get("data_type"), "VARCHAR");
			result.put(n.toUpperCase(), t.toUpperCase());
		}
		return result;
	}
	
	/**
	 * Adds a schema filter only when a schema is given, so with no schema any table of that name
	 * counts as known.
	 */
	private boolean isKnownTable(String schema, String tableName) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT column_name FROM vw_all_tab_columns");
		builder.append(" WHERE TABLE_NAME=lower(:table_name)");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_name", tableName);
		if (!StringUtils.isEmpty(schema)) {
			builder.append(" AND SCHEMA_NAME=lower(:schema_name)");
			params.put("schema_name", schema);
		}
		return !this.findBySql(builder.toString(), params).isEmpty();
	}

	/**
	 * Returns the columns of the table that exist in both schemas named in the IN list. Grouping
	 * by table and column and keeping groups of exactly two rows leaves only those present in each
	 * schema once.
	 */
	private List<String> findSharedColumns(String dataTable) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT column_name ");
		builder.append(" FROM vw_all_tab_columns");
		builder.append(" WHERE TABLE_NAME = :table_name");
		builder.append(" AND SCHEMA_NAME IN ('xbrl_p2','xbrl_prod") ;
		builder.append("') GROUP BY ");		
		builder.append(" TABLE_NAME, COLUMN_NAME");
		builder.append(" HAVING COUNT(*) = 2");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("table_name", dataTable);		
		List<Map<String, Object>> rs = this.findBySql(builder.toString(), params);
		List<String> result = new ArrayList<String>();
		for (Map<String, Object> m : rs) {
			result.add((String) m.get("column_name"));
		}
		return result;
	}
	

	/**
	 * Binds one key's value with the Java type its column needs and, when builder is non-null,
	 * appends the matching WHERE condition. Callers pass null to bind the SET value without a
	 * condition.
	 */
	private void putTypedValue(Map<String, Object> params, String key, String value, Map<String, String> columnTypes, StringBuilder builder) {
		if ("TABLENAME".equals(key)) {
			return;
		}
		// An empty value becomes an IS NULL condition. A typed NullValue marker is still bound so
		// a null SET value carries its SQL type; types outside this list are bound as plain null.
		if (StringUtils.isEmpty(value)) {
			if (builder != null) {
				builder.append(" AND ").append(key).append(" IS NULL");
			}
			params.put(key, null);
			String dt = columnTypes.get(key);
			if (dt.startsWith("CHARACTER")) {
				params.put(key, NullValue.String);
			} else if ("BIGINT".equals(dt)) {
				params.put(key, NullValue.Long);
			} else if (dt.startsWith("NUMERIC")) {
				params.put(key, NullValue.Long);
			} else if (dt.startsWith("DATE")) {
				params.put(key, NullValue.Timestamp);
			} else if (dt.startsWith("TIMESTAMP")) {
				params.put(key, NullValue.Timestamp);
			} else if ("INTEGER".equals(dt)) {
				params.put(key, NullValue.Long);
			}
		} else {
			// REPORT_MARK_DATE and ID_ are handled by name before the type lookup, so they convert
			// the same way whatever type the metadata reports.
			if ("REPORT_MARK_DATE".equals(key)) {
				if (builder != null) {
					builder.append(" AND REPORT_MARK_DATE = :REPORT_MARK_DATE");					
				}
				// Date.valueOf accepts only the yyyy-[m]m-[d]d form, so text such as "yyyy-MM-dd
				// HH:mm:ss.S" is cut to its first ten characters before parsing.
				if (value.length() > 10) {
					value = value.substring(0, 10);
				}
				params.put(key, Date.valueOf(value));
			} else if ("ID_".equals(key)) {
				if (builder != null) {
					builder.append(" AND ID_ = :ID_");					
				}
				params.put(key, Long.valueOf(value));
			} else {
				if (builder != null) {
					builder.append(" AND ").append(key).append(" = :").append(key);					
				}
				// The declared type picks the conversion: CHARACTER types stay strings, BIGINT
				// becomes Long, NUMERIC becomes BigDecimal, INTEGER becomes Integer, and text that
				// does not parse makes those calls throw NumberFormatException.
				String dt = columnTypes.get(key);
				if (dt.startsWith("CHARACTER")) {
					params.put(key, value);
				} else if ("BIGINT".equals(dt)) {
					params.put(key, Long.valueOf(value));
				} else if (dt.startsWith("NUMERIC")) {
					params.put(key, new BigDecimal(value));
				} else if (dt.startsWith("DATE")) {
					if (value.length() > 10) {
						value = value.substring(0, 10);
					}
					params.put(key, Date.valueOf(value));
				} else if (dt.startsWith("TIMESTAMP")) {
					if (value.length() > 10) {
						value = value.substring(0, 10);
					}
					params.put(key, Date.valueOf(value));
				} else if ("INTEGER".equals(dt)) {
					params.put(key, Integer.valueOf(value));
				} else {
					params.put(key, value);
				}			
			}
		}
	}

	/**
	 * Updates one cell identified by a JSON object of key columns and logs the change. Returns
	 * true when the old and new values are equal, without touching the database, and otherwise
	 * returns true only when at least one row was updated.
	 */
	@Override
	public boolean saveReview(String schema, String tableName, String pkValues, String fieldName, String oldValue, String newValue) {
		if (StringUtils.equals(oldValue, newValue)) {
			return true;
		}
		JSONObject json = JSON.parseObject(pkValues);		
		// Column types are loaded before validation because both the name checks and the value
		// conversions below depend on them.
		Map<String, String> columnTypes = this.loadColumnTypes(schema, tableName);
		if (!isKnownTable(schema, tableName)) {
			throw new IllegalArgumentException(tableName);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ");
		if (!StringUtils.isEmpty(schema)) {
			builder.append(schema).append('.');
		}
		fieldName = fieldName.toUpperCase();
		// The field and every key name are checked against the table's columns before they are
		// written into the statement; an unknown name throws IllegalArgumentException carrying
		// that name.
		if (!columnTypes.containsKey(fieldName)) {
			throw new IllegalArgumentException(fieldName);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// The new value is bound first with no builder, so it adds only the SET parameter; the key
		// loop then adds the WHERE conditions.
		putTypedValue(params, fieldName, newValue, columnTypes, null);
		builder.append(tableName).append(" SET ").append(fieldName).append(" = :").append(fieldName);
		builder.append(" WHERE 1=1");
		String key;
		for (Map.Entry<String, Object> e : json.entrySet()) {
			key = e.getKey().toUpperCase();
			if (!"TABLENAME".equals(key) && !columnTypes.containsKey(key)) {
				throw new IllegalArgumentException(key);
			}
			Object v = e.getValue();
			// A JSON null or empty key value is passed as "", which putTypedValue turns into an IS
			// NULL condition.
			putTypedValue(params, key, (v != null) ? v.toString() : "", columnTypes, builder);
		}
		int re = this.executeSql(builder.toString(), params);
		
		// Logging happens only after a row actually changed, so a key that matches nothing leaves
		// no trace in rev_change_log.
		if (re > 0) {
			writeChangeLog(schema, tableName, json, fieldName, oldValue, newValue, columnTypes);
		}
		
		if (re > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records one cell change. An existing log entry for the same report, db type, table, id_, key
	 * string and column is first copied to rev_change_his and deleted, so rev_change_log keeps the
	 * newest entry for each cell.
	 */
	private void writeChangeLog(String schema, String tableName, JSONObject json, String name, String oldValue, String newValue, Map<String, String> columnTypes) {
		Subject subject = SecurityUtils.getSubject();
		String us = "nologin";
		if (subject != null) {
			Object pr = subject.getPrincipal();
			us = (pr != null) ? pr.toString() : "nologin";
		}
		String reportId = null;
		// The history copy and the delete use the same WHERE clause, so they select the same rows.
		if (StringUtils.isEmpty(this.copyHistorySql)) {
			StringBuilder builder = new StringBuilder();
			builder.append("INSERT INTO rev_change_his (");
			builder.append("rev_id, report_id, db_type, table_name, id_, pk_values, column_name, old_value, new_value,");
			builder.append("change_time, change_user,last_accept) ");
			builder.append(" SELECT ");
			builder.append("rev_id, report_id, db_type, table_name, id_, pk_values, column_name, old_value, new_value,");
			builder.append("change_time, change_user,last_accept ");
			builder.append("FROM rev_change_log WHERE 1 = 1 ");
			builder.append("AND report_id = :report_id ");
			builder.append("AND db_type = :db_type ");
			builder.append("AND table_name = :table_name ");
			builder.append("AND id_ = :id_ ");
			builder.append("AND pk_values = :pk_values ");
			builder.append("AND column_name = :column_name ");
			this.copyHistorySql = builder.toString();

			builder.setLength(0);
			builder.append("DELETE FROM rev_change_log WHERE 1 = 1 ");
			builder.append("AND report_id = :report_id ");
			builder.append("AND db_type = :db_type ");
			builder.append("AND table_name = :table_name ");
			builder.append("AND id_ = :id_ ");
			builder.append("AND pk_values = :pk_values ");
			builder.append("AND column_name = :column_name ");
			this.deleteLogSql = builder.toString();
		}
		if (StringUtils.isEmpty(this.insertLogSql)) {
			StringBuilder builder = new StringBuilder();
			builder.append("INSERT INTO rev_change_log (report_id, db_type, table_name, id_, pk_values, column_name, old_value, new_value, ");
			builder.append("change_time, change_user) VALUES(");
			builder.append(":report_id, :db_type, :table_name, :id_, :pk_values, :column_name, :old_value, :new_value, ");
			builder.append(":change_time, :change_user)");
			this.insertLogSql = builder.toString();						
		}
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> xparams = new HashMap<String, Object>();
		params.put("table_name", tableName);
		// Schema "XBRL_P2" is logged as db_type "S" and any other schema, including an empty one,
		// as "P"; the comparison is case-sensitive.
		params.put("db_type", "XBRL_P2".equals(schema) ? "S" : "P");
		params.put("column_name", name);		
		params.put("old_value", oldValue);
		params.put("new_value", newValue);
		params.put("change_time", new Timestamp(new java.util.Date().getTime()));
		params.put("change_user", us);
		xparams.put("table_name", tableName);
		xparams.put("db_type", "XBRL_P2".equals(schema) ? "S" : "P");
		xparams.put("column_name", name);
		// ID_ and REPORT_ID get their own log columns. The other non-empty keys, sorted with
		// PkValue's ordering, are joined as COL=value pairs separated by '|', for example
		// "A=1|B=2"; applyChange later parses this string back.
		List<PkValue> pkList = new ArrayList<PkValue>();
		String key = null;
		for (Map.Entry<String, Object> e : json.entrySet()) {
			key = e.getKey().toUpperCase();
			Object v = e.getValue();
			String pv = (v != null) ? v.toString() : "";
			if (key.equals("ID_")) {
				params.put("id_", Long.valueOf(pv));
				xparams.put("id_", Long.valueOf(pv));
			} else if ("REPORT_ID".equals(key)) {
				reportId = pv;
				params.put("report_id", Long.valueOf(pv));
				xparams.put("report_id", Long.valueOf(pv));
			} else if ("TABLENAME".equals(key)) {
				continue;
			} else {
				if (StringUtils.isEmpty(pv)) {
					continue;
				}
				pkList.add(new PkValue(key, pv));
			}
		}
		Collections.sort(pkList);
		// When no key other than ID_, REPORT_ID or TABLENAME has a value, nothing is logged and
		// db_change_time is not stamped.
		if (pkList.size() == 0) {
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		for (PkValue pv : pkList) {
			if (builder.length() != 0) {
				builder.append('|');
			}
			builder.append(pv.getColumnName()).append('=').append(pv.getColumnValue());
		}
		params.put("pk_values", builder.toString());
		xparams.put("pk_values", params.get("pk_values"));
		// The delete runs only if the copy moved at least one row, so a first edit of a cell goes
		// straight to the insert.
		if (this.executeSql(this.copyHistorySql, xparams) > 0) {
			this.executeSql(this.deleteLogSql, xparams);
		}
		this.executeSql(this.insertLogSql, params);
		// Marking db_change_time makes the report show up again in getCanIssueReports, which
		// compares prod_issue_time with db_change_time.
		if (reportId != null) {
			markDbChangeTime(reportId);
		}
	}

	/**
	 * Lists reports whose review has not been accepted since their last import and that have a
	 * logged change older than that import. They are grouped into one CanAcceptReportType for each
	 * report type and end date pair.
	 */
	@Override
	public List<CanAcceptReportType> getCanAcceptReports(String reportType, String reportEndDate, String stockCode) {
		ArrayList<CanAcceptReportType> list = new ArrayList<CanAcceptReportType>();
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT report_id, stock_code, report_type, report_end_date");
		builder.append("  FROM xdb_report_info as info ");
		builder.append(" WHERE (review_accept_time is null or review_accept_time < import_date)");
		builder.append("   AND exists (select 1 from rev_change_log as log where log.report_id = info.report_id and log.change_time < info.import_date)");
		
		Map<String, Object> params = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(reportType)) {
			builder.append(" AND report_type = :report_type");
			params.put("report_type", reportType);
		}
		if (!StringUtils.isEmpty(reportEndDate)) {
			builder.append(" AND report_end_date = :report_end_date");
			params.put("report_end_date", Date.valueOf(reportEndDate));
		}
		if (!StringUtils.isEmpty(stockCode)) {
			// stockCode is matched as a prefix: the parameter is joined with '%' inside SQL, so
			// the value itself is bound and not concatenated.
			builder.append(" AND stock_code like :stock_code || '%' ");
			params.put("stock_code", stockCode);
		}
		builder.append(" order by report_type, report_end_date, stock_code");
		List<Map<String, Object>> rs = this.findBySql(builder.toString(), params);
		CanAcceptReportType last = null;
		CanAcceptReportType report;
		for (Map<String, Object> r : rs) {
			String xType = ObjectUtils.toString(r.get("report_type"), null);
			String xDate = ObjectUtils.toString(r.get("report_end_date"), null);			
			// Grouping compares each row only with the previous group. It relies on the ORDER BY
			// above, since rows of one type and date arriving apart would open a second group.
			if (last == null || !StringUtils.equals(xType, last.getReportType()) || !StringUtils.equals(xDate, last.getReportEndDate())) {
				report = new CanAcceptReportType();
				report.setReportType(xType);
				report.setReportEndDate(xDate);
				list.add(report);
				last = report;
			}
			CanAcceptReport bb = new CanAcceptReport();
			bb.setReportEndDate(last.getReportEndDate());
			bb.setReportType(last.getReportType());
			last.append(bb);
			
			bb.setStockCode(ObjectUtils.toString(r.get("stock_code"), null));
			bb.setReportId(ObjectUtils.toString(r.get("report_id"), null));
		}
		return list;

	}


	/**
	 * Stamps review_accept_time with the current time, which removes the report from
	 * getCanAcceptReports until its next import. The timestamp is also handed to
	 * SaveChangeTimeWork whether or not a row was updated.
	 */
	@Override
	public boolean acceptReviewEnd(String reportId) {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE xdb_report_info SET review_accept_time = :time ");		
		builder.append(" WHERE report_id = :report_id");
		Map<String, Object> params = new HashMap<String, Object>();
		Timestamp time = new Timestamp(new java.util.Date().getTime());
		params.put("time", time);
		params.put("report_id", Long.valueOf(reportId));
		int re = this.executeSql(builder.toString(), params);
		this.doWork(new SaveChangeTimeWork("review_accept_time", time));
		if (re > 0 ) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Stamps db_change_time for a report and hands the same timestamp to SaveChangeTimeWork.
	 * Returns true only when a row of xdb_report_info matched; a non-numeric id throws
	 * NumberFormatException.
	 */
	boolean markDbChangeTime(String reportId) {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE xdb_report_info SET db_change_time = :time");		
		builder.append(" WHERE report_id = :report_id");
		Map<String, Object> params = new HashMap<String, Object>();
		Timestamp time = new Timestamp(new java.util.Date().getTime());
		params.put("time", time);
		params.put("report_id", Long.valueOf(reportId));
		int re = this.executeSql(builder.toString(), params);
		this.doWork(new SaveChangeTimeWork("db_change_time", time));
		if (re > 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same pattern for prod_issue_time. saveSyncTableData calls it once every table of a report
	 * has synced, and getCanIssueReports compares it with import_date and db_change_time.
	 */
	boolean markProdIssueTime(String reportId) {
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE xdb_report_info SET prod_issue_time = :time ");		
		builder.append(" WHERE report_id = :report_id");
		Map<String, Object> params = new HashMap<String, Object>();
		Timestamp time = new Timestamp(new java.util.Date().getTime());
		params.put("time", time);
		params.put("report_id", Long.valueOf(reportId));
		int re = this.executeSql(builder.toString(), params);
		this.doWork(new SaveChangeTimeWork("prod_issue_time", time));
		if (re > 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * revId maps a rev_id string to the flag to store in last_accept; "T" also replays the logged
	 * value. retValue gets each rev_id's outcome: 0 unless a replay updated rows, in which case it
	 * gets applyChange's result.
	 */
	@Override
	public boolean acceptReview(Map<String, String> revId, Map<String, Object> retValue) {
		String queryLog = "SELECT report_id, table_name, id_, pk_values, column_name, new_value, last_accept FROM rev_change_log WHERE rev_id = :rev_id";
		String updateLog = "UPDATE rev_change_log SET last_accept = :last_accept WHERE rev_id = :rev_id";
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> ups = new HashMap<String, Object>();
		Set<String> changedReports = new HashSet<String>();
		boolean acceptAllSuccess = true;
		// The same params map is reused for every entry; rev_id is overwritten each time, and a
		// non-numeric key throws NumberFormatException.
		for (Map.Entry<String, String> e : revId.entrySet()) {
			params.put("rev_id", Long.valueOf(e.getKey()));
			String yorn = e.getValue();
			List<Map<String, Object>> list = this.findBySql(queryLog, params);
			// v ends up as the last_accept of the last matching row, or "F" when none exists. Only
			// a differing flag causes the update below.
			String v = "F";
			retValue.put(e.getKey(), 0);
			if (list.size() > 0) {
				int r;
				for (Map<String, Object> m : list) {
					r = 1;
					v = ObjectUtils.toString(m.get("last_accept"), "F");
					// When a replay succeeds the loop continues past the failure check; r stays 1
					// for non-"T" flags, so only applyChange's -1 clears acceptAllSuccess.
					if ("T".equals(yorn)) {
						if ((r = applyChange(m, changedReports)) > 0) {
							retValue.put(e.getKey(), r);
							continue;
						}
					}
					if (r == -1) {
						acceptAllSuccess = false;
					}
				}
			}
			// last_accept is updated even when the replay matched no row. For example, "T" over a
			// row whose last_accept is "F" stores "T" and, if applyChange returned 1, puts 1 in
			// retValue.
			if (!StringUtils.equals(yorn, v)) {
				ups.put("rev_id", Long.valueOf(e.getKey()));
				ups.put("last_accept", yorn);
				this.executeSql(updateLog, ups);
			}			
			
			// changedReports is never cleared, so every report collected so far has db_change_time
			// stamped again after each later entry.
			if (changedReports.size() > 0) {
				for (String s : changedReports) {
					markDbChangeTime(s);
				}
			}
		}		
		return acceptAllSuccess;
	}

	/**
	 * Re-applies one logged change to its data table in the connection's default schema. Returns 1
	 * when rows were updated or executeSql gave a negative count, 0 when nothing matched, and -1
	 * after an exception, once rollback has been called.
	 */
	int applyChange(Map<String, Object> m, Set<String> changedReports) {
		String tableName = ObjectUtils.toString(m.get("table_name"), null);
		String pkValues = ObjectUtils.toString(m.get("pk_values"), null);
		String colName = ObjectUtils.toString(m.get("column_name"), null);
		String colValue = ObjectUtils.toString(m.get("new_value"), null);
		String reportId = ObjectUtils.toString(m.get("report_id"), null);
		String schema = "";
		// Parses the "A=1|B=2" key string written by writeChangeLog. StringUtils.split drops empty
		// tokens, so a pair such as "B=" yields only "B" and maps to null, which becomes an IS
		// NULL condition below.
		String[] pks = (pkValues == null) ? new String[0] : StringUtils.split(pkValues, '|');
		Map<String, String> pkMap = new HashMap<String, String>();
		String[] v;
		for (String s : pks) {
			v = StringUtils.split(s, '=');
			pkMap.put(v[0], (v.length == 2) ? v[1] : null);
		}
		// Types are looked up by table name only, so the SET and WHERE values are converted as in
		// saveReview.
		Map<String, String> columnTypes = this.loadColumnTypes(schema, tableName);
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ");
		if (!StringUtils.isEmpty(schema)) {
			builder.append(schema).append('.');
		}
		colName = colName.toUpperCase();
		Map<String, Object> params = new HashMap<String, Object>();
		putTypedValue(params, colName, colValue, columnTypes, null);
		builder.append(tableName).append(" SET ").append(colName).append(" = :").append(colName);
		builder.append(" WHERE 1=1");
		String key;
		boolean reportUsed = false;
		for (Map.Entry<String, String> e : pkMap.entrySet()) {
			key = e.getKey().toUpperCase();
			String pv = e.getValue();
			putTypedValue(params, key, pv != null ? pv.toString() : "", columnTypes, builder);
			if ("REPORT_ID".equals(key)) {
				reportUsed = true;
			}			
		}
		// The logged report_id is added as a condition when the key string lacks it, so the update
		// stays within the report the change was logged for.
		if (!reportUsed) {
			putTypedValue(params, "REPORT_ID", reportId, columnTypes, builder);			
		}
		// Exceptions are caught here so that one failed replay reports -1 to acceptReview instead
		// of aborting the remaining rev_ids.
		try {
			int re = this.executeSql(builder.toString(), params);
			if (re > 0) {
				if (reportId != null) {
					changedReports.add(reportId);
				}
				return 1;
			} else if (re == 0) {
				return 0;
			} else {
				return 1;	
			}
		} catch (Exception e) {
			this.rollback();
			return -1;
		}
	}
	
	// prod_issue_time, db_change_time, import_date
	@Override
	public List<CanAcceptReportType> getCanIssueReports(String reportType, String reportEndDate, String stockCode) {
		// Lists reports that have not been issued since their last import or since their last
		// database change. It uses the same optional filters and consecutive grouping by type and
		// end date as getCanAcceptReports.
		ArrayList<CanAcceptReportType> list = new ArrayList<CanAcceptReportType>();
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT report_id, stock_code, report_type, report_end_date");
		builder.append("  FROM xdb_report_info as info ");
		// Using <= means a report stamped at the same instant as its import or change still counts
		// as pending.
		builder.append(" WHERE (prod_issue_time is null or prod_issue_time <= import_date or prod_issue_time <= db_change_time)");
		Map<String, Object> params = new HashMap<String, Object>();
		if (!StringUtils.isEmpty(reportType)) {
			builder.append(" AND report_type = :report_type");
			params.put("report_type", reportType);
		}
		if (!StringUtils.isEmpty(reportEndDate)) {
			builder.append(" AND report_end_date = :report_end_date");
			params.put("report_end_date", Date.valueOf(reportEndDate));
		}
		if (!StringUtils.isEmpty(stockCode)) {
			builder.append(" AND stock_code like :stock_code || '%' ");
			params.put("stock_code", stockCode);
		}
		builder.append(" order by report_type, report_end_date, stock_code");
		List<Map<String, Object>> rs = this.findBySql(builder.toString(), params);
		CanAcceptReportType last = null;
		CanAcceptReportType report;
		for (Map<String, Object> r : rs) {
			String xType = ObjectUtils.toString(r.get("report_type"), null);
			String xDate = ObjectUtils.toString(r.get("report_end_date"), null);			
			if (last == null || !StringUtils.equals(xType, last.getReportType()) || !StringUtils.equals(xDate, last.getReportEndDate())) {
				report = new CanAcceptReportType();
				report.setReportType(xType);
				report.setReportEndDate(xDate);
				list.add(report);
				last = report;
			}
			CanAcceptReport bb = new CanAcceptReport();
			bb.setReportEndDate(last.getReportEndDate());
			bb.setReportType(last.getReportType());
			last.append(bb);
			
			bb.setStockCode(ObjectUtils.toString(r.get("stock_code"), null));
			bb.setReportId(ObjectUtils.toString(r.get("report_id"), null));
		}
		return list;

	}

	/**
	 * Returns, for one report, each data_stock table of schema xbrl_p2 with its comment and row
	 * count. REPORT_ID is required, and a missing or non-numeric value throws
	 * NumberFormatException before any query runs.
	 */
	@Override
	public RevTable findTableRows(Map<String, String> params) {
		Long reportId = Long.valueOf(params.get("REPORT_ID"));		
		Map<String, Object> paramsValues = new HashMap<String, Object>();
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT table_name, table_comment FROM ");
		String schema = params.get("SCHEMA");
		if (!StringUtils.isEmpty(schema)) {
			// The schema becomes an identifier in the SQL text, so it must match a
			// letter-or-underscore name pattern; otherwise the call throws.
			if (!schema.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				throw new IllegalArgumentException(schema);
			}
			builder.append(schema).append(".");
		}
		builder.append("vw_all_tables");
		builder.append(" WHERE table_name like 'data_stock%' and schema_name = 'xbrl_p2'");
		builder.append(" order by table_name");
		RevTable result = new RevTable();
		List<Map<String, Object>> rs = this.findBySql(builder.toString());
		
		List<Map> tl = new ArrayList<Map>();
		paramsValues.put("REPORT_ID", reportId);
		// Runs one COUNT query per listed table. The table name comes from the metadata row and is
		// used unqualified, so it resolves through the connection's default schema.
		for(Map<String,Object> m: rs){
			builder.setLength(0);
			builder.append("SELECT count(1) as row_count FROM ")
				.append(m.get("table_name"))
				.append(" WHERE REPORT_ID = :REPORT_ID");
			paramsValues.put("REPORT_ID", reportId);
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("table_name", m.get("table_name"));			
			p.put("table_comment", m.get("table_comment"));
			List<Map<String, Object>> sl = this.findBySql(builder.toString(), paramsValues);	
			// COUNT always returns exactly one row, so reading element 0 of the result is valid
			// for any table that exists.
			Object rows = sl.get(0).get("row_count");
			p.put("row_count", rows);
			p.put("report_id", reportId);
			
			tl.add(p);
		}
		
		result.setRows(tl);
		return result;
	}
	
	/**
	 * Calls the database function p_sync_table once for each data_stock table of xbrl_p2. Returns
	 * false if any call's message starts with "ERROR", and each failing table's messages are
	 * stored under "table - comment", joined with "<br>".
	 */
	@Override
	public boolean saveSyncTables(Map<String, Object> retValue) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT table_name, table_comment FROM ");
		builder.append("vw_all_tables");
		builder.append(" WHERE table_name like 'data_stock%' and schema_name = 'xbrl_p2'");
		builder.append(" order by table_name");
		boolean allSuccess = true;
		List<Map<String, Object>> rs = this.findBySql(builder.toString());
		Map<String, Object> params = new HashMap<String, Object>();
		
		// The params map is shared across iterations, and each loop replaces its only entry.
		for(Map<String, Object> m  : rs) {
			String tableName = m.get("table_name").toString();
			builder.setLength(0);
			builder.append("SELECT  p_sync_table(:table_name) as msg");	
			params.put("table_name", tableName);
			List<Map<String, Object>> sl = this.findBySql(builder.toString(), params);	
			String msg = sl.get(0).get("msg").toString();
			if (msg != null && msg.startsWith("ERROR")) {
				allSuccess = false;
				String title = tableName + " - " + ObjectUtils.toString(m.get("table_comment"), "");
				Object o = retValue.get(title);
				if (o != null) {
					retValue.put(title, (o + "<br>") + msg);
				} else {
					retValue.put(title, msg);
				}
			}
		}	
		
		return allSuccess;
	}
	
	/**
	 * Syncs the rows of each report into every data_stock table. Failures are collected in
	 * retValue under the report id, joined with "<br>", and prod_issue_time is stamped only for
	 * reports whose tables all succeeded.
	 */
	@Override
	public boolean saveSyncTableData(String[] reportIds, Map<String, Object> retValue) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT table_name, table_comment FROM ");
		builder.append("vw_all_tables");
		builder.append(" WHERE table_name like 'data_stock%' and schema_name = 'xbrl_p2'");
		builder.append(" order by table_name");
		boolean allSuccess = true;
		List<Map<String, Object>> rs = this.findBySql(builder.toString());
		// Column types and shared columns are cached per table, so with three reports and forty
		// tables the metadata for each table is queried once, not three times.
		Map<String, Map<String, String>> columnTypes = new HashMap<String, Map<String,String>>();	
		Map<String, List<String>> sharedColumns = new HashMap<String, List<String>>();

		for (String rid : reportIds) {
			boolean reportSynced = true;
			for(Map<String, Object> m  : rs) {
				String dataTable = m.get("table_name").toString();
				String comment =  ObjectUtils.toString(m.get("table_comment"), "");
	
				Map<String, String>  types = columnTypes.get(dataTable);
				if (types == null) {
					types = this.loadColumnTypes("xbrl_p2", dataTable);
					columnTypes.put(dataTable, types);
				}
				List<String> cols = sharedColumns.get(dataTable);
				if (cols == null) {
					cols = findSharedColumns(dataTable);
					sharedColumns.put(dataTable, cols);
				}
				String msg = this.syncTableData(rid, dataTable, comment, types, cols);				
				if (msg != null && msg.startsWith("ERROR")) {
					allSuccess = false;
					reportSynced = false;
					String title = rid;					
					Object o = retValue.get(title);
					if (o != null) {
						retValue.put(title, (o + "<br>") + msg);
					} else {
						retValue.put(title, msg);
					}
				}
			}
			// One failing table withholds the stamp, so the report stays listed by
			// getCanIssueReports.
			if (reportSynced) {
				markProdIssueTime(rid);
			}
		}
		return allSuccess;
	}

	/**
	 * Runs SyncTableWork through doWork and turns its message into the "ERROR: table - comment"
	 * form, followed by a newline and the detail, that saveSyncTableData detects by prefix.
	 */
	private String syncTableData(final String reportId, final String dataTable, final String comment, Map<String, String> columnTypes, List<String> sharedColumns) {
		SyncTableWork work = new SyncTableWork(dataTable, reportId, columnTypes, sharedColumns);
		this.doWork(work);
		String msg = work.getMessage();
		// A null message from the work means success and is passed back unchanged as null.
		if (msg == null) {
			return msg;
		} else {
			return "ERROR: " + dataTable + " - " + comment + XbrlEnviroment.NewLine + msg;
		}
	}
	
}
