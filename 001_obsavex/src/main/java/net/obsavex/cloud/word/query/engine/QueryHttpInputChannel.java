/*
 * Carries one query over an HTTP request: process validates it, answers protocol errors at once,
 * and otherwise registers itself on the request and queues it on the server. Synchronous requests
 * block the servlet thread on this object's monitor for up to 30 seconds, until send, called from
 * a worker, writes the JSON result and calls notifyAll. Asynchronous ones get an immediate waiting
 * response, and the channel is marked dead. The responded flag, shared by both threads, decides
 * whether the timeout reply is written.
 */
package net.obsavex.cloud.word.query.engine;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.QueryResponse;

import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.exception.ServerException;

//http方式查询通道
public class QueryHttpInputChannel extends HttpInputChannel {

    public QueryHttpInputChannel(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    public void send(WordResponse result) throws IOException {
    }

    /**
     * Set by send on the worker thread and read by the waiting servlet thread, hence volatile; it
     * lets process skip waiting when the result arrived before wait was reached.
     */
    private volatile boolean responded;

    @Override
    public void process(XdbQueryServer server, QueryRequest req) throws IOException {
        String vm = req.validateProtocol();
        if (req.isError() || vm != null) {
            QueryResponse resp = req.createErrorResponse("查询协议错误!");
            if (resp != null) {
                HttpServletResponse response = this.getResponse();
                response.setContentType("text/html");
                OutputStream os = response.getOutputStream();
                os.write(resp.toJson().getBytes("UTF-8"));
                os.close();
            }
        } else {
            // The channel must be on the request before it is queued, otherwise a worker could
            // finish the request with no channel to answer.
            req.addInputChannel(this);
            try {
                responded = false;
                server.enqueRequest(req);

                if (req.isSynchronous()) {
                    synchronized (this) {
                        try {
                            // Checked under the monitor: if send already ran, waiting would block
                            // the full 30 seconds for a notify that has already happened.
                            if (!responded) {
                                wait(1000 * 30); // 等待30秒钟
                            }
                            if (responded == false) {
                                // Marking the channel dead makes the worker skip send for it and
                                // only notify, so a late result is not written after the timeout
                                // reply.
                                setAlive(false);
                                QueryResponse resp = req.createWaitingResponse("同步执行等待超时，请重新查询!");
                                if (resp != null) {
                                    HttpServletResponse response = this.getResponse();
                                    response.setContentType("text/html");
                                    OutputStream os = response.getOutputStream();
                                    os.write(resp.toJson().getBytes("UTF-8"));
                                    os.close();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setAlive(false); // 关闭通道
                    QueryResponse resp = req.createWaitingResponse(null);
                    if (resp != null) {
                        HttpServletResponse response = this.getResponse();
                        response.setContentType("text/html");
                        OutputStream os = response.getOutputStream();
                        os.write(resp.toJson().getBytes("UTF-8"));
                        os.close();
                    }
                }
            } catch (ServerException e) {
                e.printStackTrace();
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void send(QueryResponse result) throws IOException {
        responded = true;
        try {
            HttpServletResponse response = this.getResponse();
            response.setContentType("text/html");
            OutputStream os = response.getOutputStream();
            os.write(result.toJson().getBytes("UTF-8"));
            os.close();
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
