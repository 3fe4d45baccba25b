/*
 * Runs a worker loop over a Redis list of direct-file request JSON. Subclasses supply parseRequest
 * and process. For each request, the loop marks its handle as in progress, processes it, stores
 * the result JSON for one minute, clears the marker and publishes the handle on notification
 * topics. The loop ends on stop(), on thread interrupt or when the server context shuts down, and
 * it idles while the context is suspended.
 */
package net.obsavex.cloud.direct.processor;

import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.direct.protocol.RequestType;
import net.obsavex.cloud.redis.RedisConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.ServerContext;

public abstract class DirectFileProcessorBase implements Runnable, DirectFileProcessor {
  private static final Logger log = LoggerFactory.getLogger(DirectFileProcessorBase.class);
  private RedisTemplate<String, String> redisTemplate;
  private ServerContext ctx;
  private String name;

  /**
   * Class-wide counter that gives unnamed workers the names DiFile-0, DiFile-1 and so on; a worker
   * takes its number on its first getName call.
   */
  private static volatile int threadId = 0;
  private volatile boolean _stop;

  public void stop() {
    _stop = true;
  }

  public DirectFileProcessorBase(ServerContext ctx) {
    this.ctx = ctx;
  }

  public String getName() {
    if (name == null)
      name = "DiFile-" + (threadId++);
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Checked once per iteration, so a stop takes effect after the current poll or request finishes.
   */
  private boolean isShutdown() {
    if (_stop || Thread.currentThread().isInterrupted() || ctx.isShutdown())
      return true;
    return false;
  }

  /**
   * Clears the in-progress marker and still publishes the handle on the response topic, so
   * listeners are woken although no result was stored. Redis errors here are only logged.
   */
  private void releaseFailed(DirectFileRequest request) {
    try {
      redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + request.getHandle());
      redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
    } catch (RuntimeException e) {
      log.error(e.getMessage());
    }
  }

  public abstract DirectFileRequest parseRequest(String json,RequestType type);

public abstract DirectFileResponse process(DirectFileRequest request);

  @Override
  public void run() {
    if (redisTemplate == null) {
      // Fetched from Spring on first run when no template was set.
      redisTemplate = (RedisTemplate<String, String>) SpringContextUtil.getBean("redisTemplate");
    }

    try {
      Thread.currentThread().setName(getName());

      while (!isShutdown()) {
        // 暂停?
        if (ctx.isSuspend()) {
          // While suspended, the loop rechecks once a second and takes no work.
          Thread.sleep(1000);
          continue;
        }

        // 从队列获取一个请求
        DirectFileRequest request = null;
        String json = null;
        try {
          // Blocks for at most one second, so shutdown and suspend flags are rechecked at least
          // that often. The retry push below goes to the left end, opposite to where this pops.
          json = redisTemplate.opsForList().rightPop(RedisConstants.REDIS_SVR_DIRECT_FILE_QUEUE, 1, TimeUnit.SECONDS);
          if (!StringUtils.isEmpty(json)) {
            request = parseRequest(json, RequestType.DirectFile);

            if (request != null) {
              // 记录任务开始
              redisTemplate.opsForValue().set(RedisConstants.REDIS_TODO_HANDLE_PREFIX + request.getHandle(), "T");
            }
          }
        } catch (Throwable t) {
          // A parse or Redis failure here leaves request null, so the message is dropped and the
          // loop goes on.
          t.printStackTrace();
        }

        // 有需要处理的请求?
        if (request != null) {
          boolean reentry = false;
          try {
            // 处理请求
            DirectFileResponse response = process(request);

            // 储存结果
            redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + request.getHandle()).set(response.toJson(), 1, TimeUnit.MINUTES);
            // The marker is deleted only after the result has been stored.
            redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + request.getHandle());

            // 判断当前处理是否为最终处理结果
            boolean _final = response != null && !ProcessCode.WAITING.equals(response.getProcessCode());

            // 转发调度回调通知
            if (_final) {
              // Only a non-WAITING response counts as final and triggers the scheduling notice;
              // the push on the second topic below happens for WAITING responses too.
              redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
            }

            // 异步结果推送
            redisTemplate.convertAndSend(RedisConstants.REDIS_KEY_PREFIX + "difi:response-topic", request.getHandle());

          } catch (OutOfMemoryError e) {
            log.error(e.getMessage());
            e.printStackTrace();

            // 内存异常,扔回队列
            Thread.sleep(10 * 1000);

            // After an out-of-memory error the worker waits ten seconds, then requeues the
            // original JSON. The in-progress marker stays set for the retry.
            redisTemplate.opsForList().leftPush(RedisConstants.REDIS_SVR_DIRECT_FILE_QUEUE, json);
            reentry = true;
          } catch (RuntimeException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // Runtime failures and checked failures are handled alike: the request is released,
            // not retried.
            releaseFailed(request);

          } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            releaseFailed(request);
          }
        }
      }
    }

    catch (InterruptedException ie) {
      // An interrupt during either sleep ends the worker.
      log.error(ie.getMessage());
      ie.printStackTrace();
    } catch (RuntimeException ie) {
      log.error(ie.getMessage());

      ie.printStackTrace();
    } catch (Exception e) {
      log.error(e.getMessage());

      e.printStackTrace();
    }
  }
}
