/*
 * Collects XBRL validation messages for an HTML report and adjusts each message's level and
 * catalog from rule id prefixes, mapping settings and a rule-level center. Each kept message is
 * added to a ValidateResult that is shared with the HtmlProcessContext. writeSscc later combines
 * that result with the precheck outcome and writes .pass or .error files, a .ok marker and a .done
 * copy. Before that it writes dynamic-pages.json, built from the template.ini scenario sections by
 * scanning the instance's facts. setXbrlInstance must be called beforehand: it supplies the
 * instance for the outline and the entity identifier used for rule-level lookups.
 */
package net.obsavex.cloud.html.validation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.data.SSFCheckResult;
import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.HandlerContext;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.XbrlError;
import org.xbrl.word.template.mapping.ComplexRule;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.utils.StringHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class SSFHandlerContext extends HandlerContext {

  private static final Logger logger = Logger.getLogger(SSFHandlerContext.class);

  /**
   * 当前HTML报告对象
   */
  private HtmlReport report;

  /**
   * Html过程化上下文信息
   */
  private HtmlProcessContext processContext;

  /**
   * 预设检查结果
   */
  private SSFCheckResult checkResult;

  /**
   * Zip报告包路径
   */
  private String zipFilePath;

  /**
   * 校验错信息
   */
  private ValidateResult validateResult;

  /**
   * Must be true, together with the caller's autoChangeRule argument, for any automatic downgrade
   * to Warning to happen.
   */
  private boolean changeLevelEnabled;

  /**
   * Tri-state cache: null until the first rule message checks whether the mapping class exposes
   * getAssertionLevel(String), then fixed at true or false for this context.
   */
  private Boolean hasAssertionLevel;

  /**
   * Entity identifier from the instance; rule-level center lookups are skipped while it is empty.
   */
  private String identifier;
  private XbrlInstance xbrlInstance;
  /**
   * Facts grouped by concept QName, loaded lazily on the first collectScenarios call and reused
   * for every later scenario value.
   */
  private Map<QName, List<Fact>> factsByConcept;

  public SSFHandlerContext(String zipFile, HtmlReport report,
      HtmlProcessContext processContext,
      SSFCheckResult checkResult) {
    this.zipFilePath = zipFile;
    this.report = report;
    this.processContext = processContext;
    this.checkResult = checkResult;
    // Reuses the process context's result so that messages from every handler on that context
    // gather in one place; a new result is created and registered only if none exists.
    this.validateResult = processContext.getValidateResult();
    if (this.validateResult == null) {
      this.validateResult = new ValidateResult();
      processContext.setValidateResult(this.validateResult);
    }
  }

  public void setXbrlInstance(XbrlInstance xbrl) {
    this.xbrlInstance = xbrl;
    if (xbrl == null)
      return;
    // Walks the root's children; with several contexts the last one's identifier wins, and with
    // none the previously set identifier is kept.
    for (XdmNode node = xbrl.getFirstChild(); node != null; node =
        node.getNextSibling()) {
      if (node instanceof Context) {
        this.identifier = ((Context) node).getIdentifierValue();
      }
    }
  }

  public void setIdentifier(String value) {
    this.identifier = value;
  }


  /**
   * 接收校验信息，不自动调整级别
   */
  @Override
  public void sendMessage(XbrlMessage xbrlMessage) {
    // Any throwable from level adjustment or result insertion is printed and swallowed, so one bad
    // message does not abort validation.
    try {
      sendMessage(xbrlMessage, false);
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }


  /**
   * 接收校验信息，按规则配置调整级别后加入校验结果
   *
   * @param xbrlMessage    信息内容
   * @param autoChangeRule 是否允许将错误级别自动降为警告
   */
  public void sendMessage(XbrlMessage xbrlMessage, boolean autoChangeRule) {
    String msg = xbrlMessage.getMessage();
    // Blank or whitespace-only messages are dropped before any other processing.
    if (msg == null || msg.trim().length() == 0)
      return;
    String id = xbrlMessage.getId();
    // Message id 70016.4 and messages starting with 通用弧 are echoed to standard output and
    // discarded.
    if ("70016.4".equals(id) || (xbrlMessage.getMessage() != null &&
        xbrlMessage.getMessage().startsWith("通用弧")))
    {
      System.out.println("IGNORE: " + xbrlMessage.getMessage());
      return; // 忽略.
    }

    String ruleId = null;
    // Ids 90000 to 90002, or the Formula catalog, mark rule messages; any other message whose
    // level ranks below Note is dropped here.
    boolean validateMsg =
        "90000".equals(id) || "90001".equals(id) || "90002".equals(id) ||
            "Formula".equals(xbrlMessage.getCatalog());
    if (!validateMsg && xbrlMessage.getLevel().intValue() < MsgLevel.Note
        .intValue()) {
      return;
    }

    String ruleType = null;
    if (validateMsg) {
      if (xbrlMessage.getTag() instanceof String) {
        ruleId = (String) xbrlMessage.getTag();
      }
      // A rule message without a string tag may carry a CalcDetail, whose assertion id then serves
      // as the rule id; a GLOBAL_ERROR, GLOBAL_WARN, GLOBAL_NOTE, GLOBAL_INFO or GLOBAL_FATAL
      // prefix forces the matching level.
      if (StringUtils.isEmpty(ruleId)) {
        //没有规则ID，有可能是计算关系
        if (autoChangeRule && changeLevelEnabled) {
          xbrlMessage.setLevel(MsgLevel.Warning);
        }
        CalcDetail tag = xbrlMessage.getTag() instanceof CalcDetail ?
            (CalcDetail) xbrlMessage.getTag() : null;
        if (tag != null && !StringUtils.isEmpty(tag.getAssertionId())) {
          ruleId = tag.getAssertionId();
          if (ruleId.startsWith("GLOBAL_ERROR")) {
            xbrlMessage.setLevel(MsgLevel.Error);
          } else if (ruleId.startsWith("GLOBAL_WARN")) {
            xbrlMessage.setLevel(MsgLevel.Warning);
          } else if (ruleId.startsWith("GLOBAL_NOTE")) {
            xbrlMessage.setLevel(MsgLevel.Note);
          } else if (ruleId.startsWith("GLOBAL_INFO")) {
            xbrlMessage.setLevel(MsgLevel.Info);
          } else if (ruleId.startsWith("GLOBAL_FATAL")) {
            xbrlMessage.setLevel(MsgLevel.Fatal);
          }

          // A matched rule whose scenario condition does not fit the current process, or whose id
          // prefix is in the mapping's ignore set, discards the message.
          ComplexRule rule = findRule(ruleId);
          if (rule != null) {
            if (!this.processContext.isScenarioOf(rule.getScenarioCondition())) {
              return;
            }
            if (report.getMapping() != null) {
              Set<String> ignores = report.getMapping().getIgnoreRules();
              if (ignores != null &&
                  ignores.contains(StringHelper.getRuleIdPrefix(ruleId))) {
                return;
              }
            }
          }
        }
      } else {
        // The string rule id is recorded as failed before the scenario and ignore filters run, so
        // an assertion can be listed even when its message is later dropped.
        this.validateResult.addErrorAssertionId(ruleId);
        String ruleItem = findRuleItem(ruleId);
        if (!StringUtils.isEmpty(ruleItem)) {
          this.validateResult.addErrorRule(ruleItem, xbrlMessage);
        }
        ComplexRule cr = findRule(ruleId);
        if (cr != null) {
          if (!this.processContext.isScenarioOf(cr.getScenarioCondition())) {
            return;
          }
          if (!StringUtils.isEmpty(cr.getRuleItem())) {
            this.validateResult.addErrorRule(cr.getRuleItem(), xbrlMessage);
          }

          // The rule's configured level replaces the message level; under auto-change an incoming
          // Error or Fatal becomes Warning instead.
          MsgLevel level = cr.getMsgLevel();
          if (autoChangeRule && changeLevelEnabled) {
            switch (xbrlMessage.getLevel()) {
              case Error:
              case Fatal:
                level = MsgLevel.Warning;
                break;
            }
          }
          xbrlMessage.setLevel(level);
          // The name of the rule's parent MapItemType becomes the ruleType that is passed to
          // addError.
          MapItemType itemType = cr.getParent() instanceof MapItemType ?
              (MapItemType) cr.getParent() : null;
          if (itemType != null) {
            ruleType = itemType.getName();
          }
        } else if (xbrlMessage.getLevel() == MsgLevel.OK) {
          xbrlMessage.setLevel(MsgLevel.OK);
        } else if (ruleId.startsWith("GLOBAL_ERROR")) {
          xbrlMessage.setLevel(MsgLevel.Error);
        } else if (ruleId.startsWith("GLOBAL_WARN")) {
          xbrlMessage.setLevel(MsgLevel.Warning);
        } else if (ruleId.startsWith("GLOBAL_NOTE")) {
          xbrlMessage.setLevel(MsgLevel.Note);
        } else if (ruleId.startsWith("GLOBAL_INFO")) {
          xbrlMessage.setLevel(MsgLevel.Info);
        } else if (ruleId.startsWith("GLOBAL_FATAL")) {
          xbrlMessage.setLevel(MsgLevel.Fatal);
        } else if (xbrlMessage.getLevel() == MsgLevel.OK) {
          xbrlMessage.setLevel(MsgLevel.OK);
        } else {
          switch (xbrlMessage.getLevel()) {
            case Error:
              if (autoChangeRule && changeLevelEnabled) {
                xbrlMessage.setLevel(MsgLevel.Warning);
              }
              break;
          }
        }
      }
      // The ignore check on the id prefix covers every rule path, CalcDetail ids included, and
      // runs before insertion so a dropped message is never added.
      if (!StringUtils.isEmpty(ruleId) && report.getMapping() != null) {
        Set<String> ignores = report.getMapping().getIgnoreRules();
        if (ignores != null &&
            ignores.contains(StringHelper.getRuleIdPrefix(ruleId))) {
          return;
        }
      }
      String text = xbrlMessage.getMessage();
      // A [WARN] prefix turns Error or Fatal into Warning and strips the six-character marker; on
      // any other level the marker stays in the text.
      if (text != null && text.startsWith("[WARN]")) {
        switch (xbrlMessage.getLevel()) {
          case Error:
          case Fatal:
            xbrlMessage.setMessage(text.substring(6));
            xbrlMessage.setLevel(MsgLevel.Warning);
            break;
        }
      }
      // 只检查一次映射对象是否提供 getAssertionLevel 方法
      if (hasAssertionLevel == null) {
        hasAssertionLevel = false;
        try {
          // The reflection runs only once, and any failure leaves the flag false, so
          // getAssertionLevel is then never called.
          if (report.getMapping() != null) {
            hasAssertionLevel = report.getMapping().getClass()
                .getMethod("getAssertionLevel", String.class) != null;
          }
        } catch (Throwable ignored) {
        }
      }
      // A non-null assertion level from the mapping overrides all earlier level choices; this step
      // also runs when ruleId is null.
      if (hasAssertionLevel && report.getMapping() != null) {
        MsgLevel assertionLevel = report.getMapping().getAssertionLevel(ruleId);
        if (assertionLevel != null) {
          xbrlMessage.setLevel(assertionLevel);
        }
      }
      // The rule-level center, keyed by entity identifier, report type and rule id, has the final
      // say on rule messages: it sets the level and sets the catalog to FormulaX, or to Formula:
      // followed by the rule group when one is given.
      RuleLevelCenter ruleLevelCenter = this.processContext.getRuleLevelCenter();
      if (ruleLevelCenter != null && !StringUtils.isEmpty(ruleId) &&
          !StringUtils.isEmpty(this.identifier)) {
        IRuleLevel ruleLevel = ruleLevelCenter.find(this.identifier,
            this.processContext.getReport().getReportSetting().getReportType(),
            ruleId);
        if (ruleLevel != null) {
          xbrlMessage.setLevel(ruleLevel.getMsgLevel());
          String ruleGroup = ruleLevel.getRuleGroup();
          if (StringUtils.isEmpty(ruleGroup)) {
            xbrlMessage.setCatalog("FormulaX");
          } else {
            xbrlMessage.setCatalog("Formula:" + ruleGroup);
          }
        }
      }
    } else if (autoChangeRule && changeLevelEnabled) {
      switch (xbrlMessage.getLevel()) {
        case Error:
        case Fatal:
          if (!"REPORT".equals(xbrlMessage.getCatalog())) {
            xbrlMessage.setLevel(MsgLevel.Warning);
          }
          break;
      }
    }
    // For XBRL message 129, a calcLevel attribute on the target element may force Error or Warning
    // and overrides every earlier decision; any other value leaves the level unchanged.
    if ("129".equals(id) && "XBRL".equals(xbrlMessage.getCatalog()) &&
        xbrlMessage.getDetail() != null && xbrlMessage.getDetail().getTarget
        () != null) {
      String calcLevel = xbrlMessage.getDetail().getTarget()
          .getAttributeValue("calcLevel", "http://www.obsavex.net");
      switch (StringUtils.defaultString(calcLevel)) {
        case "error":
          xbrlMessage.setLevel(MsgLevel.Error);
          break;
        case "warning":
          xbrlMessage.setLevel(MsgLevel.Warning);
          break;
      }
    }

    if (this.validateResult != null) {
      // When no MapItemType name was found, a string tag, the rule id, is used as the ruleType.
      if (ruleType == null && xbrlMessage.getTag() instanceof String) {
        ruleType = (String) xbrlMessage.getTag();
      }
      this.validateResult.addError(xbrlMessage, ruleType);
    }
  }

  private ComplexRule findRule(String ruleId) {
    return null;
  }

  private String findRuleItem(String ruleId) {
    return null;
  }

  /**
   * Needs checkResult to supply the precheck result, message and output directory; the dynamic
   * outline is written first, and its failures are only logged.
   */
  public void writeSscc() throws IOException {
    writeDynamicOutline();
    String startResult = this.checkResult.getPrecheckResult();
    String outputPath = this.checkResult.getSsccPath();
    // The precheck passes if the result reads as XML boolean true; otherwise it passes if the
    // result contains succ or ok in any letter case.
    boolean noError = XmlBoolean.valueOf(startResult);
    if (!noError) {
      noError = startResult != null && (startResult.toLowerCase().contains
          ("succ") || startResult.toLowerCase().contains("ok"));
    }

    // The summary is the precheck message, but it is empty whenever the precheck result is null.
    String summary = this.checkResult.getPrecheckResult() == null ? "" :
        this.checkResult.getPrecheckMessage();
    boolean hasError = false;
    boolean hasFatal = false;
    StringBuilder messages = new StringBuilder();
    String br = "\r\n";
    // Only top-level errors that have children are reported: the group description comes first,
    // then the children numbered from 1 with a level tag. Error or Fatal children make the package
    // fail, and top-level entries without children are skipped.
    for (Object obj : this.validateResult.getRoot().getChildren()) {
      XbrlError xbrlError = (XbrlError) obj;
      if (xbrlError.hasChildren()) {
        messages.append(xbrlError.getDescription()).append(br);
        int i = 0;
        for (Object childErrorObj : xbrlError.getChildren()) {
          XbrlError childError = (XbrlError) childErrorObj;
          messages.append("  ").append(++i).append("、");
          switch (childError.getLevel()) {
            case Warning:
              messages.append("[警告]").append(childError.getDescription())
                  .append(br);
              break;
            case Error:
              hasError = true;
              messages.append("[错误]").append(childError.getDescription())
                  .append(br);
              break;
            case Fatal:
              hasFatal = true;
              messages.append("[致命]").append(childError.getDescription())
                  .append(br);
              break;
            default:
              messages.append("[提示]").append(childError.getDescription())
                  .append(br);
              break;
          }
        }
      }
    }

    // A non-empty summary gets a trailing CRLF so that the messages start on a new line.
    if (!StringUtils.isEmpty(summary) && !summary.endsWith(br)) {
      summary += br;
    }

    String content = summary + messages.toString();
    //成功
    boolean success = noError && !hasFatal && !hasError;
    // The same UTF-8 text goes to the .pass or .error file and to a .done file in the report data
    // path, while the .ok marker holds just pass or error.
    outputPath = Path.combine(outputPath, IOHelper.getFileName(this
        .zipFilePath) + (success ? ".pass" : ".error"));
    byte[] buf = content.getBytes(CLRString.UTF8);
    IOHelper.saveAsFile(buf, outputPath);
    IOHelper.saveAsFile((success ? "pass" : "error").getBytes(CLRString.UTF8),
        outputPath + ".ok");
    IOHelper.saveAsFile(buf, Path.combine(report.getDataPath(), IOHelper
        .getFileName(this.zipFilePath) + ".done"));
  }

  /**
   * Emits one PageScenario for each distinct key found through the template config; any exception
   * is logged, and no JSON is written in that case.
   */
  private void writeDynamicOutline() {
    if (this.xbrlInstance == null)
      return;
    try {
      IniReader page = this.processContext.getXdbParams().getTemplateConfig
          (true);
      List<String> sections = new ArrayList<>();
      // Only sections whose names start with scenario are considered, in the order that
      // getSections returns them.
      for (String sect : (Iterable<String>) (Iterable) page.getSections()) {
        if (sect.startsWith("scenario")) {
          sections.add(sect);
        }
      }
      List<PageScenario> items = new ArrayList<>();
      for (String sect : sections) {
        QName occName = null;
        // Accepts {namespace}local or prefix:local, split at the last brace or colon; for example
        // {urn:x}Member gives urn:x and Member, and a:Member passes a as the first argument.
        String occQname = CLRString.trimAll(page.getValue(sect, "scenario_occ_qname"));
        if (!StringUtils.isEmpty(occQname)) {
          if (occQname.startsWith("{") && occQname.contains("}")) {
            int at = occQname.lastIndexOf("}");
            occName = IQName.get(occQname.substring(1, at), occQname.substring(at + 1));
          } else if (occQname.contains(":")) {
            int at = occQname.lastIndexOf(":");
            occName = IQName.get(occQname.substring(0, at), occQname.substring(at + 1));
          }
        }

        if (occName == null) {
          logger.error("tempalte.ini scenario_occ_qname not config.");
          continue;
        }

        String scName = page.getValue(sect, "scenario_name");
        // Numbered keys scenario_value.1, .2 and so on are read until the first empty one, so a
        // gap ends the list. Each value is paired with scenario_key_title_qname of the same
        // number, which names the concept whose facts supply the titles.
        int index = 1;
        while (true) {
          String sv = page.getValue(sect, "scenario_value." + index);
          if (StringUtils.isEmpty(sv)) {
            break;
          }
          String kv = page.getValue(sect, "scenario_key_title_qname." + index);
          collectScenarios(scName, occName, sv, kv, items);
          index++;
        }
      }

      // The JSON file is rewritten even when no scenarios were collected.
      String file = Path.combine(report.getDataPath(), "dynamic-pages.json");
      byte[] buf = JsonHelper.toJson(items).getBytes(CLRString.UTF8);
      IOHelper.saveAsFile(buf, file);
    } catch (Throwable error) {
      logger.error("write dynamic outline", error);
    }
  }

  /**
   * For each item fact of the concept, looks in the context's segment and then its scenario for an
   * element named occName. A match in the scenario beats one in the segment, and within one
   * container the last match wins.
   */
  private void collectScenarios(String scName, QName occName, String scValue,
      String conceptName, List<PageScenario> items) {
    if (this.factsByConcept == null) {
      this.factsByConcept = this.xbrlInstance.getAllFacts(true);
    }
    XbrlConcept concept = StringUtils.isEmpty(conceptName) ? null : this
        .xbrlInstance.getOwnerDTS().getConcept(conceptName);
    // An empty or unknown concept name is logged, and that scenario value then contributes
    // nothing.
    if (concept == null) {
      logger.error("template.ini concept not found: " + conceptName);
      return;
    }

    List<Fact> facts = this.factsByConcept.get(concept.getQName());
    if (facts == null)
      return;
    for (Fact fact : facts) {
      if (fact.isItem() && fact.getContext() != null) {
        String kv = null;
        Context context = fact.getContext();
        Segment segment = context.getSegment();
        if (segment != null) {
          XdmNode attr = segment.getFirstChild();
          while (attr != null) {
            if (attr.isElement() && occName.equals(attr.getNodeName())) {
              kv = CLRString.trimAll(attr.getInnerText());
            }
            attr = attr.getNextSibling();
          }
        }
        Scenario scenario = context.getScenario();
        if (scenario != null) {
          XdmNode attr = scenario.getFirstChild();
          while (attr != null) {
            if (attr.isElement() && occName.equals(attr.getNodeName())) {
              kv = CLRString.trimAll(attr.getInnerText());
            }
            attr = attr.getNextSibling();
          }
        }
        // Only when no exact QName match exists does the search fall back to comparing local
        // names, so differing namespaces still match.
        if (kv == null) {
          if (segment != null) {
            XdmNode attr = segment.getFirstChild();
            while (attr != null) {
              if (attr.isElement() && occName.getLocalPart().equals(attr.getLocalName())) {
                kv = CLRString.trimAll(attr.getInnerText());
              }
              attr = attr.getNextSibling();
            }
          }
          if (scenario != null) {
            XdmNode attr = scenario.getFirstChild();
            while (attr != null) {
              if (attr.isElement() && occName.getLocalPart().equals(attr.getLocalName())) {
                kv = CLRString.trimAll(attr.getInnerText());
              }
              attr = attr.getNextSibling();
            }
          }
        }

        // The fact's text becomes the key title; items.contains relies on PageScenario equality to
        // skip duplicates across all sections.
        if (!StringUtils.isEmpty(kv)) {
          PageScenario si = new PageScenario();
          si.setScenarioKey(kv);
          si.setScenarioKeyTitle(fact.getInnerText());
          si.setScenarioName(scName);
          si.setScenarioValue(scValue);
          if (!items.contains(si)) {
            items.add(si);
          }
        }
      }
    }
  }
}
