/*
 * Static helpers for the NLP pass: checking for digits, rounding through Fact.round, and working
 * out a decimals value from number text and its unit scale. InlineValue.compile uses that decimals
 * value. The class also sorts words into sentence order, formats numbers with thousand separators
 * and cleans up raw paragraph text before parsing.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import com.hankcs.hanlp.corpus.dependency.CoNll.CoNLLWord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obsavex.xbrl.core.Fact;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.report.ObsavexStringUtils;

public class NlpHelper {
    /**
     * Only ASCII 0-9 count; other Unicode digits do not.
     */
    public static boolean hasNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9')
                return true;
        }
        return false;
    }

    /**
     * 获取按照指定精度舍入后的数值
     *
     * @param value
     * @param decimals
     * @return
     */
    public static BigDecimal getDecimalRoundedValue(BigDecimal value, int decimals) {
        // If Fact.round throws, the value comes back unrounded.
        try {
            return Fact.round(value, decimals);
        } catch (Exception ex) {
            // 语法转换错误
        }
        return value;
    }

    /**
     * 获取按照指定精度舍入后的数值
     *
     * @param value
     * @param decimals
     * @return
     */
    public static BigDecimal getDecimalRoundedValue(String value, int decimals) {
        // Returns null when the text is not a number or rounding fails.
        try {
            return Fact.round(new BigDecimal(value), decimals);
        } catch (Exception ex) {
            // 语法转换错误
        }
        return null;
    }

    /**
     * 根据单位和文本数字，计算精度值
     *
     * @param text
     * @param unit
     * @return
     */
    public static String calculateDecimals(String text, BigDecimal unit) {
        // The result is the count of digits after the point, minus the power of ten of the unit.
        // Empty text gives "INF", which InlineValue.compile treats as "leave decimals unchanged".
        if (!StringUtils.isEmpty(text) && unit.compareTo(BigDecimal.ZERO) != 0) {
            int dp = text.indexOf('.');
            if (unit.compareTo(BigDecimal.ONE) == 0) {
                // 没有精度
                if (dp != -1)
                    return Integer.toString(text.length() - dp - 1);
                return "0";
            } else {
                // The cast truncates toward zero, so unit 10000 gives -4, and units from 1 up to
                // just under 10 give 0.
                int x = -(int) Math.log10(unit.doubleValue());
                if (x < 0) {
                    // 这是小数
                    if (dp != -1)
                        return Integer.toString(text.length() - dp - 1 + x);

                    for (int i = text.length() - 1; i > -1; i--) {
                        if (text.charAt(i) != '0') {
                            int count = -(text.length() - i - 1);
                            // Trailing zeros of an integer refine the precision. For "12000" with
                            // x = -4, count is -3, and the two are added, which gives -7.
                            return Integer.toString(count + x);
                        }
                    }
                    // The text is all zeros, such as "000", so no precision can be found.
                    return "INF";
                } else {
                    // 整数
                    if (dp == -1)
                        return Integer.toString(x);
                    else {
                        return Integer.toString(text.length() - dp - 1 + x);
                    }
                }
            }
        }
        // A zero unit is treated like unit 1.
        if (!StringUtils.isEmpty(text) && unit.compareTo(BigDecimal.ZERO) == 0) {
            // 精确到1
            int dp = text.indexOf('.');
            if (dp != -1)
                return Integer.toString(text.length() - dp - 1);
            else
                return "0";
        }
        return "INF";
    }

    /**
     * 按照分词顺序排序
     *
     * @param words
     */
    public static void sort(List<CoNLLWord> words) {
        // Sorts in place by ascending ID, which is the word's position in the sentence.
        Collections.sort(words, new Comparator() {
            public int compareById(CoNLLWord word1, CoNLLWord word2) {
                return word1.ID - word2.ID;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareById((CoNLLWord) o1, (CoNLLWord) o2);
            }
        });

    }

    /**
     * 格式化数值
     *
     * @param value
     * @return
     */
    public static String formatNumber(BigDecimal value) {
        return formatNumber(value.toPlainString());
    }

    /**
     * 按照指定精度格式化数值
     *
     * @param value
     * @param decimals
     * @return
     */
    public static String formatNumber(BigDecimal value, int decimals) {
        // Scale is only reduced, never increased. 2.345 at 2 decimals becomes 2.34 under
        // HALF_EVEN. 12345 at -3 becomes 12000 once written in plain form.
        if (value.scale() > decimals) {
            value = value.setScale(decimals, RoundingMode.HALF_EVEN);
        }
        return formatNumber(value.toPlainString());
    }

    /**
     * 将文本置入千位分隔式
     *
     * @param cellText
     * @return
     */
    public static String formatNumber(String cellText) {
        return ObsavexStringUtils.FormatComma(cellText);
    }

    /**
     * 文本疑似错误修正
     *
     * @param text
     * @return
     */
    public static String normalizeText(String text) {
        StringBuilder builder = new StringBuilder(text);
        // Commas between two digits are removed, so "1,234" becomes "1234". The scan runs from the
        // end, so each deletion only shifts positions after i. That keeps builder index i lined up
        // with the same index in the original text.
        for (int i = builder.length() - 2; i > 0; i--) {
            if (builder.charAt(i) == ',') {
                char a2 = text.charAt(i + 1);
                char a0 = text.charAt(i - 1);
                if (a0 >= '0' && a0 <= '9' && a2 >= '0' && a2 <= '9') {
                    builder.deleteCharAt(i);
                }
            }
        }

        text = builder.length() != text.length() ? builder.toString() : text;
        {
            // 去除开头的括弧备注和数值行
            String[] segs = StringUtils.split(text, '\n');
            if (segs.length > 1) {
                boolean flag = false;
                for (int i = 0; i < segs.length; i++) {
                    String s = segs[i];
                    if (s.startsWith("(") || s.startsWith("（")) {
                        // 簡化為空行
                        segs[i] = "";
                        flag = true;
                    } else if (Character.isDigit(segs[i].charAt(0))) {
                        // 数值
                        segs[i] = "";
                        flag = true;
                    } else
                        break;
                }
                if (flag)
                    text = StringUtils.join(segs, " ");
            }
        }
        return text;
    }

}
