/*
 * Answers a fund-code query over HTTP. GET and PUT are forwarded to doPost, which authenticates
 * the caller from the Authorization header against the access users held by the WordService. It
 * then reads a JSON body naming a userName and asks the trustee stock service for the fund codes
 * linked to that name. Every outcome is written as a small UTF-8 JSON object: either userName with
 * pipe-joined fundCodes, or a single message on failure. Each early check returns right after
 * answering.
 */
package net.obsavex.cloud.direct.server.servlet;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.AccessUser;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.ProtocolParser;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrTrusteeStockServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xbrl.word.common.ServerContext;

import system.xmlmind.util.Base64;

@Controller
public class DirectQueryServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Injected by Spring and replaced by the bean named wordService when init runs; doPost reads
	 * the access-user map from it.
	 */
	@Autowired
	private WordService transferService;
	
	/**
	 * Set only by injection; init does not assign it.
	 */
	@Autowired
	private CrTrusteeStockServiceI trusteeStockService;
	public DirectQueryServlet() {
		System.out.println("Startup DirectQueryServlet."); //$NON-NLS-1$
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		doPost(req,res);
	}
	public void doPut(HttpServletRequest req, HttpServletResponse res)throws ServletException, IOException{
		doPost(req,res);
	}
	
	
	@RequestMapping("/report/query-fund.do")
	public void doPost(final HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		DirectFileRequest wReq = null;
		try {
			AccessUser user = null;
			String accessUser = null;
			DefaultFileResponse result = new DefaultFileResponse();
			String auth = req.getHeader("Authorization");
			// A header of six characters or fewer has nothing after the scheme prefix, so it gets
			// the same bad user name or password answer.
			if(auth == null || auth.length() <= 6){
				errorToClient("直连接入系统用户名或密码错误.", res);
				return;
			}
			// Drops the first six characters, the length of the HTTP Basic prefix 'Basic ',
			// without checking what they are.
			auth = auth.substring(6, auth.length());
			String userPwd = new String(Base64.decode(auth),"UTF-8").trim();
			// A limit of 2 splits only at the first colon, so a password may itself contain
			// colons: u:a:b gives u and a:b. A value with no colon gives one element, so values[1]
			// throws and the catch below answers with the exception message.
			String[] values = userPwd.split(":",2);
			accessUser = values[0];
			String pwd = values[1];
			user = transferService.getAccessUsers().get(accessUser);
			// StringUtils.equals is null-safe, so a stored null password never matches, because
			// split never yields a null element.
			if(user == null || !StringUtils.equals(pwd, user.getUserPwd())){
				errorToClient("直连接入系统用户名或密码错误.",res);
				return;
			}
			String s = ProtocolParser.toString(req.getInputStream());
			if(StringUtils.isEmpty(s)){
				errorToClient("请求参数无效，接口调用错误！", res);
				return ;
			}
			JSONObject inputParams = JSONObject.parseObject(s);
			// A null parse result gets the same invalid-parameter answer as an empty body; a parse
			// that throws goes to the catch block instead.
			if(inputParams == null){
				errorToClient("请求参数无效，接口调用错误！", res);
				return ;
			}
			String pCode = inputParams.getString("userName");
			if(StringUtils.isEmpty(pCode)){
				errorToClient("请求参数无效，接口调用错误！", res);
				return ;
			}
			// Both the authenticated user's id and the userName from the body are passed to the
			// lookup.
			List<String> list = trusteeStockService.getAuthorizedFundCodes(user.getId(),pCode);
			String fundList = "";
			// A null or empty list leaves fundCodes as an empty string; a list of F1 and F2
			// becomes F1|F2.
			if(list != null && list.size() > 0){
				fundList = StringUtils.join(list, "|");
			}
			sendToClient(pCode,fundList,res);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a failed decode or lookup, is answered with its message
			// appended to a fixed prefix.
			errorToClient("直报上传异常："+e.getMessage(),res);
		}
	}
	
	/**
	 * Writes a JSON object with one message key as UTF-8 and closes the output stream, so nothing
	 * more can be written to this response afterwards; the HTTP status is not set here.
	 */
	private void errorToClient(String errMsg, HttpServletResponse response) throws IOException{
		JSONObject json = new JSONObject();
		json.put("message", errMsg);
		response.setContentType("application/json");
		OutputStream out = response.getOutputStream();
		String xml = json.toJSONString();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
		out.close();
	}
	/**
	 * Same shape as errorToClient but with userName and fundCodes keys; fundCodes is one
	 * pipe-joined string, not an array.
	 */
	private void sendToClient(String userName,String fundCodes,HttpServletResponse response) throws IOException{
		JSONObject json = new JSONObject();
		json.put("userName", userName);
		json.put("fundCodes", fundCodes);
		response.setContentType("application/json");
		OutputStream out = response.getOutputStream();
		String xml = json.toJSONString();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
		out.close();
	}
	
	public WordService getWordService() {
		return transferService;
	}
	public void setWordService(WordService wordService) {
		this.transferService = wordService;
	}
	/**
	 * Looks up the bean named wordService in the root web application context, overriding whatever
	 * was injected; getWebApplicationContext returns null when no root context is registered, and
	 * getBean then throws.
	 */
	public void init(ServletConfig servletConfig) throws ServletException{
		ServletContext servletContext= servletConfig.getServletContext();
		WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		transferService =  (WordService) webApplicationContext.getBean("wordService"); //$NON-NLS-1$
	}
	/**
	 * Delegates to the WordService, so transferService must already have been set by injection,
	 * init or setWordService.
	 */
	public ServerContext getServerContext() {
		return transferService.getServer();
	}

}
