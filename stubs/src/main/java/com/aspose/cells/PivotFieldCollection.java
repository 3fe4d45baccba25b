// Stand-in for com.aspose.cells.PivotFieldCollection (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a list of PivotField.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public class PivotFieldCollection {

	private final List<PivotField> items = new ArrayList<PivotField>();

	public int getCount() {
		return items.size();
	}

	public PivotField get(int index) {
		return items.get(index);
	}
}
