/*
 * Drives each server feature end to end through its outside entry point and checks the stored
 * outcome in the database, Redis, Quartz or files. Filing, key update and proxy tests start from
 * createFilingData and use the shared key pair, company, fund and report of the base class.
 * Asynchronous work is followed by polling: file-query posts, awaitBody, await and awaitValue with
 * timeouts. The data initialiser tests build a mapping in memory, run the initialiser as a
 * Hibernate Work through the report service, and read page p1 back from disk. Each test derives
 * names, handles and folders from id, so rows and files of separate runs do not clash.
 */
package net.obsavex.cloud.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.data.HtmlDataInitializer;
import net.obsavex.cloud.direct.clients.common.DefaultDirectProxyRequest;
import net.obsavex.cloud.direct.clients.common.DirectFileHistorySaver;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.hof.direct.model.CrReportDirect;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.job.model.ScheduleJob;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.RSAUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.outbound.filter.CRestFilter;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapItem;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One job of each route and worker of the direct filing, schedule job, restful and report data
 * parts, reached the way a caller reaches them (HTTP routes through the DispatcherServlet, the
 * filter as the web container runs it, the data initialiser as the report service runs it).
 */
public class DirectJobsTest extends DirectTestBase {

	@Autowired
	private Scheduler scheduler;
	@Autowired
	private CrReportServiceI reportService;

	@Test
	public void directFilingIsQueuedProcessedAndReadBackThroughFileQuery() throws Exception {
		createFilingData();
		JsonNode accepted = post("/report/direct-file.do", basic(USER, PASSWORD), filing(workbook(), keys.getPrivate(), true));
		// Code "100" means accepted but not yet answered; awaitFileQuery waits for any other code.
		assertEquals("100", accepted.path("processCode").asText());
		String handle = handle(accepted.path("handle").asText());

		// the server queue worker opens the report, the report worker imports and validates it
		JsonNode result = awaitFileQuery(handle);
		assertEquals(handle, result.path("handle").asText());
		// the fixture's report has no pages, so validation answers with its error
		assertEquals("11", result.path("processCode").asText());
		assertFalse(result.path("verifyFlag").asBoolean());
	}

