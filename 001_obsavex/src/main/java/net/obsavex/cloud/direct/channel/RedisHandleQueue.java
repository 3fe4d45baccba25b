/*
 * Concurrent queue of task handles that is registered with the server as the Redis listener target
 * and also serves as the response thread's wait monitor.
 */
package net.obsavex.cloud.direct.channel;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Redis 句柄队列。
 * 
 * @see org.xbrl.word.common.WordServerBase#registerRedisListener(String, RedisHandleQueue)
 * 
 *
 */
 public class RedisHandleQueue extends ConcurrentLinkedQueue<String> {
	private static final long serialVersionUID = 1L;

}
