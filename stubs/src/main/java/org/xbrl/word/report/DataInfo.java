// Stand-in for the maker's org.xbrl.word.report.DataInfo (library not served by any registry):
// what value formatting found out about a value: whether it applies and whether its format was wrong;
// plain holder.
package org.xbrl.word.report;

public class DataInfo {
	private boolean applicable = true;
	private boolean formatError;

	/** Back to the start state: applicable, no format error. */
	public void reset() {
		applicable = true;
		formatError = false;
	}

	/** Whether the value applies. */
	public boolean isApp() {
		return applicable;
	}

	public void setApplicable(boolean applicable) {
		this.applicable = applicable;
	}

	public boolean isFormatError() {
		return formatError;
	}

	public void setFormatError(boolean formatError) {
		this.formatError = formatError;
	}
}
