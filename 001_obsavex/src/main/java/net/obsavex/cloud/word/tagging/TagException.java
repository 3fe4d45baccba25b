package net.obsavex.cloud.word.tagging;

/**
 * Why smart tagging of a document failed; kept on the TagSummary instead of being thrown.
 */
public class TagException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so its stack trace is not lost.
	 */
	public TagException(String message, Throwable cause) {
		super(message, cause);
	}
}
