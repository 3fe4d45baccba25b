// Stand-in for the maker's org.xbrl.word.utils.StringHelper (library not served by any registry): rule id prefix,
// lenient decimal, outline numbering, date, time and percentage-change text. Importers that call only members of
// the project's data/velocity StringHelper import that one.
package org.xbrl.word.utils;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import system.lang.MutableString;
import system.qizx.api.util.time.Date;

public final class StringHelper {
	/** Leading outline numbering: 第一节, （一）, (1), 一、, 1、, 1., 1.2.3, ①. */
	private static final Pattern NUMBER_HEADER = Pattern.compile("^(第[一二三四五六七八九十百零〇0-9]+[节章部分篇条款]"
			+ "|[（(][一二三四五六七八九十百0-9]+[)）]|[一二三四五六七八九十百]+[、.．]|[0-9]+(?:[.．][0-9]+)+[、.．]?"
			+ "|[0-9]+[、.．]|[0-9]+(?=\\s)|[\u2460-\u2473])\\s*");

	private StringHelper() {
	}

	/** The rule id without its variant suffix: the part before the first '_' ("RS0001_2" gives "RS0001"). */
	public static String getRuleIdPrefix(String ruleId) {
		if (ruleId == null) {
			return null;
		}
		String id = ruleId.trim();
		int pos = id.indexOf('_');
		return pos > 0 ? id.substring(0, pos) : id;
	}

	/**
	 * The date in text written year-month-day with '-' ("2020-6-30"); null for other text. Blank parts between
	 * separators are skipped.
	 */
	public static Date tryParseDate(String text) {
		String[] parts = StringUtils.split(text, '-');
		if (parts == null || parts.length != 3) {
			return null;
		}
		try {
			return new Date(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The time in text as HH:mm:ss: hours, minutes and seconds separated by any of 时分秒点：: ("9时5分" gives
	 * "09:05:00"); "" for blank text, text with more than three parts as given.
	 */
	public static String normalizeTime(String text) {
		String[] parts = StringUtils.split(text, "时分秒点：:");
		if (parts == null || StringUtils.isBlank(StringUtils.join(parts))) {
			return "";
		}
		if (parts.length > 3) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			String part = i < parts.length ? parts[i].trim() : "00";
			sb.append(i > 0 ? ":" : "").append(StringUtils.leftPad(part, 2, '0'));
		}
		return sb.toString();
	}

	/**
	 * A percentage-point change as a signed number: blanks removed, a leading 增加 dropped, a leading 减少 turned
	 * into "-", a trailing 个百分点 dropped ("减少 3个百分点" gives "-3"); "" for blank text.
	 */
	public static String trimPercentChange(String text) {
		if (StringUtils.isBlank(text)) {
			return "";
		}
		String value = StringUtils.deleteWhitespace(text);
		boolean decrease = false;
		if (value.startsWith("增加")) {
			value = value.substring(2);
		} else if (value.startsWith("减少")) {
			value = value.substring(2);
			decrease = true;
		}
		value = StringUtils.removeEnd(value, "个百分点");
		return decrease ? "-" + value : value;
	}

	/** The number in text (thousands separators allowed); null when text is no number. */
	public static BigDecimal tryDecimal(String text) {
		return Decimal.parse(text);
	}

	/**
	 * text without its leading outline numbering; the numbering goes into header.value (empty when there is none).
	 * A text that is only a number is all numbering, so "" is returned.
	 */
	public static String trimNumberHeader(String text, MutableString header) {
		if (text == null) {
			header.value = "";
			return "";
		}
		if (text.matches("[0-9.,]+")) {
			header.value = text;
			return "";
		}
		Matcher m = NUMBER_HEADER.matcher(text);
		if (m.find()) {
			header.value = m.group(1);
			return text.substring(m.end()).trim();
		}
		header.value = "";
		return text;
	}
}
