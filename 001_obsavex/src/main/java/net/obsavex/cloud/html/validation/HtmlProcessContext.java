/*
 * Holds the settings, services and intermediate results shared by one run that turns an HTML
 * report into XBRL output and validates it. Most members are plain getters and setters. A few
 * derive values instead: the two comment getters fill in `{key}` placeholders, `getXbrlUsage`
 * picks a default mode, and `getValidateResult` creates its result on first use. `getCacheManager`
 * prefers the server context's cache, and scenario conditions are read from a formula parameter
 * once and then tested by `isScenarioOf`. Call order matters: `setServerContext` overwrites
 * `validateFormula`, and scenario conditions are fixed by the first `getScenarioCondition` call.
 */
package net.obsavex.cloud.html.validation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.XdbService;
import net.obsavex.cloud.word.service.report.ReportProcessContext;
import net.obsavex.cloud.word.service.report.impl.Xbrl2WordListenser;
import net.obsavex.cloud.xbrl.model.AddExtraXbrlElement;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.IReport;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.report.XbrlUsage;
import org.xbrl.word.tagging.WordDocument;

import system.io.FastByteArrayOutputStream;
import system.lang.type.TypeInfoService;
import system.qizx.api.EvaluationException;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.xml.XmlBoolean;

public class HtmlProcessContext {
  /**
   * Key in `formulaParams` whose string items `getScenarioCondition` turns into this context's
   * scenario conditions.
   */
  public static final QName SCENARIO_CONDITION = IQName.get("scenarioCondition");
  /**
   * Stored and returned only; nothing in this class reads it.
   */
  private int workScenarioId; // 当前所在的情景

  // 动态报文参数
  private String createComment;
  private String buildComment;
  /**
   * Placeholder values read on every `getCreateComment` or `getBuildComment` call, so changes to
   * the map show up in later calls.
   */
  private Map<String, Object> commentVariables; // 注释中 {键} 占位符的替换值

  // 导出XBRL时是否智能处理币种信息
  private boolean smartProcessCurrency;
  private boolean outputEmptyTuple;

  // 此编辑上下文约定的模板条件
  private String[] scenarioConditions;
  private String errorExtraInfoType;
  private TaskRuleValidator taskRuleValidator;
  private TypeInfoService typeInfoService;
  private ReportProcessContext reportContext;
  private List<AddExtraXbrlElement> extraXbrlElements;
  // 导出的文档
  private FastByteArrayOutputStream exportedDocument;
  private WordDocument wordDocument;
  private WordDocument templateWordDocument;
  public int getWorkScenarioId() {
    return workScenarioId;
  }

  public void setWorkScenarioId(int workScenarioId) {
    this.workScenarioId = workScenarioId;
  }

  /**
   * Defaults to true, as set where the field is declared further down.
   */
  public boolean isInteractive() {
    return interactive;
  }

  public List<AddExtraXbrlElement> getExtraXbrlElements(){
    // A null list comes back as the JDK's immutable empty list, so callers can iterate without a
    // null check but must not add to the result.
    return extraXbrlElements==null?Collections.<AddExtraXbrlElement>emptyList():extraXbrlElements;
  }

  public void setExtraXbrlElements(List<AddExtraXbrlElement> extraXbrlElements) {
    this.extraXbrlElements = extraXbrlElements;
  }

  public boolean isOutputEmptyTuple() {
    return outputEmptyTuple;
  }

  public void setOutputEmptyTuple(boolean outputEmptyTuple){
    this.outputEmptyTuple=outputEmptyTuple;
  }

  public boolean isSmartProcessCurrency() {
    return smartProcessCurrency;
  }

  public void setSmartProcessCurrency(boolean smartProcessCurrency){
    this.smartProcessCurrency=smartProcessCurrency;
  }

  public Map<String, Object> getCommentVariables() {
    return commentVariables;
  }

  public void setCommentVariables(Map<String, Object> commentVariables) {
    this.commentVariables = commentVariables;
  }

  public String getCreateComment() {
    // The template is returned untouched when it is null or empty, or when there is no placeholder
    // map or it is empty.
    if(StringUtils.isEmpty(createComment)||commentVariables==null||commentVariables.isEmpty()){
      return createComment;
    }
    String lzStr=createComment;
    // Each entry replaces every occurrence of its `{key}`, and a null value becomes an empty
    // string. For example, "Made by {user} at {host}" with only user=a gives "Made by a at
    // {host}", because unmatched placeholders stay as written.
    for (Map.Entry<String, Object> val : commentVariables.entrySet()) {
      lzStr = lzStr.replace("{" + val.getKey() + "}", val.getValue() == null ? "" : val.getValue().toString());
    }
    return lzStr;
  }

