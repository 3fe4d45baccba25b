// Stand-in for the maker's org.xbrl.word.report.DataFixer (library not served by any registry):
// small value repairs: decimal text to a number, date text to yyyy-MM-dd, values to the form their concept takes;
// period texts are not parsed (plain).
package org.xbrl.word.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.XbrlConcept;

public final class DataFixer {
	/** The period of a value that has none. */
	public static final String[] NO_PERIOD = new String[0];

	private static final Pattern DATE = Pattern.compile("(\\d{4})\\D{0,2}?(\\d{1,2})(?:\\D{0,2}?(\\d{1,2}))?\\D*");

	private DataFixer() {
	}

	/** Plain stand-in: period texts are not recognised; always NO_PERIOD. */
	public static String[] parsePeriod(String text) {
		return NO_PERIOD;
	}

	/**
	 * The date in text ("20201231", "2020-12-31", "2020/12/31", "2020年12月31日", "2020年12月") as yyyy-MM-dd. Without
	 * a day the month's last day is taken when endOfPeriod is set, else its first. Null when text holds no date.
	 */
	public static String fixDateValue(String text, boolean endOfPeriod) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		Matcher m = s.length() == 8 && s.chars().allMatch(Character::isDigit)
				? DATE.matcher(s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6))
				: DATE.matcher(s);
		if (!m.matches()) {
			return null;
		}
		int year = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		if (month < 1 || month > 12) {
			return null;
		}
		YearMonth ym = YearMonth.of(year, month);
		int day = m.group(3) != null ? Integer.parseInt(m.group(3)) : (endOfPeriod ? ym.lengthOfMonth() : 1);
		if (day < 1 || day > ym.lengthOfMonth()) {
			return null;
		}
		return ym.atDay(day).toString();
	}

	/** fixDateValue(text, true). */
	public static String fixDateValue(String text) {
		return fixDateValue(text, true);
	}

	/** Whether text is a valid date written yyyy-MM-dd. */
	public static boolean isValiateDate(String text) {
		if (text == null || !text.matches("\\d{4}-\\d{2}-\\d{2}")) {
			return false;
		}
		try {
			LocalDate.parse(text);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

	/**
	 * The value as the concept takes it: for a numeric concept a number with its thousands separators and blanks
	 * removed ("1,234.50" gives "1234.50"); any other value, and text that is no number, as given.
	 */
	public static String FilterValue(XbrlConcept concept, String value) {
		if (value == null || concept == null || !concept.isNumeric()) {
			return value;
		}
		BigDecimal number = decimalValueOf(value);
		return number != null ? number.toPlainString() : value;
	}

	/** The number in text, thousands separators and blanks removed; null when it is no number. */
	public static BigDecimal decimalValueOf(String text) {
		if (text == null) {
			return null;
		}
		String s = text.replace(",", "").replace("，", "").trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
