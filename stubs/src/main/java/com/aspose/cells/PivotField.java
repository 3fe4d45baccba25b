// Stand-in for com.aspose.cells.PivotField (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a pivot field.
package com.aspose.cells;

public class PivotField {

	private boolean autoSort;

	public void setAutoSort(boolean autoSort) {
		this.autoSort = autoSort;
	}
}
