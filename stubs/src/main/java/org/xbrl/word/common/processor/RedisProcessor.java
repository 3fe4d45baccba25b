// Stand-in for the maker's org.xbrl.word.common.processor.RedisProcessor (library not served by any registry): a worker
// that the server runs on its own thread (run() loops over a Redis queue until stop() or shutdown).
package org.xbrl.word.common.processor;

import java.io.Closeable;

import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;

public interface RedisProcessor extends Runnable, Closeable {
	ProcessType getProcessType();

	void setServerContext(ServerContext serverContext);

	ServerContext getServerContext();

	Response process(Request request);

	boolean isRunning();

	void stop();

	void clearCache(CacheType type);

	void clearCache(CacheType type, String key);

	/** The worker's name, for thread names and logs. */
	default String name() {
		return getClass().getSimpleName();
	}
}
