/*
 * A flat holder that joins one receiver with the message and sender it came from. It has receiver
 * and message ids, the receiver's name, mail and user name, the sender's id, name and mail, the
 * send date, the status and the title. Every value is a String and nothing is checked or converted
 * here, so dates and status codes reach the caller in whatever text form the filler used.
 */
package net.obsavex.cloud.word.model.report;

/**
 * One mail receiver row of the mail log (RecMessageImpl), all values as text.
 */
public class CrEmailResult {

	private String recId;
	/**
	 * recMessageId and sendMessageId are separate fields, and nothing here requires them to match
	 * or to be non-null.
	 */
	private String recMessageId;
	private String recName;
	private String recMail;
	private String recUserName;
	/**
	 * Held as text rather than Date, so sorting on this field sorts characters rather than times
	 * unless the format is fixed-width.
	 */
	private String sendDate;
	private String sendId;
	private String sendMessageId;
	private String sendName;
	private String sendMail;
	/**
	 * A text status, so comparing it with an Integer status such as the one in CrRecMessage needs
	 * a conversion.
	 */
	private String status;
	private String title;

	public String getRecId() {
		return recId;
	}

	public void setRecId(String recId) {
		this.recId = recId;
	}

	public String getRecMessageId() {
		return recMessageId;
	}

	public void setRecMessageId(String recMessageId) {
		this.recMessageId = recMessageId;
	}

	public String getRecName() {
		return recName;
	}

	public void setRecName(String recName) {
		this.recName = recName;
	}

	public String getRecMail() {
		return recMail;
	}

	public void setRecMail(String recMail) {
		this.recMail = recMail;
	}

	public String getRecUserName() {
		return recUserName;
	}

	public void setRecUserName(String recUserName) {
		this.recUserName = recUserName;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}

	public String getSendMessageId() {
		return sendMessageId;
	}

	public void setSendMessageId(String sendMessageId) {
		this.sendMessageId = sendMessageId;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public String getSendMail() {
		return sendMail;
	}

	public void setSendMail(String sendMail) {
		this.sendMail = sendMail;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
