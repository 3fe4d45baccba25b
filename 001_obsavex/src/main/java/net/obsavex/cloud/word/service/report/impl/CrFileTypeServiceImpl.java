/*
 * Copies a report's attachment files into its "attachment" data directory and records each one as
 * a CrReportFile row. saveProcessDirectory is the main flow: it finds the current report, makes
 * the directory, resolves the default file type, copies the previous period's attachments and then
 * the uploaded files, and stores the attachment count. saveInterFaceProcessFiles and
 * saveHandleNewReportFiles run parts of this flow. Every recorded file gets the template's first
 * CrFileType, which is created on demand when the template has none.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrFileType;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFile;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportFileServiceI;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.FileTypeServiceI;
import net.obsavex.cloud.word.util.AttFileUtils;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.ReportUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.io.StorageGate;

/**
 * 文件分类表 服务实现
 *
 */
@Service("neeqFileTypeServiceImpl")
public class CrFileTypeServiceImpl extends BaseServiceImpl<CrFileType> implements FileTypeServiceI {

	/**
	 * Looks up the current and previous-period reports by stock code, report type and end date.
	 */
	@Autowired
	private CrReportServiceI reportService;

	/**
	 * Supplies the next id for new cr_file_type and cr_report_file rows.
	 */
	@Autowired
	private IdentifierService identifierService;

	/**
	 * Used to check for existing CrReportFile rows and to save new ones.
	 */
	@Autowired
	private CrReportFileServiceI reportFileService;

