/*
 * Runs as a worker that drains a Redis list of report-initialization jobs. run binds a Hibernate
 * session to the thread when none is bound. It then pops HtmlDataQueueContext items with a
 * one-second timeout until stop() is called, and processes each one. Each job loads its report,
 * runs initReportNew with the job's parameters, and merges the outcome into a per-handle
 * ReportInitResult kept in Redis for one day. Failures are recorded in that result rather than
 * thrown. The overridden processor methods are no-ops or return null or false.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.redis.HtmlDataQueueContext;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.ServiceHolder;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.ReportInitResult;
import net.obsavex.cloud.word.service.report.CrReportServiceI;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.common.processor.RedisProcessor;

@Transactional
public class HtmlReportDataInitProcessor implements RedisProcessor {
	
	private CrReportServiceI reportService;

	private SessionFactory sessionFactory;	   

	public void setReportServiceI(CrReportServiceI reportService) {
		this.reportService = reportService;
	}
	
	protected ServiceHolder holder;
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public void setServiceHolder(ServiceHolder holder) {
		this.holder = holder;
	}

	/**
	 * Set by stop(). The loop checks it between pops, so the worker exits after the current job
	 * and at most one pop timeout.
	 */
	private boolean stopRequested = false;
	
	private static final Logger logger = LoggerFactory.getLogger(CrReportServiceImpl.class);
	/**
	 * Static, so it is shared by every instance in the JVM. It serializes the read-modify-write in
	 * storeResult.
	 */
	private static final Object STORE_LOCK = new Object();
	private RedisTemplate<String, Object> redisTemplate;
	/**
	 * Worker number, used only to name the thread, e.g. "ReportInit-3".
	 */
	private int index;
	private int count;
	
	
	public RedisTemplate<String, Object> getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public HtmlReportDataInitProcessor(int idx,int total){
		this.index = idx;
		this.count = total;
	}

	public void stop() {
		this.stopRequested = true;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void clearCache(CacheType cacheType) {
	}

	@Override
	public void clearCache(CacheType cacheType, String key) {
	}

	@Override
	public void close() throws IOException {
	}
	
	
	public void run() {
		try {
			// Renaming the thread is cosmetic, so any failure, such as a SecurityException, is
			// ignored.
			Thread.currentThread().setName(new StringBuilder("ReportInit-").append(this.index).toString());
		} catch (Throwable e) {
		}
		// When a session is already bound to this thread, it is reused and left alone on exit.
		// Otherwise the session opened here is bound now, then unbound and closed in the finally
		// block.
		boolean hasRes = TransactionSynchronizationManager.hasResource(this.sessionFactory);
        Session session = null;
        if (!hasRes) {               
        	session = this.sessionFactory.openSession();               
            try {
                        // bindResource throws IllegalStateException if a resource is already
                        // bound. The error is printed and the loop still starts.
                        TransactionSynchronizationManager.bindResource(this.sessionFactory,new SessionHolder(session));               
            }catch (IllegalStateException e){
                    e.printStackTrace();
            }
        } else {
                Object holder = TransactionSynchronizationManager.getResource(this.sessionFactory);
                if (holder instanceof SessionHolder) {
                    session = ((SessionHolder) holder).getSession();
                }
        }
				
		try {
			ListOperations<String, Object>  ops = redisTemplate.opsForList();
			while(!stopRequested){
				try {
					// Blocks up to one second and gets null on timeout. The instanceof check skips
					// both nulls and foreign objects on the queue.
					Object o = ops.rightPop(RedisConstants.REDIS_REPORT_INIT_QUEUE, 1, TimeUnit.SECONDS);
					if (o instanceof HtmlDataQueueContext) {
						HtmlDataQueueContext context = (HtmlDataQueueContext) o;
						processQueueContext(context);
					}
				} catch (Throwable e) {
					// One bad job or a Redis error is logged and the loop continues, so the worker
					// only ends through stop().
					logger.warn("get request:{}", e.getMessage());
				}
			}
		} finally {
			if (!hasRes) {
                TransactionSynchronizationManager.unbindResource(this.sessionFactory);
                if(session != null) {
                    try {
                        session.close();
                    }catch (Throwable ignore) {
                    }               
                }
        	}
		}
	}
	
	private void processQueueContext(HtmlDataQueueContext context) {
		// A null report id leaves the map empty. The result then has no "code" and counts as a
		// success in storeResult.
		Map<String, Object> d = new HashMap<String, Object>();
		//拿到Report
		String id = context.getReportId();
		try {
			if (id != null){
				CrReport report = reportService.getById(id);
				if (report != null) {
					d.putAll(this.reportService.initReportNew(report, context.getParams()));
				} else {
					// An unknown id becomes an exception here, so it is caught below and recorded
					// as code 500 with this message.
					throw new RuntimeException("异常报告id:" + id);
				}
			}
		} catch (Exception e) {
			d.put("code", 500);
			d.put("message", e.getMessage());
		}
		context.setResult(d);
		//存到redis 
		storeResult(context);
	}
	//将结果存到redis
	private void storeResult(HtmlDataQueueContext context){
		// One result per handle: the REDIS_REPORT_INIT_RESULT prefix followed by the handle id.
		String key = new StringBuilder().append(RedisConstants.REDIS_REPORT_INIT_RESULT).append(context.getHandId()).toString();
		synchronized (STORE_LOCK) {
		Object o = redisTemplate.opsForValue().get(key);
		ReportInitResult result;
		if (o instanceof ReportInitResult) {
			result = (ReportInitResult) o;
		}else {
			// The first job finishing for a handle builds the result. processed is seeded with the
			// error count from the parameters. For example, with total 10 and error count 2,
			// processed starts at 2 and reads 3 after this job.
			result = new ReportInitResult();
			result.setTotal(context.getParams().getReportTotal());
			result.setProcessed(context.getParams().getReportErrorCount());
			result.setHandleId(context.getHandId());
			// getFailResult hands out a throwaway map while none is set
			result.setFailResult(new HashMap<String, Map<String, Object>>());
		}
		// code may be stored as a number or as a string
		if ("500".equals(String.valueOf(context.getResult().get("code")))) {
			// Failures are keyed by report id, so a later failure for the same report replaces the
			// earlier entry.
			result.getFailResult().put(context.getReportId(), context.getResult());
		}
		// Read-modify-write under a shared lock, so workers in this process finishing jobs for
		// the same handle together do not lose an increment.
		result.setProcessed(result.getProcessed().intValue() + 1);
		// Each write also resets the expiry to one day from now.
		redisTemplate.opsForValue().set(key, result, 1, TimeUnit.DAYS);
		}
	}

	@Override
	public ProcessType getProcessType() {
		return null;
	}

	@Override
	public void setServerContext(ServerContext serverContext) {
	}

	@Override
	public ServerContext getServerContext() {
		return null;
	}

	@Override
	public Response process(Request request) {
		return null;
	}
}
