/*
 * Maps rows of pof_stock_template, one per fund type string, to a JPA entity. Each row holds an
 * industry label, a show-template flag, an ignored-report string and a fund mark. All members are
 * plain accessors, and the annotations on the getters give property access.
 */
package net.obsavex.cloud.pof.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 	基金类型表
 *
 */
@Entity
@Table(name = "pof_stock_template", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofStockTemplate {

	private String fundType;
	private String industry;
	private Boolean showTemplate;
	private String ignoredReport;
	private Integer fundMark; // 基金标记
	
	/**
	 * fund_type is the primary key, non-null and at most 200 characters long, so each fund type
	 * has at most one row.
	 */
	@Id
	@Column(name="fund_type", unique=true, nullable=false, length=200)
	public String getFundType() {
		return fundType;
	}


	public void setFundType(String fundType) {
		this.fundType = fundType;
	}

	@Column(name="industry", length=200)
	public String getIndustry() {
		return industry;
	}


	public void setIndustry(String industry) {
		this.industry = industry;
	}

	/**
	 * A Boolean wrapper allows three states: true, false and null. DynamicInsert leaves a null
	 * value out of the insert.
	 */
	@Column(name="show_template")
	public Boolean getShowTemplate() {
		return showTemplate;
	}



	public void setShowTemplate(Boolean showTemplate) {
		this.showTemplate = showTemplate;
	}

	@Column(name="ignored_report", length=100)
	public String getIgnoredReport() {
		return ignoredReport;
	}

	public void setIgnoredReport(String ignoredReport) {
		this.ignoredReport = ignoredReport;
	}
	
	@Column(name="fund_mark")
	public Integer getFundMark() {
		return fundMark;
	}

	public void setFundMark(Integer fundMark) {
		this.fundMark = fundMark;
	}
	
	
}
