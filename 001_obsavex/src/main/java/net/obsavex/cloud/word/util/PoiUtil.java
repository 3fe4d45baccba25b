package net.obsavex.cloud.word.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;

public class PoiUtil {

	public static String getCellValue(Cell cell) {

		String value = null;

		if (cell != null) {
			// 判断cell类型
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC: // 数字
			{
				if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) // 判断是日期类型
				{
					// "HH" is 24-hour, so 13:00 and 01:00 print differently.
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					value = formater.format(cell.getDateCellValue());
				} else {
					// Non-date numbers keep their fraction, e.g. 3.9 gives "3.9"; whole numbers give no ".0",
					// e.g. 3.0 gives "3".
					value = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
				}
			}
				break;
			case Cell.CELL_TYPE_STRING: // 字符串
			{
				value = String.valueOf(cell.getStringCellValue());
			}
				break;
			case Cell.CELL_TYPE_BOOLEAN: // Boolean
			{
				value = String.valueOf(cell.getBooleanCellValue());
			}
				break;
			case Cell.CELL_TYPE_FORMULA: // 公式
			{
				// Formula cells give the formula text, not its computed result.
				value = String.valueOf(cell.getCellFormula());
			}
				break;
			case Cell.CELL_TYPE_BLANK: // 空值
			{
				value = "";
			}
				break;
			case Cell.CELL_TYPE_ERROR: // 故障
			{
				value = null;
			}
				break;
			default: {
				value = null;
			}
				break;
			}
		}

		// Trims the result; a null value stays null.
		return StringUtils.trim(value);
	}
}
