// Stand-in for the maker's org.xbrl.word.report.TupleCountValidator (library not served by any registry):
// checks the tuple counts of a build against the template; plain: reports nothing.
package org.xbrl.word.report;

public class TupleCountValidator {
	public TupleCountValidator(IXbrlBuilder builder) {
	}

	/** Plain stand-in: no count is checked, no message is sent. */
	public void check() {
	}
}
