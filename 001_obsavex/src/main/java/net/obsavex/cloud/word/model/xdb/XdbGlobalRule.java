package net.obsavex.cloud.word.model.xdb;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultGlobalRule;

/**
 * This generated bean class XdbGlobalRule matches the database table
 * XDB_GLOBAL_RULES 字段描述 : XDB RULE 文件表
 */
@Entity
@Table(name = "XDB_GLOBAL_RULES", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbGlobalRule extends DefaultGlobalRule {

	/**
	 * 规则内容
	 */
	private byte[] ruleContent;

	/**
	 * 所属规则集
	 */
	private Set<XdbRuleSet> ruleSetList = new HashSet<XdbRuleSet>();

	/**
	 * 默认构造函数
	 */
	public XdbGlobalRule() {
		// Entity for XDB_GLOBAL_RULES; id, URI, industry code and description live in
		// DefaultGlobalRule.
		super();
	}
    
	/**
	 * Builds a rule without ruleContent, leaving the large binary column empty.
	 */
	public XdbGlobalRule(String ruleId, String ruleURI, String industryCode, String ruleDesc) {
		super();
		super.setIndustryCode(industryCode);
		super.setRuleDesc(ruleDesc);
		super.setRuleId(ruleId);
		super.setRuleURI(ruleURI);
	}

	 /**
	  * This method returns the value of the database column
	  * XDB_GLOBAL_RULES.RULE_ID
	  * 
	  * @return String 字段描述 : 规则文件ID
	  */
	 @Override
	 @Id
	 @Column(name = "RULE_ID", unique = true, nullable = false, length = 36)
	 public String getRuleId() {
		 // A blank stored id gives a new unsaved random UUID on each call, so the key is stable
		 // only after setRuleId.
		 if (!StringUtils.isBlank(super.getRuleId()))
			 return super.getRuleId();
		 return UUID.randomUUID().toString();
	 }
    
	/**
	 * This method sets the value to the database column
	 * XDB_GLOBAL_RULES.RULE_ID
	 * 
	 * @param ruleId
	 *            字段描述 : 规则文件ID
	 */
	@Override
	public void setRuleId(String ruleId) {
		super.setRuleId(ruleId);
	}

	/**
	 * @return String 字段描述 : 规则文件路径
	 * 
	 */
	@Override
	@Column(name = "RULE_URI", length = 500)
	public String getRuleURI() {
		return super.getRuleURI();
	}

	/**
	 * @param ruleURI
	 *            字段描述 : 规则文件路径
	 */
	@Override
	public void setRuleURI(String ruleURI) {
		super.setRuleURI(ruleURI);
	}

	/**
	 * @return String 字段描述 : 所属行业编码
	 * 
	 */
	@Override
	@Column(name = "INDUSTRY_CODE", length = 20)
	public String getIndustryCode() {
		return super.getIndustryCode();
	}

	/**
	 * @param industryCode
	 *            字段描述 : 所属行业编码
	 */
	@Override
	public void setIndustryCode(String industryCode) {
		super.setIndustryCode(industryCode);
	}

	/**
	 * @return String 字段描述 : 规则描述
	 * 
	 */
	@Override
	@Column(name = "RULE_DESC", length = 500)
	public String getRuleDesc() {
		return super.getRuleDesc();
	}

	/**
	 * @param ruleDesc
	 *            字段描述 : 规则描述
	 */
	@Override
	public void setRuleDesc(String ruleDesc) {
		super.setRuleDesc(ruleDesc);
	}

	/**
	 * @return byte[] 字段描述 : 规则内容
	 */
	@Column(name = "RULE_CONTENT", length = 20000000)
	public byte[] getRuleContent() {
		return ruleContent;
	}

	/**
	 * @param ruleContent
	 *            字段描述 : 规则内容
	 */
	public void setRuleContent(byte[] ruleContent) {
		// Keeps a private copy of the bytes, so the caller's array can be reused safely; null
		// stays null.
		this.ruleContent = (ruleContent != null ? Arrays.copyOf(ruleContent,
				ruleContent.length) : null);
	}

	/**
	 * @return Set<XdbRuleSet> 字段描述 : 所属规则集
	 */
	@ManyToMany(mappedBy = "ruleList", fetch = FetchType.LAZY)
	public Set<XdbRuleSet> getRuleSetList() {
		return ruleSetList;
	}

	/**
	 * @param ruleSetList
	 *            字段描述 : 所属规则集
	 */
	public void setRuleSetList(Set<XdbRuleSet> ruleSetList) {
		this.ruleSetList = ruleSetList;
	}

}
