package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.word.util.ReportUtil;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.utils.JSonHelper;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

	private HtmlProcessReportImport reportImport;

	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

	private void commitReport(HtmlProcessRequest request) throws IOException {
		HtmlProcessResponse response = new HtmlProcessResponse();
		Map<String, Object> CRLoginfo = new HashMap<String, Object>();
		String uuid = request.getHandle();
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
		// The handle comes from the request, so the built directory must stay under the report
		// home's "zs" folder before anything is created there.
		ensureWithin(SystemConfig.getReportHome() + File.separator + "zs", dataPath);
		if (!new File(dataPath).exists()) {
			boolean f = false;
			try {
				f = new File(dataPath).mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When the result directory cannot be created, the failure is published through Redis,
			// because no response.json can be written. The processing key gets code "99" and lives
			// one hour. Sync callers also get an entry in the shared sync hash, whose expiry is
			// reset to five minutes on every write.
			if (!f) {
				logger.error("Excel导入建报接口 - " + uuid + " - 创建处理结果文件(response.json)的存储路径失败【" + dataPath + "】");
				Map<String, String> returnMap = new HashMap<>();
				returnMap.put("requestUUID", uuid);
				returnMap.put("processMessage", "创建处理结果文件(response.json)的存储路径失败【" + dataPath + "】");
				returnMap.put("processCode", "99");
				String json = JSonHelper.fromObject(returnMap);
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
		request.addMetaValue("dataPath", dataPath);
		// Processing runs with a fixed admin user whose id is "1". That id is recorded as the
		// operator in the operation log.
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
		// The reserved fields follow the pipe-separated layout declared in "title". reserved4
		// starts as "|" and is filled later as "<verify result>|<compare info>".
		CRLoginfo.put("reserved1", String.valueOf(uuid + "|" + contextIdentifier));
		CRLoginfo.put("reserved2", String.valueOf(
				reportType + "|" + reportEndDate + "|" + export + "|" + sync + "|" + noHtml + "|" + needDirect));
		CRLoginfo.put("reserved3", String.valueOf(filePath));
		CRLoginfo.put("reserved4", "|");
		logger.debug("Excel导入建报接口 - " + uuid + " - 操作日志对象初始化完成【oprId=" + oprId + "】");
		try {
			String requestLock = fundCode + "," + contextIdentifier + "," + fundName + "," + reportType + ","
					+ reportEndDate;
			// 简单版本只需Excel内的信息即可加锁
			if (StringUtils.equals(isSimpleVersion, "1")) {
				// In the simple version only contextIdentifier, reportType and reportEndDate take
				// part in the lock. This matches the comment above: those come from the Excel
				// itself.
				requestLock = contextIdentifier + "," + reportType + "," + reportEndDate;
			}
			// The lock key combines the report identity with the file's MD5. The same report
			// imported from a different file therefore gets a different lock, and only identical
			// re-submissions are serialized.
			String requestKey = MD5Util.md5(requestLock); // 基金标识key
			String file_md5 = MD5Util.md5File(filePath);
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
						// A thrown exception is turned into code 500, so it takes the same failure
						// path as a 500 response.
						thisResponse = commitReport3(request);
					} catch (Exception e) {
						e.printStackTrace();
						thisResponse.setCode(500);
						thisResponse.setMessage("发生异常【" + e.getMessage() + "】");
					}

					if (500 == thisResponse.getCode()) {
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
						String reportId = request.getReportId();
						String path = ReportUtil.getDataPath(reportService.getById(reportId));
						String gbrPath = "";
						if (StringUtils.equals(isSimpleVersion, "1")) {
							// The simple version keeps attachments under this request's data
							// directory; the full version uses the report's own data path. They
							// are copied into the report path below.
							gbrPath = dataPath;
						} else if (StringUtils.equals(isSimpleVersion, "0")) {
							gbrPath = path;
						} else {
							gbrPath = path;
						}
						// 保存附件
						Map attResult = saveReportAttachments(contextIdentifier, gbrPath, request.getMetaValue("attFilePath"), reportType, reportEndDate);
						// Any non-empty result from saving attachments is a failure, and its
						// errorMsg becomes part of the 11015 response.
						if (attResult != null && !attResult.isEmpty()) {
							String errorMsg = (String) attResult.get("errorMsg");
							String flagCode11015 = "11015";
							String flagMessage11015 = "导入Excel建报失败：" + errorMsg;
							handleImportFailure(request, CRLoginfo, xmAccounting, verifyFlag, flagMessage11015,
									flagCode11015, uuid, errorMsg);
							return;
						} else {
							logger.info("Excel导入建报接口附件导入成功。");
						}
						// 简单版：把附件目录复制到报告的数据目录
						if (StringUtils.equals(isSimpleVersion, "1")) {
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
						thisResponse2 = processReportCommit(request);
					} catch (HibernateOptimisticLockingFailureException e) {
						e.printStackTrace();
						thisResponse2.setCode(500);
						thisResponse2.setMessage("因同时执行相同请求，数据发生冲突，请重试。");
					} catch (Exception e) {
						e.printStackTrace();
						thisResponse2.setCode(500);
						thisResponse2.setMessage("发生异常【" + e.getMessage() + "】");
					}
					if (500 == thisResponse2.getCode()) {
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

					xmAccounting = thisResponse2.getMessage();
					JSONObject obj = JSONObject.parseObject(xmAccounting);

					int errorSum = 0;
					// The verification message must be JSON with a "total" object. A missing
					// errorCount counts as zero errors, so the report is then treated as verified.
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
					// reportEndDate must be in "yyyy-MM-dd" form. Fewer than three parts throws
					// ArrayIndexOutOfBoundsException, which the outer catch reports as failure.
					// For example, "2023-06-30" gives <export path>/2023/0630/<reportType>.
					String[] fileSplit = reportEndDate.split("-");
					// 判断存储路径
					xbrlFileName = xbrlFileName + File.separator + fileSplit[0] + File.separator + fileSplit[1]
							+ fileSplit[2] + File.separator + reportType;
					ensureWithin(exportBase, xbrlFileName);
					request.addMetaValue("outPath", xbrlFileName);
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
						String targetPath = StorageGate.makePath(xbrlFileName, compareFilePath + "." + "zip");
						ensureWithin(xbrlFileName, targetPath);
						FileUtils.copyFile(xbrlzips, new File(targetPath));
						logger.debug("Excel导入建报接口 - " + uuid
								+ " - 实例文档导出至临时目录完成【" + targetPath + "】");
						// RS and MA report types export only the zip. Html, Word and optional Pdf
						// are produced for all other types.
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
							processor.doExportWord(request);
							logger.debug("Excel导入建报接口 - " + uuid + " - Word导出至临时目录完成【" + targetDocPath
									+ "】");
							boolean isExportPdf = Boolean
									.valueOf(SystemConfig.getInstance().getString("IS_EXPORT_PDF", "false"));
							if (isExportPdf) {
								// Type "3" switches doExportWord to Word-to-Pdf conversion. The
								// request is otherwise reused, so EXPORT_FILE_NAME is reset to the
								// .pdf target first.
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
						submitDirectRequest(request, reportService.getById(request.getReportId()), uuid);
						logger.debug("Excel导入建报接口 - " + uuid + " - 直连报送数据写入请求表完成。");
					}

					/** 3.上期数比对 **/
					String compareMessage = reportCompare(request, dataPath, uuid);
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
					CRLoginfo.put("reserved4", String.valueOf(result + "|" + compareinfo));
					// On success reserved5 keeps the full success message. Failure paths pass
					// their message through truncateForDisplay.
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
					logger.debug("Excel导入建报接口 - " + uuid + " - Redis锁解锁完成。");
					// b. 删除处理中
					redisTemplate.delete(RedisConstants.REDIS_ZSREQ_PREFIX + uuid);
					logger.debug("Excel导入建报接口 - " + uuid + " - 【处理中】Redis键删除完成。");
				}
			} else {
				logger.warn("Excel导入建报接口 - " + uuid + " - 加Redis锁失败(" + lock.getLockName() + ")，请求重新推入工作队列。");
				// The 3-second pause before pushing back onto the validate queue keeps a held lock
				// from causing a tight retry loop.
				Thread.sleep(3000);
				String json = JSonHelper.fromObject(request);
				redisTemplate.opsForList().leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, json);
			}
		} catch (Exception e) {
			// 5.异常处理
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
			redisTemplate.delete(RedisConstants.REDIS_ZSREQ_PREFIX + uuid);
		}
	}

	/**
	 * Rejects any path that, once canonicalized, is neither the base directory itself nor inside
	 * it. Canonical form resolves "..", "." and symlinks, so "base/a/../../x" is caught. The
	 * separator is appended before the prefix test so that a sibling such as "/data/zs2" does not
	 * pass as inside "/data/zs".
	 */
	private static void ensureWithin(String base, String path) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(path).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("路径超出目录范围【" + path + "】");
		}
	}

}
