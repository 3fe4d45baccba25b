/*
 * Validates the page data of a report against its template and taxonomy, and queues longer report
 * jobs onto Redis lists for other processes to pick up. A synchronous validation loads the report,
 * its company and its template, then reads one or all page JSON files from the report's data
 * directory. It loads the template, mapping and taxonomy files, runs the validation through an
 * HtmlProcessContext, can store rule outcomes as auto-review rows, and maps error tags to pages.
 * Each ajax method builds a map holding a handle, an actionType and the caller's parameters,
 * pushes it as JSON to the validate queue or the post queue, and returns a small JSON reply
 * carrying the handle and a code. Database writes run in the inner Work classes, which the
 * inherited doWork executes.
 */
package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Resource;

import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportSchedule;
import net.obsavex.cloud.word.model.report.CrRuleValue;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTemplateOutline;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrReportScheduleServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.HtmlReportProcessService;
import net.obsavex.cloud.word.service.report.HtmlValidateResult;
import net.obsavex.cloud.word.service.report.TemplateOutlineServiceI;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlMessage;
import net.obsavex.xbrl.db.storage.Db2Excel;
import net.obsavex.xbrl.db.storage.Db2ExcelRequest;
import net.obsavex.xbrl.db.storage.Db2ExcelResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.xml.XmlBoolean;

/**
 * Registered as the bean htmlReportProcessService; the two inner Work classes below are handed to
 * the doWork method it inherits from BaseServiceImpl.
 */
@Service("htmlReportProcessService")
public class HtmlReportProcessServiceImpl extends BaseServiceImpl<CrReport> implements HtmlReportProcessService
{
	private static final Logger _logger = LoggerFactory.getLogger(HtmlReportProcessServiceImpl.class);
	
	@Autowired
	WordService wordService;
	@Autowired
	private CrCompanyServiceI crCompanyService;
	@Autowired
	private CrReportScheduleServiceI crReportScheduleService;	
	@Autowired
	private TemplateOutlineServiceI templateOutlineService;
	@Autowired
	private CrReportServiceI crReportService;
	@Autowired
	private CrDbServiceI crDbService;
	@Autowired
	private IdentifierService identifierService;
	@Autowired
	private CrRuleValueServiceI crRuleValueService;	
	/**
	 * Redis list operations; every queued job is pushed through this field onto
	 * REDIS_VALIDATE_QUEUE or REDIS_POST_QUEUE.
	 */
	@Resource(name = "redisTemplate")
    private ListOperations<String, String> listOperations;
    /**
     * Redis hash operations; only ajaxDone uses them, to drop one handle field from a user's hash.
     */
    @Resource(name = "redisTemplate")
	private HashOperations<String, String, String> hashOperations;
	
	/**
	 * Joins the SSE_REPORT_HOME property with the template's relative path and ends the result
	 * with a separator, so "/home" and "tpl" give "/home/tpl/"; the Normal_tpl.xml, Normal.map and
	 * Normal.page files are resolved against it.
	 */
	private static String getTemplateDir(CrReport report)
	{
		ConfigProperties props = ConfigUtil.getConfigProperties();
		String templatePath = props.getProperty("SSE_REPORT_HOME") + File.separator + report.getTemplateId().getRelativePath() + File.separator;
		return templatePath;
	}
	
	/**
	 * Directory that holds the report's page files, one "<pageId>.json" per page.
	 */
	private static String getReportDataPath(CrReport report)
	{
		return ReportUtil.getDataPath(report);
	}

