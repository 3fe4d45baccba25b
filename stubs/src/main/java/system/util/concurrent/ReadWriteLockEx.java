// Stand-in for system.util.concurrent.ReadWriteLockEx, a class of a library no registry serves; called members
// only. A re-entrant read-write lock that tells which thread holds the write lock and since when.
package system.util.concurrent;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockEx extends ReentrantReadWriteLock {

	private static final long serialVersionUID = 1L;

	private volatile Date writeTime;

	public ReadWriteLockEx() {
		this(null, false);
	}

	/** The name (for diagnostics) is not kept. */
	public ReadWriteLockEx(String name, boolean fair) {
		super(fair);
	}

	/** Waits for and takes the read lock; returns true. */
	public boolean tryReadLock() {
		readLock().lock();
		return true;
	}

	public void releaseReadLock() {
		readLock().unlock();
	}

	/** Waits for and takes the write lock; returns true. */
	public boolean tryWriteLock() {
		writeLock().lock();
		if (getWriteHoldCount() == 1)
			writeTime = new Date();
		return true;
	}

	public void releaseWriteLock() {
		if (getWriteHoldCount() == 1)
			writeTime = null;
		writeLock().unlock();
	}

	/** The thread holding the write lock, or null. */
	public Thread getWriterThread() {
		return getOwner();
	}

	/** When the write lock was taken, or null when it is free. */
	public Date getWriteTime() {
		return writeTime;
	}
}
