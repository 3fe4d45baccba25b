/*
 * Takes direct file requests from input channels, pushes them onto a Redis list to be handled
 * elsewhere, and routes each finished result back to its waiting channel. process validates and
 * binds a request. submitRequest then maps handle to channel in channelsByHandle and registers
 * handleQueue with the server before enqueRedis pushes the request. A daemon thread started by run
 * drains the handles that land in handleQueue, reads their result keys, flushes a response and
 * closes the request. The main loop in run drains pendingChannels and sweeps mappings older than a
 * day; setup must be called before run.
 */
package net.obsavex.cloud.direct.channel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.xbrl.word.common.MultipleChannelProcessor;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.report.XbrlErrorRoot;

/**
 * 多客户端输入通道
 *
 */
public abstract class AbstractMultipleClientChannel implements MultipleChannelProcessor {
    /**
     * Public, static and not final, so one assignment changes the value that getChannelType
     * returns for every instance.
     */
    public static int CHANNEL_TYPE = 0x0;

    /**
     * Monitor that the main loop waits on for up to 100 ms. It is exposed through getSyncObject so
     * a caller can notify it and wake the loop early.
     */
    final Object syncLock = new Object();

    protected WordServerBase baseServer;
    protected WordReportServer server;

    /**
     * Filled by addPendingChannel, which ignores null. The main loop calls writeResponse(null) on
     * each channel it polls that is still alive.
     */
    private final Queue<SingleInputChannel> pendingChannels = new ConcurrentLinkedQueue<SingleInputChannel>();

    private final RedisHandleQueue handleQueue = new RedisHandleQueue();
    /**
     * Maps a request handle to the channel waiting for its result. An entry leaves the map when
     * the response thread takes it, when clearHandle runs, or when the daily sweep expires it.
     */
    private final Map<String, SingleInputChannel> channelsByHandle = new ConcurrentHashMap<String, SingleInputChannel>();

    /**
     * 多通道流水号，默认为0.
     */
    private int index;

    private Thread redisThread;
    private String reportHome;

    void addPendingChannel(SingleInputChannel pc) {
        if (pc != null)
            pendingChannels.offer(pc);
    }

    /**
     * 清除句柄。
     *
     * @param handle
     */
    public void clearHandle(String handle) {
        // A null handle is a no-op. Otherwise the mapping and the listener registration are both
        // dropped, so a late result for this handle no longer finds a channel here.
        if (handle != null) {
            channelsByHandle.remove(handle);
            baseServer.unregisterRedisListener(handle);
        }
    }


    public final Object getSyncObject() {
        return syncLock;
    }

