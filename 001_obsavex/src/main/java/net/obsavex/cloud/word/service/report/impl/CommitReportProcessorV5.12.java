package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.Chart;
import com.aspose.cells.License;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.PivotField;
import com.aspose.cells.PivotTable;
import com.aspose.cells.Series;
import com.aspose.cells.Worksheet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.utils.JSonHelper;
import system.qizx.api.EvaluationException;

/**
 * 提交报告V5
 */
public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

	private HtmlProcessReportImport reportImport;

	/**
	 * 发送直连报送已完成通知
	 * @param requestUuid
	 * @param processCode
	 * @param processMessage
	 */
	private void sendDirectResultNotice(String requestUuid, String processCode,
			String processMessage) {
		// Runs only when CAN_SEND_DIRECTRESULT_NOTICE is exactly "true"; any other value,
		// including a missing one, skips the notice.
		if(StringUtils.equals("true", SystemConfig.getInstance().getString("CAN_SEND_DIRECTRESULT_NOTICE"))){
			try{
				String url = SystemConfig.getInstance().getString("ACCEPT_DIRECTRESULT_NOTICE_URL");
				JSONObject obj = new JSONObject();
				obj.put("method", "XxplPubService.updateAmacResult");
				obj.put("token", "YOUR_API_TOKEN");
				Map<String,String> paramMap = new HashMap<>();
				paramMap.put("requestUUID",requestUuid);
				paramMap.put("processCode",processCode);
				paramMap.put("processMessage",processMessage);
				paramMap.put("direct_requestID","");
				paramMap.put("direct_processCode","");
				paramMap.put("direct_processMessage","");
				paramMap.put("direct_verifyFlag","");
				paramMap.put("direct_verifyMessage","");
				paramMap.put("direct_handle","");
				// The param field is serialized to a JSON string and nested inside the outer JSON,
				// so the receiver has to parse it twice. The direct_* fields are always sent
				// empty.
				obj.put("param", JSONObject.toJSONString(paramMap));
				logger.info(requestUuid+" - 发送直连报送已完成通知的参数："+obj.toJSONString());
				// 设置请求的编码方式
		        HttpHeaders headers = new HttpHeaders();
		        headers.set("Content-Type", "application/json ; charset=UTF-8");
				HttpEntity<String> requestEntity = new HttpEntity<String>(obj.toJSONString(), headers);
				headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
				String re = (String) restTemplate.postForObject(url, requestEntity, String.class);
				logger.info(requestUuid+" - 发送直连报送已完成通知的结果："+re);
			} catch(RestClientException e){
				logger.error(requestUuid+" - 发送直连报送已完成通知失败【"+e.getMessage()+"】");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 递归组合节点及其子节点的description内容
	 * @param json
	 * @param jsonStr
	 * @return
	 */
	private String buildDescriptionText(JSONObject json, String jsonStr){
		// Children are walked from last to first, and each child's text is put in front of what
		// was built so far. The result lists this node's description first, then its children in
		// their original order, depth first, each line ending with CRLF.
		if (json.get("children") != null) {
			JSONArray array = (JSONArray)json.get("children");
			for (int j = array.size() - 1; j >= 0; j--) {
				JSONObject childJson = (JSONObject)array.get(j);
				jsonStr = buildDescriptionText(childJson, jsonStr);
			}
			return json.get("description") + "\r\n" + jsonStr;
		}else{
			return json.get("description") + "\r\n" + jsonStr;
		}
	}

	/**
	 * 写入校验结果至Excel
	 *
	 * @param map
	 * @param outputFilePath
	 * @param delAndMod 删除、更新专用
	 * @throws EvaluationException
	 */
	private void writeVerifyResultExcel(Map<String,LinkedList<String>> map, String outputFilePath,Boolean delAndMod) throws EvaluationException {
		//创建excel
		String dirPath = outputFilePath.substring(0, outputFilePath.lastIndexOf(File.separator));
		File dirFile = new File(dirPath);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		Set<String> reportCodeSet = map.keySet();
		int index = 1;
		XSSFWorkbook wordkbook = new XSSFWorkbook();
		XSSFSheet sheet = wordkbook.createSheet("校验结果");
		// Widths are in 1/256 of a character: 12984 is about 50 characters, 5304 about 20, and
		// 20664 about 80.
		sheet.setColumnWidth(0, 12984);
		sheet.setColumnWidth(1, 5304);
		sheet.setColumnWidth(2, 12984);
		sheet.setColumnWidth(3, 20664);
		XSSFRow row = sheet.createRow(0);
		XSSFCellStyle style = wordkbook.createCellStyle();
		style.setWrapText(true);
		style.setVerticalAlignment(VerticalAlignment.TOP);
		XSSFCell cell = row.createCell(0, CellType.STRING);
		cell.setCellValue("报告名称");
		cell.setCellStyle(style);
		cell = row.createCell(1, CellType.STRING);
		//删除和更新需展示管理人
		if(delAndMod){
			cell.setCellValue("管理人代码");
		}else{
			cell.setCellValue("备案代码");
		}
		cell.setCellStyle(style);
		cell = row.createCell(2, CellType.STRING);
		//删除和更新需展示管理人
		if(delAndMod){
			cell.setCellValue("管理人名称");
		}else{
			cell.setCellValue("产品名称");
		}
		cell.setCellStyle(style);
		cell = row.createCell(3, CellType.STRING);
		cell.setCellValue("校验结果");
		cell.setCellStyle(style);
		// Each list value must hold at least five entries. Index 1 is the name, 2 the code, 4 the
		// product or manager name, and the last entry is the verify result.
		for (String reportCode : reportCodeSet) {
			LinkedList<String> reportList = map.get(reportCode);
			XSSFRow dataRow = sheet.createRow(index++);
			cell = dataRow.createCell(0, CellType.STRING);
			// Rows follow the key set's iteration order of the given map.
			cell.setCellValue(reportList.get(1));
			cell.setCellStyle(style);
			cell = dataRow.createCell(1, CellType.STRING);
			cell.setCellValue(reportList.get(2));
			cell.setCellStyle(style);
			cell = dataRow.createCell(2, CellType.STRING);
			cell.setCellValue(reportList.get(4));
			cell.setCellStyle(style);
			cell = dataRow.createCell(3, CellType.STRING);
			cell.setCellValue(reportList.getLast());
			cell.setCellStyle(style);
		}
		try {
	        FileOutputStream output = new FileOutputStream(outputFilePath);
	        wordkbook.write(output);
	        output.close();
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	}

	/**
	 * 写入所有的校验结果到json文件，以供页面展示批量的校验结果
	 * @param message 处理结果信息description
	 * @param processCode 处理结果
	 * @param requestUUID 报送请求UUID
	 * @param succ 成功数
	 * @param failed 失败数
	 * @param content 操作结果明细
	 * @param delList 删除的报告
	 * @param reportType 报告类型
	 * @param reportMarkDate 接口请求时间
	 * @param oprFlag add, del, mod,验证通过的flag
	 * @param verifyResultExcel 验证结果excel
	 * @param refreshRedis 是否更新缓存
	 */
	private String writeResponseJson(String message, String processCode, String requestUUID, int succ,
			int failed, List<Map<String, String>> content, String[] delList, String reportType, String reportMarkDate,
			String oprFlag, String verifyResultExcel, String refreshRedis) {
		String reqPath = null;
		//不少于两位，则取前两位作为存储根目录
		if (requestUUID.length() >= 2) {
			reqPath = requestUUID.substring(0, 2);
		} else {
			reqPath = requestUUID;
		}
		String childDir;
		if (requestUUID.length() >= 2) {
			childDir = requestUUID.substring(2);
		} else {
			childDir = "0";
		}
		String dir = SystemConfig.getReportHome() + File.separator + "batchOpr" + File.separator + reqPath
				+ File.separator + childDir;
		//store in redis
		Map<String, Object> obj = new HashMap<>();
		obj.put("requestUUID", requestUUID);
		obj.put("processCode", processCode);
		obj.put("processMessage", message);
		// The returned JSON is taken here, so it holds only requestUUID, processCode and
		// processMessage. The full object written to Redis and to the file gets the later fields
		// too.
		String json = JSonHelper.fromObject(obj);
		obj.put("fundCodes", delList);
		obj.put("oprFlag", oprFlag);
		obj.put("successCount", succ);
		obj.put("failCount", failed);
		obj.put("reportType", reportType);
		obj.put("reportMarkDate", reportMarkDate);
		//只有当oprFlag是pass时才用到这个
		if ("pass".equals(oprFlag)) {
			obj.put("verifyResultExcel", verifyResultExcel);
		}
		obj.put("oprResult", content);
		Writer writer = null;
		try {
			String all = JSonHelper.fromObject(obj);
			if ("1".equals(refreshRedis)) {
				String redisKey = RedisConstants.REDIS_AJAX_ZSSYNC;
				// The expiry applies to the whole shared hash key, not to this entry. Every write
				// pushes the expiry of all entries five minutes on.
				redisTemplate.boundHashOps(redisKey).put(requestUUID, all);
				redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
			}
			//创建目录
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(dir + File.separator + "response.json");
			// The file is overwritten on every call, so only the latest response for a request
			// UUID is kept.
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(all);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			logger.error("生成json文件异常");
			e.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return json;
	}

	/**
	 * 截取校验结果展示
	 *
	 * @param distPoint
	 * @return
	 */
	private String truncateForDisplay(String distPoint) {
		if (distPoint == null) {
			return "";
		}
		// Both the limit and the loop measure bytes in the platform default charset, while
		// substring cuts by characters.
		if (distPoint.getBytes().length > 255) {
			// The first 80 characters are always kept. More is added in 10-character chunks while
			// the total stays within 250 bytes. A 300-character ASCII text keeps 250 characters
			// plus "...", giving 253.
			String sub1 = distPoint.substring(0, 80);
			int startPop = 80;
			int endPop = Math.min(startPop + 10, distPoint.length());
			String sub2 = distPoint.substring(startPop, endPop);
			while (startPop < distPoint.length() && sub1.getBytes().length + sub2.getBytes().length <= 250) {
				sub1 += sub2;
				startPop = endPop;
				endPop = Math.min(endPop + 10, distPoint.length());
				sub2 = distPoint.substring(startPop, endPop);
			}
			sub1 += "...";
			return sub1;
		} else {
			return distPoint;
		}
	}

	/**
	 * 检查输出路径的父目录是否存在且具备读、写、执行权限，
	 * 目录不存在时可按需自动创建。
	 *
	 * @param outpath 输出路径
	 * @param autoCreate 目录不存在时是否自动创建
	 * @return
	 */
	private static boolean checkDirectoryWritable(String outpath, Boolean autoCreate) {
		Boolean result = true;
		File fullFile = new File(outpath);
		File filePath = fullFile.getParentFile();
		// A directory that exists but lacks read, write or execute rights returns false without
		// being changed.
		if (filePath.exists()) {
			// 目录存在
			boolean readable = Files.isReadable(Paths.get(filePath.getPath()));
			boolean writable = Files.isWritable(Paths.get(filePath.getPath()));
			boolean executable = Files.isExecutable(Paths.get(filePath.getPath()));
			if (!readable || !writable || !executable) {
				logger.error(new StringBuilder("directoryChecker - ").append(outpath)
						.append(" - 导出路径权限不足【")
						.append("readable:").append(readable)
						.append("】【writable:").append(writable)
						.append("】【executable:").append(executable).append("】").toString());
				result = false;
			}
		} else {
			// A missing directory returns true only when autoCreate is set and mkdirs succeeds.
			result = false;
			if (autoCreate) {
				if (filePath.mkdirs()) {
					logger.debug(new StringBuilder("directoryChecker - ").append(filePath.getPath())
							.append(" - 目录创建成功").toString());
					result = true;
				} else {
					logger.error(new StringBuilder("directoryChecker - ").append(filePath.getPath())
							.append(" - 目录创建失败(mkdirs方法反馈 false )").toString());
				}
			} else {
				logger.error(new StringBuilder("directoryChecker - ").append(filePath.getPath()).append(" - 目录不存在(exists方法反馈 false )").toString());
			}
		}
		return result;
	}

	/**
	 * Excel转pdf
	 */
	private void exportExcelToPdf(String sourceFile, String targetFile, String excelId) {

		// Without a license loaded, no PDF is written and the method returns quietly.
		boolean license = getExcelLicense();
		if (!license) {
			return;
		}
		try {
			com.aspose.cells.Workbook workbook = new com.aspose.cells.Workbook(sourceFile);
			// Formulas are recalculated first so the PDF shows current values, not values cached
			// in the file.
			workbook.calculateFormula(true);
			File outputFile = new File(targetFile);
			FileOutputStream fileOS = new FileOutputStream(outputFile);
			PdfSaveOptions options = new PdfSaveOptions();
			options.setAllColumnsInOnePagePerSheet(true);
			options.setDefaultFont("simsun");
			// Font folders are set only on Linux or Unix, from the comma-separated
			// linux.fonts.folders setting. An empty setting leaves the library's default font
			// lookup in place.
			if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX ) {
				String fontsFolders = ((ConfigProperties) SystemConfig.getInstance()).getString("linux.fonts.folders", "");
				if (!StringUtils.isEmpty(fontsFolders)) {
					String[] foldersList = StringUtils.split(fontsFolders, ",");
					List<String> list = new ArrayList<String>();
					Collections.addAll(list, foldersList);
					CellsHelper.setFontDirs(list);
				}
			}

			for (int k = 0; k < workbook.getWorksheets().getCount(); k++) {
				Worksheet worksheet = workbook.getWorksheets().get(k);
				for (int i = 0; i < worksheet.getPivotTables().getCount(); i++) {
					PivotTable pivotTable = worksheet.getPivotTables().get(i);
					//刷新透视表
					for (int j = 0; j < pivotTable.getRowFields().getCount(); j++) {
						PivotField field = pivotTable.getRowFields().get(j);
						field.setAutoSort(true);
					}
					pivotTable.refreshData();
					pivotTable.calculateData();
				}
				for (int i = 0; i < worksheet.getCharts().getCount(); i++) {
					Chart chart = worksheet.getCharts().get(i);
					chart.getSecondValueAxis().getTickLabels().getFont().setSize(5);

					// Pivot data is refreshed before calculate, so the chart is laid out from
					// current values.
					chart.refreshPivotData();
					chart.calculate();
					// A line weight of 0 gives every series the thinnest line.
					for (int j = chart.getNSeries().getCount() - 1; j >= 0; j--) {
						Series series = chart.getNSeries().get(j);
						series.getLine().setWeight(0);
					}
				}
				Worksheet sheet = workbook.getWorksheets().get(0);
				Cells cells = sheet.getCells();
				// Rows of the first sheet whose first cell has a value are auto-fitted, so wrapped
				// text is not cut off in the PDF.
				for (int row = 0; row < cells.getMaxRow(); row++) {
					if (cells.getRow(row).getFirstCell().getValue() != null) {
						sheet.autoFitRow(row);
					}
				}
			}
			// Each sheet is rendered to a single page, together with the all-columns-on-one-page
			// option set above.
			options.setOnePagePerSheet(true);
			workbook.save(fileOS, options);
		} catch (Exception e) {
			logger.error("excel export pdf error source"+sourceFile+" target"+targetFile+e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 加载Aspose Cells授权
	 *
	 * @return
	 */
	public static boolean getExcelLicense() {
		boolean result = false;
		InputStream is = null;
		try {
			is = CommitReportProcessorV5.class.getClassLoader().getResourceAsStream(File.separator+"aspose-license.xml");
			License aposeLic = new License();
			aposeLic.setLicense(is);
			result = true;
		} catch (Exception e) {
			logger.error("验证Aspose License失败");
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * <pre>
	 * 检查文件的父目录是否存在，可按需自动创建。
	 *  0 路径为空，或目录不存在且未自动创建
	 *  1 目录存在或创建成功
	 *  2 路径不含目录或创建目录失败
	 * </pre>
	 * @param reportFilePath 文件路径
	 * @param createIfNotExist 是否自动创建
	 * @return
	 */
	private static int ensureParentDirectory(String reportFilePath, boolean createIfNotExist) {
		// Returns 0 for a blank path, or when the directory is missing and createIfNotExist is
		// false. Returns 1 when the directory exists or was created. Returns 2 when the path has
		// no parent directory or mkdirs fails.
		int status = 0;
		if (StringUtils.isBlank(reportFilePath)) {
			return status;
		}
		File fullFile = new File(reportFilePath);
		File filePath = fullFile.getParentFile();
		// A bare file name such as "a.xlsx" has no parent, so it gives 2 even though the current
		// directory exists.
		if (filePath == null) {
			status = 2;
			logger.debug(new StringBuilder("路径【").append(reportFilePath).append("】没有包含目录。").toString());
		} else if (filePath.exists()) {
			status = 1;
		} else {
			if (createIfNotExist) {
				boolean result = filePath.mkdirs();
				if (!result) {
					status = 2;
					logger.debug(new StringBuilder("目录【").append(reportFilePath).append("】创建失败。").toString());
				} else {
					status = 1;
				}
			}
		}
		return status;
	}

}
