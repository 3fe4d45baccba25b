/*
 * Declares server-level services: whether this server is primary or may become primary, server ids
 * and info, Redis-backed locks by code, a source of next ids, a stat counter and a registry of
 * table names. It also extends MonitorAction.
 */
package net.obsavex.cloud.word.service;

import java.util.concurrent.TimeUnit;

import org.xbrl.word.common.moniter.MonitorAction;

public interface SystemService extends MonitorAction {
  boolean isPrimary();

  boolean isPrimaryCandidate();

  String getServerId();

  String getActiveServerId();

  String getServerInfo();

  void setServerInfo(String value);

  boolean tryRedisLock(String code);

  /**
   * Marked deprecated; the one-argument tryRedisLock is the other way to take the same lock, and
   * unlockRedis releases it by code.
   */
  @Deprecated
  boolean tryRedisLock(String code, long time, TimeUnit milliseconds);

  void unlockRedis(String code);

  RedisLock getRedisLock(String url);
  
  long getNextId();

  void incrementStatIndex(String webServiceTime);

  boolean  isTableExists(String redisKey);

  void registerTableName(String instanceTable);
}
