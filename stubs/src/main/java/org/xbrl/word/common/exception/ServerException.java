// Stand-in for the maker's org.xbrl.word.common.exception.ServerException (library not served by any registry): a
// failure of the server framework.
package org.xbrl.word.common.exception;

public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
