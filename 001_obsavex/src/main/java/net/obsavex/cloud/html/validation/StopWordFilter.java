/*
 * Decides a value for each row of a Word table that belongs to a mapped tuple. The constructor
 * walks the tuple tree once, collecting the names of all descendants and the stop words set on the
 * tuple and on its items. isIgnoredRow then checks each row against those two sets, first by the
 * tag of a content control and otherwise by the cell text.
 */
package net.obsavex.cloud.html.validation;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.WdContentControl;
import org.xbrl.word.tagging.WdLogicCell;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;

import system.lang.CLRString;

/**
 * 停止更新数据判断：数据行的取值在stopWords集合中时，停止更新数据。
 */
class StopWordFilter {
	/**
	 * ASCII tab, line feed, form feed, carriage return and space, plus the full-width ideographic
	 * space U+3000. All of them are stripped from cell text before it is compared with the stop
	 * words.
	 */
	public static final char[] WHITESPACE_CHARS = new char[] { 9, 10, 12, 13,
			32, 0x3000 };
	private HashSet<String> collectedNames = new HashSet<String>();
	private HashSet<String> stopWords = new HashSet<String>();
	private DocumentMapping mapping;

	StopWordFilter(MapTuple tuple) {
		this.mapping = tuple.getOwnerDocument();
		collectStopWords(tuple);
	}

	/**
	 * The two instanceof checks are independent, so an item contributes stop words under either
	 * type. The tuple passed to the constructor adds its stop words but not its own name.
	 */
	private void collectStopWords(IMapInfo item) {
		if (item instanceof MapItemType) {
			MapItemType i = (MapItemType) item;
			if (i != null && StringUtils.isEmpty(i.getStopWordsAsString()) == false) {
				for (String s : i.getStopWords()) {
					stopWords.add(s);
				}
			}
		}
		if (item instanceof MapTuple) {
			MapTuple tuple = (MapTuple) item;
			if (tuple != null && StringUtils.isEmpty(tuple.getStopWordsAsString()) == false) {
				for (String s : tuple.getStopWords()) {
					stopWords.add(s);
				}
			}
		}

		// 收集子项名称，并递归收集停止词
		if (item.getChildren() == null) {
			return;
		}
		for (IMapInfo mapInfo : (List<IMapInfo>) (List) item.getChildren()) {
			// Names of all descendants are collected, and recursion descends into every child.
			collectedNames.add(mapInfo.getName());
			collectStopWords(mapInfo);
		}
	}

	/**
	 * Tags that map to items which do have an extend concept label are passed over. The first item
	 * without such a label decides the result: true when its tag is one of the tuple's descendant
	 * names, otherwise false.
	 */
	boolean isIgnoredRow(WdLogicRow row) {
		// 由第一个未设置扩展标签的数据项控件决定；没有这样的控件时按停止词判断。
		for (WdLogicCell cell : (List<WdLogicCell>) (List) row.getCells()) {
			WdContentControl cc = cell.getContentControl();
			if (cc == null)
				continue;
			String name = cc.getTag();
			if (!StringUtils.isEmpty(name)) {
				IMapInfo mapItem = mapping.getMapping(name);
				// 仅过滤数据项
				if (!(mapItem instanceof MapItemType)) {
					continue;
				}
				MapItemType item = (MapItemType) mapItem;
				if (item == null || item.getExtendConcept() == null
						|| StringUtils.isEmpty(item.getExtendConcept()
								.getStandardLabel())) {
					return collectedNames.contains(name);
				}
			}
		}
		// With no stop words collected, every row that reaches this point returns true.
		if (stopWords.size() > 0) {
			for (WdLogicCell cell : (List<WdLogicCell>) (List) row.getCells()) {
				// The text is trimmed and then stripped of every character in WHITESPACE_CHARS, so
				// "a b" becomes "ab" before the lookup. Cells left empty are skipped.
				String s = cell.getPrimaryCell().getInnerText().trim();
				if (CLRString.indexOfAny(s, WHITESPACE_CHARS) != -1) {
					for (char c : WHITESPACE_CHARS) {
						s = StringUtils.remove(s, c);
					}
				}
				if (s.length() > 0) {
					if (stopWords.contains(s)) {
						// The first cell whose cleaned text is a stop word makes the row false.
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

}
