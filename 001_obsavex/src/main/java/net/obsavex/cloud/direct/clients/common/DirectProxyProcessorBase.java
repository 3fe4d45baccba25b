/*
 * Worker loop for the direct-proxy queue. It pops request text from a Redis list, parses it and
 * runs it through the subclass hooks parseRequest and process. For each handled request it stores
 * the response JSON under a per-handle result key, deletes the handle's marker key and publishes
 * the handle on a response topic. setServiceHolder must be called before run, because run relies
 * on the server context and Redis template that it sets.
 */
package net.obsavex.cloud.direct.clients.common;

import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.RequestType;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.ServiceHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.processor.ProcessType;

public abstract class DirectProxyProcessorBase implements Runnable, DirectProxyProcessor {

	private static final Logger logger = LoggerFactory.getLogger(DirectProxyProcessorBase.class);

	protected ServiceHolder holder;

	protected RedisTemplate<String, String> redisTemplate;

	private String name;
	private ServerContext serverContext;

	private int workerIndex;
	private int workerCount;

	/**
	 * orderIndex is zero-based: index 0 of 4 gives the thread name "DIO-1-4".
	 */
	public DirectProxyProcessorBase(int orderIndex, int total) {
		workerIndex = orderIndex;
		workerCount = total;

	}

	public String getName() {
		if (name == null) {

			name = new StringBuilder("DIO-").append(workerIndex + 1).append("-").append(workerCount).toString();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setServiceHolder(ServiceHolder holder) {
		this.holder = holder;
		this.serverContext = holder.getServerContext();
		redisTemplate = holder.getRedisTemplate();
		coreServer = holder.getWordService().getServer();
	}

	public ServiceHolder getServiceHolder() {
		return this.holder;
	}

	private boolean shouldStop() {
		if (Thread.currentThread().isInterrupted() || serverContext.isShutdown()) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the marker and publishes the handle without storing a result. Redis errors here are
	 * only logged.
	 */
	private void releaseFailed(DirectFileRequest req) {
		try {
			redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + req.getHandle());
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, req.getHandle());
		} catch (RuntimeException e) {
			logger.error(e.getMessage());
		}
	}

	private WordServerBase coreServer;

	/**
	 * 解析请求
	 */
	protected abstract DirectFileRequest parseRequest(String reqText, RequestType type);

	protected abstract DirectFileResponse process(DirectFileRequest req);

	public void run() {
		try {
			Thread.currentThread().setName(getName());

			String request = null;
			while (true) {
				if (shouldStop()) {
					break;
				}

				// While the server is suspended, nothing is popped; the loop sleeps one second per
				// round.
				if (serverContext.isSuspend()) {
					Thread.sleep(1000);
					continue;
				}

				DirectFileRequest req = null;
				// Reset each round, so the requeue paths below never push back text from an
				// earlier round.
				request = null;

				try {
					// Blocks up to one second when the list is empty, which lets shouldStop be
					// checked regularly.
					request = redisTemplate.opsForList().rightPop(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE, 1, TimeUnit.SECONDS);

					if (!StringUtils.isEmpty(request)) {
						req = parseRequest(request, RequestType.DirectProxy);
						if (req != null) {
							// This marker has no expiry.
							redisTemplate.opsForValue().set(RedisConstants.REDIS_TODO_HANDLE_PREFIX + req.getHandle(), "T");
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

				if (req != null) {
					try {

						DirectFileResponse resp = process(req);
						// A process code of "-9000" puts the raw text back at the left end of the
						// queue and sleeps 10 ms, without storing any result.
						if (resp != null && "-9000".equals(resp.getProcessCode())) {
							redisTemplate.opsForList().leftPush(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE, request);
							Thread.sleep(10);
							continue;
						}

						if (resp != null) {
							// The result is stored, with a one-minute expiry, before the marker is
							// deleted and the handle published, so a listener woken by the publish
							// can read it. SingleInputChannel.waitForResponse polls this same key.
							redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + req.getHandle()).set(resp.toJson(), 1, TimeUnit.MINUTES);

							redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + req.getHandle());

							redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, req.getHandle());
						}
					} catch (OutOfMemoryError e) {
						logger.error(e.getMessage());
						e.printStackTrace();
						Thread.sleep(10 * 1000);// 片刻之后再抛回队列

						redisTemplate.opsForList().leftPush(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE, request);
					} catch (RuntimeException e) {
						logger.error(e.getMessage());
						e.printStackTrace();
						releaseFailed(req);
					} catch (Exception e) {
						logger.error(e.getMessage());
						e.printStackTrace();
						releaseFailed(req);
					}
				}
			}
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} catch (RuntimeException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Synchronizes on each channel object itself and wakes every thread waiting on it.
	 */
	private void notifyInputChannels(DirectFileRequest req) {
		for (InputChannel channel : req.getInputChannels()) {
			synchronized (channel) {
				channel.notifyAll();
			}
		}
	}

	public void stop() {

	}

	@Override
	public boolean isRunning() {
		return !this.holder.getServerContext().isShutdown();
	}

	public void clearCache(CacheType type) {

	}

	public void clearCache(CacheType type, String key) {

	}

	public ProcessType getProcessType() {
		return ProcessType.DirectProxy;
	}

	public void setServerContext(ServerContext context) {

	}

	public ServerContext getServerContext() {
		return this.holder.getServerContext();
	}

	/**
	 * The generic entry point only logs an error and returns null; requests arrive through run.
	 */
	public Response process(Request request) {
		logger.error("错误调用");

		return null;
	}

	public WordServerBase getCoreServer() {
		return coreServer;
	}

}
