/*
 * Turns one stored report into a submission package for the request's handle. It loads the report
 * and its page value documents from per-page JSON files, and loads the template, mapping, ini and
 * official taxonomy. It then wires them into an HtmlProcessContext and runs validation, during
 * which a registered listener produces the XBRL output. When storage results, it writes a
 * validation JSON, an Excel export and static HTML next to the XBRL file, appends index lines
 * under a Redis lock, and writes apiRes.json. Early exits instead cache a "code:message" result in
 * Redis for five minutes.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.stream.StreamResult;

import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.api.data.IndexLine;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.excel.ExcelBridge;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.codec.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportAttachment;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.tagging.OpenXml2HtmlPage;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.WordInputSource;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.xml.XmlBoolean;

/**
 * 将报告转换生成到XBRL文档并提交入库
 */
public class CommitReportProcessorV1 extends HtmlReportSubProcessor{

  private static final Logger logger  = LoggerFactory.getLogger(CommitReportProcessorV1.class);

  /**
   * Read from the "api.data.home" setting when the instance is created; it becomes the data home
   * of each request's IndexFile.
   */
  private String dataHome = SystemConfig.getInstance().getString("api.data.home");

  public CommitReportProcessorV1(HtmlReportProcessor processor){
    super(processor);
  }

  /**
   * Builds the whole package in one pass and returns a response carrying the request handle. Most
   * failure paths put the reason in the response's message rather than throwing; only template or
   * mapping loading rethrows, as an IOException.
   */
  @Override
  public Response build(HtmlProcessRequest request) throws IOException {
    // One timestamp is shared by the index file location and by the submit time stamped on every
    // index line, so both agree.
    Date date = new Date();
    IndexFile indexFile = new IndexFile();
    indexFile.setDataHome(this.dataHome);
    indexFile.setFileDate(date);

    String fileName = indexFile.getIndexPath();
    // Each request writes into its own folder, named by the handle, under the dated index path;
    // all generated files and apiRes.json go there.
    String saveToPath = fileName+File.separator+request.getHandle();

    String reportId = request.getReportId();
    String pageId = request.getPageId();

    HtmlValidateResult htmlValidateResult = new HtmlValidateResult();
    HtmlProcessResponse resultResponse = new HtmlProcessResponse();
    CrReport report = this.reportService.getById(reportId);
    // A missing report ends the request at once with an Error message, cached under the handle; no
    // files are written and sigalRedis is not called.
    if(report==null){
      ValidateResult rs = new ValidateResult();
      XbrlMessage msg = new XbrlMessage();
      msg.setMessage("报告已删除！");
      msg.setLevel(MsgLevel.Error);
      rs.addError(msg, null);

      resultResponse.setHandle(request.getHandle());
      htmlValidateResult.setJsonResult(rs.toJson());
      resultResponse.setMessage(htmlValidateResult.getJsonResult());

      //缓存结果到REDIS
      cacheResponse(resultResponse);
      return resultResponse;
    }

    // The parent processor updates the report's page content before the template, stock code and
    // dates are read from it.
    this.processor.updatePageContent(report);
    CrTemplate templateEntity = report.getTemplateId();

    String stockCode = report.getStockCode();
    // With no stock code on the report, the company's getNeeqCode value is used; it becomes the
    // default identifier and the index fund code.
    if(StringUtils.isEmpty(stockCode))
    {
      stockCode = this.companyService.getById(report.getCompId()).getNeeqCode();
    }

    Date reportDate = report.getEndDate();
    String reportType = templateEntity.getReportType().getId();
    String templatePath = getTemplatePath(report);
    String dataPath = getDataPath(report);
    HtmlReport htmlReport = new HtmlReport();

    // This is a JVM-wide system property, so it stays set for every later request in the same
    // process.
    System.setProperty("duplicate-as-consistency", "true");
    //如果未指定页面，则加载报表中的所有页面
    if(StringUtils.isEmpty(pageId)){
      //加载页面
      List<ITemplatePage> pages = loadTemplatePages(templateEntity.getId());
      Set<String> exists = new HashSet<String>();
      for(ITemplatePage page:pages){
        String id = page.getPageId();
        if(StringUtils.isEmpty(id))
          continue;
        if(exists.contains(id))
          continue;
        exists.add(id);
        String jsonFile = StorageGate.makePath(dataPath,id+".json");
        if(!new File(jsonFile).exists())
          continue;
        HtmlPage htmlPage = new HtmlPage();
        htmlPage.setReportId(reportId);
        htmlPage.setPageId(id);
        htmlPage.setDataPath(dataPath);
        ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), jsonFile);
        htmlPage.setDocument(doc);
        htmlReport.getPages().add(htmlPage);
      }
    }else
    {
      String jsonFile = StorageGate.makePath(dataPath,pageId+".json");
      // The page id comes from the request, so the canonical-path check rejects ids such as "../x"
      // that would resolve outside dataPath. Such an id is handled like a missing file: an Info
      // message "no data on this page" is cached and returned.
      if(!isInsideFolder(dataPath, jsonFile) || !new File(jsonFile).exists())
      {
        ValidateResult rs = new ValidateResult();
        XbrlMessage msg = new XbrlMessage();
        msg.setMessage("当前页面无数据");
        msg.setLevel(MsgLevel.Info);
        rs.addError(msg, null);
        htmlValidateResult.setJsonResult(rs.toJson());

        resultResponse.setHandle(request.getHandle());
        resultResponse.setMessage(htmlValidateResult.getJsonResult());
        cacheResponse(resultResponse);
        return resultResponse;
      }
      HtmlPage htmlPage = new HtmlPage();
      htmlPage.setReportId(reportId);
      htmlPage.setPageId(pageId);
      htmlPage.setDataPath(dataPath);
      ValueDocument doc = ValueDocument.fromJsonFile(report.createPasswdToken(), jsonFile);
      htmlPage.setDocument(doc);
      htmlReport.getPages().add(htmlPage);
    }

    //加载Taxonomy和资源
    XmtTemplate template = null;
    DocumentMapping mapping = null;
    IniReader ini = null;
    // The three template files must all load; syncFromTemplateIni runs after both the mapping and
    // the ini are available, and any failure is rethrown as an IOException.
    try {
      template = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
      ini = loadTemplateConfig(StorageGate.makePath(templatePath,"template.ini"));
      syncFromTemplateIni(ini, mapping);
    } catch (Exception e) {
      throw new IOException(e);
    }
    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(template);

    //加载官方分类标准
    TaxonomySet officalTaxonomySet = loadTaxonomy(template.getInstance().getActiveDts().getOfficeSchema(),ini);
    htmlReport.setTaxonomySet(officalTaxonomySet);
    ReportSetting param = new ReportSetting();
    // java.sql.Date.toString renders yyyy-mm-dd, the form ReportSetting receives for both period
    // bounds.
    param.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
    // The start date is optional; when the service returns null, only the end date is set.
    Date startDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
    if(startDate!=null){
      param.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
    }
    param.setReportType(reportType);
    param.setDefaultIdentifier(stockCode);
    param.setDefaultScheme(template.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(param);
    XdbParams xdbParams = getXdbParams(templateEntity, report);
    HtmlProcessContext context = new HtmlProcessContext();
    context.setTemplatePath(templatePath);
    context.setRuleLevelCenter(getRuleLevelCenter());
    context.setXdbParams(xdbParams);
    context.setXdbService(getDbService());
    context.setOfficalTaxonomySet(officalTaxonomySet);
    context.setReport(htmlReport);
    context.setSaveControlInfo(true);
    // Reads the [common] clean flag from template.ini; it is false when there is no ini.
    context.setCommonClean(ini!=null?XmlBoolean.valueOf(ini.getValue("common","clean")):false);

    context.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
    fillComment(context);

    resultResponse.setHandle(request.getHandle());

    //在这里处理 doc 信息
    XbrlFileProcessor hook = new XbrlFileProcessor(param,request,resultResponse);
    hook.setDataPath(dataPath).setReportId(reportId);
    hook.setReportType(templateEntity.getReportType().getId());
    hook.setServerContext(this.context);
    hook.setStockCode(stockCode).setStorage(context.getStorage());
    hook.setTemplatePath(templatePath);
    hook.setInstance(context.getInstance());
    hook.setProcessContext(context);
    param.addWordProcessListener(hook);

    //生成XBRL和校验基础规则
    htmlReport.validateReportAfterWord(context);

    // Storage on the context after validation is the signal that output was produced; without it
    // the request ends with the error branch at the bottom.
    if(context.getStorage()!=null)
    {
      // The returned index line carries the main file name, from which the check file and Excel
      // file names are derived.
      IndexLine indexLine = hook.saveApiHome(context,saveToPath,stockCode);

      //检查是否已上传审计报告附件
      if(ini!=null){
        try {
          // audit_report lists attachment names separated by "|". For "A|B", A is checked first
          // and the loop stops at the first one attached; only when none is attached is a RULE
          // warning added. Any Throwable here is printed and the submission continues.
          String parts = ini.getValue("common", "audit_report");
          if(!StringUtils.isEmpty(parts)){
            String[] ss = StringUtils.split(parts,"|");
            boolean exist = false;
            for(String s:ss)
            {
              if(this.reportService.hasAttachedFile(reportId, s)){
                exist = true;
                break;
              }
            }
            if(!exist){
              ValidateResult rs = context.getValidateResult();
              XbrlMessage msg = new XbrlMessage();
              msg.setLevel(MsgLevel.Warning);
              msg.setMessage("未上传会计师事务所出具的“审计报告”");
              msg.setCatalog("RULE");
              rs.addError(msg, null);
            }
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }

      ValidateResult rs = context.getValidateResult();
      // Each error tag is matched against the page controls in Normal.page. A tag found in two
      // pages' sets is recorded under both, and errorPages is set to null when no tag matched any
      // page.
      if(rs.getErrorTags()!=null && rs.getErrorTags().size()>0)
      {
        Map<String, Set<String>> controls = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        Iterator<String> itr =rs.getErrorTags().iterator();
        while(itr.hasNext()){
          String tag = itr.next();
          Iterator<Map.Entry<String,Set<String>>> temp = controls.entrySet().iterator();
          while(temp.hasNext()){
            Map.Entry<String,Set<String>> tt = temp.next();
            if(tt.getValue().contains(tag))
            {
              String page = tt.getKey();
              Set<String> errorTags = result.get(page);
              if(errorTags==null){
                errorTags = new HashSet<String>();
                result.put(page, errorTags);
              }
              errorTags.add(tag);
            }
          }
        }
        rs.getRoot().setErrorPages(result.size()>0?result:null);
      }
      htmlValidateResult.setJsonResult(rs.toJson());

      IndexLine attachIndex = null;
      if(!StringUtils.isEmpty(indexLine.getFileName()))
      {
        // The last four characters are cut as the extension, so a name like report.xml gives
        // report_CHK.json, saved beside it.
        String validationChkFile = indexLine.getFileName().substring(0, indexLine.getFileName().length()-4);
        validationChkFile += ("_CHK.json");
        String validationChkTo = StorageGate.makePath(saveToPath,validationChkFile);
        IOHelper.saveAsFile(htmlValidateResult.getJsonResult().getBytes("UTF-8"), validationChkTo);
        attachIndex = new IndexLine();
        attachIndex.setFileFormat("VALIDATION");
        attachIndex.setFileName(validationChkFile);
        attachIndex.setFileLength(new File(validationChkTo).length());
        attachIndex.setFileMD5(MD5Util.md5File(validationChkTo));
      }

      resultResponse.setHandle(request.getHandle());

      resultResponse.setMessage(htmlValidateResult.getJsonResult());

      // With no instance from the context and no pages loaded, an instance is built from
      // excel-xbrl.zip in dataPath, if present, using the official taxonomy.
      XbrlInstance instance = context.getInstance();
      if(instance==null && htmlReport.getPages().size()==0)
      {
        String xbrlUrl = StorageGate.makePath(dataPath, "excel-xbrl.zip");
        if(new File(xbrlUrl).exists())
        {
          instance = XbrlHelper.getXbrlInstance(XbrlLoader.create(officalTaxonomySet).buildInstance(
              new InputSource(xbrlUrl), officalTaxonomySet));
        }
      }

      // The Excel file takes the main file's base name with .xlsx. A failure marks the response as
      // an error, which later stops the index lines from being appended. The output stream is
      // closed in finally either way.
      IndexLine excelIndex = null;
      ExcelBridge excelBridge = new ExcelBridge();
      String templateName = StorageGate.makePath(templatePath,"Normal.xlsx");
      FileOutputStream out = null;
      try {
        String excelFileName = indexLine.getFileName();
        excelFileName = excelFileName.substring(0, excelFileName.length()-4);
        excelFileName +=".xlsx";

        String excelUrl = StorageGate.makePath(saveToPath,excelFileName);
        out = new FileOutputStream(excelUrl);
        StreamResult result = new StreamResult();
        result.setOutputStream(out);
        net.obsavex.xbrl.excel.ReportSetting exParam = new net.obsavex.xbrl.excel.ReportSetting();
        exParam.setDefaultIdentifier(stockCode);
        exParam.setDefaultScheme(template.getInstance().getContexts().scheme);
        exParam.setReportEndDate(DateUtil.toShortDate(report.getEndDate()));
        excelBridge.setReportSetting(exParam);
        excelBridge.toExcel(instance, templateName, result);
        excelIndex = new IndexLine();
        excelIndex.setFileFormat("EXCEL");
        excelIndex.setFileName(excelFileName);
        excelIndex.setFileLength(new File(excelUrl).length());
        excelIndex.setFileMD5(MD5Util.md5File(excelUrl));
      } catch (Exception ex) {
        resultResponse.setError();
        resultResponse.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
        resultResponse.setHandle(request.getHandle());
      }finally{
        if(out!=null){
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

      IndexLine htmlIndex = null;
      // HTML is exported only when validation left a Word document. Its index line is used only to
      // embed htmlBody and is never added to the index file.
      if(context.getWordDocument()!=null)
      {
        if(exportHtmlPages(report,context.getWordDocument(),saveToPath))
        {
          htmlIndex = new IndexLine();
          htmlIndex.setFileFormat("WORD");
          htmlIndex.setFileName("html/static.html");
        }
      }

      // Index lines are appended only when the response is still OK and a main file name exists.
      // Otherwise the handle is signalled with a failure text.
      if(resultResponse.getCode()==HtmlProcessResponse.OK && indexLine!=null && !StringUtils.isEmpty(indexLine.getFileName()))
      {
        indexFile.addLine(indexLine);
        if(attachIndex!=null)
          indexFile.addLine(attachIndex);
        if(excelIndex!=null)
          indexFile.addLine(excelIndex);

        //初始化索引字段
        for(IndexLine line:indexFile.getLines())
        {
          line.setReportId(reportId);
          line.setReportMarkDate(report.getEndDate());
          line.setReportType(report.getReportType());
          line.setFundCode(stockCode);
          line.setSubmitTime(date);
        }

        // The loop retries tryLock until it succeeds. unlock sits in finally, so a failing
        // appendIndex still releases the index-write lock.
        RedisLock redisLock = getSystemService().getRedisLock(RedisConstants.REDIS_INDEX_DATA_WRITE);
        while(!redisLock.tryLock(10, 2,TimeUnit.SECONDS))
        {
          //wait.
        }
        try
        {
          indexFile.appendIndex();
        }finally
        {
          redisLock.unlock();
        }

        {
          //写入结果文件
          Map<String,Object> data = new HashMap<String,Object>();
          // apiRes.json always holds requestUUID and processCode; the file bodies are added only
          // for files that exist on disk.
          data.put("requestUUID",request.getMetaValue("requestUUID"));
          data.put("processCode",Integer.toString(resultResponse.getCode()));
          if(resultResponse.getCode()!=HtmlProcessResponse.OK)
            data.put("processMessage", resultResponse.getMessage());

          File xbrlFile = new File(new File(saveToPath), indexLine.getFileName());
          if(xbrlFile.exists())
          {
            // Each file is stored as Base64 text; the MD5 of that text lets a reader check the
            // Base64 string itself.
            String xbrlBody = org.apache.shiro.codec.Base64.encodeToString(
                IOHelper.toBytes(new FileInputStream(xbrlFile)));

            data.put("xbrlBody", xbrlBody);
            //用于校验BASE64文本的完整性
            data.put("xbrlChecksum", MD5Util.md5(xbrlBody));
          }

          if(htmlIndex!=null)
          {
            xbrlFile = new File(new File(saveToPath), htmlIndex.getFileName());
            if(xbrlFile.exists())
            {
              String htmlBody = org.apache.shiro.codec.Base64.encodeToString(
                  IOHelper.toBytes(new FileInputStream(xbrlFile)));
              data.put("htmlBody", htmlBody);
            }
          }

          if(excelIndex!=null)
          {
            xbrlFile = new File(new File(saveToPath), excelIndex.getFileName());
            if(xbrlFile.exists())
            {
              String htmlBody = org.apache.shiro.codec.Base64.encodeToString(
                  IOHelper.toBytes(new FileInputStream(xbrlFile)));
              data.put("excelBody", htmlBody);
            }
          }

          // verifyFlag is false when the result has any error or fatal error, and true otherwise.
          data.put("verifyFlag",(rs.hasError()||rs.hasFatalError())?false:true);
          data.put("verifyMessage", rs.getRoot());

          String dataJson = org.xbrl.word.utils.JSonHelper.fromObject(data);
          String dataFile = saveToPath+ File.separator + "apiRes.json";
          IOHelper.saveAsFile(dataJson.getBytes("UTF-8"),dataFile);
          // The result file path is signalled only when the request asks for it; the file is
          // written regardless.
          if(request.isSignalRedis())
            sigalRedis(request.getHandle(),dataFile);
        }
      }else
      {
        sigalRedis(request.getHandle(),"XBRL导出失败！");
      }

    }else{
      // No storage means nothing was generated, so the response is set to ERR and cached, with no
      // index or result file.
      resultResponse.setHandle(request.getHandle());
      resultResponse.setCode(HtmlProcessResponse.ERR);
      resultResponse.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");
      cacheResponse(resultResponse);
    }
    return resultResponse;
  }

  /**
   * Renders the Word document into html/static.html under saveToPath. It returns the value of
   * toHtmlPages, which decides whether build adds an HTML body.
   */
  private boolean exportHtmlPages(CrReport report,WordDocument wordDocument,String saveToPath){
    String htmlPath = saveToPath+ File.separator+"html";
    File file = new File(htmlPath);
    if(!file.exists())
      file.mkdirs();

    String templatePath = getTemplatePath(report);

    OpenXml2HtmlPage openXml2HtmlPage = new OpenXml2HtmlPage();
    List<CrReportFileVO> items = this.reportService.getAttachments(report.getId());
    ReportAttachment attach = null;
    // Each attachment becomes a getFile.do link keyed by report, company, file name, stock code
    // and the report's end year, grouped under its type name.
    if(items!=null && items.size()>0)
    {
      new File(htmlPath).mkdirs();
      attach = new ReportAttachment();
      for(int i=0;i<items.size();i++)
      {
        CrReportFileVO item = items.get(i);
        StringBuilder sb = new StringBuilder();
        sb.append("getFile.do?type=2&reportId=").append(report.getId())
        .append("&compId=").append(report.getCompId())
        .append("&name=").append(item.getFileName())
        .append("&stockCode=").append(report.getStockCode())
        .append("&year=").append(DateUtil.getYear(report.getEndDate()));
        attach.addFile(item.getTypeName(), sb.toString());
      }
    }
    // The image link prefix ends with "&name=", so the image name can be appended to complete each
    // URL.
    openXml2HtmlPage.setSinglePage(true,"static.html",attach,new StringBuilder()
      .append("getImage.do?reportId=").append(report.getId())
      .append("&stockCode=").append(report.getStockCode())
      .append("&year=").append(DateUtil.getYear(report.getEndDate()))
      .append("&name=").toString());
    WordInputSource source = new WordInputSource();
    // The system id names a Full.docx inside the html folder; the document itself comes from
    // memory via setWordDocument.
    source.setSystemId(htmlPath+File.separator+"Full.docx");
    source.setWordDocument(wordDocument);
    // A mapping that fails to load is only printed, and the export still runs without a normal
    // mapping.
    try {
      openXml2HtmlPage.setNormalMapping(loadMapping(StorageGate.makePath(templatePath,"Normal.map")));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return openXml2HtmlPage.toHtmlPages(this.context,source,htmlPath);
  }

  /**
   * Canonical paths resolve "..", "." and symbolic links before comparing. The separator added to
   * the prefix keeps a sibling like /data/r10/x from matching folder /data/r1.
   */
  private static boolean isInsideFolder(String folder, String path) throws IOException {
    String base = new File(folder).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  /**
   * Stores "code:message" under the request-result prefix plus the handle, then sets a 300-second
   * expiry. A reader polling by handle sees the outcome for five minutes.
   */
  private void cacheResponse(HtmlProcessResponse resultResponse){
    //缓存结果到REDIS
    redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + resultResponse.getHandle()).set(
        resultResponse.getCode()+":"+resultResponse.getMessage());
    //五分钟过期
    redisTemplate.expire(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + resultResponse.getHandle(), 300, TimeUnit.SECONDS);
  }
}
