/*
 * Maps one permission row that ties a user to a page of a report with an integer type code. Its id
 * is generated by Hibernate on save, so callers leave it null before persisting.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;

/**
 * 报告页权限 cr_report_perm: a user's right on one page of a report (type 1: edit).
 */
@Entity
@Table(name = "cr_report_perm", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportPerm {

	private String id;
	private String reportId;
	private String pageId;
	private Integer type;
	private String userId;

	/**
	 * Hibernate's uuid strategy produces a 32-character hexadecimal string, which fits in the
	 * 36-character column.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Only id is unique here, so the same report, page and user may appear in several rows, for
	 * example with different types.
	 */
	@Column(name = "report_id", length = 36)
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "page_id", length = 50)
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Column(name = "type")
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Column(name = "user_id", length = 100)
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
