/*
 * Takes report-processing requests from Redis lists and dispatches each one by its action type.
 * The handlers validate a report, export XBRL, Word, PDF or Excel, import files, convert
 * documents, or write XBRL facts to the database. Most handlers follow the same steps: look up the
 * CrReport, load the template files (Normal_tpl.xml, Normal.map, template.ini, Normal.page)
 * through small synchronized LRU caches, fill a ReportSetting and an HtmlProcessContext, load the
 * saved page data with loadHtmlPages, run the HtmlReport operation, and write a JSON result into
 * the user's Redis ajax hash for five minutes. Other threads invalidate the caches by queuing
 * CacheType entries in cacheClearRequests, which the worker loops drain before each queue pop.
 * Long actions set a per-hour "doing" flag through markDoing and remove it with clearDoing; the
 * post loop rescans older hours to retry or drop leftovers.
 */
package net.obsavex.cloud.word.service.report.impl;
import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.SaveFormat;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.direct.clients.common.DefaultDirectProxyRequest;
import net.obsavex.cloud.direct.clients.common.DirectFileHistorySaver;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.html.DynamicPages;
import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.PageScenario;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.html.validation.TaskRuleValidator;
import net.obsavex.cloud.html.validation.TaxonomyMeta;
import net.obsavex.cloud.html.validation.WorkScenarioConfig;
import net.obsavex.cloud.html.validation.XbrlInstanceBuilder;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.util.ReflectionHelper;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.Data2DbProcessor;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.report.ConvertXbrl;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrRuleValue;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.report.TemplatePage;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.TypeInfoServiceBuilder;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.QViewParams;
import net.obsavex.cloud.word.service.report.ReportDataBuilder;
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.service.report.ReportProcessContext;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ObjectTypeConstants;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.cloud.xbrl.model.AddExtraXbrlElement;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.core.XbrlOptions;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.core.error.VerificationReportBuilder;
import net.obsavex.xbrl.db.storage.IDataEncoder;
import net.obsavex.xbrl.db.storage.Jackson2Helper;
import net.obsavex.xbrl.db.storage.XbrlInput;
import net.obsavex.xbrl.db.storage.XdbConnection;
import net.obsavex.xbrl.db.storage.XdbProcessor;
import net.obsavex.xbrl.db.storage.XdbResults;
import net.obsavex.xbrl.db.storage.XdbSetup;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.RestTemplate;
import org.xbrl.html.HtmlPages;
import org.xbrl.html.PageInfo;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.AttachedFileList;
import org.xbrl.word.report.BuildOptions;
import org.xbrl.word.report.ContextNaming;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.ReportAttachment;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.report.XbrlStorage;
import org.xbrl.word.tagging.OpenXml2HtmlPage;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xbrl.word.utils.WordInputSource;
import org.xml.sax.InputSource;
import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.io.compression.ZipStream;
import system.lang.Int32;
import system.lang.type.TypeInfoService;
import system.qizx.api.QName;
import system.qizx.api.util.time.DateTimeException;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.web.HttpUtility;
import system.xml.XmlBoolean;
import system.xmlmind.util.ArrayUtil;

/**
 * Implements RedisProcessor. getProcessType reports HtmlValidate, name() and run() give the worker
 * its identity and polling loop, and process(Request) is the single entry point that both loops
 * and the retry scan feed.
 */
@Transactional  
public class HtmlReportProcessor implements RedisProcessor {
	static final Charset utf8Charset = Charset.forName("UTF-8");
	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	/**
	 * Aspose.Words major version, detected once from the jar file name in the static block below.
	 * Only 14 and 19 are told apart; any other jar name falls back to 14, so the version-14 font
	 * setup runs.
	 */
	public static int AsposeVersion;

	static {
		// Turns off the XdbProcessor configuration-change check and forces headless AWT before any
		// document work. A failure here is only logged, so class loading still goes on to the font
		// setup.
		try {
			XdbProcessor.setCheckConfigChanged(false);
			System.setProperty("java.awt.headless", "true");
		} catch (Throwable e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		// The code-source URL of the jar holding FontSettings decides the version by substring.
		// For example, a URL ending in aspose-words-19.x.jar matches the second test and sets 19;
		// a name matching neither test keeps 14.
		String jarLocation = FontSettings.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		String jarName = jarLocation.toLowerCase();
		if (jarName.contains("aspose-word-14.")) {
			AsposeVersion = 14;
		} else if (jarName.contains("aspose-words-19")) {
			AsposeVersion = 19;
		} else {
			AsposeVersion = 14;
		}
		logger.info(String.format("Word Version = %s", IOHelper.getFileName(jarLocation)));
		try {
			// For version 14 the default font name is set statically to simsun. On Linux or Unix,
			// extra font folders come from the comma-separated linux.fonts.folders setting, and an
			// empty value leaves the library defaults.
			if (AsposeVersion == 14) {
				FontSettings.setDefaultFontName("simsun");
				if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
					String folders = SystemConfig.getInstance().getString("linux.fonts.folders", "");
					if (!StringUtils.isEmpty(folders)) {
						// Splits the setting on commas, e.g. "a,b" gives two folders. The true
						// flag asks the library to search the folders recursively.
						FontSettings.setFontsFolders(StringUtils.split(folders, ","), true);
					}
				}
			} else if (AsposeVersion == 19 && (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX)) {
				// Version 19 reads the same linux.fonts.folders setting but applies it through
				// reflection on the library's default FontSettings instance.
				String folders = SystemConfig.getInstance().getString("linux.fonts.folders", "");
				if (!StringUtils.isEmpty(folders)) {
					// version 19 keeps the font settings on a default instance, reached by reflection
					Object fontSettings = FontSettings.class.getMethod("getDefaultInstance").invoke(null);
					FontSettings.class.getMethod("setFontsFolders", String[].class, boolean.class)
							.invoke(fontSettings, StringUtils.split(folders, ","), true);
					logger.info(String.format("Word FontSettings.FontsFolders = %s", folders));
				}
			}
		} catch (Throwable e) {
			// Any font or reflection failure is logged with a message saying Word could not be
			// initialised. The class still loads, and later document rendering uses whatever fonts
			// the library finds.
			logger.error("Aspose.Word初始化失败，系统无法正常工作", e);
		}
	}

	/**
	 * -1 means html.direct.process.count has not been read yet. enqueueDirectRequest reads it on
	 * first use and keeps it here for later calls.
	 */
	private int lastIndex = -1;
	/**
	 * Chooses which loop run() enters. true gives the post loop, which reads the post and
	 * XBRL-to-DB queues under the name HtmlPost-n; false gives the validate-queue loop named
	 * HtmlReport-n.
	 */
	private boolean cacheEnabled;
	private ServerContext serverContext;
	/**
	 * run() opens a Hibernate session from this factory and binds it to the worker thread when no
	 * session is bound yet.
	 */
	private SessionFactory sessionFactory;
	/**
	 * Shared Redis access for the request queues, the per-user ajax result hashes, the doing
	 * flags, the response values and the response pub/sub topic.
	 */
	private RedisTemplate<String,String> redisTemplate;
	
	private RestTemplate restTemplate;
	
	/**
	 * Built at most once by initTypeInfoService, after the report, system and identifier services
	 * are all set and the CR_DATA_TYPE table exists; validation contexts receive it.
	 */
	private TypeInfoService typeInfoService;
	/**
	 * Set by setReportService when the service exposes a revision writer. resolveSystemUser
	 * creates a DefaultUser for imports only when this is true.
	 */
	private boolean defaultUserEnabled;
	
	
	@Autowired
	private CrRuleValueServiceI ruleValueService;
	private RuleLevelService ruleLevelService;
	private CrCompanyServiceI companyService;
    private TemplateServiceI templateService;
    private TemplatePageServiceI templatePageService;
    
    private CrCompanyInfoServiceI companyInfoService;
    
    private CrPageStatusServiceI pageStatusService;
    private CrReportPermServiceI crReportPermService;
    private FileTypeServiceI neeqFileTypeService;

    private SystemService systemService;
    @Autowired
    private CrReportScheduleServiceI reportScheduleService;
    
    @Autowired
	private TemplateOutlineServiceI templateOutlineService;

    @Autowired
    private CrReportServiceI reportService;
    
    @Autowired(required = false)
    private ReportPageServiceI reportPageService;
    
    @Autowired(required = false)
    private ReportDirectServiceI reportDirectService;
    
	/**
	 * Action types whose doing flags retryFailedRequests and cleanExpiredCache scan. Flags left by
	 * any other action type are not retried or purged by those scans.
	 */
	static final ActionType[] actionTypes = new ActionType[] 
			{                        	
            	ActionType.CommitReport4Audit,
            	ActionType.CommitReportWithVDH,
			};
	/**
	 * Sentinel cached for a template.ini that is missing or cannot be read. loadTemplateConfig
	 * compares against it by identity and returns null, so callers test for a missing config with
	 * a null check.
	 */
	private static final TemplateConfig defaultTemplateConfig = new TemplateConfig(true);
	/**
	 * Formula parameter names that fillReportFileParams fills from the report's typed files: one
	 * carries the third '|' part of each entry, the other carries the full entry strings.
	 */
	private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
    private static final QName fileNameQName = IQName.get("http://www.sse.com.cn/cbm", "typedFiles");
    
	/**
	 * Created on the first import and reused afterwards. Templates, mappings, configs and
	 * taxonomies are registered with it, and processCacheClearRequests clears its caches together
	 * with this class's caches.
	 */
	private HtmlProcessReportImport reportImport = null;
	/**
	 * Database writer created on first use by getXdbProcessor from DBIntoConfig and kept for the
	 * life of this processor.
	 */
	private XdbProcessor xdbProcessor;
	@Autowired
	private CrDbServiceI crDbService;
	/**
	 * Optional delegate for CommitReportWithVDH, built at the start of run() from the class named
	 * in action.CommitReportWithVDH.className. When it is null, buildReport uses
	 * doCommitReportWithVDHCommon.
	 */
	private HtmlReportSubProcessor subProcessor;
	/**
	 * Hour stamp (yyyyMMddHH, 24 hours back) of the last cleanExpiredCache pass. Keeping it makes
	 * the purge run at most once per clock hour.
	 */
	private String currentKey;
	/**
	 * Caches of parsed artifacts keyed by normalized file path, or by entry URL for taxonomies.
	 * Each is an LRU map of three entries wrapped in a synchronized map, so a worker that cycles
	 * through more than three templates reloads the evicted ones from disk.
	 */
	private final Map<String, TaxonomySet> taxonomySetCache = Collections.synchronizedMap(new LRUMap<String, TaxonomySet>(3));
	private final Map<String,DocumentMapping> documentMappingCache = Collections.synchronizedMap(new LRUMap<String, DocumentMapping>(3));
	private final Map<String, PageMaps> pageMapsCache = Collections.synchronizedMap(new LRUMap<String, PageMaps>(3));
	private final Map<String,XmtTemplate> xmtTemplateCache = Collections.synchronizedMap(new LRUMap<String, XmtTemplate>(3));
	private final Map<String,TemplateConfig> templateConfigCache = Collections.synchronizedMap(new LRUMap<String, TemplateConfig>(3));
	private final Map<String, ItemExpressionRegistry> processorCache  = Collections.synchronizedMap(new LRUMap<String, ItemExpressionRegistry>(3));	
	/**
	 * Resolved .xlsx database-mapping sources keyed by configuration path. importReportWithOptions
	 * resets a cached byte stream before it reuses the source.
	 */
	private final Map<String, InputSource> inputSourceCache = Collections.synchronizedMap(new LRUMap<String, InputSource>(4));
	/**
	 * Recognizers keyed by rule-file path or URL, filled by loadRecognizer and kept across
	 * imports.
	 */
	private final Map<String, Recognizer> recognizerCache= Collections.synchronizedMap(new LRUMap<String, Recognizer>(4));
	/**
	 * Units plugins keyed by the IniReader object itself, so a reloaded template.ini, which is a
	 * new reader, gets a fresh plugin instance.
	 */
	private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryPluginCache= Collections.synchronizedMap(new LRUMap<IniReader, UnitsRegistryPlugin>(3));
	/**
	 * Larger caches of 20 or 10 entries for outline pages per template id, page-control maps,
	 * page-link maps and opened Word templates.
	 */
	private final Map<String, List<ITemplatePage>> templatePagesCache = Collections.synchronizedMap(new LRUMap<String, List<ITemplatePage>>(20));
	private final Map<String,PageMaps> dynamicPageMapsCache = Collections.synchronizedMap(new LRUMap<String, PageMaps>(20));
    private final Map<String,PageLinkedMaps> pageLinkedMapsCache = Collections.synchronizedMap(new LRUMap<String, PageLinkedMaps>(10));
	private final Map<String, WordDocument> wordDocumentCache = Collections.synchronizedMap(new LRUMap<String, WordDocument>(10));
	private IdentifierService identifierService;
	/**
	 * Read under the object lock by isRunning; startup, stop and close change it, and both worker
	 * loops exit at their next check once it is false.
	 */
	private volatile boolean checkEnabled = true;

	/**
	 * Pending cache invalidations, one entry per cache type. The value is a path prefix, or "" to
	 * clear everything; a second request for the same type before the drain replaces the earlier
	 * prefix.
	 */
	private final Map<CacheType, String> cacheClearRequests = new ConcurrentHashMap<CacheType, String>();

	/**
	 * Rule-level configuration shared by contexts. It is loaded lazily by getRuleLevelCenter and
	 * rebuilt when a RULELEVELCENTER clear request is drained.
	 */
	private RuleLevelCenter ruleLevelCenter;
	
	/**
	 * Worker index, used in thread names and name(). Only the worker with index 0 runs the body of
	 * cleanExpiredCache.
	 */
	private int pendingCount;
	public HtmlReportProcessor(int pendingCount) {
		this.pendingCount = pendingCount;
	}
	
	/**
	 * With cached set to true this worker runs the post loop instead of the validate loop.
	 */
	public HtmlReportProcessor(int pendingCount, boolean cached) {
		this.pendingCount = pendingCount;
		this.cacheEnabled = cached;
	}
	
