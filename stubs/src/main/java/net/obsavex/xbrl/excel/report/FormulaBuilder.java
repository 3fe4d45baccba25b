// Stand-in for net.obsavex.xbrl.excel.report.FormulaBuilder, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.Linkbase;

public class FormulaBuilder {

	/**
	 * No formulas are built; null.
	 */
	public Linkbase getFormulaLinkbase() {
		return null;
	}
}
