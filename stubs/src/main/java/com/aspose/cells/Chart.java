// Stand-in for com.aspose.cells.Chart (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a chart with its series and second value axis.
package com.aspose.cells;

public class Chart {

	private final Axis secondValueAxis = new Axis();
	private final SeriesCollection nSeries = new SeriesCollection();

	public Axis getSecondValueAxis() {
		return secondValueAxis;
	}

	public SeriesCollection getNSeries() {
		return nSeries;
	}

	/** Plain: nothing to do. */
	public void refreshPivotData() {
	}

	/** Plain: nothing to do. */
	public void calculate() {
	}
}
