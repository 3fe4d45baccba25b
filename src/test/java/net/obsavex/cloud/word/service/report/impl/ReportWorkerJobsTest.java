/*
 * Tests that start a report job through a service call, a blocking WordService.asyncRequest or a
 * pushed request, then check Redis, the cr_report table or the report's data directory for what
 * the worker left. Each test makes a fresh report with newReport and builds its user and handle
 * strings from the report id, so tests do not share Redis keys or rows. handleOf takes the job
 * handle out of the ajax message the service returns, and the await helpers wait until a result
 * appears under that handle.
 */
package net.obsavex.cloud.word.service.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.ReportInitResult;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.ReportUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * One job of each group of the report worker, started the way the program starts it (the
 * producer services, WordService.asyncRequest, or the JSON request the direct server pushes) and
 * read back where the worker puts the result.
 */
public class ReportWorkerJobsTest extends ReportWorkerTestBase {

	@Test
	public void validateAnswersTheUserAndStoresTheErrorCount() throws Exception {
		CrReport report = newReport();
		// Prefixing the report id keeps each test's ajax hash separate from every other test's.
		String user = "u" + report.getId();
		String handle = handleOf(processService.ajaxValidate(report.getId(), null, null, user(user)).getAjaxMessage());

		JsonNode result = awaitAjax(user, handle);
		// the report has no pages: HtmlReport records its one error, doValidate stores the count
		assertEquals(1, result.path("total").path("errorCount").asInt());
		assertTrue(result.toString().contains("未发现报告内容"));
		// error_info holds the count as text, so "1" here is the same number as errorCount above.
		assertEquals("1", column("cr_report", "error_info", "report_id", report.getId()));
	}

