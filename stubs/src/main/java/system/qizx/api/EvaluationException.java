// Stand-in for system.qizx.api.EvaluationException, a class of a library no registry serves; called members only.
package system.qizx.api;

public class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
