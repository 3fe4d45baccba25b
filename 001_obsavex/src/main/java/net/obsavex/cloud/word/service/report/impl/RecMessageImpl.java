/*
 * Reads and updates notification records in cr_rec_message, joined to cr_send_message for the
 * content and to sys_user or pof_user for names and addresses. The read side returns a user's
 * in-app messages, unread counts per receiver, company secretary addresses and a filtered email
 * history. For email dispatch, getAllUnSendEmail fetches pending rows and updateResultMap turns
 * them into MailBean objects; it marks rows with missing data, a bad sender or a bad receiver as
 * status 2, 3 or 4 through updateSendStatuByIds. The report-creation pair works the same way for
 * type 11 send messages, then flips every pending send message to status 1. SQL text is chosen per
 * dialect because MySQL and Oracle differ in date functions, alias quoting and row limits.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.cloud.word.model.report.CrEmailResult;
import net.obsavex.cloud.word.model.report.CrMessageVO;
import net.obsavex.cloud.word.model.report.CrRecMessage;
import net.obsavex.cloud.word.model.report.MailBean;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.RecMessageI;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.time.DateUtils;
import org.hibernate.dialect.Dialect;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 智能通知接口实现类
 */

@Service
public class RecMessageImpl extends BaseServiceImpl<CrRecMessage> implements RecMessageI {
    /**
     * 获取用户的消息：近一个月的全部消息及更早的未读消息
     */
	@Override
    public List<CrMessageVO> getAllMessagebyUserId(String rectId) {
		// Cutoff date used by both queries below. DateUtils.addMonths goes back one calendar month
		// and clamps to the month end, so the 31st of a month becomes the last day of a shorter
		// previous month.
		String last = DateUtil.dateToString(DateUtils.addMonths(new Date(), -1),"yyyy-MM-dd");
		String sql = "";
		String sql1 = "";
		List<Map> set = new ArrayList<Map>();
		// The non-MySQL branch quotes every alias so that Oracle returns lowercase keys, which
		// toMessageVOs reads.
		if (isMySQL()) {
			// Recent part: in-app (type 0) messages for this receiver posted strictly after the
			// cutoff, read or unread.
			sql ="select cr_rec_message.type as type, cr_rec_message.id as recmessage, cr_send_message.id as sendmessage, "
					+ " cr_rec_message.status as status,  cr_send_message.message as message, cr_send_message.action as action,"
					+ " date_format(cr_send_message.post_date, '%Y-%m-%d') as postdate, "
					+ " sys_user.nickname as sender   from cr_rec_message, cr_send_message, "
					+ " sys_user  where cr_rec_message.type = 0 and cr_rec_message.message_id = cr_send_message.id "
					+ "  and cr_send_message.send_id = sys_user.id and cr_rec_message.rec_id =:rectId AND cr_send_message.post_date >:last";
			// Older part: only unread (status 0) messages posted strictly before the cutoff. A
			// post_date exactly equal to the cutoff matches neither query.
			sql1 ="select cr_rec_message.type as type, cr_rec_message.id as recmessage, cr_send_message.id as sendmessage, "
					+ " cr_rec_message.status as status,  cr_send_message.message as message, cr_send_message.action as action,"
					+ " date_format(cr_send_message.post_date, '%Y-%m-%d') as postdate, "
					+ " sys_user.nickname as sender   from cr_rec_message, cr_send_message, "
					+ " sys_user  where cr_rec_message.type = 0 and cr_rec_message.message_id = cr_send_message.id "
					+ "  and cr_send_message.send_id = sys_user.id and cr_rec_message.rec_id =:rectId  "
					+ "AND cr_send_message.post_date <:last AND cr_rec_message.status = 0";
		} else {
			sql ="select cr_rec_message.type as \"type\", cr_rec_message.id as \"recmessage\", cr_send_message.id as \"sendmessage\", "
					+ " cr_rec_message.status as \"status\",  cr_send_message.message as \"message\", cr_send_message.action as \"action\","
					+ " to_char(cr_send_message.post_date, 'yyyy-MM-dd') as \"postdate\", "
					+ " sys_user.nickname as \"sender\"   from cr_rec_message, cr_send_message, "
					+ " sys_user  where cr_rec_message.type = 0 and cr_rec_message.message_id = cr_send_message.id "
					+ "  and cr_send_message.send_id = sys_user.id and cr_rec_message.rec_id =:rectId AND cr_send_message.post_date > to_date(:last,'yyyy-MM-dd')";
			sql1 ="select cr_rec_message.type as \"type\", cr_rec_message.id as \"recmessage\", cr_send_message.id as \"sendmessage\", "
					+ " cr_rec_message.status as \"status\",  cr_send_message.message as \"message\", cr_send_message.action as \"action\","
					+ " to_char(cr_send_message.post_date, 'yyyy-MM-dd') as \"postdate\", "
					+ " sys_user.nickname as \"sender\"   from cr_rec_message, cr_send_message, "
					+ " sys_user  where cr_rec_message.type = 0 and cr_rec_message.message_id = cr_send_message.id "
					+ "  and cr_send_message.send_id = sys_user.id and cr_rec_message.rec_id =:rectId  "
					+ "AND cr_send_message.post_date < to_date(:last,'yyyy-MM-dd') AND cr_rec_message.status = 0";
		}
		Map<String, String> param = new HashMap<String, String>(1);
		param.put("rectId", rectId);
		param.put("last", last);
		// Older unread rows are appended first and recent rows after them. Neither query has ORDER
		// BY, so the order inside each part is whatever the database returns.
		set.addAll(findBySql(sql1,param));
		set.addAll(findBySql(sql,param));
		return toMessageVOs(set);
	}

