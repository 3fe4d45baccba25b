// Stand-in for com.aspose.cells.Axis (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a chart axis with its tick labels.
package com.aspose.cells;

public class Axis {

	private final TickLabels tickLabels = new TickLabels();

	public TickLabels getTickLabels() {
		return tickLabels;
	}
}
