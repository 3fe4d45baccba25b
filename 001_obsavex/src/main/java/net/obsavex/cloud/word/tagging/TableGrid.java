/*
 * Grid of rows for one table with a fixed column count. lastNonEmptyRowBefore scans backwards from
 * index-1, skips null or empty rows and returns null if none remain.
 */
package net.obsavex.cloud.word.tagging;

class TableGrid {
	TableRow[] rows;
	String name;
	private int columnCount;

	@Override
	public String toString() {
		return name + " R" + rows.length + " C" + columnCount;
	}

	TableGrid(int rowSize, int columnSize) {
		this.columnCount = columnSize;
		rows = new TableRow[rowSize];
	}

	/**
	 * 返回null时，没有非空前导行
	 * 
	 * @param index
	 * @return
	 */
	TableRow lastNonEmptyRowBefore(int index) {
		for (int i = index - 1; i > -1; i--) {
			TableRow tr = rows[i];
			if (tr != null && !tr.isEmptyRow())
				return tr;
		}
		return null;
	}
}
