/*
 * Each servlet call makes a new servlet, initialises it against the web application context's
 * servlet context and runs service on a POST mock request. Validation and query requests are
 * posted as XML bodies, and index queries as type/para form parameters. Trace rows written on
 * another thread are polled. Every row, table, view, cache entry and file a test creates is keyed
 * by the per-instance id, the WTQ/WTCO codes or the wtest names, so cleanUp can remove them after
 * each test.
 */
package net.obsavex.cloud.word.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.RssTaskServiceImpl;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.web.context.WebApplicationContext;
import org.xbrl.word.common.cache.CacheType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The three word servlets, initialised with the web application context and driven as the container drives them:
 * a validate request is answered, traced as a request row and can be queried afterwards; a data query is answered
 * by TopicServiceImpl.queryDataResult; index and custom index
 * queries go through the query server (XdbQueryServer, QueryProcessorImpl, IndexQueryImpl / CustomIndexQueryImpl)
 * over a small index table. A warn index query (SingleIndexExecutor) stores its values in stk_index_data.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("001_obsavex/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public class WordServletsTest {
	private static final String STOCK = "wtestS1";
	private static final String TABLE = "wtest_idx_data";

	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private WordService wordService;
	@Autowired
	private RssTaskServiceImpl rssTaskService;

	private JdbcTemplate jdbc;
	// JUnit builds a new instance per test, so each test gets its own id, used as validateID, file
	// name prefix and cleanup key.
	private final String id = "wt" + System.nanoTime();

	@Before
	public void setUp() {
		jdbc = new JdbcTemplate(dataSource);
	}

	@After
	public void cleanUp() {
		jdbc.update("delete from xbrl_req_infos where validate_id = ?", id);
		jdbc.update("delete from xbrl_query_infos where validate_id = ?", id);
		jdbc.update("delete from stk_index_dict where index_id = ?", "wtest.revenue");
		jdbc.update("delete from stk_index_cat where cat_id = ?", "wtest.cat");
		jdbc.update("delete from stk_stock_dict where stock_id = ?", STOCK);
		jdbc.update("delete from stk_index_data where index_code = ?", "wtest.warn");
		jdbc.execute("drop table if exists " + TABLE);
		jdbc.execute("drop view if exists wtest_qd_view");
		jdbc.execute("drop table if exists wtest_qd");
		// Removes the report rows dataQueryAnswersTheLatestRowsPaged inserted under WTQ stock
		// codes.
		jdbc.update("delete from xdb_report_info where stock_code like 'WTQ%'");
		// The deleted dictionary rows could otherwise still be served from the cache to a later
		// test.
		wordService.getServer().clearCache(CacheType.IndexDictionary);
		String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		String home = SystemConfig.getReportHome();
		FileUtils.deleteQuietly(new File(home, "check/" + year + "/WTCO"));
		// listFiles gives null when the folder does not exist, hence the check below.
		File[] requests = new File(home, "request/" + year).listFiles((dir, name) -> name.startsWith(id));
		if (requests != null)
			for (File f : requests)
				f.delete();
	}

	private MockHttpServletResponse call(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		// The servlet is initialised on every call because each call passes a newly constructed
		// servlet.
		servlet.init(new MockServletConfig(wac.getServletContext()));
		request.setMethod("POST");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private MockHttpServletResponse post(HttpServlet servlet, String xml) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContent(xml.getBytes(StandardCharsets.UTF_8));
		return call(servlet, request);
	}

	private String validate(String requestId, File word, boolean xbrl) throws Exception {
		// requestId is also sent as bulletinID, while validateID is always this test's id, so both
		// validations of one test trace under the same validate_id.
		return post(new Bpm2XbrlServlet(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><validateRequest requestId=\"" + requestId
				+ "\" validateID=\"" + id + "\" bulletinID=\"" + requestId + "\" companyCode=\"WTCO\" channel=\"1\"><attachment fileName=\""
				+ word.getPath() + "\" xbrlReport=\"" + xbrl + "\"/></validateRequest>").getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	public void validateRequestIsAnsweredTracedQueryableAndListedInTheRss() throws Exception {
		// The check folder is per year and per company code, WTCO, matching the companyCode in the
		// request.
		File check = new File(SystemConfig.getReportHome(), "check/" + Calendar.getInstance().get(Calendar.YEAR) + "/WTCO");
		File word = new File(check, id + ".docx");
		FileUtils.writeStringToFile(word, "word", StandardCharsets.UTF_8);
		String answer = validate(id, word, true);
		assertTrue(answer, answer.contains("validateID=\"" + id + "\"") && answer.contains("validateResult=\"OK\""));

		List<Map<String, Object>> rows = awaitTrace("select result_type, validate_req_file from xbrl_req_infos where validate_id = ?"
				+ " and result_type is not null");
		assertEquals("OK", rows.get(0).get("result_type"));
		// The stored request file is named from the id; cleanUp deletes files starting with the id
		// from request/<year>.
		assertEquals(id + "_req.xml", rows.get(0).get("validate_req_file"));

		String queried = post(new Cbm2XbrlQueryServlet(), "<queryRequest><row validateID=\"" + id + "\" bulletinID=\"" + id
				+ "\" companyCode=\"WTCO\"/></queryRequest>").getContentAsString(StandardCharsets.UTF_8);
		assertTrue(queried, queried.contains("validateID=\"" + id + "\"") && queried.contains("validateResult=\"OK\""));
		awaitTrace("select query_id from xbrl_query_infos where validate_id = ?");

		// a second validation, of a Word file only; the RSS of the day lists both files, and the XBRL of the first
		File word2 = new File(check, id + "b.docx");
		validate(id + "b", word2, false);
		// Waits up to 100 × 100 ms for both validations to have a traced result before the RSS is
		// built.
		for (int i = 0; i < 100 && jdbc.queryForObject("select count(*) from xbrl_req_infos where validate_id = ? and result_type"
				+ " is not null", Integer.class, id) < 2; i++)
			Thread.sleep(100);
		rssTaskService.createWordValidateRss();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The first seven characters yyyy-MM, with the dash turned into a slash, give the yyyy/MM
		// folder of the day's file.
		String rss = FileUtils.readFileToString(new File(SystemConfig.getReportHome(), "rss/" + date.substring(0, 7).replace('-', '/')
				+ "/validate_rss_" + date + ".xml"), StandardCharsets.UTF_8);
		// Only the first validation asked for XBRL, so only its entry carries the zip beside the
		// Word file.
		assertTrue(rss, rss.contains("<wordFileDir>" + word.getPath() + "</wordFileDir><xbrlZipDir>"
				+ new File(check, id + ".zip").getPath() + "</xbrlZipDir>"));
		assertTrue(rss, rss.contains("<wordFileDir>" + word2.getPath() + "</wordFileDir>"));
	}

	/** Two stocks' reports, the first filed twice: a data query on a view answers the latest report's row of each, and their number. */
	@Test
	public void dataQueryAnswersTheLatestRowsPaged() throws Exception {
		jdbc.execute("create table wtest_qd (report_id bigint, revenue int)");
		jdbc.execute("create view wtest_qd_view as select * from wtest_qd");
		// WTQ1 is filed twice with the same end date; -902 has the later commit time, so its row
		// replaces -901.
		jdbc.update("insert into xdb_report_info (report_id, stock_code, report_type, report_end_date, commit_time) values"
				+ " (-901, 'WTQ1', 'GB0101', date '2023-12-31', timestamp '2024-03-01 10:00'),"
				+ " (-902, 'WTQ1', 'GB0101', date '2023-12-31', timestamp '2024-03-05 10:00'),"
				+ " (-903, 'WTQ2', 'GB0101', date '2023-12-31', timestamp '2024-03-02 10:00')");
		jdbc.update("insert into wtest_qd values (-901, 1), (-902, 2), (-903, 3)");
		String all = dataQuery("wtest_qd_view\"");
		// Two stocks give rowCount 2; the value 1 from the older -901 report must not appear.
		assertTrue(all, all.contains("rowCount=\"2\" pageCount=\"1\"") && all.contains("\">2</column>")
				&& all.contains("\">3</column>") && !all.contains("\">1</column>"));
		String page = dataQuery("wtest_qd_view\" startPage=\"1\" rowCount=\"1\"");
		// With one row per page, two rows give pageCount 2, and a single <row> splits the text
		// into two parts.
		assertTrue(page, page.contains("rowCount=\"2\" pageCount=\"2\"") && page.split("<row>").length == 2);
		String unknown = dataQuery("wtest_nosuch\"");
		assertTrue(unknown, unknown.contains("validateResult=\"ERROR\"") && unknown.contains("[wtest_nosuch]"));
	}

	private String dataQuery(String attributes) throws Exception {
		// The caller's text closes the tableName quote itself and may add more attributes before
		// the element is closed.
		return post(new Cbm2XbrlQueryServlet(), "<queryDataRequest tableName=\"" + attributes + "/>")
				.getContentAsString(StandardCharsets.UTF_8);
	}

	/** DBWriteServiceImpl writes the trace rows on its own thread: waits for the one row of this test's validation. */
	private List<Map<String, Object>> awaitTrace(String sql) throws InterruptedException {
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 100; i++) {
			rows = jdbc.queryForList(sql, id);
			if (!rows.isEmpty())
				break;
			Thread.sleep(100);
		}
		// rows is never null here because the loop runs at least once; exactly one row is
		// required.
		assertEquals(sql, 1, rows.size());
		return rows;
	}

	/** One stock with a 2020 half-year value and a 2019 annual value in an index table known to the dictionaries. */
	private void fillIndexTable() {
		jdbc.execute("create table " + TABLE + " (stock_id varchar(36), report_year varchar(4), report_type varchar(30),"
				+ " report_mark_date date, data_type_name varchar(30), consolidate_type_name varchar(30), revenue numeric(18,2))");
		jdbc.update("insert into " + TABLE + " values (?, '2020', 'GB0301', date '2020-06-30', '本期', '合并', 123.45)", STOCK);
		// The 2019 annual row has the same stock and must be excluded by the requested 2020
		// half-year period.
		jdbc.update("insert into " + TABLE + " values (?, '2019', 'GB0101', date '2019-12-31', '本期', '合并', 999)", STOCK);
		jdbc.update("insert into stk_index_cat (cat_id, index_name, table_name) values ('wtest.cat', 'wtest', ?)", TABLE);
		jdbc.update("insert into stk_index_dict (index_id, index_name, cat_id, column_name) values ('wtest.revenue', 'revenue', 'wtest.cat', 'revenue')");
		jdbc.update("insert into stk_stock_dict (stock_id, stock_code, stock_name) values (?, 'WT001', 'WTest')", STOCK);
		// The new dictionary rows are only seen after the cached index dictionary is dropped.
		wordService.getServer().clearCache(CacheType.IndexDictionary);
	}

	// A Custom period with year 2020 and type GB0301, which selects the 2020-06-30 row inserted
	// above.
	private static final String PERIOD = "{\"parameterName\":\"reportPeriodType\",\"parameterValue\":\"Custom\"},"
			+ "{\"parameterName\":\"report_year\",\"parameterValue\":\"2020\"},"
			+ "{\"parameterName\":\"report_type\",\"parameterValue\":\"GB0301\"}";

	private JSONObject query(String type, String para) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("type", type);
		request.addParameter("para", para);
		String json = call(new XdbQueryServlet(), request).getContentAsString(StandardCharsets.UTF_8);
		JSONObject answer = JSON.parseObject(json);
		// The raw answer is the assertion message, so a failure shows what the servlet returned.
		assertNotNull(json, answer.getJSONArray("rows"));
		return answer;
	}

	@Test
	public void indexQueryAnswersTheRequestedPeriod() throws Exception {
		fillIndexTable();
		JSONArray rows = query("index", "{\"specifiedStocks\":[\"" + STOCK + "\"],"
				+ "\"indexColumns\":[{\"indexId\":\"wtest.revenue\",\"alias\":\"rev\",\"columnName\":\"revenue\"}],"
				+ "\"defaultParams\":[" + PERIOD + "]}").getJSONArray("rows");
		assertEquals(rows.toString(), 1, rows.size());
		assertEquals(STOCK, rows.getJSONObject(0).getString("stockId"));
		// 123.45 rather than 999 shows the period chose the 2020 half-year row.
		assertEquals(new BigDecimal("123.45"), rows.getJSONObject(0).getBigDecimal("rev"));
	}

	@Test
	public void customIndexQueryEvaluatesItsExpression() throws Exception {
		fillIndexTable();
		JSONArray rows = query("customIndex", "{\"specifiedStocks\":[\"" + STOCK + "\"],\"customIndex\":{"
				+ "\"indexId\":\"wtest.double\",\"alias\":\"dbl\",\"nodeType\":\"C\",\"expression\":\"$rev * 2\","
				+ "\"childIndexes\":[{\"indexId\":\"wtest.revenue\",\"alias\":\"rev\",\"columnName\":\"revenue\"}],"
				+ "\"parameters\":[" + PERIOD + "]}}").getJSONArray("rows");
		assertEquals(rows.toString(), 1, rows.size());
		// 123.45 × 2 = 246.90; compareTo ignores scale, so 246.9 also passes.
		assertEquals(0, new BigDecimal("246.90").compareTo(rows.getJSONObject(0).getBigDecimal("dbl")));
	}

	@Test
	public void warnIndexQueryStoresItsValues() throws Exception {
		fillIndexTable();
		WarnIndexQueryRequest request = JSON.parseObject("{\"specifiedStocks\":[\"" + STOCK + "\"],\"customIndex\":{"
				+ "\"indexId\":\"wtest.warn\",\"indexCode\":\"wtest.warn\",\"alias\":\"dbl\",\"nodeType\":\"C\","
				+ "\"expression\":\"$rev * 2\",\"childIndexes\":[{\"indexId\":\"wtest.revenue\",\"alias\":\"rev\","
				+ "\"columnName\":\"revenue\"}],\"parameters\":[" + PERIOD + "]}}", WarnIndexQueryRequest.class);
		// warn.index.thread.count is 0 here, so the query server has no warn queue: the request goes straight to a
		// processor of the query server
		QueryProcessorImpl processor = new QueryProcessorImpl();
		processor.setServerContext(wordService.getQueryServer());
		try {
			processor.process(request);
		} finally {
			// The connection is closed even when process throws.
			processor.getConnection().close();
		}
		List<Map<String, Object>> rows = jdbc.queryForList(
				"select index_value, report_type, report_mark_date from stk_index_data where index_code = ? and stock_id = ?",
				"wtest.warn", STOCK);
		assertEquals(1, rows.size());
		// index_value is read back as a string and parsed, so the stored text must be numeric.
		assertEquals(0, new BigDecimal("246.90").compareTo(new BigDecimal((String) rows.get(0).get("index_value"))));
		assertEquals("GB0301", rows.get(0).get("report_type"));
		assertEquals("2020-06-30", rows.get(0).get("report_mark_date").toString().substring(0, 10));
	}
}
