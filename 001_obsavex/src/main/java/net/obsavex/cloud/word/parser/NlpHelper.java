/*
 * Stateless helpers for the text parser: printing HanLP CoNLL dependency parses as aligned
 * columns, collecting year periods from a run of words, deriving the decimals precision implied by
 * a number string and its scale, rounding and comma-formatting numbers, sorting words by ID and
 * cleaning table cell text. Column widths are measured in GBK bytes. calculateDecimals feeds
 * InlineValue.compile, and formatNumber backs InlineValue.toString(int).
 */
package net.obsavex.cloud.word.parser;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLSentence;
import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.report.ObsavexStringUtils;

import system.lang.Int32;

public class NlpHelper {
  /**
   * Used only to measure lemma width for padding; in GBK a CJK character takes two bytes and ASCII
   * one.
   */
  private static final Charset charset = Charset.forName("GBK");

  /**
   * 验证是否包含数字.
   * 
   * @param name 文本
   * @return
   */
  public static boolean hasNumber(String name) {
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if ((c >= '0' && c <= '9'))
        return true;
    }
    return false;
  }

  /**
   * 输出字符串.
   * 
   * @param pw 词
   * @param output 输出字符串
   * @param left 对齐宽度（字节）
   */
  public static void toString(CoNLLWord pw, StringBuilder output, int left) {
    // rightPad returns '' for a negative count, so an over-wide lemma is left unpadded. Words with
    // ID 0 or -1 print '_' in the head column instead of reading HEAD.
    int diff = pw.LEMMA.getBytes(charset).length;
    String word = pw.LEMMA + StringUtils.rightPad("", left - diff, ' ');
    if (pw.ID == 0 || pw.ID == -1)
      output.append(pw.ID).append('\t').append(word).append('\t').append(pw.CPOSTAG).append('\t')
          .append(pw.POSTAG).append('\t').append("_").append('\t').append(pw.DEPREL);
    else
      output.append(pw.ID).append('\t').append(word).append('\t').append(pw.CPOSTAG).append('\t')
          .append(pw.POSTAG).append('\t').append(pw.HEAD.ID).append('\t').append(pw.DEPREL);
  }

  /**
   * 获取期间（年份）列表.
   * 
   * @param nword 关联的词
   * @param from 词索引
   * @param to 终止符号数
   * @return 年份列表（2013/2012）
   */
  public static List<String> getPeriods(CoNLLWord nword[], int from, int to) {
    // Scans nword[from, to): time words of 4 to 8 characters are kept, a longer one in 'yyyy-yyyy'
    // form expands, e.g. '2012-2013年度' gives '2012' and '2013年度', and time words shorter than four
    // characters are skipped.
    List<String> periodTexts = new ArrayList<String>();
    for (int i = from; i < to; i++) {
      CoNLLWord pw = nword[i];
      if (isNounTime(pw)) {
        String pr = pw.LEMMA;
        // 2011年
        if (pr.length() >= 4) {
          if (pr.length() < 9 && pr.length() >= 4) {
            periodTexts.add(pr);
          } else {
            // 2012-2013年度
            if (pr.charAt(4) == '-' && pr.substring(5).trim().length() >= 4) {
              // Int32.parse returns 0 for non-numeric text, and a zero or non-increasing range
              // falls through to adding the word as it stands.
              int b = Int32.parse(pr.substring(0, 4), 0);
              int e = Int32.parse(pr.substring(5).trim().substring(0, 4), 0);
              if (e != 0 && b != 0 && b < e) {
                for (int j = b; j < e; j++) {
                  periodTexts.add(String.valueOf(j));
                }
                // 加入完整的期间.
                periodTexts.add(pr.substring(5).trim());
                continue;
              }
            }
            // 其他情况
            periodTexts.add(pr);
          }
        }
        // 连续年份
      } else if (pw.POSTAG.startsWith("w") && i > from && i + 1 < nword.length
          && !periodTexts.isEmpty() && isNounTime(nword[i - 1])
          && isNounTime(nword[i + 1])) {
        // Uses the last entry in the list as the left period.
        String prL = periodTexts.get(periodTexts.size() - 1);
        String prR = nword[i + 1].LEMMA;

        // Fills the years strictly between the two time words; the right year itself is added when
        // the loop reaches that word.
        int l = prL.length() >= 4 ? Int32.parse(prL.substring(0, 4), 0) : 0;
        int r = prR.length() >= 4 ? Int32.parse(prR.substring(0, 4), 0) : 0;
        if (l != 0 && r != 0 && l < r) {
          for (int j = l + 1; j < r; j++) {
            periodTexts.add(String.valueOf(j));
          }
        }
      }
    }
    // 同步年份标签
    for (int i = 0; i < periodTexts.size(); i++) {
      // Copies a trailing 年末 or 年 back onto the bare four-character years just before it, e.g.
      // '2011年', '、', '2014年' end as 2011年, 2012年, 2013年, 2014年.
      if (periodTexts.get(i).endsWith("年末")) {
        for (int j = i - 1; j > -1; j--) {
          String n = periodTexts.get(j);
          if (n.length() != 4)
            break;
          periodTexts.set(j, n + "年末");
        }
      } else if (periodTexts.get(i).endsWith("年")) {
        for (int j = i - 1; j > -1; j--) {
          String n = periodTexts.get(j);
          if (n.length() != 4)
            break;
          periodTexts.set(j, n + "年");
        }
      }
    }

    return periodTexts;
  }

  /**
   * 是否包含时间成分.
   * 
   * @param pw 词
   * @return 为True
   */
  public static boolean isNounTime(CoNLLWord pw) {
    // A numeral (POSTAG m) also counts, so plain numbers qualify; getPeriods relies on its length
    // checks to drop short ones.
    if (pw.CPOSTAG.equals("nt") || pw.POSTAG.equals("m") || pw.POSTAG.equals("nt"))
      return true;
    return false;
  }

  /**
   * 分析后的语法分析.
   * 
   * @param sentence Conll语句
   * @return 字符串
   */
  public static String toString(CoNLLSentence sentence) {
    // First pass finds the widest lemma in GBK bytes; every lemma is then padded to that width
    // plus 4 so the tab-separated columns line up.
    StringBuilder output = new StringBuilder(sentence.word.length * 50);
    int left = 0;
    for (CoNLLWord pw : sentence.word) {
      int diff = pw.LEMMA.getBytes(charset).length;
      if (diff > left)
        left = diff;
    }
    left += 4;
    for (CoNLLWord pw : sentence.word) {
      toString(pw, output, left);
      output.append("\r\n");
    }

    return output.toString();
  }

  /**
   * 计算调整后的值.
   * 
   * @param valueScale 数值
   * @param decimals 有效位
   * @return
   */
  public static BigDecimal getDecimalRoundedValue(BigDecimal valueScale, int decimals) {
    // Falls back to the unrounded value when Fact.round throws; the String overload returns null
    // instead.
    try {
      return Fact.round(valueScale, decimals);
    } catch (Exception e) {
      return valueScale;
    }
  }

  public static BigDecimal getDecimalRoundedValue(String strValue, int decimals) {
    try {
      return Fact.round(new BigDecimal(strValue), decimals);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 根据倍数（百万、千万等）计算有效位.
   * 1. 如果有小数位，则直接取小数位. 2. 如果是整数位，且有效位数刚好，则取 0 3. 如果是整数位，有效位数超出，则为负数有效位（-2，-3）
   * 
   * @param strValue 数字字符串
   * @param scale 倍数
   * @return
   */
  public static String calculateDecimals(String strValue, BigDecimal scale) {
    // An empty string gives 'INF'; a zero scale gives the count of digits after the point, or '0'
    // without one.
    if (StringUtils.isEmpty(strValue) || scale.compareTo(BigDecimal.ZERO) == 0) {
      if (StringUtils.isEmpty(strValue) || scale.compareTo(BigDecimal.ZERO) != 0)
        return "INF";
      int dp = strValue.indexOf('.');
      if (dp != -1) {
        return Integer.toString(strValue.length() - dp - 1);
      }
      return "0";
    }

    // 小数位
    int dp = strValue.indexOf('.');

    // Scale 1: digits after the point, e.g. '3.14' gives 2 and '100' gives 0.
    if (scale.compareTo(BigDecimal.ONE) == 0) {
      if (dp != -1) {
        return Integer.toString(strValue.length() - dp - 1);
      }
      return "0";
    }

    // runit is minus the integer part of log10(scale), e.g. -4 for 10000; any scale below 10 makes
    // it zero or positive.
    int runit = -((int) Math.log10(scale.doubleValue()));

    // For scales of 10 or more: with a point, fraction digits plus runit ('1.5', 10000 gives -3);
    // without one, minus the trailing zero count plus runit ('1200', 10000 gives -6); all zeros
    // give 'INF'.
    if (runit < 0) {
      if (dp != -1) {
        return Integer.toString(strValue.length() - dp - 1 + runit);
      }
      for (int i = strValue.length() - 1; i > -1; i--) {
        if (strValue.charAt(i) != '0') {
          int n = -(strValue.length() - i - 1);
          return Integer.toString(n + runit);
        }
      }
      return "INF";
    }
    // 有效位
    if (dp == -1) {
      return Integer.toString(strValue.length() - dp - 1);
    }

    // For other scales a value with a point yields its fraction digit count, e.g. '0.125' gives 3.
    return Integer.toString(strValue.length() - dp - 1);
  }

  /**
   * 最后的解析排序（按词顺）.
   * 
   * @param nwords 词集合
   */
  public static void sort(List<CoNLLWord> nwords) {
    Collections.sort(nwords, new Comparator() {
      public int compareById(CoNLLWord o1, CoNLLWord o2) {
        return o1.ID - o2.ID;
      }

      @Override
      public int compare(Object o1, Object o2) {
        return compareById((CoNLLWord) o1, (CoNLLWord) o2);
      }
    });
  }

  /**
   * 格式化数字.
   * 
   * @param n 数值
   * @return 字符串
   */
  public static String formatNumber(BigDecimal n) {
    return formatNumber(n.toPlainString());
  }

  /**
   * 格式化数字（舍入小数位数）.
   */
  public static String formatNumber(BigDecimal n, int decimals) {
    // Half-even rounding applies only when n has more fraction digits than decimals; a negative
    // decimals rounds the integer part, e.g. 12345 with -2 gives 12300.
    if (n.scale() > decimals) {
      n = n.setScale(decimals, RoundingMode.HALF_EVEN);
    }
    return formatNumber(n.toPlainString());
  }

  /**
   * 格式化数字.
   */
  public static String formatNumber(String strValue) {
    return ObsavexStringUtils.FormatComma(strValue);
  }

  /**
   * 归一化单元格文本（去除数字间的千分位逗号及多行中的附注行）.
   * 
   * @param text 单元格文本
   * @return
   */
  public static String normalizeText(String text) {
    // Walks right to left, skipping the first and last characters, and deletes a comma only when
    // both neighbours in the original text are ASCII digits, e.g. '10,512,789' gives '10512789';
    // deleting at i leaves lower indexes aligned with text.
    StringBuilder sb = new StringBuilder(text);
    for (int i = sb.length() - 2; i > 0; i--) {
      if (sb.charAt(i) != ',')
        continue;

      // 移除逗号
      char dr = text.charAt(i + 1);
      char dl = text.charAt(i - 1);
      if (!(dl >= '0' && dl <= '9'))
        continue;

      if (!(dr >= '0' && dr <= '9'))
        continue;
      sb.deleteCharAt(i);
    }
    if (sb.length() != text.length())
      text = sb.toString();

    // 有时会出现附注等标记
    // 多次出现换行.
    // 10,512,789注(16), 0.278%8,209,894 0.654% (Japan registered company)
    String[] sp = StringUtils.split(text, '\n');
    if (sp.length > 1) {
      boolean hasSubstr = false;
      for (int i = 0; i < sp.length; i++) {
        if (sp[i].startsWith("(") || sp[i].startsWith("（")) {
          sp[i] = "";
          hasSubstr = true;
          continue;
        }
        if (Character.isDigit(sp[i].charAt(0))) {
          sp[i] = "";
          hasSubstr = true;
          continue;
        }
        break;
      }
      if (hasSubstr)
        text = StringUtils.join(sp, ' ');
    }
    return text;
  }

}
