/*
 * Runs against the started application with its Spring context, database and Redis. Each test
 * makes its own rows, keys, files or tables under a wtest name, mostly made unique with
 * System.nanoTime, and removes them in finally. Jobs that finish on other threads or on scheduled
 * runs are polled within a time limit rather than checked once: the Redis response listener, the
 * access-user reload and the watermark output. The lease and sequence tests call the services'
 * methods directly and then read Redis to see what they left.
 */
package net.obsavex.cloud.word.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.service.impl.DBWriteServiceImpl;
import net.obsavex.cloud.word.service.impl.ExcelImportServiceImplV2;
import net.obsavex.cloud.word.service.impl.IdentifierServiceImpl;
import net.obsavex.cloud.word.service.impl.ItextPdfServiceImpl;
import net.obsavex.cloud.word.service.impl.RssTaskServiceImpl;
import net.obsavex.cloud.word.service.impl.XbrlDBRealm;
import net.obsavex.cloud.word.service.tasks.TradeData;
import net.obsavex.cloud.word.service.review.ReviewServiceI;
import net.obsavex.cloud.word.tagging.SmartTagging;
import net.obsavex.cloud.word.util.CaptchaUsernamePasswordMobileToken;
import net.obsavex.cloud.word.util.JFreeChartUtil;
import net.obsavex.cloud.word.util.PoiUtil;
import net.obsavex.cloud.xbrl.model.XbrlTreeNode;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.jfree.data.general.DefaultPieDataset;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.tagging.chart.ChartData;
import org.xbrl.word.tagging.chart.ChartTypeEnum;
import org.xbrl.word.tagging.chart.SeriesData;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * The jobs WordService starts in the running web application: report server, query server and Redis listeners,
 * the access users loaded from cr_trustee on a clear-cache message, the primary lease and worker id of
 * SystemServiceImpl, the id sequence after a Redis restart, the table copy of RedisCacheServiceImpl, the switch of a scheduled method and the PDF watermark job;
 * and the services and word helpers beside them: the workbook import into tables and the cell text it reads, the review
 * of a table row, the database login realm, the order of taxonomy tree nodes, pie chart values and the summary of
 * smart tagging.
 */
public class WordServiceJobsTest extends AppTestBase {
	@Autowired
	private SystemService systemService;
	@Autowired
	private RedisCacheService redisCacheService;
	@Autowired
	private DictUpdateService dictUpdateService;
	@Autowired
	private RssTaskServiceImpl rssTaskService;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private ItextPdfServiceI itextPdfService;
	@Autowired
	private IdentifierService identifierService;
	@Autowired
	private ApplicationContext context;
	@Autowired
	private ReviewServiceI reviewService;
	@Autowired
	private XbrlDBRealm realm;

