/*
 * JPA entity for cr_page_status_his rows, one per audit action on a report page, keyed by a string
 * id. Each row keeps the report, page and section ids, the acting user, a numeric audit flag, the
 * audit time, the opinion text, an attachment path of up to 200 characters, a type and replayId.
 * Three display values are not columns. getAuditOpinionText turns the flag into a label,
 * getAuditTimeText formats the time as yyyy-MM-dd, and userName is left for callers to fill.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.obsavex.cloud.word.util.DateUtil;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.util.StringUtils;

/**
 * 页面审核或者否定意见
 * 
 */
@Entity
@Table(name = "cr_page_status_his", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrPageStatusHis {

	private String id;
	private String reportId; // 报表
	private String pageId; // 页面Title
	private Integer auditFlag; // 审核意见
	private Date auditTime; // 审批时间
	private String auditOpinion; // 审核意见文字
	private String sectionId;// 所属研究
	private String userId;
	private Integer type;
	private String replayId;
	@Transient
	private String userName;
	@Transient
	private String auditOpinionText;
	@Transient
	private String auditTimeText;
	
	private String auditFile;// 审核反馈附件
	
	public CrPageStatusHis() {}

	@Id
	@Column(name = "id", unique = true, nullable = false)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "report_id")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "page_id")
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Column(name = "audit_flag")
	public Integer getAuditFlag() {
		return auditFlag;
	}

	public void setAuditFlag(Integer auditFlag) {
		this.auditFlag = auditFlag;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "audit_time")
	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}

	@Column(name = "audit_opinion")
	public String getAuditOpinion() {
		return auditOpinion;
	}

	public void setAuditOpinion(String auditOpinion) {
		this.auditOpinion = auditOpinion;
	}

	@Column(name = "section_id")
	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	/**
	 * Computed on every call from auditFlag, so whatever setAuditOpinionText stored does not
	 * change what this returns.
	 */
	@Transient
	public String getAuditOpinionText() {
		// Spring's isEmpty treats a null Integer as empty, so a missing flag gives "". Values not
		// listed, such as 3 or 10, fall through to "" as well: flag 0 gives "通过" and flag 9 gives
		// "提交".
		if(StringUtils.isEmpty(auditFlag))return "";
		switch(auditFlag){
		case 0:
			return "通过";
		case 1:
			return "退回";
		case 2:
			return "反馈";
		case 4:
			return "申请重报";
		case 5:
			return "同意重报";
		case 6:
			return "拒绝重报";
		case 7:
			return "要求重报";
		case 8:
			return "督办";
		case 9:
			return "提交";
		}	
		return "";
	}


	public void setAuditOpinionText(String auditOpinionText) {
		this.auditOpinionText = auditOpinionText;
	}
	@Transient
	public String getAuditTimeText() {
		// Returns the freshly formatted auditTime regardless of what setAuditTimeText stored.
		return DateUtil.dateToString(this.auditTime, "yyyy-MM-dd");
	}

	public void setAuditTimeText(String auditTimeText) {
		this.auditTimeText = auditTimeText;
	}

	@Column(name = "user_id")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Transient
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}


	@Column(name = "type")
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
	@Column(name = "replayId")
	public String getReplayId() {
		return replayId;
	}

	public void setReplayId(String replayId) {
		this.replayId = replayId;
	}
	@Column(name="audit_file", length=200)
	public String getAuditFile() {
		return auditFile;
	}

	public void setAuditFile(String auditFile) {
		this.auditFile = auditFile;
	}

}
