/*
 * Sends an SMS by posting a form-encoded request to an HTTP gateway and returning the gateway's
 * text reply. The constructor reads the account id and password from the configuration properties
 * and hashes the password with MD5; the message tag is read from the same properties. sendMsg
 * opens a fresh POST connection through openConnection2, writes the body, reads the reply with
 * readResponse and disconnects in its finally block. These steps all share the single connection
 * field, so two sends running at once on one instance would replace each other's connection.
 */
package net.obsavex.cloud.word.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 发短信
 * 
 * 
 */
public class SendMsgUtils {
	private HttpURLConnection connection;
	/**
	 * One charset is used to URL-encode the fields, to encode the body bytes and to decode the
	 * reply.
	 */
	private final String charset = "GB2312";
	private final String contentType = "application/x-www-form-urlencoded";
	private final String contentTypeCharset = "charset=" + charset;
	/**
	 * The tag is prefixed to every message; an empty or missing property falls back to the fixed
	 * tag.
	 */
	private final String smsTag= StringUtils.isEmpty(ConfigUtil.getConfigProperties().getProperty("smsadmin.tag")) ?  "【示例机构】"
			:  ConfigUtil.getConfigProperties().getProperty("smsadmin.tag");
	
	private String uid=null;
	private String password=null;
	private String apiUrl=null;
	
	public SendMsgUtils(){
		uid=StringUtils.isEmpty(ConfigUtil.getConfigProperties().getProperty("smsadmin.id")) ? "YOUR_SMS_UID"
				: ConfigUtil.getConfigProperties().getProperty("smsadmin.id");
		// The gateway receives this MD5 digest, not the configured text, in the pwd field.
		password=MD5Util.md5(StringUtils.isEmpty(ConfigUtil.getConfigProperties().getProperty("smsadmin.pwd")) ? "YOUR_SMS_PASSWORD"
				:ConfigUtil.getConfigProperties().getProperty("smsadmin.pwd"));
		apiUrl="http://www.smsadmin.cn/smsmarketing/wwwroot/api/post_send_md5/";
	}

	org.apache.log4j.Logger logger = Logger.getLogger(SendMsgUtils.class);

	private void openConnection2(String url) {
		try {
			// Any earlier connection is dropped before a new one replaces it.
			if (connection != null)
				connection.disconnect();
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestProperty("Content-Type", contentType + "; " + contentTypeCharset);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
		} catch (IOException e) {
			// Failures are only logged, so the caller finds out when it next uses the connection.
			logger.error("Http Connect to :" + url + " " + "IOFail!");
		} catch (Exception e) {
			logger.error("Http Connect to :" + url + " " + "Failed" + e);
		}
	}

	// 关闭http连接
	private void disconnect() {
		try {
			// 关闭HTTPURLConnection
			if (connection != null)
				connection.disconnect();
		} catch (Exception e) {
			logger.error("httpURLConnection close Failed" + e);
		}
	}
	
	// 读取响应内容
	private String readResponse(HttpURLConnection connection) {
		String content = null;
		try {
			InputStream ins = connection.getInputStream();
			if (ins != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte b;
				// The reply is read one byte at a time until read returns -1, then decoded as a
				// whole.
				while (-1 != (b = (byte) ins.read())) {
					out.write(b);
				}
				content = new String(out.toByteArray(), charset);
			}
		} catch (IOException e) {
			logger.error("Http Connect tosss :" + e.getLocalizedMessage() + " " + "IOEFail!");
			return null;
		}
		return content;
	}
	
	public String sendMsg(String mobile, String msg) throws IOException {
		try {
			openConnection2(apiUrl);
			connection.connect();
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// A random UUID without dashes, in upper case, gives 32 hex characters that are sent
			// as linkid.
			String uuid=UUID.randomUUID().toString().replace("-", "").toUpperCase();
			// The tag is added before encoding, so it counts as part of the message text.
			msg=smsTag+msg;
			StringBuilder sb=new StringBuilder();
			sb.append("uid=").append(uid);
			sb.append("&pwd=").append(password);
			// A null mobile is appended as the literal text "null", since StringBuilder writes
			// null that way.
			sb.append("&mobile=").append(mobile == null ? null : URLEncoder.encode(mobile, charset));
			sb.append("&msg=").append(URLEncoder.encode(msg, charset));
			// dtime is sent with an empty value.
			sb.append("&dtime=");
			sb.append("&linkid=").append(uuid);
			String content=sb.toString();
			byte[] bytes=content.getBytes(charset);//注意编码
			out.write(bytes,0,bytes.length);
			out.flush();
			out.close();
			return readResponse(connection);
		} catch (IOException e) {
			// I/O failures are logged and reported as a null return instead of being thrown.
			logger.error("SendMsg fail " + e.getLocalizedMessage() + " " + "IOFail!");
			return null;
		} finally {
			disconnect();
		}
	}
	
	public static void main(String[] args) throws IOException {
		SendMsgUtils s=new SendMsgUtils();
		// The sample message contains characters such as <, >, &, quotes and full-width brackets,
		// showing that they reach the gateway URL-encoded.
		System.out.println(s.sendMsg("13000000000", "1<>2&name=sample'\"456【示例产品】"));
	}
}
