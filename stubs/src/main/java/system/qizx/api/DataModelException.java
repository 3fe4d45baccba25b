// Stand-in for system.qizx.api.DataModelException, a class of a library no registry serves; called members only.
package system.qizx.api;

public class DataModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataModelException(String message) {
		super(message);
	}

	public DataModelException(String message, Throwable cause) {
		super(message, cause);
	}
}