	//获取未发送的邮件信息
	@Override
	public List<Map> getAllUnSendEmail() {
		// Default MySQL query: up to 25 pending (status 0) email rows of type 1, with alias c for
		// the receiver and d for the sender. Left joins keep a row even when its message or user
		// is missing, and those fields then come back null.
		String sql ="select a.id as id, d.nickname as name, d.email as send, b.message, b.title, c.email as rec from cr_rec_message a left join "
				+ " cr_send_message b on a.message_id = b.id left join "
				+ " sys_user c on a.rec_id = c.id left join "
				+ " sys_user d on b.send_id = d.id where a.status = 0 and a.type = 1 limit 25"; 
		//send 邮箱  sender name
		Dialect value = getDialect();
		// With no dialect the name falls back to "mysql", so the MySQL query runs and the type 2
		// query below is added as well.
		String dialectName = value != null ? value.toString().toLowerCase() : "mysql";
		// Oracle has no LIMIT, so the query is wrapped and filtered on rownum; rownum < 25 caps it
		// at 24 rows.
		if (dialectName.contains("oracle")) {
			sql ="select * from (select a.id as \"id\", d.nickname as \"name\", d.email as \"send\", b.message as \"message\", b.title as \"title\", c.email as \"rec\" from cr_rec_message a left join "
					+ " cr_send_message b on a.message_id = b.id left join "
					+ " sys_user c on a.rec_id = c.id left join "
					+ " sys_user d on b.send_id = d.id where a.status = 0 and a.type = 1) where rownum < 25"; 
		}
		// The returned list is extended in place. For a dialect that is neither MySQL nor Oracle,
		// only the type 1 rows are returned.
		List<Map> value1 = findBySql(sql);
		if (dialectName.contains("mysql")) {
			// Type 2 rows take their users from pof_user, joined on user_id. They use the same
			// aliases, so updateResultMap reads both kinds alike.
			value1.addAll(findBySql("select a.id as id, d.nickname as name, d.email as send, b.message, b.title, c.email as rec from cr_rec_message a left join "
					+ " cr_send_message b on a.message_id = b.id left join "
					+ " pof_user c on a.rec_id = c.user_id left join "
					+ " pof_user d on b.send_id = d.user_id where a.status = 0 and a.type = 2 limit 25")); 
		} else if (dialectName.contains("oracle")) {
			value1.addAll(findBySql("select * from (select a.id as \"id\", d.nickname as \"name\", d.email as \"send\", b.message as \"message\", b.title as \"title\", c.email as \"rec\" from cr_rec_message a left join "
					+ " cr_send_message b on a.message_id = b.id left join "
					+ " pof_user c on a.rec_id = c.user_id left join "
					+ " pof_user d on b.send_id = d.user_id where a.status = 0 and a.type = 2 ) where rownum < 25")); 
		}
		
		return value1;
	}

	//获取报告生成相关的未发送邮件信息
	@Override
	public List<Map> getAllUnSendEmailForReportCreation() {
		// Pending (status 0) send messages of type 11. Here rec_id is read as recMail and matched
		// as an email address later. This query has no row limit and no dialect branch.
		String sql = "select b.message as message, b.title as title, c.rec_id as recMail from"
				+ " cr_rec_message c, cr_send_message b where c.message_id = b.id and b.type = 11 and b.status = 0 ";
		return findBySql(sql);
	}

