// Stand-in for the maker's org.xbrl.word.common.moniter.MonitorAction (library not served by any registry): a task the
// server's monitor runs every getPeriod() milliseconds.
package org.xbrl.word.common.moniter;

public interface MonitorAction extends Runnable {
	long getPeriod();

	void setPeriod(long period);

	/** Releases what the action holds; the one who registered it calls this. Nothing by default. */
	default void close() {
	}
}