	/**
	 * Canonicalises both paths, which resolves ".." segments and links, then checks that the
	 * target starts with the base plus a separator. The separator keeps "/data/r1" from matching
	 * "/data/r10/p.json", and a target equal to the base itself gives false.
	 */
	private static boolean isInsideDir(String baseDir, String file) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(file).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Collects the report values that HtmlProcessContext passes to crDbService; the company must
	 * exist for the report's compId, since its code is read without a null check. The schedule is
	 * looked up by the report id, and the disclosure date is set only when a schedule exists.
	 */
	private XdbParams buildXdbParams(CrTemplate template,CrReport report)
	{
		XdbParams xdbParams = new XdbParams();
		xdbParams.setReportType(template.getReportType().getId());
		xdbParams.setStockCode( crCompanyService.getById(report.getCompId()).getNeeqCode());
		xdbParams.setReportEndDate(report.getEndDate());
		xdbParams.setCompId(report.getCompId());
		xdbParams.setReportTitle(report.getName());
		xdbParams.setReportNo(report.getBulletinNo());
		CrReportSchedule schedule = crReportScheduleService.getById(report.getId());
		if ( schedule != null)
		{
			xdbParams.setReportDiscDate(DateUtil.toShortDate(schedule.getDiscDate()));
		}
		return xdbParams;
	}
	
	/**
	 * Validates and returns the result without writing any auto-review rows.
	 */
	@Override
	public HtmlValidateResult validate(String reportId,String pageId, String revisit) throws IOException
	{
		return validateReport(reportId, pageId,revisit, false);
	}
	
