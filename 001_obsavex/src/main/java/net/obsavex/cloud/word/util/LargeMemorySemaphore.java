/*
 * Limits how many threads may run a memory-heavy job at once, using one shared semaphore whose
 * permit count comes from SystemConfig. It also keeps a queue of RunningJob records for threads
 * holding a permit. A successful tryAcquire adds a record with a rising id, and release returns a
 * permit and drops the caller's record, so acquire and release are paired on the same thread. It
 * also reports on the write locks in CommonSync's lock map and can force them free: killThread and
 * killLockThread free the locks and interrupt the writer, and getKillThreadTable lists them as
 * HTML.
 */
package net.obsavex.cloud.word.util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.obsavex.cloud.word.config.SystemConfig;

import system.util.concurrent.ReadWriteLockEx;

public class LargeMemorySemaphore extends Semaphore {

	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily by getInstance, under the class lock.
	 */
	private static LargeMemorySemaphore instance;

	/**
	 * A snapshot of one permit holder. The thread name is copied when the record is built, and the
	 * thread itself is held only weakly, so a record does not keep a finished thread alive.
	 * release finds a record by comparing this reference with the current thread.
	 */
	public static class RunningJob {
		public final String threadName;
		public final String job;
		public final int jobId;
		final WeakReference<Thread> threadRef;
		public final String startTime;

		public String toString() {
			return "[" + jobId + "] " + threadName + " - " + job;
		}

		/**
		 * SimpleDateFormat is not thread-safe, so this static instance, shared by every
		 * constructor call, is used under its own lock.
		 */
		private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		/**
		 * startTime is local time to the second, in the pattern yyyy-MM-dd'T'HH:mm:ss.
		 */
		public RunningJob(Thread thread, String job, int id) {
			super();
			this.threadName = thread.getName();
			this.job = job;
			this.threadRef = new WeakReference<Thread>(thread);
			this.jobId = id;
			synchronized (dateFormat) {
				this.startTime = dateFormat.format(new Date());
			}
		}
	}

	/**
	 * An unbounded, thread-safe queue that keeps records in acquisition order.
	 */
	private final LinkedBlockingQueue<RunningJob> workers = new LinkedBlockingQueue<RunningJob>();

	/**
	 * Starts at 1 and uses getAndIncrement, so the first job is 1, the next is 2, and ids are
	 * never reused.
	 */
	private final AtomicInteger jobId = new AtomicInteger(1);

	/**
	 * Returns a copy, so callers can iterate it while other threads add or remove records.
	 */
	public List<RunningJob> getRunnningJobs() {
		return new ArrayList<RunningJob>(this.workers);
	}

	/**
	 * The permit count is read once here; a later change in SystemConfig does not resize the
	 * semaphore.
	 */
	private LargeMemorySemaphore() {
		super(SystemConfig.getInstance().getLargeMemorySemaphore());

		System.out.println("LargeMemorySemaphore = " + SystemConfig.getInstance().getLargeMemorySemaphore());
	}

	/**
	 * Does not block. A record is added only after the permit is won, so a failed attempt leaves
	 * workers unchanged.
	 */
	public boolean tryAcquire(String work) {
		boolean result = super.tryAcquire();

		if (result) {
			RunningJob job = new RunningJob(Thread.currentThread(), work, this.jobId.getAndIncrement());

			this.workers.add(job);
		}

		return result;
	}

