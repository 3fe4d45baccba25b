// Stand-in for com.aspose.cells.Worksheet (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a sheet with its cells, pivot tables and charts.
package com.aspose.cells;

public class Worksheet {

	private final Cells cells = new Cells();
	private final PivotTableCollection pivotTables = new PivotTableCollection();
	private final ChartCollection charts = new ChartCollection();

	public Cells getCells() {
		return cells;
	}

	public PivotTableCollection getPivotTables() {
		return pivotTables;
	}

	public ChartCollection getCharts() {
		return charts;
	}

	/** Fits the row height to its content; plain: nothing to do. */
	public void autoFitRow(int row) {
	}
}
