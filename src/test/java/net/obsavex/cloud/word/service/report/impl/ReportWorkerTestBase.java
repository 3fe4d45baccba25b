package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.xbrl.word.utils.JSonHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The running application with its report workers, plus the least data a report job needs: a
 * company and a report of its own template (AppTestBase.saveReport).
 */
public abstract class ReportWorkerTestBase extends AppTestBase {

	@Autowired
	protected HtmlReportProcessService processService;

	@Autowired
	protected CrReportServiceI reportService;

	/**
	 * The nanoTime id makes the report, company and data folder new for every call; the stock code
	 * takes the id's last four characters, so "rt123456789" gives "RT6789".
	 */
	protected CrReport newReport() throws IOException {
		String id = "rt" + System.nanoTime();
		CrCompany company = new CrCompany();
		company.setId("c" + id);
		company.setNeeqCode("RT" + id.substring(id.length() - 4));
		baseDao.save(company);
		CrReport report = new CrReport();
		report.setId(id);
		report.setCompId(company.getId());
		report.setStockCode(company.getNeeqCode());
		report.setEndDate(new Date());
		report.setName("report " + id);
		return saveReport(id, report);
	}

	/** A file in a fresh folder that the test removes afterwards. */
	protected File scratchFile(String name) {
		// A new folder is made under the report home on every call and registered through folder
		// for removal.
		File dir = new File(SystemConfig.getReportHome(), "test-in-" + System.nanoTime());
		dir.mkdirs();
		folder(dir);
		return new File(dir, name);
	}

	protected static File writeWorkbook(File file) throws IOException {
		Files.write(file.toPath(), workbook());
		return file;
	}

	protected static Map<String, Object> user(String userId) {
		return Collections.<String, Object>singletonMap("userId", userId);
	}

	protected static String handleOf(String ajaxMessage) throws IOException {
		// A message without a "handle" field gives null here and fails with a
		// NullPointerException.
		return JSON.readTree(ajaxMessage).get("handle").asText();
	}

	/** A request as the producers build it. */
	protected static HtmlProcessRequest request(ActionType type, String reportId, String handle, String userId) {
		HtmlProcessRequest request = new HtmlProcessRequest();
		request.setActionType(type);
		request.setReportId(reportId);
		request.setHandle(handle);
		request.setUserId(userId);
		return request;
	}

	/** Onto the queue the report worker takes. */
	protected void push(HtmlProcessRequest request) {
		// The request is serialized to JSON and put on the same list the report worker reads.
		redisTemplate.opsForList().leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, JSonHelper.fromObject(request));
	}

	protected String column(String table, String column, String keyColumn, String key) {
		List<Map> rows = baseDao.findBySql("select " + column + " as v from " + table + " where " + keyColumn + " = :k",
				Collections.<String, Object>singletonMap("k", key));
		// This returns null both when there is no row and when the value is null; the alias is
		// read back as upper-case "V".
		return rows.isEmpty() || rows.get(0).get("V") == null ? null : rows.get(0).get("V").toString();
	}

	/** The entry the worker leaves for the handle in the user's ajax hash. */
	protected JsonNode awaitAjax(String userId, String handle) throws Exception {
		String key = RedisConstants.REDIS_AJAX_PREFIX + userId;
		// This waits up to 20 seconds for a non-null entry under the handle.
		Object v = await(key + " / " + handle, 20000, () -> redisTemplate.opsForHash().get(key, handle));
		return JSON.readTree(v.toString());
	}

	/** A plain value the worker leaves under key. */
	protected String awaitValue(String key) throws Exception {
		return awaitValue(key, 20000);
	}

	protected Object awaitObject(String key) throws Exception {
		return await(key, 20000, () -> objRedisTemplate.opsForValue().get(key));
	}
}
