/*
 * Records feedback and reminder messages about reports, hands them to recipients, and forwards
 * them to an external audit site. Each saved CrSendMessage gets two CrRecMessage rows per
 * recipient, of type 0 and type 1, and all ids come from IdentifierService sequences. The query
 * methods read type-2 messages back, either through HQL by report and sender or through
 * database-specific SQL joined to reports and users. saveSendMessageToCbmn sends those type-2
 * texts in a GET request, and the JSON reply decides whether it succeeded.
 */
package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.fastjson.JSON;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrRecMessage;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrSendMessage;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.RecMessageI;
import net.obsavex.cloud.word.service.report.SendMessageI;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.utils.SendRequest;
import org.xbrl.word.utils.TransReportType;

/**
 * 报告信息回复反馈
 */

@Service("SendMessageImpl")
public class SendMessageImpl extends BaseServiceImpl<CrSendMessage> implements SendMessageI {
	@Autowired
	private IdentifierService identifierService;
	@Autowired
	private CrReportServiceI reportService;
	@Autowired
	private RecMessageI recMessageService;

    private static final Logger logger=Logger.getLogger(SendMessageImpl.class);

	/**
	 * The message is saved first so its id exists. Then each recipient gets two unread (status 0)
	 * receive rows that differ only in type, 0 and 1, so three recipients give six rows. A null
	 * list stores only the message, and an empty list adds no receive rows.
	 */
	@Override
	public void saveMessage(CrSendMessage sendMesage, List<String> recIds) {
		super.save(sendMesage);
		if (recIds != null) {
			for (String recId : recIds) {
				Long id=identifierService.getNextId("cr_rec_message");
				CrRecMessage rm=new CrRecMessage();
				rm.setId(id.toString());
				rm.setMessageId(sendMesage.getId());
				rm.setRectId(recId);
				rm.setStatus(0);
				rm.setType(0);
				recMessageService.save(rm);
				
				Long id1=identifierService.getNextId("cr_rec_message");
				CrRecMessage rm1=new CrRecMessage();
				rm1.setId(id1.toString());
				rm1.setMessageId(sendMesage.getId());
				rm1.setRectId(recId);
				rm1.setStatus(0);
				rm1.setType(1);
				recMessageService.save(rm1);
			}
		}
	
	}
	
	/**
	 * Keys other than "sender" and "type" are taken as report ids, and their values as recipient
	 * ids. Each key that resolves to a report gets one type-0 message plus the same two receive
	 * rows as the list form of saveMessage. Keys with no matching report are skipped without
	 * error.
	 */
	@Override
	public void saveMessage(Map<String, String> maps){
		// "sender" and "type" are read before the loop, so every report uses them whatever the
		// map's iteration order. Without them the default sender "11" and an empty prefix are
		// used.
		Set<String> keys=maps.keySet();
		String sender=maps.containsKey("sender")?maps.get("sender"):"11";
		String type=maps.containsKey("type")?maps.get("type")+"!":"";
		for(String key:keys){
			String recId=maps.get(key);
			if("sender".equals(key)){
				sender=recId;
				continue;
			}
			if("type".equals(key)){
				type=recId+"!";
				continue;
			}
			CrReport report=reportService.getById(key);
			if(report!=null){
				// With type "X" and report name N the text is "X!请尽快处理:N". With no type it starts
				// directly at 请尽快处理. The same text is used as the title.
				String message=type+"请尽快处理:"+report.getName();
				CrSendMessage msg=new CrSendMessage();
				Long id=identifierService.getNextId("cr_send_message");
				msg.setId(id.toString());
				msg.setSendId(sender);
				msg.setMessage(message);
				msg.setType(0);
				msg.setTitle(message);
				msg.setPostDate(new Date());
                StringBuilder action=new StringBuilder();
                // For report id R the action becomes "act:reportView|id:R".
                action.append("act:reportView|").append("id:").append(report.getId());
                msg.setAction(action.toString());
				// The message is saved before its receive rows, which point to it through the id
				// drawn above.
				this.save(msg);
				Long msgId=identifierService.getNextId("cr_rec_message");
				CrRecMessage rm=new CrRecMessage();
				rm.setId(msgId.toString());
				rm.setMessageId(id.toString());
				rm.setRectId(recId);
				rm.setStatus(0);
				rm.setType(0);
				recMessageService.save(rm);
				
				Long msgId1=identifierService.getNextId("cr_rec_message");
				CrRecMessage rm1=new CrRecMessage();
				rm1.setId(msgId1.toString());
				rm1.setMessageId(id.toString());
				rm1.setRectId(recId);
				rm1.setStatus(0);
				rm1.setType(1);
				recMessageService.save(rm1);
			}
		}
	}
	

	/**
	 * Updates the report first, then saves the message and its receive rows through the list form
	 * of saveMessage.
	 */
	@Override
	public void updateReportForMessage(CrReport report, CrSendMessage sendMesage, List<String> recIds) {
		reportService.update(report);
		this.saveMessage(sendMesage, recIds);
	}