	@Override
	public CrFileType findById(int id) {
		String hql = "from CrFileType where id = :id order by order";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		List<CrFileType> list = this.find(hql, map);
		// If more than one row matches, the one with the lowest order wins; if none match, the
		// result is null.
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public List<CrFileType> getByTemplate(String templateId) {
		String hql = "from CrFileType where templateId = :id order by order";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", templateId);
		return this.find(hql, map);
	}

	@Override
	public Map<String, String> saveProcessDirectory(String sId, File userDir, String stockCode, String reportType,
			String endDate, String startDate) {
		// On success the map stays empty; on failure it holds the stock code and an error message,
		// so callers can tell the outcome by whether the map is empty.
		Map<String, String> map = new HashMap<String, String>();
		try {
			CrReport sqrReport = this.reportService.getReport(null, stockCode, reportType,
					DateUtil.parseDate(endDate, "yyyy-MM-dd"));
			String dataPath;
			// Without the current report there is nothing to attach to, so the method stops before
			// it touches the file system.
			if (sqrReport == null) {
				map.put("stockCode", stockCode);
				map.put("errorMsg", "报告不存在");
				return map;
			} else if (StringUtils.isEmpty(sId)) {
				dataPath = ReportUtil.getDataPath(sqrReport);
			} else {
				// A non-empty sId overrides the report's own data path as the base directory.
				dataPath = sId;
			}
			File oldFiles = new File(StorageGate.makePath(dataPath, "attachment"));
			if (!oldFiles.exists()) {
				if (!oldFiles.mkdirs()) {
					map.put("stockCode", stockCode);
					map.put("errorMsg", "无法创建目录：" + oldFiles.getPath());
					return map;
				}
			}
			// 获取默认文件分类
			CrFileType crFileType = this.saveOrCreateCrFileType(sqrReport);

			// 保存上期报告附件
			CrReport oldReport = this.reportService.getReport(null, stockCode, reportType,
					DateUtil.parseDate(startDate, "yyyy-MM-dd"));
			// The previous period's files are copied before the uploaded ones, so an uploaded file
			// with the same name replaces the copied file on disk.
			if (oldReport != null) {
				this.savePreviousAttachments(oldReport, oldFiles, sqrReport, crFileType);
			}
			// 保存新报告附件
			this.saveUploadedFiles(userDir, oldFiles, sqrReport, crFileType);
			// 保存报告附件数量到CrReportExtra
			this.saveAttachmentCount(sqrReport, oldFiles);
		} catch (Exception e) {
			// Any exception, including a bad date string, is turned into an error entry instead of
			// being thrown to the caller.
			map.put("stockCode", stockCode);
			map.put("errorMsg", e.getMessage());
		}
		return map;
	}

	@Override
	public CrFileType saveOrCreateCrFileType(CrReport sqrReport) {
		String hql = "FROM CrFileType WHERE templateId = :templateId ORDER BY order";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("templateId", sqrReport.getTemplateId().getId());
		List<CrFileType> list = this.find(hql, map);
		CrFileType crFileType = null;
		// The template has no file type yet, so a default "报告正文" type is created with order 1 and
		// marked required; later calls then reuse it as the first row.
		if (list == null || list.isEmpty()) {
			crFileType = new CrFileType();
			// The next id passes through a string into an int, so an id beyond int range throws
			// NumberFormatException.
			crFileType.setId(Integer.parseInt(Long.toString(identifierService.getNextId("cr_file_type"))));
			crFileType.setTemplateId(sqrReport.getTemplateId().getId());
			crFileType.setName("报告正文");
			crFileType.setOrder(1);
			crFileType.setRequired(true);
			this.save(crFileType);
		} else {
			crFileType = list.get(0);
		}
		return crFileType;
	}

	@Override
	public void savePreviousAttachments(CrReport lastReport, File oldFiles, CrReport sqrReport, CrFileType crFileType)
			throws IOException {
		// saveHandleNewReportFiles passes null here, so the default type is resolved from the
		// current report's template.
		if (crFileType == null) {
			// 获取默认文件分类
			crFileType = this.saveOrCreateCrFileType(sqrReport);
		}
		// 上一期附件路径
		File file = new File(StorageGate.makePath(ReportUtil.getDataPath(lastReport), "attachment"));
		// If the previous report has no attachment directory, nothing is copied.
		if (!file.isDirectory()) {
			return;
		}
		// 保存文件分类信息
		for (File f : file.listFiles(File::isFile)) {
			// Only plain files are copied; subdirectories of the previous attachment directory are
			// skipped.
			FileUtils.copyFileToDirectory(f, oldFiles);
			this.saveReportFile(sqrReport, f, crFileType);
		}
	}

	@Override
	public void saveUploadedFiles(File userDir, File oldFiles, CrReport sqrReport, CrFileType crFileType)
			throws IOException {
		// 报告XML文件不作为附件保存
		String reportXMLFile = "CN_" + sqrReport.getStockCode() + "_" + sqrReport.getReportType() + "_"
				+ FastDateFormat.getInstance("yyyy-MM-dd").format(sqrReport.getEndDate()) + ".xml";
		// userDir may be a directory of uploads or a single uploaded file; both branches skip the
		// report's own XML, named CN_<stockCode>_<reportType>_<yyyy-MM-dd>.xml from the report's
		// end date.
		if (userDir.isDirectory()) {
			for (File file : userDir.listFiles(File::isFile)) {
				if (StringUtils.equals(reportXMLFile, file.getName())) {
					continue;
				}
				// 保存文件到本地
				FileUtils.copyFileToDirectory(file, oldFiles);
				// 保存文件分类信息
				this.saveReportFile(sqrReport, file, crFileType);
			}
		} else {
			if (!StringUtils.equals(reportXMLFile, userDir.getName())) {
				// 保存文件到本地
				FileUtils.copyFileToDirectory(userDir, oldFiles);
				// 保存文件分类信息
				this.saveReportFile(sqrReport, userDir, crFileType);
			}
		}
	}

	@Override
	public void saveReportFile(CrReport sqrReport, File file, CrFileType crFileType) {
		String fileName = file.getName();
		String reportId = sqrReport.getId();
		List<CrReportFile> list = null;
		String hql = "FROM CrReportFile WHERE reportId = :reportId AND name = :name";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("reportId", reportId);
		map.put("name", fileName);
		list = this.reportFileService.find(hql, map);
		// A row with the same report id and file name already exists, so no duplicate record is
		// made even though the file itself was copied again.
		if (list != null && !list.isEmpty()) {
			return;
		}
		CrReportFile reportFile = new CrReportFile();
		reportFile.setId((int) identifierService.getNextId("cr_report_file"));
		reportFile.setReportId(sqrReport.getId());
		reportFile.setName(fileName);
		reportFile.setType(crFileType.getId());
		reportFileService.save(reportFile);
	}

	@Override
	public void saveAttachmentCount(CrReport sqrReport, File oldFiles) {
		Integer attachmentCount;
		// An empty directory stores SQL NULL rather than 0. The count includes subdirectories, and
		// oldFiles must exist, since listFiles is read without a null check.
		if (oldFiles.listFiles().length == 0) {
			attachmentCount = null;
		} else {
			attachmentCount = oldFiles.listFiles().length;
		}
		List<Map<String, Object>> selectList = this.reportService
				.findBySql("SELECT * FROM CR_REPORT_EXTRA WHERE REPORT_ID =" + sqrReport.getId() + "");
		// A CR_REPORT_EXTRA row is inserted the first time and updated on later calls.
		if (selectList == null || selectList.isEmpty()) {
			this.reportService.executeSql("INSERT INTO CR_REPORT_EXTRA(REPORT_ID,ATTACHMENT_COUNT) VALUES('"
					+ sqrReport.getId() + "'," + attachmentCount + ")");
		} else {
			this.reportService.executeSql("UPDATE CR_REPORT_EXTRA SET ATTACHMENT_COUNT = " + attachmentCount
					+ " WHERE REPORT_ID = " + sqrReport.getId() + "");
		}
	}

	/**
	 * The same steps as saveProcessDirectory without the previous-period copy or directory
	 * creation, so oldFiles must already exist before the count step lists it.
	 */
	@Override
	public void saveInterFaceProcessFiles(File oldFiles, File userDir, CrReport sqrReport) throws IOException {
		// 获取默认文件分类
		CrFileType crFileType = this.saveOrCreateCrFileType(sqrReport);
		// 保存新报告附件
		this.saveUploadedFiles(userDir, oldFiles, sqrReport, crFileType);
		// 保存报告附件数量到CrReportExtra
		this.saveAttachmentCount(sqrReport, oldFiles);
	}

	@Override
	public void saveHandleNewReportFiles(CrReport sqrReport) {
		try {
			String stockCode = sqrReport.getStockCode();
			String reportType = sqrReport.getReportType();
			// Only report types PB0003, RS0001 and RS0010 inherit the previous period's
			// attachments; for any other type the method does nothing.
			if (StringUtils.equals(reportType, "PB0003") || StringUtils.equals(reportType, "RS0001")
					|| StringUtils.equals(reportType, "RS0010")) {
				// AttFileUtils works out the previous period's end date from the report type and
				// this report's end date.
				String endDate = AttFileUtils.getPreviousReportDate(reportType,
						DateUtil.dateToString(sqrReport.getEndDate(), "yyyy-MM-dd"));
				String dataPath = ReportUtil.getDataPath(sqrReport);
				File oldFiles = new File(StorageGate.makePath(dataPath, "attachment"));
				if (!oldFiles.exists()) {
					oldFiles.mkdirs();
				}
				CrReport oldReport = this.reportService.getReport(null, stockCode, reportType,
						DateUtil.parseDate(endDate, "yyyy-MM-dd"));
				if (oldReport != null) {
					this.savePreviousAttachments(oldReport, oldFiles, sqrReport, null);
				}
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller gets no signal that copying
			// failed.
			e.printStackTrace();
		}
	}
}
