// Stand-in for net.obsavex.xbrl.db.storage.Db2ExcelRequest, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

import java.util.Map;

import org.xml.sax.InputSource;

public class Db2ExcelRequest {
	public void setExcelInputSource(InputSource excelInputSource) {
	}

	public void setParameters(Map<String, ?> parameters) {
	}
}
