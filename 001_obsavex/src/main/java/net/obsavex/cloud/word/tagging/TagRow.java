/*
 * Holds one template row as CellMapping slots indexed by column, plus an optional span and tuple
 * binding, and answers queries over the cells' texts, bindings and match scores. TagSheet binds
 * cell texts to grid positions, then uses getColumnIndexes, allContainIndex and removeOtherIds to
 * narrow a row to one grid row, and countMatches to score candidates. Binding queries read
 * CellPosition.row, while span queries read MatchScore.tableIndex and rowIndex.
 */
package net.obsavex.cloud.word.tagging;

import org.apache.commons.lang.ArrayUtils;
import org.xbrl.word.template.mapping.IMapInfo;

import system.xmlmind.util.ArrayUtil;

class TagRow {
	CellMapping[] cells;
	TagSpan span;
	TupleRowBinding tupleBinding;

	/**
	 * Slots start as null, and the loops here skip null cells.
	 */
	TagRow(int columns) {
		this.cells = new CellMapping[columns];
	}

	/**
	 * Grows the array to pos + 1 when needed, copying existing cells and creating a new
	 * CellMapping for each added slot; nulls already in range stay null. Example: length 3 and pos
	 * 5 give length 6 with new cells at 3, 4 and 5.
	 */
	CellMapping cellAt(int pos) {
		if (this.cells.length > pos) {
			return this.cells[pos];
		}
		CellMapping[] ret = new CellMapping[pos + 1];
		System.arraycopy(this.cells, 0, ret, 0, this.cells.length);
		for (int i = this.cells.length; i < pos + 1; i++) {
			ret[i] = new CellMapping();
		}
		this.cells = ret;
		return ret[pos];
	}

	/**
	 * The result has one entry per column, and a null cell gives a null entry.
	 */
	String[] getTexts() {
		String[] ret = new String[this.cells.length];
		for (int i = 0; i < this.cells.length; i++) {
			CellMapping cell = this.cells[i];
			if (cell == null) continue;
			ret[i] = cell.text;
		}
		return ret;
	}

