// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadCell, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpreadCell {
	private Object value;
	private String formula;
	private SpreadStyle style;

	public Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}

	public String getFormula() {
		return formula;
	}

	void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * A new style (not yet registered with the workbook).
	 */
	public SpreadStyle createStyle() {
		return new SpreadStyle();
	}

	@JsonIgnore
	public SpreadStyle getCellStyle() {
		return style;
	}

	/**
	 * The name of the cell's style (styles are written once, with the workbook).
	 */
	public String getStyle() {
		return style != null ? style.getName() : null;
	}

	public void setSpreadStyle(SpreadStyle style) {
		this.style = style;
	}
}
