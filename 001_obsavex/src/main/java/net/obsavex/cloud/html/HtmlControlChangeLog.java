/*
 * Holds one change record for an HTML control: revision id, control and parent ids, tag, report
 * and page ids, old and new values, user id and name, a count, saved and deleted flags, and a
 * timestamp. It is a plain mutable bean with no logic of its own. Any field not set by a
 * constructor keeps the Java default of 0, false or null until its setter runs.
 */
package net.obsavex.cloud.html;

import java.sql.Timestamp;

public class HtmlControlChangeLog {

	/**
	 * Builds a record that carries only the deletion flag; old and new values stay null until they
	 * are set.
	 */
	public HtmlControlChangeLog(long rsid, boolean deleted) {
		this.rsid = rsid;
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	private long rsid;

	private boolean deleted;

	public long getRsid() {
		return rsid;
	}

	public void setRsid(long rsid) {
		this.rsid = rsid;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	private int controlId;

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	private String reportId;

	private String pageId;
	private String oldValue;
	private String newValue;
	private String userId;
	private String userName;
	/**
	 * Plain counter with no logic here; it starts at 0 and changes only through setTimes.
	 */
	private int times;
	private boolean saved;
	private Timestamp date;

	public int getParentControlId() {
		return parentControlId;
	}

	public void setParentControlId(int parentControlId) {
		this.parentControlId = parentControlId;
	}

	private int parentControlId;

	public String getControlTag() {
		return controlTag;
	}

	public void setControlTag(String controlTag) {
		this.controlTag = controlTag;
	}

	private String controlTag;

	public Timestamp getDate() {
		return date;
	}

	public void setDate(Timestamp date) {
		this.date = date;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	/**
	 * Builds a record for a value change; deleted stays false unless setDeleted is called later.
	 */
	public HtmlControlChangeLog(long rsid, String oldV, String newV) {
		this.rsid = rsid;
		this.oldValue = oldV;
		this.newValue = newV;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getControlId() {
		return controlId;
	}

	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

}
