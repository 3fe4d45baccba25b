/*
 * JPA entity for pof_user, keyed by user_id and mapped through its getters. Only non-null
 * properties are inserted and only changed ones are updated.
 */
package net.obsavex.cloud.pof.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 投资者用户 pof_user
 */
@Entity
@Table(name = "pof_user", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofUserInfo {

	private String id;
	private String certificateId; // 证件号码
	private String certificateType; // 证件类型
	private String nickName;
	private String email;

	/**
	 * The key column is user_id with length 100, the same length as user_id in pof_stock_user_map;
	 * no generator is declared, so the caller sets it.
	 */
	@Id
	@Column(name = "user_id", unique = true, nullable = false, length = 100)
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

	@Column(name = "nickname", length = 200)
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	@Column(name = "email", length = 200)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
