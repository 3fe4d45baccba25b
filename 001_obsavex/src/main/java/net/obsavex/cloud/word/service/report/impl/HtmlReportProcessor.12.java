package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.TaskRuleValidator;
import net.obsavex.cloud.html.validation.XbrlInstanceBuilder;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import system.io.compression.ZipStream;
import system.xml.XmlBoolean;

@Transactional
public class HtmlReportProcessor implements RedisProcessor {

    static final Charset utf8Charset = Charset.forName("UTF-8");

    private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);

    private int count;
    private int index = -1;

    private ServerContext serverContext;

    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private CrRuleValueServiceI ruleValueService;

    private RuleLevelService ruleLevelService;

    private CrCompanyServiceI companyService;
    private TemplateServiceI templateService;
    private TemplatePageServiceI templatePageService;
    private CrPageStatusServiceI pageStatusService;

    private SystemService systemService;

    @Autowired
    private CrReportScheduleServiceI reportScheduleService;

    @Autowired
    private CrReportServiceI reportService;

    @Autowired(required = false)
    private ReportDirectServiceI reportDirectService;

    static final ActionType[] ACTION_TYPES = ActionType.values();
    private IdentifierService identifierService;

    private void saveValidateResult(CrReport report, Object messages) {
        String resultFile = ReportUtil.getValidateRusultFile(report);
        File file = new File(resultFile);
        // The old result file is removed first, so a run that finds no errors or warnings leaves
        // no stale result behind.
        if (file.exists()) {
            file.delete();
        }

        // Only a List of XbrlMessage is accepted; null or any other type returns after the old
        // file is deleted, with no counts saved.
        if (messages == null || (messages instanceof List<?>) == false)
            return;
        List<XbrlMessage> vms = (List<XbrlMessage>) messages;

        ValidateResult result = new ValidateResult();
        result.traceErrorTags(true);

        for (XbrlMessage msg : vms) {
            result.addError(msg, null);
        }

        if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
            this.ruleValueService.saveValidateInfo(result, report.getId(), this.identifierService);

            // Errors, all pages
            String pageFile = StorageGate.makePath(getReportRootPath(report), "Normal.page");
            // Maps each page id to the set of tags it contains. A tag found on several pages is
            // recorded under each of them.
            Map<String, Set<String>> pageMap = this.loadTemplatePageControls(pageFile); // 加载页面映射关系
            Map<String, Set<String>> cMap = new HashMap<>();

            // 报错页签
            for (String errorTag : (Set<String>) (Set) result.getErrorTags()) {
                for (Map.Entry<String, Set<String>> entry : pageMap.entrySet()) {
                    Set<String> ov = entry.getValue();
                    if (ov.contains(errorTag)) {
                        String key = entry.getKey(); // pageId
                        Set<String> set = cMap.get(key);
                        if (set == null) {
                            set = new HashSet<>();
                            cMap.put(key, set);
                        }
                        set.add(errorTag);
                    }
                }
            }
            // 记录出错的页签
            result.getRoot().setErrorPages(cMap.size() > 0 ? cMap : null);
        }

        String errorText = result.toJson();

        int errorCount = 0;
        // Counts are read from the JSON text instead of the result object. The number runs from
        // after the key up to the first comma, closing brace or space, e.g. "errorCount":12,"...
        // yields 12; a missing key leaves the count at 0.
        String txt = errorText;
        String SEPARATOR = "\"errorCount\":";
        int p = txt.indexOf(SEPARATOR);
        if (p >= 0) {
            txt = txt.substring(p + SEPARATOR.length());
            p = StringUtils.indexOfAny(txt, new char[] {',', '}', ' '});
            // p of 0 means no digits follow the key, so the count stays 0 rather than failing to
            // parse an empty string.
            if (p > 0)
                errorCount = Integer.valueOf(txt.substring(0, p));
        }

        int warningCount = 0;
        txt = errorText;
        SEPARATOR = "\"warningCount\":";
        p = txt.indexOf(SEPARATOR);
        if (p >= 0) {
            txt = txt.substring(p + SEPARATOR.length());
            p = StringUtils.indexOfAny(txt, new char[] {',', '}', ' '});
            if (p > 0)
                warningCount = Integer.valueOf(txt.substring(0, p));
        }

        // The report is rewritten when there are errors, or when its stored error count is
        // anything other than "0", so an earlier nonzero count is reset to 0 once a clean run is
        // saved.
        if (errorCount > 0 || "0".equals(report.getErrorInfo()) == false) {
            report.setErrorInfo(String.valueOf(errorCount));
            this.reportService.update(report);// 更新错误信息
        }

        // The result file is written only when there is at least one error or warning.
        if (errorCount > 0 || warningCount > 0) {
            File dataFolder = new File(ReportUtil.getDataPath(report));
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            String fullResultFile = ReportUtil.getValidateRusultFile(report);
            try {
                BufferedWriter bw =
                        new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullResultFile), "UTF-8"));
                bw.write(errorText);
                bw.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压实例文档
     * 
     * @param filename
     * @param folder
     * @return 返回解压后的文件名(不含路径)
     */
    private String unzipXmlEntry(String filename, String folder) throws IOException {
        ZipStream zip = new ZipStream(filename);
        Iterator<?> entries = zip.getEntries().iterator();
        String fileName;
        // 取第一个xml文件; 没有时返回null
        do {
            if (!entries.hasNext()) {
                return null;
            }
            fileName = (String) entries.next();
        } while (!StringUtils.endsWithIgnoreCase(fileName, ".xml"));

        InputStream is = zip.getEntry(fileName);
        // Any directory prefix inside the archive is dropped, so the file is written straight into
        // the target folder.
        if (fileName.lastIndexOf("/") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        String out = StorageGate.makePath(folder, fileName);
        File f = new File(out);

        /*
         * 自动创建父级目录
         */
        File f2 = new File(f.getParent());
        if (!f2.exists()) {
            f2.mkdirs();
        }

        FileOutputStream fileOutputStream = null;
        try {
            // The extracted file is scheduled for deletion six minutes later, which bounds how
            // long it may be used.
            serverContext.deleteWhen(out, 6, TimeUnit.MINUTES);
            fileOutputStream = new FileOutputStream(out);
            BufferedOutputStream outputStream2 = new BufferedOutputStream(fileOutputStream);
            IOUtil.copyCompletely(is, outputStream2);
            outputStream2.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 只有在该流不为空的情况下才进行关闭操作
            if (fileOutputStream != null) {
                try {
                    // 确保文件流是被关闭的
                    fileOutputStream.close();
                } catch (IOException e) {
                    // 关闭文件流出现的异常
                    e.printStackTrace();
                }
            }
        }
        // The source archive is deleted once extraction is attempted, even when the copy failed
        // and only printed the error.
        if (new File(filename).exists()) {
            new File(filename).delete();
        }
        return fileName;
    }

    /**
     * 清除报告数据目录中的json文件并重新初始化报告
     * 
     * @param report
     */
    private void initReportData(CrReport report) {
        // 删除数据目录中的json文件
        String dataPath = ReportUtil.getDataPath(report);
        File dataFolder = new File(dataPath);
        File[] fs = dataFolder.listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.isFile() && f.getName().endsWith(".json")) {
                    f.delete();
                }
            }
        }

        QViewParams params = new QViewParams();
        params.setReportType(report.getTemplateId().getReportType().getId());
        params.setReportEndDate(report.getEndDate());
        params.setCompId(report.getCompId());
        params.setOverride(false);
        params.setStockCode(report.getStockCode());
        params.setStockId(report.getStockCode());

        DefaultUser.findOpUser(params);
        try {
            this.reportService.initReport(report, params);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 导入及验证过程, 结果写入Redis
     */
    private HtmlProcessResponse processAndCache(HtmlProcessRequest request) throws IOException {
        // Results for the ajax poller are stored in a hash per user, keyed by request handle, and
        // the whole hash expires five minutes after the last write.
        String redisKey = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
        ReportContext rc = new ReportContext();

        CrReport report = this.reportService.getById(request.getReportId());
        if (report != null) {
            rc.report = report;

            /*
             * 上传成功时开始初始化reportdata文件
             */
            File f = new File(request.getFileName());
            // Report data is re-initialised only when the uploaded file exists; otherwise existing
            // JSON data is kept.
            if (f.isFile() && f.exists()) {
                this.initReportData(report);
            }
        }

        // Runs even when no report was found, so report may be null here.
        this.updatePageContent(report);

        /*
         * 上传成功时开始处理实例文档
         */
        HtmlProcessResponse response = importReport(request, rc);
        // An import failure or null response is cached and returned before any template loading.
        if (response == null || response.getCode() == 500) { // 出错
            this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(response));
            this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
            return response;
        }

        rc.response = response;

        // 取实例文档成功
        XbrlInstance xbrl = (XbrlInstance) response.getAttribute("XBRL");

        CrReport tmpReport = rc.report;

        String reportRootPath = getReportRootPath(tmpReport);
        String templateFile = StorageGate.makePath(reportRootPath, "Normal_tpl.xml");
        // Template, mapping and template.ini failures are all rethrown as IOException, and nothing
        // is written to Redis on that path.
        try {
            // 加载模板及映射
            this.loadTemplate(templateFile);
            String mappingFile = StorageGate.makePath(reportRootPath, "Normal.map");
            DocumentMapping documentMapping = this.loadMapping(mappingFile);

            /*
             * 将template.ini中的配置应用到映射DocumentMapping
             */
            IniReader configIni = this.loadTemplateConfig(StorageGate.makePath(reportRootPath, "template.ini"));
            this.applyTemplateConfig(configIni, documentMapping);
        } catch (Exception e) {
            throw new IOException(e);
        }

        if (xbrl != null) {
            // NO_JSON marks an XBRL instance import, which is validated directly; otherwise the
            // upload is treated as an htm import.
            boolean noJson = response.getBoolean("NO_JSON", false);
            if (noJson) { // XBRL导入
                try {
                    CrReport reportX = tmpReport;
                    if (reportX.getActionType() == null) {
                        reportX.setActionType(2);
                        this.reportService.saveOrUpdate(reportX);
                    } else {
                        // Action type is a bit set; bit value 2 marks the XBRL validate action. OR
                        // adds it without clearing other bits, e.g. 5 becomes 7, and the report is
                        // saved only when the bit was not already set.
                        int val = (int) reportX.getActionType();
                        int e = 2;
                        if ((val & e) != e) {
                            reportX.setActionType((val | e)); // combo add
                            this.reportService.saveOrUpdate(reportX);
                        }
                    }
                    // 2. validate action
                    rc.xbrlInstance = xbrl;

                    response = this.processValidateRequest(request, rc);
                    this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(response));
                    this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
                    return response;
                } catch (Throwable t) {
                    t.printStackTrace();

                    response.setCode(500);
                    response.setMessage("执行实例文档校验和入库是发生异常，请联系业务支持！" + t.getMessage());

                    this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(),
                            JSonHelper.fromObject(response));
                    this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
                    return response;
                }
            } else // "*.htm"
            {
                /*
                 * 一般的校验性导入 ■ 移除 VALIDATE action.
                 */
                CrReport reportX = tmpReport;
                if (reportX.getActionType() != null) {
                    int val = (int) reportX.getActionType();
                    int e = 2;
                    if ((val & e) == e) {
                        // XOR clears the validate bit, and it runs only after the check above
                        // proves the bit is set, e.g. 7 becomes 5. Used on its own, XOR would set
                        // a cleared bit instead.
                        reportX.setActionType((val ^ e)); // combo remove
                        this.reportService.saveOrUpdate(reportX);
                    }
                }

            }
        } // end of "xbrl != null"

        // Validation runs without the report context, whether or not an instance was found.
        HtmlProcessResponse r = this.doValidate(request, null);

        r.setFileInput(response.getFileInput());

        this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(r));
        this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
        return r;
    }

    /*
     * 出错时将异常信息写入Redis, 并始终发送通知
     */
    private HtmlProcessResponse processSafely(HtmlProcessRequest request) throws IOException {
        try {
            // Any failure, including errors, becomes a 500 response under the response key, and
            // the finally block publishes the handle on the response topic in every case, so
            // listeners are always told.
            return this.processAndValidate(request);
        } catch (Throwable t) {
            HtmlProcessResponse ret = new HtmlProcessResponse();
            ret.setHandle(request.getHandle());
            ret.setCode(500);
            ret.setMessage("导入及验证过程中发生异常: " + t.getMessage());

            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();
            this.redisTemplate.boundValueOps(respKey).set(toJson2(ret), 5, TimeUnit.MINUTES);

            t.printStackTrace();
        } finally {
            // 通知
            this.redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
        }
        // Null is returned after a caught failure; the stored Redis value carries the outcome.
        return null;
    }

    private HtmlProcessResponse processAndValidate(HtmlProcessRequest request) throws IOException {
        ReportContext rc = new ReportContext();
        HtmlProcessResponse ret = this.importReport(request, rc);
        // A 500 from import is stored and returned before validation; a null import result still
        // goes on to validation.
        if (ret != null && ret.getCode() == 500) {
            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();

            this.redisTemplate.boundValueOps(respKey).set(toJson2(ret), 5, TimeUnit.MINUTES);
            return ret;
        }

        HtmlProcessResponse ret1 = null;
        String message = null;
        try {
            ret1 = this.doValidate(request, rc);
        } catch (Throwable t) {
            t.printStackTrace();
            message = t.getMessage();
        }

        if (ret1 != null) {
            if (ret1.getCode() == 500) {
                String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                        .toString();
                this.redisTemplate.boundValueOps(respKey).set(toJson2(ret1), 5, TimeUnit.MINUTES);
            } else {
                // 报表直连功能:保存校验结果
                if (reportDirectService != null) {
                    Object obj = ret1.getAttribute("dataValidate");
                    // A missing dataValidate attribute counts as true.
                    boolean dataValidate = obj != null ? XmlBoolean.valueOf(obj) : true;
                    reportDirectService.saveDirectResult(request, rc.report, dataValidate, rc.validateResult);
                }

                String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                        .toString();
                this.redisTemplate.boundValueOps(respKey).set(toJson2(ret1), 5, TimeUnit.MINUTES);
            }
            return ret1;
        } else {
            HtmlProcessResponse response = new HtmlProcessResponse();
            response.setHandle(request.getHandle());
            response.setCode(500);
            response.setMessage("验证时发生异常，无验证结果: " + message);

            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();
            this.redisTemplate.boundValueOps(respKey).set(toJson2(response), 5, TimeUnit.MINUTES);
            // This returns the import result, not the error response built just above; the 500
            // response reaches callers only through Redis.
            return ret;
        }
    }

    void applyTemplateConfig(IniReader configIni, DocumentMapping documentMapping) {
        if (configIni == null || documentMapping == null)
            return;
        try {
            // A mapping that already holds a template config is left unchanged, and the save-nils
            // and label steps below are skipped too.
            if (documentMapping.getTemplateConfig() != null)
                return;
            documentMapping.setTemplateConfig(configIni);
        } catch (Throwable t) {
            logger.error("mapping.setTemplateConfig(), xbrl-word.jar is old, need 2019.02.15 version.");
        }

        // 1. Apply save-nils
        String sn = configIni.getValue("common", "save-nils");
        if (StringUtils.isEmpty(sn) == false) {
            // save-nils can only turn nil saving on; a false value leaves the mapping as it was.
            if (XmlBoolean.valueOf(sn)) {
                documentMapping.setSaveNils(true);
            }
        }

        List<String> labels = configIni.getKeys("concept_label");
        if (labels == null || labels.size() <= 0)
            return;

        Map<String, String> map = new ConcurrentHashMap<>();
        for (String k : labels) {
            String v = configIni.getValue("concept_label", k);
            // Blank labels are skipped and values are trimmed; the label map is set only when at
            // least one label remains.
            if (v == null || StringUtils.isEmpty(v.trim()))
                continue;
            map.put(k, v.trim());
        }

        if (map.size() > 0)
            documentMapping.setConceptRedefinedLabel(map);
    }

    static String buildDoingKey(ActionType actionType) {
        return buildDoingKey(actionType, 0);
    }

    /**
     * The key has the form prefix + action name + ":" + yyyyMMddHH, so marks are grouped by hour.
     * A negative diffAddHours reaches a past hour, e.g. -1 at 14:xx gives hour 13.
     */
    static String buildDoingKey(ActionType actionType, int diffAddHours) {
        // A null action gives an empty key, which callers treat as "do not mark".
        if (actionType == null)
            return "";

        StringBuilder s = new StringBuilder(30).append(RedisConstants.REDIS_DOING_HANDLE_PREFIX)
                .append(actionType.name());
        s.append(":");

        Date d = new Date();
        if (diffAddHours != 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.HOUR_OF_DAY, diffAddHours);
            d = c.getTime();
        }

        String t = DateUtil.dateToString(d, "yyyyMMddHH");
        s.append(t);
        return s.toString();
    }

    String markDoing(HtmlProcessRequest request) {
        return markDoing(request, true);
    }

    /**
     * 保存 正在上传或校验等重要动作 标志到Redis.
     * 
     * @param request
     * @return 返回保存到Redis中的Key
     */
    String markDoing(HtmlProcessRequest request, boolean init) {
        if (request == null || StringUtils.isEmpty(request.getReportId()) || request.getActionType() == null)
            return null;

        String key = buildDoingKey(request.getActionType());
        if (StringUtils.isEmpty(key))
            return null;

        // The hash value is the attempt number, which is retry count plus one, so the first
        // attempt stores 1.
        this.redisTemplate.boundHashOps(key).put(request.getReportId(), request.getRetryTimes() + 1);
        request.setRedisDoingKey(key);

        // Each report also gets its own key, the hourly key plus the report id, holding the start
        // time and expiring after 60 minutes.
        String valueKey = new StringBuilder(key).append(request.getReportId()).toString();
        BoundValueOperations<String, String> ops = this.redisTemplate.boundValueOps(valueKey);
        // The pattern hh gives a 12-hour clock, so morning and afternoon times look the same.
        ops.set((DateUtil.dateToString(new Date(), "hh:mm:ss")));
        ops.expire(60, TimeUnit.MINUTES);
        return key;
    }

    void clearDoing(HtmlProcessRequest request) {
        // Clears using the key saved on the request by markDoing, so marks made in an earlier hour
        // are still found.
        String key = request.getRedisDoingKey();
        if (StringUtils.isEmpty(key))
            return;

        if (request == null || StringUtils.isEmpty(request.getReportId()))
            return;

        this.redisTemplate.boundHashOps(key).delete(request.getReportId());

        String key2 = new StringBuilder(key).append(request.getReportId()).toString();
        this.redisTemplate.delete(key2);
    }

    private Response updateOfficeData(HtmlProcessRequest request) {
        HtmlProcessResponse ret = new HtmlProcessResponse();
        ret.setHandle(request.getHandle());

        String reportId = request.getReportId();
        CrReport report = this.reportService.getById(reportId);
        if (report == null) {
            ret.setHandle(request.getHandle());
            ret.setCode(500);
            ret.setMessage("报告已删除!");

            String key = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
            this.redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(ret));
            this.redisTemplate.expire(key, 5, TimeUnit.MINUTES);
            return null;
        }

        this.updatePageContent(report);
        Date mappingToDate = null;
        if (this.reportScheduleService != null) {
            CrReportSchedule schedule = this.reportScheduleService.getById(reportId);
            if (schedule != null) {
                // Office data is mapped up to the day before the schedule's field day.
                mappingToDate = DateUtils.addDays(schedule.getFieldDay(), -1); // 填报日-1
            }
        }

        /**
         * 主线程处理.
         */
        ReportUtil.buildOfficeData(report, mappingToDate);
        String key = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
        this.redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(ret));
        this.redisTemplate.expire(key, 5, TimeUnit.MINUTES);
        return null;
    }

    protected Map<String, Object> getParameters(IniReader ini) {
        // Section "param"
        return this.getSectionValues(ini, "param");
    }

    protected Map<String, Object> getSectionValues(IniReader ini, String section) {
        if (ini == null) {
            // Returns null, not an empty map, when the ini or the section has no keys.
            return null;
        }

        List<String> keys = ini.getKeys(section);
        if (keys == null || keys.size() == 0) {
            return null;
        }

        Map<String, Object> values = new HashMap<String, Object>();
        for (String key : keys) {
            values.put(key, ini.getValue(section, key));
        }
        return values;
    }

    /**
     * 解析表外事实信息.
     * 
     * @param request
     * @throws IOException
     */
    protected void parseOfficeFile(HtmlProcessRequest request) throws IOException {
        try {
            // Checked IOExceptions pass through unchanged; any other exception is wrapped in
            // IOException.
            new OfficeFileParseProcessor(this).build(request);
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected void compareReport(HtmlProcessRequest request) throws IOException {
        try {
            new ReportCompareProcessor(this).build(request);
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected void initDbRuleValidator(HtmlProcessContext context) {
        try {
            // Task rules run only when the rule table exists and the context has xdb params with a
            // task id.
            if (!this.systemService.isTableExists("CR_TASK_RULE_MSG"))
                return;

            if (context == null)
                return;
            if (context.getXdbParams() == null) {
                logger.error("first init HtmlProcessContext.xdbParams");
                return;
            }
            if (StringUtils.isEmpty(context.getXdbParams().getTaskId()))
                return;

            // 1. init rule list
            TaskRuleValidator taskRuleValidator = new TaskRuleValidator();
            if (!taskRuleValidator.init(this.reportService, context)) {
                return;
            }

            // 2.first execute
            IXbrlBuilder xbrlBuilder = context.getXbrlBuilder();
            // The first validation pass needs an XbrlInstanceBuilder; any other builder skips it.
            if (!(xbrlBuilder instanceof XbrlInstanceBuilder))
                return;
            taskRuleValidator.validate((XbrlInstanceBuilder) xbrlBuilder);

        } catch (Throwable e) {
            logger.error("init task rule validator: ", e);
        }
    }
}
