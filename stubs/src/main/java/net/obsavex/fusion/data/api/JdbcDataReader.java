// Stand-in for net.obsavex.fusion.data.api.JdbcDataReader, a class of a library no registry serves; called members only.
// Plain: runs queries of a data pass; without a database behind it every query gives no rows.
package net.obsavex.fusion.data.api;

import java.sql.SQLException;
import java.util.Map;

import net.obsavex.cloud.word.service.report.impl.JdbcResult;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;

public class JdbcDataReader {

	/** Runs sql with the parameter values for the entity key; plain: a result without rows. */
	public JdbcResult jdbcQuery(String sql, Object[] parameterValues, String entityKey) throws SQLException {
		return new JdbcResult();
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
