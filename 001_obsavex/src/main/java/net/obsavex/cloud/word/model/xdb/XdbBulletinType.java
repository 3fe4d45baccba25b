package net.obsavex.cloud.word.model.xdb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;
import org.xbrl.word.common.db.impl.DefaultBulletinType;

/**
 * This generated bean class XdbBulletinType matches the database table
 * XDB_BULLETIN_TYPES 公告类型
 */
@Entity
@Table(name = "XDB_BULLETIN_TYPES", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbBulletinType extends DefaultBulletinType {

	/**
	 * Entity for XDB_BULLETIN_TYPES; the fields live in DefaultBulletinType and this class only
	 * maps them to columns through overridden accessors.
	 */
	public XdbBulletinType() {
		super();
	}


	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPES.TYPE_ID
	 *
	 * @return String 字段描述 : 公告ID
	 */
	@Override
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	@Column(name = "TYPE_ID", unique = true, nullable = false, length = 36)
	public String getTypeId() {
		// TYPE_ID is filled by Hibernate's "uuid" generator on insert, so unlike the other
		// entities here the getter does no fallback of its own.
		return super.getTypeId();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPES.TYPE_ID
	 *
	 * @param value 字段描述 : 公告ID
	 */
	@Override
	public void setTypeId(String value) {
		super.setTypeId(value);
	}


	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPES.TYPE_CODE
	 *
	 * @return String 字段描述 : 公告类型代码
	 */
	@Override
	@Column(name = "TYPE_CODE", length = 36)
	public String getTypeCode() {
		return super.getTypeCode();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPES.TYPE_CODE
	 *
	 * @param value 字段描述 : 公告类型代码
	 */
	@Override
	public void setTypeCode(String value) {
		super.setTypeCode(value);
	}

	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPES.TYPE_NAME
	 *
	 * @return String 字段描述 : 公告名称
	 */
	@Override
	@Column(name = "TYPE_NAME", length = 100)
	public String getTypeName() {
		return super.getTypeName();
	}

	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPES.TYPE_NAME
	 *
	 * @param value 字段描述 : 公告名称
	 */
	@Override
	public void setTypeName(String value) {
		super.setTypeName(value);
	}

	@Override
	@Column(name = "IS_REQUIRED_BOND_CODE")
	@Type(type = "byte")
	@Transient
	public boolean isRequiredBondCode() {
		return super.isRequiredBondCode();
	}


	@Override
	public void setRequiredBondCode(boolean requiredBondCode) {
		super.setRequiredBondCode(requiredBondCode);
	}

	/**
	 * Also transient despite its column mapping; the value exists only in memory.
	 */
	@Override
	@Column(name = "NEED_CALL_BACK")
	@Type(type = "byte")
	@Transient
	public boolean isNeedCallBack() {
		return super.isNeedCallBack();
	}

	@Override
	public void setNeedCallBack(boolean needCallBack) {
		super.setNeedCallBack(needCallBack);
	}


	/**
	 * Transient, so DEPT_CODE is neither loaded nor saved for bulletin types.
	 */
	@Override
	@Transient
	@Column(name = "DEPT_CODE", length = 50)
	public String getDeptCode() {
		return super.getDeptCode();
	}


	@Override
	public void setDeptCode(String deptCode) {
		super.setDeptCode(deptCode);
	}

}
