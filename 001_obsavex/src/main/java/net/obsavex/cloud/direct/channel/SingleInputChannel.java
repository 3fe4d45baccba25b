/*
 * Serves one HTTP request for the direct-file channel and writes a JSON reply to the servlet
 * response. process validates the request and registers this channel on it, then processRequest
 * calls enqueRedis. enqueRedis saves the body under a dated folder and pushes the request JSON
 * onto a Redis list. For a synchronous request, waitForResponse polls a Redis result key and
 * sleeps on the shared sync object between reads, and send() wakes that object. Every path ends in
 * writeResponse, which may save a result file, writes the body and completes any AsyncContext.
 */
package net.obsavex.cloud.direct.channel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.DateUtil;

import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.channel.HttpInputChannel;
import org.xbrl.word.common.exception.ServerException;

import system.io.IOHelper;

/**
 * 处理来自httpServletRequest的请求。
 */
public class SingleInputChannel extends HttpInputChannel {

	/**
	 * Set through setClientChannel; when it is non-null, send() hands this channel to it instead
	 * of writing the reply here.
	 */
	AbstractMultipleClientChannel clientChannel;

	/**
	 * Wall-clock milliseconds taken when the object is built.
	 */
	private long createTime = System.currentTimeMillis();

	public long getCreateTime() {
		return createTime;
	}

	public SingleInputChannel(HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
	}

	public SingleInputChannel(HttpServletRequest request, HttpServletResponse response, Object syncObject) {
		super(request, response, syncObject);
	}

	DirectFileRequest getDirectRequest() {
		return request;
	}

	void setDirectRequest(DirectFileRequest request) {
		this.request = request;
	}

	private String targetHandle;

	public AsyncContext getAsyncContext() {
		return asyncContext;
	}

	public void setAsyncContext(AsyncContext asyncContext) {
		this.asyncContext = asyncContext;
	}

	/**
	 * Replaces the stored response before writing; a null request argument makes writeResponse
	 * fall back to the stored request.
	 */
	void setResponseAndFlush(DirectFileRequest request, DirectFileResponse response) throws IOException {
		this.response = response;
		writeResponse(request);
	}

