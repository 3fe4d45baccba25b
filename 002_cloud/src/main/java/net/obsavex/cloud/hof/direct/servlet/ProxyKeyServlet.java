/*
 * Asks a remote key service for a new key on behalf of the configured direct-connect user and
 * stores it on that user's record. It is reached at "/direct/update-key.do", and doGet and doPut
 * both hand off to doPost. doPost loads the user named by "direct.user" and signs a POST with
 * Basic authentication built from that user's stored password. It then parses the JSON reply and,
 * if the reply reports success with a key, decodes the key and saves it with type "S" and the
 * current time. Each result branch writes a KeyResponse back as JSON through sendToClient.
 */
package net.obsavex.cloud.hof.direct.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.processor.SpringContextUtil;
import net.obsavex.cloud.direct.protocol.KeyResponse;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import system.xmlmind.util.Base64;

/**
 * 代理 向服务器 申请机构 证书
 */
@Controller
public class ProxyKeyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	@Autowired
	CrTrusteeServiceI trusteeService;
	
	public ProxyKeyServlet() {
		super();
	}
	private String keyURL = SystemConfig.getInstance().getString("api.direct.host")+ SystemConfig.getInstance().getString("api.direct.key");
	
	public void doGet(HttpServletRequest req,
                      HttpServletResponse res)
	         throws ServletException, IOException {
		doPost(req, res);
	}

	public void doPut(HttpServletRequest req,
                      HttpServletResponse res)
	         throws ServletException, IOException {
		doPost(req, res);
	}
	@RequestMapping(value="/direct/update-key.do")	
    public void doPost(HttpServletRequest request,
    				HttpServletResponse response)
             throws ServletException, java.io.IOException {
		  //1.提请求
			HttpPost post = new HttpPost(keyURL); 
			// trusteeService is null when the field was not injected, so it must be filled from
			// the Spring context here before the user lookup below.
			initBeam();
			KeyResponse validateResponse=new KeyResponse();
			
			//用户信息验证
			String directUser = SystemConfig.getInstance().getString("direct.user");
			CrTrustee user=trusteeService.findByUserName(directUser);
			// No record for the configured name ends the request with a failure message, and no
			// remote call is made.
			if(user==null){
				validateResponse.setSucc(false);
				validateResponse.setMessage("直连接入系统用户名或密码错误.");
				sendToClient(validateResponse,response);
				return;
			}
			// Encodes "name:password" in the platform default charset, so for user "a" with
			// password "b" the header value becomes "Basic YTpi".
			String auth = directUser+":"+user.getUserPwd();
			auth="Basic " + Base64.encode(auth.getBytes()).trim();
			post.addHeader("Authorization", auth);

			//请求头
			post.addHeader("Content-Type", "application/json");
			post.addHeader("User-Agent", "imgfornote");
			
			String createReturn = "";
			// Failures in execute or in reading the body are only printed, which leaves
			// createReturn as "", and the empty check below then reports the failure to the
			// caller.
			CloseableHttpClient httpclient = HttpClients.createDefault();
			try {
	            CloseableHttpResponse iResponse = httpclient.execute(post);
	            try {
	                HttpEntity entity = iResponse.getEntity();
	                if (entity != null) {
	                	createReturn=EntityUtils.toString(entity);
	                }
	            } finally {
	            	// Closes the response and then the client once a response was received,
	            	// whether or not a body was present.
	            	iResponse.close();
	            	httpclient.close();
	            }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			// Covers a reply with no entity, an empty body and a swallowed I/O error alike.
			if(StringUtils.isEmpty(createReturn)){
				//处理异常(当前用户返回信息为空或者null)
				validateResponse.setSucc(false);
				validateResponse.setMessage("直连接入系统失败.");
				sendToClient(validateResponse,response);
				return;
			}
	    		JSONObject params = JSONObject.parseObject(createReturn);
	    		// A body that parses to null is treated the same way as an empty reply.
	    		if(params==null){
	    			//处理异常(当前用户返回信息格式错误，可能调用的服务出现异常)
				validateResponse.setSucc(false);
				validateResponse.setMessage("直连接入系统失败.");
				sendToClient(validateResponse,response);
				return;
	    		}
	    		String succ = params.getString("succ");
	    		String base64Key=params.getString("base64Key");
	    		String keytype="S";
	    		// Success needs succ to be exactly the string "true" and base64Key to contain
	    		// non-blank text, so a reply with succ "true" but no key falls through to the
	    		// failure message.
	    		if("true".equals(succ)&&!StringUtils.isEmpty(base64Key)&&!"".equals(base64Key.trim())){
	    			//密钥更新
	    			user.setKeyType(keytype);
	        		// The key is kept as decoded bytes, not as the Base64 text; the type and time
	        		// are set together so the record shows when this key arrived.
	        		user.setKeyContent(Base64.decode(base64Key));
	    			user.setKeyTime(new Date());
	    			trusteeService.saveOrUpdate(user);
					validateResponse.setSucc(true);
					validateResponse.setMessage("密钥更新成功。");
					sendToClient(validateResponse,response);
					return;
	    		}
			//处理异常(直连系统返回失败信息)
			validateResponse.setSucc(false);
			// The remote message is appended as is; when the reply has no "message", the text ends
			// with "null".
			validateResponse.setMessage("密钥更新失败："+params.getString("message"));
			sendToClient(validateResponse,response);
		}

	/**
	 * Gets the service bean from the Spring context only when injection did not set it, so later
	 * calls reuse the same bean.
	 */
	private void initBeam(){
		if(trusteeService==null){
			trusteeService=SpringContextUtil.getBean(CrTrusteeServiceI.class);
		}
	}
	/**
	 * Writes nothing when result is null, and otherwise sends the JSON as UTF-8 and closes the
	 * output stream, so each request can send only one body.
	 */
	void sendToClient(KeyResponse result,
            ServletResponse response)
     throws java.io.IOException {
		if (result != null){
			response.setContentType("application/json");
			OutputStream out = response.getOutputStream();
			String xml=result.toJson();
			out.write(xml.getBytes("UTF-8"));
			out.flush();
			out.close();
		}
}

}
