/*
 * Runs queued query requests on two fixed thread pools: ordinary requests go through dbQueue and
 * warn-index requests through warnQueue. Each pool thread runs a QueryProcessorRunner that pairs
 * one queue with its own QueryProcessor. startup sizes both pools from StartupParams and must come
 * before enqueRequest, which routes each request by its type. A monitor runs registered timers,
 * including a keep-alive that touches idle processors' connections every minute. shutdown and
 * close stop the pools and reset the started flag.
 */
package net.obsavex.cloud.word.query.engine;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.query.engine.cache.QueryCacheManager;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.xbrl.word.common.ResourceResolver;
import org.xbrl.word.common.ShutdownType;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.exception.ServerNotStartupException;
import org.xbrl.word.common.impl.DefaultResourceResolver;
import org.xbrl.word.common.moniter.MonitorAction;
import org.xbrl.word.common.moniter.SmonThread;
import org.xbrl.word.common.moniter.TimerWrapper;

/**
 * 数据查询服务器.
 * 
 */
public class XdbQueryServer implements Closeable {
	/**
	 * Package-visible map handed to dbQueue, so the queue and this server share the same request
	 * store.
	 */
	final ConcurrentHashMap<QueryRequest, Object> dbRequests = new ConcurrentHashMap<QueryRequest, Object>();
	private QueryRequestQueue dbQueue = new QueryRequestQueue(this.dbRequests);

	final ConcurrentHashMap<QueryRequest, Object> warnRequests = new ConcurrentHashMap<QueryRequest, Object>();
	/**
	 * Built over its own map and with the extra true argument, unlike dbQueue.
	 */
	private QueryRequestQueue warnQueue = new QueryRequestQueue(this.warnRequests, true);

	private SmonThread monitor;
	private List<TimerWrapper> timers = new ArrayList<TimerWrapper>();
	private static final Logger log = LoggerFactory.getLogger(XdbQueryServer.class);
	private StartupParams startupParams;
	/**
	 * Only this flag is volatile; started and suspendFlag are plain fields that KeepAliveMonitor
	 * also reads.
	 */
	private volatile boolean shutdownFlag;
	private boolean started;
	private boolean suspendFlag;

	/** 系统监视. */
	public SmonThread getSystemMoniter() {
		// Lazily makes an unnamed monitor; startup replaces it with a named one.
		if (this.monitor == null)
			monitor = new SmonThread();
		return monitor;
	}

