/*
 * Accepts a direct-submission request body, parses it with ProtocolParser into a
 * DirectProxyRequest, and assigns a random handle when none was given. Depending on SystemConfig,
 * it then processes the request either asynchronously, through the server's
 * ProxyMultipleClientChannel with a ProxyAsyncListener attached, or synchronously through a
 * SingleInputChannel. Parse and processing failures are returned as DirectFileExceptionResponse
 * JSON. transferService and asyncTimeout are filled from Spring by init, setApplicationContext or
 * setWordService, each recomputing the timeout as the server's sync wait plus 10.
 */
package net.obsavex.cloud.hof.direct.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.DirectConstants;
import net.obsavex.cloud.direct.client.proxy.DefaultDirectProxyRequest;
import net.obsavex.cloud.direct.client.proxy.DirectProxyRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.ProtocolParser;
import net.obsavex.cloud.direct.server.servlet.DirectFileServlet;
import net.obsavex.cloud.hof.direct.channel.ProxyMultipleClientChannel;
import net.obsavex.cloud.hof.direct.channel.SingleInputChannel;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrTrusteeStockServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 基金报告文件直连上传
 * 
 */
@Controller
public class ProxyFileServlet extends HttpServlet implements ApplicationContextAware, ServletContextAware {

    private static final long           serialVersionUID   = 1L;
    @Autowired
    private WordService                 transferService;
   
	@Autowired
	private CrTrusteeStockServiceI trusteeStockService;
    
    @Autowired
    private ProxyFileServiceI proxyFileService;
    private final static FastDateFormat sdf                = FastDateFormat.getInstance("yyyyMMdd");
    public static final Charset         UTF8Charset        = Charset.forName("UTF-8");

