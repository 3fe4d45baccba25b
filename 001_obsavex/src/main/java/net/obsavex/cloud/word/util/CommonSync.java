/*
 * Keeps one shared instance holding read-write locks: a concurrent map of per-key locks and a
 * single global lock. freeLock drops a key's entry from the map. getLocks returns a separate
 * HashMap snapshot of those entries with the global lock put in last, so the global lock replaces
 * any entry with the same key.
 */
package net.obsavex.cloud.word.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import system.util.concurrent.ReadWriteLockEx;

/**
 * 数据锁
 * 
 */
public class CommonSync {
  private final static CommonSync instance = new CommonSync();
  private final ConcurrentHashMap<String, ReadWriteLockEx> keyLocks = new ConcurrentHashMap<String, ReadWriteLockEx>();// 用各自表格的编码对象用于表格级别同步
  private ReadWriteLockEx globalLock = new ReadWriteLockEx("global", true);// 整个表格共公同步锁

  private CommonSync() {
  }

  public static CommonSync getInstance() {
    return instance;
  }

  /**
   * 释放锁
   * 
   * @param guid
   *          待处理事项GUID
   */
  public void freeLock(String guid) {
    keyLocks.remove(guid);
  }

  /**
   * 获取所有锁的副本，全局锁以空字符串为键。
   * 
   * @return 编码与锁的映射
   */
  public Map<String, ReadWriteLockEx> getLocks() {
    Map<String, ReadWriteLockEx> map = new HashMap<String, ReadWriteLockEx>(keyLocks);
    map.put("", globalLock);
    return map;
  }

}
