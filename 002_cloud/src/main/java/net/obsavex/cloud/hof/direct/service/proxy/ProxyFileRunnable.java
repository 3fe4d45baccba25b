/*
 * Turns each queued record into an authenticated HTTP POST. _process loads the report, company and
 * stock info, reads the on-disk data file, checks its MD5 against the stored checksum,
 * RSA-encrypts that checksum and sends the request through a lazily built NettyClientPool.
 * Validation failures come back as error responses, and run() publishes these at once. A
 * successful send returns null, and MyListener publishes the host's answer later, polling the
 * query path while the host reports WAITING. shutdown() ends the loop, and the finally block stops
 * the pool.
 */
package net.obsavex.cloud.hof.direct.service.proxy;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.direct.DirectConstants;
import net.obsavex.cloud.direct.processor.SpringContextUtil;
import net.obsavex.cloud.direct.protocol.DefaultFileRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DefaultQueryRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.hof.direct.service.dao.CrReportDirectServiceI;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.RSAUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.http.client.Future;
import net.obsavex.http.client.HttpProcessException;
import net.obsavex.http.client.NettyClientPool;
import net.obsavex.http.client.Request;
import net.obsavex.http.client.Response;
import net.obsavex.cloud.html.autocalc.Pair;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.RedisTemplate;

import system.io.IOHelper;
import system.xmlmind.util.Base64;

/**
 * Worker that pops direct-report JSON from the Redis queue, sends it to the direct host, and
 * publishes each result under RedisConstants.REDIS_RESPONSE_PREFIX + directId with a notice on
 * RedisConstants.REDIS_RESPONSE_TOPIC.
 */
class ProxyFileRunnable extends Thread {
	@Autowired
	CrReportDirectServiceI reportDirectService;
	@Autowired
	RedisTemplate<String, String> redisTemplate;
	@Autowired
	PofStockInfoServiceI pofStockInfoService;
	@Autowired
	CrReportServiceI reportServiceImpl;
	@Autowired
	CrCompanyServiceI companyService;
	@Autowired
	CrTrusteeServiceI trusteeService;
	/**
	 * Filled from the api.direct.* configuration keys at the start of run(); getPool and
	 * MyListener rely on them being set by then.
	 */
	private String directHost;
	private String directPath;
	private String directQueryPath;

	/**
	 * Built on first use by getPool and stopped in run()'s finally block.
	 */
	private NettyClientPool pool = null;

	/**
	 * Creates and starts the pool from directHost only when none exists yet, so later calls,
	 * including follow-up queries from MyListener, reuse the same pool.
	 */
	private NettyClientPool getPool() {
		if (pool == null) {
			try {
				pool = new NettyClientPool(3, new URI(directHost));
			} catch (Exception e) {
				e.printStackTrace();
			}
			pool.start();
		}
		return pool;
	}

