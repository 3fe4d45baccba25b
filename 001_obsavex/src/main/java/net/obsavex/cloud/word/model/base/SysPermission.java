/*
 * Maps the sys_permission table as a Hibernate entity with id, token and url columns, and takes
 * its users from sys_user_permission. No mappedBy is set, so this side owns the link: adding or
 * removing a SysUser in syusers writes or deletes join rows on flush.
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

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 权限 sys_permission: a token guarding a url; the users holding it directly are linked through
 * sys_user_permission (sypermission_id, syuser_id).
 */
@Entity
@Table(name = "sys_permission", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SysPermission {

	private String id;
	private String token;
	private String url;
	/**
	 * Starts empty; SysUser keeps Object identity, so two loaded copies of one user are two
	 * entries.
	 */
	private Set<SysUser> syusers = new HashSet<SysUser>(0);

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "token", length = 200)
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Column(name = "url", length = 500)
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Lazy: reading syusers after the loading session has closed throws
	 * LazyInitializationException.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "sys_user_permission", joinColumns = { @JoinColumn(name = "sypermission_id") },
			inverseJoinColumns = { @JoinColumn(name = "syuser_id") })
	public Set<SysUser> getSyusers() {
		return syusers;
	}

	public void setSyusers(Set<SysUser> syusers) {
		this.syusers = syusers;
	}
}
