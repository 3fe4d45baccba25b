// Stand-in for com.aspose.cells.ChartCollection (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a list of Chart.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class ChartCollection {

	private final List<Chart> items = new ArrayList<Chart>();

	public int getCount() {
		return items.size();
	}

	public Chart get(int index) {
		return items.get(index);
	}
}
