// Stand-in for the maker's org.xbrl.word.utils.RangeUtils (library not served by any registry):
// ranges over spreadsheet cells and their displayed text.
package org.xbrl.word.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.xbrl.word.tagging.Range;

public final class RangeUtils {

	private RangeUtils() {
	}

	/** A range over the cell. */
	public static Range create(Cell cell) {
		return new BaseRange(cell);
	}

	/** The cell's value as displayed (formulas evaluated), trimmed; "" for no cell. */
	public static String getText(Cell cell) {
		if (cell == null) {
			return "";
		}
		FormulaEvaluator evaluator = cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
		return new DataFormatter().formatCellValue(cell, evaluator).trim();
	}
}
