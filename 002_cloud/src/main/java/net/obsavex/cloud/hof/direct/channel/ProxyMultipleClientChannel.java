/*
 * Runs a per-channel I/O loop that answers HTTP requests whose reports are processed elsewhere and
 * whose results come back through Redis. process stores each SingleInputChannel under its request
 * handle, registers the handle with the inherited baseServer so that signals land in
 * sendHanleQueue, and starts the upload; a rejected upload is answered at once. The main run loop
 * drains channels queued by addChannel every 100 ms. A daemon RedisThread drains signalled
 * handles, reads each result from Redis, records it through the proxy file service and writes it
 * to the waiting client. The redisChannels map is the state both paths share, and removing an
 * entry is what claims a handle.
 */
package net.obsavex.cloud.hof.direct.channel;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.obsavex.cloud.direct.channel.AbstractMultipleClientChannel;
import net.obsavex.cloud.direct.channel.RedisHandleQueue;
import net.obsavex.cloud.direct.client.proxy.DirectProxyRequest;
import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.redis.RedisConstants;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;

public class ProxyMultipleClientChannel extends AbstractMultipleClientChannel {
	/**
	 * Returned by getChannelType to identify this kind of channel.
	 */
	public static int CHANNEL_TYPE = 1;
	final Object syncObj = new Object();
	ProxyFileServiceI proxyFileService;
	/**
	 * Channels whose send was called; filled by addChannel from request threads and drained by
	 * run.
	 */
	private final Queue<SingleInputChannel> sendQueue = new ConcurrentLinkedQueue<SingleInputChannel>();
	/**
	 * Receives handles through the listener registration in process; RedisThread polls it and
	 * waits on it.
	 */
	private final RedisHandleQueue sendHanleQueue = new RedisHandleQueue();
	/**
	 * Maps each request handle to the channel awaiting its result; whichever of clearHandle or
	 * RedisThread removes an entry first is the only one that gets the channel.
	 */
	private final Map<String,SingleInputChannel> redisChannels = new ConcurrentHashMap<String,SingleInputChannel>();
		
	/**
	 * Used here only to name the worker threads.
	 */
	private int _index;
	
	void addChannel(SingleInputChannel channel){
		if(channel != null){
			sendQueue.offer(channel);
		}
	}
	public void setProxyFileService(ProxyFileServiceI service){
		proxyFileService = service;
	}
	/**
	 * Removing the map entry and unregistering the listener together keep any later Redis signal
	 * for the handle from reaching a channel.
	 */
	public void clearHandle(String handle){
		if (handle != null){
			redisChannels.remove(handle);
			baseServer.unregisterRedisListener(handle);
		}
	}

	/**
	 * True once the current thread is interrupted or the inherited baseServer reports shutdown;
	 * run checks it before each wait.
	 */
	private boolean isShutdown(){
		if(!Thread.currentThread().isInterrupted() && !baseServer.isShutdown()) {
			return false;
		}
		return true;
	}

	private Thread redisThread;
	
