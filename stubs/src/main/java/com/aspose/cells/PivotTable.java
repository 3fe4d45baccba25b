// Stand-in for com.aspose.cells.PivotTable (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a pivot table with its row fields.
package com.aspose.cells;

public class PivotTable {

	private final PivotFieldCollection rowFields = new PivotFieldCollection();

	public PivotFieldCollection getRowFields() {
		return rowFields;
	}

	/** Plain: nothing to do. */
	public void refreshData() {
	}

	/** Plain: nothing to do. */
	public void calculateData() {
	}
}
