/*
 * Plain transfer object for company data with no persistence mapping. CrCompany.clone and
 * CrCompany.createSelectableComp fill it from the entity. The name and audit fields and indZhCn
 * have no source in the entity and stay null unless a caller sets them. The type label is computed
 * on each read from the numeric type.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import net.obsavex.cloud.word.util.StringUtil;

public class CrCompanyVO {

	private String id;

	private Integer type;

	private String neeqCode;

	private String neeqName;

	private Date ssdate;

	private Date createdDate;
	
	private String typeName;

	private String indZhCn;
	
	private String industryCode;
	
	private String mainAccId;

	private String agencyId;
	
	/**
	 * None of these three is filled by CrCompany.clone.
	 */
	private String mainAccName;
	private String agencyName;
	private String auditUser;
	
	

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getNeeqCode() {
		return neeqCode;
	}

	public void setNeeqCode(String neeqCode) {
		this.neeqCode = neeqCode;
	}

	public String getNeeqName() {
		return neeqName;
	}

	public void setNeeqName(String neeqName) {
		this.neeqName = neeqName;
	}

	public Date getSsdate() {
		return ssdate;
	}

	public void setSsdate(Date ssdate) {
		this.ssdate = ssdate;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getMainAccId() {
		return mainAccId;
	}

	public void setMainAccId(String mainAccId) {
		this.mainAccId = mainAccId;
	}

	public String getAgencyId() {
		return agencyId;
	}

	public void setAgencyId(String agencyId) {
		this.agencyId = agencyId;
	}

	public String getMainAccName() {
		return mainAccName;
	}

	public void setMainAccName(String mainAccName) {
		this.mainAccName = mainAccName;
	}

	public String getAgencyName() {
		return agencyName;
	}

	public void setAgencyName(String agencyName) {
		this.agencyName = agencyName;
	}
	
	public String getAuditUser() {
		return auditUser;
	}

	public void setAuditUser(String auditUser) {
		this.auditUser = auditUser;
	}

	/**
	 * Derived on every call. A type of 3 is looked up as key "3" through
	 * StringUtil.getCompanyTypeNameByKey, and a null type gives null. The typeName field written
	 * by setTypeName is never read back.
	 */
	public String getTypeName() {
		return type != null ? StringUtil.getCompanyTypeNameByKey(type.toString()) : null;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getIndZhCn() {
		return indZhCn;
	}

	public void setIndZhCn(String indZhCn) {
		this.indZhCn = indZhCn;
	}

}