	boolean hasResolvedCell() {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cur = cellArray[i];
			if ((cur != null) && (cur.hasText())) {
				return true;
			}
		}
		return false;
	}

	boolean hasMappedCell() {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell != null) && (cell.mapInfo != null)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts this row's texts that also occur in the grid row. A matched entry is set to null in
	 * the array from getCellTexts so it counts only once: texts A, A against A, B give 1.
	 */
	int countMatches(TableRow row) {
		if (row == null)
			return 0;
		int ret = 0;
		String[] texts = row.getCellTexts();
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.text == null))
				continue;
			String text = cell.text;
			int m = texts.length;
			for (int k = 0; k < m; k++) {
				if ((texts[k] != null) && (text == texts[k])) {
					texts[k] = null;
					ret++;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * True when every non-null cell passes isEmptyOrBound, and also for a row of only null slots.
	 */
	boolean allResolved() {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell != null) && (!cell.isEmptyOrBound())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first cell that has match scores, or that has bindings whose first binding's
	 * text is not the double dash literal; null if none.
	 */
	CellMapping firstLinkedCell() {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.spans == null && (cell.bindings == null || cell.bindings[0].text.equals("——"))))
				continue;
			return cell;
		}
		return null;
	}

	static int[] EMPTY_INTS = new int[0];

	/**
	 * Collects the distinct CellPosition.row values of all bindings in first-seen order, or the
	 * shared EMPTY_INTS when no cell has bindings.
	 */
	int[] getColumnIndexes() {
		int[] res = null;
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.bindings == null))
				continue;
			CellPosition[] posArray;
			int n = (posArray = cell.bindings).length;
			for (int m = 0; m < n; m++) {
				CellPosition col = posArray[m];
				if (res == null) {
					res = new int[] { col.row };
				} else if (ArrayUtils.contains(res, col.row) == false) {
					res = ArrayUtils.add(res, col.row);
				}
			}
		}

		return res == null ? EMPTY_INTS : res;
	}

	int[] getSpanColumns() {
		int[] res = null;
		if (this.span != null) {
			// The span's own array is returned, not a copy.
			res = this.span.indexes;
		}
		return res == null ? EMPTY_INTS : res;
	}

	static TagRow[] EMPTY_ROWS = new TagRow[0];

	CellMapping findCellByInfo(IMapInfo mi) {
		if (mi != null) {

			CellMapping[] cellArray;
			int j = (cellArray = this.cells).length;
			for (int i = 0; i < j; i++) {
				CellMapping cell = cellArray[i];
				if ((cell == null) || (cell.mapInfo == null))
					continue;
				// Identity is checked first, then containsMapInfo; cells without mapInfo never
				// reach it.
				if ((cell.mapInfo == mi) || (cell.containsMapInfo(mi))) {
					return cell;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Checks MatchScore.tableIndex: every cell with scores needs one equal to id, and cells
	 * without scores don't count, so a row with no scores gives true.
	 */
	boolean allCellsHaveId(int id) {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.spans == null))
				continue;
			boolean has = false;
			MatchScore[] spanArray;
			int n = (spanArray = cell.spans).length;
			for (int m = 0; m < n; m++) {
				MatchScore col = spanArray[m];
				if (col.tableIndex == id) {
					has = true;
					break;
				}
			}
			if (!has)
				return false;
		}
		return true;
	}

	void removeOtherIds(int id) {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.bindings == null))
				continue;
			// The for-each reads the array as it was when the loop began, so reassigning
			// cell.bindings inside it does not skip entries.
			for (CellPosition pos : cell.bindings) {
				if (pos.row != id) {
					cell.bindings = ((CellPosition[]) ArrayUtil.remove(
							cell.bindings, pos));
				}
			}
		}
	}

	/**
	 * True when each cell that has bindings has one on grid row id; a row with no bindings gives
	 * true, whereas anyContainsIndex then gives false.
	 */
	boolean allContainIndex(int id) {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.bindings == null))
				continue;
			boolean has = false;
			CellPosition[] posArray;
			int n = (posArray = cell.bindings).length;
			for (int m = 0; m < n; m++) {
				CellPosition pos = posArray[m];
				if (pos.row == id) {
					has = true;
					break;
				}
			}
			if (!has)
				return false;
		}
		return true;
	}

	/**
	 * Returns {id, id, lowest rowIndex, highest rowIndex} over scores with tableIndex id in cells
	 * mapped to mi; both bounds stay -1 when none match. Example: rowIndexes 5 and 3 give {id, id,
	 * 3, 5}.
	 */
	int[] collectSpan(int id, IMapInfo mi) {
		int[] res = new int[] { id, id, -1, -1 };
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.spans == null))
				continue;
			if (cell.isMappedTo(mi) == false)
				continue;
			MatchScore[] spanArray;
			int n = (spanArray = cell.spans).length;
			for (int m = 0; m < n; m++) {
				MatchScore span = spanArray[m];
				if (span.tableIndex == id) {
					if ((res[2] == -1) || (res[2] > span.rowIndex)) {
						res[2] = span.rowIndex;
					}
					if (res[3] < span.rowIndex)
						res[3] = span.rowIndex;
				}
			}
		}
		return res;
	}

	boolean anyContainsIndex(int id) {
		CellMapping[] cellArray;
		int j = (cellArray = this.cells).length;
		for (int i = 0; i < j; i++) {
			CellMapping cell = cellArray[i];
			if ((cell == null) || (cell.bindings == null))
				continue;
			CellPosition[] posArray;
			int n = (posArray = cell.bindings).length;
			for (int m = 0; m < n; m++) {
				CellPosition pos = posArray[m];
				if (pos.row == id) {
					return true;
				}
			}
		}
		return false;
	}

}
