// Stand-in for net.obsavex.xbrl.db.storage.Db2ExcelRequest, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

import java.util.Map;

import org.xml.sax.InputSource;

public class Db2ExcelRequest {
	private InputSource excelInputSource;
	private Map<String, ?> parameters;

	public void setExcelInputSource(InputSource excelInputSource) {
		this.excelInputSource = excelInputSource;
	}

	public void setParameters(Map<String, ?> parameters) {
		this.parameters = parameters;
	}
}
