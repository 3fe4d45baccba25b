/*
 * Maps the sys_role table as a Hibernate entity with a name, a token and the permissions from
 * sys_role_permission, a link this side owns. Equality rests on the id alone.
 */
package net.obsavex.cloud.word.model.base;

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

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 角色 sys_role; the permissions are linked through sys_role_permission (syrole_id,
 * sypermission_id).
 */
@Entity
@Table(name = "sys_role", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SysRole {

	private String id;
	private String roleName;
	private String token;
	private Set<SysPermission> sypermissions = new HashSet<SysPermission>(0);

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "role_name", length = 100)
	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	@Column(name = "token", length = 100)
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Eager: permissions load with the role, and since SysUser loads its roles eagerly, fetching a
	 * user also fetches each role's permissions.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "sys_role_permission", joinColumns = { @JoinColumn(name = "syrole_id") },
			inverseJoinColumns = { @JoinColumn(name = "sypermission_id") })
	public Set<SysPermission> getSypermissions() {
		return sypermissions;
	}

	public void setSypermissions(Set<SysPermission> sypermissions) {
		this.sypermissions = sypermissions;
	}

	/**
	 * Roles are equal by id, so a role loaded in another session is found in a user's role set
	 * (ERPSyncTask.ensureRole).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof SysRole))
			return false;
		// Reads the other id through getId, which also works on a Hibernate proxy; two roles with
		// null ids are equal only when they are the same object.
		return id != null && StringUtils.equals(id, ((SysRole) obj).getId());
	}

	@Override
	public int hashCode() {
		// Setting the id after the role is in a HashSet changes its hash from 0, so contains and
		// remove stop finding it.
		return id != null ? id.hashCode() : 0;
	}
}
