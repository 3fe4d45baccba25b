/*
 * Receives a document request over HTTP, saves and logs it on the word server, then hands it to an
 * HTTP input channel that processes it and writes the response. The WordService is looked up from
 * the Spring root context in init, and GET and PUT behave exactly as POST.
 */
package net.obsavex.cloud.word.servlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.word.service.WordService;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordServerBase;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.protocol.ProtocolParser;
import org.xbrl.word.server.channel.WordHttpInputChannel;

/**
 * bpm提交文档到xbrl.
 */
public class Bpm2XbrlServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private WordService wordService ;
	
	public static final String BEAN_NAME = "bpm2XbrlServlet";

	/**
	 * 构造函数.
	 */
	public Bpm2XbrlServlet() {
		System.out.println("Startup Bpm2XbrlServlet.");
	}

	/**
	 * get method.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}
	
	/**
	 * put method.
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * post method.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		//* 获取请求对象.
		WordRequest request = ProtocolParser.parseRequest(req.getInputStream());
		// The server comes from the WordService set in init, so doPost relies on init having run
		// first.
		WordServerBase server = wordService.getServer();
		
		//* 保存请求.
		request.save(server);
		
		//* 记录请求时间并写入日志与数据库.
		request.getTraceMemo().setRequestTime(new Date());
		// The redo-log append and the DB write both follow the time stamp, so both carry the
		// request time, and both happen before conversion, so a failing conversion still leaves
		// the request recorded.
		server.getOnlineRedo().append(request);
		server.getDbWriteService().save(request);
		
		//* 文档转换处理.
		InputChannel channel = new WordHttpInputChannel(req, res);
		// The channel writes the result to res; this servlet writes nothing itself.
		channel.process(server, request);
	}

	public WordService getWordService() {
		return wordService;
	}

	public void setWordService(WordService wordService) {
		this.wordService = wordService;
	}

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Needs a root WebApplicationContext holding a bean named wordService; the lookup replaces
		// any value set earlier through setWordService.
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletConfig.getServletContext());
		this.wordService  = (WordService)applicationContext.getBean("wordService");
	}
}
