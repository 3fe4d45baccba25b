// Stand-in for com.aspose.cells.Line (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: the line weight is taken and not kept (nothing reads it back).
package com.aspose.cells;

public class Line {

	public void setWeight(int weight) {
	}
}
