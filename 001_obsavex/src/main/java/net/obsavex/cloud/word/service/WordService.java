/*
 * Starts the report server that the rest of the web application uses and keeps cluster nodes in
 * step through Redis. At construction, init builds StartupParams from config and resolves the
 * cache and report directories into system properties. It derives an instance id from the servlet
 * container's HTTP connector and a local IP, hands every injected service to a new
 * WordReportServer, and starts it along with an XdbQueryServer. It then subscribes to two Redis
 * channels. The cache-clear channel drives clearLocalCache, and the response channel wakes threads
 * that asyncRequest leaves polling for a result stored in Redis.
 */
package net.obsavex.cloud.word.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;

import net.obsavex.cloud.direct.AccessUserCollection;
import net.obsavex.cloud.direct.DefaultAccessUser;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.server.WordReportServer;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.RequestInfo;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.query.engine.XdbQueryServer;
import net.obsavex.cloud.word.service.impl.DBWriteServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrReportTypeServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.CrTrusteeServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessRequest;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.ResourceResolver;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.ServletContextAware;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.common.HandleSync;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.db.DBWriteService;
import org.xbrl.word.common.db.DummyDBWriteService;
import org.xbrl.word.common.exception.ServerException;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.util.Pair;

@Service("wordService")
public class WordService implements ApplicationContextAware, ServletContextAware {
	private static final Logger logger = LoggerFactory.getLogger(WordService.class);

	/**
	 * Set before any setup work in init, so a later call to init returns at once instead of
	 * building a second server.
	 */
	private boolean initialized;
	/**
	 * Assigned once by the static block when the class loads, as text in yyyy-MM-dd HH:mm:ss form.
	 */
	private static final String startTime;
	protected ServletContext servletContext;
	private ApplicationContext applicationContext;
	/**
	 * The real database writer; it stays null until initReportServer or enableDBWriteService
	 * creates it, and dispose stops it and sets it back to null.
	 */
	protected DBWriteService dbWriteService;
	@Autowired
	private SystemService systemService;
	@Autowired
	private RedisCacheService redisCacheService;
	@Autowired
	private RequestInfoService requestInfoService;
	@Autowired
	private CrReportTypeServiceI reportTypeService;

	/**
	 * Handed to the server whenever database writing is off, so the server still gets a writer
	 * object in that case.
	 */
	protected DummyDBWriteService dummyDbWriteService = new DummyDBWriteService();
	protected WordReportServer wordReportServer;

	protected XdbQueryServer xdbQueryServer;
	@Autowired
	private BaseDaoI<RequestInfo> requestInfoDao;
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	protected EhCacheCacheManager cacheManager;
	@Autowired
	private TemplateServiceI templateService;

	@Autowired
	private TemplateOutlineServiceI templateOutlineService;

	@Autowired
	private TemplatePageServiceI templatePageService;

	@Autowired
	private TemplateControlServiceI templateControlService;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private CrReportScheduleServiceI scheduleService;

	@Autowired
	private CrCompanyServiceI companyService;
	public CrReportServiceI getReportService() {
		return reportService;
	}

	public CrCompanyServiceI getCompanyService() {
		return companyService;
	}

	@Autowired
	private CrCompanyInfoServiceI companyInfoService;

	@Autowired
	private CrPageStatusServiceI crPageStatusService;

	@Autowired
	private CrReportPermServiceI crReportPermService;

	@Autowired
	private FileTypeServiceI neeqFileTypeService;

	@Autowired
	private CrDbServiceI dbService;

	@Autowired
	private IdentifierService identifierService;

	@Autowired
	private CrReportServiceI reportService;

	/**
	 * Optional bean; when absent the field stays null and is passed to the server as null.
	 */
	@Autowired(required = false)
	private ReportPageServiceI pageService;

	@Autowired(required = false)
	private ReportDirectServiceI directService;

	@Autowired
	private CrRuleValueServiceI ruleValueService;

	@Autowired
	private CrTrusteeServiceI trusteeService;

	@Autowired(required = false)
	private RuleLevelService ruleLevelService;

	/**
	 * Resolved by the bean name "redisTemplate" but typed with Object values, unlike the
	 * String-typed redisTemplate field.
	 */
	@Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> objRedisTemplate;

