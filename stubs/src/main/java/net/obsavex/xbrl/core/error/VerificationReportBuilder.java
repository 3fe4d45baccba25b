// Stand-in for net.obsavex.xbrl.core.error.VerificationReportBuilder, a class of a library no registry serves; called members only.
// Base of the error view builders named in requests (loaded by class name); plain: the parameters and
// instance given are not kept (nothing reads them back).
package net.obsavex.xbrl.core.error;

import net.obsavex.xbrl.core.XbrlInstance;

public class VerificationReportBuilder {
	public void addParameter(String name, Object value) {
	}

	public void setup(XbrlInstance instance, Object options) {
	}

	/**
	 * No report workbook is built here; null.
	 */
	public Object getWorkbook() {
		return null;
	}
}
