package net.obsavex.cloud.word.model.xdb;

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
 * This generated bean class XdbDictUpdate matches the database table
 * XDB_DICT_UPDATES 字段描述 : XDB 字典表更新日志
 */
@Entity
@Table(name = "XDB_DICT_UPDATES", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbDictUpdate {

	/**
	 * 表名称
	 */
	private String tableName;

	/**
	 * 数据库字典表更新日志
	 */
	private Date lastModified;

	/**
	 * 装载xbrl文件的xsd的日志
	 */
	private Date xmlLastUpdate;

	/**
	 * This method returns the value of the database column
	 * XDB_DICT_UPDATES.TABLE_NAME
	 * 
	 * @return String 字段描述 : 表名称
	 */
	@Id
	@Column(name = "TABLE_NAME", unique = true, nullable = false, length = 36)
	public String getTableName() {
		// Entity for XDB_DICT_UPDATES, one row per table name; the table name is the key, so each
		// table has at most one log row.
		return tableName;
	}

	/**
	 * This method sets the value to the database column
	 * XDB_DICT_UPDATES.TABLE_NAME
	 * 
	 * @param tableName
	 *            字段描述 : 表名称
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * This method returns the value of the database column
	 * XDB_DICT_UPDATES.LAST_MODIFIED
	 * 
	 * @return Date 字段描述 : 数据库字典表更新日志
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LAST_MODIFIED", length = 7)
	public Date getLastModified() {
		return lastModified;
	}

	/**
	 * This method sets the value to the database column
	 * XDB_DICT_UPDATES.LAST_MODIFIED
	 * 
	 * @param lastModified
	 *            字段描述 : 数据库字典表更新日志
	 */
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * This method returns the value of the database column
	 * XDB_DICT_UPDATES.XML_LAST_UPDATE
	 * 
	 * @return Date 字段描述 : 装载xbrl文件的xsd的日志
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "XML_LAST_UPDATE", length = 7)
	public Date getXmlLastUpdate() {
		return xmlLastUpdate;
	}

	/**
	 * This method sets the value to the database column
	 * XDB_DICT_UPDATES.XML_LAST_UPDATE
	 * 
	 * @param xmlLastUpdate
	 *            字段描述 : 装载xbrl文件的xsd的日志
	 */
	public void setXmlLastUpdate(Date xmlLastUpdate) {
		this.xmlLastUpdate = xmlLastUpdate;
	}

}
