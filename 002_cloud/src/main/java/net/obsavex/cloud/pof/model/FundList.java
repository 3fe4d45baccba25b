/*
 * A Hibernate entity for table inter_fund_info, with one row per fund holding its codes, its
 * types, its key dates, its paid-in capital, its custodian and its status flags. Because @Id sits
 * on a field, Hibernate maps through the fields and bypasses the setters when it loads rows.
 * DynamicInsert and DynamicUpdate make the generated SQL include only non-null columns on insert
 * and only changed columns on update. isFundInUse and noMarkUp read the status fields, while
 * dataFrom lives only in memory.
 */
package net.obsavex.cloud.pof.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "inter_fund_info", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class FundList {
	/**
	 * There is no generator, so the id must be set before the entity is saved.
	 */
	@Id
	@Column(name = "id", unique = true, nullable = false)
	private String id;
	@Column(name = "detail_invest_type")
	private String detailInvestType;
	public Date getPassDate() {
		return passDate;
	}

	public void setPassDate(Date passDate) {
		this.passDate = passDate;
	}

	public Date getProductDueDate() {
		return productDueDate;
	}

	public void setProductDueDate(Date productDueDate) {
		this.productDueDate = productDueDate;
	}

	public Date getDatetimeOfEstablishment() {
		return datetimeOfEstablishment;
	}

	public void setDatetimeOfEstablishment(Date datetimeOfEstablishment) {
		this.datetimeOfEstablishment = datetimeOfEstablishment;
	}

	/**
	 * Mapped to column TA_CODE; the getter and setter are named getTACode and setTACode.
	 */
	@Column(name = "TA_CODE")
	private String TACode;
	@Column(name = "fund_code")
	private String fundCode;
	@Column(name = "fund_invest_type")
	private String fundInvestType;
	@Column(name = "manage_type")
	private String manageType;
	@Column(name = "operation_mode")
	private String operationMode;
	/**
	 * TemporalType.DATE keeps only the calendar date, so any time of day on this value and the
	 * other DATE fields is lost on save.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "pass_date")	
	private Date passDate;

	@Column(name = "product_full_name")
	private String productFullName;

	@Column(name = "user_id")
	private String userId;
	//实缴资本
	@Column(name = "paid_in_capital")
	private Float paidInCapital;

	@Temporal(TemporalType.DATE)
	@Column(name = "product_due_date")
	private Date productDueDate;

	@Temporal(TemporalType.DATE)
	@Column(name = "datetime_of_establishment")
	private Date datetimeOfEstablishment;

	@Column(name = "custodian_name")
	private String custodianName;
	
	@Temporal(TemporalType.DATE)
	@Column(name = "liquidation_date")
	private Date liquidationDate;

	@Column(name="fund_status")
	private String fundStatus;
	
	@Column(name="makeup_status")
	private String makeupStatus;
	
	/**
	 * Not saved to the table; callers set it to record where a row came from.
	 */
	@Transient
	private String dataFrom;
	
	@Transient
	public String getDataFrom() {
		return dataFrom;
	}
	public void setDataFrom(String dataFrom) {
		this.dataFrom = dataFrom;
	}
	public String getCustodianName() {
		return custodianName;
	}
	public void setCustodianName(String custodianName) {
		this.custodianName = custodianName;
	}
	public Float getPaidInCapital() {
		return paidInCapital;
	}

	public void setPaidInCapital(Float paidInCapital) {
		this.paidInCapital = paidInCapital;
	}
	
	public String getDetailInvestType() {
		return detailInvestType;
	}

	public void setDetailInvestType(String detailInvestType) {
		this.detailInvestType = detailInvestType;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getFundInvestType() {
		return fundInvestType;
	}

	public void setFundInvestType(String fundInvestType) {
		this.fundInvestType = fundInvestType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getManageType() {
		return manageType;
	}

	public void setManageType(String manageType) {
		this.manageType = manageType;
	}

	public String getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public String getProductFullName() {
		return productFullName;
	}

	public void setProductFullName(String productFullName) {
		// Turns the entities "&#40;" and "&#41;" back into parentheses, so "Fund A&#40;1&#41;" is
		// stored as "Fund A(1)". Rows loaded by Hibernate fill the field directly, so they skip
		// this step.
		if(productFullName!=null){
			productFullName=productFullName.replaceAll("&#40;", "(").replaceAll("&#41;", ")");
		}
		this.productFullName = productFullName;
	}

	public String getTACode() {
		return TACode;
	}

	public void setTACode(String tACode) {
		TACode = tACode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getLiquidationDate() {
		return liquidationDate;
	}

	public void setLiquidationDate(Date liquidationDate) {
		this.liquidationDate = liquidationDate;
	}

	public String getFundStatus() {
		return fundStatus;
	}

	public void setFundStatus(String fundStatus) {
		this.fundStatus = fundStatus;
	}
	
	@Transient
	public boolean isFundInUse(){
		// A status that is null, empty, "1" or "FS01" counts as in use, while any other value,
		// such as "FS02", does not.
		if(StringUtils.isEmpty(fundStatus) || "1".equals(fundStatus) || "FS01".equals(fundStatus))return true;
		else {
			return false;
		}
	}
	
	@Transient
	public boolean noMarkUp(){
		// True only for the exact value "N"; a null or empty makeupStatus gives false.
		return "N".equals(makeupStatus);
	}

	public String getMakeupStatus() {
		return makeupStatus;
	}

	public void setMakeupStatus(String makeupStatus) {
		this.makeupStatus = makeupStatus;
	}

}
