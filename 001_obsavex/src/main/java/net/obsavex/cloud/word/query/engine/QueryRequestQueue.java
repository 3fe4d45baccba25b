/*
 * Request queue whose poll records each taken request in a shared in-progress map until finish
 * removes it, so optional duplicate checking in offer can reject requests that are queued or still
 * running. offer also signals the read condition, which runners obtain through getLock and
 * getReadCondition and await when poll returns null.
 */
package net.obsavex.cloud.word.query.engine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.obsavex.cloud.word.query.QueryRequest;

//查询请求队列
public class QueryRequestQueue extends ConcurrentLinkedQueue<QueryRequest> {
    private static final long serialVersionUID = 1L;
    private final Lock lock = new ReentrantLock();
    private final Condition canWrite = lock.newCondition(); //写条件
    private final Condition canRead = lock.newCondition(); //读条件
    /**
     * When false, offer accepts every element, including duplicates.
     */
    private final boolean checkExists;

    public Condition getWriteConcition() {
        return this.canWrite;
    }

    public QueryRequestQueue() {
        checkExists = false;
    }

    public QueryRequestQueue(ConcurrentHashMap<QueryRequest, Object> processingRequests) {
        this(processingRequests, false);
    }

    public QueryRequestQueue(ConcurrentHashMap<QueryRequest, Object> processingRequests, boolean checkExists) {
        this.processingRequests = processingRequests;
        this.checkExists = checkExists;
    }

    private ConcurrentHashMap<QueryRequest, Object> processingRequests;

    /**
     * Runs without the lock and relies on the concurrent queue. The map stores the request as its
     * own value, which the contains check in offer depends on, because contains on a
     * ConcurrentHashMap tests values.
     */
    public QueryRequest poll() {
        QueryRequest q = super.poll();
        if (q != null && processingRequests != null) {
            processingRequests.put(q, q); // 存储正在执行的请求
        }
        return q;
    }

    public void finish(QueryRequest req) {
        if (req != null && processingRequests != null) {
            processingRequests.remove(req); // 删除正在执行的请求
        }
    }

    @Override
    public boolean offer(QueryRequest e) {
        lock.lock();
        try {
            if (this.checkExists) {
                // Equality is QueryRequest.equals; a duplicate returns false without signalling
                // readers.
                if (super.contains(e)) {
                    return false;
                } else if (this.processingRequests != null && this.processingRequests.contains(e)) {
                    return false;
                }
            }
            boolean val = super.offer(e);
            // The lock is held both for the check-then-insert and because signalAll requires it.
            canRead.signalAll();
            return val;
        } finally {
            lock.unlock();
        }
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getReadCondition() {
        return canRead;
    }

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
