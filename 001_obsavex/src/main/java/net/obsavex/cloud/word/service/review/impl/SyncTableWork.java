/*
 * Copies one report's rows of a table from schema xbrl_p2 into xbrl_prod in a single JDBC
 * transaction. execute switches off auto-commit and runs syncTable, committing only when it
 * returns true, rolling back otherwise and restoring the previous auto-commit mode. syncTable
 * checks that the table and every listed column exist and reads the rows whose id_ is present in
 * both schemas. It then rewrites prod rows that differ, deletes prod rows with no p2 counterpart
 * and inserts p2 rows missing from prod. Failures are collected in errorMessage for getMessage
 * rather than thrown.
 */
package net.obsavex.cloud.word.service.review.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlEnviroment;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;

public class SyncTableWork implements Work {
	private String tableName;
	private String stockCode;
	/**
	 * Keyed by upper-case column name; setParameter picks the JDBC binding from the type name
	 * stored here.
	 */
	private Map<String, String> columnTypes;
	/**
	 * Column names written by the update and the insert; each must exist in the table or syncTable
	 * stops.
	 */
	private List<String> columns;
	private String errorMessage;

	/**
	 * Null when nothing failed; otherwise the text gets an ERROR: prefix unless it already starts
	 * with ERROR.
	 */
	public String getMessage() {
		return (errorMessage == null || errorMessage.startsWith("ERROR")) ? errorMessage
				: ("ERROR: " + this.errorMessage);
	}

	private Long reportId;

	/**
	 * reportId must be numeric, since Long.valueOf throws NumberFormatException otherwise.
	 */
	public SyncTableWork(String tableName, String reportId, Map<String, String> className, List<String> colNames) {
		super();
		this.tableName = tableName;
		this.columnTypes = className;
		this.columns = colNames;
		this.reportId = Long.valueOf(reportId);
	}

