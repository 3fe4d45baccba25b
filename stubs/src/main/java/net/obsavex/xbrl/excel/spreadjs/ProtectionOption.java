// Stand-in for net.obsavex.xbrl.excel.spreadjs.ProtectionOption, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

public class ProtectionOption {
	private boolean allowResizeColumns;
	private boolean allowResizeRows;

	public boolean isAllowResizeColumns() {
		return allowResizeColumns;
	}

	public void setAllowResizeColumns(boolean allowResizeColumns) {
		this.allowResizeColumns = allowResizeColumns;
	}

	public boolean isAllowResizeRows() {
		return allowResizeRows;
	}

	public void setAllowResizeRows(boolean allowResizeRows) {
		this.allowResizeRows = allowResizeRows;
	}
}