	private JsonNode awaitFileQuery(String handle) throws Exception {
		// Polls every 200 ms for up to 60 seconds; an answer still "100" counts as pending.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			JsonNode result = post("/report/file-query.do", basic(USER, PASSWORD), "{\"handle\":\"" + handle + "\"}");
			if (!"100".equals(result.path("processCode").asText()))
				return result;
			Thread.sleep(200);
		}
		fail("no result for " + handle);
		// Unreachable after fail, which throws; it only satisfies the compiler.
		return null;
	}

	@Test
	public void keyUpdateStoresTheHalfOfAPairTheRegulatorHands() throws Exception {
		createFilingData();
		// The regulator side is an in-memory trustee whose object the listener works on, which is
		// why its key type is read from the same object afterwards.
		CrTrustee regulator = side("P", keys.getPublic().getEncoded());
		listenAtDirectHost(regulator, null);

		JsonNode answer = post("/direct/update-key.do", null, "");
		assertTrue(answer.toString(), answer.path("succ").asBoolean());
		// the client keeps the private key (S), the regulator's query-key route a new public key (P)
		CrTrustee client = trusteeService.findByUserName(USER);
		assertEquals("S", client.getKeyType());
		assertEquals("P", regulator.getKeyType());
		PrivateKey clientKey = RSAUtil.loadPrivateKey(client.getKeyContent());
		PublicKey regulatorKey = RSAUtil.loadPublicKey(regulator.getKeyContent());
		byte[] checksum = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		// Encrypting with the client's private key and decrypting with the regulator's public key
		// returns the checksum only if the two halves form one pair.
		assertArrayEquals(checksum, RSAUtil.decrypt(regulatorKey, RSAUtil.encrypt(clientKey, checksum)));
	}

	@Test
	public void proxyUploadIsFiledToTheRegulatorAndItsAnswerKept() throws Exception {
		createFilingData();
		// Both sides hold halves of the same base key pair: the client the private, the regulator
		// the public.
		CrTrustee client = side("S", keys.getPrivate().getEncoded());
		CrTrustee regulator = side("P", keys.getPublic().getEncoded());
		useKey(client);
		listenAtDirectHost(regulator, client);
		String body = Base64.getEncoder().encodeToString(workbook());
		String directId = handle("dp" + id);
		String uuid = "du" + id;
		// The checksum is the MD5 of the Base64 text, not of the raw workbook, and the file name
		// follows CN_<fund>_<type>_<end date>.zip.
		String json = "{\"handle\":\"" + directId + "\",\"requestUUID\":\"" + uuid + "\",\"userName\":\"" + company.getNeeqCode()
				+ "\",\"pwd\":\"sign\",\"entityCode\":\"" + fund.getFundCode() + "\",\"reportType\":\"" + REPORT_TYPE
				+ "\",\"reportEndDate\":\"" + END_DATE + "\",\"xbrlFileName\":\"CN_" + fund.getFundCode() + "_" + REPORT_TYPE + "_"
				+ END_DATE + ".zip\",\"body\":\"" + body + "\",\"checksum\":\"" + MD5Util.md5(body) + "\"}";

		// ProxyFileRunnable sends it through NettyClientPool to api.direct.host, polls file-query
		// there, and the proxy channel answers this request with the regulator's result
		MvcResult result = mvc.perform(MockMvcRequestBuilders.post("/direct/commit-report.do").content(json)).andReturn();
		// awaitBody waits for the asynchronous response that the proxy channel completes.
		JsonNode answer = JSON.readTree(awaitBody(result));
		assertEquals(answer.toString(), "11", answer.path("processCode").asText());
		// The regulator's code is checked both in the HTTP answer and in the stored direct row.
		assertEquals("11", jdbc.queryForObject("select process_code from cr_report_direct where direct_id = ?", String.class, directId));
		// The progress route finds the same outcome by requestUUID alone.
		MvcResult progress = mvc.perform(MockMvcRequestBuilders.get("/direct/commit-report-progress.do").param("requestUUID", uuid))
				.andReturn();
		assertEquals("11", JSON.readTree(awaitBody(progress)).path("processCode").asText());
	}

	@Test
	public void clientQueueFilingLeavesItsHistoryRowWithTheAnswer() throws Exception {
		createFilingData();
		DefaultDirectProxyRequest request = new DefaultDirectProxyRequest();
		request.setHandle(handle("dq" + id));
		request.setReportId(report.getId());
		// the answer goes to the Redis hash of this user, removed with the handle's keys
		request.setOpUserId(request.getHandle());
		// The enqueue time is set now, so the request does not look stale when taken from the
		// queue.
		request.setRequestEnqueTime(System.currentTimeMillis());
		// as HtmlReportProcessor files a report: the request's history row, the request on the client queue
		reportService.doWork(new DirectFileHistorySaver(request));
		// The history row is written before the request is pushed, as JSON, onto the left of the
		// client queue.
		redisTemplate.opsForList().leftPush(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE, Jackson2Helper.fromObject(request));
		// DirectProxyProcessorImpl takes it; the fixture's report names no regulator, so it is answered 99 unsent
		assertEquals("99", await("history of " + request.getHandle(), 30000, () -> jdbc.queryForObject(
				"select direct_resp_code from cr_report_direct_his where request_handle = ?", String.class, request.getHandle())));
	}

	private static CrTrustee side(String keyType, byte[] key) {
		// An in-memory trustee holding only a key type and key bytes; it is not saved here.
		CrTrustee t = new CrTrustee();
		t.setKeyType(keyType);
		t.setKeyContent(key);
		return t;
	}

	@Test
	public void createReportImportsTheExcelAndBuildsTheExistingReportOfTheFund() throws Exception {
		createFilingData();
		String uuid = handle("dc" + id);
		// The body is a JSON array of one-key objects, with the workbook Base64 encoded.
		String json = "[{\"companyCode\":\"" + company.getNeeqCode() + "\"},{\"requestUUID\":\"" + uuid + "\"},{\"fundCode\":\""
				+ fund.getFundCode() + "\"},{\"reportType\":\"" + REPORT_TYPE + "\"},{\"reportEndDate\":\"" + END_DATE
				+ "\"},{\"excelBody\":\"" + Base64.getEncoder().encodeToString(workbook()) + "\"}]";
		MvcResult result = mvc.perform(MockMvcRequestBuilders.post("/direct/create-report.do").content(json).with(r -> {
			// The request is made to come from the loopback address.
			r.setRemoteAddr("127.0.0.1");
			return r;
		})).andReturn();
		String body = awaitBody(result);
		// The index folder for uuid lies under api.data.home and today's date; it is handed to
		// folder along with the others.
		IndexFile index = new IndexFile();
		index.setDataHome(SystemConfig.getInstance().getString("api.data.home"));
		index.setFileDate(new Date());
		folder(new File(index.getIndexPath(), uuid));
		// the Excel body is imported first: its workbook kept as the report's backup, the new report in progress
		assertTrue(new File(ReportUtil.getDataPath(report), "backup.xlsx").isFile());
		// Status "1" marks the report as being worked on after the import.
		assertEquals("1", jdbc.queryForObject("select status from cr_report where report_id = ?", String.class, report.getId()));
		// the report exists: it is built (CommitReportWithVDH) then; the fixture's report is empty,
		// so the build answers that no export file came out of it
		JsonNode answer = JSON.readTree(body);
		assertEquals(uuid, answer.path("requestUUID").asText());
		assertEquals("500", answer.path("processCode").asText());
		// Only the start of the message is checked, so any detail after it may vary.
		assertTrue(body, answer.path("processMessage").asText().startsWith("导出XBRL失败:未能生成导出文件"));
	}

	@Test
	public void scheduleJobIsAddedRunPausedListedAndDeletedInQuartz() throws Exception {
		// The id suffix keeps job names of runs apart; the finally block removes the job from
		// Quartz and the table even when an assertion fails.
		String name = "dtestJob" + id;
		try {
			MvcResult saved = mvc.perform(MockMvcRequestBuilders.post("/quartz_job/save-schedule-job.do").param("jobName", name)
					.param("jobGroup", "dtest").param("aliasName", "dtest alias").param("cronExpression", "0 0 3 * * ?")).andReturn();
			assertTrue(saved.getResponse().getContentAsString(), JSON.readTree(saved.getResponse().getContentAsString()).path("isSuccess").asBoolean());
			// The routes below take the table's id, not the job name.
			Long jobId = jdbc.queryForObject("select schedule_job_id from cr_schedule_job where job_name = ?", Long.class, name);
			TriggerKey trigger = TriggerKey.triggerKey(name, "dtest");
			// a new job is stored paused
			assertEquals(Trigger.TriggerState.PAUSED, scheduler.getTriggerState(trigger));

			// These routes answer with the plain text "true".
			assertEquals("true", get("/quartz_job/resume-schedule-job.do", jobId));
			assertEquals(Trigger.TriggerState.NORMAL, scheduler.getTriggerState(trigger));
			assertEquals("NORMAL", jdbc.queryForObject("select status from cr_schedule_job where schedule_job_id = ?", String.class, jobId));
			assertEquals("true", get("/quartz_job/run-once-schedule-job.do", jobId));
			// the run-once trigger fires at once and goes, leaving the cron trigger
			await("run-once fired", 5000, () -> scheduler.getTriggersOfJob(JobKey.jobKey(name, "dtest")).size() == 1 ? name : null);
			String list = mvc.perform(MockMvcRequestBuilders.get("/quartz_job/list-schedule-job.do").param("aoData",
					"[{\"name\":\"sEcho\",\"value\":1},{\"name\":\"iDisplayStart\",\"value\":0}]")).andReturn().getResponse().getContentAsString();
			// The request sends sEcho 1, and the answer carries 2.
			assertEquals(2, JSON.readTree(list).path("sEcho").asInt());
			assertEquals("true", get("/quartz_job/pause-schedule-job.do", jobId));
			assertEquals(Trigger.TriggerState.PAUSED, scheduler.getTriggerState(trigger));
			MvcResult page = mvc.perform(MockMvcRequestBuilders.get("/quartz_job/input-schedule-job.do")
					.param("scheduleJobId", jobId.toString())).andReturn();
			// The input route forwards to its page and puts the saved job in the model.
			assertEquals("/WEB-INF/quartz_job/input-schedule-job.jsp", page.getResponse().getForwardedUrl());
			assertEquals("dtest alias", ((ScheduleJob) page.getModelAndView().getModel().get("scheduleJobVo")).getAliasName());

			assertEquals("true", get("/quartz_job/delete-schedule-job.do", jobId));
			assertFalse(scheduler.checkExists(JobKey.jobKey(name, "dtest")));
			// Deletion removes the job both from Quartz and from the table.
			assertEquals(0, jdbc.queryForObject("select count(*) from cr_schedule_job where job_name = ?", Integer.class, name).intValue());
		} finally {
			scheduler.deleteJob(JobKey.jobKey(name, "dtest"));
			jdbc.update("delete from cr_schedule_job where job_name = ?", name);
		}
	}

	private String get(String path, Long jobId) throws Exception {
		return mvc.perform(MockMvcRequestBuilders.get(path).param("scheduleJobId", jobId.toString())).andReturn().getResponse()
				.getContentAsString();
	}

	@Test
	public void restFilterServesFilesOfTheReportHtmlFolder() throws Exception {
		// The page lies at html/dtest<id>/p1/page.html under the report home, matching the request
		// path below.
		File dir = new File(wordService.getServer().getRunningParams().getReportHome(), "html/dtest" + id);
		folder(dir);
		new File(dir, "p1").mkdirs();
		write(new File(dir, "p1/page.html"), "<p>dtest</p>");
		MockFilterConfig config = new MockFilterConfig(wac.getServletContext(), "restFilter");
		// The filter finds its servlets in the package named by this init parameter.
		config.addInitParameter("servletPackage", "net.obsavex.outbound.servlet");
		CRestFilter filter = new CRestFilter();
		filter.init(config);
		try {
			MockHttpServletResponse response = new MockHttpServletResponse();
			MockFilterChain chain = new MockFilterChain();
			filter.doFilter(request("/html/dtest" + id + "/p1/page.html"), response, chain);
			assertEquals(200, response.getStatus());
			assertEquals("<p>dtest</p>", response.getContentAsString());
			// A null request on the chain means the filter answered without passing the request
			// on.
			assertNull(chain.getRequest());

			// a path the servlet's pattern does not take goes on down the chain
			chain = new MockFilterChain();
			filter.doFilter(request("/html/dtest" + id + "/p1/p2/page.html"), new MockHttpServletResponse(), chain);
			assertNotNull(chain.getRequest());
		} finally {
			filter.destroy();
		}
	}

	private MockHttpServletRequest request(String path) {
		// The servlet path is set to the whole path.
		MockHttpServletRequest request = new MockHttpServletRequest(wac.getServletContext(), "GET", path);
		request.setServletPath(path);
		return request;
	}

	@Test
	public void reportDataInitialiserFillsVelocityJavaScriptAndParameterItems() throws Exception {
		// v1 gives the stock code, a dash and 6; v2 gives the report type, a slash and 3; v3 the
		// report id; v4 the row read through the "db" tool.
		String[][] items = { { "v1", "##velocity\n$STOCK_CODE-#set($n = 2 * 3)$n" },
				{ "v2", "##js\nctx.get('REPORT_TYPE') + '/' + (1 + 2)" }, { "v3", "$REPORT_ID" },
				{ "v4", "##velocity\n#foreach($r in $db.executeQuery(\"select 'seen' as v\"))$r.v#end" } };
		CrReport report = dataReport();
		HtmlDataInitializer initializer = initialiser(report, items);

		// All four items get a non-empty value, so page p1 is 100 percent filled.
		assertEquals(Integer.valueOf(100), initializer.getPageComplete().get("p1"));
		ValueDocument page = page(report);
		assertEquals("DS" + id + "-6", page.getContentControlFromName("v1").getValue());
		assertEquals(REPORT_TYPE + "/3", page.getContentControlFromName("v2").getValue());
		assertEquals(report.getId(), page.getContentControlFromName("v3").getValue());
		assertEquals("seen", page.getContentControlFromName("v4").getValue());
	}

	@Test
	public void reportDataScriptsCompareVersionsWhollyAndLeaveNoThreadRunning() throws Exception {
		// Threads that exist before the run are removed from the later snapshot, so only threads
		// started by the run remain.
		Set<Thread> before = nonDaemonThreads();
		// Comparing "1.0" with "1.0.1" must give -1, which needs the third component to be
		// compared too.
		String[][] items = { { "version", "##velocity\n$str.compareVersion(\"1.0\", \"1.0.1\")" }, { "js", "##js\n'x'" } };
		CrReport report = dataReport();
		initialiser(report, items);

		ValueDocument page = page(report);
		assertEquals("-1", page.getContentControlFromName("version").getValue());
		assertEquals("x", page.getContentControlFromName("js").getValue());
		// the script's sandbox ran on a thread that does not keep the program from exiting
		Set<Thread> after = nonDaemonThreads();
		after.removeAll(before);
		assertTrue(after.toString(), after.isEmpty());
	}

	private Set<Thread> nonDaemonThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && !thread.isDaemon())
				threads.add(thread);
		return threads;
	}

	private CrReport dataReport() {
		// Only id, stock code and report type are set; these are what initTaskInfo copies into
		// empty params.
		CrReport report = new CrReport();
		report.setId("di" + id);
		report.setStockCode("DS" + id);
		report.setReportType(REPORT_TYPE);
		return report;
	}

	/** Runs the data initialiser of the report over page p1, one item a row of name and key code. */
	private HtmlDataInitializer initialiser(CrReport report, String[][] items) throws Exception {
		// The same folder serves as data and template path, with a trailing separator since page
		// files are joined onto it.
		File dataDir = new File(SystemConfig.getReportHome(), "dtest-data-" + id);
		dataDir.mkdirs();
		folder(dataDir);
		HtmlDataInitializer initializer = new HtmlDataInitializer(report, dataDir.getPath() + File.separator,
				dataDir.getPath() + File.separator);
		DocumentMapping mapping = new DocumentMapping();
		PageMaps pages = new PageMaps();
		Set<String> names = new HashSet<String>();
		for (String[] item : items) {
			MapItem mapItem = new MapItem(mapping);
			mapItem.setName(item[0]);
			// Each item's key code is stored as its SetValue action, where resolveValue reads it.
			mapItem.addKeyActionType(KeyActionType.SetValue, item[1]);
			mapping.appendChild(mapItem);
			names.add(item[0]);
		}
		// All items sit on one page, p1, so they end up in one file, p1.json.
		pages.put("p1", names);
		initializer.setMapping(mapping);
		initializer.setPageMaps(pages);
		// Empty params let initTaskInfo fill report id, stock code and report type from the
		// report.
		initializer.setParams(new QViewParams());

		// as CrReportServiceImpl.initReportNew runs it: a Hibernate Work on the service's session
		reportService.doWork(initializer);
		return initializer;
	}

	private ValueDocument page(CrReport report) throws Exception {
		File dataDir = new File(SystemConfig.getReportHome(), "dtest-data-" + id);
		// Read back with the report's password token, as the initialiser loads it.
		return ValueDocument.fromJsonFile(report.createPasswdToken(), new File(dataDir, "p1.json").getPath());
	}

	@Test
	public void proxyUploadIsAnsweredWhenTheRegulatorCannotBeReached() throws Exception {
		createFilingData();
		// nothing listens at api.direct.host, so ProxyFileRunnable's send fails at the transport level
		String body = Base64.getEncoder().encodeToString(workbook());
		String directId = handle("dx" + id);
		String json = "{\"handle\":\"" + directId + "\",\"requestUUID\":\"dxu" + id + "\",\"userName\":\"" + company.getNeeqCode()
				+ "\",\"pwd\":\"sign\",\"entityCode\":\"" + fund.getFundCode() + "\",\"reportType\":\"" + REPORT_TYPE
				+ "\",\"reportEndDate\":\"" + END_DATE + "\",\"xbrlFileName\":\"CN_" + fund.getFundCode() + "_" + REPORT_TYPE + "_"
				+ END_DATE + ".zip\",\"body\":\"" + body + "\",\"checksum\":\"" + MD5Util.md5(body) + "\"}";
		// The uploaded body is kept under the report's direct folder as <handle>.data; the finally
		// block removes it.
		File data = new File(ReportUtil.getDataPath(report) + "direct", directId + ".data");
		try {
			MvcResult result = mvc.perform(MockMvcRequestBuilders.post("/direct/commit-report.do").content(json)).andReturn();
			JsonNode answer = JSON.readTree(awaitBody(result));
			assertEquals(answer.toString(), "99", answer.path("processCode").asText());
			assertEquals("99", jdbc.queryForObject("select process_code from cr_report_direct where direct_id = ?", String.class, directId));
			// the uploaded body stays for another attempt
			assertTrue(data.exists());
		} finally {
			data.delete();
		}
	}

	@Test
	public void proxyUploadLeftUnansweredIsRequeuedToTheUploadWorkers() throws Exception {
		createFilingData();
		CrReportDirect direct = new CrReportDirect();
		direct.setDirectId(handle("dm" + id));
		direct.setReportId(report.getId());
		direct.setStartTime(new Date());
		// A direct row with no body file behind it.
		baseDao.save(direct);
		// in flight since long ago: DirectFileMonitor puts it back on the upload queue, a
		// ProxyFileRunnable takes it and, no body being stored for it, answers it 99
		redisTemplate.boundHashOps(RedisConstants.REDIS_PROXY_UPLOAD_REPORT_HASH).put(direct.getDirectId(), report.getId() + ":1");
		// Waits up to 40 seconds for the Redis response key of this handle to hold the answer.
		String answer = awaitValue(RedisConstants.REDIS_RESPONSE_PREFIX + direct.getDirectId(), 40000);
		assertEquals(answer, "99", JSON.readTree(answer).path("processCode").asText());
	}
}
