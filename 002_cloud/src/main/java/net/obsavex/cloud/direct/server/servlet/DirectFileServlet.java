/*
 * Accepts direct-report uploads. It reads user and password from the Authorization header and
 * checks them against the access-user map of the word service. It then parses the body and checks,
 * in order, trustee authorization, the other parameters, that a body is present, and an
 * RSA-decrypted MD5 checksum. Each failed check writes a JSON result with a code and returns. A
 * request that passes goes one of three ways: when the request is async, its body is saved to disk
 * and the request is pushed onto a Redis list; when async servlets are supported, it is handed to
 * a container async context with a listener and timeout; otherwise it runs synchronously on a
 * single-input channel. At startup between 0 and 16 daemon processor threads are started with one
 * shared ServicePack, and they are stopped on destroy.
 */
package net.obsavex.cloud.direct.server.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.AccessUser;
import net.obsavex.cloud.direct.channel.MultipleClientChannel;
import net.obsavex.cloud.direct.channel.SingleInputChannel;
import net.obsavex.cloud.direct.protocol.DefaultFileRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.direct.protocol.ProtocolParser;
import net.obsavex.cloud.direct.server.processor.DefaultDirectFileProcessor;
import net.obsavex.cloud.direct.server.processor.ServicePack;
import net.obsavex.cloud.direct.server.service.ServerDirectServiceI;
import net.obsavex.cloud.pof.service.PofStockInfoServiceI;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.RSAUtil;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;
import net.obsavex.cloud.word.service.report.CrTrusteeStockServiceI;
import net.obsavex.cloud.word.service.report.TrusteeAuthorizeResult;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.MD5Util;
import net.obsavex.cloud.html.autocalc.Pair;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xbrl.word.common.exception.ServerException;

import system.io.IOHelper;
import system.xmlmind.util.Base64;

@Controller
public class DirectFileServlet extends HttpServlet implements ApplicationContextAware, ServletContextAware {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Read from config once per instance; the constructor then forces a trailing separator so
	 * paths can be built by plain concatenation.
	 */
	private String reportHome = SystemConfig.getReportHome(); // 报表目录
	
	@Autowired
    private WordService transferService;
	
	@Autowired
    private CrTrusteeStockServiceI trusteeStockService;
	
	@Autowired
    private CrTrusteeServiceI trusteeService;
	
	@Autowired
    private CrCompanyServiceI companyService;
	
	@Autowired
    private WordService wordService;
	
	@Autowired
    private PofStockInfoServiceI pofStockInfoService;
	
	@Autowired	
    private ServerDirectServiceI serverDirectService;
	
	@Autowired
    private RedisTemplate<String, String> redisTemplate;
	
