/*
 * Records report requests gathered from an RSS feed and keeps the matching report records in step
 * with them. addCollectRssRequest looks up the stored request by its id. If that request exists
 * and its Word file is already on disk, only a changed commit time is saved. Otherwise it fills
 * the request from the item, downloads the Word file and reads the report type, end date and
 * industry from it. It then refreshes or creates the matching report records and adds those that
 * need loading to the caller's list. The other methods run HQL lookups through the base DAO.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.info.AnalyzeWordInfo;
import net.obsavex.cloud.word.model.info.RequestInfo;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.RequestInfoService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.util.DownLoadRemoteFileUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.InputFile;
import org.xbrl.word.common.util.WildcardMatching;
import org.xbrl.word.tagging.Item;
import org.xbrl.word.tagging.WdOpenOption;
import org.xbrl.word.tagging.WordDocument;
import org.xbrl.word.template.XmtContexts;

import system.lang.Int32;

/**
 * Generic over the concrete RequestInfo entity; the casts to T in save and saveOrUpdate are
 * unchecked under erasure, so a wrong subtype is not caught at this point.
 */
public abstract class RequestInfoServiceAbstractImpl<T extends RequestInfo> extends BaseServiceImpl<T> implements RequestInfoService<T> {

	@Override
	public Serializable save(RequestInfo requestinfo) {
		return super.save((T) requestinfo);
	}

	@Override
	public void saveOrUpdate(RequestInfo requestinfo) {
		super.saveOrUpdate((T) requestinfo);
	}

	private static final Logger logger = LoggerFactory.getLogger(RequestInfoServiceAbstractImpl.class);

	@Override
	public RequestInfo getNewest(String companycode, String typeid) {
		// Only requests that ended OK or WARNING count, newest request time first; the entity name
		// is fixed to RequestInfo whatever T is.
		String hql = "from RequestInfo where companyCode=:companyCode and typeId=:typeId and resultType in('OK','WARNING') order by requestTime desc";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("companyCode", companycode);
		paramMap.put("typeId", typeid);
		List<? extends RequestInfo> list = super.getBaseDao().find(hql, paramMap);
		// The first row is the latest matching request; an empty or null result gives null.
		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return null;
	}

	@Override
	public List<? extends RequestInfo> getAllInfos() {
		// Unlike the other queries, this one uses the base class's entityClassName rather than the
		// literal RequestInfo.
		return super.getBaseDao().find("from " + entityClassName);
	}

	@Override
	public List<? extends RequestInfo> getUnfinisedRequests() {
		// WAITING marks requests whose processing has not yet produced a result.
		return super.getBaseDao().find("from RequestInfo where resultType = 'WAITING'");
	}

	@Override
	public List<? extends RequestInfo> getByRequestId(String requestId) {
		StringBuffer sb = new StringBuffer();
		sb.append("from RequestInfo where requestId = :requestId");
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("requestId", requestId);
		return super.getBaseDao().find(sb.toString(), paramMap);
	}

	@Autowired
	private ReportInfoService reportInfoService;

	@Autowired
	private WordService wordService;

	@Autowired
	private CollectReportTask collectReportTask;

