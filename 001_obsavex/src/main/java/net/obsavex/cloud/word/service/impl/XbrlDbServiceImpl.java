/*
 * Loads an XBRL instance from a stored zip archive and either writes its facts into a database
 * through mapping files, or renders it into a Word template and exports that as a framed set of
 * HTML pages. updateIntoXbrlInstance picks mapping files from the repository by report type, end
 * date and industry. It expands Analyzer rule XML files into extra db-mapping sources through a
 * Recognizer, saves through XdbProcessor, and records the outcome flag and message on the report
 * record. updateXbrlToHtml runs generateWordDocument and then exportHtml, which pass their results
 * through a ConvertContext, and stores the relative index.html path on the record only when both
 * steps succeed.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.XbrlDbServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Identifier;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.db.storage.XbrlInput;
import net.obsavex.xbrl.db.storage.XdbConnection;
import net.obsavex.xbrl.db.storage.XdbProcessor;
import net.obsavex.xbrl.db.storage.XdbResults;
import net.obsavex.xbrl.db.storage.XdbSetup;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.WildcardMatching;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.WordBuilder;
import org.xbrl.word.report.WordReport;
import org.xbrl.word.tagging.OpenXml2SinglePage;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.qizx.util.basic.FileUtil;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;

@Service
public class XbrlDbServiceImpl implements XbrlDbServiceI {

  @Autowired
  private WordService wordService;
  @Autowired
  private ReportInfoService reportInfoService;

  @Autowired
  private WordValidateServiceImpl wordValidateService;

  /**
   * Used only by the database path to merge the report record after a storage attempt; the HTML
   * path saves through reportInfoService instead.
   */
  @Autowired
  private BaseDaoI<Xdb2ReportInfo> reportInfoDao;

  @Override
  public String updateIntoXbrlInstance(Xdb2ReportInfo info)
      throws Exception {
    // Message and flag start as failure, so any branch that never reaches a successful save leaves
    // "F" and an error text on the record.
    String intoMessage = "入库失败！";
    String intoFlag = "F";
    StartupParams startupParams = wordService.getServer().getRunningParams();
    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

    // The processor gets its schema and trace option from the DBIntoConfig singleton, plus a newly
    // built connection on every call.
    XdbProcessor processor = new XdbProcessor();
    XdbSetup setup = new XdbSetup();
    DBIntoConfig config = DBIntoConfig.getInstance();
    setup.setXdbSchema(config.getXdbSchema());
    setup.setTraceWordCC(config.isTraceWordCC());
    processor.setSetup(setup);
    XdbConnection conn = createConnection();
    processor.setConnection(conn);
    if (info != null) {

      String reportType = info.getReportType();
      String reportEndTime = "";
      String anDate = "";
      String commitTime = "";
      String industry = info.getIndustry();
      // The empty catch means a failed conversion leaves that string and every later one empty: a
      // failure in the first call leaves all three empty, while a failure in the last keeps the
      // first two.
      try {
        reportEndTime = dateformat.format(info.getReportEndTime());
        anDate = DateUtil.dateToString(info.getAnDate(), "yyyy-MM-dd");
        commitTime = DateUtil.dateToString(info.getCommitTime(), "yyyy-MM-dd HH:mm:ss");
      } catch (Exception ex) {
      }
      // An empty industry falls back to the same general-enterprise default that
      // generateWordDocument uses, so both paths look up configuration for the same industry.
      if (StringUtils.isEmpty(industry)) {
        industry = "一般企业";
      }
      // A null or empty result skips all loading and ends in the final else branch with a "no
      // matching configuration" message and flag "F".
      String[] dbMappingFiles = wordService.getServer().getRepository().getXdbConfigInfos(
              reportType, reportEndTime, industry);

      XbrlInstance instance = null;
      if (dbMappingFiles != null && dbMappingFiles.length > 0) {
        XbrlInput input = new XbrlInput();
        Map<String, String> metas = new HashMap<String, String>();
        // 报表截止日期，格式为yyyy-MM-dd
        metas.put("REPORT_END_DATE", reportEndTime);
        // 股票代码
        metas.put("STOCK_CODE", info.getCompanyCode());
        // 报表类型
        metas.put("REPORT_TYPE", reportType);
        // 实体标识符
        metas.put("ENTITY_IDENTIFIER", info.getCompanyCode());
        SystemConfig systemConfig = SystemConfig.getInstance();
        // Outside the "audit" company setting (compared case-insensitively), FILE_ID is always
        // bound. Under "audit" it is bound only when the report type matches the comma-separated
        // configured list; for example, "A,B" is split into ["A", "B"] and checked by
        // WildcardMatching.
        if (!StringUtils.equalsIgnoreCase("audit", systemConfig.getCompanyName())) {
          // 绑定任务ID
          metas.put("FILE_ID", info.getFileId());
        } else {
          String reportTypes = systemConfig.getXbrl2dbAllowMultipleSameDateReportTypes();
          if (StringUtils.isNotBlank(reportTypes)) {
            List<String> tempList = Arrays.asList(StringUtils.split(reportTypes, ","));
            if (tempList != null) {
              boolean containFlag = WildcardMatching.isContainMatch(reportType, tempList);
              if (containFlag) {
                // 绑定任务ID
                metas.put("FILE_ID", info.getFileId());
              }
            }
          }
        }
        // These optional keys are added only when their date conversions above succeeded and
        // produced text.
        if (StringUtils.isNotBlank(anDate)) {
          metas.put("ANDATE", anDate);
        }
        if (StringUtils.isNotBlank(commitTime)) {
          metas.put("COMMIT_TIME", commitTime);
        }
        // 导入XBRL实体文档时，添加入库参数。
        input.setMetaData(metas);

        List<InputSource> inputs = new ArrayList<InputSource>();
        // register the entity resolver.
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        // The resolver caches downloaded resources under the XBRL cache home and is reused below
        // to resolve .xlsx mapping files.
        resolver.setCacheBase(startupParams.getXbrlCacheHome());

        XbrlLoader loader = XbrlLoader.create(null);

        try {
          // A Word document attached to the record is validated before the instance is loaded.
          if (!StringUtils.isEmpty(info.getWordDoc())) {
            wordValidateService.updateValidateWord(info.getWordDoc(), info, false);
          }
          // 加载zip文件
          StorageGate gate =
              wordService.getServer().getStorageGate();
          // The whole archive is read into memory. An IOException here or during loading returns
          // at once, before the record is stamped or merged.
          ZipStream zipStream = new ZipStream(FileUtil.loadBytes(gate.getAbsolutePath(info
              .getXbrlDoc())));
          Collection<String> fileNames = zipStream.getEntries();
          for (String filename : fileNames) {
            String name = IOHelper.getFileName(filename);
            if (StringUtils.startsWith(name, "CN_")
                && StringUtils.endsWithIgnoreCase(filename, ".xml")) {
              String filePath = "http://zip.local/" + filename;
              input.setXbrlFileName(filePath);
              resolver.addZipMapping("http://zip.local/", zipStream);
              // Schema and formula validation are switched off and messages silenced, so loading
              // only parses the instance.
              loader.getHandlerContext().getOptions().setValidate(false);
              loader.getHandlerContext().getOptions().setValidateFormula(false);
              loader.getHandlerContext().setDefaultSilence(true);
              loader.getHandlerContext().setXmlResolver(resolver);
              loader.load(filePath);
              instance = XbrlHelper.getXbrlInstance(loader.getDocument(filePath));
              input.setXbrlInstance(instance);
            }
          }
        } catch (IOException ex) {
          intoMessage = "入库失败，没有找到对应的实例文档！" + ex.getMessage();
          return intoMessage;
        }

        // Mapping files ending in .xlsx are resolved into sources whose system id is the file
        // name. Files ending in .xml are Analyzer rule files that may add db-mapping sources.
        // Other extensions are ignored.
        for (int i = 0; i < dbMappingFiles.length; i++) {
          String fileName = dbMappingFiles[i];
          // 解析入库映射Excel
          if (StringUtils.endsWithIgnoreCase(fileName, ".xlsx")) {

            InputSource cc = resolver.resolveEntity("", fileName, "");
            cc.setSystemId(fileName);
            inputs.add(cc);
          } else if (StringUtils.endsWithIgnoreCase(fileName, ".xml")) {
            // 处理Analyzer规则文件，但有可能提取出db-mapping文件。
            String errorMessage;
            try {
              // A rule file that fails, by returning false or by throwing, does not stop the loop;
              // the remaining mapping files are still processed.
              boolean ok = addRecognizerMappings(input, fileName, inputs);
              if (!ok) {
                errorMessage = "规则文件处理失败: " + fileName;
              }
            } catch (Exception ex) {
              errorMessage = ex.getMessage();
            }
          }
        }

        input.setDbMappings(inputs.toArray(new InputSource[inputs.size()]));

        // 入库处理。
        if (input.getXbrlInstance() != null) {
          // A loaded instance with no mapping sources gives the same "configuration not found"
          // message as a missing instance below.
          if (input.getDbMappings() == null || input.getDbMappings().length == 0) {
            intoMessage = "入库失败，未找到配置文件！";
            intoFlag = "F";
          } else {
            XdbResults results = processor.save(input);
            // A save counts as successful when results exist and either report no failure or
            // report a failure with an empty message.
            if (results != null && (!results.isFail() || results.isEmptyFailMessage())) {
              intoMessage = "入库成功！";
              intoFlag = "T";
            } else {
              intoMessage =
                  results != null ? results.getFailMessage() : "入库失败，XdbResults is empty！";
              intoFlag = "F";
            }
          }
        } else {
          intoMessage = "入库失败，未找到配置文件！";
          intoFlag = "F";
        }
      } else {
        intoMessage = "入库失败，没有找到匹配的入库配置文件！";
      }
    }

    // The outcome is stamped with the current time and merged through the DAO after every branch
    // except the early return on a zip load error.
    info.setUpdateTime(new Date());
    info.setIsInto(intoFlag);
    info.setIntoMemo(intoMessage);
    reportInfoDao.merge(info);

    return intoMessage;
  }

  /**
   * Builds a new connection from DBIntoConfig on each call, with table syncing on. The method is
   * synchronized on this service, so concurrent callers build connections one at a time.
   */
  private synchronized XdbConnection createConnection() {
    XdbConnection conn = new XdbConnection();
    DBIntoConfig config = DBIntoConfig.getInstance();
    conn.setDriverClass(config.getDriverClass());
    conn.setUrl(config.getUrl());
    conn.setUserName(config.getUserName());
    conn.setPassword(config.getPassword());
    conn.setSyncTables(true);
    conn.setXdbSchema(config.getXdbSchema());
    conn.setMySQLRowFormat(config.getMySQLRowFormat());
    return conn;
  }

  /**
   * 创建Recognizer。
   *
   * @param remoteUrl
   *          规则文件地址（远程URL或本地路径），可以为空。
   */
  private Recognizer createRecognizer(String remoteUrl) {
    if (remoteUrl != null) {
      InputStream stream = null;
      String localPath;
      // For http URLs the cache-backed resolver is tried first. If it yields no byte stream, the
      // code falls through to the local-path lookup below.
      if (remoteUrl.startsWith("http://")) {
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setCacheBase(wordService.getServer().getRunningParams().getXbrlCacheHome());
        InputSource input = resolver.resolveEntity("", remoteUrl, "");
        if (input != null && input.getByteStream() != null) {
          return new Recognizer(remoteUrl, input.getByteStream());
        }
      }
      // The local fallback also applies to non-http paths; when no file exists there, the method
      // returns null.
      localPath = HttpUtility.toLocalPath(remoteUrl);
      File file = new File(localPath);
      if (file.exists()) {
        stream = IOHelper.toInputStream(file);
        return new Recognizer(remoteUrl, stream);
      }
    }

    return null;
  }

  /**
   * Must run after the instance has been set on the input, because the Recognizer processes that
   * instance together with its zip-local file name.
   */
  private boolean addRecognizerMappings(XbrlInput input, String rulesXmlUrlPath,
      List<InputSource> dbMappings) {
    Recognizer recognizer = createRecognizer(rulesXmlUrlPath);
    if (recognizer == null) {
      // A missing recognizer throws here, and updateIntoXbrlInstance catches it without ending the
      // mapping loop.
      throw new IllegalStateException("Recognizer not initialized.");
    }

    RecognitionResult result = recognizer.process(input.getXbrlInstance(), input.getXbrlFileName());
    if (result == null) {
      return false;
    }

    List<ResultFile> files = result.getResultFiles();
    for (ResultFile file : files) {
      String fileType = file.getType();
      // Only result files typed "db-mapping" become mapping sources, each addressed by its URL as
      // the system id; other result types are ignored.
      if ("db-mapping".equals(fileType)) {
        // fullName 是URL。
        dbMappings.add(new InputSource(file.getFullName()));
      }
    }
    // The recognizer's metadata is attached as the input's second metadata set, next to the fixed
    // keys built by the caller.
    input.setMetaData2(result.getMetaData());
    return true;
  }

  @Autowired
  private TemplateServiceI templateService;
  /**
   * Joins the html directory parts and forms the stored htmlDoc path.
   */
  private static final String pathSeparator = "/";

  public TemplateServiceI getTemplateService() {
    return templateService;
  }

  public void setTemplateService(TemplateServiceI templateService) {
    this.templateService = templateService;
  }

  /**
   * 查找匹配的Word模板。
   *
   * 从最精确的匹配开始查找：先按行业和日期，再只按行业，最后取“通用”模板。
   */
  private CrTemplate findTemplate(String reportType, Date reportEndDate, String industry) {
    // 优先先取行业、日期匹配的Word模板（最精确的匹配）。
    {
      String hql =
          "from CrTemplate where reportType.id = :reportType and reportMarkDate = :reportMarkDate and industry = :industry";
      HashMap map = new HashMap();
      map.put("reportType", reportType);
      map.put("industry", industry);
      map.put("reportMarkDate", reportEndDate);
      java.util.List<CrTemplate> templates = this.templateService.find(hql, map);
      // Exactly one match is required at each level. Zero or several matches both fall through to
      // the next, looser query.
      if (templates.size() == 1) {
        return templates.get(0);
      }
    }

    // 其次，取行业相同的，不限日期。
    {
      // Differs from the final query only in the industry value: the record's industry here, the
      // general value below.
      String hql =
          "from CrTemplate where reportType.id = :reportType   and industry = :industry";
      HashMap params = new HashMap();
      params.put("reportType", reportType);
      params.put("industry", industry);
      java.util.List<CrTemplate> templates = this.templateService.find(hql, params);
      if (templates.size() == 1) {
        return templates.get(0);
      }
    }

    // 最后取通用的。
    {
      String hql =
          "from CrTemplate where reportType.id = :reportType and industry = :industry";
      HashMap map = new HashMap();
      map.put("reportType", reportType);
      map.put("industry", "通用");
      java.util.List<CrTemplate> templates = this.templateService.find(hql, map);
      if (templates.size() == 1) {
        return templates.get(0);
      }
    }

    return null;
  }

  /**
   * 根据XBRL实例文档转换对应的Word文档。
   */
  private boolean generateWordDocument(Xdb2ReportInfo info, ConvertContext context) {
    String reportType = info.getReportType();
    Date reportEndDate = info.getReportEndTime();
    String industry = info.getIndustry();
    if (StringUtils.isEmpty(industry))
      industry = "一般企业";

    CrTemplate template = findTemplate(reportType, reportEndDate, industry);
    if (template == null) {
      context.message = "未找到Word模板";
      return false;
    }

    StartupParams env = wordService.getServer().getRunningParams();
    StorageGate gate = wordService.getServer().getStorageGate();

    // 1. 加载XBRL实例文档。
    XbrlUrlResolver resolver = new XbrlUrlResolver();
    // Unlike the database path, only schema validation is switched off here, and loading stops at
    // the first "CN_" .xml entry.
    XbrlLoader loader = new XbrlLoader();
    ZipStream zipStream = null;
    try {
      zipStream = new ZipStream(FileUtil.loadBytes(gate.getAbsolutePath(info.getXbrlDoc())));
    } catch (IOException ex) {
      ex.printStackTrace();
      context.message = "加载实例文档错误：" + ex.getMessage();
      return false;
    }

    for (String filename : (Collection<String>) zipStream.getEntries()) {
      String name = IOHelper.getFileName(filename);
      if (StringUtils.startsWith(name, "CN_")
          && StringUtils.endsWithIgnoreCase(filename, ".xml")) {
        String filePath = "http://zip.local/" + filename;
        resolver.addZipMapping("http://zip.local/", zipStream);
        loader.getHandlerContext().setXmlResolver(resolver);
        loader.getHandlerContext().getOptions().setValidate(false);
        loader.getHandlerContext().setDefaultSilence(true);
        loader.load(filePath);
        context.instance = XbrlHelper.getXbrlInstance(loader.getDocument(filePath));
        break;
      }
    }

    if (context.instance == null) {
      context.message = "未找到XBRL实例文档";
      return false;
    }

    // 2. 加载对应的Word模板。
    String wordTemplateUri = StorageGate.makePath(env.getReportHome(), template.getRelativePath() + "/" + "Normal.docx");
    if (!new File(wordTemplateUri).exists()) {
      context.message = "Word模板未找到： " + template.getRelativePath();
      return false;
    }

    WordDocument document = new WordDocument();
    try {
      document.open(wordTemplateUri, WdOpenOption.All);
    } catch (ValidateException ex) {
      ex.printStackTrace();
      context.message = "加载Word模板失败：" + ex.getMessage();
      return false;
    }

    // 3. 创建Builder对象，完成XBRL实例文档到Word文档的转换。
    String subject = null, subjectScheme = null;
    // Scans the top-level children for the first Context that has an identifier; its text and
    // scheme become the default entity for the report.
    XdmNode node = context.instance.getFirstChild();
    while (node != null) {
      if (node instanceof Context) {
        Identifier identifier = ((Context) node).getIdentifier();
        if (identifier != null) {
          subject = identifier.getInnerText();
          subjectScheme = identifier.getScheme();
          break;
        }
      }
      node = node.getNextSibling();
    }
    if (StringUtils.isEmpty(subject)) {
      context.message = "实例文档无实质内容，找不到上下文。";
      return false;
    }

    XmtTemplate xmlTemplate = document.getTemplate();
    String endDate = DateUtil.toShortDate(reportEndDate);
    // The template's start date keeps its month and day but takes the year from the report end
    // date. For example, when the short date begins with the year, end "2021-06-30" with template
    // start "2019-01-01" gives "2021-01-01".
    String startDate = xmlTemplate.getInstance().getContexts().reportStartDate;
    if (!StringUtils.isEmpty(startDate))
      startDate = endDate.substring(0, 4) + startDate.substring(4);

    WordReport gluer = new WordReport(document.getTemplate());
    // 设置汇报时期
    gluer.getReportSetting().setReportEndDate(endDate);
    gluer.getReportSetting().setReportStartDate(startDate);
    // 设置默认实体标识符，取自实例文档的上下文。
    gluer.getReportSetting().setDefaultIdentifier(subject);
    gluer.getReportSetting().setDefaultScheme(subjectScheme);
    gluer.setTaxonomySet(context.instance.getOwnerDTS());
    // Saved so that exportHtml can name the output directory after the report date.
    context.reportDate = endDate;

    WordBuilder builder = new WordBuilder(gluer, context.instance);
    builder.setXmlUrlResolver(resolver);

    DocumentFile file = new DocumentFile(wordTemplateUri);
    file.setDocument(document);
    file.setTemplate(document.getTemplate());
    file.setMapping(document.getMapping());
    // Autosave is off and a placeholder base URI is set, so Build fills the document in memory.
    // The filled document is then handed to exportHtml through the context.
    document.setAutoSaveBeforeClose(false);
    document.setBaseURI("http://xbrl2word/dummy.docx");
    builder.Build(null, file);

    context.document = document;
    return true;

  }

  /**
   * Carries state between the two HTML steps: message is set by whichever step fails; instance,
   * document and reportDate are filled by generateWordDocument; relativeHtmlPath is filled by
   * exportHtml.
   */
  static class ConvertContext {
    String message;
    XbrlInstance instance;
    WordDocument document;
    String reportDate;

    String relativeHtmlPath;
  }

  /**
   * Writes into reportHome/html/<reportDate>/<id>. For example, home "/r", date "2021-06-30" and
   * id 42 give "/r/html/2021-06-30/42", with relative path "2021-06-30/42".
   */
  private boolean exportHtml(Xdb2ReportInfo info, ConvertContext context) {
    try {
      StringBuilder sb = new StringBuilder();
      StartupParams env = wordService.getServer().getRunningParams();
     
      sb.append(env.getReportHome());
      StringBuilder htmlBuilder = new StringBuilder();
      String datStr = String.valueOf(context.reportDate);
      htmlBuilder.append(datStr);
      htmlBuilder.append(pathSeparator).append(info.getId());
      sb.append(pathSeparator).append("html").append(pathSeparator).append(htmlBuilder);
      context.relativeHtmlPath = htmlBuilder.toString();
      PathUtil.makePath(env.getReportHome(), info.getXbrlDoc());

      String absHtmlPath = sb.toString();

      File fileDir = new File(sb.toString());
      String fileCannonPath = fileDir.getCanonicalPath();
      // Missing directories are created before any of the three pages is written.
      if (!fileDir.exists() || !fileDir.isDirectory()) {
        fileDir.mkdirs();
      }

      // content.html holds the converted document body. left.html is written afterwards from the
      // same converter's outline.
      OpenXml2SinglePage bigSinglePage = new OpenXml2SinglePage();
      OutputStreamWriter writerMore =
          new OutputStreamWriter(new FileOutputStream(new File(absHtmlPath + pathSeparator
              + "content.html")), "UTF-8");
      writerMore.write(bigSinglePage.ToHtml(context.document, absHtmlPath));
      writerMore.flush();
      writerMore.close();

      OutputStreamWriter writerIndexHtml =
          new OutputStreamWriter(new FileOutputStream(new File(absHtmlPath + pathSeparator
              + "index.html")), "UTF-8");
      StringBuilder strIndex = new StringBuilder();
      strIndex.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
      strIndex.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
      strIndex.append("<head>");
      strIndex.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
      strIndex.append("<title></title>");
      strIndex.append("<style>table p{margin:0px;} a{color:#000;} a:hover{color:#000;}</style>");
      strIndex.append("</head>");
      // index.html is a two-column frameset: the outline takes 20% on the left, and the content
      // takes 80% in a frame named main.
      strIndex.append("<frameset cols='20%,80%'><frame scrolling='yes' src='left.html' ></frame><frame name='main' src='content.html' ></frame>");
      strIndex.append("</frameset></html>");
      writerIndexHtml.write(strIndex.toString());
      writerIndexHtml.flush();
      writerIndexHtml.close();

      OutputStreamWriter writerLeftHtml =
          new OutputStreamWriter(new FileOutputStream(new File(absHtmlPath + pathSeparator
              + "left.html")), "UTF-8");
      writerLeftHtml.write(bigSinglePage.getOutlineHtml());
      writerLeftHtml.flush();
      writerLeftHtml.close();

      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      context.message = "转换HTML失败：" + ex.getMessage();
      return false;
    }
  }

  /**
   * Returns the failing step's message, or "OK" once the record is updated. The stored path
   * appends /index.html to the relative path, for example "2021-06-30/42/index.html".
   */
  @Override
  public String updateXbrlToHtml(Xdb2ReportInfo info) throws Exception {
    ConvertContext context = new ConvertContext();
    if (!generateWordDocument(info, context)) {
      return context.message;
    }
    if (!exportHtml(info, context)) {
      return context.message;
    }

    info.setHtmlDoc(context.relativeHtmlPath + pathSeparator + "index.html");
    info.setUpdateTime(new Date());
    this.reportInfoService.update(info);
    return "OK";
  }

}
