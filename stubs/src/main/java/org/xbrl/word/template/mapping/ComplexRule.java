// Stand-in for org.xbrl.word.template.mapping.ComplexRule, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import net.obsavex.xbrl.core.MsgLevel;

/**
 * A cross-item rule of a mapping node: scenario condition, rule item and message level. Plain stand-in: rules come
 * from mapping files, which are not read here, so only the parent callers set is kept.
 */
public class ComplexRule {
	private IMapInfo parent;

	public String getId() {
		return null;
	}

	public String getScenarioCondition() {
		return null;
	}

	public String getRuleItem() {
		return null;
	}

	public MsgLevel getMsgLevel() {
		return null;
	}

	public IMapInfo getParent() {
		return this.parent;
	}

	public void setParent(IMapInfo parent) {
		this.parent = parent;
	}
}
