/*
 * Polls the remote direct-submission service for the results of pending requests, working from a
 * shared map of waiting adaptors keyed by handle. On each tick, run() first expires adaptors past
 * their deadline and records a timeout error for them. It then groups the rest by server, URI and
 * user, and sends one asynchronous POST for each group of up to ten handles. Results that are no
 * longer waiting are removed from the map, saved through their adaptor, written to Redis and
 * announced on the response topic. The map is shared with other code, so every read and every
 * removal locks on the map itself.
 */
package net.obsavex.cloud.direct.clients.common;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import net.obsavex.cloud.direct.clients.regulator.DirectIoKey;
import net.obsavex.cloud.direct.clients.regulator.RegulatorAdaptor;
import net.obsavex.cloud.direct.conf.DirectIoServer;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DefaultFileResponseCollection;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrTrustee;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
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
import org.springframework.data.redis.core.RedisTemplate;
import org.xbrl.word.common.moniter.MonitorAction;

import system.lang.CLRString;
import system.xmlmind.util.Base64;

public class WaitingDirectFileMonitor implements MonitorAction {
    private static final Logger logger = LoggerFactory.getLogger(WaitingDirectFileMonitor.class);
    /**
     * Map of waiting adaptors, supplied by the caller and locked on directly. Entries leave it
     * either when a final response arrives or when they time out.
     */
    private Map<String, RegulatorAdaptor> adaptorMap;
    /**
     * Set to true in the constructor, so removeAdaptor always takes the locked branch.
     */
    private final boolean synchronizedAccess;

    private DirectProxyProcessorImpl processor;
    protected RedisTemplate<String, String> redisTemplate;

    /**
     * Polling interval in milliseconds. The default is 2000; setPeriod can replace it.
     */
    private long period = 2000;
    private CloseableHttpAsyncClient asyncClient;

    public WaitingDirectFileMonitor(Map<String, RegulatorAdaptor> handles, DirectProxyProcessorImpl processor) {
        this.adaptorMap = handles;
        this.synchronizedAccess = true;
        this.processor = processor;
        redisTemplate = processor.getServiceHolder().getRedisTemplate();
    }

    @Override
    public void close() {
    }

    @Override
    public long getPeriod() {
        return period;
    }

