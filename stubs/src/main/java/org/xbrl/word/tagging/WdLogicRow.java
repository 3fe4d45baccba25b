// Stand-in for org.xbrl.word.tagging.WdLogicRow, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.ArrayList;
import java.util.List;

import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.GroupRowType;
import org.xbrl.word.template.mapping.MapItemType;

/** A row of a table's logical grid: one logical cell per grid column. */
public class WdLogicRow {
	private final WdRow row;
	private final int rowIndex;
	private final List<WdLogicCell> cells = new ArrayList<WdLogicCell>();

	public WdLogicRow(WdTable table, WdRow row, int rowIndex) {
		this.row = row;
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public List<WdLogicCell> getCells() {
		return this.cells;
	}

	/** The logical cell at that grid column; null outside the row. */
	public WdLogicCell get(int columnIndex) {
		return columnIndex >= 0 && columnIndex < this.cells.size() ? this.cells.get(columnIndex) : null;
	}

	public WdLogicCell getCell(int columnIndex) {
		return get(columnIndex);
	}

	/**
	 * True when a control in the row stands for an item of that row group whose row is a start row
	 * (or, without strict, has no row type set).
	 */
	public boolean isGroupStart(String rowGroupKey, DocumentMapping mapping, boolean strict) {
		if (rowGroupKey == null || mapping == null)
			return false;
		for (WdCell cell : this.row.getCells()) {
			for (IWordControl c : cell.getCellControls()) {
				MapItemType item = mapping.getItem(c.getTag());
				if (item == null || !rowGroupKey.equals(item.getRowGroupKey()))
					continue;
				GroupRowType type = item.getGroupRowType();
				if (type == GroupRowType.StartRowFix || type == GroupRowType.StartRowMore || !strict && type == null)
					return true;
			}
		}
		return false;
	}

	/** The pure text of the logical cell at that column; empty outside the row. */
	public String getCellText(int columnIndex) {
		WdLogicCell cell = get(columnIndex);
		return cell != null ? cell.getPureText() : "";
	}
}
