// Stand-in for the maker's org.xbrl.word.common.HandleSync (library not served by any registry): the object a waiter
// for a Redis response handle waits on, kept in the server's listener map.
package org.xbrl.word.common;

public class HandleSync {
	private final Object syncObject;

	public HandleSync(Object syncObject) {
		this.syncObject = syncObject;
	}

	public Object getSyncObject() {
		return syncObject;
	}
}