    /**
     * Builds the client lazily and rebuilds it whenever the existing one is no longer running, so
     * a stopped client is replaced on the next query rather than reused. The pool allows 4
     * connections in total and 2 per route, so at most two queries to one server are in flight at
     * once. The connect, socket and pool-wait timeouts all use the processor's default timeout.
     */
    private CloseableHttpAsyncClient getAsyncClient() throws IOReactorException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        if (asyncClient == null || !asyncClient.isRunning()) {
            SSLContext sslContext = SSLContexts.createDefault();
            SSLIOSessionStrategy sslSessionStrategy = new SSLIOSessionStrategy(sslContext,
                    SSLIOSessionStrategy.getDefaultHostnameVerifier());
            HttpAsyncClientBuilder clientBuilder = HttpAsyncClients.custom();
            clientBuilder.setSSLStrategy(sslSessionStrategy);

            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(processor.getDefaultTimeout())
                    .setSocketTimeout(processor.getDefaultTimeout())
                    .setConnectionRequestTimeout(processor.getDefaultTimeout())
                    .build();

            IOReactorConfig config = IOReactorConfig.custom()
                    .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                    .setSoKeepAlive(true)
                    .build();
            DefaultConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(config);
            PoolingNHttpClientConnectionManager cm = new PoolingNHttpClientConnectionManager(ioReactor);
            cm.setMaxTotal(4);
            cm.setDefaultMaxPerRoute(2);

            asyncClient = clientBuilder.setConnectionManager(cm).setDefaultRequestConfig(requestConfig).build();
            asyncClient.start();
        }
        return asyncClient;
    }

    @Override
    public void setPeriod(long value) {
        // Any value below 1 falls back to 30 * 60 * 1000 = 1800000 ms (30 minutes). For example,
        // setPeriod(0) gives 1800000 and setPeriod(500) keeps 500.
        period = value < 1 ? (30 * 60 * 1000) : value;
    }

    /**
     * The handles argument is already the "|"-joined list of handles. Credentials come from the
     * first adaptor's request; if either the user name or the password is empty, both are taken
     * from the trustee for the active server. They are also written back onto the request so later
     * queries reuse them.
     */
    private HttpPost createQueryPost(RegulatorAdaptor adaptor, String handles) {
        DirectIoServer activeIoServer = adaptor.getActiveIoServer();
        String qryAction = activeIoServer.getDirectQueryURI();
        String userName = null;
        String pwd = null;
        HttpPost post = new HttpPost(qryAction);
        DirectFileRequest r = adaptor.getRequest();
        userName = r.getUserName();
        pwd = r.getPwd();
        CrTrustee trust = adaptor.getTrust(activeIoServer);
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(pwd)) {
            r.setUserName(trust.getUserName());
            r.setPwd(trust.getUserPwd());
            userName = trust.getUserName();
            pwd = trust.getUserPwd();
        }

        String auth = userName + ":" + pwd;
        // Standard HTTP Basic scheme: the UTF-8 bytes of "user:pwd" are Base64-encoded, and trim
        // strips any line break the encoder appends.
        auth = "Basic " + Base64.encode(auth.getBytes(CLRString.UTF8)).trim();
        post.addHeader("Authorization", auth);
        Map<String, String> m = new HashMap<>();
        m.put("handle", handles);
        // The body is a one-field JSON object, {"handle":"h1|h2|..."}.
        String json = Jackson2Helper.fromObject(m);
        StringEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
        post.setEntity(entity);
        return post;
    }

    /**
     * Every adaptor in subInfo shares one DirectIoKey, so the first adaptor's server and
     * credentials stand for the whole batch. The caller must not pass an empty list, because
     * get(0) is taken unconditionally. For three adaptors with handles a, b and c, the query body
     * carries "a|b|c".
     */
    private void sendAsyncQuery(List<RegulatorAdaptor> subInfo) {
        StringBuilder sb = new StringBuilder();
        for (RegulatorAdaptor adaptor : subInfo) {
            String directHandle = adaptor.getDirectHandle();
            if (sb.length() != 0) {
                sb.append("|");
            }
            sb.append(directHandle);
        }
        String handles = sb.toString();
        try {
            CloseableHttpAsyncClient client = getAsyncClient();
            HttpPost post = createQueryPost(subInfo.get(0), handles);
            client.execute(post, new FutureCallback<HttpResponse>() {

                @Override
                public void completed(HttpResponse result) {
                    handleResponse(result);
                }

                protected void handleResponse(HttpResponse result) {
                    if (result != null) {
                        try {
                            String s = EntityUtils.toString(result.getEntity(), CLRString.UTF8);
                            // An empty JSON array means nothing has finished yet, so it is not
                            // logged. This keeps the log quiet on routine polls.
                            if (!"[]".equals(s))
                                logger.info("Async:{} Response: {}", handles, s);
                            for (DefaultFileResponse r : DefaultFileResponseCollection.fromJson(s)) {
                                // A handle that is still waiting stays in the map and is queried
                                // again on the next tick.
                                if (ProcessCode.WAITING.equals(r.getProcessCode())) {
                                    continue;
                                }
                                String handle = r.getHandle();
                                RegulatorAdaptor regulatorAdaptor = adaptorMap.get(handle);
                                // The null check skips any handle already removed, for example by
                                // the timeout path in run(). This keeps a result from being saved
                                // twice.
                                if (regulatorAdaptor != null) {
                                    removeAdaptor(handle);
                                    regulatorAdaptor.saveResponse(r, 1);
                                    cacheResponse(regulatorAdaptor.getRequest(), r);
                                }
                            }
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void failed(Exception ex) {
                    logger.error("Async Direct query: " + post.getRequestLine(), ex);
                }

                @Override
                public void cancelled() {
                    logger.error("Async Direct query cancelled: " + post.getRequestLine());
                }
            });
        } catch (Exception e1) {
            logger.error("Async Direct query:", e1);
        }
    }

    /**
     * The response JSON is stored in a per-user hash, keyed by the request handle. The whole hash
     * then expires after 5 minutes, the request's to-do key is deleted, and the handle is
     * published on the response topic. If serialising the response fails, the expiry, deletion and
     * publish still happen.
     */
    private void cacheResponse(DirectFileRequest r, DirectFileResponse response) {
        String rh = r.getHandle();
        String rk = RedisConstants.REDIS_AJAX_PREFIX + r.getOpUserId();
        BoundHashOperations<String, String, String> bho = redisTemplate.boundHashOps(rk);
        try {
            bho.put(rh, response.toJson());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        redisTemplate.expire(rk, 5, TimeUnit.MINUTES);
        redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + rh);
        redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, rh);
    }

    private void removeAdaptor(String handle) {
        if (synchronizedAccess) {
            synchronized (adaptorMap) {
                adaptorMap.remove(handle);
            }
        } else {
            adaptorMap.remove(handle);
        }
    }

    /**
     * Takes a copy of the map under its lock, so the time-consuming work below runs without
     * holding it.
     */
    public void run() {
        if (adaptorMap == null) {
            return;
        }
        List<RegulatorAdaptor> subInfo = new ArrayList<>();
        synchronized (adaptorMap) {
            subInfo.addAll(adaptorMap.values());
        }
        long now = System.currentTimeMillis();
        for (RegulatorAdaptor adaptor : subInfo) {
            try {
                // getTimeout() returns an absolute deadline in epoch milliseconds, set 30 minutes
                // after the adaptor was created.
                boolean timeout = now > adaptor.getTimeout();
                if (timeout) {
                    String handle = adaptor.getRequest().getHandle();
                    if (!StringUtils.isEmpty(handle)) {
                        removeAdaptor(handle);
                        // A timed-out request gets error code "99"; it is saved through the
                        // adaptor with code 3, and its result is kept in Redis for one minute.
                        DirectFileResponse errorResponse = adaptor.getRequest().createErrorResponse("99", "直连报送已超时");
                        adaptor.saveResponse(errorResponse, 3);
                        try {
                            redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle)
                                    .set(errorResponse.toJson(), 1, TimeUnit.MINUTES);
                            redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + handle);
                            redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } catch (Throwable t) {
                logger.error("Async Query remove timeout:", t);
            }
        }

        // Adaptors expired above are still in the snapshot, so they are also included in this
        // tick's queries.
        if (subInfo.isEmpty()) {
            return;
        }

        // DirectIoKey compares the server by identity, and the URI and user by value. Each group
        // therefore holds adaptors that can share one authenticated request.
        Map<DirectIoKey, List<RegulatorAdaptor>> map = new HashMap<>();
        for (RegulatorAdaptor adaptor : subInfo) {
            DirectIoKey key = adaptor.createKey();
            List<RegulatorAdaptor> list = map.get(key);
            if (list == null) {
                list = new ArrayList<RegulatorAdaptor>();
                map.put(key, list);
            }
            list.add(adaptor);
        }

        for (List<RegulatorAdaptor> v : map.values()) {
            if (v.size() <= 10) {
                sendAsyncQuery(v);
                continue;
            }
            // Larger groups are cut into slices of ten. For 25 adaptors, count = 2 and the loop
            // sends [0,10), [10,20) and [20,25). For exactly 20, the pass with i = 2 meets neither
            // condition, so only two slices are sent.
            int count = v.size() / 10;
            int length = v.size();
            for (int i = 0; i <= count; i++) {
                if ((i * 10) < length //
                        || (i * 10 > length && length < (i + 1) * 10)) {
                    List<RegulatorAdaptor> sub = v.subList(i * 10, Math.min(length, (i + 1) * 10));
                    sendAsyncQuery(sub);
                }
            }
        }
    }

}
