/*
 * Maps one row of XDB_INDUSTRY, keyed by the industry code, with the Chinese industry name as its
 * only other column. Hibernate writes only the non-null columns on insert and only the changed
 * ones on update.
 */
package net.obsavex.cloud.word.model.xdb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * XDB_INDUSTRY 行业字典
 */
@Entity
@Table(name = "XDB_INDUSTRY", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbIndustry {

	/**
	 * 行业代码
	 */
	private String industryCode;

	/**
	 * 行业中文名称
	 */
	private String indZhCn;

	/**
	 * The key is at most 36 characters and never null, and it must be assigned before saving
	 * because no generator is declared.
	 */
	@Id
	@Column(name = "INDUSTRY_CODE", unique = true, nullable = false, length = 36)
	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	@Column(name = "IND_ZH_CN", length = 200)
	public String getIndZhCn() {
		return indZhCn;
	}

	public void setIndZhCn(String indZhCn) {
		this.indZhCn = indZhCn;
	}
}