	/**
	 * A null response is replaced by an error response before encoding. The finally block
	 * completes the AsyncContext even when encoding or writing throws, so the container can still
	 * finish the request.
	 */
	void writeResponse(DirectFileRequest request) throws IOException {
		try {
			request = (request == null) ? this.request : request;

			if (response == null) {
				response = request.createErrorResponse("转换结果为空");
			}

			byte[] body = (response != null) ? response.toJson().getBytes("UTF-8") : "{}".getBytes();
			// For async requests the final result is also saved to disk. The WAITING reply sent at
			// enqueue time is excluded, so only the real result lands in the file.
			if (request != null && request.isAsync() && !ProcessCode.WAITING.equals(response.getProcessCode())) {
				File folder = new File(request.getBodyFile()).getParentFile();

				if (folder != null) {
					// Names the file "<handle>_result.json", next to the body file that enqueRedis
					// saved.
					File resultFile = new File(folder, request.getHandle() + "_result.json");
					// The handle comes from the request, so the resolved path is checked to stay
					// inside the body folder before anything is written.
					if (isWithin(folder, resultFile)) {
						IOHelper.saveAsFile(body, resultFile.getAbsolutePath());
					}
				}
			}
			if (response != null && this.getResponse() != null) {
				HttpServletResponse httpResponse = this.getResponse();

				httpResponse.setContentType("application/json");
				OutputStream out = httpResponse.getOutputStream();

				out.write(body);
				out.close();

				this.setAlive(false);
			}
		} finally {
			if (asyncContext != null) {
				asyncContext.complete();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling from
	 * matching: with base /data/d, the file /data/dx/f fails because "/data/dx/f" does not start
	 * with "/data/d/".
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	void setClientChannel(AbstractMultipleClientChannel clientChannel) {
		this.clientChannel = clientChannel;
	}

	/**
	 * Sets responded before storing the response. The finally block notifies the sync object even
	 * if queuing throws, so a thread in waitForResponse wakes at once instead of at its next 100
	 * ms tick.
	 */
	public void send(DirectFileResponse res) throws IOException {
		responded = true;
		try {
			this.response = res;
			if (clientChannel != null) {
				clientChannel.addPendingChannel(this); // 交给后台多并发通道处理
			}
		} finally {
			synchronized (getSyncObject()) {
				getSyncObject().notifyAll();
			}
		}

	}

	/**
	 * Returns with responded true and response set once the result key holds text; otherwise it
	 * returns when the time budget runs out. Because the key is read before the budget is checked,
	 * one last read happens after the deadline. Example: a timeout of 3000 ms gives 3,000,000,000
	 * ns, which is used up after about 30 waits of 100 ms.
	 */
	private void waitForResponse(WordReportServer server, DirectFileRequest request, long timeout, TimeUnit unit)
			throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		// Thread.interrupted() clears the flag it tests, both here and in the loop condition.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		long last = System.nanoTime();
		String handle = request.getHandle();
		Object syncObject = getSyncObject();

		server.registerRedisListener(handle, syncObject);

		BoundValueOperations<String, String> ops = server.getRedisTemplate().boundValueOps(
				RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle);

		while (!Thread.interrupted()) {
			String responseText = ops.get();

			if (responseText != null && responseText.length() > 0) {
				try {
					// A text that cannot be parsed still counts as an answer: it becomes an error
					// response carrying the exception message.
					response = Jackson2Helper.getObjectMapper().readValue(responseText, DefaultFileResponse.class);
					responded = true;
				} catch (Exception e) {
					e.printStackTrace();
					response = request.createErrorResponse(e.getMessage());
					responded = true;
				}
				break;
			}

			if (nanos <= 0) {
				break;
			}

			long now = System.nanoTime();
			nanos -= (now - last);
			last = now;

			synchronized (syncObject) {
				try {
					syncObject.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns false only when there is no Redis template or the request is null.
	 */
	public boolean enqueRedis(WordReportServer server, DirectFileRequest req) throws ServerException {
		if (server.getRedisTemplate() != null && req != null)
		{
			RedisTemplate redisTemplate = server.getRedisTemplate();

			String day = DateUtil.toShortDate(new Date());
			String tmpHome = SystemConfig.getReportHome();
			// A null home becomes just the separator. For example, "/data/report" turns into
			// "/data/report/direct/<day>/<handle>".
			if (tmpHome == null || !(tmpHome.endsWith("/") || tmpHome.endsWith("\\"))) {
				tmpHome = (tmpHome == null ? "" : tmpHome) + File.separator;
			}

			String baseDir = tmpHome + "direct" + File.separator + day;
			tmpHome = baseDir + File.separator + req.getHandle();

			if (req.getBody() != null) {
				try {
					if (!isWithin(new File(baseDir), new File(tmpHome))) {
						throw new IOException("invalid request handle: " + req.getHandle());
					}
					IOHelper.saveAsFile(req.getBody().getBytes("UTF-8"), tmpHome);

					// The body is cleared before toJson below, so the queued JSON carries only the
					// file path, not the body text.
					req.setBody(null);
					req.setBodyFile(tmpHome);
				} catch (Exception e) {
					// Any failure, including a rejected handle, is rethrown as ServerException,
					// which processRequest turns into an error reply.
					throw new ServerException(e.getMessage(), e);
				}
			}

			String text = req.toJson();

			// A per-handle marker that expires after 30 minutes is written before the request is
			// pushed onto the queue.
			redisTemplate.boundValueOps(RedisConstants.REDIS_TODO_HANDLE_PREFIX + req.getHandle()).set("1", 30, TimeUnit.MINUTES);

			redisTemplate.opsForList().leftPush(RedisConstants.REDIS_SVR_DIRECT_FILE_QUEUE, text);

			return true;
		}
		return false;
	}

	/**
	 * Ends in exactly one written reply: an enqueue error, the result, a WAITING reply on timeout,
	 * a WAITING reply for async requests, or an error if the thread is interrupted.
	 */
	private void processRequest(WordReportServer server, DirectFileRequest request) throws IOException {
		try {
			if (!enqueRedis(server, request)) {
				response = request.createErrorResponse("无法将请求推入Redis队列");
				writeResponse(request);
				return;
			}

			if (!request.isAsync()) {
				try {
					waitForResponse(server, request, server.getSyncWaitProcessTimeout(), TimeUnit.MILLISECONDS);
					if (responded) {
						writeResponse(request);
					} else {
						this.setAlive(false);
						// 在此处给出一个正在等待转换的提示
						DirectFileResponse res = request.createWaitingResponse("同步执行等待超时，请重新验证或查询!");

						if (res != null) {
							response = res;
							writeResponse(request);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					response = request.createErrorResponse("线程被终止：" + e.getMessage());
					writeResponse(request);
				}
			} else { // 异步执行
				this.setAlive(false);
				// 在此处给出一个正在等待转换的提示
				DirectFileResponse res = request.createWaitingResponse(null);

				if (res != null) {
					response = res;
					writeResponse(request);
				}
			}
		} catch (ServerException e) {
			e.printStackTrace();
			response = request.createErrorResponse(e.getMessage());
			writeResponse(request);
		}
	}

	/**
	 * These fields are volatile because send() and waitForResponse may set them on a different
	 * thread from the one that reads them in processRequest.
	 */
	private volatile DirectFileResponse response;
	private volatile DirectFileRequest request;
	private AsyncContext asyncContext;

	private volatile boolean responded;

	/**
	 * Requests that fail protocol validation get an error response written at once.
	 */
	public void process(WordReportServer server, DirectFileRequest request) throws IOException {
		// 对请求基本校验通过后，再行添加请求
		String message = request.validateProtocol();
		if (!request.isError() && message == null) {
			this.request = request;
			// Puts this channel in the request's input-channel list, the list that
			// DirectProxyProcessorBase.notifyInputChannels walks.
			this.request.addInputChannel(this);

			// Reset before processing, so a true value left over from earlier use of the channel
			// is not taken as an answer.
			responded = false;

			processRequest(server, request);
		} else {
			response = request.createErrorResponse(message);
			writeResponse(request);
		}
	}

	public void send(WordResponse res) throws IOException {

	}

	@Override
	public void process(WordServerBase server, WordRequest request) throws IOException {

	}

	public String getTargetHandle() {
		return targetHandle;
	}

	public void setTargetHandle(String targetHandle) {
		this.targetHandle = targetHandle;
	}

}
