/*
 * Records one Word table cell's position, text, the mapping entries it was matched to, its bound
 * positions and its candidate match spans. The mapInfo field starts as null, becomes a single
 * IMapInfo on the first addMapInfo call, and becomes a List after the second. isMappedTo,
 * containsMapInfo and getMappedName each handle both shapes. The bindings and spans arrays stay
 * null until filled, so every reader checks for null first.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.tagging.WdCell;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapPlaceholder;

import system.xmlmind.util.ArrayUtil;

/**
 * 单元格与实体的映射。
 */
class CellMapping {
	/**
	 * 单元格在表格中的行索引。
	 */
	int rowIndex;

	/**
	 * 单元格在行中的索引。
	 */
	int colIndex;

	/**
	 * 单元格文本。
	 */
	String text;

	/**
	 * 单元格。
	 */
	WdCell cell;

	/**
	 * 实体类型信息。
	 */
	Object mapInfo;

	/**
	 * 单元格的绑定位置。
	 */
	CellPosition[] bindings;

	/**
	 * 单元格的匹配跨度。
	 */
	MatchScore[] spans;
	
	/**
	 * 判断是否映射为某个实体。
	 */
	boolean isMappedTo(IMapInfo item) {
		// Matches the item itself or any ancestor reached through getParent. The walk ends at null
		// or at an entry that returns itself as parent.
		if (mapInfo != null) {
			if (mapInfo == item) {
				return true;
			}

			if (mapInfo instanceof IMapInfo) {
				IMapInfo p = (IMapInfo) mapInfo;
				while (p != null) {
					if (p == item) {
						return true;
					}

					if (p.getParent() == p) {
						break;
					}
					p = p.getParent();
				}
			} else if (mapInfo instanceof List) {
				// Each list element is walked up its parent chain the same way, so the cell counts
				// as mapped to any ancestor of any of its entries.
				for (Object k : (List) mapInfo) {
					IMapInfo p = (IMapInfo) k;
					while (p != null) {
						if (p == item) {
							return true;
						}

						if (p.getParent() == p) {
							break;
						}
						p = p.getParent();
					}
				}
			}
		}

		return false;
	}

	/**
	 * 根据表格索引搜索匹配跨度。
	 */
	MatchScore findByStart(int index) {
		if (spans != null) {
			for (MatchScore t : spans) {
				if (t.tableIndex == index)
					return t;
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Compares each span's rowIndex, not its tableIndex, with the argument. The first match wins,
	 * and null is returned otherwise.
	 */
	MatchScore findByEnd(int end) {
		if (spans != null) {
			for (MatchScore t : spans) {
				if (t.rowIndex == end)
					return t;
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * 增加映射对象。
	 */
	void addMapInfo(IMapInfo mapInfo) {
		// For example, the first call stores the entry directly, the second replaces it with a
		// two-element list, and a third appends to make three; duplicates are not filtered.
		if (this.mapInfo == null) {
			this.mapInfo = mapInfo;
		} else {
			if (this.mapInfo instanceof IMapInfo) {
				ArrayList<Object> list = new ArrayList<>();
				list.add(this.mapInfo);
				list.add(mapInfo);
				this.mapInfo = list;
			} else if (this.mapInfo instanceof List) {
				((List) this.mapInfo).add(mapInfo);
			} else {
				this.mapInfo = mapInfo; // 直接取最后一个对象
			}
		}
	}

	/**
	 * 是否包含某个对象。
	 */
	boolean containsMapInfo(IMapInfo mapInfo1) {
		// Uses identity comparison only; unlike isMappedTo, parents are not consulted.
		if (mapInfo1 != null && mapInfo != null) {
			if (mapInfo == mapInfo1) {
				return true;
			}

			if (mapInfo instanceof List) {
				List<?> list = (List<?>) mapInfo;
				for (Object m : list) {
					if (m == mapInfo1)
						return true;
				}
			}
		}

		return false;
	}

	void addBinding(CellPosition b) {
		if (b == null) {
			return;
		}

		if (bindings == null) {
			bindings = new CellPosition[] { b };
		} else {
			if (ArrayUtil.indexOf(bindings, b) == -1) {
				bindings = (CellPosition[]) ArrayUtil.append(bindings, b);
			}
		}
	}

	boolean hasMapInfo() {
		if (this.mapInfo != null) {
			return true;
		}
		
		return false;
	}

	boolean hasText() {
		if (text != null && text.length() > 0) {
			return true;
		}

		return false;
	}

	boolean hasTextValue() {
		if (text != null && text.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 是空单元格或者已绑定。
	 */
	boolean isEmptyOrBound() {
		// False only for a cell that has text but no bindings array; a cell without text always
		// counts.
		boolean bret = this.hasText();
		if ((this.bindings != null && bret) || !bret) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		if (!StringUtils.isEmpty(this.text)) {
			return this.text;
		}

		return new StringBuilder().append(rowIndex).append(':').append(colIndex).toString();
	}

	String getMappedName() {
		if (mapInfo instanceof IMapInfo) {
			return ((IMapInfo) mapInfo).getName();
		} else if (mapInfo instanceof List) {
			// The first MapItemType's name wins; only if there is none is the first MapPlaceholder
			// used, and otherwise an empty string is returned.
			for (Object t : (List) mapInfo) {
				MapItemType m = t instanceof MapItemType ? (MapItemType) t
						: null;
				if (m != null) {
					return ((IMapInfo) t).getName();
				}
			}

			for (Object t : (List) mapInfo) {
				MapPlaceholder m = t instanceof MapPlaceholder ? (MapPlaceholder) t
						: null;
				if (m != null) {
					return ((IMapInfo) t).getName();
				}
			}
		}

		return "";

	}
}
