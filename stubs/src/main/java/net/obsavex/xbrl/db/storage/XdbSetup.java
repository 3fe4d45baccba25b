// Stand-in for net.obsavex.xbrl.db.storage.XdbSetup, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbSetup {
	public void setXdbSchema(String xdbSchema) {
	}

	public void setTraceWordCC(boolean traceWordCC) {
	}
}
