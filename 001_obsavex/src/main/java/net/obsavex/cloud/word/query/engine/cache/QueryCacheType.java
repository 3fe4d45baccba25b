package net.obsavex.cloud.word.query.engine.cache;

/**
 * 系统支持的缓存类型。
 */
public enum QueryCacheType {
	None, //无
	QueryResult, //查询结果缓存
	/**
	 * Clearing this type clears all three query caches.
	 */
	TableRows, //表级别缓存
	SubjectResult //主题
}
