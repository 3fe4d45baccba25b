/*
 * Runs a polling loop on whatever thread executes it: every five seconds it scans the in-flight
 * upload hash, and work left there too long goes back to the upload queue for the queue worker to
 * retry.
 */
package net.obsavex.cloud.hof.direct.service.proxy;

import net.obsavex.cloud.hof.direct.service.dao.CrReportDirectServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.service.SystemService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Watchdog for in-flight uploads: hash entries are "reportId:startMillis" under the directId, and
 * any older than 12 seconds are pushed back onto the upload queue as their stored direct-report
 * JSON and dropped from the hash.
 */
public class DirectFileMonitor implements Runnable {
	@Autowired
	CrReportDirectServiceI reportDirectService;
	@Autowired
	RedisTemplate<String, String> redisTemplate;
	@Autowired
	SystemService systemService;

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		BoundHashOperations<String, String, String> ops = redisTemplate.boundHashOps(RedisConstants.REDIS_PROXY_UPLOAD_REPORT_HASH);
		BoundListOperations<String, String> retry = redisTemplate.boundListOps(RedisConstants.REDIS_PROXY_UPLOAD_REPORT_QUEUE);
		do {
			try {
				if (thread.isInterrupted())
					break;
				Thread.sleep(5000);
				// With no SystemService wired, every node scans; otherwise non-primary nodes sleep
				// and skip, so only the primary node re-queues entries.
				if (systemService != null && !systemService.isPrimary()) {
					continue;
				}
				long curr = System.currentTimeMillis();
				for (String directId : ops.keys()) {
					String start = ops.get(directId);
					if (start == null)
						continue;
					String[] parts = StringUtils.split(start, ":");
					// Values that don't split into exactly two parts, or that carry a zero start
					// time, can't be aged and are removed.
					if (parts.length != 2) {
						ops.delete(directId);
						continue;
					}
					long startL = Long.valueOf(parts[1]);
					if (startL == 0) {
						ops.delete(directId);
						continue;
					}
					long delta = (curr - startL);
					// Example: start 1000 and now 14000 give a delta of 13000, so the entry is
					// re-queued; a delta of exactly 12000 waits for the next five-second pass, so
					// a stall is retried roughly 12 to 17 seconds after it began.
					if (delta > 12000) { // 存在超过12秒未处理请求记录，重新处理
						// leftPush pairs with the worker's rightPop, so the retried record goes
						// behind the entries already waiting.
						retry.leftPush(reportDirectService.getById(directId).toJson());
						ops.delete(directId);
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
		} while (true);
	}
}
