package net.obsavex.cloud.word.service.report.impl;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.html.data.XbrlInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlPage;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.ITemplatePage;
import net.obsavex.cloud.word.model.xdb.XdbRuleLevel;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.impl.merge.ExcelBaseProcessor;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlMessage;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.db.IRuleLevel;
import org.xbrl.word.common.db.impl.RuleLevelCenter;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.xml.XmlBoolean;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor
{
	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

	/**
	 * web 保存、提交操作
	 */
	private HtmlProcessResponse processReportCommit(HtmlProcessRequest req)
			throws IOException{
		HtmlProcessResponse resp = new HtmlProcessResponse();
		resp.setHandle(req.getHandle());
		
		String reportId = req.getReportId();
		CrReport crReport = this.reportService.getById(reportId);
		if (crReport == null)
		{
			resp.setCode(500);
            resp.setMessage("报告已删除!");
			return resp;
		}
		CrTemplate templateId = crReport.getTemplateId();
		Date endDate = crReport.getEndDate();
		
		String reportType = req.getMetaValue("reportType"); 
		String templatePath = getTemplatePath(crReport);
		String dataPath = req.getMetaValue("dataPath");
		String identifier = req.getContextIdentifier();
		
		HtmlReport report = new HtmlReport();
		System.setProperty("duplicate-as-consistency", "true");
		// 模版配置信息
		Map<String, Set<String>> templateConfig = loadTemplatePageControls(StorageGate.makePath(templatePath, "Normal.page"));  
		List<ITemplatePage> tpl_pages = loadTemplatePages(templateId.getId());  
		Set<String> pages = new HashSet<String>(); 
		// 逐页添加数据页. 
		for (ITemplatePage tpl_page : tpl_pages) {
			// 页不重复
			String pageId = tpl_page.getPageId();
			if (StringUtils.isEmpty(pageId))
				continue;
			if (!pages.contains(pageId)) {
				pages.add(pageId);
			} else
				continue;
			
			String path = StorageGate.makePath(dataPath, pageId + ".json");
			File file = new File(path);
			
			boolean exist = file.exists(); 
			if (!exist) {
				Set<String> tags = templateConfig.get(pageId);
				if( tags != null && tags.size() > 0){
					IOHelper.saveAsFile("{}".getBytes(), path); 
					exist = true; 
				}
			}
			
			if (exist) {
				String path2 =  StorageGate.makePath(this.getDataPath(crReport), pageId + ".json"); 
				File file2 = new File(path2); 
				
				if( file2.exists()) 
					FileUtils.copyFile(file, new File(path2)); 
				else {
					file2.getParentFile().mkdirs();
					FileUtils.copyFile(file, new File(path2));
				}
				
				HtmlPage page = new HtmlPage();
				page.setReportId(reportId);
				page.setPageId(pageId);
				page.setDataPath(dataPath);
				page.setPageMapping(templateConfig.get(pageId));
				page.setDocument( ValueDocument.fromJsonFile(crReport.createPasswdToken(), path)); 
				report.getPages().add(page);
			}
		}

		XmtTemplate template = null;
		DocumentMapping mapping = null;
		IniReader config = null;
		try{ // 从模版下加载数据
			template = loadTemplate(StorageGate.makePath(templatePath, "Normal_tpl.xml"));
			mapping = loadMapping(StorageGate.makePath(templatePath, "Normal.map"));
			config = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
			
			syncFromTemplateIni(config, mapping);
		}
		catch(Exception err){
			resp.setCode(500);
			resp.setMessage("合并Excel底稿异常：!" + err.getMessage());  
			return resp;
		}
		
		String schema = template.getInstance().getActiveDts().getOfficeSchema();
		
		TaxonomySet taxo = loadTaxonomy(schema, config); 
		if( taxo == null) {
			resp.setCode(500);
			resp.setMessage("分类标准加载失败。"); 
			return resp;
		}
		
		ReportSetting rs = new ReportSetting();
		rs.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
		
		Date startDate = this.reportService.getReportStartDate(crReport.getId(), crReport.getTaskId());
		if( startDate != null)
			rs.setReportStartDate(new java.sql.Date(startDate.getTime()).toString()); 
		
		rs.setReportType(reportType); 
		rs.setDefaultIdentifier(identifier);
		rs.setDefaultScheme(template.getInstance().getContexts().scheme);
		
		// 全局规则
		if( config != null){
			String rules = config.getValue("xbrl", "rules"); 
			if( StringUtils.isEmpty(rules) == false){
				String[] rules1 = StringUtils.split(rules.trim(), '|'); 
				for(int i = 0; i < rules1.length; i++)
				{
					String s = rules1[i]; 
					if( s.startsWith("http://") == false && !new File(s).exists())
						rules1[i] = new File(StorageGate.makePath(templatePath, s)).getCanonicalPath(); 
				}
				rs.setGlobalRules(rules1); 
			}
		}
		

		report.setMapping(mapping);
		report.setTemplate(template);
		report.setTaxonomySet(taxo);
		report.setReportSetting(rs);
		
		Boolean hasCheckRole = req.getMetaValue("checkRole") != null;
		RuleLevelCenter ruleLevelCenter = new RuleLevelCenter();
		if(hasCheckRole){// 规则选择
			String[] CheckRole = req.getMetaValue("checkRole").split("\\|");
			List<IRuleLevel> ruleLevels = new ArrayList<IRuleLevel>(); // 数据库中的所有选择项 
			try{
				List<XdbRuleLevel> entityRuleLevels = null;
				try
				{
					entityRuleLevels = ruleLevelService.find();
				}catch(Throwable err){}
				if( entityRuleLevels != null && entityRuleLevels.size() > 0){
					for (XdbRuleLevel ruleLevel :entityRuleLevels  ){
						ruleLevels.add(ruleLevel.createImage());
					} 
				}
			}catch(Throwable ee ) {
				ee.printStackTrace();
			}
			List<IRuleLevel> alevels = new ArrayList<IRuleLevel>();
			for( IRuleLevel irl : ruleLevels) {				 
				if(irl.getUserRole() != null && !"".equals(irl.getUserRole())) 
				{
					for(String s:CheckRole)  
					{ 
						if(StringUtils.contains(irl.getUserRole(), s) && !"".equals(s)) 
						{
							alevels.add(irl);
							break;
						}
					}
				}
				else{
					alevels.add(irl);
				}
			}			
			ruleLevelCenter.setRuleLevels(alevels);//设置上下文RULE
		}
		
		XdbParams xdbParams = this.getXdbParams(templateId, crReport); 
		HtmlProcessContext ctx = new HtmlProcessContext();
		ctx.setTemplatePath(templatePath);
		if(hasCheckRole) // 设置规则
			ctx.setRuleLevelCenter(ruleLevelCenter);
		else
			ctx.setRuleLevelCenter(this.getRuleLevelCenter()); 
		ctx.setXdbParams(xdbParams);
		ctx.setTemplateIni(config);
		ctx.setXdbService(dbService);
		ctx.setOfficalTaxonomySet(taxo);
		ctx.setReport(report); 
		
		ctx.setSaveControlInfo(true);
		ctx.setUnitsPlugin( this.loadUnitsRegistryPlugin(config)); 
		ctx.setCommonClean((config != null && XmlBoolean.valueOf(config.getValue("common", "clean"))));
		String scenario = req.getMetaValue("scenario");
		ctx.addFormulaParam(HtmlProcessContext.SCENARIO_CONDITION, scenario);

		fillComment(ctx);
		
		if(req.getBaseExcel() != null && req.getBaseExcel()) {
			ExcelBaseProcessor excelProcessor = new ExcelBaseProcessor(crReport, dataPath, templatePath);
			
			try {
				net.obsavex.xbrl.excel.ReportSetting reportSetting = excelProcessor.getReportSetting();
				
	            reportSetting.setReportEndDate(new java.sql.Date(endDate.getTime()).toString());
	            reportSetting.setReportStartDate(rs.getReportStartDate());
	            reportSetting.setDefaultIdentifier(identifier);
	            reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
	            rs.addWordProcessListener(excelProcessor);
			} catch (Exception e) {
				e.printStackTrace();
				resp.setCode(500);
				resp.setMessage("未能生成导出文件。"+e.getMessage());
				return resp;
			}
            
            
		}
		
		ctx.setErrorExtraInfoType("1");
		addFormulaParams(ctx, reportId, config);
		boolean validate = !req.isShiftDown(); 
		if( validate){
			File docx = new File( StorageGate.makePath(ctx.getTemplatePath(), "Normal.docx"));  
			if( docx.exists()){ //  存在Word模板，导出Word文档
				ctx.setSaveControlInfo(true);
				report.exportWord(ctx, false, false, true);  
				String output2 = StorageGate.makePath(req.getMetaValue("dataPath"), "report.docx"); 
				ctx.getWordDocument().savePackage(output2);
			}
			else
				report.validateReportAsync(ctx);
		}
		else
			report.validateReportAsync(ctx);
		
		// 填写响应的状态信息  
		this.processor.fillResponseInfo(req, resp, ctx);
		
		// 生成XBRL、校验、保存附件信息
		if (ctx.getStorage() != null) { 
			XbrlFileProcessor xfp = new XbrlFileProcessor(rs, req, resp);
			xfp.setDataPath(dataPath).setReportId(crReport.getId());
			String reportType1 = req.getMetaValue("reportType");
			if( StringUtils.isEmpty(reportType1)) reportType1 = templateId.getReportType().getId();  
			xfp.setReportType(reportType1);
			xfp.setServerContext(this.context);
			xfp.setStockCode(identifier)
			   .setStorage(ctx.getStorage());
			xfp.setTemplatePath(templatePath); 
			xfp.setInstance(ctx.getInstance());
			xfp.setCompanyId(crReport.getCompId());
			CrCompany company = null;
			if( xfp.hasCompanyNameTokens()){
				if( company == null) company = this.companyService.getById(crReport.getCompId());
				if( company != null) xfp.setCompanyNameAlt(company.getNeeqName());
			}
			if( xfp.hasPlainCompanyName()){
				CrCompanyInfo ci = this.companyInfoService.getById(crReport.getCompId() );
				if( ci != null)
					xfp.setCompanyName(ci.getCompanyNamec()); 
				else { 
					if( company == null) company = this.companyService.getById(crReport.getCompId());
					if( company != null) xfp.setCompanyNameAlt(company.getNeeqName());
				}
			}
			xfp.process(ctx);  
			
			String xbrlBackup = StorageGate.makePath(dataPath, "tmp"); 
			String xbrlPath = StorageGate.makePath(dataPath, "xbrl");

			CommitReportProcessorV5.copy(new File(xbrlBackup), new File(xbrlPath)); 
			// 生成标准XBRL
			String entry_location = config != null ? config.getValue("xbrl", "entry_location") : null; 
			if( StringUtils.isEmpty(entry_location) == false && StringUtils.equals(schema, entry_location) == false) {
				xfp = new XbrlFileProcessor(rs, req, resp);
				xfp.setDataPath(dataPath).setReportId(reportId);
				xfp.setReportType(templateId.getReportType().getId());
				xfp.setServerContext(this.context);
				xfp.setStockCode(identifier)
				   .setStorage(ctx.getStorage());
				xfp.setTemplatePath(templatePath); 
				xfp.setInstance(ctx.getInstance());
				xfp.setProcessContext(ctx); 

				rs.addWordProcessListener(xfp); 
				report.validateReportAfterWord(ctx);
			}

			// 会计师事务所出具的《审计报告》  
			if( config  != null) {
				try
				{
					String auditFile = config.getValue("common", "audit_report");
					
					if( StringUtils.isEmpty(auditFile) == false){ // 检测审计报告
						boolean hasReport = false;
						String[] auditFiles = StringUtils.split(auditFile, "|");
						for (String s : auditFiles)
						{
							if (reportService.hasAttachedFile(reportId,s))
							{
								hasReport = true;
								break;
							}
						}

						if (!hasReport)
						{ // 合格性检验添加一条警告提示
							ValidateResult vr = ctx.getValidateResult();
							XbrlMessage xm = new XbrlMessage();
							xm.setLevel(MsgLevel.Warning);
							xm.setMessage("未上传会计师事务所出具的“审计报告”");
							xm.setCatalog("RULE");
							vr.addError(xm, null);
						}
					}
				}
				catch(Throwable err){
					err.printStackTrace();
				}
			} 
			
			
			ValidateResult vr = ctx.getValidateResult();
			report.setDataPath(this.getDataPath(crReport));
			report.setTemplatePath(templatePath); 
			XbrlInputProcessor mp = new XbrlInputProcessor(crReport.createPasswdToken());
			mp.setHtmlReport(report);
			String[] keys = req.getCheckValues(); 
			if (keys != null) {
				// 键值成对出现
				for (int i = 0; i < keys.length; i++) {
					String key = keys[i++]; 
					mp.setCheckValue(key, keys[i]);
				}
			} 

			String xbrlPath2 = StorageGate.makePath(dataPath, "xbrl");
			File zipFile = new File(xbrlPath2 + File.separator + req.getHandle() + ".zip"); 
			InputStream is = IOHelper.toInputStream(zipFile);
			XbrlInputSource source = new XbrlInputSource();
			source.setSystemId(zipFile.getName());
			source.setByteStream(is); 
			mp.setInstanceSource(source);
			mp.setTemplateIni(config); 
			Boolean  overrideAll = req.isOverrideAll();
			if( overrideAll != null && overrideAll)
				mp.setOverrideAll(overrideAll);// 覆盖
			else
				mp.setOverrideAll(false); 
			mp.process("", false);
			
			if( StringUtils.isEmpty(mp.getErrorMesssage()) == false){
				resp.setCode(500);
				resp.setMessage(mp.getErrorMesssage()); 
				return resp; 
			}
			
			// 校验通过, 保存到数据库
			if (ctx.getInstance() != null && SystemConfig.getInstance().getBoolean("CAN_XBRL2DB", false) && vr.getError() == 0) {
				try {
					req.setActionType(ActionType.Xbrl2DB); 
					String json = JSonHelper.fromObject(req);
					redisTemplate.opsForList().leftPush(RedisConstants.REDIS_POST_QUEUE, json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // 导入数据库 
			
			// 添加错误页对应数据 
			if( vr.getErrorTags() != null && vr.getErrorTags().size() > 0){ 
				Map<String, Set<String>>  v = new HashMap<String, Set<String>>(); 
				for(String t: vr.getErrorTags()){
					for(Map.Entry<String, Set<String>> e : templateConfig.entrySet() ){
						if( e.getValue().contains(t) ) {
							String pageId = e.getKey(); 
							Set<String> etags = v.get(pageId); 
							if( etags == null) {
								etags = new HashSet<String>(); 
								v.put(pageId, etags); 
							}
							etags.add(t); 
						}
					}
				}//end for 
				vr.getRoot().setErrorPages( v.size() > 0 ? v : null);  
			}
			
			resp.setMessage(vr.toJson()); 
			if( crReport != null){
				if( vr.getError() == 0 ) // 校验通过
					crReport.setStatus("5"); 
				else
					crReport.setStatus("3"); 
				crReport.setErrorInfo(String.valueOf(vr.getError()));
				this.reportService.saveOrUpdate(crReport);
				
				String reportPath = ReportUtil.getDataPath(crReport);
				File attFiles = new File(StorageGate.makePath(reportPath, "attachment"));
				neeqFileTypeService.saveAttachmentCount(crReport, attFiles);
			}
			
			// 生成审计页
			if(("0".equals(req.getMetaValue("noHtml")) || "1".equals(req.getMetaValue("export")) ) && ctx.getWordDocument() != null) {
				ProcessResult pr = generateAuditPages(crReport, ctx.getWordDocument(), req);
				vr.addProcessResult("auditPageOK", pr.isOK()); 
				vr.addProcessResult("auditPageMessage", pr.getMessage()); 
			}
			
		} else {
			resp.setCode(500);
            resp.setMessage("未能生成导出文件。 可能原因：报告尚未填写任何内容。");
            return resp;
		}
		return resp;
	}
	
	// 是否比较上期数据
	private boolean isLastDataCompare(CrReport report2)
	{
		boolean last = SystemConfig.getInstance().getBoolean("LAST_DATA_COMPARE", false);  
		if( !last){
			Boolean v = this.processor.getTemplateConfig(report2).isCompareData(); 
			if( v != null && v) 
				last = true; 
		}
		return last;
	}
}
