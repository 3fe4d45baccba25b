/*
 * Row of cell positions with one slot per column, where a null slot means there is no cell.
 */
package net.obsavex.cloud.word.tagging;

class TableRow {
	CellPosition[] cells;

	private Boolean mappedFlag;

	/**
	 * Caches whether any cell has mapping info. Calling setMappedFlag with null forces a recount
	 * on the next call.
	 */
	boolean hasMappedCell() {
		if (mappedFlag == null) {
			mappedFlag = false;
			int len = cells.length;
			for (int c = 0; c < len; c++) {
				if (cells[c] != null && cells[c].getMapInfo() != null) {
					mappedFlag = true;
					break;
				}
			}
		}
		return mappedFlag;
	}

	void setMappedFlag(Boolean mappedFlag) {
		this.mappedFlag = mappedFlag;
	}

	String[] getCellTexts() {
		String[] texts = new String[cells.length];
		for (int i = 0; i < cells.length; i++) {
			CellPosition cell = cells[i];
			if (cell != null)
				texts[i] = cell.text;
		}
		return texts;
	}

	/**
	 * A row counts as empty only if every slot is null or has null text, so an empty string still
	 * makes the row non-empty.
	 */
	boolean isEmptyRow() {
		for (CellPosition cp : cells) {
			if (cp != null && cp.text != null)
				return false;
		}
		return true;
	}

	TableRow(int columnSize) {
		cells = new CellPosition[columnSize];
	}
}