	/**
	 * Created lazily by getRedoHandler; the handler that initReportServer builds for redo
	 * validation is a separate instance.
	 */
	private RedoHandler redoHandler;

	/**
	 * Server construction and configuration run under a lock on this. Listeners start only
	 * afterwards, so handleChannels is already filled by initReportServer when the first response
	 * message can arrive.
	 */
	@PostConstruct
	public void init() throws ServerException {
		if (initialized)
			return;
		initialized = true;
		synchronized (this) {
			StartupParams params = initParams();
			wordReportServer = instanceReportServer(params);
			initReportServer(params);
		}
		initListeners();
	}

	/**
	 * Hook for subclasses to transform the loaded properties; here it returns them unchanged.
	 */
	protected ConfigProperties decrypt(ConfigProperties props){
		return props;
	}

	/**
	 * The value stored in XBRL_CACHE_HOME here is read back by readCacheHomeSetting below. If that
	 * directory lacks the XBRL instance schema, the property is overwritten with a directory found
	 * near the web root.
	 */
	public StartupParams initParams() {
		ResourceResolver.getInstance().setServletContext(servletContext);
		StartupParams params = new StartupParams(decrypt(ConfigUtil.getConfigProperties()));

		String xbrlCacheHome = params.getXbrlCacheHome();
		System.setProperty("XBRL_CACHE_HOME", xbrlCacheHome);
		if (!StringUtils.isEmpty(xbrlCacheHome)) {
			File file = new File(xbrlCacheHome);
			if (!file.exists()) {
				try {
					// mkdirs reports failure by returning false rather than throwing, so the
					// exists check after it decides whether the path is usable.
					file.mkdirs();
					logger.info("CREATE XBRL_CACHE_HOME " + xbrlCacheHome + " OK.");
				} catch (Throwable e) {
					logger.error("CREATE XBRL_CACHE_HOME: " + e.getMessage());
				}
				file = new File(xbrlCacheHome);
			}
			if (file.exists()) {
				System.setProperty("XBRL_CACHE_HOME", xbrlCacheHome);
			} else {
				logger.error("Invalid XBRL_CACHE_HOME ?= " + xbrlCacheHome);
			}
		}
		String reportHome = params.getReportHome();
		if (!StringUtils.isEmpty(reportHome)) {
			File file = new File(reportHome);
			if (!file.exists()) {
				try {
					file.mkdirs();
				} catch (Exception e) {
					logger.error("Create SSE_REPORT_HOME ?= " + e.getMessage());
				}
			}
			if (file.exists()) {
				System.setProperty("SSE_REPORT_HOME", reportHome);
			} else {
				logger.error("Invalid SSE_REPORT_HOME ?= " + reportHome);
			}
		}
		String cacheHomeSetting = readCacheHomeSetting();
		if (!StringUtils.isEmpty(cacheHomeSetting) && !isValidCacheHome(cacheHomeSetting)) {
			String cacheHome = resolveCacheHomeFromPath(servletContext != null ? servletContext.getRealPath("/") : null);
			if (!StringUtils.isEmpty(cacheHome)) {
				System.setProperty("XBRL_CACHE_HOME", cacheHome);
				if (cacheHomeSetting != null && !cacheHomeSetting.equals(cacheHome)) {
					System.out.println("OLD XBRL_CACHE_HOME = " + cacheHomeSetting);
					System.out.println("NEW XBRL_CACHE_HOME = " + cacheHome);
				} else {
					System.out.println("XBRL_CACHE_HOME = " + cacheHome);
				}
			}
		} else {
			System.out.println("XBRL_CACHE_HOME = " + cacheHomeSetting);
		}
		try {
			Pair<String, String> hp = this.resolveInstanceId(ConfigUtil.get("instance.host.prefix"));
			if (hp != null) {
				String host = hp.key;
				String port = hp.value;
				params.setInstanceId(host + "_" + port);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Factory method, kept public so a subclass can supply its own server type.
	 */
	public WordReportServer instanceReportServer(StartupParams params) throws ServerException {
		return new WordReportServer(params);
	}

	/**
	 * Every service must be set before initializeServer runs. The database writer choice comes
	 * after it, because it reads isValidateWordEnalbed from the initialized server. A real writer
	 * is used only when both the config flag and that server setting allow it.
	 */
	public void initReportServer(StartupParams params) throws ServerException {
		if (wordReportServer == null)
			wordReportServer = instanceReportServer(params);
		wordReportServer.setApplicationContext(applicationContext);
		wordReportServer.setSessionFactory(sessionFactory);
		wordReportServer.setTemplateService(templateService);
		wordReportServer.setTemplateOutlineService(templateOutlineService);
		wordReportServer.setTemplatePageService(templatePageService);
		wordReportServer.setReportTypeService(reportTypeService);
		wordReportServer.setTemplateControlService(templateControlService);
		wordReportServer.setRedisTemplate(redisTemplate);
		wordReportServer.setRestTemplate(restTemplate);
		wordReportServer.setSystemService(this.systemService);
		wordReportServer.setRedisCacheService(redisCacheService);
		wordReportServer.setCompanyService(companyService);
		wordReportServer.setCompanyInfoService(companyInfoService);
		wordReportServer.setCrPageStatusService(crPageStatusService);
		wordReportServer.setCrReportPermService(crReportPermService);
		wordReportServer.setNeeqFileTypeService(neeqFileTypeService);
		wordReportServer.setDbService(dbService);;
		wordReportServer.setIdentifierService(identifierService);
		wordReportServer.setReportService(reportService);
		wordReportServer.setPageService(pageService);
		wordReportServer.setDirectService(directService);
		wordReportServer.setRuleValueService(ruleValueService);
		wordReportServer.setScheduleService(scheduleService);
		wordReportServer.setTemplateOutlineService(templateOutlineService);
		wordReportServer.setRuleLevelService(ruleLevelService);
		wordReportServer.setWordService(this);
		wordReportServer.setObjRedisTemplate(objRedisTemplate);

		wordReportServer.initializeServer();

		if (params.isDbWriteServiceEnabled() && wordReportServer.isValidateWordEnalbed()) {
			dbWriteService = new DBWriteServiceImpl(wordReportServer, sessionFactory);
			dbWriteService.startup();
			wordReportServer.setDbWriteService(dbWriteService);
		} else {
			wordReportServer.setDbWriteService(dummyDbWriteService);
		}

		wordReportServer.setResourceResolver(ResourceResolver.getInstance());

		// The server's listener map becomes the map ResponseListener takes handles from.
		this.handleChannels = wordReportServer.getRedisListeners();
		// Access users are loaded before startup so that the collection already holds the enabled
		// trustees when the server begins work.
		resetAccessUser();
		wordReportServer.startup();
		xdbQueryServer = new XdbQueryServer(params);
		xdbQueryServer.setResourceResolver(ResourceResolver.getInstance());
		// The query server receives both the Spring Ehcache manager and the report server's own
		// cache manager.
		xdbQueryServer.setCacheManager(cacheManager,
				wordReportServer.getCacheManager());
		xdbQueryServer.startup();

		// A failure while redoing validation is printed and does not abort startup.
		try {
			if (params.isRedoValidation()) {
				new RedoHandler(wordReportServer, requestInfoService).restartValidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unzipHttpCache() throws ServerException {
        File file = new File("D:\\SSEReport\\cache\\http.zip");
        if (file.exists()) {
        	try {
				byte[] bs = IOHelper.toBytes(new FileInputStream(file));
				wordReportServer.getRepository().unzipToXbrlCacheHome(bs);
				wordReportServer.getRepository().unzipToSSEReportHome(bs);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Enabling reuses an existing writer if one was created earlier. Disabling only swaps in the
	 * dummy and leaves the real writer running, so re-enabling picks the same one up again. The
	 * flag is also recorded in the server's running params, and a failure there is only printed.
	 */
	public void enableDBWriteService(boolean enabled) {
		if (enabled) {
			if (dbWriteService == null) {
				dbWriteService = new DBWriteServiceImpl(wordReportServer,
						sessionFactory);
				dbWriteService.startup();
			}
			wordReportServer.setDbWriteService(dbWriteService);
		} else {
			wordReportServer.setDbWriteService(dummyDbWriteService);
		}

		try {
			wordReportServer.getRunningParams()
					.setDbWriteServiceEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The search starts from WEB-INF/classes/resource under the web root when that directory
	 * exists, otherwise from the root itself. An empty root, no match or any error all fall back
	 * to defaultCacheHome.
	 */
	private String resolveCacheHomeFromPath(String webAppRoot) {
		if (StringUtils.isEmpty(webAppRoot))
			return defaultCacheHome();
		String partPath = "http/www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd".replace('/',
				File.separatorChar);
		try {
			File file = new File(webAppRoot);
			if (file.exists()) {
				File classesFile = new File(file,
						"WEB-INF/classes/resource".replace('/',
								File.separatorChar));
				if (classesFile.exists() && classesFile.isDirectory()) {
					file = classesFile;
				}
			}
			String cache = findCacheHome(file, partPath, true);
			if (!StringUtils.isEmpty(cache)) {
				return cache;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return defaultCacheHome();
	}

	private boolean isValidCacheHome(String cacheHome) {
		String partPath = "http/www.xbrl.org/2003/xbrl-instance-2003-12-31.xsd".replace('/',
				File.separatorChar);
		try {
			File file = new File(cacheHome);
			if (file.exists()) {
				File judge = new File(file, partPath.replace('/',
						File.separatorChar));
				if (judge.exists() && judge.isFile()) {
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Tries the system property, then the environment variable, then user.home/XBRL/cache. A
	 * trailing separator is trimmed, so /opt/cache/ becomes /opt/cache.
	 */
	private String defaultCacheHome() {
		String cacheHome = System.getProperty("XBRL_CACHE_HOME");
		if (StringUtils.isEmpty(cacheHome)) {
			cacheHome = System.getenv("XBRL_CACHE_HOME");
			if (StringUtils.isEmpty(cacheHome)) {
				cacheHome = System.getProperty("user.home") + File.separator
						+ "XBRL" + File.separator + "cache";
			}
		}
		if (cacheHome.endsWith(File.separator)) {
			cacheHome = cacheHome.substring(0, cacheHome.length() - 1);
		}
		return cacheHome;
	}

	/**
	 * Checks the directory itself and then each direct child. With deepSearch it repeats on the
	 * parent, so the search climbs to the filesystem root, looking at siblings at each level.
	 * Example: from /app/WEB-INF/classes/resource, a schema under /app/xbrl is found when the walk
	 * reaches /app, and the canonical path /app/xbrl is returned.
	 */
	private String findCacheHome(File file, String partPath,
			boolean deepSearch) throws IOException {
		if (!(file.isDirectory() && file.exists()))
			return null;
		File judge = new File(file, partPath);
		if (judge != null && judge.isFile() && judge.exists()) {
			return file.getCanonicalPath();
		}
		File[] files = file.listFiles();
		if (files != null && files.length > 0) {
			for (File child : files) {
				judge = new File(child, partPath);
				if (judge != null && judge.isFile() && judge.exists()) {
					return child.getCanonicalPath();
				}
			}
		}
		if (deepSearch) {
			File parent = file.getParentFile();
			if (parent == null || parent == file) {
				return null;
			}
			String parentCache = findCacheHome(parent, partPath, true);
			if (!StringUtils.isEmpty(parentCache)) {
				return parentCache;
			}
		}
		return null;
	}

	/**
	 * A system property takes precedence over the environment variable; the result is null when
	 * neither is set.
	 */
	private String readCacheHomeSetting() {
		String cacheHome = System.getProperty("XBRL_CACHE_HOME");
		if (StringUtils.isEmpty(cacheHome)) {
			cacheHome = System.getenv("XBRL_CACHE_HOME");
		}
		return cacheHome;
	}

	/**
	 * Releases the servers, the shared resolver's servlet context, the database writer, the Redis
	 * listener container and the SystemConfig singleton. Most steps catch their own errors so that
	 * later steps still run.
	 */
	@PreDestroy
	public void dispose() {
		if (wordReportServer != null) {
			wordReportServer.close();
		}

		if (xdbQueryServer != null) {
			try {
				xdbQueryServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xdbQueryServer = null;
		}
		ResourceResolver.getInstance().setServletContext(null);
		servletContext = null;

		try {
			if (dbWriteService != null) {
				dbWriteService.stop();
				dbWriteService = null;
			}
		} catch (Exception e) {
		}
		
		if (listenerContainer != null) {
			try {
				listenerContainer.stop();
			} catch (Throwable e) {
			    e.printStackTrace();
			}
		}
		
		SystemConfig systemConfig = SystemConfig.getInstance();
		try {
			systemConfig.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getStartTime() {
		return startTime;
	}

	public WordReportServer getServer() {
		return wordReportServer;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Searches the platform MBean server for Connector MBeans using the NIO HTTP/1.1 protocol
	 * class, falling back to the plain HTTP/1.1 protocol name. The port comes from the http-scheme
	 * connector, and the last one found wins if there are several.
	 */
	private Pair<String, String> resolveInstanceId(String hostPrefix)
			throws MalformedObjectNameException, NullPointerException,
			UnknownHostException, AttributeNotFoundException,
			InstanceNotFoundException, MBeanException, ReflectionException,
			SocketException {
		if (hostPrefix == null)
			hostPrefix = "";
		String hostIP = null;
		String portNumber = null;
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> set = mBeanServer.queryNames(new ObjectName(
				"*:type=Connector,*"), Query.match(Query.attr("protocol"),
				Query.value("org.apache.coyote.http11.Http11NioProtocol")));
		if (set == null || set.size() == 0) {
			set = mBeanServer.queryNames(new ObjectName("*:type=Connector,*"),
					Query.match(Query.attr("protocol"),
							Query.value("HTTP/1.1")));
		}
		for (ObjectName obj : set) {
			String scheme = mBeanServer.getAttribute(obj, "scheme").toString();
			if ("http".equals(scheme)) {
				portNumber = obj.getKeyProperty("port");
			}
		}
		if (StringUtils.isEmpty(hostIP)) {
			if (!StringUtils.isEmpty(hostPrefix)) {
				Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						String ip = inetAddress.getHostAddress();
						if (ip.contains(":") || "127.0.0.1".equals(ip))
							continue;
						System.out.println("Current Host: " + ip);
						if (ip.startsWith(hostPrefix)) {
							hostIP = ip.substring(hostPrefix.length());
							if (hostIP.startsWith(".") && hostIP.length() > 1) {
								hostIP = hostIP.substring(1);
								System.out.println("hostIP: " + hostIP);
							}
						}
					}
				}
			}
		}
		if (StringUtils.isEmpty(hostIP) || StringUtils.isEmpty(portNumber)) {
			return null;
		}
		System.out.println("INSTANCE_ID = " + hostIP + "_" + portNumber);
		return new Pair<String, String>(hostIP, portNumber);
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;

	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public RedoHandler getRedoHandler() {
		if (redoHandler == null)
			redoHandler = new RedoHandler(wordReportServer, requestInfoService);
		return redoHandler;
	}

	public XdbQueryServer getQueryServer() {
		return xdbQueryServer;
	}
	
	/**
	 * Decodes the pattern bytes handed to the listeners into a channel name.
	 */
	protected StringRedisSerializer stringSerializer = new StringRedisSerializer();
	protected RedisMessageListenerContainer listenerContainer;
	/**
	 * Maps a request handle to the object its waiter is blocked on. ResponseListener synchronizes
	 * on the map itself while removing entries.
	 */
	protected Map<String, HandleSync> handleChannels;
	
	/**
	 * The container is built outside Spring, so afterPropertiesSet must run before start. Both
	 * topics share the connection factory of redisTemplate.
	 */
	private void initListeners() {
		listenerContainer = new RedisMessageListenerContainer();
		listenerContainer.setConnectionFactory(redisTemplate
				.getConnectionFactory());

		ChannelTopic clearCacheTopic = new ChannelTopic(
				RedisConstants.REDIS_CLEAR_CACHE_TOPIC);
		listenerContainer.addMessageListener(new ClearCacheListener(),
				clearCacheTopic);

		ChannelTopic responseTopic = new ChannelTopic(
				RedisConstants.REDIS_RESPONSE_TOPIC);
		listenerContainer.addMessageListener(new ResponseListener(),
				responseTopic);

		listenerContainer.afterPropertiesSet();
		listenerContainer.start();
	}

	public RedisTemplate<String, String> getRedisTemplate() {
		return redisTemplate;
	}

	class ClearCacheListener implements MessageListener {

		@Override
		public void onMessage(Message message, byte[] pattern) {
			try {
				String channel = stringSerializer.deserialize(pattern);
				if (StringUtils.equals(RedisConstants.REDIS_CLEAR_CACHE_TOPIC,
						channel)) {
					String key = deserializeString(message.getBody());
					logger.info("msg: clearCache = {}", key);

					// message is "<CacheType>" or "<CacheType>:<key>"
					int pos = key.indexOf(":");
					// The split is at the first colon, so AccessUser:42 gives cache AccessUser and
					// key 42, and any later colons stay in the key. An unknown cache name makes
					// valueOf throw, and a null body fails at indexOf; both are logged by the
					// catch below.
					String cacheName = pos == -1 ? key : key.substring(0, pos);
					String cacheKey = pos == -1 ? null : key.substring(pos + 1);
					CacheType cache = Enum
							.valueOf(CacheType.class, cacheName);
					clearLocalCache(cache, cacheKey);
				}
			} catch (Throwable e) {
				logger.error("RedisMessageListener", e);
			}
		}

	}

	/**
	 * The server's caches are cleared first, then the registered callbacks from last registered to
	 * first, each isolated so that one failure does not skip the rest. An empty key selects the
	 * callbacks' whole-cache overload. AccessUser also reloads trustees, and SystemConfig also
	 * refreshes the config singleton.
	 */
	private void clearLocalCache(CacheType cache, String cacheKey) {

		wordReportServer.clearCache(cache, cacheKey);

		for (int i = clearCacheCallbacks.size() - 1; i > -1; i--) {
			try {
				ClearCacheCallback cb = clearCacheCallbacks.get(i);
				if (cb != null) {
					if (StringUtils.isEmpty(cacheKey)) {
						cb.clearCache(cache);
					} else {
						cb.clearCache(cache, cacheKey);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		if (cache == CacheType.AccessUser)
			resetAccessUser();
		if (cache == CacheType.SystemConfig) {
			try {
				SystemConfig.refresh();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removing the handle under the map lock means at most one message wakes a given waiter. For a
	 * Queue sync object the key is offered before notifyAll, so the woken thread finds it.
	 * notifyAll must be called while holding the object's monitor, or Java throws
	 * IllegalMonitorStateException.
	 */
	class ResponseListener implements MessageListener {

		@Override
		public void onMessage(Message message, byte[] pattern) {
			try {
				if (handleChannels == null)
					return;
				String channel = stringSerializer.deserialize(pattern);
				if (RedisConstants.REDIS_RESPONSE_TOPIC.equals(channel)) {
					String key = deserializeString(message.getBody());
					HandleSync hs = null;
					synchronized (handleChannels) {
						hs = handleChannels.remove(key);
					}
					if (hs != null) {
						Object handle = hs.getSyncObject();
						if (handle instanceof Queue<?>) {
							@SuppressWarnings("unchecked")
							Queue<String> queue = (Queue<String>) handle;
							queue.offer(key);
						}
						synchronized (handle) {
							handle.notifyAll();
						}
					}
				}
			} catch (Throwable e) {
				logger.error("RedisResponseMessageListener", e);
			}
		}

	}
	
	/**
	 * The senders publish a String, which both Redis templates store as its UTF-8 text
	 * (applicationContext.xml). Null or empty input yields null, which the listeners then pass on
	 * as the key.
	 */
	private static String deserializeString(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Callbacks are kept in registration order; one already present by equals is not added twice.
	 */
	private List<ClearCacheCallback> clearCacheCallbacks = new ArrayList<ClearCacheCallback>();
	public void registerCacheCallback(ClearCacheCallback callback) {
		if (callback != null && !clearCacheCallbacks.contains(callback)) {
			clearCacheCallbacks.add(callback);
		}
	}
	
	/**
	 * The setter replaces null with an empty collection, so this field never holds null.
	 */
	private AccessUserCollection accessUsers = new AccessUserCollection();

	public AccessUserCollection getAccessUsers() {
		return accessUsers;
	}

	public void setAccessUsers(AccessUserCollection accessUsers) {
		this.accessUsers = accessUsers != null ? accessUsers
				: new AccessUserCollection();
	}

	/**
	 * Loads every trustee and keeps only those whose enabled flag is true; a null flag counts as
	 * disabled. Any failure, such as a missing cr_trustee table, is logged at info and leaves the
	 * current users in place.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void resetAccessUser() {
		try {
			List<CrTrustee> userList = trusteeService
					.find("select new CrTrustee(t.trusteeId, t.trusteeName, t.mainAccId, t.enabled, t.userName, t.userPwd) from CrTrustee t");
			List accessUsers = new ArrayList(userList
					.size() + 1);
			for (CrTrustee t : userList) {
				if (t.getEnabled() != null && t.getEnabled()) {
					accessUsers.add(new DefaultAccessUser(t));
				}
			}
			this.accessUsers.reset(accessUsers);
		} catch (Throwable e) {
			logger.info("table not found: cr_trustee ");
		}
	}

	/**
	 * The request object serves as its own lock and is registered under its handle before the JSON
	 * is pushed, so a fast response cannot be missed. The result key is then polled, waiting up to
	 * 100 ms between reads or less when ResponseListener notifies. Example: a 5 second timeout
	 * gives 5e9 ns, the elapsed time is subtracted each pass, and after about 50 empty polls a
	 * TimeoutException is thrown.
	 */
	public String asyncRequest(HtmlProcessRequest request, long timeout,
			TimeUnit unit) throws TimeoutException, InterruptedException {

		long nanos = unit.toNanos(timeout);
		if (Thread.interrupted())
			throw new InterruptedException();

		long lastTime = System.nanoTime();

		String handle = request.getHandle();
		HtmlProcessRequest handleLocker = request;
		WordReportServer server = getServer();
		server.registerRedisListener(handle, handleLocker);

		String json = JSonHelper.fromObject(request);
		BoundListOperations<String, String> listOps = redisTemplate
				.boundListOps(RedisConstants.REDIS_VALIDATE_QUEUE);
		listOps.leftPush(json);

		BoundValueOperations<String, String> valueOps = server
				.getRedisTemplate().boundValueOps(
						RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle);
		for (;;) {
			// An interrupt noticed here ends the loop and returns an empty string, whereas one
			// raised during wait propagates as InterruptedException.
			if (Thread.interrupted())
				break;
			String result = valueOps.get();
			if (!StringUtils.isEmpty(result))
				return result;
			if (nanos <= 0L)
				throw new TimeoutException();

			long now = System.nanoTime();
			nanos -= now - lastTime;
			lastTime = now;
			synchronized (handleLocker) {
				handleLocker.wait(100);
			}
		}
		return "";
	}

	
	/**
	 * 获取redis 锁
	 * 
	 */
	public RedisLock getRedisLock(String lockName) {
		if (redisTemplate == null) {
			logger.error("getRedisLock is fail,because redisTemplate is null:{}", lockName);
			return null;
		}
		return new RedisLock(lockName, redisTemplate.getConnectionFactory(), System.nanoTime());
	}

	/**
	 * 请求清楚所有其他节点的缓存，包括本节点
	 */
	public void clearCache(CacheType cache) {
		if (getRedisTemplate() != null) {
			getRedisTemplate().convertAndSend(
					RedisConstants.REDIS_CLEAR_CACHE_TOPIC, cache.toString());
		} else {
			clearLocalCache(cache, null);
		}
	}

	/**
	 * The published text is cache:key, which is the form ClearCacheListener splits at the first
	 * colon.
	 */
	public void clearCache(CacheType cache, String key) {
		if (getRedisTemplate() != null) {
			getRedisTemplate().convertAndSend(
					RedisConstants.REDIS_CLEAR_CACHE_TOPIC,
					cache.toString() + ":" + key);
		} else {
			clearLocalCache(cache, key);
		}
	}
	
	
	static {
		// Formatted in the JVM's default time zone when the class is first loaded.
		Date date = new Date();
		startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
