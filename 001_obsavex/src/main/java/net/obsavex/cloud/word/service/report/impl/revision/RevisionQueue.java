/*
 * Concurrent queue of change-log entries shared by producers and one consumer. offer takes the
 * queue's lock and signals canRead, and ConcurrentLinkedQueue's add also goes through offer, so a
 * consumer waiting on that condition wakes when an entry arrives.
 */
package net.obsavex.cloud.word.service.report.impl.revision;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.obsavex.cloud.html.HtmlControlChangeLog;

public class RevisionQueue extends ConcurrentLinkedQueue<HtmlControlChangeLog> {
	private static final long serialVersionUID = 1L;
	public RevisionQueue() {
		super();
	}
	private final Lock lock = new ReentrantLock();
	private final Condition canWrite = lock.newCondition();
	private final Condition canRead = lock.newCondition();
	/**
	 * Condition requires the lock to be held while signalling; a consumer woken in await resumes
	 * once unlock runs.
	 */
	@Override
	public boolean offer(HtmlControlChangeLog e) {
		lock.lock();
		try {
			boolean b = super.offer(e);
			canRead.signalAll();
			return b;
		} finally {
			lock.unlock();
		}
	}
	
	public Lock getLock() {
		return lock;
	}
	
	public Condition getWriteConcition() {
		return canWrite;
	}
	
	public Condition getReadCondition() {
		return canRead;
	}

}
