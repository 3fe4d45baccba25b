// Stand-in for system.qizx.api.Expression, a class of a library no registry serves; called members only.
// A compiled XQuery expression (Saxon-HE), run with a current item as context item.
package system.qizx.api;

import net.sf.saxon.s9api.XQueryExecutable;
import system.qizx.xdm.XdmQueries;

public class Expression {

	private final XQueryExecutable executable;
	private Item currentItem;

	Expression(XQueryExecutable executable) {
		this.executable = executable;
	}

	/** The context item of the next evaluations; null for none. */
	public void setCurrentItem(Item item) {
		this.currentItem = item;
	}

	public ItemSequence evaluate() throws EvaluationException {
		return XdmQueries.run(executable, currentItem);
	}
}
