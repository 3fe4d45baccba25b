package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.xml.XmlBoolean;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {

  private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

  private HtmlProcessResponse commitReport4(HtmlProcessRequest request) throws IOException {
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    final CrReport report = reportService.getById(reportId);
    if (report == null) {
      response.setCode(500);
      response.setMessage("报告已删除!");
      return response;
    }

    CrTemplate template = report.getTemplateId();
    Date endDate = report.getEndDate();
    String reportType = request.getMetaValue("reportType");
    String userRole = request.getMetaValue("checkRole");
    String templatePath = getTemplatePath(report);
    String dataPath = request.getMetaValue("dataPath");
    String identifier = request.getContextIdentifier();
    HtmlReport htmlReport = new HtmlReport();
    // 设置系统参数: 重复项按一致性处理
    System.setProperty("duplicate-as-consistency", "true");

    Map<String, Set<String>> templatePageControls =
        loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));

    // step 1. 模板页相关的资源
    List<ITemplatePage> pages = loadTemplatePages(template.getId());
    Set<String> existsPageIds = new HashSet<String>();
    for (ITemplatePage tp : pages) {
      String pageId = tp.getPageId();
      if (!StringUtils.isEmpty(pageId) && !existsPageIds.contains(pageId)) {
        existsPageIds.add(pageId);
        String jsonContent = StorageGate.makePath(dataPath, pageId + ".json");
        boolean isExist = new File(jsonContent).exists();
        if (!isExist && templatePageControls.get(pageId) != null
            && templatePageControls.get(pageId).size() > 0) {
          // 说明有控件, 但数据未保存, 模拟生成
          IOHelper.saveAsFile("{}".getBytes(), jsonContent);
          isExist = true;
        }
        if (isExist) {
          // step 1.1 HtmlPage
          HtmlPage page = new HtmlPage();
          page.setReportId(reportId);
          page.setPageId(pageId);
          page.setDataPath(dataPath);
          page.setPageMapping(templatePageControls.get(pageId));
          page.setDocument(ValueDocument.fromJsonFile(report.createPasswdToken(), jsonContent));
          htmlReport.getPages().add(page);
        }
      }
    }

    XmtTemplate xmtTemplate = null;
    DocumentMapping mapping = null;
    IniReader config = null;
    try {
      // step 2. 模板
      xmtTemplate = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));

      // step 3. 映射
      mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));

      // step 4. 配置
      config = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
      syncFromTemplateIni(config, mapping);
    } catch (Exception ex) {
      response.setCode(500);
      response.setMessage("合并Excel底稿异常!" + ex.getMessage());
      return response;
    }

    // step 5. 加载分类标准
    TaxonomySet tax = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), config);
    if (tax == null) {
      response.setCode(500);
      response.setMessage("分类标准加载失败!");
      return response;
    }

    // step 6. 设置验证参数
    ReportSetting rs = new ReportSetting();
    rs.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());

    final Date sDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
    if (sDate != null) {
      rs.setReportStartDate(new java.sql.Date(sDate.getTime()).toString());
    }

    rs.setReportType(reportType);
    rs.setDefaultIdentifier(identifier);
    rs.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

    if (config != null) {
      String rulesVal = config.getValue("xbrl", "rules");
      if (!StringUtils.isEmpty(rulesVal)) {
        String[] files = StringUtils.split(rulesVal.trim(), '|');
        for (int i = 0; i < files.length; i++) {
          String file = files[i];
          if (!file.startsWith("http://") && !(new File(file).exists())) {
            file = StorageGate.makePath(templatePath, file);
            files[i] = new File(file).getCanonicalPath();
          }
        }
        rs.setGlobalRules(files);
      }
    }

    // step 7. 设置所有参数
    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);
    htmlReport.setTaxonomySet(tax);
    htmlReport.setReportSetting(rs);

    // 是否降级校验
    htmlReport.setDegradeValidation(Boolean.valueOf(request.getMetaValue("degradeValidation")));

    Boolean isrulelevel = userRole != null;
    RuleLevelCenter ruleLevelCenter = new RuleLevelCenter();
    if (isrulelevel) {
      String[] xxxuserRole = userRole.split("\\|");
      List<IRuleLevel> xdbRuleLevels = new ArrayList<IRuleLevel>();
      try {
        List<XdbRuleLevel> xdbRuleLevelss = null;
        try {
          xdbRuleLevelss = ruleLevelService.find();
        } catch (Throwable ex) {
          // 降级处理
        }
        if (xdbRuleLevelss != null && xdbRuleLevelss.size() > 0) {
          for (XdbRuleLevel xdbRuleLevel : xdbRuleLevelss) {
            xdbRuleLevels.add(xdbRuleLevel.createImage());
          }
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }

      List<IRuleLevel> xxxxdbRuleLevels = new ArrayList<IRuleLevel>();
      for (IRuleLevel xdb : xdbRuleLevels) {
        if (xdb.getUserRole() != null && !"".equals(xdb.getUserRole())) {
          for (String role : xxxuserRole) {
            if (StringUtils.contains(xdb.getUserRole(), role) && !role.isEmpty()) {
              xxxxdbRuleLevels.add(xdb);
              break;
            }
          }
        } else {
          xxxxdbRuleLevels.add(xdb);
        }
      }
      ruleLevelCenter.setRuleLevels(xxxxdbRuleLevels);
    }
    // step 8. 异步验证
    XdbParams xdbParams = getXdbParams(template, report);
    HtmlProcessContext context = new HtmlProcessContext();
    context.setTemplatePath(templatePath);
    if (isrulelevel) {
      context.setRuleLevelCenter(ruleLevelCenter);
    } else {
      context.setRuleLevelCenter(getRuleLevelCenter());
    }
    context.setXdbParams(xdbParams);
    context.setTemplateIni(config);
    context.setXdbService(dbService);
    context.setOfficalTaxonomySet(tax);

    context.setReport(htmlReport);
    context.setSaveControlInfo(true);
    context.setUnitsPlugin(loadUnitsRegistryPlugin(config));
    context.setCommonClean(
        config != null && XmlBoolean.valueOf(config.getValue("common", "clean")));

    context.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
    // 附注中添加公式
    this.fillComment(context);
    // 在验证结果错误中增加错误类型参数
    context.setErrorExtraInfoType("1");
    this.addFormulaParams(context, reportId, config);

    // step 9. 后台异步验证
    htmlReport.validateReportAsync(context);

    // 是否上传了审计报告
    if (config != null) {
      try {
        String val = config.getValue("common", "audit_report");
        if (!StringUtils.isEmpty(val)) {
          String[] arrTags = StringUtils.split(val, "|");
          boolean has = false;
          for (String tag : arrTags) {
            has = reportService.hasAttachedFile(reportId, tag);
            if (has)
              break;
          }
          if (!has) {
            // 表示没上传
            ValidateResult vsResult = context.getValidateResult();
            XbrlMessage msgExt = new XbrlMessage();
            msgExt.setLevel(MsgLevel.Warning);
            msgExt.setMessage("未上传会计师事务所出具的“审计报告”");
            msgExt.setCatalog("RULE");
            vsResult.addError(msgExt, null);
          }
        }
      } catch (Throwable ignore) {
        ignore.printStackTrace();
      }
    }

    // step 10. 验证结果
    ValidateResult vsResult = context.getValidateResult();
    // step 11. 生成XBRL
    htmlReport.setDataPath(getDataPath(report));
    htmlReport.setTemplatePath(templatePath);

    XbrlInputProcessor processor = new XbrlInputProcessor(report.createPasswdToken());
    processor.setHtmlReport(htmlReport);

    // 其他参数
    String[] checkValues = request.getCheckValues();
    if (checkValues != null) {
      for (int i = 0; i < checkValues.length; i++)
        processor.setCheckValue(checkValues[i], checkValues[++i]);
    }

    // 实例文件
    String xbrlPath = StorageGate.makePath(dataPath, "xbrl");
    File fi = new File(xbrlPath + File.separator + request.getHandle() + ".zip");
    InputStream stream = IOHelper.toInputStream(fi);

    XbrlInputSource xbrlSource = new XbrlInputSource();
    xbrlSource.setSystemId(fi.getName());
    xbrlSource.setByteStream(stream);

    processor.setInstanceSource(xbrlSource);
    processor.setTemplateIni(config);

    // 是否整体上传认定
    Boolean isoverAll = request.isOverrideAll();
    if (isoverAll != null && isoverAll.booleanValue()) {
      processor.setOverrideAll(isoverAll);
    } else {
      processor.setOverrideAll(false);
    }

    processor.process("", false);

    if (!StringUtils.isEmpty(processor.getErrorMesssage())) {
      response.setCode(500);
      response.setMessage(processor.getErrorMesssage());
      return response;
    }

    // 写入消息队列, 同步XBRL实例至大数据库
    if (context.getInstance() != null
        && SystemConfig.getInstance().getBoolean("CAN_XBRL2DB", false)
        && vsResult.getError() == 0) {
      try {
        request.setActionType(ActionType.Xbrl2DB);
        String json = JSonHelper.fromObject(request);
        redisTemplate.opsForList().leftPush(RedisConstants.REDIS_POST_QUEUE, json);
      } catch (Exception e) {
        // 降级处理
        e.printStackTrace();
      }
    }

    // 增加页签信息
    if (vsResult.getErrorTags() != null && vsResult.getErrorTags().size() > 0) {
      Map<String, Set<String>> saveErrorPages = new HashMap<String, Set<String>>();
      for (String tag : (Set<String>) (Set) vsResult.getErrorTags()) {
        for (Map.Entry<String, Set<String>> kv : templatePageControls.entrySet()) {
          if (kv.getValue().contains(tag)) {
            String tmpid = kv.getKey();
            Set<String> saveSet = saveErrorPages.get(tmpid);
            if (saveSet == null) {
              saveSet = new HashSet<String>();
              saveErrorPages.put(tmpid, saveSet);
            }
            saveSet.add(tag);
          }
        }
      }
      vsResult.getRoot().setErrorPages(saveErrorPages.size() > 0 ? saveErrorPages : null);
    }

    response.setMessage(vsResult.toJson());

    if (null != report) {
      if (vsResult.getError() == 0)
        report.setStatus("5");
      else
        report.setStatus("3");

      report.setErrorInfo(String.valueOf(vsResult.getError()));
      reportService.saveOrUpdate(report);
      // 保存附件上传个数
      String dataPaths = ReportUtil.getDataPath(report);
      File attachDir = new File(StorageGate.makePath(dataPaths, "attachment"));

      neeqFileTypeService.saveAttachmentCount(report, attachDir);
    }
    return response;
  }
}
