/*
 * Base for channels fed by one servlet request: keeps the request and response pair and a volatile
 * alive flag, so a worker thread sees setAlive(false) from the servlet thread before deciding
 * whether to send.
 */
package net.obsavex.cloud.word.query.engine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpInputChannel implements InputChannel {
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public HttpInputChannel(HttpServletRequest req, HttpServletResponse resp) {
		this.request = req;
		this.response = resp;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	private volatile boolean alive = true;

	@Override
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean v) {
		this.alive = v;
	}
}
