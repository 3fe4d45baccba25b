package net.obsavex.cloud.word.service.report.impl;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.xbrl.word.utils.JSonHelper;

/**
 * 处理器：在线报告提交处理器(检验失败有错误异常记录)
 */
@SuppressWarnings("rawtypes")
public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);
	private HtmlProcessReportImport reportImport;

	/** 判断目标路径是否位于导出目录之下 */
	private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links, so the prefix test compares real
		// locations rather than raw strings.
		String base = new File(baseDir + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator keeps a sibling such as "/export2/x.xlsx" from matching base
		// "/export".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/** 输出Excel导入的错误消息 */
	private void handleImportFailure(HtmlProcessRequest request, Map<String, Object> oprLog,
									 String download, Boolean success, String fundCode,
									 String producePath, String handle, String errMsg) throws IOException {

		logger.error("Excel导入建报接口 - " + handle + " - " + errMsg);

		// The message is truncated so it fits the log column; the full text is only in the
		// application log.
		oprLog.put("reserved5", truncateForDisplay(errMsg));

		try {
			this.companyService.saveCrOperationLog(oprLog);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 反馈响应
		this.writeExportResponse(request, producePath, fundCode, download, success);
		// The response is written even when saving the operation log fails, since that failure is
		// only printed.
		sendDirectResultNotice(handle, producePath, fundCode);
	}

	// 批量处理报告
	private void batchProcessReports(HtmlProcessRequest request) throws IOException {
		HtmlProcessResponse response = new HtmlProcessResponse();
		List<Map<String, Object>> exportList = new ArrayList<Map<String, Object>>();
		int success = 0;
		int failure = 0;
		String handle = request.getHandle();
		String oprFlag = request.getMetaValue("oprFlag");
		String reportType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String download = request.getMetaValue("verifyResultExcel"); // 相对路径
		// Strips brackets and quotes from a JSON-style array, e.g. ["000001","000002"] becomes
		// {"000001","000002"}; an empty value yields one empty code.
		String[] fundArray = request.getMetaValue("fundCodes").replaceAll("\\[|\\]|\"", "").split(",");
		String sync = request.getMetaValue("sync");
		Map<String, Object> forbidReport = new HashMap<String, Object>();
		Boolean neeqFlag = false;
		// 记录操作
		Map<String, Object> oprLog = new HashMap<String, Object>();
		SysUser user = new SysUser("1", null, null, "admin", "admin", null, null);
		String oprId = String.valueOf(this.identifierService.getNextId("CR_OPERATION_LOG"));

		oprLog.put("oprId", oprId);
		oprLog.put("oprDate", new Date());
		oprLog.put("oprContent", "批量处理接口");
		oprLog.put("userId", user.getId());
		oprLog.put("title", "fundCode,oprFlag|reportType|markDate|UUID,processMessage,success|fail,verifyResultExcel");
		oprLog.put("reserved1", String.valueOf(truncateForDisplay(Arrays.toString(fundArray))));
		oprLog.put("reserved2", String.valueOf(oprFlag + "|" + reportType + "|" + reportEndDate + "|" + handle));
		oprLog.put("reserved3", "无"); // 操作人，从请求中无法获取

		for (String code : fundArray) {
			Date endDate = null; // 本地化的报表结束日期
			try {
				// An unparsable reportEndDate is swallowed and leaves endDate null, so the lookup
				// runs with a null date for every code.
				endDate = FastDateFormat.getInstance("yyyy-MM-dd").parse(reportEndDate);
			} catch (ParseException e) {
			}

			Map<String, Object> failItem = new HashMap<String, Object>();
			Map<String, Object> metaData = request.getMetaData();

			CrReport report = reportService.getReport(null, code, reportType, endDate);
			if (report == null) {
				failure++;
				failItem = new HashMap<String, Object>();
				failItem.put("fundCode", code);
				failItem.put("message", "完成失败:报告不存在");
				exportList.add(failItem);
				continue;
			}

			if (oprFlag.equals("pass")) { // 审核通过
				String dataPath = ReportUtil.getDataPath(report);
				metaData.put("reportName", report.getName());
				metaData.put("dataPath", dataPath);
				request.setMetaData(metaData);
				request.setReportId(report.getId());
				request.setContextIdentifier(code);
				try {
					// commitReport4 gets the request with this report's id, data path and context
					// code, so these must be set before each call; metaData is the same map reused
					// across loop iterations.
					response = commitReport4(request);
				} catch (Exception e) {
					failure++;
					failItem = new HashMap<String, Object>();
					failItem.put("fundCode", code);
					failItem.put("message", "完成失败:" + e.getMessage());
					exportList.add(failItem);
					// A failed commit still persists status "3" here, because continue skips the
					// save at the end of the loop.
					report.setStatus("3");
					reportService.saveOrUpdate(report);
					continue;
				}
				JSONObject reposJson = JSONObject.parseObject(response.getMessage());
				int totalErrors = 0;
				// Assumes the response message is JSON with a "total" object; a missing "total"
				// throws and ends the whole batch.
				JSONObject contentJson = JSONObject.parseObject(reposJson.get("total").toString());

				if (contentJson.get("errorCount") != null) {
					// Only total.errorCount decides pass or fail; a missing count counts as zero
					// errors and the report passes.
					totalErrors += contentJson.getIntValue("errorCount");
				}
				if (totalErrors == 0) {
					success++;
					// A passing report gets status "5", all its pages are locked, and the ratio is
					// set to 100, which "unpass" and "unlock" read as completed.
					report.setStatus("5");
					List<CrPageStatus> pageList = crPageStatusService.getByReport(report.getId());
					for (CrPageStatus page : pageList) {
						page.setAuditStatus("lock");
						page.setAuditDate(new Date());
						crPageStatusService.updateLock(page);
					}
					if (oprFlag.equals("pass")) {
						report.setCompleteRatio(100);
					}
				} else {
					failure++;
					failItem = new HashMap<String, Object>();
					failItem.put("fundCode", code);
					failItem.put("message", "完成失败:该报告校验不通过");
					exportList.add(failItem);
					report.setStatus("3");

					String forbidMsg = null;
					List<String> forbidReports = new LinkedList<String>();
					forbidReports.add(report.getId());
					forbidReports.add(report.getName());
					forbidReports.add(report.getStockCode());
					if (StringUtils.equals(report.getPwd(), "ZG")) {
						List<Map<String, Object>> fundNameList = this.companyService
								.getFundNameByFundCode(report.getStockCode());
						// get(0) assumes the fund code has at least one fund-name row; an empty
						// list throws out of the batch.
						Object fundName = fundNameList.get(0).get("FUND_NAME");
						forbidReports.add("");
						forbidReports.add(fundName == null ? "" : fundName.toString());
					} else {
						if (StringUtils.equals(report.getReportType(), "RS0030")
								|| StringUtils.equals(report.getReportType(), "RS0031")
								|| StringUtils.equals(report.getReportType(), "RS0041")
								|| StringUtils.equals(report.getReportType(), "RS0042")) {
							// Once any failing report is of an NEEQ type, the whole exported sheet
							// is written in NEEQ form.
							neeqFlag = true;
							// 新三板报告
							CrCompany rCompany = this.companyService.getById(report.getCompId());

							forbidReports.add("");
							if (rCompany != null && rCompany.getNeeqName() != null) {
								forbidReports.add(rCompany.getNeeqName());
							} else {
								forbidReports.add("");
							}

						} else {
							List<Map<String, Object>> fundNameList = this.companyService
									.getFundNameAndTaCodeByFundCode(report.getStockCode());
							Object fundName = fundNameList.get(0).get("FUND_NAME");
							Object taCode = fundNameList.get(0).get("TA_CODE");
							forbidReports.add(taCode == null ? null : taCode.toString());
							forbidReports.add(fundName == null ? "" : fundName.toString());
						}
					}

					try {
						forbidMsg = buildDescriptionText(
								(JSONObject) JSonHelper.fastParse(response.getMessage(), JSONObject.class), "");
					} catch (Exception e) {

					}
					forbidReports.add(forbidMsg);
					// The list order is id, name, stock code, TA code (or ""), fund or NEEQ name,
					// message, and must match the Excel header written by writeVerifyResultExcel.
					forbidReport.put(report.getId(), forbidReports); // 注意order要和表头对照
				}
			} else if (oprFlag.equals("unpass")) { // 取消审核

				int ccRatio = report.getCompleteRatio();

				if (ccRatio == 100) {
					// Cancelling completion lowers the ratio from 100 to 99, so the report counts
					// as not completed and can be unlocked again.
					report.setCompleteRatio(99);
					success++;
				} else {
					failure++;
					failItem = new HashMap<String, Object>();
					failItem.put("fundCode", code);
					failItem.put("message", "取消完成失败：该报告处于非完成状态");
					exportList.add(failItem);
				}
			} else if (oprFlag.equals("lock")) { // 锁定
				List<CrPageStatus> pageList = crPageStatusService.getByReport(report.getId());
				success++;
				for (CrPageStatus page : pageList) {
					page.setAuditStatus("lock");
					page.setAuditDate(new Date());
					crPageStatusService.updateLock(page);
				}
			} else if (oprFlag.equals("unlock")) { // 解锁
				List<CrPageStatus> pageList = crPageStatusService.getByReport(report.getId());
				for (CrPageStatus page : pageList) {

					// The check runs once per page, so a completed report adds one failure and one
					// export row per page, and success is still incremented after the loop.
					if (report.getCompleteRatio() == 100) {
						// 完成状态的报告不能解锁
						failure++;
						failItem = new HashMap<String, Object>();
						failItem.put("fundCode", code);
						failItem.put("message", "解锁失败:该报告处于完成状态");
						exportList.add(failItem);
						page.setCompleteRatio(report.getCompleteRatio());
					} else {
						page.setAuditStatus(null);
						page.setCompleteRatio(report.getCompleteRatio());
					}

					// Pages are saved in both branches; a completed report keeps its audit status
					// and only has its ratio synced.
					crPageStatusService.update(page);
				}
				success++;
			}

			// Every report reached here is saved, including "lock" and unknown oprFlag values that
			// change nothing on the report itself.
			reportService.saveOrUpdate(report);
		}

		// 有校验不通过的报告时导出校验结果Excel
		if (!forbidReport.isEmpty()) {
			String defaultPath = ConfigUtil.getConfigProperties().getProperty("BATCH_OPR_EXPORT_PATH");
			String tmpExportPath = null;

			if (StringUtils.isNotBlank(download)) {
				// 使用参数的
				download = download.replace("/", File.separator); // 兼容某些路径为/分割时转换为当前系统分隔符
				if (download.endsWith(".xls") || download.endsWith(".xlsx")) {
					// A value ending in .xls/.xlsx is taken as a file; any other value is treated
					// as a folder that gets a timestamped .xlsx inside it.
					tmpExportPath = defaultPath + File.separator + download;
				} else {
					String current = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");
					tmpExportPath = defaultPath + File.separator + download + File.separator + current
							+ ".xlsx";
				}
				// The export path is built from a caller-supplied relative path, so it is resolved
				// canonically and rejected if it leaves BATCH_OPR_EXPORT_PATH; sequences such as
				// "..\" then fall back to the dated default path instead of writing elsewhere.
				if (!isWithinDirectory(defaultPath, tmpExportPath)) {
					logger.error("批量处理接口 - verifyResultExcel路径超出导出目录: " + download);
					tmpExportPath = null;
				}
			}
			if (tmpExportPath == null) {
				String current = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");
				String folder = DateUtil.dateToString(new Date(), "yyyyMM");
				tmpExportPath = defaultPath + File.separator + folder + File.separator + current + ".xlsx";
			}
			try {
				// Write failures are only printed; reserved5 still records the intended path.
				this.writeVerifyResultExcel(forbidReport, tmpExportPath, neeqFlag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			oprLog.put("reserved5", String.valueOf(tmpExportPath));
		} else {
			// With no failing report no Excel is written, so the response must not point to a
			// download.
			download = null;
		}

		// Recorded as "success|failure", e.g. "3|1".
		oprLog.put("reserved4", String.valueOf(success + "" + "|" + failure));

		try {
			this.companyService.saveCrOperationLog(oprLog);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 反馈响应
		this.writeResponseJson("处理成功", "00", handle, success, failure, exportList, fundArray, reportType,
				reportEndDate, oprFlag, download, sync);
	}
}
