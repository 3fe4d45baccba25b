/*
 * Unbounded concurrent queue of trace records whose offer also wakes threads waiting on its read
 * condition. The lock and both conditions are exposed, so a consumer must hold getLock() before
 * awaiting getReadCondition(), as Condition requires. Only offer takes the lock; the inherited
 * poll and peek do not.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xbrl.word.common.db.TraceInfo;

public class RequestTraceQueue extends ConcurrentLinkedQueue<TraceInfo> {

    private static final long serialVersionUID = 1L;
    private final Lock lock = new ReentrantLock();
    private final Condition canWrite = lock.newCondition();
    private final Condition canRead = lock.newCondition();

    @Override
    public boolean offer(TraceInfo e) {
        // The lock is held so that signalAll is legal and a waiting reader cannot miss the wakeup
        // between its check and its await.
        lock.lock();
        try {
            boolean ret = super.offer(e);
            canRead.signalAll();
            return ret;
        } finally {
            lock.unlock();
        }
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * Exposed for callers; this class itself never signals it.
     */
    public Condition getWriteConcition() {
        return canWrite;
    }

    public Condition getReadCondition() {
        return canRead;
    }

}