	@Override
	public void run() {
		Thread.currentThread().setName("AsyncIO:" +_index);
		// The Redis thread starts only when a RedisTemplate is configured; otherwise only queued
		// channels are served.
		if(server.getRedisTemplate() != null){
			redisThread = new Thread(new RedisThread());
			redisThread.setDaemon(true);
			redisThread.setName("AsyncRedis:"+_index);
			redisThread.start();
		}
		
		while(!isShutdown()){
			synchronized(syncObj){
				try {
					// The 100 ms timeout bounds how long queued channels wait, even when nothing
					// notifies syncObj.
					syncObj.wait(100);
				} catch (InterruptedException e){
					// On interruption the Redis thread is stopped too, and run returns without
					// draining channels still in the queue.
					if(redisThread != null) {
						try{
							redisThread.interrupt();
						}catch(Throwable e2){}
					}
					e.printStackTrace();
					return;
				}
			}
			SingleInputChannel channel = sendQueue.poll();
			while(channel != null){
				// Channels already answered were set not alive by SingleInputChannel.sendToClient,
				// so they are skipped rather than written twice.
				if(channel.isAlive()){
					try {
						channel.sendToClient(null);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				channel = sendQueue.poll();
			}
		}
		if(redisThread != null) {
			try{
				redisThread.interrupt();
			}catch(Throwable e2){}
		}
	}
	
	// Delivers results published to Redis for handles registered in process()
	private class RedisThread implements Runnable{
		@Override
		public void run() {
			// Loops until the wait is interrupted; because the wait is timed, the handle queue is
			// polled at least every 100 ms.
			for(;;){
				synchronized(sendHanleQueue){
					try {
						sendHanleQueue.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				String handle = sendHanleQueue.poll();
				while(handle != null){
					// remove claims the handle, so a handle signalled twice is delivered once and
					// a handle already cleared is ignored.
					SingleInputChannel channel = redisChannels.remove(handle);
					if(channel != null && channel.isAlive() && server != null){
						RedisTemplate<String, String> redisTemplate = server.getRedisTemplate();
						// The result text is read from the response key for the handle; missing or
						// blank text leaves result null.
						String hpResponse = redisTemplate.boundValueOps((RedisConstants.REDIS_RESPONSE_PREFIX + handle)).get();
						hpResponse = StringUtils.trim(hpResponse);
						DirectFileResponse result = null;
						if(!StringUtils.isEmpty(hpResponse)) {
							result = DefaultFileResponse.fromJson(hpResponse);
						}
						try {
							if(result == null) {
								result = channel.getCommonRequest().createErrorResponse("处理完毕，但未获取到处理结果.");
								// Clearing the raw text makes the client receive the serialized
								// error response and leaves the saved record without a JSON
								// result.
								hpResponse = null;
							}
							UploadParams params = getUploadParams(result,hpResponse,handle);
							// The result is saved before the client is answered; an IOException
							// from either skips straight to cleanup.
							proxyFileService.saveProcessResult(params);
							channel.sendToClient(null, result,hpResponse);
						} catch (IOException e1) {
							e1.printStackTrace();
						}finally {
							try{
								// The pending-work key is deleted and the request closed whatever
								// happened above; a failure of the delete is ignored.
								redisTemplate.delete((RedisConstants.REDIS_TODO_HANDLE_PREFIX + handle));
							}catch(Exception e2){}
							try{
								channel.getCommonRequest().close();
							}catch(IOException e2){
								e2.printStackTrace();
							}
						}
									
					}
					handle = sendHanleQueue.poll();
				}
			}
		}
		
	}
	public void process(SingleInputChannel channel, DirectProxyRequest req) throws IOException {
		channel.setClientProxy(this);
		channel.setCommonRequest(req);
		UploadParams params = req.createParams();
		// When the upload is rejected, the client is answered at once, preferring the process code
		// and message over the exception.
		// The channel is stored before the listener is registered, so a signal cannot arrive
		// for a handle that has no channel yet.
		this.redisChannels.put(req.getHandle(), channel);
		baseServer.registerRedisListener(req.getHandle(), sendHanleQueue);
		if(!this.proxyFileService.saveAndUploadReport(params)){
			// The listener registered just above is removed, so no later signal is looked up for
			// this handle.
			clearHandle(req.getHandle());
			DirectFileResponse result = null;
			if(!StringUtils.isEmpty(params.getProcessCode())) {
				result = channel.getCommonRequest().createErrorResponse(params.getProcessCode(),params.getProcessMessage());
			} else{
				result = channel.getCommonRequest().createErrorResponse(params.getException());
			}
			channel.sendToClient(null, result,null);
		}
	}
	public int getChannelType() {
		return CHANNEL_TYPE;
	}
	
	/**
	 * Builds the record passed to saveProcessResult, using the handle as its direct id; jsonResult
	 * is null when no usable result text was read.
	 */
	private UploadParams getUploadParams(DirectFileResponse res,String jsonResult,String handle){
		UploadParams result = new UploadParams();
		result.setDirectId(handle);
		result.setProcessCode(res.getProcessCode());
		result.setProcessMessage(res.getProcessMessage());
		result.setJsonResult(jsonResult);
		return result;
	}
}
