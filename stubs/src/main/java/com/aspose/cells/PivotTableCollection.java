// Stand-in for com.aspose.cells.PivotTableCollection (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a list of PivotTable.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class PivotTableCollection {

	private final List<PivotTable> items = new ArrayList<PivotTable>();

	public int getCount() {
		return items.size();
	}

	public PivotTable get(int index) {
		return items.get(index);
	}
}
