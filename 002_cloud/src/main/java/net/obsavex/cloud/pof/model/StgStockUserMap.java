/*
 * JPA entity for stg_stock_user_map, one row per id, mapped through its getters. Dynamic insert
 * and update limit Hibernate's SQL to non-null or changed columns. It is Serializable and has no
 * equals or hashCode override, so equality is object identity.
 */
package net.obsavex.cloud.pof.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 投资者产品暂存 stg_stock_user_map: an investor holding a fund on a report date; also kept in Redis.
 */
@Entity
@Table(name = "stg_stock_user_map", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StgStockUserMap implements Serializable {

	/**
	 * The fixed version lets earlier serialized forms be read back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String certificateId; // 证件号码
	private String certificateType; // 证件类型
	private String companyId; // 管理人
	private java.sql.Date reportDate; // 报告日期
	/**
	 * The column is fund_code of length 50, the same length as stock_code in the other staging
	 * entity.
	 */
	private String fundCode; // 产品代码
	private String fundName; // 产品名称

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "certificate_id", length = 100)
	public String getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}

	@Column(name = "certificate_type", length = 20)
	public String getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}

	@Column(name = "company_id", length = 36)
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	@Column(name = "report_date")
	public java.sql.Date getReportDate() {
		return reportDate;
	}

	public void setReportDate(java.sql.Date reportDate) {
		this.reportDate = reportDate;
	}

	@Column(name = "fund_code", length = 50)
	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	@Column(name = "fund_name", length = 500)
	public String getFundName() {
		return fundName;
	}

	public void setFundName(String fundName) {
		this.fundName = fundName;
	}
}
