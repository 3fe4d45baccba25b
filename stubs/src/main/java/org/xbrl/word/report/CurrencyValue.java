// Stand-in for the maker's org.xbrl.word.report.CurrencyValue (library not served by any registry):
// an amount read from text such as "1,234.5万元" or "人民币100元": the number, the currency name and the
// scale of the unit, and full-width digits turned into ASCII.
package org.xbrl.word.report;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xbrl.word.common.db.Repository;
import org.xbrl.word.utils.Decimal;

public class CurrencyValue {
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

	/** The number as written (without thousands separators). */
	public String Value;

	private final String currency;
	private final boolean currencyPrefix;
	private final boolean containScale;
	private final BigDecimal scale;

	private CurrencyValue(String value, String currency, boolean currencyPrefix, boolean containScale,
			BigDecimal scale) {
		this.Value = value;
		this.currency = currency;
		this.currencyPrefix = currencyPrefix;
		this.containScale = containScale;
		this.scale = scale;
	}

	/** Same as scale(). */
	public BigDecimal Scale() {
		return scale;
	}

	/** The currency name found in the text (人民币, 美元, or a name of the caller's map); null for none. */
	public String Currency() {
		return currency;
	}

	/** Whether the currency name stood before the number. */
	public boolean CurrencyPrefix() {
		return currencyPrefix;
	}

	/** Whether a unit (元, 万元, %, ...) followed the number. */
	public boolean ContainScale() {
		return containScale;
	}

	/** Whether name is a Chinese currency name (人民币, 美元, ...). */
	public static boolean isValidCurrency(String name) {
		return name != null && XbrlBuilderBase.getCurrencyChineseCodeMap().containsKey(name);
	}

	/** text with full-width digits, point, comma, signs and percent turned into their ASCII forms. */
	public static String toAnsiDigitals(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c >= '０' && c <= '９') {
				sb.append((char) ('0' + (c - '０')));
			} else if (c == '．') {
				sb.append('.');
			} else if (c == '，') {
				sb.append(',');
			} else if (c == '－') {
				sb.append('-');
			} else if (c == '＋') {
				sb.append('+');
			} else if (c == '％') {
				sb.append('%');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads one amount: an optional currency name, the number, then an optional currency name and unit (元, 股, %,
	 * with 十/百/千/万/亿 factors). currencyMap adds currency names to the known ones; the repository is not
	 * consulted. With strict set, a bare number (no currency, no unit) is not taken as an amount. Null when the text
	 * is not such an amount.
	 */
	public static CurrencyValue[] parse(String text, Map<String, String> currencyMap, Repository repository,
			boolean strict) {
		if (text == null) {
			return null;
		}
		String s = toAnsiDigitals(text).replace(",", "").trim();
		String currency = leadingCurrency(s, currencyMap);
		boolean prefix = currency != null;
		if (prefix) {
			s = s.substring(currency.length()).trim();
		}
		Matcher m = NUMBER.matcher(s);
		if (!m.lookingAt()) {
			return null;
		}
		String unit = s.substring(m.end()).trim();
		if (currency == null) {
			currency = leadingCurrency(unit, currencyMap);
			if (currency != null) {
				unit = unit.substring(currency.length()).trim();
			}
		}
		BigDecimal scale = scaleOf(unit);
		if (scale == null || (strict && currency == null && unit.isEmpty())) {
			return null;
		}
		String number = m.group();
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		return new CurrencyValue[] { new CurrencyValue(number, currency, prefix, !unit.isEmpty(), scale) };
	}

	private static String leadingCurrency(String s, Map<String, String> currencyMap) {
		String found = null;
		Iterable<String> names = XbrlBuilderBase.getCurrencyChineseCodeMap().keySet();
		for (int pass = 0; pass < 2; pass++) {
			for (String name : names) {
				if (s.startsWith(name) && (found == null || name.length() > found.length())) {
					found = name;
				}
			}
			if (currencyMap == null) {
				break;
			}
			names = currencyMap.keySet();
		}
		return found;
	}

	private static BigDecimal scaleOf(String unit) {
		if (unit.equals("%")) {
			return new BigDecimal("0.01");
		}
		String u = unit;
		if (u.endsWith("元") || u.endsWith("股")) {
			u = u.substring(0, u.length() - 1);
		}
		return Decimal.unitFactor(u);
	}
}
