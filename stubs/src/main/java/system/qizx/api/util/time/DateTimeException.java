// Stand-in for system.qizx.api.util.time.DateTimeException, a class of a library no registry serves;
// called members only. Thrown when a date text cannot be parsed (unchecked here).
package system.qizx.api.util.time;

public class DateTimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DateTimeException(String message) {
		super(message);
	}
}
