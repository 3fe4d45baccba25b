/*
 * Checked exception that carries a message and, optionally, a cause.
 */
package net.obsavex.cloud.direct.clients.common;

public class DirectIoException extends Exception {
	private static final long serialVersionUID = 1L;

	public DirectIoException(String message, Exception e) {
		super(message, e);
	}

	public DirectIoException(String message) {
		super(message);
	}

}
