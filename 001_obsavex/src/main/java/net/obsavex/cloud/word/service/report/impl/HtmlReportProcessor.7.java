package net.obsavex.cloud.word.service.report.impl;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.html.DynamicPages;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import system.io.IOHelper;
import system.io.Path;
import system.lang.type.TypeInfoService;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Handles report validation and import requests for HTML reports, sending results back through
 * Redis.
 */
@Transactional
@SuppressWarnings("unchecked")
public class HtmlReportProcessor implements RedisProcessor {
    static final Charset utf8Charset = Charset.forName("UTF-8");
    private int lastIndex = -1;
    private ServerContext serverContext;
    private RedisTemplate<String, String> redisTemplate;
    private TypeInfoService typeInfoService;
    private boolean defaultUserEnabled;

    private CrCompanyServiceI companyService;

    private CrPageStatusServiceI pageStatusService;
    @Autowired
    private CrReportServiceI reportService;
    static final ActionType[] actionTypes;


    private HtmlProcessReportImport reportImport = null;

    private static final QName reportFilesName;

    private static final QName fileNameQName;

    @Autowired
    private CrDbServiceI crDbService;

    public void fillReportFileParams(HtmlProcessContext ctx, String reportId, IniReader ini) {
        if (ctx.getXdbParams() != null && ini != null)
            ctx.getXdbParams().put("TEMPLATE.INI", ini);
        // Without template.ini, file parameters are always filled; with one, an empty or true
        // "validate-files" value fills them as well, and only an explicit false skips them.
        String validateFiles = ini != null ? ini.getValue("common", "validate-files") : "true";
        if (StringUtils.isEmpty(validateFiles) || XmlBoolean.valueOf(validateFiles)) {
            List<String> files = reportService.getReportTypedFiles(reportId);
            if (files != null) {
                ResultSequence seq = new ResultSequence();
                ResultSequence fileNameSeq = new ResultSequence();
                String[] parts;
                for (String file : files) {
                    fileNameSeq.addItem(new SingleString(file));
                    // Every typed file name goes into the file-name sequence, but only entries
                    // with exactly three '|' separated parts add their third part to the
                    // report-files sequence. For example, "a|b|c.pdf" adds "c.pdf", while "a|b"
                    // adds nothing there.
                    if ((parts = StringUtils.split(file, '|')).length == 3)
                        seq.addItem(new SingleString(parts[2]));
                }
                // 添加报告相关文件参数.
                ctx.addFormulaParam(reportFilesName, seq);
                // 添加报告文件名参数.
                ctx.addFormulaParam(fileNameQName, fileNameSeq);
            }
        }
        // Report parameters are filled after the file parameters and before the dynamic-outline
        // step, which reads XdbParams to find page scenarios.
        fillReportParams(ctx.getXdbParams(), reportId, ini);

        boolean dynamicOutline = ini != null ? XmlBoolean.valueOf(ini.getValue("common", "dynamic-outline")) : false;
        if (dynamicOutline && ctx.getXdbParams() != null) {
            ctx.getXdbParams().setDynamicOutline(dynamicOutline);

            CrReport report = reportService.getById(reportId);
            List scenarios = reportService.findPageScenario(report, ctx.getXdbParams());
            // Stored page scenarios take priority. dynamic-pages.json in the report data directory
            // is read only when none are found, and a null list is stored when neither source has
            // any.
            if (scenarios == null || scenarios.isEmpty()) {
                String dataPath = ctx.getReport().getDataPath();
                if (StringUtils.isEmpty(dataPath))
                    dataPath = getReportDataPath(report);

                String scenariosFile = Path.combine(dataPath, "dynamic-pages.json");
                if (new File(scenariosFile).exists()) {
                    String json = IOHelper.readAllUtf8(scenariosFile);
                    scenarios = (List) JsonHelper.fromJson(json, DynamicPages.class);
                }
            }
            ctx.getXdbParams().put("DYNAMIC_OUTLINE_SCENARIO", scenarios);
        }

        // Connection settings are passed as formula parameters, with an empty string in place of
        // each missing property so that every parameter is always defined once a server context
        // exists.
        ServerContext serverCtx = getServerContext();
        if (serverCtx != null) {
            StartupParams props = serverCtx.getRunningParams();
            String o = props.getProperty("jdbc.url");
            ResultSequence seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), seq);

            o = props.getProperty("jdbc.driverClassName");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"), seq);

