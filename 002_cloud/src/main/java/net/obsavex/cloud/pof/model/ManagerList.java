/*
 * JPA entity for inter_manager_info, mapped through its getters. Each property is a plain column.
 * Dynamic insert and update make Hibernate send only non-null properties on insert and only
 * modified ones on update. The class has no equals or hashCode, so two instances with the same id
 * are still different Java objects.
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
 * 管理人接口数据 inter_manager_info: a fund manager as received from the registration system
 * (ManagerListServiceImpl turns each into cr_company, cr_company_info and sys_user rows).
 */
@Entity
@Table(name = "inter_manager_info", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ManagerList {

	private String id;
	private String userName; // 登录名
	private String password;
	private String orgCode; // 机构代码
	private String orgName; // 机构名称
	private String orgType; // 机构类型
	private String orgInfo;
	private String legRepName; // 法定代表人
	private String email;
	private String owner;
	private Date passDate; // 登记日期

	/**
	 * The key must be set by the caller before persisting, since no generator is declared.
	 */
	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "user_name", length = 100)
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Stored as whatever string is set; this class applies no transformation to it.
	 */
	@Column(name = "password", length = 100)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Column lengths here only shape generated DDL; nothing in the class enforces them on set.
	 */
	@Column(name = "org_code", length = 100)
	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	@Column(name = "org_name", length = 500)
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	@Column(name = "org_type", length = 50)
	public String getOrgType() {
		return orgType;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	@Column(name = "org_info", length = 500)
	public String getOrgInfo() {
		return orgInfo;
	}

	public void setOrgInfo(String orgInfo) {
		this.orgInfo = orgInfo;
	}

	@Column(name = "leg_rep_name", length = 200)
	public String getLegRepName() {
		return legRepName;
	}

	public void setLegRepName(String legRepName) {
		this.legRepName = legRepName;
	}

	@Column(name = "email", length = 200)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "owner", length = 100)
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Only the date part is stored, so a time of day on passDate is lost on a round trip through
	 * the database.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "pass_date")
	public Date getPassDate() {
		return passDate;
	}

	public void setPassDate(Date passDate) {
		this.passDate = passDate;
	}
}
