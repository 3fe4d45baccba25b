/*
 * Implements a distributed lock on a Redis key. Acquiring issues SET with the ifAbsent option and
 * an expiry, storing this instance's numeric value. unlock runs a Lua script that deletes the key
 * only while it still holds that value, so one holder cannot release another's lock. Locks taken
 * with autoRenew are registered by key in a static map of weak references, and a daemon timer
 * walks that map every 2 seconds to push each live lock's expiry forward. Each operation opens its
 * own connection from the factory and closes it in a finally block.
 */
package net.obsavex.cloud.word.service;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.redis.RedisConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.types.Expiration;

/**
 * 分布式锁
 */
public class RedisLock {
	private final String lockKey;
	private final byte[] lockValue;
	private RedisConnectionFactory connectionFactory;

	/**
	 * Compare-and-delete script: it returns the delete count when the key holds ARGV[1], and 0
	 * when the key is missing or holds another value.
	 */
	private final static byte[] unlockScript;
	private static Timer keepAliveTimer = new KeepAliveTimer();

	static {
		StringBuilder script = new StringBuilder();
		script.append("if redis.call(\"get\",KEYS[1]) == ARGV[1] then \n");
		script.append("  return redis.call(\"del\",KEYS[1]) \n");
		script.append("else \n");
		script.append("  return 0 \n");
		script.append("end");
		unlockScript = script.toString().getBytes();
		// The renewal task is scheduled when the class loads: first run after 2 s, then every 2 s,
		// whether or not any lock is registered. The timer thread is a daemon, so it does not keep
		// the JVM running.
		keepAliveTimer.schedule(new RenewTask(), 2000, 2000);
	}

	private final static Logger log = LoggerFactory.getLogger(RedisLock.class);

	private static final int defaultTimeoutSeconds = 6;

	/**
	 * 新建redis锁
	 * 
	 * @param lockName
	 * @param lockValue
	 */
	public RedisLock(String lockName, RedisConnectionFactory redisFactory, long lockValue) {
		connectionFactory = redisFactory;
		// A null or empty name maps to the shared default key, so all unnamed locks contend for
		// the same key.
		lockKey = StringUtils.isEmpty(lockName)
				? RedisConstants.REDIS_LOCK_DEFAULT : RedisConstants.REDIS_LOCK_PREFIX + lockName;
		// The value stored in Redis identifies the owner; two RedisLock objects built with the
		// same value can release each other's key.
		this.lockValue = Long.toString(lockValue).getBytes();
	}

	/**
	 * 
	 * @return
	 */
	public String getLockName() {
		return lockKey;
	}

	/**
	 * Acquires the lock if it is not held by another thread within the given
	 * waiting time and the current thread has not been interrupted.
	 * 
	 * @param timeout
	 * @param units
	 */
	public boolean lock(int timeout, TimeUnit units) {
		// Retries for up to 30 seconds whatever the timeout is; timeout only sets the key's
		// expiry.
		return tryLock(30, timeout, units);
	}

	/**
	 * 立即尝试获取锁
	 * 
	 * @return
	 */
	public boolean lockNow() {
		// A single attempt: timeout 0 becomes the 6 s default expiry. After a failed SET the loop
		// still sleeps 20 ms, then its condition (elapsed time below zero seconds) fails and it
		// exits.
		return tryLock(0, 0, TimeUnit.SECONDS);
	}

	private static class KeepAliveTimer extends Timer {
		public KeepAliveTimer() {
			super("RedisLockKeepAlive", true);
		}
	}

	static class RenewTask extends TimerTask {
		@Override
		public void run() {
			// Holding the map's monitor during the pass makes the registration in tryLock and the
			// removal in unlock wait until the pass ends. Entries whose lock has been
			// garbage-collected are skipped but stay in the map.
			synchronized (renewLocks) {
				for (Iterator<WeakReference<RedisLock>> iterator = renewLocks.values().iterator(); iterator.hasNext();) {
					WeakReference<RedisLock> lockRef = iterator.next();
					RedisLock lock = lockRef.get();
					if (lock != null) {
						lock.renewExpire();
					}
				}
			}
		}
	}

	/**
	 * Set back to true at the start of each tryLock and cleared by any failed SET in that call,
	 * even if a later retry wins; true means the first attempt took the lock.
	 */
	private boolean firstLockSucc = true;

	public boolean isFirstLockSucc() {
		return firstLockSucc;
	}

	public boolean tryLock(int waitSeconds, int timeout, TimeUnit unit) {
		return tryLock(waitSeconds, timeout, unit, false);
	}

	/**
	 * Keyed by lock key, so a second autoRenew lock on the same key replaces the first entry. Weak
	 * references let an abandoned lock be collected without unlock; renewal of its key then stops
	 * and Redis expiry frees the key.
	 */
	private static Map<String, WeakReference<RedisLock>> renewLocks = new ConcurrentHashMap<String, WeakReference<RedisLock>>();
	/**
	 * The last requested timeout in milliseconds, reused by renewExpire.
	 */
	private long lastTimeout;
	private boolean autoRenew;

