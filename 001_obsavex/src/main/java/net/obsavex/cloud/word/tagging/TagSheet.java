/*
 * Matches a sheet of template TagRows against the cell texts of a TableGrid, recording for each
 * template cell the grid positions that share its text, then tries to narrow rows bound to several
 * grid rows down to one. fillFrom must run first: it stores the grid that the matching, free-row
 * and candidate steps read, and it runs them in a fixed order so later steps build on earlier
 * bindings. Rows are created lazily by rowAt, and null row slots are skipped throughout. Other
 * methods query match scores over an XlRange column or score a target from cells above or to the
 * left.
 */
package net.obsavex.cloud.word.tagging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.xbrl.word.tagging.WdLogicRow;
import org.xbrl.word.tagging.WdTable;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.template.mapping.IMapInfo;

import system.xmlmind.util.ArrayUtil;

class TagSheet {
	TagRow[] rows;

	final int columns;
	/**
	 * Set by fillFrom and read by every matching step, so those steps must not run before it.
	 */
	private TableGrid grid;
	String name;
	final Short limit = (short)64;

	/**
	 * Example: name Sheet1 with 10 rows and 4 columns gives "Sheet1 R10 C4"; a null name prints as
	 * null.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder(String.valueOf(this.name)).append(" R").append(this.rows.length).append(" C")
                .append(this.columns);
		return sb.toString();
	}
	private TagRow[] visibleRows;

    /**
     * Built once and cached; rows added later by rowAt are not reflected. Keeps rows with no
     * mapped cell; null row entries are skipped.
     */
    TagRow[] getVisibleRows(){
    	if(this.visibleRows==null && this.rows!=null){
    		List<TagRow> rows = new ArrayList<TagRow>();
    		for(TagRow row : this.rows){
    			if(row != null && !row.hasMappedCell()) rows.add(row);
    		}
    		// An empty result is cached as the shared EMPTY_ROWS, so the null check above stops
    		// later rebuilds.
    		if(rows.size()==0)this.visibleRows=TagRow.EMPTY_ROWS;
    		else{
    			this.visibleRows= rows.toArray(new TagRow[rows.size()]);
    		}
    	}
    	return this.visibleRows;
    }
	/**
	 * Grows the row array to pos + 1, filling new slots with fresh TagRow objects; existing rows
	 * keep their identity. Each new row gets one empty cell slot per column.
	 */
	TagRow rowAt(int pos) {
		if (this.rows.length > pos)
			return this.rows[pos];
		TagRow[] ret = new TagRow[pos + 1];
		System.arraycopy(this.rows, 0, ret, 0, this.rows.length);
		for (int i = this.rows.length; i < pos + 1; i++) {
			ret[i] = new TagRow(this.columns);
		}
		this.rows = ret;
		return ret[pos];
	}

	TagRow rowAt(int pos, CellMapping cell) {
		if (this.rows.length > pos)
			return this.rows[pos];
		TagRow[] ret = new TagRow[pos + 1];
		System.arraycopy(this.rows, 0, ret, 0, this.rows.length);
		for (int i = this.rows.length; i < pos + 1; i++) {
			ret[i] = new TagRow(this.columns);
		}
		this.rows = ret;
		return ret[pos];
	}

	/**
	 * Row slots start as null until rowAt creates them; columns sizes each new row's cell array.
	 */
	TagSheet(int rows, int cols) {
		this.columns = cols;
		this.rows = new TagRow[rows];
	}

	void fillFrom(TableGrid table) {
		this.fillFrom(table, null);
	}

	/**
	 * Order matters: column-aligned text matches first, then header rows, then the first column,
	 * and only then are rows with partial bindings linked and extended. A null bound skips the
	 * kind checks and assigns without a table.
	 */
	void fillFrom(TableGrid table, TemplateBoundTable bound) {
		this.grid = table;
		this.matchColumns();
		
		if(bound != null && bound.getFinReportKind() != null && bound.getFinReportKind().contains("变动")){
            this.onChangeReport();
		}
		this.matchHeaderRows();
		 if(bound != null && bound.getFinReportKind() != null && bound.getFinReportKind().contains("变动")){
            this.onChangeReport();
         }
		this.matchFirstColumn();
		if(bound != null && bound.getFinReportKind() != null && bound.getFinReportKind().contains("变动")){
            this.onChangeReport();
         }
		this.linkDefinedCells();
		this.assignFreeColumns();
		this.afterLink();
		this.assignFromTable(bound == null ? null : bound.table);
	}

