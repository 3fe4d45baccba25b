// Stand-in for org.xbrl.word.common.cache.CacheManager, a class of a library no registry serves; called members only.
package org.xbrl.word.common.cache;

public class CacheManager {
}
