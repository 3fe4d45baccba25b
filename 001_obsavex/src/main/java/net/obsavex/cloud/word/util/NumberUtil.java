package net.obsavex.cloud.word.util;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Number text helpers.
 */
public class NumberUtil {

	/**
	 * Requires digits on both sides of the dot, so ".5" and "5." give false.
	 */
	private static final Pattern REAL_NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

	/**
	 * True for plain decimal text such as "12", "-3.5" or "+0.25", which new BigDecimal(text)
	 * accepts. Grouping commas, blanks, exponents and empty text give false.
	 */
	public static boolean isRealNumber(String text) {
		if (StringUtils.isEmpty(text)) {
			return false;
		}
		return REAL_NUMBER.matcher(text).matches();
	}
}
