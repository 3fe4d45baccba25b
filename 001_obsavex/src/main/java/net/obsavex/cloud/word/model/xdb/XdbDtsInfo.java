package net.obsavex.cloud.word.model.xdb;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.context.annotation.Lazy;

/**
 * This generated bean class XdbDtsInfo matches the database table
 * XDB_DTS_INFO 字段描述 : DTS信息
 */
@Entity
@Table(name = "XDB_DTS_INFO", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbDtsInfo {

	private String dtsId;

	/**
	 * DTSKey
	 */
	private String dtsKey;

	/**
	 * DTS描述
	 */
	private String dtsDesc;

	/**
	 * 制定版本日期
	 */
	private String versionDate;

	/**
	 * 内容
	 */
	private byte[] dtsContent;

	/**
	 * 最后一次修改此DTS内容的日期
	 */
	private Date modifyDate;

	/**
	 * Entity for XDB_DTS_INFO; the no-arg constructor is what JPA uses to build loaded instances.
	 */
	public XdbDtsInfo() {
		super();
	}

	/**
	 * Builds an instance without dtsContent, so the large binary column is not needed when listing
	 * DTS entries.
	 */
	public XdbDtsInfo(String dtsId, String dtsKey, String dtsDesc, String versionDate, Date modifyDate) {
		this.dtsId = dtsId;
		this.dtsKey = dtsKey;
		this.dtsDesc = dtsDesc;
		this.versionDate = versionDate;
		this.modifyDate = modifyDate;
	}

	/**
	 * @return String 字段描述 : 主键（为空时生成）
	 * 
	 */
    @Id
	@Column(name = "DTS_ID", unique = true, nullable = false, length = 36)
	public String getDtsId() {
		// A blank dtsId yields a new unsaved UUID on every call, so only setDtsId fixes the key.
		if (!StringUtils.isBlank(dtsId))
			return dtsId;
		return UUID.randomUUID().toString();
	}

	/**
	 * @param dtsId
	 *            字段描述 : 主键
	 */
	public void setDtsId(String dtsId) {
		this.dtsId = dtsId;
	}

	/**
	 * @return String 字段描述 : DTSKey
	 * 
	 */
	@Column(name = "DTS_KEY", length = 500)
	public String getDtsKey() {
		return dtsKey;
	}

	/**
	 * @param dtsKey
	 *            字段描述 : DTSKey
	 */
	public void setDtsKey(String dtsKey) {
		this.dtsKey = dtsKey;
	}

	/**
	 * @return String 字段描述 : DTS描述
	 * 
	 */
	@Column(name = "DTS_DESC", length = 500)
	public String getDtsDesc() {
		return dtsDesc;
	}

	/**
	 * @param dtsDesc
	 *            字段描述 : DTS描述
	 */
	public void setDtsDesc(String dtsDesc) {
		this.dtsDesc = dtsDesc;
	}

	/**
	 * @return String 字段描述 : 制定版本日期
	 * 
	 */
	@Column(name = "VERSION_DATE", length = 100)
	public String getVersionDate() {
		return versionDate;
	}

	/**
	 * @param versionDate
	 *            字段描述 : 制定版本日期
	 */
	public void setVersionDate(String versionDate) {
		this.versionDate = versionDate;
	}

	/**
	 * @return byte[] 字段描述 : 内容
	 */
	@Lazy
	@Column(name = "DTS_CONTENT", length = 20000000)
	public byte[] getDtsContent() {
		return dtsContent;
	}

	/**
	 * @param dtsContent
	 *            字段描述 : 内容
	 */
	public void setDtsContent(byte[] dtsContent) {
		// Stores a copy, so later changes to the caller's array do not reach the entity; null is
		// stored as null.
		this.dtsContent = (dtsContent != null ? Arrays.copyOf(dtsContent,
				dtsContent.length) : null);
	}

	/**
	 * @return Date 字段描述 : 最后一次修改此DTS内容的日期
	 * 
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "MODIFY_DATE", length = 7)
	public Date getModifyDate() {
		return modifyDate;
	}

	/**
	 * @param modifyDate
	 *            字段描述 : 最后一次修改此DTS内容的日期
	 */
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

}