    private void onChangeReport() {
    }

    /**
     * Gives null for rowIndex 0 or when no earlier row has a texted cell.
     */
    private TagRow findPrecedingRow(int rowIndex) {
		for (int i = rowIndex - 1; i > -1; i--) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (row.hasResolvedCell())
				return row;
		}
		return null;
	}

	/**
	 * For each row with text, tries matchRowToColumn against every grid row from its lowest bound
	 * grid row onward, skipping the rows it is already bound to; a row with no bindings starts at
	 * grid row 0. Example: bound rows {4, 2} sort to {2, 4}, so grid rows 3, 5, 6 and on are
	 * tried.
	 */
	private void assignFreeColumns() {
		for (int i = 0; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if (row == null || !row.hasResolvedCell())
				continue;
			int[] ids = row.getColumnIndexes();
			Arrays.sort(ids);
			int startIndex = (ids.length == 0) ? 0 : ids[0];
			for (int j = startIndex; j < this.grid.rows.length; j++) {
				if (ArrayUtils.contains(ids, j))
					continue;
				TableRow cur = this.grid.rows[j];
				if (cur == null)
					continue;
				matchRowToColumn(row, cur);
			}
		}
	}

	/**
	 * Pairs sheet row i with grid row i and binds a cell only to the grid cell in the same column
	 * with the same text; columns past the shorter row are ignored.
	 */
	private void matchColumns() {
		for (int i = 0; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (i >= this.grid.rows.length)
				continue;
			TableRow cols = this.grid.rows[i];
			if (cols == null)
				continue;
			int len = Math.min(row.cells.length, cols.cells.length);
			for (int j = 0; j < len; j++) {
				CellMapping cur = row.cells[j];
				CellPosition col = cols.cells[j];
				if (cur == null || !cur.hasText())
					continue;
				if (col == null)
					continue;
				if (cur.text == col.text) {
					cur.addBinding(col);
				}
			}
		}
	}

	/**
	 * Covers at most the first four rows; each cell is compared with every cell of the same-index
	 * grid row, so a header cell can bind to several columns.
	 */
	private void matchHeaderRows() {
		List<CellPosition> cp = new ArrayList<CellPosition>();
		int limit = Math.min(4, this.rows.length);
		for (int i = 0; i < limit; i++) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (i >= this.grid.rows.length)
				continue;
			TableRow cols = this.grid.rows[i];
			if (cols == null)
				continue;
			cp.clear();
			cp.addAll(Arrays.asList(cols.cells));
			for (int j = 0; j < row.cells.length; j++) {
				CellMapping cur = row.cells[j];
				if (cur == null)
					continue;
				for (int k = 0; k < cp.size(); k++) {
					CellPosition col = cp.get(k);
					if (col == null)
						continue;
					if ((col != null) && cur.hasText() && (col != null) && (cur.text == col.text)) {
						cur.addBinding(col);
					}
				}
			}
		}
	}

	/**
	 * Matches each row's first cell against the first cell of every grid row. A row with no cells
	 * or a null or empty grid row is skipped.
	 */
	private void matchFirstColumn() {
		for (int i = 0; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			int len = this.grid.rows.length;
			for (int j = 0; j < len; j++) {
				TableRow cols = this.grid.rows[j];
				if (cols == null || row.cells.length == 0 || cols.cells.length == 0)
					continue;
				CellMapping cur = row.cells[0];
				CellPosition col = cols.cells[0];
				if (cur == null || !cur.hasText())
					continue;
				if (col == null)
					continue;
				if (cur.text == col.text) {
					cur.addBinding(col);
				}
			}
		}
	}

	/**
	 * For rows that have text but are not all resolved, re-matches the row against each grid row
	 * that one of its bound cells already points to, so unbound cells can pick up positions in
	 * those rows.
	 */
	private void linkDefinedCells() {
		for (int i = 0; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (!row.hasResolvedCell())
				continue;
			if (row.allResolved())
				continue;
			int rowIndex = -1;
			for (CellMapping cell : row.cells) {
				if (cell == null || !cell.hasText() || !cell.isEmptyOrBound())
					continue;
				for (CellPosition bid : cell.bindings) {
					// Skips a grid row only when it repeats the one just handled, so non-adjacent
					// duplicates are matched again.
					if (rowIndex == bid.row)
						continue;
					TableRow cols = this.grid.rows[bid.row];
					matchRowToColumn(row, cols);
					rowIndex = bid.row;
				}
			}
		}
	}

	/**
	 * Prefers the grid cell at the template cell's own column when its text matches; otherwise
	 * binds every same-text cell in the grid row, except that a cell past column 0 never binds to
	 * grid column 0. Example: a cell at column 2 whose text appears in grid columns 0 and 3 binds
	 * only column 3.
	 */
	private void matchRowToColumn(TagRow row, TableRow cols) {
		for (CellMapping cell : row.cells) {
			if (cell == null || !cell.hasText())
				continue;
			if ((cols.cells != null) && (cols.cells.length > cell.colIndex)) {
				CellPosition colTar = cols.cells[cell.colIndex];
				if ((colTar != null) && (colTar.text == cell.text)) {
					cell.addBinding(colTar);
					continue;
				}
			}
			for (CellPosition pos : cols.cells) {
				if ((pos != null) && (cell.text == pos.text)) {
					if ((cell.colIndex <= 0) || (pos.column != 0)) {
						cell.addBinding(pos);
					}
				}
			}
		}
	}

	private void afterLink() {
	}

	/**
	 * Only rows bound to two or more distinct grid rows are passed on for narrowing.
	 */
	private void assignFromTable(WdTable table) {
		for (int i = 0; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			int[] ids = row.getColumnIndexes();
			if (ids.length <= 1)
				continue;
			resolveRowCandidates(row, i, ids, table);
		}
	}

	private void assignWithoutTable() {
		this.assignFromTable((WdTable) null);
	}

	/**
	 * Narrows a row bound to several grid rows, first to the rows every bound cell shares, then by
	 * similarity to the nearest preceding texted row. Bindings change only when one candidate wins
	 * outright.
	 */
	private void resolveRowCandidates(TagRow row, int rowIndex, int[] ids, WdTable table) {
		int[] strict = null;
		if (table != null) {
			Map<Integer, Integer> maps = new HashMap<Integer, Integer>();
			for (int j = 0; j < ids.length; j++) {
				int i = ids[j];
				if (!row.allContainIndex(i))
					continue;
				((WdLogicRow)table.getLogicRows().get(i)).getCell(0);
			}
		}
		// Strict candidates are grid rows that each bound cell points to: one such row settles the
		// row at once, several replace ids, and none keeps ids.
		for (int j = 0; j < ids.length; j++) {
			int i = ids[j];
			if (!row.allContainIndex(i))
				continue;
			if (strict == null) {
				strict = new int[] { i };
			} else {
				strict = ArrayUtils.add(strict, i);
			}
		}
		if (strict != null) {
			if (strict.length == 1) {
				row.removeOtherIds(strict[0]);
				return;
			} else if (strict.length > 1) {
				ids = strict;
			}
		}
		IndexCursor[] indexCells = new IndexCursor[ids.length];
		for (int j = 0; j < ids.length; j++) {
			int i = ids[j];
			indexCells[j] = new IndexCursor(i);
		}
		// Each candidate gains the count of the preceding row's texts found in the last non-empty
		// grid row before it, plus one if it is the nearest candidate after the grid row bound to
		// the preceding row's first cell. Example: first cell bound to row 5 and candidates {7,
		// 12} with two matches each: 7 gains three, 12 gains two.
		TagRow prev = findPrecedingRow(rowIndex);
		if (prev != null) {
			int first = -1;
			if ((prev.cells != null) && (prev.cells[0] != null) && (prev.cells[0].bindings != null)) {
				// ids holds at least two entries here, so nearestIndex does not return -1 for
				// being too short.
				first = nearestIndex(prev.cells[0].bindings[0].row, ids);
			}
			for (int i = 0; i < ids.length; i++) {
				TableRow useRow = this.grid.lastNonEmptyRowBefore(ids[i]);
				int similar = prev.countMatches(useRow);
				if (ids[i] == first) {
					similar++;
				}
				indexCells[i].currentIndex += similar;
			}
		}
		IndexCursor[] mostSimilars = null;

		// Zero scores are ignored; equal top scores collect in mostSimilars, and a tie leaves the
		// bindings unchanged.
		int max = -1;
		for (IndexCursor cur : indexCells) {
			if (cur.currentIndex == 0)
				continue;
			if (cur.currentIndex > max) {
				mostSimilars = new IndexCursor[] { cur };
				max = cur.currentIndex;
			} else if (cur.currentIndex == max) {
				mostSimilars = (IndexCursor[]) ArrayUtil.append(mostSimilars, cur, IndexCursor.class);
			}
		}
		if ((mostSimilars != null) && (mostSimilars.length == 1)) {
			row.removeOtherIds(mostSimilars[0].sourceIndex);
			return;
		}

	}

	private void resolveRowCandidates(TagRow row, int rowIndex, int[] ids) {
		this.resolveRowCandidates(row, rowIndex, ids, null);
	}

	void prepare() {
	}

	/**
	 * Walks earlier rows upward and adds to target each binding in column colIndex whose column
	 * equals target.rowIndex, weighted by distance.
	 */
	void scanAbove(MatchScore target, int rowIndex, int colIndex) {
		int count = 0;
		for (int i = rowIndex - 1; i > -1; i--) {
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (colIndex >= row.cells.length)
				continue;
			// distance in rows that have this column; closer rows weigh more
			count++;
			CellMapping cell = row.cells[colIndex];
			if ((cell == null) || (!cell.hasText()))
				continue;
			if (cell.bindings == null)
				continue;
			for (CellPosition pos : cell.bindings) {
				if (pos.column == target.rowIndex) {
					// Example: the first counted row gives 0.1 × 9 = 0.9, the ninth 0.1, and the
					// tenth and later stay at 0.1.
					double weight = 0.1d;
					if (count > 9) {
						weight = 0.1d;
					} else {
						weight = weight * (10 - count);
					}
					target.addCell(pos, false, weight);
				}
			}
		}
	}

	/**
	 * Reads column range.getColIndex() over sheet rows from getRowIndex() up to but not including
	 * getRowIndex() + getRows(), skipping rows past the sheet end, and returns distinct
	 * MatchScore.rowIndex values or EMPTY_INTS. Example: row index 3 with 2 rows reads rows 3 and
	 * 4.
	 */
	int[] collectColumnIds(XlRange range) {
		int[] res = null;
		int start=range.getRowIndex();
		int end=range.getRowIndex()+range.getRows();
		for (int i = start; i < end; i++) {
			if ((i < this.rows.length) == false)
				continue;
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (range.getColIndex() >= row.cells.length)
				continue;
			CellMapping cell = row.cells[range.getColIndex()];
			if (cell == null)
				continue;
			if (cell.spans == null)
				continue;
			for (MatchScore col : cell.spans) {
				if (res == null) {
					res = new int[] { col.rowIndex };
				} else if (ArrayUtils.contains(res, col.rowIndex) == false) {
					res = ArrayUtils.add(res, col.rowIndex);
				}
			}
		}
		return res == null ? TagRow.EMPTY_INTS : res;
	}

	/**
	 * Same range walk as collectColumnIds; unlike TagRow.allCellsHaveId this checks
	 * MatchScore.rowIndex, and cells without scores or an empty range give true.
	 */
	boolean allCellsHaveId(int id,  XlRange range) {
		int start=range.getRowIndex();
		int end=range.getRowIndex()+range.getRows();
		for (int i = start; i < end; i++) {
			if ((i < this.rows.length) == false)
				continue;
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (range.getColIndex() >= row.cells.length)
				continue;
			CellMapping cell = row.cells[range.getColIndex()];
			if (cell == null)
				continue;
			if (cell.spans == null)
				continue;
			boolean has = false;
			for (MatchScore col : cell.spans) {
				if (col.rowIndex == id) {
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
	 * Mirrors TagRow.collectSpan with the roles swapped: id is matched against rowIndex, and the
	 * result is {lowest tableIndex, highest tableIndex, id, id}, with -1 bounds when nothing
	 * matches in cells mapped to info.
	 */
	int[] spanOfId(int id, IMapInfo info,  XlRange range) {
		int[] res = new int[] { -1, -1,id, id };
		int start=range.getRowIndex();
		int end=range.getRowIndex()+range.getRows();
		for (int i = start; i < end; i++) {
			if ((i < this.rows.length) == false)
				continue;
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (range.getColIndex() >= row.cells.length)
				continue;
			CellMapping cell = row.cells[range.getColIndex()];
			if (cell == null)
				continue;
			if (cell.spans == null)
				continue;
			if (cell.isMappedTo(info) == false)
				continue;
			for (MatchScore col : cell.spans) {
				if (col.rowIndex == id) {
					if ((res[0] == -1) || (res[0] > col.tableIndex)) {
						res[0] = col.tableIndex;
					}
					if (res[1] < col.tableIndex) {
						res[1] = col.tableIndex;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Returns the first cell in the range column whose mapInfo is mi or contains it; null for a
	 * null mi or no match.
	 */
	CellMapping findCellByInfo(IMapInfo mi,  XlRange range) {
		if (mi == null) {
			return null;
		}
		int start=range.getRowIndex();
		int end=range.getRowIndex()+range.getRows();
		for (int i = start; i < end; i++) {
			if ((i < this.rows.length) == false)
				continue;
			TagRow row = this.rows[i];
			if (row == null)
				continue;
			if (range.getColIndex() >= row.cells.length)
				continue;
			CellMapping cell = row.cells[range.getColIndex()];
			if (cell == null)
				continue;
			if (cell.mapInfo == null)
				continue;
			if ((cell.mapInfo == mi) || (cell.containsMapInfo(mi))) {
				return cell;
			}
		}
		return null;
	}

	// smallest id greater than first, or -1
	public int nearestIndex(int first, int[] ids) {
		int res = -1;
		int distance = -1;
		// Fewer than two ids always gives -1; among ids above first the closest wins, and at equal
		// distance the earlier entry stays. Example: first 5 and ids {3, 9, 7} give 7.
		for (int i = 0; (ids.length > 1) && (i < ids.length); i++) {
			if (ids[i] - first > 0) {
				if (res == -1) {
					distance = ids[i] - first;
					res = i;
				} else if (ids[i] - first < distance) {
					distance = ids[i] - first;
					res = i;
				}
			}
		}
		if (res > -1) {
			return ids[res];
		}
		return -1;
	}

	/**
	 * Returns the first binding's grid row from the first row after start that has any bound cell,
	 * or null when none does, which the Integer return type allows.
	 */
	public Integer findNextIndex(int start) {
		for (int i = start + 1; i < this.rows.length; i++) {
			TagRow row = this.rows[i];
			if ((row == null) || (row.cells == null))
				continue;
			for (CellMapping cell : row.cells) {
				if ((cell == null) || (cell.bindings == null))
					continue;
				return cell.bindings[0].row;
			}
		}
		return null;
	}


	/**
	 * Examines each earlier cell of the row, from colIndex - 1 down to column 0, adding matches
	 * bound to the target's table row.
	 */
	void scanBackward(MatchScore target, int rowIndex, int colIndex) {
		// A rowIndex past the sheet end or a null row adds nothing; columns beyond the row width
		// are skipped.
		if (rowIndex >= this.rows.length)
			return;
		TagRow row = this.rows[rowIndex];
		if (row == null)
			return;
		for (int i = colIndex - 1; i > -1; i--) {
			if (i >= row.cells.length)
				continue;
			CellMapping cell = row.cells[i];
			if ((cell == null) || (!cell.hasText()))
				continue;
			if (cell.bindings == null)
				continue;
			for (CellPosition pos : cell.bindings) {
				if (pos.row == target.tableIndex) {
					target.addCell(pos, true);
				}
			}
		}
	}
}