	/**
	 * Same validation as validate, but the rule outcomes are also written as auto-review rows
	 * through saveAutoReview.
	 */
	@Override
	public HtmlValidateResult saveValidate(String reportId,String pageId, String revisit) throws IOException
	{
		return validateReport(reportId, pageId,revisit,true);
	}
	/**
	 * A non-empty pageId validates only that page; an empty one validates every page listed in the
	 * template outline that has a JSON file. The result carries the error count and the
	 * ValidateResult JSON, with errorPages filled from Normal.page when errors have tags.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private HtmlValidateResult validateReport(String reportId,String pageId,String revisit, boolean autoReview) throws IOException
	{
		// The report must exist: its template is read on the next line without a null check.
		CrReport crReport = crReportService.getById(reportId);
		CrTemplate template = crReport.getTemplateId();
		CrCompany company = crCompanyService.getById(crReport.getCompId());
		Date  endDate = crReport.getEndDate();
		String reportType = template.getReportType().getId();
		String templatePath = getTemplateDir(crReport);
		String reportDataPath = getReportDataPath(crReport);
		HtmlReport htmlReport = new HtmlReport();
		boolean doRevisit = !StringUtils.isEmpty(revisit);
		HtmlValidateResult result = new HtmlValidateResult();
		// This sets a JVM-wide system property, so the value stays set for every later call in
		// this process, not only for this validation.
		System.setProperty("duplicate-as-consistency", "true");
		if ( !StringUtils.isEmpty(pageId))
		{
			String jsonFile = StorageGate.makePath(reportDataPath, pageId + ".json");
			// A pageId that resolves outside the data directory, such as "../x", is handled the
			// same as a missing file. The result then holds one Info-level message (the text means
			// "current page has no data") and no error count.
			if ( !isInsideDir(reportDataPath, jsonFile) || !new File(jsonFile).exists())
			{
				ValidateResult validateResult = new ValidateResult();
				XbrlMessage xbrlMessage = new XbrlMessage();
				xbrlMessage.setMessage("当前页面无数据");
				xbrlMessage.setLevel(MsgLevel.Info);
				validateResult.addError(xbrlMessage, null);
				result.setJsonResult(validateResult.toJson());
				return result;
			}
			HtmlPage htmlPage = new HtmlPage();
			htmlPage.setReportId(reportId);
			htmlPage.setPageId(pageId);
			htmlPage.setDataPath(reportDataPath);
			// Page values are read from the JSON file, using the token the report creates.
			htmlPage.setDocument(ValueDocument.fromJsonFile(crReport.createPasswdToken(),jsonFile));
			htmlReport.getPages().add(htmlPage);
		}
		else
		{
			//load 页面数据
			List<CrTemplateOutline> outlines = templateOutlineService.findByTemplateId(template.getId());
			Set<String> pageIds = new HashSet<String>();
			for (CrTemplateOutline crTemplateOutline : outlines) 
			{
				String curPageId = crTemplateOutline.getPageId();
				if ( StringUtils.isEmpty(curPageId) || pageIds.contains(curPageId)) continue;
				pageIds.add(curPageId);
				String jsonFile = StorageGate.makePath(reportDataPath, curPageId + ".json");
				if ( !new File(jsonFile).exists())
				{
					continue;
				}
				HtmlPage htmlPage = new HtmlPage();
				htmlPage.setReportId(reportId);
				htmlPage.setPageId(curPageId);
				htmlPage.setDataPath(reportDataPath);
				htmlPage.setDocument(ValueDocument.fromJsonFile(crReport.createPasswdToken(),jsonFile));
				htmlReport.getPages().add(htmlPage);	
			}			
		}
		
		// The template and its mapping share the template directory; a DataModelException from the
		// mapping is wrapped so the method only has to declare IOException.
		XmtTemplate xmtTemplate = new XmtTemplate();
		xmtTemplate.load(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
		DocumentMapping mapping = new DocumentMapping();
		XdmDocument doc = new XdmDocument();
		doc.load(StorageGate.makePath(templatePath, "Normal.map"));
		try
		{
			mapping.load(doc);
		}
		catch (DataModelException e)
		{
			throw new IOException(e);
		}
		htmlReport.setMapping(mapping);
		htmlReport.setTemplate(xmtTemplate);
		// The taxonomy named by the template's active DTS is loaded fresh on each call; the
		// resulting TaxonomySet goes both onto the report and into the context.
		String officialTaxonomyYear = xmtTemplate.getInstance().getActiveDts().getOfficeSchema();
		XbrlLoader xbrlLoader = new XbrlLoader();
		xbrlLoader.load(officialTaxonomyYear);
		TaxonomySet officialTaxonomySet = xbrlLoader.getActiveDTS();
		htmlReport.setTaxonomySet(officialTaxonomySet);

		ReportSetting reportInfo = new ReportSetting();
		// Converting to java.sql.Date makes toString give the yyyy-mm-dd form and drops the time
		// of day.
		reportInfo.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		reportInfo.setReportType(reportType);
		// Facts default to the company's code as identifier and to the scheme taken from the
		// template's contexts.
		reportInfo.setDefaultIdentifier(company.getNeeqCode());
		reportInfo.setDefaultScheme(xmtTemplate.getInstance().getContexts().scheme);
		
		htmlReport.setReportSetting(reportInfo);		
		
		//验证报告
		XdbParams xdbParams = buildXdbParams(template,crReport);
		// The context ties together the report, the XdbParams, the database service and the
		// taxonomy that the validation uses.
		HtmlProcessContext context = new HtmlProcessContext();
		context.setXdbParams(xdbParams);
		context.setXdbService(crDbService);
		context.setOfficalTaxonomySet(officialTaxonomySet);
		
		context.setReport(htmlReport);
		// The result is read from the context right after this call, so the call must have filled
		// it in by the time it returns.
		htmlReport.validateReportAsync(context);
		
		ValidateResult validateResult = context.getValidateResult();
		
		// Auto-review rows are written before the page mapping, so they do not depend on
		// Normal.page existing.
		if ( autoReview)
		{
			saveAutoReview(crReport, validateResult);		
		}
		
        //计算定位页
        if ( validateResult.getErrorTags() != null && validateResult.getErrorTags().size() > 0)
        {
        	String pageFile = StorageGate.makePath(templatePath, "Normal.page");
        	if ( new File(pageFile).exists())
        	{
				Map pageMaps = (Map)JSonHelper.readValue(IOHelper.readAllUtf8(pageFile), PageMaps.class);
				Map<String,Set<String>> pageErrorMaps = new HashMap<String,Set<String>>();
				for (String errTag :  validateResult.getErrorTags())
				{
					for (Map.Entry < String ,Set<String>> entry : (Set < Map.Entry<String,Set<String>> >)pageMaps.entrySet())
					{
						if (entry.getValue().contains(errTag))
						{
							Set<String> errTags = pageErrorMaps.get(entry.getKey());
							if ( errTags == null)
							{
								errTags = new HashSet<String>();
								pageErrorMaps.put(entry.getKey(), errTags);
							}
							errTags.add(errTag);
						}
					}
				}
				
				validateResult.getRoot().setErrorPages(pageErrorMaps);        		
        	}
        }
		// The error count comes from the ValidateResult; the JSON is taken after errorPages has
		// been set so that it includes them.
		result.setErrorCount(validateResult.getError());
		result.setJsonResult(validateResult.toJson());
		return result;
	}
	
	/**
	 * Hibernate Work whose inputs and output travel through fields, since execute only receives a
	 * connection: set inputSource and parameters, run it through doWork, then read response.
	 */
	class ExcelWork implements Work
    {
        Db2ExcelResponse response;
        InputSource inputSource;
        Map<String,Object> parameters;
        
