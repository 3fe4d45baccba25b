// Stand-in for the maker's org.xbrl.word.utils.BaseRange (library not served by any registry):
// a range over one spreadsheet cell (see RangeUtils.create) that gives the cell's displayed text.
package org.xbrl.word.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.xbrl.word.tagging.Range;

public class BaseRange implements Range {
	private final Cell cell;

	public BaseRange(Cell cell) {
		this.cell = cell;
	}

	/** The cell's value as the formatter shows it, formulas evaluated by evaluator; "" for no cell. */
	public String getText(DataFormatter formatter, FormulaEvaluator evaluator) {
		return cell != null ? formatter.formatCellValue(cell, evaluator) : "";
	}

	/** The cell's value as displayed, formulas evaluated; "" for no cell. */
	@Override
	public String text() {
		return RangeUtils.getText(cell);
	}
}
