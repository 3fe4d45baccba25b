/*
 * Velocity tool registered under the key fmt that formats numbers and dates for templates.
 * styleFormat sends named styles to StringHelper after turning the value into a BigDecimal. toDate
 * and formatDate work as a pair: toDate parses loose input through a DateTool, with a yyyyMMdd
 * fallback, and formatDate renders it. formatDate has a special pattern that hands off to
 * ChinaDateUtils.
 */
package net.obsavex.cloud.data.velocity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.velocity.tools.ConversionUtils;
import org.apache.velocity.tools.config.DefaultKey;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.FormatConfig;

@DefaultKey("fmt")
public class CommonFormat extends FormatConfig implements Serializable {
    /**
     * Each instance keeps its own DateTool, which only toDate uses for parsing.
     */
    private DateTool dateTool = new DateTool();
    private static final long serialVersionUID = 1L;

    /**
     * Returns null when the value cannot be read as a number; otherwise it returns the Number's
     * own toString.
     */
    public String decimal(Object obj) {
        String s = null;
        Number n = ConversionUtils.toNumber(obj);
        if (n != null) {
            s = n.toString();
        }
        return s;
    }

    public String styleFormat(String format, Object value) {
        if (value == null) {
            return null;
        }
        // Interning lets the == checks below match the string literals, which are interned
        // themselves. Without it, an equal pattern built at run time would fall through to the
        // default branch.
        format = format.intern();
        if (format == "Comma") {
            // Non-BigDecimal numbers go through toString into a BigDecimal, and toPlainString then
            // passes StringHelper a string without exponent notation.
            Number number = ConversionUtils.toNumber(value);
            BigDecimal bd = null;
            if (number instanceof BigDecimal) {
                bd = ((BigDecimal) number);
            } else {
                bd = new BigDecimal(number.toString());
            }
            return StringHelper.formatComma(bd.toPlainString());
        } else if (format == "Comma2Decimals") {
            Number number = ConversionUtils.toNumber(value);
            BigDecimal bd = null;
            if (number instanceof BigDecimal) {
                bd = ((BigDecimal) number);
            } else {
                bd = new BigDecimal(number.toString());
            }
            return StringHelper.formatComma2Decimal(bd.toPlainString());
        } else if (format == "PercentChange") {
            Number number = ConversionUtils.toNumber(value);
            BigDecimal bd = null;
            if (number instanceof BigDecimal) {
                bd = ((BigDecimal) number);
            } else {
                bd = new BigDecimal(number.toString());
            }
            return StringHelper.formatPercentChange(bd.toPlainString());
        } else {
            // An unrecognised style name gives the value's plain toString.
            return value.toString();
        }
    }

    public Date toDate(Object v) {
        Date result = dateTool.toDate(v);
        if (result == null) {
            // The yyyyMMdd fallback is tried only for 8-character strings, for example 20191122,
            // after DateTool's default parsing fails.
            if (v instanceof String && ((String) v).length() == 8) {
                result = dateTool.toDate("yyyyMMdd", v);
            }
        }
        return result;
    }

    public String formatDate(String format, Date dateTime) {
        String cellValue = null;
        try {
            // This exact pattern is a marker for the Chinese-character date and is never passed to
            // SimpleDateFormat.
            if ("EEEE年O月A日".equals(format)) {
                cellValue = ChinaDateUtils.toChineseDate(dateTime);
            } else {
                cellValue = new SimpleDateFormat(format).format(dateTime);
                // A pattern that uses slashes and no dashes also has any dashes in its output
                // turned into slashes.
                if (format.contains("/") && !format.contains("-")) {
                    cellValue = cellValue.replace('-', '/');
                }
            }
        } catch (RuntimeException e) {
            // A bad pattern or a null date is logged, and the result falls back to Date.toString,
            // or null when there is no date.
            log.error("setCellValue", e);
            cellValue = dateTime != null ? dateTime.toString() : null;
        }
        return cellValue;
    }

    /**
     * Parses 20191122 through the yyyyMMdd fallback and prints it in the Chinese-character form.
     */
    public static void main(String[] args) {
        CommonFormat fmt = new CommonFormat();
        System.out.println(fmt.formatDate("EEEE年O月A日", fmt.toDate("20191122")));
    }
}
