/*
 * Pairs index numbers with one IMapInfo; TagRow.getSpanColumns reads the indexes.
 */
package net.obsavex.cloud.word.tagging;

import org.xbrl.word.template.mapping.IMapInfo;

class TagSpan {
	int[] indexes;
	IMapInfo info;
}
