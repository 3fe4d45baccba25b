/*
 * JPA entity for a revision change request: one column's old and new value together with its
 * title, memo, user, type and level. It is mapped by property access through the getters. The key
 * comes from Hibernate's "increment" generator, and the dynamic insert and update annotations make
 * Hibernate write only non-null columns on insert and only changed columns on update.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "rev_change_request", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class RevChangeRequest {
	/**
	 * Null until Hibernate assigns it on save.
	 */
	private Integer reqId;// requst id

	private String dbType;// 类型

	private String columnName;// 修订数据列名

	/**
	 * Old and new values are plain strings of up to 500 characters each, whatever the type of the
	 * revised column.
	 */
	private String oldValue;
	private String newValue;
	private Integer requestLevel;

	private Date requestTime;
	private String requestTitle; // 修订标题
	private String requestMemo; // 修订备注

	private String requestUser; // 修订人
	private String revChangeType; // 修订类型

	private String activeActor;
	private String requestMark;

	public RevChangeRequest() {
	}

	/**
	 * The "increment" strategy reads the highest existing req_id once and then counts up in
	 * memory; for example, with 41 in the table the next save gets 42.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "req_id", unique = true, nullable = false)
	public Integer getReqId() {
		return reqId;
	}

	public void setReqId(Integer reqId) {
		this.reqId = reqId;
	}

	@Column(name = "db_type", length = 100)
	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * Stored with both date and time parts.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "request_time", length = 7)
	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	/**
	 * Integer column; the length attribute sets no numeric range here.
	 */
	@Column(name = "request_level", length = 100)
	public Integer getRequestLevel() {
		return requestLevel;
	}

	public void setRequestLevel(Integer requestLevel) {
		this.requestLevel = requestLevel;
	}

	@Column(name = "new_value", length = 500)
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	@Column(name = "old_value", length = 500)
	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	@Column(name = "column_name", length = 100)
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Column(name = "request_title", length = 500)
	public String getRequestTitle() {
		return requestTitle;
	}

	public void setRequestTitle(String requestTitle) {
		this.requestTitle = requestTitle;
	}

	/**
	 * No length is given, so the JPA default of 255 characters applies.
	 */
	@Column(name = "request_user")
	public String getRequestUser() {
		return requestUser;
	}

	public void setRequestUser(String requestUser) {
		this.requestUser = requestUser;
	}

	@Column(name = "request_memo", length = 1000)
	public String getRequestMemo() {
		return requestMemo;
	}

	public void setRequestMemo(String requestMemo) {
		this.requestMemo = requestMemo;
	}

	@Column(name = "rev_change_type", length = 100)
	public String getRevChangeType() {
		return revChangeType;
	}

	public void setRevChangeType(String revChangeType) {
		this.revChangeType = revChangeType;
	}

	@Column(name = "active_actor", length = 100)
	public String getActiveActor() {
		return activeActor;
	}

	public void setActiveActor(String activeActor) {
		this.activeActor = activeActor;
	}

	/**
	 * Free-form mark of up to 100 characters; nothing in this class interprets it.
	 */
	@Column(name = "request_mark", length = 100)
	public String getRequestMark() {
		return requestMark;
	}

	public void setRequestMark(String requestMark) {
		this.requestMark = requestMark;
	}

}
