/*
 * Keeps one XdbDictUpdate row per table name, holding its lastModified and xmlLastUpdate dates,
 * and runs plain JDBC reads through the two ReturningWork classes below. findByName matches table
 * names case-insensitively, and both save methods update the row that is found or create a new
 * one. queryMap and getRedisValue wrap their SQL in a work object and hand it to the inherited
 * doReturningWork.
 */
package net.obsavex.cloud.word.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.XdbDictUpdate;
import net.obsavex.cloud.word.service.DictUpdateService;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DictUpdateServiceImpl extends BaseServiceImpl<XdbDictUpdate> implements DictUpdateService {

	/**
	 * Injected separately from the base class; findByName and both save methods go through it.
	 */
	@Autowired
	private BaseDaoI<XdbDictUpdate> baseDao;

	class MapQueryWork implements ReturningWork<Map<String, String>> {

		private String sql;

		public MapQueryWork(String sql) {

			this.sql = sql;
		}

		/**
		 * Reads the first column as the key and the second as the value. Rows with a null or empty
		 * key are skipped, and a repeated key keeps the later row's value. On SQLException the
		 * stack trace is printed and null is returned instead of a map; the statement is closed in
		 * every case.
		 */
		public Map<String, String> queryToMap(Connection conn) throws SQLException {
			PreparedStatement ps = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				ps = conn.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					if (!StringUtils.isEmpty(key)) {
						map.put(key, value);
					}
				}
				rs.close();
				return map;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (ps != null) {

					try {
						ps.close();
					} catch (SQLException e) {

						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		public Map<String, String> execute(Connection conn) throws SQLException {

			return this.queryToMap(conn);
		}
	}

	class ColumnValueWork implements ReturningWork<String> {
		String table;
		String valueColumn;
		String whereColumn;
		String whereValue;

		ColumnValueWork(String tableName, String valueColumnName, String whereColumnName, String whereColumnValue) {
			this.table = tableName;
			this.valueColumn = valueColumnName;
			this.whereColumn = whereColumnName;
			this.whereValue = whereColumnValue;
		}

		public String queryValue(Connection conn) throws SQLException {

			// Only the where value is bound as a parameter; the table and column names go into the
			// SQL text exactly as passed. Example: ("t", "v", "k", "x") gives "SELECT  v FROM t
			// WHERE k = ?" with "x" bound.
			StringBuilder sqlBuilder = new StringBuilder("SELECT  ").append(this.valueColumn).append(" FROM ").append(this.table).append(" WHERE ")
					.append(this.whereColumn).append(" = ?");

			PreparedStatement ps = null;

			ResultSet rs = null;
			try {

				ps = conn.prepareStatement(sqlBuilder.toString());
				ps.setString(1, this.whereValue);

				rs = ps.executeQuery();
				// No matching row gives null; with several rows, only the first row's value is
				// returned.
				if (!rs.next()) {
					return null;
				}

				return rs.getString(1);

			} finally {

				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception ex) {
					}
				}
			}
		}

		@Override
		public String execute(Connection conn) throws SQLException {

			return this.queryValue(conn);
		}
	}

	@Override
	public XdbDictUpdate findByName(String tableName) {
		Map<String, Object> param = new HashMap<String, Object>();
		// Both sides are lower-cased, so "Foo" and "foo" find the same row; when several rows
		// match, the first one returned is used.
		param.put("tableName", tableName.toLowerCase());
		List<XdbDictUpdate> result = baseDao.find("from XdbDictUpdate where lower(tableName) = :tableName", param);
		if (result != null && result.size() > 0) {
			return result.get(0);
		}

		return null;
	}

	@Override
	public void saveOrUpdateDict(String tableName, Date updateDate) {
		XdbDictUpdate t = this.findByName(tableName);
		if (t != null) {
			t.setLastModified(updateDate);
		} else {
			// A new row gets only the table name as given and the date; xmlLastUpdate is not set
			// here.
			t = new XdbDictUpdate();
			t.setLastModified(updateDate);
			t.setTableName(tableName);
		}
		baseDao.saveOrUpdate(t);
	}

	@Override
	public void saveOrUpdateXmlLastUpdate(String tableName, Date updateDate) {
		XdbDictUpdate t = this.findByName(tableName);
		if (t != null) {
			t.setXmlLastUpdate(updateDate);
		} else {
			t = new XdbDictUpdate();
			t.setXmlLastUpdate(updateDate);
			t.setTableName(tableName);
		}
		baseDao.saveOrUpdate(t);
	}

	@Override
	public Map<String, String> queryMap(String sql) {
		// A null or empty SQL string returns null without touching the database.
		if (!StringUtils.isEmpty(sql)) {
			return doReturningWork(new MapQueryWork(sql));
		}
		return null;
	}

	@Override
	public String getRedisValue(String tableName, String valueCol, String whereCol, String whereValue) {
		return doReturningWork(new ColumnValueWork(tableName, valueCol, whereCol, whereValue));
	}

}
