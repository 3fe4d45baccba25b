/*
 * Carries one HTTP request for a proxied report upload through Redis-based processing. process
 * checks the protocol, then processInRedis uploads the report through the proxy file service. For
 * a synchronous request it polls the Redis response key for the handle until a result appears or
 * the server's wait timeout runs out; an asynchronous request gets a waiting response at once.
 * Answers from these paths go through sendToClient, which writes one JSON body, marks the channel
 * not alive and completes the async context. send lets another thread hand in a result, queue this
 * channel on its ProxyMultipleClientChannel and wake any waiter on the sync object.
 */
package net.obsavex.cloud.hof.direct.channel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.client.proxy.DirectProxyRequest;
import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.WordReportServer;

import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.channel.HttpInputChannel;
import org.xbrl.word.common.exception.ServerException;

public class SingleInputChannel extends HttpInputChannel {
	private ProxyMultipleClientChannel clientProxy;
	/**
	 * Set when a result is available, by send or by waitRedisResult; processInRedis reads it after
	 * the wait to choose between the result and a timeout reply, and other threads write it, hence
	 * volatile.
	 */
	private volatile boolean sendCalled;
	private volatile DirectFileResponse result;
	private volatile DirectProxyRequest request;
	private AsyncContext asyncContext;
	
	
	public SingleInputChannel(HttpServletRequest request,HttpServletResponse response) {
		super(request, response);
	}
	public SingleInputChannel(HttpServletRequest request,HttpServletResponse response, Object syncObj) {
		super(request, response,syncObj);
	}
	/**
	 * Raw result text, set only through the three-argument sendToClient, that is written in place
	 * of result.toJson().
	 */
	private String resultJson = null;
	private ProxyFileServiceI proxyFileService;
	
	public void setProxyFileService(ProxyFileServiceI proxyFileService) {
		this.proxyFileService = proxyFileService;
	}

	DirectProxyRequest getCommonRequest(){
		return request;
	}
	void setCommonRequest(DirectProxyRequest req){
		this.request = req;
	}
	
	public AsyncContext getAsyncContext() {
		return asyncContext;
	}
	public void setAsyncContext(AsyncContext asyncContext) {
		this.asyncContext = asyncContext;
	}
	
	/**
	 * Used by ProxyMultipleClientChannel to pass both the parsed response and the exact text read
	 * from Redis.
	 */
	void sendToClient(DirectProxyRequest request,DirectFileResponse response,String json) throws IOException{
		result = response;
		resultJson = json;
		sendToClient(request);
	}
	void sendToClient(DirectProxyRequest request) throws IOException{
		try{
			// A null request falls back to the one stored by process or setCommonRequest.
			if(request == null) {request=this.request;}
			if(this.result == null){
				this.result = request.createErrorResponse("转换结果为空");
			}
			// result can still be null here only if createErrorResponse returned null; then
			// nothing is written, though the async context is still completed.
			if(result != null){
				HttpServletResponse response = getResponse();
				response.setContentType("application/json");
				OutputStream out = response.getOutputStream();
				String xml = resultJson != null ? resultJson : result.toJson();
				out.write(xml.getBytes("UTF-8"));
				out.close();
				// Marking the channel not alive makes ProxyMultipleClientChannel skip it on any
				// later delivery.
				setAlive(false);
			}
		}finally{
			// Completing in finally ends the async request even when writing fails.
			if(asyncContext!=null){
				asyncContext.complete();
			}
		}
	}

