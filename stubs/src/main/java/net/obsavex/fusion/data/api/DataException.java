// Stand-in for net.obsavex.fusion.data.api.DataException, a class of a library no registry serves; called members only.
// A failure of the data pass.
package net.obsavex.fusion.data.api;

public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
