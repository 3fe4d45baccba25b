// Stand-in for org.xbrl.word.template.mapping.SimpleRuleExecutor, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.Fact;

import org.xbrl.word.tagging.IContentControl;

/**
 * Runs the simple rules of mapped items on their facts for a builder. Plain stand-in: no rule is
 * checked, so the builder and scenario conditions are not kept.
 */
public class SimpleRuleExecutor {
	public SimpleRuleExecutor(Object builder) {
	}

	public void setScenarioConditions(String[] scenarioConditions) {
	}

	/** Plain stand-in: no rule is checked. */
	public void check(MapItemType item, Fact fact, IContentControl control) {
	}

	/** Plain stand-in: no rule is checked. */
	public void checkLast() {
	}
}
