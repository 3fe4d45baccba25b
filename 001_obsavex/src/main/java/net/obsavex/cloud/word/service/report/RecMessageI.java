/*
 * Declares the service for CrRecMessage records on top of the generic BaseServiceI operations:
 * message and unread-count lookups by user, by user names or by stock-code and company-id lists,
 * queries for unsent emails, conversion of raw row maps into MailBean lists, and send-status
 * updates.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrEmailResult;
import net.obsavex.cloud.word.model.report.CrMessageVO;
import net.obsavex.cloud.word.model.report.CrRecMessage;
import net.obsavex.cloud.word.model.report.MailBean;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface RecMessageI extends BaseServiceI<CrRecMessage>{

	List<CrMessageVO> getAllMessagebyUserId(String userId);

	List<Map> getUnReadMessageCountbyUserId(String userId);

	List<Map> getAllUnSendEmail();

	/**
	 * Overloaded: this form selects records by an email type string, the other takes the records
	 * themselves; both apply the given status.
	 */
	void updateSendStatuByIds(String emailType, String status);

	List<MailBean> updateResultMap(List<Map> messageList);

	void updateSendStatuByIds(List<CrRecMessage> emailList, String status);

	List<CrEmailResult> getAllEmailByParam(String poi, String companyId, String startDate, String endDate);

	/**
	 * List form of the unread-count lookup, taking user names instead of a single user id.
	 */
	List<Map> getUnReadMessageCountbyUserId(List<String> userName);

	List<Map> getUnReadMessageCountbyCodes(List<String> stockCodeList,List<String> compIdList);

	List<Map> getAllUnSendEmailForReportCreation();

	List<MailBean> updateResultMapForReportCreation(List<Map> newList);

	void updateSendMailStatus();
	
}