	/**
	 * The timeout is in seconds. If the thread is interrupted while waiting, it prints the trace
	 * and returns false without adding a record.
	 */
	public boolean tryAcquire(String work, long timeout) {
		try {
			boolean result = super.tryAcquire(timeout, TimeUnit.SECONDS);

			if (result) {
				RunningJob job = new RunningJob(Thread.currentThread(), work, this.jobId.getAndIncrement());

				this.workers.add(job);
			}

			return result;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Overrides the plain Semaphore method, so untagged acquires are still recorded, with the job
	 * name "Unknown".
	 */
	public boolean tryAcquire() {
		return tryAcquire("Unknown");
	}

	/**
	 * Returns the permit first, then removes the first record whose thread is the caller. A thread
	 * holding two permits needs two calls to clear both records. A release made from another
	 * thread leaves the acquirer's record in place.
	 */
	public void release() {
		super.release();

		Thread thread = Thread.currentThread();
		RunningJob job = null;

		for (RunningJob aa : this.workers) {
			if (aa.threadRef.get() == thread) {
				job = aa;
				break;
			}
		}

		if (job != null) {
			this.workers.remove(job);
		}
	}

	/**
	 * Looks the record up by id and does nothing if none matches. The record is removed before the
	 * locks are freed and the thread is interrupted.
	 */
	public void killThread(int jobId) {
		RunningJob job = null;

		for (RunningJob aa : this.workers) {
			if (aa.jobId == jobId) {
				job = aa;
				break;
			}
		}

		if (job != null) {
			this.workers.remove(job);

			try {
				Thread thread = job.threadRef.get();

				freeLocksOwnedBy(thread);

				// Interrupting only signals the thread; it stops only when it checks its status or
				// blocks. The catch covers failures in both steps.
				thread.interrupt();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Frees, by key through CommonSync, every lock whose writer is this thread. Errors are
	 * swallowed here, so killThread still goes on to the interrupt.
	 */
	private void freeLocksOwnedBy(Thread thread) {
		try {
			for (Entry<String, ReadWriteLockEx> lockItem : this.getLocks().entrySet()) {
				if (lockItem.getValue().getWriterThread() == thread) {
					CommonSync.getInstance().freeLock(lockItem.getKey());
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public Map<String, ReadWriteLockEx> getLocks() {
		return CommonSync.getInstance().getLocks();
	}

	/**
	 * Shows only locks that have both a writer thread and a write time. Ids count shown rows only,
	 * so of three locks where the middle one is unheld, the table shows ids 1 and 2. Each row
	 * links back to runningJobs.jsp with the lock key as killLock.
	 */
	public String getKillThreadTable(String jsp) {
		StringBuilder sb = new StringBuilder(1024).append("<br /><b>写锁列表：</b><br />");

		sb.append("<table border='1' width='550'>");
		sb.append("<tr> <td>ID</td> <td>线程</td><td>锁定时间</td> <td>报告</td><td>操作</td></tr>");
		sb.append("<tr>");

		int id = 0;

		for (Entry<String, ReadWriteLockEx> lockItem : getLocks().entrySet()) {
			Thread thread = lockItem.getValue().getWriterThread();

			if (thread == null) {
				continue;
			}

			Date dt = lockItem.getValue().getWriteTime();

			if (dt == null) {
				continue;
			}

			sb.append("<td>").append(++id).append("</td>");
			sb.append("<td>").append(thread.toString()).append("</td>");
			sb.append("<td>").append(dt.toString()).append("</td>");
			sb.append("<td>").append(lockItem.getKey()).append("&nbsp;").append("</td>");
			sb.append("<td><a href='runningJobs.jsp?killLock=").append(lockItem.getKey()).append("'>结束线程</a></td>");
		}

		sb.append("</tr>");
		sb.append("</table>");

		return sb.toString();
	}

	/**
	 * 判断组锁定
	 * 
	 * @return 如果组内有任意一个锁定返回true，否则返回false
	 */
	public boolean isLocked() {
		// Only write holders count; a lock held only by readers does not make this true.
		for (Entry<String, ReadWriteLockEx> lockItem : CommonSync.getInstance().getLocks().entrySet()) {
			if (lockItem.getValue().getWriterThread() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing for an unknown key or a lock with no writer. The writer is read before the lock
	 * is freed, so the interrupt reaches the thread that held it.
	 */
	public void killLockThread(String reportKey) {
		ReadWriteLockEx lock = getLocks().get(reportKey);

		if (lock == null) {
			return;
		}

		Thread t = lock.getWriterThread();

		if (t == null) {
			return;
		}

		CommonSync.getInstance().freeLock(reportKey);

		t.interrupt();
	}

	/**
	 * "Permits" shows the configured total, not the count in use.
	 */
	public String toString() {
		return "Avail: " + this.availablePermits() + " Waiting: " + this.getQueueLength() + " Permits: "
				+ SystemConfig.getInstance().getLargeMemorySemaphore();
	}

	/**
	 * Compares free permits with the configured total: with 4 configured and 3 free it returns
	 * true; with all 4 free it returns false.
	 */
	public boolean isRunning() {
		if (SystemConfig.getInstance().getLargeMemorySemaphore() != this.availablePermits()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized, so concurrent first calls create just one instance.
	 */
	public synchronized static LargeMemorySemaphore getInstance() {
		if (instance == null) {
			instance = new LargeMemorySemaphore();
		}
		return instance;
	}

}
