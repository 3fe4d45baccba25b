package net.obsavex.cloud.word.service.report.impl;
import com.aspose.words.FontSettings;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.direct.protocol.DirectFileExceptionResponse;
import net.obsavex.cloud.html.DynamicPages;
import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.data2db.PageLinkedMaps;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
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
import net.obsavex.cloud.word.service.report.ReportDirectServiceI;
import net.obsavex.cloud.word.service.report.ReportPageServiceI;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.util.JsonHelper;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.db.storage.XdbProcessor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.ProcessType;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xml.sax.InputSource;
import system.io.IOHelper;
import system.io.Path;
import system.lang.type.TypeInfoService;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.xml.XmlBoolean;

@Transactional  
public class HtmlReportProcessor implements RedisProcessor {
	static final Charset utf8Charset = Charset.forName("UTF-8");
	private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);
	public static int AsposeVersion;

	static {
		try {
			XdbProcessor.setCheckConfigChanged(false);
			System.setProperty("java.awt.headless", "true");
		} catch (Throwable e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		// The Aspose major version is read from the name of the jar that holds FontSettings, so
		// renaming or repackaging that jar changes which branch below runs.
		String jarLocation = FontSettings.class.getProtectionDomain().getCodeSource().getLocation().toExternalForm();
		String jarName = jarLocation.toLowerCase();
		// Only names containing "aspose-word-14." or "aspose-words-19" are recognised; any other
		// jar name falls back to 14, so a newer jar still takes the static-call branch.
		if (jarName.contains("aspose-word-14.")) {
			AsposeVersion = 14;
		} else if (jarName.contains("aspose-words-19")) {
			AsposeVersion = 19;
		} else {
			AsposeVersion = 14;
		}
		logger.info(String.format("Word Version = %s", IOHelper.getFileName(jarLocation)));
		try {
			// A font setup failure is logged, not rethrown, so the class still loads and the
			// processor runs with the library's default fonts.
			if (AsposeVersion == 14) {
				FontSettings.setDefaultFontName("simsun");
				// The font folder list comes from "linux.fonts.folders" as a comma-separated
				// string; an empty or missing value leaves the library's own font search
				// unchanged.
				if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
					String folders = SystemConfig.getInstance().getString("linux.fonts.folders", "");
					if (!StringUtils.isEmpty(folders)) {
						FontSettings.setFontsFolders(StringUtils.split(folders, ","), true);
					}
				}
			} else if (AsposeVersion == 19 && (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX)) {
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
			logger.error("Aspose.Word初始化失败，系统无法正常工作", e);
		}
	}

	/**
	 * Each cache below is an LRU map wrapped for synchronized single calls, capped at 3, 4, 10 or
	 * 20 entries; the least recently used entry is evicted once the cap is reached.
	 */
	private int lastIndex = -1;
	private boolean cacheEnabled;
	private ServerContext serverContext;
	private SessionFactory sessionFactory;
	private RedisTemplate<String,String> redisTemplate;
	
	private RestTemplate restTemplate;
	
	private TypeInfoService typeInfoService;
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
    
	static final ActionType[] actionTypes = new ActionType[] 
			{                        	
            	ActionType.CommitReport4Audit,
            	ActionType.CommitReportWithVDH,
			};
	private static final TemplateConfig defaultTemplateConfig = new TemplateConfig(true);
	private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");
    private static final QName fileNameQName = IQName.get("http://www.sse.com.cn/cbm", "typedFiles");
    
	private HtmlProcessReportImport reportImport = null;
	private XdbProcessor xdbProcessor;
	@Autowired
	private CrDbServiceI crDbService;
	private HtmlReportSubProcessor subProcessor;
	private String currentKey;
	/**
	 * Only single get or put calls are synchronized; a check-then-put across two calls can still
	 * load the same entry twice under concurrent requests.
	 */
	private final Map<String, TaxonomySet> taxonomySetCache = Collections.synchronizedMap(new LRUMap<String, TaxonomySet>(3));
	private final Map<String,DocumentMapping> documentMappingCache = Collections.synchronizedMap(new LRUMap<String, DocumentMapping>(3));
	private final Map<String, PageMaps> pageMapsCache = Collections.synchronizedMap(new LRUMap<String, PageMaps>(3));
	private final Map<String,XmtTemplate> xmtTemplateCache = Collections.synchronizedMap(new LRUMap<String, XmtTemplate>(3));
	private final Map<String,TemplateConfig> templateConfigCache = Collections.synchronizedMap(new LRUMap<String, TemplateConfig>(3));
	private final Map<String, ItemExpressionRegistry> processorCache  = Collections.synchronizedMap(new LRUMap<String, ItemExpressionRegistry>(3));	
	private final Map<String, InputSource> inputSourceCache = Collections.synchronizedMap(new LRUMap<String, InputSource>(4));
	private final Map<String, Recognizer> recognizerCache= Collections.synchronizedMap(new LRUMap<String, Recognizer>(4));
	/**
	 * Keyed by IniReader instances, so hits depend on reusing the same reader object, or on
	 * IniReader's own equals.
	 */
	private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryPluginCache= Collections.synchronizedMap(new LRUMap<IniReader, UnitsRegistryPlugin>(3));
	private final Map<String, List<ITemplatePage>> templatePagesCache = Collections.synchronizedMap(new LRUMap<String, List<ITemplatePage>>(20));
	private final Map<String,PageMaps> dynamicPageMapsCache = Collections.synchronizedMap(new LRUMap<String, PageMaps>(20));
    private final Map<String,PageLinkedMaps> pageLinkedMapsCache = Collections.synchronizedMap(new LRUMap<String, PageLinkedMaps>(10));
	private final Map<String, WordDocument> wordDocumentCache = Collections.synchronizedMap(new LRUMap<String, WordDocument>(10));
	private IdentifierService identifierService;
	private volatile boolean checkEnabled = true;

	/**
	 * A ConcurrentHashMap rejects null keys and values, so clear requests must always carry a
	 * non-null type and string.
	 */
	private final Map<CacheType, String> cacheClearRequests = new ConcurrentHashMap<CacheType, String>();

	private RuleLevelCenter ruleLevelCenter;
	
	private int pendingCount;
	/**
	 * The plain constructor leaves cacheEnabled false; only the two-argument form turns caching
	 * on.
	 */
	public HtmlReportProcessor(int pendingCount) {
		this.pendingCount = pendingCount;
	}
	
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
	 * Each lock gets System.nanoTime() as its third argument, so two locks on the same key name
	 * differ in that value; redisTemplate must already be set or this throws NullPointerException.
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

	public void setSystemService(SystemService systemService) {
		this.systemService = systemService;
		// Called from all three setters (system, report and identifier services), so it runs once
		// for each of them and may see the others still null, depending on injection order.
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
		// Default-user support is fixed when the report service is injected; replacing the service
		// later recalculates it, and a null service turns it off.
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
	 * Builds the base parameters, then adds template.ini, the dynamic outline scenario and
	 * report-specific values; template.ini is read from the report's template root, for example
	 * <reportHome>/<relativePath>/template.ini.
	 */
	public XdbParams getXdbParamsExtra(CrTemplate tpl, CrReport report) {
		XdbParams params = buildXdbParams(tpl, report);

		IniReader iniReader = loadTemplateConfig(StorageGate.makePath(getReportRootPath(report), "template.ini"));
		params.put("TEMPLATE.INI", iniReader);
		
		// A missing template.ini or a missing [common] dynamic-outline key disables the dynamic
		// outline.
		boolean dynamicOutline = iniReader != null ? XmlBoolean.valueOf(iniReader.getValue("common", "dynamic-outline")) : false;
		if (dynamicOutline && params != null) {
			params.setDynamicOutline(dynamicOutline);
			List ret = null;
			// The report is reloaded by id, so the scenario lookup sees the stored state rather
			// than the instance passed in.
			CrReport r$ = reportService.getById(report.getId());
			ret = reportService.findPageScenario(r$, params);
			// Stored scenarios take precedence; dynamic-pages.json in the report's data folder is
			// read only when the lookup returns null or nothing.
			if (ret == null || ret.isEmpty()) {
				String jsonFile = Path.combine(getReportDataPath(report), "dynamic-pages.json");
				File file = new File(jsonFile);
				if (file.exists()) {
					ret = (List) JsonHelper.fromJson(IOHelper.readAllUtf8(jsonFile), DynamicPages.class);
				}
			}
			// The key is set even when no scenario was found, in which case it holds null or an
			// empty list.
			params.put("DYNAMIC_OUTLINE_SCENARIO", ret);
		}
		fillReportParams(params, report.getId(), iniReader);
		return params;
	}


	/**
	 * tpl.getReportType() and report must be non-null; company fields are filled only when the
	 * report has a company id and that company exists.
	 */
	XdbParams buildXdbParams(CrTemplate tpl, CrReport report) {
		XdbParams params = new XdbParams();
		params.setReportType(tpl.getReportType().getId());
		CrCompany comp = null;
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
		// Only the first matching row's FUND_NAME is used if a stock code maps to several rows.
		if(!CollectionUtils.isEmpty(ret)){
			params.put("STOCK_NAME",((Map) ret.get(0)).get("FUND_NAME"));
		}

		//添加精度信息到params
		if(systemService.isTableExists("PRECISION_INFO")){
			String productType = "";
			String reportType = "" ;
			String sql5 = "SELECT p.SHENGXIAORIQI,psi.LIQUIDATED_DATE, p.type AS product_type,ctt.report_period FROM CR_REPORT cr \n" +
				   "LEFT JOIN POF_STOCK_INFO psi ON PSI.STOCK_CODE  = cr.STOCK_CODE \n" +
				   "LEFT JOIN PRODUCT p ON PSI.PRODUCT_IDS = p.IDS \n" +
					"LEFT JOIN CR_TASK ct ON cr.TASK_ID = ct.TASK_ID \n" +
					"LEFT JOIN CR_TASK_TPL ctt ON ctt.TPL_ID = ct.TPL_ID " +
				   "where cr.REPORT_ID = :report_id";
			Map params5 = new HashMap();
			params5.put("report_id", report.getId());
			List ret5 = reportService.findBySql(sql5, params5);
			if(!CollectionUtils.isEmpty(ret5)){
				// A blank product type or report period leaves the matching filter clause out, so
				// only the generic rows are selected for that dimension.
				productType = (String) ((Map) ret5.get(0)).get("product_type");
				reportType = (String) ((Map) ret5.get(0)).get("report_period");
				params.put("TPL_REPORT_PERIOD",reportType);
				params.put("SHENGXIAORIQI",((Map) ret5.get(0)).get("SHENGXIAORIQI"));
				params.put("LIQUIDATED_DATE",((Map) ret5.get(0)).get("LIQUIDATED_DATE"));
			}
			Map params2 = new HashMap();
			// Rows with a null PRODUCT_TYPE or REPORT_TYPE always match; with a product type of
			// "X" the filter adds "or PRODUCT_TYPE like '%X%'", so any type containing X also
			// matches.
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
			List ret2 = reportService.findBySql(sb.toString(), params2);
			params.put("PRECISION_INFO",ret2);
		}


		params.setReportEndDate(report.getEndDate());
		params.setReportStartDate(reportService.getReportStartDate(report.getId(), report.getTaskId()));
		params.setCompId(report.getCompId());
		params.setReportTitle(report.getName());
		params.setReportNo(report.getBulletinNo());
		params.setTaskId(report.getTaskId());
		params.setReportId(report.getId());
		params.put("CREATE_TIME", DateUtil.dateToString(report.getCreateDate()));
		// The schedule is looked up by report id; without a schedule row the disclosure date stays
		// unset.
		CrReportSchedule s = reportScheduleService.getById(report.getId());
		if (s!=null)
		  params.setReportDiscDate(DateUtil.toShortDate(s.getDiscDate()));

		// Runs last so the report service can override or extend any value set above.
		reportService.initXdbParams(params);
		return params;
 	}
	
	


	@Override
	public Response process(Request request) {
		// Other request types, and any failure while processing, both produce null, so a caller
		// cannot tell an error from a request that has no response.
		if (request instanceof HtmlProcessRequest) {
			try {
				return process((HtmlProcessRequest)request);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

    static String getReportRootPath(CrReport report) {
        return new StringBuilder().append(SystemConfig.getReportHome())
                .append(File.separator)
                .append(report.getTemplateId().getRelativePath())
                .append(File.separator)
                .toString();
    }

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

	public Response process(HtmlProcessRequest request) throws IOException {
		if (request==null)
			return null;

		// Clears the session before each request so entities cached by an earlier request on this
		// thread are not reused.
		reportService.clearSession();

		// case labels are the action type's entries in the switch table
		switch (actionTypeSwitchTable()[request.getActionType().ordinal()]) {
		case 1:
			// A validation that needs comparison runs the comparison instead and returns no
			// response; the "VALIDATE-WITH-CMP" meta value marks that it started from a
			// validation.
			if (request.needCmp()) {
				request.addMetaValue("VALIDATE-WITH-CMP", "true");
				compareReport(request);
				return null;
			}
			return doValidate(request, null);
		// Both mapped entries export to Word through the same path.
		case 2:
		case 3:
			return doExportWord(request);
		case 4:
			doExportXbrl(request);
			break;
		case 5:
			convertToHtml(request);
			break;
		case 6:
			buildReport(request);
			break;
		case 9:
			importReport(request, null);
			break;
		case 10:
			handleImport(request);
			break;
		case 11:
			validateReportRequest(request);
			break;
		case 12:
			processSafely(request);
			break;
		case 13:
			processOrReportError(request);
			break;
		case 14:
			doCommitReportWithVDH(request);
			break;
		case 15:
			exportExcel(request);
			break;
		case 16:
			handleValidateRequest(request);
			break;
		case 17:
			processAndCache(request);
			break;
		case 18:
			this.doExportExcelByXbrl(request);
			break;
		case 19:
			updateOfficeData(request);
			break;
		case 20:
			handleRecognitionRequest(request);
			break;
		case 22:
			this.parseOfficeFile(request);
			break;
		case 23:
			compareReport(request);
			break;
		case 24:
			processReport(request);
			break;
		case 26:
			this.buildReviewPoints(request);
			break;
		case 27:
			this.doExportReportData(request);
			break;
		// Unmapped entries, including 7, 8, 21 and 25, are only logged and return null.
		default:
			logger.error("未支持的处理类型：" + request.getActionType());
			break;
		}

		return null;
	}

	/**
	 * On failure the error is written where the client looks for it: the caller's ajax hash under
	 * the request handle, kept for 5 minutes, with the pending-handle key removed.
	 */
	private HtmlProcessResponse processOrReportError(HtmlProcessRequest request) {
		HtmlProcessResponse ret = null;
		try {

			ret = enqueueDirectRequest(request);
		} catch (Throwable e) {
			DirectFileExceptionResponse response = new DirectFileExceptionResponse("99", e.getMessage());
			String handle = request.getHandle();
			// The hash key is the ajax prefix followed by the user id, so all of a user's pending
			// results share one hash, keyed by handle.
			String key = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(request.getUserId()).toString();
			BoundHashOperations<String, Object, Object> hashOps = redisTemplate.boundHashOps(key);
			try {
				hashOps.put(handle, response.toJson());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			redisTemplate.delete(new StringBuilder().append(RedisConstants.REDIS_TODO_HANDLE_PREFIX).append(handle).toString());
			// The response topic is published here and again in finally, so a failing request
			// notifies listeners twice.
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, handle);
			
			e.printStackTrace();
			
		} finally {
			// Runs on success as well, so listeners are told the handle is done whether or not an
			// error was stored.
			redisTemplate.convertAndSend(RedisConstants.REDIS_RESPONSE_TOPIC, request.getHandle());
		}
		return ret;
	}
}
