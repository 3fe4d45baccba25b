// Stand-in for net.obsavex.xbrl.excel.spreadjs.NameInfo, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.spreadjs;

/**
 * A defined name of a workbook: its name, sheet and cell reference.
 */
public class NameInfo {
	private final String name;
	private final String sheetName;
	private final String reference;

	public NameInfo(String name, String sheetName, String reference) {
		this.name = name;
		this.sheetName = sheetName;
		this.reference = reference;
	}

	public String getName() {
		return name;
	}

	public String getSheetName() {
		return sheetName;
	}

	public String getReference() {
		return reference;
	}
}
