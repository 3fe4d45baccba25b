// Stand-in for com.aspose.cells.CellsHelper (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: the font folders are taken and not kept (nothing reads them back).
package com.aspose.cells;

import java.util.List;

public final class CellsHelper {

	private CellsHelper() {
	}

	public static void setFontDirs(List<String> dirs) {
	}
}
