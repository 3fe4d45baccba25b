// Stand-in for the maker's org.xbrl.word.report.BuildOptions (library not served by any registry):
// options of a Word or spreadsheet build; plain holder that keeps what callers set.
package org.xbrl.word.report;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

public class BuildOptions {
	/** The option names callers set by name. */
	private static final String[] OPTIONS = { "word_keep_content_control", "word_output_empty_placeholder",
			"word_output_percent_sign" };

	private final Map<String, Object> options = new LinkedHashMap<String, Object>();
	private boolean protectSheet;
	private boolean trimTailEmptyRows;
	private boolean useFormula;
	private SpreadWorkbook book;
	private Sheet sheet;

	public static String[] getOptions() {
		return OPTIONS.clone();
	}

	/** Sets a named option: text, flag or object (e.g. a table name list or a progress callback). */
	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	public Object getOption(String name) {
		return options.get(name);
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
}
