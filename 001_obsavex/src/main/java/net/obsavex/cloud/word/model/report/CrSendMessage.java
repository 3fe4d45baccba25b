/*
 * Maps one message: sender id, title, body, post time, integer type and status, an action string
 * and the report it concerns, under an id the caller sets. Receivers are stored as separate rows
 * that refer to this id, so the message row itself holds no list of receivers.
 */
package net.obsavex.cloud.word.model.report;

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
 * 消息 cr_send_message; its receivers are cr_rec_message rows.
 */
@Entity
@Table(name = "cr_send_message", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrSendMessage {

	private String id;
	private String sendId;// 发送人ID
	private String title;
	private String message;
	private Date postDate;
	private Integer type;// 0-文件接收 1-提醒 2-审核意见 11-建报通知邮件
	private Integer status;
	/**
	 * action packs key:value pairs separated by '|', as in the example, so a reader splits first
	 * on '|' and then on the first ':' of each pair.
	 */
	private String action;// 如 act:reportView|id:42
	private String reportId;

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "send_id", length = 100)
	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	@Column(name = "title", length = 500)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The body may hold up to 4000 characters and the title up to 500.
	 */
	@Column(name = "message", length = 4000)
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Kept with the time of day, so messages posted on the same day can still be ordered by time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "post_date", length = 7)
	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	@Column(name = "type")
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Column(name = "status")
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Column(name = "action", length = 500)
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Column(name = "report_id", length = 36)
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
}
