// Stand-in for com.aspose.cells.Series (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a chart series with its line.
package com.aspose.cells;

public class Series {

	private final Line line = new Line();

	public Line getLine() {
		return line;
	}
}