	/**
	 * Only type-2 messages match, so the type-0 messages built by the map form of saveMessage are
	 * never returned here. saveSendMessageToCbmn builds its audit text from this result.
	 */
	@Override
	public List<CrSendMessage> getSendMessageByReportAndUser(String reportId, String userId) {
		String hql=" from CrSendMessage where reportId=:reportId and sendId=:userId and type=2";
		Map<String,Object> params=new HashMap<>();
		params.put("reportId", reportId);
		params.put("userId", userId);
		return this.find(hql, params);
	}

	@Override
	public List<CrSendMessage> getSendMessage(String reportId, Integer type) {
		String hql=" from CrSendMessage where reportId=:reportId and type=:type";
		Map<String,Object> params=new HashMap<>();
		params.put("reportId", reportId);
		params.put("type", type);
		return this.find(hql, params);
	}
    /**
     * Lists type-2 messages with the post date as yyyy-mm-dd text, the sender's nickname, the
     * report type and the report year. Each filter adds a condition and a bound parameter only
     * when it is non-empty, so with all four empty every type-2 message is returned, ordered by
     * message id.
     */
    @Override
    public List<Map> getSendMessage(String compCode, String reportType, String reportMarkDate,String auditUser) {
        StringBuilder sql = new StringBuilder();
        Map<String,Object> values = new HashMap<>();
        // MySQL formats the date with date_format. Other databases use to_char and quote the id
        // column of sys_user.
        if(super.isMySQL()) {
            sql.append("select csm.message as \"message\", date_format(csm.post_date, '%Y-%m-%d') as \"postDate\", su.nickname as \"auditUser\",cr.report_type as \"reportType\", extract(year from cr.report_mark_date) as \"reportYear\" from cr_send_message csm left JOIN cr_report cr ON cr.report_id=csm.report_id LEFT JOIN sys_user su ON su.id=csm.send_id ");
        }else{
            sql.append("select csm.message as \"message\", to_char(csm.post_date, 'yyyy-mm-dd') as \"postDate\", su.nickname as \"auditUser\",cr.report_type as \"reportType\", extract(year from cr.report_mark_date) as \"reportYear\" from cr_send_message csm left JOIN cr_report cr ON cr.report_id=csm.report_id LEFT JOIN sys_user su ON su.\"id\"=csm.send_id ");
        }
        sql.append(" where csm.type=2 ");
        if (StringUtils.isNotEmpty(compCode)) {
            sql.append(" and cr.comp_id=:compCode");
            values.put("compCode", compCode);
        }
        if (StringUtils.isNotEmpty(reportType)) {
            sql.append(" and cr.report_type=:reportType ");
            values.put("reportType", reportType);
        }
        if (StringUtils.isNotEmpty(reportMarkDate)) {
            sql.append(" and cr.report_mark_date=:reportMarkDate ");
            // The string is parsed with the pattern yyyy-MM-dd and bound as a date, so it is
            // compared against the stored mark date rather than as text.
            values.put("reportMarkDate", DateUtil.parseDate(reportMarkDate,"yyyy-MM-dd"));
        }
        if (StringUtils.isNotEmpty(auditUser)) {
            // This filter matches the user name, while the result column shows the nickname.
            sql.append(" and su.username=:auditUser ");
            values.put("auditUser", auditUser);
        }
        sql.append(" order by csm.id ");
        return findBySql(sql.toString(), values);
    }

    /**
     * Returns null on success and an error text otherwise, so callers must test for null. The
     * messages this user sent on the report are joined, each followed by "; ", so "a" and "b" give
     * "a; b; ". With no messages the text becomes two double-quote characters. The text is then
     * URL-encoded as UTF-8.
     */
    @Override
    public String saveSendMessageToCbmn(SystemUser user, CrReport rpt) throws Exception {
        String cbmnUrl = SystemConfig.getInstance().getString("cbmn.web.url");
        String autoTrac="";
        List<CrSendMessage> messages=this.getSendMessageByReportAndUser(rpt.getId(),user.getId());
        for(CrSendMessage m:messages){
            autoTrac=autoTrac+m.getMessage()+"; ";
        }
        if(StringUtils.isEmpty(autoTrac)){
            autoTrac="\"\"";
        }
        String autoTracText= URLEncoder.encode(autoTrac, "UTF-8");
        StringBuilder url=new StringBuilder();
        // The report year is the four-digit year of the report's end date. The report type is
        // converted by TransReportType and URL-encoded, while the company code and user name are
        // appended as they are.
        url.append(cbmnUrl).append("/action?").append("XBRLAuditAction=").append("12").append("&compCode=")
                .append(rpt.getCompId()).append("&userName=").append(user.getUserName()).append("&reportYear=")
                .append(DateUtil.dateToString(rpt.getEndDate(),"yyyy")).append("&auditTxt=").append(autoTracText).append("&reportType=")
                .append(URLEncoder.encode(TransReportType.transCNReportType(rpt.getReportType()),"UTF-8"));

        String rlt= SendRequest.sendGet(url.toString());
        logger.info(rlt);
        System.out.println(rlt);
        Map res= (Map) JSON.parse(rlt);
        // Success needs the JSON reply to hold a "result" value equal to TRUE, ignoring case. A
        // missing, empty or different value falls through to the error text.
        if(res!=null && res.get("result")!=null && !StringUtils.isEmpty(res.get("result").toString()) && "TRUE".equalsIgnoreCase(res.get("result").toString())){
            return null;
        }else{
            return "问题反馈内容同步，操作失败！";
        }
    }
}
