/*
 * Holds one record keyed by ioId, with regulator, io and comp ids, a user name and password, key
 * bytes with a type and a timestamp, and enabled and default flags. The JPA column mappings sit on
 * the getters, so the mapped values are read and written through the accessors.
 */
package net.obsavex.cloud.word.model.report;

import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;

public class DirectKeyContent {
	private String ioId;
	private String regulatorId;
	private String ioCode;
	private String compId;
	private String userName;
	private String userPwd;
	private byte[] keyContent;
	private boolean enabled;
	private String keyType;
	private Timestamp keyTime;
	
	private String ioType;
	
	/**
	 * 报送默认
	 */
	private boolean defaultIo;
	
	@Column(name = "io_type", length = 10)
	public String getIoType() {
		return ioType;
	}

	public void setIoType(String ioType) {
		this.ioType = ioType;
	}

    /**
     * key_type allows a single character.
     */
    @Column(name = "key_type", length = 1)
    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    /**
     * This getter maps the key time onto its own column, "key_time".
     */
    @Column(name = "key_time")
	public Timestamp getKeyTime() {
		return keyTime;
	}

	public void setKeyTime(Timestamp keyTime) {
		this.keyTime = keyTime;
	}

	/**
	 * io_id is the primary key column: unique, non-null, and at most 36 characters. regulator_id,
	 * io_code and comp_id share the 36-character limit and are also non-null.
	 */
	@Id
	@Column(name = "io_id", unique = true, nullable = false, length = 36)
	public String getIoId() {
		return this.ioId;
	}

	public void setIoId(String ioId) {
		this.ioId = ioId;
	}

	@Column(name = "regulator_id", nullable = false, length = 36)
	public String getRegulatorId() {
		return this.regulatorId;
	}

	public void setRegulatorId(String regulatorId) {
		this.regulatorId = regulatorId;
	}

	@Column(name = "io_code", nullable = false, length = 36)
	public String getIoCode() {
		return this.ioCode;
	}

	public void setIoCode(String ioCode) {
		this.ioCode = ioCode;
	}

	@Column(name = "comp_id", nullable = false, length = 36)
	public String getCompId() {
		return this.compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	/**
	 * user_name and user_pwd are each capped at 20 characters.
	 */
	@Column(name = "user_name", length = 20)
	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "user_pwd", length = 20)
	public String getUserPwd() {
		return this.userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	/**
	 * Mapped as a LOB with a lazy-fetch hint, so on a managed instance the bytes may only be
	 * loaded when this getter is first called.
	 */
	@Column(name = "key_content", length = 1024)
	@Lob
	@Basic(fetch = FetchType.LAZY)
	public byte[] getKeyContent() {
		return this.keyContent;
	}

	public void setKeyContent(byte[] keyContent) {
		this.keyContent = keyContent;
	}
	
	/**
	 * Both boolean flags map to one-character columns; the value written for true and false
	 * depends on the JPA provider's boolean mapping.
	 */
	@Column(name = "enabled", length = 1)
	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Column(name = "default_io", length = 1)
	public boolean isDefaultIo() {
		return defaultIo;
	}

	public void setDefaultIo(boolean defaultIo) {
		this.defaultIo = defaultIo;
	}

}
