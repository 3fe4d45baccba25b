/*
 * Runs SQL through a JdbcDataReader and returns the rows as a list of DynaBeans. The shorter
 * overloads pass null for the missing parameters or entity key. The JdbcResult is closed in every
 * case once it has been obtained.
 */
package net.obsavex.cloud.data.velocity;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.fusion.data.api.JdbcDataReader;
import net.obsavex.cloud.word.service.report.impl.JdbcResult;
import net.obsavex.fusion.data.utils.RowSetDynaBase;
import net.obsavex.fusion.data.utils.RowSetDynaWrapper;

import org.apache.commons.beanutils.DynaBean;

public class DbQuery {
    private final JdbcDataReader reader;

    public DbQuery(JdbcDataReader reader) {
        this.reader = reader;
    }

    public List<DynaBean> executeQuery(String sql, Object[] parameterValues, String entityKey) {
        JdbcResult result = null;
        try {
            result = reader.jdbcQuery(sql, parameterValues, entityKey);
            // When the result has no row set, the method returns an empty list, and the finally
            // block still closes the result.
            if (result.getRows() == null) {
                return new ArrayList<DynaBean>(0);
            }

            RowSetDynaBase bean = new RowSetDynaWrapper(result.getRows(), true);
            return bean.getRows();
        } catch (SQLException e) {
            // SQLException is wrapped in an unchecked exception, so callers such as templates need
            // no checked handling.
            throw new IllegalStateException("Query failed", e);
        } finally {
            // The result is null only if jdbcQuery threw, so there is nothing to close. Errors
            // from close are dropped so they do not replace the returned rows or the original
            // exception.
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                    // closing errors are ignored
                }
            }
        }
    }

    public List<DynaBean> executeQuery(String sql, Object[] parameterValues) {
        return executeQuery(sql, parameterValues, null);
    }

    public List<DynaBean> executeQuery(String sql) {
        return executeQuery(sql, null, null);
    }
}
