/*
 * Sends HTML email over SMTP with settings read from the "mail.*" keys of SystemConfig when the
 * bean is built. send builds the message through createSimpleEmail, which sets login, STARTTLS,
 * charset, host and port 25, and then adds sender, recipient, subject and HTML body. The setters
 * can replace the configured values before sending.
 */
package net.obsavex.cloud.word.service.report.impl;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.MailBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 邮件发送类
 *
 */
@Service
public class SendMail {

	//SMTP主机
	private String host;

	//发信者用户名
	private String userName;

	//发信者邮箱
	private String fromAddress;

	//密码
	private String password;

	//发信者昵称
	private String fromName;

	/**
	 * Passed as the message charset by createSimpleEmail.
	 */
	private String defaultEncoding = "UTF-8";

	private Logger log = Logger.getLogger(SendMail.class);
	
	/**
	 * Only an empty mail.from triggers a warning; the other settings are not checked here.
	 */
	public SendMail() {
	    SystemConfig config = SystemConfig.getInstance();
	    this.fromAddress = config.getString("mail.from");
	    this.fromName = config.getString("mail.fromName");
	    this.password = config.getString("mail.password");
	    this.userName = config.getString("mail.username");
	    this.host = config.getString("mail.host");
	    if (StringUtils.isEmpty(this.fromAddress)) {
	         log.warn("If using mail job, please config mail parameters (mail.from etc.)");
	    }
    }
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDefaultEncoding() {
		return defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 发送邮件
	 */
	public void send(MailBean mailBean) throws Exception {
		HtmlEmail htmlEmail = createSimpleEmail();
		// A configured fromName takes precedence over the bean's name, and the sender address is
		// always the configured one, never the bean's from.
		String fromNm = mailBean.getFromName();
        // Only the first address from getToEmails is added, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (!StringUtils.isEmpty(this.fromName)){
            fromNm = this.fromName;
        }
        //设置发信人
        htmlEmail.setFrom(this.fromAddress,fromNm);
		//收信人
		htmlEmail.addTo(mailBean.getToEmails()[0]);
		//邮件标题
		htmlEmail.setSubject(mailBean.getSubject());
		// set the html message
		htmlEmail.setHtmlMsg(mailBean.getContent());
		// An EmailException from the SMTP exchange propagates to the caller.
		htmlEmail.send();
	}

	/**
	 * 创建邮件对象
	 */
	public HtmlEmail createSimpleEmail(){
		// The port is fixed at 25 with STARTTLS enabled; login, host and charset come from the
		// fields.
		HtmlEmail email = new HtmlEmail();
		email.setAuthentication(this.userName,this.password);  
		email.setStartTLSEnabled(true);
		email.setCharset(this.defaultEncoding);    
		email.setHostName(this.host);  
		email.setSmtpPort(25);
		return email;
	}
	
	/**
	 * Standalone manual send with literal settings, separate from SystemConfig and from send();
	 * the bean supplies only sender, first recipient, subject and body.
	 */
	public static void main(String[] args) throws EmailException {
		MailBean mailBean = new MailBean();
        mailBean.setFrom("admin@company.example");
        mailBean.setFromName("管理员");       
        mailBean.setSubject("标题");   
        mailBean.setContent("邮件正文");
        mailBean.setToEmails(new String[]{"user@company.example"});
        mailBean.setRecMessage("11");
        HtmlEmail email = new HtmlEmail();
        email.setAuthentication("admin@company.example","<password>");  
        email.setStartTLSEnabled(true);
        email.setCharset("UTF-8");    
        email.setHostName("mail.company.example");  
        email.setSmtpPort(25);
		//设置发信人
		email.setFrom(mailBean.getFrom(),mailBean.getFromName());
		//收信人
		email.addTo(mailBean.getToEmails()[0]);
		//邮件标题
		email.setSubject(mailBean.getSubject());
		// set the html message
		email.setHtmlMsg(mailBean.getContent());
		email.send();
	}
}
