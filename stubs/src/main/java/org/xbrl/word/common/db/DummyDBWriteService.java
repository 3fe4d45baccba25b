// Stand-in for the maker's org.xbrl.word.common.db.DummyDBWriteService (library not served by any registry): the trace
// writer used when database tracing is off; it drops every record.
package org.xbrl.word.common.db;

public class DummyDBWriteService implements DBWriteService {
	@Override
	public void save(TraceInfo trace) {
	}

	@Override
	public void startup() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void occurException(String where, Exception ex) {
	}
}
