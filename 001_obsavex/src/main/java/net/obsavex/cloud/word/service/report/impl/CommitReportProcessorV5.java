/*
 * Handles queued report-processing requests. build() reads flags from the request metadata and
 * sends each request to one of four routes: batch audit operations, fetch-and-build export, tax
 * return building, or Excel-import building. The three single-report routes share one shape. Each
 * creates a result folder derived from the handle and takes a Redis lock keyed by an MD5 of the
 * report's identifying fields, requeuing the request when the lock is held. It then fills or
 * imports data, validates and builds the XBRL instance, and exports files. Finally it writes
 * response.json, a Redis entry for synchronous callers and an operation-log row. The remaining
 * methods are zip, PDF, Excel and comparison helpers.
 */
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
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.api.data.IndexLine;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.FileToZip;
import net.obsavex.cloud.util.HtSecHttpClientUtil;
import net.obsavex.cloud.util.HtUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.AttFileUtils;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import net.obsavex.xbrl.versioning.CmpKeyType;
import net.obsavex.xbrl.versioning.CompareContext;
import net.obsavex.xbrl.versioning.CompareResult;
import net.obsavex.xbrl.versioning.XbrlComparator;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.RestClientException;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.OpenXml2HtmlPage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.WordInputSource;
import org.xml.sax.InputSource;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_AJAX_ZSSYNC;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_DOING_HANDLE_PREFIX;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_GFREQ_PREFIX;
import static net.obsavex.cloud.redis.RedisConstants.REDIS_VALIDATE_QUEUE;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.Int32;
import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

/**
 * Fields used below but not declared here, such as reportService, redisTemplate, processor,
 * context and companyService, come from the superclass chain. One instance keeps state across
 * requests through unitsRegistryCache and reportImport, so both are shared by every request this
 * processor handles.
 */
