package net.obsavex.cloud.direct.client.proxy;

import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.RequestType;
import net.obsavex.cloud.word.service.WordService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

public abstract class DirectProxyProcessorBase implements Runnable, DirectProxyProcessor {

  private final static Logger log = LoggerFactory.getLogger(DirectProxyProcessorBase.class);

  public static final String  REDIS_QUEUE_NAME = "difi:queue";

  public static final String  REDIS_RESPONSE_TOPIC = "difi:response-topic";

  @Autowired
  private RedisTemplate<String, String> redisTemplate;

  @Autowired
  private WordService wordService;

  private String name;

  /**
   * Shared by all instances to number default thread names; each instance takes a number only on
   * its first getName call.
   */
  private static volatile int threadId;

  /**
   * @return 当前线程名.
   */
  public String getName() {
    if (this.name == null)
      this.name = "DiFile-" + threadId++;
    return this.name;
  }

  /**
   * 设置当前线程名.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * 检查系统是否在关闭
   * @return
   */
  private boolean isShutdown() {
    if (Thread.currentThread().isInterrupted() || wordService.getServer().isShutdown())
      return true;
    return false;
  }

  /**
   * Clears the in-progress marker and still publishes the handle, so a listener learns the request
   * has ended even though no response is stored for it. Redis errors here are only logged, so the
   * loop keeps going.
   */
  private void releaseFailed(DirectFileRequest request) {
    try {
      redisTemplate.delete("TODO:" + request.getHandle());
      redisTemplate.convertAndSend(REDIS_RESPONSE_TOPIC, request.getHandle());
    } catch (RuntimeException e) {
      log.error(e.getMessage());
    }
  }

  protected abstract DirectFileRequest parseRequest(String requestContentText, RequestType requestType);

  protected abstract DirectFileResponse process(DirectFileRequest request);

  /**
   * 线程主方法
   */
  @Override
  public void run() {
    try {
      Thread.currentThread().setName(getName());
      while (!isShutdown()) {
        // 检查系统是否挂起
        if (wordService.getServer().isSuspend()) {
          Thread.sleep(1000);
          continue;
        }

        DirectFileRequest request = null;
        String local = null;
        try {
          // Waits at most one second, so on an empty queue the shutdown and suspend checks still
          // run about once a second.
          local = redisTemplate.opsForList().rightPop(REDIS_QUEUE_NAME, 1, TimeUnit.SECONDS);
          if (!StringUtils.isEmpty(local)) {
            request = parseRequest(local, RequestType.DirectFile);
            if (request != null) {
              // This marker is cleared once the response is stored or processing throws an exception.
              redisTemplate.opsForValue().set("TODO:" + request.getHandle(), "T");//标志已经开始处理了
            }
          }
        }
        catch (Throwable e) {
          // Pop or parse failures are only printed; request stays null and the loop goes on to the
          // next entry.
          e.printStackTrace();
        }

        if (request != null) {
          boolean noOut = false; //是否已重新放回队列
          try {
            DirectFileResponse response = process(request);
            // The stored response expires after one minute, so a reader notified on the topic has
            // to fetch it within that time.
            redisTemplate.boundValueOps(request.getHandle()).set(response.toJson(), 1, TimeUnit.MINUTES); //放入缓存中
            redisTemplate.delete("TODO:" + request.getHandle()); // 去掉标记
            // Published only after the value is stored and the marker removed, so a listener
            // reacting to the handle finds the response already in place.
            redisTemplate.convertAndSend(REDIS_RESPONSE_TOPIC, request.getHandle()); //通知服务端
          }
          catch (OutOfMemoryError e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // If this sleep is interrupted, the InterruptedException reaches the outer catch and
            // ends the worker.
            Thread.sleep(10000);//等待10秒
            redisTemplate.opsForList().leftPush(REDIS_QUEUE_NAME, local); //重新添加到开始位置
            noOut = true;
          }
          catch (RuntimeException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            releaseFailed(request);
          }
          catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            releaseFailed(request);
          }

          }
        }

      }
    catch (InterruptedException e) {
      // Reached when the suspend wait or the out-of-memory pause is interrupted; the worker thread
      // then ends.
      log.error(e.getMessage());
      e.printStackTrace();
    }
    catch (RuntimeException e) {
      log.error(e.getMessage());
      e.printStackTrace();
    }
    catch (Exception e) {
      log.error(e.getMessage());
      e.printStackTrace();
    }
  }
}
