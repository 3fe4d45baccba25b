// Stand-in for the maker's org.xbrl.word.report.DuplicateSubItem (library not served by any registry):
// one duplicate of a DuplicateItem; plain holder.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.Fact;

public class DuplicateSubItem {
	private final Fact targetFact;

	public DuplicateSubItem(Fact targetFact) {
		this.targetFact = targetFact;
	}

	public Fact getTargetFact() {
		return targetFact;
	}
}
