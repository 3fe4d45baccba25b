// Stand-in for com.aspose.cells.Font (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: keeps the font size.
package com.aspose.cells;

public class Font {

	private int size;

	public void setSize(int size) {
		this.size = size;
	}
}
