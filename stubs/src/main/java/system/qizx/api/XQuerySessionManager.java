// Stand-in for system.qizx.api.XQuerySessionManager, a class of a library no registry serves; called members
// only. Makes query sessions that resolve relative URIs against a base URL.
package system.qizx.api;

import java.net.URL;

public class XQuerySessionManager {

	private final URL baseURL;

	public XQuerySessionManager(URL baseURL) {
		this.baseURL = baseURL;
	}

	public XQuerySession createSession() {
		return new XQuerySession(baseURL == null ? null : baseURL.toString());
	}
}
