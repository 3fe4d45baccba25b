package net.obsavex.cloud.word.service.report.impl;

import com.aspose.words.Document;
import com.aspose.words.SaveFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.BuildOptions;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.xml.XmlBoolean;

@Transactional
public class HtmlReportProcessor implements RedisProcessor
{
  static final Charset utf8Charset = Charset.forName("UTF-8");
  private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);

  private int pendingCount;
  private int lastIndex = -1;
  private boolean cacheEnabled;

  private ServerContext serverContext;
  private RedisTemplate<String, String> redisTemplate;
  private CrCompanyServiceI companyService;
  private CrPageStatusServiceI pageStatusService;

  @Autowired
  private CrReportServiceI reportService;

  static final ActionType[] actionTypes;

  private Response exportExcel(HtmlProcessRequest request)
  {
    if ("xbrl2excel".equals(SystemConfig.getInstance().getString("action.ExportExcel.mode")))
      return new ExcelExporter(this).build(request);
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    CrReport crReport = reportService.getById(reportId);
    this.updatePageContent(crReport);

    String dataPath = getReportDataPath(crReport);

    StringBuilder xml = new StringBuilder(100);
    xml.append(crReport.getName());
    xml.append(".xlsx");

    String fileName = xml.toString();

    HtmlProcessResponse.FileDownload file = new HtmlProcessResponse.FileDownload();
    file.setFileName(fileName);
    file.setReportId(reportId);
    file.setUuidFile(request.getHandle() + ".xlsx");
    response.setFile(file);

    String path = StorageGate.makePath(dataPath, "tmp");
    File pathFx = new File(path);
    if (pathFx.exists() == false)
    {
      pathFx.mkdirs();
    }

    String uuidFile = StorageGate.makePath(path, file.getUuidFile());
    FileOutputStream fs = null;
    try
    {
      serverContext.deleteWhen(uuidFile, 6, TimeUnit.MINUTES); // 6分钟后,删除此临时文件。
      fs = new FileOutputStream(uuidFile);
      String excelJson = IOHelper.readAll(request.getFileName(), "UTF-8");
      SpreadWorkbook workbook = SpreadWorkbook.fromJson(excelJson);
      if (workbook != null)
      {
        Workbook excel = workbook.toExcel();
        excel.write(fs);
        excel.close();
        workbook.close();
      }
    }
    catch (IOException e)
    {
      response.setError();
      xml.setLength(0);
      xml.append("导出Excel失败：").append(e.getMessage());
      response.setMessage(xml.toString());
      response.setFile(null);

      e.printStackTrace();
    }
    finally
    {
      if (fs != null)
      {
        try
        {
          fs.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
    BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
    hashOperations.put(request.getHandle(), toJson2(response));
    redisTemplate.expire(key, 5, TimeUnit.MINUTES);

    return null;
  }

  /**
   * 导出Word
   */
  public Response doExportWord(HtmlProcessRequest request)
  {
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    request.getPageId();
    String type = request.getType();
    boolean summaryOnly = "2".equals(type) || "4".equals(type);
    boolean needSaveToPdf = "3".equals(type) || "4".equals(type);

    String outFile = request.getMetaValue("EXPORT_FILE_NAME");
    boolean hasCache = XmlBoolean.valueOf(request.getMetaValue("CACHE"));
    if (hasCache && !StringUtils.isEmpty(outFile) && new File(outFile).exists())
    {
      response.setHandle(request.getHandle());
      response.setMessage("文件已存在！");
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
        hashOperations.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }

      return null;
    }

    CrReport crReport = reportService.getById(reportId);
    this.updatePageContent(crReport);

    CrTemplate template = crReport.getTemplateId();
    Date reportDate = crReport.getEndDate();
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(crReport);
    String dataPath = getReportDataPath(crReport);

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader ini;

    HtmlReport htmlReport = new HtmlReport();
    File[] attachedFiles = reportService.getAttachedFiles(reportId, dataPath);
    htmlReport.setAttachedFiles(attachedFiles);

    try
    {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));

      String iniFile = StorageGate.makePath(rootPath, "template.ini");
      ini = loadTemplateConfig(iniFile);
      applyTemplateConfig(ini, mapping);
    }
    catch (Exception error)
    {
      response.setHandle(request.getHandle());
      response.setCode(500); // 表示非业务类问题，而是程序运行错误造成也。
      response.setMessage("未能生成导出文件!" + error.getMessage());

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);

      return null;
    }

    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);

    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), ini);
    htmlReport.setTaxonomySet(taxonomySet);

    ReportSetting reportSetting = new ReportSetting();
    reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
    Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
    if (startDate != null)
      reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
    reportSetting.setReportType(reportType);
    String stockCode = crReport.getStockCode();
    CrCompany company = null;
    if (!StringUtils.isEmpty(crReport.getCompId()))
      company = companyService.getById(crReport.getCompId());
    if (StringUtils.isEmpty(stockCode))
      stockCode = company == null ? null : company.getNeeqCode();
    reportSetting.setDefaultIdentifier(stockCode);
    reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(reportSetting);
    htmlReport.setDataPath(ReportUtil.getDataPath(crReport));

    HtmlProcessContext context = new HtmlProcessContext();
    context.setServerContext(getServerContext());

    XdbParams xdbParams = buildXdbParams(template, crReport);
    if (company != null)
      xdbParams.setCompanyCode(company.getCompanyCode());
    context.setXdbParams(xdbParams);

    if (ini != null)
      reportSetting.setContextNaming(ContextNaming.parse(ini.getValue("xbrl", "context_id_naming")));
    reportService.initXdbParams(context.getXdbParams());
    context.setTemplatePath(rootPath);
    context.setRuleLevelCenter(getRuleLevelCenter());
    context.setOfficalTaxonomySet(taxonomySet);
    context.setReport(htmlReport);
    context.setTemplateIni(ini);
    fillReportFileParams(context, reportId, ini);

    loadHtmlPages(request, crReport, htmlReport, template, context.getXdbParams());

    Class<?> listenerType = SystemConfig.getInstance().getConfigClass("xbrl2word.listener", null);
    if (listenerType != null)
    {
      try
      {
        Object listenerObject = listenerType.newInstance();
        if (listenerObject instanceof Xbrl2WordListenser)
        {
          Xbrl2WordListenser listener = (Xbrl2WordListenser)listenerObject;
          listener.setReportService(reportService);
          context.setWordListener(listener);
        }
      }
      catch (Throwable e)
      {
        logger.error("add xbrl2word listener", e);
      }
    }

    htmlReport.setReportId(reportId);
    htmlReport.exportWord(context, summaryOnly);

    if (context.getExportedDocument() != null)
    {
      InputStream docStream = context.getExportedDocument().getInputStream();
      if (needSaveToPdf)
      {
        try
        {
          FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
          Document doc = openAsposeDocument(docStream);
          doc.updateFields();
          doc.updateListLabels();
          doc.save(buffer, SaveFormat.PDF);
          docStream = buffer.getInputStream();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else if (context.hasWordTOC())
      {
        try
        {
          FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
          Document doc = openAsposeDocument(docStream);
          if (!context.getTemplateWordDocument().getTemplate().getDataSource().hasDataSet()
              || ContextNaming.GMJJ.equals(reportSetting.getContextNaming()))
          {
            try
            {
              doc.updateFields();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          doc.updateListLabels();
          doc.save(buffer, SaveFormat.DOCX);
          docStream = buffer.getInputStream();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      StringBuilder xml = new StringBuilder(100);
      xml.append(crReport.getName());
      if (StringUtils.isEmpty(crReport.getName()))
      {
        if (company != null)
          xml.append(company.getNeeqName());
        if (crReport.getEndDate() != null)
          xml.append(DateUtil.toShortDate(crReport.getEndDate()).substring(0, 4));
        if (template != null)
          xml.append(template.getName());
      }
      if (summaryOnly)
        xml.append("-摘要");
      xml.append(needSaveToPdf ? ".pdf" : ".docx");

      String fileName = xml.toString();
      response.setHandle(request.getHandle());
      if (!StringUtils.isEmpty(outFile))
      {
        try
        {
          File file = new File(outFile);
          File pathFx = file.getParentFile();
          if (pathFx.exists() == false)
          {
            pathFx.mkdirs();
          }
          IOHelper.saveAsFile(docStream, outFile);
        }
        catch (Exception e)
        {
          response.setError();
          xml.setLength(0);
          xml.append("导出").append(needSaveToPdf ? "PDF" : "WORD").append("失败：").append(e.getMessage());
          response.setMessage(xml.toString());
          response.setFile(null);
          e.printStackTrace();
        }
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
        hashOperations.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);

        return null;
      }

      HtmlProcessResponse.FileDownload file = new HtmlProcessResponse.FileDownload();
      file.setFileName(fileName);
      file.setReportId(reportId);
      file.setUuidFile(request.getHandle() + (needSaveToPdf ? ".pdf" : ".docx"));
      response.setFile(file);

      String path = StorageGate.makePath(dataPath, "tmp");
      File pathFx = new File(path);
      if (pathFx.exists() == false)
      {
        pathFx.mkdirs();
      }

      String uuidFile = StorageGate.makePath(path, file.getUuidFile());
      FileOutputStream fs = null;
      try
      {
        serverContext.deleteWhen(uuidFile, 6, TimeUnit.MINUTES); // 6分钟后,删除此临时文件。
        fs = new FileOutputStream(uuidFile);
        BufferedOutputStream bfile = new BufferedOutputStream(fs);
        IOUtil.copyCompletely(docStream, bfile);
        bfile.flush();
      }
      catch (IOException e)
      {
        response.setError();
        xml.setLength(0);
        xml.append("导出").append(needSaveToPdf ? "PDF" : "WORD").append("失败：").append(e.getMessage());
        response.setMessage(xml.toString());
        response.setFile(null);
        e.printStackTrace();
      }
      finally
      {
        if (fs != null)
        {
          try
          {
            fs.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);
    }
    else
    {
      response.setHandle(request.getHandle());
      response.setError();
      response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);
    }

    return null;
  }

  public static Document openAsposeDocument(InputStream input) throws Exception
  {
    return new Document(input);
  }

  /**
   * 从XBRL更新Word。
   */
  public Response doRefreshWord(HtmlProcessRequest request)
  {
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    String fileName = request.getFileName();

    boolean hasCache = XmlBoolean.valueOf(request.getMetaValue("CACHE"));
    if (hasCache && !StringUtils.isEmpty(fileName) && new File(fileName).exists())
    {
      response.setHandle(request.getHandle());
      response.setMessage("文件已存在！");
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }

      return null;
    }

    CrReport crReport = reportService.getById(reportId);

    CrTemplate template = crReport.getTemplateId();
    Date reportDate = crReport.getEndDate();
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(crReport);
    String dataPath = getReportDataPath(crReport);

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader ini;

    HtmlReport htmlReport = new HtmlReport();
    File[] attachedFiles = reportService.getAttachedFiles(reportId, dataPath);
    htmlReport.setAttachedFiles(attachedFiles);

    try
    {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));

      String iniFile = StorageGate.makePath(rootPath, "template.ini");
      ini = loadTemplateConfig(iniFile);
      applyTemplateConfig(ini, mapping);
    }
    catch (Exception error)
    {
      response.setHandle(request.getHandle());
      response.setCode(500); // 表示非业务类问题，而是程序运行错误造成也。
      response.setMessage("未能生成导出文件!" + error.getMessage());

      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
      return null;
    }

    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);

    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), ini);
    htmlReport.setTaxonomySet(taxonomySet);

    ReportSetting reportSetting = new ReportSetting();
    reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
    Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
    if (startDate != null)
      reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
    reportSetting.setReportType(reportType);
    String stockCode = crReport.getStockCode();
    CrCompany company = null;
    if (!StringUtils.isEmpty(crReport.getCompId()))
      company = companyService.getById(crReport.getCompId());
    if (StringUtils.isEmpty(stockCode))
      stockCode = company == null ? null : company.getNeeqCode();
    reportSetting.setDefaultIdentifier(stockCode);
    reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(reportSetting);
    HtmlProcessContext context = new HtmlProcessContext();
    context.setXdbParams(buildXdbParams(template, crReport));
    context.setTemplatePath(rootPath);
    context.setRuleLevelCenter(getRuleLevelCenter());
    context.setOfficalTaxonomySet(taxonomySet);
    context.setReport(htmlReport);
    context.setTemplateIni(ini);
    context.setServerContext(this.serverContext);

    BuildOptions options = htmlReport.getBuildOptions(context);
    Object xbrlAttribute = request.getAttribute("XBRL");
    context.setInstance(xbrlAttribute instanceof XbrlInstance ? (XbrlInstance) xbrlAttribute : null);
    options.setOption("TARGET_TABLE_NAMES", request.getAttribute("TARGET_TABLE_NAMES"));
    options.setOption("PROGRESS_CALLBACK", request.getAttribute("PROGRESS_CALLBACK"));
    options.setOption("word_keep_content_control", true);
    for (Map.Entry<String, String> entry : request.getMetaData().entrySet())
    {
      if (entry.getKey().startsWith("w:"))
        options.setOption(entry.getKey(), entry.getValue());
    }
    htmlReport.refreshWord(fileName, context);
    if (context.getWordDocument() != null)
    {
      try
      {
        context.getWordDocument().acceptRevisions(false);
        context.getWordDocument().setOutputIndent(false);
        context.getWordDocument().savePackage(fileName);
        context.getWordDocument().close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        response.setError();
        response.setMessage("WORD文档保存失败");
      }
    }

    if (context.getExportedDocument() != null)
    {
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
    }
    else
    {
      response.setHandle(request.getHandle());
      response.setError();
      response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
    }

    return null;
  }

  private String toJson2(Object obj)
  {
    return JSonHelper.fromObject(obj);
  }

}
