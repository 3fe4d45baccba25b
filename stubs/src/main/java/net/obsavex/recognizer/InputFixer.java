// Stand-in for net.obsavex.recognizer.InputFixer, a class of a library no registry serves; called members
// only.
package net.obsavex.recognizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InputFixer {

	private static final Pattern DATE = Pattern.compile("(\\d{4})\\D{0,2}?(\\d{1,2})\\D{0,2}?(\\d{1,2})\\D*");
	private static final Pattern TERSE = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");

	private InputFixer() {
	}

	/**
	 * A date written as yyyyMMdd, yyyy-M-d, yyyy/M/d, yyyy.M.d or yyyy年M月d日 in the form yyyy-MM-dd; other
	 * text (and null) is returned as it is.
	 */
	public static String fixDateValue(String value) {
		if (value == null)
			return null;
		String t = value.trim();
		Matcher m = TERSE.matcher(t);
		if (!m.matches()) {
			m = DATE.matcher(t);
			if (!m.matches())
				return value;
		}
		return String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
	}
}
