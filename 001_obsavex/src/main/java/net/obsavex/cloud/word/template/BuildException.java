package net.obsavex.cloud.word.template;

/**
 * Building or deploying a taxonomy from a template failed.
 */
public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so getCause returns it.
	 */
	public BuildException(String message, Throwable cause) {
		super(message, cause);
	}
}
