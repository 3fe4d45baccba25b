/*
 * Sends direct-filing requests to an HTTP server asynchronously and records each outcome. process
 * builds an adaptor for the request and lazily starts a pooled async client through
 * obtainHttpClient. It then takes a permit from a semaphore sized by the concurrency setting and
 * posts the JSON that createRequestPost builds. The callback releases the permit, then either
 * hands WAITING responses to a monitor through waitingResponse or saves them to the adaptor and
 * Redis. Failures flow through reportFailure into the same two stores, and close shuts the client
 * down and unregisters the monitor.
 */
package net.obsavex.cloud.direct.clients.common;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import net.obsavex.cloud.direct.clients.regulator.RegulatorAdaptor;
import net.obsavex.cloud.direct.conf.DirectIoConfig;
import net.obsavex.cloud.direct.conf.DirectIoServer;
import net.obsavex.cloud.direct.protocol.DefaultFileRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DefaultFileResponseCollection;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.direct.protocol.RequestType;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrTrustee;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;

import system.lang.CLRString;
import system.xmlmind.util.Base64;

public class DirectProxyProcessorImpl extends DirectProxyProcessorBase {

  private final static Logger log = LoggerFactory.getLogger(DirectProxyProcessorImpl.class);


  /**
   * Timeout in milliseconds, default 30000, applied to connect, socket and pool-lease timeouts
   * alike in obtainHttpClient.
   */
  private final static int timeout = SystemConfig.getInstance().getInt32("direct.io.timeout", 30 * 1000);// 毫秒


  public int getDefaultTimeout() {
    return timeout;
  }


  /**
   * Sets both the semaphore permit count and the per-route connection limit, with a total pool of
   * twice that; the default 10 gives 10 permits, 10 connections per route and 20 in all.
   */
  private final static int concurrency = SystemConfig.getInstance().getInt32("direct.io.concurrent", 10);// 直连分发并发通道


  /**
   * Fallback URL, used by createRequestPost only when DirectIoConfig returns no server for the
   * regulator, report type and profile.
   */
  private final static String serverUri =
      SystemConfig.getInstance().getString("direct.io.server");

  private final static String profile =
      SystemConfig.getInstance().getString("direct.io.profile", "prod");

  private CloseableHttpAsyncClient httpClient;
  /**
   * Created in obtainHttpClient, so process calls that method before touching it.
   */
  private Semaphore sendPermits;


  /**
   * Adaptors awaiting an asynchronous receipt, keyed by request handle; the map and its monitor
   * are created on first use.
   */
  private Map<String, RegulatorAdaptor> waitingAdaptors;

  private WaitingDirectFileMonitor waitingMonitor;


  public DirectProxyProcessorImpl(int index, int count) {
    super(index, count);
  }


  public void waitingResponse(RegulatorAdaptor regualtor) {
    // The first waiting response builds the map and monitor and registers the monitor with the
    // core server; without a core server it throws instead.
    if (waitingAdaptors == null) {
      waitingAdaptors = new ConcurrentHashMap<String, RegulatorAdaptor>();
      waitingMonitor = new WaitingDirectFileMonitor(waitingAdaptors, this);
      if (getCoreServer() != null) {
        getCoreServer().registerMoniter(waitingMonitor);
      } else
        throw new RuntimeException("程序未正常初始化");
    }
    // A second adaptor with the same handle replaces the first.
    waitingAdaptors.put(regualtor.getRequest().getHandle(), regualtor);
  }


  /**
   * Checks the report end date, then the instance file name; the first one missing sets code 06 or
   * 23 on the result and returns false.
   */
  public static boolean checkOtherParams(DefaultFileRequest request, DefaultFileResponse result,
      boolean originResposne) {

    if (StringUtils.isEmpty(request.getReportEndDate())) {
      result.setProcessResult("06",
          "错误的报告截止日: " + request.getReportEndDate());
      return false;
    }


    if (StringUtils.isEmpty(request.getXbrlFileName())) {
      result.setProcessResult("23", "未指定实例文档文件名");
      return false;
    }


    return true;
  }


  @Override
  protected DirectFileRequest parseRequest(String jsonString, RequestType method) {
    // Only DirectProxy requests are deserialized; any other type yields null.
    if (method == RequestType.DirectProxy) {
      return Jackson2Helper.parseObject(jsonString, DefaultDirectProxyRequest.class);
    } else
      return null;
  }



