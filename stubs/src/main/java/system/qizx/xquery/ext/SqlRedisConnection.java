// Stand-in for system.qizx.xquery.ext.SqlRedisConnection, a class of a library no registry serves; called
// members only. A Redis-backed lookup that query extensions can read hash values from.
package system.qizx.xquery.ext;

public interface SqlRedisConnection {

	/** The value of field in the hash key, or null. */
	String get(String key, String field);

	boolean hasKey(String key, String field);

	/** When the cached key was last refreshed (milliseconds), 0 when unknown. */
	long getCacheTimestamp(String key);
}
