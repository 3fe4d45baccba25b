/*
 * Answers a query about how far processing has gone for a file submitted earlier, using the
 * request's requestUUID parameter; it is mapped at "/direct/commit-report-progress.do", and doGet
 * and doPut hand off to doPost. doPost passes an UploadParams to proxyFileService.queryUpload,
 * which reports back by filling that object in. The code then picks one of three replies: code
 * "99" with the error, the process code and message, or the raw JSON result. Both sendToClient
 * overloads end in the String version, which writes UTF-8 JSON and closes the stream.
 */
package net.obsavex.cloud.hof.direct.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 代理 向服务器 查询文件的处理情况
 */

@Controller
public class ProxyQueryServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
    @Autowired
	private ProxyFileServiceI proxyFileService; 
	public ProxyQueryServlet() {
		super();
		// Prints a startup line to standard output each time an instance is created.
		System.out.println("Startup DirectQueryServlet.");
	}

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
	/** 查询提交文件的处理进度 */
	@RequestMapping(value="/direct/commit-report-progress.do")
    public void doPost(HttpServletRequest req,
    				HttpServletResponse res)
             throws ServletException, java.io.IOException {
		// Read with getParameter, so the value can come from the query string or from a form body.
		String requestUUID = req.getParameter("requestUUID");
    	
		DirectFileResponse validateResponse=new DefaultFileResponse();
		// A missing or empty id is answered at once with code "99", and no query is made.
		if(StringUtils.isEmpty(requestUUID)){
			validateResponse.setProcessResult("99", "缺少参数requestUUID");
			sendToClient(validateResponse,res);
			return;
		}
		try {
			
			UploadParams params=new UploadParams();
			params.setRequestUUID(requestUUID);
			// queryUpload gives no return value; its result is read from the same params object,
			// so isSucc must be checked first.
			proxyFileService.queryUpload(params);
			
			if(!params.isSucc()){
				//错误
				validateResponse.setProcessResult("99",params.getException());
				sendToClient(validateResponse, res);
				return;
			}
			//无结果时返回处理状态
			if(StringUtils.isEmpty(params.getJsonResult())){
				validateResponse.setProcessResult(params.getProcessCode(), params.getProcessMessage());
				sendToClient(validateResponse, res);
				return;
			}
			//处理成功
			sendToClient(params.getJsonResult(), res);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			DirectFileExceptionResponse re=new DirectFileExceptionResponse("查询异常："+e.getMessage());
			sendToClient(re, res);
			return;
		}
	}
	
	private void sendToClient(DirectFileResponse result,
	                          HttpServletResponse response)
	     throws java.io.IOException {
		if (result != null){
			// A null result writes nothing, so the client then gets an empty body.
			this.sendToClient(result.toJson(), response);
		}
	}

	private void sendToClient(String s,
	                          HttpServletResponse response)
	     throws java.io.IOException {
		// A null string writes nothing; otherwise the stream is closed after writing, so only one
		// body can go out per request.
		if (s != null){
			response.setContentType("application/json");
			OutputStream out = response.getOutputStream();
			out.write(s.getBytes("UTF-8"));
			out.flush();
			out.close();
		}
	}

}
