/*
 * JPA entity for one revision session row linked to a RevChangeRequest by reqId, mapped by
 * property access. It carries two parallel sets of properties. The camelCase ones (reqId,
 * reportId, oldValue, newValue, sessTime, sessUser, sessMemo, changeLog) map to snake_case columns
 * such as report_id. The lower-case ones (changelog, newvalue, oldvalue, reportid, sessmemo,
 * sesstime, sessuser) are all strings backed by the *Text fields and map to unseparated columns
 * such as reportid. For example, setChangeLog writes change_log while setChangelog writes
 * changelog, so the two never share data and a change must pick the right accessor.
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
@Table(name = "rev_change_session", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class RevChangeSession {
	/**
	 * Assigned by the increment generator on save; null before.
	 */
	private Integer reqSessId;// 修订会话id

	/**
	 * Holds the req_id of the related request as an Integer column; nothing here checks that the
	 * request exists.
	 */
	private Integer reqId; // 修订requst id

	private Integer reportId; // 修订报表id
	private String oldValue; // 修订赋值之前
	private String newValue; // 修订赋值之后

	/**
	 * Real timestamp of the session, separate from the string held in sesstimeText.
	 */
	private Date sessTime;// 修订时间
	private String sessUser; // 修订人
	private String sessMemo;// 修订标记

	/**
	 * Backs getChangeLog and the change_log column; the lower-case getChangelog reads
	 * changelogText instead.
	 */
	private String changeLog;// 修订日志
	/**
	 * The *Text fields back the lower-case properties, and each is stored as a string of up to 100
	 * characters.
	 */
	private String changelogText;
	private String newvalueText;
	private String oldvalueText;
	private String reportidText;
	private String sessmemoText;
	private String sesstimeText;
	private String sessuserText;

	public RevChangeSession() {
	}

	/**
	 * Same increment strategy as RevChangeRequest: the next id is one above the highest value seen
	 * by this process.
	 */
	@GenericGenerator(name = "generator", strategy = "increment")
	@Id
	@GeneratedValue(generator = "generator")
	@Column(name = "req_sess_id", unique = true, nullable = false)
	public Integer getReqSessId() {
		return reqSessId;
	}

	/**
	 * Reads changelogText, not changeLog.
	 */
	@Column(name = "changelog", length = 100)
	public String getChangelog() {
		return changelogText;
	}

	public void setChangelog(String changelog) {
		this.changelogText = changelog;
	}

	@Column(name = "newvalue", length = 100)
	public String getNewvalue() {
		return newvalueText;
	}

	public void setNewvalue(String newvalue) {
		this.newvalueText = newvalue;
	}

	@Column(name = "oldvalue", length = 100)
	public String getOldvalue() {
		return oldvalueText;
	}

	public void setOldvalue(String oldvalue) {
		this.oldvalueText = oldvalue;
	}

	/**
	 * String form kept in reportidText, independent of the Integer reportId mapped to report_id.
	 */
	@Column(name = "reportid", length = 100)
	public String getReportid() {
		return reportidText;
	}

	public void setReportid(String reportid) {
		this.reportidText = reportid;
	}

	@Column(name = "sessmemo", length = 100)
	public String getSessmemo() {
		return sessmemoText;
	}

	public void setSessmemo(String sessmemo) {
		this.sessmemoText = sessmemo;
	}

	/**
	 * String column with no date conversion, unlike getSessTime, which maps a timestamp.
	 */
	@Column(name = "sesstime", length = 100)
	public String getSesstime() {
		return sesstimeText;
	}

	public void setSesstime(String sesstime) {
		this.sesstimeText = sesstime;
	}

	@Column(name = "sessuser", length = 100)
	public String getSessuser() {
		return sessuserText;
	}

	public void setSessuser(String sessuser) {
		this.sessuserText = sessuser;
	}

	/**
	 * Setters for reqId, sessTime and reqSessId sit apart from their getters; the column mapping
	 * comes from the annotated getters below.
	 */
	public void setReqId(Integer reqId) {
		this.reqId = reqId;
	}

	public void setSessTime(Date sessTime) {
		this.sessTime = sessTime;
	}

	public void setReqSessId(Integer reqSessId) {
		this.reqSessId = reqSessId;
	}

	/**
	 * Integer column; the length attribute sets no numeric range.
	 */
	@Column(name = "req_id", length = 100)
	public Integer getReqId() {
		return reqId;
	}

	@Column(name = "report_id", length = 100)
	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	@Column(name = "old_value", length = 100)
	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	@Column(name = "new_value", length = 100)
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	/**
	 * Stored with both date and time parts.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "sess_time", length = 7)
	public Date getSessTime() {
		return sessTime;
	}

	@Column(name = "sess_user", length = 100)
	public String getSessUser() {
		return sessUser;
	}

	public void setSessUser(String sessUser) {
		this.sessUser = sessUser;
	}

	@Column(name = "sess_memo", length = 100)
	public String getSessMemo() {
		return sessMemo;
	}

	public void setSessMemo(String sessMemo) {
		this.sessMemo = sessMemo;
	}

	/**
	 * Holds the camelCase changeLog field; writes through setChangelog do not reach this column.
	 */
	@Column(name = "change_log", length = 100)
	public String getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

}
