package net.obsavex.cloud.word.model.xdb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultRuleLevel;

/**
 * This generated bean class XdbRuleLevel matches the database table
 * xdb_rule_level 字段描述 : 数据校验规则定义表
 */
@Entity
@Table(name = "xdb_rule_level", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbRuleLevel extends DefaultRuleLevel {


	/**
	 * This method returns the value of the database column
	 * xdb_rule_level.r_id
	 * 
	 * @return String
	 */
	@Override
	@Id
	@Column(name = "r_id", unique = true, nullable = false, length = 36)
	public String getId() {
		// Entity for xdb_rule_level, mapping a per-rule level over DefaultRuleLevel; only getters
		// are overridden, so the setters come from the parent unchanged.
		return super.getId();
	}

	/**
	 * @return String 字段描述 : 行业类型
	 * 
	 */
	@Override
	@Column(name = "report_type", length = 20)
	public String getReportType() {
		// report_type is limited to 20 characters.
		return super.getReportType();
	}

	/**
	 * @return String 字段描述 : 规则ID
	 * 
	 */
	@Override
	@Column(name = "rule_id", length = 100)
	public String getRuleId() {
		return super.getRuleId();
	}

	/**
	 * @return String 字段描述 : 规则说明
	 * 
	 */
	@Override
	@Column(name = "rule_title", length = 200)
	public String getRuleTitle() {
		return super.getRuleTitle();
	}

	/**
	 * @return String 字段描述 : 用户角色
	 * 
	 */
	@Override
	@Column(name = "user_role", length = 500)
	public String getUserRole() {
		return super.getUserRole();
	}

	/**
	 * @return String 字段描述 : 机构代码
	 * 
	 */
	@Override
	@Column(name = "entity_code", length = 30)
	public String getEntityCode() {
		return super.getEntityCode();
	}

	/**
	 * @return String 字段描述 : 新规则级别
	 * 
	 */
	@Override
	@Column(name = "new_level", length = 10)
	public String getNewLevel() {
		// new_level holds up to 10 characters.
		return super.getNewLevel();
	}

	/**
	 * @return String 字段描述 : 是否是扩展集
	 * 
	 */
	@Override
	@Column(name = "is_prefix", length = 30)
	public String getIsPrefix() {
		// is_prefix is mapped as text of up to 30 characters, not as a boolean.
		return super.getIsPrefix();
	}

	/**
	 * @return String 字段描述 : 规则组ID
	 * 
	 */
	@Override
	@Column(name = "rule_group", length = 255)
	public String getRuleGroup() {
		return super.getRuleGroup();
	}
	
	/**
	 * @return String 字段描述 : 部门编号
	 * 
	 */
	@Override
	@Transient
	@Column(name = "DEPT_CODE", length = 50)
	public String getDeptCode() {
		// Transient, so DEPT_CODE is not saved for rule levels even though a column name is given.
		return super.getDeptCode();
	}
}
