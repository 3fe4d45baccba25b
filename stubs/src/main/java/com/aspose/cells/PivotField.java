// Stand-in for com.aspose.cells.PivotField (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a pivot field.
package com.aspose.cells;

public class PivotField {

	public void setAutoSort(boolean autoSort) {
	}
}