    public ProxyFileServlet() {
        System.out.println("Startup DirectFileServlet.");
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    /**
     * Holds the full-width space, space, tab, newline, carriage return and no-break space. The
     * static block sorts it in place once at class load, under a lock on DirectFileServlet's class
     * object.
     */
    final static char[] wsChars2 = new char[] { '\u3000', ' ', '\t', '\n', '\r', '\u00a0' };
    static {
        synchronized (DirectFileServlet.class) {
            Arrays.sort(wsChars2);
        }
    }

    
    /**
     * Handles GET and PUT too. The content type is set before any branch writes to the response.
     */
    @RequestMapping("/direct/commit-report.do")
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("application/json");
        DirectProxyRequest wReq = null;
        DefaultFileResponse validateResponse = new DefaultFileResponse();
        // The body is always decoded as UTF-8, whatever charset the request declares.
        BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream(), UTF8Charset));
        // 将接收到的参数拼接成报文
        String line   = null;
        StringBuilder sb = new StringBuilder();
        // readLine drops line terminators and the lines are joined with no separator, so "{\"a\":"
        // followed by "1}" becomes "{\"a\":1}". A newline inside a string value is lost.
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
        // An empty body gets an error response directly, without any parsing.
        if (sb.length() == 0) {
            DefaultFileResponse re = new DirectFileExceptionResponse("缺少参数");
            String r = re.getResultAsString();
            res.getOutputStream().write(r.getBytes(UTF8Charset));
            res.getOutputStream().flush();
            return;
        }

        try {
            // The parser is asked for a DefaultDirectProxyRequest. The result is first handled as
            // a DirectFileRequest so its error state can be checked before the narrower cast.
            DirectFileRequest parsed = (DirectFileRequest) ProtocolParser.parseRequest(sb.toString(), DefaultDirectProxyRequest.class);

            // Parse errors are reported by the parsed object itself, with no handle passed in.
            if (parsed.isError()) {
                String r = parsed.createErrorResponse(null).getResultAsString();
                res.getOutputStream().write(r.getBytes(UTF8Charset));
                res.getOutputStream().flush();
                return;
            }
            wReq = (DirectProxyRequest) parsed;

            // The generated handle is a random UUID with its hyphens removed, 32 hexadecimal
            // characters.
            if (StringUtils.isEmpty(wReq.getHandle())) {
                wReq.setHandle(StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
            }
            // 如果是线程异步处理，每个请求都是新开的线程，如线程同步处理，则复用线程
            transferService.getServer().getRunningParams().isSupportAsyncActions();
            // The async path returns while the request is still running, and its response is
            // written later through the AsyncContext. The synchronous path does all its work
            // inside this call.
            if (SystemConfig.isSupportAsyncServlet()) {
                // 支持异步servlet
                this.processAsync(req, res, wReq, validateResponse);
            } else {
                // 不支持异步servlet
                SingleInputChannel channel = new SingleInputChannel(req, res);
                channel.setProxyFileService(proxyFileService);
                channel.process(transferService.getServer(), wReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DefaultFileResponse re = new DirectFileExceptionResponse(new StringBuilder().append("直报上传异常：").append(e.getMessage()).toString());
            if (wReq != null) {
                re.setHandle(wReq.getHandle());
            }
            String r = re.getResultAsString();
            res.getOutputStream().write(r.getBytes(DirectConstants.UTF8Charset));
            res.getOutputStream().flush();
        }
    }

    /**
     * 异步处理上传和验证。
     * 
     * @param req
     * @param res
     * @param params
     * @param validateResponse
     * @throws IOException
     */
    private void processAsync(HttpServletRequest req, HttpServletResponse res, DirectProxyRequest params, DirectFileResponse validateResponse) throws IOException {
        // startAsync comes first so the response stays open after doPost returns. Every exit below
        // either completes the context or hands it to the channel.
        AsyncContext asyncCtx = req.startAsync();
        try {
            // The multi-client channel is looked up by its channel type on each request. A null
            // means none is registered, and an error is returned.
            ProxyMultipleClientChannel client = (ProxyMultipleClientChannel) transferService.getServer().getMultipleClientChannel(ProxyMultipleClientChannel.CHANNEL_TYPE);
            if (client == null) {
                asyncCtx.complete();
                DirectFileExceptionResponse re = new DirectFileExceptionResponse("系统有误，请联系相关人员。");
                this.sendToClient(re, res);
                return;
            }

            client.setProxyFileService(proxyFileService);

            // The listener shares validateResponse and receives the handle, client and channel
            // before it is added, so it can clean up if the context later fails or times out.
            ProxyAsyncListener listener = new ProxyAsyncListener(this, validateResponse);

            // 处理单个请求，构造新的通道标识当前请求处理。
            SingleInputChannel channel = new SingleInputChannel(req, res, client.getSyncObject());
            listener.setHandle(params.getHandle(), client, channel);

            asyncCtx.addListener(listener);
            // setTimeout takes milliseconds. asyncTimeout stays 0 until one of the setters or init
            // runs, and in the Servlet API zero or less means the context never times out.
            asyncCtx.setTimeout(this.asyncTimeout);
            // The channel receives the context so that it can complete the request itself once
            // processing finishes.
            channel.setAsyncContext(asyncCtx);

            // Run process now.
            client.process(channel, params);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the error is written and then the context is completed, echoing the
            // request handle when params is present.
            DirectFileExceptionResponse re = new DirectFileExceptionResponse(new StringBuilder().append("转换异常：").append(e.getMessage()).toString());
            if (params != null) {
                re.setHandle(params.getHandle());
            }
            this.sendToClient(re, res);
            asyncCtx.complete();
        }
    }

    /**
     * 发送最后结果到客户端。
     * 
     * @param result
     * @param response
     * @throws IOException
     */
    void sendToClient(DirectFileResponse result, ServletResponse response) throws IOException {
        // A null result writes nothing. Closing the stream means nothing more can be written to
        // this response.
        if (result != null) {
            response.setContentType("application/json");
            OutputStream out = response.getOutputStream();
            String xml = result.toJson();
            out.write(xml.getBytes("UTF-8"));
            out.flush();
            out.close();
        }
    }

    public WordService getWordService() {
        return transferService;
    }

    /**
     * A sync wait of 30000 gives an asyncTimeout of 30010, used as milliseconds, so the servlet
     * timeout fires just after the server's own wait.
     */
    public void setWordService(WordService wordService) {
        this.transferService = wordService;
        asyncTimeout = transferService.getServer().getSyncWaitProcessTimeout() + 10;
    }

    private long          asyncTimeout;
    private ServletContext servletContext;


	/**
	 * Takes the "wordService" bean from the web application context and recomputes the timeout in
	 * the same way as the setters.
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		   ServletContext servletContext = servletConfig.getServletContext();  //首先获取ServletContext对象，该对象比ServletConfig对象保存了更多的信息。
		   WebApplicationContext webApplicationContext=WebApplicationContextUtils.getWebApplicationContext(servletContext);
		   transferService = (WordService) webApplicationContext.getBean("wordService");
		   asyncTimeout = transferService.getServer().getSyncWaitProcessTimeout() + 10;
	}

    private ApplicationContext applicationContext;


	/**
	 * Keeps the context and, like init, takes "wordService" and recomputes asyncTimeout. Whichever
	 * of these runs last decides the values in use.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
		transferService = (WordService) applicationContext.getBean("wordService");
		this.asyncTimeout = transferService.getServer().getSyncWaitProcessTimeout() + 10;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

    
}
