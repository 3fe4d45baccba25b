// Stand-in for net.obsavex.xbrl.excel.report.ExtendBuilder, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel.report;

public class ExtendBuilder {
	private final FormulaBuilder formulaBuilder = new FormulaBuilder();

	public FormulaBuilder getFormulaBuilder() {
		return formulaBuilder;
	}
}
