// Stand-in for org.xbrl.word.tagging.WdLogicTable, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

import java.util.List;

/** The logical grid of a table. */
public class WdLogicTable {
	private final WdTable table;

	public WdLogicTable(WdTable table) {
		this.table = table;
	}

	public List<WdLogicRow> getRows() {
		return this.table.getLogicRows();
	}

	@SuppressWarnings("rawtypes")
	public List getLogicRows() {
		return this.table.getLogicRows();
	}

	public WdLogicRow getRow(int index) {
		List<WdLogicRow> rows = getRows();
		return index >= 0 && index < rows.size() ? rows.get(index) : null;
	}

	public int getColumnCount() {
		return this.table.getColumnCount();
	}

	/** The logical cell at that place; null outside the grid. */
	public WdLogicCell getCell(int rowIndex, int columnIndex) {
		WdLogicRow row = getRow(rowIndex);
		return row != null ? row.get(columnIndex) : null;
	}

	/** The pure text at that place; empty outside the grid. */
	public String getCellText(int rowIndex, int columnIndex) {
		WdLogicCell cell = getCell(rowIndex, columnIndex);
		return cell != null ? cell.getPureText() : "";
	}
}