	@Test
	public void exportExcelWritesTheWorkbookUnderTheReportData() throws Exception {
		CrReport report = newReport();
		String user = "u" + report.getId();
		File sheetJson = scratchFile("book.json");
		// One sheet S1 with the value 42 at row 0, column 0, which the assertion on the workbook
		// reads back.
		write(sheetJson, "{\"sheets\":{\"S1\":{\"name\":\"S1\",\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":42}}}}}}}");
		String handle = handleOf(processService.ajaxExportExcel(report.getId(), sheetJson.getPath(), user(user)).getAjaxMessage());

		JsonNode result = awaitAjax(user, handle);
		assertEquals(200, result.path("code").asInt());
		// The stored file is named by the handle, while the name offered to the user comes from
		// the report name.
		assertEquals(handle + ".xlsx", result.path("file").path("uuidFile").asText());
		assertEquals(report.getName() + ".xlsx", result.path("file").path("fileName").asText());
		// The workbook lands in a tmp folder under the report's data path.
		File xlsx = new File(ReportUtil.getDataPath(report), "tmp" + File.separator + handle + ".xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(xlsx))) {
			// A delta of 0 is enough because 42 is exact as a double.
			assertEquals(42, book.getSheet("S1").getRow(0).getCell(0).getNumericCellValue(), 0);
		}
	}

	@Test
	public void importThroughAsyncRequestSignalsTheResultAndKeepsTheSource() throws Exception {
		CrReport report = newReport();
		File input = writeWorkbook(scratchFile("data.xlsx"));
		// as the hof CreateReportServlet imports its Excel file
		HtmlProcessRequest request = request(ActionType.ImportFile, report.getId(), report.getId() + "_imp", "u" + report.getId());
		request.setFileName(input.getPath());
		request.setOverrideAll(true);
		// Without this flag the importer does not signal the waiting asyncRequest, and the call
		// would only end at its 20-second limit.
		request.setSignalRedis(true);

		// asyncRequest returns the importer's answer as "code:message", so "200:OK" means success.
		assertEquals("200:OK", wordService.asyncRequest(request, 20, TimeUnit.SECONDS));
		assertEquals(200, awaitAjax(request.getUserId(), request.getHandle()).path("code").asInt());
		// a successful import moves a new report ("0") to "1", keeps a copy and drops the upload
		assertEquals("1", column("cr_report", "status", "report_id", report.getId()));
		assertTrue(new File(ReportUtil.getDataPath(report), "backup.xlsx").exists());
		assertFalse(input.exists());
	}

	@Test
	public void convertImportExcelImportsIntoTheReportNamedAndAnswersItsRequestUuid() throws Exception {
		CrReport report = newReport();
		report.setReportType("T" + report.getId());
		// A report type built from the id is saved, so the company, type, date and stock code sent
		// below match this report alone.
		baseDao.update(report);
		File input = writeWorkbook(scratchFile("convert.xlsx"));
		JSONObject param = new JSONObject();
		param.put("companyCode", report.getCompId());
		param.put("reportType", report.getReportType());
		// The report date is sent as yyyy-MM-dd text, taken from the report's end date.
		param.put("reportMarkDate", new SimpleDateFormat("yyyy-MM-dd").format(report.getEndDate()));
		param.put("stockCode", report.getStockCode());
		param.put("filePath", input.getPath());
		param.put("reportId", report.getId());
		param.put("requestUUID", "cv" + report.getId());
		String handle = handleOf(processService.ajaxConvertImportExcel(param).getAjaxMessage());

		// the job names no user: the worker answers in the ajax hash of user "null"
		assertEquals(200, awaitAjax(null, handle).path("code").asInt());
		assertEquals("1", column("cr_report", "status", "report_id", report.getId()));
	}

	@Test
	public void commitPostIsTakenByThePostWorker() throws Exception {
		CrReport report = newReport();
		String user = "u" + report.getId();
		String handle = handleOf(processService.commitPost(report.getId(), user(user)).getAjaxMessage());

		// CommitReportWithVDH runs CommitReportProcessorV1 (config.properties): it answers under the
		// result key, not the user's ajax hash; the empty report yields no XBRL
		assertEquals("500:未能生成导出文件! 可能原因：报告尚未填写任何内容。", awaitValue(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle));
		// Nothing is written for this handle in the user's ajax hash.
		assertNull(redisTemplate.opsForHash().get(RedisConstants.REDIS_AJAX_PREFIX + user, handle));
	}

	@Test
	public void directFileImportsValidatesAndAnswersUnderTheResponseKey() throws Exception {
		CrReport report = newReport();
		File input = writeWorkbook(scratchFile("direct.xlsx"));
		// the request the direct server (ServerDirectServiceImpl) pushes
		HtmlProcessRequest request = request(ActionType.DirectFile, report.getId(), "h" + report.getId(), null);
		request.setFileName(input.getPath());
		// push puts the request straight on the worker's queue, skipping the service layer.
		push(request);

		// The answer is a JSON string stored under the response prefix plus the handle.
		JsonNode response = JSON.readTree(awaitValue(RedisConstants.REDIS_RESPONSE_PREFIX + request.getHandle()));
		assertEquals(request.getHandle(), response.path("handle").asText());
		assertEquals(200, response.path("code").asInt());
		// The empty report gets the same "no content" validation message as in the validate test,
		// but inside a code 200 response.
		assertTrue(response.path("message").asText().contains("未发现报告内容"));
		assertTrue(new File(ReportUtil.getDataPath(report), "backup.xlsx").exists());
	}

	@Test
	public void reportInitByQueueRecordsProgressForTheHandle() throws Exception {
		CrReport report = newReport();
		QViewParams params = new QViewParams();
		// initReportByQueue returns a map, and its handleId entry keys the progress record.
		String handle = (String) reportService.initReportByQueue(report, params).get("handleId");

		ReportInitResult result = (ReportInitResult) awaitObject(RedisConstants.REDIS_REPORT_INIT_RESULT + handle);
		assertEquals(handle, result.getHandleId());
		// Only one report was queued, so processed is 1.
		assertEquals(1, result.getProcessed().intValue());
		// Initialisation creates the report's data directory.
		assertTrue(new File(ReportUtil.getDataPath(report)).isDirectory());
	}
}