  public void setCreateComment(String createComment) {
    this.createComment = createComment;
  }

  public String getBuildComment() {
    // Same rules as `getCreateComment`: the raw template comes back when there is nothing to
    // substitute.
    if(StringUtils.isEmpty(buildComment)||commentVariables==null||commentVariables.isEmpty()){
      return buildComment;
    }
    String lzStr=buildComment;
    // Entries are applied one after another in map order, so a value that itself contains a
    // `{key}` may or may not be replaced, depending on which entry comes later.
    for (Map.Entry<String, Object> val : commentVariables.entrySet()) {
      lzStr = lzStr.replace("{" + val.getKey() + "}", val.getValue() == null ? "" : val.getValue().toString());
    }
    return lzStr;
  }

  public void setBuildComment(String buildComment) {
    this.buildComment = buildComment;
  }

  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  public FastByteArrayOutputStream getExportedDocument() {
    return exportedDocument;
  }

  public void setExportedDocument(FastByteArrayOutputStream exportedDocument) {
    this.exportedDocument = exportedDocument;
  }

  public WordDocument getWordDocument() {
    return wordDocument;
  }

  public void setWordDocument(WordDocument wordDocument) {
    this.wordDocument = wordDocument;
  }

  /**
   * Once true it stays true, because `setServerContext` ORs the server's flag into it rather than
   * assigning it.
   */
  private boolean saveControlInfo = false; // 虽然serverContext已经有了。
  private String templatePath; // 模板文件的目录路径
  private IniReader templateIni;
  private CacheManager cacheManager;
  private ServerContext serverContext;
  private ValidateResult validateResult;

  public void setSaveControlInfo(boolean saveControlInfo) {
    this.saveControlInfo = saveControlInfo;
  }

  public String getTemplatePath() {
    return templatePath;
  }

  public void setTemplatePath(String templatePath) {
    this.templatePath = templatePath;
  }

  public IniReader getTemplateIni() {
    return templateIni;
  }

  public void setTemplateIni(IniReader templateIni) {
    this.templateIni = templateIni;
  }

  /**
   * The two include flags default to true.
   */
  private boolean includeDisclosure = true;
  private boolean includeInner = true;
  private boolean interactive = true; // Word是否是交互式报告
  private HtmlReport report;
  private boolean validateInstance;

  public boolean isIncludeDisclosure() {
    return this.includeDisclosure;
  }

  public void setIncludeDisclosure(boolean includeDisclosure) {
    this.includeDisclosure = includeDisclosure;
  }

  public boolean isIncludeInner() {
    return this.includeInner;
  }

  public void setIncludeInner(boolean includeInner) {
    this.includeInner = includeInner;
  }

  public boolean isValidateInstance() {
    return validateInstance;
  }

  /**
   * The default true only lasts until a non-null server context is set, which replaces it with the
   * server's running parameter.
   */
  private boolean validateFormula = true; // serverContext有一份最新的配置，此处只是缓存参数
  private XbrlUsage xbrlUsage;
  private XbrlStorage storage; // 创建的存储
  private XbrlInstance instance;
  private TaxonomySet officalTaxonomySet;
  private XdbService xdbService;
  private XdbParams xdbParams;

  private IXbrlBuilder xbrlBuilder;
  private UnitsRegistryPlugin unitsPlugin;
  private boolean commonClean; // 是否通用清理
  private VerificationReportBuilder errorViewBuilder;
  private Map<QName, ItemSequence> formulaParams;
  private RuleLevelCenter ruleLevelCenter;
  private Xbrl2WordListenser wordListener;

  public boolean isValidateFormula() {
    return validateFormula;
  }

  public void setValidateFormula(boolean validateFormula) {
    this.validateFormula = validateFormula;
  }

  public void setValidateInstance(boolean validateInstance) {
    this.validateInstance = validateInstance;
  }

  public XbrlUsage getXbrlUsage() {
    // The default is worked out on each call and never stored. With no usage or `XbrlUsage.None`,
    // it follows `validateInstance`: ExportValidate when true, Export when false. So a later
    // `setValidateInstance` still changes the answer.
    if (xbrlUsage == XbrlUsage.None || xbrlUsage == null) {
      return this.isValidateInstance() ? XbrlUsage.ExportValidate : XbrlUsage.Export;
    }
    return xbrlUsage;
  }

  public void setXbrlUsage(XbrlUsage xbrlMode) {
    this.xbrlUsage = xbrlMode;
  }

  public HtmlReport getReport() {
    return this.report;
  }

