/*
 * Converts a stored Word report into an XBRL package, validates it, stores the package and records
 * the outcome on the report's Xdb2ReportInfo row. updateValidateWord builds a one-attachment
 * ValidateRequest, round-trips it through XML and ProtocolParser, and passes it to
 * validateAttachments. That method runs WordBridge, saves the zip, marks earlier reports with the
 * same company, type and end date as not new, and merges the current record. The response carries
 * each file's result, the worst level across files and a summary text.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.eureka.dto.ResponseContext;
import org.xbrl.word.WordBridge;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.FileChangedException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.protocol.ProtocolParser;
import org.xbrl.word.common.protocol.ValidateFileInfo;
import org.xbrl.word.common.protocol.ValidateFileResult;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;
import org.xbrl.word.common.util.InputFile;
import net.obsavex.cloud.word.util.MD5Util;
import org.xbrl.word.common.util.WildcardMatching;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.template.XmtContexts;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

@Service
public class WordValidateServiceImpl {
	
	@Autowired
	private ReportInfoService reportInfoService;
	
	@Autowired
	private WordService wordService;
	
	@Autowired
	private BaseDaoI<Xdb2ReportInfo> reportInfoDao;
	
	
	private static final Logger log = LoggerFactory.getLogger(WordValidateServiceImpl.class);
	
	/**
	 * 校验并且更新数据库
	 */
	public ValidateResponse updateValidateWord(String wordFilePath,Xdb2ReportInfo reportInfo) {
		return updateValidateWord(wordFilePath, reportInfo, true);
	}
	
	
	/**
	 * @param doUpdate 是否更新数据库
	 */
	public ValidateResponse updateValidateWord(String wordFilePath, Xdb2ReportInfo reportInfo, boolean doUpdate) {
		InputStream importIn = null;
		
		ServerContext server = wordService.getServer();
		
		StorageGate storage = server.getStorageGate();
		
		File file = new File(storage.getAbsolutePath(wordFilePath));
		if (!file.exists()) {
			return null;
		}
		
		ValidateRequest request = new ValidateRequest();
		ValidateResponse response = new ValidateResponse();
		
		request.setChannel(5);
		request.setNoCache(true);
		
		// The single attachment has file id 1, the storage path as its name and an empty title.
		// The XBRL-report flag is what makes validateAttachments process it.
		ValidateFileInfo info = new ValidateFileInfo();
		info.setFileId("1");
		info.setFileName(wordFilePath);
		info.setFileTitle("");
		info.setXbrlReport(true);
		info.setFileTypeId("iWord");
		info.setFileSize((int) file.length());
		request.getAttachments().add(info);
		
		WordRequest wordRequest = null;
		try {
			// Serialising and parsing back yields the WordRequest that validateAttachments works
			// on; a failed conversion leaves wordRequest null.
			String sXml = request.toXml();
			importIn = new ByteArrayInputStream(sXml.getBytes("UTF-8"));
			wordRequest = ProtocolParser.parseRequest(importIn);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
		} finally {
			if (importIn != null)
				try {
					importIn.close();
				} catch (IOException e) {
				}
		}
		
		if (wordRequest == null || !(wordRequest instanceof ValidateRequest))
			return response;
		
		ValidateRequest vr = (ValidateRequest)wordRequest;
		response.setBulletinID(vr.getBulletinID());
		response.setValidateID(vr.getValidateID());
		response.setCompanyCode(vr.getCompanyCode());
		response.setValidateResult(ValidateResultType.WAITING);	
		
		validateAttachments(vr, response, wordFilePath, reportInfo, doUpdate);
		
	
		return response;
	}

	
	private void validateAttachments(ValidateRequest request, ValidateResponse response, String savePath, Xdb2ReportInfo reportInfo) {
		validateAttachments(request, response, savePath, reportInfo, true);
	}
	
	/**
	 * Processes only attachments flagged as XBRL reports. Five flags are combined after the loop:
	 * invalid marks validation or file-access exceptions, failure marks any other exception, and
	 * fatal, error and warning record validation levels.
	 */
	private void validateAttachments(ValidateRequest request, ValidateResponse response, String savePath, Xdb2ReportInfo reportInfo, boolean doUpdate) {
		ServerContext server = wordService.getServer();
		StorageGate storage = server.getStorageGate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		boolean invalid = false;
		boolean failure = false;
		boolean fatal = false;
		boolean error = false;
		boolean warning = false;
		StringBuilder summaryMsg = new StringBuilder();
		
		for (ValidateFileInfo fi : request.getAttachments()) {
			if (fi.isXbrlReport()) {
				ValidateFileResult r = new ValidateFileResult();
				String fileTitle = fi.getFileTitle();
				r.setFileId(fi.getFileId());
				r.setBulletinID(request.getBulletinID());
				r.setFileTitle(fileTitle);
				response.getAttachments().add(r);
				if (summaryMsg.length() != 0)
					summaryMsg.append("\r\n");
				summaryMsg.append("“").append(fi.getFileTitle()).append("”");

				try {
					String fname = StorageGate.makePath(fi.getFilePath(), fi.getFileName());

					InputStream file = null;
					// Opening with the recorded size and hash lets storage raise
					// FileNotFoundException or FileChangedException, which are caught below and
					// mapped to their own result types.
					file = storage.getInputStream(fname, fi.getFileSize(), fi.getFileHash());
					try {
						InputFile input = new InputFile();	
						input.setFileTitle(fi.getFileTitle());
						input.setSystemId(fname);
						input.setByteStream(file);
						WordProcessContext context = new WordProcessContext();
						context.setValidateRequest(request);
						context.setServerContext(server);
						WordBridge bridge = new WordBridge();
						context = bridge.fromWord(input, context);
						
						FastByteArrayOutputStream memStream = new FastByteArrayOutputStream();
						// The package is kept in memory so it can be written to storage and to the
						// savePath directory without converting again.
						context.getStorage().save(memStream);
						
						// 压缩包与word文档同名，扩展名替换为.zip
						String zipName;
						// The zip name replaces the extension of the Word path: reports/a.docx
						// gives reports/a.zip, and a name with no dot gets .zip appended.
						int m = fname.lastIndexOf('.');
						if (m == -1)
							zipName = fname + ".zip";
						else
							zipName = fname.substring(0, m) + ".zip";
						
						ValidateResult vr = context.getValidateResult();
											
						r.setValidateMessage(vr.getTotalMessage());
						
						boolean ysTransferMode = isTransferMode();
						
						if (!vr.hasFatalError()) {
							
							if (ysTransferMode) {
								saveXbrlZip(context, memStream);
								moveWordFile(fname, true);
							} else {
								byte[] buff = memStream.toByteArray();
								ByteArrayInputStream stream = new ByteArrayInputStream(buff);
								// When the record has no zip file id yet, the save passes a
								// ResponseContext so the uploaded file's id can be stored; an
								// empty string is stored if no uploaded file comes back.
								if(StringUtils.isBlank(reportInfo.getXbrlZipFileId())){
									ResponseContext rc = new ResponseContext();
									storage.save(zipName, stream, rc);
									reportInfo.setXbrlZipFileId(rc.responseUploadFile != null?rc.responseUploadFile.getId():"");
								}else{
									storage.save(zipName, stream);
								}
								
								String mm = MD5Util.md5(buff);
								r.setXbrlZipFile(zipName);
								r.setFileHash(mm);
								r.setFileSize(buff.length);
							}
						} else {
							// On a fatal result no zip is stored, yet the record below is still
							// updated with the zip name and marked validated.
							if (ysTransferMode) {
								log.error(vr.toText());
								moveWordFile(fname, false);
							} else {
								if (vr.hasFatalError()) {
									log.error(vr.getTotalMessage() + " $FATAL");
								}
							}
						}
						
						// A copy of the zip also goes beside savePath when it has a directory
						// part. $SSE_REPORT_HOME in the path is replaced with the server's report
						// home, and the zip keeps its own file name.
						if (StringUtils.isNotBlank(savePath) && StringUtils.isNotBlank(FilenameUtils.getPath(savePath))) {
							
							String replace = StringUtils.replace(savePath, "$SSE_REPORT_HOME", wordService.getServer().getReportHome());
							String targetFileName = IOHelper.getFileName(zipName);
							
							targetFileName = PathUtil.makePath(FilenameUtils.getPath(replace), targetFileName);
							
							IOHelper.saveAsFile(memStream.getInputStream(), targetFileName);
						}
					
						Date ndate = null;
						
						XmtContexts cons = context.getWordReport().getTemplate().getInstance().getContexts();
						
						try {
							// An end date not in yyyy-MM-dd form leaves ndate null, and the record
							// is saved with no end time.
							ndate = sdf.parse(cons.reportEndDate);
						}catch(Exception e) {
							
						}
						
						
						List<Xdb2ReportInfo> reportList = null;
						
						String unquieValue = SystemConfig.getInstance().getXbrl2dbAllowMultipleSameDateReportTypes();
						
						String unquieParamater = fi.getFileId();
						String reportType = context.getWordReport().getTemplate().getReportType();
						String code = cons.company;
						
						// The file id joins the lookup only when the configured comma-separated
						// wildcard patterns match the report type, which allows several reports
						// with the same date for those types. Otherwise any report with the same
						// company, type and end date is found.
						if(StringUtils.isNotBlank(unquieParamater) && StringUtils.isNotBlank(unquieValue) && WildcardMatching.isContainMatch(reportType, Arrays.asList(StringUtils.split(unquieValue, ",")))) {
							reportList = reportInfoService.find(code, reportType, cons.reportEndDate, unquieParamater);
						} else {
							reportList = reportInfoService.findByPrimaryKey(code, reportType, cons.reportEndDate);
						}
						
						// Marking earlier matches as not new before setting this record to T
						// leaves it as the only new one for that key, even if it was among the
						// matches.
						for (Xdb2ReportInfo rt : reportList) {
							rt.setIsNew("F");
							reportInfoService.update(rt);
						}
						
						reportInfo.setCompanyCode(cons.company);
						reportInfo.setReportEndTime(ndate);
						reportInfo.setReportType(context.getWordReport().getTemplate().getReportType());
						reportInfo.setXbrlDoc(zipName);
						reportInfo.setUpdateTime(new Date());
						reportInfo.setIsValidate("T");
						reportInfo.setIsNew("T");
						reportInfo.setIndustry(context.getWordReport().getTemplate().getIndustry());
						
						if(doUpdate)
							reportInfoDao.merge(reportInfo);
						
						// The first level that applies wins, in the order fatal, error, warning,
						// OK; the total message is appended to the summary in every case.
						if (vr.hasFatalError()) {
							r.setValidateResult(ValidateResultType.FATAL);
							summaryMsg.append(vr.getTotalMessage());
							fatal = true;
						} else if (vr.hasError()) {
							r.setValidateResult(ValidateResultType.ERROR);
							summaryMsg.append(vr.getTotalMessage());
							error = true;
						} else if (vr.hasWarning()) {
							r.setValidateResult(ValidateResultType.WARNING);
							summaryMsg.append(vr.getTotalMessage());
							warning = true;
						}else{
							r.setValidateResult(ValidateResultType.OK);
							summaryMsg.append(vr.getTotalMessage());
						}
					
					
					} finally {
						if (file != null )
							file.close();
					}
					
				}
				catch (ValidateException e) {
					r.setValidateMessage(e.getMessage());
					summaryMsg.append(": ").append(e.getMessage());
					invalid = true;
					response.setValidateResult(e.getResultType());
				} catch (FileNotFoundException e) {
					String s2 = "“" + fileTitle + "”文件未找到！";
					r.setValidateMessage(s2);
					summaryMsg.append(": ").append(s2);
					invalid = true;
					response.setValidateResult(ValidateResultType.FILE_NOT_FOUND);
				}				
				catch (FileChangedException e) {
					String s2 = "“" + fileTitle + "”文件已修改！";
					r.setValidateMessage(s2);
					summaryMsg.append(": ").append(s2);
					invalid = true;
					response.setValidateResult(ValidateResultType.FILE_CHANGED);
				}
				catch(Exception e) {
					r.setValidateMessage(e.getMessage());
					e.printStackTrace();
					summaryMsg.append(": ").append(e.getMessage());
					failure = true;
				}
			}
		}
		// With neither failure nor invalid, the response takes the worst level seen across
		// processed files; with invalid alone, the type set in the catch stays.
		if (failure)
			response.setValidateResult(ValidateResultType.APP_EXCEPTION);
		else if (!invalid) {
			if (fatal)
				response.setValidateResult(ValidateResultType.FATAL);
			else if (error)
				response.setValidateResult(ValidateResultType.ERROR);
			else if (warning)
				response.setValidateResult(ValidateResultType.WARNING);
			else
				response.setValidateResult(ValidateResultType.OK);
		}
		response.setSummaryMessage(summaryMsg.toString());
	}
	
	/**
	 * Selects the transfer branches, which write the zip to the transfer directory and move the
	 * Word file instead of storing the zip.
	 */
	private boolean isTransferMode() {
		return false;
	}
	

	/**
	 * 移动word文档
	 */
	private void moveWordFile(String wordPath, boolean result) {
		
		// Chooses the success or failure transfer directory from result and replaces any
		// same-named file there. The move happens only when the failure directory is configured,
		// whatever the result. Errors are printed, not rethrown.
		try {
		
			ServerContext server = wordService.getServer();				
			String s = server.getStorageGate().getAbsolutePath(wordPath);
			File file = new File(s);
			String desPath = result?server.getRunningParams().getTransferWordSucc():server.getRunningParams().getTransferWordFail();
			 
			if (!file.exists()) return;
			
			
			if (!StringUtils.isEmpty(server.getRunningParams().getTransferWordFail())){	
				
				File dirF = new File(desPath);
				if (!dirF.exists()) {
					dirF.mkdirs();				
				} 
				
				File desF = new File(PathUtil.makePath(desPath, IOHelper.getFileName(s)));
				
				if (desF.exists()) {
					desF.delete();
				}
				FileUtils.moveFileToDirectory(file, dirF, true);
			} 
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the in-memory package to the transfer XBRL directory, named after the instance
	 * document's base URI with its extension replaced by .zip. Nothing is written without an
	 * instance or a directory.
	 */
	private void saveXbrlZip(WordProcessContext context, FastByteArrayOutputStream memStream) {
		try {
			ServerContext server = wordService.getServer();
			XbrlInstance xbrl = context.getInstance();
	        
			String dir = server.getRunningParams().getTransferXbrlDir();
			if (xbrl != null && !StringUtils.isEmpty(dir)){						
				String file = IOHelper.getFileName(xbrl.getOwnerDocument().getBaseURI());
	        	file = StorageGate.makePath(dir, file);
	        	int i = file.lastIndexOf('.');
	        	String ext = ".zip";
	        	if (i == -1)
	        		file += ext;
	        	else
	        		file = file.substring(0, i) + ext;
				
	        	IOHelper.saveAsFile(memStream.getInputStream(), file);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
