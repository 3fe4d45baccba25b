// Stand-in for the maker's org.xbrl.word.report.FormulaBuilder (library not served by any registry):
// the formulas of an extension schema and the run-time parameters they are evaluated with; plain: holds no
// formula, so there is nothing to compile and no parameter.
package org.xbrl.word.report;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import system.qizx.api.ItemSequence;
import system.qizx.api.QName;

public class FormulaBuilder {

	/** Plain stand-in: there are no formulas to compile. */
	public void compileFormulas() throws IOException {
	}

	/** The parameters the formulas are run with; an empty map. */
	public Map<QName, ItemSequence> createRuntimeParameters() {
		return new HashMap<QName, ItemSequence>();
	}
}
