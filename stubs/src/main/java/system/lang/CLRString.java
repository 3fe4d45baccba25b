// Stand-in for system.lang.CLRString, a class of a library no registry serves; called members only.
// String helpers: charsets, trimming of all Unicode white space (the ideographic space included).
package system.lang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CLRString {

	public static final Charset UTF8 = StandardCharsets.UTF_8;
	public static final Charset GB18030 = Charset.forName("GB18030");

	private CLRString() {
	}

	private static boolean isSpace(char c) {
		return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\u00a0' || c == '\ufeff';
	}

	/** True when both are null or both hold the same text. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** s without leading and trailing white space; null for null. */
	public static String trim(String s) {
		return strip(s, CLRString::isSpace);
	}

	/** s without leading and trailing characters from chars; null for null. */
	public static String trim(String s, char[] chars) {
		return strip(s, c -> indexOf(chars, c) >= 0);
	}

	/** s without any white space, inside it too; null for null. */
	public static String trimAll(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!isSpace(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/** s without leading and trailing characters that are not digits ("2013年" gives "2013"); null for null. */
	public static String trimToNumber(String s) {
		return strip(s, c -> !Character.isDigit(c));
	}

	/** s without the leading and trailing characters drop chooses; null for null. */
	private static String strip(String s, CharPredicate drop) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && drop.test(s.charAt(b)))
			b++;
		while (e > b && drop.test(s.charAt(e - 1)))
			e--;
		return s.substring(b, e);
	}

	private interface CharPredicate {
		boolean test(char c);
	}

	/** Index of the first character of s that is in chars; -1 when none is (or s is null). */
	public static int indexOfAny(String s, char[] chars) {
		if (s == null)
			return -1;
		for (int i = 0; i < s.length(); i++) {
			if (indexOf(chars, s.charAt(i)) >= 0)
				return i;
		}
		return -1;
	}

	private static int indexOf(char[] chars, char c) {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == c)
				return i;
		}
		return -1;
	}
}
