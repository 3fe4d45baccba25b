package net.obsavex.http.client;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request sent through a ClientPool: a path (appended to the pool's base URI) or a full
 * URL, a method, headers and a body written into getBody().
 */
public class Request {

	public enum RequestMethod {
		GET, POST;
	}

	private final String uri;

	private final RequestMethod method;

	/**
	 * LinkedHashMap keeps headers in the order they were first added; replacing a value keeps the
	 * header's original position.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	/**
	 * The future and timeout are volatile, so a value the pool sets from one thread is seen by a
	 * caller on another thread without locking.
	 */
	private volatile RequestFuture future;

	private volatile int timeOut;

	public Request(String uri, RequestMethod method) {
		this.uri = uri;
		this.method = method;
	}

	public String getUri() {
		return uri;
	}

	public RequestMethod getMethod() {
		return method;
	}

	/**
	 * Sets the header, replacing an earlier value of the same name.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * The body buffer; write the content into it before the request is sent.
	 */
	public ByteArrayOutputStream getBody() {
		return body;
	}

	/**
	 * The future of this request, set by the pool when the request is queued.
	 */
	public RequestFuture getFuture() {
		return future;
	}

	/**
	 * Package-private, so only classes of this package can attach the future or set the timeout.
	 */
	void setFuture(RequestFuture future) {
		this.future = future;
	}

	/**
	 * Milliseconds allowed for the answer, 0 for no limit.
	 */
	public int getTimeOut() {
		return timeOut;
	}

	void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
}
