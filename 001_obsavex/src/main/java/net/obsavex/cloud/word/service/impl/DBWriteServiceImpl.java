/*
 * Queues trace records (validation requests, query requests and recorded exceptions) from any
 * caller and writes them to the database through Hibernate on one daemon writer thread. save and
 * occurException only add to the queue. startup launches run, which polls the queue, waits on the
 * queue's own lock and condition while it is empty, and hands each record to processTrace. The
 * writer keeps one Session bound to the session factory for its own thread, and resetSession
 * replaces it after long idle spells or after logSaveError marks it unhealthy. A failed write of a
 * validation or exception record is queued again unless the error is a result-set extraction
 * failure.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import net.obsavex.cloud.word.model.info.ExceptionInfo;
import net.obsavex.cloud.word.model.info.QueryInfo;
import net.obsavex.cloud.word.model.info.RequestInfo;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.DBWriteService;
import org.xbrl.word.common.db.TraceInfo;
import org.xbrl.word.common.db.TraceMemo;
import org.xbrl.word.common.protocol.ProtocolOccurException;
import org.xbrl.word.common.protocol.QueryRequest;
import org.xbrl.word.common.protocol.ValidateRequest;

public class DBWriteServiceImpl implements Runnable, DBWriteService {
    private RequestTraceQueue traceQueue;//保存Trace信息的队列
    private Thread writerThread;//写线程
    private static final Logger log = LoggerFactory.getLogger(DBWriteServiceImpl.class);

    /**
     * Taken from the queue in the constructor, so the writer's wait uses the queue's own lock
     * rather than a separate one.
     */
    private final Condition readCondition;
    private final Lock lock;
    /**
     * Cleared by logSaveError when a write fails with a connection-type error; processTrace checks
     * it before the next record and resets the session.
     */
    private boolean sessionHealthy = true;
    private SessionFactory sessionFactory;
    private ServerContext serverContext;
    /**
     * Re-read from the running params for every processed record, so the value set in the
     * constructor is only the starting one.
     */
    private String instanceId;

    /**
     * Volatile because stop() clears it from another thread while run() reads it on the writer
     * thread; run() itself sets it to true, so it reads false until the thread has started.
     */
    private volatile boolean running;

    public DBWriteServiceImpl(ServerContext svrContext, SessionFactory sessionFactory) {
        super();
        traceQueue = new RequestTraceQueue();
        lock = traceQueue.getLock();
        readCondition = traceQueue.getReadCondition();
        this.sessionFactory = sessionFactory;
        this.serverContext = svrContext;
        instanceId = svrContext.getRunningParams().getInstanceId();
    }

    /**
     * Null traces are ignored. Outside callers use this, and processTrace also calls it on the
     * writer thread to queue a failed record again, at the back of the queue.
     */
    @Override
    public final void save(TraceInfo trace) {
        if (trace != null) {
            traceQueue.add(trace);
        }
    }

    /**
     * 启动写线程
     */
    @Override
    public void startup() {
        // Marked as a daemon, so a writer still waiting on the queue does not hold the JVM open at
        // shutdown.
        writerThread = new Thread(this, "TRACE Writer");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    @Override
    public void stop() {
        // Clearing the flag ends the loop after the current record. The interrupt wakes a writer
        // blocked in await or in the ten-second sleep, which throws InterruptedException and
        // leaves run through its finally block.
        running = false;
        if (writerThread != null)
            writerThread.interrupt();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The writer's current Hibernate session. It is read and replaced only by resetSession, run
     * and processTrace, all of which run on the writer thread.
     */
    Session session = null;

    /**
     * Binding through TransactionSynchronizationManager is per thread, so this must run on the
     * writer thread. When a session already exists, it unbinds any holder, closes the session
     * (errors ignored), pauses 500 ms, then opens and binds a fresh one. On the first call no
     * session exists yet, and a holder already bound for this thread is reused. The result is true
     * only in that reuse case; after an old session has been closed it is always false.
     */
    private boolean resetSession() {
        boolean hasResource = TransactionSynchronizationManager.hasResource(sessionFactory);
        if (session != null) {
            if (hasResource) {
                TransactionSynchronizationManager.unbindResource(sessionFactory);
                hasResource = false;
            }
            try {
                session.close();
            } catch (Exception e) {
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!hasResource) {
            session = sessionFactory.openSession();
            try {
                TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
            } catch (IllegalStateException ex) {
                // An IllegalStateException whose message starts with "Already" is swallowed, which
                // leaves the newly opened session unbound; any other message is rethrown.
                if (ex.getMessage().startsWith("Already"))
                    ;
                else
                    throw ex;
            }
        } else {
            SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
            session = holder.getSession();
        }
        return hasResource;
    }

    @Override
    public void run() {
        // Records whether the first session came from an outside binding, so that the finally
        // block unbinds only a holder this writer bound itself.
        boolean hasResource = resetSession();

        try {
            running = true;
            TraceInfo trace;
            // Counts timed waits on the empty queue, each lasting at most one second, so it
            // roughly tracks idle seconds. It is reset only by the two session-reset checks, so
            // short idle spells add up across records.
            int restTimes = 0;
            while (running) {
                trace = traceQueue.poll();
                while (trace == null) {
                    lock.lock();
                    try {
                        ++restTimes;
                        // Wait at most one second.
                        readCondition.await(1000, TimeUnit.MILLISECONDS);
                        try {
                            // About 1800 waits of continuous idling trigger a reset even when no
                            // record arrives; a failure here is only logged, so the wait loop
                            // keeps going.
                            if (restTimes >= 1800) {
                                restTimes = 0;
                                resetSession();
                            }
                        } catch (Throwable ex) {
                            log.warn("rest session fail.", ex.getMessage());
                        }
                        trace = traceQueue.poll();
                    } finally {
                        lock.unlock();
                    }
                }

                if (trace != null) {
                    // After 300 or more waits since the last reset, the session is renewed before
                    // writing. Example: a record that arrives after 400 idle seconds causes a
                    // reset. After 2000 idle seconds the counter was zeroed at 1800 and stands
                    // near 200, so no reset happens.
                    if (restTimes >= 300) { // 5 minutes
                        restTimes = 0;
                        resetSession();
                    }

                    try {
                        processTrace(trace);
                    } catch (OutOfMemoryError ex) {
                        // On out-of-memory the writer pauses ten seconds and queues the same
                        // record again instead of dropping it; an interrupt during that sleep ends
                        // the writer.
                        log.error(ex.getMessage());
                        ex.printStackTrace();

                        Thread.sleep(10000);
                        traceQueue.add(trace);
                    } catch (RuntimeException ex) {
                        // Most database errors are caught inside processTrace. This catches
                        // failures outside those, such as while copying fields, and the record is
                        // dropped.
                        log.error(ex.getMessage());
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        log.error(ex.getMessage());
                        ex.printStackTrace();
                    }
                    trace = null;
                }
            }
        } catch (InterruptedException ex) {
            log.info("Thread Interrupted to Stop.");
        } catch (RuntimeException ex) {
            log.error(ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            log.error(ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Unbinds only when this writer did the first binding. The session is closed either
            // way, and the flag is cleared so isRunning reports the stop.
            if (!hasResource)
                TransactionSynchronizationManager.unbindResource(sessionFactory);
            try {
                session.close();
            } catch (Throwable ex) {
            }
            running = false;
        }
    }

    private void processTrace(TraceInfo trace) {
        // A connection-type failure on an earlier record left the flag false; renewing the session
        // here lets this record use a fresh connection.
        if (!sessionHealthy) {
            resetSession();
            sessionHealthy = true;
        }

        // Records with more than ten save attempts are skipped without writing; this method does
        // not raise the count itself.
        if (trace.getSaveTimes() > 10)
            return;
        instanceId = this.serverContext.getRunningParams().getInstanceId();

        if (trace instanceof ValidateRequest) {
            ValidateRequest vRequestInfo = (ValidateRequest) trace;
            TraceMemo traceMemo = vRequestInfo.getTraceMemo();

            RequestInfo requestInfo = new RequestInfo();
            requestInfo.setBulletinId(vRequestInfo.getBulletinID());
            requestInfo.setBulletinTitle(vRequestInfo.getBulletinTitle());
            requestInfo.setChannelId(vRequestInfo.getChannel());
            requestInfo.setCompanyCode(vRequestInfo.getCompanyCode());
            requestInfo.setInstanceId(this.instanceId);
            requestInfo.setDeptCode(vRequestInfo.getDeptCode());
            requestInfo.setSourceSystem(vRequestInfo.getSourceSystem());
            requestInfo.setProcessEndTime(traceMemo.getProcessEndTime());
            requestInfo.setProcessStartTime(traceMemo.getProcessStartTime());
            log.info("ValidateRequest requestId: " + vRequestInfo.getRequestId());
            requestInfo.setRequestId(vRequestInfo.getRequestId());
            // A missing request time falls back to the moment of writing.
            requestInfo.setRequestTime(traceMemo.getRequestTime() == null ? new Date() : traceMemo.getRequestTime());
            requestInfo.setResultMessage(traceMemo.getResultMessage());
            requestInfo.setResultType(traceMemo.getResultType());
            requestInfo.setTypeId(vRequestInfo.getTypeCode());
            requestInfo.setTypeName(vRequestInfo.getTypeName());
            requestInfo.setValidateDir(traceMemo.getValidateDir());
            requestInfo.setValidateId(vRequestInfo.getValidateID());
            requestInfo.setValidateReqFile(traceMemo.getValidateReqFile());
            requestInfo.setValidateResFile(traceMemo.getValidateResFile());
            requestInfo.setWordFileCount(traceMemo.getWordFileCount());
            requestInfo.setReportType(traceMemo.getReportType());
            requestInfo.setReportEndTime(traceMemo.getReportEndTime());
            requestInfo.setIndustry(traceMemo.getIndustry());
            requestInfo.setWordDoc(traceMemo.getWordDoc());
            requestInfo.setHtmlDoc(traceMemo.getHtmlDoc());
            requestInfo.setXbrlDoc(traceMemo.getXbrlDoc());
            requestInfo.setIntoMemo(traceMemo.getIntoMemo());
            requestInfo.setMemo(traceMemo.getMemo());
            requestInfo.setFileId(traceMemo.getFileId());
            requestInfo.setAttachFileId(traceMemo.getAttachFileId());
            requestInfo.setAnDate(traceMemo.getAnDate());
            requestInfo.setCommitTime(traceMemo.getCommitTime());
            requestInfo.setState(traceMemo.getState());
            requestInfo.setFileIdType(traceMemo.getFileIdType());
            requestInfo.setXbrlZipFileId(traceMemo.getXbrlZipFileId());
            requestInfo.setReqFileId(traceMemo.getReqFileId());
            requestInfo.setResultFileId(traceMemo.getResultFileId());

            String action = "";
            Transaction tran = null;
            try {
                // Clearing first drops entities left in the session by an earlier failed write. An
                // already active transaction is reused rather than a second one started.
                this.session.clear();
                tran = this.session.getTransaction();
                if (tran == null || tran.getStatus() != TransactionStatus.ACTIVE) {
                    tran = this.session.beginTransaction();
                }
                this.session.saveOrUpdate(requestInfo);
                // Copies the id back after saveOrUpdate, so the queued request holds the id that
                // Hibernate persisted.
                vRequestInfo.setRequestId(requestInfo.getRequestId());

                tran.commit();
                // Evicting keeps the long-lived session from holding every record it has written.
                this.session.evict(requestInfo);
            } catch (Exception ex) {
                logSaveError(ex, "SaveValidate");
                // A result-set extraction error drops the record. Any other failure queues it
                // again at the back, and then the transaction is rolled back.
                if (ex.getMessage().contains("could not extract ResultSet"))
                    ;
                else {
                    save(trace);
                }
                if (tran != null)
                    try {
                        tran.rollback();
                    } catch (Exception ex2) {
                        log.error("rollback exception : ", ex2);
                    }
            }
        } else if (trace instanceof QueryRequest) {
            QueryRequest query = (QueryRequest) trace;
            List<QueryRequest.QueryRow> rows = query.getRows();

            TraceMemo traceMemo = query.getTraceMemo();
            String action = "";
            // Null or empty row lists write nothing.
            if (rows != null && rows.size() > 0) {
                Transaction tran = null;
                try {
                    // Each row is saved and committed in its own transaction. If row three of five
                    // fails, rows one and two stay written, the loop stops and the rest are
                    // skipped. Query records are never queued again.
                    for (int idx = 0; idx < rows.size(); ++idx) {
                        QueryRequest.QueryRow qrow = rows.get(idx);
                        QueryInfo queryInfo = new QueryInfo();
                        queryInfo.setQueryId(qrow.getQueryId());
                        queryInfo.setQueryTime(traceMemo.getRequestTime());
                        queryInfo.setBulletinId(qrow.getBulletinID());
                        queryInfo.setCompanyCode(qrow.getCompanyCode());
                        queryInfo.setValidateId(qrow.getValidateID());
                        queryInfo.setProcessStartTime(traceMemo.getProcessStartTime());
                        queryInfo.setProcessEndTime(traceMemo.getProcessEndTime());
                        queryInfo.setInstanceId(this.instanceId);

                        this.session.clear();
                        tran = this.session.getTransaction();
                        if (tran == null || tran.getStatus() != TransactionStatus.ACTIVE) {
                            tran = this.session.beginTransaction();
                        }
                        this.session.saveOrUpdate(queryInfo);
                        qrow.setQueryId(queryInfo.getQueryId());

                        tran.commit();
                        this.session.evict(queryInfo);
                    }
                } catch (Exception ex) {
                    logSaveError(ex, "SaveQuery");
                    if (tran != null)
                        try {
                            tran.rollback();
                        } catch (Exception ex2) {
                        }
                }
            }
        } else if (trace instanceof ProtocolOccurException) {
            ProtocolOccurException pex = (ProtocolOccurException) trace;

            ExceptionInfo ex = new ExceptionInfo();
            ex.setExceptionMessage(pex.getEx() == null ? "" : pex.getEx().getMessage());
            ex.setExceptionWhere(pex.getWhere());
            // The occur time is when the writer saves the record, not when occurException was
            // called.
            ex.setOccurTime(new Date());
            Transaction tran = null;
            try {
                this.session.clear();
                tran = this.session.getTransaction();
                if (tran == null || tran.getStatus() != TransactionStatus.ACTIVE) {
                    tran = this.session.beginTransaction();
                }
                this.session.saveOrUpdate(ex);
                tran.commit();
            } catch (Exception ex2) {
                logSaveError(ex2, "SaveException");
                // Same rule as for validation records: the record is queued again unless the error
                // is a result-set extraction failure, then the transaction is rolled back.
                if (ex2.getMessage().contains("could not extract ResultSet"))
                    ;
                else {
                    save(trace);
                }
                if (tran != null)
                    try {
                        tran.rollback();
                    } catch (Exception ex3) {
                        log.error("rollback exception :", ex3);
                    }
            }
        }
    }

    /**
     * Judges from the message text and from the cause's class name whether the session's
     * connection is broken. In that case it sets sessionHealthy to false and logs nothing, so only
     * other failures reach the error log; processTrace sets the flag back to true after renewing
     * the session.
     */
    private void logSaveError(Exception ex, String action) {
        String text = ex.getMessage();
        if (text.contains("Provider is closed") || text.contains("Could not open connection")
                || text.contains("Already have an associated managed connection"))
            sessionHealthy = false;
        if (ex.getCause() != null) {
            String text2 = ex.getCause().getClass().getName();
            if (text2.endsWith("GetConnectionTimeoutException") || text2.endsWith("CommunicationsException"))
                sessionHealthy = false;
        }

        if (sessionHealthy)
            log.error("Trace Writer " + (action == null ? "" : action) + "：" + text);
    }

    @Override
    public void occurException(String where, Exception ex) {
        // Wraps the location and exception in a trace record, so the writer thread stores it
        // asynchronously like any other record.
        ProtocolOccurException pex = new ProtocolOccurException();
        pex.setEx(ex);
        pex.setWhere(where);

        save(pex);
    }

}
