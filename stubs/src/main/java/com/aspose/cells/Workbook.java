// Stand-in for com.aspose.cells.Workbook (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: a spreadsheet engine; has no sheets, and save writes nothing.
package com.aspose.cells;

import java.io.OutputStream;

public class Workbook {

	private final WorksheetCollection worksheets = new WorksheetCollection();

	/**
	 * The file is ignored here; Aspose.Cells loads it.
	 */
	public Workbook(String fileName) {
	}

	/** Recalculates formulas; plain: nothing to do. */
	public void calculateFormula(boolean ignoreError) {
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	/** Writes the workbook as the options say; plain: nothing is written. */
	public void save(OutputStream out, PdfSaveOptions options) {
	}
}