        @Override
        public void execute(Connection connection) throws SQLException
        {
            Db2Excel db2Excel = new Db2Excel();
            Db2ExcelRequest db2ExcelRequest = new Db2ExcelRequest();
            db2ExcelRequest.setExcelInputSource(inputSource);
            db2ExcelRequest.setParameters(parameters);
            // 文件处理
            response = db2Excel.process(db2ExcelRequest,parameters);
        }
        
    }
	
	@SuppressWarnings("deprecation")
	class ValidateWork implements Work
	{
		/**
		 * The validation outcome whose getErrorRules drives the sync.
		 */
		ValidateResult validateResult;
		/**
		 * Report whose auto-review rows are synchronised.
		 */
		CrReport crReport;
		
		/**
		 * Brings the report's auto-review rows in line with the rules in the validation result.
		 * Rules that have messages are updated or created, rows for rules no longer reported are
		 * deleted, and with no rules at all every auto-review row of the report is removed.
		 */
		@Override
		public void execute(Connection conn) throws SQLException
		{
            String reportId = crReport.getId();
            if ( validateResult.getErrorRules() != null && validateResult.getErrorRules().size() !=0 )
            {
                // Existing rows keyed by rule id; each matched rule is removed from this map so
                // that only stale rows are left for deletion after the loop.
                Map<String,CrRuleValue> crRules = crRuleValueService.findAutoReviewByReportId(crReport.getId());
                Map<String, List<XbrlMessage>> ruleErrors = validateResult.getErrorRules();
                for ( Map.Entry<String, List<XbrlMessage>> entry : ruleErrors.entrySet())
                {
                    // null means no message decided the rule value
                    Boolean result = null;
                    String rule = entry.getKey();
                    StringBuilder desc = new StringBuilder();
                    for ( XbrlMessage msg : entry.getValue())
                    {
                        String message = msg.getMessage();
                        String label = null;
                        // A message of the form "label ==> text" is split at the three-character
                        // arrow: "是 ==> ok" gives the label "是" and the text "ok", and only the
                        // text goes into the comment.
                        int pos = message.indexOf("==>");
                        if ( pos != -1)
                        {
                            label = message.substring(0,pos).trim();
                            message = message.substring(pos + 3).trim();
                            // A "yes" label sets TRUE only when nothing has decided the rule yet,
                            // while a "no" label always sets false. Any "no" therefore wins: the
                            // labels yes, no, yes give false.
                            if ( "是".equals(label))
                            {
                                result = result != null ? result : Boolean.TRUE;
                            }
                            else if ("否".equals(label))
                            {
                                result = false;
                            }
                        }
                        
                        // Messages without a label decide by level: Fatal, Error and Warning force
                        // false, OK gives TRUE unless already decided, and other levels leave the
                        // value as it is.
                        if ( label == null)
                        {
                            switch (msg.getLevel())
                            {
                            case Fatal:
                            case Error:
                            case Warning:
                                result = false;
                                label = "否";
                                break;
                            case OK:
                                result = result != null ? result : Boolean.TRUE;
                                label = "是";
                                break;
                            default:
                                break;
                            }
                        }
                        
                        // Message texts are joined with CRLF, so two messages "a" and "b" give the
                        // comment "a\r\nb".
                        if ( desc.length() != 0)
                        {
                            desc.append("\r\n");
                        }
                        desc.append(message);
                    }
                    
                    String comment = desc.toString();
                    CrRuleValue ruleValue = crRules.get(rule);
                    // An existing row is saved only when its comment text changed; its item value
                    // stays as stored, so the computed result is used only for new rows.
                    if ( ruleValue != null)
                    {
                        if ( !StringUtils.equals(ruleValue.getItemComment(), comment))
                        {
                            ruleValue.setItemComment(comment);
                            crRuleValueService.save(ruleValue);
                        }
                        crRules.remove(rule);
                    }
                    else
                    {
                        ruleValue = new CrRuleValue();
                        // New rows take their id from the cr_rule_value sequence and the user id
                        // "0"; the value is "是" or "否" (yes or no), or "不适用" (not applicable) when
                        // no message decided it.
                        ruleValue.setValueId(Long.toString( identifierService.getNextId("cr_rule_value") ));
                        ruleValue.setReportId(reportId);
                        ruleValue.setItemId(rule);
                        ruleValue.setUserId("0");
                        ruleValue.setItemComment(comment);
                        ruleValue.setItemValue(result == null ? "不适用" : (result ? "是" : "否") );
                        crRuleValueService.save(ruleValue);
                    }
                }
                
                // Whatever is still in crRules belonged to rules missing from this run's error
                // rules.
                for ( CrRuleValue value : crRules.values())
                {
                    crRuleValueService.delete(value);
                }
            }
            else
            {
        		crRuleValueService.deleteAutoReviewByReportId(crReport.getId());
            } 
		}
	}
	
