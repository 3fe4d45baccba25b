/*
 * Converts dates between numerals and a Chinese-character form such as 二〇一八年二月十一日, and converts
 * that form back to yyyy-MM-dd. Both directions use the shared chineseDigits table, whose index
 * equals the digit value. Formatting reads the character at a digit's index, and parsing finds a
 * character's index with ArrayUtils.indexOf. Parsing returns the input unchanged when a part holds
 * a character it cannot read.
 */
package net.obsavex.cloud.data.velocity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ChinaDateUtils {
	/**
	 * Position is the digit value: index 0 is 〇 and index 9 is 九, so the table works as a lookup
	 * in both directions.
	 */
	static final String[] chineseDigits = new String[] { "〇", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	/**
	 * Round trip for 2018-02-11: it prints the Chinese form and then the yyyy-MM-dd string parsed
	 * back from it.
	 */
	public static void main(String[] args) throws ParseException {
		Date d = new SimpleDateFormat("yyyy-MM-dd").parse("2018-02-11");
		String dateStr = ChinaDateUtils.toChineseDate(d);
		System.out.println(dateStr);
		System.out.println(ChinaDateUtils.toStandardDate(dateStr));
	}

	/**
	 * 格式化日期，格式如：二〇一八年二月一日
	 */
	public static String toChineseDate(Date date) {
		// Calendar uses the default time zone, so the year, month and day fields follow that zone.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String year = String.valueOf(c.get(Calendar.YEAR));
		StringBuilder result = new StringBuilder();
		// The year is read digit by digit without place values, so 2018 becomes 二〇一八 and not a
		// spoken number.
		for (int i = 0; i < year.length(); i++) {
			// 该方法用来转换只包含数字的字符串
			String num = String.valueOf(year.charAt(i));
			Integer idx = Integer.valueOf(num);
			result.append(chineseDigits[idx]);
		}
		result.append("年");
		int month = c.get(Calendar.MONTH) + 1;
		// Months 1 to 9 are single table characters, and 10 to 12 are written out as 十, 十一 and 十二.
		if (month < 10) {
			result.append(chineseDigits[month]);
		} else if (month == 10) {
			result.append("十");
		} else if (month == 11) {
			result.append("十一");
		} else if (month == 12) {
			result.append("十二");
		}
		result.append("月");
		int day = c.get(Calendar.DATE);
		// Days are built as tens word plus unit: 23 falls to the "< 30" branch and gives 二十 plus
		// chineseDigits[3], i.e. 二十三, while exact tens such as 20 get no unit character.
		if (day < 10) {
			result.append(chineseDigits[day]);
		} else if (day == 10) {
			result.append("十");
		} else if (day < 20) {
			result.append("十");
			result.append(chineseDigits[(day - 10)]);
		} else if (day == 20) {
			result.append("二十");
		} else if (day < 30) {
			result.append("二十");
			result.append(chineseDigits[(day - 20)]);
		} else if (day == 30) {
			result.append("三十");
		} else if (day < 40) {
			result.append("三十");
			result.append(chineseDigits[(day - 30)]);
		}
		result.append("日");
		return result.toString();
	}

	/**
	 * 将中文日期转换为普通年月日，如：2018-02-01
	 */
	public static String toStandardDate(String chineseDate) {
		// Each of 年, 月 and 日 acts as a separator and empty tokens are dropped, so 二〇一八年二月十一日
		// splits into 二〇一八, 二 and 十一. Input with fewer than three parts makes tmp[1] or tmp[2]
		// throw.
		String[] tmp = StringUtils.split(chineseDate, "年月日");
		StringBuilder result = new StringBuilder();
		String year = tmp[0];
		for (int i = 0; i < year.length(); i++) {
			// 该方法用来转换只包含数字的字符串
			String num = new StringBuilder(String.valueOf(year.charAt(i))).toString();
			// A year character outside the table makes the whole input come back unchanged instead
			// of a partial result.
			int idx = ArrayUtils.indexOf(chineseDigits, num);
			if (idx == -1) {
				return chineseDate;
			} else {
				result.append(idx);
			}
		}
		result.append("-");
		int month = 0;
		String month1 = tmp[1];
		// A leading 十 means ten plus at most one unit digit: 十二 gives 12 and 十 alone gives 10. Two
		// or more characters after 十 are rejected.
		if (month1.startsWith("十")) {
			month = 10;
			String month2 = month1.substring(1);
			if (month2.length() == 1) {
				int idx = ArrayUtils.indexOf(chineseDigits, month2);
				if (idx == -1) {
					return chineseDate;
				}
				month += idx;
			} else if (month2.length() > 1) {
				return chineseDate;
			}
		} else {
			int idx = ArrayUtils.indexOf(chineseDigits, month1);
			if (idx == -1) {
				return chineseDate;
			}
			month += idx;
		}
		// Month and day are padded to two digits, so month 2 is written as 02.
		result.append(StringUtils.leftPad(String.valueOf(month), 2, '0'));
		result.append("-");
		int day = 0;
		String day1 = tmp[2];
		// Days from 30 and 20 use a two-character prefix, so the unit digit starts at index 2: 三十一
		// gives 30 plus 1, which is 31.
		if (day1.startsWith("三十")) {
			day = 30;
			String day2 = day1.substring(2);
			if (day2.length() == 1) {
				int idx = ArrayUtils.indexOf(chineseDigits, day2);
				if (idx == -1) {
					return chineseDate;
				}
				day += idx;
			} else if (day2.length() > 1) {
				return chineseDate;
			}
		} else if (day1.startsWith("二十")) {
			day = 20;
			String day2 = day1.substring(2);
			if (day2.length() == 1) {
				int idx = ArrayUtils.indexOf(chineseDigits, day2);
				if (idx == -1) {
					return chineseDate;
				}
				day += idx;
			} else if (day2.length() > 1) {
				return chineseDate;
			}
		} else if (day1.startsWith("十")) {
			day = 10;
			String day2 = day1.substring(1);
			if (day2.length() == 1) {
				int idx = ArrayUtils.indexOf(chineseDigits, day2);
				if (idx == -1) {
					return chineseDate;
				}
				day += idx;
			} else if (day2.length() > 1) {
				return chineseDate;
			}
		} else {
			// With no tens prefix the whole token must be a single table character, which gives a
			// day from 0 to 9.
			int idx = ArrayUtils.indexOf(chineseDigits, day1);
			if (idx == -1) {
				return chineseDate;
			}
			day += idx;
		}
		result.append(StringUtils.leftPad(String.valueOf(day), 2, '0'));
		return result.toString();
	}
}
