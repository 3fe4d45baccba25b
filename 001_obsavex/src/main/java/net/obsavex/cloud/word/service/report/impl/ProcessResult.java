/*
 * Holds the outcome of a processing step: a success flag that stays false until set, and an
 * optional message.
 */
package net.obsavex.cloud.word.service.report.impl;

public class ProcessResult {
	private boolean ok;   
	private String message;
	
	public ProcessResult(){
	}
	public boolean isOK() {
		return ok;
	}
	public void setOK(boolean result) {
		this.ok = result;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	 
}
