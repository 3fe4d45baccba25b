// Stand-in for the maker's org.xbrl.word.utils.XbrlExtHelper (library not served by any registry):
// looks up a schema of a taxonomy set by its target namespace.
package org.xbrl.word.utils;

import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlSchema;

public final class XbrlExtHelper {

	private XbrlExtHelper() {
	}

	/** The schema of the taxonomy set with that target namespace; null for no set or no such schema. */
	public static XbrlSchema getSchema(TaxonomySet taxonomySet, String namespace) {
		return taxonomySet != null ? taxonomySet.getSchema(namespace) : null;
	}
}