	public RedisTemplate<String, String> getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate<String, String> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}


	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Creates a new lock object on each call, named by the key, using the template's connection
	 * factory and a nanoTime value. importReportWithOptions uses the report id as the key.
	 */
	public RedisLock getRedisLock(String keyName) {
		return new RedisLock(keyName,redisTemplate.getConnectionFactory(),System.nanoTime());
	}

	public RuleLevelService getRuleLevelService() {
		return ruleLevelService;
	}

	public void setRuleLevelService(RuleLevelService ruleLevelService) {
		this.ruleLevelService = ruleLevelService;
	}

	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	@Override
	public ProcessType getProcessType() {
		return ProcessType.HtmlValidate;
	}

	public void setServerContext(ServerContext context) {
		this.serverContext = context;
	}
	
	public ServerContext getServerContext() {
		return this.serverContext;
	}


	public TemplateServiceI getTemplateService() {
		return templateService;
	}

	public void setTemplateService(TemplateServiceI templateService) {
		this.templateService = templateService;
	}
	public TemplatePageServiceI getTemplatePageService() {
		return templatePageService;
	}

	public void setTemplatePageService(TemplatePageServiceI templatePageService) {
		this.templatePageService = templatePageService;
	}

	public CrPageStatusServiceI getCrPageStatusService() {
		return this.pageStatusService;
	}

	public void setCrPageStatusService(CrPageStatusServiceI crPageStatusService) {
		this.pageStatusService = crPageStatusService;
	}

	public CrReportPermServiceI getCrReportPermService() {
		return crReportPermService;
	}

	public void setCrReportPermService(CrReportPermServiceI crReportPermService) {
		this.crReportPermService = crReportPermService;
	}

	public FileTypeServiceI getNeeqFileTypeService() {
		return neeqFileTypeService;
	}

	public void setNeeqFileTypeService(FileTypeServiceI neeqFileTypeService) {
		this.neeqFileTypeService = neeqFileTypeService;
	}

	public SystemService getSystemService() {
		return systemService;
	}

	/**
	 * Each of the three setters that feed initTypeInfoService calls it, so the type service is
	 * built by whichever of them runs last, whatever the injection order.
	 */
	public void setSystemService(SystemService systemService) {
		this.systemService = systemService;
		initTypeInfoService();
	}

	public CrCompanyInfoServiceI getCompanyInfoService() {
		return companyInfoService;
	}

	public void setCompanyInfoService(CrCompanyInfoServiceI companyInfoService) {
		this.companyInfoService = companyInfoService;
	}

	public CrRuleValueServiceI getRuleValueService() {
		return ruleValueService;
	}

	public void setRuleValueService(CrRuleValueServiceI ruleValueService) {
		this.ruleValueService = ruleValueService;
	}
	
	public CrCompanyServiceI getCompanyService() {
		return companyService;
	}

	public void setCompanyService(
			CrCompanyServiceI companyService) {
		this.companyService = companyService;
	}

	public CrReportScheduleServiceI getScheduleService() {
		return reportScheduleService;
	}
	public void setScheduleService(
	         CrReportScheduleServiceI scheduleService) {
		this.reportScheduleService = scheduleService;
	}
	public CrReportServiceI getReportService() {
		return reportService;
	}
	public void setReportService(
			CrReportServiceI value) {
		// A null service, or one without a revision writer, turns default-user creation off before
		// the service is stored.
		this.defaultUserEnabled = (value != null) && (value.getRevisionWrtier() != null);
		this.reportService = value;
		initTypeInfoService();
	}

	public CrDbServiceI getDbService() {
		return crDbService;
	}

	public void setDbService(CrDbServiceI dbService) {
		this.crDbService = dbService;
	}
	
	public IdentifierService getIdentifierService() {
		return identifierService;
	}

	public void setIdentifierService(IdentifierService identifierService) {
		this.identifierService = identifierService;
		initTypeInfoService();
	}
	
	public TemplateOutlineServiceI getTemplateOutlineService() {
		return templateOutlineService;
	}

	public void setTemplateOutlineService(TemplateOutlineServiceI templateOutlineService) {
		this.templateOutlineService = templateOutlineService;
	}

	/**
	 * Builds XdbParams for a report and adds the template.ini reader, the dynamic-outline
	 * scenarios when enabled, and the report object parameters. The result is the same as
	 * buildXdbParams plus the extras that fillReportFileParams adds to a context.
	 */
	public XdbParams getXdbParamsExtra(CrTemplate tpl, CrReport report) {
		XdbParams params = buildXdbParams(tpl, report);

		// Stores the reader under TEMPLATE.INI, or null when the template has no template.ini
		// (loadTemplateConfig maps the sentinel to null).
		IniReader iniReader = loadTemplateConfig(StorageGate.makePath(getReportRootPath(report), "template.ini"));
		params.put("TEMPLATE.INI", iniReader);
		
		// dynamic-outline is read from the common section; a missing ini or a missing key leaves
		// it false.
		boolean dynamicOutline = iniReader != null ? XmlBoolean.valueOf(iniReader.getValue("common", "dynamic-outline")) : false;
		if (dynamicOutline && params != null) {
			params.setDynamicOutline(dynamicOutline);
			List ret = null;
			// Looks the report up again by id and asks the service for page scenarios matching
			// these params.
			CrReport r$ = reportService.getById(report.getId());
			ret = reportService.findPageScenario(r$, params);
			// When the service returns nothing, the scenarios come from dynamic-pages.json in the
			// report data folder. When that file is also missing, null is stored.
			if (ret == null || ret.isEmpty()) {
				String jsonFile = Path.combine(getReportDataPath(report), "dynamic-pages.json");
				File file = new File(jsonFile);
				if (file.exists()) {
					ret = (List) JsonHelper.fromJson(IOHelper.readAllUtf8(jsonFile), DynamicPages.class);
				}
			}
			params.put("DYNAMIC_OUTLINE_SCENARIO", ret);
		}
		// Adds CR_OBJECT_INFO values and the default REPORT_VERSION; see fillReportParams for when
		// this runs.
		fillReportParams(params, report.getId(), iniReader);
		return params;
	}


	/**
	 * Collects report, company, fund, precision and schedule facts into a new XdbParams.
	 * reportService.initXdbParams gets the last word, and the method never returns null.
	 */
	XdbParams buildXdbParams(CrTemplate tpl, CrReport report) {
		XdbParams params = new XdbParams();
		params.setReportType(tpl.getReportType().getId());
		CrCompany comp = null;
		// Stock code, stock id, company creation date and company code are set only when the
		// report has a company id and that company exists. Otherwise they stay unset, and
		// importReportWithOptions then does not see the 9999-12-31 creation date.
		if (report.getCompId()!=null ) {
			comp = companyService.getById(report.getCompId());
			if (comp!=null) {
				params.setStockCode(report.getStockCode());
				params.setStockId (comp.getNeeqCode());
				params.setCompCreatedDate(comp.getCreatedDate());
				params.setCompanyCode(comp.getNeeqCode());
			}
		}

		String sql = "select FUND_NAME from pof_stock_info where stock_code = :stock_code";
		Map params1 = new HashMap();
		params1.put("stock_code", report.getStockCode());
		List ret = reportService.findBySql(sql,params1);
		// Only the first row's FUND_NAME is used, stored as STOCK_NAME; no row leaves STOCK_NAME
		// unset.
		if(!CollectionUtils.isEmpty(ret)){
			params.put("STOCK_NAME",((Map) ret.get(0)).get("FUND_NAME"));
		}

		//添加精度信息到params
		if(systemService.isTableExists("PRECISION_INFO")){
			String productType = "";
			String reportType = "" ;
			// One row per report joins the stock, product, task and task-template tables to get
			// the product type, the report period and two dates used by later rules.
			String sql5 = "SELECT p.SHENGXIAORIQI,psi.LIQUIDATED_DATE, p.type AS product_type,ctt.report_period FROM CR_REPORT cr \n" +
				   "LEFT JOIN POF_STOCK_INFO psi ON PSI.STOCK_CODE  = cr.STOCK_CODE \n" +
				   "LEFT JOIN PRODUCT p ON PSI.PRODUCT_IDS = p.IDS \n" +
					"LEFT JOIN CR_TASK ct ON cr.TASK_ID = ct.TASK_ID \n" +
					"LEFT JOIN CR_TASK_TPL ctt ON ctt.TPL_ID = ct.TPL_ID " +
				   "where cr.REPORT_ID = :report_id";
			Map params5 = new HashMap();
			params5.put("report_id", report.getId());
			List ret5 = reportService.findBySql(sql5, params5);
			// With no row, productType and reportType stay "" and only the null-matching precision
			// rows are selected below.
			if(!CollectionUtils.isEmpty(ret5)){
				productType = (String) ((Map) ret5.get(0)).get("product_type");
				reportType = (String) ((Map) ret5.get(0)).get("report_period");
				params.put("TPL_REPORT_PERIOD",reportType);
				params.put("SHENGXIAORIQI",((Map) ret5.get(0)).get("SHENGXIAORIQI"));
				params.put("LIQUIDATED_DATE",((Map) ret5.get(0)).get("LIQUIDATED_DATE"));
			}
			Map params2 = new HashMap();
			// Rows with a null PRODUCT_TYPE or REPORT_TYPE apply to all reports; a LIKE clause is
			// added only for a non-blank value. For example, product type "A" with a blank period
			// gives "( PRODUCT_TYPE is null or PRODUCT_TYPE like %A% ) and ( REPORT_TYPE is null
			// )".
			StringBuilder sb = new StringBuilder("select IDS,CONCEPT_ID,CONCEPT_LABEL,PRECISION_VALUE,ROUNDING_TYPE,PRODUCT_TYPE,REPORT_TYPE ,FUND_CLASS,PERIOD from PRECISION_INFO where ( PRODUCT_TYPE is null ");
			if(StringUtils.isNotBlank(productType)){
				sb.append("or PRODUCT_TYPE like :product_type");
				params2.put("product_type", "%" + productType + "%");
			}
			sb.append(" ) and ( REPORT_TYPE is null ");
			if(StringUtils.isNotBlank(reportType)){
				sb.append("or REPORT_TYPE like :report_period");
				params2.put("report_period", "%" + reportType + "%");
			}
			sb.append(")");
			// The full list of row maps is stored under PRECISION_INFO, possibly empty.
			List ret2 = reportService.findBySql(sb.toString(), params2);
			params.put("PRECISION_INFO",ret2);
		}


		params.setReportEndDate(report.getEndDate());
		// The start date comes from the service, which derives it from the report and task ids; it
		// can be null.
		params.setReportStartDate(reportService.getReportStartDate(report.getId(), report.getTaskId()));
		params.setCompId(report.getCompId());
		params.setReportTitle(report.getName());
		params.setReportNo(report.getBulletinNo());
		params.setTaskId(report.getTaskId());
		params.setReportId(report.getId());
		params.put("CREATE_TIME", DateUtil.dateToString(report.getCreateDate()));
		// The disclosure date is set only when a schedule row exists for the report id; it is
		// stored as a short date string.
		CrReportSchedule s = reportScheduleService.getById(report.getId());
		if (s!=null)
		  params.setReportDiscDate(DateUtil.toShortDate(s.getDiscDate()));

		// Runs after every field above is set, so the service can read or override any of them.
		reportService.initXdbParams(params);
		return params;
 	}
	
	


	@Override
	public Response process(Request request) {
		// Only HtmlProcessRequest is handled. Any Throwable from the handler is printed and turned
		// into a null response, so the worker loop counts the action as done rather than as an
		// error.
		if (request instanceof HtmlProcessRequest) {
			try {
				return process((HtmlProcessRequest)request);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

    /**
     * Template folder of the report with a trailing separator. For example, report home "/r" and
     * relative path "t/A" give "/r/t/A/", and StorageGate.makePath then appends the file names.
     */
    static String getReportRootPath(CrReport report) {
        return new StringBuilder().append(SystemConfig.getReportHome())
                .append(File.separator)
                .append(report.getTemplateId().getRelativePath())
                .append(File.separator)
                .toString();
    }

    /**
     * Same layout as getReportRootPath but taken from a template directly. doValidate uses it when
     * DB_TEMPLATE_ID forces a template other than the report's own.
     */
    static String getTemplateRootPath(CrTemplate tpl) {
        return new StringBuilder().append(SystemConfig.getReportHome())
                .append(File.separator)
                .append(tpl.getRelativePath())
                .append(File.separator)
                .toString();
    }

	static String getReportDataPath(CrReport report) {
		return ReportUtil.getDataPath(report);
	}

	/**
	 * Dispatches on the action type. Only the Validate branch can return a response, via
	 * doValidate; doExportWord and every other handler end with null here, and their results
	 * travel through Redis.
	 */
	public Response process(HtmlProcessRequest request) throws IOException {
		if (request==null)
			return null;

		// Clears the report service session before each request, so entities come from a fresh
		// lookup rather than from objects loaded for an earlier request on this thread.
		reportService.clearSession();

		switch (request.getActionType()) {
		case Validate:
			// In compare mode the VALIDATE-WITH-CMP flag is set before compareReport runs.
			// doValidate checks that flag to attach the result to the response instead of writing
			// JSON to Redis.
			if (request.needCmp()) {
				request.addMetaValue("VALIDATE-WITH-CMP", "true");
				compareReport(request);
				return null;
			}
			return doValidate(request, null);
		case Html2Word:
		case Html2Pdf:
			return doExportWord(request);
		case ExportXbrl:
			doExportXbrl(request);
			break;
		case Word2Html:
			convertToHtml(request);
			break;
		case CommitReportWithVDH:
			buildReport(request);
			break;
		case ImportFile:
			importReport(request, null);
			break;
		case ImportORCreateReport:
			handleImport(request);
			break;
		case CreateHtml:
			validateReportRequest(request);
			break;
		case DirectFile:
			processSafely(request);
			break;
		case DirectProxy:
			processOrReportError(request);
			break;
		case CommitReport4Audit:
			doCommitReportWithVDH(request);
			break;
		case ExportExcel:
			exportExcel(request);
			break;
		case ImportAndValidate:
			handleValidateRequest(request);
			break;
		case ImportValidate2DB:
			processAndCache(request);
			break;
		case ExportExcelByXbrl:
			this.doExportExcelByXbrl(request);
			break;
		case OfficeData:
			updateOfficeData(request);
			break;
		case ConvertXbrl:
			handleRecognitionRequest(request);
			break;
		case ParseOfficeFile:
			this.parseOfficeFile(request);
			break;
		case CompareReport:
			compareReport(request);
			break;
		case Xbrl2DB:
			processReport(request);
			break;
		case BuildReviewPoints:
			this.buildReviewPoints(request);
			break;
		case ExportReportData:
			this.doExportReportData(request);
			break;
		// Unmapped entries, including Report2Html, Report2DB, RecognitionXbrl and
		// RefreshWordDocument, are only logged and return null.
		default:
			logger.error("未支持的处理类型：" + request.getActionType());
			break;
		}

		return null;
	}

	/**
	 * DirectProxy handler. It enqueues the export for the direct sender and reports any failure to
	 * the user. In either case the handle is published on the response topic.
	 */
	private HtmlProcessResponse processOrReportError(HtmlProcessRequest request) {
		HtmlProcessResponse ret = null;
		try {

			ret = enqueueDirectRequest(request);
		} catch (Throwable e) {
			// A failure is stored as an exception response with code "99" under the handle in the
			// user's ajax hash.
			DirectFileExceptionResponse response = new DirectFileExceptionResponse("99", e.getMessage());
			String handle = request.getHandle();
			String key = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
			BoundHashOperations<String, Object, Object> hashOps = redisTemplate.boundHashOps(key);
			try {
				hashOps.put(handle, response.toJson());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			// Deletes the to-do marker for this handle and publishes the handle; the finally block
			// publishes it again, so a failure reaches listeners twice.
			redisTemplate.delete(new StringBuilder().append(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(handle).toString());
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
			
			e.printStackTrace();
			
		} finally {
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
		}
		return ret;
	}

	/**
	 * Exports the XBRL instance in API mode, saves its storage as a zip in the report data folder,
	 * and pushes a JSON DefaultDirectProxyRequest onto the direct-file queue. It returns null on
	 * success and throws IOException on any failure.
	 */
	private HtmlProcessResponse enqueueDirectRequest(final HtmlProcessRequest hrequest) throws IOException {
		// API_CALL stops doExportXbrl from writing its own ajax result. The KEEP_ flags make it
		// return the report, the processing context and the HTML report as response attributes.
		hrequest.addMetaValue("API_CALL", "true");
		hrequest.addMetaValue("KEEP_XBRL_INSTANCE", "true");
		hrequest.addMetaValue("KEEP_HTML_PROCESS_CONTEXT", "true");
		hrequest.addMetaValue("KEEP_HTML_REPORT", "true");
		hrequest.addMetaValue("KEEP_CR_REPORT", "true");

		HtmlProcessResponse hresponse = this.doExportXbrl(hrequest);
		// A failed export (missing report, nothing built) keeps neither report nor context.
		if (hresponse.getCode() == HtmlProcessResponse.ERR)
			throw new IOException(hresponse.getMessage());
		// These attributes exist only because of the KEEP_ flags set above. Their storage holds
		// the built instance that is zipped below.
		CrReport report = (CrReport) hresponse.getAttribute("CR_REPORT");
		XbrlStorage batch = ((HtmlProcessContext) hresponse.getAttribute(ProcessConstants.HTML_PROCESS_CONTEXT))
				.getStorage();
		String xbrlPath = getReportDataPath(report);

		// Each attachment found in the data folder gets its absolute path; names not found there
		// are passed on unchanged.
		List<CrReportFileVO> attachments = reportService.getAttachments(report.getId());
		if (attachments != null && !attachments.isEmpty()) {
			int i, s = attachments.size();
			for (i = 0; i < s; ++i) {
				CrReportFileVO item = attachments.get(i);
				File af = new File(new StringBuilder(xbrlPath).append(item.getFileName()).toString());
				if (af.exists())
					item.setFileName(af.getAbsolutePath());
			}
		}

		File xf = new File(xbrlPath);
		if (!xf.exists()) {
			throw new IOException("报告未生成，请生成数据后报送。");
		}
		// The zip is named after the handle, e.g. handle "h7" gives h7_direct.zip inside the
		// report data folder.
		String xbrlFileName = Path.combine(xbrlPath, String.valueOf(hrequest.getHandle()) + "_direct.zip");
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(xbrlFileName);
			batch.save(output);
		} finally {
			if (output != null)
				output.close();
		}

		// 1.实例文档保存ZIP文件，PATH入队，附件只记录路径
		DefaultDirectProxyRequest proxyRequest = new DefaultDirectProxyRequest();
		// Only the instance zip is a file in the queue entry; attachments travel as path records.
		proxyRequest.setBodyFile(xbrlFileName);
		proxyRequest.setAttachements(attachments);

		proxyRequest.setHandle(hrequest.getHandle());
		proxyRequest.setReportId(hrequest.getReportId());
		proxyRequest.setOpUserId(hrequest.getUserId());
		proxyRequest.setOpUserName(hrequest.getUserName());
		proxyRequest.setRequestEnqueTime(System.currentTimeMillis());

		// 2. 入队,把对象序列化为JSON字符串
		String json = Jackson2Helper.fromObject(proxyRequest);
		redisTemplate.boundListOps(RedisConstants.REDIS_CLI_DIRECT_FILE_QUEUE).leftPush(json);

		// The configured sender count is read once. A value of 0 or less throws, telling the
		// caller that direct sending is not running.
		if (lastIndex == -1) {
			lastIndex = SystemConfig.getInstance().getInt32("html.direct.process.count", 0);
		}
		if (lastIndex <= 0) {
			logger.error("config.properties html.direct.process.count = 0, MUST set > 0");
			throw new IOException("未启动直连报送发送功能");
		}

		// The request is recorded as history through the report service's doWork.
		DirectFileHistorySaver saveHistory = new DirectFileHistorySaver(proxyRequest);
		this.reportService.doWork(saveHistory);
		return null;
	}

	/**
	 * Word2Html handler. It validates the uploaded Word file and converts it into HTML pages in
	 * the report's data/html folder.
	 */
	private Response convertToHtml(final HtmlProcessRequest request) {
		// An optional delay from the request runs before any work; an interrupt only prints a
		// trace.
		if (request.getSleep() > 0) {
			try {
				Thread.sleep(request.getSleep());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		String reportId = request.getReportId();
		String docPath = request.getWordPath();
		CrReport report = reportService.getById(reportId);
		this.updatePageContent(report);
		String outDir = StorageGate.makePath(getReportDataPath(report), "html");
		// The source path joins the storage.remote_home setting with the request's Word path.
		String srcPath = StorageGate.makePath(SystemConfig.getInstance().getString("storage.remote_home"), docPath);
		String reportRootPath = getReportRootPath(report);
		// 1.取WORD文档
		WordReportValidator validator = new WordReportValidator(serverContext);
		WordProcessContext wordCtx = validator.validateFile(docPath, outDir);
		WordDocument wordDocument = validator.getDocument();
		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();

		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(srcPath);
		inputSource.setWordDocument(wordDocument);
		// When the validator produced a context, its validation result goes to the HTML builder.
		if (wordCtx != null) {
			xdbPage.setValidateResult(wordCtx.getValidateResult());
			validator = null;
		}
		// When the validator left no parsed document, the builder reads the raw file bytes
		// instead.
		if (wordDocument == null) {
			inputSource.setByteStream(IOHelper.toInputStream(new File(srcPath)));
		}

		// A failed mapping load is only printed, and the conversion runs without the normal
		// mapping.
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		xdbPage.toHtmlPages(serverContext, inputSource, outDir);
		return null;
	}

	static String getReportDiscDir(CrReport report) {
		return ReportUtil.getDiscPath(report);
	}

	/** 导出HTML页面 */
	private void exportHtmlPages(CrReport report, WordDocument wordDocument) {
		// Writes the report as one static.html page into the disclosure folder. Attachments become
		// download links, and their PDFs are copied through manipulatePdf.
		String outDir = getReportDiscDir(report);
		File outFile = new File(outDir);
		if (!outFile.exists()) {
			outFile.mkdirs();
		}

		String reportRootPath = getReportRootPath(report);
		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();
		List<CrReportFileVO> attached = reportService.getAttachments(report.getId());
		ReportAttachment binaries = null;
		// Only when attachments exist is the disclosure folder deleted and recreated, so a report
		// without attachments keeps whatever files the folder already holds.
		if (attached != null && attached.size() > 0) {
			String outPath = getReportDiscDir(report);

			// 先清空原先文件夹，再导出
			File pathFile = new File(outPath);
			if (pathFile.exists()) {
				try {
					FileUtils.deleteDirectory(pathFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			pathFile.mkdirs();
			binaries = new ReportAttachment();
			for (int i = 0; i < attached.size(); i++) {
				CrReportFileVO item = attached.get(i);
				StringBuilder path = new StringBuilder();
				// Builds the download link for each attachment. For example, report r1, company
				// c1, file a.pdf, stock 123 and end-date year Y give
				// "getFile.do?type=2&reportId=r1&compId=c1&name=a.pdf&stockCode=123&year=Y".
				path.append("getFile.do?type=2&reportId=").append(report.getId());
				path.append("&compId=").append(report.getCompId()).append("&name=").append(item.getFileName());
				path.append("&stockCode=").append(report.getStockCode()).append("&year=")
						.append(DateUtil.getYear(report.getEndDate()));
				binaries.addFile(item.getTypeName(), path.toString());

				String srcDocPath = new StringBuilder(getReportDataPath(report)).append(item.getFileName()).toString();
				File sfile = new File(srcDocPath);
				// Attachment files missing from the data folder still get a link but are not
				// copied.
				if (sfile.exists()) {
					this.reportService.manipulatePdf(srcDocPath,
							new StringBuilder(outPath).append(item.getFileName()).toString(), true);
				}
			}
		}

		// The image URL prefix ends with "&name=", so the page builder can append each image name.
		xdbPage.setSinglePage(true,  "static.html", binaries, new StringBuilder("getImage.do?reportId=").append(report.getId()).
				append("&stockCode=").append(report.getStockCode()).append("&year=")
				.append(DateUtil.getYear(report.getEndDate())).append("&name=").toString());
		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(new StringBuilder(outDir).append(File.separator).append("Full.docx").toString());
		inputSource.setWordDocument(wordDocument);
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e) {
			e.printStackTrace();
		}

		xdbPage.toHtmlPages(serverContext, inputSource, outDir);
	}

	/**
	 * Renders the validated Word document into the report's data/html folder as audit pages and
	 * returns the outcome with a message.
	 */
	private ProcessResult generateAuditPages(CrReport report, WordDocument wordDocument) {
		// 静态HTML页面的输出路径:
		String htmlPath = StorageGate.makePath(getReportDataPath(report), "html");
		File pathFile = new File(htmlPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		ProcessResult result = new ProcessResult();
		String reportRootPath = getReportRootPath(report);

		OpenXml2HtmlPage xdbPage = new OpenXml2HtmlPage();

		WordInputSource inputSource = new WordInputSource();
		inputSource.setSystemId(new StringBuilder(htmlPath).append(File.separator).append("Full.docx").toString());
		inputSource.setWordDocument(wordDocument);
		try {
			xdbPage.setNormalMapping(this.loadMapping(StorageGate.makePath(reportRootPath, "Normal.map")));
		} catch (Exception e) {
			e.printStackTrace();
			// A mapping failure marks the result as failed, but rendering still runs; a successful
			// render below sets OK back to true.
			result.setOK(false);
			result.setMessage("加载Word模板映射失败，请系统管理员检查模板发布是否成功！");
		}

		SystemConfig instance = SystemConfig.getInstance();
		// audit.single.page (default true), audit.html.file (default static.html), audit.img.url
		// and audit.html.word.css control the output, and cloud.editor.js.href adds a script link.
		boolean auditSinglePage = instance.getBoolean("audit.single.page", true);
		String auditHtmlFile = instance.getString("audit.html.file", "static.html"); // 输出文件名
		String auditImgUrl = instance.getString("audit.img.url", "");
		String auditWordHtmlCss = instance.getString("audit.html.word.css", "word-html.css");
		xdbPage.setSinglePage(auditSinglePage, auditHtmlFile, null, auditImgUrl);
		xdbPage.setWordHtmlCss(auditWordHtmlCss);
		xdbPage.setWordHtmlJs(SystemConfig.getInstance().getString("cloud.editor.js.href"));

		if (xdbPage.toHtmlPages(serverContext, inputSource, htmlPath)) {
			result.setOK(true);
			result.setMessage("审核页面生成成功!");
		} else {
			result.setMessage("审核页面生成失败!");
		}
		return result;
	}

	/** 公共的变量用在注释节点里面 */
	void fillCommentVariables(HtmlProcessContext context) {
		// Requires XdbParams to be set on the context first, because CREATE_TIME is read from them
		// below.
		context.setServerContext(this.serverContext);
		StartupParams params = serverContext.getRunningParams();
		context.setCreateComment(params.getProperty("xbrl.create.comment"));
		context.setBuildComment(params.getProperty("xbrl.build.comment"));
		Map<String, Object> commentVariables = new HashMap<String, Object>();
		// Taxonomy and tools versions come from the server's startup parameters.
		commentVariables.put("TAXONOMY_VERSION", params.getProperty("xbrl.taxonomy.version"));
		commentVariables.put("TOOLS_VERSION", params.getProperty("xbrl.tools.version"));
		commentVariables.put("CREATE_TIME", DateUtil.dateToString(new Date()));
		commentVariables.put("BUILD_TIME", DateUtil.dateToString(new Date()));
		// CREATE_TIME keeps the report's creation time that buildXdbParams stored, while
		// BUILD_TIME is always the current time. A rebuilt report therefore shows its original
		// creation time.
		Object oldCreateTime = context.getXdbParams().get("CREATE_TIME");
		if (oldCreateTime != null) {
			commentVariables.put("CREATE_TIME", oldCreateTime.toString());
		}
		context.setCommentVariables(commentVariables);
	}

	/** 根据报告组装HTML报告 */
	public HtmlReport getHtmlReport(CrReport crReport) {
		// Assembles an HtmlReport with template, mapping, taxonomy and report setting, but without
		// page data. It returns null when a template file fails to load.
		CrTemplate template;
		String reportId = crReport.getId();
		template = crReport.getTemplateId();
		Date reportDate = crReport.getEndDate();
		String reportType = template.getReportType().getId();
		String templateHome = getReportRootPath(crReport);

		String origXbrlHome = getReportDataPath(crReport);
		// A report id with an underscore names a version. For example, "R1_3" gives the data path
		// followed by "v3".
		int underline = reportId.indexOf("_");
		if (underline != -1)
			origXbrlHome = origXbrlHome.concat("v").concat(reportId.substring(underline + 1));
		String origInstanceFileName = null;
		String templateFile = StorageGate.makePath(templateHome, "Normal_tpl.xml");
		String templateMapping = StorageGate.makePath(templateHome, "Normal.map");
		String templateIni = StorageGate.makePath(templateHome, "template.ini");

		XmtTemplate xdbTemplate = null;
		DocumentMapping mapping = null;
		IniReader templateConfig = null;
		HtmlReport report = null;
		try
		{
			xdbTemplate = this.loadTemplate(templateFile);
			mapping = this.loadMapping(templateMapping);
			templateConfig = this.loadTemplateConfig(templateIni);
			this.applyTemplateConfig(templateConfig, mapping);
			report = new HtmlReport();
		} catch (Exception e) {
			logger.error("load template", e);
			return null;
		}

		report.setMapping(mapping);
		report.setTemplate(xdbTemplate);

		TaxonomySet officeTs = this.loadTaxonomy(xdbTemplate.getInstance().getActiveDts().getOfficeSchema(),templateConfig);
		report.setTaxonomySet(officeTs);
		// 上报的参数设置
		{
			ReportSetting reportSetting = new ReportSetting();
			reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
			java.util.Date statDate = this.reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
			if (statDate != null)
				reportSetting.setReportStartDate(new java.sql.Date(statDate.getTime()).toString());
			reportSetting.setReportType(reportType);

			String identifier = crReport.getStockCode();
			String cacheStockCode = null;
			// The identifier defaults to the stock code, then to the company's code when the stock
			// code is empty.
			if (StringUtils.isEmpty(identifier)) {
				identifier = this.companyService.getById(crReport.getCompId()).getNeeqCode();
			}
			// 启用监管码时，以监管码作为标识
			if (templateConfig != null
					&& XmlBoolean.valueOf(templateConfig.getValue("xbrl", "regulator_entity_code_enabled"))) {
				String regulatorEntityCode = getCompanyEntityCode(crReport.getTemplateId(), crReport.getCompId());
				if (StringUtils.isNotEmpty(regulatorEntityCode)) {
					identifier = regulatorEntityCode;
				}
			}
			reportSetting.setDefaultIdentifier(identifier);
			reportSetting.setDefaultScheme(xdbTemplate.getInstance().getContexts().scheme);
			Map<String, Object> params = this.getParameters(templateConfig);
			
			reportSetting.setParameters(params);

			report.setReportSetting(reportSetting);
		}

		// A processing context is filled for the report here, but only the report is returned.
		HtmlProcessContext context = new HtmlProcessContext();
		context.setXdbParams(this.buildXdbParams(template, crReport));
		context.setTemplatePath(templateHome);
		context.setRuleLevelCenter(getRuleLevelCenter());
		context.setTemplateIni(templateConfig);
		context.setOfficalTaxonomySet(officeTs);
		context.setReport(report);
		context.setUnitsPlugin(loadUnitsRegistryPlugin(templateConfig));
		context.setCommonClean(!(templateConfig == null
				|| !XmlBoolean.valueOf(templateConfig.getValue("common", "clean"))));

		fillCommentVariables(context);
		fillReportFileParams(context, reportId, templateConfig);

		return report;
	}

	/**
	 * 响应请求
	 */
	public HtmlProcessResponse doExportXbrl(HtmlProcessRequest request) {
		// Builds and validates the report, then writes the XBRL file through XbrlFileProcessor.
		// Every path returns the response, and results go to Redis only when the request is not an
		// API call.
		ReportContext context = new ReportContext();
		context.setHandle(request.getHandle());

		// Internal callers set API_CALL to "true", so failures and successes are only returned and
		// the caller decides what to publish.
		boolean ajaxAnswer = !"true".equals(request.getMetaValue("API_CALL"));
		HtmlProcessResponse ajaxResult = new HtmlProcessResponse();
		ajaxResult.setHandle(request.getHandle());
		// The meta key is spelled KEEY_REPORT_PROCESS_CONTEXT, matching what doExportReportData
		// sets; both sides must keep the same spelling.
		if (XmlBoolean.valueOf(request.getMetaValue("KEEY_REPORT_PROCESS_CONTEXT")))
			ajaxResult.setAttribute("REPORT_PROCESS_CONTEXT", context);

		XmlBoolean.valueOf(request.getMetaValue("USAGE_CACHED_PAGE"));
		String reportId = request.getReportId();
		CrReport cr_report = reportService.getById(reportId);
		// A deleted report returns an error right away; the page learns about it only when this is
		// not an API call.
		if (cr_report == null) {
			// 异步解决方案
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(HtmlProcessResponse.ERR);
			ajaxResult.setMessage("报告已删除!");

			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
			return ajaxResult;
		}
		context.report = cr_report;
		updatePageContent(cr_report); // 更新系统表数据
		final CrTemplate tmp = cr_report.getTemplateId();
		context.template = tmp;
		Date endDate = cr_report.getEndDate();

		// A reportType meta value overrides the template's report type, both here and again for
		// the XBRL file processor below.
		String reportType = request.getMetaValue("reportType");
		if (StringUtils.isEmpty(reportType))
			reportType = tmp.getReportType().getId();

		String templatePath = getReportRootPath(cr_report);
		String xdbFilePath = getReportDataPath(cr_report);
		int v = reportId.indexOf("_");
		if (v != -1) { // 多版本支持
			// Sub-reports read versioned data. For example, "R100_3" reads from the data path
			// followed by "v3".
			xdbFilePath += "v" + reportId.substring(v + 1);
		}

		HtmlReport report = new HtmlReport();
		// The KEEP_ flags let callers such as enqueueDirectRequest read the report objects back
		// from the response.
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_CR_REPORT"))) {
			ajaxResult.setAttribute("CR_REPORT", cr_report);
		}
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_HTML_REPORT"))) {
			ajaxResult.setAttribute("HTML_REPORT", report);
		}

		DocumentMapping mapping = null;
		XmtTemplate template = null;
		IniReader iniReader = null;
		try {
			template = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			iniReader = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));

			applyTemplateConfig(iniReader, mapping);
		} catch (Exception e) {
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(HtmlProcessResponse.ERR);
			ajaxResult.setMessage("合并Excel底稿异常!" + e.getMessage());

			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
			return ajaxResult;
		}

		//加载工作表场景配置(scenario.xml)
		if (mapping.getProperty("scenario") == null) {
			// Runs only when the cached mapping carries no scenario. A load error is logged and
			// the config object is still attached.
			String scenarioPath = Path.combine(templatePath, "scenario.xml");
			if (new File(scenarioPath).exists()) {
				WorkScenarioConfig scenarioConfig = new WorkScenarioConfig();
				try {
					scenarioConfig.load(scenarioPath);
				} catch (IOException e) {
					logger.error("load scenario.xml", e);
				}
				mapping.setProperty("scenario", scenarioConfig);
			}
		}
		Object scenarioObj = mapping.getProperty("scenario");
		// scenarioId is parsed with 0 as the fallback, so a missing or non-numeric value prepares
		// scenario 0.
		if (scenarioObj instanceof WorkScenarioConfig) {
			String scenarioTitle = request.getMetaValue("scenarioId");
			((WorkScenarioConfig) scenarioObj).prepareWorkScenario(
				mapping, Int32.parse(scenarioTitle, 0));
		}

		report.setDataPath(xdbFilePath);
		report.setMapping(mapping);
		report.setTemplate(template);

		TaxonomySet taxonomySet = loadTaxonomy(template.getInstance().getActiveDts().getOfficeSchema(), iniReader);
		report.setTaxonomySet(taxonomySet);

		ReportSetting setting = new ReportSetting();
		setting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		Date startDate = reportService.getReportStartDate(cr_report.getId(), cr_report.getTaskId());
		if(startDate != null)
			setting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		setting.setReportType(reportType);

		//context-id根据参数传递参数
		String identifier = request.getContextIdentifier();
		// Identifier order: the request's context identifier, then the report's stock code, then
		// the company's code.
		if (StringUtils.isEmpty(identifier)) {
			identifier = cr_report.getStockCode();
		}
		CrCompany cr_company = null;
		if (StringUtils.isEmpty(identifier)) {
			// 查询股票代码
			cr_company = companyService.getById(cr_report.getCompId());
			identifier = cr_company.getNeeqCode();
		}
		// 启用时用监管实体代码作为Identifier
		String entityCode = identifier;
		// When regulator_entity_code_enabled is on and a code exists, it replaces the identifier
		// in the setting. The original identifier is still used as the stock code of the file
		// processor.
		boolean regulatorEntity = iniReader != null && XmlBoolean.valueOf(iniReader.getValue("xbrl", "regulator_entity_code_enabled"));
		if (regulatorEntity) {
			String code = getCompanyEntityCode(cr_report.getTemplateId(), cr_report.getCompId());;
			if (!StringUtils.isEmpty(code)) {
				entityCode = code;
			}
		}
		setting.setDefaultIdentifier(entityCode);
		setting.setDefaultScheme(template.getInstance().getContexts().scheme);
		setting.setParameters(getParameters(iniReader));

		report.setReportSetting(setting);

		XdbParams xdbParams = buildXdbParams(tmp, cr_report);

		HtmlProcessContext context1 = new HtmlProcessContext();
		context1.setReport(report);
		context1.setTemplateIni(iniReader);
		context1.setXdbParams(xdbParams);
		reportService.initXdbParams(context1.getXdbParams());
		context1.setTemplatePath(templatePath);
		context1.setRuleLevelCenter(getRuleLevelCenter());
		context1.setOfficalTaxonomySet(taxonomySet);
		context1.setUnitsPlugin(loadUnitsRegistryPlugin(iniReader));
		context1.setCommonClean(iniReader != null && XmlBoolean.valueOf(iniReader.getValue("common", "clean")));
		// The scenario meta value becomes a formula parameter for the validation rules.
		context1.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));

		// 获取批注变量表
		fillCommentVariables(context1);
		// 获取附件变量表
		fillReportFileParams(context1, reportId, iniReader);
		// 公司代码
		if (cr_company == null) {
			// The company is looked up at most once; an earlier lookup for the identifier is
			// reused.
			cr_company = companyService.getById(cr_report.getCompId());
		}
		if (cr_company != null) {
			context1.getXdbParams().put("COMPANY_CODE", cr_company.getCompanyCode());
		}

		// 是否只导出xbrl, 未指定时为是
		boolean isOnlyExport = !request.getMetaData().containsKey("IS_ONLY_EXPORT_XBRL") || XmlBoolean.valueOf(request.getMetaValue("IS_ONLY_EXPORT_XBRL"));
		configureXbrlExport(context1, cr_report, isOnlyExport);

		// Compare requests keep control information so fillResponseInfo can report the compared
		// fact ids.
		if(request.isCmp())
			context1.setSaveControlInfo(true);
		//目标操作
		Object targetActionMeta = request.getMetaValue("_TARGET_ACTION");
		// _TARGET_ACTION is copied into XdbParams as a string when present.
		if(targetActionMeta!=null&&context1.getXdbParams()!=null){
			context1.getXdbParams().put("_TARGET_ACTION",targetActionMeta.toString());
		}

		// 加载HTML文件
		loadHtmlPages(request, cr_report, report, tmp, context1.getXdbParams());

		// 导出Excel基础表数据
		if (request.getBaseExcel() != null && request.getBaseExcel()) {
			// The Excel base processor listens to the Word processing, taking its dates,
			// identifier and scheme from this report. A setup failure ends the export with an
			// error.
			ExcelBaseProcessor baseExcel = new ExcelBaseProcessor(cr_report, xdbFilePath, templatePath);
			try {
				net.obsavex.xbrl.excel.ReportSetting excelSetting = baseExcel.getReportSetting();
				excelSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
				excelSetting.setReportStartDate(setting.getReportStartDate());
				excelSetting.setDefaultIdentifier(entityCode);
				excelSetting.setDefaultScheme(template.getInstance().getContexts().scheme);

				setting.addWordProcessListener(baseExcel);
			} catch (Exception ex) {
				ex.printStackTrace();

				ajaxResult.setHandle(request.getHandle());
				ajaxResult.setCode(HtmlProcessResponse.ERR);
				ajaxResult.setMessage("未能生成导出文件!" + ex.getMessage());

				if (ajaxAnswer) {
					// 返回结果到页面
					String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
					redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
				}
				return ajaxResult;
			}
		}

		//是否需要校验
		boolean needValidate = request.isShiftDown()?false:true;

		if (needValidate) {
			//判断Normal.docx是否存在
			boolean wordExists = new File(StorageGate.makePath(context1.getTemplatePath(), "Normal.docx")).exists();
			if (wordExists) {
				String storage = null;
				context1.setSaveControlInfo(true);
				report.setReportId(reportId);
				report.exportWord(context1, false, false); // 同步校验(Word)
			} else {
				report.validateReportAsync(context1); //不同步Word操作
			}
		} else {
			//直接导出  不需要校验
			//导出所有
			report.validateReportAsync(context1); //不同步Word操作
		}
		//检查校验结果。
		fillResponseInfo(request, ajaxResult, context1);

		// 导出XBRL文件
		if (context1.getStorage() != null) {
			// A storage means validation built something to write; with no storage the report is
			// treated as empty.
			XbrlFileProcessor xbrlProcess = new XbrlFileProcessor(setting, request, ajaxResult);
			xbrlProcess.setDataPath(xdbFilePath).setReportId(cr_report.getId());

			reportType = request.getMetaValue("reportType");
			if (StringUtils.isEmpty(reportType))
				reportType = tmp.getReportType().getId();
			xbrlProcess.setReportType(reportType);
			xbrlProcess.setServerContext(serverContext);
			xbrlProcess.setStockCode(identifier).setStorage(context1.getStorage());
			xbrlProcess.setTemplatePath(templatePath);
			xbrlProcess.setInstance(context1.getInstance());
			xbrlProcess.setCompanyId(cr_report.getCompId());
			xbrlProcess.setXdbParams(context1.getXdbParams());
			// Company names are looked up only when the file naming uses them: the short name and
			// code from the company record, and the full name from the company info.
			if (xbrlProcess.hasCompanyNameTokens()) {
				if (cr_company == null) {
					cr_company = companyService.getById(cr_report.getCompId()); // 查询股票代码
				}
				if (cr_company != null) {
					xbrlProcess.setCompanyNameAlt(cr_company.getNeeqName());
					xbrlProcess.setCompCode(cr_company.getNeeqCode());
				}
			}
			if (xbrlProcess.hasPlainCompanyName()) {
				CrCompanyInfo companyInfo = companyInfoService.getById(cr_report.getCompId());
				// The full company name comes from the company info; when there is none, the
				// company's short name is used as the alternate.
				if (companyInfo != null) {
					xbrlProcess.setCompanyName(companyInfo.getCompanyNamec());
				}
				else {
					if (cr_company == null) {
						cr_company = companyService.getById(cr_report.getCompId()); // 查询股票代码
					}
					if (cr_company != null) {
						xbrlProcess.setCompanyNameAlt(cr_company.getNeeqName());
					}
				}
			}
			if (regulatorEntity) {
				// 更新公司代码
				xbrlProcess.setCompCode(entityCode);
			}
			xbrlProcess.process(context1);
			// ConvertXbrl results are written by handleRecognitionRequest after the recognizer
			// runs, so this write is skipped for that action.
			if (request.getActionType() != ActionType.ConvertXbrl && ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
		} else {
			ajaxResult.setHandle(request.getHandle());
			ajaxResult.setCode(HtmlProcessResponse.ERR);
			ajaxResult.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

			if (ajaxAnswer) {
				// 返回结果到页面
				String ajax_cache_key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(ajax_cache_key).put(request.getHandle(), toJson2(ajaxResult));
				redisTemplate.expire(ajax_cache_key, 5, TimeUnit.MINUTES);
			}
		}
		return ajaxResult;
	}


	/**
	 * Applies only to templates whose context_id_naming parses to GMJJ. Such exports get the
	 * export flags, the image suffix, GMJJ context naming and the extra XBRL elements.
	 */
	private void configureXbrlExport(HtmlProcessContext context, CrReport report, boolean isOnlyExport) {
		IniReader templateConfig = context.getTemplateIni();
		if (templateConfig == null) {
			return;
		}
		ContextNaming cn = ContextNaming.parse(templateConfig.getValue("xbrl", "context_id_naming"));
		if (ContextNaming.GMJJ.equals(cn)) {
			context.getXdbParams().put("IS_ONLY_EXPORT_XBRL", isOnlyExport);
			context.getXdbParams().put("IS_WORD_EXPORT", false);
			context.getXdbParams().put("export_img_suffix", templateConfig.getValue("xbrl", "export_img_suffix"));
			context.getReport().getReportSetting().setContextNaming(ContextNaming.GMJJ);

			loadExtraXbrlElements(context);
		}
	}

	/**
	 * Reads extra concept rows for the report from XBRL_CONCEPT_REPORT. Rows with empty TEXT are
	 * dropped; any failure is logged at info level and leaves the extra elements unset.
	 */
	private void loadExtraXbrlElements(HtmlProcessContext context) {
		try {
			String sql = "select * from XBRL_CONCEPT_REPORT where report_id = :reportId";
			Map params = new HashMap();
			params.put("reportId", context.getXdbParams().getReportId());
			List results = reportService.findBySql(sql, params);
			if (CollectionUtils.isNotEmpty(results)) {
				List<AddExtraXbrlElement> extElements = new ArrayList<>();
				for (Object entry : results) {
					// Each row map provides CONCEPT_NAME, PERIOD, TEXT and FUND_CLASS; the fund
					// class is set only on rows that are kept.
					Map<String, Object> item = (Map<String, Object>)entry;
					AddExtraXbrlElement element = new AddExtraXbrlElement();
					element.setConceptName((String)item.get("CONCEPT_NAME"));
					element.setPeriod((String)item.get("PERIOD"));
					String value = (String)item.get("TEXT");
					if (StringUtils.isNotEmpty(value)) {
						element.setText(value);
						element.setFundClass((String)item.get("FUND_CLASS"));
						extElements.add(element);
					}
				}
				context.setExtraXbrlElements(extElements);
			}
		} catch (Exception e) {
			logger.info("addExtraXbrlElement error" + e.getMessage());
		}
	}

	/**
	 * Finds the regulator-specific entity code of a company. It returns null when the table is
	 * missing, when no row or more than one row matches, or on any error.
	 */
	public String getCompanyEntityCode(CrTemplate template, String companyId) {
		try {
			if (!systemService.isTableExists("CR_COMPANY_ENTITY_CODE")) { // 安全措施
				return null;
			}
			String sql = "SELECT ec.ENTITY_CODE " +
					" FROM CR_REGULATOR cr, CR_COMPANY_ENTITY_CODE ec" +
					" WHERE cr.REGULATOR_ID  = ec.REGULATOR_ID" +
					" AND ec.COMPANY_ID = :compId" +
					" AND cr.REGULATOR_NAME = :regName";
			Map params = new HashMap<>();
			// The regulator name is the part of the template's app key before the first '|', e.g.
			// "REG|x" gives "REG". A null app key ends in the catch and returns null.
			params.put("regName", StringUtils.split(template.getAppKey(), '|')[0]);
			params.put("compId", companyId);
			List results = companyService.findBySql2(sql, params, null, 1);
			// Exactly one row yields its entity_code. Two or more rows are logged as ambiguous and
			// return null.
			if (results.size() == 1) {
				Map<String, Object> entry = (Map)results.get(0);
				return (String)entry.get("entity_code");
			}
			else if (results.size() > 1) {
				logger.error("find more entity_code: " + results.size() + " " + template.getAppKey() + " " + companyId);
			}
			return null;
		}
		catch (Throwable e) {
			logger.error("query cr_company_entity_code", e);
			return null;
		}
	}

	/**
	 * 加载网页数据（不含界面控制）
	 *
	 * @param crReport
	 *            报告定义
	 * @param report
	 *            接收加载的页面
	 */
	public void loadHtmlPages(HtmlProcessRequest request, CrReport crReport, HtmlReport report, CrTemplate template,
			XdbParams params) {
		// Fills report.getPages() with one HtmlPage per outline page (or per page and scenario),
		// from the request cache, the database or the JSON files. A null argument returns without
		// loading anything.
		if (request == null || crReport == null || report == null || template == null || params == null)
			return;
		// DB_TEMPLATE_ID forces database loading with that template id for non-versioned reports.
		String metaValue = request.getMetaValue("DB_TEMPLATE_ID");
		String reportId = request.getReportId();
		String path = getReportRootPath(crReport);
		String dataPath = getReportDataPath(crReport);
		// A versioned id such as "R1_2" reads files from the data path followed by "v2". Database
		// loading applies only when the id has no underscore.
		int index = reportId.indexOf("_");
		if (index != -1)
			dataPath += "v" + reportId.substring(index + 1); // 子报告采用版本号对应的数据

		boolean usageCachePage = XmlBoolean.valueOf(request.getMetaValue("USAGE_CACHED_PAGE"));
		List<ITemplatePage> templatePages = findTemplatePages(template.getId());
		// TARGET_PAGE_IDS, or the request's page id, limits loading to those pages; an empty value
		// loads every outline page.
		String targetPageIds = request.getMetaValue("TARGET_PAGE_IDS");
		if (StringUtils.isEmpty(targetPageIds))
			targetPageIds = request.getPageId();
		Set<String> targetPages = null;
		if (!StringUtils.isEmpty(targetPageIds)) {
			// 多页面处理
			char ch = '|';
			// The separator is ',' when any comma is present, otherwise '|'. For example,
			// "p1,p2|p3" gives the two ids "p1" and "p2|p3".
			if (targetPageIds.contains(","))
				ch = ',';
			String[] tmpTargetPages = StringUtils.split(targetPageIds, ch);
			targetPages = new HashSet<String>();
			for (String tmpPageId : tmpTargetPages) {
				targetPages.add(tmpPageId);
			}
		}

		Map<String, Set<String>> pagesControls = loadTemplatePageControls(StorageGate.makePath(path, "Normal.page")); // 加载模板虚表控制配置
		HtmlPages pagesInfo = null;
		List<PageScenario> pageScenarios = params.getPageScenario(true);
		// Dynamic outlines read Normal.pageinfo from the template folder to find which pages
		// repeat per scenario.
		if (params.isDynamicOutline()) {
			// 需要动态处理目录
			path = Path.combine(path, "Normal.pageinfo");
			File file = new File(path);
			if (file.exists()) {
				pagesInfo = (HtmlPages) JSonHelper.readValue(IOHelper.readAllUtf8(path), HtmlPages.class);
			}
		}
		// Holds the page ids already loaded, so a page listed twice in the outline is added once.
		Set<String> vanishPageIdSet = new HashSet<String>();
		for (ITemplatePage templatePage : templatePages) {
			String pageId = templatePage.getPageId();
			if (StringUtils.isEmpty(pageId))
				continue;
			if (targetPages != null) { // 只加载目标网页数据
				if (!targetPages.contains(pageId))
					continue;
			}

			if (vanishPageIdSet.contains(pageId))
				continue; // 当前报告已加载过此虚表
			vanishPageIdSet.add(pageId);
			PageInfo pageInfo = (pagesInfo != null) ? (PageInfo) pagesInfo.get(pageId) : null;
			// A page repeats per scenario only when its page info names both a scenario name and a
			// value; each matching scenario then becomes its own HtmlPage.
			if (pageInfo != null && pageScenarios != null && !StringUtils.isEmpty(pageInfo.getScenarioName())
					&& !StringUtils.isEmpty(pageInfo.getScenarioValue())) {
				// 按页面配置的情景分别加载
				for (PageScenario pageScenario : pageScenarios) {
					if (StringUtils.equals(pageScenario.getScenarioName(), pageInfo.getScenarioName())
							&& StringUtils.equals(pageScenario.getScenarioValue(), pageInfo.getScenarioValue())) {
						String scenarioKey = pageScenario.getScenarioKey();
						// The scenario page key appends the scenario key. For example, page "P1"
						// with key "k2" uses "P1-k2", read from P1-k2.json or from the database.
						String cachePageId = pageId + "-" + scenarioKey;
						// With USAGE_CACHED_PAGE, a ValueDocument already placed on the request
						// under the page key is used without any read.
						if (usageCachePage && (request.getAttribute(cachePageId) instanceof ValueDocument)) {
							// 使用页面缓存
							HtmlPage page = new HtmlPage();
							ValueDocument document = (ValueDocument) request.getAttribute(cachePageId);
							page.setReportId(crReport.getId());
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping(pagesControls.get(pageId));
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							// Vanished entries are removed from each loaded document before
							// validation or export sees it.
							document.removeVanish();
							continue;
						}

						String filename = StorageGate.makePath(dataPath, cachePageId + ".json");
						// Database loading needs a non-versioned report and either a forced
						// template id or a report stored in the database. The forced variant also
						// passes the user id as a meta value.
						if (index == -1 && (!StringUtils.isEmpty(metaValue) || reportService.isDbStorage(crReport))) {
							// 从数据库加载
							HtmlPage page = new HtmlPage();
							page.setReportId(reportId);
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping(pagesControls.get(pageId));
							Map metaValues = new HashMap();
							metaValues.put("USERID", request.getUserId());
							ValueDocument document;
							if (!StringUtils.isEmpty(metaValue))
								document = reportService.getDataFromDb(crReport, cachePageId, metaValue, metaValues);
							else
								document = reportService.getDataFromDb(crReport, cachePageId);
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							document.removeVanish();
						} else {
							HtmlPage page = new HtmlPage();
							page.setReportId(crReport.getId());
							page.setPageId(pageId);
							page.setDataPath(dataPath);
							page.setPageMapping(pagesControls.get(pageId));
							// File pages are read with the report's password token.
							ValueDocument document = ValueDocument.fromJsonFile(crReport.createPasswdToken(), filename);
							page.setDocument(document);
							page.setScenarioName(pageScenario.getScenarioName());
							page.setScenarioKey(scenarioKey);
							page.setScenarioValue(pageScenario.getScenarioValue());
							page.setScenarioKeyTitle(pageScenario.getScenarioKeyTitle());
							report.getPages().add(page);
							document.removeVanish();
						}
					}
				}
			} else {
				if (usageCachePage && (request.getAttribute(pageId) instanceof ValueDocument)) {
					ValueDocument document = (ValueDocument) request.getAttribute(pageId);
					HtmlPage page = new HtmlPage();
					page.setReportId(crReport.getId());
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping(pagesControls.get(pageId));
					page.setDocument(document);
					report.getPages().add(page);
					document.removeVanish();
					continue;
				}

				String filename = StorageGate.makePath(dataPath, pageId + ".json");
				if (index == -1 && (!StringUtils.isEmpty(metaValue) || reportService.isDbStorage(crReport))) {
					HtmlPage page = new HtmlPage();
					page.setReportId(reportId);
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping(pagesControls.get(pageId));
					Map metaValues = new HashMap();
					metaValues.put("USERID", request.getUserId());
					ValueDocument document;
					if (!StringUtils.isEmpty(metaValue))
						document = reportService.getDataFromDb(crReport, pageId, metaValue, metaValues);
					else
						document = reportService.getDataFromDb(crReport, pageId);
					page.setDocument(document);
					report.getPages().add(page); // 逐页加载完毕统一加到Report实例中
					document.removeVanish();
				} else {
					// When a page with mapped controls has no JSON file yet, "{}" is written first
					// so it loads as an empty document. Write errors are ignored, and pages
					// without controls are read as they are.
					if (!new File(filename).exists()) {
						if (!(pagesControls.get(pageId) == null || pagesControls.get(pageId).size() <= 0)) {
							try {
								IOHelper.saveAsFile("{}".getBytes(), filename);
							} catch (IOException e) {
							}
						}
					}

					HtmlPage page = new HtmlPage();
					page.setReportId(crReport.getId());
					page.setPageId(pageId);
					page.setDataPath(dataPath);
					page.setPageMapping(pagesControls.get(pageId));
					ValueDocument document = ValueDocument.fromJsonFile(crReport.createPasswdToken(), filename);
					page.setDocument(document);
					report.getPages().add(page); // 逐页加载完毕统一加到Report实例中
					document.removeVanish();
				}
			}
		}
	}

	/**
	 * Exports the report in API mode while keeping the instance and process context, then lets the
	 * ReportDataBuilder for the report type and regulator produce the download. The response is
	 * always written to the user's ajax hash.
	 */
	public HtmlProcessResponse doExportReportData(HtmlProcessRequest request) {
		request.addMetaValue("API_CALL", "true"); // 内部调用
		request.addMetaValue("KEEP_XBRL_INSTANCE", "true"); // 保留XBRL，用于验证数据
		request.addMetaValue("KEEY_REPORT_PROCESS_CONTEXT", "true"); // 保留ReportProcessContext
		// "false" means the export is not XBRL-only, which the GMJJ configuration passes on as
		// IS_ONLY_EXPORT_XBRL.
		request.addMetaValue("IS_ONLY_EXPORT_XBRL", "false");

		HtmlProcessResponse processResponse = doExportXbrl(request);
		XbrlInstance instance = (XbrlInstance) processResponse.getAttribute("XBRL");
		ReportProcessContext reportProcessContext = (ReportProcessContext) processResponse
				.getAttribute("REPORT_PROCESS_CONTEXT");
		// When the export returned no context, for example for a deleted report, a fresh context
		// is built around the report looked up again by id.
		if (reportProcessContext == null) {
			reportProcessContext = new ReportContext();
			CrReport crReport = reportService.getById(request.getReportId());
			reportProcessContext.setReport(crReport);
		}
		if (instance != null)
			reportProcessContext.setXbrlInstance(instance);
		reportProcessContext.setContext(serverContext);
		CrReport crReport = reportProcessContext.getReport();
		if (crReport != null) {
			ReportDataBuilder builder = reportService.getDataBuilder(crReport.getReportType(),
					crReport.getRegulator());
			if (builder != null) {
				HtmlProcessResponse.FileDownload downloadedFile = processResponse.getFile();
				// The XBRL download made by the export is deleted first; the builder's file
				// replaces it only when RESULT_CODE is "200".
				if (downloadedFile != null)
					downloadedFile.deleteFile(crReport);
				Map<String, Object> xResult = builder.build(reportProcessContext);
				downloadedFile = (HtmlProcessResponse.FileDownload) xResult.get("DOWNLOAD_FILE");
				if ("200".equals(xResult.get("RESULT_CODE"))) {
					if (downloadedFile != null)
						processResponse.setFile(downloadedFile);
				}
			}
		}
		String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
		redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(processResponse));
		redisTemplate.expire(key, 5, TimeUnit.MINUTES); // 保留最近5分钟消息
		return processResponse;
	}

	/**
	 * 加载分类标准 Load XBRL taxonomy
	 *
	 * @param entry
	 *            分类标准入口URL
	 */
	public TaxonomySet loadTaxonomy(String entry) {
		// Loads a taxonomy without template options.
		return loadTaxonomy(entry, null);
	}

	/**
	 * Returns the cached TaxonomySet for an entry URL or loads and caches it. A load failure is
	 * printed and returns null without caching, so the next call tries again.
	 */
	public TaxonomySet loadTaxonomy(String entry, IniReader reader) {
		TaxonomySet taxonomySet = taxonomySetCache.get(entry);
		if (taxonomySet == null) {
			try {
				XbrlLoader xbrlLoader = new XbrlLoader();

				xbrlLoader.getHandlerContext().getXmlResolver()
						.setCacheBase(SystemConfig.getInstance().getString("XBRL_CACHE_HOME"));
				boolean autoEnhanceDTS = SystemConfig.isAutoEnhanceDTS();
				xbrlLoader.getHandlerContext().getOptions().setAutoEnhanceDTS(autoEnhanceDTS);

				xbrlLoader.load(entry); // 加载分类标准，并建立DTS
				taxonomySet = xbrlLoader.getActiveDTS(); // 获取当前DTS
				taxonomySetCache.put(entry, taxonomySet);
				TaxonomyMeta meta = new TaxonomyMeta(entry, null);
				meta.setTaxonomySet(taxonomySet);
				// Taxonomy metadata is kept on the set under __META for later lookups.
				taxonomySet.setProperty("__META", meta); // 缓存分类标准相关信息
			} catch (Throwable e) {
				System.err.println("DTS: " + entry);
				e.printStackTrace();
			}
		}

		// 按配置启用简略日期解析
		if (reader != null && taxonomySet != null
				&& XmlBoolean.valueOf(reader.getValue("common", "parseTerseDate"))) {
			XbrlOptions options = taxonomySet.getHandlerContext().getOptions();
			if (options != null)
				ReflectionHelper.setObject(options, "setParseTerseDate", true);
		}
		return taxonomySet;
	}

	/**
	 * Removes every taxonomy whose entry URL starts with the given prefix. The keys are copied
	 * first, so removing entries does not break the iteration over the map.
	 */
	private void evictTaxonomies(String fullPath) {
		List<String> keys = new ArrayList<String>(taxonomySetCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				taxonomySetCache.remove(key);
	}

	/**
	 * Removes template-related entries whose path starts with the prefix from each of the nine
	 * template caches. The keys are copied before removal, as in evictTaxonomies.
	 */
	private void evictCaches(String fullPath) {
		List<String> keys = new ArrayList<String>(documentMappingCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				documentMappingCache.remove(key);

		keys = new ArrayList<String>(pageMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				pageMapsCache.remove(key);

		keys = new ArrayList<String>(xmtTemplateCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				xmtTemplateCache.remove(key);

		keys = new ArrayList<String>(processorCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				processorCache.remove(key);

		keys = new ArrayList<String>(templateConfigCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				templateConfigCache.remove(key);

		keys = new ArrayList<String>(templatePagesCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				templatePagesCache.remove(key);

		keys = new ArrayList<String>(dynamicPageMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				dynamicPageMapsCache.remove(key);

		keys = new ArrayList<String>(pageLinkedMapsCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				pageLinkedMapsCache.remove(key);

		keys = new ArrayList<String>(wordDocumentCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				wordDocumentCache.remove(key);
	}

	/**
	 * Prefix eviction for resolved database-mapping sources.
	 */
	private void evictInputSources(String fullPath) {
		List<String> keys = new ArrayList<String>(inputSourceCache.keySet());
		for (String key : keys)
			if (key.startsWith(fullPath))
				inputSourceCache.remove(key);
	}

	/**
	 * On '/' systems backslashes become '/', e.g. "a\\b\\Normal.map" becomes "a/b/Normal.map", so
	 * cache keys match across configured paths. On Windows the name is returned as given.
	 */
	private String normalizePath(String filename) {
		if (File.separatorChar == '/')
			filename = StringUtils.replace(filename, "\\", File.separator);
		return filename;
	}

	/**
	 * 加载模板映射配置（缓存）
	 */
	public DocumentMapping loadMapping(String mapFile) throws Exception {
		// Returns a cached or freshly parsed DocumentMapping. The mapping is cached before
		// scenario.xml beside it is read, so a scenario load error leaves the mapping cached
		// without a scenario, and the error is rethrown.
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		DocumentMapping mapping = documentMappingCache.get(mapFile);
		if (mapping == null) {
			XdmDocument xdmDoc = new XdmDocument();
			mapping = new DocumentMapping();
			try {
				xdmDoc.load(mapFile);
				mapping.load(xdmDoc);
				documentMappingCache.put(mapFile, mapping);
				String path = Path.combine(new File(mapFile).getParent(), "scenario.xml"); // 工作情景配置文件（固定）
				if (new File(path).exists()) {
					WorkScenarioConfig scenarioConfig = new WorkScenarioConfig();
					scenarioConfig.load(path);
					mapping.setProperty("scenario", scenarioConfig);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return mapping;
	}

	/**
	 * 加载网页配置（缓存）
	 */
	public PageMaps loadPageMaps(String mapFile) throws Exception {
		// Parses a JSON page map once per normalized path; parse errors propagate and nothing is
		// cached.
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		PageMaps pageMaps = pageMapsCache.get(mapFile);
		if (pageMaps == null) {
			try {
				pageMaps = (PageMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(mapFile), PageMaps.class));
				pageMapsCache.put(mapFile, pageMaps);
			} catch (Exception e) {
				throw e;
			}
		}
		return pageMaps;
	}

	/**
	 * 加载模板（缓存）
	 */
	public XmtTemplate loadTemplate(String mapFile) throws Exception {
		// Parses an XmtTemplate once per normalized path; failures propagate and nothing is
		// cached.
		mapFile = normalizePath(mapFile); // 可能由于业务参数配置不适应Linux系统
		XmtTemplate xmtTemplate = xmtTemplateCache.get(mapFile);
		if (xmtTemplate == null) {
			try {
				xmtTemplate = XmtTemplate.fromFile(mapFile);
				xmtTemplateCache.put(mapFile, xmtTemplate);
			} catch (Exception e) {
				throw e;
			}
		}
		return xmtTemplate;
	}

	/**
	 * 查找模板中的页面定义集合（缓存） templateId:模板主键
	 * 
	 * @return 列表 <Page>
	 */
	List<ITemplatePage> findTemplatePages(String templateId) {
		// Outline rows are wrapped as TemplatePage and cached per template id. An empty result is
		// cached too, so templates without an outline are not queried again.
		List templatePages = templatePagesCache.get(templateId);
		if (templatePages != null)
			return templatePages;

		templatePages = templateOutlineService.findByTemplateId(templateId);
		List<ITemplatePage> pages;
		if (templatePages != null && templatePages.size() > 0) {
			pages = new ArrayList<ITemplatePage>(templatePages.size());
			for (Object templatePageObj : templatePages) {
				pages.add(new TemplatePage((CrTemplateOutline) templatePageObj));
			}
		} else
			pages = new ArrayList<ITemplatePage>(0);
		templatePagesCache.put(templateId, pages);

		return pages;
	}

	/**
	 * 加载模板虚表控制配置（缓存）
	 */
	public PageMaps loadTemplatePageControls(String fullFilename) {
		// Page-to-control map from Normal.page, cached by the path as given. A missing file caches
		// an empty map, so later callers never receive null.
		PageMaps pageMaps = dynamicPageMapsCache.get(fullFilename);
		if (pageMaps != null)
			return pageMaps;

		if (new File(fullFilename).exists()) {
			pageMaps = (PageMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(fullFilename), PageMaps.class));
		} else {
			pageMaps = new PageMaps();
		}
		dynamicPageMapsCache.put(fullFilename, pageMaps);

		return pageMaps;
	}

	/**
	 * 加载模板页面关联配置（缓存）
	 */
	public PageLinkedMaps loadTemplatePageLinkedControls(String fullFilename) {
		// Same caching rules as loadTemplatePageControls, for page-link configuration.
		PageLinkedMaps pageMaps = pageLinkedMapsCache.get(fullFilename);
		if (pageMaps != null)
			return pageMaps;

		if (new File(fullFilename).exists()) {
			pageMaps = (PageLinkedMaps) (JSonHelper.readValue(IOHelper.readAllUtf8(fullFilename),
					PageLinkedMaps.class));
		} else {
			pageMaps = new PageLinkedMaps();
		}
		pageLinkedMapsCache.put(fullFilename, pageMaps);

		return pageMaps;
	}

	/**
	 * 加载Word文档模板（缓存）
	 */
	public WordDocument loadWordTemplate(String fullFilename) throws ValidateException {
		// Opens and caches a Word template. A missing file returns null and is not cached, so the
		// next call checks the disk again.
		WordDocument resultDocument = wordDocumentCache.get(fullFilename);
		if (resultDocument != null)
			return resultDocument;
		if (new File(fullFilename).exists()) {
			resultDocument = new WordDocument();
			resultDocument.open(fullFilename, WdOpenOption.All);
			wordDocumentCache.put(fullFilename, resultDocument);
		}
		return resultDocument;
	}

	/**
	 * 缓存模板配置
	 */
	public TemplateConfig getTemplateConfig(CrReport crReport) {
		// Resolves template.ini under the report's template path and returns the cached config, or
		// the default sentinel.
		if (crReport == null)
			return null;
		String path = crReport.getTemplatePath(crReport.getTemplateId()); // 获取模板相关的根目录
		path = Path.combine(path, "template.ini");
		return getTemplateConfig(path);
	}

	/**
	 * Caches real configs and also the sentinel for missing or unreadable files. A template.ini
	 * added later is therefore ignored until a template cache clear removes the entry.
	 */
	public TemplateConfig getTemplateConfig(String fullFilename) {
		fullFilename = normalizePath(fullFilename);
		TemplateConfig templateConfig = templateConfigCache.get(fullFilename);
		if (templateConfig != null)
			return templateConfig;
		File file = new File(fullFilename);
		if (file.exists()) {
			try {
				TemplateConfig config = new TemplateConfig(file.getAbsolutePath());
				templateConfigCache.put(fullFilename, config);
				return config;
			} catch (IOException e) {
				templateConfigCache.put(fullFilename, defaultTemplateConfig);
				e.printStackTrace();
			}
		} else {
			templateConfigCache.put(fullFilename, defaultTemplateConfig);
		}
		return defaultTemplateConfig;
	}

	/**
	 * 缓存模板配置（无配置文件时返回null）
	 */
	public IniReader loadTemplateConfig(String fullFilename) {
		// Returns null when only the sentinel is available, so callers handle a missing config
		// with a null check.
		TemplateConfig templateConfig = getTemplateConfig(fullFilename);
		return templateConfig == defaultTemplateConfig ? null : templateConfig;
	}

	ItemExpressionRegistry getXdmDocumentCache(String fullFilename) throws Exception {
		// The registry is cached before its file is read. A missing file leaves it empty, and a
		// load error is rethrown but the empty registry stays cached.
		fullFilename = normalizePath(fullFilename); // 可能由于业务参数配置不适应Linux系统
		ItemExpressionRegistry processor = processorCache.get(fullFilename);
		if (processor == null) {
			processor = new ItemExpressionRegistry();
			processorCache.put(fullFilename, processor);
			try {
				if (new File(fullFilename).exists()) {
					XdmDocument xdmDocument = new XdmDocument();
					xdmDocument.load(fullFilename);
					processor.loadDocument(xdmDocument);
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return processor;
	}

	public Response doExportExcelByXbrl(HtmlProcessRequest request) {
		return new ExcelReportBuilder(this).build(request);
	}

  /**
   * ExportExcel handler. In xbrl2excel mode it delegates to ExcelReportBuilder; otherwise it
   * converts the SpreadJS JSON named by the request into an .xlsx download. It returns null, and
   * the result is read from Redis.
   */
  private Response exportExcel(HtmlProcessRequest request)
  {
    if ("xbrl2excel".equals(SystemConfig.getInstance().getString("action.ExportExcel.mode")))
      return new ExcelReportBuilder(this).build(request);
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    CrReport crReport = reportService.getById(reportId);
    this.updatePageContent(crReport);

    String dataPath = getReportDataPath(crReport);

    StringBuilder xml = new StringBuilder(100);
    xml.append(crReport.getName());
    xml.append(".xlsx");

    String fileName = xml.toString();

    HtmlProcessResponse.FileDownload file = new HtmlProcessResponse.FileDownload();
    file.setFileName(fileName);
    file.setReportId(reportId);
    // The stored file is named after the handle, e.g. handle "h1" gives h1.xlsx in data/tmp, while
    // the download name is the report name with .xlsx.
    file.setUuidFile(request.getHandle() + ".xlsx");
    response.setFile(file);

    String path = StorageGate.makePath(dataPath, "tmp");
    File pathFx = new File(path);
    if (pathFx.exists() == false)
    {
      pathFx.mkdirs();
    }

    String uuidFile = StorageGate.makePath(path, file.getUuidFile());
    FileOutputStream fs = null;
    try
    {
      // Deletion after six minutes is scheduled before the file is written, so the temporary file
      // is removed even when conversion fails.
      serverContext.deleteWhen(uuidFile, 6, TimeUnit.MINUTES); // 6分钟后,删除此临时文件。
      fs = new FileOutputStream(uuidFile);
      String excelJson = IOHelper.readAll(request.getFileName(), "UTF-8");
      SpreadWorkbook workbook = SpreadWorkbook.fromJson(excelJson);
      // A null workbook leaves an empty file, and the response still offers it for download.
      if (workbook != null)
      {
        Workbook excel = workbook.toExcel();
        excel.write(fs);
        excel.close();
        workbook.close();
      }
    }
    catch (IOException e)
    {
      response.setError();
      xml.setLength(0);
      xml.append("导出Excel失败：").append(e.getMessage());
      response.setMessage(xml.toString());
      response.setFile(null);

      e.printStackTrace();
    }
    finally
    {
      if (fs != null)
      {
        try
        {
          fs.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
    BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
    hashOperations.put(request.getHandle(), toJson2(response));
    redisTemplate.expire(key, 5, TimeUnit.MINUTES);

    return null;
  }

  /**
   * 导出Word
   */
  public Response doExportWord(HtmlProcessRequest request)
  {
    // Html2Word and Html2Pdf handler. It rebuilds the report, exports Word through HtmlReport,
    // optionally converts to PDF, and stores the result either at EXPORT_FILE_NAME or as a
    // temporary download. It returns null, and results go to Redis.
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    request.getPageId();
    String type = request.getType();
    // Type "2" or "4" exports the summary only; "3" or "4" converts to PDF. For example, "4" gives
    // a summary PDF, and any other value gives a full DOCX.
    boolean summaryOnly = "2".equals(type) || "4".equals(type);
    boolean needSaveToPdf = "3".equals(type) || "4".equals(type);

    String outFile = request.getMetaValue("EXPORT_FILE_NAME");
    boolean hasCache = XmlBoolean.valueOf(request.getMetaValue("CACHE"));
    // With CACHE set and the target file already present, the export is skipped and the user is
    // told the file exists.
    if (hasCache && !StringUtils.isEmpty(outFile) && new File(outFile).exists())
    {
      response.setHandle(request.getHandle());
      response.setMessage("文件已存在！");
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
        hashOperations.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }

      return null;
    }

    CrReport crReport = reportService.getById(reportId);
    this.updatePageContent(crReport);

    CrTemplate template = crReport.getTemplateId();
    Date reportDate = crReport.getEndDate();
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(crReport);
    String dataPath = getReportDataPath(crReport);

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader ini;

    HtmlReport htmlReport = new HtmlReport();
    // The attached files found in the data folder are given to the HTML report before the template
    // loads.
    AttachedFileList attachedFiles = reportService.getAttachedFiles(reportId, dataPath);
    htmlReport.setAttachedFiles(attachedFiles);

    try
    {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));

      String iniFile = StorageGate.makePath(rootPath, "template.ini");
      ini = loadTemplateConfig(iniFile);
      applyTemplateConfig(ini, mapping);
    }
    catch (Exception error)
    {
      response.setHandle(request.getHandle());
      response.setCode(HtmlProcessResponse.ERR); // 表示非业务类问题，而是程序运行错误造成也。
      response.setMessage("未能生成导出文件!" + error.getMessage());

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);

      return null;
    }

    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);

    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), ini);
    htmlReport.setTaxonomySet(taxonomySet);

    ReportSetting reportSetting = new ReportSetting();
    reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
    Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
    if (startDate != null)
      reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
    reportSetting.setReportType(reportType);
    String stockCode = crReport.getStockCode();
    CrCompany company = null;
    if (!StringUtils.isEmpty(crReport.getCompId()))
      company = companyService.getById(crReport.getCompId());
    if (StringUtils.isEmpty(stockCode))
      stockCode = company == null ? null : company.getNeeqCode();
    reportSetting.setDefaultIdentifier(stockCode);
    reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(reportSetting);
    htmlReport.setDataPath(ReportUtil.getDataPath(crReport));

    HtmlProcessContext context = new HtmlProcessContext();
    context.setServerContext(getServerContext());

    XdbParams xdbParams = buildXdbParams(template, crReport);
    if (company != null)
      xdbParams.setCompanyCode(company.getCompanyCode());
    context.setXdbParams(xdbParams);

    // Context naming follows template.ini; without an ini the setting keeps its default.
    if (ini != null)
      reportSetting.setContextNaming(ContextNaming.parse(ini.getValue("xbrl", "context_id_naming")));
    reportService.initXdbParams(context.getXdbParams());
    context.setTemplatePath(rootPath);
    context.setRuleLevelCenter(getRuleLevelCenter());
    context.setOfficalTaxonomySet(taxonomySet);
    context.setReport(htmlReport);
    context.setTemplateIni(ini);
    fillReportFileParams(context, reportId, ini);

    loadHtmlPages(request, crReport, htmlReport, template, context.getXdbParams());

    // An optional listener class from xbrl2word.listener must implement Xbrl2WordListenser.
    // Creation errors are logged, and the export goes on without it.
    Class<?> listenerType = SystemConfig.getInstance().getConfigClass("xbrl2word.listener", null);
    if (listenerType != null)
    {
      try
      {
        Object listenerObject = listenerType.newInstance();
        if (listenerObject instanceof Xbrl2WordListenser)
        {
          Xbrl2WordListenser listener = (Xbrl2WordListenser)listenerObject;
          listener.setReportService(reportService);
          context.setWordListener(listener);
        }
      }
      catch (Throwable e)
      {
        logger.error("add xbrl2word listener", e);
      }
    }

    htmlReport.setReportId(reportId);
    htmlReport.exportWord(context, summaryOnly);

    if (context.getExportedDocument() != null)
    {
      InputStream docStream = context.getExportedDocument().getInputStream();
      // PDF output updates fields and list labels through Aspose before saving. Any failure
      // reports an error and stops, with no file produced.
      if (needSaveToPdf)
      {
        try
        {
          FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
          Document doc = openAsposeDocument(docStream);
          doc.updateFields();
          doc.updateListLabels();
          doc.save(buffer, SaveFormat.PDF);
          docStream = buffer.getInputStream();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          response.setError();
          response.setMessage("导出PDF失败：" + e.getMessage());
          String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
          BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
          hashOperations.put(request.getHandle(), toJson2(response));
          redisTemplate.expire(key, 5, TimeUnit.MINUTES);
          return null;
        }
      }
      else if (context.hasWordTOC())
      {
        try
        {
          FastByteArrayOutputStream buffer = new FastByteArrayOutputStream();
          Document doc = openAsposeDocument(docStream);
          if (!context.getTemplateWordDocument().getTemplate().getDataSource().hasDataSet()
              || ContextNaming.GMJJ.equals(reportSetting.getContextNaming()))
          {
            try
            {
              doc.updateFields();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          doc.updateListLabels();
          doc.save(buffer, SaveFormat.DOCX);
          docStream = buffer.getInputStream();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      StringBuilder xml = new StringBuilder(100);
      xml.append(crReport.getName());
      // With an empty report name, the file name is built from the company short name, the first
      // four characters of the short end date and the template name. "-摘要" is added for summaries,
      // then the extension.
      if (StringUtils.isEmpty(crReport.getName()))
      {
        if (company != null)
          xml.append(company.getNeeqName());
        if (crReport.getEndDate() != null)
          xml.append(DateUtil.toShortDate(crReport.getEndDate()).substring(0, 4));
        if (template != null)
          xml.append(template.getName());
      }
      if (summaryOnly)
        xml.append("-摘要");
      xml.append(needSaveToPdf ? ".pdf" : ".docx");

      String fileName = xml.toString();
      response.setHandle(request.getHandle());
      // With EXPORT_FILE_NAME the document is saved there, parent folders are created, and no
      // download entry is added to the response.
      if (!StringUtils.isEmpty(outFile))
      {
        try
        {
          File file = new File(outFile);
          File pathFx = file.getParentFile();
          if (pathFx.exists() == false)
          {
            pathFx.mkdirs();
          }
          IOHelper.saveAsFile(docStream, outFile);
        }
        catch (Exception e)
        {
          response.setError();
          xml.setLength(0);
          xml.append("导出").append(needSaveToPdf ? "PDF" : "WORD").append("失败：").append(e.getMessage());
          response.setMessage(xml.toString());
          response.setFile(null);
          e.printStackTrace();
        }
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
        hashOperations.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);

        return null;
      }

      HtmlProcessResponse.FileDownload file = new HtmlProcessResponse.FileDownload();
      file.setFileName(fileName);
      file.setReportId(reportId);
      // The temporary file is named after the handle plus .pdf or .docx in data/tmp, and is
      // deleted six minutes later.
      file.setUuidFile(request.getHandle() + (needSaveToPdf ? ".pdf" : ".docx"));
      response.setFile(file);

      String path = StorageGate.makePath(dataPath, "tmp");
      File pathFx = new File(path);
      if (pathFx.exists() == false)
      {
        pathFx.mkdirs();
      }

      String uuidFile = StorageGate.makePath(path, file.getUuidFile());
      FileOutputStream fs = null;
      try
      {
        serverContext.deleteWhen(uuidFile, 6, TimeUnit.MINUTES); // 6分钟后,删除此临时文件。
        fs = new FileOutputStream(uuidFile);
        BufferedOutputStream bfile = new BufferedOutputStream(fs);
        IOUtil.copyCompletely(docStream, bfile);
        bfile.flush();
      }
      catch (IOException e)
      {
        response.setError();
        xml.setLength(0);
        xml.append("导出").append(needSaveToPdf ? "PDF" : "WORD").append("失败：").append(e.getMessage());
        response.setMessage(xml.toString());
        response.setFile(null);
        e.printStackTrace();
      }
      finally
      {
        if (fs != null)
        {
          try
          {
            fs.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);
    }
    else
    {
      response.setHandle(request.getHandle());
      response.setError();
      response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

      String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> hashOperations = redisTemplate.boundHashOps(key);
      hashOperations.put(request.getHandle(), toJson2(response));
      redisTemplate.expire(key, 5, TimeUnit.MINUTES);
    }

    return null;
  }

  /**
   * Opens a Word stream as an Aspose Document for the PDF and TOC steps.
   */
  public static Document openAsposeDocument(InputStream input) throws Exception
  {
    return new Document(input);
  }

  /**
   * 从XBRL更新Word。
   */
  public Response doRefreshWord(HtmlProcessRequest request)
  {
    // Merges report data into an existing Word file at the request's file name and saves it in
    // place. CACHE with an existing file skips the work, and a response is written only for
    // requests with a user id.
    HtmlProcessResponse response = new HtmlProcessResponse();
    response.setHandle(request.getHandle());

    String reportId = request.getReportId();
    String fileName = request.getFileName();

    boolean hasCache = XmlBoolean.valueOf(request.getMetaValue("CACHE"));
    if (hasCache && !StringUtils.isEmpty(fileName) && new File(fileName).exists())
    {
      response.setHandle(request.getHandle());
      response.setMessage("文件已存在！");
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }

      return null;
    }

    CrReport crReport = reportService.getById(reportId);

    CrTemplate template = crReport.getTemplateId();
    Date reportDate = crReport.getEndDate();
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(crReport);
    String dataPath = getReportDataPath(crReport);

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader ini;

    HtmlReport htmlReport = new HtmlReport();
    AttachedFileList attachedFiles = reportService.getAttachedFiles(reportId, dataPath);
    htmlReport.setAttachedFiles(attachedFiles);

    try
    {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));

      String iniFile = StorageGate.makePath(rootPath, "template.ini");
      ini = loadTemplateConfig(iniFile);
      applyTemplateConfig(ini, mapping);
    }
    catch (Exception error)
    {
      response.setHandle(request.getHandle());
      response.setCode(HtmlProcessResponse.ERR); // 表示非业务类问题，而是程序运行错误造成也。
      response.setMessage("未能生成导出文件!" + error.getMessage());

      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
      return null;
    }

    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);

    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), ini);
    htmlReport.setTaxonomySet(taxonomySet);

    ReportSetting reportSetting = new ReportSetting();
    reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
    Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
    if (startDate != null)
      reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
    reportSetting.setReportType(reportType);
    String stockCode = crReport.getStockCode();
    CrCompany company = null;
    if (!StringUtils.isEmpty(crReport.getCompId()))
      company = companyService.getById(crReport.getCompId());
    if (StringUtils.isEmpty(stockCode))
      stockCode = company == null ? null : company.getNeeqCode();
    reportSetting.setDefaultIdentifier(stockCode);
    reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(reportSetting);
    HtmlProcessContext context = new HtmlProcessContext();
    context.setXdbParams(buildXdbParams(template, crReport));
    context.setTemplatePath(rootPath);
    context.setRuleLevelCenter(getRuleLevelCenter());
    context.setOfficalTaxonomySet(taxonomySet);
    context.setReport(htmlReport);
    context.setTemplateIni(ini);
    context.setServerContext(this.serverContext);

    BuildOptions options = htmlReport.getBuildOptions(context);
    // An XBRL instance passed as a request attribute is used as the data source; otherwise the
    // context has none.
    Object xbrlAttribute = request.getAttribute("XBRL");
    context.setInstance(xbrlAttribute instanceof XbrlInstance ? (XbrlInstance) xbrlAttribute : null);
    // Target tables and the progress callback pass through as options, content controls are kept,
    // and every meta entry whose key starts with "w:" becomes a build option with that key.
    options.setOption("TARGET_TABLE_NAMES", request.getAttribute("TARGET_TABLE_NAMES"));
    options.setOption("PROGRESS_CALLBACK", request.getAttribute("PROGRESS_CALLBACK"));
    options.setOption("word_keep_content_control", true);
    for (Map.Entry<String, String> entry : request.getMetaData().entrySet())
    {
      if (entry.getKey().startsWith("w:"))
        options.setOption(entry.getKey(), entry.getValue());
    }
    htmlReport.refreshWord(fileName, context);
    if (context.getWordDocument() != null)
    {
      try
      {
        // The refreshed document is saved back to the same path without indentation; a save
        // failure marks the response as an error.
        context.getWordDocument().acceptRevisions(false);
        context.getWordDocument().setOutputIndent(false);
        context.getWordDocument().savePackage(fileName);
        context.getWordDocument().close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        response.setError();
        response.setMessage("WORD文档保存失败");
      }
    }

    // The response counts as success only when the refresh produced an exported document.
    if (context.getExportedDocument() != null)
    {
      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
    }
    else
    {
      response.setHandle(request.getHandle());
      response.setError();
      response.setMessage("未能生成导出文件! 可能原因：报告尚未填写任何内容。");

      if (!StringUtils.isEmpty(request.getUserId()))
      {
        String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(response));
        redisTemplate.expire(key, 5, TimeUnit.MINUTES);
      }
    }

    return null;
  }

  private String toJson2(Object obj)
  {
    // Serializes responses with the same JSON helper that the page side parses.
    return JSonHelper.fromObject(obj);
  }


	/**
	 * 模板校验
	 * @param request
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	protected HtmlProcessResponse doValidate(HtmlProcessRequest request,ReportContext rc) throws IOException {
		// Validates a report and publishes the JSON result. A ReportContext from the caller can
		// supply the report, template and company already loaded and receives the ValidateResult;
		// every early return clears the doing flag first.
		this.markDoing(request, false);
		ActionType action = request.getActionType();
		String reportId = request.getReportId();
		String review = request.getReview();
		String pageId = request.getPageId();
		boolean reviewFlag = "1".equals(review);  
		HtmlValidateResult result = new HtmlValidateResult();
		// A deleted report gives an error response; DirectFile callers publish it themselves, so
		// the ajax write is skipped for them.
		CrReport report = (rc == null || rc.report == null ) ? reportService.getById(reportId) : rc.report;
		if (report == null) {
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setCode(HtmlProcessResponse.ERR);
			res.setMessage("报告已删除!");
			if (action != ActionType.DirectFile) {
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), toJson2(res));
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			}
			this.clearDoing(request);
			return res;
		}
		
		// 强指定模板进行校验
		String forceTemplateId = request.getMetaValue("DB_TEMPLATE_ID");
		// A DB_TEMPLATE_ID naming an unknown template falls back to the context's template or to
		// the report's own.
		CrTemplate tempTemplate = null;
		if(!StringUtils.isEmpty(forceTemplateId)){// 按指定模板
			tempTemplate = templateService.getById(forceTemplateId);
		}
		if(tempTemplate == null){
			tempTemplate = ((rc == null || rc.template == null ) ? report.getTemplateId() : rc.template);
		}
		
		updatePageContent(report);
		String contextIdentifier =  request.getContextIdentifier();
		if (StringUtils.isEmpty(contextIdentifier)) {
			contextIdentifier = report.getStockCode();
			if (StringUtils.isEmpty(contextIdentifier)) {
				CrCompany company = (rc == null || rc.company == null ) ? this.companyService.getById(report.getCompId()) :  rc.company;
				contextIdentifier = company.getNeeqCode();
			}
		}
		Date reportEndDate = report.getEndDate();
		String reportCode = tempTemplate.getReportType().getId();
		// Template files come from the chosen template, possibly forced, while data always comes
		// from the report's own folder.
		String templatePath = getTemplateRootPath(tempTemplate);
		String dataPath = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		htmlReport.setDataPath(dataPath);
		// Sets a JVM-wide system property that affects every validation in the process, not only
		// this one.
		System.setProperty("duplicate-as-consistency", "true");

		final String normalXml = "Normal_tpl.xml";
		final String normalPage = "Normal.page";
		Map<String, Set<String>> pageControls = loadTemplatePageControls(StorageGate.makePath(templatePath,normalPage));

		// 指定页面尚无数据时直接返回提示
		if (!StringUtils.isEmpty(pageId)) {
			// Each listed page must already have data. A forced template or database storage
			// counts as present; otherwise the first page without a JSON file returns an Info
			// message and nothing is validated.
			String[] ps = pageId.split(",");
			for (String pId : ps) {
				String pf = StorageGate.makePath(dataPath, pId + ".json");
				if (!StringUtils.isEmpty(forceTemplateId) || reportService.isDbStorage(report) || (new File(pf).exists())) { // 已经转化
					continue;
				} else {
					ValidateResult vrt = new ValidateResult();
					XbrlMessage msg = new XbrlMessage();
					msg.setMessage("当前页面无数据");
					msg.setLevel(MsgLevel.Info);
					vrt.addError(msg, null);
					result.setJsonResult(vrt.toJson());
					HtmlProcessResponse res = new HtmlProcessResponse();
					res.setHandle(request.getHandle());
					res.setMessage(result.getJsonResult());
					if (action != ActionType.DirectFile) {
						String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
						BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
						h.put(request.getHandle(), result.getJsonResult());
						this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
					}
					this.clearDoing(request);
					return res;
				}
			}
		}

		XmtTemplate template = null;
		DocumentMapping dm = null;
		IniReader templateProperties = null;
		try {
			template = this.loadTemplate(
					StorageGate.makePath(templatePath, normalXml));
			dm = this.loadMapping(
					StorageGate.makePath(templatePath, "Normal.map"));
			templateProperties = this.loadTemplateConfig(
					StorageGate.makePath(templatePath, "template.ini"));
			applyTemplateConfig(templateProperties, dm);
		} catch (Exception e) {
			e.printStackTrace();
			// Template load errors are rethrown as IOException before validation starts.
			throw new IOException(e);
		}

		htmlReport.setMapping(dm);
		htmlReport.setTemplate(template);
		String entry = template.getInstance().getActiveDts().getOfficeSchema();// 官方分类标准入口
		TaxonomySet ts = loadTaxonomy(entry,templateProperties);

		if (ts == null) {
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setCode(HtmlProcessResponse.ERR);
			res.setMessage("分类标准加载失败!");
			if (action != ActionType.DirectFile) {
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), toJson2(res));
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			}
			this.clearDoing(request);
			return res;
		}
		
		htmlReport.setTaxonomySet(ts);
		ReportSetting setting = new ReportSetting();
		String endDate = new java.sql.Date(reportEndDate.getTime()).toString();
		setting.setReportEndDate(endDate);
		Date pt = reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (pt != null) { 
			setting.setReportStartDate(new java.sql.Date(pt.getTime()).toString());
		}
		setting.setReportType(reportCode);
		setting.setDefaultIdentifier(contextIdentifier);
		setting.setDefaultScheme(template.getInstance().getContexts().scheme);
		if (templateProperties != null) {
			String rules = templateProperties.getValue("xbrl", "rules");
			if (!StringUtils.isEmpty(rules)) {
				rules = rules.trim();
				String[] rs = StringUtils.split(rules, '|');
				for (int i = 0; i < rs.length; i++) {
					String path = rs[i];
					if (!path.startsWith("http://")) {
						if (!(new File(path).exists())) {
							path = new File(StorageGate.makePath(templatePath,
									path)).getCanonicalPath();
							rs[i] = path;
						}
					}
				}
				setting.setGlobalRules(rs);
			}
		}
		htmlReport.setReportSetting(setting);
		String nodegradeValidationflag = request.getMetaValue("degradeValidation");
		// A missing degradeValidation value counts as "false"; it is parsed as a Boolean for
		// setDegradeValidation.
		nodegradeValidationflag=StringUtils.isEmpty(nodegradeValidationflag)  ?  "false":request.getMetaValue("degradeValidation");
		logger.info("metaValue:"+nodegradeValidationflag);
		   
		
		String roledegradeValidationflag = request.getMetaValue("roleDegradeValidationflag"); 
		// Role-based degradation applies only when roleDegradeValidationflag parses as true. The
		// roles come from the comma list in roleValidation.
		Boolean  rolegradeValidationflag = roledegradeValidationflag!=null  //是否按权限降级验证
		                                 && Boolean.parseBoolean( roledegradeValidationflag);
		logger.info("roleFlag:"+rolegradeValidationflag);
		Boolean degradeValidationflag = Boolean.valueOf(nodegradeValidationflag);
		RuleLevelCenter levelCenter = new RuleLevelCenter();
		if (rolegradeValidationflag) {//判断是否按权限降级验证
			String metaValue = request.getMetaValue("roleValidation");
			String[] splitFlag = (metaValue != null && !metaValue.isEmpty()) ? metaValue
					.split(",") : new String[] {};
			List<IRuleLevel> ruleLevels = new ArrayList<IRuleLevel>();// 全局规则级别
			try { 
				List<XdbRuleLevel> levels = null;
				try {
					// Failures reading the levels are swallowed, which leaves an empty level list.
					levels = ruleLevelService.find();// 校验系统级别配置
				} catch (Throwable ept) {
				}
				if (levels != null && levels.size() > 0) {
					for (XdbRuleLevel xdbRuleLevel : levels) {
						ruleLevels.add(xdbRuleLevel.createImage());
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			List<IRuleLevel> ruleLevelList = new ArrayList<IRuleLevel>();
			for (@SuppressWarnings("unused") IRuleLevel iRuleLevel : ruleLevels) {//过滤权限相关的
				// A level without a user role is always kept. A level with a role is kept when its
				// role string contains any non-empty requested role, e.g. level role "A,B" with
				// request "B" is kept, while an empty request keeps only role-less levels.
				if (iRuleLevel.getUserRole() !=null && !"".equals(iRuleLevel.getUserRole())) {
					for (String sf : splitFlag) {
						if (StringUtils.contains(iRuleLevel.getUserRole(),sf)){//判断当前数据项的权限是否在当前用户的权限中
							if (!"".equals(sf)) {//用户权限不能为空
								ruleLevelList.add(iRuleLevel);
								break;
							}
						}
					}
				}else {	 
					ruleLevelList.add(iRuleLevel);
				}
			}		 
			 logger.info(String.valueOf(ruleLevelList.size()));//日志打印  
			 logger.info(String.valueOf(ruleLevelList)); //日志打印 
			 levelCenter.setRuleLevels(ruleLevelList);
		}
		 
		htmlReport.setDegradeValidation(degradeValidationflag);
		XdbParams xdbParams = this.buildXdbParams(tempTemplate, report);
		// 校验时是否保留xbrl实例文件
		if(XmlBoolean.valueOf(request.getMetaValue("KEEP_XBRL_INSTANCE")) ) {
			xdbParams.put("KEEP_XBRL_INSTANCE", true);
		}
		// 准备校验上下文
		HtmlProcessContext context = new HtmlProcessContext();
		context.setServerContext(this.serverContext);
		context.setTemplatePath(templatePath);  
		
		if (rolegradeValidationflag) {
			// 按权限加载验证规则数据
			context.setRuleLevelCenter(levelCenter);

		}else {
			// Without role filtering the shared, lazily loaded rule-level center is used.
			context.setRuleLevelCenter(getRuleLevelCenter());
		}
		context.setTemplateIni(templateProperties);
		context.setXdbParams(xdbParams);// 中国版扩展
		context.setXdbService(this.crDbService);
		context.setOfficalTaxonomySet(ts);
		context.setReport(htmlReport);
		context.setSaveControlInfo(true);
		context.setUnitsPlugin(loadUnitsRegistryPlugin(templateProperties));
		String cleanValue = (templateProperties == null) ? null
				: templateProperties.getValue("common", "clean");
		context.setCommonClean(templateProperties == null ? false
				: XmlBoolean.valueOf(cleanValue));
		
		// 公式规则额外参数
		context.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		// 开放八股文情景id
		context.setWorkScenarioId(Int32.parse(request.getMetaValue("work_scenario_id"),0));
		context.setTypeInfoService(this.typeInfoService);
		
		fillReportFileParams(context,reportId, templateProperties);// 设置上下文的原始报告xml文件

		// GMJJ 上下文命名的模板
		if(templateProperties != null && ContextNaming.
				GMJJ.equals(ContextNaming.parse(templateProperties.getValue("xbrl","context_id_naming"))))
		{
			context.getReport().getReportSetting().setContextNaming(
					ContextNaming.GMJJ);
			loadExtraXbrlElements(context);

		}
		//加载页数据
		loadHtmlPages(request, report, htmlReport, tempTemplate, xdbParams);

		String builderName = request.getErrorViewBuilder();
		VerificationReportBuilder builder = null;
		if (!StringUtils.isEmpty(builderName)) {
			try {
				// The error-view builder class is loaded by name without running its initializers
				// and must extend VerificationReportBuilder. Any failure is printed, and
				// validation goes on without an error view.
				Class<?> builderClass = Class.forName(builderName, false, HtmlReportProcessor.class.getClassLoader());
				if (VerificationReportBuilder.class.isAssignableFrom(builderClass)) {
					builder = (VerificationReportBuilder) builderClass.newInstance();
					context.setErrorViewBuilder(builder);
					// 供错误视图使用的映射与模板
					builder.addParameter("wdMapping", dm);
					builder.addParameter("wdTemplate", template);
				}
			} catch (Throwable ept) {
				ept.printStackTrace();
			}
		}

		this.fillCommentVariables(context);

		//解析合并的底稿单元格信息保存到文件夹下
			HtmlProcessResponse eres = new HtmlProcessResponse();
		// A failed Excel base setup returns an error and clears the doing flag; DirectFile callers
		// publish the error themselves.
		if (request.getBaseExcel()!=null && request.getBaseExcel()) {
			ExcelBaseProcessor bp = new ExcelBaseProcessor(report,dataPath, templatePath);
			try {
				net.obsavex.xbrl.excel.ReportSetting excelReportSetting = bp.getReportSetting();
				excelReportSetting.setReportEndDate(new java.sql.Date(reportEndDate.getTime()).toString());
				excelReportSetting.setReportStartDate(setting.getReportStartDate());
				excelReportSetting.setDefaultIdentifier(contextIdentifier);
				excelReportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
				setting.addWordProcessListener(bp);
			} catch (Exception e) {
				e.printStackTrace();
				eres.setHandle(request.getHandle());
				eres.setCode(HtmlProcessResponse.ERR);
				eres.setMessage("合并Excel底稿异常!"+e.getMessage());
				if (action != ActionType.DirectFile) {
					String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
					h.put(request.getHandle(), toJson2(eres));
					this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
				}
				this.clearDoing(request);
				return eres;
			}
		}

		// 数据项校验
		// 1. 是否创建直接输出zip流
		boolean directOutput = htmlReport.validateZipDirect(context);
		String entryLocation = (templateProperties == null) ? null
				: templateProperties.getValue("xbrl", "entry_location");
		// When template.ini names an entry_location different from the template's official entry,
		// validation goes through the Word step with an XbrlFileProcessor listener; otherwise the
		// asynchronous HTML validation runs.
		if (!directOutput && !StringUtils.isEmpty(entryLocation)
				&& !StringUtils.equals(entry, entryLocation)) { // 校验异步处理
			eres.setHandle(request.getHandle());
			XbrlFileProcessor xfp = new XbrlFileProcessor(setting, request, eres);
			xfp.setDataPath(dataPath).setReportId(reportId);
			xfp.setReportType(tempTemplate.getReportType().getId());
			xfp.setServerContext(this.serverContext);
			xfp.setStockCode(contextIdentifier).setStorage(
					context.getStorage());
			xfp.setTemplatePath(templatePath);
			xfp.setInstance(context.getInstance());
			xfp.setProcessContext(context);
			setting.addWordProcessListener(xfp);
			htmlReport.validateReportAfterWord(context);
		} else {
			if (!directOutput) {
				htmlReport.validateReportAsync(context);
			}
		}
		// 填充响应信息
		this.fillResponseInfo(request, eres, context);

		// 保存Excel底稿
		try {
			// The error workbook is saved as data/excel/error.spreadjs only when the builder
			// produced a SpreadWorkbook.
			if (builder != null) {
				Workbook workbook = (Workbook)builder.getWorkbook();
				if (workbook instanceof SpreadWorkbook) {
					SpreadWorkbook spreadWorkbook = (SpreadWorkbook)workbook;
					String excelFile =  StorageGate.makePath(dataPath,"excel"+File.separator+"error.spreadjs");
					spreadWorkbook.save(excelFile);
				}
			}
		} catch (Throwable cthr) {
			cthr.printStackTrace();
		}
		// 检测是否上传审计报告文件
		try {
			if (templateProperties != null) {
				// audit_report lists '|'-separated attachment names. When none of them is
				// attached, a RULE warning saying the auditor's report was not uploaded is added.
				String auditReport = templateProperties.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(auditReport)) {
					String[] fileNames = StringUtils.split(auditReport,"|");
					boolean exists = false;
					for (String fn : fileNames) {
						boolean flag = reportService.hasAttachedFile(reportId, fn);
						if (flag) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						ValidateResult vret = context.getValidateResult(); 
						XbrlMessage msg = new XbrlMessage();
						msg.setLevel(MsgLevel.Warning);
						msg.setMessage("未上传会计师事务所出具的“审计报告”");
						msg.setCatalog("RULE");
						vret.addError(msg, null);
					}
				}
			}
		} catch(Throwable cthr) {
			cthr.printStackTrace();
		}

		// 数据库规则校验
		this.initDbRuleValidator(context);
		ValidateResult vresult = context.getValidateResult();
		// With review "1", review-points.xml rules are evaluated and stored as automatic review
		// values; any failure there is rethrown as IOException.
		if(reviewFlag) {

			// 重点表格及数据项自动校验
			try {
				ItemExpressionRegistry reg = this.getXdmDocumentCache(StorageGate.makePath(templatePath, "review-points.xml"));
				if (reg != null) {
					if (!reg.isEmpty()) {
						this.saveAutoReviewResults(context, report.getId(), reg, htmlReport, vresult);
					}
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		if (vresult.getErrorTags() != null && vresult.getErrorTags().size() > 0) { // 验证结束统计错误页（excel tag）
			Map<String,Set<String>> errorPages = new HashMap<String,Set<String>>();
			
			for(String tag : (Set<String>) (Set) vresult.getErrorTags()) {
				// Each error tag is mapped to every page whose controls contain it, so a tag
				// shared by two pages is listed under both.
				for (Map.Entry<String,Set<String>> kv : pageControls.entrySet()) { //tag to page 
					Set<String> tags = kv.getValue();
					if (tags.contains(tag)) {
						String pageKey  = kv.getKey();
						Set<String> pageTags = errorPages.get(pageKey);
						if (pageTags == null) {
							pageTags = new HashSet<String>();
							errorPages.put(pageKey, pageTags);
						}
						pageTags.add(tag);
					}
				}
			}
			// No matching page leaves errorPages null rather than an empty map.
			vresult.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages:null);
		}
		// In compare mode the JSON is not produced; the result object is attached to the response
		// further down.
		boolean isValidateRes = XmlBoolean.valueOf(request.getMetaValue("VALIDATE-WITH-CMP"));
		if(!isValidateRes) {
			result.setJsonResult(vresult.toJson());
		}
		result.setValidateResult(vresult);

		eres.setHandle(request.getHandle());
		eres.setMessage(result.getJsonResult());
		if (rc != null) {
			rc.validateResult = vresult;
		}
		if(vresult.hasError() || vresult.hasFatalError()) {//存在校验错误
			eres.setAttribute("dataValidate", false);
		} else {
			eres.setAttribute("dataValidate", true);
		}

		// 更新校验错误数
		if (report != null) {
			// The stored error count adds the request's own count, e.g. 3 validation errors plus a
			// request count of 2 stores "5" in the report's errorInfo.
			int errorCount = vresult.getError();
			if (request.getErrorCount() != null) {
				errorCount += request.getErrorCount().intValue();
			}
			report.setErrorInfo(String.valueOf(errorCount));
			reportService.saveOrUpdate(report);
		}
		
		// Validation results are published here only for actions other than DirectFile and
		// ImportValidate2DB; those leave notification to a later step. With VALIDATE-WITH-CMP set,
		// the result object is attached to the response instead of being written to Redis.
		switch (action) {
		case DirectFile:
		case ImportValidate2DB:
			// 延后
			break;
		default:
			if (!isValidateRes) {
				this.notifyValidateResult(request, result, eres);
			}
			if (isValidateRes) {
				eres.setAttribute("VALIDATE_RESULT", result);
			}
			break;
		}

		this.clearDoing(request);
		return eres;
	}

    /**
     * 校验结果通知
     * @param request
     * @param result
     * @param eres 
     */
	protected void notifyValidateResult(HtmlProcessRequest request, HtmlValidateResult result,
			HtmlProcessResponse eres) {
		// Writes the JSON result into the user's ajax hash for five minutes; requests without a
		// user id are not notified.
		if(!StringUtils.isEmpty(request.getUserId())) {
			
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				BoundHashOperations<String, String, String> h = this.redisTemplate.boundHashOps(reqKey);
				h.put(request.getHandle(), result.getJsonResult());
				this.redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			
		}
	}

	private void fillReportParams(XdbParams xdbParams, String id, IniReader templateProperties) {
		// With no template.ini both names are "" rather than null, so the block runs. It is
		// skipped only when template.ini exists and both values come back null.
		String zipFileNaming = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "zip_file_naming");
		String xbrlFileNaming = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "xbrl_file_naming");
		if(zipFileNaming  != null || xbrlFileNaming != null) {
			// 读取报告对象的附加参数
			if(systemService.isTableExists("CR_OBJECT_INFO")) {
				int report_type = ObjectTypeConstants.CR_REPORT.getOjectType();
				String sql = "select key_code, key_value from CR_OBJECT_INFO where object_id = :oid and object_type = :otype";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("oid", id);  
				params.put("otype", report_type);
				List<Map<String, Object>> vals = this.reportService.findBySql2(sql, params, null, 1);
				if (vals.size() > 0) {
					for (int i = 0 ;i < vals.size(); i++){
						String keyCode = (String)vals.get(i).get("key_code");
						Object keyValue = vals.get(i).get("key_value");
						if (keyValue != null && !StringUtils.isEmpty((String)keyValue)) {
							xdbParams.put(keyCode, keyValue);
						}
					}
				}
			}
			// 模板定义的默认报告版本
			if(!xdbParams.containsKey("REPORT_VERSION")) { 
				String val = (templateProperties==null) ? "":templateProperties.getValue("xbrl", "default_report_version");
				if(StringUtils.isEmpty(val)) {
					val = "V01";
				}

				xdbParams.put("REPORT_VERSION",val);
			}
		}
	}

    public void fillReportFileParams(HtmlProcessContext ctx, String reportId, IniReader ini) {
        // Fills the context with the template config, the report file lists as formula parameters,
        // the object parameters, the dynamic-outline scenarios and the JDBC connection parameters.
        if (ctx.getXdbParams() != null && ini != null)
            ctx.getXdbParams().put("TEMPLATE.INI", ini);
        // File checks default to on: a missing ini gives "true", and an empty validate-files value
        // also counts as true.
        String validateFiles = ini != null ? ini.getValue("common", "validate-files") : "true";
        if (StringUtils.isEmpty(validateFiles) || XmlBoolean.valueOf(validateFiles)) {
            List<String> files = reportService.getReportTypedFiles(reportId);
            if (files != null) {
                ResultSequence seq = new ResultSequence();
                ResultSequence fileNameSeq = new ResultSequence();
                String[] parts;
                for (String file : files) {
                    fileNameSeq.addItem(new SingleString(file));
                    // Entries with exactly three '|' parts add their third part to reportFiles,
                    // e.g. "a|b|c.pdf" adds "c.pdf"; every entry is added whole to typedFiles.
                    if ((parts = StringUtils.split(file, '|')).length == 3)
                        seq.addItem(new SingleString(parts[2]));
                }
                // 添加报告相关文件参数.
                ctx.addFormulaParam(reportFilesName, seq);
                // 添加报告文件名参数.
                ctx.addFormulaParam(fileNameQName, fileNameSeq);
            }
        }
        fillReportParams(ctx.getXdbParams(), reportId, ini);

        boolean dynamicOutline = ini != null ? XmlBoolean.valueOf(ini.getValue("common", "dynamic-outline")) : false;
        if (dynamicOutline && ctx.getXdbParams() != null) {
            ctx.getXdbParams().setDynamicOutline(dynamicOutline);

            CrReport report = reportService.getById(reportId);
            List scenarios = reportService.findPageScenario(report, ctx.getXdbParams());
            if (scenarios == null || scenarios.isEmpty()) {
                // The data path comes from the context's report when set, otherwise from the
                // report's data folder; the context must already hold its report.
                String dataPath = ctx.getReport().getDataPath();
                if (StringUtils.isEmpty(dataPath))
                    dataPath = getReportDataPath(report);

                String scenariosFile = Path.combine(dataPath, "dynamic-pages.json");
                if (new File(scenariosFile).exists()) {
                    String json = IOHelper.readAllUtf8(scenariosFile);
                    scenarios = (List) JsonHelper.fromJson(json, DynamicPages.class);
                }
            }
            ctx.getXdbParams().put("DYNAMIC_OUTLINE_SCENARIO", scenarios);
        }

        ServerContext serverCtx = getServerContext();
        if (serverCtx != null) {
            StartupParams props = serverCtx.getRunningParams();
            // The JDBC url, driver, user name and password from the startup parameters become
            // formula parameters, with "" for missing values.
            String o = props.getProperty("jdbc.url");
            ResultSequence seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUrl"), seq);

            o = props.getProperty("jdbc.driverClassName");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcDriverClassName"), seq);

            o = props.getProperty("jdbc.username");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcUserName"), seq);

            o = props.getProperty("jdbc.password");
            seq = new ResultSequence(new SingleString(o == null ? "" : o));
            ctx.addFormulaParam(IQName.get("http://www.sse.com.cn/cbm", "jdbcPassword"), seq);
        }
    }

    /**
     * Validates an XBRL instance that was just imported, taken from parentCtx. The instance's own
     * DTS is used instead of loading the taxonomy, and validateReportDirect runs without page
     * data; parentCtx and its instance are required here.
     */
    private HtmlProcessResponse processValidateRequest(HtmlProcessRequest request, ReportContext parentCtx) throws IOException {
        ActionType action = request.getActionType();
        String reportId = request.getReportId();
        boolean review = "1".equals(request.getReview());
        HtmlValidateResult result = new HtmlValidateResult();
        CrReport report = parentCtx != null && parentCtx.report != null ? parentCtx.report : reportService.getById(reportId);
        if (report == null) {
            // The parent's response object is reused when present, so the caller sees this result
            // in the response it already holds.
            HtmlProcessResponse resp = parentCtx != null && parentCtx.response != null ? parentCtx.response : new HtmlProcessResponse();
            resp.setHandle(request.getHandle());
            resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("报告已删除!");
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), toJson2(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            return resp;
        }
        CrTemplate template = parentCtx != null && parentCtx.template != null ? parentCtx.template : report.getTemplateId();
        String identifier = request.getContextIdentifier();
        if (StringUtils.isEmpty(identifier)) {
            identifier = report.getStockCode();
            if (StringUtils.isEmpty(identifier)) {
                CrCompany company = parentCtx != null && parentCtx.company != null ? parentCtx.company : companyService.getById(report.getCompId());
                identifier = company.getNeeqCode();
            }
        }
        Date endDate = report.getEndDate();
        String reportTypeId = template.getReportType().getId();
        // Template files come from the report's own template, unlike doValidate, which honors
        // DB_TEMPLATE_ID.
        String templatePath = getReportRootPath(report);
        HtmlReport rpt = new HtmlReport();
        System.setProperty("duplicate-as-consistency", "true");
        XmtTemplate xmtTemplate;
        DocumentMapping mapping;
        IniReader ini;
        try {
            String file = StorageGate.makePath(templatePath, "Normal_tpl.xml");
            xmtTemplate = loadTemplate(file);

            file = StorageGate.makePath(templatePath, "Normal.map");
            mapping = loadMapping(file);

            file = StorageGate.makePath(templatePath, "template.ini");
            ini = loadTemplateConfig(file);
            applyTemplateConfig(ini, mapping);
        } catch (Exception e) {
            throw new IOException(e);
        }
        TaxonomySet ds = parentCtx.xbrlInstance.getOwnerDTS();
        rpt.setMapping(mapping);
        rpt.setTemplate(xmtTemplate);
        rpt.setTaxonomySet(ds);

        ReportSetting setting = new ReportSetting();
        setting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
        Date startDate = reportService.getReportStartDate(report.getId(), report.getTaskId());
        if (startDate != null)
            setting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
        setting.setReportType(reportTypeId);
        setting.setDefaultIdentifier(identifier);
        setting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
        if (ini != null) {
            String rules = ini.getValue("xbrl", "rules");
            if (!StringUtils.isEmpty(rules)) {
                String[] rulesData = StringUtils.split(rules.trim(), '|');
                for (int i = 0; i < rulesData.length; i++) {
                    String ruleFile = rulesData[i];
                    if (ruleFile.startsWith("http://") || new File(ruleFile).exists())
                        continue;
                    rulesData[i] = new File(StorageGate.makePath(templatePath, ruleFile)).getCanonicalPath();
                }
                setting.setGlobalRules(rulesData);
            }
            // 模板目录中存在 regular.xml 时追加为全局规则.
            File regularFile = new File(templatePath, "regular.xml");
            // regular.xml in the template folder is appended as a global rule unless already
            // listed. For example, rules "a.xml" plus regular.xml give two canonical paths.
            if (regularFile.exists()) {
                String regularFilePath = regularFile.getCanonicalPath();
                String[] globalRules = setting.getGlobalRules();
                if (globalRules == null || globalRules.length == 0)
                    setting.setGlobalRules(new String[] { regularFilePath });
                else if (!ArrayUtils.contains(globalRules, regularFilePath))
                    setting.setGlobalRules((String[]) ArrayUtil.append(globalRules, regularFilePath, String.class));
            }
        } else {
            // 模板目录中存在 regular.xml 时追加为全局规则.
            File regularFile = new File(templatePath, "regular.xml");
            if (regularFile.exists()) {
                String regularFilePath = regularFile.getCanonicalPath();
                String[] globalRules = setting.getGlobalRules();
                if (globalRules == null || globalRules.length == 0)
                    setting.setGlobalRules(new String[] { regularFilePath });
                else if (!ArrayUtils.contains(globalRules, regularFilePath))
                    setting.setGlobalRules((String[]) ArrayUtil.append(globalRules, regularFilePath, String.class));
            }
        }
        rpt.setReportSetting(setting);

        XdbParams params = buildXdbParams(template, report);

        HtmlProcessContext ctx = new HtmlProcessContext();
        ctx.setServerContext(serverContext);
        ctx.setInstance(parentCtx.xbrlInstance);
        ctx.setTemplatePath(templatePath);
        ctx.setRuleLevelCenter(getRuleLevelCenter());
        ctx.setXdbParams(params);
        ctx.setXdbService(crDbService);
        ctx.setOfficalTaxonomySet(ds);
        ctx.setReport(rpt);
        ctx.setSaveControlInfo(true); // 始终记录控制点信息!

        ctx.setUnitsPlugin(loadUnitsRegistryPlugin(ini));
        ctx.setCommonClean(ini != null && XmlBoolean.valueOf(ini.getValue("common", "clean")));
        ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));

        ctx.setTypeInfoService(typeInfoService);

        fillReportFileParams(ctx, reportId, ini);
        String errViewBuilderClass = request.getErrorViewBuilder();
        VerificationReportBuilder errViewBuilder = null;
        if (!StringUtils.isEmpty(errViewBuilderClass)) {
            try {
                Class<? extends VerificationReportBuilder> type = Class.forName(errViewBuilderClass, false, HtmlReportProcessor.class.getClassLoader())
                        .asSubclass(VerificationReportBuilder.class);
                errViewBuilder = type.newInstance();
                ctx.setErrorViewBuilder(errViewBuilder);
                errViewBuilder.addParameter("wdMapping", mapping);
                errViewBuilder.addParameter("wdTemplate", xmtTemplate);
            } catch (Throwable e) {
                // 不中断.
                e.printStackTrace();
            }
        }

        HtmlProcessResponse response = parentCtx != null && parentCtx.response != null ? parentCtx.response : new HtmlProcessResponse();
        rpt.validateReportDirect(ctx);

        ValidateResult validateResult = ctx.getValidateResult();
        // The result is handed back to the parent context before the response is built.
        parentCtx.validateResult = validateResult;
        if (review) {
            try {
                String reviewPointsFile = StorageGate.makePath(templatePath, "review-points.xml");
                ItemExpressionRegistry reviewPoints = getXdmDocumentCache(reviewPointsFile);
                if (reviewPoints != null && !reviewPoints.isEmpty())
                    saveAutoReviewResults(ctx, report.getId(), reviewPoints, rpt, validateResult);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        //是否需要计算错误报告中的错误页
        if (validateResult.getErrorTags() != null && validateResult.getErrorTags().size() > 0) {
            Map<String, Set<String>> pageTagsMap = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));
            Map<String, Set<String>> errorPages = new HashMap<>();
            for (String errorTag : (Set<String>) (Set) validateResult.getErrorTags()) {
                for (Map.Entry<String, Set<String>> pageItem : pageTagsMap.entrySet()) {
                    if (pageItem.getValue().contains(errorTag)) {
                        String sheetName = pageItem.getKey();
                        Set<String> tags = errorPages.get(sheetName);
                        if (tags == null) {
                            tags = new HashSet<>();
                            errorPages.put(sheetName, tags);
                        }
                        tags.add(errorTag);
                    }
                }
            }
            validateResult.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages : null);
        }

        result.setJsonResult(validateResult.toJson());
        // 生成响应.
        response.setHandle(request.getHandle());
        response.setMessage(result.getJsonResult());

        // The ImportValidate2DB and DirectFile callers write the result themselves, so only other
        // actions publish it here.
        switch (action) {
            case ImportValidate2DB:
            case DirectFile: {
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), result.getJsonResult());
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
        }
        return response;
    }

    void publishResult(String handle, String result) {
        // The result text is kept under the request-result prefix plus the handle for five
        // minutes. The handle is published even when result is null, so waiting listeners always
        // wake up.
        if (result != null) {
            redisTemplate.boundValueOps(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle).set(result);
            redisTemplate.expire(RedisConstants.REDIS_REQUEST_PROCESS_RESULT + handle, 5, TimeUnit.MINUTES);
        }
        redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
    }

    /**
     * Imports uploaded content into a report through the shared HtmlProcessReportImport. It
     * requires the report and its company, publishes "code:message" strings such as "500:..." or
     * "200:OK" when signalRedis is set, and writes ajax results except for ImportValidate2DB,
     * ImportAndValidate and DirectFile.
     */
    private HtmlProcessResponse importReport(HtmlProcessRequest request, ReportContext parentCtx) throws IOException {
        ActionType action = request.getActionType();
        if (reportImport == null) {
            reportImport = new HtmlProcessReportImport();
            reportImport.setHtmlProcessor(this);
            reportImport.setCrReportService(reportService);
        }
        // The operating user comes from the parent context when present; otherwise it is resolved
        // and stored back there for later steps.
        SystemUser sysUser = parentCtx != null ? parentCtx.opUser : null;
        if (sysUser == null) {
            sysUser = resolveSystemUser(request);
            if (parentCtx != null)
                parentCtx.opUser = sysUser;
        }
        reportImport.setSystemUser(sysUser);

        boolean signalRedis = request.isSignalRedis();
        String handle = request.getHandle();

        CrReport report = parentCtx != null && parentCtx.report != null ? parentCtx.report : reportService.getById(request.getReportId());
        if (report != null && Data2DbProcessor.isDbStorage(getReportRootPath(report))) {
            reportImport.setCrReportService(reportService);
        }
        if (report == null) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("找不到对应的报告!" + request.getReportId());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), toJson2(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:找不到对应的报告!" + request.getReportId());
            }
            return resp;
        }

        updatePageContent(report);

        // The company is required; a missing company ends the import with an error naming the
        // company id.
        CrCompany company = parentCtx != null && parentCtx.company != null ? parentCtx.company : companyService.getById(report.getCompId());
        if (company == null) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("找不到对应的company!" + report.getCompId());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), toJson2(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:找不到对应的company!" + report.getCompId());
            }
            return resp;
        }
        if (parentCtx != null) {
            parentCtx.report = report;
            parentCtx.company = company;
        }

        XmtTemplate template;
        DocumentMapping mapping;
        IniReader ini;
        try {
            String logicUrl = null;
            // Template, mapping and config are registered with the importer under their file paths
            // so it can reuse them.
            String file = StorageGate.makePath((logicUrl = getReportRootPath(report)), "Normal_tpl.xml");
            template = loadTemplate(file);
            reportImport.addTemplate(file, template);

            file = StorageGate.makePath(logicUrl, "Normal.map");
            mapping = loadMapping(file);
            reportImport.addMapping(file, mapping);

            file = StorageGate.makePath(logicUrl, "template.ini");
            ini = loadTemplateConfig(file);
            applyTemplateConfig(ini, mapping);

            reportImport.addTemplateConfig(file, ini);
        } catch (Exception e) {
            HtmlProcessResponse resp = new HtmlProcessResponse();
            resp.setCode(HtmlProcessResponse.ERR);
            resp.setMessage("导入文件异常!" + e.getMessage());
            if (action != ActionType.DirectFile) {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), toJson2(resp));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
            if (signalRedis) {
                publishResult(handle, "500:" + e.getMessage());
            }
            return resp;
        }

        String officialTaxonomyPath = template.getInstance().getActiveDts().getOfficeSchema();
        TaxonomySet officialTaxonomySet = loadTaxonomy(officialTaxonomyPath, ini);
        reportImport.addTaxonomy(officialTaxonomyPath, officialTaxonomySet);

        HtmlProcessResponse response = reportImport.doImport(report, company, request);
        // When isUpdateReportStatus is absent it parses as false, so a successful import moves a
        // report in status "0" to "1".
        Boolean isUpdateReportStatus = Boolean.valueOf(request.getMetaValue("isUpdateReportStatus"));
        if (response != null && response.getCode() == HtmlProcessResponse.OK) {
            if (!isUpdateReportStatus && "0".equals(report.getStatus())) {
                report.setStatus("1");
                reportService.saveOrUpdate(report);
            }
        }
        switch (action) {
            case ImportValidate2DB:
            case ImportAndValidate:
            case DirectFile: {
                break;
            }
            default: {
                StringBuilder builder = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId());
                redisTemplate.boundHashOps(builder.toString()).put(request.getHandle(), toJson2(response));
                redisTemplate.expire(builder.toString(), 5, TimeUnit.MINUTES);
            }
        }
        if (signalRedis) {
            publishResult(handle, "200:OK");
        }
        return response;
    }

    private SystemUser resolveSystemUser(HtmlProcessRequest request) {
        // Returns null when default users are disabled; otherwise a DefaultUser carrying the
        // request's user id and name.
        if (!defaultUserEnabled)
            return null;
        DefaultUser sysUser = new DefaultUser();
        sysUser.setId(request.getUserId());
        sysUser.setNickName(request.getUserName());
        return sysUser;
    }

  /**
   * 本方法处理HTML文件导入报告
   */
  private HtmlProcessResponse handleImport(HtmlProcessRequest request) throws IOException {
    // ImportORCreateReport handler. It finds the report by the compId, stockCode, reportType and
    // reportMarkDate meta values and imports into it the same way importReport does.
    request.getMetaData();
    ActionType actionType = request.getActionType();
    if (reportImport == null) {
      reportImport = new HtmlProcessReportImport();
      reportImport.setCrReportService(reportService);
      reportImport.setHtmlProcessor(this);
    }
    reportImport.setSystemUser(this.resolveSystemUser(request));

    boolean signalRedis = request.isSignalRedis();
    String handle = request.getHandle();
    String compId = request.getMetaValue("compId");
    String stockCode = request.getMetaValue("stockCode");
    String reportType = request.getMetaValue("reportType");
    String date = request.getMetaValue("reportMarkDate");

    system.qizx.api.util.time.Date markDate = null;
    // An unparsable reportMarkDate is printed and the report is looked up with a null end date.
    try {
      markDate = system.qizx.api.util.time.Date.parseDate(date);
    } catch (DateTimeException e) {
      e.printStackTrace();
    }
    Date enddate = markDate != null ? markDate.toJavaDate() : null;

    CrReport report = reportService.getReport(compId, stockCode, reportType, enddate);
    updatePageContent(report);

    CrCompany company = this.companyService.getById(report.getCompId());// 获取报告的公司

    XmtTemplate xmtTemplate;
    DocumentMapping mapping;
    IniReader iniReader;
    try { // 加载模板、映射与模板配置
      String templatePath = getReportRootPath(report);
      String path = StorageGate.makePath(templatePath, "Normal_tpl.xml");
      xmtTemplate = loadTemplate(path);
      reportImport.addTemplate(path, xmtTemplate);
      String mapPath = StorageGate.makePath(templatePath, "Normal.map");
      mapping = loadMapping(mapPath);
      reportImport.addMapping(mapPath, mapping);
      String configPath = StorageGate.makePath(templatePath, "template.ini");
      iniReader = loadTemplateConfig(configPath);
      applyTemplateConfig(iniReader, mapping);
      reportImport.addTemplateConfig(configPath, iniReader);
    } catch (Exception e) {
      HtmlProcessResponse response1 = new HtmlProcessResponse();
      response1.setCode(HtmlProcessResponse.ERR);
      response1.setMessage("导入文件异常!" + e.getMessage());
      if (actionType != ActionType.DirectFile) {// 返回结果给前台
        String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
        bind.put(request.getHandle(), toJson2(response1));
        redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
      }
      if (signalRedis) {
        this.publishResult(handle, "500:" + e.getMessage());
      }
      return response1;
    }


    String officalSchema = xmtTemplate.getInstance().getActiveDts().getOfficeSchema();
    TaxonomySet taxonomySet = loadTaxonomy(officalSchema, iniReader);// 获取分类标准
    reportImport.addTaxonomy(officalSchema, taxonomySet);

    HtmlProcessResponse response = reportImport.doImport(report, company, request);
    if (response != null && response.getCode() == HtmlProcessResponse.OK) {
      if ("0".equals(report.getStatus())) {
        report.setStatus("1");
        this.reportService.saveOrUpdate(report);
      }
    }

    // The switch uses the action's ordinal; actions at ordinals 11, 15 and 16 skip the ajax write,
    // and every other action gets one.
    switch (actionType.ordinal()) {
      case 11:
      case 15:
      case 16: // 这几种动作类型不向前台返回结果
        break;
      default:
        String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();// 返回结果给前台
        BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
        bind.put(request.getHandle(), toJson2(response));
        redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
        break;
    }
    if (signalRedis) {
      this.publishResult(handle, "200:OK");
    }
    return response;
  }

  /**
   * 验证整篇报告的结果。<br>
   */
  private Response validateReportRequest(HtmlProcessRequest request) throws IOException {
    // CreateHtml handler. It validates through the Word step with an XbrlFileProcessor listener,
    // adds the audit-report warning and the error pages, renders audit pages, and writes the JSON
    // result. It returns null.
    markDoing(request);
    String reportId = request.getReportId();
    String pageId = request.getPageId();
    HtmlValidateResult result = new HtmlValidateResult();
    HtmlProcessResponse response = new HtmlProcessResponse();
    CrReport report = reportService.getById(reportId);
    if (report == null) {// 如果为空，说明报告已经被删除
      ValidateResult vr = new ValidateResult();
      XbrlMessage msg = new XbrlMessage();
      msg.setMessage("报告已删除！");
      msg.setLevel(MsgLevel.Error);
      vr.addError(msg, null);
      response.setHandle(request.getHandle());
      result.setJsonResult(vr.toJson());
      response.setMessage(result.getJsonResult());
      String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
      BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
      bind.put(request.getHandle(), result.getJsonResult());
      redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
      clearDoing(request); // 移除此报告的校验
      return response;
    }

    updatePageContent(report);

    CrTemplate template = report.getTemplateId();

    String stockCode;
    if (StringUtils.isEmpty(report.getStockCode())) {
      CrCompany comp = this.companyService.getById(report.getCompId());
      stockCode = comp.getNeeqCode();
    } else {
      stockCode = report.getStockCode();
    }
    Date reportEndDate = report.getEndDate();// 报告截止日期
    String reportType = template.getReportType().getId();

    String rootPath = getReportRootPath(report);// 模板路径
    String dataPath = getReportDataPath(report);// 数据文件路径

    HtmlReport htmlReport = new HtmlReport();
    System.setProperty("duplicate-as-consistency", "true");

    // A missing page file posts an Info message but does not stop; the final write later replaces
    // it under the same handle.
    if (!StringUtils.isEmpty(pageId)) {// 页面更新时执行此代码
      String curPage = StorageGate.makePath(dataPath, pageId + ".json");
      if (!new File(curPage).exists()) {// 当前页不存在
        ValidateResult vr = new ValidateResult();
        XbrlMessage msg = new XbrlMessage();
        msg.setMessage("当前页面无数据");
        msg.setLevel(MsgLevel.Info);
        vr.addError(msg, null);
        result.setJsonResult(vr.toJson());
        response.setHandle(request.getHandle());
        response.setMessage(result.getJsonResult());
        String uuidKey1 = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
        BoundHashOperations<String, String, String> bind1 = redisTemplate.boundHashOps(uuidKey1);
        bind1.put(request.getHandle(), JSonHelper.fromObject(response));
        redisTemplate.expire(uuidKey1, 5, TimeUnit.MINUTES);
      }
    }

    DocumentMapping mapping = null;
    XmtTemplate xmtTemplate;
    IniReader iniReader;
    try {
      xmtTemplate = loadTemplate(StorageGate.makePath(rootPath, "Normal_tpl.xml"));
      mapping = loadMapping(StorageGate.makePath(rootPath, "Normal.map"));
      iniReader = loadTemplateConfig(StorageGate.makePath(rootPath, "template.ini"));
      applyTemplateConfig(iniReader, mapping);
    } catch (Exception e) {
      throw new IOException(e);
    }
    htmlReport.setMapping(mapping);
    htmlReport.setTemplate(xmtTemplate);
    TaxonomySet taxonomySet = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), iniReader);
    htmlReport.setTaxonomySet(taxonomySet);
    ReportSetting rs = new ReportSetting();
    rs.setReportEndDate(new java.sql.Date(reportEndDate.getTime()).toString());
    Date startdate = reportService.getReportStartDate(report.getId(), report.getTaskId());
    if (startdate != null) {
      rs.setReportStartDate(new java.sql.Date(startdate.getTime()).toString());
    }
    rs.setReportType(reportType);
    rs.setDefaultIdentifier(stockCode);
    rs.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
    htmlReport.setReportSetting(rs);

    XdbParams params = buildXdbParams(template, report);
    HtmlProcessContext ctx = new HtmlProcessContext();
    ctx.setTemplatePath(rootPath);
    ctx.setRuleLevelCenter(getRuleLevelCenter());
    ctx.setXdbParams(params);// 设置Qizx库访问信息
    ctx.setXdbService(this.crDbService);
    ctx.setOfficalTaxonomySet(taxonomySet);
    ctx.setReport(htmlReport);
    ctx.setSaveControlInfo(true);
    ctx.setCommonClean(iniReader != null && XmlBoolean.valueOf(iniReader.getValue("common", "clean")));
    ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));// 设置情景
    fillCommentVariables(ctx);
    fillReportFileParams(ctx, reportId, iniReader);

    this.loadHtmlPages(request, report, htmlReport, template, params);

    response.setHandle(request.getHandle());
    // The listener is registered on the setting before validation, so it runs during the Word
    // step.
    XbrlFileProcessor wp = new XbrlFileProcessor(rs, request, response);
    wp.setDataPath(dataPath).setReportId(reportId);
    wp.setReportType(template.getReportType().getId());
    wp.setServerContext(this.serverContext);
    wp.setStockCode(stockCode).setStorage(ctx.getStorage());
    wp.setTemplatePath(rootPath);
    wp.setInstance(ctx.getInstance());
    wp.setProcessContext(ctx);
    rs.addWordProcessListener(wp);

    htmlReport.validateReportAfterWord(ctx);

    // 审计报告的校验：配置的附件均未上传时给出警告
    if (iniReader != null) {
      try {
        String auditReportValues = iniReader.getValue("common", "audit_report");// 获取审计报告配置值
        if (!StringUtils.isEmpty(auditReportValues)) {
          String[] values = StringUtils.split(auditReportValues, "|");
          boolean ok = false;// 是否存在
          for (String xpath : values) {
            if (reportService.hasAttachedFile(reportId, xpath)) {
              ok = true;
              break;
            }
          }
          if (!ok) {
            ValidateResult vr = ctx.getValidateResult();
            XbrlMessage msg = new XbrlMessage();
            msg.setLevel(MsgLevel.Warning);
            msg.setMessage("未上传会计师事务所出具的“审计报告”");
            msg.setCatalog("RULE");
            vr.addError(msg, null);
          }
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    // 关联错误标签所在的页面
    ValidateResult vr = ctx.getValidateResult();
    if (vr.getErrorTags() != null && vr.getErrorTags().size() > 0) {
      PageMaps pageMaps = loadTemplatePageControls(StorageGate.makePath(rootPath, "Normal.page"));
      Map<String, Set<String>> errorPages = new HashMap<>();
      Iterator<String> it = vr.getErrorTags().iterator();
      String errorTag;
      while (it.hasNext()) {
        errorTag = it.next();
        Iterator<Entry<String, Set<String>>> it2 = pageMaps.entrySet().iterator();
        Entry<String, Set<String>> entry;
        while (it2.hasNext()) {
          entry = it2.next();
          if (entry.getValue().contains(errorTag)) {
            String errorPage = entry.getKey();
            Set<String> tags = errorPages.get(errorPage);
            if (tags == null) {
              tags = new HashSet<>();
              errorPages.put(errorPage, tags);
            }
            tags.add(errorTag);
          }
        }
      }
      // Unlike doValidate, errorPages is stored here even when empty.
      vr.getRoot().setErrorPages(errorPages);
    }

    // Audit pages are produced only when the Word step left a document, and their outcome is added
    // to the validation result.
    if (ctx.getWordDocument() != null) {
      ProcessResult pr = this.generateAuditPages(report, ctx.getWordDocument());
      vr.addProcessResult("auditPageOK", pr.isOK());
      vr.addProcessResult("auditPageMessage", pr.getMessage());
    }
    result.setJsonResult(vr.toJson());
    response.setHandle(request.getHandle());
    response.setMessage(result.getJsonResult());
    String uuidKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
    BoundHashOperations<String, String, String> bind = redisTemplate.boundHashOps(uuidKey);
    bind.put(request.getHandle(), result.getJsonResult());
    redisTemplate.expire(uuidKey, 5, TimeUnit.MINUTES);
    clearDoing(request); // 移除此报告的校验
    return null;
  }

  /**
   * Creates the units plugin named by xbrl.unit.registry.plugin through its no-argument
   * constructor. It returns null with no ini or no class name, and creation errors are printed and
   * not cached, so the next call tries again.
   */
  UnitsRegistryPlugin loadUnitsRegistryPlugin(IniReader iniReader) {
    if (iniReader == null) {
      return null;
    }
    UnitsRegistryPlugin plugin = unitsRegistryPluginCache.get(iniReader);
    if (plugin != null) {
      return plugin;
    }
    String pluginClass = iniReader.getValue("xbrl", "unit.registry.plugin");
    if (!StringUtils.isEmpty(pluginClass)) {
      try {
        plugin = (UnitsRegistryPlugin) Class.forName(pluginClass).newInstance();
        unitsRegistryPluginCache.put(iniReader, plugin);
        return plugin;
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Delegates to the configured sub-processor when present, converting any non-IO exception into
   * IOException; otherwise it uses the common commit path.
   */
  private Response buildReport(HtmlProcessRequest request) throws IOException {
    if (subProcessor != null) {
      try {
        return subProcessor.build(request);
      } catch (Exception e) {
        e.printStackTrace();
        if (e instanceof IOException) {
          throw (IOException) e;
        }
        throw new IOException(e);
      }
    }
    return this.doCommitReportWithVDHCommon(request);
  }

	/**
	 * Validates through the Word step, publishes the result, then writes the instance to the
	 * database. When no instance and no pages exist, the instance built from data/excel-xbrl.zip
	 * is used, and with isCommitReportWord2Html the Word result is also exported as static HTML.
	 */
	public Response doCommitReportWithVDHCommon(HtmlProcessRequest request) throws IOException {
		markDoing(request);

		String reportId = request.getReportId();
		String pageId = request.getPageId();

		HtmlValidateResult jsonResult = new HtmlValidateResult();
		HtmlProcessResponse htmlResponse = new HtmlProcessResponse();
		XbrlMessage xbrlMessage;

		CrReport report = this.reportService.getById(reportId);

		if (report == null) {
			ValidateResult validateResult = new ValidateResult();
			xbrlMessage = new XbrlMessage();
			xbrlMessage.setMessage("报告已删除！");
			xbrlMessage.setLevel(MsgLevel.Error);
			validateResult.addError(xbrlMessage, null);

			jsonResult.setJsonResult(validateResult.toJson());

			htmlResponse.setHandle(request.getHandle());
			htmlResponse.setMessage(jsonResult.getJsonResult());

			// 更新AJAX状态。
			if (!StringUtils.isEmpty(request.getUserId())) {
				String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
				// 设置失效时间5分钟 
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}

			clearDoing(request);

			return htmlResponse;
		}

		updatePageContent(report);

		CrTemplate template = report.getTemplateId();
		String neeqCode = report.getStockCode();
		if (StringUtils.isEmpty(neeqCode))
			neeqCode = companyService.getById(report.getCompId()).getNeeqCode();
		Date reportDate = report.getEndDate();

		String reportTypeName = template.getReportType().getId();
		String root = getReportRootPath(report);
		// userId here holds the report data path, not a user id.
		String userId = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		System.setProperty("duplicate-as-consistency", "true");

		if (!StringUtils.isEmpty(pageId)) {
			// 检测当前页面是否有数据;
			String docFile = StorageGate.makePath(userId, pageId + ".json");
			if (!new File(docFile).exists()) {
				ValidateResult validateResult = new ValidateResult();
				xbrlMessage = new XbrlMessage();
				xbrlMessage.setMessage("当前页面无数据");
				xbrlMessage.setLevel(MsgLevel.Info);
				validateResult.addError(xbrlMessage, null);

				jsonResult.setJsonResult(validateResult.toJson());

				htmlResponse.setHandle(request.getHandle());
				htmlResponse.setMessage(jsonResult.getJsonResult());

				// 更新AJAX状态。
				if (!StringUtils.isEmpty(request.getUserId())) {
					String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(key).put(request.getHandle(), JSonHelper.fromObject(htmlResponse));
					// 设置失效时间5分钟 
					redisTemplate.expire(key, 5, TimeUnit.MINUTES);
				}
			}
		}

		XmtTemplate xmtTemplate = null;
		DocumentMapping mapping = null;
		IniReader tplCfg = null;
		try {
			xmtTemplate = loadTemplate(StorageGate.makePath(root, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(root, "Normal.map"));
			tplCfg = loadTemplateConfig(StorageGate.makePath(root, "template.ini"));
			applyTemplateConfig(tplCfg, mapping);
		} catch (Exception e) {
			throw new IOException(e);
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmtTemplate);
		TaxonomySet dts = this.loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), tplCfg);
		htmlReport.setTaxonomySet(dts);

		ReportSetting reportSetting = new ReportSetting();
		reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
		Date startDate = this.reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (startDate != null)
			reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		reportSetting.setReportType(reportTypeName);
		reportSetting.setDefaultIdentifier(neeqCode);
		reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		htmlReport.setReportSetting(reportSetting);

		XdbParams xdbParams = buildXdbParams(template, report);

		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(root);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(xdbParams);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(dts);
		ctx.setReport(htmlReport);
		ctx.setSaveControlInfo(true);
		ctx.setCommonClean(tplCfg != null && XmlBoolean.valueOf(tplCfg.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		// 报告文件记录信息
		fillReportFileParams(ctx, reportId, tplCfg);

		// 将整个HTML页面的数据加载到当前的节点之中。
		loadHtmlPages(request, report, htmlReport, template, xdbParams);

		htmlResponse.setHandle(request.getHandle());

		// 增加监听器，用于处理后期需要的操作。
		XbrlFileProcessor xbrlFileProcessor = new XbrlFileProcessor(reportSetting, request, htmlResponse);
		xbrlFileProcessor.setDataPath(userId).setReportId(reportId);
		xbrlFileProcessor.setReportType(template.getReportType().getId());
		xbrlFileProcessor.setServerContext(serverContext);
		xbrlFileProcessor.setStockCode(neeqCode).setStorage(ctx.getStorage());
		xbrlFileProcessor.setTemplatePath(root);
		xbrlFileProcessor.setInstance(ctx.getInstance());
		xbrlFileProcessor.setProcessContext(ctx);
		reportSetting.addWordProcessListener(xbrlFileProcessor);

		htmlReport.validateReportAfterWord(ctx);

		// 检测是否上传了审计报告。
		if (tplCfg != null) {
			try {
				String reportNames = tplCfg.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(reportNames)) {
					// 多种审计报告;
					String[] items = StringUtils.split(reportNames, "|");
					boolean attachedValue = false;
					for (String name : items) {
						if (this.reportService.hasAttachedFile(reportId, name)) {
							attachedValue = true;
							break;
						}
					}
					if (!attachedValue) {
						// 如果没有附件;
						ValidateResult xbrlValidateResult = ctx.getValidateResult();

						xbrlMessage = new XbrlMessage();
						xbrlMessage.setLevel(MsgLevel.Warning);
						xbrlMessage.setMessage("未上传会计师事务所出具的“审计报告”");
						xbrlMessage.setCatalog("RULE");
						xbrlValidateResult.addError(xbrlMessage, null);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		ValidateResult result = ctx.getValidateResult();

		if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
			// 获取全部页面的控件ID
			Map<String, Set<String>> pageControls = (Map) loadTemplatePageControls(StorageGate.makePath(root, "Normal.page"));
			// 计算校验结果的错误页面。
			Map<String, Set<String>> errorPages = new HashMap<String, Set<String>>();
			for (String id : (Set<String>) (Set) result.getErrorTags()) {
				for (Map.Entry<String, Set<String>> entry : pageControls.entrySet()) {
					if (entry.getValue().contains(id)) {
						String url = entry.getKey();
						Set<String> errorItems = errorPages.get(url);
						if (errorItems == null) {
							errorItems = new HashSet<String>();
							errorPages.put(url, errorItems);
						}
						errorItems.add(id);
					}
				}
			}
			result.getRoot().setErrorPages(errorPages.size() > 0 ? errorPages : null);
		}

		jsonResult.setJsonResult(result.toJson());
		htmlResponse.setHandle(request.getHandle());
		htmlResponse.setMessage(jsonResult.getJsonResult());

		// 更新AJAX状态。
		if (!StringUtils.isEmpty(request.getUserId())) {
			String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
			// 设置失效时间5分钟 
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
		}

		XbrlInstance instance = ctx.getInstance();

		// 没有HTML页面时，使用Excel生成的实例文件。
		if (instance == null && htmlReport.getPages().size() == 0) {
			String excelXbrlFile = StorageGate.makePath(userId, "excel-xbrl.zip");
			if (new File(excelXbrlFile).exists()) {
				instance = XbrlHelper.getXbrlInstance(XbrlLoader.create(dts).buildInstance(new InputSource(excelXbrlFile), dts));
			}
		}
		if (instance != null) {
			try {
				// Import failures are only logged with stock code and report id; the user's result
				// has already been published above.
				ProcessResult result2 = importReportWithOptions(report, template, instance, null, xmtTemplate, xdbParams);
				if (result2 != null && !result2.isOK()) {
					logger.error("Xbrl2DB: " + neeqCode + " - " + reportId + " ==> " + result2.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (ctx.getWordDocument() != null) {
			if (SystemConfig.getInstance().isCommitReportWord2Html()) {
				exportHtmlPages(report, ctx.getWordDocument());
			}
		}

		clearDoing(request);

		return null;
	}

	/**
	 * CommitReport4Audit handler. It follows the common commit path, but imports with the request
	 * meta data and adds the database-import and audit-page outcomes to the validation result
	 * before publishing it.
	 */
	private Response doCommitReportWithVDH(HtmlProcessRequest request) throws IOException {
		markDoing(request);

		String reportId = request.getReportId();
		String pageId = request.getPageId();

		HtmlValidateResult jsonResult = new HtmlValidateResult();
		HtmlProcessResponse htmlResponse = new HtmlProcessResponse();
		XbrlMessage message;

		CrReport report = this.reportService.getById(reportId);

		if (report == null) {
			ValidateResult validateResult = new ValidateResult();
			message = new XbrlMessage();
			message.setMessage("报告已删除！");
			message.setLevel(MsgLevel.Error);
			validateResult.addError(message, null);

			jsonResult.setJsonResult(validateResult.toJson());

			htmlResponse.setHandle(request.getHandle());
			htmlResponse.setMessage(jsonResult.getJsonResult());

			// 更新AJAX状态。
			String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			// Unlike the common path, the ajax write happens even when the request carries no user
			// id.
			redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
			// 设置失效时间5分钟 
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);

			clearDoing(request);

			return htmlResponse;
		}

		updatePageContent(report);

		CrTemplate template = report.getTemplateId();
		String neeqCode = report.getStockCode();
		if (StringUtils.isEmpty(neeqCode))
			neeqCode = companyService.getById(report.getCompId()).getNeeqCode();
		Date reportDate = report.getEndDate();

		String reportTypeName = template.getReportType().getId();
		String root = getReportRootPath(report);
		String userId = getReportDataPath(report);

		HtmlReport htmlReport = new HtmlReport();
		System.setProperty("duplicate-as-consistency", "true");

		if (!StringUtils.isEmpty(pageId)) {
			// 检测当前页面是否有数据;
			String docFile = StorageGate.makePath(userId, pageId + ".json");
			if (!new File(docFile).exists()) {
				ValidateResult validateResult = new ValidateResult();
				message = new XbrlMessage();
				message.setMessage("当前页面无数据");
				message.setLevel(MsgLevel.Info);
				validateResult.addError(message, null);

				jsonResult.setJsonResult(validateResult.toJson());

				htmlResponse.setHandle(request.getHandle());
				htmlResponse.setMessage(jsonResult.getJsonResult());

				// 更新AJAX状态。
				String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(key).put(request.getHandle(), JSonHelper.fromObject(htmlResponse));
				// 设置失效时间5分钟 
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}
		}

		XmtTemplate xmtTemplate = null;
		DocumentMapping mapping = null;
		IniReader tplCfg = null;
		try {
			xmtTemplate = loadTemplate(StorageGate.makePath(root, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(root, "Normal.map"));
			tplCfg = loadTemplateConfig(StorageGate.makePath(root, "template.ini"));
			applyTemplateConfig(tplCfg, mapping);

		} catch (Exception e) {
			throw new IOException(e);
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmtTemplate);
		TaxonomySet dts = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(), tplCfg);
		htmlReport.setTaxonomySet(dts);

		ReportSetting reportSetting = new ReportSetting();
		reportSetting.setReportEndDate(new java.sql.Date(reportDate.getTime()).toString());
		Date startDate = this.reportService.getReportStartDate(report.getId(), report.getTaskId());
		if (startDate != null)
			reportSetting.setReportStartDate(new java.sql.Date(startDate.getTime()).toString());
		reportSetting.setReportType(reportTypeName);
		reportSetting.setDefaultIdentifier(neeqCode);
		reportSetting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		htmlReport.setReportSetting(reportSetting);

		XdbParams xdbParams = buildXdbParams(template, report);

		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(root);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(xdbParams);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(dts);
		ctx.setReport(htmlReport);
		ctx.setSaveControlInfo(true);
		ctx.setCommonClean(tplCfg != null && XmlBoolean.valueOf(tplCfg.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		// 报告文件记录信息
		fillReportFileParams(ctx, reportId, tplCfg);

		// 将整个HTML页面的数据加载到当前的节点之中。
		loadHtmlPages(request, report, htmlReport, template, xdbParams);

		htmlResponse.setHandle(request.getHandle());

		// 增加监听器，用于处理后期需要的操作。
		XbrlFileProcessor xbrlFileProcessor = new XbrlFileProcessor(reportSetting, request, htmlResponse);
		xbrlFileProcessor.setDataPath(userId).setReportId(reportId);
		xbrlFileProcessor.setReportType(template.getReportType().getId());
		xbrlFileProcessor.setServerContext(serverContext);
		xbrlFileProcessor.setStockCode(neeqCode).setStorage(ctx.getStorage());
		xbrlFileProcessor.setTemplatePath(root);
		xbrlFileProcessor.setInstance(ctx.getInstance());
		xbrlFileProcessor.setProcessContext(ctx);

		reportSetting.addWordProcessListener(xbrlFileProcessor);

		htmlReport.validateReportAfterWord(ctx);

		// 检测是否上传了审计报告。
		if (tplCfg != null) {
			try {
				String reportNames = tplCfg.getValue("common", "audit_report");
				if (!StringUtils.isEmpty(reportNames)) {
					// 多种审计报告;
					String[] items = StringUtils.split(reportNames, "|");
					boolean attachedValue = false;
					for (String name : items) {
						if (this.reportService.hasAttachedFile(reportId, name)) {
							attachedValue = true;
							break;
						}
					}
					if (!attachedValue) {
						// 如果没有附件;
						ValidateResult xbrlValidateResult = ctx.getValidateResult();

						message = new XbrlMessage();
						message.setLevel(MsgLevel.Warning);
						message.setMessage("未上传会计师事务所出具的“审计报告”");
						message.setCatalog("RULE");
						xbrlValidateResult.addError(message, null);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		ValidateResult result = ctx.getValidateResult();

		if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
			// 获取全部页面的控件ID
			Map<String, Set<String>> pageControls = (Map) loadTemplatePageControls(StorageGate.makePath(root, "Normal.page"));
			// 计算校验结果的错误页面。
			Map<String, Set<String>> errorPages = new HashMap<String, Set<String>>();
			for (String id : (Set<String>) (Set) result.getErrorTags()) {
				for (Map.Entry<String, Set<String>> entry : pageControls.entrySet()) {
					if (entry.getValue().contains(id)) {
						String url = entry.getKey();
						Set<String> errorItems = errorPages.get(url);
						if (errorItems == null) {
							errorItems = new HashSet<String>();
							errorPages.put(url, errorItems);
						}
						errorItems.add(id);
					}
				}
			}
			// errorPages is stored even when no page matched.
			result.getRoot().setErrorPages(errorPages);
		}

		XbrlInstance instance = ctx.getInstance();
		try {
			// The request meta data becomes import meta values, and the import outcome is reported
			// as xbrl2dbOK and xbrl2dbMessage.
			ProcessResult importResult =	importReportWithOptions(report, template, instance, request.getMetaData(), null, xdbParams);
			result.addProcessResult("xbrl2dbOK", importResult.isOK());
			result.addProcessResult("xbrl2dbMessage", importResult.getMessage());
		}
		catch (Throwable e) {
			e.printStackTrace();
			result.addProcessResult("xbrl2dbOK", false);
			result.addProcessResult("xbrl2dbMessage", "入库是应用程序异常");
		}
		if (ctx.getWordDocument() != null) {
			ProcessResult processResult = generateAuditPages(report,ctx.getWordDocument());
			result.addProcessResult("auditPageOK", processResult.isOK());
			result.addProcessResult("auditPageMessage", processResult.getMessage());
		}

		jsonResult.setJsonResult(result.toJson());
		htmlResponse.setHandle(request.getHandle());
		htmlResponse.setMessage(jsonResult.getJsonResult());

		// 更新AJAX状态。
		String key = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
		redisTemplate.boundHashOps(key).put(request.getHandle(), jsonResult.getJsonResult());
		// 设置失效时间5分钟 
		redisTemplate.expire(key, 5, TimeUnit.MINUTES);

		clearDoing(request);

		return null;
	}

	/**
	 * Instantiates the class named in DATA_ENCODING_CLASS through its no-argument constructor when
	 * it implements IDataEncoder; any other case returns null, and the connection then has no
	 * encoder.
	 */
	private IDataEncoder createDataEncoder() {
		if (StringUtils.isNotEmpty(SystemConfig.getInstance().getString("DATA_ENCODING_CLASS"))) {
			Class clazz = SystemConfig.getInstance().getConfigClass("DATA_ENCODING_CLASS", null);
			if (clazz != null) {
				try {
					Object o = clazz.getConstructor().newInstance();
					if (o != null && o instanceof IDataEncoder) {
						return (IDataEncoder) o;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 获取数据库连接信息;
	 * @return 数据库连接信息;
	 */
	private XdbConnection createXdbConnection() {
		// Builds the database connection from DBIntoConfig with table sync on and fast key lookup
		// off, plus the optional data encoder, the schema, the varchar-length mode and the MySQL
		// row format.
		XdbConnection connection = new XdbConnection();
		DBIntoConfig vdhCfg = DBIntoConfig.getInstance();

		connection.setDriverClass(vdhCfg.getDriverClass());
		connection.setUrl(vdhCfg.getUrl());
		connection.setUserName(vdhCfg.getUserName());
		connection.setPassword(vdhCfg.getPassword());
		connection.setSyncTables(true);
		connection.setFastGetKey(false);
		connection.setDataEncoder(createDataEncoder());
		connection.setXdbSchema(vdhCfg.getXdbSchema());
		connection.setVarcharLengthInByte(vdhCfg.isVarcharLengthInByte());
		connection.setMySQLRowFormat(vdhCfg.getMySQLRowFormat());
		return connection;
	}

	private XdbProcessor getXdbProcessor() {
		// Built once per processor instance and reused by every later import on this worker.
		if (xdbProcessor == null) {
			XdbProcessor processor = new XdbProcessor();
			XdbSetup setup = new XdbSetup();
			DBIntoConfig vdhCfg = DBIntoConfig.getInstance();

			setup.setXdbSchema(vdhCfg.getXdbSchema());
			setup.setTraceWordCC(vdhCfg.isTraceWordCC());
			processor.setSetup(setup);
			processor.setConnection(createXdbConnection());
			xdbProcessor = processor;
		}
		return xdbProcessor;
	}

  /**
   * Resolves a rule file into a cached Recognizer. http URLs go through the XBRL cache; other
   * paths, or URLs that do not resolve, are tried as local paths, and null is returned when
   * neither works.
   */
  private Recognizer loadRecognizer(String recognizerPath) {
    if (recognizerPath != null) {
      Recognizer r = this.recognizerCache.get(recognizerPath);
      if (r != null) {
        return r;
      }
      InputStream is = null;
      // 规则文件是URL路径
      if (recognizerPath.startsWith("http://")) {
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setCacheBase(this.serverContext.getRunningParams().getXbrlCacheHome());
        InputSource inputSource = resolver.resolveEntity("", recognizerPath, "");
        if (inputSource != null && inputSource.getByteStream() != null) {
          r = new Recognizer(recognizerPath, inputSource.getByteStream());
          this.recognizerCache.put(recognizerPath, r);
          return r;
        }
      }
      // 规则文件是本地路径
      String localPath = HttpUtility.toLocalPath(recognizerPath);
      File file = new File(localPath);
      if (file.exists()) {
        is = IOHelper.toInputStream(file);
        r = new Recognizer(recognizerPath, is);
        this.recognizerCache.put(recognizerPath, r);
        return r;
      }
    }
    return null;
  }

  /**
   * Runs the recognizer on the instance and adds each db-mapping result file to dbMappings. It
   * throws when the recognizer cannot be loaded and returns false when processing gives no result.
   */
  private boolean applyRecognizer(XbrlInput input, String recognizerPath, List<InputSource> dbMappings) {
    Recognizer r = loadRecognizer(recognizerPath);
    if (r == null) {
      throw new IllegalStateException("Recognizer not initialized.");
    }
    RecognitionResult result = r.process(input.getXbrlInstance(), input.getXbrlFileName());
    if (result != null) {
      for (ResultFile rf : result.getResultFiles()) {
        if ("db-mapping".equals(rf.getType())) {
          dbMappings.add(new InputSource(rf.getFullName()));
        }
      }
      input.setMetaData2(result.getMetaData());
      return true;
    }
    return false;
  }

  ProcessResult importReport(CrReport report, CrTemplate template, XbrlInstance xbrl) throws Exception {
    // Imports with default options: params are built from the report, and no meta data or template
    // version date is used.
    return importReportWithOptions(report, template, xbrl, null, null, null);
  }

  ProcessResult importReportWithOptions(CrReport report, CrTemplate template, XbrlInstance xbrl, Map<String, String> metaData,
      XmtTemplate xmt, XdbParams params) throws Exception {
    StartupParams startupParam=this.serverContext.getRunningParams();

    SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

    ProcessResult result=new ProcessResult();
    String message="入库失败！";
    String ok="F";

    if (params == null) {
      params = buildXdbParams(template, report);
    }

    if (params != null) {
      // A company creation date of "9999-12-31" skips the import and counts as success, as the
      // test-account message says.
      if ("9999-12-31".equals(params.getCompCreatedDate())) {
        result.setOK(true);
        result.setMessage("测试账号跳过入库处理");
        return result;
      }
    }

    XdbProcessor proc = getXdbProcessor();
    String reportType=report.getReportType();
    String reportDate="";

    String industry = template.getIndustry();
    try {
      // 规则文件使用报告期末
      // 而不使用公司成立时间，报告类型和模板日期
      reportDate = format.format(report.getEndDate());
    }catch(Exception ex) {
    }
    if (StringUtils.isEmpty(industry)) {
      industry = "一般企业"; // 默认行业
    }
    String xbrlVersionDate = xmt != null ? xmt.getXdbVersionDate() : null;
    // The template's version date is used when present, otherwise the report end date, for picking
    // the config files.
    if (StringUtils.isEmpty(xbrlVersionDate)) {
      xbrlVersionDate = reportDate;
    }
    String[] xdbConfigInfos = serverContext.getRepository().getXdbConfigInfos(reportType, xbrlVersionDate, industry);
    if (xdbConfigInfos == null) {
      xdbConfigInfos = new String[0];
    }
    // 用于判断，当前报告模板配置了入库模板, 忽略动态直入库设置
    boolean directImportFlag = xdbConfigInfos.length > 0 ? false : XdbProcessor.canImportDirect(xbrl, null);

    if (xdbConfigInfos.length > 0 || directImportFlag) {
      XbrlInput input = new XbrlInput();
      input.setXbrlInstance(xbrl);
      input.setXbrlFileName(xbrl.getOwnerDocument().getBaseURI());
      // A direct import with a template also passes the template's contexts as JSON.
      if (directImportFlag && xmt!=null) {
        input.setTemplateContexts(xmt.getInstance().getContexts().toJson());
      }
      Map<String, String> metas = new HashMap<>();
      if (metaData!=null) {
        metas.putAll(metaData);
      }
      // Request meta data is copied first, so these fixed keys override any same-named values from
      // the request.
      metas.put("REPORT_END_DATE", reportDate);
      metas.put("STOCK_CODE", report.getStockCode());
      metas.put("REPORT_TYPE", reportType);
      metas.put("ENTITY_IDENTIFIER", report.getStockCode());
      metas.put("FILE_ID", report.getId());

      input.setMetaData(metas);
      // 规则后缀文件
      List<InputSource> dbMappings = new ArrayList<InputSource>();
      XbrlUrlResolver resolver = new XbrlUrlResolver();
      resolver.setCacheBase(startupParam.getXbrlCacheHome());
      String configPath = null;
      for (int i = 0; i < xdbConfigInfos.length; i++) {
        configPath = xdbConfigInfos[i];
        // .xlsx configs are resolved once and cached. A cached source's byte stream is reset, so
        // each import reads it from the start.
        if (StringUtils.endsWithIgnoreCase(configPath, ".xlsx")) {
          InputSource inputSource = this.inputSourceCache.get(configPath);
          if (inputSource == null) {
            inputSource = resolver.resolveEntity("", configPath, "");
            inputSource.setSystemId(configPath);
            inputSourceCache.put(configPath, inputSource);
          } else {
            if (inputSource.getByteStream() != null) {
              inputSource.getByteStream().reset();
            }
          }
          dbMappings.add(inputSource);
        } 
        // 入库配置文件不是配置表配置
        else if (StringUtils.endsWithIgnoreCase(configPath, ".xml")) {
          try {
            // A failure on a .xml rule file only sets the message and goes on to the next config;
            // the save below replaces that message if it runs.
            if (!applyRecognizer(input, configPath, dbMappings)) {
              message = "规则文件处理失败: " + configPath;
              ok = "F";
            }
          } catch (Exception e) {
            ok = "F";
            message = e.getMessage();
          }
        }
      }

      input.setDbMappings(dbMappings.toArray(new InputSource[dbMappings.size()]));      
      input.setDirectImport(directImportFlag);

      if (input.getXbrlInstance() != null) {
        // 有规则配置文件或直接入库才入库
        if ((input.getDbMappings() != null && input.getDbMappings().length != 0) || directImportFlag) {
          // A Redis lock per report id, waited on for up to 15 seconds, keeps two workers from
          // writing the same report at once. A timeout fails with a message saying another thread
          // is importing.
          RedisLock lock=this.getRedisLock(report.getId());
          if(lock.lock(15, TimeUnit.SECONDS)){
            try {
              XdbResults resultTemp = proc.save(input);
              // A failed save with an empty failure message still counts as success.
              if (resultTemp.isFail() && !resultTemp.isEmptyFailMessage()) {
                message = resultTemp.getFailMessage();
                ok = "F";
              }else {
                message = "入库成功！";
                ok = "T";
              }
            }
            finally{
              lock.unlock();
            }
          }
          else{
            ok = "F";
            message = "入库失败，其他线程正在入库！";
          }
        } else {
          message = "入库失败，未找到配置文件！";
          ok = "F";
        }
      } else {
        message = "入库失败，实例文档为空！";
        ok = "F";
      }
    } else {
      message = "入库失败，没有找到匹配的入库配置文件！.";
      ok = "F";
      logger.error("Xbrl2DB: " + report.getId() + " Type: " + report.getReportType() + " Name: " + report.getName());
    }

    result.setOK("T".equals(ok));
    result.setMessage(message);

    if (!"T".equals(ok)) {
      System.out.println("XBRL2DB: " + report.getId() + " -> " +message);  
    }

    return result;
  }

  @Override
  public String name() {
    // The name tells the two worker kinds apart, e.g. a post worker with index 2 is "HtmlPost-2".
    if(cacheEnabled){
      return "HtmlPost-" + this.pendingCount;
    }
    return "HtmlReport-" + this.pendingCount;
  }

  private HtmlReportSubProcessor createSubProcessor(String className)
      throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
      IllegalAccessException, InvocationTargetException {
    // The configured class must have a public constructor taking this processor. A result that is
    // not an HtmlReportSubProcessor gives null.
    Class clazz = SystemConfig.getInstance().getConfigClass(className, null);
    if (clazz != null) {
      Constructor con = clazz.getConstructor(HtmlReportProcessor.class);
      Object obj = con.newInstance(this);
      if (obj != null && obj instanceof HtmlReportSubProcessor) {
        return (HtmlReportSubProcessor) obj;
      }
    }
    return null;
  }

  private void initSubProcessor() {
    try {
      // Any creation error is printed, and commits then use the built-in path.
      this.subProcessor = this.createSubProcessor("action.CommitReportWithVDH.className");
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    this.initSubProcessor();
    if(this.cacheEnabled){
      runPostLoop();
      return;
    }
    try {
        Thread.currentThread().setName("HtmlReport-" + this.pendingCount);
    } catch (Throwable ex) {
    }

    Session session = null;
    boolean exists = TransactionSynchronizationManager.hasResource(this.sessionFactory);
    if (!exists) {
      session = this.sessionFactory.openSession();
      try {
        // A concurrent bind that fails with an "Already..." message is tolerated; any other
        // IllegalStateException aborts the worker.
        TransactionSynchronizationManager
            .bindResource(this.sessionFactory, new SessionHolder(session));
      } catch (IllegalStateException e) {
        // 已绑定
        if (!e.getMessage().startsWith("Already")) {
          throw e;
        }
      }
    } else {
      session = ((SessionHolder) TransactionSynchronizationManager.getResource(this.sessionFactory))
          .getSession();
    }

    try {
      ListOperations<String, String> listOperations = this.redisTemplate.opsForList();
      while (true) {
        if (!this.isRunning()) {
          HtmlReportProcessor.logger.warn(this.name() + " thread closed.");
          break;
        }
        // Holding the same lock as clearCache means a request queued during the drain waits until
        // the final clear() is done, so it is not lost.
        synchronized (cacheClearRequests) {
          if (cacheClearRequests.size() > 0) {
            try {
              this.processCacheClearRequests();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }

        try {
          // The one-second blocking pop keeps the loop rechecking isRunning and cache clears about
          // once a second while the queue is idle.
          String message = listOperations.rightPop(RedisConstants.REDIS_VALIDATE_QUEUE, 1L, TimeUnit.SECONDS);

          if (message != null) {
            HtmlProcessRequest req = JSonHelper.readValue(message, HtmlProcessRequest.class);
            String handle = req.getHandle();
            ActionType type = req.getActionType();
            try {
              HtmlReportProcessor.logger.info(handle + " " + type + " ...");
              this.process(req);
              HtmlReportProcessor.logger.info(handle + " " + type + " end");
              // Done and Error counters are kept per action type when a system service is set.
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(type.toString() + ":Done");
              }
            } catch (Throwable e) {
              e.printStackTrace();
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(type.toString() + ":Error");
              }
            }
          }
        } catch (Throwable ex) {
          HtmlReportProcessor.logger.warn("get request:{}", ex.getMessage());
        }
      }
    } finally {
      // Only a session this method opened is unbound and closed; a session bound by someone else
      // is left alone.
      if (!exists) {
        TransactionSynchronizationManager.unbindResource(this.sessionFactory);
        if (session != null) {
          try {
            session.close();
          } catch (Throwable e) {
          }
        }
      }
    }

  }

  private void cleanExpiredCache() {
    // Runs only on worker 0 and at most once per hour. It removes every doing entry left 24 hours
    // ago for the retryable action types.
    if (this.pendingCount != 0) {
      return;
    } else {
      try {
        int hours = -24;
        Date dtNow = new Date();
        Calendar cdr = Calendar.getInstance();
        cdr.setTime(dtNow);
        cdr.add(Calendar.HOUR_OF_DAY, hours);
        // The key is the hour one day back in yyyyMMddHH form, e.g. at hour H today it names hour
        // H of yesterday, and it doubles as the once-per-hour marker.
        String key = DateUtil.dateToString(cdr.getTime(), "yyyyMMddHH");
        if (key.equals(this.currentKey)) {
          return;
        } else {
          this.currentKey = key;
          ActionType[] types = actionTypes;
          int length = types.length;

          for (int i = 0; i < length; ++i) {
            ActionType type = types[i];
            String doingKey = this.buildDoingKey(type, -24);
            int offset = 0;

            // Up to 100 scan rounds per action type. A round that deleted something, or failed,
            // scans again, and the first empty round stops the loop.
            while (offset++ < 100) {
              ScanOptions.ScanOptionsBuilder options = null;
              Cursor cursor = null;

              try {
                options = ScanOptions.scanOptions().count(100);
                cursor = (Cursor) this.redisTemplate.boundHashOps(doingKey).scan(options.build());
                int executed = 0;

                while (cursor.hasNext()) {
                  ++executed;
                  Map.Entry<String, Object> entry = (Map.Entry) cursor.next();
                  String key2 = entry.getKey().toString();
                  this.redisTemplate.boundHashOps(doingKey).delete(key2);
                  logger.error("CLEAR: " + doingKey + " = " + key2);
                }

                if (executed != 0) {
                  continue;
                }
              } catch (Exception e) {
                e.printStackTrace();
                continue;
              } finally {
                if (cursor != null) {
                  cursor.close();
                }

              }
              break;
            }
          }

        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  private void retryFailedRequests() {
    // Retries doing entries left in the hash from two hours ago. markDoing stores retryTimes+1, so
    // a value above 3 is dropped; this allows at most three retries per request.
    try {
      ActionType[] types = actionTypes;
      int length = types.length;

      for (int i = 0; i < length; ++i) {
        ActionType type = types[i];
        String doingKey = this.buildDoingKey(type, -2);
        Cursor cursor = null;

        try {
          ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions().count(20L);
          cursor = this.redisTemplate.boundHashOps(doingKey).scan(options.build());

          while (cursor.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) cursor.next();
            String key = entry.getKey().toString();
            // The retry request carries only the action type, report id, doing key and retry
            // count; it has no handle or user, so the ajax writes go under empty user keys.
            HtmlProcessRequest req = new HtmlProcessRequest();
            req.setActionType(type);
            req.setRedisDoingKey(doingKey);
            req.setReportId(key);
            if (entry.getValue() instanceof Integer) {
              int retryTimes = (Integer) entry.getValue();
              req.setRetryTimes(retryTimes);
              if (retryTimes > 3) {
                this.clearDoing(req);
              } else {
                RedisLock lock = null;
                if (this.systemService != null) {
                  lock = this.systemService
                      .getRedisLock(RedisConstants.REDIS_REDO_PREFIX + doingKey + ":" + key);
                }

                // A non-blocking Redis lock per hash entry lets only one worker retry a given
                // entry; without a system service nothing is retried.
                if (lock != null && lock.lockNow()) {
                  HtmlReportProcessor.logger.warn(lock.getLockName());

                  try {
                    this.process(req);
                    if (this.systemService != null) {
                      this.systemService.incrementStatIndex(req.getActionType().toString() + ":Done");
                    }
                  } catch (Throwable e) {
                    e.printStackTrace();
                    if (this.systemService != null) {
                      this.systemService.incrementStatIndex(req.getActionType().toString() + ":Error");
                    }
                  } finally {
                    // process() moved the request's doing key to the current hour, so the old key
                    // is restored to remove the original entry as well.
                    req.setRedisDoingKey(doingKey);
                    this.clearDoing(req);
                    lock.unlock();
                  }
                }
              }
            } else {
              // Entries whose value is not an Integer are dropped without a retry.
              this.clearDoing(req);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }

        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    this.cleanExpiredCache();
  }

  private void runPostLoop() {
    // Post worker. It drains cache clears, then pops the post queue and then the XBRL-to-DB queue,
    // each with a one-second wait, and runs the retry and purge scans during idle periods.
    try {
      Thread.currentThread().setName("HtmlPost-" + this.pendingCount);
    } catch (Throwable ex) {
    }

    Session session = null;
    boolean exists = TransactionSynchronizationManager.hasResource(this.sessionFactory);
    if (!exists) {
      session = this.sessionFactory.openSession();
      try {
        TransactionSynchronizationManager
            .bindResource(this.sessionFactory, new SessionHolder(session));
      } catch (IllegalStateException e) {
        // 已绑定
        if (!e.getMessage().startsWith("Already")) {
          throw e;
        }
      }
    } else {
      session = ((SessionHolder) TransactionSynchronizationManager.getResource(this.sessionFactory))
          .getSession();
    }

    try {
      ListOperations<String, String> listOperations = this.redisTemplate.opsForList();
      int pauseCount = 0; // 空闲检测计数
      while (true) {
        if (!this.isRunning()) {
          HtmlReportProcessor.logger.warn(this.name() + " thread closed.");
          break;
        }
        synchronized (cacheClearRequests) {
          if (cacheClearRequests.size() > 0) {
            try {
              this.processCacheClearRequests();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }

        try {
          String message = listOperations.rightPop(RedisConstants.REDIS_POST_QUEUE, 1L, TimeUnit.SECONDS);
          if (message == null) {
            // 查看是否还有报告入库队列等待处理.
            message = listOperations.rightPop(RedisConstants.REDIS_XBRL2DB_QUEUE, 1L, TimeUnit.SECONDS);
          }
          if (message == null) {
            // pauseCount rises on each idle round and is not reset by messages, so the retry scan
            // runs on every eleventh idle round.
            if (++pauseCount > 10) {
              try {
                pauseCount = 0;
                this.retryFailedRequests();
              } catch (Throwable e) {
                e.printStackTrace();
              }
            }

          }
          if (message == null) {
            message = listOperations.rightPop(RedisConstants.REDIS_POST_QUEUE, 1L, TimeUnit.SECONDS);
          }

          if (message != null) {
            // fastParse reads the request JSON here, while the validate loop uses readValue.
            HtmlProcessRequest req = JSonHelper.fastParse(message, HtmlProcessRequest.class);
            try {
              System.out.println(req.getHandle() + " " + req.getActionType());
              logger.info(req.getHandle() + " " + req.getActionType() + " ...");
              this.process(req);
              logger.info(req.getHandle() + " " + req.getActionType() + " end");
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(req.getActionType().toString() + ":Done");
              }
            } catch (Throwable e) {
              e.printStackTrace();
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(req.getActionType().toString() + ":Error");
              }
            }
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    } finally {
      if (!exists) {
        TransactionSynchronizationManager.unbindResource(this.sessionFactory);
        if (session != null) {
          try {
            session.close();
          } catch (Throwable e) {
          }
        }
      }
    }

  }

	private void processCacheClearRequests() {
		// Drains the pending requests; the caller holds the cacheClearRequests lock. An empty
		// value clears a whole cache, and any other value evicts by path prefix; the importer's
		// cache of the same type is cleared as well.
		String params;
		for (Map.Entry<CacheType, String> kv : cacheClearRequests.entrySet()) {
			CacheType type = kv.getKey();
			params = (!StringUtils.isEmpty(kv.getValue())) ? kv.getValue() : null;
			if (this.reportImport != null)
				this.reportImport.clearCache(type, params);

			switch (type) {
			case TAXONOMY:
				if (params == null)
					this.taxonomySetCache.clear();
				else
					evictTaxonomies(params);
				break;
			case TEMPLATE:
			// Template and report clears also drop the importer, Data2Db and recognizer caches in
			// full, whatever the prefix.
			case REPORT:
				if (params == null) {
					this.pageMapsCache.clear();
					this.documentMappingCache.clear();
					this.xmtTemplateCache.clear();
					this.processorCache.clear();
					this.templateConfigCache.clear();
					this.templatePagesCache.clear();
					this.dynamicPageMapsCache.clear();
					this.pageLinkedMapsCache.clear();
					this.wordDocumentCache.clear();
				} else
					evictCaches(params);

				if (this.reportImport != null)
					this.reportImport.doClearCache();

				Data2DbProcessor.doClearCache();
				Recognizer.doClearCache();
				break;
			case XBRL_RESOURCE:
				if (params == null) {
					this.inputSourceCache.clear();
				} else
					evictInputSources(params);
				// Resource clears always clear the XdbProcessor mapping cache, whatever the
				// prefix.
				XdbProcessor.clearMappingCache("");
				break;
			case RULELEVELCENTER:
				this.reloadRuleLevelCenter();
				break;
			}
		}
		cacheClearRequests.clear();
	}

	private void reloadRuleLevelCenter() {
		// The center is set to null first. With no rule-level service it stays null; when reading
		// the levels fails, an empty center is installed.
		try {
			this.ruleLevelCenter = null;
			if (this.ruleLevelService == null)
				return;

			RuleLevelCenter rlc = new RuleLevelCenter();
			this.ruleLevelCenter = rlc;

			List<XdbRuleLevel> list = null;
			try {
				list = this.ruleLevelService.find();
			} catch (Throwable ex) {
				list = null;
			}

			if (list != null && list.size() > 0) {
				List ls = new ArrayList();
				for (XdbRuleLevel v : list) {
					ls.add(v.createImage());
				}
				rlc.setRuleLevels(ls);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	RuleLevelCenter getRuleLevelCenter() {
		// A center is loaded once and then kept, even when empty, until a RULELEVELCENTER clear
		// reloads it.
		if (this.ruleLevelCenter == null) {
			if (this.ruleLevelService == null)
				return null;

			this.reloadRuleLevelCenter();
		}

		return this.ruleLevelCenter;
	}

	public void startup() {
		// Re-enables the worker loops after stop; a server shutdown still overrides the flag in
		// isRunning.
		synchronized (this) {
			this.checkEnabled = true;
		}
	}

	public void stop() {
		synchronized (this) {
			this.checkEnabled = false;
		}
	}

	void saveAutoReviewResults(HtmlProcessContext context, String reportId, ItemExpressionRegistry registry, HtmlReport report, ValidateResult result) {
		// Turns validation messages and review-point expressions into one 是 (yes), 否 (no) or 不适用
		// (not applicable) value with a comment per item, then syncs them with the stored values:
		// it updates changed rows, inserts new ones and deletes rows no longer produced.
		Map<String, CrRuleValue> crValures = this.ruleValueService.findAutoReviewByReportId(reportId);
		Map<String, CrRuleValue> newValues = new HashMap<String, CrRuleValue>();

		CrRuleValue v;
		String comment, itemId, value;
		Boolean isTrue;
		StringBuilder sb = new StringBuilder();
		if (result.getErrorRules() != null) {
			for (Map.Entry<String, List<XbrlMessage>> e : result.getErrorRules().entrySet()) {
				itemId = e.getKey();
				sb.setLength(0);
				isTrue = null;
				for (XbrlMessage msg : e.getValue()) {
					String t = msg.getMessage();
					String trueValue = null;
					// the message may be prefixed with "是==>" or "否==>"
					int pos = ((t == null) ? -1 : t.indexOf("==>"));
					if (t == null || pos == -1) {
					} else {
						trueValue = t.substring(0, pos).trim();
						t = t.substring(pos + 3).trim();

						// Verdicts combine so that any 否 wins. For example, messages "是==>A" and
						// an Error "B" end as 否 with the comment "A" CRLF "B".
						if ("是".equals(trueValue))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
						else if ("否".equals(trueValue))
							isTrue = Boolean.FALSE;
					}

					if (trueValue == null) {
						switch (msg.getLevel()) {
						case Fatal:
						case Error:
						case Debug: {
							trueValue = "否";
							isTrue = Boolean.FALSE;
							break;
						}
						case Info:
							trueValue = "是";
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
							break;
						}
					}

					// A message text of "OK" adds nothing to the comment.
					if ("OK".equals(t))
						t = "";

					if (sb.length() != 0 && !StringUtils.isEmpty(t))
						sb.append("\r\n");
					sb.append(t);
				}

				comment = sb.toString();
				v = new CrRuleValue();
				v.setReportId(reportId);
				v.setItemId(itemId);
				v.setUserId("0");
				v.setItemComment(comment);
				v.setItemValue((isTrue == null) ? "不适用" : (isTrue ? "是" : "否"));
				newValues.put(itemId, v);
			}
		}

		if (registry != null && !registry.isEmpty()) {
			// Review-point expressions return 是, 否 or 不适用, either alone or as "value==>comment"; a
			// bare value leaves no comment.
			Map<String, String> map = registry.evaluateAll(context.getInstance());
			if (map != null) {
				for (Map.Entry<String, String> e : map.entrySet()) {
					itemId = e.getKey();
					String errorString = e.getValue();
					comment = e.getValue();

					int pos = ((errorString == null) ? -1 : errorString.indexOf("==>"));
					isTrue = null;
					if (errorString == null || pos == -1) {
						if ("是".equals(comment)) {
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
							comment = null;
						} else if ("否".equals(comment)) {
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.FALSE;
							comment = null;
						} else if ("不适用".equals(comment)) {
							isTrue = null;
							comment = null;
						}
					} else {
						value = errorString.substring(0, pos).trim();
						comment = errorString.substring(pos + 3).trim();

						if ("是".equals(value))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.TRUE;
						else if ("否".equals(value))
							isTrue = (isTrue != null) ? isTrue.booleanValue() : Boolean.FALSE;
						else if ("不适用".equals(value))
							isTrue = null;
					}

					v = newValues.get(itemId);
					if (v == null) {
						v = new CrRuleValue();

						value = (isTrue == null) ? "不适用" : (isTrue ? "是" : "否");
						v.setReportId(reportId);
						v.setItemId(itemId);
						v.setUserId("0");
						v.setItemComment(comment);
						v.setItemValue(value);
						newValues.put(itemId, v);
					} else {
						value = v.getItemValue();
						Boolean vt = "是".equals(value) ? Boolean.TRUE : ("否".equals(value) ? Boolean.FALSE : null);
						// When an item already has a verdict from the messages, 是 keeps that
						// verdict and 否 overrides it to 否, and the comments are joined with CRLF.
						if (isTrue == Boolean.TRUE) {
							vt = (vt != null) ? vt : isTrue;
						} else if (isTrue == Boolean.FALSE)
							vt = Boolean.FALSE;

						if (!StringUtils.isEmpty(comment)) {
							if (!StringUtils.isEmpty(v.getItemComment()))
								comment = new StringBuilder(v.getItemComment()).append("\r\n").append(comment).toString();
							v.setItemComment(comment.toString());
						}

						value = (vt == null) ? "不适用" : (vt ? "是" : "否");
						v.setItemValue(value);
					}
				}
			}
		}

		// 更新或新增
		for (CrRuleValue tmp : newValues.values()) {
			itemId = tmp.getItemId();
			v = crValures.get(itemId);

			if (v != null) {
				crValures.remove(itemId);

				if (v.isEqual(tmp))
					continue;

				v.setItemValue(tmp.getItemValue());
				v.setItemComment(tmp.getItemComment());
				this.ruleValueService.save(v);
			} else {
				v = tmp;
				// New rows get ids from the cr_rule_value sequence of the identifier service.
				v.setValueId(Long.toString(this.identifierService.getNextId("cr_rule_value")));
				this.ruleValueService.save(v);
			}
		}

		// 删除数据库中却不在自动规则中的数据
		for (CrRuleValue tmp : crValures.values()) {
			// Stored values for items that produced nothing this time are deleted.
			this.ruleValueService.delete(tmp);
		}
	}

	@Override
	public boolean isRunning() {
		// A server shutdown stops every loop regardless of startup or stop.
		synchronized (this) {
			if (getServerContext().isShutdown())
				return false;

			return this.checkEnabled;
		}
	}

	public void clearCache(CacheType cache) {
		// Queues a full clear of the given cache; a null type is ignored.
		if (cache == null)
			return;
		synchronized (this.cacheClearRequests) {
			this.cacheClearRequests.put(cache, "");
		}
	}

	public void clearCache(CacheType cache, String params) {
		if (cache == null)
			return;
		synchronized (this.cacheClearRequests) {
			// A null prefix is stored as "", which means a full clear.
			this.cacheClearRequests.put(cache, (params == null) ? "" : params);
		}
	}

	public void close() throws IOException {
		// Stops the loops and clears six of the caches and the importer. The outline,
		// page-control, page-link, Word, input-source, recognizer and plugin caches keep their
		// entries.
		this.checkEnabled = false;
		this.taxonomySetCache.clear();
		this.documentMappingCache.clear();
		this.pageMapsCache.clear();
		this.xmtTemplateCache.clear();
		this.templateConfigCache.clear();
		this.processorCache.clear();
		if (this.reportImport != null)
			this.reportImport.clear();

		logger.warn(this.name() + " closed.");
	}

	private static boolean isInsideFolder(String dir, File file) throws IOException {
		// Compares canonical paths with a trailing separator, so "/a/tmp2/x" is not inside
		// "/a/tmp", and "../" parts are resolved before the test.
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private HtmlProcessResponse handleValidateRequest(HtmlProcessRequest request) throws IOException {
		// ImportAndValidate: the import must succeed before validation runs; an error or null
		// import result is returned as is.
		HtmlProcessResponse ret = null;
		ret = this.importReport(request, null);

		if (ret == null || ret.getCode() == HtmlProcessResponse.ERR)
			return ret;

		return this.doValidate(request, null);
	}

	private void handleRecognitionRequest(HtmlProcessRequest request) {
		// ConvertXbrl handler. It exports the XBRL file, places it in data/tmp, runs the
		// recognizer configuration on it, saves the recognition info and validation messages, and
		// reports to the user.
		HtmlProcessResponse ret = new HtmlProcessResponse();
		try {
			Object obj = this.doExportXbrl(request);
			if (!(obj instanceof HtmlProcessResponse))
				return;
			HtmlProcessResponse htmlRet = (HtmlProcessResponse) obj;
			if (htmlRet.getCode() == HtmlProcessResponse.ERR)
				return;
			// The export's download entry names the temporary file; the report id is taken from
			// it.
			HtmlProcessResponse.FileDownload fu = htmlRet.getFile();
			String reportId = fu.getReportId();
			CrReport report = this.reportService.getById(reportId);
			String dataPath = ReportUtil.getDataPath(report);
			String tmpDir = StorageGate.makePath(dataPath, "tmp");
			String tmpPath = tmpDir + File.separator;
			String fromFile = StorageGate.makePath(tmpDir, fu.getUuidFile());
			String toFile = fu.getFileName();

			File f = new File(fromFile);
			String recFileName = "";
			if (!f.exists()) {
				ret.setHandle(request.getHandle());
				ret.setCode(HtmlProcessResponse.ERR);
				ret.setMessage("实例文档不存在");

				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
				return;
			}
			if (StringUtils.endsWithIgnoreCase(fromFile, ".zip")) {
				// A zip gives up its first .xml entry. Any other file is moved under its
				// URL-decoded download name, which must stay inside tmp.
				recFileName = unzipXmlEntry(fromFile, tmpPath);
			} else {
				recFileName = HttpUtility.decodeURIComponent(toFile);
				File tmpFile = new File(tmpPath + recFileName);
				if (!isInsideFolder(tmpDir, tmpFile))
					throw new IOException("invalid file name: " + recFileName);
				if (tmpFile.exists()) {
					FileUtils.forceDelete(tmpFile);
				}
				FileUtils.moveFile(f, tmpFile);
			}

			String configFilePath = request.getFileName();
			// The config comes from the request's file name, or else sse-recognizer.config.xml in
			// the template folder.
			if (StringUtils.isEmpty(configFilePath))
				configFilePath = StorageGate.makePath(getReportRootPath(report), "sse-recognizer.config.xml");
			File ff = new File(configFilePath);
			if (!ff.exists()) {
				ret.setHandle(request.getHandle());
				ret.setCode(HtmlProcessResponse.ERR);
				ret.setMessage("sse-recognizer.config.xml 不存在");

				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
				return;
			}
			Recognizer rec = new Recognizer(configFilePath);
			List<ConvertXbrl> infos = this.ruleValueService.findInfo(reportId);
			ConvertXbrl info = new ConvertXbrl();
			// The CFAE parameter points at tmp/newFile, and XBRL2XBRL_ACTION is set to the same
			// name.
			rec.addParameter("CFAE", StorageGate.makePath(tmpDir, "newFile"));
			// An existing info row for the report makes this an update and passes on its specified
			// entry and negated concepts.
			if (infos != null && infos.size() > 0) {
				info.setUpdate(true);
				ConvertXbrl it = infos.get(0);
				if (it.getPeopleEntrance() != null)
					rec.addParameter("SPECIFIED_ENTRY_URI", it.getPeopleEntrance());
				if (it.getAntielement() != null)
					rec.addParameter("SPECIFIED_NEGATED_CONCEPTS", it.getAntielement());
			}
			rec.addParameter("XBRL2XBRL_ACTION", "CFAE");
			RecognitionResult result = rec.process(tmpPath + recFileName);
			Object orNum = result.getProcessResult("OBSAVEX_FACT_COUNT");
			Object orEntry = result.getProcessResult("CANDIDATE_ENTRY_URIS");
			Object systemProcessMessage = result.getProcessResultAsString("PROCESS_MESSAGE");
			String antielement = result.getProcessResultAsString("RULE_NEGATED_CONCEPTS");
			String xbrlValidMsg = result.getProcessResultAsString("TARGET_XBRL_VALIDATE_MESSAGE");
			String dataConflictCount = result.getProcessResultAsString("DATA_PERIOD_0101_CONFLICT_COUNT");
			String dataConflictMsg = result.getProcessResultAsString("DATA_PERIOD_0101_CONFLICT_MSG");
			info.setReportId(reportId);
			this.saveValidateResult(report, result.getProcessResult("TARGET_XBRL_VALIDATE_OBJECT"));
			try {
				if (orNum != null) {
					info.setNonStandardNum(orNum.toString());
				}
				if (orEntry != null) {
					info.setSystemEntrance(orEntry.toString());
				}
				// A validation message of "ok" (in any case) marks recognition as passed ("0") and
				// deletes the old validation info; anything else marks it "1".
				if ("ok".equalsIgnoreCase(xbrlValidMsg)) {
					info.setIsRecOk("0");
					this.ruleValueService.deleteValidateInfo(report.getId());
				} else
					info.setIsRecOk("1");
				info.setFileName(recFileName);
				info.setProcessMessage((String) systemProcessMessage);
				info.setDataPeriodConflictCount(dataConflictCount);
				info.setDataPeriodConflictMsg(dataConflictMsg);
				info.setMessages(xbrlValidMsg);
				info.setAntielement(antielement);
				this.ruleValueService.saveInfo(info);
			} catch (Exception e) {
				e.printStackTrace();
				ret.setHandle(request.getHandle());
				ret.setCode(HtmlProcessResponse.ERR);
				ret.setMessage("入库异常" + e.getMessage());
				String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
				this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
				return;
			}

			String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(htmlRet));
			this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
			ret.setHandle(request.getHandle());
			ret.setCode(HtmlProcessResponse.ERR);
			ret.setMessage("识别入口文件发生异常!" + e.getMessage());
			String userKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			this.redisTemplate.boundHashOps(userKey).put(request.getHandle(), toJson2(ret));
			this.redisTemplate.expire(userKey, 5, TimeUnit.MINUTES);
		}
	}

    private void saveValidateResult(CrReport report, Object messages) {
        // Rewrites the report's validation result file from recognizer messages. The old file is
        // always deleted first; missing or non-list messages stop there.
        String resultFile = ReportUtil.getValidateRusultFile(report);
        File file = new File(resultFile);
        if (file.exists()) {
            file.delete();
        }

        if (messages == null || (messages instanceof List<?>) == false)
            return;
        List<XbrlMessage> vms = (List<XbrlMessage>) messages;

        ValidateResult result = new ValidateResult();
        result.traceErrorTags(true);

        for (XbrlMessage msg : vms) {
            result.addError(msg, null);
        }

        // Error tags are saved as validation info, and each tag is mapped to the pages whose
        // controls contain it, as in doValidate.
        if (result.getErrorTags() != null && result.getErrorTags().size() > 0) {
            this.ruleValueService.saveValidateInfo(result, report.getId(), this.identifierService);

            // Errors, all pages
            String pageFile = StorageGate.makePath(getReportRootPath(report), "Normal.page");
            Map<String, Set<String>> pageMap = this.loadTemplatePageControls(pageFile); // 加载页面映射关系
            Map<String, Set<String>> cMap = new HashMap<>();

            // 报错页签
            for (String errorTag : (Set<String>) (Set) result.getErrorTags()) {
                for (Map.Entry<String, Set<String>> entry : pageMap.entrySet()) {
                    Set<String> ov = entry.getValue();
                    if (ov.contains(errorTag)) {
                        String key = entry.getKey(); // pageId
                        Set<String> set = cMap.get(key);
                        if (set == null) {
                            set = new HashSet<>();
                            cMap.put(key, set);
                        }
                        set.add(errorTag);
                    }
                }
            }
            // 记录出错的页签
            result.getRoot().setErrorPages(cMap.size() > 0 ? cMap : null);
        }

        String errorText = result.toJson();

        int errorCount = 0;
        String txt = errorText;
        String SEPARATOR = "\"errorCount\":";
        // The counts are read from the JSON text, e.g. ...,"errorCount":12,"warningCount":0} gives
        // 12 and 0, by reading up to the next ',', '}' or space.
        int p = txt.indexOf(SEPARATOR);
        if (p >= 0) {
            txt = txt.substring(p + SEPARATOR.length());
            p = StringUtils.indexOfAny(txt, new char[] {',', '}', ' '});
            if (p > 0)
                errorCount = Integer.valueOf(txt.substring(0, p));
        }

        int warningCount = 0;
        txt = errorText;
        SEPARATOR = "\"warningCount\":";
        p = txt.indexOf(SEPARATOR);
        if (p >= 0) {
            txt = txt.substring(p + SEPARATOR.length());
            p = StringUtils.indexOfAny(txt, new char[] {',', '}', ' '});
            if (p > 0)
                warningCount = Integer.valueOf(txt.substring(0, p));
        }

        // errorInfo is updated when errors exist or when the stored value is not "0", so a clean
        // result resets an earlier count to "0".
        if (errorCount > 0 || "0".equals(report.getErrorInfo()) == false) {
            report.setErrorInfo(String.valueOf(errorCount));
            this.reportService.update(report);// 更新错误信息
        }

        // The result file is written only when errors or warnings exist; otherwise the deleted
        // file stays gone.
        if (errorCount > 0 || warningCount > 0) {
            File dataFolder = new File(ReportUtil.getDataPath(report));
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            String fullResultFile = ReportUtil.getValidateRusultFile(report);
            try {
                BufferedWriter bw =
                        new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullResultFile), "UTF-8"));
                bw.write(errorText);
                bw.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压实例文档
     * 
     * @param filename
     * @param folder
     * @return 返回解压后的文件名(不含路径)
     */
    private String unzipXmlEntry(String filename, String folder) throws IOException {
        // Extracts the first .xml entry into the folder, dropping its directory part (e.g.
        // "d/s/a.xml" becomes "a.xml"). It schedules deletion after six minutes and then deletes
        // the source zip; with no .xml entry it returns null and leaves the zip in place.
        ZipStream zip = new ZipStream(filename);
        Iterator<?> entries = zip.getEntries().iterator();
        String fileName;
        // 取第一个xml文件; 没有时返回null
        do {
            if (!entries.hasNext()) {
                return null;
            }
            fileName = (String) entries.next();
        } while (!StringUtils.endsWithIgnoreCase(fileName, ".xml"));

        InputStream is = zip.getEntry(fileName);
        if (fileName.lastIndexOf("/") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        String out = StorageGate.makePath(folder, fileName);
        File f = new File(out);

        /*
         * 自动创建父级目录
         */
        File f2 = new File(f.getParent());
        if (!f2.exists()) {
            f2.mkdirs();
        }

        FileOutputStream fileOutputStream = null;
        try {
            serverContext.deleteWhen(out, 6, TimeUnit.MINUTES);
            fileOutputStream = new FileOutputStream(out);
            BufferedOutputStream outputStream2 = new BufferedOutputStream(fileOutputStream);
            IOUtil.copyCompletely(is, outputStream2);
            outputStream2.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 只有在该流不为空的情况下才进行关闭操作
            if (fileOutputStream != null) {
                try {
                    // 确保文件流是被关闭的
                    fileOutputStream.close();
                } catch (IOException e) {
                    // 关闭文件流出现的异常
                    e.printStackTrace();
                }
            }
        }
        if (new File(filename).exists()) {
            new File(filename).delete();
        }
        return fileName;
    }

    /**
     * 清除报告数据目录中的json文件并重新初始化报告
     * 
     * @param report
     */
    private void initReportData(CrReport report) {
        // 删除数据目录中的json文件
        String dataPath = ReportUtil.getDataPath(report);
        // Deletes the JSON page files directly in the data folder, with no subfolders, then
        // reinitializes the report through the report service without override; initialization
        // errors are only printed.
        File dataFolder = new File(dataPath);
        File[] fs = dataFolder.listFiles();
        if (fs != null) {
            for (File f : fs) {
                if (f.isFile() && f.getName().endsWith(".json")) {
                    f.delete();
                }
            }
        }

        QViewParams params = new QViewParams();
        params.setReportType(report.getTemplateId().getReportType().getId());
        params.setReportEndDate(report.getEndDate());
        params.setCompId(report.getCompId());
        params.setOverride(false);
        params.setStockCode(report.getStockCode());
        params.setStockId(report.getStockCode());

        DefaultUser.findOpUser(params);
        try {
            this.reportService.initReport(report, params);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 导入及验证过程, 结果写入Redis
     */
    private HtmlProcessResponse processAndCache(HtmlProcessRequest request) throws IOException {
        // ImportValidate2DB handler. It resets the data of an existing report when the upload file
        // exists, imports, and then validates either the imported XBRL instance (NO_JSON) or the
        // pages. Every outcome is written to the ajax hash.
        String redisKey = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
        ReportContext rc = new ReportContext();

        CrReport report = this.reportService.getById(request.getReportId());
        if (report != null) {
            rc.report = report;

            /*
             * 上传成功时开始初始化reportdata文件
             */
            File f = new File(request.getFileName());
            if (f.isFile() && f.exists()) {
                this.initReportData(report);
            }
        }

        this.updatePageContent(report);

        /*
         * 上传成功时开始处理实例文档
         */
        HtmlProcessResponse response = importReport(request, rc);
        if (response == null || response.getCode() == HtmlProcessResponse.ERR) { // 出错
            this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(response));
            this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
            return response;
        }

        rc.response = response;

        // 取实例文档成功
        XbrlInstance xbrl = (XbrlInstance) response.getAttribute("XBRL");

        CrReport tmpReport = rc.report;

        String reportRootPath = getReportRootPath(tmpReport);
        String templateFile = StorageGate.makePath(reportRootPath, "Normal_tpl.xml");
        try {
            // 加载模板及映射
            this.loadTemplate(templateFile);
            String mappingFile = StorageGate.makePath(reportRootPath, "Normal.map");
            DocumentMapping documentMapping = this.loadMapping(mappingFile);

            /*
             * 将template.ini中的配置应用到映射DocumentMapping
             */
            IniReader configIni = this.loadTemplateConfig(StorageGate.makePath(reportRootPath, "template.ini"));
            // Loads template, mapping and config only to fill the caches and apply the config
            // before validation; failures are rethrown as IOException.
            this.applyTemplateConfig(configIni, documentMapping);
        } catch (Exception e) {
            throw new IOException(e);
        }

        if (xbrl != null) {
            boolean noJson = response.getBoolean("NO_JSON", false);
            if (noJson) { // XBRL导入
                try {
                    CrReport reportX = tmpReport;
                    if (reportX.getActionType() == null) {
                        reportX.setActionType(2);
                        this.reportService.saveOrUpdate(reportX);
                    } else {
                        int val = (int) reportX.getActionType();
                        int e = 2;
                        // Action-type bit 2 marks an XBRL import. For example, 1 becomes 1|2 = 3
                        // here, and the page branch below turns 3 back into 3^2 = 1.
                        if ((val & e) != e) {
                            reportX.setActionType((val | e)); // combo add
                            this.reportService.saveOrUpdate(reportX);
                        }
                    }
                    // 2. validate action
                    rc.xbrlInstance = xbrl;

                    // The imported instance is validated directly with its own DTS, and that
                    // result is the final answer.
                    response = this.processValidateRequest(request, rc);
                    this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(response));
                    this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
                    return response;
                } catch (Throwable t) {
                    t.printStackTrace();

                    response.setCode(HtmlProcessResponse.ERR);
                    response.setMessage("执行实例文档校验和入库是发生异常，请联系业务支持！" + t.getMessage());

                    this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(),
                            JSonHelper.fromObject(response));
                    this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
                    return response;
                }
            } else // "*.htm"
            {
                /*
                 * 一般的校验性导入 ■ 移除 VALIDATE action.
                 */
                CrReport reportX = tmpReport;
                if (reportX.getActionType() != null) {
                    int val = (int) reportX.getActionType();
                    int e = 2;
                    if ((val & e) == e) {
                        reportX.setActionType((val ^ e)); // combo remove
                        this.reportService.saveOrUpdate(reportX);
                    }
                }

            }
        } // end of "xbrl != null"

        // The page path, or an import without an instance, validates through doValidate and copies
        // the upload's file input onto the result.
        HtmlProcessResponse r = this.doValidate(request, null);

        r.setFileInput(response.getFileInput());

        this.redisTemplate.boundHashOps(redisKey).put(request.getHandle(), JSonHelper.fromObject(r));
        this.redisTemplate.expire(redisKey, 5, TimeUnit.MINUTES);
        return r;
    }

    /*
     * 出错时将异常信息写入Redis, 并始终发送通知
     */
    private HtmlProcessResponse processSafely(HtmlProcessRequest request) throws IOException {
        // DirectFile handler. Any failure becomes an error JSON under the response prefix plus the
        // handle for five minutes, and the handle is always published, so waiting clients wake up.
        try {
            return this.processAndValidate(request);
        } catch (Throwable t) {
            HtmlProcessResponse ret = new HtmlProcessResponse();
            ret.setHandle(request.getHandle());
            ret.setCode(HtmlProcessResponse.ERR);
            ret.setMessage("导入及验证过程中发生异常: " + t.getMessage());

            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();
            this.redisTemplate.boundValueOps(respKey).set(toJson2(ret), 5, TimeUnit.MINUTES);

            t.printStackTrace();
        } finally {
            // 通知
            this.redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
        }
        return null;
    }

    private HtmlProcessResponse processAndValidate(HtmlProcessRequest request) throws IOException {
        ReportContext rc = new ReportContext();
        // Imports, then validates with a shared ReportContext. Each outcome is stored under the
        // response prefix plus the handle, and the direct service, when present, records
        // successful validations.
        HtmlProcessResponse ret = this.importReport(request, rc);
        if (ret != null && ret.getCode() == HtmlProcessResponse.ERR) {
            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();

            this.redisTemplate.boundValueOps(respKey).set(toJson2(ret), 5, TimeUnit.MINUTES);
            return ret;
        }

        HtmlProcessResponse ret1 = null;
        String message = null;
        try {
            ret1 = this.doValidate(request, rc);
        } catch (Throwable t) {
            t.printStackTrace();
            message = t.getMessage();
        }

        if (ret1 != null) {
            if (ret1.getCode() == HtmlProcessResponse.ERR) {
                String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                        .toString();
                this.redisTemplate.boundValueOps(respKey).set(toJson2(ret1), 5, TimeUnit.MINUTES);
            } else {
                // 报表直连功能:保存校验结果
                if (reportDirectService != null) {
                    Object obj = ret1.getAttribute("dataValidate");
                    // A missing dataValidate attribute counts as valid.
                    boolean dataValidate = obj != null ? XmlBoolean.valueOf(obj) : true;
                    reportDirectService.saveDirectResult(request, rc.report, dataValidate, rc.validateResult);
                }

                String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                        .toString();
                this.redisTemplate.boundValueOps(respKey).set(toJson2(ret1), 5, TimeUnit.MINUTES);
            }
            return ret1;
        } else {
            HtmlProcessResponse response = new HtmlProcessResponse();
            response.setHandle(request.getHandle());
            response.setCode(HtmlProcessResponse.ERR);
            response.setMessage("验证时发生异常，无验证结果: " + message);

            String respKey = new StringBuilder(RedisConstants.REDIS_RESPONSE_PREFIX).append(request.getHandle())
                    .toString();
            this.redisTemplate.boundValueOps(respKey).set(toJson2(response), 5, TimeUnit.MINUTES);
            return response;
        }
    }

    void applyTemplateConfig(IniReader configIni, DocumentMapping documentMapping) {
        // Attaches template.ini to a mapping once. A mapping that already carries a config returns
        // early, so save-nils and concept labels apply only when the config is first attached to
        // that mapping.
        if (configIni == null || documentMapping == null)
            return;
        try {
            if (documentMapping.getTemplateConfig() != null)
                return;
            documentMapping.setTemplateConfig(configIni);
        } catch (Throwable t) {
            // A mapping class without setTemplateConfig only logs the problem, and the remaining
            // settings are still applied.
            logger.error("mapping.setTemplateConfig(), xbrl-word.jar is old, need 2019.02.15 version.");
        }

        // 1. Apply save-nils
        String sn = configIni.getValue("common", "save-nils");
        if (StringUtils.isEmpty(sn) == false) {
            // save-nils can only turn nil saving on; a false value leaves the mapping as it is.
            if (XmlBoolean.valueOf(sn)) {
                documentMapping.setSaveNils(true);
            }
        }

        List<String> labels = configIni.getKeys("concept_label");
        if (labels == null || labels.size() <= 0)
            return;

        Map<String, String> map = new ConcurrentHashMap<>();
        // Each non-blank entry in the concept_label section maps a concept to its trimmed
        // replacement label.
        for (String k : labels) {
            String v = configIni.getValue("concept_label", k);
            if (v == null || StringUtils.isEmpty(v.trim()))
                continue;
            map.put(k, v.trim());
        }

        if (map.size() > 0)
            documentMapping.setConceptRedefinedLabel(map);
    }

    static String buildDoingKey(ActionType actionType) {
        return buildDoingKey(actionType, 0);
    }

    static String buildDoingKey(ActionType actionType, int diffAddHours) {
        // Doing key: prefix, action name, ":" and the hour in yyyyMMddHH form shifted by the given
        // hours; e.g. -2 names the hash of two hours earlier. A null action gives "".
        if (actionType == null)
            return "";

        StringBuilder s = new StringBuilder(30).append(RedisConstants.REDIS_DOING_HANDLE_PREFIX)
                .append(actionType.name());
        s.append(":");

        Date d = new Date();
        if (diffAddHours != 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.HOUR_OF_DAY, diffAddHours);
            d = c.getTime();
        }

        String t = DateUtil.dateToString(d, "yyyyMMddHH");
        s.append(t);
        return s.toString();
    }

    String markDoing(HtmlProcessRequest request) {
        return markDoing(request, true);
    }

    /**
     * 保存 正在上传或校验等重要动作 标志到Redis.
     * 
     * @param request
     * @return 返回保存到Redis中的Key
     */
    String markDoing(HtmlProcessRequest request, boolean init) {
        // Records the report under this hour's doing hash with retryTimes+1, and sets a separate
        // time key (doing key plus report id) that expires in 60 minutes. The request keeps the
        // hash key so clearDoing removes the same entry even after the hour changes.
        if (request == null || StringUtils.isEmpty(request.getReportId()) || request.getActionType() == null)
            return null;

        String key = buildDoingKey(request.getActionType());
        if (StringUtils.isEmpty(key))
            return null;

        this.redisTemplate.boundHashOps(key).put(request.getReportId(), request.getRetryTimes() + 1);
        request.setRedisDoingKey(key);

        String valueKey = new StringBuilder(key).append(request.getReportId()).toString();
        BoundValueOperations<String, String> ops = this.redisTemplate.boundValueOps(valueKey);
        ops.set((DateUtil.dateToString(new Date(), "hh:mm:ss")));
        ops.expire(60, TimeUnit.MINUTES);
        return key;
    }

    void clearDoing(HtmlProcessRequest request) {
        // Removes the hash entry and the time key that markDoing created for this request; nothing
        // happens when no doing key was recorded.
        String key = request.getRedisDoingKey();
        if (StringUtils.isEmpty(key))
            return;

        if (request == null || StringUtils.isEmpty(request.getReportId()))
            return;

        this.redisTemplate.boundHashOps(key).delete(request.getReportId());

        String key2 = new StringBuilder(key).append(request.getReportId()).toString();
        this.redisTemplate.delete(key2);
    }

    private Response updateOfficeData(HtmlProcessRequest request) {
        // OfficeData handler. It rebuilds the report's office data on this thread up to the day
        // before the schedule's field day, or with no limit when there is no schedule, then writes
        // an empty OK response.
        HtmlProcessResponse ret = new HtmlProcessResponse();
        ret.setHandle(request.getHandle());

        String reportId = request.getReportId();
        CrReport report = this.reportService.getById(reportId);
        if (report == null) {
            ret.setHandle(request.getHandle());
            ret.setCode(HtmlProcessResponse.ERR);
            ret.setMessage("报告已删除!");

            String key = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
            this.redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(ret));
            this.redisTemplate.expire(key, 5, TimeUnit.MINUTES);
            return null;
        }

        this.updatePageContent(report);
        Date mappingToDate = null;
        if (this.reportScheduleService != null) {
            CrReportSchedule schedule = this.reportScheduleService.getById(reportId);
            if (schedule != null) {
                mappingToDate = DateUtils.addDays(schedule.getFieldDay(), -1); // 填报日-1
            }
        }

        /**
         * 主线程处理.
         */
        ReportUtil.buildOfficeData(report, mappingToDate);
        String key = new StringBuilder(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
        this.redisTemplate.boundHashOps(key).put(request.getHandle(), toJson2(ret));
        this.redisTemplate.expire(key, 5, TimeUnit.MINUTES);
        return null;
    }

    protected Map<String, Object> getParameters(IniReader ini) {
        // Section "param"
        return this.getSectionValues(ini, "param");
    }

    protected Map<String, Object> getSectionValues(IniReader ini, String section) {
        // Returns null for a missing ini or an empty section, otherwise the raw string values by
        // key.
        if (ini == null) {
            return null;
        }

        List<String> keys = ini.getKeys(section);
        if (keys == null || keys.size() == 0) {
            return null;
        }

        Map<String, Object> values = new HashMap<String, Object>();
        for (String key : keys) {
            values.put(key, ini.getValue(section, key));
        }
        return values;
    }

    /**
     * 解析表外事实信息.
     * 
     * @param request
     * @throws IOException
     */
    protected void parseOfficeFile(HtmlProcessRequest request) throws IOException {
        // Delegates to OfficeFileParseProcessor; non-IO exceptions are wrapped in IOException.
        try {
            new OfficeFileParseProcessor(this).build(request);
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected void compareReport(HtmlProcessRequest request) throws IOException {
        // Delegates to ReportCompareProcessor; non-IO exceptions are wrapped in IOException.
        try {
            new ReportCompareProcessor(this).build(request);
        } catch (IOException io) {
            throw io;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    protected void initDbRuleValidator(HtmlProcessContext context) {
        // Runs task-specific database rules when CR_TASK_RULE_MSG exists and the context has
        // XdbParams with a task id. The validator must initialize and the builder must be an
        // XbrlInstanceBuilder; any error is logged.
        try {
            if (!this.systemService.isTableExists("CR_TASK_RULE_MSG"))
                return;

            if (context == null)
                return;
            if (context.getXdbParams() == null) {
                logger.error("first init HtmlProcessContext.xdbParams");
                return;
            }
            if (StringUtils.isEmpty(context.getXdbParams().getTaskId()))
                return;

            // 1. init rule list
            TaskRuleValidator taskRuleValidator = new TaskRuleValidator();
            if (!taskRuleValidator.init(this.reportService, context)) {
                return;
            }

            // 2.first execute
            IXbrlBuilder xbrlBuilder = context.getXbrlBuilder();
            if (!(xbrlBuilder instanceof XbrlInstanceBuilder))
                return;
            taskRuleValidator.validate((XbrlInstanceBuilder) xbrlBuilder);

        } catch (Throwable e) {
            logger.error("init task rule validator: ", e);
        }
    }
	
	protected void fillResponseInfo(HtmlProcessRequest request, HtmlProcessResponse res, HtmlProcessContext ctx) {
		// Compare requests get the compared and uncompared fact ids joined with '|', e.g.
		// ["f1","f2"] gives "f1|f2".
		if (request.needCmp()) {
			IXbrlBuilder builder1 = ctx.getXbrlBuilder();
			if (builder1 instanceof XbrlInstanceBuilder) {
				XbrlInstanceBuilder builder = (XbrlInstanceBuilder) builder1;
				List<String> ids = builder.getCompareIds();
				if (ids != null) {
					res.setWhiteFactIDs(StringUtils.join(ids, '|'));
				}
				ids = builder.getNotCompareIds();
				if (ids != null) {
					res.setBlackFactIDs(StringUtils.join(ids, '|'));
				}
			}
		}
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_HTML_PROCESS_CONTEXT"))) {
			res.setAttribute(ProcessConstants.HTML_PROCESS_CONTEXT, ctx);
		}
		
		// The instance comes from the context, or from its XbrlInstanceBuilder when the context
		// has none, and is also stored on the report context when one is present.
		if (XmlBoolean.valueOf(request.getMetaValue("KEEP_XBRL_INSTANCE"))) {
			XbrlInstance inst = ctx.getInstance();
			if (inst == null) {
				IXbrlBuilder builder = ctx.getXbrlBuilder();
				if (builder instanceof XbrlInstanceBuilder) {
					inst = ((XbrlInstanceBuilder) builder).getXbrlInstance();
				}
			}
			res.setAttribute("XBRL", inst);
			if(ctx.getReportContext() != null) {
				ctx.getReportContext().setXbrlInstance(inst);
			}
		}
	}

	private HtmlProcessResponse processReport(HtmlProcessRequest request) throws IOException {
		// Xbrl2DB handler. It validates through the Word step, writes the instance, or the one
		// built from data/excel-xbrl.zip, to the database, and stores the plain text "入库已完成。"
		// rather than JSON in the ajax hash.
		Long startTime = System.currentTimeMillis();
		markDoing(request);
		String reportId = request.getReportId();
		String pageId = request.getPageId();
		CrReport crReport;
		HtmlValidateResult result = new HtmlValidateResult();

		HtmlProcessResponse res = new HtmlProcessResponse();
		crReport = reportService.getById(reportId);
		if (crReport == null) {
			ValidateResult vr = new ValidateResult();
			XbrlMessage msg = new XbrlMessage();
			msg.setMessage("报告已删除！");
			msg.setLevel(MsgLevel.Error);
			vr.addError(msg, null);
			res.setHandle(request.getHandle());
			result.setJsonResult(vr.toJson());
			res.setMessage(result.getJsonResult());

			if (!StringUtils.isEmpty(request.getUserId())) {
				String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
				redisTemplate.boundHashOps(reqKey).put(request.getHandle(), result.getJsonResult());
				redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			}
			clearDoing(request);
			return res;
		}
		//更新pagecontent
		updatePageContent(crReport);
		CrTemplate template = crReport.getTemplateId();
		String _stockCode = crReport.getStockCode();
		if(StringUtils.isEmpty(_stockCode)) {
			_stockCode = companyService.getById(crReport.getCompId()).getNeeqCode();
		}
		final String stockCode = _stockCode;
		Date endDate = crReport.getEndDate();
		final String reportTypeId = template.getReportType().getId();
		String templatePath = getReportRootPath(crReport); // 获取报告模板
		String dataPath = getReportDataPath(crReport);

		HtmlReport report = new HtmlReport();
		
		System.setProperty("duplicate-as-consistency", "true");
		if (!StringUtils.isEmpty(pageId)) {
			String lastFile = StorageGate.makePath(dataPath, pageId + ".json");
			if (!new File(lastFile).exists()) {
				ValidateResult vr = new ValidateResult();
				XbrlMessage msg = new XbrlMessage();
				msg.setMessage("当前页面无数据");
				msg.setLevel(MsgLevel.Info);
				vr.addError(msg, null);
				result.setJsonResult(vr.toJson());
				res.setHandle(request.getHandle());
				res.setMessage(result.getJsonResult());
				if (!StringUtils.isEmpty(request.getUserId())) {
					String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
					redisTemplate.boundHashOps(reqKey).put(request.getHandle(), JSonHelper.fromObject(res));
					redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
				}
			}
		}

		XmtTemplate xmtTemplate;
		DocumentMapping mapping;
		IniReader templateConfig;
		try {
			String tfile = StorageGate.makePath(templatePath, "Normal_tpl.xml");
			xmtTemplate = loadTemplate(tfile);
			tfile = StorageGate.makePath(templatePath, "Normal.map");
			mapping = loadMapping(tfile);
			tfile = StorageGate.makePath(templatePath, "template.ini");
			templateConfig = loadTemplateConfig(tfile);
			applyTemplateConfig(templateConfig, mapping);
		} catch (Exception e) {
			throw new IOException(e);
		}
		report.setMapping(mapping);
		report.setTemplate(xmtTemplate);
		TaxonomySet taxonomy = loadTaxonomy(xmtTemplate.getInstance().getActiveDts().getOfficeSchema(),
				templateConfig);
		report.setTaxonomySet(taxonomy);

		// 设置ReportSetting
		ReportSetting setting = new ReportSetting();
		java.sql.Date sqlDate = new java.sql.Date(endDate.getTime());
		setting.setReportEndDate(sqlDate.toString());
		Date startDate = reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
		if (startDate != null) {
			sqlDate = new java.sql.Date(startDate.getTime());
			setting.setReportStartDate(sqlDate.toString());
		}
		setting.setReportType(reportTypeId);
		setting.setDefaultIdentifier(stockCode);
		setting.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);

		report.setReportSetting(setting);

		XdbParams params = buildXdbParams(template, crReport);
		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(templatePath);
		ctx.setRuleLevelCenter(getRuleLevelCenter());
		ctx.setXdbParams(params);
		ctx.setXdbService(crDbService);
		ctx.setOfficalTaxonomySet(taxonomy);
		ctx.setReport(report);

		ctx.setSaveControlInfo(true); // 保存控件标签
		ctx.setCommonClean(templateConfig != null && XmlBoolean.valueOf(templateConfig.getValue("common", "clean")));

		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, request.getMetaValue("scenario"));
		fillCommentVariables(ctx);
		
		fillReportFileParams(ctx, reportId, templateConfig);

		loadHtmlPages(request, crReport, report, template, params);

		res.setHandle(request.getHandle());

		XbrlFileProcessor processor;
		processor = new XbrlFileProcessor(setting, request, res);
		processor.setDataPath(dataPath).setReportId(reportId);
		processor.setReportType(template.getReportType().getId());
		processor.setServerContext(serverContext);
		processor.setStockCode(stockCode).setStorage(ctx.getStorage());
		processor.setTemplatePath(templatePath);
		processor.setInstance(ctx.getInstance());
		processor.setProcessContext(ctx);
		setting.addWordProcessListener(processor);

		report.validateReportAfterWord(ctx);
		if(templateConfig != null) {
			try {
				String audit_report = templateConfig.getValue("common", "audit_report");
				if(!StringUtils.isEmpty(audit_report)) {
					String[] names = StringUtils.split(audit_report, "|");
					boolean hasAudit = false;
					for(String name:names) {
						if(this.reportService.hasAttachedFile(reportId, name)) {
							hasAudit = true;
							break;
						}
					}
					if(!hasAudit) {
						ValidateResult vr2 = ctx.getValidateResult();
						XbrlMessage msg = new XbrlMessage();
						msg.setLevel(MsgLevel.Warning);
						msg.setMessage("未上传会计师事务所出具的“审计报告”");
						msg.setCatalog("RULE");
						vr2.addError(msg, null);
					}
				}
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
		XbrlInstance instance = ctx.getInstance();
		if (instance == null && report.getPages().size() == 0) { // 纯xbrl
			String fn = StorageGate.makePath(dataPath, "excel-xbrl.zip");
			if(new File(fn).exists()) {
				instance = XbrlHelper.getXbrlInstance(XbrlLoader.create(taxonomy).buildInstance(
					new InputSource(fn), taxonomy));
			}
		}
		if (instance != null) {
			try {
				ProcessResult result2 = importReportWithOptions(crReport, template, instance, null, xmtTemplate, params);
				if (result2 != null && !result2.isOK()) {
					logger.error("Xbrl2DB: " + stockCode + " - " + reportId + " ==> " + result2.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Long endTime = System.currentTimeMillis();
		// Elapsed time is logged in whole seconds by integer division, e.g. 4500 ms logs "4S".
		logger.debug("CODE:" + stockCode + ",TYPE:" + reportTypeId + ",DATE:" + endDate + ",入库时间:"
				+ ((endTime - startTime) / 1000) + "S");
		String msg = "入库已完成。";
		res.setMessage(msg);
		if (!StringUtils.isEmpty(request.getUserId())) {
			String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(reqKey).put(request.getHandle(), msg);
			redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
		}
		clearDoing(request);
		return res;
	}


	private void initTypeInfoService() {
		// Builds the type service once, after all three services are set and CR_DATA_TYPE exists;
		// later calls leave an existing service alone.
		if (reportService != null && systemService != null && identifierService != null) {
			if (typeInfoService == null && systemService.isTableExists("CR_DATA_TYPE")) {
				TypeInfoServiceBuilder builder = new TypeInfoServiceBuilder(reportService);
				typeInfoService = builder.build();
			}
		}
	}

	public TypeInfoService getTypeInfoService() {
		return typeInfoService;
	}

	public Response buildReviewPoints(HtmlProcessRequest request) {
		// Errors from BuildReviewPointsProcessor are logged, written to the ajax hash and returned
		// as an error response.
		BuildReviewPointsProcessor processor = new BuildReviewPointsProcessor(this);
		try {
			return processor.build(request);
		} catch (Exception e) {
			logger.error("build review points", e);
			HtmlProcessResponse res = new HtmlProcessResponse();
			res.setHandle(request.getHandle());
			res.setHandle(request.getHandle());
			res.setCode(HtmlProcessResponse.ERR);
			res.setMessage("生成审查要点失败：" + e.getMessage());
			String reqKey = RedisConstants.REDIS_AJAX_PREFIX + request.getUserId();
			redisTemplate.boundHashOps(reqKey).put(request.getHandle(), toJson2(res));
			redisTemplate.expire(reqKey, 5, TimeUnit.MINUTES);
			return res;
		}
	}

	public ReportDirectServiceI getDirectService() {
		return reportDirectService;
	}

	public void setDirectService(ReportDirectServiceI directIoService) {
		this.reportDirectService = directIoService;
	}

	public ReportPageServiceI getPageService() {
		return reportPageService;
	}

	public void setPageService(ReportPageServiceI pageService) {
		this.reportPageService = pageService;
	}

	public void updatePageContent(CrReport report) {
		// Refreshes page content through the optional page service. A missing service or report
		// does nothing, and errors are only logged.
		if (reportPageService == null ||  report == null) {
			return;
		}
		try {
			reportPageService.updatePageContentRelocation(report);
		} catch (Throwable e) {
			logger.error(String.format("update page content [%s] [%s]", report.getId(), e.getMessage()));
		}
	}

	private void removeVanishControls(HtmlControl control) {
		// Walks children from the last index down, so removing a vanished child never shifts the
		// positions still to be visited; a vanished child is removed with its subtree, and other
		// children are searched recursively.
		if (control == null) {
			return;
		}
		if (control.hasChildren()) {
			for (int i = control.getChildren().size() - 1; i >= 0; i--) {
				HtmlControl child = control.getChildren().get(i);
				if (child.isVanish()) {
					child.remove();
				} else {
					removeVanishControls(child);
				}
			}
		}
	}
}
