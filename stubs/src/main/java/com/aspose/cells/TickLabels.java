// Stand-in for com.aspose.cells.TickLabels (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: tick labels with their font.
package com.aspose.cells;

public class TickLabels {

	private final Font font = new Font();

	public Font getFont() {
		return font;
	}
}
