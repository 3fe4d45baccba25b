// Stand-in for net.obsavex.xbrl.core.formula.FormulaProcessor, a class of a library no registry serves; called members only.
// Plain: evaluating the DTS's formula linkbases is the library's engine; process() evaluates nothing and
// sends no messages.
package net.obsavex.xbrl.core.formula;

import java.util.Map;

import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.XbrlInstance;
import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

public class FormulaProcessor {
	public FormulaProcessor(ProcessContext context) {
	}

	public void process(XbrlInstance instance, Map<QName, ItemSequence> parameters) {
	}
}
