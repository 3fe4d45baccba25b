/*
 * Worker loop that drains a shared request queue into one processor and routes each result back to
 * the request's input channels. Its lock and read condition come from the queue, so offer's
 * signalAll wakes waiting runners, and waits are capped at 100 ms so close, interruption or server
 * shutdown is noticed quickly. While the server is suspended it takes nothing and sleeps in
 * one-second steps. Each request taken by poll is passed to finish afterwards, unless it was put
 * back after an OutOfMemoryError.
 */
package net.obsavex.cloud.word.query.engine;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.QueryResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//查询语句执行器，负责处理各个查询语句
public class QueryProcessorRunner implements Closeable, Runnable {
    private final static Logger logger = LoggerFactory.getLogger(QueryProcessorRunner.class);
    private QueryProcessor processor;
    private QueryRequestQueue requestQueue;
    private final Condition writeCondition;
    private final Condition readCondition;
    private final Lock lock;
    private final XdbQueryServer serverContext;
    /**
     * Set by close and read in shouldStop; the loop exits at its next check.
     */
    private boolean closed;

    public QueryProcessorRunner(QueryRequestQueue queue, QueryProcessor processor, XdbQueryServer ctx) {
        this.processor = processor;
        this.requestQueue = queue;
        this.serverContext = ctx;
        lock = queue.getLock();
        writeCondition = queue.getWriteConcition();
        readCondition = queue.getReadCondition();
    }

    private boolean shouldStop() {
        return closed || Thread.currentThread().isInterrupted() || this.serverContext.isShutdown();
    }

    public boolean isIdle() {
        return this.processor.isIdle();
    }

    @Override
    public void run() {
        try {
            QueryRequest req = null;
            while (!shouldStop()) {
                if (this.serverContext.isSuspend()) {
                    Thread.sleep(1000); // 暂停中，休眠1秒钟
                    continue;
                }
                req = requestQueue.poll();
                // An empty queue keeps this thread here until a request arrives or shouldStop
                // turns true; in that case run returns without finishing anything.
                while (req == null) {
                    if (shouldStop()) {
                        return;
                    }
                    // await needs the lock held; it releases the lock while waiting and reacquires
                    // it before returning, whether signalled or timed out.
                    lock.lock();
                    try {
                        // 限时等待，以便定期检查是否需要退出
                        readCondition.await(100, TimeUnit.MILLISECONDS);
                        req = requestQueue.poll();
                    } finally {
                        lock.unlock();
                    }
                }
                if (req != null) {
                    boolean reentry = false;
                    String k = "request id:" + req.getId();
                    try {
                        logger.info("{} process start.", k);
                        QueryResponse result = this.processor.process(req);
                        logger.info("{} process end.", k);
                        this.sendResponse(req, result);
                    } catch (OutOfMemoryError e) {
                        logger.error(k + " reentry. " + e.getMessage(), e);
                        Thread.sleep(1000 * 10); // 等待10秒钟后，重新继续执行!
                        requestQueue.add(req);
                        reentry = true;
                    } catch (RuntimeException e) {
                        String msg = k + " " + e.getMessage();
                        logger.error(msg, e);
                        QueryResponse result = QueryResponse.createErrorResult(msg);
                        this.sendResponse(req, result);
                    } catch (Exception e) {
                        String msg = k + " " + e.getMessage();
                        logger.error(msg, e);
                        QueryResponse result = QueryResponse.createErrorResult(msg);
                        this.sendResponse(req, result);
                    } finally {
                        if (!reentry) {
                            requestQueue.finish(req); // 结束请求处理
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // 发送响应结果
    private void sendResponse(QueryRequest req, QueryResponse result) {
        // A null result is replaced by an error, and the response id is set to the request's id so
        // the client can pair them.
        if (req == null) {
            logger.warn("QueryRequest is null.");
            return;
        }
        String k = "request:" + req.getId();
        if (result == null) {
            result = QueryResponse.createErrorResult(k + ", query process exception, response is null.");
        }
        result.setId(req.getId());
        if (req.getInputChannels() != null) {
            for (InputChannel ch : req.getInputChannels()) {
                // A dead channel has already answered its client, so it is only woken, letting a
                // servlet thread still in wait return.
                if (ch.isAlive() == false) {
                    synchronized (ch) {
                        ch.notifyAll();
                    }
                } else {
                    try {
                        ch.send(result); // 发送响应数据
                    } catch (Exception e) {
                        String msg = k + " " + e.getMessage(); // 发送异常，则换成异常信息
                        logger.error(msg, e);
                        try {
                            QueryResponse er = QueryResponse.createErrorResult(msg);
                            ch.send(er);
                        } catch (Exception e2) {
                            String er = msg + " " + e2.getMessage();
                            logger.error(er, e2);
                            synchronized (ch) {
                                ch.notifyAll();
                            }
                        }
                    }
                }
            }
        }
    }

    private void wakeInputChannels(QueryRequest req) {
        for (InputChannel ch : req.getInputChannels()) {
            synchronized (ch) {
                ch.notifyAll();
            }
        }
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
    }
}
