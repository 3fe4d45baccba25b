package net.obsavex.cloud.word.service.report.impl;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import system.qizx.api.util.time.DateTimeException;
import system.xml.XmlBoolean;

@Transactional
public class HtmlReportProcessor implements RedisProcessor {
  static final Charset UTF8 = Charset.forName("UTF-8");
  private int lastIndex = -1;
  private ServerContext serverContext;
  private SessionFactory sessionFactory;
  private RedisTemplate<String, String> redisTemplate;

  private RestTemplate restTemplate;
  private CrCompanyServiceI companyService;
  private CrPageStatusServiceI pageStatusService;
  @Autowired
  private CrReportServiceI reportService;
  static final ActionType[] actionTypes;

  /**
   * 报告导入处理器
   */
  private HtmlProcessReportImport reportImport = null;
  @Autowired
  private CrDbServiceI crDbService;
  private HtmlReportSubProcessor subProcessor;

  /**
   * 本方法处理HTML文件导入报告
   */
  private HtmlProcessResponse handleImport(HtmlProcessRequest request) throws IOException {
    request.getMetaData();
    ActionType actionType = request.getActionType();
    // The import helper is created once and reused for every later import, so its cached
    // templates, mappings and taxonomies persist across requests; only the system user is reset
    // each call.
    if (reportImport == null) {
      reportImport = new HtmlProcessReportImport();
      reportImport.setCrReportService(reportService);
      reportImport.setHtmlProcessor(this);
    }
    reportImport.setSystemUser(this.resolveSystemUser(request));

    boolean signalRedis = request.isSignalRedis();
    String handle = request.getHandle();
    String compId = request.getMetaValue("compId");
    String stockCode = request.getMetaValue("stockCode");
    String reportType = request.getMetaValue("reportType");
    String date = request.getMetaValue("reportMarkDate");

    system.qizx.api.util.time.Date markDate = null;
    try {
      // An unparsable reportMarkDate is only logged; enddate then stays null and the report lookup
      // runs with a null end date.
      markDate = system.qizx.api.util.time.Date.parseDate(date);
    } catch (DateTimeException e) {
      e.printStackTrace();
    }
    Date enddate = markDate != null ? markDate.toJavaDate() : null;

    CrReport report = reportService.getReport(compId, stockCode, reportType, enddate);
    updatePageContent(report);

    // Assumes getReport returned a report; a null here fails with a NullPointerException before
    // any template is loaded.
    CrCompany company = this.companyService.getById(report.getCompId());// 获取报告的公司

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader iniReader;
    try { // 加载模板、映射与模板配置
      String templatePath = getReportRootPath(report);
      String path = StorageGate.makePath(templatePath, "Normal_tpl.xml");
      xmtTemplate = loadTemplate(path);
      reportImport.addTemplate(path, xmtTemplate);
      String mapPath = StorageGate.makePath(templatePath, "Normal.map");
      mapping = loadMapping(mapPath);
      reportImport.addMapping(mapPath, mapping);
      String configPath = StorageGate.makePath(templatePath, "template.ini");
      iniReader = loadTemplateConfig(configPath);
      applyTemplateConfig(iniReader, mapping);
      reportImport.addTemplateConfig(configPath, iniReader);
    } catch (Exception e) {
      HtmlProcessResponse response1 = new HtmlProcessResponse();
      response1.setCode(500);
      response1.setMessage("导入文件异常!" + e.getMessage());
      // DirectFile requests have no waiting front end, so the error is only returned and, if
      // requested, published; every other action type gets it written to the user's Redis hash.
      if (actionType != ActionType.DirectFile) {// 返回结果给前台
        String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
        // The user's hash holds one entry per request handle, and the whole hash expires five
        // minutes after the latest write, so a result not polled in that window is lost.
        bind.put(request.getHandle(), toJson2(response1));
        redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
      }
      if (signalRedis) {
        this.publishResult(handle, "500:" + e.getMessage());
      }
      return response1;
    }


    String officalSchema = xmtTemplate.getInstance().getActiveDts().getOfficeSchema();
    TaxonomySet taxonomySet = loadTaxonomy(officalSchema, iniReader);// 获取分类标准
    reportImport.addTaxonomy(officalSchema, taxonomySet);

    HtmlProcessResponse response = reportImport.doImport(report, company, request);
    if (response != null && response.getCode() == 200) {
      // A successful import moves a report from status "0" to "1" once; reports already past "0"
      // are left untouched.
      if ("0".equals(report.getStatus())) {
        report.setStatus("1");
        this.reportService.saveOrUpdate(report);
      }
    }

    // Dispatches on the enum's declaration position, not on named constants, so reordering or
    // inserting ActionType constants silently changes which actions skip the front-end reply;
    // positions 11, 15 and 16 are the ones that store nothing in Redis.
    switch (actionType.ordinal()) {
      case 11:
      case 15:
      case 16: // 这几种动作类型不向前台返回结果
        break;
      default:
        String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();// 返回结果给前台
        BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
        bind.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
        break;
    }
    if (signalRedis) {
      this.publishResult(handle, "200:OK");
    }
    return response;
  }