	/**
	 * Known requests with a file on disk only refresh the commit time; new or incomplete ones are
	 * filled from the item and downloaded, and their report records are matched or created, with
	 * records needing loading appended to list.
	 */
	@Override
	public void addCollectRssRequest(Item item, List<Xdb2ReportInfo> list) throws Exception {

		// A null item or list makes the call a no-op.
		if (item == null || list == null) {
			return;
		}

		StartupParams sp = wordService.getServer().getRunningParams();

		Date date = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		String reportType = "";
		String reportEndDate = "";
		String industry = "";
		String companyCode = "";
		String md5 = "";
		String rfKey = "";

		// Configured URL prefix that rebaseUrl puts in front of the item's Word file link.
		String XBRL_ZIP_URL_PREFIX = sp.getRssCollectUrl();

		// addCbmReport becomes true when any matching report came from CBM; firstReport is set
		// only when none did.
		boolean addCbmReport = false;
		boolean firstReport = false;

		String requestId = item.getValue("requestId");
		RequestInfo requestInfo = getById(requestId);
		String wordDoc = item.getValue("wordFileDir");
		String zipDir = item.getValue("xbrlZipDir");
		StorageGate gate = wordService.getServer().getStorageGate();
		// The storage gate turns the stored relative path into the absolute path that the
		// existence check and the download both use.
		String filepath = gate.getAbsolutePath(wordDoc);
		File file = new File(filepath);

		// A known request whose Word file is already present needs no download, only a commit-time
		// check.
		if (requestInfo != null && file.exists()) {

			String commitTimeStr = item.getValue("commitTime");
			if (StringUtils.isBlank(commitTimeStr)) {
				return;
			}

			Date commitTime = this.parseDateTime(commitTimeStr);
			// An unchanged commit time means nothing new arrived, so nothing is saved.
			if (requestInfo.getCommitTime() != null && commitTime.compareTo(requestInfo.getCommitTime()) == 0) {
				return;
			}

			requestInfo.setCommitTime(commitTime);
			this.saveOrUpdate(requestInfo);

		} else {

			// A bare row holding only REQUEST_ID is inserted and reloaded, so the later
			// saveOrUpdate updates that row instead of making another.
			if (requestInfo == null && StringUtils.isNotBlank(requestId)) {
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("requestId", requestId);
				this.executeSql("insert into XBRL_REQ_INFOS (REQUEST_ID) values(:requestId)", paramMap);

				requestInfo = getById(requestId);
			}

			// Reached when requestId is blank or the reload found nothing; the new object is
			// unsaved until the end of the method.
			if (requestInfo == null) {
				requestInfo = new RequestInfo();
			}
			requestInfo.setBulletinId(item.getValue("bulletinId"));
			requestInfo.setBulletinTitle(item.getValue("bulletinTitle"));
			requestInfo.setChannelId(Int32.parse(item.getValue("channelId"), 0));
			requestInfo.setCompanyCode(item.getValue("companyCode"));
			requestInfo.setInstanceId(item.getValue("instanceId"));
			requestInfo.setProcessEndTime(parseDateTime(item.getValue("processEndTime")));
			requestInfo.setProcessStartTime(parseDateTime(item.getValue("processStartTime")));
			requestInfo.setRequestId(item.getValue("requestId"));
			requestInfo.setRequestTime(parseDateTime(item.getValue("requestTime")));
			requestInfo.setResultMessage(item.getValue("description"));
			requestInfo.setResultType(item.getValue("resultType"));
			requestInfo.setTypeId(item.getValue("typeId"));
			requestInfo.setTypeName(item.getValue("typeName"));
			requestInfo.setValidateDir(item.getValue("validateDir"));
			requestInfo.setValidateId(item.getValue("validateId"));
			requestInfo.setValidateReqFile(item.getValue("validateReqFile"));
			requestInfo.setValidateResFile(item.getValue("validateResFile"));
			requestInfo.setWordFileCount(Int32.parse(item.getValue("wordFileCount"), 0));
			requestInfo.setWordDoc(wordDoc);
			requestInfo.setXbrlDoc(zipDir);

			requestInfo.setState(Int32.parse(item.getValue("state"), 0));
			requestInfo.setAnDate(parseDate(item.getValue("anDate")));
			requestInfo.setReportType(item.getValue("reportType"));
			requestInfo.setReportEndTime(parseDate(item.getValue("reportEndTime")));
			requestInfo.setIndustry(item.getValue("industry"));
			requestInfo.setFileId(item.getValue("fileId"));
			requestInfo.setAttachFileId(item.getValue("attachFileId"));
			requestInfo.setCommitTime(parseDateTime(item.getValue("commitTime")));
			requestInfo.setFileIdType(item.getValue("fileIdType"));
			requestInfo.setXbrlZipFileId(item.getValue("xbrlZipFileId"));
			requestInfo.setDeptCode(item.getValue("deptCode"));
			requestInfo.setSourceSystem(item.getValue("sourceSystem"));
			requestInfo.setReqFileId(item.getValue("reqFileId"));
			requestInfo.setResultFileId(item.getValue("resultFileId"));

			logger.info("create requestInfo.......");

			// 在一期下载文件
			if (StringUtils.isEmpty(wordDoc) || StringUtils.isEmpty(zipDir)) {

				return;

			} else {

				// A path with a '..' segment is refused before it becomes the download target.
				if (hasParentSegment(wordDoc)) {
					logger.error("Word文件路径无效：" + wordDoc);
					throw new RuntimeException("Word文件路径无效：" + wordDoc);
				}

				logger.info("download word doc start.......");

				// The remote link is rebased onto the configured prefix and written to the
				// resolved local path.
				DownLoadRemoteFileUtils.downLoadFile(rebaseUrl(XBRL_ZIP_URL_PREFIX, item.getValue("wordFilelink")),
						filepath);
				logger.info("download word doc end.......,{}", date);

				File filesss = new File(filepath);
				// Failure of the download is only detected by the target file being absent
				// afterwards.
				if (!filesss.exists()) {
					logger.error("从一期下载Word失败：" + wordDoc);
					throw new RuntimeException("从一期下载Word失败：" + wordDoc);
				}

				// analyzeWordDocument returns empty fields on failure; fmt.parse below then fails
				// and the exception leaves this method.
				AnalyzeWordInfo info = analyzeWordDocument(gate.getAbsolutePath(wordDoc));

				reportType = info.getReportType();
				reportEndDate = info.getReportEndDate();
				industry = info.getIndustry();

				companyCode = item.getValue("companyCode");
				md5 = null;
				rfKey = null;

				Date reportEndTime = fmt.parse(reportEndDate);
				Date requestDate = f.parse(item.getValue("requestTime"));

				List<Xdb2ReportInfo> reportInfos = null;
				// When a fileId is present and the report type matches one of the comma-separated
				// configured entries, the lookup also uses fileId, so several same-date reports of
				// that type stay separate; otherwise company, type and end date form the key.
				String valueStr = SystemConfig.getInstance().getXbrl2dbAllowMultipleSameDateReportTypes();
				String fileId = requestInfo.getFileId();
				// 有fileId且报表类型允许同日多份时，按fileId查找报表记录
				if (StringUtils.isNotBlank(fileId) && StringUtils.isNotBlank(valueStr)
						&& WildcardMatching.isContainMatch(reportType, Arrays.asList(StringUtils.split(valueStr, ",")))) {
					reportInfos = this.reportInfoService.find(companyCode, reportType, reportEndDate, fileId);
				} else {
					reportInfos = this.reportInfoService.findByPrimaryKey(companyCode, reportType,
							reportEndDate);
				}
				// j < 0 means the stored report's request time is earlier than this request's
				// time.
				for (Xdb2ReportInfo report : reportInfos) {
					cal1.setTime(report.getRequestTime());
					cal2.setTime(requestDate);
					int j = cal1.compareTo(cal2);

					// An older CBM report is refreshed with this request's data and re-queued for
					// loading; a CBM report at the same or a later time is left unchanged.
					if ("CBM".equals(report.getResource())) // 以前已经有由一期任务生成的报表记录
					{
						addCbmReport = true;
						if (j < 0) {
							report.setIsNew("T");
							report.setPostTime(date);
							report.setUpdateTime(date);
							report.setWordDoc(wordDoc);
							report.setXbrlDoc(zipDir);
							report.setIntoMemo("");
							report.setIsInto("F");
							report.setIsValidate("T");
							report.setIndustry(industry);
							report.setRequestTime(requestDate);

							report.setAnDate(requestInfo.getAnDate());
							report.setCommitTime(requestInfo.getCommitTime());
							report.setBulletinId(requestInfo.getBulletinId());
							report.setFileId(requestInfo.getFileId());
							report.setAttachFileId(requestInfo.getAttachFileId());
							report.setTypeId(requestInfo.getTypeId());
							report.setFileIdType(requestInfo.getFileIdType());
							report.setXbrlZipFileId(requestInfo.getXbrlZipFileId());
							report.setDeptCode(requestInfo.getDeptCode());
							report.setSourceSystem(requestInfo.getSourceSystem());
							
							// 从一期更新了生成Xdb的情况下，需要更新入库模块。
							list.add(report);
						}
					} else if (j < 0) {
						report.setIsNew("F");
					}
					// Every matched report is merged, changed or not.
					this.reportInfoService.merge(report);
				}

				// No CBM report among the matches, including an empty result, means a new CBM
				// record must be created.
				if (!addCbmReport) {
					firstReport = true;
				}

				if (firstReport) {

					Xdb2ReportInfo reportInfo = new Xdb2ReportInfo();

					// The MD5 is taken over the downloaded Word document and is only set when that
					// file exists.
					File xbrlfile = new File(gate.getAbsolutePath(wordDoc));
					if (xbrlfile.exists()) {
						InputStream is = new FileInputStream(xbrlfile);
						String md5String = DigestUtils.md5Hex(is);

						IOUtils.closeQuietly(is);
						reportInfo.setMd5Code(md5String);
					}

					// 建立CBM报表记录
					reportInfo.setCompanyCode(companyCode);
					reportInfo.setReportType(reportType);
					reportInfo.setReportEndTime(reportEndTime);
					reportInfo.setIntoMemo("");
					reportInfo.setIsInto("F");
					reportInfo.setIsNew("T");
					reportInfo.setResource("CBM");
					reportInfo.setPostTime(date);
					reportInfo.setUpdateTime(date);
					reportInfo.setWordDoc(wordDoc);
					reportInfo.setXbrlDoc(zipDir);
					reportInfo.setIsValidate("T");
					reportInfo.setIndustry(industry);
					reportInfo.setRequestTime(requestDate);
					reportInfo.setReportDesc("从一期Rss收集数据，获取公告信息。");

					reportInfo.setAnDate(requestInfo.getAnDate());
					reportInfo.setCommitTime(requestInfo.getCommitTime());
					reportInfo.setBulletinId(requestInfo.getBulletinId());
					reportInfo.setFileId(requestInfo.getFileId());
					reportInfo.setAttachFileId(requestInfo.getAttachFileId());
					reportInfo.setTypeId(requestInfo.getTypeId());
					reportInfo.setFileIdType(requestInfo.getFileIdType());
					reportInfo.setXbrlZipFileId(requestInfo.getXbrlZipFileId());
					reportInfo.setDeptCode(requestInfo.getDeptCode());
					reportInfo.setSourceSystem(requestInfo.getSourceSystem());
					reportInfoService.saveOrUpdate(reportInfo);

					// The new record is handed to the caller for loading, like the refreshed CBM
					// reports above.
					list.add(reportInfo);
				}
			}

			// Saves the filled request, whether it was just inserted, reloaded or newly built.
			this.saveOrUpdate(requestInfo);
		}
	}

