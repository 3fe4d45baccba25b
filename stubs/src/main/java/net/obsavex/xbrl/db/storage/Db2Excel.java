// Stand-in for net.obsavex.xbrl.db.storage.Db2Excel, a class of a library no registry serves; called members only.
// Plain: filling an Excel template from database queries is the library's engine; process() answers with a
// response that is not successful and says so.
package net.obsavex.xbrl.db.storage;

import java.util.Map;

public class Db2Excel {
	public Db2Excel() {
	}

	public Db2Excel(XdbConnection connection) {
	}

	public Db2ExcelResponse process(Db2ExcelRequest request) {
		return new Db2ExcelResponse(false, "Db2Excel: template filling is not available", null);
	}

	public Db2ExcelResponse process(Db2ExcelRequest request, Map<String, Object> parameters) {
		return process(request);
	}
}
