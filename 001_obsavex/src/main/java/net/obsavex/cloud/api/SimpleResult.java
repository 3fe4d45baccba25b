/*
 * A map-backed result keeping its success flag and message as the ordinary map entries "success"
 * and "message".
 */
package net.obsavex.cloud.api;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;

import system.xml.XmlBoolean;

public class SimpleResult extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	@JsonIgnore
	public boolean isSuccess() {
		Object obj = super.get("success");
		return obj == null ? false : XmlBoolean.valueOf(obj.toString()
				.toLowerCase());
	}

	public void setSuccess(boolean success) {
		super.put("success", success);
	}
	
	@JsonIgnore
	public String getMessage() {
		// An absent message yields the text "null", not null.
		return String.valueOf(super.get("message"));
	}

	public void setMessage(String message) {
		super.put("message", message);
	}
}
