/*
 * Maps one receiver row that links a message id to a receiver id, with integer status and type
 * codes. Ids are set by the caller, since no generator is declared.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 消息接收 cr_rec_message: one receiver of a cr_send_message. type 0 is the in-site notice, 1 the
 * mail to send; status 0 is unread/unsent.
 */
@Entity
@Table(name = "cr_rec_message", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRecMessage {

	private String id;
	private String messageId;// 消息ID (cr_send_message.id)
	private String rectId;// 接收人ID
	/**
	 * Integer rather than int, so a row with no status reads as null and callers must check before
	 * unboxing.
	 */
	private Integer status;
	private Integer type;

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "message_id", length = 36)
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * The property rectId maps to the column rec_id, so queries by property use rectId. The column
	 * allows 200 characters, more than the 36-character ids elsewhere.
	 */
	@Column(name = "rec_id", length = 200)
	public String getRectId() {
		return rectId;
	}

	public void setRectId(String rectId) {
		this.rectId = rectId;
	}

	@Column(name = "status")
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Column(name = "type")
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
