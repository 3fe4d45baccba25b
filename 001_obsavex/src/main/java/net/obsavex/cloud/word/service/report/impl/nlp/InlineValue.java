/*
 * Holds one numeric amount pulled from a parsed sentence and turns it into a value tied to a known
 * concept. TextBlock fills the package-private fields from the dependency tree, then calls
 * compile, which needs an NlpContext that already holds the concepts and report end date. compile
 * parses the number and unit, scales the number, and derives its decimals through
 * NlpHelper.calculateDecimals. It then picks a concept label and settles the period end date.
 * isValid reports true only after compile has run all the way through.
 */
package net.obsavex.cloud.word.service.report.impl.nlp;

import java.math.BigDecimal;

import net.obsavex.cloud.word.parser.NlpValue;
import net.obsavex.xbrl.db.storage.CurrencyValue;

import org.apache.commons.lang.StringUtils;

import system.lang.CLRString;
import system.lang.Int32;

public class InlineValue extends NlpValue implements Comparable<InlineValue> {
    /**
     * TextBlock sets these fields: name from the subject noun, predicate from its head verb,
     * qualifier from a modifier that matches a concept, unit from the object word, text2 from its
     * numeral and periodText from a paired date word.
     */
    String name;
    String predicate;
    String qualifier;
    String text2;
    String unit;
    String periodText;
    private String paragraph;
    private String periodEndDate;
    private String label;
    String remark;
    /**
     * This stays null until compile runs; isValid treats null as false.
     */
    private Boolean valid;
    /**
     * This keeps its previous value, 0 at first, when calculateDecimals returns "INF".
     */
    private int decimals;

    /**
     * flag is never read. The text holds the quoted label, the raw number when present, the unit,
     * the scaled value formatted to decimals, and the period end date in brackets.
     */
    public String toString(int flag) {
        StringBuilder builder = new StringBuilder();
        builder.append("“").append(getLabel()).append("”").append(" = ");
        if (!StringUtils.isEmpty(text2)) {
            builder.append(text2);
        }
        builder.append(unit).append(" (折合");
        builder.append(NlpHelper.formatNumber(getDecimalValue(), getDecimals())).append(") [");
        builder.append(periodEndDate).append("]");
        return builder.toString();
    }

    public String getLabel() {
        return label;
    }

    public String getPeriodEndDate() {
        return periodEndDate;
    }

    public String getParagraph() {
        return paragraph;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(periodText).append(qualifier).append(name).append(predicate).append(text2).append(unit);
        return builder.toString();
    }

    public void setParagraph(String s) {
        this.paragraph = s;
    }

    @Override
    public int compareTo(InlineValue o) {
        return 0;
    }

    @Override
    public boolean isValid() {
        return valid != null ? valid : false;
    }

    public int getDecimals() {
        return decimals;
    }

    public boolean compile(NlpContext ctx) {
        this.valid = false;
        // A value whose verb is 增加 or 减少 is rejected before any parsing, so it stays invalid.
        if ("增加".equals(predicate) || "减少".equals(predicate))
            return false;

        // Empty parts become "", so the parser sees the number text followed directly by the unit
        // word.
        String s = new StringBuilder(StringUtils.isEmpty(text2) ? "" : text2)
                .append(StringUtils.isEmpty(unit) ? "" : unit).toString();
        CurrencyValue[] arr = CurrencyValue.parse(s.trim(), ctx.getCurrencyMap(), null);
        // Exactly one parsed amount is required; none or several reject the value.
        if (arr == null || arr.length != 1)
            return false;
        BigDecimal value;
        try {
            // A null or zero scale becomes 1, which leaves the value unmultiplied.
            valueScale = arr[0].scale();
            if (valueScale == null || BigDecimal.ZERO.compareTo(valueScale) == 0)
                valueScale = BigDecimal.ONE;

            // 精度
            value = new BigDecimal(arr[0].value);
            if (!BigDecimal.ONE.equals(valueScale))
                value = value.multiply(valueScale);

            // The raw number text is used here, not the scaled value. For example, "1.5" with
            // scale 10000 gives -3.
            String s2 = NlpHelper.calculateDecimals(arr[0].value, valueScale);
            if (!"INF".equals(s2)) {
                this.decimals = Int32.parse(s2, 0);
            }
            this.setValue(value);
            this.setText(text2);
        } catch (Throwable t) {
            return false;
        }

        // 根据项目名称在概念数据中寻找对应的项目
        if (!StringUtils.isEmpty(name)) {
            if (ctx.hasConcept(name))
                label = name;
            else if (!StringUtils.isEmpty(qualifier) && ctx.hasConcept(qualifier))
                label = qualifier;
            if (!StringUtils.isEmpty(qualifier)) {
                String label2 = new StringBuilder(qualifier).append(name).toString();
                if (ctx.hasConcept(label2))
                    this.label = label2;
            }
        }
        if (label == null) {
            String name2 = null;
            // name2 stays null otherwise; addConcept never stores a null key, so that lookup
            // fails.
            if (name != null && name.endsWith("净值")) {
                name2 = name.substring(0, name.length() - 1);
            }
            if (ctx.hasConcept(name2)) {
                label = name2;
            }
        }

        if (label == null)
            return false;

        if (!StringUtils.isEmpty(periodText)) {
            // A four-character result, such as 2019, is read as a year and gives 2019-12-31.
            String s1 = CLRString.trimToNumber(periodText);
            if (s1.length() == 4)
                periodEndDate = new StringBuilder(s1).append("-12-31").toString();
        }
        // If there is no year, the context's report end date is used.
        if (StringUtils.isEmpty(periodEndDate))
            periodEndDate = ctx.getReportEndDate();

        this.valid = true;
        return true;
    }
}
