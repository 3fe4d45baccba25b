/*
 * Accumulates the match score of one row in one table. Instances are keyed by table and row index,
 * so they work as map or set keys. copyKey creates an empty score with the same key, and merge
 * adds another score's totals into this one.
 */
package net.obsavex.cloud.word.tagging;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格中指定行
 */
class MatchScore {
	int tableIndex;
	int rowIndex;
	private int matchScore;
	private Map<CellPosition, Double> matchedCells = new HashMap<CellPosition, Double>();
	int mismatchCount;
	double weightSum;

	/**
	 * Adds the matched points, weightSum times 100 and every recorded cell degree, then truncates.
	 * For example, one matched cell at 0.5 with weightSum 0.2 gives 50 + 20 + 0.5 = 70.
	 */
	int totalScore() {
		double score = matchScore + weightSum * 100;
		for (Double v : matchedCells.values())
			score += v.doubleValue();
		return (int) score;
	}

	boolean hasMatches() {
		return matchScore > 0;
	}

	boolean hasMismatches() {
		return mismatchCount > 0;
	}

	void merge(MatchScore ms) {
		this.matchScore += ms.matchScore;
		this.matchedCells.putAll(ms.matchedCells);
		this.mismatchCount += ms.mismatchCount;
		this.weightSum += ms.weightSum;
	}

	/**
	 * 
	 * @param cell
	 * @param matchDegree
	 *            匹配程度
	 */
	void addCell(CellPosition cell, boolean matched, double matchDegree) {
		// A cell that is already present earns no new points, but its degree is overwritten.
		// Mismatched cells are recorded as well, so their degree still counts toward totalScore.
		if (matched) {
			if (!matchedCells.containsKey(cell)) {
				matchScore += 100 * matchDegree;
			}
		}
		if (!matched)
			mismatchCount++;
		matchedCells.put(cell, matchDegree);
	}

	void addCell(CellPosition cell, boolean matched) {
		addCell(cell, matched, 1);
	}

	@Override
	public int hashCode() {
		return tableIndex * 31 + rowIndex;
	}

	MatchScore copyKey() {
		return new MatchScore(this.tableIndex, this.rowIndex);
	}

	MatchScore(int tableIndex, int rowIndex) {
		super();
		this.tableIndex = tableIndex;
		this.rowIndex = rowIndex;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || hashCode() != obj.hashCode())
			return false;
		if (obj instanceof MatchScore) {
			MatchScore a = (MatchScore) obj;
			if (this.tableIndex == a.tableIndex && this.rowIndex == a.rowIndex)
				return true;
		}
		return false;
	}
}
