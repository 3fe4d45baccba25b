/*
 * Plain holder for three string values: a path, a precheck result and a precheck message. Each
 * value is exposed through a getter and a setter, and no validation or derived state is involved.
 */
package net.obsavex.cloud.html.data;

public class SSFCheckResult {
	private String ssccPath;
	private String precheckResult;
	private String precheckMessage;

	public String getSsccPath() {
		return ssccPath;
	}

	public void setSsccPath(String ssccPath) {
		this.ssccPath = ssccPath;
	}

	public String getPrecheckResult() {
		return precheckResult;
	}

	public void setPrecheckResult(String precheckResult) {
		this.precheckResult = precheckResult;
	}

	public String getPrecheckMessage() {
		return precheckMessage;
	}

	public void setPrecheckMessage(String precheckMessage) {
		this.precheckMessage = precheckMessage;
	}
}
