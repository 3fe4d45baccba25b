// Stand-in for the maker's org.xbrl.word.common.protocol.ProtocolOccurException (library not served by any
// registry): the trace record of an exception that occurred while serving requests (where, and the exception).
package org.xbrl.word.common.protocol;

import org.xbrl.word.common.db.TraceInfo;

public class ProtocolOccurException implements TraceInfo {
	private Exception ex;
	private String where;

	public Exception getEx() {
		return ex;
	}

	public void setEx(Exception ex) {
		this.ex = ex;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	@Override
	public int getSaveTimes() {
		return 0;
	}
}
