/*
 * Runs the background mail and reminder jobs and a few helpers around them. job1 creates
 * disclosure reminders through saveCrSend. sendMail and sendReportCreationNotifyMail turn queued
 * receipt records, and in sendMail also Redis-cached mails, into SMTP sends through the shared
 * mailSender. editEmailConfig loads mail settings from the database into that same mailSender, so
 * sends use whatever host and account it last received. The three mail and reminder jobs do
 * nothing unless systemService.isPrimary() is true. getJSONObjectByGet and getHttpClient fetch a
 * URL's body as plain text.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrRecMessage;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrSendMessage;
import net.obsavex.cloud.word.model.report.MailBean;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.RecMessageI;
import net.obsavex.cloud.word.service.report.SendMessageI;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("taskJob")
public class TaskJob {

    Logger logger = Logger.getLogger(TaskJob.class);
    @Autowired
    private SendMessageI                      sendMessageService;
    @Autowired
    private RecMessageI                       recMessageService;
    @Autowired
    private SysUserServiceI                   sysUserService;
    @Autowired
    private CrReportServiceI                  crReportService;
    @Autowired
    private CrReportScheduleServiceI          crReportScheduleService;
    @Autowired
    private ChatService chatService;
    @Autowired
    private IdentifierService                 identifierService;
    @Autowired
    private SendMail mailSender;
    @Autowired
    private SystemService systemService;
    
    @Value("${isMail}")
    private String isMail;
    
    /**
     * job1 compares this value with the exact string "true", so an unset, empty or differently
     * cased value turns reminders off.
     */
    @Value("${isAlert}")
    private String isAlert;

    /**
     * Redis hash operations on the injected template: sendMail treats
     * RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY as the outer key and each hash field as one
     * pending MailBean.
     */
    @Resource(name = "redisTemplate")
    private HashOperations<String, String, MailBean> mailBeanCache;
    @SuppressWarnings("unused")
    
    public void job1() {    	
    	// On a node where isPrimary is false, the job returns before any reminder is created.
    	if(!systemService.isPrimary()){
    		return;
    	}
    	logger.debug("每日预披露提醒开始……");
    	if(!StringUtils.isEmpty(isAlert) && "true".equals(isAlert)){
    		saveCrSend();
    	}
    	logger.debug("每日预披露提醒结束……");
    }
    
	/**
	 * Opens its own JDBC connection from the jdbc.* keys in SystemConfig and copies mail.host,
	 * mail.username and mail.password rows into mailSender. Exceptions are printed and swallowed,
	 * so a failed load leaves mailSender with its previous settings and gives the caller no
	 * signal.
	 */
	public void editEmailConfig(){
		Connection con = null;
		Statement st = null;
		String sql = "SELECT cfg_key,cfg_value FROM sys_config_info WHERE cfg_key like 'mail%'";
		try {
			//加载驱动
			Class.forName(SystemConfig.getInstance().getString("jdbc.driverClassName")); 
			//连接DB
			con = DriverManager.getConnection(SystemConfig.getInstance().getString("jdbc.url"), SystemConfig.getInstance().getString("jdbc.username"),SystemConfig.getInstance().getString("jdbc.password"));  
			st = con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			if(rs != null){
				while(rs.next()){
					String key = rs.getString(1);
					String value = rs.getString(2);
					// Null or empty values are skipped, so a blank row never clears a setting
					// mailSender already holds.
					if(!StringUtils.isEmpty(value)){
						if("mail.host".equals(key)){// mail.host
							System.out.println(key+"="+value);
							mailSender.setHost(value);
						} else if("mail.username".equals(key)){// mail.username
							System.out.println(key+"="+value);
							mailSender.setUserName(value);
						} else if("mail.password".equals(key)){// mail.password
							// Only the key is printed here; the password value is masked as
							// asterisks.
							System.out.println(key+"=******");
							mailSender.setPassword(value);
						} else{
							System.out.println("else "+key+"="+value);
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			if(st != null){
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(con != null){
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Delegates straight to chatService; unlike the mail jobs, this has no primary-node check.
     */
    public void sendMessage(){
    	chatService.sendMessage();
    }
    
    public void sendResponseMessage(){
    	chatService.sendAjaxResponseMessage();
    }
    
    @SuppressWarnings("unused")
	public void saveCrSend(){    	
    	String sDiscDate = DateUtil.getDayAfter(Calendar.getInstance(),0);
    	String eDiscDate = DateUtil.getDayAfter(Calendar.getInstance(),3);
    	List<CrReportSchedule> list = crReportScheduleService.findReportScheduleByDiscDate(sDiscDate, eDiscDate);
    	String sDiscDateAfter1 = DateUtil.getDayAfter(Calendar.getInstance(),1);
    	String sDiscDateAfter2 = DateUtil.getDayAfter(Calendar.getInstance(),2);
    	int isAfter = 0; //是否是预披露前几天的，1为预披露前一天，2为预披露前两天
    	for(CrReportSchedule crReportSchedule : list){
    		// Reset for every schedule so a match from the previous row cannot carry over.
    		isAfter = 0;
    		String discDate = "";
    		if(crReportSchedule!=null && crReportSchedule.getDiscDate()!=null){
    			if(!StringUtils.isEmpty(crReportSchedule.getDiscDate().toString())){
    				// Formatted as yyyy-MM-dd so equalsStringDate can compare it with the strings
    				// built by DateUtil.getDayAfter.
    				discDate = DateUtil.dateToString(crReportSchedule.getDiscDate(), "yyyy-MM-dd");
    				if(DateUtil.equalsStringDate(sDiscDateAfter1, discDate)){
     				   isAfter = 1;
     			    } else if(DateUtil.equalsStringDate(sDiscDateAfter2, discDate)){
     				   isAfter = 2;
     			    }
    				if(isAfter == 1 || isAfter == 2){
    					CrReport  crReport = crReportService.getById(crReportSchedule.getReportId());
    					// A schedule whose report can't be found produces no message.
    					if(crReport == null){
    						continue;
    					}
    					String info = crReport.getName()+"  "+"的预披露时间为"+isAfter+"天后，请相关人员做好准备，谢谢。";
    					CrSendMessage sysMessage = new CrSendMessage();
    					// One CrSendMessage per matching schedule, with its id taken from the
    					// "cr_send_message" sequence.
    					sysMessage.setId(String.valueOf(identifierService.getNextId("cr_send_message")));
    					sysMessage.setType(1);// 0-文件接收 1-提醒
    					sysMessage.setSendId("11");
    					sysMessage.setTitle(crReport.getName() + "预披露时间");
    					sysMessage.setMessage(info);
    					sysMessage.setPostDate(new Date());
    					sendMessageService.save(sysMessage);
    					// Every user of the report's company org id becomes a recipient.
    					List<SysUser> userLst = sysUserService.getSysUserByOrgId(crReport.getCompId());
    					CrRecMessage recMessage;
    					for(SysUser user : userLst){
    						recMessage = new CrRecMessage();
    		                recMessage.setId(String.valueOf(identifierService.getNextId("cr_rec_message")));// 设置文件接收者ID
    		                recMessage.setMessageId(sysMessage.getId());// 设置文件ID
    		                recMessage.setRectId(user.getId());//接收人Id
    		                recMessage.setStatus(0);// 0-未读 1-已读
    		                recMessage.setType(0);
    		                recMessageService.save(recMessage);
    		                
    		                // The same object is given a fresh id from the "cr_rec_message"
    		                // sequence and type 1, then saved again. Each user thus gets a second
    		                // receipt for the same message, marked for mail sending.
    		                recMessage.setId(String.valueOf(identifierService.getNextId("cr_rec_message")));// 设置文件接收者ID
    		                recMessage.setMessageId(sysMessage.getId());// 设置文件ID
    		                recMessage.setRectId(user.getId());//接收人Id
    		                recMessage.setStatus(0);// 0-未读 1-已读
    		                recMessage.setType(1);//邮件发送标示
    		                recMessageService.save(recMessage);
    					}
    				}
    			}
    		}
    	}
    }
    
    
    @SuppressWarnings("unchecked")
     public void sendReportCreationNotifyMail() {
    	if(!systemService.isPrimary()){
    		return;
    	}
         // Step 1: get all unsent records of news receivers
        List unsentRecRportLst = recMessageService.getAllUnSendEmailForReportCreation();
        
         // Step 2: update users by configured id 
        List<MailBean> mailBeanList = null;
        mailBeanList = recMessageService.updateResultMapForReportCreation(unsentRecRportLst);
         // Step 3: send mail through SMTP server
        boolean show = true;
        for(MailBean mailBean : mailBeanList) {  
             try {
                 mailSender.send(mailBean);
             } catch (Exception e) {
                 if(show) {
                     // Only trace the error of first mail once
                     e.printStackTrace();
                     show = false;
                     e.printStackTrace();
                 }
             }
         }
     }

    
    @SuppressWarnings("unchecked")
    public void sendMail() {
    	if(!systemService.isPrimary()){
    		return;
    	}
    	
    	// Returns the field names inside the outer hash key; each name is then used to read and
    	// later delete one entry.
    	Set<String> codeForRegister = mailBeanCache.keys(RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY);
    	if(codeForRegister != null && codeForRegister.size()>0){
    		for(String key : codeForRegister){
    			MailBean mailBean = mailBeanCache.get(RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY, key);
    			if(mailBean!=null){
    				try {
    	                 mailSender.send(mailBean);
    	             } catch (Exception e) {
    	            	 logger.error("error mail:" + mailBean.getToEmails()[0]+mailBean.getContent());
    	                 e.printStackTrace();
    	             }
    	             // The entry is deleted whether the send succeeded or threw, so a failed
    	             // register mail is logged but not tried again.
    	             mailBeanCache.delete(RedisConstants.REDIS_MAIL_CODE_FOR_REGISTER_KEY, key);
    			}
    		}
    	}
        // Step 1: get all unsent records of news receivers
        List unsentMailLst = recMessageService.getAllUnSendEmail();
         // Step 2: update users by configured id 
        List<MailBean> mailBeanList = recMessageService.updateResultMap(unsentMailLst);
        // Receipt ids are gathered as a quoted, comma-led list. For example, successes a and b
        // build ",'a','b'", and substring(1) then passes "'a','b'" to updateSendStatuByIds.
        StringBuffer sendSuccessIds = new StringBuffer();
        StringBuffer sendFailureIds = new StringBuffer();
         // Step 3: send mail through SMTP server
        boolean show = true;
        for(MailBean mailBean : mailBeanList) {  
             try {
                 mailSender.send(mailBean);
                 sendSuccessIds.append(",'").append(mailBean.getRecMessage()).append("'");
             } catch (Exception e) {
            	 sendFailureIds.append(",'").append(mailBean.getRecMessage()).append("'");
                 if(show) {
                     // Only trace the error of first mail once
                     e.printStackTrace();
                     show = false;
                     e.printStackTrace();
                 }
             }
         }
        String sids = sendSuccessIds.toString();
        String fids = sendFailureIds.toString();
        // When nothing succeeded or failed the buffer is empty and no update is issued. Successful
        // receipts get status "1" and failed ones get status "5".
        if(!StringUtils.isEmpty(sids)){
        	recMessageService.updateSendStatuByIds(sids.substring(1), "1");
        }
        
        if(!StringUtils.isEmpty(fids)){
        	recMessageService.updateSendStatuByIds(fids.substring(1), "5");
        }
    }
    
    /**
     * Returns the raw response body, read line by line as UTF-8, with no JSON parsing. It returns
     * null for a null or empty url, a transport exception, a non-200 status, a missing entity or a
     * read error.
     */
    public String getJSONObjectByGet(String url){
		// "".equals(null) is false, so a null url falls through to the url==null test and returns
		// null without a NullPointerException.
		if("".equals(url) || url==null){
			return null;
		}
		// A new client is built for every call, so no connections or settings are shared between
		// requests.
		HttpClient httpclient = this.getHttpClient();
		StringBuilder buffer = new StringBuilder(url);
		StringBuilder strContentBuilder = new StringBuilder();
		String strContent = null;
		HttpGet httpget = new HttpGet(buffer.toString());
		HttpResponse response = null;
		try {
			response = httpclient.execute(httpget);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response == null)
			return null;

		if (response.getStatusLine().getStatusCode() == 200) {
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				BufferedReader fis = null;
				try {
					fis = new BufferedReader(new InputStreamReader(
							responseEntity.getContent(), "UTF-8"), 8192);
					String read;
					while ((read = fis.readLine()) != null) {
						strContentBuilder.append(read + "/n");
					}
					return strContentBuilder.toString();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// strContent is never assigned, so every path that reaches here returns null.
		return strContent;
	}
    /**
     * 独立返回HttpClient，支持发送https请求。
     * @return
     */
    public HttpClient getHttpClient(){
		//独立生成HttpClient，可支持https提交
		BasicHttpParams params = new BasicHttpParams();
		//设置连接超时和 Socket 超时，以及 Socket 缓存大小
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		// 20 * 1000 ms gives 20 seconds for both the connect timeout and the socket read timeout.
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		//设置重定向，缺省为 true
		HttpClientParams.setRedirecting(params, true);
		  
		return new DefaultHttpClient(params);
	}
    
	/**
	 * Notify of support that the mail send failure
	 * 
	 * @param type the mail type
	 * @param from from email
	 * @param to to email
	 * @param error exception
	 */
	private void notifyMailSendFailure(String type,String from,String to,String error) {
		
		// The notice goes to every user holding ROLE_SUPPORT. type, error, from and to must all be
		// non-null, because String.concat throws NullPointerException on a null argument.
		List<String> users = sysUserService.getSysUserIdByUserRole("ROLE_SUPPORT");
		CrSendMessage sendMessage = new CrSendMessage();
		Long id = identifierService.getNextId("cr_send_message");
		sendMessage.setId(id.toString());
		sendMessage.setSendId("11");
		sendMessage.setMessage(
				type.concat("\n").
				concat(error).concat("\n ").				
				concat("发送邮件失败,发件人:".
				concat(from).concat("\n ").
				concat("收件人： ").
				concat(to)));
		sendMessage.setTitle("");
		sendMessage.setType(0);
		sendMessage.setPostDate(new Date());
		sendMessageService.save(sendMessage);
		// Each support user gets one unread receipt (status 0) that points at the saved message
		// id.
		for(String sId : users){
			CrRecMessage recMessage = new CrRecMessage();
			recMessage.setId(String.valueOf(identifierService.getNextId("cr_rec_message")));// 设置文件接收者ID
			recMessage.setMessageId(id.toString());// 设置文件ID
			recMessage.setRectId(sId);//接收人Id
			recMessage.setStatus(0);// 0-未读 1-已读
			recMessage.setType(0);	
			recMessageService.save(recMessage);
		}
	}

    
}
