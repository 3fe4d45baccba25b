// Stand-in for net.obsavex.xbrl.core.error.VerificationReportBuilder, a class of a library no registry serves; called members only.
// Base of the error view builders named in requests (loaded by class name); keeps the parameters given.
package net.obsavex.xbrl.core.error;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlInstance;

public class VerificationReportBuilder {
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private XbrlInstance instance;

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Plain: keeps the instance the report is about.
	 */
	public void setup(XbrlInstance instance, Object options) {
		this.instance = instance;
	}

	/**
	 * No report workbook is built here; null.
	 */
	public Object getWorkbook() {
		return null;
	}
}
