/*
 * Builds report files from stored templates and records each as an SrReportInstance. Excel
 * templates (EXCEL, XLSM) are filled by Db2Excel and Word templates by WordBuilder, and the bytes
 * are written under the SSE_REPORT_HOME directory. buildWordTimer is the timed entry point: under
 * a Redis lock it walks every form, shifts today back over working days, decides whether a week,
 * month, season or year has just ended, and builds that period once. build, update and
 * updateFilingLetter share one path: generate bytes, create or refresh the record where needed,
 * optionally save a .spread JSON view for small Excel output, then write the file. Configuration,
 * named connections and the rest/work-day calendar are loaded on first use and cached on the bean.
 */
package net.obsavex.cloud.form.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.form.model.SrReportForm;
import net.obsavex.cloud.form.model.SrReportInstance;
import net.obsavex.cloud.form.service.SrReportFormService;
import net.obsavex.cloud.form.service.SrReportInstanceService;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrRestDay;
import net.obsavex.cloud.word.service.report.CrRestDayServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.db.storage.Db2Excel;
import net.obsavex.xbrl.db.storage.Db2ExcelRequest;
import net.obsavex.xbrl.db.storage.Db2ExcelResponse;
import net.obsavex.xbrl.db.storage.XdbConnection;
import net.obsavex.xbrl.excel.spreadjs.BuildOptions;
import net.obsavex.xbrl.excel.spreadjs.SpreadBuilder;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.WordBuilder;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.ConfigConnection;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * 问询函加载、生成类
 */
@Service("reportInstanceBuilder")
public class ReportInstanceBuilder {

    @Autowired
    private SrReportFormService reportFormService;

    @Autowired
    private SrReportInstanceService reportInstanceService;

    @Autowired
    private CrRestDayServiceI restDayService;

    /**
     * Flat system configuration, null until initConfig first runs; this null check is what makes
     * initialization happen once, and the map supplies SSE_REPORT_HOME and the jdbc.* keys.
     */
    private Map<String, String> config = null;
    /**
     * Named database connections handed to WordBuilder, keyed by the prefix before jdbc.* in the
     * configuration, with "default" for the bare keys; filled together with config.
     */
    private Map<String, ConfigConnection> connections = null;

    /**
     * Used only for the single lock key that keeps overlapping timer runs from building the same
     * reports.
     */
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Must run before anything reads config or connections, and update and updateFilingLetter call
     * it first. config is assigned before buildConnections because that method reads it.
     */
    private void initConfig() {
        if (config == null) {
            config = SystemConfig.getConfigValues();
            connections = this.buildConnections();
            XdbConnection dbConnection = new XdbConnection();
            dbConnection.setDriverClass(config.get("jdbc.driverClassName"));
            dbConnection.setUrl(config.get("jdbc.url"));
            dbConnection.setUserName(config.get("jdbc.username"));
            dbConnection.setPassword(config.get("jdbc.password"));
        }
    }