  public void setReport(IReport report) {
    // Any non-null report must be an `HtmlReport`, or the cast throws `ClassCastException`; null
    // is stored as null.
    this.report = (HtmlReport) report;
  }

  public XbrlStorage getStorage() {
    return storage;
  }

  public void setStorage(XbrlStorage storage) {
    this.storage = storage;
  }

  public XbrlInstance getInstance() {
    return instance;
  }

  public void setInstance(XbrlInstance instance) {
    this.instance = instance;
  }

  public ValidateResult getValidateResult() {
    // Created lazily with error-tag tracing on. The extra-info type is copied in at creation time,
    // so calling `setErrorExtraInfoType` afterwards does not reach a result that already exists.
    if (validateResult == null) {
      validateResult = new ValidateResult();
      validateResult.traceErrorTags(true);
      validateResult.setExtraInfoType(errorExtraInfoType);
    }
    return validateResult;
  }

  public void setValidateResult(ValidateResult errorTag) {
    this.validateResult = errorTag;
    // Tracing is forced on for any injected result. Passing null makes the next
    // `getValidateResult` build a fresh one.
    if (errorTag != null)
      this.validateResult.traceErrorTags(true);
  }

  public ServerContext getServerContext() {
    return serverContext;
  }

  public void setServerContext(ServerContext serverContext) {
    this.serverContext = serverContext;
    if (serverContext != null) {// 每次此方法都会把最新的配置更新到上下文。
      // Running parameters are re-read each time a non-null context is set. `saveControlInfo` can
      // only be switched on this way, while `validateFormula` is overwritten in both directions.
      // Setting null keeps both cached values.
      this.saveControlInfo = this.saveControlInfo || this.serverContext.getRunningParams().isSaveControlInfo();
      this.validateFormula = this.serverContext.getRunningParams().isValidateFormula();
    }
  }

  public CacheManager getCacheManager() {
    // The server context's cache manager wins whenever it exists; the locally set manager is only
    // the fallback.
    if(this.getServerContext()!=null){
      CacheManager cache=this.getServerContext().getCacheManager();
      if(cache!=null)return cache;
    }
    return this.cacheManager;
  }