	/**
	 * 尝试获取锁。<br>
	 * Acquires the lock if it is not held by another thread within the given
	 * waiting time and the current thread has not been interrupted.
	 * 
	 * @param waitSeconds
	 *            the maximum time in seconds to wait for the lock
	 * @param timeout
	 *            expire time
	 * @param unit
	 * @return
	 */
	public boolean tryLock(int waitSeconds, int timeout, TimeUnit unit, boolean autoRenew) {
		boolean result = Boolean.FALSE;
		byte[] lockKeyBytes = lockKey.getBytes();
		RedisConnection conn = null;

		firstLockSucc = true;

		try {
			conn = connectionFactory.getConnection();
			long start = System.nanoTime();
			do {
				if (log.isDebugEnabled()) {
					log.debug("try lock key: " + lockKey);
				}

				// A zero timeout means the 6 second default.
				if (timeout == 0) {
					timeout = defaultTimeoutSeconds;
					unit = TimeUnit.SECONDS;
				}

				// lock expire millis time 添加1秒
				lastTimeout = TimeUnit.MILLISECONDS.convert(timeout, unit);
				// The Redis expiry is the timeout plus one second, e.g. a 10 s request is sent as
				// 11000 ms.
				Expiration expiration = Expiration.milliseconds(lastTimeout + 1000);
				// With ifAbsent the SET succeeds only when no one holds the key; a null reply
				// counts as failure.
				Boolean locked = conn.set(lockKeyBytes, lockValue, expiration, RedisStringCommands.SetOption.ifAbsent());
				if (locked != null && locked) {
					if (log.isDebugEnabled()) {
						log.debug("get lock, key: " + lockKey + " , expire in " + TimeUnit.SECONDS.convert(timeout, unit)
								+ " seconds.");
					}
					result = Boolean.TRUE;
					if (autoRenew) {
						this.autoRenew = true;
						synchronized (renewLocks) {
							// Registration happens only after a successful SET and under the map's
							// monitor, matching the renewal pass.
							renewLocks.put(lockKey, new WeakReference<RedisLock>(this));
						}
					}
					break;
				} else {
					firstLockSucc = false;
				}

				log.isDebugEnabled();
				if (timeout == 0) {
					break;
				}

				// Poll interval between attempts while the wait window lasts.
				Thread.sleep(20);
			} while ((System.nanoTime() - start) < TimeUnit.SECONDS.toNanos(waitSeconds));

		} catch (Exception e) {
			// Any exception, including interruption of the sleep, is printed and the method
			// returns false unless the SET had already succeeded.
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					// Close failures are swallowed so they cannot replace the result.
					conn.close();
				} catch (RuntimeException e2) {
				}
			}
		}
		return result;
	}

	public void unlock() {
		RedisConnection conn = null;
		try {
			// The renewal entry is removed only if it still points at this instance, so unlocking
			// an older lock on the same key leaves a newer holder's renewal in place.
			if (autoRenew) {
				synchronized (renewLocks) {
					WeakReference<RedisLock> lockRef = renewLocks.get(lockKey);
					if (lockRef != null) {
						RedisLock lock = lockRef.get();
						if (lock == this) {
							renewLocks.remove(lockKey);
						}
					}
				}
			}

			conn = connectionFactory.getConnection();
			// The script deletes the key only when its value equals lockValue; if the key expired
			// and another owner took it, the script returns 0 and leaves that owner's key alone.
			conn.eval(unlockScript, ReturnType.INTEGER, 1, new byte[][] { lockKey.getBytes(), lockValue });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (RuntimeException e2) {
				}
			}
		}
	}

	public void renewExpire() {
		// Renews for the last acquire timeout, but never for less than the 2 s renewal period
		// plus one second.
		if (lastTimeout != 0) {
			// expire then adds 1 ms, so a 1000 ms lock gets a PEXPIRE of 3001 ms on each pass, and
			// a 10000 ms lock gets 10001 ms.
			expire(Math.max(lastTimeout, 2000 + 1000), TimeUnit.MILLISECONDS);
		} else {
			// lastTimeout is still zero only when tryLock has never run on this instance.
			expire(defaultTimeoutSeconds, TimeUnit.SECONDS);
		}
	}

	/**
	 * 设置缓存过期时间
	 * 
	 * @param timeout
	 * @param unit
	 */
	public void expire(long timeout, TimeUnit unit) {
		byte[] lockKeyBytes = lockKey.getBytes();
		RedisConnection conn = null;
		try {
			conn = connectionFactory.getConnection();
			// A zero timeout becomes 6 seconds here as well.
			if (timeout == 0) {
				timeout = defaultTimeoutSeconds;
				unit = TimeUnit.SECONDS;
			}
			// PEXPIRE only changes the TTL of a key that exists and does not check its value; if
			// the key has already expired it is not recreated. Errors are logged, not thrown.
			conn.pExpire(lockKeyBytes, TimeUnit.MILLISECONDS.convert(timeout, unit) + 1);
		} catch (Throwable e) {
			log.error("expire " + lockKey, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (RuntimeException e2) {
				}
			}
		}
	}
}
