/*
 * Monitor action for the Redis cache that also exposes a readable and writable server info string.
 */
package net.obsavex.cloud.word.service;

import org.xbrl.word.common.moniter.MonitorAction;

/**
 * 操作分布式缓存_Redis，如测试其连接，清空所有存储。
 */
public interface RedisCacheService extends MonitorAction {
	String getServerInfo();

	void setServerInfo(String value);
}
