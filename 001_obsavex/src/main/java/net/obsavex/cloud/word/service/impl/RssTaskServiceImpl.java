/*
 * Builds a daily RSS XML file listing Word validation requests. The two scheduled entry points
 * check an on/off switch in SystemConfig, pick a yyyy-MM-dd date (today or yesterday) and pass it
 * to createRss. createRss queries request rows whose request, commit or update time falls on that
 * day, reloads each request by id and resolves its Word and XBRL locations through getFileDir. It
 * then writes one item per request under the report home's rss directory. The analyzeWordDocument
 * methods separately open a .docx with the tagging library and read its report end date and report
 * type.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.info.RequestInfo;
import net.obsavex.cloud.word.service.RequestInfoService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.protocol.ValidateFileInfo;
import org.xbrl.word.common.protocol.ValidateFileResult;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.util.InputFile;
import org.xbrl.word.tagging.Channel;
import org.xbrl.word.tagging.Item;
import org.xbrl.word.tagging.RssDocument;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtContexts;

import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.XdmDocument;

@Service
public class RssTaskServiceImpl {

	private static final Logger log = LoggerFactory.getLogger(RssTaskServiceImpl.class);

	@Autowired
	private RequestInfoService requestInfoService;
	@Autowired
	private WordService wordService;

	// 创建当天rss
	public void createWordValidateRss() {
		// The switch defaults to true, so the task runs unless this key is configured as false.
		String key = "task.effective.rssTaskServiceImpl.createWordValidateRss";
		SystemConfig systemConfig = SystemConfig.getInstance();
		boolean effective = systemConfig.getBoolean(key, true);
		if (!effective) {
			log.info("Task is not execute, {}:{}", key, effective);
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String date = format.format(new Date());
		createRss(date);
	}

	// 执行时为前一天日期
	public void createWordValidateYesterdayRss() {
		String key = "task.effective.rssTaskServiceImpl.createWordValidateYesterdayRss";
		SystemConfig systemConfig = SystemConfig.getInstance();
		boolean effective = systemConfig.getBoolean(key, true);
		if (!effective) {
			log.info("Task is not execute, {}:{}", key, effective);
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		// Calendar subtracts one day with month and year rollover, so the date is always the
		// calendar day before the run.
		calendar.add(Calendar.DATE, -1);
		String date = format.format(calendar.getTime());
		createRss(date);
	}

	// 生成rss
	public void createRss(String date) {
		// Null, or any string not shaped as four digits, dash, two digits, dash, two digits, ends
		// the call without writing a file.
		Pattern p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");// 'yyyy-MM-dd'的格式验证
		if (date == null || !p.matcher(date).matches()) {
			return;
		}
		String resultSql = "";
		String requestSql = "";
		StringBuffer sql = new StringBuffer();
		SystemConfig systemConfig = SystemConfig.getInstance();
		String view = systemConfig.getString("req_info_view");
		Map<String, Object> params = new HashMap<String, Object>();
		// The window spans the whole day, from the date's midnight to 23:59:59, and the query
		// compares both bounds inclusively.
		params.put("startTime", DateUtil.parseDate(date,
				"yyyy-MM-dd"));
		params.put("endTime", DateUtil.parseDate(date+" 23:59:59",
				"yyyy-MM-dd HH:mm:ss"));
		// Without req_info_view configured, the fixed table xbrl_req_infos is queried; otherwise
		// the configured name is used as the source. Both forms keep channel_id <= 6 and the three
		// OR'ed time ranges, and list the newest request_time first.
		if (org.apache.commons.lang.StringUtils.isEmpty(view)) {
			sql.append("select * from xbrl_req_infos ")
					.append("where channel_id <= 6 and ((request_time >= :startTime ")
					.append("and request_time <= :endTime ) or (COMMIT_TIME >= :startTime ")
					.append("and COMMIT_TIME <= :endTime ) or (UPDATE_TIME >= :startTime ")
					.append("and UPDATE_TIME <= :endTime ))")
					.append("order by request_time desc ");
		} else {
			sql.append("select * from ")
					.append(view)
					.append(" where ")
					.append("channel_id <= 6 and ((request_time >= :startTime ")
					.append("and request_time <= :endTime) or  (COMMIT_TIME >= :startTime ")
					.append("and COMMIT_TIME <= :endTime ) or  (UPDATE_TIME >= :startTime ")
					.append("and UPDATE_TIME <= :endTime )) ")
					.append("order by request_time desc ");
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Keeps the year and month part with slashes, so yyyy-MM-dd becomes yyyy/MM and the file
		// lands in rss/yyyy/MM under the report home.
		String city = date.substring(0,date.lastIndexOf("-")).replace("-","/");
		String saveDir = wordService.getServer().getReportHome() + "/rss/"+city;
		File saveDirFile = new File(saveDir);
		// mkdirs also creates missing parents; its result is not checked, so a directory that
		// cannot be created only shows up as a logged save error below.
		if(!saveDirFile.isDirectory()){
			saveDirFile.mkdirs();
		}
		// One file name per date, so running again for the same date writes to the same path.
		String saveName = "validate_rss_" + date + ".xml";
		String rssPath = PathUtil.makePath(saveDir, saveName);
		// Website base URL that prefixes every link written into the items.
		String addr = wordService.getServer().getRunningParams()
				.getWebsiteUrl();
		// Creating document
		RssDocument document = RssDocument.createDocument();
		// Creating channel
		Channel channel = document.createChannel();
		channel.setValue("title", "XBRL数据综合管理系统WORD验证记录披露（"+date+"）");
		channel.setValue("link", " ");
		channel.setValue("description", "描述");
		channel.setValue("copyright", "版权声明");
		// pubDate records when the file was generated, not the day being reported.
		channel.setValue("pubDate", sd.format(new Date()));
		// The rows only supply request_id; every item field below comes from the RequestInfo
		// loaded by getById.
		List<Map<String,Object>> rows = requestInfoService.findBySql2(sql.toString(), params, null, 1);
		if (rows != null && rows.size() > 0) {
			for (Map<String,Object> row : rows) {
				// 创建一个item
				Item item = document.createItem();
				String requestId = objectToString(row.get("request_id"));
				if(StringUtils.isBlank(requestId)){
					continue;
				}
				RequestInfo info = requestInfoService.getById(requestId);
				if(info == null){
					continue;
				}
				// Result and request XML paths are both built from the request's validate
				// directory.
				String resultFile = StorageGate.makePath(info.getValidateDir(), info.getValidateResFile()); // 结果xml
				String reqFile = StorageGate.makePath(info.getValidateDir(), info.getValidateReqFile()); // 报文xml
				// Backslashes become forward slashes so the paths can go into the download URLs
				// below.
				String resultPath = StringUtils.replace(resultFile, "\\", "/");
				String requestPath = StringUtils.replace(reqFile, "\\", "/");
				
				String wordDir = info.getWordDoc();
				// A stored value starting with $SSE_REPORT_HOME is used as is; any other value,
				// including null, is replaced by the attachment name read from the request XML.
				// That name is empty when the lookup fails or the XML does not list exactly one
				// attachment.
				if(!StringUtils.startsWith(wordDir, "$SSE_REPORT_HOME")){
					wordDir = getFileDir(reqFile,"WORDFILE", info.getReqFileId()); // word路径
				}
				String xbrlDir = info.getXbrlDoc();
				if(!StringUtils.startsWith(xbrlDir, "$SSE_REPORT_HOME")){
					// Same rule for the XBRL zip, read from the response XML with the result file
					// id.
					xbrlDir = getFileDir(resultFile,"XBRLZIP", info.getResultFileId()); // xbrl路径
				}
				
				item.setValue("wordFileDir", wordDir);
				item.setValue("xbrlZipDir", xbrlDir);
				item.setValue("wordFilelink", addr + "/xbrl/info/downloadWordFile.do?requestFile="+requestPath + "&id=" + info.getRequestId());
				item.setValue("xbrlZipFilelink", addr + "/xbrl/info/downloadFile.do?resultFile="+resultPath + "&id=" + info.getRequestId());
		
				item.setValue("validateResFile", info.getValidateResFile());
				item.setValue("validateReqFile", info.getValidateReqFile());
				item.setValue("resultFile", addr + "/xbrl/report/browseReqFile.do?id=" + info.getRequestId() + "&fileType=result&openType=xml"); // 结果文件链接
				item.setValue("requestFile", addr + "/xbrl/report/browseReqFile.do?id=" + info.getRequestId() + "&fileType=req&openType=xml"); // 报文链接
				item.setValue("requestId", info.getRequestId());
				item.setValue("bulletinId", info.getBulletinId()); // 公告id
				item.setValue("bulletinTitle", info.getBulletinTitle()); // 公告标题
				item.setValue("companyCode", info.getCompanyCode()); // 公司代码
				item.setValue("instanceId", info.getInstanceId()); // 实例id
				// 标题：公司代码、公告类型、公告标题
				item.setValue("title", "公司代码："+info.getCompanyCode() + " — 公告类型："+info.getTypeId()+" — 公告标题："+info.getBulletinTitle());
				item.setValue("description", info.getResultMessage());
				item.setValue("resultType", info.getResultType()); // 验证结果
				item.setValue("typeId", info.getTypeId());
				item.setValue("typeName", info.getTypeName());
				item.setValue("validateDir", info.getValidateDir());
				item.setValue("link", addr + "/xbrl/info/downloadFile.do?resultFile=" + resultPath + "&id=" + info.getRequestId());
				
				item.setValue("validateId", info.getValidateId());
				item.setValue("validateReqFile", info.getValidateReqFile());
				item.setValue("validateResFile", info.getValidateResFile());
				// toStringOrEmpty and the format helpers write null fields as empty strings.
				item.setValue("channelId", toStringOrEmpty(info.getChannelId())); // 渠道
				item.setValue("processEndTime", formatDateTime(info.getProcessEndTime()));
				item.setValue("processStartTime", formatDateTime(info.getProcessStartTime()));
				item.setValue("requestTime", formatDateTime(info.getRequestTime()));
				item.setValue("wordFileCount", toStringOrEmpty(info.getWordFileCount()));
				item.setValue("state", toStringOrEmpty(info.getState()));
				item.setValue("anDate", formatDate(info.getAnDate()));
				item.setValue("reportType", toStringOrEmpty(info.getReportType()));
				item.setValue("reportEndTime", formatDate(info.getReportEndTime()));
				item.setValue("industry", toStringOrEmpty(info.getIndustry())); // 行业
				item.setValue("fileId", toStringOrEmpty(info.getFileId()));
				item.setValue("attachFileId", toStringOrEmpty(info.getAttachFileId()));
				// commitTime goes through toString rather than formatDateTime, so its text follows
				// the value's own toString format.
				item.setValue("commitTime", toStringOrEmpty(info.getCommitTime()));
				item.setValue("fileIdType", toStringOrEmpty(info.getFileIdType()));
				item.setValue("xbrlZipFileId", toStringOrEmpty(info.getXbrlZipFileId()));
				item.setValue("deptCode", toStringOrEmpty(info.getDeptCode()));
				item.setValue("sourceSystem", toStringOrEmpty(info.getSourceSystem()));
				item.setValue("reqFileId", toStringOrEmpty(info.getReqFileId()));
				item.setValue("resultFileId", toStringOrEmpty(info.getResultFileId()));
				// Appending item element in channel element.
				channel.appendChild(item);
			}
		}
		// The channel is attached after all items, and the document is saved even when no rows
		// match, giving a channel with no items.
		document.getDocumentElement().appendChild(channel);
		// Save failures are only logged, so the scheduled callers never see an exception.
		try {
			document.save(rssPath);
		} catch (IOException e) {
			log.error(e.getMessage(),e);
		} catch (Exception e) {

			log.error(e.getMessage(),e);
		}
	}

	// object对象转为string
	private String toStringOrEmpty(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}

	// 'yyyy-MM-dd HH:mm:ss'格式化Date
	private String formatDateTime(Date date) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sd.format(date);
	}

	// 'yyyy-MM-dd'格式化Date
	private String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return DateUtil.dateToString(date, "yyyy-MM-dd");
	}

	// object toString
	public String objectToString(Object obj) {
		if (obj != null) {
			return obj.toString();
		}
		return "";
	}

	/**
	 * Reads the file without a file id.
	 */
	public String getFileDir(String resourceFile, String type) {
		return getFileDir(resourceFile, type, null);
	}

	/**
	 * Returns "" when resourceFile is blank, when no stream comes back, when type is neither
	 * WORDFILE nor XBRLZIP, or when the XML does not list exactly one attachment. Any exception
	 * while reading or parsing is logged at warn level and also yields "". With WORDFILE, the
	 * request XML's single attachment file name is returned. With XBRLZIP, the response XML's
	 * single xbrl zip path is returned.
	 */
	public String getFileDir(String resourceFile, String type,
			String fileId) {
		XdmDocument doc = new XdmDocument();
		String path = "";
		InputStream inputStream = null;
		if (StringUtils.isNotBlank(resourceFile)) {
			try {
				inputStream = wordService.getServer().getStorageGate()
						.getInputStream(resourceFile, fileId,
								0, null,
								null, "SELF", true);
				if (inputStream != null) {
					doc.load(inputStream);
					if ("WORDFILE".equals(type)) {
						ValidateRequest request = new ValidateRequest();
						request.load(doc);
						List<ValidateFileInfo> attachments = request
								.getAttachments();
						// The combined checks reduce to exactly one attachment; with two
						// attachments, path stays "".
						if (attachments != null && attachments.size() > 0
								&& attachments.size() == 1) {
							path = attachments.get(0).getFileName();
						}
					} else if ("XBRLZIP".equals(type)) {
						ValidateResponse resp = new ValidateResponse();
						resp.load(doc);
						List<ValidateFileResult> attachments = resp
								.getAttachments();
						if (attachments != null && attachments.size() > 0
								&& attachments.size() == 1) {
							path = attachments.get(0).getXbrlZipFile();
						}
					}
				}
			} catch (Exception e) {
				log.warn("获取文件路径错误，{}", e.getMessage());
			} finally {
				// Closed in finally so the stream is released on every path; close errors are
				// ignored.
				if (inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return path;
	}
	
	/**
	 * Opens the .docx at a fixed path and only logs its report end date and report type; nothing
	 * is returned, and nothing is logged when the file is missing. Failures are logged at error
	 * level.
	 */
	public void analyzeWordDocument(){
		WordDocument document = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try{
			OPCPackage pkg = null;
			File file = new File("\\usr\\files\\cbm\\test\\iword\\W1418197497546.docx");
			if(file.exists()){
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
		  		InputFile in = new InputFile();
		  		in.setByteStream(bis);
				// The package is opened from the buffered stream, then WordDocument opens it with
				// every WdOpenOption; the contexts come from the template's instance.
				pkg = OPCPackage.open(in.getByteStream());
				WdOpenOption options = WdOpenOption.All;
	    		WordDocument doc = new WordDocument(pkg).open(in.getSystemId(), pkg, options);
	            XmtContexts contexts = doc.getTemplate().getInstance().getContexts();
	            log.info("{},##############################################",contexts.reportEndDate);
	            log.info("{},###############################******",doc.getTemplate().getReportType());
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}finally{
			// Both streams are closed whatever happened above, and close errors are ignored.
			try {
				if (fis != null) {
					fis.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Returns a map with reportEndDate and reportType read the same way as analyzeWordDocument.
	 * The map is empty when the file does not exist or opening fails, in which case the stack
	 * trace is printed.
	 */
	public Map<String,String> analyzeWordDocument2(String wordPath){
		Map<String,String> map = new HashMap<String, String>();
		InputStream is = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		try{
			OPCPackage pkg = null;
			File file = new File(wordPath);
			if(file.exists()){
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
		  		InputFile in = new InputFile();
		  		in.setByteStream(bis);
				pkg = OPCPackage.open(in.getByteStream());
				WdOpenOption options = WdOpenOption.All;
	    		WordDocument doc = new WordDocument(pkg).open(in.getSystemId(), pkg, options);
	            XmtContexts contexts = doc.getTemplate().getInstance().getContexts();
	            map.put("reportEndDate", contexts.reportEndDate);
	            map.put("reportType", doc.getTemplate().getReportType());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try {
				if (fis != null) {
					fis.close();
				}
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {}
		}
		return map;
	}
	
	/**
	 * Builds the class without Spring, so the autowired services stay null; analyzeWordDocument2
	 * does not use them.
	 */
	public static void main(String[] args) {
		RssTaskServiceImpl rssTaskServiceImpl = new RssTaskServiceImpl();
		Map<String,String> map = rssTaskServiceImpl.analyzeWordDocument2("\\usr\\files\\cbm\\test\\iword\\W1418197497546.docx");
		System.out.println( map.get("reportEndDate"));
		System.out.println(map.get("reportType"));
	}
}
