/*
 * Async servlet listener that ends a direct-filing call when its async processing fails or times
 * out. In both cases it releases the handle from the multi-client channel, writes a "99" result
 * through the servlet, and marks the input channel not alive. Until setHandle is called, handle,
 * context and channel are null, so only the response is written. onComplete and onStartAsync do
 * nothing.
 */
package net.obsavex.cloud.direct.server.servlet;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletResponse;

import net.obsavex.cloud.direct.channel.MultipleClientChannel;
import net.obsavex.cloud.direct.channel.SingleInputChannel;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;

class DirectAsyncListener implements AsyncListener {

	private final DirectFileServlet xbrlTransferServlet;	// servlet对象
	private final DirectFileResponse validateResponse;	// 异步返回结果处理
	
	private String handle;		// 交易唯一标识
	private MultipleClientChannel context;	// 多请求-单应答消息通道
	private SingleInputChannel channel;		// 单一请求处理数据通道
	
	DirectAsyncListener(DirectFileServlet xbrlTransferServlet, DirectFileResponse validateResponse) {
		this.xbrlTransferServlet = xbrlTransferServlet;
		this.validateResponse = validateResponse;
	}
	
	/**
	 * Links this listener to a transaction handle and its channels so that onError and onTimeout
	 * can clean them up.
	 */
	void setHandle(final String handle, MultipleClientChannel context, SingleInputChannel channel) {
		this.handle = handle;
		this.context = context;
		this.channel = channel;
	}

	@Override
	public void onComplete(AsyncEvent asyncEvent) throws IOException {
	}

	@Override
	public void onError(AsyncEvent asyncEvent)
			throws IOException {
		if (context != null && handle != null) {
		  context.clearHandle(handle);
		}
		//发生异常时返回错误信息
		ServletResponse response = asyncEvent.getAsyncContext().getResponse();
		// The same response object passed at construction is changed in place before it is sent.
		validateResponse.setProcessResult("99", "直连报送过程发生异常!");
		xbrlTransferServlet.sendToClient(validateResponse, response);
		if (channel != null) {
		  channel.setAlive(false);
		}
	}

	@Override
	public void onStartAsync(AsyncEvent asyncEvent)
			throws IOException {
	}

	@Override
	public void onTimeout(AsyncEvent asyncEvent)
			throws IOException {
		if (context != null && handle != null) {
		  context.clearHandle(handle);
		}
		//同步超时时返回本次操作结束
		ServletResponse response = asyncEvent.getAsyncContext().getResponse();
		validateResponse.setProcessResult("99", "同步执行等待超时，请重新验证或查询!");
		xbrlTransferServlet.sendToClient(validateResponse, response);
		if (channel != null) {
		  channel.setAlive(false);
		}
	}

}
