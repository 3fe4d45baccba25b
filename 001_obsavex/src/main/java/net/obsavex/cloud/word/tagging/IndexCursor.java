/*
 * Pairs a fixed source index with a mutable current index that starts at zero.
 */
package net.obsavex.cloud.word.tagging;

class IndexCursor {
	final int sourceIndex;
	int currentIndex;

	IndexCursor(int sourceIndex) {
		super();
		this.sourceIndex = sourceIndex;
	}
}
