/*
 * Unchecked exception that carries only a message and no cause.
 */
package net.obsavex.cloud.html.data;

public class InvalidInputException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidInputException(String message) {
		super(message);
	}
}
