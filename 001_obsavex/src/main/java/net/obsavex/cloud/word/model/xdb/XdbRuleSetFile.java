package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultRuleSetFile;

/**
 * This generated bean class XdbRuleSetFile matches the database
 * table XDB_RULE_SET_FILES 字段描述 : XDB 规则集映射表
 */
@Entity
@Table(name = "XDB_RULE_SET_FILES", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(XdbRuleSetFilePK.class)
public class XdbRuleSetFile extends DefaultRuleSetFile {

	/**
	 * 默认构造函数
	 */
	public XdbRuleSetFile() {
		// Maps XDB_RULE_SET_FILES directly with a composite key of rule id and rule set id; this
		// is the same table XdbRuleSet.ruleList writes.
		super();
	}

	public XdbRuleSetFile(String ruleId, String ruleSetId) {
		super();
		super.setRuleId(ruleId);
		super.setRuleSetId(ruleSetId);
	}

	/**
	 * @return String 字段描述 : 规则文件ID (主键)
	 * 
	 */
	@Override
	@Id
	@Column(name = "RULE_ID", nullable = false, length = 36)
	public String getRuleId() {
		// A blank rule id gives a new random UUID on each call, which would yield a key pointing
		// at no existing rule.
		if (!StringUtils.isBlank(super.getRuleId()))
			return super.getRuleId();
		return UUID.randomUUID().toString();
	}

	/**
	 * @param ruleId
	 *            字段描述 : 规则文件ID
	 */
	@Override
	public void setRuleId(String ruleId) {
		super.setRuleId(ruleId);
	}

	/**
	 * @return String 字段描述 : 规则集(主键)
	 * 
	 */
	@Override
	@Id
	@Column(name = "RULE_SET_ID", nullable = false, length = 36)
	public String getRuleSetId() {
		// The other half of the composite key has no fallback, so it must be set before saving.
		return super.getRuleSetId();
	}

	/**
	 * @param ruleURI
	 *            字段描述 : 规则集
	 */
	@Override
	public void setRuleSetId(String ruleURI) {
		super.setRuleSetId(ruleURI);
	}

}
