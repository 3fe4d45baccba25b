package net.obsavex.cloud;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Resource;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportType;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.WordService;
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

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The running application: the web application's Spring contexts (root and DispatcherServlet)
 * against the local PostgreSQL and Redis that scripts/services.sh starts, declared as every test
 * of it declares them (so Spring's test-context cache starts it once), and the least data a report
 * job needs (saveReport). Folders handed to folder() are removed after each test.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("001_obsavex/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public abstract class AppTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected BaseDaoI<Object> baseDao;

	@Autowired
	protected RedisTemplate<String, String> redisTemplate;

	// This is bound by bean name, whatever its value type.
	@Resource(name = "redisTemplate")
	protected RedisTemplate<String, Object> objRedisTemplate;

	@Autowired
	protected WordService wordService;

	private final List<File> folders = new ArrayList<File>();

	// deleteQuietly ignores folders that never got created or cannot be removed. JUnit builds a
	// new instance per test, so the list holds only this test's folders.
	@After
	public void removeFolders() {
		for (File f : folders)
			FileUtils.deleteQuietly(f);
	}

	protected void folder(File f) {
		folders.add(f);
	}

	/**
	 * Saves a report type and a template of this id, whose folder under SSE_REPORT_HOME holds an
	 * empty Normal.map, Normal_tpl.xml and Normal.xlsx, then the report, new ("0") and created now,
	 * of that template. The template folder and the company folder of the report data go after the
	 * test.
	 */
	protected CrReport saveReport(String templateId, CrReport report) throws IOException {
		CrReportType type = new CrReportType();
		// The type and the template take the same id.
		type.setId(templateId);
		type.setName("test type");
		baseDao.save(type);
		CrTemplate template = new CrTemplate();
		template.setId(templateId);
		template.setName("test template");
		// For example, templateId "T1" gives the folder test-T1 under the report home.
		template.setRelativePath("test-" + templateId);
		template.setReportType(type);
		baseDao.save(template);
		report.setTemplateId(template);
		report.setCreateDate(new Date());
		report.setStatus("0");
		baseDao.save(report);

		File templateDir = new File(SystemConfig.getReportHome(), template.getRelativePath());
		templateDir.mkdirs();
		// The folder is registered before the files are written, so it goes even when a write
		// fails.
		folder(templateDir);
		// The data folder may not exist yet; deleteQuietly copes with that.
		folder(new File(ReportUtil.getDataPath(report)).getParentFile());
		write(new File(templateDir, "Normal.map"), "<mapping/>");
		write(new File(templateDir, "Normal_tpl.xml"), "<template/>");
		Files.write(new File(templateDir, "Normal.xlsx").toPath(), workbook());
		return report;
	}

	protected static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A workbook whose sheet S1 holds 42 in its first cell. */
	protected static byte[] workbook() throws IOException {
		// try-with-resources closes both even when writing fails.
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// setCellValue(42) stores a numeric cell, which reads back as 42.0.
			book.createSheet("S1").createRow(0).createCell(0).setCellValue(42);
			book.write(out);
			return out.toByteArray();
		}
	}

	/** What read gives once it gives something (asked every 100 ms); fails after millis. */
	protected static <V> V await(String what, long millis, Callable<V> read) throws Exception {
		// A millis of zero or less fails at once without calling read. For example, 1000 allows
		// about ten reads.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			V v = read.call();
			if (v != null)
				return v;
			Thread.sleep(100);
		}
		fail("no value under " + what);
		// This is not reached, because fail throws AssertionError; the return only satisfies the
		// compiler.
		return null;
	}

	/** A value a worker leaves in Redis under key. */
	protected String awaitValue(String key, long millis) throws Exception {
		// get returns null while the key is absent, so polling goes on.
		return await(key, millis, () -> redisTemplate.opsForValue().get(key));
	}
}
