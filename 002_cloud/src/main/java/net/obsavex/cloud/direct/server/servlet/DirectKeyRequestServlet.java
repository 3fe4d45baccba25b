/*
 * Issues a private key to a direct-access user. It reads user and password from the Authorization
 * header, finds the user by name through the trustee service and compares the password. When they
 * match, it calls updatePrivateKey and returns the key bytes Base64-encoded in a JSON KeyResponse.
 * Failed checks and exceptions produce a KeyResponse with a message.
 */
package net.obsavex.cloud.direct.server.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.AccessUser;
import net.obsavex.cloud.direct.protocol.KeyResponse;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import system.xmlmind.util.Base64;

@Controller
public class DirectKeyRequestServlet extends HttpServlet 
{

	private static final long serialVersionUID = 1L;
	
	@Autowired
    private CrTrusteeServiceI directUserService;
	
	@Autowired
    private WordService wordService;
	

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// GET and PUT share the POST logic.
		doPost(req, res);
	}

	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	public DirectKeyRequestServlet() 
	{
		System.out.println("Startup DirectKeyRequestServlet.");
	}
	
    private static final FastDateFormat sdf;
    /**
     * Used to encode the raw JSON written by the exception handler.
     */
    public static final Charset UTF8Charset;
    static final char[] wsChars2 = new char[] {
            (char) 0x3000, (char) 0x0020, (char) 0x0009, (char) 0x000a, (char) 0x000d, (char) 0x00a0 };
	static {
		synchronized (DirectKeyRequestServlet.class) {
			sdf = FastDateFormat.getInstance("yyyyMMdd");
			UTF8Charset = Charset.forName("UTF-8");
			Arrays.sort(wsChars2);
		}
	}
	

    /**
     * 获取密钥请求（GET、PUT 请求同样转到此处）
     */
    @RequestMapping("/report/query-key.do")
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try 
		{	        
            String userName = null;
            
            KeyResponse validateResponse = new KeyResponse();
            
            // 身份验证
            String auth = req.getHeader("Authorization");
            // The first 6 characters are skipped as the scheme prefix; a shorter or missing header
            // is answered as a wrong user name or password.
            if(auth != null && auth.length() > 6) 
            {
            	auth = auth.substring(6, auth.length());
            	String userPwd = new String(Base64.decode(auth),"UTF-8").trim();
            	
            	// The limit of 2 keeps colons inside the password; with no colon, values[1] throws
            	// and the catch below answers.
            	String[] values = userPwd.split(":",2);
            	
            	userName = values[0];
            	String pwd = values[1];
            	
            	// Users are found by name through the trustee service, not through the access-user
            	// map of the word service.
            	AccessUser user = this.directUserService.findByUserName(userName); 
            			
            	if(user != null && StringUtils.equals(pwd, user.getUserPwd())) 
	            {
            		// Called on every authenticated request; a null or empty result is reported as
            		// a failure to get the private key.
            		byte[] keys = this.directUserService.updatePrivateKey(userName);
	            	if(keys == null || keys.length == 0)
	            	{
	            		validateResponse.setSucc(false);
		            	validateResponse.setMessage("获取私钥失败");
	            	}
	            	else
	            	{
	            		validateResponse.setSucc(true);
	            		// The raw key bytes go to the client as a Base64 string.
	            		validateResponse.setBase64Key(Base64.encode(keys));
	            	}
	            	
	            	sendToClient(validateResponse, res);
	            }
	            else
	            {
	            	validateResponse.setSucc(false);
	            	validateResponse.setMessage("直连接入系统用户名或密码错误.");
	            	sendToClient(validateResponse, res);
	            	return;
	            }
	        }
	        else
	        {
	        	validateResponse.setSucc(false);
            	validateResponse.setMessage("直连接入系统用户名或密码错误.");
            	sendToClient(validateResponse, res);
            	return;
	        }
		}
		catch (Exception e) 
		{	
			e.printStackTrace();
			
			// The exception response is written directly, without a content type, and flushed but
			// not closed.
			KeyResponse re = new KeyResponse("直报上传获取密钥异常：" + e.getMessage());
			
			String r = re.toJson();
			res.getOutputStream().write(r.getBytes(UTF8Charset));
			res.getOutputStream().flush();
		}
	}
    
    /**
     * Sets the JSON content type but no character encoding, though the bytes written are UTF-8;
     * closing the stream means callers must not write after it.
     */
    void sendToClient(KeyResponse result, ServletResponse response) throws IOException {
        if (result != null) {
            response.setContentType("application/json");

            OutputStream out = response.getOutputStream();
            String xml = result.toJson();
            out.write(xml.getBytes("UTF-8"));
            out.flush();
            out.close();
        }
    }
    
    // Getter and setter methods.
    public WordService getWordService() {
        return wordService;
    }

    public void setWordService(WordService wordService) {
        this.wordService = wordService;
    }
    
    @Override
	public void init(ServletConfig servletConfig) throws ServletException {
		ServletContext servletContext = servletConfig.getServletContext();
		WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		this.wordService = (WordService) webApplicationContext.getBean("wordService");
	}
}