	@Test
	public void startupRunsServersAndResponseListener() throws Exception {
		assertFalse(wordService.getServer().isShutdown());
		assertTrue(wordService.getServer().getDbWriteService() instanceof DBWriteServiceImpl);
		// a started query server refuses a null request quietly instead of throwing "not started"
		assertFalse(wordService.getQueryServer().enqueRequest(null));

		// a response published on the topic wakes the waiter registered under its handle
		String handle = "wtest-" + System.nanoTime();
		// The queue is registered under a unique handle. Publishing that handle on the response
		// topic must put it into this queue, and poll allows the listener thread 10 seconds.
		LinkedBlockingQueue<String> waiter = new LinkedBlockingQueue<String>();
		wordService.getServer().registerRedisListener(handle, waiter);
		redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
		assertEquals(handle, waiter.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void accessUserMessageReloadsTrustees() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		try {
			// Two trustees are added, one enabled and one disabled. After the AccessUser cache is
			// cleared, only the enabled trustee's user name may be among the access users.
			jdbc.update("insert into cr_trustee (trustee_id, trustee_name, user_name, user_pwd, enabled) values ('wtest1', 'on', 'wtest_on', 'p', true)");
			jdbc.update("insert into cr_trustee (trustee_id, trustee_name, user_name, user_pwd, enabled) values ('wtest2', 'off', 'wtest_off', 'p', false)");
			wordService.clearCache(CacheType.AccessUser);
			// The reload completes after clearCache returns, so the loop polls up to 100 times at
			// 100 ms.
			for (int i = 0; i < 100 && wordService.getAccessUsers().get("wtest_on") == null; i++)
				Thread.sleep(100);
			assertNotNull(wordService.getAccessUsers().get("wtest_on"));
			assertNull(wordService.getAccessUsers().get("wtest_off"));
		} finally {
			jdbc.update("delete from cr_trustee where trustee_id in ('wtest1', 'wtest2')");
			wordService.resetAccessUser();
		}
	}

	@Test
	public void primaryLeaseIsTakenOverAndWorkerIdHeld() {
		String primaryKey = RedisConstants.REDIS_CLUSTER_PRIMARY;
		try {
			// While another server's value holds the key with a 20-second expiry, this server is
			// not primary. Once the key is gone, a run takes it and sets an expiry of at most 20
			// seconds.
			redisTemplate.opsForValue().set(primaryKey, "another-server", 20, TimeUnit.SECONDS);
			assertFalse(systemService.isPrimary());
			redisTemplate.delete(primaryKey);
			systemService.run();
			assertTrue(systemService.isPrimary());
			long ttl = redisTemplate.getExpire(primaryKey);
			assertTrue("ttl " + ttl, ttl > 0 && ttl <= 20);
		} finally {
			systemService.run();
		}
		// Exactly one worker-id key must hold this server's id as its value. Two calls to
		// getNextId must return different ids.
		int held = 0;
		Set<String> workerKeys = redisTemplate.keys(RedisConstants.REDIS_WORKER_ID + ":*");
		for (String key : workerKeys)
			if (systemService.getServerId().equals(redisTemplate.opsForValue().get(key)))
				held++;
		assertEquals(1, held);
		assertNotEquals(systemService.getNextId(), systemService.getNextId());
	}

	@Test
	public void idsAreNotHandedOutAgainAfterRedisLosesTheSequence() {
		String table = "wtest_seq" + System.nanoTime();
		// initRedis is called on the implementation unwrapped from the Spring proxy.
		IdentifierServiceImpl identifiers = AopTestUtils.getUltimateTargetObject(identifierService);
		try {
			identifierService.saveSequenceValueDirect(table, 1000); // a block reserved up to 1000 before this start
			identifiers.initRedis(); // the start seeds Redis with it
			// The id handed out after seeding from 1000 is the bound the reseeded sequence must
			// stay above once the Redis entry has been deleted.
			long handedOut = identifierService.getNextId(table);
			redisTemplate.opsForHash().delete(RedisConstants.REDIS_SEQUENCE, table); // Redis restarted empty
			identifiers.initRedis();
			assertTrue(identifierService.getNextId(table) > handedOut);
		} finally {
			dropSequence(table);
		}
	}

	@Test
	public void changedTableIsCopiedIntoRedisHash() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		try {
			// A new stock row plus a dict update stamped now marks stk_stock_dict as changed. A
			// run of RedisCacheServiceImpl is then expected to put the stock name in the
			// dict:stock-name hash under the stock id.
			jdbc.update("insert into stk_stock_dict (stock_id, stock_code, stock_name) values ('wtestS2', 'WT002', 'WTest Two')");
			dictUpdateService.saveOrUpdateDict("stk_stock_dict", new Date());
			redisCacheService.run();
			assertEquals("WTest Two", redisTemplate.opsForHash().get(RedisConstants.REDIS_KEY_PREFIX + "dict:stock-name", "wtestS2"));
		} finally {
			redisTemplate.opsForHash().delete(RedisConstants.REDIS_KEY_PREFIX + "dict:stock-name", "wtestS2");
			jdbc.update("delete from xdb_dict_updates where lower(table_name) = 'stk_stock_dict'");
			jdbc.update("delete from stk_stock_dict where stock_id = 'wtestS2'");
		}
	}