	@Override
	public void execute(Connection conn) throws SQLException {
		// The caller's auto-commit setting is saved so finally can restore it whether syncTable
		// succeeds, fails or throws.
		boolean autoCommit = conn.getAutoCommit();
		try {
			conn.setAutoCommit(false);
			if (!syncTable(conn)) {
				conn.rollback();
			} else {
				conn.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			appendError(e.getMessage());
			conn.rollback();
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}
	
	/**
	 * Binds reportId to the single placeholder and returns each row as a map keyed by the column
	 * name the driver reports. On failure it rolls back before rethrowing, and execute then
	 * records the message.
	 */
	List<Map<String, Object>> queryRows(Connection conn, Long reportId, String sql) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> result = new ArrayList<>();
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= columnCount; i++) {
					row.put(meta.getColumnName(i), rs.getObject(i));
				}
				result.add(row);
			}
			return result;
		} catch (SQLException ex) {
			try {
				conn.rollback();
			} catch (SQLException ex2) {
			}
			throw ex;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	private void appendError(String message) {
		if (this.errorMessage == null) {
			this.errorMessage = message;
		} else {
			this.errorMessage = this.errorMessage + XbrlEnviroment.NewLine + message;
		}
	}

	/**
	 * Returns false and records the message instead of throwing, so syncTable can stop and let
	 * execute roll back.
	 */
	private boolean executeStatement(Long reportId, Connection conn, String sql) {
		PreparedStatement stmt = null;
		boolean saved = true;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, reportId);
			stmt.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			appendError(e.getMessage());
			saved = false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return saved;
	}

	/**
	 * Matches the table by name, ignoring case, across every catalog and schema the metadata
	 * lists, taking the first hit. Listed columns are then compared upper-cased, and a null entry
	 * counts as missing.
	 */
	private boolean existsInDatabase(Connection conn) throws SQLException {
		if (this.tableName == null || this.columns == null) {
			return false;
		}
		DatabaseMetaData meta = conn.getMetaData();
		String found = null;
		ResultSet rs = meta.getTables(null, null, "%", null);
		try {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name != null && name.equalsIgnoreCase(this.tableName)) {
					found = name;
					break;
				}
			}
		} finally {
			rs.close();
		}
		if (found == null) {
			return false;
		}
		List<String> known = new ArrayList<>();
		rs = meta.getColumns(null, null, found, "%");
		try {
			while (rs.next()) {
				String name = rs.getString("COLUMN_NAME");
				if (name != null && found.equals(rs.getString("TABLE_NAME"))) {
					known.add(name.toUpperCase());
				}
			}
		} finally {
			rs.close();
		}
		for (String column : this.columns) {
			if (column == null || !known.contains(column.toUpperCase())) {
				return false;
			}
		}
		return true;
	}

	private boolean syncTable(Connection conn) throws SQLException {
		if (!existsInDatabase(conn)) {
			this.appendError("表或字段不存在：" + this.tableName);
			return false;
		}
		StringBuilder sql = new StringBuilder();
		// Selects rows of this report in prod whose id_ also appears in p2, under any report.
		sql.append("SELECT * FROM ").append("xbrl_prod.").append(this.tableName).append(" as prod");
		sql.append(" WHERE report_id = ? ");
		sql.append(" AND EXISTS (SELECT 1 FROM ").append("xbrl_p2.").append( this.tableName).append(" as p2");
		sql.append("   WHERE prod.id_ = p2.id_)");//两个库中都存在的记录
		
		List<Map<String, Object>> prodRows = queryRows(conn, this.reportId, sql.toString());
		sql.setLength(0);
		sql.append("SELECT * FROM ").append("xbrl_p2.").append( this.tableName).append(" as p2");
		sql.append(" WHERE report_id = ? ");
		sql.append(" AND EXISTS (SELECT 1 FROM ").append("xbrl_prod.").append(this.tableName).append(" as prod");
		sql.append("   WHERE prod.id_ = p2.id_)");//所有在正式库中存在的记录
		List<Map<String, Object>> xczRows = queryRows(conn, this.reportId, sql.toString());
		//p2 和 prod 的查询结果应该是相等的。
		if (prodRows.size() != xczRows.size()) {
			// The counts differ when a shared id_ belongs to another report on one side, e.g. prod
			// id_ 7 under report 5 but p2 id_ 7 under report 6. This message replaces any earlier
			// errors.
			this.errorMessage = "ERROR: 数据已修改，请重新同步";
			return false;
		}
		if (prodRows.size() > 0) {//进行update. 减少不修改记录的特殊update.
			if (!updateChangedRows(conn, xczRows, prodRows)) {
				return false;
			}
		}
		
		sql.setLength(0);
		// Removes this report's prod rows whose id_ is absent from p2; every row the update
		// touched has a p2 counterpart, so none of them is deleted.
		sql.append("DELETE FROM ").append("xbrl_prod.").append(this.tableName).append(" as prod");
		sql.append(" WHERE report_id = ? ");
		sql.append(" AND NOT EXISTS (SELECT 1 FROM ").append("xbrl_p2.").append( this.tableName).append(" as p2");
		sql.append("   WHERE prod.id_ = p2.id_)");
		String sqlDel = sql.toString();
		if (!executeStatement(reportId, conn, sqlDel)) {
			return false;
		}
		
		sql.setLength(0);
		// Copies this report's p2 rows whose id_ is not yet in prod, using the same column list on
		// both sides.
		sql.append("INSERT INTO ").append("xbrl_prod.").append(this.tableName).append("(");
		for (int i = 0; i < this.columns.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append(this.columns.get(i));
		}
		sql.append(") SELECT ");
		for (int i = 0; i < this.columns.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append(this.columns.get(i));
		}
		sql.append(" FROM ").append("xbrl_p2.").append( this.tableName).append(" as p2");
		sql.append(" WHERE report_id = ? ");
		sql.append(" AND NOT EXISTS (SELECT 1 FROM ").append("xbrl_prod.").append(this.tableName).append(" as prod ");
		sql.append("   WHERE prod.id_ = p2.id_)");
		
		String sqlIns = sql.toString();
		if (!executeStatement(this.reportId, conn, sqlIns)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the first row whose id_ entry equals id under Long.equals, so only a Long of the
	 * same number matches; an id_ stored as another numeric type is not found.
	 */
	private Map<String, Object> findRowById(List<Map<String, Object>> rows, Long id) {
		for (int i=0; i < rows.size(); i++) {
			Map<String, Object> row = rows.get(i);
			if (row == null) {
				continue;
			}
			if (id.equals(row.get("id_"))) {
				rows.set(i, row);
				return row;
			}
		}
		return null;
	}
	
	/**
	 * Checks only keys present in row2, comparing values by toString after treating identical
	 * references, two nulls included, as equal. A BigDecimal 1.0 against 1.00 differs as text, so
	 * such a row is rewritten.
	 */
	private boolean rowsMatch(Map<String, Object> row1, Map<String, Object> row2) {
		Iterator<Map.Entry<String, Object>> iter = row2.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> ent = iter.next();
			Object val1 = row1.get(ent.getKey());
			Object val2 = ent.getValue();
			if (val1 == val2) {
				continue;
			} else if (val1 == null || val2 == null) {
				return false;
			} else if (!StringUtils.equals(val1.toString(), val2.toString())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Placeholders 1 to n take the columns, n+1 the report id and n+2 the row id. With three
	 * columns, report_id is bound at 4 once before the loop and id_ at 5 per row. A p2 row with no
	 * prod match ends the update with false.
	 */
	private boolean updateChangedRows(Connection conn, List<Map<String, Object>> xczRows,
			List<Map<String, Object>> prodRows) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append("xbrl_prod.").append(this.tableName).append(" SET ");
		for (int i = 0; i < this.columns.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append(this.columns.get(i)).append(" = ?");
		}
		sql.append(" WHERE report_id = ? AND id_ = ? ");
		String cn = null;
		Object cv = null;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			stmt.setLong(this.columns.size() + 1, this.reportId);
			for (Map<String, Object> row : xczRows) {
				// A row without an id_ key throws NullPointerException here, which execute catches
				// and rolls back.
				Long id = Long.valueOf(row.get("id_").toString());
				
				Map<String, Object> prod = this.findRowById(prodRows, id);
				if (prod == null) {
					this.appendError("正式库记录未找到：id_ = " + id);
					return false;
				} else if (rowsMatch(prod, row)) {//相等记录不需要更新
					continue;
				}
				stmt.setLong(this.columns.size() + 2, id);
				for (int j = 1; j <= this.columns.size(); j++) {
					// cn and cv keep the column being bound so the invalid-parameter message can
					// name it; NumberFormatException from parsing is an IllegalArgumentException
					// and lands there too.
					cn = this.columns.get(j - 1);
					cv = row.get(cn);
					this.setParameter(stmt, cn, j, cv, columnTypes);
				}
				stmt.execute();
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			appendError("无效参数：" + cn + " = " + cv);
			try {
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			appendError(e.getMessage());
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
					stmt = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Looks up the column's type name by upper-case name, so a column missing from columnTypes
	 * throws NullPointerException at the first startsWith. Nulls are bound with setNull of a
	 * matching SQL type.
	 */
	private void setParameter(PreparedStatement stmt, String column, int i, Object value,
			Map<String, String> columnTypes) throws SQLException {
		String sval = (value == null) ? "" : value.toString();
		String col = column.toUpperCase();
		String ty = columnTypes.get(col);
		if (ty.startsWith("CHARACTER")) {
			if (value == null) {
				stmt.setNull(i, Types.VARCHAR);
			} else {
				stmt.setString(i, sval);
			}
		} else if ("BIGINT".equals(ty)) {
			if (value == null) {
				stmt.setNull(i, Types.BIGINT);
			} else {
				stmt.setLong(i, Long.valueOf(sval));
			}
		} else if (ty.startsWith("NUMERIC")) {
			if (value == null) {
				stmt.setNull(i, Types.DECIMAL);
			} else if (value instanceof BigDecimal) {
				stmt.setObject(i, value);
			} else {
				// Non-BigDecimal values are parsed from their text, so a non-numeric string throws
				// NumberFormatException.
				stmt.setBigDecimal(i, new BigDecimal(sval));
			}
		} else if (ty.startsWith("DATE")) {
			if (value == null) {
				stmt.setNull(i, Types.DATE);
			} else if (value instanceof Date) {
				stmt.setObject(i, value);
			} else {
				// Only the first ten characters, the yyyy-mm-dd part, reach Date.valueOf, which
				// throws IllegalArgumentException for any other layout.
				if (sval.length() > 10) {
					sval = sval.substring(0, 10);
				}
				stmt.setDate(i, Date.valueOf(sval));
			}
		} else if (ty.startsWith("TIMESTAMP")) {
			if (value == null) {
				stmt.setNull(i, Types.TIMESTAMP);
			} else if (value instanceof Timestamp) {
				stmt.setObject(i, value);
			} else {
				if (sval.length() > 10) {
					sval = sval.substring(0, 10);
				}
				stmt.setDate(i, Date.valueOf(sval));
			}
		} else if ("INTEGER".equals(ty)) {
			if (value == null) {
				stmt.setNull(i, Types.INTEGER);
			} else {
				stmt.setLong(i, Long.valueOf(sval));
			}
		} else { // OBJECT、BOOLEAN etc.
			if (value == null) {
				stmt.setNull(i, Types.OTHER);
			} else {
				stmt.setString(i, sval);
			}
		}
	}

	public String getStockCode() {
		return stockCode;
	}
}
