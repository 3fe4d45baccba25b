// Stand-in for the maker's org.xbrl.word.common.db.TraceInfo (library not served by any registry): a record the
// database trace writer stores (requests and occurred exceptions).
package org.xbrl.word.common.db;

public interface TraceInfo {
	/** How many times the record was handed to a writer. */
	int getSaveTimes();
}