  /**
   * 验证整篇报告的结果。<br>
   */
  private Response validateReportRequest(HtmlProcessRequest request) throws IOException {
    // Marks this report as being validated; every return below must be preceded by clearDoing,
    // otherwise the mark stays set. A thrown IOException skips clearDoing.
    markDoing(request);
    String reportId = request.getReportId();
    String pageId = request.getPageId();
    HtmlValidateResult result = new HtmlValidateResult();
    HtmlProcessResponse response = new HtmlProcessResponse();
    CrReport report = reportService.getById(reportId);
    // A null report means it was deleted meanwhile; the error is still written to Redis so the
    // polling front end receives an answer.
    if (report == null) {// 如果为空，说明报告已经被删除
      ValidateResult vr = new ValidateResult();
      XbrlMessage msg = new XbrlMessage();
      msg.setMessage("报告已删除！");
      msg.setLevel(MsgLevel.Error);
      vr.addError(msg, null);
      response.setHandle(request.getHandle());
      result.setJsonResult(vr.toJson());
      response.setMessage(result.getJsonResult());
      String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
      bind.put(request.getHandle(), result.getJsonResult());
      redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
      clearDoing(request); // 移除此报告的校验
      return response;
    }

    updatePageContent(report);

    CrTemplate template = report.getTemplateId();

    String stockCode;
    // Reports without their own stock code fall back to the company's NEEQ code, which also
    // becomes the default identifier of the generated contexts.
    if (StringUtils.isEmpty(report.getStockCode())) {
      CrCompany comp = this.companyService.getById(report.getCompId());
      stockCode = comp.getNeeqCode();
    } else {
      stockCode = report.getStockCode();
    }
    Date reportEndDate = report.getEndDate();// 报告截止日期
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(report);// 模板路径
    String dataPath = getReportDataPath(report);// 数据文件路径

    HtmlReport htmlReport = new HtmlReport();
    // Sets a JVM-wide system property, so it affects every thread in the process, not just this
    // validation.
    System.setProperty("duplicate-as-consistency", "true");

    if (!StringUtils.isEmpty(pageId)) {// 页面更新时执行此代码
      String curPage = StorageGate.makePath(dataPath, pageId + ".json");
      // A missing page file only writes an informational reply; validation continues afterwards
      // and the final write under the same handle replaces this reply.
      if (!new File(curPage).exists()) {// 当前页不存在
        ValidateResult vr = new ValidateResult();
        XbrlMessage msg = new XbrlMessage();
        msg.setMessage("当前页面无数据");
        msg.setLevel(MsgLevel.Info);
        vr.addError(msg, null);
        result.setJsonResult(vr.toJson());
        response.setHandle(request.getHandle());
        response.setMessage(result.getJsonResult());
        String uuidKey1 = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> bind1 = redisTemplate.boundHashOps(uuidKey1);
        bind1.put(request.getHandle(), JSonHelper.fromObject(response));
        redisTemplate.expire(uuidKey1, 5, TimeUnit.MINUTES);
      }
    }

    DocumentMapping mapping = null;
    XmtTemplate xmtTemplate;
    IniReader iniReader;
    try {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));
      iniReader = loadTemplateConfig(StorageGate.makePath(rootPath, "template.ini"));
      applyTemplateConfig(iniReader, mapping);
    } catch (Exception e) {
      throw new IOException(e);
    }
    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);
    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), iniReader);
    htmlReport.setTaxonomySet(taxonomySet);
    ReportSetting rs = new ReportSetting();
    // java.sql.Date.toString renders yyyy-mm-dd, so an end date of 31 Dec 2023 becomes
    // "2023-12-31". A report without an end date fails here with a NullPointerException.
    rs.setReportEndDate(new java.sql.Date(reportEndDate.getTime()).toString());
    Date startdate = reportService.getReportStartDate(report.getId(), report.getTaskId());
    // The start date is optional; when absent the setting keeps no start date.
    if (startdate != null) {
      rs.setReportStartDate(new java.sql.Date(startdate.getTime()).toString());
    }
    rs.setReportType(reportType);
    rs.setDefaultIdentifier(stockCode);
    rs.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(rs);

    XdbParams params = buildXdbParams(template, report);
    HtmlProcessContext ctx = new HtmlProcessContext();
    ctx.setTemplatePath(rootPath);
    ctx.setRuleLevelCenter(getRuleLevelCenter());
    ctx.setXdbParams(params);// 设置Qizx库访问信息
    ctx.setXdbService(this.crDbService);
    ctx.setOfficalTaxonomySet(taxonomySet);
    ctx.setReport(htmlReport);
    ctx.setSaveControlInfo(true);
    // Cleaning is on only when template.ini exists and its [common] clean value parses as an XML
    // boolean true.
    ctx.setCommonClean(iniReader != null && XmlBoolean.valueOf(iniReader.getValue("common", "clean")));
    ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));// 设置情景
    fillCommentVariables(ctx);
    fillReportFileParams(ctx, reportId, iniReader);

    this.loadHtmlPages(request, report, htmlReport, template, params);

    response.setHandle(request.getHandle());
    XbrlFileProcessor wp = new XbrlFileProcessor(rs, request, response);
    wp.setDataPath(dataPath).setReportId(reportId);
    wp.setReportType(template.getReportType().getId());
    wp.setServerContext(this.serverContext);
    wp.setStockCode(stockCode).setStorage(ctx.getStorage());
    wp.setTemplatePath(rootPath);
    wp.setInstance(ctx.getInstance());
    wp.setProcessContext(ctx);
    // The listener must be registered before validateReportAfterWord so that it receives the
    // processing events.
    rs.addWordProcessListener(wp);

    htmlReport.validateReportAfterWord(ctx);

    // 审计报告的校验：配置的附件均未上传时给出警告
    if (iniReader != null) {
      try {
        String auditReportValues = iniReader.getValue("common", "audit_report");// 获取审计报告配置值
        if (!StringUtils.isEmpty(auditReportValues)) {
          // audit_report lists xpaths separated by "|"; one attached file matching any of them is
          // enough to suppress the warning.
          String[] values = StringUtils.split(auditReportValues, "|");
          boolean ok = false;// 是否存在
          for (String xpath : values) {
            if (reportService.hasAttachedFile(reportId, xpath)) {
              ok = true;
              break;
            }
          }
          if (!ok) {
            ValidateResult vr = ctx.getValidateResult();
            XbrlMessage msg = new XbrlMessage();
            msg.setLevel(MsgLevel.Warning);
            msg.setMessage("未上传会计师事务所出具的“审计报告”");
            msg.setCatalog("RULE");
            vr.addError(msg, null);
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    // 关联错误标签所在的页面
    ValidateResult vr = ctx.getValidateResult();
    // Builds a page-to-tags map: each error tag is listed under every page of Normal.page whose
    // controls contain it. For example, tag T on pages p1 and p3 gives {p1:[T], p3:[T]}.
    if (vr.getErrorTags() != null && vr.getErrorTags().size() > 0) {
      PageMaps pageMaps = loadTemplatePageControls(StorageGate.makePath(rootPath, "Normal.page"));
      Map<String, Set<String>> errorPages = new HashMap<>();
      Iterator<String> it = vr.getErrorTags().iterator();
      String errorTag;
      while (it.hasNext()) {
        errorTag = it.next();
        Iterator<Entry<String, Set<String>>> it2 = pageMaps.entrySet().iterator();
        Entry<String, Set<String>> entry;
        while (it2.hasNext()) {
          entry = it2.next();
          if (entry.getValue().contains(errorTag)) {
            String errorPage = entry.getKey();
            Set<String> tags = errorPages.get(errorPage);
            if (tags == null) {
              tags = new HashSet<>();
              errorPages.put(errorPage, tags);
            }
            tags.add(errorTag);
          }
        }
      }
      vr.getRoot().setErrorPages(errorPages);
    }

    // Audit pages are generated only when validation produced a Word document; their outcome is
    // reported through the process-result entries.
    if (ctx.getWordDocument() != null) {
      ProcessResult pr = this.generateAuditPages(report, ctx.getWordDocument());
      vr.addProcessResult("auditPageOK", pr.isOK());
      vr.addProcessResult("auditPageMessage", pr.getMessage());
    }
    result.setJsonResult(vr.toJson());
    response.setHandle(request.getHandle());
    response.setMessage(result.getJsonResult());
    String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
    BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
    bind.put(request.getHandle(), result.getJsonResult());
    redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
    clearDoing(request); // 移除此报告的校验
    // The result is delivered only through Redis; callers receive null here, unlike the
    // deleted-report branch, which returns the response.
    return null;
  }

  /**
   * Keeps at most three plugins, keyed by the IniReader instance itself, so a config reloaded as a
   * new object creates a new plugin. The synchronized wrapper is needed because LRUMap reorders
   * entries even on get.
   */
  private final Map<IniReader, UnitsRegistryPlugin> pluginCache = Collections.synchronizedMap(new LRUMap<>(3));

  /**
   * Returns null when there is no config, no unit.registry.plugin entry, or the class cannot be
   * loaded or instantiated; failed loads are not cached, so they are retried on every call.
   */
  UnitsRegistryPlugin loadUnitsRegistryPlugin(IniReader iniReader) {
    if (iniReader == null) {
      return null;
    }
    UnitsRegistryPlugin plugin = pluginCache.get(iniReader);
    if (plugin != null) {
      return plugin;
    }
    String pluginClass = iniReader.getValue("xbrl", "unit.registry.plugin");
    if (!StringUtils.isEmpty(pluginClass)) {
      try {
        // The class must be public with a public no-argument constructor and implement
        // UnitsRegistryPlugin; otherwise the cast throws ClassCastException, which is not caught
        // here.
        plugin = (UnitsRegistryPlugin) Class.forName(pluginClass).newInstance();
        pluginCache.put(iniReader, plugin);
        return plugin;
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private Response buildReport(HtmlProcessRequest request) throws IOException {
    // When a sub-processor is present it handles the whole build; checked failures are logged and
    // rethrown as IOException, keeping an IOException unwrapped.
    if (subProcessor != null) {
      try {
        return subProcessor.build(request);
      } catch (Exception e) {
        e.printStackTrace();
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        throw new IOException(e);
      }
    }
    return this.doCommitReportWithVDHCommon(request);
  }

}
