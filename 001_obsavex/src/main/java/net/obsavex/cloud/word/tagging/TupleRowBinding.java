package net.obsavex.cloud.word.tagging;

import org.xbrl.word.template.mapping.MapTuple;

/**
 * Binds a template row of a tuple group to the document rows (indexes into the fact rows) that
 * repeat the tuple.
 */
class TupleRowBinding {
	/**
	 * Plain fields, filled and read directly within the tagging package.
	 */
	int[] factRows;
	MapTuple tuple;
}
