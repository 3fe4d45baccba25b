/*
 * Turns a MailBean into a UTF-8 multipart MIME message, sends it through an injected Spring
 * JavaMailSender and then logs the subject and recipients. send returns false and sends nothing
 * when the bean, subject, recipients or content is null, logging a warning instead.
 * setJavaMailSender must be called before send.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import net.obsavex.cloud.word.model.report.MailBean;

import org.apache.log4j.Logger;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {

	Logger log = Logger.getLogger(MailUtil.class);
	private JavaMailSender mailSender;
	public boolean send(MailBean mailBean) throws MessagingException{	
		MimeMessage buildMessage = buildMessage(mailBean);
		if(buildMessage != null){
			sendMessage(buildMessage, mailBean);
			return true;
		}else{
			return false;
		}
	}

	private void sendMessage(MimeMessage message, MailBean mailBean) {
		mailSender.send(message);
		log.info("$$$ Send mail Subject:" + mailBean.getSubject() +", TO:" + joinEmails(mailBean.getToEmails()));
	}

	/**
	 * Builds "a , b , " with a trailing separator. For null or empty input it returns null, which
	 * the log line prints as "null".
	 */
	private String joinEmails(String[] emails) {
		if(emails == null || emails.length == 0){
			return null;
		}else{
			StringBuffer buffer = new StringBuffer();
			for(String email:emails){
				buffer.append(email + " , ");
			}
			return buffer.toString();
		}
	}

	private MimeMessage buildMessage(MailBean mailBean) throws MessagingException{
		if(!validateBean(mailBean)){
			return null;
		}
		
		String content = mailBean.getContent();
		
		if(content == null){
			log.warn("@@@ warn mail text is null (Thread name="+Thread.currentThread().getName()+")" + " @@@ "+ mailBean.getSubject() );
			return null;
		}
		
		MimeMessage message = mailSender.createMimeMessage();
		MimeMessageHelper helper = new MimeMessageHelper(message,true,"UTF-8");	
		
		try {
			// If the sender name cannot be encoded, the error is only logged and the message is
			// still built and returned.
			helper.setFrom(mailBean.getFrom(), mailBean.getFromName());
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
		
		helper.setSubject(mailBean.getSubject());
		helper.setTo(mailBean.getToEmails());		
		// Content is sent as HTML only when it contains both '<' and '>', so "a < b" goes out as
		// plain text.
		helper.setText(content, content.contains("<") && content.contains(">"));

		return message;
	}
	
	private boolean validateBean(MailBean mailBean) {
		if(mailBean == null ){
			log.warn("@@@ warn mailBean is null (Thread name="+Thread.currentThread().getName()+") "  );
			return false;
		}
		if( mailBean.getSubject() == null){
			log.warn("@@@ warn mailBean.getSubject() is null (Thread name="+Thread.currentThread().getName()+") "  );
			return false;
		}
		if( mailBean.getToEmails() == null){
			log.warn("@@@ warn mailBean.getToEmails() is null (Thread name="+Thread.currentThread().getName()+") "  );
			return false;
		}
		if(mailBean.getContent() == null){
			log.warn("@@@ warn mailBean.getTemplate() is null (Thread name="+Thread.currentThread().getName()+") "  );
			return false;
		}
	
		return true;
	}

	public void setJavaMailSender(JavaMailSender javaMailSender) {
		this.mailSender = javaMailSender;
	}
}
