/*
 * Gives direct filing tests a MockMvc built over the web application context, a JdbcTemplate on
 * the same DataSource and a numeric suffix, all made fresh before each test. createFilingData
 * saves the linked rows in dependency order. filing and basic build what a client sends, while
 * post and awaitBody drive a route and wait out asynchronous answers. listenAtDirectHost relays
 * real HTTP requests into MockMvc. Every handle, row and folder a test creates is recorded in a
 * field so that cleanUpBase can remove it; cleanUpBase checks each field for null, so tests that
 * never create data still clean up.
 */
package net.obsavex.cloud.direct;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.pof.model.PofStockInfo;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.RSAUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.model.report.CrTrusteeStock;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.xbrl.word.common.cache.CacheType;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

/**
 * The running application with its routes reached through MockMvc over the DispatcherServlet
 * context, and the least data a direct filing needs: a company (P code), its fund
 * (pof_stock_info), a report of that fund (AppTestBase.saveReport), and the direct filing account
 * (cr_trustee "direct", the direct.user of config.properties) authorised for the fund, holding the
 * public key of a pair whose private key the test keeps as the filing client.
 */
public abstract class DirectTestBase extends AppTestBase {

	/**
	 * Read once when the class loads. createFilingData deletes any account already using this
	 * name, since keepKey and useKey look up a single row by it.
	 */
	protected static final String USER = SystemConfig.getInstance().getString("direct.user");
	protected static final String PASSWORD = "dtest-pw";
	protected static final String REPORT_TYPE = "QR01";
	/**
	 * Sets the report's end date, the filing's reportEndDate and the date in its file name; tests
	 * replace this text in a built filing to make the values mismatch.
	 */
	protected static final String END_DATE = "2024-06-30";

	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected DataSource dataSource;
	@Autowired
	protected CrTrusteeServiceI trusteeService;

	protected MockMvc mvc;
	protected JdbcTemplate jdbc;

	protected String id;
	protected CrCompany company;
	protected PofStockInfo fund;
	protected CrReport report;
	protected CrTrustee trustee;
	protected KeyPair keys;

	/**
	 * Copy-on-write, because the HttpServer handler thread adds handles while the test thread may
	 * also add to or read the list.
	 */
	private final List<String> handles = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/**
	 * Set only by listenAtDirectHost; it is stopped after each test so that the next test can bind
	 * the same host and port.
	 */
	private HttpServer server;

