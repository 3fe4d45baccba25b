// Stand-in for com.aspose.cells.PdfSaveOptions (commercial Aspose.Cells, not served by any registry); called members only.
// Plain: keeps the PDF options.
package com.aspose.cells;

public class PdfSaveOptions {

	private boolean allColumnsInOnePagePerSheet;
	private boolean onePagePerSheet;
	private String defaultFont;

	public PdfSaveOptions() {
	}

	public void setAllColumnsInOnePagePerSheet(boolean value) {
		this.allColumnsInOnePagePerSheet = value;
	}

	public void setOnePagePerSheet(boolean value) {
		this.onePagePerSheet = value;
	}

	public void setDefaultFont(String defaultFont) {
		this.defaultFont = defaultFont;
	}
}
