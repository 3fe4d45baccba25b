/*
 * Answers status queries for a direct filing by its handle. Each request is authenticated with
 * Basic credentials against the access users held by the WordService. The JSON query body is then
 * parsed, and the stored outcome for the handle is read from Redis and written back as JSON. GET
 * and PUT are handled exactly like POST.
 */
package net.obsavex.cloud.direct.server.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.AccessUser;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DefaultQueryRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.direct.protocol.ProtocolParser;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.xbrl.word.report.XbrlErrorRoot;

import system.xmlmind.util.Base64;

@Controller
public class DirectFileQueryServlet extends HttpServlet {

	@Autowired
	private RedisTemplate<String, String> redisTemplate;
	@Autowired
	private WordService transferService;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	@Override
	@RequestMapping(value ="/report/file-query.do")
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		DefaultQueryRequest wReq = null;
		try {
			//验证用户合法性
			AccessUser user = null;
			String accessUser = null;
			DefaultFileResponse validateResponse = new DefaultFileResponse();
			String auth = req.getHeader("Authorization");
			// A header of six characters or fewer cannot hold the "Basic " prefix plus
			// credentials, so it is rejected with "01".
			if (auth == null || auth.length() <= 6) {
				validateResponse.setProcessResult("01", "直连接入系统用户名或密码错误.");
				sendToClient(validateResponse, res);
				return;
			}
			auth = auth.substring(6, auth.length());
			// The decoded text is "user:password". Splitting with limit 2 cuts at the first colon
			// only, so the password itself may contain colons.
			String userPwd = new String(Base64.decode(auth),"UTF-8").trim();
			String[] values = userPwd.split(":", 2);
			accessUser = values[0];
			String pwd = values[1];
			user = transferService.getAccessUsers().get(accessUser);
			if (user == null || !StringUtils.equals(pwd, user.getUserPwd())) {
				validateResponse.setProcessResult("01", "直连接入系统用户名或密码错误.");
				sendToClient(validateResponse, res);
				return;
			}

			wReq = (DefaultQueryRequest) ProtocolParser.parseRequest(req.getInputStream(), DefaultQueryRequest.class);
			// Without a handle there is no Redis key to look up, so the query is answered with
			// "99".
			if (StringUtils.isEmpty(wReq.getHandle())) {
				validateResponse.setProcessResult("99", "未提供句柄");
				sendToClient(validateResponse, res);
				return;
			}
			DirectFileResponse vRes = getResponse(wReq.getHandle());
			//直接返回验证结果
			sendToClient(vRes, res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks in two places. First it checks the validation result stored under
	 * REDIS_RESPONSE_PREFIX plus the handle. Failing that, it checks the intake result under
	 * REDIS_REQUEST_PROCESS_RESULT plus the handle. If neither exists, the answer is "100", still
	 * processing.
	 */
	private DirectFileResponse getResponse(String handle) {
		DirectFileResponse result = new DefaultFileResponse();
		result.setHandle(handle);
		String hpResponse = redisTemplate.boundValueOps(RedisConstants.REDIS_RESPONSE_PREFIX + handle).get();
		if (StringUtils.isEmpty(hpResponse)) {
			// A filing refused before validation has only the intake processor's result.
			String processResult = redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle).get();
			DirectFileResponse processed = StringUtils.isEmpty(processResult) ? null : DefaultFileResponse.fromJson(processResult);
			if (processed != null)
				return processed;
			result.setProcessResult("100", "处理中......");
		}
		else{
			try {
				// An ERR code maps to ERROR_EXCEPTION with its message. Otherwise the message
				// holds the XBRL check totals as JSON. Any parse failure becomes "99" with the
				// exception's message.
				HtmlProcessResponse resp = Jackson2Helper.getObjectMapper().readValue(hpResponse, HtmlProcessResponse.class);
				result = new DefaultFileResponse();
				result.setHandle(handle);
				if (resp.getCode() == HtmlProcessResponse.ERR) {
					result.setProcessCode(ProcessCode.ERROR_EXCEPTION);
					result.setProcessMessage(resp.getMessage());
				}
				else {
					processResult(result, resp.getMessage());
				}
			}
			catch(Exception e) {
				result.setProcessResult("99", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * The verify flag is true only when the error count is zero. Messages are attached if any
	 * errors, warnings or infos exist. For example, 0 errors and 2 warnings gives OK with the
	 * warnings attached, while 1 error gives ERROR_11_VALIDATE_REPORT.
	 */
	private void processResult(DirectFileResponse result, String message) {
		XbrlErrorRoot root = XbrlErrorRoot.fromJson(message);	
		XbrlErrorRoot.Total total = root.getTotal();
		result.setVerifyFlag(total.getErrorCount() == 0);
		if (total.getErrorCount() > 0 || total.getWarningCount() > 0 || total.getInfoCount() > 0) {
			result.setVerifyMessages(root);
		}
		if (result.getVerifyFlag()) {
			result.setProcessCode(ProcessCode.OK);
			result.setProcessMessage("直连报送成功");
		} else {
			result.setProcessCode(ProcessCode.ERROR_11_VALIDATE_REPORT);
			result.setProcessMessage("数据校验错误，请修改后重报。可到协会端查看，定位错误数据。");
		}
	}
	
	/**
	 * A null result writes nothing. Otherwise the output stream is closed after writing, so
	 * nothing more can be sent on this response.
	 */
	private void sendToClient(DirectFileResponse result, ServletResponse response) throws IOException {
		if (result != null) {
			response.setContentType("application/json"); 
			response.setCharacterEncoding("UTF-8");
			OutputStream out = response.getOutputStream();
			String xml = result.toJson();
			out.write(xml.getBytes("UTF-8"));
			out.flush();
			out.close();
		}
	}
	
}
