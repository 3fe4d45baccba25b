// Stand-in for the maker's org.xbrl.word.common.util.WildcardMatching (library not served by any registry): matching
// text against patterns with '*' (any run of characters) and '?' (one character).
package org.xbrl.word.common.util;

import java.util.List;

public class WildcardMatching {
	private WildcardMatching() {
	}

	/** Whether the text matches one of the patterns (each trimmed). */
	public static boolean isContainMatch(String text, List<String> patterns) {
		if (text == null || patterns == null)
			return false;
		for (String pattern : patterns) {
			if (pattern != null && isMatch(text, pattern.trim()))
				return true;
		}
		return false;
	}

	static boolean isMatch(String text, String pattern) {
		int t = 0, p = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				t++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star != -1) {
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
