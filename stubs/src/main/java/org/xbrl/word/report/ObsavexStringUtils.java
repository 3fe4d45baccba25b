// Stand-in for the maker's org.xbrl.word.report.ObsavexStringUtils (library not served by any registry):
// number formatting for report values (thousands separators, the format style of a mapped item) and trimming.
package org.xbrl.word.report;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.xbrl.word.template.mapping.FormatStyle;
import org.xbrl.word.template.mapping.MapItemType;

public final class ObsavexStringUtils {

	private ObsavexStringUtils() {
	}

	/**
	 * The number in text with thousands separators in its integer part ("-1234567.50" gives "-1,234,567.50");
	 * text that is no number comes back unchanged.
	 */
	public static String FormatComma(String text) {
		BigDecimal value = DataFixer.decimalValueOf(text);
		if (value == null) {
			return text;
		}
		String plain = value.toPlainString();
		boolean negative = plain.startsWith("-");
		if (negative) {
			plain = plain.substring(1);
		}
		int dot = plain.indexOf('.');
		String integer = dot < 0 ? plain : plain.substring(0, dot);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < integer.length(); i++) {
			if (i > 0 && (integer.length() - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(integer.charAt(i));
		}
		if (dot >= 0) {
			sb.append(plain.substring(dot));
		}
		return negative ? "-" + sb : sb.toString();
	}

	/**
	 * The number in value written in the format style of item: with or without thousands separators, and with two
	 * decimals for the "2Decimals" styles. Text that is no number, and the PercentChange style, come back unchanged.
	 */
	public static String MapItemFormat(String value, MapItemType item) {
		BigDecimal number = DataFixer.decimalValueOf(value);
		if (number == null) {
			return value;
		}
		FormatStyle style = item != null ? item.getFormatStyle() : null;
		if (style == null) {
			return FormatComma(number.toPlainString());
		}
		switch (style) {
		case Comma:
			return FormatComma(number.toPlainString());
		case NoComma:
			return number.toPlainString();
		case Comma2Decimals:
			return FormatComma(number.setScale(2, RoundingMode.HALF_UP).toPlainString());
		case NoComma2Decimals:
			return number.setScale(2, RoundingMode.HALF_UP).toPlainString();
		default:
			return value;
		}
	}

	/** text without the trailing characters that are in chars. */
	public static String trimEnd(String text, char[] chars) {
		if (text == null || chars == null) {
			return text;
		}
		int end = text.length();
		while (end > 0 && new String(chars).indexOf(text.charAt(end - 1)) >= 0) {
			end--;
		}
		return text.substring(0, end);
	}
}