	@Test
	public void scheduledMethodFollowsItsSwitch() {
		// The switch is the config value task.effective.<bean>.<method>. The test edits the live
		// settings map and, in finally, restores the old value or removes the key.
		String key = "task.effective.rssTaskServiceImpl.createWordValidateRss";
		Map<String, String> settings = SystemConfig.getConfigValues();
		String old = settings.get(key);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// date.substring(0, 7) gives yyyy-MM, and replacing - with / gives the folder rss/yyyy/MM
		// under the report home. The file name carries the full date.
		File rss = new File(wordService.getServer().getReportHome() + "/rss/" + date.substring(0, 7).replace('-', '/'),
				"validate_rss_" + date + ".xml");
		try {
			// The file is deleted first, so a feed already written today cannot make the false
			// case fail.
			rss.delete();
			settings.put(key, "false");
			rssTaskService.createWordValidateRss();
			assertFalse(rss.exists());
			settings.put(key, "true");
			rssTaskService.createWordValidateRss();
			assertTrue(rss.exists());
		} finally {
			if (old != null)
				settings.put(key, old);
			else
				settings.remove(key);
			rss.delete();
		}
	}

	@Test
	public void queuedPdfIsStampedWithTheLogoOnEachPage() throws Exception {
		File dir = new File(SystemConfig.getReportHome(), "wtest-pdf");
		File logo = new File(ItextPdfServiceImpl.waterMarkPic);
		dir.mkdirs();
		logo.getParentFile().mkdirs();
		// Both paths are handed to folder so they are removed after the test, the logo included.
		folder(dir);
		folder(logo);
		// An 80 by 40 image of type 1 (TYPE_INT_RGB) is written as the PNG logo the job stamps.
		ImageIO.write(new java.awt.image.BufferedImage(80, 40, 1), "png", logo);
		File src = new File(dir, "in.pdf"), dest = new File(dir, "out.pdf");
		Document doc = new Document();
		PdfWriter.getInstance(doc, new FileOutputStream(src));
		doc.open();
		doc.add(new Paragraph("one"));
		doc.newPage();
		doc.add(new Paragraph("two"));
		doc.close();

		// manipulatePdf only queues the task, with deleteSource false. taskJobWaterMark then runs
		// the job at once.
		assertTrue(itextPdfService.manipulatePdf(src.getPath(), dest.getPath(), false));
		itextPdfService.taskJobWaterMark();
		// the scheduled run of the same job may have taken the task and still be writing
		PdfReader out = await("stamped PDF", 10000, () -> {
			try {
				return new PdfReader(dest.getPath());
			} catch (java.io.IOException e) {
				return null;
			}
		});
		assertEquals(2, out.getNumberOfPages());
		// Every page's resources must hold an XObject dictionary, where a stamped image is placed.
		for (int page = 1; page <= 2; page++)
			assertNotNull(out.getPageResources(page).getAsDict(PdfName.XOBJECT));
	}

	@Test
	public void idsPastAStoredMaximumAheadOfRedisAreNotHandedOutAgain() {
		String table = "wtest_seq" + System.nanoTime();
		IdentifierServiceImpl identifiers = AopTestUtils.getUltimateTargetObject(identifierService);
		try {
			long handedOut = identifierService.getNextId(table); // a block reserved up to 1000
			identifierService.saveSequenceValueDirect(table, 3456); // the stored maximum moves ahead of Redis
			// Ids are drawn until one passes 3600, beyond the stored maximum of 3456. After
			// reseeding, the next id must exceed that last id, not restart from the stored
			// maximum.
			while (handedOut < 3600)
				handedOut = identifierService.getNextId(table);
			redisTemplate.opsForHash().delete(RedisConstants.REDIS_SEQUENCE, table); // Redis restarted empty
			identifiers.initRedis();
			assertTrue(identifierService.getNextId(table) > handedOut);
		} finally {
			dropSequence(table);
		}
	}

	@Test
	public void queuedZipWithoutPdfsDoesNotStopTheWatermarkJob() throws Exception {
		File dir = watermarkJobFolder("wtest-zip");
		File src = new File(dir, "in.zip"), dest = new File(dir, "out.zip");
		// The zip holds a single folder entry and no PDF, so the job has nothing to extract or
		// stamp.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(src))) {
			zip.putNextEntry(new ZipEntry("docs/"));
			zip.closeEntry();
		}

