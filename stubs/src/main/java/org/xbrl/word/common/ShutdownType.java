// Stand-in for the maker's org.xbrl.word.common.ShutdownType (library not served by any registry): how a server stops.
package org.xbrl.word.common;

public enum ShutdownType {
	/** Stop taking work and let running tasks end. */
	Normal,
	/** Stop at once, dropping queued tasks. */
	Abort
}
