// Stand-in for com.aspose.cells.WorksheetCollection (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a list of Worksheet.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class WorksheetCollection {

	private final List<Worksheet> items = new ArrayList<Worksheet>();

	public int getCount() {
		return items.size();
	}

	public Worksheet get(int index) {
		return items.get(index);
	}
}
