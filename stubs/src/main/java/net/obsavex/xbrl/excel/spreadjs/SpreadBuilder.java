// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadBuilder, a class of a library no registry serves; called members only.
// Plain: a sheet is copied with its cell values (formatted text; formulas when asked), column widths and its
// defined names; the library's styling, merging and mapping of cells are not done.
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;

public class SpreadBuilder {

	/**
	 * A spreadsheet sheet made from the options' sheet, added to the options' book.
	 */
	public SpreadSheet build(BuildOptions options) {
		Sheet source = options.getSheet();
		SpreadWorkbook book = options.getBook() != null ? options.getBook() : new SpreadWorkbook();
		SpreadSheet sheet = book.createSheet(source.getSheetName());
		sheet.setIsProtected(options.isProtectSheet());
		DataFormatter formatter = new DataFormatter();
		int lastColumn = -1;
		for (Row row : source) {
			for (Cell cell : row) {
				String formula = options.isUseFormula() && cell.getCellTypeEnum() == CellType.FORMULA ? cell.getCellFormula() : null;
				String text = formatter.formatCellValue(cell);
				if (formula == null && text.isEmpty())
					continue;
				SpreadCell target = sheet.getCell(cell.getRowIndex(), cell.getColumnIndex(), true);
				if (formula != null)
					sheet.setFormula(cell.getRowIndex(), cell.getColumnIndex(), formula);
				else
					target.setValue(text);
				lastColumn = Math.max(lastColumn, cell.getColumnIndex());
			}
		}
		for (int c = 0; c <= lastColumn; c++)
			sheet.setColumnWidth(c, Math.round(source.getColumnWidthInPixels(c)));
		if (!options.isTrimTailEmptyRows())
			sheet.setRowCount(Math.max(sheet.getRowCount(), source.getLastRowNum() + 1));
		for (Name name : source.getWorkbook().getAllNames()) {
			if (source.getSheetName().equals(name.getSheetName()))
				book.getNames().add(new NameInfo(name.getNameName(), name.getSheetName(), name.getRefersToFormula()));
		}
		return sheet;
	}

	/**
	 * Plain: binding a defined name to the mapping is not done.
	 */
	public void processNameInfo(SpreadSheet sheet, SheetMapping mapping, XmtTemplate template, NameInfo name) {
	}

	/**
	 * Plain: nothing is saved.
	 */
	public void saveDecimals(SpreadSheet sheet, SheetMapping mapping, NameInfo name) {
	}
}
