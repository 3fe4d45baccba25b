// Stand-in for system.xmlmind.util.StringUtil, a class of a library no registry serves; called members only.
package system.xmlmind.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** s without the leading repetitions of prefix; null for null. */
	public static String trimStart(String s, String prefix) {
		if (s == null || prefix == null || prefix.length() == 0)
			return s;
		while (s.startsWith(prefix))
			s = s.substring(prefix.length());
		return s;
	}

	/** s without the trailing repetitions of suffix; null for null. */
	public static String trimEnd(String s, String suffix) {
		if (s == null || suffix == null || suffix.length() == 0)
			return s;
		while (s.endsWith(suffix))
			s = s.substring(0, s.length() - suffix.length());
		return s;
	}
}
