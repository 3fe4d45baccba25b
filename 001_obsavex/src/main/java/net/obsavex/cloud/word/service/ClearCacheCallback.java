/*
 * Callback that clears a whole cache by its CacheType, or one key within it.
 */
package net.obsavex.cloud.word.service;

import org.xbrl.word.common.cache.CacheType;

public interface ClearCacheCallback {
    void clearCache(CacheType cacheName);

    void clearCache(CacheType cacheName, String key);
}
