// Stand-in for net.obsavex.xbrl.excel.spreadjs.SpreadStyle, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpreadStyle {
	private String name;
	private String foreColor;
	private Integer hAlign;
	private Short textIndent;
	private LineBorder borderBottom;

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public Integer gethAlign() {
		return hAlign;
	}

	public void sethAlign(int hAlign) {
		this.hAlign = hAlign;
	}

	public Short getTextIndent() {
		return textIndent;
	}

	public void setTextIndent(short textIndent) {
		this.textIndent = textIndent;
	}

	public LineBorder getBorderBottom() {
		return borderBottom;
	}

	public void setSpreadBorderBottom(LineBorder borderBottom) {
		this.borderBottom = borderBottom;
	}
}
