// Stand-in for the maker's org.xbrl.word.utils.CellValue (library not served by any registry; the project's
// word/parser/CellValue is a different, NLP value class): a named value of a cell group; plain holder.
package org.xbrl.word.utils;

public class CellValue {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setText(String text) {
	}

	public void setGroupId(String groupId) {
	}
}
