// Stand-in for org.xbrl.word.tagging.WdLvl, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

/** A level (w:lvl) of a numbering: its number format and level text (e.g. "%1、"). */
public class WdLvl extends XdmElement {
	private static final long serialVersionUID = 1L;
	private static final String CHINESE = "零一二三四五六七八九";

	public WdLvl(String prefix, String localName, String namespaceURI, XdmDocument ownerDoc) {
		super(prefix, localName, namespaceURI, ownerDoc);
	}

	/**
	 * The level text with every %n placeholder shown as the given number in this level's format
	 * (decimal, Chinese counting, letters, Roman); other formats are shown as decimal.
	 */
	public String getSampleText(int number) {
		String text = WordDocument.wVal(this, "lvlText");
		if (text == null)
			return "";
		return text.replaceAll("%[1-9]", format(number, WordDocument.wVal(this, "numFmt")));
	}

	private static String format(int n, String numFmt) {
		if (numFmt == null)
			return String.valueOf(n);
		switch (numFmt) {
		case "chineseCounting":
		case "chineseCountingThousand":
		case "chineseLegalSimplified":
		case "ideographTraditional":
			return chinese(n);
		case "upperLetter":
			return n >= 1 && n <= 26 ? String.valueOf((char) ('A' + n - 1)) : String.valueOf(n);
		case "lowerLetter":
			return n >= 1 && n <= 26 ? String.valueOf((char) ('a' + n - 1)) : String.valueOf(n);
		case "upperRoman":
			return roman(n);
		case "lowerRoman":
			return roman(n).toLowerCase();
		default:
			return String.valueOf(n);
		}
	}

	private static String chinese(int n) {
		if (n < 0 || n >= 100)
			return String.valueOf(n);
		if (n < 10)
			return String.valueOf(CHINESE.charAt(n));
		int tens = n / 10, ones = n % 10;
		return (tens > 1 ? String.valueOf(CHINESE.charAt(tens)) : "") + "十"
				+ (ones > 0 ? String.valueOf(CHINESE.charAt(ones)) : "");
	}

	private static String roman(int n) {
		if (n <= 0 || n >= 4000)
			return String.valueOf(n);
		int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] s = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			while (n >= v[i]) {
				sb.append(s[i]);
				n -= v[i];
			}
		}
		return sb.toString();
	}
}
