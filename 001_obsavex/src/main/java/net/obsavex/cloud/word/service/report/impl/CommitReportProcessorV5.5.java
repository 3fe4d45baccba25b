package net.obsavex.cloud.word.service.report.impl;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrPageStatus;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportPerm;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplatePage;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.orm.hibernate5.HibernateOptimisticLockingFailureException;
import org.springframework.util.FileCopyUtils;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.utils.JSonHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

    private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

    private HtmlProcessReportImport reportImport;

    private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap(3);

    private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");

    /**
     * 纳税申报表建报接口
     */
    private void createTaxReport(HtmlProcessRequest request) throws IOException {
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
            String md5key = MD5Util.md5(lockkey);
            RedisLock lock = systemService
                    .getRedisLock(RedisConstants.REDIS_DOING_HANDLE_PREFIX + md5key);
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
                        qvp.put("reportBeginDate", startDate);
                        qvp.put("reportEndDate", endDate);
                        qvp.put("calMode", mode);
                        qvp.put("fundTaxType", fundTaxType);
                        qvp.put("reportPeriod", reprtPrd);
                        Map<String, Integer> pageComplete = null;
                        //取数时，是否覆盖原有内容
                        qvp.setOverride(true);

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
                    String xbrlOutFileName = fullFilename + ".zip";
                    String excelOutFileName = fullFilename + ".xlsx";

                    //实例文档导出路径
                    String outXbrlFilePath = Paths.get(directoryPath, xbrlOutFileName).toString();//报告文件默认路径(.zip)
                    String outExcelFilePath = Paths.get(directoryPath, excelOutFileName).toString();//纳税申报表Excel文件路径
                    logger.debug("纳税申报表建报接口 - " + handle + " - 实例文档默认导出路径【" + outXbrlFilePath + "】");

                    response = validateReport(request);
                    if (500 == response.getCode()) {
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
                            boolean isAutoDir = SystemConfig.getInstance().getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
                            String errMsg = "";
                            int errCode = 0;

                            //Excel报告文件
                            request.addMetaValue("outFile", outExcelFilePath);
                            exportExcel(request);
                            String excelFinalPath = outExcelFilePath;
                            logger.debug("纳税申报表建报接口 - " + handle + " - Excel报告文件导出至默认路径完成【" + outExcelFilePath + "】");
                            int statusCode = checkDirectoryWritable(excelResultPath, isAutoDir);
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
                            Path temp_file_path = Paths.get(reportFilePath, "tmp", handle + ".zip");
                            Files.copy(temp_file_path, Paths.get(outXbrlFilePath), StandardCopyOption.REPLACE_EXISTING);
                            String xbrlFinalPath = outXbrlFilePath;
                            logger.debug("纳税申报表建报接口 - " + handle + " - XBRL报告文件导出至默认路径完成【" + outXbrlFilePath + "】");
                            statusCode = checkDirectoryWritable(xbrlResultPath, isAutoDir);
                            if (statusCode == 1) {
                                //指定路径可用，复制文件至指定路径
                                File source = new File(outXbrlFilePath);
                                //指定路径文件名以xml结尾，则直接解压至指定路径
                                if (xbrlResultPath.toLowerCase().endsWith("xml")) {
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
                    if (null != lock) {
                        String lockName = lock.getLockName();
                        lock.unlock();
                        logger.info("纳税申报表建报接口 - " + handle + " - 报告四要素锁解锁完成（VDH V5）。【" + lockName + "】");
                    }

                    redisTemplate.delete("taxreq:" + handle);
                    logger.debug("纳税申报表建报接口 - " + handle + " - 删除redis键【taxreq:" + handle + "】");
                }
            } else {
                logger.warn("纳税申报表建报接口 - " + handle + " - redis中存在相同的报告四要素锁[" + lock.getLockName() + "]，3秒后，请求重新推入工作队列，等待后续再次处理");
                Thread.sleep(3000);
                String reqStr = JSonHelper.fromObject(request);
                redisTemplate.opsForList().leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, reqStr);
            }

        } catch (Exception e) {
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

}