	//根据map集合生成邮件对象，并更新发送状态
	@Override
	public List<MailBean> updateResultMapForReportCreation(List<Map> mapList) {

		Pattern p = Pattern.compile(
				"[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");
		// fromName is never assigned, so every bean gets an empty sender name and no from address.
		String fromName = "";
		String recipients = "";
		String message = "";
		String subject = "";

		List<MailBean> mailBeans = new LinkedList<MailBean>();
		for (Map map : mapList) {
			subject = map.get("title") == null ? "" : map.get("title").toString();
			message = map.get("message") == null ? "" : map.get("message").toString();
			recipients = map.get("recMail") == null ? "" : map.get("recMail").toString();
			Matcher m = p.matcher(recipients);
			// Rows with an empty or invalid address are dropped without any per-row status change.
			if (m.matches()) {
				// 当接收者邮件地址正确时，存入序列化对象中
				MailBean mail = new MailBean();
				mail.setFromName(fromName);
				mail.setSubject(subject);
				mail.setContent(message);
				String[] toEmails = { recipients };

				mail.setToEmails(toEmails);
				mailBeans.add(mail);
			}
		}
		// Runs after the loop even when mapList is empty. It updates every status 0 send message,
		// not just the rows read here.
		this.updateSendMailStatus();// 更新全部状态

		return mailBeans;
	}

	//更新发送邮件状态
	@Override
	public void updateSendMailStatus() {
		// A single statement that ignores type: every pending send message becomes 1.
		String sql ="update cr_send_message set status = 1 where status = 0";  
		executeSql(sql);
	}

	/**
	 * Delegates to the list overload after splitting. For example, " 'u1', u2 ,," becomes [u1,
	 * u2].
	 */
	@Override
	public List<Map> getUnReadMessageCountbyUserId(String rectIds) {
		return getUnReadMessageCountbyUserId(splitIds(rectIds));
	}