  public HttpPost createRequestPost(final RegulatorAdaptor request) throws DirectIoException {
    String serverUrl = serverUri;

    // When a server entry is found, its URI overrides the default and its async flag is copied
    // onto the request further down.
    DirectIoServer server = DirectIoConfig.getInstance().getServer(request.getRegulatorCode(),
        request.getReport().getReportType(), profile);
    if (server != null) {
      serverUrl = server.getDirectServerURI();
    }
    request.setServerURI(serverUrl);
    request.setActiveIoServer(server);

    String directFileId = null, auTicket = null;
    final HttpPost httpRequest = new HttpPost(serverUrl);

    DirectFileRequest reqObj = request.getRequest();

    String userName = reqObj.getUserName();
    String pwd = reqObj.getPwd();

    CrTrustee trust = request.getTrust(server);
    // A trustee is required even when the request carries its own credentials, because it also
    // feeds createRequestBody.
    if (trust == null) {
      throw new DirectIoException("直连信息未配置");
    }
    // If either the user name or the password is empty, both are replaced by the trustee's pair so
    // they stay matched.
    if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(pwd)) {
      reqObj.setUserName(trust.getUserName());
      reqObj.setPwd(trust.getUserPwd());
      userName = trust.getUserName();
      pwd = trust.getUserPwd();
    }
    if (server != null) {
      reqObj.setAsync(server.isAsync());
    }


    // Basic auth value is Base64 of "user:pwd" in UTF-8; for example "a:b" becomes "YTpi".
    final String loginParam = Base64
        .encode((userName + ":" + pwd).getBytes(CLRString.UTF8)).trim();

    httpRequest.setHeader("Authorization", "Basic " + loginParam.trim());
    // Must run before serialization so the trustee-derived body is part of the JSON that is
    // posted.
    request.createRequestBody(trust);
    String jsonString = Jackson2Helper.fromObject(reqObj);
    httpRequest.setEntity(new StringEntity(jsonString, ContentType.APPLICATION_JSON));


