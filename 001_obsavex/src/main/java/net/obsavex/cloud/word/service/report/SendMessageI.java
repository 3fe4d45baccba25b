/*
 * Declares the service for CrSendMessage records over BaseServiceI. It covers saving a message for
 * a list of users or from a string map, updating a report together with a message, and lookups by
 * report combined with a user, a message type or a company and date range. It also includes a save
 * call that returns a string and may throw.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrSendMessage;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface SendMessageI extends BaseServiceI<CrSendMessage> {

	/**
	 * Two saveMessage forms: this one takes a message and a user list, the other a
	 * string-to-string map.
	 */
	void saveMessage(CrSendMessage message, List<String> userList);

	void updateReportForMessage(CrReport report, CrSendMessage message, List<String> userNames);

	List<CrSendMessage> getSendMessageByReportAndUser(String reportId, String nickName);

	List<CrSendMessage> getSendMessage(String reportId, Integer messageType);

	List<Map> getSendMessage(String reportId, String companyId, String startDate, String endDate);

	String saveSendMessageToCbmn(SystemUser systemUser, CrReport report) throws Exception;

	void saveMessage(Map<String, String> map);

}