	/**
	 * Trims each comma-separated piece, strips one pair of enclosing single quotes and drops empty
	 * pieces; null gives an empty list. A lone "'" is kept, since quote stripping needs length
	 * above 1.
	 */
	private static List<String> splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids == null) {
			return list;
		}
		for (String s : ids.split(",")) {
			String v = s.trim();
			if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
				v = v.substring(1, v.length() - 1);
			}
			if (v.length() > 0) {
				list.add(v);
			}
		}
		return list;
	}

	//根据代码或分组获取公司的邮件地址
	@Override
	public List<Map> getUnReadMessageCountbyCodes(List<String> sendTo, List<String> groupList) {
		String sql = "";
		Map<String, Object> param = new HashMap<String, Object>();
		// sendTo takes precedence, so groupList is ignored when sendTo has entries. Both lists
		// must be non-null. When both are empty, every company with a non-null secretary email is
		// returned.
		if (sendTo.size() > 0) {
			sql ="SELECT b.neeq_code as neeqCode, c.sec_email as secMail  "
					+ "FROM cr_company b, cr_company_info c  " + "WHERE b.comp_id = c.comp_id and  "
					+ "c.sec_email is not null and b.neeq_code in (:neeqCodes) ";
			param.put("neeqCodes", sendTo);
		} else if (groupList.size() > 0) {
			sql ="SELECT b.neeq_code as neeqCode, c.sec_email as secMail  "
					+ "FROM cr_company b, cr_company_info c  " + "WHERE b.comp_id = c.comp_id and  "
					+ "c.sec_email is not null and b.comp_id in (select company_id from cr_company_ref_group where group_id in (:groupList))";
			param.put("groupList", groupList);
		} else {
			sql ="SELECT b.neeq_code as neeqCode, c.sec_email as secMail  "
					+ "FROM cr_company b, cr_company_info c  " + "WHERE b.comp_id = c.comp_id and  "
					+ "c.sec_email is not null ";
		}
		// In the last branch the parameter map is empty. Result keys are neeqCode and secMail.
		return findBySql(sql,param);
	}

	@Override
	public List<Map> getUnReadMessageCountbyUserId(List<String> rectIds) {
		// Counts unread (status 0) in-app (type 0) messages per receiver. A receiver with no
		// unread messages produces no row at all, not a row with count 0.
		String sql ="select count(rec_id) as count, rec_id as rectid from cr_rec_message where rec_id in(:rectId)"
				+ " and status=0 and type=0 GROUP BY rec_id";
		Map<String, List<String>> param = new HashMap<String, List<String>>();
		param.put("rectId", rectIds);
		return findBySql(sql,param);
	}

	/**
	 * Every column goes through toString and null becomes "", so no VO field is left null. The
	 * keys must match the lowercase aliases of the message queries.
	 */
	private List<CrMessageVO> toMessageVOs(List<Map> list) {
		List<CrMessageVO> messages = new LinkedList<CrMessageVO>();
		for (Map t : list) {
			CrMessageVO vo = new CrMessageVO();
			vo.setMessage(t.get("message") == null ? "" : t.get("message").toString());
			vo.setPostdate(t.get("postdate") == null ? "" : t.get("postdate").toString());
			vo.setRecMessage(t.get("recmessage") == null ? "" : t.get("recmessage").toString());
			vo.setSender(t.get("sender") == null ? "" : t.get("sender").toString());
			vo.setSendMessage(t.get("sendmessage") == null ? "" : t.get("sendmessage").toString());
			vo.setStatus(t.get("status") == null ? "" : t.get("status").toString());
			vo.setType(t.get("type") == null ? "" : t.get("type").toString());
			vo.setAction(t.get("action") == null ? "" : t.get("action").toString());
			messages.add(vo);
		}
		return messages;
	}
	//根据map集合生成邮件对象，无效的邮件更新为失败状态
	@Override
	public List<MailBean> updateResultMap(List<Map> mapList) {

		Pattern p = Pattern.compile(
				"[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?");
		String id = "";
		String from = "";
		String fromName = "";
		String recipients = "";
		String message = "";
		String subject = "";

		List<CrRecMessage> l = new ArrayList<CrRecMessage>();
		List<CrRecMessage> ls1 = new ArrayList<CrRecMessage>();
		List<CrRecMessage> ls2 = new ArrayList<CrRecMessage>();
		List<MailBean> mailBeans = new LinkedList<MailBean>();
		for (Map map : mapList) {
			from = map.get("send") == null ? "" : map.get("send").toString();
			fromName = map.get("name") == null ? "" : map.get("name").toString();
			subject = map.get("title") == null ? "" : map.get("title").toString();
			message = map.get("message") == null ? "" : map.get("message").toString();
			recipients = map.get("rec") == null ? "" : map.get("rec").toString();
			id = map.get("id") == null ? "" : map.get("id").toString();

			// A row with an empty id or message gets status 2. The entity is loaded by id and
			// collected for one batch update after the loop.
			if (StringUtils.isEmpty(id) || StringUtils.isEmpty(message)) {
				// 发送INFO为空时，将此条邮件参数更改为发送失败 参数设为2 保存
				CrRecMessage crRecMessage = getById(id);
				crRecMessage.setStatus(2);
				l.add(crRecMessage);
					continue;
			}
			// The sender is checked before the receiver, so a row with both addresses invalid gets
			// status 3.
			Matcher m = p.matcher(from);
			if (!m.matches()) {
				// 当邮件发送者错误时，更新状态3
				CrRecMessage crRecMessage = getById(id);
				crRecMessage.setStatus(3);
				ls1.add(crRecMessage);
				continue;
			}
			m = p.matcher(recipients);
			if (!m.matches()) {
				// 当接收者邮件地址错误时，更新状态4
				CrRecMessage crRecMessage = getById(id);
				crRecMessage.setStatus(4);
				ls2.add(crRecMessage);
				continue;
			}
			// 当接收者邮件地址正确时，存入序列化对象中
			MailBean mail = new MailBean();
			mail.setFrom(from);
			mail.setFromName(fromName);
			mail.setSubject(subject);
			mail.setContent(message);
			String[] toEmails = { recipients };
			
			mail.setToEmails(toEmails);  
			mail.setRecMessage(id);
			mailBeans.add(mail);
		}
		// Failed rows are written in three batch updates, one per status. An empty list returns
		// early without running SQL.
		updateSendStatuByIds(l, "2");
		updateSendStatuByIds(ls1, "3");
		updateSendStatuByIds(ls2, "4");
		return mailBeans;
	}

	//根据ids更新
	@Override
	public void updateSendStatuByIds(String ids, String status) {
		// The status is parsed before anything else, so a non-numeric status throws
		// NumberFormatException before any query runs.
		int statusValue = Integer.parseInt(status.trim());
		List<String> idList = splitIds(ids);
		if (idList.isEmpty()) {
			return;
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("ids", idList);
		// Re-reads the ids from cr_rec_message, so only ids that exist there reach the update. If
		// none match, nothing is updated.
		List<Map> rows = findBySql("select id from cr_rec_message where id in (:ids)", param);
		StringBuffer buffer = new StringBuffer();
		for (Map row : rows) {
			if (row.isEmpty()) {
				continue;
			}
			// Takes the first column value of each row, which is id since the query selects only
			// that.
			Object v = row.values().iterator().next();
			if (v != null) {
				// Each id is quoted and prefixed with a comma, and substring(1) drops the leading
				// comma. For example, ids 7 and 9 build ",'7','9'" and then "'7','9'".
				buffer.append(",'" + v + "'");
			}
		}
		if (buffer.length() == 0) {
			return;
		}
		String sql = "update cr_rec_message set status = ";
		sql = sql + statusValue + " where id in(" + buffer.substring(1) + ")";
		executeSql(sql);
	}
	//根据ids更新
	@Override
	public void updateSendStatuByIds(List<CrRecMessage> l, String status) {
		// A null or empty list returns before the status is parsed, so a bad status only throws
		// when there are rows.
		if(l==null||l.isEmpty()){
			return ;
		}
			StringBuffer buffer = new StringBuffer();
			for(CrRecMessage m : l){
				// Builds the same quoted list as the string overload, taking ids straight from the
				// entities without a lookup.
				buffer.append(",'"+m.getId()+"'");
			}
			String ids = buffer.toString();
			int statusValue = Integer.parseInt(status.trim());
			String sql = "update cr_rec_message set status = ";
			sql = sql + statusValue + " where id in(" + ids.substring(1)+ ")";
			executeSql(sql);
	}
	@Override
	public List<CrEmailResult> getAllEmailByParam(String status, String startDate, String endDate, String title) {
		// Defaults to Oracle to_date with 'yyyy-mm-dd'. The dialect check is case-sensitive on
		// "MySQL", unlike the lowercase check in getAllUnSendEmail.
		String op = "to_date";
		String end = "'yyyy-mm-dd'";
		Dialect value = getDialect();
		if (value != null && value.toString().contains("MySQL")) {
			op = "date_format";
			end = "'%Y-%m-%d'";
		}
		// Only email rows (type 1), with both date bounds exclusive. startDate and endDate must be
		// yyyy-mm-dd strings.
		String sql ="select c.nickname as recname,c.username as recusername, c.email as recemail, a.rec_id as recid, a.id as recmessageid, b.title as title,"
				+ " b.id as sendmessageid, b.send_id as sendid, b.post_date as postdate, d.nickname as sendname, d.email as sendemail, "
				+ "a.status as status from cr_rec_message a left join cr_send_message b on a.message_id = b.id"
				+ " left join sys_user c on a.rec_id = c.id left join sys_user d on b.send_id = d.id where a.type = 1 and post_date>"
				+ op + "(:startDate," + end + ") and post_date <" + op + "(:endDate," + end+")";  
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("startDate", startDate);
		param.put("endDate", endDate);
		// Substring match on the trimmed title. For example, "report" binds "%report%", and any %
		// or _ the user types also act as wildcards.
		if (!StringUtils.isEmpty(title)) {
			sql = sql + " and b.title like :title ";
			param.put("title", "%" + title.trim() + "%");
		}
		// An empty status lists every status. Otherwise the status is parsed as an int, so "abc"
		// throws NumberFormatException.
		if (StringUtils.isEmpty(status)) {
			sql = sql + " order by post_date desc";
		} else {
			sql = sql + " and a.status =:status order by post_date desc";
			param.put("status", Integer.parseInt(status));
		}
		List<Map> list = findBySql(sql,param);
		List<CrEmailResult> list2 = new LinkedList<CrEmailResult>();
		// Copies each row into a CrEmailResult, with null columns becoming "". postdate is kept as
		// the database value's toString, not reformatted.
		for (Map t : list) {
			CrEmailResult emailResult = new CrEmailResult();
			emailResult.setRecId(t.get("recid") == null ? "" : t.get("recid").toString());
			emailResult.setRecMessageId(t.get("recmessageid") == null ? "" : t.get("recmessageid").toString());
			emailResult.setRecName(t.get("recname") == null ? "" : t.get("recname").toString());
			emailResult.setRecMail(t.get("recemail") == null ? "" : t.get("recemail").toString());
			emailResult.setRecUserName(t.get("recusername") == null ? "" : t.get("recusername").toString());
			emailResult.setSendDate(t.get("postdate") == null ? "" : t.get("postdate").toString());
			emailResult.setSendId(t.get("sendid") == null ? "" : t.get("sendid").toString());
			emailResult.setSendMessageId(t.get("sendmessageid") == null ? "" : t.get("sendmessageid").toString());
			emailResult.setSendName(t.get("sendname") == null ? "" : t.get("sendname").toString());
			emailResult.setSendMail(t.get("sendemail") == null ? "" : t.get("sendemail").toString());
			emailResult.setStatus(t.get("status") == null ? "" : t.get("status").toString());
			emailResult.setTitle(t.get("title") == null ? "" : t.get("title").toString());
			list2.add(emailResult);
		}
		return list2;
	}

}
