// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook, a class of a library no registry serves; called members only.
// A spreadsheet view: its sheets, named styles and defined names as the callers set them; toJsonString()/save()
// write it as JSON (Jackson).
package net.obsavex.xbrl.excel.spreadjs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SpreadWorkbook {
	private final List<SpreadSheet> sheets = new ArrayList<SpreadSheet>();
	private final List<SpreadStyle> namedStyles = new ArrayList<SpreadStyle>();
	private final List<NameInfo> names = new ArrayList<NameInfo>();
	private boolean newTabVisible = true;

	public SpreadSheet createSheet(String name) {
		SpreadSheet sheet = new SpreadSheet(this, name);
		sheets.add(sheet);
		return sheet;
	}

	/**
	 * Adds the sheet (once).
	 */
	public void addSheet(SpreadSheet sheet) {
		if (!sheets.contains(sheet))
			sheets.add(sheet);
	}

	public int getSheetCount() {
		return sheets.size();
	}

	public Map<String, SpreadSheet> getSheets() {
		Map<String, SpreadSheet> map = new LinkedHashMap<String, SpreadSheet>();
		for (SpreadSheet s : sheets)
			map.put(s.getName(), s);
		return map;
	}

	/**
	 * Registers the style as a named style of the workbook (named when it has no name) and returns it.
	 */
	public SpreadStyle addStyle(SpreadStyle style) {
		if (!namedStyles.contains(style)) {
			if (style.getName() == null)
				style.setName("style" + (namedStyles.size() + 1));
			namedStyles.add(style);
		}
		return style;
	}

	public List<SpreadStyle> getNamedStyles() {
		return namedStyles;
	}

	public List<NameInfo> getNames() {
		return names;
	}

	public boolean getNewTabVisible() {
		return newTabVisible;
	}

	public void setNewTabVisible(boolean newTabVisible) {
		this.newTabVisible = newTabVisible;
	}

	public String toJsonString() {
		try {
			return new ObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A workbook read from a JSON file as toJsonString writes it (sheets with their names and cell values
	 * and formulas).
	 */
	public static SpreadWorkbook fromJsonFile(String fileName) throws IOException {
		return read(new ObjectMapper().readTree(new File(fileName)));
	}

	/**
	 * As fromJsonFile, from JSON text.
	 */
	public static SpreadWorkbook fromJson(String json) throws IOException {
		return read(new ObjectMapper().readTree(json));
	}

	private static SpreadWorkbook read(JsonNode root) {
		SpreadWorkbook book = new SpreadWorkbook();
		JsonNode sheets = root.path("sheets");
		for (Iterator<Map.Entry<String, JsonNode>> it = sheets.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			JsonNode s = e.getValue();
			SpreadSheet sheet = book.createSheet(s.path("name").asText(e.getKey()));
			JsonNode table = s.path("data").path("dataTable");
			for (Iterator<Map.Entry<String, JsonNode>> rows = table.fields(); rows.hasNext();) {
				Map.Entry<String, JsonNode> row = rows.next();
				for (Iterator<Map.Entry<String, JsonNode>> cells = row.getValue().fields(); cells.hasNext();) {
					Map.Entry<String, JsonNode> c = cells.next();
					int r = Integer.parseInt(row.getKey());
					int col = Integer.parseInt(c.getKey());
					if (c.getValue().hasNonNull("formula"))
						sheet.setFormula(r, col, c.getValue().get("formula").asText());
					if (c.getValue().hasNonNull("value")) {
						JsonNode v = c.getValue().get("value");
						sheet.setValue(r, col, v.isNumber() ? v.numberValue() : v.asText());
					}
				}
			}
			if (s.has("rowCount"))
				sheet.setRowCount(Math.max(sheet.getRowCount(), s.get("rowCount").asInt()));
		}
		return book;
	}

	/**
	 * An Excel workbook with the sheets' cell values and formulas.
	 */
	public Workbook toExcel() {
		Workbook workbook = new XSSFWorkbook();
		for (SpreadSheet s : sheets) {
			Sheet sheet = workbook.createSheet(s.getName());
			for (Map.Entry<Integer, Map<Integer, SpreadCell>> row : s.cells().entrySet()) {
				Row r = sheet.createRow(row.getKey());
				for (Map.Entry<Integer, SpreadCell> c : row.getValue().entrySet()) {
					Cell cell = r.createCell(c.getKey());
					SpreadCell sc = c.getValue();
					if (sc.getFormula() != null)
						cell.setCellFormula(sc.getFormula());
					else if (sc.getValue() instanceof Number)
						cell.setCellValue(((Number) sc.getValue()).doubleValue());
					else if (sc.getValue() != null)
						cell.setCellValue(sc.getValue().toString());
				}
			}
		}
		return workbook;
	}

	/**
	 * Nothing is held open.
	 */
	public void close() {
	}

	public void save(String fileName) throws IOException {
		new ObjectMapper().writeValue(new File(fileName), this);
	}
}
