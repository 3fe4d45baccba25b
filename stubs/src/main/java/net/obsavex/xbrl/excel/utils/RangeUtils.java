// Stand-in for net.obsavex.xbrl.excel.utils.RangeUtils, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;

public class RangeUtils {

	/**
	 * The cell's value as shown (formatted); null for no cell.
	 */
	public static String getText(Cell cell) {
		return cell == null ? null : new DataFormatter().formatCellValue(cell);
	}
}
