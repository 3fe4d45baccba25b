package net.obsavex.cloud.word.service.report.impl;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;
import net.obsavex.cloud.word.util.ReportUtil;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The running application (same context as WebAppContextTest) with its report workers, plus the
 * least data a report job needs: a report type, a template whose folder under SSE_REPORT_HOME
 * holds an empty Normal.map, Normal_tpl.xml and Normal.xlsx, a company and a report.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("001_obsavex/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public abstract class ReportWorkerTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected BaseDaoI<Object> baseDao;

	@Autowired
	protected RedisTemplate<String, String> redisTemplate;

	@Resource(name = "redisTemplate")
	protected RedisTemplate<String, Object> objRedisTemplate;

	@Autowired
	protected HtmlReportProcessService processService;

	@Autowired
	protected CrReportServiceI reportService;

	@Autowired
	protected WordService wordService;

	private final List<File> folders = new ArrayList<File>();

	@After
	public void removeFolders() {
		for (File f : folders)
			FileUtils.deleteQuietly(f);
	}

	protected CrReport newReport() throws IOException {
		String id = "rt" + System.nanoTime();
		CrReportType type = new CrReportType();
		type.setId(id);
		type.setName("test type");
		baseDao.save(type);
		CrTemplate template = new CrTemplate();
		template.setId(id);
		template.setName("test template");
		template.setRelativePath("test-" + id);
		template.setReportType(type);
		baseDao.save(template);
		CrCompany company = new CrCompany();
		company.setId("c" + id);
		company.setNeeqCode("RT" + id.substring(id.length() - 4));
		baseDao.save(company);
		CrReport report = new CrReport();
		report.setId(id);
		report.setTemplateId(template);
		report.setCompId(company.getId());
		report.setStockCode(company.getNeeqCode());
		report.setEndDate(new Date());
		report.setCreateDate(new Date());
		report.setName("report " + id);
		report.setStatus("0");
		baseDao.save(report);

		File templateDir = new File(SystemConfig.getReportHome(), template.getRelativePath());
		templateDir.mkdirs();
		folders.add(templateDir);
		folders.add(new File(ReportUtil.getDataPath(report)));
		write(new File(templateDir, "Normal.map"), "<mapping/>");
		write(new File(templateDir, "Normal_tpl.xml"), "<template/>");
		writeWorkbook(new File(templateDir, "Normal.xlsx"));
		return report;
	}

	/** A file in a fresh folder that the test removes afterwards. */
	protected File scratchFile(String name) {
		File dir = new File(SystemConfig.getReportHome(), "test-in-" + System.nanoTime());
		dir.mkdirs();
		folders.add(dir);
		return new File(dir, name);
	}

	protected static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static File writeWorkbook(File file) throws IOException {
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			book.createSheet("S1").createRow(0).createCell(0).setCellValue(42);
			book.write(out);
		}
		return file;
	}

	protected static Map<String, Object> user(String userId) {
		return Collections.<String, Object>singletonMap("userId", userId);
	}

	protected static String handleOf(String ajaxMessage) throws IOException {
		return JSON.readTree(ajaxMessage).get("handle").asText();
	}

	protected String column(String table, String column, String keyColumn, String key) {
		List<Map> rows = baseDao.findBySql("select " + column + " as v from " + table + " where " + keyColumn + " = :k",
				Collections.<String, Object>singletonMap("k", key));
		return rows.isEmpty() || rows.get(0).get("V") == null ? null : rows.get(0).get("V").toString();
	}

	/** The entry the worker leaves for the handle in the user's ajax hash. */
	protected JsonNode awaitAjax(String userId, String handle) throws Exception {
		String key = RedisConstants.REDIS_AJAX_PREFIX + userId;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object v = redisTemplate.opsForHash().get(key, handle);
			if (v != null)
				return JSON.readTree(v.toString());
			Thread.sleep(100);
		}
		fail("no answer under " + key + " / " + handle);
		return null;
	}

	/** A plain value the worker leaves under key. */
	protected String awaitValue(String key) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			String v = redisTemplate.opsForValue().get(key);
			if (v != null)
				return v;
			Thread.sleep(100);
		}
		fail("no value under " + key);
		return null;
	}

	protected Object awaitObject(String key) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Object v = objRedisTemplate.opsForValue().get(key);
			if (v != null)
				return v;
			Thread.sleep(100);
		}
		fail("no value under " + key);
		return null;
	}
}
