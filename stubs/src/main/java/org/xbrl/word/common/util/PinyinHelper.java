// Stand-in for the maker's org.xbrl.word.common.util.PinyinHelper (library not served by any registry): spells the
// Chinese characters of a path in pinyin (over HanLP), for folder names.
package org.xbrl.word.common.util;

import java.util.List;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.dictionary.py.Pinyin;

public class PinyinHelper {
	private PinyinHelper() {
	}

	/** Each Chinese character becomes its pinyin without tone (e.g. "年报/a" gives "nianbao/a"); the rest is kept. */
	public static String translatePath(String path) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < path.length()) {
			int start = i;
			while (i < path.length() && Character.UnicodeScript.of(path.charAt(i)) == Character.UnicodeScript.HAN)
				i++;
			if (i > start) {
				List<Pinyin> pinyins = HanLP.convertToPinyinList(path.substring(start, i));
				for (Pinyin py : pinyins)
					sb.append(py.getPinyinWithoutTone());
			} else {
				sb.append(path.charAt(i++));
			}
		}
		return sb.toString();
	}
}