	public void run() {
		directHost = SystemConfig.getInstance().getString("api.direct.host");
		directPath = SystemConfig.getInstance().getString("api.direct.path");
		directQueryPath = SystemConfig.getInstance().getString("api.direct.query.path");
		try {
			BoundListOperations<String, String> listOp = redisTemplate.boundListOps(RedisConstants.REDIS_PROXY_UPLOAD_REPORT_QUEUE);
			do {
				// The one-second timeout wakes the loop to check the interrupt and stop flags even
				// when the queue stays empty.
				String json = listOp.rightPop(1, TimeUnit.SECONDS);
				// Thread.interrupted() also clears the flag, so an interrupt is acted on once
				// here.
				boolean stop = Thread.interrupted();
				if (StringUtils.isEmpty(json)) {
					if (stop || isStopped) {
						break;
					}
					continue;
				}
				// 进行状态检验
				if (stop) {
					// Pushing back on the right end puts the record where rightPop takes from, so
					// it is the next one popped when work resumes.
					listOp.rightPush(json);
					break;
				}
				CrReportDirect direct = CrReportDirect.fromJson(json);
				if (direct == null) {
					if (isStopped) {
						break;
					}
					continue;
				}
				String directId = direct.getDirectId();
				try {
					DirectFileResponse res = process(direct);
					// A null result means the request went out asynchronously and MyListener will
					// publish the answer; a non-null one is an immediate error to publish here.
					if (res != null) {
						// The value is stored before the topic message is sent, so a subscriber
						// reacting to the notice can already read it.
						redisTemplate.boundValueOps(RedisConstants.REDIS_RESPONSE_PREFIX + directId).set(res.toJson(), 5, TimeUnit.MINUTES);
						redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + directId);
						redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, directId);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}

			} while (!isStopped);
		} finally {
			if (pool != null) {
				pool.stop();
			}
		}
	}

	/**
	 * 以下是业务处理逻辑
	 */
	private DirectFileResponse process(CrReportDirect direct) {
		// Any exception from _process becomes a code 99 response carrying the exception message,
		// so run() still publishes an outcome.
		try {
			return _process(direct);
		} catch (Exception e) {
			e.printStackTrace();
			return createErrorResponse("99", direct.getDirectId(), e.getMessage());
		}
	}

	private void initBeam() {
		// Falls back to the Spring context when injection did not happen; reportServiceImpl stands
		// in as the check for all four services, which are fetched together.
		if (reportServiceImpl == null) {
			reportServiceImpl = SpringContextUtil.getBean(CrReportServiceI.class);
			companyService = SpringContextUtil.getBean(CrCompanyServiceI.class);
			pofStockInfoService = SpringContextUtil.getBean(PofStockInfoServiceI.class);
			trusteeService = SpringContextUtil.getBean(CrTrusteeServiceI.class);
		}
	}

	private DirectFileResponse createErrorResponse(String code, String directId, String msg) {
		// The directId is used as the handle, so subscribers can match the error to their request.
		DirectFileResponse res = new DefaultFileResponse();
		res.setHandle(directId);
		res.setProcessCode(code);
		res.setProcessMessage(msg);
		return res;
	}

	private DirectFileResponse _process(CrReportDirect direct) throws Exception {
		initBeam();
		String directId = direct.getDirectId();
		DirectFileAsyncHandler aHandler = new DirectFileAsyncHandler(directId, direct);
		DefaultFileRequest req = new DefaultFileRequest();
		// A null report gets its own error, while a null company or stock info throws below and
		// process turns that into code 99.
		CrReport report = reportServiceImpl.getById(direct.getReportId());
		if (report == null) {
			return createErrorResponse("99", directId, "未找到需直连上报的报告！");
		}
		CrCompany comp = companyService.getById(report.getCompId());
		req.setUserName(comp.getNeeqCode());
		// The user name is the company's getNeeqCode value, and the password is the record's sign
		// text.
		req.setPwd(direct.getSignText());
		PofStockInfo pof = pofStockInfoService.getByStockCode(report.getStockCode(), report.getCompId());
		req.setEntityCode(pof.getFundCode());
		req.setReportType(report.getReportType());
		req.setReportEndDate(DateUtil.dateToString(report.getEndDate(), "yyyy-MM-dd"));
		String checksum = direct.getChecksum();
		String dataPath = ReportUtil.getDataPath(report);
		// Example: directId d1 reads <dataPath>/direct/d1.data; if that file is missing, the
		// method ends with code 99 before anything is sent.
		String filename = dataPath + File.separator + "direct" + File.separator + directId + ".data";
		File f = new File(filename);
		if (!f.exists()) {
			return createErrorResponse("99", directId, "未找到需直连上报的报告文件！");
		}
		try {
			String body = IOHelper.readAll(filename);
			String newChecksum = MD5Util.md5(body);
			// The file's MD5 must equal the record's stored checksum, ignoring case; a mismatch
			// gives code 10021, and a read failure gives 10021 with a different message.
			if (!StringUtils.equalsIgnoreCase(newChecksum, checksum)) {
				return createErrorResponse("10021", directId, "报告文件校验码验证错误！");
			}
			req.setBody(body);
			// Example: fund code F1 and report type T give CN_F1_T_ followed by the short form of
			// the end date and .zip.
			req.setXbrlFileName("CN_" + pof.getFundCode() + "_" + report.getReportType() + "_"
					+ DateUtil.toShortDate(report.getEndDate()) + ".zip");
		} catch (Exception e) {
			e.printStackTrace();
			return createErrorResponse("10021", directId, "报告文件校验码验证出错！");
		}

		String directUser = SystemConfig.getInstance().getString("direct.user");
		Pair<Key, String> key = trusteeService.getKey(directUser);
		if (key != null) {
			String checksum2 = null;
			try {
				// The stored checksum is encrypted as UTF-8 bytes with the trustee key and
				// Base64-encoded; an encryption failure is rethrown as HttpProcessException, which
				// process turns into code 99.
				checksum2 = Base64.encode(RSAUtil.encrypt(key.getKey(), checksum.getBytes(DirectConstants.UTF8Charset)));
				req.setChecksum(checksum2);
			} catch (Exception e) {
				e.printStackTrace();
				throw new HttpProcessException(e);
			}
		} else {
			return createErrorResponse("10020", directId, "未设置密钥！");
		}

		// 开始发送请求
		req.setAsync(isAync);
		// The request body is built before the credential lookup.
		req.setAutoCommit(DefaultFileRequest.AUTO_COMMIT_UNKOWN);
		String json = req.toJson();
		Map<String, Object> paramsMap = new HashMap<>();
		CrTrustee user = trusteeService.findByUserName(directUser);
		if (user == null) {
			return createErrorResponse("10002", directId, "直连用户没有配置！");
		}
		String userPwd = directUser + ":" + user.getUserPwd();
		// Basic credentials are directUser:userPwd in UTF-8, Base64-encoded and trimmed before
		// going into the header.
		String auth = "Basic " + Base64.encode(userPwd.getBytes(DirectConstants.UTF8Charset)).trim();
		Request request = new Request(directPath, Request.RequestMethod.POST);
		request.addHeader("Authorization", auth);
		request.addHeader("Content-Type", "application/json");
		request.addHeader("User-Agent", "imgfornote");
		request.getBody().writeBytes(json.getBytes(Charset.forName("utf-8")));
		// The listener keeps the auth header and data file, so follow-up queries reuse the same
		// credentials and the file can be removed when the host replies.
		Future.Listener alistener = new MyListener(direct, auth, f);
		// 异步发送
		getPool().request(request).addListener(alistener);
		// Returning null tells run() not to publish; MyListener does that when the host replies.
		return null;
	}

	/**
	 * Callback for one record's send; the same instance is re-registered for each follow-up query,
	 * so it handles every reply until a final one arrives.
	 */
	private class MyListener implements Future.Listener {
		private CrReportDirect direct;
		private String authorization;
		private File dataFile;

		public MyListener(CrReportDirect aDirect, String auth, File aFile) {
			this.direct = aDirect;
			this.authorization = auth;
			this.dataFile = aFile;
		}

		@Override
		public void complete(Object arg) {
			// The data file is deleted once the direct host has answered, so a transport failure
			// keeps it.
			dataFile.delete();
			Response response = (Response) arg;
			try {
				String text = new String(response.getBody(), "UTF-8");
				DirectFileResponse res = DefaultFileResponse.fromJson(text);
				if (res != null) {
					// While the host answers WAITING in async mode, this pauses 500 ms on the
					// callback thread and posts a query for the returned handle to
					// directQueryPath, re-adding itself as listener, so polling repeats until
					// another code comes back.
					if (isAync && ProcessCode.WAITING.equals(res.getProcessCode())) {
						try {
							Thread.sleep(500);
							DefaultQueryRequest req = new DefaultQueryRequest();
							req.setHandle(res.getHandle());
							Request request = new Request(directQueryPath, Request.RequestMethod.POST);
							request.addHeader("Authorization", authorization);
							request.addHeader("Content-Type", "application/json");
							request.addHeader("User-Agent", "imgfornote");
							request.getBody().writeBytes(req.toJson().getBytes(Charset.forName("utf-8")));
							getPool().request(request).addListener(this);
						} catch (Exception e) {
							// A failure while building or sending the query is only printed, and
							// nothing is published for that record.
							e.printStackTrace();
						}
						return;
					}
					// The host's raw reply text is stored rather than a re-serialized copy, with
					// the same five-minute expiry and notice order as run(); a body that fails to
					// parse publishes nothing.
					redisTemplate.boundValueOps(RedisConstants.REDIS_RESPONSE_PREFIX + direct.getDirectId()).set(text, 5, TimeUnit.MINUTES);
					redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + direct.getDirectId());
					redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, direct.getDirectId());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Transport failures are published as an error response with code "99".
		 */
		@Override
		public void exception(Throwable e) {
			e.printStackTrace();
			DirectFileResponse res = createErrorResponse("99", direct.getDirectId(), e.getMessage());
			try {
				redisTemplate.boundValueOps(RedisConstants.REDIS_RESPONSE_PREFIX + direct.getDirectId()).set(res.toJson(), 5, TimeUnit.MINUTES);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			redisTemplate.delete(RedisConstants.REDIS_TODO_HANDLE_PREFIX + direct.getDirectId());
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, direct.getDirectId());
		}
	}

	private class DirectFileAsyncHandler {
		final String directId;
		final CrReportDirect direct;

		DirectFileAsyncHandler(String _direct, CrReportDirect _crdirect) {
			this.directId = _direct;
			this.direct = _crdirect;
		}
	}

	/**
	 * Volatile so that a shutdown() call from another thread is seen by the worker loop.
	 */
	private volatile boolean isStopped;

	/**
	 * Does not interrupt the thread; the worker stops after its current record, or within about a
	 * second when the queue is empty.
	 */
	public void shutdown() {
		isStopped = true;
	}

	/**
	 * Read by _process for the request's async flag and by MyListener to decide whether WAITING
	 * replies are polled.
	 */
	private volatile boolean isAync = true;
}
