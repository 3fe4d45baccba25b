// Stand-in for org.xbrl.word.template.mapping.ComplexRule, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.MsgLevel;

/** A cross-item rule of a mapping node: scenario condition, rule item and message level. */
public class ComplexRule {
	private String id;
	private String scenarioCondition;
	private String ruleItem;
	private MsgLevel msgLevel;
	private IMapInfo parent;

	public String getId() {
		return this.id;
	}

	public String getScenarioCondition() {
		return this.scenarioCondition;
	}

	public String getRuleItem() {
		return this.ruleItem;
	}

	public MsgLevel getMsgLevel() {
		return this.msgLevel;
	}

	public IMapInfo getParent() {
		return this.parent;
	}

	public void setParent(IMapInfo parent) {
		this.parent = parent;
	}
}
