/*
 * Parses one uploaded Word or Excel report file against a template directory and fills an
 * HtmlProcessResponse with the outcome. build reads the project, file, file path and template path
 * from the request metadata, then loads the report and company. From the template directory it
 * loads the template (Normal_tpl.xml), the mapping (Normal.map), template.ini and the taxonomy,
 * and wires them into an HtmlReport and its ReportSetting. The file extension then picks the input
 * processor. A .docx result is saved as a .zipx beside the source, .xlsx import errors set the
 * response message and error code, and any other extension yields an error response.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.sql.Date;

import net.obsavex.cloud.html.data.ExcelInputProcessor;
import net.obsavex.cloud.html.data.WordInputProcessor;
import net.obsavex.cloud.html.data.XbrlInputSource;
import net.obsavex.cloud.html.validation.HtmlProcessContext;
import net.obsavex.cloud.html.validation.HtmlReport;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.DefaultPasswdToken;
import net.obsavex.cloud.word.util.StringUtil;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ReportSetting;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;

import system.io.IOHelper;
import system.io.Path;

/**
 * 识别映射、生成标签文件(ZIPX)
 * 
 */
public class OfficeFileParseProcessor extends HtmlReportSubProcessor {
	
	private static final Logger log = Logger.getLogger(OfficeFileParseProcessor.class);
	
	private HtmlProcessRequest request;
	
	private String projectId;
	private String fileId;
	private String filePath;
	private String templatePath;	
	private String reportId;

	public OfficeFileParseProcessor(HtmlReportProcessor owner) {
		super(owner);		
	}

