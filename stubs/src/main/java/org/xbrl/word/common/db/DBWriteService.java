// Stand-in for the maker's org.xbrl.word.common.db.DBWriteService (library not served by any registry): writes trace
// records to the database.
package org.xbrl.word.common.db;

public interface DBWriteService {
	void save(TraceInfo trace);

	void startup();

	void stop();

	void occurException(String where, Exception ex);
}
