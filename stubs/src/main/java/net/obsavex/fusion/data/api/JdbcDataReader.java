// Stand-in for net.obsavex.fusion.data.api.JdbcDataReader, a class of a library no registry serves; called members only.
// Plain: runs the queries of a data pass on the connection it is given; without one every query gives no rows.
package net.obsavex.fusion.data.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import net.obsavex.cloud.word.service.report.impl.JdbcResult;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;

public class JdbcDataReader {

	private Connection connection;

	public JdbcDataReader() {
	}

	/** A reader whose queries run on connection. */
	public JdbcDataReader(Connection connection) {
		this.connection = connection;
	}

	/** Runs sql with the parameter values (by position) on the connection; without one, a result without rows. */
	public JdbcResult jdbcQuery(String sql, Object[] parameterValues, String entityKey) throws SQLException {
		if (connection == null)
			return new JdbcResult();
		PreparedStatement ps = connection.prepareStatement(sql);
		JdbcResult result = new JdbcResult(ps);
		for (int i = 0; parameterValues != null && i < parameterValues.length; i++)
			ps.setObject(i + 1, parameterValues[i]);
		result.setRows(ps.executeQuery());
		return result;
	}

	/** Runs sql with named parameters (:NAME) taken from params; plain: a row set without rows. */
	public RowSetDynaWrapper queryByParams(String sql, Map<String, ?> params) {
		try {
			return new RowSetDynaWrapper(null, true);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
