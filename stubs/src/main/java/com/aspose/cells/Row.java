// Stand-in for com.aspose.cells.Row (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a row of cells.
package com.aspose.cells;

public class Row {

	/** The first cell of the row; plain: an empty cell. */
	public Cell getFirstCell() {
		return new Cell();
	}
}