	/**
	 * Returns null for a blank or unparsable yyyy-MM-dd HH:mm:ss string instead of throwing; each
	 * call builds its own formatter because SimpleDateFormat is not thread-safe.
	 */
	private Date parseDateTime(String dateStr) {
		if (StringUtils.isBlank(dateStr)) {
			return null;
		}

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return fmt.parse(dateStr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same contract as parseDateTime for a date-only yyyy-MM-dd string.
	 */
	private Date parseDate(String dateStr) {
		if (StringUtils.isBlank(dateStr)) {
			return null;
		}

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return fmt.parse(dateStr);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Splits on both slash kinds and trims each piece, so "a/ .. /b" counts as having a parent
	 * segment while "a/..b" does not.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A url that already contains base is kept; otherwise everything before the first "/xbrl/" is
	 * replaced by base, so "P/xbrl/f" becomes base + "/xbrl/f"; a url starting with "/xbrl/"
	 * simply gets base prepended. String.replace swaps every occurrence of that prefix.
	 */
	private String rebaseUrl(String base, String url) {
		if (!url.contains(base)) {
			String temp = url.substring(0, url.indexOf("/xbrl/"));
			if (temp == null || "".equals(temp)) {
				url = base + url;
			} else {
				url = url.replace(temp, base);
			}

		}
		return url;
	}

	/**
	 * Opens the file as an OOXML package and reads the company, industry, report end date and
	 * report type from the document's template; a missing file, one under 1000 bytes or any error
	 * returns info with those fields unset.
	 */
	private AnalyzeWordInfo analyzeWordDocument(String wordPath) {
		InputStream is = null;
		FileInputStream inputStream = null;
		AnalyzeWordInfo info = new AnalyzeWordInfo();
		try {
			File file = new File(wordPath);
			if (!file.exists() || file.length() < 1000) {
				logger.info("NOT FOUND: {}", file.getCanonicalPath());
				return info;
			}
			inputStream = new FileInputStream(file);
			is = new BufferedInputStream(inputStream);
			InputFile inputFile = new InputFile();

			inputFile.setByteStream(is);

			OPCPackage p;
			p = OPCPackage.open(inputFile.getByteStream());

			WdOpenOption option = WdOpenOption.All;
			// WdOpenOption.All opens the full document so that its template and context data can
			// be read.
			WordDocument document = new WordDocument(p).open(inputFile.getSystemId(), p, option);
			XmtContexts contexts = document.getTemplate().getInstance().getContexts();
			info.setCompanyCode(contexts.company);
			info.setIndustry(document.getTemplate().getIndustry());
			info.setReportEndDate(contexts.reportEndDate);
			info.setReportType(document.getTemplate().getReportType());
		} catch (Exception e) {
			logger.info("wordPath: {}", wordPath);
			logger.error(e.getMessage());
			e.printStackTrace();
		}

		finally {
			// Both streams are closed whatever happened above; close errors are ignored.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return info;
	}
}
