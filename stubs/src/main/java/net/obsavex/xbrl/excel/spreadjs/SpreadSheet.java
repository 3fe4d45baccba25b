// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadSheet, a class of a library no registry serves; called members only.
// A sheet of a spreadsheet view: size, column widths, cells (value, formula, style) and column header cells,
// as the callers set them; written out as JSON with its workbook.
package net.obsavex.xbrl.excel.spreadjs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SpreadSheet {
	private final SpreadWorkbook workbook;
	private final String name;
	private int rowCount;
	private int columnCount;
	private boolean isProtected;
	private String tag;
	private final Map<Integer, Integer> columnWidths = new TreeMap<Integer, Integer>();
	private final Map<Integer, Map<Integer, SpreadCell>> dataTable = new TreeMap<Integer, Map<Integer, SpreadCell>>();
	private final Map<Integer, Map<Integer, SpreadCell>> colHeaderTable = new TreeMap<Integer, Map<Integer, SpreadCell>>();
	private final ProtectionOption protectionOption = new ProtectionOption();

	public SpreadSheet(SpreadWorkbook workbook, String name) {
		this.workbook = workbook;
		this.name = name;
	}

	@JsonIgnore
	public SpreadWorkbook getWorkbook() {
		return workbook;
	}

	public String getName() {
		return name;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public boolean getIsProtected() {
		return isProtected;
	}

	public void setIsProtected(boolean isProtected) {
		this.isProtected = isProtected;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public ProtectionOption getProtectionOption() {
		return protectionOption;
	}

	public void setColumnWidth(int column, int width) {
		columnWidths.put(column, width);
		columnCount = Math.max(columnCount, column + 1);
	}

	/**
	 * Column widths, in column order (null for a column without one).
	 */
	public List<Map<String, Integer>> getColumns() {
		List<Map<String, Integer>> list = new ArrayList<Map<String, Integer>>();
		for (Map.Entry<Integer, Integer> e : columnWidths.entrySet()) {
			while (list.size() < e.getKey())
				list.add(null);
			list.add(java.util.Collections.singletonMap("size", e.getValue()));
		}
		return list;
	}

	public Map<String, Object> getData() {
		return java.util.Collections.<String, Object>singletonMap("dataTable", dataTable);
	}

	public Map<String, Object> getColHeaderData() {
		return java.util.Collections.<String, Object>singletonMap("dataTable", colHeaderTable);
	}

	/**
	 * The cells by row and column.
	 */
	Map<Integer, Map<Integer, SpreadCell>> cells() {
		return dataTable;
	}

	private static SpreadCell cell(Map<Integer, Map<Integer, SpreadCell>> table, int row, int column, boolean create) {
		Map<Integer, SpreadCell> cells = table.get(row);
		if (cells == null) {
			if (!create)
				return null;
			cells = new TreeMap<Integer, SpreadCell>();
			table.put(row, cells);
		}
		SpreadCell cell = cells.get(column);
		if (cell == null && create) {
			cell = new SpreadCell();
			cells.put(column, cell);
		}
		return cell;
	}

	/**
	 * The cell (made when create is set); null when there is none.
	 */
	public SpreadCell getCell(int row, int column, boolean create) {
		if (create) {
			rowCount = Math.max(rowCount, row + 1);
			columnCount = Math.max(columnCount, column + 1);
		}
		return cell(dataTable, row, column, create);
	}

	/**
	 * The cell, made when there is none.
	 */
	public SpreadCell getCell(int row, int column) {
		return getCell(row, column, true);
	}

	public void setValue(int row, int column, Object value) {
		getCell(row, column, true).setValue(value);
	}

	public void setFormula(int row, int column, String formula) {
		getCell(row, column, true).setFormula(formula);
	}

	public SpreadCell getColHeaderCell(int row, int column) {
		return cell(colHeaderTable, row, column, true);
	}

	public void setColHeaderValue(int row, int column, String value) {
		getColHeaderCell(row, column).setValue(value);
	}
}
