/*
 * Shared state for one parse run: the owning parser, the normalized outline, the XBRL instance,
 * axis defaults, a label-to-concept map, report dates, collected text blocks and the element
 * currently being parsed. OpenXmlParser creates it lazily and sets itself as parser before use.
 * hasConcept merges three sources of known labels: FinaItems, the parser's table labels and the
 * concept map.
 */
package net.obsavex.cloud.word.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.report.XbrlBuilderBase;
import org.xbrl.word.tagging.OutlineTree;

import system.qizx.xdm.XdmElement;
import system.xmlmind.util.ArrayUtil;

public class ParseContext {
  private XbrlInstance xbrl;
  /**
   * 科目映射
   * Key:科目标签
   */
  private java.util.Map<String, XbrlConcept[]> conceptMap = new java.util.HashMap<>();
  /**
   * 解析过的文本块
   */
  private List<TextBlock> textBlocks = new ArrayList<>();
  private String reportEndDate;
  private String reportStartDate;
  private OpenXmlParser parser;
  /**
   * 二次解析中正在处理的元素
   */
  private XdmElement activeWordElement;
  /**
   * 轴的默认值
   */
  private java.util.Map<String, String> axisDefaults = new java.util.HashMap<>();
  /**
   * 当前目录结构
   */
  private OutlineTree outline;

  public OpenXmlParser getParser() {
    return this.parser;
  }

  /**
   * Needs setParser to have been called first; it reads the option through the parser.
   */
  public boolean isUpdate() {
    return this.getParser().getOption().isUpdateContent();
  }

  public void addAxisDefault(String axis, String value) {
    this.axisDefaults.put(axis, value);
  }

  public java.util.Map<String, String> getAxisDefaults() {
    return this.axisDefaults;
  }

  public String getAxisDefault(String axisId) {
    return this.axisDefaults.get(axisId);
  }

  public OutlineTree getOutline() {
    return outline;
  }

  public void setOutline(OutlineTree outline) {
    this.outline = outline;
  }

  public void setParser(OpenXmlParser parser) {
    this.parser = parser;
  }

  public ParseContext() {
  }

  /**
   * With no start date, derives and caches the first day of the end date's year from its first
   * four characters; both stay null if no end date is set.
   */
  public String getReportStartDate() {
    if (StringUtils.isEmpty(this.reportStartDate)) {
      if (!StringUtils.isEmpty(this.reportEndDate)) {
        this.reportStartDate = this.reportEndDate.substring(0, 4) + "-01-01";
      }
    }
    return this.reportStartDate;
  }

  public void setReportStartDate(String reportStartDate) {
    this.reportStartDate = reportStartDate;
  }

  public String getReportEndDate() {
    return this.reportEndDate;
  }

  public void setReportEndDate(String reportEndDate) {
    this.reportEndDate = reportEndDate;
  }

  /**
   * 解析过的文本块
   */
  public List<TextBlock> getTextBlocks() {
    return textBlocks;
  }

  public void addTextBlock(TextBlock tb) {
    this.textBlocks.add(tb);
  }

  public XbrlInstance getXbrl() {
    return xbrl;
  }

  public void setXbrl(XbrlInstance dest) {
    this.xbrl = dest;
  }

  public java.util.Map<String, String> getCurrencyMap() {
    return XbrlBuilderBase.getCurrencyChineseCodeMap();
  }

  /**
   * Checks FinaItems first, then labels collected from tables when a parser is attached, then
   * concepts added here.
   */
  public boolean hasConcept(String label) {
    if (FinaItems.isFinaItem(label))
      return true;

    if (this.parser != null && this.parser.hasItem(label))
      return true;

    return this.conceptMap.containsKey(label);
  }

  public XbrlConcept[] getConcept(String label) {
    return this.conceptMap.get(label);
  }

  /**
   * Null labels or concepts are ignored; a concept already in a label's array is not added twice,
   * otherwise a new array with it appended replaces the old one.
   */
  public void addConcept(String label, XbrlConcept concept) {
    if (label != null && concept != null) {
      XbrlConcept[] ll = this.conceptMap.get(label);
      if (ll == null) {
        this.conceptMap.put(label, new XbrlConcept[]{concept});
      } else if (!ArrayUtils.contains(ll, concept)) {
        this.conceptMap.put(label,
                (XbrlConcept[]) ArrayUtil.append(ll, concept, XbrlConcept.class));
      }
    }
  }

  public XdmElement getActiveWordElement() {
    return activeWordElement;
  }

  public void setActiveWordElement(XdmElement activeWordElement) {
    this.activeWordElement = activeWordElement;
  }
}
