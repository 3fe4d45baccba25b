// Stand-in for net.obsavex.xbrl.excel.spreadjs.LineBorder, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

public class LineBorder {
	private final int style;

	public LineBorder(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}
}
