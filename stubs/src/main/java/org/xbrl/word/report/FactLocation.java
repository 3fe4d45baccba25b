// Stand-in for the maker's org.xbrl.word.report.FactLocation (library not served by any registry):
// where a built fact came from in the document; plain: the target fact is not kept, the cursor moves do
// nothing.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.Fact;

public class FactLocation {
	public void setTargetFact(Fact targetFact) {
	}

	/** Plain stand-in: no document position is saved. */
	public void SaveCreateLocation() {
	}

	/** Plain stand-in: no document position is restored. */
	public void GotoCreateLocation() {
	}

	/** Plain stand-in: no document position is restored. */
	public void GotoTarget() {
	}
}