	/**
	 * 注册系统监视.
	 * 
	 * @param action 监视动作回调.
	 */
	public void registerMoniter(MonitorAction action) {
		if (action != null) {
			// Actions are matched by identity, so registering the same action twice keeps one
			// timer.
			boolean flag = false;
			for (TimerWrapper tw : timers) {
				if (tw.getAction() == action) {
					flag = true;
				}
			}
			if (!flag) {
				TimerWrapper tw = new TimerWrapper(action);
				timers.add(tw);

				// Before startup the timer is only stored; startup schedules every stored timer on
				// the new monitor.
				if (this.started && this.monitor != null) {
					this.monitor.schedule(tw);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Each timer is cancelled and swapped for a fresh wrapper around the same action, so a
		// later startup can schedule them again.
		this.shutdown(ShutdownType.Abort);
		if (this.monitor != null) {
			this.monitor.cancel();
			this.monitor.stop();
			this.monitor = null;
			int size = this.timers.size();
			for (int i = size - 1; i > -1; i--) {
				TimerWrapper tw = timers.get(i);
				tw.cancel();
				TimerWrapper ntw = new TimerWrapper(tw.getAction());
				this.timers.set(i, ntw);
			}
		}
	}

	public void shutdown() {
		shutdown(ShutdownType.Normal);
	}

	public void suspend() {
		suspendFlag = true;
	}

	public void shutdown(ShutdownType stopType) {
		// Clearing started makes enqueRequest reject new requests straight away.
		suspendFlag = false;
		this.started = false;
		if (stopType == null)
			stopType = ShutdownType.Normal;

		// 将关闭标识置为true.
		this.shutdownFlag = true;
		// Normal has no break, so it continues into the Abort steps. By then both executors are
		// null, so Abort only clears warnProcessors.
		switch (stopType) {
			case Normal:
				dbProcessors.clear();
				if (this.dbExecutor != null) {
					this.dbExecutor.shutdown();
					this.dbExecutor = null;
				}
				if (this.warnExecutor != null) {
					this.warnExecutor.shutdown();
					this.warnExecutor = null;
				}
			case Abort:
				dbProcessors.clear();
				warnProcessors.clear();
				if (this.dbExecutor != null) {
					// shutdownNow returns tasks that never started. Any that are Closeable are
					// closed, with errors ignored, and each one is logged.
					List<Runnable> list = this.dbExecutor.shutdownNow();
					if (list != null && list.size() > 0) {
						for (Runnable t : list) {
							// 是否未关闭连接.
							if (t instanceof Closeable) {
								try {
									Closeable cls = (Closeable) t;
									cls.close();
								}
								catch (Throwable ignore) {
								}
							}
							this.log.warn("Stop server, not process " + t.toString());
						}
					}
					this.dbExecutor = null;
				}
				if (this.warnExecutor != null) {
					List<Runnable> list = this.warnExecutor.shutdownNow();
					if (list != null && list.size() > 0) {
						for (Runnable t : list) {
							// 是否未关闭连接.
							if (t instanceof Closeable) {
								try {
									Closeable cls = (Closeable) t;
									cls.close();
								}
								catch (Throwable ignore) {
								}
							}
							this.log.warn("Stop server, not process " + t.toString());
						}
					}
					this.warnExecutor = null;
				}
		}
	}

	public boolean isShutdown() {
		return shutdownFlag;
	}

	public boolean isSuspend() {
		return suspendFlag;
	}

	/** 返回所有任务处理器是否都闲置. */
	public boolean isIdle() {
		// Only the db side is checked; warn queue and warn processors do not affect the result.
		if (dbQueue.size() > 0)
			return false;
		for (int i = dbProcessors.size() - 1; i > -1; i--) {
			if (!dbProcessors.get(i).isIdle())
				return false;
		}
		return true;
	}

	public boolean isQueryEnabled() {
		// Querying is enabled when either thread count is positive, e.g. DQ=0 and WQ=2 still
		// returns true.
		int idx1 = startupParams.getInt32("warn.index.thread.count", 0);
		int dqc = startupParams.getDbQueryThreadCount();
		if (dqc <= 0 && idx1 <= 0)
			return false;
		return true;
	}

	public void startup() throws ServerException {
		// A second startup is a no-op until shutdown clears started.
		if (this.started)
			return;
		this.shutdownFlag = false;
		int idx1 = startupParams.getInt32("warn.index.thread.count", 0);
		// 查询线程数.
		int dqc = startupParams.getDbQueryThreadCount();
		// Decides below whether the monitor and keep-alive are set up.
		boolean b2 = (idx1 > 0 || dqc > 0);
		System.out.println("Query Server Threads: DQ=" + dqc + " WQ=" + idx1);
		this.dbQueue.setEnabled(dqc > 0);
		// One processor and runner per thread over dbQueue, e.g. dqc=3 gives three threads each
		// with its own processor.
		if (this.dbExecutor == null && dqc > 0) {
			this.dbExecutor = Executors.newFixedThreadPool(dqc);
			for (int i = 0; i < dqc; i++) {
				QueryProcessor processor = this.createProcessor();
				if (processor != null) {
					dbProcessors.add(processor);
					QueryProcessorRunner qpr = new QueryProcessorRunner(this.dbQueue, processor, this);
					this.dbExecutor.execute(qpr);
				}
			}
		}

		if (this.warnExecutor == null && idx1 > 0) {
			// One extra thread runs the WarnIndexWatcher, e.g. idx1=2 gives a pool of 3, one
			// watcher and two runners.
			this.warnExecutor = Executors.newFixedThreadPool(idx1 + 1);
			this.warnQueue.setEnabled(true);
			WarnIndexWatcher watcherRunner = new WarnIndexWatcher(this, this.connection);
			this.warnExecutor.execute(watcherRunner);

			for (int i = 0; i < idx1; i++) {
				QueryProcessor processor = this.createProcessor();
				if (processor != null) {
					warnProcessors.add(processor);
					QueryProcessorRunner qpr = new QueryProcessorRunner(this.warnQueue, processor, this);
					this.warnExecutor.execute(qpr);
				}
			}
		}
		else {
			this.warnQueue.setEnabled(false);
		}

		// The monitor is rebuilt on every startup, while the keep-alive action is created and
		// registered only once.
		if (b2) {
			if (this.monitor != null)
				this.monitor.stop();
			if (this.keepAliveMonitor == null) {
				this.keepAliveMonitor = new KeepAliveMonitor();
				this.registerMoniter(this.keepAliveMonitor);
			}
			monitor = new SmonThread("XdbQuery Monitor");
			for (TimerWrapper tw : timers) {
				monitor.schedule(tw);
			}
		}
		this.started = true;
		this.suspendFlag = false;
	}

	public XdbQueryServer(StartupParams params) {
		this.startupParams = params;
		// Connection settings come from the DBIntoConfig singleton; the same connection object is
		// handed to the WarnIndexWatcher.
		XdbConnection conn = new XdbConnection();
		DBIntoConfig cfg = DBIntoConfig.getInstance();
		conn.setDriverClass(cfg.getDriverClass());
		conn.setUrl(cfg.getUrl());
		conn.setUserName(cfg.getUserName());
		conn.setPassword(cfg.getPassword());
		conn.setSyncTables(true);
		conn.setXdbSchema(cfg.getXdbSchema());
		conn.setProdSchema(cfg.getProdSchema());
		conn.setCatalogUpperCase(cfg.isCatalogUpperCase());
		conn.setMySQLRowFormat(cfg.getMySQLRowFormat());
		this.connection = conn;
	}

	public StartupParams getStartupParams() {
		return startupParams;
	}

	private ExecutorService dbExecutor;
	private ExecutorService warnExecutor;
	private final List<QueryProcessor> dbProcessors = new ArrayList<QueryProcessor>();
	private final List<QueryProcessor> warnProcessors = new ArrayList<QueryProcessor>();
	private KeepAliveMonitor keepAliveMonitor;
	private XdbConnection connection;
	private ResourceResolver resourceResolver;
	private QueryCacheManager cacheManager;

	public ResourceResolver getResourceResolver() {
		if (this.resourceResolver == null)
			this.resourceResolver = new DefaultResourceResolver();
		return resourceResolver;
	}

	public void setResourceResolver(ResourceResolver resourceResolver) {
		this.resourceResolver = resourceResolver;
	}

	private QueryProcessor createProcessor() throws ServerException {
		// Each call returns a new processor bound to this server, so no processors are shared
		// between threads.
		QueryProcessorImpl processor = new QueryProcessorImpl();
		processor.setServerContext(this);
		return processor;
	}

	public XdbConnection getConnection() {
		return connection;
	}

	public QueryCacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(EhCacheCacheManager cacheManager, CacheManager common) {
		// getCacheManager returns null until this is called.
		this.cacheManager = new QueryCacheManager(this, cacheManager, common);
	}

	/**
	 * 提交一个查询请求.
	 * 
	 * @param req 查询请求.
	 * @return true 接受成功; false 系统繁忙, 拒绝接受.
	 */
	public boolean enqueRequest(QueryRequest req) throws ServerException {
		// suspend leaves the worker threads running but makes this throw for every new request.
		if (!this.started || this.suspendFlag)
			throw new ServerNotStartupException("系统未正常启动，请联系管理员！");
		if (req == null)
			return false;
		if (req instanceof WarnIndexQueryRequest) {
			if (!this.warnQueue.isEnabled())
				throw new ServerException("参数未配置: warn.index.thread.count");
			int size = this.warnQueue.size();
			// Only the warn queue is capped: at size 400 one more request is still added, and from
			// 401 on requests are refused with false.
			if (size > 400)
				return false;// 队列已满, 拒绝接受.
			return this.warnQueue.add(req);
		}
		else {
			if (!this.dbQueue.isEnabled())
				throw new ServerException("参数未配置: db.query.thread.count");
			// The db queue has no size cap here, so its add result alone decides acceptance.
			return this.dbQueue.add(req);
		}
	}

	class KeepAliveMonitor implements MonitorAction {
		@Override
		public long getPeriod() {
			// Fixed at 60000 ms; setPeriod below ignores its argument.
			return 1 * 60 * 1000;
		}

		@Override
		public void setPeriod(long period) {

		}

		@Override
		public void run() {
			// Skips the round while suspended, shut down or not yet started.
			if (suspendFlag || shutdownFlag || !started)
				return;
			final List<QueryProcessor> list = dbProcessors;
			int cnt = list.size() - 1;
			for (int i = cnt; i > -1; i--) {
				QueryProcessor p = list.get(i);
				// Busy processors are skipped. Calling getConnection on an idle one keeps its
				// connection in use, and a call over 1000 ms is logged with the processor index.
				if (p.isIdle() && p instanceof QueryProcessorImpl) {
					QueryProcessorImpl qpi = (QueryProcessorImpl) p;
					try {
						long bt = System.currentTimeMillis();
						qpi.getConnection();
						long th = System.currentTimeMillis() - bt;
						if (th > 1000)
							log.info("keepAlive end:" + i + " " + th + "ms");
					} catch (Throwable err) {
						log.warn("query processor connection keepAlive:" + err.getMessage());
					}
				}
			}

			final List<QueryProcessor> list2 = warnProcessors;
			cnt = list2.size() - 1;
			for (int i = cnt; i > -1; i--) {
				QueryProcessor p = list2.get(i);
				if (p.isIdle() && p instanceof QueryProcessorImpl) {
					QueryProcessorImpl qpi = (QueryProcessorImpl) p;
					try {
						// Same touch for warn processors, without timing.
						qpi.getConnection();
					} catch (Throwable e) {
						log.warn("query processor connection keepAlive:" + e.getMessage());
					}
				}
			}
		}
	}
}
