// Stand-in for com.aspose.cells.CellsHelper (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: keeps the font folders.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

public final class CellsHelper {

	private static List<String> fontDirs = new ArrayList<String>();

	private CellsHelper() {
	}

	public static void setFontDirs(List<String> dirs) {
		fontDirs = dirs == null ? new ArrayList<String>() : new ArrayList<String>(dirs);
	}
}
