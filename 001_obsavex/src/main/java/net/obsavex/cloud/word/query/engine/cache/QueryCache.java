package net.obsavex.cloud.word.query.engine.cache;

import net.sf.ehcache.Cache;

/**
 * EhCache cache of the query server (query results, table rows, topic results). QueryCacheManager
 * adds it to the EhCache manager; XdbCacheTimeoutTask sweeps its expired elements.
 */
public class QueryCache extends Cache {

	/**
	 * @param name cache name, unique in the EhCache manager
	 * @param maxElementsInMemory elements kept in memory before eviction
	 * @param overflowToDisk whether evicted elements go to the disk store
	 * @param eternal whether elements never expire (the two times are then ignored)
	 * @param timeToLiveSeconds seconds an element lives after creation, 0 for no limit
	 * @param timeToIdleSeconds seconds an element lives after its last use, 0 for no limit
	 */
	public QueryCache(String name, int maxElementsInMemory, boolean overflowToDisk, boolean eternal,
			long timeToLiveSeconds, long timeToIdleSeconds) {
		// The two times count only when eternal is false. With TTL 600 and TTI 60, an element goes
		// 60 s after its last use or 600 s after creation, whichever comes first.
		super(name, maxElementsInMemory, overflowToDisk, eternal, timeToLiveSeconds, timeToIdleSeconds);
	}
}
