// Stand-in for the maker's org.xbrl.word.common.db.impl.DefaultRuleLevel (library not served by any registry): the row
// of a rule level (the project's entity subclass maps the columns on its overriding getters), and its image.
package org.xbrl.word.common.db.impl;

import net.obsavex.xbrl.core.MsgLevel;

import org.xbrl.word.common.db.IRow;
import org.xbrl.word.common.db.IRuleLevel;

public class DefaultRuleLevel implements IRow, IRuleLevel {
	private String id;
	private String reportType;
	private String ruleId;
	private String ruleTitle;
	private String userRole;
	private String entityCode;
	private String newLevel;
	private String isPrefix;
	private String ruleGroup;
	private String deptCode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	@Override
	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleTitle() {
		return ruleTitle;
	}

	public void setRuleTitle(String ruleTitle) {
		this.ruleTitle = ruleTitle;
	}

	@Override
	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	@Override
	public String getEntityCode() {
		return entityCode;
	}

	public void setEntityCode(String entityCode) {
		this.entityCode = entityCode;
	}

	/** The level as text, a MsgLevel name such as "Warning". */
	public String getNewLevel() {
		return newLevel;
	}

	public void setNewLevel(String newLevel) {
		this.newLevel = newLevel;
	}

	public String getIsPrefix() {
		return isPrefix;
	}

	public void setIsPrefix(String isPrefix) {
		this.isPrefix = isPrefix;
	}

	@Override
	public String getRuleGroup() {
		return ruleGroup;
	}

	public void setRuleGroup(String ruleGroup) {
		this.ruleGroup = ruleGroup;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	/** isPrefix is "1", "true", "Y" or "yes". */
	@Override
	public boolean isPrefixRule() {
		String v = isPrefix == null ? "" : isPrefix.trim();
		return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
	}

	/** newLevel read as a MsgLevel name, in any letter case. */
	@Override
	public MsgLevel getMsgLevel() {
		if (newLevel == null)
			return null;
		for (MsgLevel level : MsgLevel.values()) {
			if (level.name().equalsIgnoreCase(newLevel.trim()))
				return level;
		}
		return null;
	}

	/** A detached copy of the row (no entity state), as the rule level center keeps it. */
	public DefaultRuleLevel createImage() {
		DefaultRuleLevel image = new DefaultRuleLevel();
		image.setId(getId());
		image.setReportType(getReportType());
		image.setRuleId(getRuleId());
		image.setRuleTitle(getRuleTitle());
		image.setUserRole(getUserRole());
		image.setEntityCode(getEntityCode());
		image.setNewLevel(getNewLevel());
		image.setIsPrefix(getIsPrefix());
		image.setRuleGroup(getRuleGroup());
		image.setDeptCode(getDeptCode());
		return image;
	}
}
