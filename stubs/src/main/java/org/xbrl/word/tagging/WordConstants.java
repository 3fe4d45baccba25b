// Stand-in for org.xbrl.word.tagging.WordConstants, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** Characters and words used when reading headings and labels of Word reports. */
public class WordConstants {
	/** Characters that may stand before a heading's text as part of its numbering. */
	public static final char[] HeaderPrefixChars = { '(', ')', '（', '）', '[', ']', '【', '】', '、', '.', '．',
			',', '，', ' ', '　', '\t', '第', '章', '节', '部', '分' };
	/** Chinese numerals. */
	public static final char[] ChineseNumberChars = { '零', '〇', '一', '二', '三', '四', '五', '六', '七', '八', '九',
			'十', '百', '千', '万', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖', '拾' };
	/** Marks after which the rest of a heading is an addition (colon, bracket). */
	public static final String[] HeaderSuffix = { "：", ":", "（", "(" };
	/** Additions removed from a heading label. */
	public static final String[] HeaderSuffixPairs = { "（续）", "(续)", "（续表）", "(续表)", "：", ":" };
	/** Words a heading and a concept label must both have or both lack. */
	public static final String[] ChapterKeyWords = { "合并", "母公司" };
	/** Endings removed from concept labels before they are compared. */
	public static final String[] ConceptLabelSuffix = { "信息详细披露", "详细披露", "的明细情况", "明细情况", "明细" };
	/** Groups of words that mean the same in headings and labels. */
	public static final String[][] groupKeyWords = { { "期末", "年末" }, { "期初", "年初" }, { "本期", "本年" },
			{ "上期", "上年" } };
}
