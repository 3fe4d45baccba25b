// Stand-in for com.aspose.cells.Line (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: keeps the line weight.
package com.aspose.cells;

public class Line {

	private int weight;

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
