// Stand-in for net.obsavex.xbrl.core.formula.FormulaContext, a class of a library no registry serves; called members only.
// The formula state of a process: the assertion sets an assertion belongs to (none, as nothing is evaluated).
package net.obsavex.xbrl.core.formula;

public class FormulaContext {

	/**
	 * The assertion sets of the assertion; none are known here (null).
	 */
	public AssertionSet[] getAssertionSets(String assertionId) {
		return null;
	}

	public void clear() {
	}
}
