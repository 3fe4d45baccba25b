package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

/**
 * One mail to send (SendMail, MailUtil); kept in a Redis hash for registration-code mails.
 */
public class MailBean implements Serializable {

	/**
	 * Kept at 1 so mails already stored in the Redis hash still deserialize; changing it makes
	 * reading them fail.
	 */
	private static final long serialVersionUID = 1L;

	private String from;
	private String fromName;
	/**
	 * The setter stores the given array itself, not a copy. Changing that array later changes this
	 * bean's receivers.
	 */
	private String[] toEmails;
	private String subject;
	private String content;
	/** cr_rec_message id the mail was built from, for the status update after sending **/
	private String recMessage;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String[] getToEmails() {
		return toEmails;
	}

	public void setToEmails(String[] toEmails) {
		this.toEmails = toEmails;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRecMessage() {
		return recMessage;
	}

	public void setRecMessage(String recMessage) {
		this.recMessage = recMessage;
	}
}
