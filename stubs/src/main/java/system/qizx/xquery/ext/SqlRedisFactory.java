// Stand-in for system.qizx.xquery.ext.SqlRedisFactory, a class of a library no registry serves; called
// members only. Keeps the registered Redis connections.
package system.qizx.xquery.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SqlRedisFactory {

	private static final List<SqlRedisConnection> connections = new CopyOnWriteArrayList<SqlRedisConnection>();

	private SqlRedisFactory() {
	}

	public static void registryConnection(SqlRedisConnection connection) {
		if (connection != null && !connections.contains(connection))
			connections.add(connection);
	}

	public static void unregistryConnection(SqlRedisConnection connection) {
		connections.remove(connection);
	}
}
