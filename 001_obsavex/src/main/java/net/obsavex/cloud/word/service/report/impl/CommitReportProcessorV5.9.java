package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.versioning.CmpKeyType;
import net.obsavex.xbrl.versioning.CompareContext;
import net.obsavex.xbrl.versioning.CompareResult;
import net.obsavex.xbrl.versioning.XbrlComparator;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.compression.ZipStream;

/**
 * <pre>
 * 报告正式生成处理类
 * </pre>
 */
public class CommitReportProcessorV5 extends HtmlReportSubProcessor
{
    /**
     *  LOG对象
     */
    private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);
	
    /**
     * 上期数比对生成XBRL信息
     * @param request 本期报告请求
     * @param dataPath 本期报告数据目录
     * @param handle 处理标识
     * @return 执行信息，执行成功返回空字符串
     */
    public String reportCompare(HtmlProcessRequest request,String dataPath, String handle)
    {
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
            if (!StringUtils.equals(reportType, "PB0001") && !StringUtils.equals(reportType, "PB0002") && !StringUtils.equals(reportType, "PB0003") && !StringUtils.equals(reportType, "PB0004")) {
            	logger.debug(handle + " - 上期数比对 - 报告类型非PB类定期报告，不支持上期数比对，因此，退出上期数比对处理");
                return message;
            }
            String xbrlDir = StorageGate.makePath(dataPath, "xbrl");
            File tmpDir = new File(xbrlDir);
            if (!tmpDir.exists()) {
            	tmpDir.mkdirs();
            }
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
            String preReportType = "SQ".concat(curReport.getReportType());
            CrTemplate preTemplate = templateService.getByReportTypeAndDate(preReportType, curTemplate.getIndustry(), curReport.getEndDate());
            if (preTemplate == null) {
            	logger.debug(handle + " - 上期数比对 - 未取到上期数报告模板，因此，将本期报告的模板作为上期数报告的模板");
                preTemplate = curTemplate;
            }
            logger.debug(handle + " - 上期数比对 - 上期数报告模板【TemplateId=" + preTemplate.getId() + "】");
            CrReport preReport = reportService.getReport(curReport.getCompId(), curReport.getStockCode(), "SQ".concat(curReport.getReportType()), curReport.getEndDate());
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
            String uuid = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
            map.put("handle", uuid);
            map.put("reportId", preReport.getId());
            map.put("pageId", "");
            map.put("userId", "1");
            map.put("cmp", Boolean.valueOf(true));
            HtmlProcessRequest htmlRequest = (HtmlProcessRequest)JSonHelper.readValue(JSonHelper.fromObject(map), HtmlProcessRequest.class);
            HtmlProcessResponse preResponse = this.processor.doExportXbrl(htmlRequest);
            logger.debug(handle + " - 上期数比对 - 上期数报告的XBRL文件生成完成");
            if (((HtmlProcessResponse)preResponse).getCode() == 500) {
                String msg = "上期数比对失败，生成上期报告XBRL文件时发生错误：" + ((HtmlProcessResponse)preResponse).getMessage();
                logger.error(handle + " - 上期数比对 - " + msg);
                return msg;
            }
            HtmlProcessResponse.FileDownload download = ((HtmlProcessResponse)preResponse).getFile();
            String[] factIds = new String[3];
            factIds[1] = ((HtmlProcessResponse)preResponse).getWhiteFactIDs();
            factIds[2] = ((HtmlProcessResponse)preResponse).getBlackFactIDs();
            String preDataPath = ReportUtil.getDataPath(preReport);
            String tmpXbrlFileName2 = download.getUuidFile();
            path = preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2);
            File preXbrlFile = new File(path);
            if (!preXbrlFile.exists()) {
                String msg = "上期数比对失败，上期数报告XBRL文件不存在" + "【" + preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2) + "】";
                logger.error(handle + " - 上期数比对 - " + msg);
                return msg;
            }
            String preXbrlFilePath = preDataPath.concat(File.separator).concat("tmp").concat(File.separator).concat(tmpXbrlFileName2);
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
            CompareResult compareResult = (CompareResult)compareResults.get(0);
            String compareFlag = "";
            if (!StringUtils.isEmpty(compareResult.getErrorMessage())) {
                String msg = "上期数比对失败，比对处理反馈错误信息：" + compareResult.getErrorMessage();
                logger.error(handle + " - 上期数比对 - 反馈错误信息：" + compareResult.getErrorMessage());
                return msg;
            }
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
            List extraInfos = this.reportService.findBySql("SELECT * FROM CR_REPORT_EXTRA WHERE REPORT_ID =" + storedReportId);
            if ((extraInfos == null) || (extraInfos.isEmpty())) {
                this.reportService.executeSql("INSERT INTO CR_REPORT_EXTRA(REPORT_ID,LAST_REPORT_COMPARE) VALUES('" + storedReportId + "','" + compareFlag + "')");
            }
            else {
                this.reportService.executeSql("UPDATE CR_REPORT_EXTRA SET LAST_REPORT_COMPARE = '" + compareFlag + "' WHERE REPORT_ID = " + storedReportId);
            }
            logger.debug(handle + " - 上期数比对 - 比对状态写入报告辅助信息表完成");
            String compareJsonInfo = FileUtils.readFileToString(new File(jsonFilePath), "UTF-8");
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
        loader.getHandlerContext().getOptions().setValidate(false);
        loader.load(v1Input);
        XbrlInstance v1 = XbrlHelper.getXbrlInstance(loader.getDocument(v1Uri));
        loader.load(inputSource2);
        XbrlInstance v2 = XbrlHelper.getXbrlInstance(loader.getDocument(v2Uri));
        TaxonomySet taxonomy = v2.getOwnerDTS();
        context.setOutputFileName(outputFileName);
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
}
