/*
 * Answers XBRL data queries over HTTP. The request body is parsed into a word request and passed
 * straight to an HTTP input channel on the word server, which produces the response. Unlike
 * document submission, nothing is saved, logged or written to the database first, and GET and PUT
 * are handled as POST.
 */
package net.obsavex.cloud.word.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.word.service.WordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.protocol.ProtocolParser;
import org.xbrl.word.server.channel.WordHttpInputChannel;

/**
 * cbm查询xbrl数据.
 */
public class Cbm2XbrlQueryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * init fills this field by name from the root context, so it does not depend on the annotation
	 * being processed.
	 */
	@Autowired
	private WordService wordService;

	/**
	 * 构造函数.
	 */
	public Cbm2XbrlQueryServlet() {
		System.out.println("Startup Cbm2XbrlQueryServlet.");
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

		//* 提取数据.
		InputChannel channel = new WordHttpInputChannel(req, res);
		// Uses the same server object as document submission, taken from the WordService set in
		// init.
		channel.process(wordService.getServer(), request);
	}
	
	public WordService getWordService() {
		return wordService;
	}

	public void setWordService(WordService wordService) {
		this.wordService = wordService;
	}
	
	@Override
	public void init(ServletConfig servletConfig)	throws ServletException {		
		// The bean named wordService must exist in the root WebApplicationContext, otherwise init
		// fails.
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletConfig.getServletContext());
		this.wordService  = (WordService)applicationContext.getBean("wordService");
	}
}
