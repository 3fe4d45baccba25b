// Stand-in for net.obsavex.xbrl.excel.utils.XLSheet, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

/**
 * An entry of an Excel outline: the sheet's name and the file its view is stored in.
 */
public class XLSheet {
	private String fileName;
	private String sheetName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
