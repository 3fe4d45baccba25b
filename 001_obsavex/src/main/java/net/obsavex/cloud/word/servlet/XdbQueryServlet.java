/*
 * Serves XDB database queries over HTTP. The request is parsed into a QueryRequest and, if valid,
 * passed with the query server from WordService to a query input channel that writes the response.
 * GET and PUT run the same code as POST, and the WordService comes from the Spring root context in
 * init.
 */
package net.obsavex.cloud.word.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.engine.QueryHttpInputChannel;
import net.obsavex.cloud.word.query.engine.XdbQueryServer;
import net.obsavex.cloud.word.service.WordService;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * xdb数据库查询服务.
 */
public class XdbQueryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private WordService wordService;
	
	public static final String BEAN_NAME = "xdbQueryServlet";

	/**
	 * 构造函数.
	 */
	public XdbQueryServlet() {
		System.out.println("Startup XdbQueryServlet.");
	}

	/**
	 * get method.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}
	
	/**
	 * put method.
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	/**
	 * post method.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// A null from parse throws a ServletException instead of writing a response body, leaving
		// the error status to the container.
		QueryRequest request = QueryRequest.parse(req);
		if (request != null) {
			// Uses the query server, not the word server that the document servlets use.
			XdbQueryServer server = wordService.getQueryServer();
			QueryHttpInputChannel channel = new QueryHttpInputChannel(req, res);
			channel.process(server, request);
		} else {
			throw new ServletException("无效参数!必须type&param.");
		}
	}

	public WordService getWordService() {
		return wordService;
	}

	public void setWordService(WordService wordService) {
		this.wordService = wordService;
	}

	/**
	 * 取bean服务对象.
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Needs a root WebApplicationContext with a bean named wordService; the lookup replaces
		// any value set through setWordService.
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletConfig.getServletContext());
		this.wordService  = (WordService)applicationContext.getBean("wordService");
	}
}
