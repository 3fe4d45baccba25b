/*
 * Plain serializable holder of a user's login fields, with no mapping annotations, roles, email or
 * timestamps, so it can be kept apart from a Hibernate session; it holds values, not a link to the
 * row.
 */
package net.obsavex.cloud.word.model.base;

import java.io.Serializable;

/**
 * The part of a SysUser kept in the Redis user hash (keyed by user name) for login checks.
 */
public class SysUserInfo implements Serializable {

	/**
	 * Java serialization checks this number; changing it makes copies written under the old value
	 * fail to read back.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userName;
	private String nickName;
	private String pwd;
	private String telePhone;
	private String orgId;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
