// Stand-in for the maker's org.xbrl.word.common.WordServerBase (library not served by any registry): the host the
// processors plug into. startup() runs initializeServer() (unless the caller already did), then starts on threads of
// their own: the workers of protocol requests (one per processor made from the classes given to registerProcessor /
// registerQueryProcessor), every registered Redis processor and post processor, every async IO channel, and the
// monitor that runs each MonitorAction every getPeriod() ms. close() stops and closes them all.
// Settings read here: validate.thread.count, query.thread.count (workers per processor class, default 1),
// validate.word.enabled (default true), sync.wait.process.timeout (ms, default 60000), SSE_REPORT_HOME.
package org.xbrl.word.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.db.DBWriteService;
import org.xbrl.word.common.db.DummyDBWriteService;
import org.xbrl.word.common.db.Repository;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.common.exception.ServerNotStartupException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.moniter.MonitorAction;
import org.xbrl.word.common.moniter.SmonThread;
import org.xbrl.word.common.moniter.TimerWrapper;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.processor.WordProcessor;
import org.xbrl.word.common.protocol.OnlineRecord;
import org.xbrl.word.common.protocol.QueryDataRequest;
import org.xbrl.word.common.protocol.QueryRequest;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;

public class WordServerBase implements ServerContext, Closeable {
	private final StartupParams startupParams;
	private final CacheManager cacheManager = new CacheManager();
	private final Repository repository;
	private final OnlineRedo onlineRedo;
	private volatile DBWriteService dbWriteService = new DummyDBWriteService();

	private volatile boolean shutdown;
	private volatile boolean suspend;
	private boolean started;
	/** Set once initializeServer() has run, or a protocol processor was registered (the caller ran it itself). */
	private boolean initialized;

	private final List<Class<? extends WordProcessor>> validateProcessorClasses = new ArrayList<Class<? extends WordProcessor>>();
	private final List<Class<? extends WordProcessor>> queryProcessorClasses = new ArrayList<Class<? extends WordProcessor>>();
	private final BlockingQueue<WordRequest> validateQueue = new LinkedBlockingQueue<WordRequest>();
	private final BlockingQueue<WordRequest> queryQueue = new LinkedBlockingQueue<WordRequest>();

	private final List<RedisProcessor> redisProcessors = new CopyOnWriteArrayList<RedisProcessor>();
	private final List<RedisProcessor> redisPostProcessors = new CopyOnWriteArrayList<RedisProcessor>();
	private final Map<Integer, MultipleChannelProcessor> asyncIOProcessors = new LinkedHashMap<Integer, MultipleChannelProcessor>();
	private final Map<Object, Thread> threads = Collections.synchronizedMap(new LinkedHashMap<Object, Thread>());

	private final List<TimerWrapper> timers = new ArrayList<TimerWrapper>();
	private SmonThread monitor;
	private ScheduledExecutorService deleteExecutor;

	private final Map<String, HandleSync> redisListeners = Collections.synchronizedMap(new HashMap<String, HandleSync>());

	public WordServerBase(StartupParams params) {
		this.startupParams = params != null ? params : new StartupParams();
		this.repository = new Repository(this.startupParams);
		String reportHome = getReportHome();
		this.onlineRedo = new OnlineRedo(reportHome == null || reportHome.length() == 0 ? null
				: StorageGate.makePath(reportHome, "redo"));
	}

