// Stand-in for the maker's org.xbrl.word.common.io.UserToken (library not served by any registry): the account used to
// reach a remote file server.
package org.xbrl.word.common.io;

public interface UserToken {
	String getServer();

	int getPort();

	String getUserName();

	String getPassword();

	boolean isPassiveMode();
}
