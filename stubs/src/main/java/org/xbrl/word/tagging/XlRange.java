// Stand-in for org.xbrl.word.tagging.XlRange, a class of a library no registry serves; called members only.
package org.xbrl.word.tagging;

/** A rectangle of sheet cells: first row and column, and its size. */
public class XlRange {
	private int rowIndex;
	private int colIndex;
	private int rows = 1;

	public XlRange() {
	}

	public XlRange(int rowIndex, int colIndex, int rows, int cols) {
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.rows = rows;
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public int getColIndex() {
		return this.colIndex;
	}

	public int getRows() {
		return this.rows;
	}
}
