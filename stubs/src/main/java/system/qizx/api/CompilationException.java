// Stand-in for system.qizx.api.CompilationException, a class of a library no registry serves; called members only.
package system.qizx.api;

public class CompilationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CompilationException(String message) {
		super(message);
	}

	public CompilationException(String message, Throwable cause) {
		super(message, cause);
	}
}
