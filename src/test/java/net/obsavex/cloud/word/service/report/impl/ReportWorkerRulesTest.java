package net.obsavex.cloud.word.service.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrRuleItem;
import net.obsavex.cloud.word.model.report.MailBean;
import net.obsavex.cloud.word.model.report.ReportInitResult;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrRuleItemServiceI;
import net.obsavex.cloud.word.service.report.QViewParams;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The rules the report jobs rest on: each handler's answer for a report that does not exist, the
 * ActionType dispatch, the page-without-data branch of validation, and TaskJob's switches.
 */
public class ReportWorkerRulesTest extends ReportWorkerTestBase {

	@Autowired
	private TaskJob taskJob;

	@Autowired
	private CrRuleItemServiceI ruleItemService;

	@Autowired
	private javax.sql.DataSource dataSource;

	@Test
	public void aMissingReportIsAnsweredWhereEachCallerLooks() throws Exception {
		String missing = "gone" + System.nanoTime();
		String user = "u" + missing;

		JsonNode validate = awaitAjax(user, handleOf(processService.ajaxValidate(missing, null, null, user(user)).getAjaxMessage()));
		assertEquals(500, validate.path("code").asInt());
		assertEquals("报告已删除!", validate.path("message").asText());

		JsonNode export = awaitAjax(user, handleOf(processService.ajaxExportXbrl(missing, null, user(user)).getAjaxMessage()));
		assertEquals(500, export.path("code").asInt());
		assertEquals("报告已删除!", export.path("message").asText());

		// the commit (CommitReportProcessorV1) answers "code:validation result" under the result key
		String commit = awaitValue(RedisConstants.REDIS_REQUEST_PROCESS_RESULT
				+ handleOf(processService.commitPost(missing, user(user)).getAjaxMessage()));
		assertEquals(1, JSON.readTree(commit.substring(commit.indexOf(':') + 1)).path("total").path("errorCount").asInt());
		assertTrue(commit.contains("报告已删除！"));

		// the importer signals the waiting WordService.asyncRequest under its result key
		HtmlProcessRequest imp = request(ActionType.ImportFile, missing, "imp" + missing, user);
		imp.setSignalRedis(true);
		assertEquals("500:找不到对应的报告!" + missing, wordService.asyncRequest(imp, 20, TimeUnit.SECONDS));

		// a direct file answers under the response key only
		HtmlProcessRequest direct = request(ActionType.DirectFile, missing, "df" + missing, user);
		push(direct);
		JsonNode directAnswer = JSON.readTree(awaitValue(RedisConstants.REDIS_RESPONSE_PREFIX + direct.getHandle()));
		assertEquals(500, directAnswer.path("code").asInt());
		assertEquals("找不到对应的报告!" + missing, directAnswer.path("message").asText());
		assertNull(redisTemplate.opsForHash().get(RedisConstants.REDIS_AJAX_PREFIX + user, direct.getHandle()));

		// a direct proxy request reports its failure as code 99 and drops the pending handle
		HtmlProcessRequest proxy = request(ActionType.DirectProxy, missing, "dp" + missing, user);
		redisTemplate.opsForValue().set(RedisConstants.REDIS_TODO_HANDLE_PREFIX + proxy.getHandle(), "1", 1, TimeUnit.MINUTES);
		push(proxy);
		JsonNode proxyAnswer = awaitAjax(user, proxy.getHandle());
		assertEquals("99", proxyAnswer.path("processCode").asText());
		assertTrue(proxyAnswer.path("processMessage").asText().contains("报告已删除!"));
		for (int i = 0; i < 50 && redisTemplate.hasKey(RedisConstants.REDIS_TODO_HANDLE_PREFIX + proxy.getHandle()); i++)
			Thread.sleep(100); // removed just after the answer is stored
		assertFalse(redisTemplate.hasKey(RedisConstants.REDIS_TODO_HANDLE_PREFIX + proxy.getHandle()));

		// the init worker counts the job and keeps its failure under the report id
		CrReport gone = new CrReport();
		gone.setId(missing);
		String handle = (String) reportService.initReportByQueue(gone, new QViewParams()).get("handleId");
		ReportInitResult init = (ReportInitResult) awaitObject(RedisConstants.REDIS_REPORT_INIT_RESULT + handle);
		assertEquals(1, init.getProcessed().intValue());
		assertEquals("500", String.valueOf(((Map) init.getFailResult().get(missing)).get("code")));
	}

