// Stand-in for net.obsavex.xbrl.db.storage.JdbcResult, a class of a library no registry serves; called members only.
// Holds the statement and the rows of a query; close() releases both.
package net.obsavex.xbrl.db.storage;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcResult implements Closeable {
	private final Statement statement;
	private final ResultSet rows;

	public JdbcResult(Statement statement, ResultSet rows) {
		this.statement = statement;
		this.rows = rows;
	}

	public ResultSet getRows() {
		return rows;
	}

	public boolean next() throws SQLException {
		return rows.next();
	}

	public String getString(int columnIndex) throws SQLException {
		return rows.getString(columnIndex);
	}

	public String getString(String columnLabel) throws SQLException {
		return rows.getString(columnLabel);
	}

	public int getInt(String columnLabel) throws SQLException {
		return rows.getInt(columnLabel);
	}

	@Override
	public void close() throws IOException {
		try {
			try {
				rows.close();
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
