// Stand-in for net.obsavex.xbrl.db.storage.JdbcHelper, a class of a library no registry serves; called members only.
// A thin helper over java.sql: a parameterised query, parameter binding and a table-exists check.
package net.obsavex.xbrl.db.storage;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class JdbcHelper {

	/**
	 * Runs the query with the values bound in order; the caller reads the rows and closes the result.
	 * A database failure comes back as an unchecked {@link IllegalStateException} (its cause is the
	 * SQLException), as the callers catch no checked exception here.
	 */
	public JdbcResult jdbcQuery(Connection connection, String sql, Object[] parameters) {
		try {
			return query(connection, sql, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static JdbcResult query(Connection connection, String sql, Object[] parameters) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			if (parameters != null) {
				for (int i = 0; i < parameters.length; i++) {
					statement.setObject(i + 1, parameters[i]);
				}
			}
			return new JdbcResult(statement, statement.executeQuery());
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
	}

	public static void setParameters(PreparedStatement statement, List<Object> parameters) throws SQLException {
		for (int i = 0; i < parameters.size(); i++) {
			statement.setObject(i + 1, parameters.get(i));
		}
	}

	/**
	 * Looks the table up in the connection's metadata, by the name in the case the database stores unquoted names in
	 * (e.g. lower case on PostgreSQL).
	 */
	public static boolean isTableExists(String tableName, Connection connection) throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		String name = metaData.storesLowerCaseIdentifiers() ? tableName.toLowerCase()
				: metaData.storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName;
		ResultSet rs = metaData.getTables(connection.getCatalog(), null, name, new String[] { "TABLE" });
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}
}