	@Before
	public void setUpBase() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		jdbc = new JdbcTemplate(dataSource);
		// The remainder of nanoTime by 10^8, so a value from 0 to 99999999. For example, 12345678
		// yields company dc12345678, fund code DF12345678 and trustee dt12345678, which keeps one
		// test's keys apart from another's.
		id = Long.toString(System.nanoTime() % 100000000L);
	}

	@After
	public void cleanUpBase() {
		if (server != null)
			server.stop(0);
		// Request bodies are kept under the report home in direct/<today's short date>, and the
		// files of a handle are found by that name prefix.
		File bodies = new File(SystemConfig.getReportHome(), "direct" + File.separator + DateUtil.toShortDate(new Date()));
		for (String h : handles) {
			File[] files = bodies.listFiles((dir, name) -> name.startsWith(h));
			for (int i = 0; files != null && i < files.length; i++)
				files[i].delete();
			// The pattern matches any prefixed key that contains the handle anywhere, so every key
			// stored for this request is removed.
			Set<String> keys = redisTemplate.keys(RedisConstants.REDIS_KEY_PREFIX + "*" + h + "*");
			if (keys != null && !keys.isEmpty())
				redisTemplate.delete(keys);
		}
		// Child rows are deleted before their parents: the direct records, then the report, then
		// the template and the report type, both of which saveReport stored under id.
		if (report != null) {
			jdbc.update("delete from cr_report_direct where report_id = ?", report.getId());
			jdbc.update("delete from cr_report_direct_his where report_id = ?", report.getId());
			jdbc.update("delete from cr_report where report_id = ?", report.getId());
			jdbc.update("delete from cr_template where template_id = ?", id);
			jdbc.update("delete from cr_report_type where type_code = ?", id);
		}
		if (fund != null)
			FileUtils.deleteQuietly(new File(bodies, fund.getFundCode()));
		if (fund != null)
			jdbc.update("delete from pof_stock_info where stock_code = ?", fund.getStockCode());
		if (company != null)
			jdbc.update("delete from cr_company where comp_id = ?", company.getId());
		// After the account is deleted, the RSA key cache and the access-user list are cleared so
		// that a later test does not authenticate against the removed row.
		if (trustee != null) {
			jdbc.update("delete from cr_trustee_stock where trustee_id = ?", trustee.getTrusteeId());
			jdbc.update("delete from cr_trustee where trustee_id = ?", trustee.getTrusteeId());
			trusteeService.clearCache(CacheType.RSAKey);
			wordService.resetAccessUser();
		}
	}

	/** Remembers a request handle whose Redis keys the test removes afterwards. */
	protected String handle(String h) {
		handles.add(h);
		return h;
	}

	/** Company, fund, report (with its template folder) and the authorised direct filing account. */
	protected void createFilingData() throws Exception {
		// Codes carry the id suffix; the company's neeqCode later becomes the filing's userName.
		company = new CrCompany();
		company.setId("dc" + id);
		company.setNeeqCode("DP" + id);
		baseDao.save(company);

		fund = new PofStockInfo();
		fund.setStockCode("DS" + id);
		fund.setCompanyId(company.getId());
		fund.setFundCode("DF" + id);
		fund.setFundName("dtest fund");
		baseDao.save(fund);

		report = new CrReport();
		report.setId("dr" + id);
		report.setCompId(company.getId());
		report.setStockCode(fund.getStockCode());
		report.setReportType(REPORT_TYPE);
		report.setEndDate(DateUtil.parseDate(END_DATE, "yyyy-MM-dd"));
		report.setName("dtest report " + id);
		saveReport(id, report);

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		// USER is fixed by configuration, so rows left by an earlier run under that user name are
		// deleted first, grants before accounts.
		jdbc.update("delete from cr_trustee_stock where trustee_id in (select trustee_id from cr_trustee where user_name = ?)", USER);
		jdbc.update("delete from cr_trustee where user_name = ?", USER);
		trustee = new CrTrustee();
		trustee.setTrusteeId("dt" + id);
		trustee.setTrusteeName("dtest trustee");
		trustee.setUserName(USER);
		trustee.setUserPwd(PASSWORD);
		trustee.setEnabled(true);
		trustee.setKeyType("P");
		// The public key's standard encoding is stored, while the private half stays in keys and
		// signs the filings.
		trustee.setKeyContent(keys.getPublic().getEncoded());
		trusteeService.save(trustee);
		CrTrusteeStock grant = new CrTrusteeStock();
		grant.setTrusteeId(trustee.getTrusteeId());
		grant.setStockCode(fund.getStockCode());
		grant.setEnabled(true);
		baseDao.save(grant);
		// Reset after the grant is saved, so that the route sees the new account together with its
		// fund.
		wordService.resetAccessUser();
	}

	/** The filing a direct client sends: Base64 body, its MD5 encrypted with the client's private key. */
	protected String filing(byte[] content, PrivateKey key, boolean async) throws Exception {
		// The MD5 is taken of the Base64 text, not of the raw bytes, and then encrypted with the
		// given key. A different key or an altered body makes the check fail with code 21 in
		// DirectRulesTest.
		String body = Base64.getEncoder().encodeToString(content);
		String checksum = Base64.getEncoder().encodeToString(
				RSAUtil.encrypt(key, MD5Util.md5(body).getBytes(StandardCharsets.UTF_8)));
		// Built by concatenation without escaping, so the values must not contain quotes. The file
		// name is the fund code, type and end date, e.g. DF12345678_QR01_2024-06-30.xlsx.
		return "{\"userName\":\"" + company.getNeeqCode() + "\",\"pwd\":\"sign\",\"entityCode\":\"" + fund.getFundCode()
				+ "\",\"reportType\":\"" + REPORT_TYPE + "\",\"reportEndDate\":\"" + END_DATE + "\",\"xbrlFileName\":\""
				+ fund.getFundCode() + "_" + REPORT_TYPE + "_" + END_DATE + ".xlsx\",\"async\":" + async + ",\"body\":\"" + body
				+ "\",\"checksum\":\"" + checksum + "\"}";
	}

	protected static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	protected JsonNode post(String path, String auth, String json) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(path).content(json.getBytes(StandardCharsets.UTF_8))
				.contentType("application/json");
		// A null auth sends no Authorization header at all, and the intake answers that with 01.
		if (auth != null)
			request.header("Authorization", auth);
		return JSON.readTree(awaitBody(mvc.perform(request).andReturn()));
	}

	/** The body of a route's answer; one answering through the servlet's async context is waited for. */
	protected static String awaitBody(MvcResult result) throws Exception {
		MockHttpServletRequest request = result.getRequest();
		// Polls every 50 ms, for up to 60 s, while the request's async processing is still
		// running.
		long end = System.currentTimeMillis() + 60000;
		while (request.isAsyncStarted() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		if (request.isAsyncStarted())
			fail("no answer from " + request.getRequestURI());
		return result.getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * An HTTP endpoint at api.direct.host (the test JVM's setting, see pom.xml) that hands each
	 * request to the same routes, as this program's Jetty would. Client and regulator share one
	 * database here, so one cr_trustee row for direct.user: while a request is with the regulator the
	 * row holds the regulator's key (serverSide, which keeps what the regulator stores), otherwise
	 * the client's (clientSide), as their two databases would hold them; null leaves the row alone.
	 */
	protected void listenAtDirectHost(CrTrustee serverSide, CrTrustee clientSide) throws IOException {
		java.net.URI host = java.net.URI.create(SystemConfig.getInstance().getString("api.direct.host"));
		server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			int status;
			try {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				exchange.getRequestBody().transferTo(in);
				MockHttpServletRequestBuilder request = MockMvcRequestBuilders
						.request(HttpMethod.valueOf(exchange.getRequestMethod()), exchange.getRequestURI()).content(in.toByteArray());
				exchange.getRequestHeaders().forEach((name, values) -> request.header(name, values.toArray()));
				// The regulator's key goes into the shared row before the request is routed, so
				// the route verifies against what the regulator holds.
				useKey(serverSide);
				MvcResult result = mvc.perform(request).andReturn();
				String text = awaitBody(result);
				// Any handle in a JSON answer is recorded, so that cleanup removes its files and
				// Redis keys.
				if (text.startsWith("{") && JSON.readTree(text).hasNonNull("handle"))
					handle(JSON.readTree(text).get("handle").asText());
				answer = text.getBytes(StandardCharsets.UTF_8);
				status = result.getResponse().getStatus();
			} catch (Exception e) {
				// Any exception is answered with status 500 and the exception text.
				answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				status = 500;
			} finally {
				// keepKey runs first to capture what the regulator stored during the request, and
				// only then is the client's key put back; reversing this order would lose the
				// regulator's update.
				keepKey(serverSide);
				useKey(clientSide);
			}
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Copies the key type and content from the shared row into side, the reverse of useKey.
	 */
	private void keepKey(CrTrustee side) {
		if (side == null)
			return;
		CrTrustee row = trusteeService.findByUserName(USER);
		side.setKeyType(row.getKeyType());
		side.setKeyContent(row.getKeyContent());
	}

	/**
	 * Overwrites the shared row's key type and content with those of side, then saves the row.
	 */
	protected void useKey(CrTrustee side) {
		if (side == null)
			return;
		CrTrustee row = trusteeService.findByUserName(USER);
		row.setKeyType(side.getKeyType());
		row.setKeyContent(side.getKeyContent());
		trusteeService.saveOrUpdate(row);
	}

}
