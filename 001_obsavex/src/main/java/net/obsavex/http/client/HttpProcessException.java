package net.obsavex.http.client;

/**
 * A request could not be prepared, sent or answered.
 */
public class HttpProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpProcessException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure; the message is taken from the cause's toString.
	 */
	public HttpProcessException(Throwable cause) {
		super(cause);
	}
}
