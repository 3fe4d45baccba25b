// Stand-in for com.aspose.cells.SeriesCollection (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a list of Series.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class SeriesCollection {

	private final List<Series> items = new ArrayList<Series>();

	public int getCount() {
		return items.size();
	}

	public Series get(int index) {
		return items.get(index);
	}
}
