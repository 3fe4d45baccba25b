// Stand-in for net.obsavex.xbrl.excel.spreadjs.BuildOptions, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.usermodel.Sheet;

public class BuildOptions {
	private SpreadWorkbook book;
	private Sheet sheet;
	private boolean protectSheet;
	private boolean trimTailEmptyRows;
	private boolean useFormula;

	public SpreadWorkbook getBook() {
		return book;
	}

	public void setBook(SpreadWorkbook book) {
		this.book = book;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	public boolean isProtectSheet() {
		return protectSheet;
	}

	public void setProtectSheet(boolean protectSheet) {
		this.protectSheet = protectSheet;
	}

	public boolean isTrimTailEmptyRows() {
		return trimTailEmptyRows;
	}

	public void setTrimTailEmptyRows(boolean trimTailEmptyRows) {
		this.trimTailEmptyRows = trimTailEmptyRows;
	}

	public boolean isUseFormula() {
		return useFormula;
	}

	public void setUseFormula(boolean useFormula) {
		this.useFormula = useFormula;
	}
}
