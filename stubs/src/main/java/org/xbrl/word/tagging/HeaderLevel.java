// Stand-in for org.xbrl.word.tagging.HeaderLevel, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.regex.Pattern;

/**
 * The kind of numbering a heading text starts with: 0 none, 1 "第一章/第一节", 2 "一、", 3 "（一）",
 * 4 "1、" or "1." (not "1.1"), 5 "1.1" and deeper, 6 "（1）", 7 "①".
 */
public class HeaderLevel {
	private static final Pattern[] PATTERNS = {
			Pattern.compile("^第[一二三四五六七八九十百零〇0-9]+[章节部分篇]"),
			Pattern.compile("^[一二三四五六七八九十百零〇]+[、.．]"),
			Pattern.compile("^[(（][一二三四五六七八九十百零〇]+[)）]"),
			Pattern.compile("^[0-9]+([、．]|\\.(?![0-9]))"),
			Pattern.compile("^[0-9]+(\\.[0-9]+)+"),
			Pattern.compile("^[(（][0-9]+[)）]"),
			Pattern.compile("^[\u2460-\u2473]") };

	private final int type;

	public HeaderLevel(String text) {
		int t = 0;
		String s = text != null ? text.trim() : "";
		for (int i = 0; i < PATTERNS.length; i++) {
			if (PATTERNS[i].matcher(s).find()) {
				t = i + 1;
				break;
			}
		}
		this.type = t;
	}

	public int getType() {
		return this.type;
	}
}
