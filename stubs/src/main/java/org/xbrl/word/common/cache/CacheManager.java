// Stand-in for the maker's org.xbrl.word.common.cache.CacheManager (library not served by any registry): the server's
// in-memory cache, one map of keyed values per cache type.
package org.xbrl.word.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.xbrl.core.TaxonomySet;

public class CacheManager {
	private final Map<CacheType, Map<String, Object>> caches = new ConcurrentHashMap<CacheType, Map<String, Object>>();

	private Map<String, Object> getMap(CacheType type) {
		Map<String, Object> map = caches.get(type);
		if (map == null) {
			synchronized (caches) {
				map = caches.get(type);
				if (map == null) {
					map = new ConcurrentHashMap<String, Object>();
					caches.put(type, map);
				}
			}
		}
		return map;
	}

	/** The cached value, or null. */
	public Object getCache(CacheType type, String key) {
		if (type == null || key == null)
			return null;
		return getMap(type).get(key);
	}

	/** Caches the value; a null value removes the key. */
	public void cache(CacheType type, String key, Object value) {
		if (type == null || key == null)
			return;
		if (value == null)
			getMap(type).remove(key);
		else
			getMap(type).put(key, value);
	}

	public TaxonomySet getTaxonomySet(String schemaUrl) {
		Object value = getCache(CacheType.Taxonomy, schemaUrl);
		return value instanceof TaxonomySet ? (TaxonomySet) value : null;
	}

	public void cacheTaxonomySet(String schemaUrl, TaxonomySet dts) {
		cache(CacheType.Taxonomy, schemaUrl, dts);
	}

	/** Drops every value of the type. */
	public void clearCache(CacheType type) {
		if (type != null)
			getMap(type).clear();
	}

	/** Drops the value of the key; a null key clears the type. */
	public void clearCache(CacheType type, String key) {
		if (type == null)
			return;
		if (key == null || key.length() == 0)
			clearCache(type);
		else
			getMap(type).remove(key);
	}
}
