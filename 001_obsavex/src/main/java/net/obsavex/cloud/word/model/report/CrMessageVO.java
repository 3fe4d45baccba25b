/*
 * Plain, unmapped value holder for one message: sent and received text, sender, status, post date,
 * type and an action string.
 */
package net.obsavex.cloud.word.model.report;

import org.apache.commons.lang.StringUtils;

public class CrMessageVO {
	private String recMessage;
	private String sendMessage;
	private String sender;
	private String status;
	private String message;
	private String postdate;
	private String type;
	private String action;
	private boolean actionFlag;

	public String getRecMessage() {
		return recMessage;
	}

	public void setRecMessage(String recMessage) {
		this.recMessage = recMessage;
	}

	public String getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(String sendMessage) {
		this.sendMessage = sendMessage;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPostdate() {
		return postdate;
	}

	public void setPostdate(String postdate) {
		this.postdate = postdate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Derives the result from the action string: null or "" gives false, while any other text,
	 * even spaces, gives true. actionFlag is not consulted.
	 */
	public boolean isAction() {
		if (StringUtils.isEmpty(this.action))
			return false;
		return true;
	}

	/**
	 * This boolean overload writes only actionFlag and leaves the action string, which isAction
	 * reads, untouched.
	 */
	public void setAction(boolean isAction) {
		this.actionFlag = isAction;
	}

}