public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

  // 按配置缓存单位注册插件，最多保留 3 个
  private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap(3);

  /**
   * Formula parameter name under which addFormulaParams hands the report's stored file names to
   * the validation formulas.
   */
  private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
  private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);
  /**
   * Created on the first commitReport3 call and reused afterwards. Every import registers its
   * template, mapping, ini and taxonomy into it before doImportByZS runs.
   */
  private HtmlProcessReportImport reportImport;

  /**
   * Only passes the top processor on; reportImport stays null until the first Excel import.
   */
  public CommitReportProcessorV5(HtmlReportProcessor topProcessor) {
    super(topProcessor);
  }

  /**
   * Chooses one route from metadata flags tested in a fixed order: isBatchOpr, then
   * isReportValidateExport, then isTaxValidateAndExport, with Excel import as the fallback. Only
   * the exact string "true" sets a flag. The returned response carries just the handle; each route
   * reports its real result through response.json files and Redis.
   */
  @Override
  public Response build(HtmlProcessRequest arg) throws IOException {
    HtmlProcessResponse reps = new HtmlProcessResponse();
    // 实例ID
    String uuid = arg.getHandle();
    // Every route derives its folders and Redis keys from the handle, so an empty or missing
    // handle ends here with nothing processed and no handle in the response.
    if (uuid == null || "".equals(uuid)) {
      logger.error("uuid of request is empty");
      return reps;
    } else {
      reps.setHandle(uuid);
    }
    boolean isBatchOpr = "true".equals(arg.getMetaValue("isBatchOpr"));// 是否批量处理
    if (isBatchOpr) {

      // 批量处理接口
      logger.debug("批量处理接口 - " + uuid + " - VDH V5 - " + "开始");
      this.batchProcessReports(arg);// 批量处理
      logger.debug("批量处理接口 - " + uuid + " - VDH V5 - " + "结束");

    } else {

      boolean isExportReport = "true".equals(arg.getMetaValue("isReportValidateExport"));// 是否取数建报
      if (isExportReport) {
        logger.debug("取数建报接口 - " + uuid + " - VDH V5 - " + "开始");
        this.exportReport(arg);// 取数建报
        logger.debug("取数建报接口 - " + uuid + " - VDH V5 - " + "结束");
      } else {

        boolean isTaxValidExport = "true".equals(arg.getMetaValue("isTaxValidateAndExport"));
        if (isTaxValidExport) {
          logger.debug("纳税申报表校验导出接口 - " + uuid + " - VDH V5 - " + "开始");
          this.createTaxReport(arg);
          logger.debug("纳税申报表校验导出接口 - " + uuid + " - VDH V5 - " + "结束");
        } else {

          // excel导入接口
          logger.debug("Excel导入建报接口 - " + uuid + " - VDH V5 - " + "开始");
          this.commitReport(arg);
          logger.debug("Excel导入建报接口 - " + uuid + " - VDH V5 - " + "结束");

        }
      }
    }

    return reps;
  }

	/**
	 * Excel-import build. It imports the uploaded workbook (commitReport3), saves attachments for
	 * three report types, and validates and generates XBRL and HTML (processReportCommit). It then
	 * exports files when allowed, queues a direct submission, compares with the previous period
	 * and writes response.json. Each failure path inside the lock saves the operation log, writes
	 * code 99 (11015 for attachments) and sends the direct-result notice before returning.
	 */
	private void commitReport(HtmlProcessRequest request) throws IOException {
		HtmlProcessResponse response = new HtmlProcessResponse();
		Map<String, Object> CRLoginfo = new HashMap<String, Object>();
		String uuid = request.getHandle();
		// Lets the import and the later XbrlInputProcessor pass replace existing report content as
		// a whole upload instead of merging into it.
		request.setOverrideAll(true);
		String fundCode = request.getMetaValue("companyCode");
		String contextIdentifier = request.getContextIdentifier();
		String fundName = request.getMetaValue("fundType");
		String reportType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String filePath = request.getMetaValue("filePath");
		String noHtml = request.getMetaValue("noHtml");
		String export = request.getMetaValue("export");
		String sync = request.getMetaValue("sync");
		String needDirect = request.getMetaValue("needDirect");
		String fundStandard = request.getMetaValue("checkRole");
		String isSimpleVersion = request.getMetaValue("isSimpleVersion");

		// 定义后续流程需要给日志设置的内容
		int fundType = 0;
		String compareTitle = "";
		String compareInfo = "";
		String compareinfo = "";
		String xmAccounting = "";
		boolean verifyFlag = false;
		String result = "";

		// 设置response.json和zip的存储根路径
		String prefix = uuid.length() >= 2 ? uuid.substring(0, 2) : uuid;
		String suffix = uuid.length() >= 2 ? uuid.substring(2) : "0";
		String dataPath = SystemConfig.getReportHome() + File.separator + "zs" + File.separator + prefix + File.separator
				+ suffix;
		// Canonical-path check that runs before any folder is made. A handle whose segments climb
		// out of the zs root throws IOException, which leaves commitReport and build without
		// writing a response.
		ensureWithin(SystemConfig.getReportHome() + File.separator + "zs", dataPath);
		// mkdirs can fail by returning false as well as by throwing, so only a true result counts
		// as success.
		if (!new File(dataPath).exists()) {
			boolean f = false;
			try {
				f = new File(dataPath).mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!f) {
				logger.error("Excel导入建报接口 - " + uuid + " - 创建处理结果文件(response.json)的存储路径失败【" + dataPath + "】");
				Map<String, String> returnMap = new HashMap<>();
				returnMap.put("requestUUID", uuid);
				returnMap.put("processMessage", "创建处理结果文件(response.json)的存储路径失败【" + dataPath + "】");
				returnMap.put("processCode", "99");
				String json = JSonHelper.fromObject(returnMap);
				// With no folder there is nowhere for response.json, so the failure result goes
				// only to Redis. It is stored under the request key for one hour and, for sync
				// requests, in the shared sync hash with a five-minute expiry.
				redisTemplate.opsForValue().set(RedisConstants.REDIS_ZSREQ_PREFIX + uuid, json, 60 * 60, TimeUnit.SECONDS);
				if ("1".equals(request.getMetaValue("sync"))) {

					String key = RedisConstants.REDIS_AJAX_ZSSYNC;
					redisTemplate.boundHashOps(key).put(request.getHandle(), json);
					redisTemplate.expire(key, 5, TimeUnit.MINUTES);
				}
				return;
			}
		}
		logger.debug("Excel导入建报接口 - " + uuid + " - 构造response.json文件存储路径完成【" + dataPath + "】");
		// dataPath is read back by processReportCommit, which takes the page JSON from it, and by
		// writeExportResponse, which writes response.json into it.
		request.addMetaValue("dataPath", dataPath);
		SysUser sessionUser = new SysUser("1", null, null, "admin", "admin", null, null);

		// 设置操作日志对象
		String oprId = String.valueOf(identifierService.getNextId("CR_OPERATION_LOG"));
		Date oprDate = new Date();
		CRLoginfo.put("oprId", oprId);
		CRLoginfo.put("oprDate", oprDate);
		CRLoginfo.put("oprContent", "Excel导入建报接口");
		CRLoginfo.put("userId", sessionUser.getId());
		CRLoginfo.put("title",
				"UUID|fundCode,reportType|reportEndDate|export|sync|noHtml|needDirect,导入Excel,校验结果|上期数比对,响应消息");
		CRLoginfo.put("reserved1", String.valueOf(uuid + "|" + contextIdentifier));
		CRLoginfo.put("reserved2", String.valueOf(
				reportType + "|" + reportEndDate + "|" + export + "|" + sync + "|" + noHtml + "|" + needDirect));
		CRLoginfo.put("reserved3", String.valueOf(filePath));
		CRLoginfo.put("reserved4", "|");
		logger.debug("Excel导入建报接口 - " + uuid + " - 操作日志对象初始化完成【oprId=" + oprId + "】");
		try {
			// Lock identity is company, context identifier, fund type, report type and end date
			// joined by commas, e.g. C1,F1,T,PB0001,<date>. For the simple version it is context
			// identifier, report type and end date only.
			String requestLock = fundCode + "," + contextIdentifier + "," + fundName + "," + reportType + ","
					+ reportEndDate;
			// 简单版本只需Excel内的信息即可加锁
			if (StringUtils.equals(isSimpleVersion, "1")) {
				requestLock = contextIdentifier + "," + reportType + "," + reportEndDate;
			}
			String requestKey = MD5Util.md5(requestLock); // 基金标识key
			String file_md5 = MD5Util.md5File(filePath);
			// The file's MD5 is appended to the hashed identity. The same report imported from two
			// different files takes two different locks, while a resubmitted identical file waits
			// behind the first. tryLock(0, 300 s) never waits and lets the lock lapse after five
			// minutes if unlock is never reached.
			RedisLock lock = systemService
					.getRedisLock(RedisConstants.REDIS_DOING_HANDLE_PREFIX + requestKey + ":" + file_md5);
			// 加Redis锁
			if (lock.tryLock(0, 300, TimeUnit.SECONDS)) {
				logger.debug("Excel导入建报接口 - " + uuid + " - 加Redis锁成功【LockName=" + lock.getLockName() + "】");
				try {
					// 导入建报标识
					String flagCode = "00";
					// 导入建报提示信息
					String flagMessage = "报告创建成功";
					/** 1、Excel导入开始 **/
					HtmlProcessResponse thisResponse = new HtmlProcessResponse();
					try {
						// Import exceptions are folded into an ERR response so the single failure
						// block below handles thrown and reported failures alike.
						thisResponse = commitReport3(request);
					} catch (Exception e) {
						e.printStackTrace();
						thisResponse.setCode(HtmlProcessResponse.ERR);
						thisResponse.setMessage("发生异常【" + e.getMessage() + "】");
					}

					if (HtmlProcessResponse.ERR == thisResponse.getCode()) {
						flagCode = "99";
						flagMessage = "导入Excel失败：" + thisResponse.getMessage();
						logger.error("Excel导入建报接口 - " + uuid + " - " + flagMessage);
						CRLoginfo.put("reserved5", truncateForDisplay(String.valueOf(flagMessage)));
						try {
							companyService.saveCrOperationLog(CRLoginfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
						writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
						sendDirectResultNotice(uuid, flagCode, flagMessage);
						return;
					}
					logger.debug("Excel导入建报接口 - " + uuid + " - Excel导入完成。");

					/** Excel导入成功后，判断是否有附件，如果有附件则保存附件 **/
					if (StringUtils.equals(reportType, "PB0003")
							|| StringUtils.equals(reportType, "RS0001")
							|| StringUtils.equals(reportType, "RS0010")) {
						// Only PB0003, RS0001 and RS0010 carry attachments. They are saved after a
						// successful import because saveReportAttachments looks the report up by
						// code, type and date, which the import must have created.
						String reportId = request.getReportId();
						String path = ReportUtil.getDataPath(reportService.getById(reportId));
						String gbrPath = "";
						// The simple version first stores attachments under the request folder and
						// copies them into the report's folder below. A value of 0, or any other
						// value, writes straight into the report's data path.
						if (StringUtils.equals(isSimpleVersion, "1")) {
							gbrPath = dataPath;
						} else if (StringUtils.equals(isSimpleVersion, "0")) {
							gbrPath = path;
						} else {
							gbrPath = path;
						}
						// 保存附件
						Map attResult = saveReportAttachments(contextIdentifier, gbrPath, request.getMetaValue("attFilePath"), reportType, reportEndDate);
						if (attResult != null && !attResult.isEmpty()) {
							String errorMsg = (String) attResult.get("errorMsg");
							String flagCode11015 = "11015";
							String flagMessage11015 = "导入Excel建报失败：" + errorMsg;
							// handleImportFailure forwards its sixth argument as the status code
							// and its fifth as the status message, so the response reads 11015
							// with the import-failure text.
							handleImportFailure(request, CRLoginfo, xmAccounting, verifyFlag, flagMessage11015,
									flagCode11015, uuid, errorMsg);
							return;
						} else {
							logger.info("Excel导入建报接口附件导入成功。");
						}
						// 简单版：把附件目录复制到报告的数据目录
						if (StringUtils.equals(isSimpleVersion, "1")) {
							// copyDirectoryToDirectory nests the source folder, so the result is
							// <report path>/attachment with the saved files inside.
							File attDir = new File(StorageGate.makePath(dataPath, "attachment"));
							File xbrlDirectory = new File(path);
							if (!xbrlDirectory.exists()) {
								xbrlDirectory.mkdirs();
							}
							if (attDir.exists()) {
								FileUtils.copyDirectoryToDirectory(attDir, xbrlDirectory);
							}
						}
					}

					/** 2、生成实例文档、校验报告、生成Html开始 **/

					HtmlProcessResponse thisResponse2 = new HtmlProcessResponse();
					try {
						// processReportCommit validates the page JSON and builds the XBRL zip
						// under dataPath/xbrl/<handle>.zip and the static HTML. An optimistic-lock
						// failure there means a concurrent identical request updated the same
						// report rows, so the caller is told to retry.
						thisResponse2 = processReportCommit(request);
					} catch (HibernateOptimisticLockingFailureException e) {
						e.printStackTrace();
						thisResponse2.setCode(HtmlProcessResponse.ERR);
						thisResponse2.setMessage("因同时执行相同请求，数据发生冲突，请重试。");
					} catch (Exception e) {
						e.printStackTrace();
						thisResponse2.setCode(HtmlProcessResponse.ERR);
						thisResponse2.setMessage("发生异常【" + e.getMessage() + "】");
					}
					if (HtmlProcessResponse.ERR == thisResponse2.getCode()) {
						flagCode = "99";
						flagMessage = "校验、导出失败：" + thisResponse2.getMessage();
						logger.error("Excel导入建报接口 - " + uuid + " - " + flagMessage);
						CRLoginfo.put("reserved5", truncateForDisplay(String.valueOf(flagMessage)));
						try {
							companyService.saveCrOperationLog(CRLoginfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
						writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
						sendDirectResultNotice(uuid, flagCode, flagMessage);
						return;
					}
					logger.debug("Excel导入建报接口 - " + uuid + " - 生成实例文档、校验报告、生成Html完成。");

					// On success, the response message is the validation result JSON. Its
					// total.errorCount decides verifyFlag, and a missing count counts as zero
					// errors, e.g. {"total":{"errorCount":2}} → false and {"total":{}} → true.
					xmAccounting = thisResponse2.getMessage();
					JSONObject obj = JSONObject.parseObject(xmAccounting);

					int errorSum = 0;
					JSONObject jsonTotal = JSONObject.parseObject(obj.get("total").toString());
					if (jsonTotal.get("errorCount") != null) {
						errorSum += jsonTotal.getIntValue("errorCount");
					}
					verifyFlag = errorSum == 0;
					result = String.valueOf(verifyFlag);
					logger.debug("Excel导入建报接口 - " + uuid + " - 校验结果：" + String.valueOf(verifyFlag));
					logger.debug("Excel导入建报接口 - " + uuid + " - 校验详细信息：" + xmAccounting);

					String xbrlFileName = SystemConfig.getInstance().getString("IF_FILE_EXPORT_PATH");
					String exportBase = xbrlFileName;
					String compareFilePath = "CN_" + contextIdentifier + "_" + reportType + "_" + reportEndDate;
					// reportEndDate must look like yyyy-MM-dd. The year becomes one folder and
					// month plus day another, giving <export root>/<yyyy>/<MMdd>/<reportType>. A
					// value with fewer than two dashes throws here and is reported as code 99 by
					// the catch below.
					String[] fileSplit = reportEndDate.split("-");
					// 判断存储路径
					xbrlFileName = xbrlFileName + File.separator + fileSplit[0] + File.separator + fileSplit[1]
							+ fileSplit[2] + File.separator + reportType;
					// Rejects a reportType or date whose text would place the output outside the
					// configured export root.
					ensureWithin(exportBase, xbrlFileName);
					request.addMetaValue("outPath", xbrlFileName);
					// Export rule: the simple version exports when validation passed and export is
					// 1, or always when export is 2. The full version exports whenever validation
					// passed, whatever export says. Any other isSimpleVersion value never exports.
					logger.debug("Excel导入建报接口 - " + uuid + " - 判断是否导出报告文件的参数：isSimpleVersion=" + isSimpleVersion
							+ ";export=" + export + ";verifyFlag=" + String.valueOf(verifyFlag) + ";");
					// 如果导出的话
					if ((StringUtils.equals(isSimpleVersion, "1") && ((verifyFlag && StringUtils.equals(export, "1"))
							|| StringUtils.equals(export, "2")))
							|| (StringUtils.equals(isSimpleVersion, "0") && verifyFlag)) {
						File outDirectory = new File(xbrlFileName);
						if (!outDirectory.exists()) {
							outDirectory.mkdirs();
						}
						logger.debug(
								"Excel导入建报接口 - " + uuid + " - 导出临时目录创建完成【" + outDirectory + "】");
						// 压缩包
						File xbrlzips = new File(StorageGate.makePath(dataPath, "xbrl") + File.separator
								+ uuid + ".zip");
						// The instance zip that processReportCommit left under
						// dataPath/xbrl/<uuid>.zip is copied out under the name
						// CN_<id>_<type>_<date>.zip.
						String targetPath = StorageGate.makePath(xbrlFileName, compareFilePath + "." + "zip");
						ensureWithin(xbrlFileName, targetPath);
						FileUtils.copyFile(xbrlzips, new File(targetPath));
						logger.debug("Excel导入建报接口 - " + uuid
								+ " - 实例文档导出至临时目录完成【" + targetPath + "】");
						// RS and MA reports get only the zip. Other types also get static.html
						// when it was generated, a Word file and, with IS_EXPORT_PDF, a PDF.
						if (reportType != null && !reportType.startsWith("RS") && !reportType.startsWith("MA")) {
							// html
							File staticHtmlFile = new File(
									dataPath + File.separator + "html" + File.separator + "static.html");
							if (staticHtmlFile.exists()) {
								String targetHtmPath = StorageGate.makePath(xbrlFileName,
										compareFilePath + "." + "html");
								ensureWithin(xbrlFileName, targetHtmPath);
								FileUtils.copyFile(staticHtmlFile, new File(targetHtmPath));
								logger.debug("Excel导入建报接口 - " + uuid
										+ " - Html导出至临时目录完成【" + targetHtmPath + "】");
							}
							// word
							String targetDocPath = StorageGate.makePath(xbrlFileName,
									compareFilePath + "." + "docx");
							ensureWithin(xbrlFileName, targetDocPath);
							request.addMetaValue("EXPORT_FILE_NAME", targetDocPath);
							// doExportWord writes to the EXPORT_FILE_NAME metadata path. The PDF
							// pass below reuses the same request with type 3 and a new target
							// name, so Word must be exported first.
							processor.doExportWord(request);
							logger.debug("Excel导入建报接口 - " + uuid + " - Word导出至临时目录完成【" + targetDocPath
									+ "】");
							boolean isExportPdf = Boolean
									.valueOf(SystemConfig.getInstance().getString("IS_EXPORT_PDF", "false"));
							if (isExportPdf) {
								request.setType("3");// word转pdf
								targetDocPath = StorageGate.makePath(xbrlFileName,
										compareFilePath + "." + "pdf");
								ensureWithin(xbrlFileName, targetDocPath);
								request.addMetaValue("EXPORT_FILE_NAME", targetDocPath);
								processor.doExportWord(request);
								logger.debug("Excel导入建报接口 - " + uuid
										+ " - Pdf导出至临时目录完成【" + targetDocPath + "】");
							}
						}
					}
					// 直连场景：needDirect为1，或needDirect为2且校验通过时，写入请求表
					if ("1".equals(needDirect) || (verifyFlag && "2".equals(needDirect))) {
						// needDirect 1 submits regardless of validation, and 2 only after it
						// passed. submitDirectRequest records its outcome in direct_* metadata,
						// which writeExportResponse copies into the response.
						submitDirectRequest(request, reportService.getById(request.getReportId()), uuid);
						logger.debug("Excel导入建报接口 - " + uuid + " - 直连报送数据写入请求表完成。");
					}

					/** 3.上期数比对 **/
					String compareMessage = reportCompare(request, dataPath, uuid);
					// An empty string means the comparison succeeded or was skipped by
					// configuration or report type; otherwise it is the failure text. On success,
					// reportCompare stores compareFlag and compareMessage in the metadata, which
					// are read just below and again by writeExportResponse.
					if (!StringUtils.isEmpty(compareMessage)) {
						logger.error("Excel导入建报接口 - " + uuid + " - " + compareMessage);
						flagCode = "99";
						flagMessage = compareMessage;
						CRLoginfo.put("reserved5", truncateForDisplay(String.valueOf(flagMessage)));
						try {
							companyService.saveCrOperationLog(CRLoginfo);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
						sendDirectResultNotice(uuid, flagCode, flagMessage);
						return;
					}
					if(StringUtils.isNotBlank(request.getMetaValue("compareFlag"))) {
						compareinfo = request.getMetaValue("compareFlag");
					}
					logger.debug("Excel导入建报接口 - " + uuid + " - 上期数比对完成【比对结果：" + compareinfo
							+ "】");
					// reserved4 holds verify|compare, e.g. true|true after a passed comparison, or
					// true| when no comparison ran.
					CRLoginfo.put("reserved4", String.valueOf(result + "|" + compareinfo));
					CRLoginfo.put("reserved5", flagMessage);
					try {
						companyService.saveCrOperationLog(CRLoginfo);
					} catch (Exception e1) {
						// 记录错误日志异常不抛出
						e1.printStackTrace();
					}
					writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
					logger.debug("Excel导入建报接口 - " + uuid + " - response.json生成完成。");

				} catch (Exception e) {
					// 4.异常处理
					String flagCode = "99";
					String flagMessage = "导入Excel、校验、导出过程中发生异常，处理失败。【" + e.getMessage() + "】";
					logger.error("Excel导入建报接口 - " + uuid + " - " + flagMessage);
					e.printStackTrace();
					CRLoginfo.put("reserved4", String.valueOf(result + "|" + compareinfo));
					CRLoginfo.put("reserved5", truncateForDisplay(flagMessage));
					try {
						companyService.saveCrOperationLog(CRLoginfo);
					} catch (Exception e1) {
						// 记录错误日志异常不抛出
						e1.printStackTrace();
					}
					writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
					sendDirectResultNotice(uuid, flagCode, flagMessage);
				} finally {
					/** 5.处理完成 **/
					// a. 加了redis锁的，释放redis锁
					lock.unlock();
					// The finally releases the lock and removes the processing marker on every
					// path inside the locked block, including the early returns. A finished
					// request therefore does not hold the report for the rest of the 300-second
					// lease.
					logger.debug("Excel导入建报接口 - " + uuid + " - Redis锁解锁完成。");
					// b. 删除处理中
					redisTemplate.delete(RedisConstants.REDIS_ZSREQ_PREFIX + uuid);
					logger.debug("Excel导入建报接口 - " + uuid + " - 【处理中】Redis键删除完成。");
				}
			} else {
				// Another worker is processing the same report and file. After a three-second
				// pause the request is requeued so it is retried once that work ends; no response
				// is written now.
				logger.warn("Excel导入建报接口 - " + uuid + " - 加Redis锁失败(" + lock.getLockName() + ")，请求重新推入工作队列。");
				Thread.sleep(3000);
				String json = JSonHelper.fromObject(request);
				// The serialized request includes metadata added above, such as dataPath and
				// overrideAll, so the retry starts from the same values.
				redisTemplate.opsForList().leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, json);
			}
		} catch (Exception e) {
			// 5.异常处理
			String flagCode = "99";
			// Catches failures outside the locked block, such as hashing a missing file or taking
			// the lock. It writes the 99 response and clears the processing marker itself, since
			// no finally covers this path.
			String flagMessage = "导入Excel、校验、导出过程中发生异常，处理失败。【" + e.getMessage() + "】";
			logger.error("Excel导入建报接口 - " + uuid + " - " + flagMessage);
			e.printStackTrace();
			CRLoginfo.put("reserved4", String.valueOf(result + "|" + compareinfo));
			CRLoginfo.put("reserved5", truncateForDisplay(flagMessage));
			try {
				companyService.saveCrOperationLog(CRLoginfo);
			} catch (Exception e1) {
				// 记录错误日志异常不抛出
				e1.printStackTrace();
			}
			writeExportResponse(request, flagCode, flagMessage, xmAccounting, verifyFlag);
			sendDirectResultNotice(uuid, flagCode, flagMessage);
			redisTemplate.delete(RedisConstants.REDIS_ZSREQ_PREFIX + uuid);
		}
	}

	/**
	 * Throws IOException unless path, after canonicalization removes . and .. segments and
	 * resolves links, equals base or lies below it. The separator is appended before startsWith so
	 * that a sibling such as /data/zs2 does not pass as inside /data/zs.
	 */
	private static void ensureWithin(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("路径超出目录范围【" + path + "】");
		}
	}

	/** 判断目标路径是否位于导出目录之下 */
	private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
		// Returns a flag instead of throwing. A path equal to the base itself counts as outside,
		// so only paths strictly below baseDir pass.
		String base = new File(baseDir + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/** 输出Excel导入的错误消息 */
	private void handleImportFailure(HtmlProcessRequest request, Map<String, Object> oprLog,
									 String download, Boolean success, String fundCode,
									 String producePath, String handle, String errMsg) throws IOException {

		// Logs errMsg, stores it truncated in reserved5 and saves the log. producePath is then
		// forwarded as the status code and fundCode as the status message, to both
		// writeExportResponse and the direct-result notice.
		logger.error("Excel导入建报接口 - " + handle + " - " + errMsg);

		oprLog.put("reserved5", truncateForDisplay(errMsg));

		try {
			this.companyService.saveCrOperationLog(oprLog);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 反馈响应
		this.writeExportResponse(request, producePath, fundCode, download, success);
		sendDirectResultNotice(handle, producePath, fundCode);
	}

	// 批量处理报告
	private void batchProcessReports(HtmlProcessRequest request) throws IOException {
		// Applies one operation, pass, unpass, lock or unlock, to each fund code for a single
		// report type and end date, counting successes and failures. Failed pass validations are
		// collected into an Excel summary. Counts and per-code failure rows go to response.json
		// through writeResponseJson. No Redis lock is taken here.
		HtmlProcessResponse response = new HtmlProcessResponse();
		List<Map<String, Object>> exportList = new ArrayList<Map<String, Object>>();
		int success = 0;
		int failure = 0;
		String handle = request.getHandle();
		String oprFlag = request.getMetaValue("oprFlag");
		String reportType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String download = request.getMetaValue("verifyResultExcel"); // 相对路径
		// Accepts a JSON-style array or a plain list. Brackets and double quotes are stripped
		// before splitting, so ["A","B"] and A,B both give A and B.
		String[] fundArray = request.getMetaValue("fundCodes").replaceAll("\\[|\\]|\"", "").split(",");
		String sync = request.getMetaValue("sync");
		Map<String, LinkedList<String>> forbidReport = new HashMap<String, LinkedList<String>>();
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
			// A parse failure is ignored and leaves endDate null for the report lookup.
			Date endDate = null; // 本地化的报表结束日期
			try {
				endDate = FastDateFormat.getInstance("yyyy-MM-dd").parse(reportEndDate);
			} catch (ParseException e) {
			}

			Map<String, Object> failItem = new HashMap<String, Object>();
			// The same metadata map and request are reused for every code. Each pass iteration
			// overwrites reportName, dataPath, reportId and contextIdentifier before validating,
			// so those four fields always describe the current code.
			Map<String, String> metaData = request.getMetaData();

			CrReport report = reportService.getReport(null, code, reportType, endDate);
			// A code with no report for this type and date counts as one failure with a row in
			// oprResult, and the loop moves on without saving anything.
			if (report == null) {
				failure++;
				failItem = new HashMap<String, Object>();
				failItem.put("fundCode", code);
				failItem.put("message", "完成失败:报告不存在");
				exportList.add(failItem);
				continue;
			}

			// pass validates the stored content with commitReport4. Zero errors marks status 5,
			// locks every page and sets completion to 100. Errors mark status 3 and add a row for
			// the summary workbook. A thrown exception also marks status 3, saves the report and
			// moves on.
			if (oprFlag.equals("pass")) { // 审核通过
				String dataPath = ReportUtil.getDataPath(report);
				metaData.put("reportName", report.getName());
				metaData.put("dataPath", dataPath);
				request.setMetaData(metaData);
				request.setReportId(report.getId());
				request.setContextIdentifier(code);
				try {
					response = commitReport4(request);
				} catch (Exception e) {
					failure++;
					failItem = new HashMap<String, Object>();
					failItem.put("fundCode", code);
					failItem.put("message", "完成失败:" + e.getMessage());
					exportList.add(failItem);
					report.setStatus("3");
					reportService.saveOrUpdate(report);
					continue;
				}
				JSONObject reposJson = JSONObject.parseObject(response.getMessage());
				int totalErrors = 0;
				JSONObject contentJson = JSONObject.parseObject(reposJson.get("total").toString());

				if (contentJson.get("errorCount") != null) {
					totalErrors += contentJson.getIntValue("errorCount");
				}
				if (totalErrors == 0) {
					success++;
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

					// Row layout read by writeVerifyResultExcel: 0 id, 1 name, 2 stock code, 3 TA
					// code or empty, 4 fund or company name, and last the error text. Sheet column
					// 2 reads index 4, so the order of the next additions must be kept.
					String forbidMsg = null;
					LinkedList<String> forbidReports = new LinkedList<String>();
					forbidReports.add(report.getId());
					forbidReports.add(report.getName());
					forbidReports.add(report.getStockCode());
					// For ZG reports, the fund name comes from the first row of a lookup by stock
					// code, and index 3 stays empty.
					if (StringUtils.equals(report.getPwd(), "ZG")) {
						List<Map> fundNameList = this.companyService
								.getFundNameByFundCode(report.getStockCode());
						Object fundName = fundNameList.get(0).get("FUND_NAME");
						forbidReports.add("");
						forbidReports.add(fundName == null ? "" : fundName.toString());
					} else {
						// These four types are company reports. Index 4 gets the company's
						// registered name, and neeqFlag switches the summary headers to company
						// code and name.
						if (StringUtils.equals(report.getReportType(), "RS0030")
								|| StringUtils.equals(report.getReportType(), "RS0031")
								|| StringUtils.equals(report.getReportType(), "RS0041")
								|| StringUtils.equals(report.getReportType(), "RS0042")) {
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
							List<Map> fundNameList = this.companyService
									.getFundNameAndTaCodeByFundCode(report.getStockCode());
							Object fundName = fundNameList.get(0).get("FUND_NAME");
							Object taCode = fundNameList.get(0).get("TA_CODE");
							forbidReports.add(taCode == null ? null : taCode.toString());
							forbidReports.add(fundName == null ? "" : fundName.toString());
						}
					}

					// The error text is the validation JSON's description tree flattened to lines;
					// a parse failure leaves it null in the row.
					try {
						forbidMsg = buildDescriptionText(
								(JSONObject) JSonHelper.fastParse(response.getMessage(), JSONObject.class), "");
					} catch (Exception e) {

					}
					forbidReports.add(forbidMsg);
					forbidReport.put(report.getId(), forbidReports); // 注意order要和表头对照
				}
			} else if (oprFlag.equals("unpass")) { // 取消审核

				// Only a completed report (ratio 100) can be reopened. It drops to 99, which
				// leaves the completed state while keeping the content.
				int ccRatio = report.getCompleteRatio();

				if (ccRatio == 100) {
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
				// lock sets every page to lock with the current audit date and always counts a
				// success, even for a report without pages.
				List<CrPageStatus> pageList = crPageStatusService.getByReport(report.getId());
				success++;
				for (CrPageStatus page : pageList) {
					page.setAuditStatus("lock");
					page.setAuditDate(new Date());
					crPageStatusService.updateLock(page);
				}
			} else if (oprFlag.equals("unlock")) { // 解锁
				List<CrPageStatus> pageList = crPageStatusService.getByReport(report.getId());
				// The check runs once per report, so a completed report adds one failure and one
				// export row, and only a report that is not completed counts as a success.
				boolean completed = report.getCompleteRatio() == 100;
				if (completed) {
					// 完成状态的报告不能解锁
					failure++;
					failItem = new HashMap<String, Object>();
					failItem.put("fundCode", code);
					failItem.put("message", "解锁失败:该报告处于完成状态");
					exportList.add(failItem);
				} else {
					success++;
				}
				// Pages of a completed report keep their audit status; for other reports the
				// status is cleared. Both copy the report's completion ratio onto the page.
				for (CrPageStatus page : pageList) {

					if (completed) {
						page.setCompleteRatio(report.getCompleteRatio());
					} else {
						page.setAuditStatus(null);
						page.setCompleteRatio(report.getCompleteRatio());
					}

					crPageStatusService.update(page);
				}
			}

			// Runs for every found report, so status and ratio changes from any branch are stored.
			// An unrecognized oprFlag saves the report unchanged.
			reportService.saveOrUpdate(report);
		}

		// 有校验不通过的报告时导出校验结果Excel
		if (!forbidReport.isEmpty()) {
			// The summary workbook is written only when some report failed pass validation.
			// Otherwise download is cleared so the response carries no Excel path.
			String defaultPath = ConfigUtil.getConfigProperties().getProperty("BATCH_OPR_EXPORT_PATH");
			String tmpExportPath = null;

			// A caller path ending in .xls or .xlsx names the file; anything else is a folder that
			// gets a timestamped file, e.g. out/run1 → <root>/out/run1/<yyyyMMddHHmmss>.xlsx. A
			// path leaving the root falls back to <root>/<yyyyMM>/<timestamp>.xlsx.
			if (StringUtils.isNotBlank(download)) {
				// 使用参数的
				download = download.replace("/", File.separator); // 兼容某些路径为/分割时转换为当前系统分隔符
				if (download.endsWith(".xls") || download.endsWith(".xlsx")) {
					tmpExportPath = defaultPath + File.separator + download;
				} else {
					String current = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");
					tmpExportPath = defaultPath + File.separator + download + File.separator + current
							+ ".xlsx";
				}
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
				this.writeVerifyResultExcel(forbidReport, tmpExportPath, neeqFlag);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The log keeps the path actually written, while the response keeps the caller's
			// download value.
			oprLog.put("reserved5", String.valueOf(tmpExportPath));
		} else {
			download = null;
		}

		// Counts are stored as success|failure, e.g. 3|1. The response is then written through
		// writeResponseJson, with the sync flag deciding whether Redis also gets a copy.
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

 /**
  * Fetch-and-build export. It runs the report's data-fetch scenarios, resets page statuses and
  * permissions, and validates with commitReport4. It exports Excel, Word, PDF and XBRL to a dated
  * default folder and copies each to its caller-given temp path. It can also compare with the
  * previous period, upload a bundle to a remote file service and queue direct submission. The
  * result goes to <reportHome>/cmn/.../response.json through writeDataResponse.
  */
 private void exportReport(HtmlProcessRequest request)throws IOException
 {
	SystemConfig config = SystemConfig.getInstance();
	// Passed to each checkDirectoryWritable call: when true, a missing parent folder of a caller
	// path is created instead of failing the request.
	boolean autoCreateExportPath=config.getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
	 String isOkStr="";
	 String message="";
	 //Excel导出路径
	String tempExcelFilePath= request.getMetaValue("tempExcelFilePath");
	//Xbrl导出路径
	String tempXbrlFilePath= request.getMetaValue("tempXbrlFilePath");
	//WORD导出路径
	String tempWordFilePath= request.getMetaValue("tempWordFilePath");
	//PDF导出路径
	String tempPdfFilePath= request.getMetaValue("tempPdfFilePath");

	String checkResultStr="";
	String compareFlag="";
	boolean flag = false;
	int errorCount =0;
	Map<String,Object> logMap = new HashMap<String,Object>();
	HtmlProcessResponse formalResponse = new HtmlProcessResponse();
	String handle = request.getHandle();
	formalResponse.setHandle(handle);
	request.setOverrideAll(true);
	// Same two-level split as the Excel import but under cmn, e.g. handle ab12 → cmn/ab/12 and
	// handle x → cmn/x/0.
	String handleFront = handle.length()>=2?handle.substring(0,2):handle;
	String handleEnd = handle.length()>=2?handle.substring(2):"0";
	String prefix= SystemConfig.getReportHome()+ File.separator + "cmn"
			+ File.separator + handleFront + File.separator + handleEnd;
	File prefixFile = new File(prefix);
	boolean flagPre = false;
	String responseJson="";
	if (!prefixFile.exists()){
		boolean flagPre2=false;
		try {
			flagPre2 = new File(prefix).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (flagPre2) {
			flagPre = true;
		}
	}else{
		flagPre=true;
	}
	if (flagPre){
		// tmpPath tells writeDataResponse where response.json goes. The previous-period comparison
		// and the upload bundle also build inside this folder.
		request.addMetaValue("tmpPath",prefix);
		logger.debug("取数建报接口 - "+handle+" - 构造response.json文件存储路径完成【"+prefix+"】");
	}else{
		isOkStr="99";
		logger.error("取数建报接口 - "+handle+" - 程序异常：创建response.json文件存储路径失败["+prefix+"]");

		message="程序异常：创建response.json文件存储路径失败["+prefix+"]";
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("requestUUID",handle);
		map.put("processMessage",message);
		map.put("processCode","99");
		responseJson = JSonHelper.fromObject(map);
		// No folder means no response.json, so the failure result goes only to Redis. It is stored
		// under this request's key for one hour and, for sync requests, in the shared sync hash
		// for five minutes.
		redisTemplate.opsForValue().set(REDIS_GFREQ_PREFIX + handle , responseJson, 3600, TimeUnit.SECONDS);
		if("1".equals(request.getMetaValue("sync"))){
			String redisKey = REDIS_AJAX_ZSSYNC ;
			redisTemplate.boundHashOps(redisKey).put(request.getHandle(), responseJson);
			redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
			logger.debug("取数建报接口 - "+handle+" - 处理结果写入redis，用以同步反馈。");
		}
		return;
	}
	try {

		//请求参数
		String uuid = request.getContextIdentifier();
		String reportSubType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String exportType = request.getMetaValue("export");
		String compId = request.getMetaValue("compId");
		String taCode = request.getMetaValue("taCode");
		String checkRole = request.getMetaValue("checkRole");
		String scenarioIds = request.getMetaValue("scenarioIds")==null?"":request.getMetaValue("scenarioIds") ;
		String needDirect = request.getMetaValue("needDirect");
		String cashFlowSource = request.getMetaValue("serviceFlag")==null?"":request.getMetaValue("serviceFlag");
		String uploadPPOS = request.getMetaValue("uploadPPOS");
		String isTestPPOS = request.getMetaValue("isTestPPOS");
		// Boolean.valueOf is true only for "true" in any letter case; null or anything else turns
		// the remote upload off.
		boolean uploadSSE = Boolean.valueOf(uploadPPOS);
		logger.debug("取数建报接口 - "+handle+" - 获取请求参数完成【"+uuid+"】【"+reportSubType+"】【"+reportEndDate+"】【"+exportType+
					"】【"+compId+"】【"+taCode+"】【"+checkRole+"】【"+scenarioIds+"】【"+needDirect+"】【"+cashFlowSource+"】【"+uploadPPOS+"】【"+isTestPPOS+"】");

		SysUser user = new SysUser("1", null, null, "admin", "admin", null, null);
		String oprId = identifierService.getNextId("CR_OPERATION_LOG")+"";
		Date currentDate = new Date();
		logMap.put("oprId",oprId);
		logMap.put("oprDate",currentDate);
		logMap.put("oprContent","取数建报导出接口");
		logMap.put("userId",user.getId());
		logMap.put("title","UUID,fundCode|reportType|reportEndDate,needDirect|export|checkRole|scenarioIds|serviceFlag,verifyFlag|compareFlag,result");
		logMap.put("reserved1",handle+"");
		logMap.put("reserved2",uuid+"|"+reportSubType+"|"+reportEndDate);
		logMap.put("reserved3",needDirect+"|"+exportType+"|"+checkRole+"|"+scenarioIds+"|"+cashFlowSource);
		logMap.put("reserved4","|");
		logger.debug("取数建报接口 - "+handle+" - 操作日志对象初始化完成【oprId="+oprId+"】");

		String reportId = request.getReportId();
		// The report row may be committed a little after the request is queued, so the lookup is
		// retried up to three more times, one second apart, before replying that the report was
		// deleted.
		CrReport report = reportService.getById(reportId);
		int count = 0;
		//报告未取到时，每隔1秒重试，最多3次
		while(report==null && count<3){
			try {
				Thread.sleep(1000);
				logger.debug("取数建报接口 - "+handle+" - 延迟1秒，再次获取报告对象【reportId="+reportId+"】");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			report = reportService.getById(reportId);
			count++;
		}
		if (report==null) {
			logger.error("取数建报接口 - "+handle+" - 报告已删除(reportId="+reportId+")");
			isOkStr="99";
			message="报告已删除(reportId="+reportId+")";
			logMap.put("reserved5",truncateForDisplay(message+""));
			try {
				//保存操作日志
				companyService.saveCrOperationLog(logMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//写数据文件
			writeDataResponse(request, isOkStr, message, null , false);
			//删除标识
			redisTemplate.delete(REDIS_GFREQ_PREFIX + handle );
			return;
		}
		logger.debug("取数建报接口 - "+handle+" - 获取报告对象完成【reportId="+reportId+"】");

		CrTemplate crTemplate = report.getTemplateId();
		String subTypeId = crTemplate.getReportType().getId();
		Date endDate = report.getEndDate();
		String reportDataPath = getDataPath(report);
		request.addMetaValue("dataPath",reportDataPath);
		logger.debug("取数建报接口 - "+handle+" - 报告文件存储路径【"+reportDataPath+"】");

		//获取redis锁
		String lockKey = uuid+","+subTypeId+","+endDate;
		//报告三要素加锁
		String key = MD5Util.md5(lockKey);
		// Lock name is the prefix plus the MD5 of code, report type and end date (in its toString
		// form), so concurrent fetches of the same report run one at a time. The 30-second lease
		// bounds how long a crashed worker blocks others.
		String lockName = REDIS_DOING_HANDLE_PREFIX+key;
		RedisLock redisLock = systemService.getRedisLock(lockName);
		if(redisLock.tryLock(0, 30, TimeUnit.SECONDS)){

			try {
				/**
				 * 提交流程
				 */
				logger.info("取数建报接口 - "+handle+" - 取数处理开始，reportId="+reportId);
				QViewParams params = new QViewParams();
				params.setReportType(crTemplate.getReportType().getId());
				params.setStockCode(uuid);
				params.setReportEndDate(report.getEndDate());
				params.setCompId(compId);
				boolean syncTaCode = true;
				// Valuation-table types (RS003*, RS0041, RS0042) do not sync the TA code. They,
				// and requests without a TA code, pass -1.
				if(StringUtils.startsWith(subTypeId, "RS003") || StringUtils.equals(subTypeId, "RS0041") || StringUtils.equals(subTypeId, "RS0042")){//估值表类 业务代码传-1
					syncTaCode = false;
				}
				params.setSynTaCode(syncTaCode);
				if (syncTaCode) {
					if (StringUtils.isEmpty(taCode)) {
						//当传入的TA代码为空时，业务代码按-1处理
						params.setTaCode("-1");
					} else {
						params.setTaCode(taCode);
					}
				}else{
					//不同步TA代码时，taCode按-1处理
					params.setTaCode("-1");
				}
				Map map = null;
				Map<String, Integer> reportIdPageComplete = null;
				params.setOverride(true);
				// With INIT_REPORT_IF_CANCEL_CLEARCONTENT true, fetched values overlay existing
				// content and extra tuples stay. By default, existing content is cleared and extra
				// tuples are removed.
				if(SystemConfig.getInstance().getBoolean("INIT_REPORT_IF_CANCEL_CLEARCONTENT", false)){
					params.setRemoveExtraTuples(false);
					params.setOverrideClearContent(false);
				} else {
					params.setRemoveExtraTuples(true);
					params.setOverrideClearContent(true);
				}

				// An empty scenarioIds still splits into one empty element, so the list is never
				// empty, and the default scenario is reached through scenarioCount == 0. Example:
				// "3,x,5" runs scenarios 3 and 5 in that order and skips x.
				String[] scenarioArray = scenarioIds.trim().split(",");
				if (scenarioArray!=null && !CollectionUtils.isEmpty(Arrays.asList(scenarioArray))) {
					int scenarioCount = 0;
					//多场景格式为1,2,3,...的字符串格式
					Pattern pattern = Pattern.compile("[0-9]*");
					//将其转换为列表，并循环调用取数操作
					List<String> scenarioArrList = Arrays.asList(scenarioArray);
					for(String scenarioIdArr : scenarioArrList){
						if(!StringUtils.isEmpty(scenarioIdArr) && pattern.matcher(scenarioIdArr).matches()){
							params.setWorkScenarioId(Integer.valueOf(scenarioIdArr));
							logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数开始【scenarioId="+scenarioIdArr+"】");
							// Each call replaces map, so pageComplete and faConfirmFlag come from
							// the last scenario run.
							map = (Map) reportService.initReport(report, params);
							logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数完成【scenarioId="+scenarioIdArr+"】");
							scenarioCount += 1;
						}
					}
					if (scenarioCount==0) {
						//取数场景格式错误时，执行默认取数场景
						logger.debug("取数建报接口 - "+handle+" - 按取数场景执行取数的次数为0，因此执行默认取数场景");
						//取默认取数场景
						int scenarioId = Int32.parse(SystemConfig.getInstance().getString("INIT_REPORT_SCENARIO_ID"), 0);
						// The default scenario id comes from INIT_REPORT_SCENARIO_ID, with 0 given
						// to Int32.parse as the fallback value.
						logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景开始【"+String.valueOf(scenarioId)+"】");
						params.setWorkScenarioId(scenarioId);
						map = (Map) reportService.initReport(report, params);
						logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景结束【"+String.valueOf(scenarioId)+"】");
					}
				} else {
					logger.debug("取数建报接口 - "+handle+" - 取数场景参数为空，因此执行默认取数场景");
					//取默认取数场景
					int scenarioId = Int32.parse(SystemConfig.getInstance().getString("INIT_REPORT_SCENARIO_ID"), 0);
					logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景开始【"+String.valueOf(scenarioId)+"】");
					params.setWorkScenarioId(scenarioId);
					map = (Map) reportService.initReport(report, params);
					logger.debug("取数建报接口 - "+handle+" - 执行默认取数场景结束【"+String.valueOf(scenarioId)+"】");
				}
				if (map!=null && map.get("pageComplete")!=null){
					reportIdPageComplete = (Map<String,Integer>) map.get("pageComplete");
				}
				// The valuation confirmation flag is stored only when no remote upload is
				// requested. CR_REPORT_EXTRA gets an insert the first time and updates afterwards,
				// so each report keeps a single row.
				if(!uploadSSE&&map!=null&&map.get("faConfirmFlag")!=null){
					String faConfirmFlag = map.get("faConfirmFlag").toString();
					String findExtraSql="SELECT * FROM CR_REPORT_EXTRA WHERE REPORT_ID = :reportId";
					Map<String,Object> extraParam= new HashMap<String, Object>();
					extraParam.put("reportId",report.getId());
					List extraList = reportService.findBySql(findExtraSql, extraParam);
					if(extraList==null||CollectionUtils.isEmpty(extraList)){
						String insertExtraSql = "INSERT INTO CR_REPORT_EXTRA (REPORT_ID,FA_CONFIRM_FLAG) VALUES( :reportId,:faConfirmFlag)";
						extraParam.clear();
						extraParam.put("reportId",report.getId());
						extraParam.put("faConfirmFlag",faConfirmFlag);
						reportService.executeSql(insertExtraSql,extraParam);
					}else{
						String updateExtraSql="UPDATE CR_REPORT_EXTRA SET FA_CONFIRM_FLAG =:faConfirmFlag,CONTENT_UPD_TIME = SYSDATE WHERE REPORT_ID =:reportId";
						extraParam.clear();
						extraParam.put("reportId",report.getId());
						extraParam.put("faConfirmFlag",faConfirmFlag);
						reportService.executeSql(updateExtraSql,extraParam);
					}
					logger.debug("取数建报接口 - "+handle+" - 估值库确认状态保存完成【faConfirmFlag="+faConfirmFlag+"】");
				}

				//循环进行 crPageStatus对象和 CrReportPerm对象的设置
				List<CrTemplatePage> templatePageList = this.templatePageService
						.findByTemplateId(crTemplate.getId());
				// Every template page gets a status row. A page missing from pageComplete becomes
				// nodata at 0%, and others become begin with the fetched ratio, e.g. {p1:80} gives
				// p1 begin/80 and every other page nodata/0. A permission row for the company's
				// main account is saved per page as well.
				for (CrTemplatePage crTemplatePage : templatePageList
				) {
					String pageId = crTemplatePage.getPageId();

					CrPageStatus status = this.crPageStatusService.getByReportAndPage(
							reportId, pageId);
					if (status == null)
						status = new CrPageStatus();
					status.setPageId(crTemplatePage.getPageId());
					status.setReportId(report.getId());
					Integer twinFlag = reportIdPageComplete!=null?reportIdPageComplete.get(crTemplatePage.getPageId()):null;
					if(twinFlag==null){
						status.setStatus("nodata");
						status.setCompleteRatio(0);
					}else{
						status.setStatus("begin");
						status.setCompleteRatio(twinFlag);
					}

					this.crPageStatusService.saveOrUpdate(status);
					logger.debug("取数建报接口 - "+handle+" - CrPageStatus对象保存完成【pageId="+pageId+"】");

					CrReportPerm reportPerm = new CrReportPerm();
					reportPerm.setPageId(crTemplatePage.getPageId());
					reportPerm.setReportId(report.getId());
					reportPerm.setType(1);

					// Looked up once per page; a missing company leaves the permission without a
					// user.
					CrCompany company = this.companyService.getById(compId);
					if (company != null)
						reportPerm.setUserId(company.getMainAccId());
					this.crReportPermService.saveOrUpdate(reportPerm);
					logger.debug("取数建报接口 - "+handle+" - CrReportPerm对象保存完成【pageId="+pageId+"】");
				}
				logger.info("取数建报接口 - "+handle+" - 取数处理完成，reportId="+reportId);
			} catch (Exception e) {
				logger.error("取数建报接口 - "+handle+" - 取数处理失败(reportId="+reportId+")");
				e.printStackTrace();
				isOkStr="99";
				message="取数处理失败(reportId="+reportId+")";
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, null , false);
				//删除标识
				redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
				return;
			}

			/**
			 * 导出流程
			 */
			SystemConfig systemConfig = SystemConfig.getInstance();
			// Default exports go to <IF_FILE_EXPORT_PATH>/<yyyy>/<MMdd>/<subTypeId>; caller temp
			// paths are then filled by copying from there.
			String baseExportFilePath= systemConfig.getString("IF_FILE_EXPORT_PATH");//文件基础导出路径（配置文件中）
			//是否导出Pdf
			String isExportPdf = systemConfig.getString("IS_EXPORT_PDF", "false");
			request.addMetaValue("isExportPdf", isExportPdf);
			boolean boolIsExportPdf= Boolean.valueOf(isExportPdf);
			//报告截止日期
			String pattern ="yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat endDateSdf = new SimpleDateFormat(pattern);
			DateTimeFormatter endDateDtf = DateTimeFormatter.ofPattern(pattern);
			// The end date is formatted and parsed again to get its parts. Months and days below
			// 10 get a leading zero, e.g. month 6 day 3 → folder 0603.
			LocalDateTime endDateLdt = LocalDateTime.parse(endDateSdf.format(endDate),endDateDtf);
			int month = endDateLdt.getMonthValue();
			int day = endDateLdt.getDayOfMonth();
			String year = String.valueOf(endDateLdt.getYear());
			String monthStr = month<10? "0"+String.valueOf(month):String.valueOf(month);
			String dayStr = day<10? "0"+String.valueOf(day):String.valueOf(day);
			//报告截止日期对应的导出路径(基础路径/年/月日/报告类型)
			String systemExportFilePath = Paths.get(baseExportFilePath,year,monthStr+dayStr,subTypeId).toString();
			File systemExportFile= new File(systemExportFilePath);
			if (!systemExportFile.exists()){
				boolean flag1=false;
				try {
					flag1 = new File(systemExportFilePath).mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(flag1){
					logger.debug("取数建报接口 - "+handle+" - 创建报告文件默认导出路径完成【"+systemExportFilePath+"】");
				}else{
					logger.error("取数建报接口 - "+handle+" - 程序异常：创建报告文件默认导出路径失败["+systemExportFilePath+"]");
					isOkStr="99";
					message="程序异常：创建报告文件默认导出路径失败["+systemExportFilePath+"]";
					logMap.put("reserved5",truncateForDisplay(message+""));
					try {
						//保存操作日志
						companyService.saveCrOperationLog(logMap);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					//写数据文件
					writeDataResponse(request, isOkStr, message, null , false);
					//删除标识
					redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
					return;
				}
			}
			logger.debug("取数建报接口 - "+handle+" - 报告文件默认导出路径【"+systemExportFilePath+"】");
			//报告默认导出文件名称
			String exportFileBaseName = "CN_"+uuid+"_"+subTypeId+"_"+endDate;
			// All four names share CN_<code>_<type>_<endDate>, with endDate in its toString form.
			// The exports of one report therefore sit side by side, and a rerun replaces them.
			String zipExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".zip";
			String excelExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".xlsx";
			String wordExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".docx";
			String pdfExportFileName = "CN_"+uuid+"_"+subTypeId+"_"+endDate+".pdf";
			//定义默认导出文件路径
			String xbrlExportFilePath = Paths.get(systemExportFilePath,zipExportFileName).toString();
			String excelExportFilePath = Paths.get(systemExportFilePath,excelExportFileName).toString();
			String wordExportFilePath = Paths.get(systemExportFilePath,wordExportFileName).toString();
			String pdfExportFilePath = Paths.get(systemExportFilePath,pdfExportFileName).toString();
			//实例文档注册
			request.addMetaValue("xbrlFilePath",xbrlExportFilePath);
			// Default paths go into metadata so writeDataResponse can report them when no temp
			// path was given.
			request.addMetaValue("excelFilePath",excelExportFilePath);
			request.addMetaValue("wordFilePath",wordExportFilePath);
			request.addMetaValue("pdfFilePath",pdfExportFilePath);
			logger.debug("取数建报接口 - "+handle+" - 实例文档默认导出路径【"+xbrlExportFilePath+"】");
			//上传文件
			String remotePath = request.getMetaValue("remotePath");
			String uploadHome = request.getMetaValue("uploadHome");
			String compelValidate= request.getMetaValue("compelValidate");

			//安渡接口上传
			String ppos_date = new SimpleDateFormat("yyyy").format(currentDate);
			// The remote year folder and day folder come from the processing date, not the
			// report's end date.
			String ppos_reportdate = new SimpleDateFormat("yyyy-MM-dd").format(currentDate);
			if(!StringUtils.isEmpty(remotePath)){
				logger.debug("取数建报接口 - "+handle+" - 上传源头路径、远程目的路径【"+uploadHome+"】【"+remotePath+"】");
			}
				logger.info("取数建报接口 - "+handle+" - 以报告三要素加锁成功["+redisLock.getLockName()+"]");
				// Starting result; later failures overwrite isOkStr and message before the
				// response is written.
				isOkStr="00";
				message="报告创建成功";

			// The finally of this try releases the report lock and deletes the processing key,
			// whichever way attachment saving, validation and export end.
			try{
				if(StringUtils.equals(subTypeId,"PB0003")  || StringUtils.equals(subTypeId,"RS0001")||StringUtils.equals(subTypeId,"RS0010")){
					//导入附件
					String attReportDataPath = ReportUtil.getDataPath(report);
					String attFilePath = request.getMetaValue("attFilePath");
					// An attachment failure replies 11015 with empty validation fields and sends
					// the direct-result notice; the finally below still unlocks.
					Map attErrorMap = saveReportAttachments(uuid,attReportDataPath, attFilePath, subTypeId , reportEndDate);
					if(attErrorMap!=null && !attErrorMap.isEmpty()){
						//导入报错
						String errorMsg = (String) attErrorMap.get("errorMsg");
						isOkStr="11015";
						message="导入Excel失败："+errorMsg;
						logger.error("取数建报接口 - "+handle+" - "+errorMsg);
						logMap.put("reserved5",truncateForDisplay(errorMsg));
						try {
							//保存操作日志
							companyService.saveCrOperationLog(logMap);
						} catch (Exception e) {
							e.printStackTrace();
						}
						//写数据文件
						writeDataResponse(request, isOkStr, message, checkResultStr, flag);
						sendDirectResultNotice(handle, isOkStr, message);
						return;
					}
					logger.info("取数建报接口附件导入成功。");
				}


				/**
				 * 校验
				 */
				formalResponse = this.commitReport4(request);
				// ERR means validation could not run at all. Validation errors arrive as an OK
				// response whose JSON counts them.
				int procCode = formalResponse.getCode();
				if (HtmlProcessResponse.ERR == procCode) {
					logger.error("取数建报接口 - "+handle+" - 程序异常：报告校验处理出错["+formalResponse.getMessage()+"]");
					isOkStr="99";
					message="程序异常：报告校验处理出错["+formalResponse.getMessage()+"]";
					logMap.put("reserved5",truncateForDisplay(message+""));
					try {
						//保存操作日志
						companyService.saveCrOperationLog(logMap);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//写数据文件
					writeDataResponse(request, isOkStr, message, null , false);
					//删除标识
					redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
					return;
				}

				//校验结果
				String ms = formalResponse.getMessage();
				checkResultStr = ms;
				JSONObject resultJson = JSONObject.parseObject(ms);
				errorCount = 0;
				JSONObject tempObj = JSONObject.parseObject(resultJson.get("total").toString());
				if (tempObj.get("errorCount") != null) {
					errorCount += tempObj.getIntValue("errorCount");
				}
				flag = (errorCount == 0);
				logger.info("取数建报接口 - "+handle+" - 报告校验完成[校验结果："+flag+"]");
				logger.debug("取数建报接口 - "+handle+" - 校验结果信息【"+checkResultStr+"】");
				// compelValidate "false" overrides the outcome: files are exported, and direct
				// submission with needDirect 2 proceeds, even when validation found errors.
				if ("false".equals(compelValidate)){
					logger.info("取数建报接口 - "+handle+" - 设置强制校验通过");
					flag = true;
				}
				logMap.put("reserved4",flag+"|");
				/**
				 * 导出
				 */
				if((flag && StringUtils.equals(exportType,"1")) || StringUtils.equals(exportType,"2")){

					/**
					 * 先导出到默认路径，再将其拷贝至目标路径
					 */
					//excel导出
					request.addMetaValue("outFile",excelExportFilePath);
					// With outFile set, exportExcel writes straight to the default path and skips
					// its temporary file and cleanup timer.
					exportExcel(request);
					logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至默认路径完成【"+excelExportFilePath+"】");
					//Excel导出路径不为空，则将默认路径下的文件拷贝至指定路径
					if (!StringUtils.isEmpty(tempExcelFilePath)){
						logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至指定路径开始【"+tempExcelFilePath+"】");
						// Copies are retried up to three times, three seconds apart. If all three
						// fail, the loop ends and processing continues without the copy, while an
						// unusable folder fails the request with 99.
						boolean filePath= checkDirectoryWritable(tempExcelFilePath,autoCreateExportPath);
						if (filePath) {
							int copyCount = 0;
							while (copyCount < 3) {
								try {
									Files.copy(Paths.get(excelExportFilePath), Paths.get(tempExcelFilePath), StandardCopyOption.REPLACE_EXISTING);
									logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件从默认路径拷贝至指定路径完成");
									break;
								} catch (Exception e) {
									e.printStackTrace();
									logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件从默认路径拷贝至指定路径失败，3秒后重试");
									Thread.sleep(3000);
									copyCount++;
								}
							}
						} else {
							logger.error("取数建报接口 - "+handle+" - 导出Excel报告文件异常，[" + new File(tempExcelFilePath).getParent() + "]路径不存在或者没有读写权限");
							message = "导出Excel报告文件异常，[" + new File(tempExcelFilePath).getParent() + "]路径不存在或者没有读写权限";
							logMap.put("reserved5",truncateForDisplay(message + ""));
							try {
								//保存操作日志
								companyService.saveCrOperationLog(logMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//写数据文件
							writeDataResponse(request, "99", message, checkResultStr, flag);
							//删除标识
							redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
							return;
						}
						logger.debug("取数建报接口 - "+handle+" - "+"Excel报告文件导出至指定路径结束");
					}

					// Watermark and seal flags are decided from the raw settings before
					// SSE_REPORT_HOME is prefixed, since the prefixed strings would never be
					// empty.
					String pdf_water_mark_img = config.getProperty("PDF_WATER_MARK_IMG");
					String pdf_water_mark_img1 = config.getProperty("PDF_WATER_MARK_IMG1");
					//是否存在水印
					boolean exsitWatermark =StringUtils.isEmpty(pdf_water_mark_img)?false:true;
					boolean exsitWatermark1 =StringUtils.isEmpty(pdf_water_mark_img1)?false:true;
					String pdf_paging_seal_img = config.getProperty("PDF_PAGING_SEAL_IMG");
					String pdf_paging_seal_img1 = config.getProperty("PDF_PAGING_SEAL_IMG1");//第二骑缝章
					//是否存在骑缝章
					boolean paging_seal_flag =StringUtils.isEmpty(pdf_paging_seal_img)?false:true;
					boolean paging_seal_flag1 =StringUtils.isEmpty(pdf_paging_seal_img1)?false:true;

					String ssereportHome = config.getProperty("SSE_REPORT_HOME");
					pdf_water_mark_img=ssereportHome+pdf_water_mark_img;//水印路径
					pdf_water_mark_img1=ssereportHome+pdf_water_mark_img1;//第二水印
					pdf_paging_seal_img=ssereportHome+pdf_paging_seal_img;//骑缝章
					pdf_paging_seal_img1=ssereportHome+pdf_paging_seal_img1;//第二骑缝章
					//非RS、TAX、MA、ID0001类报告，导出word和pdf（pdf可加水印、骑缝章）
					if((subTypeId!=null)&&(!subTypeId.startsWith("RS")&&!subTypeId.startsWith("TAX")&&!subTypeId.startsWith("MA")&&!subTypeId.startsWith("ID0001"))){
						//word导出
						request.addMetaValue("EXPORT_FILE_NAME",wordExportFilePath);
						// Word and PDF are produced only for types not starting with RS, TAX, MA
						// or ID0001.
						processor.doExportWord(request);
						logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至默认路径完成【"+wordExportFilePath+"】");
						//Word路径不为空，则将默认路径下的文件拷贝至指定路径
						if (!StringUtils.isEmpty(tempWordFilePath)){
							logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至指定路径开始【"+tempWordFilePath+"】");
							boolean filePath= checkDirectoryWritable(tempWordFilePath,autoCreateExportPath);
							if (filePath) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										Files.copy(Paths.get(wordExportFilePath), Paths.get(tempWordFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出Word报告文件异常，[" + new File(tempWordFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出Word报告文件异常，[" + new File(tempWordFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Word报告文件导出至指定路径结束");
						}
						//是否生成PDF
						if(boolIsExportPdf){
							// Type 3 makes doExportWord produce PDF, and the request keeps this
							// type afterwards.
							request.setType("3");//WORD转PDF标识
							//实例文档注册
							request.addMetaValue("EXPORT_FILE_NAME",pdfExportFilePath);
							//导出pdf
							processor.doExportWord(request);
							//指定托管人时按双水印、双骑缝章规则处理
							boolean isTrus = false;
							// For one trustee name given in the metadata, the two-image watermark
							// and seal variants are chosen when their second image settings exist.
							if("东方证券股份有限公司".equals(request.getMetaValue("trustee"))){
								isTrus = true;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至默认路径完成【"+pdfExportFilePath+"】");
							//pdf路径不为空，则将默认路径下的文件拷贝至指定路径
							if (!StringUtils.isEmpty(tempPdfFilePath)){
								logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径开始【"+tempPdfFilePath+"】");
								boolean filePath= checkDirectoryWritable(tempPdfFilePath,autoCreateExportPath);
								if (filePath) {
									int copyCount = 0;
									while (copyCount < 3) {
									    try {
											if(!isTrus){//非指定托管人
												// pdfWaterMark deletes its source file after
												// writing, so once a watermark is applied the
												// default-path PDF is gone. Watermark plus seal goes
												// through temp.pdf, a fixed name under
												// SSE_REPORT_HOME, which is removed after sealing.
												if(exsitWatermark && paging_seal_flag){//既有水印又要加骑缝章
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印加骑缝章导出完成");
												}else if(exsitWatermark){//只加水印
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_water_mark_img);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印导出完成");
												}else if(paging_seal_flag) {//只加骑缝章
													stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_paging_seal_img);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加骑缝章导出完成");
												}else{
													Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
													// Every branch leaves the retry loop after one
													// successful pass. The plain copy breaks here, and
													// stamping branches break after the if-chain. An
													// exception waits three seconds and tries again, up
													// to three attempts.
													break;
												}
										}else{//指定托管人
												// Checked from the fullest combination down: both
												// watermarks and both seals, both watermarks, both
												// seals, then single watermark and seal
												// combinations, and finally a plain copy.
												if(exsitWatermark&&paging_seal_flag&&exsitWatermark1&&paging_seal_flag1){//双水印加双骑缝章
													//先加水印
													String watermarkTempPdf = ssereportHome + File.separator + "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(), watermarkTempPdf, pdf_water_mark_img,pdf_water_mark_img1);
													//再加骑缝章
													stamperCheckMarkPDF(watermarkTempPdf, tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件双水印加双骑缝章导出完成");
												}else if(exsitWatermark&&exsitWatermark1){//只加双水印
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(), tempPdfFilePath, pdf_water_mark_img,pdf_water_mark_img1);
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件加双水印导出完成");
												}else if(paging_seal_flag&&paging_seal_flag1) {//只加双骑缝章
													stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(), tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													logger.debug("取数建报接口 - " + handle + " - " + "Pdf报告文件加双骑缝章导出完成");
												}else if(exsitWatermark&&paging_seal_flag){
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印加骑缝章导出完成");
												}else if(paging_seal_flag&&exsitWatermark1){
													String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
													pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
													stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img,pdf_paging_seal_img1);
													Files.deleteIfExists(Paths.get(watermarkTempPdf));
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件单水印加双骑缝章导出完成");
												}else{
													Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
													logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
													break;
												}

											}
											break;
									    } catch (Exception e) {
											e.printStackTrace();
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径失败，3秒后重试");
											Thread.sleep(3000);
											copyCount++;
									    }
								    }
								} else {
									logger.error("取数建报接口 - "+handle+" - 导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限");
									message = "导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限";
									logMap.put("reserved5",truncateForDisplay(message + ""));
									try {
										//保存操作日志
										companyService.saveCrOperationLog(logMap);
									} catch (Exception e) {
										e.printStackTrace();
									}
									//写数据文件
									writeDataResponse(request, "99", message, checkResultStr, flag);
									//删除标识
									redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
									return;
								}
								logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径结束");
							}

						}
					}
					//MA类报告由Excel转PDF导出
					if((subTypeId!=null)&&subTypeId.startsWith("MA")){
						//Excel转pdf
						exportExcelToPdf(excelExportFilePath,pdfExportFilePath,"");
						// MA reports are spreadsheets, so their PDF is converted from the exported
						// Excel with Aspose; without a loadable license no PDF is written.
						logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至默认路径完成【"+pdfExportFilePath+"】");
						//pdf路径不为空，则将默认路径下的文件拷贝至指定路径
						if (!StringUtils.isEmpty(tempPdfFilePath)){
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径开始【"+tempPdfFilePath+"】");
							boolean filePath= checkDirectoryWritable(tempPdfFilePath,autoCreateExportPath);
							if (filePath) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										if(exsitWatermark&&paging_seal_flag){//既有水印又要加骑缝章
											String watermarkTempPdf = ssereportHome +File.separator+ "temp.pdf";
											pdfWaterMark(Paths.get(pdfExportFilePath).toString(),watermarkTempPdf, pdf_water_mark_img);
											stamperCheckMarkPDF(watermarkTempPdf,tempPdfFilePath, pdf_paging_seal_img);
											Files.deleteIfExists(Paths.get(watermarkTempPdf));
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印加骑缝章导出完成");
										}else if(exsitWatermark){//只加水印
											pdfWaterMark(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_water_mark_img);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加水印导出完成");
										}else if(paging_seal_flag) {//只加骑缝章
											stamperCheckMarkPDF(Paths.get(pdfExportFilePath).toString(),tempPdfFilePath, pdf_paging_seal_img);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件加骑缝章导出完成");
										}else{
											Files.copy(Paths.get(pdfExportFilePath), Paths.get(tempPdfFilePath), StandardCopyOption.REPLACE_EXISTING);
											logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径完成");
											break;
										}
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出Pdf报告文件异常，[" + new File(tempPdfFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							logger.debug("取数建报接口 - "+handle+" - "+"Pdf报告文件导出至指定路径结束");
						}
					}


					//xbrl导出
					processor.doExportXbrl(request);
					// doExportXbrl left the instance zip at <reportDataPath>/tmp/<handle>.zip. It
					// is copied to the default path here, and again into the request folder if a
					// comparison runs.
					Path xbrlTempdir = Paths.get(reportDataPath, "tmp", handle+".zip");
					Files.copy(xbrlTempdir, Paths.get(xbrlExportFilePath), StandardCopyOption.REPLACE_EXISTING);
					logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至默认路径完成【"+xbrlExportFilePath+"】");
					//xbrl路径不为空，则将默认路径下的文件拷贝至指定路径
					if (!StringUtils.isEmpty(tempXbrlFilePath)){
						logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至指定路径开始【"+tempXbrlFilePath+"】");
						File file= new File(xbrlExportFilePath);
						//xml导出路径类型
						if (tempXbrlFilePath.toLowerCase().endsWith("xml")) {
							// A temp path ending in xml asks for the bare instance. The zip is
							// unpacked into a folder named after the base name,
							// CN_..._<endDate>.xml is copied out, and the folder is deleted.
							String extract = Paths.get(systemExportFilePath, exportFileBaseName).toString();
							File dirPath = new File(extract);
							if (!dirPath.exists()) {
								dirPath.mkdirs();
							}
							unzipStream(new FileInputStream(file), "GB18030", extract);
							logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件解压缩完成【"+extract+"】");
							String xmlFileName="CN_"+uuid+"_"+subTypeId+"_"+endDate+".xml";
							boolean writable= checkDirectoryWritable(tempXbrlFilePath,autoCreateExportPath);
							if (writable) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										//从解压目录中拷贝xml文件
										Files.copy(Paths.get(extract, xmlFileName), Paths.get(tempXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5",truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
							deleteFile(new File(extract));
						} else {
							boolean writable= checkDirectoryWritable(tempXbrlFilePath,autoCreateExportPath);
							if (writable) {
								int copyCount = 0;
								while (copyCount < 3) {
									try {
										Files.copy(Paths.get(file.getPath()), Paths.get(tempXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径完成");
										break;
									} catch (Exception e) {
										e.printStackTrace();
										logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件从默认路径拷贝至指定路径失败，3秒后重试");
										Thread.sleep(3000);
										copyCount++;
									}
								}
							} else {
								logger.error("取数建报接口 - "+handle+" - 导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限");
								message = "导出XBRL文件异常，[" + new File(tempXbrlFilePath).getParent() + "]路径不存在或者没有读写权限";
								logMap.put("reserved5", truncateForDisplay(message + ""));
								try {
									//保存操作日志
									companyService.saveCrOperationLog(logMap);
								} catch (Exception e) {
									e.printStackTrace();
								}
								//写数据文件
								writeDataResponse(request, "99", message, checkResultStr, flag);
								//删除标识
								redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
								return;
							}
						}
						logger.debug("取数建报接口 - "+handle+" - "+"XBRL报告文件导出至指定路径结束");
					}

					logger.info("取数建报接口 - "+handle+" - 各类报告文件导出完成。");
					// reportCompare reads <dataPath>/xbrl/<handle>.zip, so the instance is first
					// copied into the cmn request folder under that layout.
					if(isLastDataCompare(report)){
						String xbrlPath = StorageGate.makePath(prefix, "xbrl");
						File xbrlFile = new File(xbrlPath);
						if(!xbrlFile.exists()) {
							xbrlFile.mkdirs();
						}
						Files.copy(xbrlTempdir, Paths.get(prefix,"xbrl", handle+".zip"), StandardCopyOption.REPLACE_EXISTING);

						logger.debug("取数建报接口 - "+handle+" - 上期数比对开始");
						String resultStr = reportCompare(request, prefix, handle);
						if(!StringUtils.isEmpty(resultStr)){
							logger.error("取数建报接口 - "+handle+" - "+ resultStr);
							isOkStr="99";
							message=resultStr;
							logMap.put("reserved5",truncateForDisplay(message+""));
							try {
								//保存操作日志
								companyService.saveCrOperationLog(logMap);
							} catch (Exception e) {
								e.printStackTrace();
							}
							//写数据文件
							writeDataResponse(request, isOkStr, message, checkResultStr, flag);
							//删除标识
							redisTemplate.delete(REDIS_GFREQ_PREFIX + handle);
							return;
						}
						logger.debug("取数建报接口 - "+handle+" - 上期数比对结束");
						compareFlag = request.getMetaValue("compareFlag");
						logger.info("取数建报接口 - "+handle+" - 上期数比对完成[比对结果："+compareFlag+"]");
						logMap.put("reserved4",flag+"|"+compareFlag);
					}

					try{
						// The upload bundle is built in <request folder>/PPOSTemp. It holds the
						// validation JSON, Excel, the unpacked XML, Word and PDF for types not
						// starting with RS or TAX, and an index.data listing each file's size and
						// MD5. Everything is zipped as CN_<code>_<type>_<yyyy-MM-dd>.zip into the
						// request folder.
						if (uploadSSE) {
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 开始");
							String metaValue = DateUtil.dateToString(report.getEndDate(), "yyyy-MM-dd");
							String fileName = "CN_".concat(uuid).concat("_").concat(subTypeId).concat("_").concat(metaValue);
							String downPath = prefix.concat(File.separator).concat("PPOSTemp");
							Date dateUTCD4 = DateUtil.parseDate(metaValue, "yyyy-MM-dd");
							List<String> files =new ArrayList<>();

							String json = fileName + "_CHK.json";
							String jsonPath = StorageGate.makePath(downPath + File.separator,json);
							File jsonFile = new File(jsonPath);
							File parentFile = jsonFile.getParentFile();
							if(!parentFile.exists()){
								parentFile.mkdirs();
							}
							if (!jsonFile.exists()){
								jsonFile.createNewFile();
							}
							byte[] bytes = checkResultStr.getBytes("UTF-8");
							IOHelper.saveAsFile(bytes, jsonPath);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 校验结果文件生成完成【"+jsonPath+"】");
							files.add(jsonPath);

							//excel报文
							FileCopyUtils.copy(new File(excelExportFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".xlsx")));
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Excel报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".xlsx")+"】");
							files.add(downPath.concat(File.separator).concat(fileName).concat(".xlsx"));
							//xbrl报文
							unzipStream(new FileInputStream(new File(xbrlExportFilePath)),"GB18030",downPath);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - XBRL报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".xml")+"】");
							files.add(downPath.concat(File.separator).concat(fileName).concat(".xml"));
							//word报文
							if((subTypeId!=null)&&!subTypeId.startsWith("RS")&&!subTypeId.startsWith("TAX")){
								FileCopyUtils.copy(new File(wordExportFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".doc")));
								logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Word报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".doc")+"】");
								files.add(downPath.concat(File.separator).concat(fileName).concat(".doc"));
								//pdf报文
								if(boolIsExportPdf){
									//默认路径的Pdf已在加水印时移除，则使用指定路径下的Pdf
									FileCopyUtils.copy(new File(new File(pdfExportFilePath).exists() ? pdfExportFilePath : tempPdfFilePath), new File(downPath.concat(File.separator).concat(fileName).concat(".pdf")));
									logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - Pdf报告文件拷贝至上传源头目录完成【"+ downPath.concat(File.separator).concat(fileName).concat(".pdf")+"】");
									files.add(downPath.concat(File.separator).concat(fileName).concat(".pdf"));
								}
							}
							List<String> files1 = new ArrayList<>();
							for (String s : files) {
								files1.add(s);
							}
							File file = new File(downPath);
							//制作index.data文件
							IndexFile indexFile = new IndexFile();
							indexFile.setDataHome(downPath);
							indexFile.setDataHome(uploadHome.concat(File.separator).concat("if"));
							indexFile.setFileDate(currentDate);
							for (String fileTmp : files1) {
								// The format is everything after the first dot of the path,
								// upper-cased, e.g. a path whose only dot is in name.xlsx gives
								// XLSX.
								String fileFormat = fileTmp.substring(fileTmp.indexOf(".") + 1, fileTmp.length());
								IndexLine indexLine = new IndexLine();
								indexLine.setReportId(report.getId());
								indexLine.setFundCode(uuid);
								indexLine.setFileFormat(fileFormat.toUpperCase());
								indexLine.setReportType(subTypeId);
								indexLine.setReportMarkDate(dateUTCD4);
								indexLine.setSubmitTime(new Date());
								indexLine.setFileName(fileTmp);
								File fileJudge = HtUtil.judgeFilePathLawful2("", fileTmp);
								indexLine.setFileLength(fileJudge.length());
								String md5 = MD5Util.md5File(fileJudge.getPath());
								indexLine.setFileMD5(md5);
								indexFile.addLine(indexLine);
							}
							indexFile.appendIndex();
							files1.add("index.data");
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - index.data文件生成完成");

							//压缩ZIP
							FileToZip.fileDirToZip(downPath, prefix, fileName.concat(".zip"), false);
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件Zip包生成完成【"+downPath+"】【"+fileName.concat(".zip")+"】");
							// isTestPPOS "true" builds the bundle but skips the remote folders and
							// the upload.
							if(!"true".equals(isTestPPOS)){
								boolean mkFlag = false;
								// pposMkdir caches, for one day, the date whose remote folders
								// already exist. Only the first upload of a day creates
								// <remotePath><yyyy> and then /<yyyy-MM-dd> inside it.
								if(redisTemplate.hasKey("pposMkdir")){
									String pposMkdir = redisTemplate.opsForValue().get("pposMkdir");
									if(ppos_reportdate.equals(pposMkdir)){
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 前序请求已成功创建了远程目录，本次请求不再创建");
										mkFlag = true;
									}else{
										mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath,ppos_date);
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建年份子目录完成【"+remotePath+"】【"+ppos_date+"】【"+mkFlag+"】");
										if(mkFlag){
											mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath+ppos_date, File.separator+ppos_reportdate);
											logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建日期子目录完成【"+remotePath+ppos_date+"】【"+ppos_date+"】【"+mkFlag+"】");
											if (mkFlag) {
												redisTemplate.opsForValue().set("pposMkdir", ppos_reportdate, 1, TimeUnit.DAYS);
												logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传目标目录创建完成，redis键【pposMkdirIf】赋值为【" + ppos_reportdate + "】");
											}
										}
									}
								}else{
									//未记录已创建的远程目录，创建指定目录
									mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath,ppos_date);
									logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建年份子目录完成【"+remotePath+"】【"+ppos_date+"】【"+mkFlag+"】");
									if(mkFlag){
										mkFlag = HtSecHttpClientUtil.remoteMkdir(remotePath+ppos_date, File.separator+ppos_reportdate);
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 创建日期子目录完成【"+remotePath+ppos_date+"】【"+ppos_reportdate+"】【"+mkFlag+"】");
										if(mkFlag){
											redisTemplate.opsForValue().set("pposMkdir", ppos_reportdate, 1, TimeUnit.DAYS);
											logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 上传目标目录创建完成，redis键【pposMkdirIf】赋值为【" + ppos_reportdate + "】");
										}
									}
								}
								if(mkFlag){
									String remoteDateDir = remotePath+ppos_date+File.separator+ppos_reportdate+File.separator;
									int upCount = 0;
									// An upload failure is only logged; the response then keeps
									// its earlier code and has no pposZipFile.
									boolean flag2 = HtSecHttpClientUtil.uploadHttpFile(exportFileBaseName.concat(".zip"), remoteDateDir, prefix);
									if (!flag2){
										logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件服务器失败");
										//忽略上传失败
									}else{
										request.addMetaValue("pposZipFile",remoteDateDir.concat(exportFileBaseName.concat(".zip")));
										logger.info("取数建报接口 - "+handle+" - 安渡接口上传 - 上传文件服务器完成【"+remoteDateDir.concat(exportFileBaseName.concat(".zip"))+"】");
										// Removing pposToken makes the next upload log in again.
										redisTemplate.delete("pposToken");
										logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 删除redis键【pposToken】，登出安渡系统");
									}
								}else{
									logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 创建远程目录文件夹失败【"+remotePath+ppos_date+"】【"+ppos_reportdate+"】");
								}
							}
							logger.debug("取数建报接口 - "+handle+" - 安渡接口上传 - 结束");
						}
					}catch(Exception e){
						// Any upload error is logged and swallowed so the export result stands.
						logger.error("取数建报接口 - "+handle+" - 安渡接口上传 - 处理异常");
						e.printStackTrace();
					}
				}
				// Reached whether or not files were exported. reserved4 becomes verify|compare,
				// e.g. true|true, or true| when no comparison ran.
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5","操作完成");
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				logger.debug("取数建报接口 - "+handle+" - 操作日志保存完成");
				/**
				 * 直连报送
				 */
				if("1".equals(needDirect) || (flag && "2".equals(needDirect))){
					// needDirect 1 submits regardless of validation, and 2 only when it passed or
					// was forced. writeDataResponse then reports the direct_* metadata set by
					// submitDirectRequest.
					logger.debug("取数建报接口 - "+handle+" - 直连报送 - 开始");
					submitDirectRequest(request, report, handle);
					logger.debug("取数建报接口 - "+handle+" - 直连报送 - 结束");
				}

				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			}catch (HibernateOptimisticLockingFailureException e){
				// A concurrent identical request changed the same rows, so the caller is asked to
				// retry.
				isOkStr="99";
				message="因同时执行相同请求，数据发生冲突，校验、导出失败，请重试。";
				logger.error("取数建报接口 - "+handle+" - "+message);
				e.printStackTrace();
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			} catch (Exception e){
				isOkStr="99";
				message="校验、导出过程中发生异常，处理失败。【"+e.getMessage()+"】";
				logger.error("取数建报接口 - "+handle+" - "+message);
				e.printStackTrace();
				logMap.put("reserved4",flag+"|"+compareFlag);
				logMap.put("reserved5",truncateForDisplay(message+""));
				try {
					//保存操作日志
					companyService.saveCrOperationLog(logMap);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				//写数据文件
				writeDataResponse(request, isOkStr, message, checkResultStr , flag );
			} finally{
				// Releases the lock and the processing key after the export try, however it ended.
				redisLock.unlock();
				logger.debug("取数建报接口 - "+handle+" - 报告三要素锁解锁完成");
				//删除标识
				redisTemplate.delete(  REDIS_GFREQ_PREFIX + handle );
				logger.debug("取数建报接口 - "+handle+" - 删除redis键【"+REDIS_GFREQ_PREFIX + handle+"】");
			}
		}else {
			// The same report is being processed elsewhere. After three seconds, the request, with
			// the metadata added so far, is pushed back on the validation queue, and no response
			// is written now.
			logger.warn("取数建报接口 - "+handle+" - redis中存在相同的报告三要素锁["+redisLock.getLockName()+"]，3秒后，请求重新推入工作队列，等待后续再次处理");
			Thread.sleep(3000);
			String redisJson=JSonHelper.fromObject(request);
			redisTemplate.opsForList().leftPush(REDIS_VALIDATE_QUEUE, redisJson);
		}
	}catch (Exception e){
		// Catches failures before the export try, such as the report lookup or lock acquisition,
		// writes a 99 response and deletes the processing key.
		isOkStr="99";
		message="取数、校验、导出过程中发生异常，处理失败。【"+e.getMessage()+"】";
		logger.error("取数建报接口 - "+handle+" - "+message);
		e.printStackTrace();
		logMap.put("reserved4",flag+"|"+compareFlag);
		logMap.put("reserved5",truncateForDisplay(message));
		try {
			//保存操作日志
			companyService.saveCrOperationLog(logMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		//写数据文件
		writeDataResponse(request, isOkStr, message, checkResultStr , flag );
		//删除标识
		redisTemplate.delete(  REDIS_GFREQ_PREFIX + handle );
	}
}

    /**
     * 纳税申报表建报接口
     */
    private void createTaxReport(HtmlProcessRequest request) throws IOException {
        // Tax-return build, like exportReport but locked on code, report type, mark date and
        // calculation mode. It passes begin and end dates, mode, tax type and period to the data
        // fetch and validates with commitReport4. It exports only Excel and XBRL, and writes
        // results through writeResult to <reportHome>/zs/.../response.json and the taxreq: key.
        HtmlProcessResponse response = new HtmlProcessResponse();
        int i = 0;
        String processCode = "";
        String errorMessageToShow = "";
        String resultMessage = "";
        boolean isPass = false;
        String isPassStr = "";
        Map<String, Object> oprLogMap = new HashMap<>();

        //创建响应结果文件存储目录
        String handle = request.getHandle();
        response.setHandle(handle);
        request.setOverrideAll(true);
        // Same two-level folder split as the Excel import, under zs, e.g. handle ab12 → zs/ab/12.
        String one = handle.length() >= 2 ? handle.substring(0,2) : handle;
        String two = handle.length() >= 2 ? handle.substring(2) : "0";
        String handleRespFileDirPath = SystemConfig.getReportHome() + File.separator + "zs" + File.separator + one + File.separator + two;
        if (!new File(handleRespFileDirPath).exists()) {
            boolean created = false;
            try {
                created = new File(handleRespFileDirPath).mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!created) {
                logger.error("纳税申报表建报接口 - " + handle + " - 创建处理结果文件(response.json)的存储路径失败[" + handleRespFileDirPath + "]");
                Map<String, String> responseMap = new HashMap<>();
                responseMap.put("requestUUID", handle);
                responseMap.put("processMessage", "创建处理结果文件(response.json)的存储路径失败[" + handleRespFileDirPath + "]");
                responseMap.put("processCode", "99");
                String responseString = JSonHelper.fromObject(responseMap);
                // Tax results use their own Redis key prefix and sync hash, separate from the
                // Excel-import ones, so pollers must read taxreq: and the tax sync hash.
                redisTemplate.opsForValue().set("taxreq:" + handle, responseString, 3600L, TimeUnit.SECONDS);
                if("1".equals(request.getMetaValue("sync"))){
                    String syncRespKey = RedisConstants.REDIS_AJAX_TAXSYNC;
                    redisTemplate.boundHashOps(syncRespKey).put(request.getHandle(), responseString);
                    redisTemplate.expire(syncRespKey, 5L, TimeUnit.MINUTES);
                    logger.debug("纳税申报表建报接口 - " + handle + " - 处理结果写入redis，用以同步反馈。");
                }
                return;
            }
        }
        // uuidPath is the folder writeResult uses for response.json.
        request.addMetaValue("uuidPath", handleRespFileDirPath);
        logger.debug("纳税申报表建报接口 - " + handle + " - 构造response.json文件存储路径完成【" + handleRespFileDirPath + "】");

        //开始处理
        try {
            //基本要素
            String stkcde = request.getContextIdentifier();//股票代码或基金代码
            String fundTaxType = request.getMetaValue("fundTaxType");//基金纳税类型
            String reprtPrd = request.getMetaValue("reportPeriod");//报告期
            String mode = request.getMetaValue("calMode");//计算方式
            String startDate = request.getMetaValue("reportBeginDate");//开始日期
            String endDate = request.getMetaValue("reportEndDate");//截止日期
            String reportMarkDate = request.getMetaValue("reportMarkDate");//报告结束日期
            String fundType = request.getMetaValue("reportType");//报告类型

            //文件导出
            String exportFlg = request.getMetaValue("export");//导出模式（导出：1；导出防篡改：2）
            String syncXmlFlg = request.getMetaValue("sync");//是否同步反馈（同步反馈：1）
            String xbrlResultPath = request.getMetaValue("specifiedXbrlFilePath");//Xbrl报告文件已指定存储全路径（*.xml或*.zip）
            String excelResultPath = request.getMetaValue("specifiedExcelFilePath");//Excel报告文件已指定存储路径（*.xlsx）
            //建报公司信息
            String companyId = request.getMetaValue("compId");

            //本次请求的reportId
            String reportId = request.getReportId();
            logger.debug("纳税申报表建报接口 - " + handle + " - 获取请求参数完成"
                    + "【" + stkcde + "】"
                    + "【" + fundTaxType + "】"
                    + "【" + reprtPrd + "】"
                    + "【" + mode + "】"
                    + "【" + startDate + "】"
                    + "【" + endDate + "】"
                    + "【" + exportFlg + "】"
                    + "【" + syncXmlFlg + "】"
                    + "【" + xbrlResultPath + "】"
                    + "【" + excelResultPath + "】");

            //获取锁【公司+报告类型+报告结束日期+计算方式】
            String lockkey = stkcde + "_" + fundType + "_" + reportMarkDate + "_" + mode;
            // Lock identity is <code>_<type>_<markDate>_<mode>. The same report computed in two
            // modes can run at once, while two requests for one mode wait on each other.
            String md5key = MD5Util.md5(lockkey);
            RedisLock lock = systemService
                    .getRedisLock(RedisConstants.REDIS_DOING_HANDLE_PREFIX + md5key);
            // No waiting and a 30-second lease; the finally below releases it on every path inside
            // this block.
            if (lock.tryLock(0, 30, TimeUnit.SECONDS)) {
                logger.info("纳税申报表建报接口 - " + handle + " - 以报告四要素获取redis锁成功（VDH V5）。【" + lock.getLockName() + "】");
                String title = "UUID|fundCode,fundTaxType|reportPeriod|calMode|reportBeginDate|reportEndDate,export|sync" +
                        "|xbrlFilePath|excelFilePath,校验结果,响应消息";

                try {
                    //设置操作日志对象初始值
                    SysUser user = new SysUser("1", null, null,"admin","admin", null, null);//操作用户
                    String oprCntnt = "纳税申报表建报接口";//操作内容
                    String oprId = String.valueOf(identifierService.getNextId("CR_OPERATION_LOG"));
                    Date oprDate = new Date();
                    oprLogMap.put("oprId", oprId);//操作id
                    oprLogMap.put("oprDate", oprDate);//操作时间
                    oprLogMap.put("oprContent", oprCntnt);//操作内容
                    oprLogMap.put("userId", user.getId());//操作用户id
                    oprLogMap.put("title", title);//标题
                    oprLogMap.put("reserved1", handle + "|" + stkcde);//uuid|股票代码
                    oprLogMap.put("reserved2", fundTaxType + "|" + reprtPrd + "|" + mode + "|" + startDate + "|" + endDate);//基金纳税类型|报告期|计算方式|开始日期|结束日期
                    oprLogMap.put("reserved3", exportFlg + "|" + syncXmlFlg + "|" + xbrlResultPath + "|" + excelResultPath);//导出方式|反馈方式|xbrl结果路径|excel结果路径
                    oprLogMap.put("reserved4", "");//校验结果
                    logger.debug("纳税申报表建报接口 - " + handle + " - 操作日志对象初始化完成【oprId=" + oprId + "】");

                    //报告可能尚未就绪，最多重试3次
                    CrReport request_report = reportService.getById(reportId);
                    // Up to three more lookups, one second apart, for a report row committed
                    // shortly after the request was queued.
                    if (null == request_report) {
                        int index = 0;
                        while (null == request_report && index < 3) {
                            index++;
                            try {
                                Thread.sleep(1 * 1000);
                                logger.debug("纳税申报表建报接口 - " + handle + " - 延迟1秒，再次获取报告对象【reportId=" + reportId + "】");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            request_report = reportService.getById(reportId);
                        }
                    }

                    if (null == request_report) {
                        processCode = "99";
                        errorMessageToShow = "报告已删除(reportId=" + reportId + ")";
                        logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
                        oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                        try {
                            companyService.saveCrOperationLog(oprLogMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                        redisTemplate.delete("taxreq:" + handle);
                        return;
                    }

                    logger.debug("纳税申报表建报接口 - " + handle + " - 获取报告对象完成【reportId=" + reportId + "】");
                    CrTemplate template = request_report.getTemplateId();
                    String tempReportType = template.getReportType().getId();
                    Date factPeriodEnd = request_report.getEndDate();
                    String reportFilePath = getDataPath(request_report);
                    request.addMetaValue("dataPath", reportFilePath);
                    logger.debug("纳税申报表建报接口 - " + handle + " - 报告文件存储路径【" + reportFilePath + "】");

                    try {
                        logger.info("纳税申报表建报接口 - " + handle + " - 取数处理开始，reportId=" + reportId);
                        QViewParams qvp = new QViewParams();
                        qvp.setReportType(template.getReportType().getId());
                        qvp.setStockCode(stkcde);
                        qvp.setReportEndDate(factPeriodEnd);
                        qvp.setCompId(companyId);
                        // Tax parameters travel as extra entries on QViewParams for the fetch
                        // scenarios to read.
                        qvp.put("reportBeginDate", startDate);
                        qvp.put("reportEndDate", endDate);
                        qvp.put("calMode", mode);
                        qvp.put("fundTaxType", fundTaxType);
                        qvp.put("reportPeriod", reprtPrd);
                        Map<String, Integer> pageComplete = null;
                        //取数时，是否覆盖原有内容
                        qvp.setOverride(true);

                        // Same switch as in exportReport: overlay without clearing when true;
                        // clear content and drop extra tuples by default.
                        if (SystemConfig.getInstance().getBoolean("INIT_REPORT_IF_CANCEL_CLEARCONTENT", false)) {
                            qvp.setRemoveExtraTuples(false);
                            qvp.setOverrideClearContent(false);
                        } else {
                            qvp.setRemoveExtraTuples(true);
                            qvp.setOverrideClearContent(true);
                        }

                        Map initResult = reportService.initReport(request_report, qvp);
                        if (initResult != null && initResult.get("pageComplete") != null)
                            pageComplete = (Map<String, Integer>) initResult.get("pageComplete");

                        List<CrTemplatePage> ps = templatePageService.findByTemplateId(template.getId());
                        // Same status rule as exportReport: pages absent from pageComplete become
                        // nodata at 0%, others begin with their ratio, and each page grants the
                        // company's main account.
                        for (CrTemplatePage p : ps) {
                            CrPageStatus status = crPageStatusService.getByReportAndPage(request_report.getId(), p.getPageId());
                            if (status == null)
                                status = new CrPageStatus();
                            status.setPageId(p.getPageId());
                            status.setReportId(request_report.getId());
                            Integer completeRatio = pageComplete == null ? null : pageComplete.get(p.getPageId());
                            if (completeRatio == null) {
                                status.setStatus("nodata");
                                status.setCompleteRatio(0);
                            } else {
                                status.setStatus("begin");
                                status.setCompleteRatio(completeRatio);
                            }
                            crPageStatusService.saveOrUpdate(status);
                            logger.debug("纳税申报表建报接口 - " + handle + " - CrPageStatus对象保存完成【pageId=" + p.getPageId() + "】");

                            //页面权限默认授予企业主账号
                            CrReportPerm rp = new CrReportPerm();
                            rp.setPageId(p.getPageId());
                            rp.setReportId(reportId);
                            rp.setType(1);
                            CrCompany comp = companyService.getById(companyId);
                            if (comp != null) {
                                rp.setUserId(comp.getMainAccId());
                            }
                            crReportPermService.saveOrUpdate(rp);
                            logger.debug("纳税申报表建报接口 - " + handle + " - CrReportPerm对象保存完成【pageId=" + p.getPageId() + "】");
                        }
                        logger.info("纳税申报表建报接口 - " + handle + " - 取数处理完成，reportId=" + reportId);
                    } catch (Exception e) {
                        logger.error("纳税申报表建报接口- " + handle + " - 取数处理失败(reportId=" + reportId + ")");
                        e.printStackTrace();

                        processCode = "99";
                        errorMessageToShow = "取数处理失败(reportId=" + reportId + ")";
                        oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                        try {
                            companyService.saveCrOperationLog(oprLogMap);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                        redisTemplate.delete("taxreq:" + handle);
                        return;
                    }

                    String defaultExportPath = SystemConfig.getInstance().getString("IF_FILE_EXPORT_PATH");
                    String format = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format);
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern(format);
                    // Year, month and day of the fact period end feed the default folder; month 6
                    // day 3 becomes 0603.
                    LocalDateTime ldt = LocalDateTime.parse(sdf.format(factPeriodEnd), dtf);
                    int monthValue = ldt.getMonthValue();
                    int dayOfMonth = ldt.getDayOfMonth();
                    String year = String.valueOf(ldt.getYear());
                    String month = monthValue < 10 ? "0" + String.valueOf(monthValue) : String.valueOf(monthValue);
                    String day = dayOfMonth < 10 ? "0" + String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
                    //默认导出路径： IF_FILE_EXPORT_PATH/yyyy/MMdd/tempReportType
                    Path dir = Paths.get(defaultExportPath, year, month + day, tempReportType);
                    String directoryPath = dir.toString();
                    if (!new File(directoryPath).exists()) {
                        boolean created = false;
                        try {
                            created = new File(directoryPath).mkdirs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!created) {
                            logger.error("纳税申报表建报接口 - " + handle + " - 创建报告文件默认导出路径失败。【" + directoryPath + "】");
                            processCode = "99";
                            errorMessageToShow = "创建报告文件默认导出路径失败[" + directoryPath + "]";
                            oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                            try {
                                companyService.saveCrOperationLog(oprLogMap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            writeResult(request, processCode, errorMessageToShow, null, false);
                            redisTemplate.delete("taxreq:" + handle);
                            return;
                        }
                    }
                    logger.debug("纳税申报表建报接口 - " + handle + " - 报告文件默认导出路径【" + directoryPath + "】");

                    //不包含文件后缀
                    String fullFilename = "CN" + "_" + stkcde + "_" + tempReportType + "_" + mode + "_" + factPeriodEnd;
                    // The mode is part of the name, CN_<code>_<type>_<mode>_<endDate>, so exports
                    // for two modes sit side by side.
                    String xbrlOutFileName = fullFilename + ".zip";
                    String excelOutFileName = fullFilename + ".xlsx";

                    //实例文档导出路径
                    String outXbrlFilePath = Paths.get(directoryPath, xbrlOutFileName).toString();//报告文件默认路径(.zip)
                    String outExcelFilePath = Paths.get(directoryPath, excelOutFileName).toString();//纳税申报表Excel文件路径
                    logger.debug("纳税申报表建报接口 - " + handle + " - 实例文档默认导出路径【" + outXbrlFilePath + "】");

                    // ERR means validation could not run; validation errors come back inside an OK
                    // response's JSON.
                    response = commitReport4(request);
                    if (HtmlProcessResponse.ERR == response.getCode()) {
                        logger.error("纳税申报表建报接口 - " + handle + " - 报告校验处理出错【" + response.getMessage() + "】");
                        processCode = "99";
                        errorMessageToShow = "报告校验处理出错【" + response.getMessage() + "】";
                        oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                        try {
                            companyService.saveCrOperationLog(oprLogMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                        redisTemplate.delete("taxreq:" + handle);
                        return;
                    } else {
                        resultMessage = response.getMessage();
                        // total.errorCount decides isPass, with a missing count treated as zero
                        // errors.
                        JSONObject jso = JSONObject.parseObject(resultMessage);
                        Object crOutFileObj = jso.get("total");
                        int lastErrCnt = 0;
                        JSONObject crOutFile = JSONObject.parseObject(crOutFileObj.toString());
                        if (null != crOutFile.get("errorCount")) {
                            lastErrCnt += crOutFile.getIntValue("errorCount");
                        }
                        isPass = lastErrCnt == 0;
                        isPassStr = String.valueOf(isPass);

                        logger.info("纳税申报表建报接口 - " + handle + " - 报告校验完成[校验结果：" + isPass + "]");
                        logger.debug("纳税申报表建报接口 - " + handle + " - 校验结果信息【" + resultMessage + "】");

                        //校验通过且导出，或导出防篡改，才导出
                        if ((isPass && StringUtils.equals(exportFlg, "1")) || (StringUtils.equals(exportFlg, "2"))) {
                            // Export 1 exports only validated reports, and export 2 exports
                            // regardless.
                            boolean isAutoDir = SystemConfig.getInstance().getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
                            String errMsg = "";
                            int errCode = 0;

                            //Excel报告文件
                            request.addMetaValue("outFile", outExcelFilePath);
                            exportExcel(request);
                            String excelFinalPath = outExcelFilePath;
                            logger.debug("纳税申报表建报接口 - " + handle + " - Excel报告文件导出至默认路径完成【" + outExcelFilePath + "】");
                            // checkDirectoryStatus: 0 (no path given) keeps only the default file,
                            // 1 copies it to the caller path and reports that path, and 2 fails
                            // the request with 99.
                            int statusCode = checkDirectoryStatus(excelResultPath, isAutoDir);
                            if (statusCode == 1) {
                                //指定路径可用，复制文件至指定路径
                                FileCopyUtils.copy(new File(outExcelFilePath), new File(excelResultPath));
                                excelFinalPath = excelResultPath;
                                logger.debug("纳税申报表建报接口 - " + handle + " - Excel报告文件导出至指定路径完成【" + excelResultPath + "】");
                            } else if (statusCode == 2) {
                                //指定路径创建失败
                                processCode = "99";
                                errorMessageToShow = "指定的Excel报告文件输出路径，创建失败【" + excelResultPath + "】";
                                logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
                                oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                                try {
                                    companyService.saveCrOperationLog(oprLogMap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                writeResult(request, processCode, errorMessageToShow, null, false);
                                redisTemplate.delete("taxreq:" + handle);
                                return;
                            }
                            request.addMetaValue("resultExcelFilePath", excelFinalPath);

                            //XBRL纳税申报实例文档
                            processor.doExportXbrl(request);
                            // doExportXbrl left the instance zip at
                            // <reportFilePath>/tmp/<handle>.zip; it is copied to the default path
                            // first.
                            Path temp_file_path = Paths.get(reportFilePath, "tmp", handle + ".zip");
                            Files.copy(temp_file_path, Paths.get(outXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
                            String xbrlFinalPath = outXbrlFilePath;
                            logger.debug("纳税申报表建报接口 - " + handle + " - XBRL报告文件导出至默认路径完成【" + outXbrlFilePath + "】");
                            statusCode = checkDirectoryStatus(xbrlResultPath, isAutoDir);
                            if (statusCode == 1) {
                                //指定路径可用，复制文件至指定路径
                                File source = new File(outXbrlFilePath);
                                //指定路径文件名以xml结尾，则直接解压至指定路径
                                if (xbrlResultPath.toLowerCase().endsWith("xml")) {
                                    // An xml target gets the unpacked instance written to exactly
                                    // that file name through unzip.
                                    File destination = new File(xbrlResultPath);
                                    unzip(source, destination);
                                } else {
                                    File dest = new File(xbrlResultPath);
                                    FileCopyUtils.copy(source, dest);
                                }
                                xbrlFinalPath = xbrlResultPath;
                                logger.debug("纳税申报表建报接口 - " + handle + " - XBRL报告文件导出至指定路径完成【" + xbrlResultPath + "】");
                            } else if (statusCode == 2) {
                                //指定路径创建失败
                                processCode = "99";
                                errorMessageToShow = "指定的Xbrl报告文件输出路径，创建失败【" + xbrlResultPath + "】";
                                logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
                                oprLogMap.put("reserved5", truncateForDisplay(String.valueOf(errorMessageToShow)));
                                try {
                                    companyService.saveCrOperationLog(oprLogMap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                writeResult(request, processCode, errorMessageToShow, null, false);
                                redisTemplate.delete("taxreq:" + handle);
                                return;
                            }
                            request.addMetaValue("resultXbrlFilePath", xbrlFinalPath);
                        }

                        //设置操作日志对象剩余属性值
                        oprLogMap.put("reserved4", isPassStr);//校验结果
                        oprLogMap.put("reserved5", "报告创建成功");//响应消息
                        try {
                            companyService.saveCrOperationLog(oprLogMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logger.debug("纳税申报表建报接口 - " + handle + " - 操作日志保存完成");

                        //流程正常结束，生成结果文件
                        processCode = "00";
                        errorMessageToShow = "报告创建成功";
                        writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                        logger.debug("纳税申报表建报接口 - " + handle + " - response.json生成完成");

                    }
                } catch (HibernateOptimisticLockingFailureException e) {
                    processCode = "99";
                    errorMessageToShow = "因同时执行相同请求，数据发生冲突，校验、导出失败，请重试。";
                    logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
                    e.printStackTrace();
                    oprLogMap.put("reserved4", isPassStr);//校验结果
                    oprLogMap.put("reserved5", truncateForDisplay(errorMessageToShow));//响应消息
                    try {
                        companyService.saveCrOperationLog(oprLogMap);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                } catch (Exception e) {
                    processCode = "99";
                    errorMessageToShow = "校验、导出过程中发生异常，处理失败。【" + e.getMessage() + "】";
                    logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
                    e.printStackTrace();
                    oprLogMap.put("reserved4", isPassStr);//校验结果
                    oprLogMap.put("reserved5", truncateForDisplay(errorMessageToShow));//响应消息
                    try {
                        companyService.saveCrOperationLog(oprLogMap);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
                } finally {
                    // Runs on every path inside the locked block, including early returns, and
                    // also clears the taxreq: key.
                    if (null != lock) {
                        String lockName = lock.getLockName();
                        lock.unlock();
                        logger.info("纳税申报表建报接口 - " + handle + " - 报告四要素锁解锁完成（VDH V5）。【" + lockName + "】");
                    }

                    redisTemplate.delete("taxreq:" + handle);
                    logger.debug("纳税申报表建报接口 - " + handle + " - 删除redis键【taxreq:" + handle + "】");
                }
            } else {
                // The same report and mode are being processed elsewhere. After three seconds the
                // request is requeued unchanged, and no result is written now.
                logger.warn("纳税申报表建报接口 - " + handle + " - redis中存在相同的报告四要素锁[" + lock.getLockName() + "]，3秒后，请求重新推入工作队列，等待后续再次处理");
                Thread.sleep(3000);
                String reqStr = JSonHelper.fromObject(request);
                redisTemplate.opsForList().leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, reqStr);
            }

        } catch (Exception e) {
            // Catches failures outside the locked block, such as hashing or lock acquisition, and
            // writes a 99 result.
            processCode = "99";
            errorMessageToShow = "取数、校验、导出过程中发生异常，处理失败。【" + e.getMessage() + "】";
            logger.error("纳税申报表建报接口 - " + handle + " - " + errorMessageToShow);
            e.printStackTrace();
            oprLogMap.put("reserved4", isPassStr);//校验结果
            oprLogMap.put("reserved5", truncateForDisplay(errorMessageToShow));//响应消息
            try {
                companyService.saveCrOperationLog(oprLogMap);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            writeResult(request, processCode, errorMessageToShow, resultMessage, isPass);
            redisTemplate.delete("taxreq:" + handle);
        }
    }

	/**
	 * Key for the current hour: REDIS_DOING_HANDLE_PREFIX, the action name, a colon and
	 * yyyyMMddHH.
	 */
	static String buildHandleKey(ActionType action) {
		return buildHandleKeyAtHour(action, 0);
	}
	
	//每小时一个key
	static String buildHandleKeyAtHour(ActionType action, int subHour) {
		// A null action gives an empty string instead of a key.
		if(action == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(30);
		b.append(RedisConstants.REDIS_DOING_HANDLE_PREFIX).append(action.name());
		b.append(":");
		Date now = new Date();
		// subHour shifts the clock before formatting, e.g. action A and subHour -1 at 14:20 give
		// <prefix>A:<yyyyMMdd>13. Calendar carries the shift across midnight, so 00:10 minus one
		// hour yields the previous day's hour 23.
		if(subHour != 0) {
			Calendar c = Calendar.getInstance();
			c.setTime(now);
			c.add(Calendar.HOUR_OF_DAY, subHour);
			now = c.getTime();
		}
		b.append(DateUtil.dateToString(now, "yyyyMMddHH"));
		
		return b.toString();
	}

	/**
	 * Returns the units registry plugin named by [xbrl] unit.registry.plugin in the template ini,
	 * constructed once per configuration and cached. A null config, an empty setting or a failed
	 * load gives null.
	 */
	private UnitsRegistryPlugin loadUnitsRegistryPlugin(IniReader config) {
		if(config == null) {
			return null;
		}
		UnitsRegistryPlugin plugin = unitsRegistryCache.get(config);
		if(plugin != null) {
			return plugin;
		}
		String className = config.getValue("xbrl", "unit.registry.plugin");
		if(!StringUtils.isEmpty(className)) {
			try {
				// Reflective no-argument construction. A missing class or a failing constructor is
				// printed and yields null without caching.
				plugin = (UnitsRegistryPlugin)Class.forName(className).newInstance();
				unitsRegistryCache.put(config, plugin);
				return plugin;
			} catch (InstantiationException e) {
				// ignore..
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				// ignore..
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				// ignore..
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Adds validation formula parameters: the report's stored file names when validate-files
	 * allows, and the JDBC url, driver, user name and password from the server's startup
	 * parameters, with each missing value passed as an empty string.
	 */
	private void addFormulaParams(HtmlProcessContext context, String reportId, IniReader config) {
		// 上传zip后，执行有效性校验中用到的报告文件列表
		String validaleFiles = config != null ? config.getValue("common", "validate-files") : "true";
		// A missing config or an empty setting counts as enabled; only a value XmlBoolean reads as
		// false turns it off. When the report has no stored file names, no parameter is added.
		if(StringUtils.isEmpty(validaleFiles) || XmlBoolean.valueOf(validaleFiles)) {
			List<String> fileNames = reportService.getReportFileNames(reportId);
			if(fileNames != null && fileNames.size() > 0) {
				ResultSequence rs = new ResultSequence();
				for(String fileName : fileNames) {
					rs.addItem(new SingleString(fileName));
				}
				context.addFormulaParam(reportFilesName, rs);
			}
		}
		
		// Without a server context, no JDBC parameters are added.
		ServerContext scontext = this.context;
		if(scontext != null) {
			StartupParams params = scontext.getRunningParams();
			
			String jdbcUrl = params.getProperty("jdbc.url");
			ResultSequence rs = new ResultSequence(new SingleString(jdbcUrl != null ? jdbcUrl : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), rs);
			
			String jdbcDriverClassName = params.getProperty("jdbc.driverClassName");
			rs = new ResultSequence(new SingleString(jdbcDriverClassName != null ? jdbcDriverClassName : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"), rs);
			
			String jdbcUsername = params.getProperty("jdbc.username");
			rs = new ResultSequence(new SingleString(jdbcUsername != null ? jdbcUsername : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), rs);
			
			String jdbcPassword = params.getProperty("jdbc.password");
			rs = new ResultSequence(new SingleString(jdbcPassword != null ? jdbcPassword : ""));
			context.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), rs);
		}
	}

	/**
	 * Recursively copies the files of src into dest, creating dest first. Subfolders named tmp are
	 * skipped at every depth, and a failed file copy is printed while the rest continues.
	 */
	public static void copy(File src, File dest) {
		File[] fs = src.listFiles();
		dest.mkdirs();
		for (File f : fs) {
			if (f.isFile()) {
				File dc = new File(src.getAbsolutePath() + File.separator + f.getName());
				try {
					File destFile = new File(dest.getAbsoluteFile() + File.separator + f.getName());
					FileCopyUtils.copy(dc, destFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				String dn = f.getName();
				if ("tmp".equals(dn)) {
					continue;
				}
				File sub = new File(dest.getAbsolutePath() + File.separator + f.getName());
				copy(f, sub);
			}
		}
	}

	/**
	 * 解压ZIP文件
	 */
	public static void unzip(File src, File dest) {
		// Writes each entry to dest's folder under the entry's base name, then renames it to dest,
		// so a zip holding one instance file becomes exactly the file named dest. dest is deleted
		// first so the rename does not meet an existing file.
		if (dest.exists()) {
			dest.delete();
		}
		String single = dest.getParent();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(src);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Enumeration<?> emu = zipFile.entries();
		while (emu.hasMoreElements()) {
			ZipEntry e = (ZipEntry) emu.nextElement();
			File file = new File(single + File.separator + e.getName());
			// Entry folders are dropped: a/b/c.xml is written as <dest folder>/c.xml before the
			// rename.
			File tmp = new File(single + File.separator + file.getName());
			if (e.isDirectory()) {
				tmp.mkdirs();
			} else {
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					int len = 0;
					fos = new FileOutputStream(tmp);
					is = zipFile.getInputStream(e);
					byte[] buf = new byte[1024];
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.flush();
					fos.close();
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
				tmp.renameTo(dest);
			}
		}
		if (null != zipFile) {
			try {
				zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Renders the validated Word document to HTML pages in <dataPath>/html, using the template's
	 * Normal.map and the audit.* settings for single-page output (static.html by default). A
	 * mapping load failure only sets a message; conversion still runs, and a successful conversion
	 * replaces both OK and message.
	 */
	private ProcessResult generateAuditPages(CrReport report, WordDocument wdoc, HtmlProcessRequest request) {
		String extractPath = StorageGate.makePath(request.getMetaValue("dataPath"), "html");
		File printDir = new File(extractPath);
		if (!printDir.exists()) {
			printDir.mkdirs();
		}
		ProcessResult res = new ProcessResult();
		String TPL_PATH = this.getTemplatePath(report);
		OpenXml2HtmlPage o2h = new OpenXml2HtmlPage();

		WordInputSource pageSource = new WordInputSource();
		pageSource.setSystemId(extractPath + File.separator + "Full.docx");
		pageSource.setWordDocument(wdoc);
		pageSource.setProperty("SINGLE_PAGE_EMBED_CSS", true);
		pageSource.setProperty("WITH_MAPPING_TAG", false); // 不要出现页面作为mapping
		pageSource.setProperty("OUTPUT_CHAPTER_HELP", false); // 导出使用，因子标签(边注)
		pageSource.setProperty("IMAGE_SUB_DIRECTORY", "");
		pageSource.setProperty("CHANGE_OUTPUT_PATH_FOR_VERSION", false);
		String htmlBgColor = SystemConfig.getInstance().getString("html_background_color");
		if(StringUtils.isBlank(htmlBgColor)) {
			htmlBgColor = "transparent";
		}
		pageSource.setProperty("HTML_BACKGROUND_COLOR", htmlBgColor);
		try {
			DocumentMapping mapping = this.loadMapping(StorageGate.makePath(TPL_PATH, "Normal.map"));
			o2h.setNormalMapping(mapping);
		} catch (Exception e) {
			e.printStackTrace();
			res.setOK(false);
			res.setMessage("加载Word模板映射失败，请系统管理员检查模板发布是否成功！");
		}
		// 是否生成单页
		SystemConfig config = SystemConfig.getInstance();
		o2h.setSinglePage(config.getBoolean("audit.single.page", true),
				config.getString("audit.html.file", "static.html"), null, config.getString("audit.img.url", ""));
		if (o2h.toHtmlPages(context, pageSource, extractPath)) {
			res.setOK(true);
			res.setMessage("审核页面生成成功。");
		} else {
			res.setMessage("审核页面生成失败。");
		}
		return res;
	}
	
	/**
	 * 入库
	 * 
	 * @throws IOException
	 */
	private HtmlProcessResponse commitReport3(HtmlProcessRequest request) throws IOException{
		// Imports the uploaded workbook into the report. It retries the report lookup, refreshes
		// page content, loads template, mapping, ini and taxonomy and registers them in
		// reportImport, then calls doImportByZS. A successful import moves a report in status 0 to
		// status 1.
		HtmlProcessResponse xes = new HtmlProcessResponse();
		if(reportImport == null) {
			reportImport = new HtmlProcessReportImport();
		}

		String reportId = request.getReportId();

		CrReport report = reportService.getById(reportId);
		// Up to three more lookups one second apart, for a report row committed shortly after the
		// request was queued.
		if (report == null) {// 未查到时，每隔一秒重读，最多3次
				boolean isOk = false;
				int i = 0;// 重读次数
				while (i < 3 && isOk == false) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						// 不处理
						e.printStackTrace();
					}
					report = reportService.getById(reportId);
					if (report != null) {
						isOk = true;
					}
					i++;
				}
		}

		if (report == null) {
			xes.setCode(HtmlProcessResponse.ERR);
			xes.setMessage("报告已删除。【报告ID：" + reportId + "】");
			return xes;
		}

		// Refreshes the stored page content before the import writes over it.
		processor.updatePageContent(report);
		
		CrCompany company = companyService.getById(report.getCompId());
		if (company == null) {
			xes.setCode(HtmlProcessResponse.ERR);
			xes.setMessage("未找到管理人。【管理人ID：" + report.getCompId() + "】");
			return xes;
		}

		XmtTemplate template = null;
		DocumentMapping mapping = null;
		IniReader config = null;
		try {
			String TPL_PATH = this.getTemplatePath(report);
			String templateFilePath = StorageGate.makePath(TPL_PATH, "Normal_tpl.xml");
			template = this.loadTemplate(templateFilePath);
			reportImport.addTemplate(templateFilePath, template);

			String mapingFilePath = StorageGate.makePath(TPL_PATH, "Normal.map");
			mapping = this.loadMapping(mapingFilePath);
			reportImport.addMapping(mapingFilePath, mapping);

			String iniFilePath = StorageGate.makePath(TPL_PATH, "template.ini");
			config = this.loadTemplateConfig(iniFilePath);
			this.syncFromTemplateIni(config, mapping);
			reportImport.addTemplateConfig(iniFilePath, config);
		} catch (Exception e) {
			logger.error("读取模板文件失败。");
			e.printStackTrace();
			HtmlProcessResponse resqs = new HtmlProcessResponse();
			resqs.setCode(HtmlProcessResponse.ERR);
			resqs.setMessage("读取模板文件失败：" + e.getMessage());
			return resqs;
		}
		
		// The taxonomy comes from the template's active DTS schema together with the template ini.
		String schemaDir = template.getInstance().getActiveDts().getOfficeSchema();
		TaxonomySet set = this.loadTaxonomy(schemaDir, config);
		reportImport.addTaxonomy(schemaDir, set);
		
		HtmlProcessResponse checkRes = reportImport.doImportByZS(report, company, request);	
		if(checkRes != null && checkRes.getCode()==HtmlProcessResponse.OK) {
			// Only a new report (status 0) is moved to 1; statuses set later by validation are
			// left alone.
			if("0".equals(report.getStatus())) {
				report.setStatus("1");
				try {
				reportService.saveOrUpdate(report);
				}catch (Exception e) {
					logger.error("更新报告状态时，发生异常。");
					e.getMessage();
				}
			}
		}
			
		return checkRes;
	}

  /**
   * Validates the report's stored page JSON and rebuilds the XBRL instance. It builds a HtmlReport
   * with one HtmlPage per page, sets dates, identifier and global rules, and selects rule levels
   * by checkRole. It then validates, adds an audit-report warning, runs XbrlInputProcessor on
   * <dataPath>/xbrl/<handle>.zip and maps error tags to pages. Finally it stores status 5 (no
   * errors) or 3. The message is the validation result JSON.
   */
  private HtmlProcessResponse commitReport4(HtmlProcessRequest request) throws IOException {
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    final CrReport report = reportService.getById(reportId);
    if (report == null) {
      response.setCode(HtmlProcessResponse.ERR);
      response.setMessage("报告已删除!");
      return response;
    }

    CrTemplate template = report.getTemplateId();
    Date endDate = report.getEndDate();
    String reportType = request.getMetaValue("reportType");
    String userRole = request.getMetaValue("checkRole");
    String templatePath = getTemplatePath(report);
    String dataPath = request.getMetaValue("dataPath");
    String identifier = request.getContextIdentifier();
    // The system property set next is JVM-wide, so it stays on for every later validation in this
    // process.
    HtmlReport htmlReport = new HtmlReport();
    // 设置系统参数: 重复项按一致性处理
    System.setProperty("duplicate-as-consistency", "true");

    // Page id → control tags from Normal.page, used to create empty pages and to map error tags
    // back to pages.
    Map<String, Set<String>> templatePageControls =
        loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));

    // step 1. 模板页相关的资源
    List<ITemplatePage> pages = loadTemplatePages(template.getId());
    // Template pages may repeat a page id; the set keeps only the first occurrence.
    Set<String> existsPageIds = new HashSet<String>();
    for (ITemplatePage tp : pages) {
      String pageId = tp.getPageId();
      if (!StringUtils.isEmpty(pageId) && !existsPageIds.contains(pageId)) {
        existsPageIds.add(pageId);
        String jsonContent = StorageGate.makePath(dataPath, pageId + ".json");
        boolean isExist = new File(jsonContent).exists();
        // A page with controls but no saved JSON gets an empty {} file so validation still sees
        // the page. A page with neither controls nor JSON is left out.
        if (!isExist && templatePageControls.get(pageId) != null
            && templatePageControls.get(pageId).size() > 0) {
          // 说明有控件, 但数据未保存, 模拟生成
          IOHelper.saveAsFile("{}".getBytes(), jsonContent);
          isExist = true;
        }
        if (isExist) {
          // step 1.1 HtmlPage
          HtmlPage page = new HtmlPage();
          page.setReportId(reportId);
          page.setPageId(pageId);
          page.setDataPath(dataPath);
          page.setPageMapping(templatePageControls.get(pageId));
          page.setDocument(ValueDocument.fromJsonFile(report.createPasswdToken(), jsonContent));
          htmlReport.getPages().add(page);
        }
      }
    }

    XmtTemplate xmtTemplate = null;
    DocumentMapping mapping = null;
    IniReader config = null;
    try {
      // step 2. 模板
      xmtTemplate = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));

      // step 3. 映射
      mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));

      // step 4. 配置
      config = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
      syncFromTemplateIni(config, mapping);
    } catch (Exception ex) {
      response.setCode(HtmlProcessResponse.ERR);
      response.setMessage("合并Excel底稿异常!" + ex.getMessage());
      return response;
    }

    // step 5. 加载分类标准
    TaxonomySet tax = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), config);
    // A taxonomy that fails to load ends the request with ERR before any validation.
    if (tax == null) {
      response.setCode(HtmlProcessResponse.ERR);
      response.setMessage("分类标准加载失败!");
      return response;
    }

    // step 6. 设置验证参数
    ReportSetting rs = new ReportSetting();
    // Dates go to validation as yyyy-MM-dd via java.sql.Date; the start date is set only when the
    // report's task yields one.
    rs.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());

    final Date sDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
    if (sDate != null) {
      rs.setReportStartDate(new java.sql.Date(sDate.getTime()).toString());
    }

    rs.setReportType(reportType);
    rs.setDefaultIdentifier(identifier);
    rs.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

    if (config != null) {
      String rulesVal = config.getValue("xbrl", "rules");
      if (!StringUtils.isEmpty(rulesVal)) {
        String[] files = StringUtils.split(rulesVal.trim(), '|');
        for (int i = 0; i < files.length; i++) {
          String file = files[i];
          if (!file.startsWith("http://") && !(new File(file).exists())) {
            file = StorageGate.makePath(templatePath, file);
            files[i] = new File(file).getCanonicalPath();
          }
        }
        rs.setGlobalRules(files);
      }
    }

    // step 7. 设置所有参数
    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);
    htmlReport.setTaxonomySet(tax);
    htmlReport.setReportSetting(rs);

    // 是否降级校验
    htmlReport.setDegradeValidation(Boolean.valueOf(request.getMetaValue("degradeValidation")));

    // With checkRole present, only rule levels whose role text contains one of its |-separated
    // roles are kept, plus levels without a role. Without checkRole, the processor's default rule
    // center is used.
    Boolean isrulelevel = userRole != null;
    RuleLevelCenter ruleLevelCenter = new RuleLevelCenter();
    if (isrulelevel) {
      String[] xxxuserRole = userRole.split("\\|");
      List<IRuleLevel> xdbRuleLevels = new ArrayList<IRuleLevel>();
      try {
        List<XdbRuleLevel> xdbRuleLevelss = null;
        // A failing rule-level query is swallowed and leaves the list empty, so the filtered
        // center then holds no levels.
        try {
          xdbRuleLevelss = ruleLevelService.find();
        } catch (Throwable ex) {
          // 降级处理
        }
        if (xdbRuleLevelss != null && xdbRuleLevelss.size() > 0) {
          for (XdbRuleLevel xdbRuleLevel : xdbRuleLevelss) {
            xdbRuleLevels.add(xdbRuleLevel.createImage());
          }
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      List<IRuleLevel> xxxxdbRuleLevels = new ArrayList<IRuleLevel>();
      for (IRuleLevel xdb : xdbRuleLevels) {
        if (xdb.getUserRole() != null && !"".equals(xdb.getUserRole())) {
          for (String role : xxxuserRole) {
            // Containment, not equality: roles A|B keep a level whose role is AB, and empty role
            // tokens are ignored.
            if (StringUtils.contains(xdb.getUserRole(), role) && !role.isEmpty()) {
              xxxxdbRuleLevels.add(xdb);
              break;
            }
          }
        } else {
          xxxxdbRuleLevels.add(xdb);
        }
      }
      ruleLevelCenter.setRuleLevels(xxxxdbRuleLevels);
    }
    // step 8. 异步验证
    XdbParams xdbParams = getXdbParams(template, report);
    HtmlProcessContext context = new HtmlProcessContext();
    context.setTemplatePath(templatePath);
    if (isrulelevel) {
      context.setRuleLevelCenter(ruleLevelCenter);
    } else {
      context.setRuleLevelCenter(getRuleLevelCenter());
    }
    context.setXdbParams(xdbParams);
    context.setTemplateIni(config);
    context.setXdbService(dbService);
    context.setOfficalTaxonomySet(tax);

    context.setReport(htmlReport);
    context.setSaveControlInfo(true);
    context.setUnitsPlugin(loadUnitsRegistryPlugin(config));
    // Common cleaning runs only when the ini's [common] clean setting is true; a missing ini
    // disables it.
    context.setCommonClean(
        config != null && XmlBoolean.valueOf(config.getValue("common", "clean")));

    context.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
    // 附注中添加公式
    this.fillComment(context);
    // 在验证结果错误中增加错误类型参数
    context.setErrorExtraInfoType("1");
    // Report file names and JDBC settings become formula parameters before validation starts.
    this.addFormulaParams(context, reportId, config);

    // step 9. 后台异步验证
    htmlReport.validateReportAsync(context);

    // 是否上传了审计报告
    if (config != null) {
      try {
        // audit_report lists |-separated attachment tags; the warning is added when none of them
        // is attached to the report.
        String val = config.getValue("common", "audit_report");
        if (!StringUtils.isEmpty(val)) {
          String[] arrTags = StringUtils.split(val, "|");
          boolean has = false;
          for (String tag : arrTags) {
            has = reportService.hasAttachedFile(reportId, tag);
            if (has)
              break;
          }
          if (!has) {
            // 表示没上传
            ValidateResult vsResult = context.getValidateResult();
            XbrlMessage msgExt = new XbrlMessage();
            msgExt.setLevel(MsgLevel.Warning);
            msgExt.setMessage("未上传会计师事务所出具的“审计报告”");
            msgExt.setCatalog("RULE");
            vsResult.addError(msgExt, null);
          }
        }
      } catch (Throwable ignore) {
        ignore.printStackTrace();
      }
    }

    // step 10. 验证结果
    ValidateResult vsResult = context.getValidateResult();
    // step 11. 生成XBRL
    htmlReport.setDataPath(getDataPath(report));
    htmlReport.setTemplatePath(templatePath);

    // The instance is rebuilt from the validated report, using the report's password token to read
    // the stored data.
    XbrlInputProcessor processor = new XbrlInputProcessor(report.createPasswdToken());
    processor.setHtmlReport(htmlReport);

    // 其他参数
    String[] checkValues = request.getCheckValues();
    // Check values come as alternating key and value, e.g. [a, 1, b, 2] sets a=1 and b=2; the ++i
    // inside the call consumes each value.
    if (checkValues != null) {
      for (int i = 0; i < checkValues.length; i++)
        processor.setCheckValue(checkValues[i], checkValues[++i]);
    }

    // 实例文件
    String xbrlPath = StorageGate.makePath(dataPath, "xbrl");
    File fi = new File(xbrlPath + File.separator + request.getHandle() + ".zip");
    InputStream stream = IOHelper.toInputStream(fi);

    XbrlInputSource xbrlSource = new XbrlInputSource();
    xbrlSource.setSystemId(fi.getName());
    xbrlSource.setByteStream(stream);

    processor.setInstanceSource(xbrlSource);
    processor.setTemplateIni(config);

    // 是否整体上传认定
    Boolean isoverAll = request.isOverrideAll();
    // Whole-upload override is used only when the request explicitly sets it to true.
    if (isoverAll != null && isoverAll.booleanValue()) {
      processor.setOverrideAll(isoverAll);
    } else {
      processor.setOverrideAll(false);
    }

    processor.process("", false);

    // A processing error replaces the validation result with ERR and leaves the report status
    // untouched.
    if (!StringUtils.isEmpty(processor.getErrorMesssage())) {
      response.setCode(HtmlProcessResponse.ERR);
      response.setMessage(processor.getErrorMesssage());
      return response;
    }

    // 写入消息队列, 同步XBRL实例至大数据库
    if (context.getInstance() != null
        && SystemConfig.getInstance().getBoolean("CAN_XBRL2DB", false)
        && vsResult.getError() == 0) {
      // With CAN_XBRL2DB on and no validation errors, the request is queued as an Xbrl2DB action;
      // a queue failure is printed and ignored.
      try {
        request.setActionType(ActionType.Xbrl2DB);
        String json = JSonHelper.fromObject(request);
        redisTemplate.opsForList().leftPush(RedisConstants.REDIS_POST_QUEUE, json);
      } catch (Exception e) {
        // 降级处理
        e.printStackTrace();
      }
    }

    // 增加页签信息
    if (vsResult.getErrorTags() != null && vsResult.getErrorTags().size() > 0) {
      // Each error tag is filed under every page whose controls include it, e.g. tag t in pages p1
      // and p2 → {p1:[t], p2:[t]}. No match at all leaves errorPages null.
      Map<String, Set<String>> saveErrorPages = new HashMap<String, Set<String>>();
      for (String tag : (Set<String>) (Set) vsResult.getErrorTags()) {
        for (Map.Entry<String, Set<String>> kv : templatePageControls.entrySet()) {
          if (kv.getValue().contains(tag)) {
            String tmpid = kv.getKey();
            Set<String> saveSet = saveErrorPages.get(tmpid);
            if (saveSet == null) {
              saveSet = new HashSet<String>();
              saveErrorPages.put(tmpid, saveSet);
            }
            saveSet.add(tag);
          }
        }
      }
      vsResult.getRoot().setErrorPages(saveErrorPages.size() > 0 ? saveErrorPages : null);
    }

    response.setMessage(vsResult.toJson());

    // Stores status 5 for zero errors and 3 otherwise, with the error count as errorInfo, then
    // recounts attachments in the report's attachment folder.
    if (null != report) {
      if (vsResult.getError() == 0)
        report.setStatus("5");
      else
        report.setStatus("3");

      report.setErrorInfo(String.valueOf(vsResult.getError()));
      reportService.saveOrUpdate(report);
      // 保存附件上传个数
      String dataPaths = ReportUtil.getDataPath(report);
      File attachDir = new File(StorageGate.makePath(dataPaths, "attachment"));

      neeqFileTypeService.saveAttachmentCount(report, attachDir);
    }
    return response;
  }

	/**
	 * web 保存、提交操作
	 */
	private HtmlProcessResponse processReportCommit(HtmlProcessRequest req)
			throws IOException{
		// Saves and validates the report for the Excel import. It copies each page JSON from the
		// request's dataPath into the report's folder and validates, exporting report.docx when
		// the template has Normal.docx. It writes XBRL through XbrlFileProcessor, rebuilds the
		// instance, queues database sync and maps error tags to pages. Finally it stores status 5
		// or 3 and optionally renders audit HTML. The message is the validation result JSON.
		HtmlProcessResponse resp = new HtmlProcessResponse();
		resp.setHandle(req.getHandle());
		
		String reportId = req.getReportId();
		CrReport crReport = this.reportService.getById(reportId);
		if (crReport == null)
		{
			resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("报告已删除!");
			return resp;
		}
		CrTemplate templateId = crReport.getTemplateId();
		Date endDate = crReport.getEndDate();
		
		String reportType = req.getMetaValue("reportType"); 
		String templatePath = getTemplatePath(crReport);
		String dataPath = req.getMetaValue("dataPath");
		String identifier = req.getContextIdentifier();
		
		HtmlReport report = new HtmlReport();
		// JVM-wide property, the same one commitReport4 sets.
		System.setProperty("duplicate-as-consistency", "true");
		// 模版配置信息
		Map<String, Set<String>> templateConfig = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));  
		List<ITemplatePage> tpl_pages = loadTemplatePages(templateId.getId());  
		Set<String> pages = new HashSet<String>(); 
		// 逐页添加数据页. 
		for (ITemplatePage tpl_page : tpl_pages) {
			// 页不重复
			String pageId = tpl_page.getPageId();
			if (StringUtils.isEmpty(pageId))
				continue;
			if (!pages.contains(pageId)) {
				pages.add(pageId);
			} else
				continue;
			
			String path = StorageGate.makePath(dataPath, pageId + ".json");
			File file = new File(path);
			
			boolean exist = file.exists(); 
			// Pages with controls but no JSON get an empty {} file so they are still validated.
			if (!exist) {
				Set<String> tags = templateConfig.get(pageId);
				if( tags != null && tags.size() > 0){
					IOHelper.saveAsFile("{}".getBytes(), path); 
					exist = true; 
				}
			}
			
			if (exist) {
				// Keeps the report's own folder in step with the request folder by copying the
				// page JSON there, creating the parent folder when needed.
				String path2 =  StorageGate.makePath(this.getDataPath(crReport), pageId + ".json"); 
				File file2 = new File(path2); 
				
				if( file2.exists()) 
					FileUtils.copyFile(file, new File(path2)); 
				else {
					file2.getParentFile().mkdirs();
					FileUtils.copyFile(file, new File(path2));
				}
				
				HtmlPage page = new HtmlPage();
				page.setReportId(reportId);
				page.setPageId(pageId);
				page.setDataPath(dataPath);
				page.setPageMapping(templateConfig.get(pageId));
				page.setDocument( ValueDocument.fromJsonFile(crReport.createPasswdToken(), path)); 
				report.getPages().add(page);
			}
		}

		XmtTemplate template = null;
		DocumentMapping mapping = null;
		IniReader config = null;
		try{ // 从模版下加载数据
			template = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			config = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
			
			syncFromTemplateIni(config, mapping);
		}
		catch(Exception err){
			resp.setCode(HtmlProcessResponse.ERR);
			resp.setMessage("合并Excel底稿异常：!" + err.getMessage());  
			return resp;
		}
		
		String schema = template.getInstance().getActiveDts().getOfficeSchema();
		
		TaxonomySet taxo = loadTaxonomy(schema, config); 
		if( taxo == null) {
			resp.setCode(HtmlProcessResponse.ERR);
			resp.setMessage("分类标准加载失败。"); 
			return resp;
		}
		
		ReportSetting rs = new ReportSetting();
		rs.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		
		Date startDate = this.reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
		if( startDate != null)
			rs.setReportStartDate(new java.sql.Date(startDate.getTime()).toString()); 
		
		rs.setReportType(reportType); 
		rs.setDefaultIdentifier(identifier);
		rs.setDefaultScheme(template.getInstance().getContexts().scheme);
		
		// 全局规则
		if( config != null){
			String rules = config.getValue("xbrl", "rules"); 
			if( StringUtils.isEmpty(rules) == false){
				String[] rules1 = StringUtils.split(rules.trim(), '|'); 
				for(int i = 0; i < rules1.length; i++)
				{
					String s = rules1[i]; 
					if( s.startsWith("http://") == false && !new File(s).exists())
						rules1[i] = new File(StorageGate.makePath(templatePath, s)).getCanonicalPath(); 
				}
				rs.setGlobalRules(rules1); 
			}
		}
		

		report.setMapping(mapping);
		report.setTemplate(template);
		report.setTaxonomySet(taxo);
		report.setReportSetting(rs);
		
		// Same rule-level filter as commitReport4: levels matching any checkRole token by
		// containment, plus levels without a role.
		Boolean hasCheckRole = req.getMetaValue("checkRole") != null;
		RuleLevelCenter ruleLevelCenter = new RuleLevelCenter();
		if(hasCheckRole){// 规则选择
			String[] CheckRole = req.getMetaValue("checkRole").split("\\|");
			List<IRuleLevel> ruleLevels = new ArrayList<IRuleLevel>(); // 数据库中的所有选择项 
			try{
				List<XdbRuleLevel> entityRuleLevels = null;
				try
				{
					entityRuleLevels = ruleLevelService.find();
				}catch(Throwable err){}
				if( entityRuleLevels != null && entityRuleLevels.size() > 0){
					for (XdbRuleLevel ruleLevel :entityRuleLevels  ){
						ruleLevels.add(ruleLevel.createImage());
					} 
				}
			}catch(Throwable ee ) {
				ee.printStackTrace();
			}
			List<IRuleLevel> alevels = new ArrayList<IRuleLevel>();
			for( IRuleLevel irl : ruleLevels) {				 
				if(irl.getUserRole() != null && !"".equals(irl.getUserRole())) 
				{
					for(String s:CheckRole)  
					{ 
						if(StringUtils.contains(irl.getUserRole(), s) && !"".equals(s)) 
						{
							alevels.add(irl);
							break;
						}
					}
				}
				else{
					alevels.add(irl);
				}
			}			
			ruleLevelCenter.setRuleLevels(alevels);//设置上下文RULE
		}
		
		XdbParams xdbParams = this.getXdbParams(templateId, crReport); 
		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(templatePath);
		if(hasCheckRole) // 设置规则
			ctx.setRuleLevelCenter(ruleLevelCenter);
		else
			ctx.setRuleLevelCenter(this.getRuleLevelCenter()); 
		ctx.setXdbParams(xdbParams);
		ctx.setTemplateIni(config);
		ctx.setXdbService(dbService);
		ctx.setOfficalTaxonomySet(taxo);
		ctx.setReport(report); 
		
		ctx.setSaveControlInfo(true);
		ctx.setUnitsPlugin( this.loadUnitsRegistryPlugin(config)); 
		ctx.setCommonClean((config != null && XmlBoolean.valueOf(config.getValue("common", "clean"))));
		String scenario = req.getMetaValue("scenario");
		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, scenario);

		fillComment(ctx);
		
		// For a base-Excel request, an ExcelBaseProcessor listens to word processing. Its own
		// report setting gets the same end date, start date, identifier and scheme.
		if(req.getBaseExcel() != null && req.getBaseExcel()) {
			ExcelBaseProcessor excelProcessor = new ExcelBaseProcessor(crReport, dataPath, templatePath);
			
			try {
				net.obsavex.xbrl.excel.ReportSetting reportSetting = excelProcessor.getReportSetting();
				
	            reportSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
	            reportSetting.setReportStartDate(rs.getReportStartDate());
	            reportSetting.setDefaultIdentifier(identifier);
	            reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
	            rs.addWordProcessListener(excelProcessor);
			} catch (Exception e) {
				e.printStackTrace();
				resp.setCode(HtmlProcessResponse.ERR);
				resp.setMessage("未能生成导出文件。"+e.getMessage());
				return resp;
			}
            
            
		}
		
		ctx.setErrorExtraInfoType("1");
		addFormulaParams(ctx, reportId, config);
		// Word export happens only when validating and the template has Normal.docx; otherwise,
		// and for shift-down requests, validation runs without Word output.
		boolean validate = !req.isShiftDown(); 
		if( validate){
			File docx = new File( StorageGate.makePath(ctx.getTemplatePath(), "Normal.docx"));  
			if( docx.exists()){ //  存在Word模板，导出Word文档
				ctx.setSaveControlInfo(true);
				// The Word document is saved to <dataPath>/report.docx, and generateAuditPages
				// later renders ctx's document to HTML.
				report.exportWord(ctx, false, false, true);  
				String output2 = StorageGate.makePath(req.getMetaValue("dataPath"), "report.docx"); 
				ctx.getWordDocument().savePackage(output2);
			}
			else
				report.validateReportAsync(ctx);
		}
		else
			report.validateReportAsync(ctx);
		
		// 填写响应的状态信息  
		this.processor.fillResponseInfo(req, resp, ctx);
		
		// 生成XBRL、校验、保存附件信息
		if (ctx.getStorage() != null) { 
			// Storage is present only when the report produced content; XbrlFileProcessor then
			// writes the instance files.
			XbrlFileProcessor xfp = new XbrlFileProcessor(rs, req, resp);
			xfp.setDataPath(dataPath).setReportId(crReport.getId());
			String reportType1 = req.getMetaValue("reportType");
			if( StringUtils.isEmpty(reportType1)) reportType1 = templateId.getReportType().getId();  
			xfp.setReportType(reportType1);
			xfp.setServerContext(this.context);
			xfp.setStockCode(identifier)
			   .setStorage(ctx.getStorage());
			xfp.setTemplatePath(templatePath); 
			xfp.setInstance(ctx.getInstance());
			xfp.setCompanyId(crReport.getCompId());
			CrCompany company = null;
			// Company-name tokens are filled from the company's registered name. A plain company
			// name prefers the company info record and falls back to the registered name.
			if( xfp.hasCompanyNameTokens()){
				if( company == null) company = this.companyService.getById(crReport.getCompId());
				if( company != null) xfp.setCompanyNameAlt(company.getNeeqName());
			}
			if( xfp.hasPlainCompanyName()){
				CrCompanyInfo ci = this.companyInfoService.getById(crReport.getCompId() );
				if( ci != null)
					xfp.setCompanyName(ci.getCompanyNamec()); 
				else { 
					if( company == null) company = this.companyService.getById(crReport.getCompId());
					if( company != null) xfp.setCompanyNameAlt(company.getNeeqName());
				}
			}
			xfp.process(ctx);  
			
			String xbrlBackup = StorageGate.makePath(dataPath, "tmp"); 
			String xbrlPath = StorageGate.makePath(dataPath, "xbrl");

			// Copies the generated files from <dataPath>/tmp to <dataPath>/xbrl, where the rebuild
			// below reads <handle>.zip.
			CommitReportProcessorV5.copy(new File(xbrlBackup), new File(xbrlPath)); 
			// 生成标准XBRL
			String entry_location = config != null ? config.getValue("xbrl", "entry_location") : null; 
			// When the ini names an entry_location that differs from the template's schema, a
			// second XbrlFileProcessor listens to a further word pass and writes a standard
			// instance.
			if( StringUtils.isEmpty(entry_location) == false && StringUtils.equals(schema, entry_location) == false) {
				xfp = new XbrlFileProcessor(rs, req, resp);
				xfp.setDataPath(dataPath).setReportId(reportId);
				xfp.setReportType(templateId.getReportType().getId());
				xfp.setServerContext(this.context);
				xfp.setStockCode(identifier)
				   .setStorage(ctx.getStorage());
				xfp.setTemplatePath(templatePath); 
				xfp.setInstance(ctx.getInstance());
				xfp.setProcessContext(ctx); 

				rs.addWordProcessListener(xfp); 
				report.validateReportAfterWord(ctx);
			}

			// 会计师事务所出具的《审计报告》  
			if( config  != null) {
				try
				{
					String auditFile = config.getValue("common", "audit_report");
					
					if( StringUtils.isEmpty(auditFile) == false){ // 检测审计报告
						boolean hasReport = false;
						String[] auditFiles = StringUtils.split(auditFile, "|");
						for (String s : auditFiles)
						{
							if (reportService.hasAttachedFile(reportId,s))
							{
								hasReport = true;
								break;
							}
						}

						if (!hasReport)
						{ // 合格性检验添加一条警告提示
							ValidateResult vr = ctx.getValidateResult();
							XbrlMessage xm = new XbrlMessage();
							xm.setLevel(MsgLevel.Warning);
							xm.setMessage("未上传会计师事务所出具的“审计报告”");
							xm.setCatalog("RULE");
							vr.addError(xm, null);
						}
					}
				}
				catch(Throwable err){
					err.printStackTrace();
				}
			} 
			
			
			ValidateResult vr = ctx.getValidateResult();
			report.setDataPath(this.getDataPath(crReport));
			report.setTemplatePath(templatePath); 
			XbrlInputProcessor mp = new XbrlInputProcessor(crReport.createPasswdToken());
			mp.setHtmlReport(report);
			String[] keys = req.getCheckValues(); 
			if (keys != null) {
				// 键值成对出现
				for (int i = 0; i < keys.length; i++) {
					// Keys and values alternate: keys[i++] takes the key and keys[i] the following
					// value, e.g. [a, 1] sets a=1.
					String key = keys[i++]; 
					mp.setCheckValue(key, keys[i]);
				}
			} 

			String xbrlPath2 = StorageGate.makePath(dataPath, "xbrl");
			File zipFile = new File(xbrlPath2 + File.separator + req.getHandle() + ".zip"); 
			InputStream is = IOHelper.toInputStream(zipFile);
			XbrlInputSource source = new XbrlInputSource();
			source.setSystemId(zipFile.getName());
			source.setByteStream(is); 
			mp.setInstanceSource(source);
			mp.setTemplateIni(config); 
			Boolean  overrideAll = req.isOverrideAll();
			if( overrideAll != null && overrideAll)
				mp.setOverrideAll(overrideAll);// 覆盖
			else
				mp.setOverrideAll(false); 
			mp.process("", false);
			
			// A rebuild error returns ERR before status, database sync or audit pages.
			if( StringUtils.isEmpty(mp.getErrorMesssage()) == false){
				resp.setCode(HtmlProcessResponse.ERR);
				resp.setMessage(mp.getErrorMesssage()); 
				return resp; 
			}
			
			// 校验通过, 保存到数据库
			if (ctx.getInstance() != null && SystemConfig.getInstance().getBoolean("CAN_XBRL2DB", false) && vr.getError() == 0) {
				try {
					req.setActionType(ActionType.Xbrl2DB); 
					String json = JSonHelper.fromObject(req);
					redisTemplate.opsForList().leftPush(RedisConstants.REDIS_POST_QUEUE, json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // 导入数据库 
			
			// 添加错误页对应数据 
			if( vr.getErrorTags() != null && vr.getErrorTags().size() > 0){ 
				Map<String, Set<String>>  v = new HashMap<String, Set<String>>(); 
				for(String t: vr.getErrorTags()){
					for(Map.Entry<String, Set<String>> e : templateConfig.entrySet() ){
						if( e.getValue().contains(t) ) {
							String pageId = e.getKey(); 
							Set<String> etags = v.get(pageId); 
							if( etags == null) {
								etags = new HashSet<String>(); 
								v.put(pageId, etags); 
							}
							etags.add(t); 
						}
					}
				}//end for 
				vr.getRoot().setErrorPages( v.size() > 0 ? v : null);  
			}
			
			resp.setMessage(vr.toJson()); 
			if( crReport != null){
				if( vr.getError() == 0 ) // 校验通过
					crReport.setStatus("5"); 
				else
					crReport.setStatus("3"); 
				crReport.setErrorInfo(String.valueOf(vr.getError()));
				this.reportService.saveOrUpdate(crReport);
				
				String reportPath = ReportUtil.getDataPath(crReport);
				File attFiles = new File(StorageGate.makePath(reportPath, "attachment"));
				neeqFileTypeService.saveAttachmentCount(crReport, attFiles);
			}
			
			// 生成审计页
			if(("0".equals(req.getMetaValue("noHtml")) || "1".equals(req.getMetaValue("export")) ) && ctx.getWordDocument() != null) {
				// Audit HTML is generated when noHtml is 0 or export is 1, and only if a Word
				// document was produced above. The outcome is added to the result JSON as
				// auditPageOK and auditPageMessage.
				ProcessResult pr = generateAuditPages(crReport, ctx.getWordDocument(), req);
				vr.addProcessResult("auditPageOK", pr.isOK()); 
				vr.addProcessResult("auditPageMessage", pr.getMessage()); 
			}
			
		} else {
			resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("未能生成导出文件。 可能原因：报告尚未填写任何内容。");
            return resp;
		}
		return resp;
	}
	
	// 是否比较上期数据
	private boolean isLastDataCompare(CrReport report2)
	{
		// Comparison is on when LAST_DATA_COMPARE is true or the report's template config asks for
		// it; a null template setting counts as off.
		boolean last = SystemConfig.getInstance().getBoolean("LAST_DATA_COMPARE", false);  
		if( !last){
			Boolean v = this.processor.getTemplateConfig(report2).isCompareData(); 
			if( v != null && v) 
				last = true; 
		}
		return last;
	}
	
    /**
     * 上期数比对生成XBRL信息
     * @param request 本期报告请求
     * @param dataPath 本期报告数据目录
     * @param handle 处理标识
     * @return 执行信息，执行成功返回空字符串
     */
    public String reportCompare(HtmlProcessRequest request,String dataPath, String handle)
    {
        // Builds the previous-period instance and compares it with this one. It finds or creates
        // the SQ-prefixed report, fetches its data and exports its XBRL. It then compares facts,
        // stores sqcmp.json and writes the pass flag to CR_REPORT_EXTRA. Here only
        // LAST_DATA_COMPARE enables it, whatever the template config says.
        String message = "";
        boolean last = SystemConfig.getInstance().getBoolean("LAST_DATA_COMPARE", false);
        if (!last) {
        	logger.debug(handle + " - 上期数比对 - 配置项LAST_DATA_COMPARE设置为false，因此，退出上期数比对处理");
            return message;
        }
        try {
            String reportId = request.getReportId();
            CrReport curReport = reportService.getById(reportId);
            String reportType = curReport.getReportType();
            // Only the PB0001 to PB0004 periodic reports are compared; others return the empty
            // success message.
            if (!StringUtils.equals(reportType, "PB0001") && !StringUtils.equals(reportType, "PB0002") && !StringUtils.equals(reportType, "PB0003") && !StringUtils.equals(reportType, "PB0004")) {
            	logger.debug(handle + " - 上期数比对 - 报告类型非PB类定期报告，不支持上期数比对，因此，退出上期数比对处理");
                return message;
            }
            String xbrlDir = StorageGate.makePath(dataPath, "xbrl");
            File tmpDir = new File(xbrlDir);
            if (!tmpDir.exists()) {
            	tmpDir.mkdirs();
            }
            // The current instance must already be at <dataPath>/xbrl/<handle>.zip; callers copy
            // it there before calling.
            String path = xbrlDir.concat(File.separator).concat(handle + ".zip");
            File curXbrlFile = new File(path);
            if (!curXbrlFile.exists()) {
                String msg = "上期数比对失败，本期报告的XBRL文件不存在" + "【" + path + "】";
                logger.error(handle + " - 上期数比对 - " + msg);
                return msg;
            }
            String tmpXbrlFileName = curXbrlFile.getName();
            String curXbrlFilePath = xbrlDir.concat(File.separator).concat(tmpXbrlFileName);
            CrTemplate curTemplate = curReport.getTemplateId();
            // The previous-period report type is the current one with SQ in front, e.g. PB0001 →
            // SQPB0001.
            String preReportType = "SQ".concat(curReport.getReportType());
            // The template is looked up by that type, industry and end date; without one, the
            // current template is used.
            CrTemplate preTemplate = templateService.getByReportTypeAndDate(preReportType, curTemplate.getIndustry(), curReport.getEndDate());
            if (preTemplate == null) {
            	logger.debug(handle + " - 上期数比对 - 未取到上期数报告模板，因此，将本期报告的模板作为上期数报告的模板");
                preTemplate = curTemplate;
            }
            logger.debug(handle + " - 上期数比对 - 上期数报告模板【TemplateId=" + preTemplate.getId() + "】");
            CrReport preReport = reportService.getReport(curReport.getCompId(), curReport.getStockCode(), "SQ".concat(curReport.getReportType()), curReport.getEndDate());
            // A missing previous-period report is created with status 0 and the current report's
            // code, name, owner and company.
            if (preReport == null) {
            	//创建报告对象
                String preReportId = Long.toString(this.identifierService.getNextId("cr_report"));
                preReport = new CrReport();
                preReport.setTemplateId(preTemplate);
                preReport.setId(preReportId);
                preReport.setStatus("0");
                preReport.setEndDate(curReport.getEndDate());
                preReport.setStockCode(curReport.getStockCode());
                preReport.setName(curReport.getName());
                preReport.setReportType("SQ".concat(curReport.getReportType()));
                preReport.setPrincipalUser(curReport.getPrincipalUser());
                preReport.setCompId(curReport.getCompId());
                preReport.setCreateDate(new Date());
                reportService.save(preReport);
            }
            logger.debug(handle + " - 上期数比对 - 上期数报告对象【ReportId=" + preReport.getId() + "】");
            QViewParams params = new QViewParams();
            params.setReportType(preTemplate.getReportType().getId());
            params.setStockCode(preReport.getStockCode());
            params.setReportEndDate(preReport.getEndDate());
            params.setCompId(preReport.getCompId());
            // The previous period's data comes from the SQ_INIT_REPORT_SCENARIO_ID scenario,
            // clearing old content and extra tuples.
            params.setWorkScenarioId(SystemConfig.getInstance().getInt32("SQ_INIT_REPORT_SCENARIO_ID", 0));
            params.setUserId(request.getUserId());
            params.setUserName(request.getUserName());
            params.setOverride(true);
            params.setOverrideClearContent((true));
            DefaultUser.findOpUser(params);
            params.setRemoveExtraTuples(true);
            reportService.initReport(preReport, params);
            logger.debug(handle + " - 上期数比对 - 上期数报告取数完成");
            Map map = new HashMap();
            // The export runs as a separate request with a fresh dash-free UUID handle and cmp
            // set.
            String uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
            map.put("handle", uuid);
            map.put("reportId", preReport.getId());
            map.put("pageId", "");
            map.put("userId", "1");
            map.put("cmp", true);
            HtmlProcessRequest htmlRequest = (HtmlProcessRequest)JSonHelper.readValue(JSonHelper.fromObject(map), HtmlProcessRequest.class);
            HtmlProcessResponse preResponse = this.processor.doExportXbrl(htmlRequest);
            logger.debug(handle + " - 上期数比对 - 上期数报告的XBRL文件生成完成");
            if (preResponse.getCode() == HtmlProcessResponse.ERR) {
                String msg = "上期数比对失败，生成上期报告XBRL文件时发生错误：" + preResponse.getMessage();
                logger.error(handle + " - 上期数比对 - " + msg);
                return msg;
            }
            HtmlProcessResponse.FileDownload download = preResponse.getFile();
            // Only indexes 1 and 2 are used: the previous export's white and black fact ids feed
            // the v2 sets, while the v1 sets stay null.
            String[] factIds = new String[3];
            factIds[1] = preResponse.getWhiteFactIDs();
            factIds[2] = preResponse.getBlackFactIDs();
            String preDataPath = ReportUtil.getDataPath(preReport);
            String tmpXbrlFileName2 = download.getUuidFile();
            // The previous instance is read from <previous data path>/tmp/<exported file name>.
            path = preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2);
            File preXbrlFile = new File(path);
            if (!preXbrlFile.exists()) {
                String msg = "上期数比对失败，上期数报告XBRL文件不存在" + "【" + preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2) + "】";
                logger.error(handle + " - 上期数比对 - " + msg);
                return msg;
            }
            String preXbrlFilePath = preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2);
            // sqcmp.json is written in the request folder and copied to the current report's data
            // folder afterwards.
            String jsonFilePath = dataPath.concat(File.separator).concat("sqcmp.json");
            CompareContext context = new CompareContext();
            String reportEndDate = DateUtil.dateToString(curReport.getEndDate(), "yyyy-MM-dd");
            context.setReportEndDate(reportEndDate);
            context.setReportType(curReport.getReportType());
            List<String> whiteConcepts = getWhiteOrBlackConcepts(curReport, "whiteConcepts");
            if ((whiteConcepts != null) && (!whiteConcepts.isEmpty())) {
                context.setWhiteConcepts(whiteConcepts);
            }
            List<String> blackConcepts = getWhiteOrBlackConcepts(curReport, "blackConcepts");
            if ((blackConcepts != null) && (!blackConcepts.isEmpty())) {
                context.setIgnoreConcepts(blackConcepts);
            }
            Set<String> v1WhiteFactIDs = splitFactIds(null);
            context.setV1WhiteFactIDs(v1WhiteFactIDs);
            Set<String> v1BlackFactIDs = splitFactIds(null);
            context.setV1BlackFactIDs(v1BlackFactIDs);
            Set<String> v2WhiteFactIDs = splitFactIds(factIds[1]);
            context.setV2WhiteFactIDs(v2WhiteFactIDs);
            Set<String> v2BlackFactIDs = splitFactIds(factIds[2]);
            context.setV2BlackFactIDs(v2BlackFactIDs);
            // COMPARE_MIN_PRECISION defaults to true, and IGNORE_COMPARISON defaults to empty.
            boolean minPrecision = SystemConfig.getInstance().getBoolean("COMPARE_MIN_PRECISION", true);
            context.setMinPrecision(minPrecision);
            context.setComparisonPreviousPeriodData(true);
            context.setCmpMode(4);
            String ignoreComparison = SystemConfig.getInstance().getString("IGNORE_COMPARISON", "");
            context.setIgnoreComparison(ignoreComparison);
            List<Object> compareResults = compareXbrl(curXbrlFilePath, preXbrlFilePath, jsonFilePath, context);
            logger.debug(handle + " - 上期数比对 - 比对处理完成");
            File jsonFile = new File(jsonFilePath);
            if (jsonFile.exists()) {
                String curPath = ReportUtil.getDataPath(curReport);
                FileUtils.copyFile(jsonFile, new File(curPath.concat(File.separator).concat("sqcmp.json")));
            }
            // Index 0 holds the CompareResult; index 1, the previous instance's taxonomy, is not
            // used here.
            CompareResult compareResult = (CompareResult)compareResults.get(0);
            String compareFlag = "";
            if (!StringUtils.isEmpty(compareResult.getErrorMessage())) {
                String msg = "上期数比对失败，比对处理反馈错误信息：" + compareResult.getErrorMessage();
                logger.error(handle + " - 上期数比对 - 反馈错误信息：" + compareResult.getErrorMessage());
                return msg;
            }
            // Any changed fact fails the comparison: changes → 0, none → 1.
            List changeFacts = compareResult.getChangeFacts();
            if ((changeFacts != null) && (!changeFacts.isEmpty())) {
                compareFlag = "0";
                logger.debug(handle + " - 上期数比对 - 存在差异，比对不通过");
            }
            else {
                compareFlag = "1";
                logger.debug(handle + " - 上期数比对 - 没有差异，比对通过");
            }
            String storedReportId = curReport.getId();
            // One CR_REPORT_EXTRA row per report: insert when absent, update otherwise.
            List extraInfos = this.reportService.findBySql("SELECT * FROM CR_REPORT_EXTRA WHERE REPORT_ID =" + storedReportId);
            if ((extraInfos == null) || (extraInfos.isEmpty())) {
                this.reportService.executeSql("INSERT INTO CR_REPORT_EXTRA(REPORT_ID,LAST_REPORT_COMPARE) VALUES('" + storedReportId + "','" + compareFlag + "')");
            }
            else {
                this.reportService.executeSql("UPDATE CR_REPORT_EXTRA SET LAST_REPORT_COMPARE = '" + compareFlag + "' WHERE REPORT_ID = " + storedReportId);
            }
            logger.debug(handle + " - 上期数比对 - 比对状态写入报告辅助信息表完成");
            String compareJsonInfo = FileUtils.readFileToString(new File(jsonFilePath), "UTF-8");
            // The metadata turns 1/0 into true/false and carries the comparison JSON for the
            // response writers.
            request.addMetaValue("compareFlag", compareFlag.equals("1") ? "true" : "false");
            request.addMetaValue("compareMessage", compareJsonInfo);
        }
        catch (Exception e) {
        	logger.error(handle + " - 上期数比对 - 处理异常");
            e.printStackTrace();
            return "上期数比对失败，比对处理发生异常：" + e.getMessage();
        }
        return message;
    }
    
    /**
     * 将半角竖线分隔的字符串，分割为Set集合
     * @param factIds 竖线分隔的字符串
     * @return 分割后的集合，字符串为空时返回null
     */
    private Set<String> splitFactIds(String factIds)
    {
        // Examples: "a|b||c" → {a, b, c}, "a" → {a}, and empty or null → null.
        if (!StringUtils.isEmpty(factIds))
        {
        	Set<String> set = new HashSet();
            if (factIds.indexOf("|") != -1) {
                String[] tmpArr = StringUtils.split(factIds, "|");
                for (String tmp : tmpArr) {
                    if (!StringUtils.isEmpty(tmp)) {
                        set.add(tmp);
                    }
                }
            }
            else {
                set.add(factIds);
            }
            return set;
        }
        return null;
    }
    
    
    /**
     * 本期XBRL文件与上期报告XBRL文件进行比对生成更新记录
     * @param v1Path 本期XBRL文件路径
     * @param v2Path 上期XBRL文件路径
     * @param outputFileName 比对结果输出文件路径
     * @param context 比对参数
     * @return List.get(0)比对生成的CompareResult对象，List.get(1)上期XBRL实例的TaxonomySet
     * @throws IOException
     */
    private List compareXbrl(String v1Path, String v2Path, String outputFileName, CompareContext context)
            throws IOException {
        // Loads both instances and compares them. Each zip is registered with the resolver under
        // its own base URI. The entry used is the first whose name contains V01 or starts with CN_
        // or instance/CN_. A non-zip v1 is read directly as a single file. The result list holds
        // the CompareResult at 0 and v2's taxonomy at 1.
        String v1Uri = "http://www.abc.cn/";
        String v2Uri = "http://www.cba.cn/";
        Object v1XbrlEntryName = null;
        InputSource v1Input = null;
        Object v2XbrlEntryName = null;
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        String entryN;
        if (StringUtils.endsWithIgnoreCase(v1Path, "zip")) {
            ZipStream zipStream = new ZipStream(IOHelper.toInputStream(new File(v1Path)));
            for (String entryName : (Collection<String>) (Collection) zipStream.getEntries()) {
                // Entry order in the zip decides which matching entry wins.
                if ((entryName.contains("V01")) || (entryName.startsWith("CN_")) || (entryName.startsWith("instance/CN_"))) {
                    v1XbrlEntryName = entryName;
                    break;
                }
            }
            v1Uri = v1Uri + v1XbrlEntryName;
            resolver.addZipMapping("http://www.abc.cn/", zipStream);
            InputStream is1 = IOHelper.toInputStream(new File(v1Path));
            v1Input = new InputSource(v1Uri);
        }
        else {
            entryN = "base1.xml";
            v1Uri = v1Uri.concat(entryN);

            InputStream is1 = IOHelper.toInputStream(new File(v1Path));
            v1Input = new InputSource(v1Uri);
            v1Input.setByteStream(is1);
        }
        ZipStream zipStream = new ZipStream(IOHelper.toInputStream(new File(v2Path)));
        for (String entryName : (Collection<String>) (Collection) zipStream.getEntries()) {
            if ((entryName.contains("V01")) || (entryName.startsWith("CN_")) || (entryName.startsWith("instance/CN_"))) {
                v2XbrlEntryName = entryName;
                break;
            }
        }
        v2Uri = v2Uri + v2XbrlEntryName;
        resolver.addZipMapping("http://www.cba.cn/", zipStream);
        InputStream is2 = IOHelper.toInputStream(new File(v2Path));
        InputSource inputSource2 = new InputSource(v2Uri);
        XbrlLoader loader = new XbrlLoader();
        loader.getHandlerContext().setXmlResolver(resolver);
        // Schema validation is off; only loading and comparison are needed.
        loader.getHandlerContext().getOptions().setValidate(false);
        loader.load(v1Input);
        XbrlInstance v1 = XbrlHelper.getXbrlInstance(loader.getDocument(v1Uri));
        loader.load(inputSource2);
        XbrlInstance v2 = XbrlHelper.getXbrlInstance(loader.getDocument(v2Uri));
        TaxonomySet taxonomy = v2.getOwnerDTS();
        context.setOutputFileName(outputFileName);
        // Fact matching uses CmpKeyType.SpedifiedAndFirst, and the captions label v1 as this
        // period and v2 as the previous period in the output.
        context.setCmpKeyType(CmpKeyType.SpedifiedAndFirst);
        context.setV1Xbrl(v1);
        context.setV2Xbrl(v2);
        context.setV1Caption("本期数据");
        context.setV2Caption("上期数据");
        CompareResult compareResult = XbrlComparator.compare(context);
        List compareResults = new ArrayList();
        compareResults.add(0, compareResult);
        compareResults.add(1, taxonomy);
        return compareResults;
    }
	
	/**
	 * Writes response.json into dataPath, and into the sync hash for sync requests, for the Excel
	 * import. The full version (0) adds company, fund code and type. On success with validation,
	 * it copies files to caller paths whose folders check out. The simple version (1) does the
	 * same under its export rule. Each path starts as the export-folder copy and becomes the
	 * caller path once copied.
	 */
	@SuppressWarnings("unchecked")
	private void writeExportResponse(HtmlProcessRequest request, String statusCode, String statusMessage, String verifyMessage, boolean isVerified) throws IOException {
		String handle = request.getHandle();
		String dataPath = request.getMetaValue("dataPath");
		String outPath = request.getMetaValue("outPath");
		String xbrlFilePath = request.getMetaValue("xbrlFilePath");
		String htmlFilePath = request.getMetaValue("htmlFilePath");
		String pdfFilePath = request.getMetaValue("pdfFilePath");
		String wordFilePath = request.getMetaValue("wordFilePath");
		String reportType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String noHtml = request.getMetaValue("noHtml");
		String isSimpleVersion = request.getMetaValue("isSimpleVersion");
		String export = request.getMetaValue("export");
		String direct_requestID = request.getMetaValue("direct_requestID");
		String direct_processCode = request.getMetaValue("direct_processCode");
		String direct_processMessage = request.getMetaValue("direct_processMessage");
		//RS、MA 类型的报告不导出 word/html/pdf
		boolean isExportWord = true;
		// RS and MA reports never report Word, HTML or PDF paths.
		if(reportType!=null&&(reportType.startsWith("RS")||reportType.startsWith("MA"))){
			isExportWord = false;
		}
		boolean isExportPdf = SystemConfig.getInstance().getBoolean("IS_EXPORT_PDF", false);
		boolean prescriptive = SystemConfig.getInstance().getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
		boolean isWritable = false;
		Map<String, Object> map = new HashMap();
		map.put("requestUUID", handle);
		map.put("processCode", statusCode);
		map.put("processMessage", statusMessage);
		//完整版
		if(StringUtils.equals(isSimpleVersion, "0")){			
			map.put("companyCode", request.getMetaValue("companyCode"));
			map.put("fundCode", request.getContextIdentifier());
			map.put("fundType", request.getMetaValue("fundType"));
			String fileName = "CN_" + request.getContextIdentifier() + "_" + reportType + "_" + reportEndDate;//没有扩展名
			// The full version copies only after success and a passed validation; otherwise the
			// file fields are empty strings.
			if (StringUtils.equals(statusCode, "00") && isVerified) {
				try{
					//解压zip文件
					File sourceFile = new File(outPath + File.separator + fileName + ".zip");
					// checkDirectoryStatus 1 means the caller's folder is usable. For 0 and 2, the
					// full version leaves xbrlFile out of the response.
					int dirCode = this.checkDirectoryStatus(xbrlFilePath, prescriptive);

					if (dirCode == 1){
						unzip(sourceFile, new File(xbrlFilePath));
						map.put("xbrlFile", xbrlFilePath);
					}
					//拷贝html文件
					if(isExportWord ){
						// HTML is reported only when noHtml is 0. Word is reported for every
						// non-RS/MA type, first as the export-folder path and then as the caller
						// path after a copy.
						if("0".equals(noHtml)){
							map.put("htmlFile", StorageGate.makePath(outPath, fileName + ".html"));
							int htmlDirCode = this.checkDirectoryStatus(htmlFilePath, prescriptive);
					
							if (htmlDirCode == 1){							
								FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".html"), new File(htmlFilePath));
								map.put("htmlFile", htmlFilePath);
							}
						}
						map.put("wordFile", StorageGate.makePath(outPath, fileName + ".docx"));
						int wordDirCode = this.checkDirectoryStatus(wordFilePath, prescriptive);
						
						if (wordDirCode == 1){								
							FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".docx"), new File(wordFilePath));
							map.put("wordFile", wordFilePath);
						}

						if(isExportPdf){
							map.put("pdfFile", StorageGate.makePath(outPath, fileName +".pdf"));
							int pdfDirCode = this.checkDirectoryStatus(pdfFilePath, prescriptive);
							if (pdfDirCode == 1){								
								FileCopyUtils.copy(new File(outPath + File.separator + fileName +".pdf"), new File(pdfFilePath));
								map.put("pdfFile", pdfFilePath);
							}	
						}							
					}
				}catch(Exception e){
                    logger.error("Excel导入建报接口 - " +handle+" - 报告文件导出时，发生异常。");
					e.printStackTrace();	
					map.put("processCode", "99");
					map.put("processMessage", "报告文件导出时，发生异常。【"+e.getMessage()+"】");
				}
			}else{
					map.put("xbrlFile", "");
				if(isExportWord){
					map.put("wordFile", "");
					map.put("htmlFile", "");
					if(isExportPdf){
						map.put("pdfFile", "");
					}
				}
			}
		}
		//简版
		if(StringUtils.equals(isSimpleVersion, "1")){
			map.put("stockCode", request.getContextIdentifier());
			String fileName = "CN_" + request.getContextIdentifier() + "_" + reportType + "_" + reportEndDate;//没有扩展名
			// The simple version follows the export rule: success plus either validation with
			// export 1, or export 2.
			if (StringUtils.equals(statusCode, "00")
					&& ((isVerified&&StringUtils.equals(export, "1"))||StringUtils.equals(export, "2"))) {		
				try{		
					map.put("xbrlFile", StorageGate.makePath(outPath, fileName +".zip"));	
					int zipDirCode = this.checkDirectoryStatus(xbrlFilePath, prescriptive);	
					if (zipDirCode == 1){	
						// A .zip target gets the zip itself; any other name gets the unpacked
						// instance.
						if(xbrlFilePath.toLowerCase().endsWith(".zip")){
							FileCopyUtils.copy(new File(outPath + File.separator + fileName +".zip"), new File(xbrlFilePath));	
						}
						else{
							unzip(new File(outPath + File.separator + fileName +".zip"), new File(xbrlFilePath));	
						}
						
						
						map.put("xbrlFile", xbrlFilePath);	
					}	
					if(isExportWord ){				
						map.put("wordFile", StorageGate.makePath(outPath, fileName + ".docx"));	
						int wordDirCode = this.checkDirectoryStatus(wordFilePath, prescriptive);							
						if (wordDirCode == 1){													
							FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".docx"), new File(wordFilePath));							
							map.put("wordFile", wordFilePath);						
						}	
						map.put("htmlFile", StorageGate.makePath(outPath, fileName +".html"));	
						int converter = this.checkDirectoryStatus(htmlFilePath, prescriptive);
						if (converter == 1){								
							FileCopyUtils.copy(new File(outPath + File.separator + fileName +".html"), new File(htmlFilePath));								
							map.put("htmlFile", htmlFilePath);						
						}	
						
						if(isExportPdf){		
							map.put("pdfFile", StorageGate.makePath(outPath, fileName +".pdf"));	
							int pdfDirCode = this.checkDirectoryStatus(pdfFilePath, prescriptive);	
							if (pdfDirCode == 1){								
								FileCopyUtils.copy(new File(outPath + File.separator + fileName +".pdf"), new File(pdfFilePath));								
								map.put("pdfFile", pdfFilePath);		
							}								
						}							
					}
				}catch(Exception e){
                    logger.error("Excel导入建报接口 - " +handle+" - 报告文件导出时，发生异常。");
					e.printStackTrace();	
					map.put("processCode", "99");
					map.put("processMessage", "报告文件导出时，发生异常。【"+e.getMessage()+"】");
				}							
			}else{
				map.put("xbrlFile", "");
				if(isExportWord){
					map.put("wordFile", "");
					map.put("htmlFile", "");
					if(isExportPdf){
						map.put("pdfFile", "");
					}
				}
			}	
		}
		// Comparison results appear only when reportCompare ran and set compareFlag.
		if(StringUtils.isNotBlank(request.getMetaValue("compareFlag"))){
			map.put("compareFlag", request.getMetaValue("compareFlag"));
			map.put("compareMessage ", request.getMetaValue("compareMessage"));
		}
		// 添加校验信息
		map.put("verifyFlag", isVerified);
		map.put("verifyMessage", verifyMessage);
		map.put("reportType", reportType);
		map.put("reportEndDate", request.getMetaValue("reportEndDate"));	
		
		// Direct-submission fields appear only when submitDirectRequest ran; missing code or
		// message become empty strings.
		if(direct_requestID != null){
			map.put("direct_requestID", direct_requestID);
			map.put("direct_processCode", direct_processCode ==null? "" : direct_processCode);
			map.put("direct_processMessage", direct_processMessage ==null? "" : direct_processMessage);
		}
		
		Writer write = null;
		FileOutputStream fos = null;
		try {
			String content = JSonHelper.fromObject(map);
			// Sync callers read the same JSON from the shared hash keyed by handle; the whole hash
			// expires five minutes after the latest write.
			if("1".equals(request.getMetaValue("sync"))){//同步时，使用redis
				String key = RedisConstants.REDIS_AJAX_ZSSYNC;
				redisTemplate.boundHashOps(key).put(request.getHandle(), content);
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}

			File file = new File(dataPath);
			if (!file.exists()) {
				file.mkdirs();
			}
	        file = new File(dataPath + File.separator + "response.json");
	        if (!file.exists()){
	        	file.createNewFile();
	        }
			fos = new FileOutputStream(file);
			write = new OutputStreamWriter(fos, "UTF-8");
			write.write(content);		         
			write.flush();
			
		} catch (IOException e) {
			logger.error("生成json文件异常");
			e.printStackTrace();
		}finally{
			if(write != null){
				try {
					write.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 生成接口的响应 - 数据接口 - 即运行取数接口
	 */
	private void writeDataResponse(HtmlProcessRequest request, String statusCode, String statusMessage, String verifyMessage, boolean isVerified) throws IOException {
		// Writes the fetch-and-build result to <tmpPath>/response.json and, for sync requests, to
		// the shared sync hash. File fields appear only when files were exported, each preferring
		// the caller's temp path over the default path.
		String handle = request.getHandle();
		String tmpPath = request.getMetaValue("tmpPath");
		String export = request.getMetaValue("export");
		String xbrlFilePath = request.getMetaValue("xbrlFilePath");
		String excelFilePath = request.getMetaValue("excelFilePath");
		String wordFilePath = request.getMetaValue("wordFilePath");
		String pdfFilePath = request.getMetaValue("pdfFilePath");		
		String tempXbrlFilePath = request.getMetaValue("tempXbrlFilePath");
		String tempWordFilePath = request.getMetaValue("tempWordFilePath");
		String tempExcelFilePath = request.getMetaValue("tempExcelFilePath");
		String tempPdfFilePath = request.getMetaValue("tempPdfFilePath");
		String reportType = request.getMetaValue("reportType");
		String serviceFlag = request.getMetaValue("serviceFlag");
		// isExportPdf comes from the metadata copy of IS_EXPORT_PDF made during export; on earlier
		// failures it is null and reads as false.
		boolean isExportPdf = Boolean.valueOf(request.getMetaValue("isExportPdf"));
		String compareFlag = request.getMetaValue("compareFlag");
		String compareMessage = request.getMetaValue("compareMessage");
		String PPOS_ZIP_FILE = request.getMetaValue("pposZipFile");
		
		String direct_requestID = request.getMetaValue("direct_requestID");
		String direct_processCode = request.getMetaValue("direct_processCode");
		String direct_processMessage = request.getMetaValue("direct_processMessage");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requestUUID", handle);
		map.put("processCode", statusCode);
		map.put("processMessage", statusMessage);
		// 添加校验信息
		map.put("verifyFlag", isVerified);
		map.put("verifyMessage", verifyMessage);
		map.put("fundCode", request.getContextIdentifier());
		map.put("reportType", reportType);
		map.put("serviceFlag", serviceFlag);
		map.put("reportEndDate", request.getMetaValue("reportEndDate"));
		if(PPOS_ZIP_FILE != null){
			map.put("pposZipFile", PPOS_ZIP_FILE);
		}
		if(direct_requestID != null){
			map.put("direct_requestID", direct_requestID);
			map.put("direct_processCode", direct_processCode ==null? "" : direct_processCode);
			map.put("direct_processMessage", direct_processMessage ==null? "" : direct_processMessage);
		}
		if(StringUtils.isNotBlank(compareFlag)){
			map.put("compareFlag", compareFlag);
		}
		if(StringUtils.isNotBlank(compareMessage)){
			map.put("compareMessage", compareMessage);
		}

		// Same rule as the export step: validated with export 1, or export 2.
		if((isVerified&&StringUtils.equals(export, "1"))||StringUtils.equals(export, "2")){
			//RS 类型的报告不输出 pdf/word
			if((reportType!=null)&&(!reportType.startsWith("RS"))){
				// RS types report no Word or PDF, and PDF only when enabled.
				if(isExportPdf){
					if(StringUtils.isNotEmpty(tempPdfFilePath)){
						map.put("pdfFile", tempPdfFilePath);
					}
					else{
						map.put("pdfFile", pdfFilePath);
					}
				}
				if(StringUtils.isNotEmpty(tempWordFilePath)){
					map.put("wordFile", tempWordFilePath);
				}
				else{
					map.put("wordFile", wordFilePath);
				}
			}
			if(StringUtils.isNotEmpty(tempXbrlFilePath)){
				map.put("xbrlFile", tempXbrlFilePath);
			}
			else{
				map.put("xbrlFile", xbrlFilePath);
			}
			if(StringUtils.isNotEmpty(tempExcelFilePath)){
				map.put("excelFile", tempExcelFilePath);
			}
			else{
				map.put("excelFile", excelFilePath);
			}
		}
		
		// MA reports have no Word file, so wordFile is removed.
		if (StringUtils.startsWith(reportType, "MA")) {
			map.remove("wordFile");
		}
		
		String content = JSonHelper.fromObject(map);
		if("1".equals(request.getMetaValue("sync"))){//同步时，使用redis
			String key = RedisConstants.REDIS_AJAX_ZSSYNC;
			redisTemplate.boundHashOps(key).put(request.getHandle(), content);
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
		}
		
		
		File file = new File(tmpPath);
		if (!file.exists()) {
			file.mkdirs();
		}
        file = new File(tmpPath + File.separator + "response.json");
        if (!file.exists()){
        	file.createNewFile();
        }
        try(FileOutputStream fos = new FileOutputStream(file);
        		Writer write = new OutputStreamWriter(fos, "UTF-8")){
			write.write(content);		         
			write.flush();
        } catch (IOException e) {
        	logger.error("取数建报接口 - " + handle + " - 生成接口响应json文件失败");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads [xbrl] <whiteOrBlack> from template.ini, joined to templatePath without a separator,
	 * as a |-separated list, e.g. "a|b" → [a, b]. A missing file or an empty value gives an empty
	 * list, never null.
	 */
	public static List<String> getWhiteOrBlackConcepts(CrReport crReport,String whiteOrBlack) throws IOException {
		List<String> backList =  new ArrayList<String>();
		String templatePath = getTemplatePath(crReport);
		if (FileUtils.getFile(new String[]{templatePath + "template.ini" }).exists()) {
			IniReader ir = new IniReader(templatePath + "template.ini", "UTF-8");
			String cpts = ir.getValue("xbrl", whiteOrBlack);
			if (!StringUtils.isEmpty(cpts)) {
				backList = new ArrayList<String>();
				if (cpts.indexOf("|") != -1) {
					String[] strs = StringUtils.split(cpts, "|");
					for (String cpt : strs) {
						backList.add(cpt);
					}
				} else {
					backList.add(cpts);
				}
				return backList;
			}
		}
		return backList;
	}

    /**
     * 导出Excel电子报表：将SpreadJs格式Json文件转换为Excel文件，处理结果写入redis。
     *
     * @param ticket 报文票据
     * @return xbrl2excel模式下返回生成插件的结果，否则返回null
     */
    private Response exportExcel(HtmlProcessRequest ticket) {
        // 检测配置文件，如果是xbrl2excel模式，那么使用Excel报表生成插件进行导出
        String mode = SystemConfig.getInstance().getString("action.ExportExcel.mode");
        // Converts the SpreadJS JSON named by the request into an xlsx and reports the outcome
        // through Redis. When action.ExportExcel.mode is xbrl2excel, the whole job goes to
        // ExcelReportBuilder and its result is returned; otherwise null is returned.
        if ("xbrl2excel".equals(mode)) {
            ExcelReportBuilder excelBuilder = new ExcelReportBuilder(this.processor);
            return excelBuilder.build(ticket);
        }

        HtmlProcessResponse response = new HtmlProcessResponse();
        response.setHandle(ticket.getHandle());
        String reportId = ticket.getReportId();
        CrReport model = this.reportService.getById(reportId);
        processor.updatePageContent(model);

        // The output defaults to <report data>/tmp/<handle>.xlsx, deleted six minutes later. An
        // outFile in the metadata is written instead and kept.
        String averagePath = getDataPath(model);

        StringBuilder sb = new StringBuilder(100).append(model.getName());
        sb.append(".xlsx");
        String fileName = sb.toString();

        HtmlProcessResponse.FileDownload download = new HtmlProcessResponse.FileDownload();
        download.setFileName(fileName);
        download.setReportId(reportId);
        download.setUuidFile(ticket.getHandle() + ".xlsx");
        response.setFile(download);
        FileOutputStream stream = null;
        String tmpPath = StorageGate.makePath(averagePath, "tmp");
        File fout = new File(tmpPath);
        if (!fout.exists()) {
            fout.mkdirs();
        }
        //指定了输出文件时，直接写入该文件
        String outFile = ticket.getMetaValue("outFile");
        String tmp = StringUtils.isNotEmpty(outFile) ? outFile : StorageGate.makePath(tmpPath, download.getUuidFile());

        try {
            if (StringUtils.isEmpty(outFile)) {
                context.deleteWhen(tmp, 6, TimeUnit.MINUTES);
            }
            stream = new FileOutputStream(tmp);
            // The workbook JSON is read from the request's file name as UTF-8; a null parse leaves
            // the opened file empty.
            SpreadWorkbook bookBak = SpreadWorkbook.fromJson(IOHelper.readAll(ticket.getFileName(), "UTF-8"));
            if (bookBak != null) {
                Workbook work = bookBak.toExcel();
                work.write(stream);
                work.close();
                bookBak.close();
            }
        } catch (IOException e) {
            response.setError();
            sb.setLength(0);
            response.setMessage(sb.append("导出Excel失败：").append(e.getMessage()).toString());
            response.setFile(null);
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The response is stored under REDIS_AJAX_PREFIX + userId, field handle, with a
        // five-minute expiry. IO failures are reported there with no file.
        String ticketKey = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(ticket.getUserId()).toString();
        this.redisTemplate.boundHashOps(ticketKey).put(ticket.getHandle(), fromObject(response));
        redisTemplate.expire(ticketKey, 5, TimeUnit.MINUTES);
        return null; // 无消息
    }

    /**
     * 处理结果写入结果json文件
     *
     * @param ticket         票据
     * @param processCode    处理代码
     * @param processMessage 处理消息
     * @param verifyMessage  参数校验结果信息
     * @param verifyFlag     参数校验是否通过
     */
    private void writeResult(HtmlProcessRequest ticket, String processCode, String processMessage, String verifyMessage, boolean verifyFlag) throws IOException {
        // Writes the tax-return result JSON to <uuidPath>/response.json and, for sync requests, to
        // the tax sync hash. File paths are those set by createTaxReport after successful exports.
        String requestUUID = ticket.getHandle();
        String uuidPath = ticket.getMetaValue("uuidPath");

        String fundCode = ticket.getMetaValue("fundCode");
        String fundTaxType = ticket.getMetaValue("fundTaxType");
        String reportPeriod = ticket.getMetaValue("reportPeriod");
        String calMode = ticket.getMetaValue("calMode");
        String reportBeginDate = ticket.getMetaValue("reportBeginDate");
        String reportEndDate = ticket.getMetaValue("reportEndDate");
        String exportExcel = ticket.getMetaValue("export");
        String dataSync = ticket.getMetaValue("sync");
        String xbrlFile = ticket.getMetaValue("resultXbrlFilePath");
        String excelFile = ticket.getMetaValue("resultExcelFilePath");


        Map<String, Object> map = new HashMap<>();
        map.put("requestUUID", requestUUID);
        map.put("processCode", processCode);
        map.put("processMessage", processMessage);
        map.put("verifyFlag", verifyFlag);
        map.put("verifyMessage", verifyMessage);
        map.put("fundCode", fundCode);
        map.put("fundTaxType", fundTaxType);
        map.put("reportPeriod", reportPeriod);
        map.put("calMode", calMode);
        map.put("reportBeginDate", reportBeginDate);
        map.put("reportEndDate", reportEndDate);
        map.put("export", exportExcel);
        map.put("sync", dataSync);
        map.put("xbrlFile", xbrlFile);
        map.put("excelFile", excelFile);


        // && binds tighter than ||: file paths are kept when validated with export 1, or whenever
        // export is 2; otherwise both are emptied.
        if (verifyFlag && StringUtils.equals(exportExcel, "1") || StringUtils.equals(exportExcel, "2")) {
            // 根据返回状态
            map.put("xbrlFile", xbrlFile);
            map.put("excelFile", excelFile);

        } else {
            map.put("xbrlFile", "");
            map.put("excelFile", "");
        }


        String json = JSonHelper.fromObject(map);
        if ("1".equals(dataSync)) {
            String key = RedisConstants.REDIS_AJAX_TAXSYNC;
            this.redisTemplate.boundHashOps(key).put(ticket.getHandle(), json);
            redisTemplate.expire(key, 5, TimeUnit.MINUTES);
            logger.debug("纳税申报表建报接口 - " + requestUUID + " - 处理结果写入redis，用以同步反馈。");
        }
        // uuidPath must already exist; createTaxReport creates it before any call reaches here.
        File file = new File(uuidPath + File.separator + "response.json");
        if (!file.exists()) {
            file.createNewFile();
        }
        try(FileOutputStream fileOutputStream = new FileOutputStream(file);
            Writer writer = new OutputStreamWriter(fileOutputStream, "UTF-8");) {
            writer.write(json);
            // 刷新缓冲区
            writer.flush();
        } catch (IOException e) {
            logger.error("纳税申报表建报接口 - " + requestUUID + " - 发生异常，处理结果写入response.json失败。");
            e.printStackTrace();
        }
    }




    /**
     * Unpacks every file entry of the stream into targetDir using the given charset for entry
     * names, flattening folders. Each failing entry is printed and skipped, and the stream is
     * closed at the end.
     */
    private static void unzipStream(InputStream ins, String encoding, String targetDir) {
        ZipInputStream zin = null;
        BufferedInputStream bin = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            zin = new ZipInputStream(ins, Charset.forName(encoding));
            bin = new BufferedInputStream(zin);

            ZipEntry zipEntry = null;
            while ((zipEntry = zin.getNextEntry()) != null) {
                try {
                    if (!zipEntry.isDirectory()) {
                        // Only the base name is kept, e.g. instance/CN_a.xml or dir\sub/CN_a.xml →
                        // CN_a.xml; entries sharing a base name overwrite one another.
                        String entryName = zipEntry.getName();
                        String pre = "";
                        // 去掉路径分隔符及其前面的路径，只取: 文件名.后缀 格式
                        if (entryName.lastIndexOf("\\") != -1) { // windows
                            pre = entryName.substring(entryName.lastIndexOf("\\") + 1);
                            if (pre.lastIndexOf("/") != -1) {
                                pre = pre.substring(pre.lastIndexOf("/") + 1);
                            }
                        } else if (entryName.lastIndexOf("/") != -1) {
                            pre = entryName.substring(entryName.lastIndexOf("/") + 1);
                        } else {
                            pre = entryName;
                        }

                        File file = new File(targetDir, pre);
                        if (!file.exists()) {
                            new File(file.getParent()).mkdirs();
                        }
                        fos = new FileOutputStream(file);
                        out = new BufferedOutputStream(fos);
                        int b = 0;
                        // Copies byte by byte through the buffered stream until the current entry
                        // ends.
                        while ((b = bin.read()) != -1) {
                            out.write(b);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Deletes a file, or a folder with everything under it depth-first; a missing path only prints
     * a notice.
     */
    public static void deleteFile(File file) {
        //如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                //如果文件路径所对应的文件存在，并且是一个目录
                //（由于目录下有文件，所以也不能一次性删除，要逐个删除）
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
            }
            file.delete();//删除目录本身
        } else {
            System.out.println("该file路径不存在！！");
        }
    }
    /***
     * 提交报文到管理人直连控制库
     * @param ticket
     * @param report
     * @param handle
     */
    private void submitDirectRequest(HtmlProcessRequest ticket, CrReport report, String handle) {
        // Queues a direct submission by inserting a CTL_DIRECT_REQUEST row for a scheduled job.
        // Credentials come from the request metadata when directUserName is given, otherwise from
        // the company's CR_COMPANY_DIRECT row. The outcome is left in direct_* metadata for the
        // response writers.
        String processCode = "00";
        String processMessage = "报告创建成功";
        // 0. 检查请求参数中是否包含管理人直连信息，如果存在就优先使用
        String usrName = ticket.getMetaValue("directUserName");
        String pwd = ticket.getMetaValue("directPassword");
        String eKey = ticket.getMetaValue("directEKey");
        String autoCommit = ticket.getMetaValue("autoCommit");
        if (StringUtils.isBlank(usrName)) {
            logger.debug(handle + " - 直连报送 - 请求参数中未包含直连用户名、密码、公钥，将根据当前报告的管理人信息，获取直连报送参数");

            // 1. 依据管理人信息，在直连设置表中，获取直连用户名，密码，公钥等必要信息
            // 接收系统标识
            String recvSysFlag = "1";
            // 报告类型前是否2位为PB
            if (report.getReportType().startsWith("PB")) {
                recvSysFlag = "1";
            } else {
                recvSysFlag = "2";
            }
            // recvSysFlag is 1 for PB reports and 2 for all other types.
            Map map = new HashMap<>();
            // 管理人ID
            map.put("compId", report.getCompId());
            map.put("recvSysFlag", recvSysFlag);
            logger.debug(handle + " - 直连报送 - 从管理人直连报送信息表中获取直连报送参数【条件：compId=" + String.valueOf(report.getCompId()) + "；recvSysFlag=" + recvSysFlag + "】");
            String sqlQuery = "SELECT * FROM CR_COMPANY_DIRECT WHERE COMP_ID= :compId AND RECV_SYS_FLAG = :recvSysFlag ";
            List list = this.reportService.findBySql(sqlQuery, map);
            if (CollectionUtils.isEmpty(list)) {
                logger.debug(handle + " - 直连报送 - 管理人直连报送信息表中找不到匹配的数据");
                ticket.addMetaValue("direct_requestID", "");
                ticket.addMetaValue("direct_processCode", "20");
                ticket.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
                return;
            }
            // 检查是否启用直连
            if (StringUtils.equals("0", ((Map) list.get(0)).get("ENABLE_DIRECT").toString())) {
                // A missing row or ENABLE_DIRECT 0 records code 20 with an empty request id and
                // submits nothing.
                logger.debug(handle + " - 直连报送 - 管理人直连报送信息表中获取的数据，未启用直连报送功能");
                ticket.addMetaValue("direct_requestID", "");
                ticket.addMetaValue("direct_processCode", "20");
                ticket.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
                return;
            }
            // The first matching row supplies the user name, password and key.
            usrName = ((Map) list.get(0)).get("USER_NAME").toString();
            pwd = ((Map) list.get(0)).get("PWD").toString();
            eKey = ((Map) list.get(0)).get("E_KEY").toString();
            logger.debug(handle + " - 直连报送 - 从管理人直连报送信息表中获取直连报送参数完成【" + usrName + "】【******】【******】");
        }
        String id = String.valueOf(this.identifierService.getNextId("CTL_DIRECT_REQUEST"));
        // 2. 直连报送请求信息入库（请求中的文本值转义单引号）
        String sqlInsert = "INSERT INTO CTL_DIRECT_REQUEST(ID, REQ_DATE, FUND_CODE, REPORT_MARK_DATE, REPORT_TYPE, REPORT_ID, COMP_ID, USER_NAME, PWD, E_KEY, UPD_USER, UPD_TIME, AUTO_COMMIT, IF_REQUEST_UUID, IF_PROCESS_CODE, IF_PROCESS_MESSAGE) VALUES ('" + sqlText(id) + "',SYSDATE , '" + sqlText(report.getStockCode()) + "', DATE'" + sqlText(report.getEndDate()) + "', '" + sqlText(report.getReportType()) + "', '" + sqlText(report.getId()) + "', '" + sqlText(report.getCompId()) + "','" + sqlText(usrName) + "','" + sqlText(pwd) + "','" + sqlText(eKey) + "', 'admin', SYSDATE, '" + sqlText(autoCommit) + "', '" + sqlText(handle) + "','" + processCode + "','" + processMessage + "')";


        // Each text value passes through sqlText; the scheduled job sends the request later.
        this.reportService.executeSql(sqlInsert);
        logger.debug(handle + " - 直连报送 - 直连报送请求信息写入 CTL_DIRECT_REQUEST 完成【ID=" + id + "】，等待定时任务自动发送直连报送请求");


        // 3. 其他附带返回信息的记录
        ticket.addMetaValue("direct_requestID", id);
        // Code 100 with the new id marks a queued submission.
        ticket.addMetaValue("direct_processCode", "100");
        ticket.addMetaValue("direct_processMessage", "已提交直连报送请求，等待定时任务发送直连报送请求");
    }

    /**
     * Doubles single quotes for SQL literals, e.g. a'b → a''b; null becomes the text null.
     */
    private static String sqlText(Object value) {
        return StringUtils.replace(String.valueOf(value), "'", "''");
    }

	/**
	 * 发送直连报送已完成通知
	 * @param requestUuid
	 * @param processCode
	 * @param processMessage
	 */
	private void sendDirectResultNotice(String requestUuid, String processCode,
			String processMessage) {
		// Posts a completion notice only when CAN_SEND_DIRECTRESULT_NOTICE is exactly "true", to
		// ACCEPT_DIRECTRESULT_NOTICE_URL. The body names the method and carries the request UUID,
		// code and message.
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
				// param is a JSON string nested inside the body, with the direct_* fields empty.
				obj.put("param", JSONObject.toJSONString(paramMap));
				logger.info(requestUuid+" - 发送直连报送已完成通知的参数："+obj.toJSONString());
				// 设置请求的编码方式
		        HttpHeaders headers = new HttpHeaders();
		        headers.set("Content-Type", "application/json ; charset=UTF-8");
				HttpEntity<String> requestEntity = new HttpEntity<String>(obj.toJSONString(), headers);
				headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
				// Only RestClientException is caught; the reply is only logged.
				String re = restTemplate.postForObject(url, requestEntity, String.class);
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
		// Flattens the description tree in pre-order, one line per node. Children are visited last
		// to first, each prepending its text, so a parent P with leaves c1 and c2 gives lines P,
		// c1, c2, each ending in CRLF.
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
		// Writes the failed reports to a single-sheet workbook at outputFilePath, creating its
		// folder. delAndMod switches the second and third headers from filing code and product
		// name to company code and name. Write failures are printed.
		File dirFile = new File(dirPath);
		if(!dirFile.exists()){
			dirFile.mkdirs();
		}
		Set<String> reportCodeSet = map.keySet();
		int index = 1;
		XSSFWorkbook wordkbook = new XSSFWorkbook();
		XSSFSheet sheet = wordkbook.createSheet("校验结果");
		// Widths are in 1/256 of a character: about 50, 20, 50 and 80 characters.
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
		// One row per failed report from row 1, taking indexes 1, 2 and 4 and the last element;
		// the map's iteration order decides row order.
		for (String reportCode : reportCodeSet) {
			LinkedList<String> reportList = map.get(reportCode);
			XSSFRow dataRow = sheet.createRow(index++);
			cell = dataRow.createCell(0, CellType.STRING);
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
			int failed, List<Map<String, Object>> content, String[] delList, String reportType, String reportMarkDate,
			String oprFlag, String verifyResultExcel, String refreshRedis) {
		// Writes the batch result to <reportHome>/batchOpr/<first two>/<rest>/response.json, e.g.
		// handle ab12 → batchOpr/ab/12, and copies it to the sync hash when refreshRedis is 1.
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
		// The returned JSON is serialized before counts and details are added, so it holds only
		// requestUUID, processCode and processMessage.
		String json = JSonHelper.fromObject(obj);
		obj.put("fundCodes", delList);
		obj.put("oprFlag", oprFlag);
		obj.put("successCount", succ);
		obj.put("failCount", failed);
		obj.put("reportType", reportType);
		obj.put("reportMarkDate", reportMarkDate);
		//只有当oprFlag是pass时才用到这个
		if ("pass".equals(oprFlag)) {
			// verifyResultExcel is included only for pass.
			obj.put("verifyResultExcel", verifyResultExcel);
		}
		obj.put("oprResult", content);
		Writer writer = null;
		try {
			String all = JSonHelper.fromObject(obj);
			if ("1".equals(refreshRedis)) {
				String redisKey = RedisConstants.REDIS_AJAX_ZSSYNC;
				redisTemplate.boundHashOps(redisKey).put(requestUUID, all);
				redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
			}
			//创建目录
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File file = new File(dir + File.separator + "response.json");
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
		// Returns short text unchanged. Text over 255 bytes (platform default charset) is cut to
		// fit the log column: the first 80 characters are kept, then 10-character chunks are added
		// while the total stays within 250 bytes, then "..." is appended.
		if (distPoint == null) {
			return "";
		}
		if (distPoint.getBytes().length > 255) {
			String sub1 = distPoint.substring(0, 80);
			int startPop = 80;
			int endPop = Math.min(startPop + 10, distPoint.length());
			String sub2 = distPoint.substring(startPop, endPop);
			// Example: 300 ASCII characters → 250 characters plus "..."; 100 three-byte characters
			// → only the first 80 (240 bytes) plus "...", since one more chunk would reach 270.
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
		// An existing parent folder must be readable, writable and executable, otherwise false.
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
			result = false;
			// A missing parent folder is created only when autoCreate is true; true is returned
			// only if mkdirs succeeds.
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

	/** 0: no path given, 1: the folder is usable, 2: it is not (see checkDirectoryWritable). */
	private static int checkDirectoryStatus(String outpath, Boolean autoCreate) {
		// isEmpty, not isBlank: a whitespace-only path is not 0 and goes through the folder check.
		if (StringUtils.isEmpty(outpath))
			return 0;
		return checkDirectoryWritable(outpath, autoCreate) ? 1 : 2;
	}

	/**
	 * Excel转pdf
	 */
	private void exportExcelToPdf(String sourceFile, String targetFile, String excelId) {

		// Converts an Excel file to PDF with Aspose Cells. It recalculates formulas, refreshes
		// pivot tables and charts and autofits rows, then saves one page per sheet. Without a
		// license nothing is written, and conversion errors are only logged. excelId is not used.
		boolean license = getExcelLicense();
		if (!license) {
			return;
		}
		try {
			com.aspose.cells.Workbook workbook = new com.aspose.cells.Workbook(sourceFile);
			// Formulas are recalculated so the PDF shows current values rather than cached ones.
			workbook.calculateFormula(true);
			File outputFile = new File(targetFile);
			FileOutputStream fileOS = new FileOutputStream(outputFile);
			PdfSaveOptions options = new PdfSaveOptions();
			options.setAllColumnsInOnePagePerSheet(true);
			options.setDefaultFont("simsun");
			// On Linux and Unix, extra font folders from linux.fonts.folders (comma-separated) are
			// registered so the simsun default can be found.
			if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX ) {
				String fontsFolders = ((ConfigProperties) SystemConfig.getInstance()).getString("linux.fonts.folders", "");
				if (!StringUtils.isEmpty(fontsFolders)) {
					String[] foldersList = StringUtils.split(fontsFolders, ",");
					List<String> list = new ArrayList<String>();
					Collections.addAll(list, foldersList);
					CellsHelper.setFontDirs(list);
				}
			}

			// Pivot tables are re-sorted, refreshed and recalculated, and charts refreshed and
			// recalculated, on every worksheet before saving.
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
					// Shrinks the secondary axis labels to size 5 and sets series line weight to
					// 0.
					chart.getSecondValueAxis().getTickLabels().getFont().setSize(5);

					chart.refreshPivotData();
					chart.calculate();
					for (int j = chart.getNSeries().getCount() - 1; j >= 0; j--) {
						Series series = chart.getNSeries().get(j);
						series.getLine().setWeight(0);
					}
				}
				// The row autofit always targets the first sheet and repeats once per worksheet.
				Worksheet sheet = workbook.getWorksheets().get(0);
				Cells cells = sheet.getCells();
				for (int row = 0; row < cells.getMaxRow(); row++) {
					if (cells.getRow(row).getFirstCell() != null && cells.getRow(row).getFirstCell().getValue() != null) {
						sheet.autoFitRow(row);
					}
				}
			}
			// One page per sheet overrides the earlier all-columns option on save.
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
		// Applies the Aspose license from the classpath resource; true means setLicense did not
		// throw.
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
		// Only blank input returns 0 at once. A missing folder without createIfNotExist also stays
		// 0.
		int status = 0;
		if (StringUtils.isBlank(reportFilePath)) {
			return status;
		}
		File fullFile = new File(reportFilePath);
		File filePath = fullFile.getParentFile();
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

  /**
   * 给PDF打上水印 Add watermark at 0.7 of width and 0.05 of height;
   */
  public void pdfWaterMark(String source, String dest, String pdfWaterMarkPath) {
    // Stamps one watermark image on every page at 30% opacity, centered at 70% of the width and 5%
    // of the height. It writes dest, then deletes source only on success; failures are thrown as
    // IllegalStateException.
    PdfStamper stamper = null;
    PdfReader reader = null;
    boolean failed = false;
    try {
      reader = new PdfReader(source);
      stamper = new PdfStamper(reader, new FileOutputStream(dest));
      PdfGState gs = new PdfGState();
      Image imgWaterMark = Image.getInstance(pdfWaterMarkPath);
      // Pages are numbered from 1, so total is the page count plus one and the loop runs over
      // 1..pages.
      int total = stamper.getReader().getNumberOfPages() + 1;
      PdfContentByte under;
      Rectangle pageSizeWithRotation;
      float waterMarkWidth = imgWaterMark.getWidth();

      for (int i = 1; i < total; i++) {
        pageSizeWithRotation = stamper.getReader().getPageSizeWithRotation(i);
        under = stamper.getOverContent(i);
        under.saveState();
        gs.setFillOpacity(0.3f);
        under.setGState(gs);
        under.beginText();
        under.setColorFill(BaseColor.GRAY);
        // Example: page 595 wide and 842 high with an image 100 wide → x = 416.5 − 50 = 366.5, y =
        // 42.1.
        imgWaterMark
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.7) - (waterMarkWidth / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        //  Set the coordinates of the watermark
        under.endText();
        under.addImage(imgWaterMark);
      }
    } catch (Exception e) {
      e.printStackTrace();
      failed = true;
      throw new IllegalStateException(e);
    } finally {
      try {
        if (stamper != null) {
          stamper.close();
        }
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        if (!failed) {
          throw new IllegalStateException(e);
        }
      }
      // The source PDF is deleted only when stamping and writing dest succeeded, so a failed
      // call leaves it in place.
      File file = new File(source);
      if (!failed && file.exists()) {
        try {
          FileUtils.forceDelete(file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 给PDF打上水印 增加了一张印签水印
   */
  public void pdfWaterMark(String source, String dest, String pdfWaterMarkPath,
      String pdfWaterMarkPath2) {
    // Stamps two watermark images on every page at 30% opacity, centered at 30% and 70% of the
    // width, 5% up from the bottom. Errors are only printed, and the source is deleted afterwards
    // in every case.
    PdfStamper stamper = null;
    PdfReader reader = null;
    try {
      reader = new PdfReader(source);
      stamper = new PdfStamper(reader, new FileOutputStream(dest));
      //  Create a transparent graphic
      PdfGState gs = new PdfGState();
      Image imgWaterMark = Image.getInstance(pdfWaterMarkPath);
      Image imgWaterMark2 = Image.getInstance(pdfWaterMarkPath2);
      int total = stamper.getReader().getNumberOfPages() + 1;
      PdfContentByte under;
      Rectangle pageSizeWithRotation;
      float width = imgWaterMark.getWidth();
      float width2 = imgWaterMark2.getWidth();
      for (int i = 1; i < total; i++) {
        pageSizeWithRotation = stamper.getReader().getPageSizeWithRotation(i);
        under = stamper.getOverContent(i);
        under.saveState();
        gs.setFillOpacity(0.3f);
        under.setGState(gs);
        under.beginText();
        under.setColorFill(BaseColor.GRAY);
        under.endText();
        // Both images share the page's saved graphics state, which restoreState ends after the
        // second image.
        imgWaterMark
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.3) - (width / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        under.addImage(imgWaterMark);
        imgWaterMark2
            .setAbsolutePosition((float) (pageSizeWithRotation.getWidth() * 0.7) - (width2 / 2),
                (float) (pageSizeWithRotation.getHeight() * 0.05));
        under.addImage(imgWaterMark2);
        under.restoreState();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (stamper != null) {
          stamper.close();
        }
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // The source is deleted even when stamping failed.
      File file = new File(source);
      if (file.exists()) {
        try {
          FileUtils.forceDelete(file);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * PDF中插入的图片分割
   */
  public static Image[] slicingImages(String path, int n)
      throws IOException, BadElementException {
    // Cuts an image into n vertical strips for an edge seal; the last strip takes the remainder.
    // Example: width 1000 and n = 3 → strips of 333, 333 and 334. Each strip is re-encoded in the
    // format named by the file extension.
    if (path == null || n <= 0) {
      throw new IllegalArgumentException("Path cannot be null and n must be greater than 0");
    }

    BufferedImage imgOld = ImageIO.read(new File(path));
    if (imgOld == null) {
      throw new IOException("Could not read image from " + path);
    }

    int height = imgOld.getHeight();
    int width = imgOld.getWidth();
    int avgImg = width / n;
    Image[] created = new Image[n];
    BufferedImage tmpScr;
    ByteArrayOutputStream templateOutputStream = new ByteArrayOutputStream();

    try {
      for (int i = 0; i < n; i++) {
        if (i == n - 1) {
          tmpScr = imgOld.getSubimage(i * avgImg, 0, width - i * avgImg, height);
        } else {
          tmpScr = imgOld.getSubimage(i * avgImg, 0, avgImg, height);
        }
        // The format name is the text after the last dot of path, e.g. seal.png → png.
        String formatName = path.substring(path.lastIndexOf('.') + 1);
        ImageIO.write(tmpScr, formatName, templateOutputStream);
        created[i] = Image.getInstance(templateOutputStream.toByteArray());
        templateOutputStream.reset(); // Reset the stream for the next image
      }
    } finally {
      templateOutputStream.close();
    }

    return created;
  }


  /**
   * PDF中插入的图片 水印图片插到右边
   */
  public void stamperCheckMarkPDF(String infilePath, String outFilePath, String picPath)
      throws IOException, DocumentException {
    // Stamps one strip of the seal image per page, flush against the right edge and centered
    // vertically, so the strips line up across the page edges. The first page's size is used for
    // every page.
    if (infilePath == null || outFilePath == null || picPath == null) {
      throw new IllegalArgumentException(
          "Input file, output file, and picture path cannot be null");
    }
    PdfReader reader = null;
    PdfStamper stamper = null;
    try {
      reader = new PdfReader(infilePath);
      stamper = new PdfStamper(reader, new FileOutputStream(outFilePath));
      Rectangle pageSize = reader.getPageSize(1); // First page size
      float height = pageSize.getHeight();
      float width = pageSize.getWidth();
      int total = reader.getNumberOfPages();
      Image[] images = slicingImages(picPath, total);
      Image checkImg;
      PdfContentByte under;
      for (int i = 1; i <= total; i++) {
        under = stamper.getOverContent(i);
        checkImg = images[i - 1];
        // Example: page 595 × 842 with a strip 100 wide and 200 high → position (495, 321).
        checkImg.setAbsolutePosition(width - checkImg.getWidth(),
            height / 2 - checkImg.getHeight() / 2);
        under.addImage(checkImg);
      }
    } finally {
      if (stamper != null) {
        stamper.close();
      }
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * PDF中插入的图片 两张水印图片分两处插到右边
   */
  public void stamperCheckMarkPDF(String infilePath, String outFilePath, String picPath,
      String picPath2) throws IOException, DocumentException {
    // Same edge seal with two images, one strip of each per page, centered at 30% and 70% of the
    // page height.
    if (infilePath == null || outFilePath == null ||
        picPath == null || picPath2 == null) {
      throw new IllegalArgumentException(
          "Input file, output file, and picture paths cannot be null");
    }
    PdfReader reader = null;
    PdfStamper stamper = null;
    try {
      reader = new PdfReader(infilePath);
      stamper = new PdfStamper(reader, new FileOutputStream(outFilePath));
      Rectangle pageSize = reader.getPageSize(1); // First page size
      float height = pageSize.getHeight();
      float width = pageSize.getWidth();
      int total = reader.getNumberOfPages();
      Image[] images = slicingImages(picPath, total);
      Image[] images2 = slicingImages(picPath2, total);
      Image checkImg;
      PdfContentByte under;
      for (int i = 1; i <= total; i++) {
        under = stamper.getOverContent(i);
        if (images != null && i <= images.length) {
          checkImg = images[i - 1];
          checkImg.setAbsolutePosition(width - checkImg.getWidth(), height * 0.3f - checkImg.getHeight() / 2);
          under.addImage(checkImg);
        }
        if (images2 != null && i <= images2.length) {
          checkImg = images2[i - 1];
          checkImg.setAbsolutePosition(width - checkImg.getWidth(), height * 0.7f - checkImg.getHeight() / 2);
          under.addImage(checkImg);
        }
      }
    } finally {
      if (stamper != null) {
        stamper.close();
      }
      if (reader != null) {
        reader.close();
      }
    }
  }

  /** 保存附件 */
  private Map<String, String> saveReportAttachments(String reportCode, String dirPath, String filePath,String fileType,String date) {
    // Saves report attachments under <dirPath>/attachment. For a zip upload, it unpacks into
    // <SSE_REPORT_HOME>/temp/attachment (cleared first), copies the previous period's attachments,
    // then saves each unpacked file. Otherwise it only copies the previous period's attachments
    // and recounts them. An empty map means success; failures return stockCode and errorMsg.
    Map<String, String> result = new HashMap<>();
    try {
      File attachmentDir = new File(StorageGate.makePath(dirPath, "attachment"));
      // A folder that neither exists nor can be created fails at once.
      if (!attachmentDir.exists() && !attachmentDir.mkdirs()) {
        result.put("stockCode", reportCode);
        result.put("errorMsg", "无法创建目录："+attachmentDir.getPath());
        return result;
      }

      CrReport cr = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(date, "yyyy-MM-dd"));
      if (cr == null) {
        result.put("stockCode", reportCode);
        result.put("errorMsg", "报告不存在");
        return result;
      }

      // If the attachment is a zip file, proceed with decompression and
      // processing
      if (StringUtils.isNotEmpty(filePath) && filePath.toLowerCase().endsWith(".zip")) {
        
        // The shared temp folder is emptied before each unpack so earlier uploads do not mix in.
        String sseReportHome = SystemConfig.getInstance().getString("SSE_REPORT_HOME", "");
        String tempReportAttachPath = StorageGate.makePath(sseReportHome + File.separator + "temp", "attachment");

        File tempReportAttach = new File(tempReportAttachPath);
        if (!tempReportAttach.exists() && !tempReportAttach.mkdirs()) {
          logger.error("无法创建目录 ：" + tempReportAttach);
          result.put("stockCode", reportCode);
          result.put("errorMsg", "无法创建目录 ：" + tempReportAttach);
          return result;
        }

        AttFileUtils.clearDirectory(tempReportAttach);

        File zip = new File(filePath);
        try (InputStream input = new FileInputStream(zip)) {
          AttFileUtils.decompression(input, "GBK", tempReportAttachPath);
        } catch (IOException e) {
          logger.error("文件解压失败：" + e.getMessage());
          result.put("stockCode", reportCode);
          result.put("errorMsg", "文件解压失败：" + e.getMessage());
          return result;
        }

        // Only files at the top level of the unpacked folder are taken; subfolders are ignored,
        // and an upload with none fails.
        File[] uploadFiles = Optional.ofNullable(new File(tempReportAttachPath).listFiles(path -> !path.isDirectory())).orElse(new File[0]);
        if (uploadFiles.length == 0) {
          logger.error("附件文件异常，无附件文件：" + tempReportAttachPath);
          result.put("stockCode", reportCode);
          result.put("errorMsg", "附件文件异常，无附件文件");
          return result;
        }
        
        // 先从上期报告拿取历史附件
        String dateReport = AttFileUtils.getPreviousReportDate(fileType, date);
        // The previous period's attachments are copied first, so files from the upload are saved
        // over them.
        CrReport cr1 = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(dateReport, "yyyy-MM-dd"));
        if(cr1!=null) {
          neeqFileTypeService.savePreviousAttachments(cr1, attachmentDir, cr, null);
        }
        
      for (File uploadFile : uploadFiles) {
        neeqFileTypeService.saveInterFaceProcessFiles(attachmentDir, uploadFile, cr);
      }

        return result;
      }
      
      // 如果不是zip
      //先从上期报告拿取历史附件
        String dateReport = AttFileUtils.getPreviousReportDate(fileType, date);
        // Without a zip and without a previous report, nothing is copied and success is returned.
        CrReport cr1 = reportService.getReport(null, reportCode, fileType, DateUtil.parseDate(dateReport, "yyyy-MM-dd"));

        if (cr1 != null) {
          neeqFileTypeService.savePreviousAttachments(cr1, attachmentDir, cr, null);
          neeqFileTypeService.saveAttachmentCount(cr, attachmentDir);
        }
    } catch (Exception e) {
      e.printStackTrace();
      result.put("stockCode", reportCode);
      result.put("errorMsg", e.getMessage());
    }

    return result;
  }

}
