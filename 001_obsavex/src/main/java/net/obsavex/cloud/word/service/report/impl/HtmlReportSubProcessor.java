/*
 * Serves as the base class for the steps of HTML report processing, which all share one
 * HtmlReportProcessor. The constructor copies the parent's service references once into final
 * fields, which subclasses use directly. The helper methods forward to the parent for template
 * paths and pages, taxonomy and mapping loading, XBRL-to-database import, and publishing results
 * to Redis. Each subclass turns an HtmlProcessRequest into a Response in build.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.PageMaps;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.RuleLevelService;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.CrCompanyInfoServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.service.report.CrReportPermServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.CrRuleValueServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.service.report.TemplatePageServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

public abstract class HtmlReportSubProcessor {
	/**
	 * Parent processor. Every helper below forwards to it, so it must be non-null at construction.
	 */
	protected final HtmlReportProcessor processor;
	
	protected final CrReportServiceI reportService;
	protected final RedisTemplate<String, String> redisTemplate;
	protected final RestTemplate restTemplate;
	protected final CrCompanyServiceI companyService ;
	protected final ServerContext context;
	protected final CrDbServiceI dbService;
	protected final IdentifierService identifierService;
	protected final CrRuleValueServiceI ruleValueService;
	protected final SystemService systemService;
	protected final CrCompanyInfoServiceI companyInfoService;
	protected final TemplateServiceI templateService;
	protected final  CrPageStatusServiceI crPageStatusService;
	protected final CrReportPermServiceI crReportPermService; 
	protected final FileTypeServiceI neeqFileTypeService;
	protected final TemplatePageServiceI templatePageService;
	protected final RuleLevelService ruleLevelService;
	

	/**
	 * Static helpers forward to HtmlReportProcessor's static path methods and need no instance.
	 */
	protected static String getTemplatePath(CrReport report) {
		return HtmlReportProcessor.getReportRootPath(report);
	}
	protected  CrDbServiceI getDbService() {
		// Reads the service from the processor at call time, unlike the dbService field captured
		// by the constructor. getSystemService works the same way.
		return this.processor.getDbService();
	}
	
	protected void fillComment(HtmlProcessContext ctx) {
		this.processor.fillCommentVariables(ctx);
	}
		
	protected  SystemService getSystemService() {
		return this.processor.getSystemService();
	}
	
	protected void sigalRedis(String handle,String message) {
		// Forwards to publishResult on the processor, which sends message under the request
		// handle.
		processor.publishResult(handle, message);
	}
	
	protected PageMaps loadTemplatePageControls(String templateFile) {
		return processor.loadTemplatePageControls(templateFile);
	}
	
	
	protected ProcessResult processXbrl2DB(CrReport report
			, CrTemplate template, XbrlInstance doc
			, Map<String, String> mappings, XmtTemplate xmt
			, XdbParams dbParam) throws Exception {
		// Forwards every argument unchanged. Exceptions from the import reach the subclass's
		// build.
		return processor.importReportWithOptions(report, template, doc, mappings, xmt, dbParam);
	}
	
	protected static String getDataPath(CrReport report) { 
		return HtmlReportProcessor.getReportDataPath(report)	; 
	}
	
	protected List<ITemplatePage > loadTemplatePages(String templateId){
		return processor.findTemplatePages(templateId);
	}
	  
	protected IniReader loadTemplateConfig(String variablesIni) {
		return processor.loadTemplateConfig(variablesIni);
	}
	  

	protected void syncFromTemplateIni(IniReader templateConfig, DocumentMapping docmap) {
		processor.applyTemplateConfig( templateConfig, docmap);
	}
	

	public HtmlReportSubProcessor(HtmlReportProcessor processor) {
		// Each getter is called once here. A service the processor replaces later is not seen
		// through these fields.
		this.processor = processor;
		this.reportService = processor.getReportService();
		this.redisTemplate = processor.getRedisTemplate();
		this.restTemplate = processor.getRestTemplate();
		this.companyService  = processor.getCompanyService() ;
		this.context=processor.getServerContext();
		this.ruleLevelService = processor.getRuleLevelService();
		this.dbService = processor.getDbService();
		this.identifierService = processor.getIdentifierService();
		this.ruleValueService = processor.getRuleValueService();
		this.systemService = processor.getSystemService();
		this.companyInfoService = processor.getCompanyInfoService();
		this.templateService = processor.getTemplateService();
		this.templatePageService = processor.getTemplatePageService();
		this.crPageStatusService = processor.getCrPageStatusService();
		this.crReportPermService = processor.getCrReportPermService();
		this.neeqFileTypeService = processor.getNeeqFileTypeService();
	}

	/**
	 * Processes one request and returns its response. Exceptions propagate to the caller of build.
	 */
	public abstract Response build(HtmlProcessRequest req) throws Exception;
	
	protected XdbParams getXdbParams(CrTemplate template,CrReport report) {
		return processor.buildXdbParams(template, report);
	}
	
	protected String fromObject(Object o) {
		// Serializes any object to a JSON string through JSonHelper.
		return JSonHelper.fromObject(o);
	}
	
	protected TaxonomySet loadTaxonomy(String tsFile) { 
		// Same as the two-argument form with no ini settings passed.
		return processor.loadTaxonomy(tsFile,null);
	}
	
	protected TaxonomySet loadTaxonomy(String tsFile,IniReader ini) {
		return processor.loadTaxonomy(tsFile,ini);
	}
	
	protected DocumentMapping loadMapping(String mapFile) throws Exception {
		return processor.loadMapping(mapFile);
	}
	protected XmtTemplate loadTemplate(String mapFile) throws Exception {
		return processor.loadTemplate(mapFile);
	}
	
	protected RuleLevelCenter getRuleLevelCenter() {
		return processor.getRuleLevelCenter();
	}	
}
