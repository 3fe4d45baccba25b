// Stand-in for the maker's org.xbrl.word.report.WordInputBuilder (library not served by any registry):
// a Word builder that reads values from a document into the instance; plain, like WordBuilder.
package org.xbrl.word.report;

import net.obsavex.xbrl.core.XbrlInstance;

public class WordInputBuilder extends WordBuilder {

	public WordInputBuilder(WordReport report, XbrlInstance instance) {
		super(report, instance);
	}
}
