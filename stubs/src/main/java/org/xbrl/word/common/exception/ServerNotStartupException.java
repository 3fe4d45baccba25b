// Stand-in for the maker's org.xbrl.word.common.exception.ServerNotStartupException (library not served by any
// registry): work was offered to a server that is not started.
package org.xbrl.word.common.exception;

public class ServerNotStartupException extends ServerException {
	private static final long serialVersionUID = 1L;

	public ServerNotStartupException(String message) {
		super(message);
	}
}
