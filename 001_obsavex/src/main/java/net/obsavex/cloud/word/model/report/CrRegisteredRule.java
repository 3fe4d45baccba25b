/*
 * JPA entity for cr_registered_rule, keyed by a reg_id of up to 38 characters. It links a rule
 * code, target role, registering user, rule group and template id with a title.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 周期性报告提醒
 * 
 * 
 */
@Entity
@Table(name = "cr_registered_rule", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRegisteredRule {

	private String regId;
	private String regCode;
	private String targetRole;
	private String regUser;
	private Integer ruleGroup;
	private String templateId;

	private String title;

	/**
	 * Codes longer than 10 characters do not fit the reg_code column.
	 */
	@Column(name = "reg_code", length = 10)
	public String getRegCode() {
		return regCode;
	}

	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}

	@Column(name = "rule_group")
	public Integer getRuleGroup() {
		return ruleGroup;
	}

	/**
	 * Turns null into 0. Because the mapping sits on the getters, Hibernate also loads rows
	 * through this setter, so a NULL rule_group column reads back as 0.
	 */
	public void setRuleGroup(Integer ruleGroup) {
		this.ruleGroup = ruleGroup == null ? 0 : ruleGroup;
	}

	@Column(name = "reg_user", length = 38)
	public String getRegUser() {
		return regUser;
	}

	public void setRegUser(String regUser) {
		this.regUser = regUser;
	}

	@Column(name = "target_role", length = 20)
	public String getTargetRole() {
		return targetRole;
	}

	public void setTargetRole(String targetUser) {
		this.targetRole = targetUser;
	}

	@Id
	@Column(name = "reg_id", length = 38)
	public String getRegId() {
		return regId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	/**
	 * The title property maps to the reg_title column, not to a column named title.
	 */
	@Column(name = "reg_title", length = 200)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "template_id", length = 38)
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

}