	@Test
	public void actionTypesReachTheirHandlersAndAnUnmappedOneIsDropped() throws Exception {
		CrReport report = newReport();
		String user = "u" + report.getId();
		HtmlProcessRequest unmapped = request(ActionType.Report2Html, report.getId(), "r2h" + report.getId(), user);
		HtmlProcessRequest pdf = request(ActionType.Html2Pdf, report.getId(), "pdf" + report.getId(), user);
		HtmlProcessRequest validate = request(ActionType.Validate, report.getId(), "val" + report.getId(), user);
		push(unmapped);
		push(pdf);
		push(validate);

		// Html2Pdf goes the Html2Word way: a response object with the export's own message
		JsonNode exported = awaitAjax(user, pdf.getHandle());
		assertEquals(500, exported.path("code").asInt());
		assertTrue(exported.path("message").asText().startsWith("未能生成导出文件!"));
		// Validate answers with the validation result itself
		JsonNode validated = awaitAjax(user, validate.getHandle());
		assertEquals(1, validated.path("total").path("errorCount").asInt());
		// one worker takes the queue in order, so the unmapped request has been and gone unanswered
		assertNull(redisTemplate.opsForHash().get(RedisConstants.REDIS_AJAX_PREFIX + user, unmapped.getHandle()));
	}

	@Test
	public void validatingAPageWithoutDataAnswersNoDataAndLeavesTheReport() throws Exception {
		CrReport report = newReport();
		String user = "u" + report.getId();
		HtmlProcessRequest request = request(ActionType.Validate, report.getId(), "pg" + report.getId(), user);
		request.setPageId("p1");
		push(request);

		JsonNode result = awaitAjax(user, request.getHandle());
		assertEquals(0, result.path("total").path("errorCount").asInt());
		assertTrue(result.toString().contains("当前页面无数据"));
		assertNull(column("cr_report", "error_info", "report_id", report.getId()));
		// the doing mark set for the validation is gone again
		assertFalse(redisTemplate.opsForHash().hasKey(HtmlReportProcessor.buildDoingKey(ActionType.Validate), report.getId()));
	}

