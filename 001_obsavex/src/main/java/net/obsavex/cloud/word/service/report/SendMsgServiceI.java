/*
 * Declares storing a message by type and content with a boolean result, and a send step that may
 * throw IOException.
 */
package net.obsavex.cloud.word.service.report;

import java.io.IOException;

public interface SendMsgServiceI{
	
	public boolean saveMsg(String msgType,String msgContext);
	
	public void sendSMS() throws IOException ;
}
