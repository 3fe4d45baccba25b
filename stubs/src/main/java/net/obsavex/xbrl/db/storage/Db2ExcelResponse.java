// Stand-in for net.obsavex.xbrl.db.storage.Db2ExcelResponse, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

import system.io.FastByteArrayOutputStream;

public class Db2ExcelResponse {
	private final boolean succ;
	private final String message;
	private final FastByteArrayOutputStream excelStream;

	public Db2ExcelResponse(boolean succ, String message, FastByteArrayOutputStream excelStream) {
		this.succ = succ;
		this.message = message;
		this.excelStream = excelStream;
	}

	public boolean isSucc() {
		return succ;
	}

	public String getMessage() {
		return message;
	}

	public FastByteArrayOutputStream getExcelStream() {
		return excelStream;
	}
}
