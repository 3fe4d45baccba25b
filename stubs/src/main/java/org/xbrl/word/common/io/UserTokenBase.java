// Stand-in for the maker's org.xbrl.word.common.io.UserTokenBase (library not served by any registry): a user token that
// keeps what is set on it and read back.
package org.xbrl.word.common.io;

public class UserTokenBase implements UserToken {
	private String server;
	private String userName;
	private String password;
	private boolean passiveMode;

	@Override
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/** 0: no port is set, the client's default port is used. */
	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLocalRoot(String localRoot) {
	}

	@Override
	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	/** Whether EPSV is used with IPv4 too: no. */
	public boolean useEpsvWithIPv4() {
		return false;
	}
}
