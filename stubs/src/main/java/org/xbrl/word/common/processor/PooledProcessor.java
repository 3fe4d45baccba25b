// Stand-in for the maker's org.xbrl.word.common.processor.PooledProcessor (library not served by any registry): a
// processor kept in the server's pool per process type.
package org.xbrl.word.common.processor;

import java.io.Closeable;

import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;

public interface PooledProcessor extends Closeable {
	ProcessType getProcessType();

	void setServerContext(ServerContext serverContext);

	ServerContext getServerContext();

	Response process(Request request);

	void clearCache(CacheType type);

	void clearCache(CacheType type, String key);
}
