/*
 * Groups TagRows that share one MapTuple; collectIds gathers every MatchScore.tableIndex found in
 * the rows' cells.
 */
package net.obsavex.cloud.word.tagging;

import java.util.HashSet;
import java.util.Set;

import org.xbrl.word.template.mapping.MapTuple;

class TagRowGroup {
	Set<TagRow> rows = new HashSet<TagRow>();
	MapTuple tuple;
	Set<Integer> ids;

	/**
	 * Builds a new set on each call and leaves the ids field untouched.
	 */
	Set<Integer> collectIds() {
		Set<Integer> res = new HashSet<Integer>();
		for (TagRow row : this.rows) {
			for (CellMapping cell : row.cells) {
				if (cell.spans == null)
					continue;
				MatchScore[] score;
				int n= (score= cell.spans).length;
				for (int i= 0; i < n; i++) {
					MatchScore sp = score[i];
					res.add(sp.tableIndex);
				}
			}
		}
		return res;
	}

}
