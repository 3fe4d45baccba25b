// Stand-in for the maker's org.xbrl.word.common.db.impl.RuleLevelCenter (library not served by any registry): the rule
// levels in force, looked up by entity, report type and rule id.
package org.xbrl.word.common.db.impl;

import java.util.ArrayList;
import java.util.List;

import org.xbrl.word.common.db.IRuleLevel;

public class RuleLevelCenter {
	private volatile List<IRuleLevel> ruleLevels = new ArrayList<IRuleLevel>();

	public void setRuleLevels(List<IRuleLevel> ruleLevels) {
		this.ruleLevels = ruleLevels != null ? new ArrayList<IRuleLevel>(ruleLevels) : new ArrayList<IRuleLevel>();
	}

	/**
	 * Every level for the entity and report type (levels without entity code or report type apply to all); with a
	 * rule id, only the levels of that rule (exact id, or a prefix level the id starts with).
	 */
	public List<IRuleLevel> findAll(String entityCode, String reportType, String ruleId) {
		List<IRuleLevel> found = new ArrayList<IRuleLevel>();
		for (IRuleLevel level : ruleLevels) {
			String id = level.getRuleId();
			if (ruleId != null && (id == null || !(id.equals(ruleId) || level.isPrefixRule() && ruleId.startsWith(id))))
				continue;
			String entity = level.getEntityCode();
			String type = level.getReportType();
			if (entity != null && entity.length() > 0 && !entity.equals(entityCode))
				continue;
			if (type != null && type.length() > 0 && !type.equals(reportType))
				continue;
			found.add(level);
		}
		return found;
	}

	/**
	 * The level for the rule: a level whose rule id equals the rule id (or, for a prefix level, starts it) and whose
	 * entity code and report type are empty or equal. A level for the entity wins over one for every entity, then
	 * one for the report type, then an exact rule id over a prefix; null when none applies.
	 */
	public IRuleLevel find(String entityCode, String reportType, String ruleId) {
		if (ruleId == null)
			return null;
		IRuleLevel best = null;
		int bestScore = -1;
		for (IRuleLevel level : ruleLevels) {
			String id = level.getRuleId();
			if (id == null || id.length() == 0)
				continue;
			boolean exact = id.equals(ruleId);
			if (!exact && !(level.isPrefixRule() && ruleId.startsWith(id)))
				continue;
			String entity = level.getEntityCode();
			String type = level.getReportType();
			boolean anyEntity = entity == null || entity.length() == 0;
			boolean anyType = type == null || type.length() == 0;
			if (!anyEntity && !entity.equals(entityCode))
				continue;
			if (!anyType && !type.equals(reportType))
				continue;
			int score = (anyEntity ? 0 : 4) + (anyType ? 0 : 2) + (exact ? 1 : 0);
			if (score > bestScore) {
				best = level;
				bestScore = score;
			}
		}
		return best;
	}
}