    return httpRequest;
  }



  @Override
  protected DirectFileResponse process(DirectFileRequest request) {
    final RegulatorAdaptor adaptor = RegulatorAdaptor.getAdaptor(request,holder);

    DirectFileResponse resultMsg = null;
    try {
      final CloseableHttpAsyncClient client = obtainHttpClient();

      // Waits up to one minute for a permit; on timeout a -9000 response asks the caller to
      // requeue, otherwise null is returned and the result arrives through the callback.
      boolean posted = sendPermits.tryAcquire(1, TimeUnit.MINUTES);
      if (posted) {

        try {

          final HttpPost post = createRequestPost(adaptor);

          client.execute(post, new FutureCallback<HttpResponse>() {
            public void completed(final HttpResponse response) {
              handleResponse(response);
            }

            public void handleResponse(final HttpResponse response) {

              // Released before parsing, so a parse failure cannot hold the permit.
              sendPermits.release();


              // A null response records nothing.
              if (response != null) {
                try {

                  DefaultFileResponseCollection c = DefaultFileResponseCollection
                      .fromJson(EntityUtils.toString(response.getEntity(), CLRString.UTF8));

                  // Each entry in the collection is handled on its own, so one reply can mix
                  // waiting and final results.
                  for (DefaultFileResponse r : c) {
                    // 异步响应
                    if (ProcessCode.WAITING.equals(r.getProcessCode())) {
                      // An asynchronous receipt can only be polled through a query URI, so without
                      // one the entry is reported as a failure with status 2.
                      if (adaptor.getActiveIoServer() == null
                          || StringUtils.isEmpty(adaptor.getActiveIoServer().getDirectQueryURI())) {
                        DirectIoException ex =
                            new DirectIoException("异步直连报送未正常配置查询接口: " + adaptor.getRegulator());
                        reportFailure(ex, request, adaptor, 2);
                      } else {
                        adaptor.setDirectHandle(r.getHandle());
                        waitingResponse(adaptor);// 增加到异步回执处理器
                      }


                    } else {
                      // Final results are stored with status 1 and then pushed to Redis for the
                      // waiting user.
                      adaptor.saveResponse(r, 1);
                      saveResponseToRedis(request, r);

                    }

                  }

                } catch (Throwable e) {
                  log.error("Parse and process Direct response:", e);
                  reportFailure(e, request, adaptor, 2);
                }
              }
            }

            // Wrapping in DirectIoException makes reportFailure show the network message without
            // the administrator prefix.
            public void failed(final Exception ex) {
              sendPermits.release();
              log.error(post.getRequestLine() + "->" + ex);
              log.error("Send Direct File Request failed:", ex);

              DirectIoException ex1 = new DirectIoException("直连报送网络异常："  + ex.getMessage() , ex);
              reportFailure(ex1, request, adaptor, 2);
            }

            // Cancellation is recorded with status 3, unlike the status 2 used for errors.
            public void cancelled() {
              sendPermits.release();
              System.out.println(post.getRequestLine() + " cancelled");
              DirectIoException ex1 = new DirectIoException("直连报送已取消");
              reportFailure(ex1, request, adaptor, 3);
            }

          });



        } catch (Throwable e) {
          // Covers errors from createRequestPost before any callback exists, so the permit has to
          // be released here.
          log.error("Send Direct File Request:", e);
          this.sendPermits.release();
          reportFailure(e, request, adaptor, 2);
        }

      } else {
        // 未能获取发送凭证
        resultMsg = new DirectFileExceptionResponse("-9000",
            "等待超时，请重新推入队列等待");
      }


    } catch (Exception e) {
      // Reached when obtainHttpClient fails; only a log entry is written and null is returned.
      log.error("process {} reportId: {}", request.getHandle(), request.getReportId());
      log.error("process exception: ", e);
    }


    return resultMsg;

  }



  /**
   * Stores the response JSON under the handle in a per-user hash, clears the handle's to-do key
   * and publishes the handle so subscribers refresh.
   */
  private void saveResponseToRedis(DirectFileRequest request, DirectFileResponse response) {
    String handle = request.getHandle();
    String mapName = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getOpUserId()).toString();
    BoundHashOperations<String, String, String> mapOptions = redisTemplate.boundHashOps(mapName);
    try {
      // A serialization failure only prints a stack trace; the expiry, delete and publish below
      // still run.
      mapOptions.put(handle, response.toJson());
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The whole hash expires five minutes after its latest write.
    redisTemplate.expire(mapName, 5, TimeUnit.MINUTES);

    redisTemplate.delete(new StringBuilder().append(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(handle).toString());

    //  通知 订阅者更新  
    redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
  }



  /**
   * Turns any error into a code 99 response, saved to the adaptor with the given status and then
   * to Redis.
   */
  private void reportFailure(Throwable e, DirectFileRequest request, RegulatorAdaptor adaptor, int status) {
    e.getMessage();
    String errMsg = "";
    // DirectIoException messages are shown as they are; any other error gets a prefix telling the
    // user to contact the administrator.
    if (e instanceof DirectIoException)
      errMsg = e.getMessage();
    else
      errMsg = "直连异常（请联系系统管理员）：" + e.getMessage();

    DirectFileResponse resultMsg = request.createErrorResponse("99",
        errMsg);

    adaptor.saveResponse(resultMsg, status);

    saveResponseToRedis(request, resultMsg);
  }



  // 获取初始化的http异步连接
  private CloseableHttpAsyncClient obtainHttpClient()
      throws IOReactorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
    // Builds a new client when none exists or the old one stopped, and replaces the semaphore with
    // a full set of permits.
    if (httpClient == null || !httpClient.isRunning()) {
      SSLContext sslcontext = SSLContexts.createDefault();
      SSLIOSessionStrategy sslSessionStrategy =
          new SSLIOSessionStrategy(sslcontext, SSLIOSessionStrategy.getDefaultHostnameVerifier());

      HttpAsyncClientBuilder asyncClient = HttpAsyncClients.custom();

      asyncClient.setSSLStrategy(sslSessionStrategy);
      RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout)
          .setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build();

      // One IO thread per available processor, with TCP keep-alive on.
      IOReactorConfig ioConfig =
          IOReactorConfig.custom().setIoThreadCount(Runtime.getRuntime().availableProcessors())
              .setSoKeepAlive(true).build();

      DefaultConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioConfig);
      PoolingNHttpClientConnectionManager cm = new PoolingNHttpClientConnectionManager(ioReactor);

      cm.setMaxTotal(concurrency * 2);
      cm.setDefaultMaxPerRoute(concurrency);

      httpClient = asyncClient.setConnectionManager(cm).setDefaultRequestConfig(requestConfig)
          .build();

      httpClient.start();
      this.sendPermits = new Semaphore(concurrency);
    }
    return httpClient;

  }



  // 资源清理
  public void close() throws IOException {
    // Errors while closing the client are ignored so the monitor is still unregistered.
    if (httpClient != null) {
      try {
        httpClient.close();
      } catch (IOException e) {
        // ignore
      }
    }

    // The monitor exists only after a waiting response; it is unregistered before it is closed.
    if (waitingMonitor != null && getCoreServer() != null) {
      getCoreServer().unregisterMoniter(waitingMonitor);
      waitingMonitor.close();
    }
  }

}
