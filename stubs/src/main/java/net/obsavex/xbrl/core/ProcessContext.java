// Stand-in for net.obsavex.xbrl.core.ProcessContext, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core;

import net.obsavex.xbrl.core.formula.FormulaContext;

public class ProcessContext {
	private HandlerContext handlerContext = new HandlerContext();
	private final FormulaContext formula = new FormulaContext();

	public ProcessContext(TaxonomySet taxonomySet) {
	}

	public HandlerContext getHandlerContext() {
		return handlerContext;
	}

	public void setHandlerContext(HandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}

	/**
	 * The formula side of the process (assertion sets found while evaluating).
	 */
	public FormulaContext formula() {
		return formula;
	}

	/**
	 * Drops what was gathered while processing.
	 */
	public void clear() {
		formula.clear();
	}
}
