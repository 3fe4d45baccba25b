/*
 * JPA entity for the XDB_RULE_SETS table, built on DefaultRuleSet: each overridden getter only
 * adds column mapping and hands the value to the parent class. Because @Id sits on a getter,
 * Hibernate reads and writes every property through these accessors rather than through fields.
 * The set's rules are linked many-to-many to XdbGlobalRule through the XDB_RULE_SET_FILES join
 * table, and this class is the side that writes it.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultRuleSet;

/**
 * This generated bean class XdbRuleSet matches the database table
 * XDB_RULE_SETS 字段描述 : XDB 定义的规则集表
 */
@Entity
@Table(name = "XDB_RULE_SETS", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbRuleSet extends DefaultRuleSet {

	/**
	 * 规则集
	 */
	private Set<XdbGlobalRule> ruleList = new HashSet<XdbGlobalRule>();

	/**
	 * 默认构造函数
	 */
	public XdbRuleSet() {
		super();
	}


	/**
	 * This method returns the value of the database column XDB_RULE_SETS.RULE_SET_ID
	 * 
	 * @return String 字段描述 : 规则集
	 */
	@Override
	@Id
	@Column(name = "RULE_SET_ID", unique = true, nullable = false, length = 36)
	public String getRuleSetId() {
		// StringUtils.isBlank treats null, "" and whitespace such as " " alike, so any of them
		// falls through to a generated id.
		if (!StringUtils.isBlank(super.getRuleSetId()))
			return super.getRuleSetId();
		// The generated UUID is not written back to the field, so each call on a set with no
		// stored id returns a different string until setRuleSetId stores one.
		return UUID.randomUUID().toString();
	}

	/**
	 * This method sets the value to the database column XDB_RULE_SETS.RULE_SET_ID
	 * 
	 * @param ruleSetId
	 *            字段描述 : 规则集
	 */
	@Override
	public void setRuleSetId(String ruleSetId) {
		super.setRuleSetId(ruleSetId);
	}

	@Override
	@Column(name = "REPORT_TYPE", length = 500)
	public String getReportType() {
		return super.getReportType();
	}

	@Override
	public void setReportType(String reportType) {
		super.setReportType(reportType);
	}

	@Override
	@Column(name = "INDUSTRY_CODE", length = 20)
	public String getIndustryCode() {
		return super.getIndustryCode();
	}

	@Override
	public void setIndustryCode(String industryCode) {
		super.setIndustryCode(industryCode);
	}
	
	/**
	 * 制定版本日期
	 */
	@Override
	@Column(name = "VERSION_DATE", length = 20)
	public String getVersionDate() {
		return super.getVersionDate();
	}

	@Override
	public void setVersionDate(String versionDate) {
		super.setVersionDate(versionDate);
		
	}

	@Override
	@Column(name = "RULE_SET_DESC", length = 500)
	public String getRuleSetDesc() {
		return super.getRuleSetDesc();
	}

	@Override
	public void setRuleSetDesc(String ruleSetDesc) {
		super.setRuleSetDesc(ruleSetDesc);
	}

	/**
	 * 是否使用默认规则集
	 */
	@Override
	@Column(name = "USE_DEFAULT_SET", length = 1)
	public String getUseDefaultSet() {
		return super.getUseDefaultSet();
	}

	@Override
	public void setUseDefaultSet(String useDefaultSet) {
		super.setUseDefaultSet(useDefaultSet);
	}

	/**
	 * @return Set<XdbGlobalRule> 字段描述 : 规则集以及规则映射表
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "XDB_RULE_SET_FILES", joinColumns = { @JoinColumn(name = "RULE_SET_ID") }, inverseJoinColumns = { @JoinColumn(name = "RULE_ID") }, uniqueConstraints = { @UniqueConstraint(columnNames = {
			"RULE_SET_ID", "RULE_ID" }) })
	public Set<XdbGlobalRule> getRuleList() {
		// XdbGlobalRule.getRuleSetList is mappedBy "ruleList", so join-table rows are written only
		// from changes to this set. The unique constraint on RULE_SET_ID and RULE_ID rejects the
		// same rule twice in one set.
		return ruleList;
	}

	/**
	 * @param ruleList
	 *            字段描述 : 规则集以及规则映射表
	 */
	public void setRuleList(Set<XdbGlobalRule> ruleList) {
		// Passing a new set replaces the collection Hibernate tracks for this link, instead of
		// changing its contents.
		this.ruleList = ruleList;
	}


	/**
	 * @return String 字段描述 : 部门编号
	 * 
	 */
	@Override
	@Transient
	@Column(name = "DEPT_CODE", length = 50)
	public String getDeptCode() {
		// @Transient takes precedence over @Column here, so the department code stays in memory
		// and is never read from or written to DEPT_CODE.
		return super.getDeptCode();
	}

	/**
	 * @param deptCode
	 *            字段描述 : 部门编号
	 */
	@Override
	public void setDeptCode(String deptCode) {
		super.setDeptCode(deptCode);
	}
	
}
