/*
 * Persists HTML control change logs to cr_report_revision from one daemon thread. save enqueues
 * into a private RevisionQueue, startup launches run, and run drains up to ten entries per batch,
 * blocking on the queue's read condition while it is empty. Each batch goes to saveBatch, a JDBC
 * batch insert inside a transaction on one Hibernate session; rebindSession opens that session and
 * binds it to the thread through Spring's TransactionSynchronizationManager. logSaveError clears
 * connected on connectivity failures so the next batch reopens the session first, and stop ends
 * the loop by clearing running and interrupting the thread.
 */
package net.obsavex.cloud.word.service.report.impl.revision;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import net.obsavex.cloud.html.HtmlControlChangeLog;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 用同一个会话将修订历史批量保存到数据库表中。
 *
 */
public class RevisionWriter implements Runnable {
	private RevisionQueue  queue ;
	private Thread thread;
	private static final Logger logger = LoggerFactory.getLogger(RevisionWriter.class);
	private final Condition readCondition;
	private final Lock lock ;
	/**
	 * Cleared by logSaveError when a failure looks like lost connectivity; saveBatch then rebinds
	 * the session and sets it back before inserting.
	 */
	private boolean connected = true;
	private int bytesPerChar = 3;
	private int maxValueLength = 4000;
	private SessionFactory sessionFactory;
	public RevisionWriter(SessionFactory sessionFactory){
		this.queue = new RevisionQueue(); 
		// Lock and condition come from the writer's own queue, so the await in run pairs with the
		// signal that offer sends.
		this.lock = queue.getLock();
		this.readCondition = queue.getReadCondition();
		this.sessionFactory = sessionFactory;
	}

	/**
	 * 设置连接Oracle数据库的参数。 
	 */
	public void setOracle(){
		bytesPerChar = 3;
		maxValueLength = 4000;
	}

	/**
	 * 设置连接MySQL数据库的参数。
	 */
	public void setMySQL(){
		// With one byte per character, truncate cuts old and new values at 2000 characters,
		// against 1333 under the Oracle settings.
		bytesPerChar = 1;
		maxValueLength = 2000;
	}

	/**
	 * 等待保存数据库的实例。
	 * @param log
	 */
	final public void save(HtmlControlChangeLog log) {
		// A null entry is dropped; add passes through RevisionQueue.offer, which wakes a writer
		// waiting in run.
		if (log != null) queue.add(log);
	}

