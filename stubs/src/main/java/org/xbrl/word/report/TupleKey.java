// Stand-in for the maker's org.xbrl.word.report.TupleKey (library not served by any registry):
// the key items of a mapped tuple; plain: parsing finds no key items (an empty list).
package org.xbrl.word.report;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ITuple;

public class TupleKey {
	private final List<TupleKeyItem> parsedPrimaryItems = new ArrayList<TupleKeyItem>();

	private TupleKey(ITuple tuple) {
	}

	/** Plain stand-in: the key of the tuple, without key items. */
	public static TupleKey parse(ITuple tuple, DocumentMapping mapping) {
		return new TupleKey(tuple);
	}

	/** Same as parse, for a tuple met while building. */
	public static TupleKey Parse(ITuple tuple, IXbrlBuilder builder) {
		return new TupleKey(tuple);
	}

	/** Plain stand-in: without key items no two tuples are known to be equal; false. */
	public boolean IsEqualTuple(Fact tuple1, Fact tuple2, ContextBuilder contextBuilder) {
		return false;
	}

	public List<TupleKeyItem> getParsedPrimaryItems() {
		return parsedPrimaryItems;
	}
}