	@Override
	public Response build(HtmlProcessRequest request) throws Exception {
		HtmlProcessResponse result = new HtmlProcessResponse();
		result.setHandle(request.getHandle());
		
		// The request and the paths below are overwritten at the start of every build call.
		this.request = request;
		
		this.projectId = request.getMetaValue("projectId");
		this.reportId = request.getReportId();
		this.fileId = request.getMetaValue("fileId");		
		// Canonical paths resolve relative segments. The source file's parent directory becomes
		// the data path, where output such as the .zipx file is written.
		this.filePath = new File(request.getMetaValue("filePath")).getCanonicalPath();
		this.templatePath = new File(request.getMetaValue("templatePath")).getCanonicalPath();
		String dataPath = new File(filePath).getParent();
	
		ReportContext reportContext = new ReportContext();
		
		CrReport report = reportContext == null || reportContext.report == null ? reportService.getById(request.getReportId()) : reportContext.report;
		CrCompany company = reportContext == null || reportContext.company == null ? companyService.getById(report.getCompId()) : reportContext.company;
		processor.updatePageContent(report);
		
		String endDate = request.getMetaValue("reportEndDate");
		// A missing end date falls back to the report's end date, which java.sql.Date.toString
		// formats as yyyy-MM-dd.
		if(StringUtils.isEmpty(endDate))
			endDate = new Date(report.getEndDate().getTime()).toString();
		
		String defaultScale = request.getMetaValue("defaultScale");
		if(StringUtils.isEmpty(defaultScale))
			defaultScale = report.getDefaultScale();
		
		HtmlReport htrep = new HtmlReport();	
		htrep.setDataPath(dataPath);
		htrep.setTemplatePath(templatePath);

		String templateFile = StorageGate.makePath(templatePath, "Normal_tpl.xml");		
		XmtTemplate template = loadTemplate(templateFile);
		
		String mapFile =  StorageGate.makePath(templatePath, "Normal.map");
		DocumentMapping documentMapping = loadMapping(mapFile);
		IniReader iniReader = loadTemplateConfig(StorageGate.makePath(templatePath, "template.ini"));
		
		//从template同步存储信息
		syncFromTemplateIni(iniReader, documentMapping);
		
		htrep.setMapping(documentMapping);
		
		htrep.setTemplate(template);
		
		// The taxonomy is located from the template instance's office schema, with the
		// template.ini settings passed along.
		TaxonomySet applicationDts = loadTaxonomy(
				template.getInstance().getActiveDts().getOfficeSchema(), iniReader);
		htrep.setTaxonomySet(applicationDts);
		
		if(StringUtils.equals("定期报告", template.getReportClass())){
			//保证报表的日切换一致
			String tmplEndDate = template.getInstance().getContexts().getReportEndDate();
			// Only when the request gave no reportEndDate, the year is taken from the report and
			// the rest of the date from the template. With report end "2023-03-31" and template
			// end "2020-06-30", the candidate "2023-06-30" sorts after the report date, so the
			// previous year's "2022-06-30" is used. With report end "2023-12-31", the candidate is
			// not later and the month-day differs, so "2023-06-30" is used.
			if(tmplEndDate != null && tmplEndDate.length() > 4){
				if(request.getMetaValue("reportEndDate") == null){
					String yyyy = endDate.substring(0, 4);
					String mmdd = tmplEndDate.substring(4);
					String newEndDate = yyyy + mmdd;
					// This is a plain string comparison, which orders dates correctly only while
					// both values share the same fixed-width, year-first layout.
					if(newEndDate.compareTo(endDate) > 0){
						endDate = String.valueOf(Integer.parseInt(yyyy) - 1) + mmdd;
					}
					else if(!StringUtils.equals(tmplEndDate.substring(4), endDate.substring(4))){
						endDate = newEndDate;
					}
				}
			}
		}
		
		ReportSetting reportSetting = new ReportSetting();
		reportSetting.setReportEndDate(endDate);
		reportSetting.setReportType(template.getReportType());
		String defaultIdentifier = request.getContextIdentifier();
		// The request's context identifier takes precedence. Otherwise the company's getNeeqCode
		// value is used, or the report's stock code when no company was loaded.
		if(StringUtils.isEmpty(defaultIdentifier)){
			defaultIdentifier = (company != null ? company.getNeeqCode() : report.getStockCode());
		}		
		reportSetting.setDefaultIdentifier(defaultIdentifier);
		reportSetting.setDefaultScheme(template.getInstance().getContexts().scheme);
		reportSetting.setTemplatePath(templatePath);
		reportSetting.setTaxonomySet(applicationDts);		
		reportSetting.setDefaultScale(defaultScale);
		
		reportSetting.getParameters().put("axisTagging", "true");
		
		htrep.setReportSetting(reportSetting);
		
		HtmlProcessContext hreg = new HtmlProcessContext();			
		hreg.setTemplatePath(this.templatePath);
		hreg.setOfficalTaxonomySet(applicationDts); 
		hreg.setReport(htrep);

		Object inputSource = null;
		String fileExt = StringUtil.getFileExtension(filePath);
		// The extension comparison ignores case, so ".DOCX" also takes this branch.
		if(".docx".equalsIgnoreCase(fileExt)){
			Path.combine(this.templatePath, "Normal.docx"); 
			WordInputProcessor wprocessor = new WordInputProcessor( new DefaultPasswdToken());
			wprocessor.setHtmlReport(htrep);
			wprocessor.setImportContent(false);
			XbrlInputSource xbrlSource = new XbrlInputSource();
			xbrlSource.setSystemId(this.filePath); 
			xbrlSource.setByteStream(IOHelper.toInputStream(new File(filePath))); 			
			wprocessor.setInstanceSource(xbrlSource);
			wprocessor.process(null, true);
			wprocessor.getTemplateDocument();
			XbrlInstance xbrlInst = wprocessor.getXbrlInstance();
				
			// When processing yields no instance, nothing is written and the response keeps its
			// default code and message.
			if(xbrlInst != null){
				// 识别结果保存为与源文件同名的zipx文件
				xbrlInst.getOwnerDocument().save(Path.combine(dataPath, IOHelper.getFileNameNoExtension(this.filePath) + ".zipx"));
			}
		}
		else if(".xlsx".equalsIgnoreCase(fileExt) ){
				String excelTemplateFile = Path.combine(templatePath, "Template.xlsx");			
				ExcelInputProcessor excelProcessor = new ExcelInputProcessor(new DefaultPasswdToken());
				excelProcessor.setHtmlReport(htrep);
				excelProcessor.setImportContent(false);
				excelProcessor.setActionType( request.getActionType());			
				excelProcessor.setTemplateIni( processor.loadTemplateConfig(Path.combine(templatePath, "template.ini")));				
				// The workbook is kept only when the request asks for it through
				// isKeepInputDocument.
				excelProcessor.setKeepWorkbook(request.isKeepInputDocument());
				XbrlInputSource xbrlSource = new XbrlInputSource();
				xbrlSource.setSystemId(this.filePath); 
				xbrlSource.setByteStream(IOHelper.toInputStream(new File(filePath))); 
				excelProcessor.setInstanceSource(xbrlSource);
				excelProcessor.process(null, true);					
				
				HtmlProcessResponse.FileInputResult  map = new HtmlProcessResponse.FileInputResult ();
				map.setTupleCount(excelProcessor.getTupleCount());
				map.setItemCount(excelProcessor.getItemCount());
				map.setMessage(excelProcessor.getImportMessage());	
				// Any non-empty error message marks the response with HtmlProcessResponse.ERR. An
				// empty message leaves the code untouched.
				result.setMessage(excelProcessor.getErrorMesssage());
				if(!StringUtils.isEmpty(result.getMessage())){
					result.setCode(HtmlProcessResponse.ERR);
				}
		}
		else{
			// Files that are neither .docx nor .xlsx are rejected with the file name in the
			// message, and no processor runs.
			result.setCode(HtmlProcessResponse.ERR);
			result.setMessage("不支持的文件格式："+ IOHelper.getFileName(filePath));
		}

		
		return result;
	}
}
