// Stand-in for com.aspose.cells.Font (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: the font size is taken and not kept (nothing reads it back).
package com.aspose.cells;

public class Font {

	public void setSize(int size) {
	}
}