    public AbstractMultipleClientChannel() {
        this.reportHome = SystemConfig.getReportHome();
        // Ensures reportHome ends with a separator; either slash is accepted on any platform. For
        // example, "/data/reports" becomes "/data/reports/" on Unix, and a null home becomes just
        // File.separator.
        if (this.reportHome == null || !(this.reportHome.endsWith("/") || this.reportHome.endsWith("\\"))) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.reportHome == null ? "" : this.reportHome);
            sb.append(File.separator);
            this.reportHome = sb.toString();
        }

    }

    /**
     * baseServer and index are assigned before the type check. If svr is not a WordReportServer,
     * an IllegalArgumentException is thrown with server left null, and run would then fail on
     * server.getRedisTemplate().
     */
    public void setup(WordServerBase svr, int ix) {
        this.baseServer = svr;
        this.index = ix;
        this.server = svr instanceof WordReportServer ? (WordReportServer) svr : null;
        if (this.server == null)
            throw new IllegalArgumentException("svr is not a WordReportServer.");
    }

    private boolean shouldStop() {
        return Thread.currentThread().isInterrupted() || baseServer.isShutdown();
    }

    public void run() {
        Thread.currentThread().setName(new StringBuilder("AsyncIO:").append(this.index).toString());
        // The response thread starts only when a Redis template exists. It is a daemon, so it does
        // not keep the JVM alive.
        if (server.getRedisTemplate() != null) {
            redisThread = new Thread(new RedisResponseProcessor());
            redisThread.setDaemon(true);
            redisThread.setName(new StringBuilder("AsyncRedis:").append(this.index).toString());
            redisThread.start();
        }

        int clearCount = 0;
        // With 100 ms waits, 72000 rounds is about 7200 s, or two hours between sweeps. Each
        // notify on syncLock shortens a round, so sweeps can come sooner.
        int clearTick = 72000;//每隔clearTick轮等待清理一次。
        while (!shouldStop()) {
            synchronized (syncLock) {
                try {
                    syncLock.wait(100);
                } catch (InterruptedException e) {
                    // An interrupt stops the response thread too and returns at once, skipping the
                    // shutdown code after the loop.
                    if (redisThread != null)
                        try {
                            redisThread.interrupt();
                        } catch (Throwable e1) {
                        }
                    e.printStackTrace();
                    return;
                }
            }

            /**
             * 清理无效句柄。
             */
            if (++clearCount > clearTick) {
                clearCount = 0;
                clearExpiredHandles();
            }

            //
            //处理响应。
            //
            SingleInputChannel pc = pendingChannels.poll();
            // Every queued channel is taken in one pass. Dead channels are dropped without a
            // write, and an IOException is printed so the remaining channels are still served.
            while (pc != null) {
                if (pc.isAlive()) {
                    try {
                        pc.writeResponse(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                pc = pendingChannels.poll();
            }
        }

        // On a normal stop the interrupt makes the response thread's next handleQueue.wait throw
        // InterruptedException, which ends that thread.
        if (redisThread != null)
            try {
                redisThread.interrupt();
            } catch (Throwable e1) {
            }

    }

    /**
     * 清理无效句柄
     */
    private void clearExpiredHandles() {
        // Works on a snapshot of the values, so clearHandle can remove entries from the map while
        // the loop runs.
        List<SingleInputChannel> channels = new ArrayList<SingleInputChannel>(channelsByHandle.values());
        // The cutoff is now minus 86,400,000 ms. A channel created at or before that point loses
        // its handle mapping; channels without a target handle are skipped.
        long timeout = System.currentTimeMillis() - (24 * 60 * 60 * 1000);

        for (SingleInputChannel ch : channels) {
            if (ch.getCreateTime() <= timeout) {
                String handle = ch.getTargetHandle();
                if (handle != null)
                    clearHandle(handle);
            }
        }
    }

    private class RedisResponseProcessor implements Runnable {

        /**
         * messages is JSON parsed into XbrlErrorRoot. The verify flag is true only when there are
         * zero errors, and the messages are attached if any error, warning or info count is
         * nonzero. Example: 0 errors and 2 warnings give flag true, attached messages and code OK.
         */
        private void applyVerifyResult(DirectFileResponse resp, String messages) {
            XbrlErrorRoot errRoot = XbrlErrorRoot.fromJson(messages);
            XbrlErrorRoot.Total total = errRoot.getTotal();
            resp.setVerifyFlag(total.getErrorCount() == 0);

            if (total.getErrorCount() > 0 || total.getWarningCount() > 0 || total.getInfoCount() > 0)
                resp.setVerifyMessages(errRoot);
            if (resp.getVerifyFlag()) {
                resp.setProcessCode(ProcessCode.OK);
                resp.setProcessMessage("直连报送成功");
            } else {
                resp.setProcessCode(ProcessCode.ERROR_11_VALIDATE_REPORT);
                resp.setProcessMessage("数据校验错误，请修改后重报。可到协会端查看，定位错误数据。");
            }
        }

        public void run() {
            String taskHandle;
            while (true) {
                //从队列中取出
                synchronized (handleQueue) {
                    try {
                        // Each wake, whether after 100 ms or on notify, drains every queued
                        // handle. Only an interrupt during this wait ends the thread.
                        handleQueue.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                //Loop
                taskHandle = handleQueue.poll();
                while (taskHandle != null) {
                    // Removing the entry means each handle is delivered at most once. A handle
                    // with no live channel is simply dropped.
                    SingleInputChannel ch = channelsByHandle.remove(taskHandle);
                    if (ch != null && ch.isAlive() && server != null) {
                        RedisTemplate<String, String> template = server.getRedisTemplate();

                        //Get Response JSON
                        String json = template.boundValueOps(new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(taskHandle).toString()).get();

                        DirectFileResponse resp = null;
                        // The response key is read first. If it is empty, the process-result key
                        // is parsed as a DefaultFileResponse. Otherwise an HtmlProcessResponse
                        // with code ERR becomes an exception response, and any other code has its
                        // message treated as verify JSON. A parse failure becomes an error
                        // response.
                        if (StringUtils.isEmpty(json)) {
                            json = template.<String, String>boundValueOps(new StringBuilder(RedisConstants.REDIS_REQUEST_PROCESS_RESULT).append(taskHandle).toString()).get();
                            if (!StringUtils.isEmpty(json)) {
                                resp = DefaultFileResponse.fromJson(json);
                            }
                        } else {
                            try {
                                HtmlProcessResponse jsonResp = Jackson2Helper.getObjectMapper().readValue(json, HtmlProcessResponse.class);
                                resp = new DefaultFileResponse();
                                resp.setHandle(taskHandle);

                                if (jsonResp.getCode() == HtmlProcessResponse.ERR) {
                                    resp.setProcessCode(ProcessCode.ERROR_EXCEPTION);
                                    resp.setProcessMessage(jsonResp.getMessage());
                                } else {
                                    applyVerifyResult(resp, jsonResp.getMessage());
                                }
                            } catch (Exception e) {
                                resp = ch.getDirectRequest().createErrorResponse(e.getMessage());
                            }
                        }

                        //针对JSON等进行处理。
                        try {
                            // A null response, meaning both keys were empty, is replaced by a
                            // generic error so the client still gets a reply.
                            if (resp != null) {
                                ch.setResponseAndFlush(null, resp);
                            } else {
                                ch.setResponseAndFlush(null, ch.getDirectRequest().createErrorResponse("处理完毕，但未获取到处理结果."));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            //清理处理标志, 正常或异常情况都需要清理。
                            try {
                                // A failed delete is ignored so that the request is still closed
                                // below.
                                template.delete(new StringBuilder(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(taskHandle).toString());
                            } catch (Exception e) {
                            }

                            //关闭请求对象。
                            try {
                                ch.getDirectRequest().close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    taskHandle = handleQueue.poll();
                }
            }
        }
    }

    public boolean enqueRedis(WordReportServer server, DirectFileRequest req) throws ServerException {
        // Returns false when the server, the template or the request is null. An exception from
        // saveBodyAsFile propagates. The result path is the handle followed by "_result.json" in
        // the saved body's folder; if that folder is unknown, no path is stored but true is still
        // returned.
        if (server != null && server.getRedisTemplate() != null) {
            if (req != null) {
                //保存内容为文件，并提交引用
                RedisTemplate<String, String> template = server.getRedisTemplate();
                String attachedFile = req.saveBodyAsFile();
                String json = req.toJson();

                //设置处理标志，30分钟后过期。
                template.boundValueOps(new StringBuilder(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(req.getHandle()).toString()).set("1", 30, TimeUnit.MINUTES);

                //写入Redis
                template.opsForList().leftPush(RedisConstants.REDIS_SVR_DIRECT_FILE_QUEUE, json);

                //记录结果文件路径，6小时后过期。
                File parentFolder = new File(attachedFile).getParentFile();
                if (parentFolder != null) {
                    File respFile = new File(parentFolder, new StringBuilder(String.valueOf(req.getHandle())).append("_result.json").toString());
                    template.boundValueOps(new StringBuilder(RedisConstants.REDIS_RESP_FILE).append(req.getHandle()).toString()).set(respFile.getAbsolutePath(), 6, TimeUnit.HOURS);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * An async request gets an immediate waiting response here. A sync request gets nothing until
     * the response thread flushes its result. Either failure path, a false enqueue or a
     * ServerException, clears the handle and sends an error; an IOException from send propagates.
     */
    private void submitRequest(SingleInputChannel ch, DirectFileRequest req) throws IOException {
        try {
            // Map and listener are registered before the enqueue, so a result published at once
            // finds its channel; a failed request clears its handle.
            ch.setTargetHandle(req.getHandle());
            channelsByHandle.put(req.getHandle(), ch);

            //注册Redis
            baseServer.registerRedisListener(req.getHandle(), handleQueue);
            if (enqueRedis(server, req)) {
                //处理异步响应
                if (req.isAsync()) {
                    DirectFileResponse asyncResp = req.createWaitingResponse(null);
                    ch.send(asyncResp);
                }
            } else {
                //Error
                clearHandle(req.getHandle());
                DirectFileResponse resp = req.createErrorResponse("无法将请求推入Redis队列");
                ch.send(resp);
            }
        } catch (ServerException e) {
            e.printStackTrace();
            clearHandle(req.getHandle());
            DirectFileResponse errResp = req.createErrorResponse(e.getMessage());
            ch.send(errResp);
        }
    }

    /**
     * 执行直连请求。
     *
     * @param ch
     * @param req
     * @throws IOException
     */
    public void process(SingleInputChannel ch, DirectFileRequest req) throws IOException {
        String validateMsg = req.validateProtocol();
        // validateMsg may be null when only isError() is true, and the error response then carries
        // a null message.
        if (req.isError() || validateMsg != null){
            // Invalid or errored requests receive an error reply and are not submitted.
            ch.setClientChannel(this);
            ch.send(req.createErrorResponse(validateMsg));
            return;
        }

        // 将请求绑定到输入通道上。
        ch.setClientChannel(this);
        ch.setDirectRequest(req);
        req.addInputChannel(ch);

        // 提交请求。
        submitRequest(ch, req);
    }

    public int getChannelType() {
        return CHANNEL_TYPE;
    }
}
