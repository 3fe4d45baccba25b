// Stand-in for net.obsavex.xbrl.db.storage.XdbResults, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbResults {
	private final boolean fail;
	private final String failMessage;

	/**
	 * A failed result with that message.
	 */
	public XdbResults(String failMessage) {
		this.fail = true;
		this.failMessage = failMessage;
	}

	public boolean isFail() {
		return fail;
	}

	public boolean isEmptyFailMessage() {
		return failMessage == null || failMessage.isEmpty();
	}

	public String getFailMessage() {
		return failMessage;
	}
}
