/*
 * Holds one numeric fact found in running text: the setters collect the pieces of a parsed phrase
 * (period text, concept prefix and name, denominator, change word, number and unit), and compile
 * turns them into a scaled BigDecimal, a decimals precision, a concept label accepted by the
 * ParseContext and a period end date. isValid reports whether the last compile succeeded and is
 * false before any call. A parsed period is also written onto the axis container that
 * getAxisContainer returns.
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.math.BigDecimal;

import net.obsavex.xbrl.db.storage.CurrencyValue;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.DataFixer;

import system.lang.CLRString;
import system.lang.Decimal;
import system.lang.Int32;

public class InlineValue extends NlpValue implements Comparable<InlineValue> {
  private String label;
  private String paragraph;
  String conceptPrefix;
  String conceptName;
  String denominator;
  String unit;
  String numberPrefix;
  String periodText;
  String changeKind; // 增减
  private BigDecimal numericValue;
  private String periodEndDate;
  private int decimals; // 有效位数
  /**
   * Null until compile runs; compile clears it first and sets it true only when every step
   * succeeds.
   */
  private Boolean validFlag;
  String remark;
  CoNLLWord sourceWord;
  CoNLLSentence sourceSentence;

  /**
   * toString.
   * 
   * @param consolidateType 合并类型（未使用）
   * @return 文本
   */
  public String toString(int consolidateType) {
    // The stored value is already multiplied by its scale; formatNumber rounds it half-even only
    // when it has more fraction digits than decimals.
    StringBuilder sb = new StringBuilder();
    sb.append("“").append(getLabel()).append("” = ");
    if (!StringUtils.isEmpty(this.numberPrefix))
      sb.append(this.numberPrefix);
    sb.append(this.unit).append(" (折合");
    sb.append(NlpHelper.formatNumber(this.numericValue, this.getDecimals())).append(") [");
    sb.append(this.periodEndDate).append("]");
    return sb.toString();
  }

  public String getLabel() {
    return label;
  }

  @Override
  public BigDecimal getValue() {
    return numericValue;
  }

  public String getPeriodEndDate() {
    return periodEndDate;
  }

  public String getParagraph() {
    return paragraph;
  }

  @Override
  public String toString() {
    // Rebuilds the phrase in source order; ' = ' goes before the number only with a denominator,
    // e.g. period '2013年', name 'A', denominator 'B', number '12.5', unit '%' give '2013年A / B =
    // 12.5%'.
    StringBuilder sb = new StringBuilder();
    if (this.periodText != null) {
      sb.append(this.periodText);
    }
    if (!StringUtils.isEmpty(this.conceptPrefix)) {
      sb.append(this.conceptPrefix);
    }
    if (!StringUtils.isEmpty(this.conceptName)) {
      sb.append(this.conceptName);
    }
    if (!StringUtils.isEmpty(this.denominator)) {
      sb.append(" / ");
      sb.append(this.denominator);
    }
    if (!StringUtils.isEmpty(this.changeKind)) {
      sb.append(this.changeKind);
    }

    if (!StringUtils.isEmpty(this.numberPrefix)) {
      if (!StringUtils.isEmpty(this.denominator))
        sb.append(" = ");
      sb.append(this.numberPrefix);
    }

    if (!StringUtils.isEmpty(this.unit)) {
      sb.append(unit);
    }
    return sb.toString();
  }

  public void setParagraph(String paragraph) {
    this.paragraph = paragraph;
  }

  public void setConceptPrefix(String conceptPrefix) {
    this.conceptPrefix = conceptPrefix;
  }

  public void setConceptName(String conceptName) {
    this.conceptName = conceptName;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setNumberPrefix(String numberPrefix) {
    this.numberPrefix = numberPrefix;
  }

  public void setPeriodText(String periodText) {
    this.periodText = periodText;
  }

  public void setChangeKind(String changeKind) {
    this.changeKind = changeKind;
  }

  public void setSourceWord(CoNLLWord sourceWord) {
    this.sourceWord = sourceWord;
  }

  public void setSourceSentence(CoNLLSentence sourceSentence) {
    this.sourceSentence = sourceSentence;
  }

  @Override
  public int compareTo(InlineValue o) {
    return 0;
  }

  /**
   * 是否编译成功.
   */
  @Override
  public boolean isValid() {
    return this.validFlag != null ? this.validFlag : false;
  }

  /**
   * 获取有效位数.
   * 
   * @return
   */
  public int getDecimals() {
    return this.decimals;
  }

  /**
   * 编译文本，生成财务数据.
   * 
   * @return 编译成功为True
   */
  @Override
  public boolean compile(ParseContext ctx) {
    // Reset first so every early return leaves the value invalid.
    this.validFlag = false;

    // 检查增减（不统计）
    if ("增加".equals(this.changeKind) || "减少".equals(this.changeKind)) {
      // Phrases marked as an increase or a decrease are rejected before any parsing.
      return false;
    }

    // 先解析数值和比例
    String valueStr = (StringUtils.isEmpty(this.numberPrefix) ? "" : this.numberPrefix)
        + (StringUtils.isEmpty(this.unit) ? "" : this.unit);

    // Number and unit are joined before parsing; no currency value plus a trailing % takes the
    // percent branch, exactly one value takes the amount branch, and anything else rejects the
    // phrase.
    CurrencyValue cv[] = CurrencyValue.parse(valueStr.trim(), ctx.getCurrencyMap(), null);

    // 百分比
    if (cv == null && valueStr.endsWith("%")) {
      // A denominator marks the percentage as a ratio.
      if (!StringUtils.isEmpty(this.denominator))
        this.setValueType("占比");
      // 带百分比
      Decimal zbValue = Decimal.parse(valueStr.substring(0, valueStr.length() - 1));
      if (zbValue == null)
        return false;
      this.numericValue = zbValue;
      this.setValueScale(new BigDecimal("0.01"));

      // The scale is 0.01 here, so '12.5%' becomes 0.125, and calculateDecimals('0.125', 0.01)
      // gives 3.
      if (BigDecimal.ONE.compareTo(this.getValueScale()) != 0)
        this.numericValue = this.numericValue.multiply(this.getValueScale());

      // 有效位数计算
      String decimals = NlpHelper.calculateDecimals(this.numericValue.toPlainString(),
          this.getValueScale());
      // 'INF' leaves decimals unchanged, which is 0 on a fresh object.
      if (!"INF".equals(decimals)) {
        this.decimals = Int32.parse(decimals, 0);
      }

      this.setValue(this.numericValue);
    }
    // 有效金额
    else if (cv != null && cv.length == 1) {
      try {
        // Decimals come from the raw string, not the scaled number: a value '1.5' with scale 10000
        // becomes 15000 with decimals -3.
        this.setValueScale(cv[0].scale());
        this.numericValue = new BigDecimal(cv[0].value);

        if (BigDecimal.ONE.compareTo(this.getValueScale()) != 0)
          this.numericValue = this.numericValue.multiply(this.getValueScale());

        // 有效位数计算
        String decimals = NlpHelper.calculateDecimals(cv[0].value, this.getValueScale());
        if (!"INF".equals(decimals)) {
          this.decimals = Int32.parse(decimals, 0);
        }

        this.setValue(this.numericValue);
      } catch (Throwable e) {
        return false;
      }
    } else
      return false;

    // 确定指标（绝大部分需要）
    if (!StringUtils.isEmpty(this.conceptName)) {

      // The concept name wins if known, else a known prefix; a known prefix plus name then
      // overrides either.
      if (ctx.hasConcept(this.conceptName)) {
        this.label = this.conceptName;
      } else if (!StringUtils.isEmpty(this.conceptPrefix)
          && ctx.hasConcept(this.conceptPrefix)) {
        this.label = this.conceptPrefix;
      }

      if (!StringUtils.isEmpty(this.conceptPrefix)) {
        String n2 = this.conceptPrefix + this.conceptName;
        if (ctx.hasConcept(n2))
          this.label = n2;
      }
    }

    // Names ending in 净值 retry without their last character; for other names n2 stays null and is
    // passed to hasConcept as null.
    if (this.label == null) {
      String n2 = null;
      if (this.conceptName != null && this.conceptName.endsWith("净值"))
        n2 = this.conceptName.substring(0, this.conceptName.length() - 1);
      if (ctx.hasConcept(n2))
        this.label = n2;
    }

    if (this.label == null)
      return false;

    // 如果有期间，则确定期间
    if (!StringUtils.isEmpty(this.periodText)) {
      // When trimToNumber leaves four characters such as '2013', the end date becomes that year's
      // 12-31.
      AxisContainer axis = getAxisContainer();
      // 期间转换
      String[] pds = DataFixer.parsePeriod(this.periodText);
      axis.setPeriod(pds);

      String pr = CLRString.trimToNumber(this.periodText);
      if (pr.length() == 4) {
        this.periodEndDate = pr + "-12-31"; // 需要给出具体日期
      }
    }

    // 确保末端期间结束日
    if (StringUtils.isEmpty(this.periodEndDate))
      this.periodEndDate = ctx.getReportEndDate();

    this.validFlag = true;
    return true;
  }

}