  public void setCacheManager(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  public TaxonomySet getOfficalTaxonomySet() {
    return officalTaxonomySet;
  }

  public void setOfficalTaxonomySet(TaxonomySet officalTaxonomySet) {
    this.officalTaxonomySet = officalTaxonomySet;
  }

  private ValidateRequest validateRequest;

  public ValidateRequest getValidateRequest() {
    return validateRequest;
  }

  public void setValidateRequest(ValidateRequest validateRequest) {
    this.validateRequest = validateRequest;
  }

  public boolean isSaveControlInfo() {
    return saveControlInfo;
  }

  public XdbParams getXdbParams() {
    return xdbParams;
  }

  public void setXdbParams(XdbParams xdbParams) {
    this.xdbParams = xdbParams;
  }

  public void setWordTOC(boolean value) {
    // Parameters are created on demand, so the TOC flag can be set before any `XdbParams` is
    // supplied. A later `setXdbParams` replaces that whole map, flag included.
    if (xdbParams == null) {
      xdbParams = new XdbParams();
    }
    xdbParams.put("_WORD_TOC", Boolean.valueOf(value));
  }

  public boolean hasWordTOC() {
    // False when no parameters exist; otherwise the stored value is interpreted by
    // `XmlBoolean.valueOf`.
    if (xdbParams != null && XmlBoolean.valueOf(xdbParams.get("_WORD_TOC"))) {
      return true;
    }
    return false;
  }

  public XdbService getXdbService() {
    return xdbService;
  }

  public void setXdbService(XdbService xdbService) {
    this.xdbService = xdbService;
  }

  public IXbrlBuilder getXbrlBuilder() {
    return xbrlBuilder;
  }

  public void setXbrlBuilder(IXbrlBuilder xbrlBuilder) {
    this.xbrlBuilder = xbrlBuilder;
  }

  public UnitsRegistryPlugin getUnitsPlugin() {
    return unitsPlugin;
  }

  public void setUnitsPlugin(UnitsRegistryPlugin unitsPlugin) {
    this.unitsPlugin = unitsPlugin;
  }

  public boolean isCommonClean() {
    return commonClean;
  }

  public void setCommonClean(boolean commonClean) {
    this.commonClean = commonClean;
  }

  public VerificationReportBuilder getErrorViewBuilder() {
    return errorViewBuilder;
  }

  public void setErrorViewBuilder(VerificationReportBuilder errorViewBuilder) {
    this.errorViewBuilder = errorViewBuilder;
  }

  public Map<QName, ItemSequence> getFormulaParams() {
    return formulaParams;
  }

  public void addFormulaParam(QName name, String value) {
    // A null string is ignored; any other string, including an empty one, is wrapped as a one-item
    // sequence.
    if (value != null)
      this.addFormulaParam(name, new ResultSequence(new SingleString(value)));
  }

  public void addFormulaParam(QName name, ItemSequence xdmText) {
    // A null name or sequence is ignored. The map is created on the first accepted parameter, and
    // adding the same name again replaces the earlier value.
    if (name == null || xdmText == null)
      return;
    if (formulaParams == null)
      formulaParams = new HashMap<QName, ItemSequence>();
    formulaParams.put(name, xdmText);
  }

  public RuleLevelCenter getRuleLevelCenter() {
    return ruleLevelCenter;
  }

  public void setRuleLevelCenter(RuleLevelCenter ruleLevelCenter) {
    this.ruleLevelCenter = ruleLevelCenter;
  }

  public Xbrl2WordListenser getWordListener() {
    return wordListener;
  }

  public void setWordListener(Xbrl2WordListenser wordListener) {
    this.wordListener = wordListener;
  }

  public String[] getScenarioCondition() {
    // Computed once and cached, including the empty result. If this runs before the
    // `scenarioCondition` parameter is added, the parameter never takes effect.
    if (scenarioConditions == null) {
      scenarioConditions = new String[0];
      String val = "";
      if (formulaParams != null) {
        ItemSequence is = formulaParams.get(HtmlProcessContext.SCENARIO_CONDITION);
        if (is != null) { // 可使用参数影响scenarioCondition的检测
          try {
            // Non-empty items are joined with "|" and then split again. Items "A", "" and "B|C"
            // give "A|B|C" and then the conditions A, B and C; the split also drops empty tokens.
            while (is.moveToNextItem()) {
              String str = is.getString();
              if (str != null && str.length() > 0) {
                if (val.length() == 0)
                  val = str;
                else
                  val += "|" + str;
              }
            }
          } catch (EvaluationException e) {
            // On an evaluation error, items already read are still kept and split.
            e.printStackTrace();
          }
        }
      }
      if (val.length() > 0) {
        scenarioConditions = StringUtils.split(val, '|');
      }
    }
    return scenarioConditions;
  }

  /**
   * Scenario text is a list of alternatives separated by "|", and a leading "!" negates an
   * alternative. It matches if any alternative matches. With conditions A and B: "C|!D" matches (D
   * is absent), "C|!A" does not (C is absent and A is present).
   */
  public boolean isScenarioOf(String scenario) {
    if (scenario == null || scenario.length() == 0) {
      // An empty scenario places no restriction.
      return true; // 无/没有场景条件
    }
    String[] lzArry = this.getScenarioCondition();
    // With no conditions configured, every scenario matches, negated ones included.
    if (lzArry == null || lzArry.length == 0)
      return true;// 空/满足
    String[] cndItems = StringUtils.split(scenario, '|');
    for (int lp = 0; lp < cndItems.length; lp++) {
      boolean reverse = cndItems[lp].startsWith("!");
      String sc = reverse ? cndItems[lp].substring(1) : cndItems[lp];
      boolean vld = false;
      for (int x = 0; x < lzArry.length; x++) {
        if (StringUtils.equals(sc, lzArry[x])) {
          vld = true;
          break;
        }
      }
      if (!reverse) {
        if (vld)
          return true; // 满足
      } else {
        if (!vld)
          return true; // 满足
      }
    }
    return false;
  }

  public String getErrorExtraInfoType() {
    return errorExtraInfoType;
  }

  public void setErrorExtraInfoType(String errorExtraInfoType) {
    this.errorExtraInfoType = errorExtraInfoType;
  }

  public TaskRuleValidator getTaskRuleValidator() {
    return taskRuleValidator;
  }

  public void setTaskRuleValidator(TaskRuleValidator taskRuleValidator) {
    this.taskRuleValidator = taskRuleValidator;
  }

  public TypeInfoService getTypeInfoService() {
    return typeInfoService;
  }

  public void setTypeInfoService(TypeInfoService typeInfoService) {
    this.typeInfoService = typeInfoService;
  }

  public ReportProcessContext getReportContext() {
    return reportContext;
  }

  public void setReportContext(ReportProcessContext reportContext) {
    this.reportContext = reportContext;
  }

  public WordDocument getTemplateWordDocument() {
    return templateWordDocument;
  }

  public void setTemplateWordDocument(WordDocument templateWordDocument) {
    this.templateWordDocument = templateWordDocument;
  }
}
