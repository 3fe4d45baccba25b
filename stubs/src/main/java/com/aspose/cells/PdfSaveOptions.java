// Stand-in for com.aspose.cells.PdfSaveOptions (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: the PDF options are taken and not kept (nothing reads them back).
package com.aspose.cells;

public class PdfSaveOptions {

	public void setAllColumnsInOnePagePerSheet(boolean value) {
	}

	public void setOnePagePerSheet(boolean value) {
	}

	public void setDefaultFont(String defaultFont) {
	}
}