	/**
	 * 以守护进程启动保存
	 */
	public void startup(){
		this.thread = new Thread(this, "Revision Writer");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/**
	 * 在安全的状态下停止线程。
	 */
	public void stop(){
		// The interrupt is what ends the idle wait in run, whose inner loop does not check
		// running; it surfaces there as InterruptedException.
		this.running = false;
		if (thread != null) thread.interrupt();
	}

	/**
	 * 线程是否正在运行。
	 * @return
	 */
	public boolean isRunning() {
		return this.running;
	}

	Session session = null;
	private static final String INSERT_SQL =
			"insert into cr_report_revision(rev_id, report_id, page_id, old_value, new_value," +
					" user_id, user_name, rev_time, is_deleted, control_id, control_tag, pc_id)" +
					" values(?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Closes any current session, unbinding it first and pausing 500 ms, then opens a fresh one
	 * and binds it. When no session exists yet and a holder is already bound, that bound session
	 * is reused instead. Returns true only in that reuse case, which tells run's finally block not
	 * to unbind a holder it did not bind.
	 */
	private boolean rebindSession(){
		boolean bound = TransactionSynchronizationManager.hasResource(sessionFactory);
		if (session != null) {
			if (bound) {
				TransactionSynchronizationManager.unbindResource(sessionFactory);
				bound = false;
			}
			try {
				session.close();
			} catch (Exception ex) {}
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		if (!bound) { //获得session资源并绑定线程
			session = sessionFactory.openSession();
			try {
				TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
			} catch (IllegalStateException ex) {
				if (ex.getMessage().startsWith("Already")) {
						
				} else {
					throw ex;
				}
			}
		} else { //获得session资源
			session = ((SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory)).getSession();
		}
		return bound;
	}
	
	private volatile boolean running;

	@Override
	public void run() {
		boolean bound = rebindSession();
		try {

			running = true;
			int bufferSize = 10;
			List<HtmlControlChangeLog> list;
			// Counts timed waits over the writer's life and is reset only on reaching 300, i.e.
			// after 300 waits of up to one second each; the next non-empty batch then gets a fresh
			// session first.
			int waits = 0;
			while (running) {
				list = new ArrayList<HtmlControlChangeLog>();
				HtmlControlChangeLog log;
				for (int i = 0; i < bufferSize; i++) {
					log = this.queue.poll();
					if (log != null) list.add(log);
					else break;
				}
				// On an empty queue the writer blocks until one entry arrives, and that single
				// entry forms the batch; running is not rechecked inside this loop.
				if (list.isEmpty()) {
					log = this.queue.poll();
					while (log == null) {
						lock.lock();
						try {
							waits ++;
							// The first poll runs outside the lock, so a signal sent before the
							// wait starts goes unseen; the one-second timeout bounds how long the
							// entry waits then.
							readCondition.await(1000, TimeUnit.MILLISECONDS); //阻塞
							log = this.queue.poll();		
						} finally {
							lock.unlock();
						}						
					}
					if(log != null) list.add(log);
				}
				if (!list.isEmpty()) {
					if(waits >= 300){
						waits = 0;
						rebindSession();
					}
					try {
						this.saveBatch(list);
					} catch(OutOfMemoryError ex) {
						logger.error(ex.getMessage());
						ex.printStackTrace();
						Thread.sleep(10000);
						
						// Entries not marked saved are queued again; saveBatch marks a whole batch
						// saved when its insert fails with SQLException, so those are not retried.
						for(HtmlControlChangeLog  cl : list){
							if(!cl.isSaved()){
								this.save(cl);
							}
						}					
					} catch (RuntimeException ex) {
						logger.error(ex.getMessage());
						ex.printStackTrace();
					}  catch (Exception ex) {
						logger.error(ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
		} catch (InterruptedException e) {
			logger.info("Thread Interrupted to Stop.");
		} catch (RuntimeException e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} finally{
			// Only a holder that run bound itself is unbound; close failures are ignored, and
			// running is cleared so isRunning reports the exit.
			if (!bound) TransactionSynchronizationManager.unbindResource(sessionFactory);
			try {
				session.close();
			}catch(Throwable e){
						
			}
			this.running = false;
		}
	}

	/**
	 * A value whose character count times bytesPerChar exceeds maxLen is cut to maxLen /
	 * bytesPerChar characters, rounded down; null passes through. Under Oracle settings, 1500
	 * characters give 4500 > 4000, so the first 1333 are kept, and a user id with maxLen 32 keeps
	 * 10.
	 */
	private String truncate(String value,int maxLen) {
		if(value == null || value.length() * bytesPerChar <= maxLen) return value;
		int len = (int) (maxLen * 1.0 / bytesPerChar);
		if(value.length() < len) return value;
		return value.substring(0,len);
	}
	
	/**
	 * Reopens the session first when connected is false, clears the session cache, reuses an
	 * active transaction or begins one, and runs the inserts on the session's JDBC connection
	 * before committing.
	 */
	private void saveBatch(final List<HtmlControlChangeLog> list) {
		if (!connected) {
			rebindSession();
			connected = true;
		}
		Transaction trans = null;
		try {
			session.clear();
			trans = session.getTransaction();
			if (trans == null || trans.getStatus() != TransactionStatus.ACTIVE) 
				trans = session.beginTransaction();
			session.doWork(new Work() {
				@Override
				public void execute(Connection conn) throws SQLException {
					PreparedStatement stmt = null;
					try {
						stmt = conn.prepareStatement(INSERT_SQL);
						for (int i = 0; i < list.size(); i++) {
							final HtmlControlChangeLog log = list.get(i);
							String controlTag = log.getControlTag();
							// Entries with a null tag or one longer than 40 characters are left
							// out of the batch and stay unmarked.
							if(controlTag==null||controlTag.length()>40){
								logger.warn("ignore rev log: " + controlTag + " too long.");
								continue;
							}
							stmt.setLong(1, log.getRsid());
							stmt.setString(2, log.getReportId());
							stmt.setString(3, log.getPageId());
							stmt.setString(4, truncate(log.getOldValue(),maxValueLength));
							stmt.setString(5, truncate(log.getNewValue(),maxValueLength));
							stmt.setString(6, truncate(log.getUserId(),32));
							stmt.setString(7, truncate(log.getUserName(),50));	
							stmt.setTimestamp(8, log.getDate());
							stmt.setInt(9, log.isDeleted() ? 1 : 0);
							stmt.setInt(10, log.getControlId());
							stmt.setString(11, log.getControlTag());
							stmt.setInt(12, log.getParentControlId());
							stmt.addBatch();
						}
						stmt.executeBatch();
					} catch (SQLException e) {
						// The failure is logged and every entry in the list, skipped ones
						// included, is marked saved with times set to 100. The exception is not
						// rethrown, so the transaction still commits.
						logger.error("Save revision {}" , e);
						for (int i = 0; i < list.size(); i++) {
							final HtmlControlChangeLog log = list.get(i);
							logger.error("{}", log);
							log.setSaved(true);//出错的已标记为保存
							log.setTimes(100);//出错的修订历史不再尝试保存
						}
					} finally {
						if (stmt != null) {
							stmt.close();
							stmt = null;
						}
					}
				}
			});
			trans.commit();
		} catch (Exception ex) {
			logSaveError(ex,"SaveValidate");
			if (trans != null) {
				try {
					trans.rollback();
				} catch (Exception ex2) {
					logger.error("rollback exception : ", ex2);
				}
			}
		}
	}

	private void logSaveError(Exception ex,String title)  {
		final String msg = ex.getMessage();
		// These messages and cause names mark lost connectivity. They suppress the error log and
		// force a session rebind on the next batch. A null msg matches none of them.
		if (msg != null && (msg.contains("Provider is closed")
				|| msg.contains("Could not open connection")
				|| msg.contains("Already have an associated managed connection"))) {
			connected = false;
		}
		// Cause classes whose names end in GetConnectionTimeoutException or
		// CommunicationsException also clear connected, and the error is logged only while
		// connected stays true.
		if (ex.getCause() != null) {
			String causeName = ex.getCause().getClass().getName();
			if (causeName.endsWith("GetConnectionTimeoutException")
					|| causeName.endsWith("CommunicationsException")) {
				connected = false;
			}
		}
		if (connected) {
			logger.error("Revision Writer "+(title==null?"":title)+"："
					+ msg);
		}
	}

	public void occurException(String tag,Exception ex) {
		logger.error("revision save exception {}",tag, ex);
	}
}
