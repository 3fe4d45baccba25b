// Stand-in for the maker's org.xbrl.word.utils.Decimal (library not served by any registry):
// a decimal number (a BigDecimal) with lenient parsing of report text (thousands separators, blanks, a bracketed
// negative) and null-tolerant arithmetic.
package org.xbrl.word.utils;

import java.math.BigDecimal;

public final class Decimal extends BigDecimal {
	private static final long serialVersionUID = 1L;

	private Decimal(String value) {
		super(value);
	}

	/** The number in text ("1,234.5", " -3 ", "(12)" for -12); null when text is no number. */
	public static Decimal parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.replace(",", "").replace("，", "").trim();
		if (s.length() > 2 && s.startsWith("(") && s.endsWith(")")) {
			s = "-" + s.substring(1, s.length() - 1).trim();
		}
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new Decimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** As parse; the result goes into out.value and true is returned when text is a number. */
	public static boolean tryParse(String text, MutableDecimal out) {
		BigDecimal value = parse(text);
		if (value == null) {
			return false;
		}
		out.value = value;
		return true;
	}

	/** The number as a BigDecimal (integers exactly, others through their decimal text); null for null. */
	public static BigDecimal valueOf(Number value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(value.longValue());
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * The factor of Chinese unit characters (十, 百, 千, 万, 亿, multiplied: "百万" gives 1000000; none gives 1); null when
	 * another character is among them. Not a member the project calls: the scale readers of the stand-ins
	 * (MapMultiple, CurrencyValue, ScaleCellValue) share it.
	 */
	public static BigDecimal unitFactor(String units) {
		BigDecimal factor = BigDecimal.ONE;
		for (char c : units.toCharArray()) {
			switch (c) {
			case '十':
				factor = factor.multiply(BigDecimal.TEN);
				break;
			case '百':
				factor = factor.multiply(BigDecimal.valueOf(100));
				break;
			case '千':
				factor = factor.multiply(BigDecimal.valueOf(1000));
				break;
			case '万':
				factor = factor.multiply(BigDecimal.valueOf(10000));
				break;
			case '亿':
				factor = factor.multiply(BigDecimal.valueOf(100000000));
				break;
			default:
				return null;
			}
		}
		return factor;
	}

	/** a times b; null when either is null. */
	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return a != null && b != null ? a.multiply(b) : null;
	}
}
