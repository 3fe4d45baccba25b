// Stand-in for com.aspose.cells.Cells (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: the cells of a sheet (none here).
package com.aspose.cells;

public class Cells {

	/** Index of the last row with data; -1 when there is none. */
	public int getMaxRow() {
		// Always -1 in this stub, unlike Aspose.Cells, which gives the last data row's index.
		return -1;
	}

	/** The row at the index. */
	public Row getRow(int index) {
		return new Row();
	}
}