	@Test
	public void reminderJobWritesOnlyWhenSwitchedOnAndOnlyForReportsDueInOneOrTwoDays() throws Exception {
		CrReport tomorrow = newReport();
		CrReport today = newReport();
		schedule(tomorrow, 1);
		schedule(today, 0);
		SysUser user = new SysUser();
		user.setId("su" + tomorrow.getId());
		user.setOrgId(tomorrow.getCompId());
		user.setEmail("not an address");
		baseDao.save(user);

		taskJob.job1(); // isAlert=false in config.properties
		assertTrue(messagesTitled(tomorrow).isEmpty());

		taskJob.saveCrSend();
		List<Map> sent = messagesTitled(tomorrow);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).get("MESSAGE").toString().contains("1天后"));
		assertTrue(messagesTitled(today).isEmpty());
		// the company's user gets the notice (type 0) and a row for the mail job (type 1)
		List<Map> received = baseDao.findBySql("select type, status from cr_rec_message where message_id = :m order by type",
				Collections.<String, Object>singletonMap("m", sent.get(0).get("ID")));
		assertEquals(2, received.size());
		assertEquals(0, ((Number) received.get(0).get("TYPE")).intValue());
		assertEquals(1, ((Number) received.get(1).get("TYPE")).intValue());

		// the mail job settles the type 1 row (no usable address here) and leaves the notice alone
		for (int i = 0; i < 5 && statusOf(sent, 1) == 0; i++)
			taskJob.sendMail();
		assertNotEquals(0, statusOf(sent, 1));
		assertEquals(0, statusOf(sent, 0));
	}

	@Test
	public void mailJobDropsARegistrationMailAfterOneAttempt() throws Exception {
		String field = "reg" + System.nanoTime();
		MailBean mail = new MailBean();
		mail.setToEmails(new String[] { "someone@example.invalid" });
		mail.setSubject("code");
		mail.setContent("1234");
		objRedisTemplate.opsForHash().put(RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY, field, mail);

		taskJob.sendMail(); // no mail server configured: the attempt fails
		assertFalse(objRedisTemplate.opsForHash().hasKey(RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY, field));
	}

	@Test
	public void chapterItemsAreFilteredByTheGivenBlockCodes() {
		String chapter = "ch" + System.nanoTime();
		String asked = ruleItem(chapter, "A");
		ruleItem(chapter, "B");
		ruleItem(chapter, "C");

		// the asked item's own industry is added to the block codes
		Set<String> industries = new HashSet<String>();
		for (CrRuleItem item : ruleItemService.findByItemModelIds(asked, "'B'"))
			industries.add(item.getIndustryCode());
		assertEquals(new HashSet<String>(Arrays.asList("A", "B")), industries);
	}

	private String ruleItem(String chapter, String industry) {
		String id = "ri" + StringUtils.right(String.valueOf(System.nanoTime()), 12);
		CrRuleItem item = new CrRuleItem();
		item.setRuleId(id);
		item.setItemId(id);
		item.setItemChapter(chapter);
		item.setIndustryCode(industry);
		baseDao.save(item);
		return id;
	}

	private void schedule(CrReport report, int daysAhead) {
		CrReportSchedule s = new CrReportSchedule();
		s.setReportId(report.getId());
		s.setDiscDate(DateUtils.addHours(DateUtils.truncate(DateUtils.addDays(new Date(), daysAhead), Calendar.DATE), 12));
		baseDao.save(s);
	}

	private List<Map> messagesTitled(CrReport report) {
		return baseDao.findBySql("select id, message from cr_send_message where title = :t",
				Collections.<String, Object>singletonMap("t", report.getName() + "预披露时间"));
	}

	private int statusOf(List<Map> sent, int type) {
		Map<String, Object> p = new java.util.HashMap<String, Object>();
		p.put("m", sent.get(0).get("ID"));
		p.put("t", type);
		List<Map> rows = baseDao.findBySql("select status from cr_rec_message where message_id = :m and type = :t", p);
		return ((Number) rows.get(0).get("STATUS")).intValue();
	}

	@Test
	public void exportingAPageWithoutDataToExcelAnswersNoData() throws Exception {
		CrReport report = newReport();
		String user = "u" + report.getId();
		HtmlProcessRequest request = request(ActionType.ExportExcelByXbrl, report.getId(), "xl" + report.getId(), user);
		request.setPageId("p1");
		push(request);

		// ExcelReportBuilder: the page has no data file, so the waiting client is told so
		JsonNode result = awaitAjax(user, request.getHandle());
		assertEquals(500, result.path("code").asInt());
		assertEquals("当前页面无数据", result.path("message").asText());
	}

	@Test
	public void theIdleRetryPassClearsTheOldDoingMarkItRetried() throws Exception {
		CrReport report = newReport();
		// a commit left unfinished two hours back (and one hour back, in case the hour turns meanwhile)
		String twoHoursBack = HtmlReportProcessor.buildDoingKey(ActionType.CommitReportWithVDH, -2);
		String oneHourBack = HtmlReportProcessor.buildDoingKey(ActionType.CommitReportWithVDH, -1);
		redisTemplate.opsForHash().put(twoHoursBack, report.getId(), 1);
		redisTemplate.opsForHash().put(oneHourBack, report.getId(), 1);
		try {
			// the post worker's idle pass retries the entry and removes it, so it is not retried on every pass
			await("retried mark cleared", 60000, () -> redisTemplate.opsForHash().hasKey(twoHoursBack, report.getId())
					&& redisTemplate.opsForHash().hasKey(oneHourBack, report.getId()) ? null : Boolean.TRUE);
		} finally {
			redisTemplate.opsForHash().delete(twoHoursBack, report.getId());
			redisTemplate.opsForHash().delete(oneHourBack, report.getId());
			redisTemplate.opsForHash().delete(HtmlReportProcessor.buildDoingKey(ActionType.CommitReportWithVDH), report.getId());
		}
	}

	@Test
	public void aProcedureCallBindsEachOfItsCommaSeparatedParameters() throws Exception {
		Map<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("a", "abc");
		params.put("b", "c");
		try (java.sql.Connection conn = dataSource.getConnection()) {
			assertTrue(new DbReader(conn).callProcedure("strpos(:a, :b)", params));
		}
	}
}