	void setClientProxy(ProxyMultipleClientChannel client){
		clientProxy = client;
	}
	public void send(DirectFileResponse res) throws IOException {
		// The flag is set before anything can throw, and the notify runs in finally, so a waiter
		// in waitRedisResult wakes even if queuing fails.
		sendCalled = true;
		try {
			result = res;
			if(clientProxy != null)
				clientProxy.addChannel(this);
		} finally {
			synchronized (getSyncObject()) {
				getSyncObject().notifyAll();
			}
		}
	}
	public void send(WordResponse res) throws IOException {
		
	}
	private void waitRedisResult(WordReportServer server,DirectProxyRequest request,long timeout,TimeUnit unit) throws InterruptedException{
		// The remaining budget is tracked in nanoseconds: a 3000 ms timeout starts at
		// 3,000,000,000 ns and shrinks by the time elapsed between checks, so about thirty empty
		// 100 ms waits use it up.
		long nanosTimeout = unit.toNanos(timeout);
		if (Thread.interrupted())
			throw new InterruptedException();
		long lastTime = System.nanoTime();
		String handle = request.getHandle();
		Object syncObj = this.getSyncObject();
		// The sync object is registered as the handle's listener, the same way
		// ProxyMultipleClientChannel registers its handle queue, so the 100 ms wait can end
		// sooner.
		server.registerRedisListener(handle, syncObj);
		BoundValueOperations<String, String> ops = server.getRedisTemplate().boundValueOps(RedisConstants.REDIS_RESPONSE_PREFIX + handle);
		for(;;){
			// Thread.interrupted clears the flag and ends the wait with sendCalled unchanged,
			// which processInRedis answers as a timeout.
			if(Thread.interrupted())
				break;
			String value = ops.get();
			if(!StringUtils.isEmpty(value)){
				try {
					result = Jackson2Helper.getObjectMapper().readValue(value, DefaultFileResponse.class);
					sendCalled = true;
				} catch (Exception e) {
					e.printStackTrace();
					// Unparseable text still counts as a result and is answered with an error
					// carrying the parse message.
					result = request.createErrorResponse(e.getMessage());
					sendCalled = true;
				}
				break;
			}else{
				// The check comes before the elapsed time is subtracted, so one more wait follows
				// the subtraction that first spends the budget.
				if(nanosTimeout <= 0)
					break;
				long now = System.nanoTime();
				nanosTimeout -= now - lastTime;
				lastTime = now;
				synchronized(syncObj){
					try {
						syncObj.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
	/**
	 * Returns false when Redis is not configured, the request is null, or saveAndUploadReport
	 * returns false.
	 */
	public boolean enqueRedis(WordReportServer server,DirectProxyRequest req) throws ServerException{
		if(server.getRedisTemplate() == null || req == null) return false;
		// The params come from the request, so any process code, message or exception set by the
		// upload can be read back below.
		UploadParams params = req.createParams();
		if(!proxyFileService.saveAndUploadReport(params)){
			// The rejection is answered with its process code and message, as ProxyMultipleClientChannel does.
			if(!StringUtils.isEmpty(params.getProcessCode())) {
				result = req.createErrorResponse(params.getProcessCode(),params.getProcessMessage());
			} else{
				result = req.createErrorResponse(params.getException());
			}
			// result stays set, so processInRedis sends this error instead of its generic message.
			return false;
		}
		return true;
	}
	private void processInRedis(WordReportServer server,DirectProxyRequest request) throws IOException{
		try {
			if(!enqueRedis(server,request)){
				// A rejection that set no result, such as a missing RedisTemplate, gets a generic
				// could-not-enqueue error.
				DirectFileResponse res = result != null ? result : request.createErrorResponse("无法将请求推入Redis队列");
				result = res;
				sendToClient(request);
				return;
			}
			// Synchronous requests block this thread for up to the server's timeout; asynchronous
			// ones are answered with a waiting response straight away.
			if(!request.isAsync() ) {
				try {
					waitRedisResult(server,request,server.getSyncWaitProcessTimeout(),TimeUnit.MILLISECONDS);
					if(sendCalled) {
						sendToClient(request);
					}
					else{
						// The channel is marked not alive before the waiting reply, so
						// ProxyMultipleClientChannel skips it if its result is signalled later.
						setAlive(false);
						DirectFileResponse wres = request.createWaitingResponse("同步执行等待超时，请重新验证或查询!");
						if(wres != null){
							result = wres;
							sendToClient(request);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					DirectFileResponse res = request.createErrorResponse("线程被终止："+ e.getMessage());
					result = res;
					sendToClient(request);
				}
			}else {
				setAlive(false);
				DirectFileResponse wres = request.createWaitingResponse(null);
				if(wres != null){
					result = wres;
					sendToClient(request);
				}
			}
		} catch (ServerException e) {
			e.printStackTrace();
			DirectFileResponse res = request.createErrorResponse(e.getMessage());
			result = res;
			sendToClient(request);
		}
	}

	public void process(WordReportServer server,DirectProxyRequest request) throws IOException {
		String protocolError = request.validateProtocol();
		// An invalid or erroneous request goes no further, and this method writes nothing for it.
		if(!request.isError() && protocolError == null) {
			this.request = request;
			request.addInputChannel(this);
			sendCalled = false;
			processInRedis(server,request);
		}
	}
	
	public void process(WordServerBase server, WordRequest request)	throws IOException {
		
	}
	
	
}