	/**
	 * The work only runs when doWork calls its execute method; the inputs are passed in through
	 * the fields.
	 */
	private void saveAutoReview(CrReport crReport, ValidateResult validateResult)
	{
		ValidateWork work = new ValidateWork();
		work.validateResult = validateResult;
		work.crReport = crReport;
		super.doWork(work);
	}
	
	/**
	 * Returns whatever execute stored; if doWork never invokes execute, the response stays null.
	 */
	@Override
    public Db2ExcelResponse saveDb2Excel(InputSource xmlSource, Map<String,Object> parameters)
    {
        ExcelWork work = new ExcelWork();
        work.inputSource = xmlSource;
        work.parameters = parameters;
        super.doWork(work);
        return work.response;
    }

	/**
	 * Deletes one handle field from the user's hash, whose key is REDIS_AJAX_PREFIX followed by
	 * the uid.
	 */
	@Override
	public void ajaxDone(String uid, String ajaxHandle)
	{
		String HandleKey = RedisConstants.REDIS_AJAX_PREFIX + uid;
		hashOperations.delete(HandleKey, ajaxHandle);
	}
	
	/**
	 * Queues a Validate job on the validate queue; revisit travels under the key "review". The
	 * reply JSON holds the generated handle, the code "200" and a message that means "the system
	 * is processing, please wait".
	 */
	@Override
	public HtmlValidateResult ajaxValidate(String reportId, String pageId,String revisit, Map<String,Object> parameters) throws IOException
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("review", revisit);
		map.put("actionType", ActionType.Validate);
          
