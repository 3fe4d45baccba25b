// Stand-in for net.obsavex.xbrl.db.storage.XdbSetup, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbSetup {
	private String xdbSchema;
	private boolean traceWordCC;

	public void setXdbSchema(String xdbSchema) {
		this.xdbSchema = xdbSchema;
	}

	public void setTraceWordCC(boolean traceWordCC) {
		this.traceWordCC = traceWordCC;
	}
}
