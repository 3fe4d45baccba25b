/*
 * Serves HTTP requests whose Authorization header carries Base64-encoded "user:password". It
 * checks the credentials against the stored user record and answers with a JSON KeyResponse
 * holding a freshly issued private key in Base64. GET and PUT go through the same doPost path. At
 * startup, init takes both services from the Spring root web application context. Any exception
 * during a request is turned into a JSON error response carrying the exception message.
 */
package net.obsavex.cloud.direct.client.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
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
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import system.xmlmind.util.Base64;

/**
 * 私钥获取Servlet
 * 
 */
public class DirectKeyRequestServlet extends HttpServlet {
	/** 默认序列化ID */
	private static final long serialVersionUID = 1L;

	/** 私钥获取服务 */
	@Autowired
	private CrTrusteeServiceI directUserService;

	@Autowired
	private WordService wordService;

	/**
	 * 构造方法
	 */
	public DirectKeyRequestServlet() {
		System.out.println("Startup DirectKeyRequestServlet.");
	}

	/**
	 * GET方法实现，转交POST处理
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * PUT方法实现，转交POST处理
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	// 定义各类空白字符集合
	static final char[] wsChars2 = { //
	'\u3000',//
			' ', '\t', '\n', '\r', '\u00A0' };

	static {
		synchronized (DirectKeyRequestServlet.class) {

			sdf = FastDateFormat.getInstance("yyyyMMdd");
			UTF8Charset = Charset.forName("UTF-8");
			Arrays.sort(wsChars2);
		}
	}

	/**
	 * 处理POST方法
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		try {
			// 用户名
			String userName = null;

			// 验证返回数据Handler
			KeyResponse validateResponse = new KeyResponse();

			// Get the Authorization header, if one was supplied
			String auth = req.getHeader("Authorization");

			// The header must be longer than the six characters stripped below; a bare "Basic " of
			// length 6 or a missing header gets the same reply as bad credentials.
			if (auth == null || auth.length() <= 6) {
				validateResponse.setSucc(false);
				validateResponse.setMessage("直连接入系统用户名或密码错误.");
				sendToClient(validateResponse, res);
				return;
			}

			// The first six characters are dropped without checking what they say; the rest is
			// decoded from Base64 as UTF-8 text and trimmed.
			auth = auth.substring(6, auth.length());
			String userPwd = new String(Base64.decode(auth), "UTF-8").trim();

			// A limit of 2 keeps colons inside the password, so "alice:pa:ss" gives user "alice"
			// and password "pa:ss". Text without a colon yields one element, and reading values[1]
			// throws into the catch block below.
			String[] values = userPwd.split(":", 2);
			userName = values[0];
			String pwd = values[1];

			// 用户信息不存在,或者密码错误
			AccessUser user = directUserService.findByUserName(userName);

			// Unknown users and wrong passwords get the identical message, so the reply does not
			// tell the two cases apart.
			if (user == null || !passwordMatches(pwd, user.getUserPwd())) {
				validateResponse.setSucc(false);
				validateResponse.setMessage("直连接入系统用户名或密码错误.");
				sendToClient(validateResponse, res);
				return;
			}

			// 获取最新的KEYS
			byte[] keys = directUserService.updatePrivateKey(userName);

			// A new key is requested only after authentication succeeds; a null or empty key array
			// is reported as a failure rather than sent.
			if (keys == null || keys.length == 0) {
				validateResponse.setSucc(false);
				validateResponse.setMessage("获取私钥失败");
			} else {
				validateResponse.setSucc(true);
				validateResponse.setBase64Key(Base64.encode(keys));
			}

			// 返回处理结果
			sendToClient(validateResponse, res);

		} catch (Exception e) {
			// The error path writes the JSON straight to the stream, without setting a content
			// type and without closing the stream.
			e.printStackTrace();
			KeyResponse re = new KeyResponse("直报上传获取密钥异常："
					+ e.getMessage());
			String r = re.toJson();
			res.getOutputStream().write(r.getBytes(UTF8Charset));
			res.getOutputStream().flush();
		}
	}

	/**
	 * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
	 * where the first differing byte is. Two nulls count as a match; exactly one null does not.
	 */
	private static boolean passwordMatches(String given, String stored) {
		if (given == null || stored == null) {
			return given == stored;
		}
		return MessageDigest.isEqual(given.getBytes(UTF8Charset),
				stored.getBytes(UTF8Charset));
	}

	// 响应到客户端连接中
	void sendToClient(KeyResponse result, ServletResponse response)
			throws IOException {
		// A null result writes nothing. The stream is closed after the flush, so nothing more can
		// be written to this response.
		if (result != null) {
			response.setContentType("application/json");
			OutputStream out = response.getOutputStream();

			String xml = result.toJson();
			out.write(xml.getBytes("UTF-8"));
			out.flush();
			out.close();
		}
	}

	/** 日历格式对象 */
	private static final FastDateFormat sdf;

	/**
	 * Assigned once in the static initialiser above and shared by the normal and error write
	 * paths.
	 */
	public static final Charset UTF8Charset;

	public WordService getWordService() {
		return wordService;
	}

	public void setWordService(WordService wordService) {
		this.wordService = wordService;
	}

	/**
	 * Looks up wordService by bean name and directUserService by type. This replaces whatever
	 * field injection may have supplied.
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		// 获取Spring上下文环境
		ServletContext servletContext = servletConfig.getServletContext();
		WebApplicationContext webApplicationContext = WebApplicationContextUtils
				.getWebApplicationContext(servletContext);
		wordService = (WordService) webApplicationContext.getBean("wordService");
		directUserService = webApplicationContext.getBean(CrTrusteeServiceI.class);
	}
}
