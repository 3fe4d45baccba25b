// Stand-in for the maker's org.xbrl.word.common.ServerContext (library not served by any registry): what a processor
// can reach of the server that runs it (settings, stores, caches, state).
package org.xbrl.word.common;

import java.util.concurrent.TimeUnit;

import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.db.DBWriteService;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.io.StorageGate;

public interface ServerContext {
	StartupParams getStartupParams();

	/** The settings in force (they may be changed while the server runs). */
	StartupParams getRunningParams();

	String getReportHome();

	StorageGate getStorageGate();

	Repository getRepository();

	CacheManager getCacheManager();

	DBWriteService getDbWriteService();

	WordServerBase.OnlineRedo getOnlineRedo();

	boolean isShutdown();

	boolean isSuspend();

	/** Deletes the file (or folder) after the delay. */
	void deleteWhen(String path, int delay, TimeUnit unit);

	/** Queues a request for the server's workers without waiting for it. */
	void enqueAsyncRequest(WordRequest request) throws ServerException;
}
