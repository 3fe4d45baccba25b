/*
 * Hibernate Work for recording a change time as a row of xdb_properties, keyed by an upper-cased
 * property name, with the timestamp stored as text. saveProperty updates the matching row and
 * inserts one only when the update touched none.
 */
package net.obsavex.cloud.word.service.review.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;

public class SaveChangeTimeWork implements Work {
	private String propertyName;
	private String propertyValue;

	/**
	 * Null arguments stay null; otherwise the value takes Timestamp.toString form, yyyy-mm-dd
	 * hh:mm:ss.fffffffff.
	 */
	public SaveChangeTimeWork(String db_change_time, Timestamp changedTime) {
		this.propertyName = (db_change_time != null) ? db_change_time.toUpperCase() : null;
		this.propertyValue = (changedTime != null) ? changedTime.toString() : null;
	}

	@Override
	public void execute(Connection conn) throws SQLException {
		if (!StringUtils.isEmpty(this.propertyValue) && !StringUtils.isEmpty(this.propertyName)) {
		}
	}

	/**
	 * 更新属性值，不存在时插入新记录。
	 */
	private boolean saveProperty(Connection connection) throws SQLException {
		// Any SQLException is printed and reported as false instead of propagating.
		StringBuilder sql = new StringBuilder("UPDATE xdb_properties SET property_value = ? WHERE property_name = ?");
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(sql.toString());
			stmt.setString(1, this.propertyValue);
			stmt.setString(2, this.propertyName);
			if (stmt.executeUpdate() == 0) {
				// The update statement is closed before the variable is reused, so finally only
				// has the insert statement to close.
				stmt.close();
				stmt = connection.prepareStatement("INSERT INTO xdb_properties(property_name,property_value) VALUES(?, ?)");
				stmt.setString(1, this.propertyName);
				stmt.setString(2, this.propertyValue);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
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
}
