package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultBulletinTypeMap;

/**
 * This generated bean class XdbBulletinTypeMap matches the database table
 * XDB_BULLETIN_TYPE_MAP 报表类型关联公告类型
 */
@Entity
@Table(name = "XDB_BULLETIN_TYPE_MAP", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbBulletinTypeMap extends DefaultBulletinTypeMap {

	/**
	 * Entity for XDB_BULLETIN_TYPE_MAP, linking a report type to a bulletin type; each report type
	 * id appears at most once because it is the key.
	 */
	public XdbBulletinTypeMap() {
		super();
	}

	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE_ID
	 *
	 * @return String 字段描述 : 公告类型ID
	 */
	@Override
	@Id
	@Column(name = "REPORT_TYPE_ID", unique = true, nullable = false, length = 36)
	public String getReportTypeId() {
		// With no stored id, every call returns a new random UUID without saving it, so the value
		// keeps changing until setReportTypeId is called.
		if (!StringUtils.isBlank(super.getReportTypeId()))
			return super.getReportTypeId();
		return UUID.randomUUID().toString();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE_ID
	 *
	 * @param value 字段描述 : 公告类型ID
	 */
	@Override
	public void setReportTypeId(String value) {
		super.setReportTypeId(value);
	}


	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPE_MAP.TYPE_ID
	 *
	 * @return String 字段描述 : 公告类型代码 ID
	 */
	@Override
	@Column(name = "TYPE_ID", length = 36)
	public String getTypeId() {
		// TYPE_ID is an ordinary column, so an unset link is returned as stored, without a
		// generated value.
		if (!StringUtils.isBlank(super.getTypeId()))
			return super.getTypeId();
		return super.getTypeId();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPE_MAP.TYPE_ID
	 *
	 * @param value 字段描述 : 公告类型代码 ID
	 */
	@Override
	public void setTypeId(String value) {
		super.setTypeId(value);
	}


	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE
	 *
	 * @return String 字段描述 : 报表类型编号
	 */
	@Override
	@Column(name = "REPORT_TYPE", length = 36)
	public String getReportType() {
		return super.getReportType();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE
	 *
	 * @param value 字段描述 : 报表类型编号
	 */
	@Override
	public void setReportType(String value) {
		super.setReportType(value);
	}


	/**
	 * This method returns the value of the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE_NAME
	 *
	 * @return String 字段描述 : 报表类型名称
	 */
	@Override
	@Column(name = "REPORT_TYPE_NAME", length = 100)
	public String getReportTypeName() {
		return super.getReportTypeName();
	}


	/**
	 * This method sets the value to the database column XDB_BULLETIN_TYPE_MAP.REPORT_TYPE_NAME
	 *
	 * @param value 字段描述 : 报表类型名称
	 */
	@Override
	public void setReportTypeName(String value) {
		super.setReportTypeName(value);
	}

}
