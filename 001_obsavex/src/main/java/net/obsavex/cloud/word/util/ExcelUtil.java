package net.obsavex.cloud.word.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel reading helpers (POI).
 */
public class ExcelUtil {

	/**
	 * Reads every sheet of the workbook into rows of cell texts, keyed by sheet name in sheet
	 * order. Rows before startRow (0-based; 1 skips a header row) and rows whose cells are all
	 * empty are left out. Each row array is at least as wide as the sheet's first row, so missing
	 * trailing cells read as "". Dates read as yyyy-MM-dd, other cells as Excel displays them
	 * (formulas evaluated). fileExt ".xls" reads the old format, anything else ".xlsx".
	 */
	public static Map<String, List<String[]>> getExcelSheetData(int startRow, String fileName, String fileExt)
			throws IOException {
		Map<String, List<String[]>> result = new LinkedHashMap<String, List<String[]>>();
		// Both resources close in reverse order, workbook before file, even when reading fails.
		try (InputStream in = new FileInputStream(fileName);
				Workbook workbook = ".xls".equalsIgnoreCase(fileExt) ? new HSSFWorkbook(in) : new XSSFWorkbook(in)) {
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
			DataFormatter formatter = new DataFormatter();
			// Created per call because SimpleDateFormat keeps mutable state.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
				Sheet sheet = workbook.getSheetAt(s);
				List<String[]> rows = new ArrayList<String[]>();
				Row first = sheet.getRow(sheet.getFirstRowNum());
				// getLastCellNum is one past the last cell index, so it is the width; it is -1 for
				// a row without cells, hence the clamp.
				int width = first != null ? Math.max(first.getLastCellNum(), 0) : 0;
				// startRow counts from sheet row 0, not from the first used row; a negative value
				// reads from the top.
				for (int r = Math.max(startRow, 0); r <= sheet.getLastRowNum(); r++) {
					Row row = sheet.getRow(r);
					if (row == null) {
						continue;
					}
					// A row wider than the first keeps all its cells; a narrower one is padded
					// with "".
					String[] values = new String[Math.max(width, Math.max(row.getLastCellNum(), 0))];
					boolean empty = true;
					for (int c = 0; c < values.length; c++) {
						Cell cell = row.getCell(c);
						String text = "";
						if (cell != null) {
							// Date-formatted numbers bypass the formatter, so dates always come
							// out as yyyy-MM-dd, whatever the cell's display format.
							if (cell.getCellTypeEnum() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
								text = dateFormat.format(cell.getDateCellValue());
							} else {
								text = formatter.formatCellValue(cell, evaluator).trim();
							}
						}
						values[c] = text;
						if (text.length() > 0) {
							empty = false;
						}
					}
					if (!empty) {
						rows.add(values);
					}
				}
				result.put(sheet.getSheetName(), rows);
			}
		}
		return result;
	}
}