    /**
     * 获取redis锁
     * 
     * @return
     */
    private boolean tryAcquireLock() {
        // The bound operations all target one fixed key, so every node contends for the same
        // entry.
        BoundValueOperations<String, String> ops = redisTemplate.boundValueOps(RedisConstants.REDIS_LOCK_KEY);

        // Setting only when absent is a single call, so only one node can take the lock.
        Boolean acquired = ops.setIfAbsent("1");
        // 如果没有锁，则添加
        if (Boolean.TRUE.equals(acquired)) {
            // The expiry is applied after the key is written, so the lock disappears on its own
            // after 120 minutes if releaseLock is never reached.
            ops.expire(120, TimeUnit.MINUTES);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 释放redis锁
     * 
     * @return
     */
    private boolean releaseLock() {
        // Removes the lock key outright; the return value is always true.
        redisTemplate.delete(RedisConstants.REDIS_LOCK_KEY);
        return true;
    }

    /**
     * 定时生成周报、月报、年报、季报
     */
    public void buildWordTimer() {
        // Another run holds the lock, so this call returns at once without building anything.
        if (!tryAcquireLock()) {
            return;
        }
        // The finally block releases the lock even when a build throws, so the next run does not
        // wait out the expiry.
        try {
            buildTimedReports();
        } finally {
            // 获取到锁之后，执行任务完成之后，要释放此锁。 不释放，锁会在2个小时之后失效
            releaseLock();
        }
    }

    /**
     * For each enabled form with a template, moves the current time back by the form's timerDay
     * working days. It builds only when that shifted day ends the form's period and no instance
     * exists for that day yet.
     */
    private void buildTimedReports() {
        List<SrReportForm> reportForms = this.reportFormService.find();
        Calendar nowDate = null;
        Date markDate = null;
        // One map is reused across forms. build consumes it during the call, and createInstance
        // copies it into JSON, so clearing it for the next form does not change saved instances.
        Map<String, Object> parameters = new HashMap<String, Object>();
        if (reportForms != null && reportForms.size() > 0) {

            for (SrReportForm form : reportForms) {
                // Only the exact value "T" enables a form; any other value is skipped.
                if (!form.getEnabled().equals("T")) //未启用的忽略
                    continue;
                if (form.getContent() == null)
                    continue;
                parameters.clear();
                String period = form.getPeriod();
                // A fresh Calendar is taken for each form because advanceToWorkDay moves it in
                // place.
                nowDate = Calendar.getInstance();
                // Before the configured hour nothing is built; later runs that day pass this test
                // too, and the instance lookup below stops them from building twice.
                if (nowDate.get(Calendar.HOUR_OF_DAY) < form.getTimerHour()) //小时未到
                    continue;

                // With direction -1 the date moves backwards. Example: a weekly form with timerDay
                // 1, run on an ordinary Monday, steps back one day to Sunday, which passes the
                // Sunday test below, so the week ending that Sunday is built on Monday.
                advanceToWorkDay(nowDate, form.getTimerDay(), -1, period);
                //周报（每周日生成）、月报（每月最后一天生成）、季报、年报；
                if ("week".equals(period)) {
                    if (nowDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        continue;
                    }
                    // For weekly forms the previous mark date is exactly seven days before the
                    // period-end Sunday.
                    markDate = org.apache.commons.lang.time.DateUtils.addDays(nowDate.getTime(), -7); //date 比 nowDate少7天
                } else if ("month".equals(period)) {
                    if (!DateUtil.isLastDayOfMonth(nowDate.getTime()))
                        continue;
                    // The monthly reference goes seven days back and then one month back from the
                    // month-end day, and DateUtil.gotoLastDayOfMonth is then applied to it.
                    markDate = org.apache.commons.lang.time.DateUtils
                            .addDays(nowDate.getTime(), -7);
                    markDate = org.apache.commons.lang.time.DateUtils.addMonths(markDate, -1);
                    DateUtil.gotoLastDayOfMonth(markDate);
                } else if ("season".equals(period)) { //取每年的 3,6,9,12月
                    // Calendar.MONTH is zero-based: June is 5, plus one gives 6, and 6 % 3 is 0,
                    // so the last day of June passes while the last day of May (4 + 1 = 5) does
                    // not.
                    if (!DateUtil.isLastDayOfMonth(nowDate.getTime())
                            || (nowDate.get(Calendar.MONTH) + 1) % 3 != 0)
                        continue;
                    markDate = org.apache.commons.lang.time.DateUtils
                            .addDays(nowDate.getTime(), -7);
                    // The same as monthly, but the reference moves three months back.
                    markDate = org.apache.commons.lang.time.DateUtils.addMonths(markDate, -3);
                    DateUtil.gotoLastDayOfMonth(markDate);
                } else if ("year".equals(period)) {
                    // Yearly forms fire only when the shifted day is 31 December, and the
                    // reference date is one year earlier.
                    if (nowDate.get(Calendar.MONTH) != Calendar.DECEMBER
                            || nowDate.get(Calendar.DAY_OF_MONTH) != 31)
                        continue;
                    markDate = org.apache.commons.lang.time.DateUtils.addYears(nowDate.getTime(), -1);
                } else
                    continue;
                // The mark date is the shifted period-end day, not the run day, so the stored
                // period names the period being reported.
                String dateFmt = DateUtil.toShortDate(nowDate.getTime());
                // Parsing the yyyy-MM-dd string drops the time of day, so the lookup compares
                // against the period createInstance stores from the same string. A hit means this
                // period was already built.
                SrReportInstance oldInstance = this.reportInstanceService.getInstance(form.getId(),
                        DateUtil.parseDate(dateFmt, "yyyy-MM-dd"));
                if (oldInstance != null)
                    continue;
                parameters.clear();
                parameters.put("REPORT_MARK_DATE", dateFmt);
                parameters.put("REPORT_MARK_DATE_PREV", DateUtil.toShortDate(markDate));
                // build always creates a new instance record, so without the lookup above each
                // later run on the same day would add another copy.
                this.build(form, parameters);
            }
        }
    }

    /**
     * 查看最新报表
     * 
     * @param form
     * @param params
     * @return
     */
    public SrReportInstance build(SrReportForm form, Map<String, Object> params) {
        // Passing null makes update create and save a new instance instead of refreshing an
        // existing one.
        return update(form, params, null);
    }

    /**
     * 更新办文时的文件情况
     * 
     * @param form
     * @param params
     * @param instance
     */
    public void updateFilingLetter(SrReportForm form, Map<String, Object> params, SrReportInstance instance) {
        // Regenerates the file into the path already stored on the instance and leaves the record
        // and any .spread file untouched. instance must be non-null whenever generation succeeds,
        // since its URL is read.
        if (form.getContent() == null)
            return;
        initConfig();

        FastByteArrayOutputStream out = null;
        // EXCEL and XLSM templates go through Db2Excel; every other type, including null, is
        // treated as Word.
        if ("EXCEL".equals(form.getType()) || "XLSM".equals(form.getType())) {
            out = this.generateExcel(form, params);
        } else {
            out = this.generateWord(form, params);
        }

        // A null stream means generation failed, and then nothing is written.
        if (out != null) {
            InputStream inputStream = out.getInputStream();
            //设置存放路径
            String dest = config.get("SSE_REPORT_HOME") + "/" + instance.getInstanceUrl();

            // The directory is everything before the last slash. For example, home +
            // "/reports/P/123/a.docx" gives the home + "/reports/P/123" folder, which is created
            // with its parents if absent.
            String dir = dest.substring(0, dest.lastIndexOf("/"));
            File folder = new File(dir);
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdirs();
            }

            // Any existing file is removed first so the new bytes replace it completely.
            if (new File(dest).exists())
                new File(dest).delete();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dest);
                BufferedOutputStream bfos = new BufferedOutputStream(fos);
                // Copies the whole generated stream. Closing fos in finally also releases the file
                // handle when the copy fails.
                IOUtil.copyCompletely(inputStream, bfos);
                bfos.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 生成问询函动态报表
     * 
     * @param form
     * @param params
     * @return
     */
    public SrReportInstance update(SrReportForm form, Map<String, Object> params, SrReportInstance instance) {
        // A form without template bytes yields null, and no record is created.
        if (form.getContent() == null)
            return null;
        // facPage stays false for Word output, so the else branch below also clears any .spread
        // file lying beside a Word instance.
        boolean facPage = false;
        initConfig();

        FastByteArrayOutputStream out = null;
        if ("EXCEL".equals(form.getType()) || "XLSM".equals(form.getType())) {
            out = this.generateExcel(form, params);
            //如果文件大小>3M 不生成前端查看页面
            facPage = out != null && out.getSize() < 3145728;
            if (!facPage)
                System.out.println("统计文件超3M，未生成前端查看页面");
        } else {
            out = this.generateWord(form, params);
        }

        if (out != null) {

            // The record is created or updated before the file is written because the storage path
            // comes from the URL set there. A new record is therefore saved even if the later file
            // write fails.
            if (instance == null) {
                instance = createInstance(form, params);
            } else {
                updateInstance(form, params, instance);
            }

            // This one stream is read twice, first by the spread conversion and then by the file
            // copy, so the code relies on reset() returning to the start.
            InputStream inputStream = out.getInputStream();

            //设置存放路径
            String dest = config.get("SSE_REPORT_HOME") + "/" + instance.getInstanceUrl();

            String dir = dest.substring(0, dest.lastIndexOf("/"));
            File folder = new File(dir);
            if (!folder.exists() && !folder.isDirectory()) {
                folder.mkdirs();
            }
            //如果转为前端Spreads报表格式成功，保存spread文件
            if (facPage) {
                try {
                    SpreadWorkbook book = this.toSpreadWorkbook(inputStream);
                    // Rewinds after WorkbookFactory has read the stream; without it the copy below
                    // would start where the workbook reader stopped.
                    inputStream.reset();
                    if (book != null)
                        IOHelper.saveAsFile(book.toJsonString().getBytes("UTF-8"), dest + ".spread");
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed conversion only skips the .spread file; the stream is still rewound
                    // so the main file is written in full.
                    try {
                        inputStream.reset();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // Oversized or non-Excel output: any .spread file from an earlier build is removed
                // so it does not sit beside the new file.
                File spreadF = new File(dest + ".spread");
                if (spreadF.exists())
                    spreadF.delete();
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dest);
                BufferedOutputStream bfos = new BufferedOutputStream(fos);
                IOUtil.copyCompletely(inputStream, bfos);
                bfos.flush();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Returns the created or updated instance. If generation failed, the argument comes back
        // unchanged, which is null on the create path.
        return instance;
    }

    /**
     * 将excel文件转换为spread报表
     * 
     * @param inputStream
     * @return
     * @throws InvalidFormatException
     * @throws IOException
     * @throws EncryptedDocumentException
     */
    private SpreadWorkbook toSpreadWorkbook(InputStream inputStream) throws EncryptedDocumentException, InvalidFormatException, IOException {
        // The workbook format is detected from the stream contents.
        Workbook wb = WorkbookFactory.create(inputStream);
        SpreadWorkbook spreadBook = new SpreadWorkbook();
        SpreadBuilder spreadBuilder = new SpreadBuilder();

        // One options object is reused and only the sheet changes per iteration, so every visible
        // sheet is built into the same SpreadWorkbook with sheet protection, formulas and trimming
        // of trailing empty rows.
        BuildOptions buildOptions = new BuildOptions();
        buildOptions.setProtectSheet(true);
        buildOptions.setBook(spreadBook);
        buildOptions.setTrimTailEmptyRows(true);
        buildOptions.setUseFormula(true);

        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet wsheet = wb.getSheetAt(i);
            // Hidden and very hidden sheets are left out of the spread view.
            if (wsheet.getWorkbook().isSheetHidden(i) || wsheet.getWorkbook().isSheetVeryHidden(i))
                continue;
            buildOptions.setSheet(wsheet);
            spreadBuilder.build(buildOptions);
        }
        return spreadBook;
    }

    /**
     * Hands the template bytes and parameters to Db2Excel over the default jdbc.* connection. A
     * failed response prints its message and returns null, which callers treat as nothing to
     * write.
     */
    private FastByteArrayOutputStream generateExcel(SrReportForm form, Map<String, Object> params) {
        InputSource is = new InputSource();
        ByteArrayInputStream bis = new ByteArrayInputStream(form.getContent());
        Db2ExcelRequest request = new Db2ExcelRequest();
        is.setByteStream(bis);
        request.setExcelInputSource(is);
        request.setParameters(params);
        XdbConnection dbConnection = new XdbConnection();
        dbConnection.setDriverClass(config.get("jdbc.driverClassName"));
        dbConnection.setUrl(config.get("jdbc.url"));
        dbConnection.setUserName(config.get("jdbc.username"));
        dbConnection.setPassword(config.get("jdbc.password"));
        Db2Excel accessor = new Db2Excel(dbConnection);
        Db2ExcelResponse response = accessor.process(request);
        if (!response.isSucc()) {
            System.out.println("失败：" + response.getMessage());
            return null;
        } else {
            return response.getExcelStream();
        }
    }

    /**
     * Opens the template as a WordDocument, bundles it with its mapping and template in a
     * DocumentFile, and lets WordBuilder write into an in-memory stream using the named
     * connections. Any exception is printed and becomes null.
     */
    private FastByteArrayOutputStream generateWord(SrReportForm form, Map<String, Object> params) {
        String pageID = "Normal.docx";
        InputStream document = null;
        try {
            if (form.getContent() == null)
                return null;
            document = new ByteArrayInputStream(form.getContent());
            WordDocument doc = new WordDocument();
            InputSource source = new InputSource();
            source.setByteStream(document);
            source.setSystemId(pageID);
            doc.open(source, WdOpenOption.All);
            DocumentMapping mapping = doc.getMapping();
            XmtTemplate template = doc.getTemplate();
            DocumentFile df = new DocumentFile();
            df.setDocument(doc);
            df.setTemplate(template);
            df.setMapping(mapping);
            WordReport wr = new WordReport(template);
            WordBuilder builder = new WordBuilder(wr, null);
            // Null params are not passed on, so the builder's query parameters stay unset.
            if (params != null) {
                builder.setDbQueryParams(params);
            }

            builder.setConfigInfo(connections);
            FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
            builder.setResultStream(outputStream);
            builder.Build(null, df);
            return outputStream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The template stream is closed whether the build succeeded or not.
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private SrReportInstance createInstance(SrReportForm form, Map<String, Object> params) {
        SrReportInstance instance = new SrReportInstance();
        // A missing params map or an empty REPORT_MARK_DATE falls back to the fixed date below, so
        // all such instances share one period folder in the URL.
        if (params != null && !"".equals(params.get("REPORT_MARK_DATE"))) {
            instance.setReportPeriod(DateUtil.parseDate(params.get("REPORT_MARK_DATE").toString(), "yyyy-MM-dd"));
        } else
            instance.setReportPeriod(DateUtil.parseDate("4001-01-01", "yyyy-MM-dd"));

        JSONObject jsonObj = new JSONObject();
        if (params != null)
            jsonObj.putAll(params);
        // The parameters are kept on the record as a JSON object string.
        instance.setInstanceParams(jsonObj.toString());

        instance.setFormId(form.getId());
        // The id is the current time in milliseconds as text, and it also names the instance's
        // folder in the URL.
        instance.setInstanceId(new Long(System.currentTimeMillis()).toString());
        String title = "";

        if (form.getCaptionRule() != null && !"".equals(form.getCaptionRule())) {
            title = form.getCaptionRule();
            // Substitution runs only when a '{' appears after the first character. For example,
            // the rule "Report {REPORT_MARK_DATE}" becomes "Report " followed by the mark date
            // string, while placeholders for keys not in params stay as written.
            if (title.indexOf('{') > 0 && params != null) {
                Set<String> keySet = params.keySet();
                String key = "";
                for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
                    key = it.next();
                    title = StringUtils.replace(title, "{" + key + "}", params.get(key).toString());
                }
            }

            instance.setInstanceCaption(title);
        } else {
            title = "无标题";
            instance.setInstanceCaption(title);
        }

        // The URL is built only after the id and period are set because both are part of the path.
        instance.setInstanceUrl(this.buildInstanceUrl(form, instance));
        instance.setUpdateTime(getNowDate());
        instance.setEntityCode(form.getEntityType());
        reportInstanceService.save(instance);
        return instance;
    }

    /**
     * 构建路径 格式：reports/报告期/instanceId/报表名称.docx
     * 
     * @param form
     * @param instance
     * @return
     */
    private String buildInstanceUrl(SrReportForm form, SrReportInstance instance) {
        // Any type other than EXCEL or XLSM, including null, gets the .docx extension.
        String ext = ".docx";
        if ("EXCEL".equals(form.getType())) {
            ext = ".xlsx";
        } else if ("XLSM".equals(form.getType())) {
            ext = ".xlsm";
        }
        // Example: an EXCEL form named Sales with instance id 123 gives "reports/" + short period
        // date + "/123/", followed by the name ReportUtil.getAttachmentFileName returns for
        // Sales.xlsx in that folder.
        String url = "reports/" + DateUtil.toShortDate(instance.getReportPeriod()) + "/" + instance.getInstanceId() + "/";
        String name = ReportUtil.getAttachmentFileName(config.get("SSE_REPORT_HOME") + "/" + url, form.getName() + ext);
        return url + name;
    }

    private void updateInstance(SrReportForm form, Map<String, Object> params, SrReportInstance instance) {
        if (params != null && !"".equals(params.get("REPORT_MARK_DATE"))) {
            instance.setReportPeriod(DateUtil.parseDate(params.get("REPORT_MARK_DATE").toString(), "yyyy-MM-dd"));
        } else
            instance.setReportPeriod(DateUtil.parseDate("4001-01-01", "yyyy-MM-dd"));

        JSONObject jsonObj = new JSONObject();
        if (params != null)
            jsonObj.putAll(params);
        instance.setInstanceParams(jsonObj.toString());
        // The instance id is unchanged, so the path differs only when the period, form name or
        // type changed.
        String url = this.buildInstanceUrl(form, instance);
        // When the path changes, the whole folder of the old file is deleted, which also takes its
        // .spread file. This happens only if the old file exists as a regular file.
        if (!url.equals(instance.getInstanceUrl())) {
            File old = new File(config.get("SSE_REPORT_HOME") + "/" + instance.getInstanceUrl());
            if (old.exists() && old.isFile()) {
                try {
                    FileUtils.deleteDirectory(new File(old.getParent()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        instance.setInstanceUrl(url);
        instance.setUpdateTime(getNowDate());
        // Unlike createInstance, the caption and entity code are left as they were.
        reportInstanceService.update(instance);

    }

    /**
     * Groups the four jdbc.* settings by connection name. The names come from the driver-class
     * entries only, so a name without a driver class is dropped, and a name missing other keys
     * gets null fields.
     */
    private Map<String, ConfigConnection> buildConnections() {
        Map<String, String> driverClassName = this.splitConfigByKey("jdbc.driverClassName", config);
        Map<String, String> dbUrl = this.splitConfigByKey("jdbc.url", config);
        Map<String, String> namess = this.splitConfigByKey("jdbc.username", config);
        Map<String, String> passwords = this.splitConfigByKey("jdbc.password", config);

        Map<String, ConfigConnection> m = new HashMap<String, ConfigConnection>();
        for (Iterator<String> it = driverClassName.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            ConfigConnection cc = new ConfigConnection();
            cc.setDriverClassName(driverClassName.get(key));
            cc.setDBUrl(dbUrl.get(key));
            cc.setUserName(namess.get(key));
            cc.setPassWord(passwords.get(key));
            m.put(key, cc);
        }
        return m;

    }

    /**
     * Example: with key jdbc.url, the entry jdbc.url is stored under "default", and hist.jdbc.url
     * is stored under "hist", its key with the ".jdbc.url" suffix cut off.
     */
    private Map<String, String> splitConfigByKey(String key, Map<String, String> config) {
        Map<String, String> mc = new HashMap<String, String>();
        // An empty or null key yields an empty map.
        if (StringUtils.isEmpty(key)) {
            return mc;
        }
        String key2 = "." + key;
        if (config != null) {
            for (Map.Entry<String, String> item : config.entrySet()) {
                String ck = item.getKey();
                if (ck.equals(key)) {
                    mc.put("default", item.getValue());
                } else if (ck.endsWith(key2)) {
                    mc.put(ck.substring(0, ck.length() - key2.length()), item.getValue());
                }
            }
        }

        return mc;
    }

    /**
     * 获取当前时间，时间戳yyyy-MM-dd HH:mm:ss
     * 
     * @return
     */
    public static Timestamp getNowDate() {
        // Formatting to whole seconds and parsing back drops the milliseconds, so stored update
        // times have second precision. The initial zero timestamp is always replaced.
        Timestamp currentTime = new Timestamp(0L);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(new Date(System.currentTimeMillis()));
        currentTime = Timestamp.valueOf(dateString);
        return currentTime;
    }

    /**
     * Calendar overrides loaded from restDayService on first use and never reloaded, stored as
     * short date strings: restDays holds extra days off and workDays holds weekend days that are
     * worked.
     */
    private HashSet<String> restDays = null;
    private HashSet<String> workDays = null;

    private boolean isRestDay(Calendar cal) {
        if (restDays == null) {
            restDays = new HashSet<String>();
            workDays = new HashSet<String>();
            List<CrRestDay> restDaysIns = restDayService.find();
            for (CrRestDay day : restDaysIns) {
                Boolean isWorking = day.getIsWorking();
                // A null isWorking counts as a rest day.
                if (isWorking != null && isWorking)
                    workDays.add(DateUtil.toShortDate(day.getDay()));
                else
                    restDays.add(DateUtil.toShortDate(day.getDay()));
            }
        }
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Weekends are rest days unless listed as working days; weekdays are rest days only when
        // listed as rest days.
        if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
            return !workDays.contains(DateUtil.toShortDate(cal.getTime()));
        } else
            return restDays.contains(DateUtil.toShortDate(cal.getTime()));
    }

    /**
     * Moves cal in place by day per step; buildTimedReports passes -1, which steps backwards. It
     * first leaves any rest day, then takes index counted steps, and finally keeps going over rest
     * days until it reaches a Sunday for weekly forms or a month-end for other periods.
     */
    private void advanceToWorkDay(Calendar cal, int index, int day, String period) {
        while (isRestDay(cal)) {
            cal.add(Calendar.DATE, 1 * day);
        }

        int cnt = 0;
        // After the first counted step, rest days are passed without counting. Example with index
        // 2, stepping back from a Tuesday whose Monday is a holiday: the first step reaches
        // Monday, then Monday, Sunday and Saturday are passed uncounted, Friday is counted, and
        // the walk ends on Thursday. An index of 0 or less takes no steps.
        while (cnt < index) {
            if (cnt != 0) {
                if (isRestDay(cal)) {
                    cal.add(Calendar.DATE, 1 * day);
                    continue;
                }
            }
            cnt++;
            cal.add(Calendar.DATE, 1 * day);
        }
        // The stop test runs before each step, so a rest day that is already a Sunday for weekly
        // forms, or a month-end for other periods, is kept, as in the Monday example for weekly
        // forms.
        int limit = 1;
        // 休息日时继续移动，直到周日（周报）或月末（其他）
        while (limit <= 7 && isRestDay(cal)
                && ("week".equals(period) ? cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY
                        : !DateUtil.isLastDayOfMonth(cal.getTime()))) {
            cal.add(Calendar.DATE, 1 * day);
            cnt++;
        }
    }

}
