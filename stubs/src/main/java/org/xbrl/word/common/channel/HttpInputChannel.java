// Stand-in for the maker's org.xbrl.word.common.channel.HttpInputChannel (library not served by any registry): an
// input channel over one HTTP request/response pair, with the object its waiters wait on.
package org.xbrl.word.common.channel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpInputChannel implements InputChannel {
	private final HttpServletResponse response;
	private final Object syncObject;
	private volatile boolean alive = true;

	public HttpInputChannel(HttpServletRequest request, HttpServletResponse response) {
		this(request, response, null);
	}

	/** Waiters wait on syncObject; without one they wait on the channel itself. */
	public HttpInputChannel(HttpServletRequest request, HttpServletResponse response, Object syncObject) {
		this.response = response;
		this.syncObject = syncObject != null ? syncObject : this;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public Object getSyncObject() {
		return syncObject;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
