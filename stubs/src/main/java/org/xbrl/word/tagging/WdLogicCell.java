// Stand-in for org.xbrl.word.tagging.WdLogicCell, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/**
 * A place of a table's logical grid: the physical cell covering it in its row and the primary cell
 * (the top-left cell of the merged area it belongs to).
 */
public class WdLogicCell {
	private final WdLogicRow row;
	private final int columnIndex;
	private final WdCell cell;
	private final WdCell primaryCell;

	public WdLogicCell(WdLogicRow row, int columnIndex, WdCell cell, WdCell primaryCell) {
		this.row = row;
		this.columnIndex = columnIndex;
		this.cell = cell;
		this.primaryCell = primaryCell;
	}

	public int getRowIndex() {
		return this.row.getRowIndex();
	}

	public int getColumnIndex() {
		return this.columnIndex;
	}

	/** The physical cell of this row covering the place. */
	public WdCell getCell() {
		return this.cell;
	}

	public WdCell getPrimaryCell() {
		return this.primaryCell;
	}

	/** True when the place at that row and column is the top-left place of its primary cell. */
	public boolean IsPrimaryCell(int rowIndex, int columnIndex) {
		return this.primaryCell == this.cell && getRowIndex() == rowIndex
				&& this.primaryCell.getColumnIndex() == columnIndex;
	}

	/** The physical cell of the row covering the place (the one a span goes back to). */
	public WdCell GetBackCell(int rowIndex, int columnIndex, WdLogicRow row) {
		WdLogicCell lc = row != null ? row.get(columnIndex) : null;
		return lc != null ? lc.getCell() : this.cell;
	}

	public int getGridSpanCount() {
		return this.cell.getGridSpanCount();
	}

	/** The first content control of the primary cell; null when there is none. */
	public WdContentControl getContentControl() {
		return this.primaryCell.getContentControl();
	}

	/** The control for the primary cell; null when there is none. */
	public IWordControl getTargetControl() {
		return this.primaryCell.getTargetControl();
	}

	/** The text of the primary cell without white space. */
	public String getPureText() {
		return WordDocument.wordText(this.primaryCell).replaceAll("[\\s\u3000]+", "");
	}
}