	/**
	 * Settings of the console start: the classpath resource /config.properties (the file the web application ships),
	 * else config.properties in the working directory.
	 */
	public static StartupParams loadDefaultStartupParams() {
		StartupParams params = new StartupParams();
		try {
			if (WordServerBase.class.getResource("/config.properties") != null)
				params.load("/config.properties");
			else if (new File("config.properties").isFile())
				params.load("config.properties");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return params;
	}

	/** Registers the server's processors; called by startup() when the caller has not done it. */
	public void initializeServer() throws ServerException {
	}

	public synchronized void startup() throws ServerException {
		if (started)
			return;
		if (!initialized)
			initializeServer();
		initialized = true;
		shutdown = false;
		suspend = false;

		startRequestWorkers(validateProcessorClasses, validateQueue, "validate.thread.count", "WordValidate");
		startRequestWorkers(queryProcessorClasses, queryQueue, "query.thread.count", "WordQuery");
		for (RedisProcessor p : redisProcessors)
			startThread(p, p, "RedisProcessor");
		for (RedisProcessor p : redisPostProcessors)
			startThread(p, p, "RedisPostProcessor");
		synchronized (asyncIOProcessors) {
			for (MultipleChannelProcessor channel : asyncIOProcessors.values())
				startThread(channel, channel, "AsyncIO");
		}
		synchronized (timers) {
			monitor = new SmonThread("Server Monitor");
			for (TimerWrapper tw : timers)
				monitor.schedule(tw);
		}
		started = true;
	}

	/** Stops every thread the server started (waiting up to 5 s for each), then closes the processors. */
	@Override
	public synchronized void close() {
		shutdown = true;
		started = false;
		for (RedisProcessor p : redisProcessors)
			p.stop();
		for (RedisProcessor p : redisPostProcessors)
			p.stop();
		synchronized (timers) {
			if (monitor != null) {
				monitor.stop();
				monitor = null;
			}
			// A TimerTask runs on one timer only; fresh wrappers let a later startup schedule the actions again.
			for (int i = 0; i < timers.size(); i++)
				timers.set(i, new TimerWrapper(timers.get(i).getAction()));
		}
		List<Thread> list;
		synchronized (threads) {
			list = new ArrayList<Thread>(threads.values());
			threads.clear();
		}
		for (Thread t : list)
			t.interrupt();
		for (Thread t : list) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		for (RedisProcessor p : redisProcessors)
			closeQuietly(p);
		for (RedisProcessor p : redisPostProcessors)
			closeQuietly(p);
		if (deleteExecutor != null) {
			// Files waiting for deletion are deleted now.
			for (Runnable r : deleteExecutor.shutdownNow())
				r.run();
			deleteExecutor = null;
		}
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void startThread(Object key, Runnable runnable, String name) {
		Thread t = new Thread(runnable, name);
		t.setDaemon(true);
		threads.put(key, t);
		t.start();
	}

	private void startRequestWorkers(List<Class<? extends WordProcessor>> classes, BlockingQueue<WordRequest> queue,
			String countKey, String name) throws ServerException {
		int count = Math.max(1, startupParams.getInt32(countKey, 1));
		for (Class<? extends WordProcessor> cls : classes) {
			for (int i = 0; i < count; i++) {
				WordProcessor processor;
				try {
					processor = cls.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new ServerException("cannot create processor " + cls.getName() + ": " + e.getMessage(), e);
				}
				processor.setServerContext(this);
				RequestWorker worker = new RequestWorker(queue, processor);
				startThread(worker, worker, name + "-" + cls.getSimpleName() + "-" + i);
			}
		}
	}

	/** Takes requests from its queue and runs them through its processor, handing each response to the channels. */
	private class RequestWorker implements Runnable {
		private final BlockingQueue<WordRequest> queue;
		private final WordProcessor processor;

		RequestWorker(BlockingQueue<WordRequest> queue, WordProcessor processor) {
			this.queue = queue;
			this.processor = processor;
		}

		@Override
		public void run() {
			while (!shutdown && !Thread.currentThread().isInterrupted()) {
				WordRequest request;
				try {
					request = queue.poll(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					break;
				}
				if (request == null)
					continue;
				WordResponse response;
				try {
					request.getTraceMemo().setProcessStartTime(new Date());
					response = processor.process(request);
				} catch (Throwable e) {
					e.printStackTrace();
					getDbWriteService().occurException(processor.getClass().getName(),
							e instanceof Exception ? (Exception) e : new Exception(e));
					response = createErrorResponse(request, e);
				}
				if (request.getTraceMemo().getProcessEndTime() == null)
					request.getTraceMemo().setProcessEndTime(new Date());
				for (InputChannel channel : request.getInputChannels()) {
					try {
						if (channel.isAlive())
							channel.send(response);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private static WordResponse createErrorResponse(WordRequest request, Throwable e) {
		ValidateResponse response = new ValidateResponse();
		if (request instanceof ValidateRequest) {
			ValidateRequest vr = (ValidateRequest) request;
			response.setValidateID(vr.getValidateID());
			response.setBulletinID(vr.getBulletinID());
			response.setCompanyCode(vr.getCompanyCode());
		}
		response.setValidateResult(ValidateResultType.APP_EXCEPTION);
		response.setSummaryMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		return response;
	}

	/** The validate workers: one processor of the class per validate.thread.count. */
	public void registerProcessor(Class<? extends WordProcessor> processorClass) {
		initialized = true;
		if (processorClass != null && !validateProcessorClasses.contains(processorClass))
			validateProcessorClasses.add(processorClass);
	}

	/** The query workers: one processor of the class per query.thread.count. */
	public void registerQueryProcessor(Class<? extends WordProcessor> processorClass) {
		initialized = true;
		if (processorClass != null && !queryProcessorClasses.contains(processorClass))
			queryProcessorClasses.add(processorClass);
	}

	/** Runs the processor's run() on its own thread (now, or at startup) until close(), which stops it. */
	public void registerRedisProcessor(RedisProcessor processor) {
		registerRedis(processor, redisProcessors, "RedisProcessor");
	}

	/** Like registerRedisProcessor, kept in the list of post processors. */
	public void registerRedisPostProcessor(RedisProcessor processor) {
		registerRedis(processor, redisPostProcessors, "RedisPostProcessor");
	}

	private synchronized void registerRedis(RedisProcessor processor, List<RedisProcessor> list, String name) {
		if (processor == null || list.contains(processor))
			return;
		processor.setServerContext(this);
		list.add(processor);
		if (started)
			startThread(processor, processor, name);
	}

	public List<RedisProcessor> getRedisProcessors() {
		return redisProcessors;
	}

	public List<RedisProcessor> getRedisPostProcessors() {
		return redisPostProcessors;
	}

	/** Creates the channel (no-argument constructor), sets it up with the next index and runs it on its own thread. */
	public synchronized void registerAsyncIOProcessor(int channelType, Class<? extends MultipleChannelProcessor> channelClass)
			throws ServerException {
		MultipleChannelProcessor channel;
		try {
			channel = channelClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServerException("cannot create channel " + channelClass.getName() + ": " + e.getMessage(), e);
		}
		synchronized (asyncIOProcessors) {
			MultipleChannelProcessor old = asyncIOProcessors.get(Integer.valueOf(channelType));
			if (old != null) {
				Thread t = threads.remove(old);
				if (t != null)
					t.interrupt();
			}
			channel.setup(this, asyncIOProcessors.size());
			asyncIOProcessors.put(Integer.valueOf(channelType), channel);
		}
		if (started)
			startThread(channel, channel, "AsyncIO");
	}

	/** The channel registered for the type, or null. */
	public MultipleChannelProcessor getMultipleClientChannel(int channelType) {
		synchronized (asyncIOProcessors) {
			return asyncIOProcessors.get(Integer.valueOf(channelType));
		}
	}

	/** Runs the action every getPeriod() ms while the server runs; an action is registered once. */
	public void registerMoniter(MonitorAction action) {
		if (action == null)
			return;
		synchronized (timers) {
			for (TimerWrapper tw : timers) {
				if (tw.getAction() == action)
					return;
			}
			TimerWrapper tw = new TimerWrapper(action);
			timers.add(tw);
			if (monitor != null)
				monitor.schedule(tw);
		}
	}

	public void unregisterMoniter(MonitorAction action) {
		synchronized (timers) {
			for (int i = timers.size() - 1; i > -1; i--) {
				if (timers.get(i).getAction() == action) {
					timers.get(i).cancel();
					timers.remove(i);
				}
			}
		}
	}

	/** Keeps the object a waiter for the handle's Redis response waits on (see getRedisListeners). */
	public void registerRedisListener(String handle, Object syncObject) {
		if (handle != null && syncObject != null)
			redisListeners.put(handle, new HandleSync(syncObject));
	}

	public void unregisterRedisListener(String handle) {
		if (handle != null)
			redisListeners.remove(handle);
	}

	/** Handle to waiter; synchronized on itself. */
	public Map<String, HandleSync> getRedisListeners() {
		return redisListeners;
	}

	/** The channel a request came in by; the server sets it on validate requests that have none. */
	protected int getRequestChannel(WordRequest request) {
		return 0;
	}

	/**
	 * Queues the request for the workers of its kind (query and data query requests for the query workers, the
	 * others for the validate workers); its input channels get the response.
	 */
	public boolean enqueRequest(WordRequest request) throws ServerException {
		if (!started || shutdown || suspend)
			throw new ServerNotStartupException("server is not started");
		if (request == null)
			return false;
		boolean query = request instanceof QueryRequest || request instanceof QueryDataRequest;
		if ((query ? queryProcessorClasses : validateProcessorClasses).isEmpty())
			throw new ServerException("no processor for " + request.getProcessType() + " requests");
		if (request instanceof ValidateRequest && ((ValidateRequest) request).getChannel() == 0)
			((ValidateRequest) request).setChannel(getRequestChannel(request));
		if (request.getTraceMemo().getRequestTime() == null)
			request.getTraceMemo().setRequestTime(new Date());
		return (query ? queryQueue : validateQueue).offer(request);
	}

	@Override
	public void enqueAsyncRequest(WordRequest request) throws ServerException {
		enqueRequest(request);
	}

	/** Drops the cached values of the type (or of one key) here and in every processor. */
	public void clearCache(CacheType type) {
		clearCache(type, null);
	}

	public void clearCache(CacheType type, String key) {
		cacheManager.clearCache(type, key);
		List<RedisProcessor> all = new ArrayList<RedisProcessor>(redisProcessors);
		all.addAll(redisPostProcessors);
		for (RedisProcessor p : all) {
			try {
				if (key == null)
					p.clearCache(type);
				else
					p.clearCache(type, key);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void deleteWhen(final String path, int delay, TimeUnit unit) {
		if (path == null)
			return;
		if (deleteExecutor == null) {
			deleteExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "Delete Files");
				t.setDaemon(true);
				return t;
			});
		}
		deleteExecutor.schedule(() -> FileUtils.deleteQuietly(new File(path)), delay, unit);
	}

	@Override
	public StartupParams getStartupParams() {
		return startupParams;
	}

	@Override
	public StartupParams getRunningParams() {
		return startupParams;
	}

	@Override
	public String getReportHome() {
		return startupParams.getReportHome();
	}

	@Override
	public StorageGate getStorageGate() {
		return new StorageGate(getReportHome());
	}

	@Override
	public Repository getRepository() {
		return repository;
	}

	@Override
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public DBWriteService getDbWriteService() {
		return dbWriteService;
	}

	public void setDbWriteService(DBWriteService dbWriteService) {
		this.dbWriteService = dbWriteService != null ? dbWriteService : new DummyDBWriteService();
	}

	public void setResourceResolver(ResourceResolver resourceResolver) {
	}

	public void setPooledProcessorFactory(BasePooledProcessorFactory factory) {
	}

	@Override
	public OnlineRedo getOnlineRedo() {
		return onlineRedo;
	}

	@Override
	public boolean isShutdown() {
		return shutdown;
	}

	@Override
	public boolean isSuspend() {
		return suspend;
	}

	/** Whether Word validation runs here: a validate processor is registered and validate.word.enabled is on. */
	public boolean isValidateWordEnalbed() {
		return !validateProcessorClasses.isEmpty() && startupParams.getBoolean("validate.word.enabled", true);
	}

	/** How long a synchronous caller waits for a processing result, in milliseconds. */
	public long getSyncWaitProcessTimeout() {
		return startupParams.getInt32("sync.wait.process.timeout", 60000);
	}

	/**
	 * The validations taken in and not finished, one file redo_<validate id>.properties each in a folder (the
	 * report home's "redo"), so that they can be done again after a restart.
	 */
	public static class OnlineRedo {
		private final String folder;

		public OnlineRedo(String folder) {
			this.folder = folder;
		}

		private File getFile(String validateId) {
			StringBuilder name = new StringBuilder("redo_");
			for (char c : validateId.toCharArray())
				name.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
			return new File(folder, name.append(".properties").toString());
		}

		/** Records a validate request while it is unfinished, and forgets it once it has an end time. */
		public synchronized void append(WordRequest request) {
			if (!(request instanceof ValidateRequest) || folder == null)
				return;
			ValidateRequest vr = (ValidateRequest) request;
			if (vr.getValidateID() == null || vr.getValidateID().length() == 0)
				return;
			File file = getFile(vr.getValidateID());
			if (vr.getTraceMemo().getProcessEndTime() != null) {
				file.delete();
				return;
			}
			Properties props = new Properties();
			putValue(props, "requestId", vr.getRequestId());
			putValue(props, "validateId", vr.getValidateID());
			putValue(props, "bulletinId", vr.getBulletinID());
			putValue(props, "company", vr.getCompanyCode());
			putValue(props, "validateDir", vr.getTraceMemo().getValidateDir());
			try {
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					props.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private static void putValue(Properties props, String key, String value) {
			if (value != null)
				props.setProperty(key, value);
		}

		/** The recorded validations whose file names start with the prefix. */
		public synchronized List<OnlineRecord> getRedoRecords(String prefix) throws IOException {
			List<OnlineRecord> records = new ArrayList<OnlineRecord>();
			File[] files = folder == null ? null : new File(folder).listFiles();
			if (files == null)
				return records;
			for (File file : files) {
				if (!file.isFile() || (prefix != null && !file.getName().startsWith(prefix)))
					continue;
				Properties props = new Properties();
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				OnlineRecord rec = new OnlineRecord();
				rec.setRequestId(props.getProperty("requestId"));
				rec.setValidateId(props.getProperty("validateId"));
				rec.setBulletinId(props.getProperty("bulletinId"));
				rec.setCompany(props.getProperty("company"));
				rec.setValidateDir(props.getProperty("validateDir"));
				records.add(rec);
			}
			return records;
		}
	}
}
