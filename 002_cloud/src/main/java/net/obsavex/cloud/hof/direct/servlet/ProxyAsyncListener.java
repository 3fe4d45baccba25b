/*
 * Cleans up a proxied direct-submission request when its servlet async context fails or times out.
 * ProxyFileServlet.processAsync creates it with a shared response object and calls setHandle
 * before registering it. On either event it clears the handle from the multi-client channel, fills
 * the response with code 99 and a message, sends it through the servlet's sendToClient, and marks
 * the single-request channel as no longer alive. onComplete and onStartAsync do nothing.
 */
package net.obsavex.cloud.hof.direct.servlet;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletResponse;

import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.hof.direct.channel.ProxyMultipleClientChannel;
import net.obsavex.cloud.hof.direct.channel.SingleInputChannel;

/**
 * 异步请求出错或超时时的处理监听器
 *
 *
 */
class ProxyAsyncListener implements AsyncListener {
  private final ProxyFileServlet       servlet;
  /**
   * The response object is filled in only when an error or timeout occurs. It is never set on the
   * normal path.
   */
  private final DirectFileResponse validateResponse;

  private String                     handle;
  private ProxyMultipleClientChannel context;
  private SingleInputChannel         channel;

  ProxyAsyncListener(ProxyFileServlet servlet, DirectFileResponse validateResponse) {
    this.servlet = servlet;
    this.validateResponse = validateResponse;
  }

  /**
   * Must be called before the context can fire events. Otherwise the null checks below skip
   * clearing the handle and stopping the channel.
   */
  void setHandle(String handle, ProxyMultipleClientChannel context, SingleInputChannel channel) {
    this.handle = handle;
    this.context = context;
    this.channel = channel;
  }

  public void onComplete(AsyncEvent asyncEvent) throws IOException {

  }

  /**
   * The handle is cleared first, then the client is told, and finally the channel is marked not
   * alive.
   */
  public void onError(AsyncEvent asyncEvent) throws IOException {
    // remove handle
    if (context != null && handle != null) {
      context.clearHandle(handle);
    }
    ServletResponse response = asyncEvent.getAsyncContext().getResponse();
    validateResponse.setProcessResult("99", "直连报送过程发生异常!");
    servlet.sendToClient(validateResponse, response);
    if (channel != null) {
      channel.setAlive(false);
    }
  }

  public void onStartAsync(AsyncEvent asyncEvent) throws IOException {

  }

  /**
   * Same sequence as onError, with a message saying the synchronous wait timed out.
   */
  public void onTimeout(AsyncEvent asyncEvent) throws IOException {
    // remove handle
    if (context != null && handle != null) {
      context.clearHandle(handle);
    }
    ServletResponse response = asyncEvent.getAsyncContext().getResponse();
    validateResponse.setProcessResult("99", "同步执行等待超时，请重新验证或查询!");
    servlet.sendToClient(validateResponse, response);

    // stop process
    if (channel != null) {
      channel.setAlive(false);
    }
  }
}