	public DirectFileServlet() 
	{
		// 目录初始化.
		if(this.reportHome == null || (!this.reportHome.endsWith("/") && !this.reportHome.endsWith("\\")))
		{
			// Example: "/data/report" becomes "/data/report/", while a value already ending in '/'
			// or '\' is kept as is; a null home becomes just the separator.
			this.reportHome = (this.reportHome == null ? "" : this.reportHome) + File.separator;
		}
		
		
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// GET and PUT share the POST logic, so the verb makes no difference to the result.
		doPost(req, res);
	}

	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		doPost(req, res);
	}

    private static final FastDateFormat sdf;
    public static final Charset UTF8Charset;
    static final char[] wsChars2 = new char[] {
            (char) 0x3000, (char) 0x0020, (char) 0x0009, (char) 0x000a, (char) 0x000d, (char) 0x00a0 };
	static {
		synchronized (DirectFileServlet.class) {
			sdf = FastDateFormat.getInstance("yyyyMMdd");
			// Used to encode the raw error responses that are written without going through
			// sendToClient.
			UTF8Charset = Charset.forName("UTF-8");
			Arrays.sort(wsChars2);
		}
	}
	

    /**
     * 处理直报文件请求（GET、PUT 请求同样转到此处）
     */
    @RequestMapping("/report/direct-file.do")
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException 
	{
		// 解析请求参数, 获取公司名称、文件格式.
		DirectFileRequest wReq = null;
		try {	        
            AccessUser user = null;
            String accessUser = null;
            
            DefaultFileResponse validateResponse = new DefaultFileResponse();
            
            // 身份验证
            String auth = req.getHeader("Authorization");
            // The first 6 characters are skipped as the scheme prefix; a header of 6 characters or
            // fewer, or a missing one, gets code 01 as for a wrong password.
            if(auth != null && auth.length() > 6) 
            {
            	auth = auth.substring(6, auth.length());
            	String userPwd = new String(Base64.decode(auth),"UTF-8").trim();
            	
            	// The limit of 2 lets the password contain colons; a value with no colon has no
            	// values[1], and the resulting exception is answered by the outer catch with an
            	// exception response.
            	String[] values = userPwd.split(":",2);
            	
            	accessUser = values[0];
            	String pwd = values[1];
            	
            	// An unknown user name gives null here, which is answered with code 01, the same
            	// as a wrong password.
            	user = this.transferService.getAccessUsers().get(accessUser);
            	if(user != null && StringUtils.equals(pwd, user.getUserPwd())) 
	            {
            		// Parse Request Object.
            		wReq = ProtocolParser.parseRequest(req.getInputStream());
            		// An empty handle is replaced by a 32-character hex UUID with the dashes
            		// removed; the handle tags every response and becomes the saved file name on
            		// the Redis path.
            		if(StringUtils.isEmpty(wReq.getHandle()))
            		{
            			// 生成请求ID号.
					    wReq.setHandle(StringUtils.replace(UUID.randomUUID().toString(), "-", ""));
            		}
            		
            		// A parse error is answered with the request's own error response, written
            		// directly without setting the content type.
            		if(wReq.isError()) 
            		{
            			String r = wReq.createErrorResponse(null).getResultAsString();
            			res.getOutputStream().write(r.getBytes(UTF8Charset));
        				res.getOutputStream().flush();
        				return;
            		}
            		
            		// 通用参数处理.
            		validateResponse.setHandle(wReq.getHandle());
            		validateResponse.setProcessCode(ProcessCode.WAITING);
	                
	                // A request of any other type goes to the ERROR_EXCEPTION branch near the end.
	                if(wReq != null && wReq instanceof DefaultFileRequest) 
	                {
	                	DefaultFileRequest tReq = (DefaultFileRequest)wReq;
	                	validateResponse.setXbrlFileName(tReq.getXbrlFileName());
	                	
	                	// The checks use the id of the authenticated access user plus the user
	                	// name and entity code from the request; on failure the code is 02 when
	                	// the company is missing, 03 when the product is missing or belongs
	                	// elsewhere, and 04 otherwise.
	                	TrusteeAuthorizeResult result = 
	                			this.trusteeStockService.isAuthorized(user.getId(), tReq.getUserName(), tReq.getEntityCode());
	                	if(!result.isAuthorized())
	                	{
	                		if(!result.isCompanyExists())
	                		{
	                			validateResponse.setProcessResult("02","私募管理人不存在");
	                		}
	                		else if(!result.isStockExists())
	                		{
	                			validateResponse.setProcessResult("03","产品编码不存在，或非当前私募管理人");
	                		}
	                		else
	                		{
	                			validateResponse.setProcessResult("04","产品未正确授权.");
	                		}
	                		
		                	sendToClient(validateResponse, res);
		                	return;
	                	}
	                	
	                	// 验证其他参数.
	                	boolean supportAsync = this.transferService.getServer().getRunningParams().isSupportAsyncActions();
	                	// checkOtherParams fills validateResponse itself on failure, so it is sent
	                	// as it stands.
	                	if(!DefaultDirectFileProcessor.checkOtherParams(tReq, validateResponse, supportAsync))
	                	{
	                		sendToClient(validateResponse, res);
		                	return;
	                	}
	                	
	                	// 验证报文                	
	                	if(tReq.getBody() == null || ((tReq.getBody() instanceof String) && StringUtils.isEmpty(tReq.getBody())))
	                	{
	                		validateResponse.setProcessResult("21","无报告XBRL文件");
	                		sendToClient(validateResponse, res);
		                	return;
	                	}
	                	else 
	                	{
	                		// MD5校验.
	                		String newChecksum = MD5Util.md5(tReq.getBody());
	                		String checksum = tReq.getChecksum();
	                		
	                		try 
	                		{
	                			// The key is looked up per access user; when none is set the
	                			// result is code 20.
	                			Pair<Key, String> key = this.trusteeService.getKey(accessUser);
	                			if(key == null)
	                			{
	                				validateResponse.setProcessResult("20", "未设置密钥");
			                		sendToClient(validateResponse, res);
				                	return;
	                			}
	                			
	                			// The checksum field is expected to be Base64 of the RSA-encrypted
	                			// MD5; a bad Base64 string, a null checksum or a failed decryption
	                			// all end in the catch below as code 21.
	                			checksum = new String(RSAUtil.decrypt(key.getKey(), Base64.decode(checksum)));
	                		}
	                		catch (Exception e) 
	                		{
	                			e.printStackTrace();
	                			validateResponse.setProcessResult("21","报告文件校验码验证错误！");
	                			sendToClient(validateResponse, res);
	    	                	return;
							}
	                		
	                		// A mismatch reports the same code and message as a failed decryption.
	                		if(!newChecksum.equals(checksum))
	                		{
	                			validateResponse.setProcessResult("21","报告文件校验码验证错误！");
	                			sendToClient(validateResponse, res);
	    	                	return;
	                		}
	                	}	                	
	                	
	                	// Attaching the response lets later processing reuse the handle and
	                	// process code already set.
	                	tReq.setResponse(validateResponse);
	                	
	                	// 处理请求.
	                	{
		                	if(tReq.isAsync())
		                	{
		                		// On the async path the client gets an immediate 100 or 99 result,
		                		// not the processed report.
		                		processInRedis(wReq, validateResponse);
	                			sendToClient(validateResponse, res);
		                	}
	                		else if(SystemConfig.isSupportAsyncServlet()) 
	                		{
	                			// 使用异步响应；
	                			processAsync(req, res, tReq, validateResponse);
	                		}
	                		else
		                	{
		                		// Fallback when async servlets are not supported: the channel is
		                		// given the request and response and processes the request itself.
		                		SingleInputChannel channel = new SingleInputChannel(req, res);
		            	        channel.process(this.transferService.getServer(), wReq);
		                	}
	                	}
	                	
	                	return;
	                }
	                else
	                {
	                	validateResponse.setProcessCode(ProcessCode.ERROR_EXCEPTION);
	                	validateResponse.setProcessMessage("请求参数无效，接口调用错误！");
	                	sendToClient(validateResponse, res);
	                	return;
	                }
	            }
	            else
	            {
	            	validateResponse.setProcessResult("01","直连接入系统用户名或密码错误.");
	            	sendToClient(validateResponse, res);
	            	return;
	            }
	        }
	        else
	        {
	        	validateResponse.setProcessResult("01","直连接入系统用户名或密码错误.");
            	sendToClient(validateResponse, res);
            	return;
	        }
		}
		catch (Exception e) 
		{	
			e.printStackTrace();
			
			// The catch-all response carries the handle only when parsing got far enough to set
			// one.
			DefaultFileResponse re = new DirectFileExceptionResponse("直报上传异常：" + e.getMessage());
			if(wReq != null)
				re.setHandle(wReq.getHandle());
			
			String r = re.getResultAsString();
			res.getOutputStream().write(r.getBytes(UTF8Charset));
			res.getOutputStream().flush();
		}
	}
    
    /**
     * 利用Redis队列处理。
     * @param req
     * @param validateResponse
     */
    private void processInRedis(DirectFileRequest req, DefaultFileResponse validateResponse)
    {
    	// Maps the enqueue outcome to code 100 or 99; a ServerException message becomes the
    	// process message. Runtime exceptions from Redis are not caught here and reach the catch
    	// in doPost.
    	try 
    	{
    		if(!enqueRedis(req))
    		{
    			validateResponse.setProcessResult("99","无法将请求推入Redis队列");
    		}
    		else
    		{
    			validateResponse.setProcessResult("100","处理中......");
    		}
		} 
    	catch (ServerException e) 
    	{
			e.printStackTrace();
			validateResponse.setProcessResult("99",e.getMessage());
		}
    }
    
    /**
     * 推入到Redis服务器上
     * @param req
     * @return
     * @throws ServerException 
     */
    private boolean enqueRedis(DirectFileRequest req) throws ServerException 
    {
    	// A null request enqueues nothing and returns false.
    	if(req != null)
        {
    		// Files are grouped into one directory per day under reportHome/direct; the name is
    		// the handle plus the extension of the XBRL file name.
    		String dt = DateUtil.toShortDate(new Date());
    		String dir = this.reportHome + "direct" + File.separator + dt;
    		String file = dir + File.separator + req.getHandle();
            
            String xbrlfile = req.getXbrlFileName();
            if(!StringUtils.isEmpty(xbrlfile))
            {
            	// Example: handle "abc" with "r.zip" gives ".../abc.zip"; with i > 0 a name like
            	// ".xml" adds no extension.
            	int i = xbrlfile.lastIndexOf('.');
            	if(i > 0)
            		file += xbrlfile.substring(i);
            }
            
            if(req.getBody() != null) 
            {
            	try {
					// The canonical-path check rejects a handle or extension that resolves outside
					// the day directory, such as one containing "../"; the exception is wrapped in
					// a ServerException and becomes code 99.
					if(!isInsideDirectory(new File(dir), new File(file)))
					{
						throw new IllegalArgumentException("Invalid request handle or file name: " + req.getHandle());
					}
					// The body is Base64-decoded before it is written; it is then cleared and
					// replaced by the file path, so the JSON pushed to Redis carries the path and
					// not the content.
					IOHelper.saveAsFile(Base64.decode(req.getBody()), file);
					req.setBody(null);
					req.setBodyFile(file);
				} 
            	catch (Exception e) 
            	{
					throw new ServerException(e.getMessage(),e);
				}
            }
            
            String res = req.toJson();
            
            // 设置TODO标识.
            this.redisTemplate.boundValueOps(RedisConstants.REDIS_TODO_HANDLE_PREFIX + req.getHandle()).set("1", 30L, TimeUnit.MINUTES);
            
            // 向队列推送待执行的任务.
            this.redisTemplate.opsForList().leftPush(RedisConstants.REDIS_SVR_DIRECT_FILE_QUEUE, res);
            
            // True means both Redis writes returned without throwing.
            return true;
        }
    	
    	return false;
    }
    
    /**
     * Appending the separator stops a sibling with a shared prefix from matching: with base
     * "/a/b", "/a/bc/x" fails, while "/a/b/x" passes.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
    	String basePath = base.getCanonicalPath();
    	if(!basePath.endsWith(File.separator))
    		basePath += File.separator;
    	return target.getCanonicalPath().startsWith(basePath);
    }
	
    /**
     * 异步处理
     * @param req
     * @param res
     * @param wReq
     * @param validateResponse
     * @throws IOException
     */
    private void processAsync(HttpServletRequest req, HttpServletResponse res, 
    		DefaultFileRequest wReq, DirectFileResponse validateResponse) throws IOException
    {
    	// Async mode starts before any setup; if setup throws, the catch writes an error and
    	// completes the context so the request does not hang.
    	final AsyncContext asyncCtx = req.startAsync();
        try 
        {
        	MultipleClientChannel client = 
        			(MultipleClientChannel)this.transferService.getServer().getMultipleClientChannel(MultipleClientChannel.CHANNEL_TYPE);
        	// The listener gets the handle, the shared multi-client channel and this request's
        	// channel; the channel shares the client's sync object.
        	DirectAsyncListener listener = new DirectAsyncListener(this, validateResponse);
        	SingleInputChannel channel = new SingleInputChannel(req, res, client.getSyncObject());
        	listener.setHandle(wReq.getHandle(), client, channel);

        	asyncCtx.addListener(listener);
        	// asyncTimeout is the server's sync-wait timeout plus 10, in the same unit, and is
        	// recomputed each time transferService is replaced.
        	asyncCtx.setTimeout(this.asyncTimeout);
        	channel.setAsyncContext(asyncCtx);
        	
        	client.process(channel, wReq);
        }
        catch (Exception e) 
		{	
			e.printStackTrace();
			
			DirectFileExceptionResponse re = new DirectFileExceptionResponse("转换异常：" + e.getMessage());
			if(wReq != null)
				re.setHandle(wReq.getHandle());
			
			String r = re.getResultAsString();
			res.getOutputStream().write(r.getBytes(UTF8Charset));
			res.getOutputStream().flush();
			
			asyncCtx.complete();
		}
    }
    
    /**
     * A null result writes nothing. The stream is closed after the JSON is written, so callers
     * return right away and write nothing more.
     */
    void sendToClient(DirectFileResponse result, ServletResponse response) throws IOException {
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
    
    // Getter and setter methods.
    public WordService getWordService() {
        // Returns transferService, the field that the setter and both lookups write, not the
        // separately autowired wordService field.
        return transferService;
    }

    public void setWordService(WordService wordService) {
        this.transferService = wordService;
        // Keeps asyncTimeout in step with the new service's server.
        this.asyncTimeout = this.transferService.getServer().getSyncWaitProcessTimeout() + 10;
    }
    
    @Override
	public void init(ServletConfig servletConfig) throws ServletException {
		ServletContext servletContext = servletConfig.getServletContext();
		WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		this.transferService = (WordService) webApplicationContext.getBean("wordService");
        this.asyncTimeout = this.transferService.getServer().getSyncWaitProcessTimeout() + 10;
	}
    
    private long asyncTimeout;
	/**
	 * Kept so that close can stop every thread that initServlet started.
	 */
	private DefaultDirectFileProcessor[] processors;
	private ServletContext servletContext;
	private ApplicationContext applicationContext;
	
    /**
     * Runs after injection, which initServlet needs for the company, stock, word and direct
     * services it packs.
     */
    @PostConstruct
    public final void initialize() {
        // 设置主体初始化
        initServlet();
    }

	protected void initServlet() {
		// 启动多线程执行(直连专用)
    	int threadCount = SystemConfig.getInstance().getInt32("direct.file.processors", 2);
    	// The configured count defaults to 2 and is clamped to 0..16; for example 20 becomes 16
    	// and -1 becomes 0, which starts no threads.
    	threadCount = threadCount < 0 ? 0 : threadCount > 16 ? 16 : threadCount;
    	
    	processors = new DefaultDirectFileProcessor[threadCount];
        // A single ServicePack is shared by every processor thread.
        ServicePack sp = new ServicePack();
        sp.setCompanyService(companyService);
        sp.setPofStockInfoService(pofStockInfoService);
        sp.setReportService(wordService.getReportService());
        sp.setWordService(wordService);
        
        sp.setServerDirectService(serverDirectService);
        
        for(int i=0; i < processors.length; i++)
        {
        	DefaultDirectFileProcessor p = new DefaultDirectFileProcessor(sp);
        	processors[i] = p;

        	p.setName("SvrDirectProcessor-" + i);
        	
        	Thread thread = new Thread(p);
        	// Daemon threads do not keep the JVM alive; the normal shutdown path is stop() from
        	// close.
        	thread.setDaemon(true);
        	thread.start();
        }
	}
	
	protected void closeServlet() {
		if (this.processors != null) 
		{
            // Stops each processor started in initServlet; with a count of 0 the array is empty
            // and nothing happens.
            for(DefaultDirectFileProcessor p : processors){
                p.stop();
            }
        }
	}
	
	@PreDestroy
	public final void close() {
        closeServlet();
    }

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		// A third place that sets transferService from the "wordService" bean and recomputes the
		// async timeout.
		this.transferService = (WordService) applicationContext.getBean("wordService");
		this.asyncTimeout = this.transferService.getServer().getSyncWaitProcessTimeout() + 10;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
