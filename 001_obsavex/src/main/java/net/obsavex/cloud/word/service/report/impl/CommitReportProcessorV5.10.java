package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.utils.JSonHelper;

/// <summary>
/// 提交报告的处理组件。
/// </summary>
public class CommitReportProcessorV5 extends HtmlReportSubProcessor {
	/// <summary>
	/// 获取日志记录对象。
	/// </summary>
	private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

	private HtmlProcessReportImport reportImport;
	
	@SuppressWarnings("unchecked")
	private void writeExportResponse(HtmlProcessRequest request, String statusCode, String statusMessage, String verifyMessage, boolean isVerified) throws IOException {
		String handle = request.getHandle();
		String dataPath = request.getMetaValue("dataPath");
		String outPath = request.getMetaValue("outPath");
		String xbrlFilePath = request.getMetaValue("xbrlFilePath");
		String htmlFilePath = request.getMetaValue("htmlFilePath");
		String pdfFilePath = request.getMetaValue("pdfFilePath");
		String wordFilePath = request.getMetaValue("wordFilePath");
		String reportType = request.getMetaValue("reportType");
		String reportEndDate = request.getMetaValue("reportEndDate");
		String noHtml = request.getMetaValue("noHtml");
		String isSimpleVersion = request.getMetaValue("isSimpleVersion");
		String export = request.getMetaValue("export");
		String direct_requestID = request.getMetaValue("direct_requestID");
		String direct_processCode = request.getMetaValue("direct_processCode");
		String direct_processMessage = request.getMetaValue("direct_processMessage");
		//RS、MA 类型的报告不导出 word/html/pdf
		boolean isExportWord = true;
		if(reportType!=null&&(reportType.startsWith("RS")||reportType.startsWith("MA"))){
			isExportWord = false;
		}
		boolean isExportPdf = SystemConfig.getInstance().getBoolean("IS_EXPORT_PDF", false);
		boolean prescriptive = SystemConfig.getInstance().getBoolean("AUTO_CREATE_IF_EXPORT_PATH", false);
		boolean isWritable = false;
		Map<String, Object> map = new HashMap();
		map.put("requestUUID", handle);
		map.put("processCode", statusCode);
		map.put("processMessage", statusMessage);
		//完整版
		if(StringUtils.equals(isSimpleVersion, "0")){			
			map.put("companyCode", request.getMetaValue("companyCode"));
			map.put("fundCode", request.getContextIdentifier());
			map.put("fundType", request.getMetaValue("fundType"));
			String fileName = "CN_" + request.getContextIdentifier() + "_" + reportType + "_" + reportEndDate;//没有扩展名
			if (StringUtils.equals(statusCode, "00") && isVerified) {
				try{
					//解压zip文件
					File sourceFile = new File(outPath + File.separator + fileName + ".zip");
					int dirCode = this.checkDirectoryWritable(xbrlFilePath, prescriptive);

					if (dirCode == 1){
						unzip(sourceFile, new File(xbrlFilePath));
						map.put("xbrlFile", xbrlFilePath);
					}
					//拷贝html文件
					if(isExportWord ){
						if("0".equals(noHtml)){
							map.put("htmlFile", StorageGate.makePath(outPath, fileName + ".html"));
							int htmlDirCode = this.checkDirectoryWritable(htmlFilePath, prescriptive);
					
							if (htmlDirCode == 1){							
								FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".html"), new File(htmlFilePath));
								map.put("htmlFile", htmlFilePath);
							}
						}
						map.put("wordFile", StorageGate.makePath(outPath, fileName + ".docx"));
						int wordDirCode = this.checkDirectoryWritable(wordFilePath, prescriptive);
						
						if (wordDirCode == 1){								
							FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".docx"), new File(wordFilePath));
							map.put("wordFile", wordFilePath);
						}

						if(isExportPdf){
							map.put("pdfFile", StorageGate.makePath(outPath, fileName +".pdf"));
							int pdfDirCode = this.checkDirectoryWritable(pdfFilePath, prescriptive);
							if (pdfDirCode == 1){								
								FileCopyUtils.copy(new File(outPath + File.separator + fileName +".pdf"), new File(pdfFilePath));
								map.put("pdfFile", pdfFilePath);
							}	
						}							
					}
				}catch(Exception e){
                    logger.error("Excel导入建报接口 - " +handle+" - 报告文件导出时，发生异常。");
					e.printStackTrace();	
					map.put("processCode", "99");
					map.put("processMessage", "报告文件导出时，发生异常。【"+e.getMessage()+"】");
				}
			}else{
					map.put("xbrlFile", "");
				if(isExportWord){
					map.put("wordFile", "");
					map.put("htmlFile", "");
					if(isExportPdf){
						map.put("pdfFile", "");
					}
				}
			}
		}
		//简版
		if(StringUtils.equals(isSimpleVersion, "1")){
			map.put("stockCode", request.getContextIdentifier());
			String fileName = "CN_" + request.getContextIdentifier() + "_" + reportType + "_" + reportEndDate;//没有扩展名
			if (StringUtils.equals(statusCode, "00")
					&& ((isVerified&&StringUtils.equals(export, "1"))||StringUtils.equals(export, "2"))) {		
				try{		
					map.put("xbrlFile", StorageGate.makePath(outPath, fileName +".zip"));	
					int zipDirCode = this.checkDirectoryWritable(xbrlFilePath, prescriptive);	
					if (zipDirCode == 1){	
						if(xbrlFilePath.toLowerCase().endsWith(".zip")){
							FileCopyUtils.copy(new File(outPath + File.separator + fileName +".zip"), new File(xbrlFilePath));	
						}
						else{
							unzip(new File(outPath + File.separator + fileName +".zip"), new File(xbrlFilePath));	
						}
						
						
						map.put("xbrlFile", xbrlFilePath);	
					}	
					if(isExportWord ){				
						map.put("wordFile", StorageGate.makePath(outPath, fileName + ".docx"));	
						int wordDirCode = this.checkDirectoryWritable(wordFilePath, prescriptive);							
						if (wordDirCode == 1){													
							FileCopyUtils.copy(new File(outPath + File.separator + fileName + ".docx"), new File(wordFilePath));							
							map.put("wordFile", wordFilePath);						
						}	
						map.put("htmlFile", StorageGate.makePath(outPath, fileName +".html"));	
						int converter = this.checkDirectoryWritable(htmlFilePath, prescriptive);
						if (converter == 1){								
							FileCopyUtils.copy(new File(outPath + File.separator + fileName +".html"), new File(htmlFilePath));								
							map.put("htmlFile", htmlFilePath);						
						}	
						
						if(isExportPdf){		
							map.put("pdfFile", StorageGate.makePath(outPath, fileName +".pdf"));	
							int pdfDirCode = this.checkDirectoryWritable(pdfFilePath, prescriptive);	
							if (pdfDirCode == 1){								
								FileCopyUtils.copy(new File(outPath + File.separator + fileName +".pdf"), new File(pdfFilePath));								
								map.put("pdfFile", pdfFilePath);		
							}								
						}							
					}
				}catch(Exception e){
                    logger.error("Excel导入建报接口 - " +handle+" - 报告文件导出时，发生异常。");
					e.printStackTrace();	
					map.put("processCode", "99");
					map.put("processMessage", "报告文件导出时，发生异常。【"+e.getMessage()+"】");
				}							
			}else{
				map.put("xbrlFile", "");
				if(isExportWord){
					map.put("wordFile", "");
					map.put("htmlFile", "");
					if(isExportPdf){
						map.put("pdfFile", "");
					}
				}
			}	
		}
		if(StringUtils.isNotBlank(request.getMetaValue("compareFlag"))){
			map.put("compareFlag", request.getMetaValue("compareFlag"));
			map.put("compareMessage ", request.getMetaValue("compareMessage"));
		}
		// 添加校验信息
		map.put("verifyFlag", isVerified);
		map.put("verifyMessage", verifyMessage);
		map.put("reportType", reportType);
		map.put("reportEndDate", request.getMetaValue("reportEndDate"));	
		
		if(direct_requestID != null){
			map.put("direct_requestID", direct_requestID);
			map.put("direct_processCode", direct_processCode ==null? "" : direct_processCode);
			map.put("direct_processMessage", direct_processMessage ==null? "" : direct_processMessage);
		}
		
		Writer write = null;
		FileOutputStream fos = null;
		try {
			String content = JSonHelper.fromObject(map);
			if("1".equals(request.getMetaValue("sync"))){//同步时，使用redis
				String key = RedisConstants.REDIS_AJAX_ZSSYNC;
				redisTemplate.boundHashOps(key).put(request.getHandle(), content);
				redisTemplate.expire(key, 5, TimeUnit.MINUTES);
			}

			File file = new File(dataPath);
			if (!file.exists()) {
				file.mkdirs();
			}
	        file = new File(dataPath + File.separator + "response.json");
	        if (!file.exists()){
	        	file.createNewFile();
	        }
			fos = new FileOutputStream(file);
			write = new OutputStreamWriter(fos, "UTF-8");
			write.write(content);		         
			write.flush();
			
		} catch (IOException e) {
			logger.error("生成json文件异常");
			e.printStackTrace();
		}finally{
			if(write != null){
				try {
					write.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 生成接口的响应 - 数据接口 - 即运行取数接口
	 */
	private void writeDataResponse(HtmlProcessRequest request, String statusCode, String statusMessage, String verifyMessage, boolean isVerified) throws IOException {
		String handle = request.getHandle();
		String tmpPath = request.getMetaValue("tmpPath");
		String export = request.getMetaValue("export");
		String xbrlFilePath = request.getMetaValue("xbrlFilePath");
		String excelFilePath = request.getMetaValue("excelFilePath");
		String wordFilePath = request.getMetaValue("wordFilePath");
		String pdfFilePath = request.getMetaValue("pdfFilePath");		
		String tempXbrlFilePath = request.getMetaValue("tempXbrlFilePath");
		String tempWordFilePath = request.getMetaValue("tempWordFilePath");
		String tempExcelFilePath = request.getMetaValue("tempExcelFilePath");
		String tempPdfFilePath = request.getMetaValue("tempPdfFilePath");
		String reportType = request.getMetaValue("reportType");
		String serviceFlag = request.getMetaValue("serviceFlag");
		boolean isExportPdf = Boolean.valueOf(request.getMetaValue("isExportPdf"));
		String compareFlag = request.getMetaValue("compareFlag");
		String compareMessage = request.getMetaValue("compareMessage");
		String PPOS_ZIP_FILE = request.getMetaValue("pposZipFile");
		
		String direct_requestID = request.getMetaValue("direct_requestID");
		String direct_processCode = request.getMetaValue("direct_processCode");
		String direct_processMessage = request.getMetaValue("direct_processMessage");
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requestUUID", handle);
		map.put("processCode", statusCode);
		map.put("processMessage", statusMessage);
		// 添加校验信息
		map.put("verifyFlag", isVerified);
		map.put("verifyMessage", verifyMessage);
		map.put("fundCode", request.getContextIdentifier());
		map.put("reportType", reportType);
		map.put("serviceFlag", serviceFlag);
		map.put("reportEndDate", request.getMetaValue("reportEndDate"));
		if(PPOS_ZIP_FILE != null){
			map.put("pposZipFile", PPOS_ZIP_FILE);
		}
		if(direct_requestID != null){
			map.put("direct_requestID", direct_requestID);
			map.put("direct_processCode", direct_processCode ==null? "" : direct_processCode);
			map.put("direct_processMessage", direct_processMessage ==null? "" : direct_processMessage);
		}
		if(StringUtils.isNotBlank(compareFlag)){
			map.put("compareFlag", compareFlag);
		}
		if(StringUtils.isNotBlank(compareMessage)){
			map.put("compareMessage", compareMessage);
		}

		if((isVerified&&StringUtils.equals(export, "1"))||StringUtils.equals(export, "2")){
			//RS 类型的报告不输出 pdf/word
			if((reportType!=null)&&(!reportType.startsWith("RS"))){
				if(isExportPdf){
					if(StringUtils.isNotEmpty(tempPdfFilePath)){
						map.put("pdfFile", tempPdfFilePath);
					}
					else{
						map.put("pdfFile", pdfFilePath);
					}
				}
				if(StringUtils.isNotEmpty(tempWordFilePath)){
					map.put("wordFile", tempWordFilePath);
				}
				else{
					map.put("wordFile", wordFilePath);
				}
			}
			if(StringUtils.isNotEmpty(tempXbrlFilePath)){
				map.put("xbrlFile", tempXbrlFilePath);
			}
			else{
				map.put("xbrlFile", xbrlFilePath);
			}
			if(StringUtils.isNotEmpty(tempExcelFilePath)){
				map.put("excelFile", tempExcelFilePath);
			}
			else{
				map.put("excelFile", excelFilePath);
			}
		}
		
		if (StringUtils.startsWith(reportType, "MA")) {
			map.remove("wordFile");
		}
		
		String content = JSonHelper.fromObject(map);
		if("1".equals(request.getMetaValue("sync"))){//同步时，使用redis
			String key = RedisConstants.REDIS_AJAX_ZSSYNC;
			redisTemplate.boundHashOps(key).put(request.getHandle(), content);
			redisTemplate.expire(key, 5, TimeUnit.MINUTES);
		}
		
		
		File file = new File(tmpPath);
		if (!file.exists()) {
			file.mkdirs();
		}
        file = new File(tmpPath + File.separator + "response.json");
        if (!file.exists()){
        	file.createNewFile();
        }
        try(FileOutputStream fos = new FileOutputStream(file);
        		Writer write = new OutputStreamWriter(fos, "UTF-8")){
			write.write(content);		         
			write.flush();
        } catch (IOException e) {
        	logger.error("取数建报接口 - " + handle + " - 生成接口响应json文件失败");
			e.printStackTrace();
		}
	}
	
	
	public static List<String> getWhiteOrBlackConcepts(CrReport crReport,String whiteOrBlack) throws IOException {
		List<String> backList =  new ArrayList<String>();
		String templatePath = getTemplatePath(crReport);
		if (FileUtils.getFile(new String[]{templatePath + "template.ini" }).exists()) {
			IniReader ir = new IniReader(templatePath + "template.ini", "UTF-8");
			String cpts = ir.getValue("xbrl", whiteOrBlack);
			if (!StringUtils.isEmpty(cpts)) {
				backList = new ArrayList<String>();
				if (cpts.indexOf("|") != -1) {
					String[] strs = StringUtils.split(cpts, "|");
					for (String cpt : strs) {
						backList.add(cpt);
					}
				} else {
					backList.add(cpts);
				}
				return backList;
			}
		}
		return backList;
	}

}
