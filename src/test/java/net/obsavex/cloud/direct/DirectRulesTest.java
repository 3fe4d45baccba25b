package net.obsavex.cloud.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import net.obsavex.cloud.direct.client.service.CreateParams;
import net.obsavex.cloud.job.service.ScheduleJobService;
import net.obsavex.cloud.pof.service.HolidayServiceI;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.DateUtil;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The rules the direct filing routes rest on: the answer codes of the intake's checks, the Redis
 * keys the 001 channels and the 002 processors share, the units of the timeouts, the schedule
 * job duplicate check, the create-report host whitelist and the rest-day lookup.
 */
public class DirectRulesTest extends DirectTestBase {

	@Autowired
	private ScheduleJobService scheduleJobService;
	@Autowired
	private HolidayServiceI holidayService;

	private String code(String auth, String json) throws Exception {
		return post("/report/direct-file.do", auth, json).path("processCode").asText();
	}

	@Test
	public void intakeAnswersEachFailedCheckWithItsCode() throws Exception {
		createFilingData();
		byte[] workbook = workbook();
		String good = filing(workbook, keys.getPrivate(), true);
		assertEquals("01", code(null, good));
		assertEquals("01", code(basic(USER, "wrong"), good));
		assertEquals("01", code(basic("nobody" + id, PASSWORD), good));
		assertEquals("01", post("/report/file-query.do", basic(USER, "wrong"), "{\"handle\":\"x\"}").path("processCode").asText());
		assertEquals("99", post("/report/file-query.do", basic(USER, PASSWORD), "{}").path("processCode").asText());

		assertEquals("02", code(basic(USER, PASSWORD), good.replace(company.getNeeqCode(), "XX" + id)));
		assertEquals("03", code(basic(USER, PASSWORD), good.replace(fund.getFundCode(), "XF" + id)));
		assertEquals("23", code(basic(USER, PASSWORD), good.replace(END_DATE + ".xlsx", "2024-12-31.xlsx")));
		// the body no longer has the MD5 the checksum carries
		String body = Base64.getEncoder().encodeToString(workbook);
		assertEquals("21", code(basic(USER, PASSWORD), good.replace(body, body.substring(4))));
		// a checksum encrypted with a key other than the account's
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		assertEquals("21", code(basic(USER, PASSWORD), filing(workbook, generator.generateKeyPair().getPrivate(), true)));

		jdbc.update("update cr_trustee_stock set enabled = 0 where trustee_id = ?", trustee.getTrusteeId());
		assertEquals("04", code(basic(USER, PASSWORD), good));
		jdbc.update("update cr_trustee_stock set enabled = 1 where trustee_id = ?", trustee.getTrusteeId());
		jdbc.update("update cr_trustee set key_type = null where trustee_id = ?", trustee.getTrusteeId());
		trusteeService.clearCache(org.xbrl.word.common.cache.CacheType.RSAKey);
		assertEquals("20", code(basic(USER, PASSWORD), good));
	}

	@Test
	public void processorResultsReachTheWaitingChannelUnderTheSharedKeys() throws Exception {
		createFilingData();
		// a synchronous filing waits in the 001 MultipleClientChannel for what the 002 processor and
		// the report worker store under the prefixed keys
		MvcResult accepted = mvc.perform(MockMvcRequestBuilders.post("/report/direct-file.do")
				.header("Authorization", basic(USER, PASSWORD)).content(filing(workbook(), keys.getPrivate(), false))).andReturn();
		JsonNode answer = JSON.readTree(awaitBody(accepted));
		handle(answer.path("handle").asText());
		assertEquals(answer.toString(), "11", answer.path("processCode").asText());

		// a filing the processor refuses (no report for that date, none can be created) is answered
		// from the processor's own result key
		String refused = filing(workbook(), keys.getPrivate(), false).replace(END_DATE, "2024-03-31");
		MvcResult refusedResult = mvc.perform(MockMvcRequestBuilders.post("/report/direct-file.do")
				.header("Authorization", basic(USER, PASSWORD)).content(refused)).andReturn();
		answer = JSON.readTree(awaitBody(refusedResult));
		handle(answer.path("handle").asText());
		assertEquals(answer.toString(), "10005", answer.path("processCode").asText());
	}

	@Test
	public void timeoutsAreMilliseconds() throws Exception {
		createFilingData();
		MvcResult accepted = mvc.perform(MockMvcRequestBuilders.post("/report/direct-file.do")
				.header("Authorization", basic(USER, PASSWORD)).content(filing(workbook(), keys.getPrivate(), false))).andReturn();
		long configured = SystemConfig.getInstance().getInt32("sync.wait.process.timeout", 0);
		assertEquals(configured + 10, accepted.getRequest().getAsyncContext().getTimeout());
		handle(JSON.readTree(awaitBody(accepted)).path("handle").asText());

		// create-report's syncTimeout is given in minutes and used as milliseconds, at least 5 minutes
		CreateParams params = new CreateParams();
		params.setSyncTimeout("10");
		assertEquals(600000L, params.getSyncTimeout());
		params.setSyncTimeout("2");
		assertEquals(300000L, params.getSyncTimeout());
	}

	@Test
	public void sameJobMeansSameAliasParametersAndCron() {
		String alias = "dtest alias " + id;
		try {
			jdbc.update("insert into cr_schedule_job (schedule_job_id, job_name, job_group, alias_name, job_params, cron_expression)"
					+ " values ((select coalesce(max(schedule_job_id), 0) + 1 from cr_schedule_job), ?, 'dtest', ?, 'p=1', '0 0 3 * * ?')",
					"dtestSame" + id, alias);
			assertTrue(scheduleJobService.haveSameJob(alias, "p=1", "0 0 3 * * ?"));
			assertFalse(scheduleJobService.haveSameJob(alias, "p=1", "0 0 4 * * ?"));
			assertFalse(scheduleJobService.haveSameJob(alias, "p=2", "0 0 3 * * ?"));
		} finally {
			jdbc.update("delete from cr_schedule_job where alias_name = ?", alias);
		}
	}

	@Test
	public void holidayIsFoundOnlyOnAStoredRestDay() {
		jdbc.update("insert into cr_rest_day (day, is_working) values ('2099-12-25', false)");
		try {
			assertTrue(holidayService.hasHolidayByDate(DateUtil.parseDate("2099-12-25", "yyyy-MM-dd")));
			assertFalse(holidayService.hasHolidayByDate(DateUtil.parseDate("2099-12-26", "yyyy-MM-dd")));
		} finally {
			jdbc.update("delete from cr_rest_day where day = '2099-12-25'");
		}
	}

	@Test
	public void createReportTakesOnlyWhitelistedHosts() throws Exception {
		assertEquals("主机10.1.2.3不具备访问权限", createReportFrom("10.1.2.3").path("processMessage").asText());
		// the IPv6 loopback counts as 127.0.0.1 (cloud_ids); an empty request then fails the first check
		assertEquals("10002", createReportFrom("0:0:0:0:0:0:0:1").path("processCode").asText());
	}

	private JsonNode createReportFrom(String address) throws Exception {
		MvcResult result = mvc.perform(MockMvcRequestBuilders.post("/direct/create-report.do").content(new byte[0]).with(r -> {
			r.setRemoteAddr(address);
			return r;
		})).andReturn();
		return JSON.readTree(result.getResponse().getContentAsString(StandardCharsets.UTF_8));
	}
}
