// Stand-in for com.aspose.cells.Cell (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a cell.
package com.aspose.cells;

public class Cell {

	private Object value;

	public Object getValue() {
		return value;
	}
}
