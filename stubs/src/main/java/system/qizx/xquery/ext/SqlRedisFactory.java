// Stand-in for system.qizx.xquery.ext.SqlRedisFactory, a class of a library no registry serves; called members only.
package system.qizx.xquery.ext;

public class SqlRedisFactory {
}