            o = props.getProperty("jdbc.username");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), seq);

            o = props.getProperty("jdbc.password");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), seq);
        }
    }

    private HtmlProcessResponse processValidateRequest(HtmlProcessRequest request, ReportContext parentCtx) throws IOException {
        ActionType action = request.getActionType();
        String reportId = request.getReportId();
        // Only the exact string "1" turns review on; any other value, including null, leaves it
        // off.
        boolean review = "1".equals(request.getReview());
        HtmlValidateResult result = new HtmlValidateResult();
        // Objects already held in the parent context are reused instead of being loaded again;
        // each one falls back to a service lookup only when it is absent.
        CrReport report = parentCtx != null && parentCtx.report != null ? parentCtx.report : reportService.getById(reportId);
        if (report == null) {
            HtmlProcessResponse resp = parentCtx != null && parentCtx.response != null ? parentCtx.response : new HtmlProcessResponse();
            resp.setHandle(request.getHandle());
            resp.setCode(500);
            resp.setMessage("报告已删除!");
            // The error is written to the user's Redis hash for every action except a direct-file
            // request, which gets only the returned response.
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), responseToJson(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            return resp;
        }
        CrTemplate template = parentCtx != null && parentCtx.template != null ? parentCtx.template : report.getTemplateId();
        String identifier = request.getContextIdentifier();
        // The context identifier falls back in order: the value in the request, then the report's
        // stock code, then the company's code.
        if (StringUtils.isEmpty(identifier)) {
            identifier = report.getStockCode();
            if (StringUtils.isEmpty(identifier)) {
                CrCompany company = parentCtx != null && parentCtx.company != null ? parentCtx.company : companyService.getById(report.getCompId());
                identifier = company.getNeeqCode();
            }
        }
        Date endDate = report.getEndDate();
        String reportTypeId = template.getReportType().getId();
        String templatePath = getReportRootPath(report);
        HtmlReport rpt = new HtmlReport();
        // Sets a JVM-wide system property before validation runs, so it stays set for every later
        // report handled in this process, not only this one.
        System.setProperty("duplicate-as-consistency", "true");
        XmtTemplate xmtTemplate;
        DocumentMapping mapping;
        IniReader ini;
        try {
            String file = StorageGate.makePath(templatePath, "Normal_tpl.xml");
            xmtTemplate = loadTemplate(file);

            file = StorageGate.makePath(templatePath, "Normal.map");
            mapping = loadMapping(file);

            file = StorageGate.makePath(templatePath, "template.ini");
            ini = loadTemplateConfig(file);
            applyTemplateConfig(ini, mapping);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // The taxonomy set comes from the instance already loaded into the parent context, so this
        // step expects a parent context that carries an XBRL instance; the same instance is later
        // handed to the processing context.
        TaxonomySet ds = parentCtx.xbrlInstance.getOwnerDTS();
        rpt.setMapping(mapping);
        rpt.setTemplate(xmtTemplate);
        rpt.setTaxonomySet(ds);

        ReportSetting setting = new ReportSetting();
        // Dates are formatted through java.sql.Date, which gives yyyy-MM-dd in the default time
        // zone. The start date is optional and is set only when the service returns one.
        setting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
        Date startDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
        if (startDate != null)
            setting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
        setting.setReportType(reportTypeId);
        setting.setDefaultIdentifier(identifier);
        setting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
        if (ini != null) {
            String rules = ini.getValue("xbrl", "rules");
            if (!StringUtils.isEmpty(rules)) {
                String[] rulesData = StringUtils.split(rules.trim(), '|');
                for (int i = 0; i < rulesData.length; i++) {
                    String ruleFile = rulesData[i];
                    if (ruleFile.startsWith("http://") || new File(ruleFile).exists())
                        continue;
                    rulesData[i] = new File(StorageGate.makePath(templatePath, ruleFile)).getCanonicalPath();
                }
                setting.setGlobalRules(rulesData);
            }
            // 模板目录中存在 regular.xml 时追加为全局规则.
            File regularFile = new File(templatePath, "regular.xml");
            if (regularFile.exists()) {
                String regularFilePath = regularFile.getCanonicalPath();
                String[] globalRules = setting.getGlobalRules();
                if (globalRules == null || globalRules.length == 0)
                    setting.setGlobalRules(new String[] { regularFilePath });
                else if (!ArrayUtils.contains(globalRules, regularFilePath))
                    setting.setGlobalRules((String[]) ArrayUtil.append(globalRules, regularFilePath, String.class));
            }
        } else {
            // 模板目录中存在 regular.xml 时追加为全局规则.
            File regularFile = new File(templatePath, "regular.xml");
            if (regularFile.exists()) {
                String regularFilePath = regularFile.getCanonicalPath();
                String[] globalRules = setting.getGlobalRules();
                if (globalRules == null || globalRules.length == 0)
                    setting.setGlobalRules(new String[] { regularFilePath });
                else if (!ArrayUtils.contains(globalRules, regularFilePath))
                    setting.setGlobalRules((String[]) ArrayUtil.append(globalRules, regularFilePath, String.class));
            }
        }
        rpt.setReportSetting(setting);

        XdbParams params = buildXdbParams(template, report);

        HtmlProcessContext ctx = new HtmlProcessContext();
        ctx.setServerContext(serverContext);
        ctx.setInstance(parentCtx.xbrlInstance);
        ctx.setTemplatePath(templatePath);
        ctx.setRuleLevelCenter(getRuleLevelCenter());
        ctx.setXdbParams(params);
        ctx.setXdbService(crDbService);
        ctx.setOfficalTaxonomySet(ds);
        ctx.setReport(rpt);
        // 始终记录控制点信息, so control-point details are saved on every run, whether or not review is
        // requested.
        ctx.setSaveControlInfo(true); // 始终记录控制点信息!

        ctx.setUnitsPlugin(loadUnitsRegistryPlugin(ini));
        ctx.setCommonClean(ini != null && XmlBoolean.valueOf(ini.getValue("common", "clean")));
        ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));

        ctx.setTypeInfoService(typeInfoService);

        fillReportFileParams(ctx, reportId, ini);
        String errViewBuilderClass = request.getErrorViewBuilder();
        VerificationReportBuilder errViewBuilder = null;
        if (!StringUtils.isEmpty(errViewBuilderClass)) {
            try {
                // The class is loaded without initialisation and must be a subclass of
                // VerificationReportBuilder. Any failure here, including a bad class name or
                // constructor, is printed and validation continues without an error view builder.
                Class<? extends VerificationReportBuilder> type = Class.forName(errViewBuilderClass, false, HtmlReportProcessor.class.getClassLoader())
                        .asSubclass(VerificationReportBuilder.class);
                errViewBuilder = type.newInstance();
                ctx.setErrorViewBuilder(errViewBuilder);
                errViewBuilder.addParameter("wdMapping", mapping);
                errViewBuilder.addParameter("wdTemplate", xmtTemplate);
            } catch (Throwable e) {
                // 不中断.
                e.printStackTrace();
            }
        }

        HtmlProcessResponse response = parentCtx != null && parentCtx.response != null ? parentCtx.response : new HtmlProcessResponse();
        rpt.validateReportDirect(ctx);

        ValidateResult validateResult = ctx.getValidateResult();
        // The validation result is stored in the parent context so that callers sharing this
        // context can read it after the call returns.
        parentCtx.validateResult = validateResult;
        // Review points are saved only when review is requested and review-points.xml yields at
        // least one point; any failure while doing so is rethrown as an IOException.
        if (review) {
            try {
                String reviewPointsFile = StorageGate.makePath(templatePath, "review-points.xml");
                ReviewPoints reviewPoints = loadReviewPoints(reviewPointsFile);
                if (reviewPoints != null && !reviewPoints.isEmpty())
                    saveAutoReviewResults(ctx, report.getId(), reviewPoints, rpt, validateResult);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        //是否需要计算错误报告中的错误页
        if (validateResult.getErrorTags() != null && validateResult.getErrorTags().size() > 0) {
            // Error tags are mapped back to template pages through Normal.page: each page key
            // lists its control tags, and a tag that appears on two pages is recorded under both.
            // For example, tag T on pages A and B gives {A=[T], B=[T]}.
            Map<String, Set<String>> pageTagsMap = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));
            Map<String, Set<String>> errorPages = new HashMap<>();
            for (String errorTag : (Set<String>) (Set) validateResult.getErrorTags()) {
                for (Map.Entry<String, Set<String>> pageItem : pageTagsMap.entrySet()) {
                    if (pageItem.getValue().contains(errorTag)) {
                        String sheetName = pageItem.getKey();
                        Set<String> tags = errorPages.get(sheetName);
                        if (tags == null) {
                            tags = new HashSet<>();
                            errorPages.put(sheetName, tags);
                        }
                        tags.add(errorTag);
                    }
                }
            }
            // A null value, not an empty map, is stored when no error tag matched any page, so
            // consumers see "no error pages" the same way as when validation found no errors.
            validateResult.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages : null);
        }

        result.setJsonResult(validateResult.toJson());
        // 生成响应.
        response.setHandle(request.getHandle());
        response.setMessage(result.getJsonResult());

        // Save-and-validate and direct-file requests return the response only. All other actions
        // also write the JSON result into the user's Redis hash under the request handle, and that
        // hash expires after 5 minutes.
        switch (action) {
            case SaveAndValidate:
            case DirectFile: {
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), result.getJsonResult());
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
        }
        return response;
    }

    /**
     * A null result skips storing the value, but subscribers on the response topic are always
     * notified with the handle. The stored result expires after 5 minutes.
     */
    void publishResult(String handle, String result) {
        if (result != null) {
            redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle).set(result);
            redisTemplate.expire(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle, 5, TimeUnit.MINUTES);
        }
        redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
    }

    private HtmlProcessResponse importReport(HtmlProcessRequest request, ReportContext parentCtx) throws IOException {
        ActionType action = request.getActionType();
        // The importer is created lazily on first use and then reused by later imports, keeping
        // the templates, mappings and taxonomies registered on it.
        if (reportImport == null) {
            reportImport = new HtmlProcessReportImport();
            reportImport.setHtmlProcessor(this);
            reportImport.setCrReportService(reportService);
        }
        // The operating user resolved here is cached in the parent context so that later calls
        // sharing the context do not resolve it again. It can be null when the default user is
        // disabled.
        SystemUser sysUser = parentCtx != null ? parentCtx.opUser : null;
        if (sysUser == null) {
            sysUser = resolveSystemUser(request);
            if (parentCtx != null)
                parentCtx.opUser = sysUser;
        }
        reportImport.setSystemUser(sysUser);

        boolean signalRedis = request.isSignalRedis();
        String handle = request.getHandle();

        CrReport report = parentCtx != null && parentCtx.report != null ? parentCtx.report : reportService.getById(request.getReportId());
        if (Data2DbProcessor.isDbStorage(getReportRootPath(report))) {
            reportImport.setCrReportService(reportService);
        }
        // Each failure path follows the same pattern: return a 500 response, write it to Redis
        // unless the request is a direct-file one, and publish a "500:" result when the request
        // asks for a Redis signal.
        if (report == null) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(500);
            resp.setMessage("找不到对应的报告!" + request.getReportId());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), responseToJson(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:找不到对应的报告!" + request.getReportId());
            }
            return resp;
        }

        updatePageContent(report);

        CrCompany company = parentCtx != null && parentCtx.company != null ? parentCtx.company : companyService.getById(report.getCompId());
        if (company == null) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(500);
            resp.setMessage("找不到对应的company!" + report.getCompId());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), responseToJson(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:找不到对应的company!" + report.getCompId());
            }
            return resp;
        }
        // The report and company are cached in the parent context only after both have been found.
        if (parentCtx != null) {
            parentCtx.report = report;
            parentCtx.company = company;
        }

        XmtTemplate template;
        DocumentMapping mapping;
        IniReader ini;
        try {
            String logicUrl = null;
            String file = StorageGate.makePath((logicUrl = getReportRootPath(report)), "Normal_tpl.xml");
            template = loadTemplate(file);
            reportImport.addTemplate(file, template);

            file = StorageGate.makePath(logicUrl, "Normal.map");
            mapping = loadMapping(file);
            reportImport.addMapping(file, mapping);

            file = StorageGate.makePath(logicUrl, "template.ini");
            ini = loadTemplateConfig(file);
            applyTemplateConfig(ini, mapping);

            reportImport.addTemplateConfig(file, ini);
        } catch (Exception e) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(500);
            resp.setMessage("导入文件异常!" + e.getMessage());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), responseToJson(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:" + e.getMessage());
            }
            return resp;
        }

        // The official taxonomy path comes from the template's active DTS, and the loaded taxonomy
        // is registered with the importer before the import starts.
        String officialTaxonomyPath = template.getInstance().getActiveDts().getOfficeSchema();
        TaxonomySet officialTaxonomySet = loadTaxonomy(officialTaxonomyPath, ini);
        reportImport.addTaxonomy(officialTaxonomyPath, officialTaxonomySet);

        HtmlProcessResponse response = reportImport.doImport(report, company, request);
        // A missing or non-"true" metadata value counts as false. On a successful import, a report
        // with status "0" is then moved to "1" and saved.
        Boolean isUpdateReportStatus = Boolean.valueOf(request.getMetaValue("isUpdateReportStatus"));
        if (response != null && response.getCode() == 200) {
            if (!isUpdateReportStatus && "0".equals(report.getStatus())) {
                report.setStatus("1");
                reportService.saveOrUpdate(report);
            }
        }
        switch (action) {
            case SaveAndValidate:
            case SaveOnly:
            case DirectFile: {
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), responseToJson(response));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
        }
        // "200:OK" is published whenever a signal is requested, even when the import response
        // carries a code other than 200.
        if (signalRedis) {
            publishResult(handle, "200:OK");
        }
        return response;
    }

    /**
     * Returns null when the default user is disabled; otherwise it builds a user from the id and
     * name in the request.
     */
    private SystemUser resolveSystemUser(HtmlProcessRequest request) {
        if (!defaultUserEnabled)
            return null;
        DefaultUser sysUser = new DefaultUser();
        sysUser.setId(request.getUserId());
        sysUser.setNickName(request.getUserName());
        return sysUser;
    }
}
