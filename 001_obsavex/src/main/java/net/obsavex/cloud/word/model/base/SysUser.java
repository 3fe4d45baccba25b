/*
 * Maps the sys_user table as a Hibernate entity holding login and contact columns, status, create
 * and update times, and the role set from sys_user_role. Roles are eager and each role's
 * permissions are eager too, while a permission's users are lazy, so loading a user stops at
 * permissions. With dynamic insert and update, Hibernate leaves null properties out of inserts and
 * writes only changed columns on update.
 */
package net.obsavex.cloud.word.model.base;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 系统用户 sys_user; the roles are linked through sys_user_role (syuser_id, syrole_id).
 */
@Entity
@Table(name = "sys_user", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SysUser {

	private String id;
	private String userName;
	private String nickName;
	private String pwd;
	private String email;
	private String telePhone;
	private String orgId;
	private String status;
	private Date createDateTime;
	private Date updateDateTime;
	/**
	 * Starts empty; the full constructor replaces it with whatever set it is given, null included.
	 */
	private Set<SysRole> syroles = new HashSet<SysRole>(0);

	public SysUser() {
	}

	/**
	 * Parameters come in a different order from the fields (both times right after id, pwd before
	 * nickName); email, telePhone, orgId and status stay null.
	 */
	public SysUser(String id, Date createDateTime, Date updateDateTime, String userName, String pwd,
			String nickName, Set<SysRole> syroles) {
		this.id = id;
		this.createDateTime = createDateTime;
		this.updateDateTime = updateDateTime;
		this.userName = userName;
		this.pwd = pwd;
		this.nickName = nickName;
		this.syroles = syroles;
	}

	/**
	 * No generator is declared, so the 36-character key must be set by the caller before save.
	 */
	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "username", length = 100)
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "nickname", length = 200)
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	@Column(name = "pwd", length = 100)
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	@Column(name = "email", length = 200)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "tele_phone", length = 50)
	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	@Column(name = "org_id", length = 36)
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@Column(name = "status", length = 10)
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stored as a timestamp with time of day; nothing in this class fills it in, so the caller
	 * sets both times.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "createdatetime", length = 7)
	public Date getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Date createDateTime) {
		this.createDateTime = createDateTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "updatedatetime", length = 7)
	public Date getUpdateDateTime() {
		return updateDateTime;
	}

	public void setUpdateDateTime(Date updateDateTime) {
		this.updateDateTime = updateDateTime;
	}

	/**
	 * Loaded with the user, since the realms read the roles (and their permissions) after the
	 * session that loaded the user is closed.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "sys_user_role", joinColumns = { @JoinColumn(name = "syuser_id") },
			inverseJoinColumns = { @JoinColumn(name = "syrole_id") })
	public Set<SysRole> getSyroles() {
		// Returns the live set, not a copy; adding or removing a SysRole here writes sys_user_role
		// rows on flush, and SysRole's id-based equals keeps one entry per role id.
		return syroles;
	}

	public void setSyroles(Set<SysRole> syroles) {
		this.syroles = syroles;
	}
}
