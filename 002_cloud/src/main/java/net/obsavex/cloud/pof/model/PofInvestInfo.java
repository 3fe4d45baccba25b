/*
 * JPA entity for pof_invest_info, mapped through its getters, with one row per id. Hibernate
 * inserts only non-null properties and updates only the ones that changed. There is no equals or
 * hashCode override, so comparison is by object identity even for rows with the same id.
 */
package net.obsavex.cloud.pof.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 投资者信息 pof_invest_info: an investor of a manager's funds for one report date.
 */
@Entity
@Table(name = "pof_invest_info", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofInvestInfo {

	private String id;
	private String certificateId; // 证件号码
	private String certificateType; // 证件类型
	private String companyId; // 管理人
	private Date reportDate; // 报告日期
	private String email;
	private String telePhone;
	private String name; // 投资者名称
	private String secName;
	private String stockCode; // 产品代码
	private String stockCodes; // 持有产品代码，|分隔
	private String fundCodes;

	/**
	 * No generator is declared, so the caller supplies the 36-character id.
	 */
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

	/**
	 * DATE keeps only the day; a report date set with a time of day comes back at midnight after a
	 * reload.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "report_date")
	public Date getReportDate() {
		return reportDate;
	}

	public void setReportDate(Date reportDate) {
		this.reportDate = reportDate;
	}

	@Column(name = "email", length = 200)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "telephone", length = 50)
	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	@Column(name = "name", length = 200)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "sec_name", length = 200)
	public String getSecName() {
		return secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	/**
	 * stockCode holds one code and stockCodes a joined list; they are separate columns and nothing
	 * here keeps them consistent.
	 */
	@Column(name = "stock_code", length = 50)
	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	/**
	 * At 4000 characters the joined list has room for many codes, but the length only affects
	 * generated DDL and is not checked here.
	 */
	@Column(name = "stock_codes", length = 4000)
	public String getStockCodes() {
		return stockCodes;
	}

	public void setStockCodes(String stockCodes) {
		this.stockCodes = stockCodes;
	}

	/**
	 * fundCodes is a separate 4000-character text column with no format rule in this class.
	 */
	@Column(name = "fund_codes", length = 4000)
	public String getFundCodes() {
		return fundCodes;
	}

	public void setFundCodes(String fundCodes) {
		this.fundCodes = fundCodes;
	}
}