        // A baseExcel parameter is recorded only when it is a Boolean true; the putAll below
        // copies it again anyway. The putAll also lets any caller key replace the fixed ones,
        // handle and actionType included.
        Object baseExcelObject = parameters != null ? parameters.get("baseExcel") : null;
        if(baseExcelObject != null && (baseExcelObject instanceof Boolean) && (Boolean) baseExcelObject) {
              map.put("baseExcel", true);
        }
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		// The job is serialised before the push, so the map can then be cleared and reused for the
		// reply. If leftPush throws, the map is not cleared, and the "500" reply carries all the
		// job fields plus the exception message.
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}

	/**
	 * Queues a BuildReviewPoints job on the validate queue. Unlike ajaxValidate it sends no pageId
	 * or review value, and any caller parameter can override the fixed keys.
	 */
	@Override
	public HtmlValidateResult ajaxValidateNeeq(String reportId,String pageId, String revisit, Map<String,Object> parameters) throws IOException
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("actionType", ActionType.BuildReviewPoints);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}	
	
	//导出XBRL
	@Override
	public HtmlValidateResult ajaxExportXbrl(String reportId, String pageId,Map<String,Object> parameters)
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("actionType", ActionType.ExportXbrl);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;		
	}
	
	//转换XBRL
	@Override
	public HtmlValidateResult ajaxConvertXbrl(String reportId, String pageId,Map<String,Object> parameters)
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("actionType", ActionType.ConvertXbrl);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;		
	}
	
	//Export Word
    @Override
    public HtmlValidateResult ajaxExportWord(String reportId, String pageId, String type, Map<String, Object> parameters) {
    	HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("type", type);
		map.put("actionType", ActionType.Html2Word);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
        // 判断下转换时是否以base版excel为基础生成word表格
        boolean baseExcel = false;
        // The baseExcel check runs after putAll, so whenever XmlBoolean reads the value as true,
        // the job holds a plain boolean true in place of the form the caller passed.
        if (null != parameters) {
            baseExcel = XmlBoolean.valueOf(parameters.get("baseExcel"));
        }
        if (baseExcel) {
            map.put("baseExcel", true);
        }
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;		
    }
    
	//导出Excel
	@Override
	public HtmlValidateResult ajaxExportExcelByXbrl(String reportId, String pageId,Map<String,Object> parameters) 
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("actionType", ActionType.ExportExcelByXbrl);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;		
	}
		
	/**
	 * Queues an ExportExcel job on the validate queue. The job has no pageId, and the file id goes
	 * under "fileName".
	 */
	@Override
	public HtmlValidateResult ajaxExportExcel(String reportId, String fileId,Map<String,Object> parameters)
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("actionType", ActionType.ExportExcel);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		// Set after putAll, so fileId always wins over a "fileName" parameter.
		map.put("fileName", fileId);
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}
	
	/**
	 * Queues an ImportFile job for the page on the validate queue; fileId is written after the
	 * merge, so it always replaces a caller's "fileName".
	 */
	@Override
	public HtmlValidateResult ajaxImport(String reportId, String pageId,String fileId,Map<String,Object> parameters)
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("actionType", ActionType.ImportFile);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		map.put("fileName", fileId);
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;	
	}

    
    /**
     * The caller supplies the handle, and the job carries no caller parameter map. Company, type,
     * date, stock code and file path go into a nested metaData map, and overrideAll is always
     * true. The reply is built in metaData after clearing it; on a failed push it still holds
     * those five fields.
     */
    @Override
    public HtmlValidateResult ajaxImportORCreateReport(String uuid,  String  compId,String ReportType,String filePath ,  String stockCode, String reportMarkDate,CrReport crReport){
        HtmlValidateResult result = new HtmlValidateResult(); 
        Map<String,Object> map = new HashMap<String,Object>();
        Map<String,Object> metaData = new HashMap<String,Object>();
        metaData.put("compId", compId);
        metaData.put("reportType", ReportType);
        metaData.put("reportMarkDate", reportMarkDate);
        metaData.put("stockCode", stockCode);
        metaData.put("filePath", filePath);
        map.put("handle", uuid);
        map.put("reportId", crReport.getId());
        map.put("fileName", filePath);
        map.put("overrideAll", true);
        map.put("contextIdentifier", stockCode);
        map.put("actionType", ActionType.ImportORCreateReport);
        map.put("metaData", metaData);
        String jsonData = JSonHelper.fromObject(map);
    
        try
        {
            listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);
            
            metaData.clear();
            metaData.put("handle", uuid);
            metaData.put("message", "系统正在处理，请稍后...");
            metaData.put("code", "200");
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        catch (Throwable e) 
        {
            metaData.put("handle", uuid);
            metaData.put("code", "500");
            metaData.put("message", e.getMessage());
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        return result;  
    }
    
    

    
    /**
     * Queues the same import-or-create job as ajaxImportORCreateReport, its fields read from the
     * keys of the same names ("companyCode" for compId), keyed by "requestUUID", the reply handle.
     */
    @Override
    public HtmlValidateResult ajaxConvertImportExcel(JSONObject jsonObject){
        HtmlValidateResult result = new HtmlValidateResult(); 
        Map<String,Object> map = new HashMap<String,Object>();
        Map<String,Object> metaData = new HashMap<String,Object>();
        // JSONObject.get returns the raw values, so numbers stay numbers in the job and absent
        // keys are queued as null.
        metaData.put("compId", jsonObject.get("companyCode"));
        metaData.put("reportType", jsonObject.get("reportType"));
        metaData.put("reportMarkDate", jsonObject.get("reportMarkDate"));
        metaData.put("stockCode", jsonObject.get("stockCode"));
        metaData.put("filePath", jsonObject.get("filePath"));
        // The request's own UUID is used as the handle, and the reply below repeats the same
        // value.
        map.put("handle", jsonObject.get("requestUUID"));
        map.put("reportId", jsonObject.get("reportId"));
        map.put("fileName", jsonObject.get("filePath"));
        map.put("overrideAll", true);
        map.put("contextIdentifier", jsonObject.get("stockCode"));
        map.put("actionType", ActionType.ImportORCreateReport);
        map.put("metaData", metaData);
        String jsonData = JSonHelper.fromObject(map);
    
        try
        {
            listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);
            
            metaData.clear();
            metaData.put("handle", jsonObject.get("requestUUID"));
            metaData.put("message", "系统正在处理，请稍后...");
            metaData.put("code", "200");
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        catch (Throwable e) 
        {
            metaData.put("handle", jsonObject.get("requestUUID"));
            metaData.put("code", "500");
            metaData.put("message", e.getMessage());
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        return result;  
    }
    
    /**
     * Builds an import-shaped job, but with no filePath in metaData and with contextIdentifier
     * taken from the report's stock code, not from the stockCode argument. The job goes to the
     * post queue.
     */
    @Override
    public HtmlValidateResult ajaxCreateHtml(String uuid,  String  compId,String ReportType,String filePath ,  String stockCode, String reportMarkDate,CrReport crReport){
        HtmlValidateResult result = new HtmlValidateResult(); 
        Map<String,Object> map = new HashMap<String,Object>();
        Map<String,Object> metaData = new HashMap<String,Object>();
        metaData.put("compId", compId);
        metaData.put("reportType", ReportType);
        metaData.put("reportMarkDate", reportMarkDate);
        metaData.put("stockCode", stockCode);

        map.put("handle", uuid);
        map.put("reportId", crReport.getId());
        map.put("fileName", filePath);
        map.put("overrideAll", true);
        map.put("contextIdentifier", crReport.getStockCode());
        map.put("actionType", ActionType.ImportORCreateReport);
        map.put("metaData", metaData);
        JSonHelper.fromObject(map);
        try
        {
            // Replaces the ImportORCreateReport action set above before serialising; only this
            // CreateHtml form is pushed.
            map.put("actionType", ActionType.CreateHtml);
            String requestData = JSonHelper.fromObject(map);
            listOperations.leftPush(RedisConstants.REDIS_POST_QUEUE, requestData);
            
            metaData.clear();
            metaData.put("handle", uuid);
            metaData.put("message", "系统正在处理，请稍后...");
            metaData.put("code", "200");
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        catch (Throwable e) 
        {
            metaData.put("handle", uuid);
            metaData.put("code", "500");
            metaData.put("message", e.getMessage());
            result.setAjaxMessage(JSonHelper.fromObject(metaData));
        }
        return result;  
    }

	//验证上传的数据文件
	@Override
	public HtmlValidateResult ajaxImportValidate2DB(String reportId,String fileId,Map<String,Object> parameters)
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("actionType", ActionType.ImportValidate2DB);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}	
		
		map.put("fileName", fileId);
		
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}
		
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HtmlValidateResult commitPost(String reportId, Map<String, Object> parameters)
			throws IOException 
	{
		HtmlValidateResult result = new HtmlValidateResult();
		Object uuidObj = parameters != null ? parameters.get("handle") : null;
		String uuid = uuidObj != null ? uuidObj.toString() : StringUtils.replace(UUID.randomUUID().toString(), "-", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("actionType", ActionType.CommitReportWithVDH);
		if (parameters != null && parameters.size() > 0) {
			map.putAll(parameters);
		}
		
		// needDirect is compared by its string form, so either the Integer 1 or the string "1"
		// enables the nested metaData. In that map, absent autoCommit and direct* values become
		// "". The same values also stay at the top level of the job, copied there by putAll.
		if(parameters != null && parameters.get("needDirect")!=null && StringUtils.equals(parameters.get("needDirect").toString(), "1")){
			Map<String, Object> metaData = new HashMap<String, Object>();
			metaData.put("needDirect", parameters.get("needDirect").toString());
			metaData.put("autoCommit", parameters.get("autoCommit")==null?"":parameters.get("autoCommit").toString());
			metaData.put("directUserName", parameters.get("directUserName")==null?"":parameters.get("directUserName").toString());
			metaData.put("directPassword", parameters.get("directPassword")==null?"":parameters.get("directPassword").toString());
			metaData.put("directEKey", parameters.get("directEKey")==null?"":parameters.get("directEKey").toString());
			map.put("metaData", metaData);
		}
		
		String jsonData = JSonHelper.fromObject(map);
		try {
			listOperations.leftPush(RedisConstants.REDIS_POST_QUEUE, jsonData);
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		} catch (Throwable e) {
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}
	
	//生成OfficeData + 上传
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HtmlValidateResult ajaxBuildOfficeData(String reportId, Map<String, Object> parameters) 
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		Object uuidObj = parameters != null ? parameters.get("handle") : null;
		String uuid = uuidObj != null ? uuidObj.toString() : StringUtils.replace(UUID.randomUUID().toString(), "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);		
		map.put("actionType", ActionType.OfficeData);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_POST_QUEUE, jsonData);
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}
		
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public HtmlValidateResult ajaxXbrl2DB( String reportId, Map<String, Object> parameters) 
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("actionType", ActionType.Xbrl2DB);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_POST_QUEUE, jsonData);
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;
	}
	
	@Override
	public HtmlValidateResult ajaxExportReportData( String reportId,String pageId, Map<String, Object> parameters) 
	{
		HtmlValidateResult result = new HtmlValidateResult();	
		String uuid = UUID.randomUUID().toString();
		uuid = StringUtils.replace(uuid, "-", "");
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("handle", uuid);
		map.put("reportId", reportId);
		map.put("pageId", pageId);
		map.put("actionType", ActionType.ExportReportData);
		if ( parameters != null && parameters.size() > 0)
		{
			map.putAll(parameters);
		}
		String jsonData = JSonHelper.fromObject(map);
		try
		{
			listOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, jsonData);	
			map.clear();
			map.put("handle", uuid);
			map.put("message", "系统正在处理，请稍后...");
			map.put("code", "200");
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		catch (Throwable e) 
		{
			map.put("handle", uuid);
			map.put("code", "500");
			map.put("message", e.getMessage());
			result.setAjaxMessage(JSonHelper.fromObject(map));
		}
		return result;		
	}
	
	
}
