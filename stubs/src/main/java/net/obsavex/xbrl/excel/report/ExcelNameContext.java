// Stand-in for net.obsavex.xbrl.excel.report.ExcelNameContext, a class of a library no registry serves; called members only.
// The defined names of a workbook: the text of the cell a name refers to.
package net.obsavex.xbrl.excel.report;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

import net.obsavex.xbrl.excel.utils.RangeUtils;

public class ExcelNameContext {
	private final Workbook workbook;

	public ExcelNameContext(Workbook workbook) {
		this.workbook = workbook;
	}

	/**
	 * The text of the first cell the name refers to; null when the name or the cell does not exist.
	 */
	public String getText(String name) {
		if (name == null)
			return null;
		Name n = workbook.getName(name);
		if (n == null || n.getRefersToFormula() == null || n.isDeleted())
			return null;
		AreaReference area = new AreaReference(n.getRefersToFormula(), workbook.getSpreadsheetVersion());
		String sheetName = area.getFirstCell().getSheetName();
		Sheet sheet = sheetName != null ? workbook.getSheet(sheetName) : null;
		if (sheet == null)
			return null;
		Row row = sheet.getRow(area.getFirstCell().getRow());
		Cell cell = row != null ? row.getCell(area.getFirstCell().getCol()) : null;
		return cell != null ? RangeUtils.getText(cell) : null;
	}
}