		assertTrue(itextPdfService.manipulatePdf(src.getPath(), dest.getPath(), false));
		// nothing is extracted, so the job's temp folder never exists
		itextPdfService.taskJobWaterMark();
		// The job still writes out.zip. With deleteSource false, the source zip stays.
		await("rebuilt zip", 10000, () -> dest.exists() ? dest : null);
		assertTrue(src.exists());
	}

	@Test
	public void unreadablePdfKeepsItsSourceInTheWatermarkJob() throws Exception {
		File dir = watermarkJobFolder("wtest-bad-pdf");
		File src = new File(dir, "in.pdf"), dest = new File(dir, "out.pdf");
		// Deleting the source is requested, yet a PDF that cannot be read must leave the source in
		// place after the job runs.
		write(src, "not a PDF");

		// the source is to be removed once it is stamped
		assertTrue(itextPdfService.manipulatePdf(src.getPath(), dest.getPath(), true));
		itextPdfService.taskJobWaterMark();
		assertTrue(src.exists());
	}

	@Test
	public void aNumericCellKeepsItsFraction() throws Exception {
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			org.apache.poi.ss.usermodel.Row row = book.createSheet("S1").createRow(0);
			// 3.25 keeps its fraction as "3.25", while the whole number 2023 comes out as "2023"
			// with no ".0".
			row.createCell(0).setCellValue(3.25);
			row.createCell(1).setCellValue(2023);
			assertEquals("3.25", PoiUtil.getCellValue(row.getCell(0)));
			assertEquals("2023", PoiUtil.getCellValue(row.getCell(1)));
		}
	}

	@Test
	public void tradeDataRoundsPricesWithMorePlaces() {
		// A line of 19 pipe-separated fields, all empty except index 7 and index 18. The closing
		// price rounds to three places (12.3456 to 12.346) and the market value to two (1234.567
		// to 1234.57).
		String[] fields = new String[19];
		Arrays.fill(fields, "");
		fields[7] = "12.3456"; // closing price
		fields[18] = "1234.567"; // market value
		TradeData trade = new TradeData().parse(String.join("|", fields));
		assertEquals("12.346", trade.getClosePrice().toPlainString());
		assertEquals("1234.57", trade.getTotalMValue().toPlainString());
	}

	@Test
	public void workbookColumnNamedLikeAKeywordIsImported() throws Exception {
		String table = "wtest_xl" + System.nanoTime();
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// order is an SQL keyword, so the column is created quoted. The import must quote it too,
		// or its insert or update fails.
		jdbc.execute("create table " + table + " (code varchar(20), \"order\" numeric)");
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			XSSFSheet sheet = book.createSheet("S1");
			Row title = sheet.createRow(0);
			// The sheet layout given to the importer: row 0 holds the upper-cased table name in
			// cell 0 and the key column in cell 4. Rows 2 and 3 hold the column names and their
			// types, and data starts at row 4.
			title.createCell(0).setCellValue(table.toUpperCase());
			title.createCell(4).setCellValue("code"); // the column that finds an existing row
			String[][] head = { { "code", "order" }, { "string", "number" } };
			for (int r = 0; r < 2; r++)
				for (int c = 0; c < 2; c++)
					(c == 0 ? sheet.createRow(2 + r) : sheet.getRow(2 + r)).createCell(c).setCellValue(head[r][c]);
			Row data = sheet.createRow(4);
			data.createCell(0).setCellValue("A1");
			data.createCell(1).setCellValue(2);
			// built with the root context's transaction advice, as its sibling service is
			ExcelImportServiceI importer = (ExcelImportServiceI) context.getParent().getAutowireCapableBeanFactory()
					.createBean(ExcelImportServiceImplV2.class);
			importer.saveExcelData(book);
			// Row A1 must be stored with 2 in the quoted order column.
			assertEquals(2, jdbc.queryForObject("select \"order\" from " + table + " where code = 'A1'", Integer.class).intValue());
		} finally {
			jdbc.execute("drop table " + table);
		}
	}

	@Test
	public void treeNodesWithoutCaptionAreSorted() {
		List<XbrlTreeNode> nodes = new ArrayList<XbrlTreeNode>();
		// With captions b, null and a, sorting puts the null caption first and then a.
		for (String caption : new String[] { "b", null, "a" }) {
			XbrlTreeNode node = new XbrlTreeNode();
			node.setCaption(caption);
			nodes.add(node);
		}
		Collections.sort(nodes);
		assertNull(nodes.get(0).getCaption());
		assertEquals("a", nodes.get(1).getCaption());
	}

	@Test
	public void pieSlicesKeepTheProportionsOfTheirValues() {
		ChartData chart = new ChartData();
		chart.setChartType(ChartTypeEnum.PIE_CHART);
		SeriesData series = new SeriesData();
		// Slice values 0.5 and 1 must keep their ratio: B / A = 1 / 0.5 = 2 in the built dataset.
		series.addValue("A", new BigDecimal("0.5"));
		series.addValue("B", new BigDecimal("1"));
		chart.add(series);
		// buildPieDataset is called by name through reflection, with the chart as its one
		// argument.
		DefaultPieDataset pie = ReflectionTestUtils.invokeMethod(JFreeChartUtil.class, "buildPieDataset", chart);
		assertEquals(2.0, pie.getValue("B").doubleValue() / pie.getValue("A").doubleValue(), 1e-9);
	}

	@Test
	public void taggingWithoutTheTemplateDocumentIsReportedAsFailed() {
		ReportSetting setting = new ReportSetting();
		// No folder is created at this template path. Tagging an empty stream must return a result
		// that carries a tag exception rather than throw.
		setting.setTemplatePath(new File(SystemConfig.getReportHome(), "wtest-no-template").getPath());
		assertNotNull(new SmartTagging().smartTag(setting, new ByteArrayInputStream(new byte[0])).getTagException());
	}

	@Test
	public void reviewOfARowWithAnEmptyKeyChangesOnlyThatRow() {
		String table = "wtest_rev" + System.nanoTime();
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// Both rows share report_id 1, id_ 7 and code A, and differ only in part, null versus 'x'.
		// PART given as an empty string in the key JSON must select the null row alone.
		jdbc.execute("create table " + table + " (report_id bigint, id_ bigint, code varchar(20), part varchar(20), amount varchar(20))");
		ThreadContext.bind(new DefaultSecurityManager()); // the change log names the user
		try {
			jdbc.update("insert into " + table + " values (1, 7, 'A', null, 'old'), (1, 7, 'A', 'x', 'old')");
			assertTrue(reviewService.saveReview(null, table, "{\"REPORT_ID\":\"1\",\"ID_\":\"7\",\"CODE\":\"A\",\"PART\":\"\"}",
					"amount", "old", "new"));
			assertEquals("new", jdbc.queryForObject("select amount from " + table + " where part is null", String.class));
			assertEquals("old", jdbc.queryForObject("select amount from " + table + " where part = 'x'", String.class));
		} finally {
			ThreadContext.unbindSecurityManager();
			jdbc.update("delete from rev_change_log where table_name = ?", table);
			jdbc.execute("drop table " + table);
		}
	}

	@Test
	public void loginAsksNoCaptchaWhileItsSettingIsOff() {
		// isCaptcha=false in config.properties
		String name = "wtest_login" + System.nanoTime();
		SysUser user = new SysUser();
		user.setId(name);
		user.setUserName(name);
		user.setPwd("secret");
		baseDao.save(user);
		try {
			// The token carries the captcha text abcd, which nothing checks while the setting is
			// off, so the realm answers with the user's name as principal.
			CaptchaUsernamePasswordMobileToken token = new CaptchaUsernamePasswordMobileToken(name, "secret", false, null, "abcd", null);
			assertEquals(name, realm.getAuthenticationInfo(token).getPrincipals().getPrimaryPrincipal());
		} finally {
			new JdbcTemplate(dataSource).update("delete from sys_user where id = ?", name);
		}
	}

	/** A folder for the watermark job's files, and the job's logo; both go after the test. */
	private File watermarkJobFolder(String name) throws Exception {
		File dir = new File(SystemConfig.getReportHome(), name);
		File logo = new File(ItextPdfServiceImpl.waterMarkPic);
		dir.mkdirs();
		logo.getParentFile().mkdirs();
		folder(dir);
		folder(logo);
		// The same 80 by 40 type 1 logo as in the PDF test, rewritten for each job folder.
		ImageIO.write(new java.awt.image.BufferedImage(80, 40, 1), "png", logo);
		return dir;
	}

	/**
	 * A sequence lives in two places, the cr_identifier row and its field in the Redis sequence
	 * hash, so both are removed.
	 */
	private void dropSequence(String table) {
		new JdbcTemplate(dataSource).update("delete from cr_identifier where table_name = ?", table);
		redisTemplate.opsForHash().delete(RedisConstants.REDIS_SEQUENCE, table);
	}
}
