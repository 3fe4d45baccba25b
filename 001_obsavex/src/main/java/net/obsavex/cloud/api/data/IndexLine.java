/*
 * Represents one record of the index file and converts it to and from a single pipe-delimited text
 * line. toLineText writes ten fields in a fixed order (reportId, submitTime, fundCode, reportType,
 * reportMarkDate, fileFormat, fileName, fileLength, fileMD5, taCode), ending with CRLF. load reads
 * the same positions back, so changing the order in one method needs the same change in the other.
 * IndexFile calls toLineText for each line it appends.
 */
package net.obsavex.cloud.api.data;

import java.util.Date;

import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;

import system.lang.Int32;

/**
 * | 字段名 | 代码  | 是否必填 | 说明 |
 * |:-------:|-------|--------|--------|
 * | 数据编号 | ReportId | Y | |
 * | 接收时间 | SubmitTime|Y | yyyy-MM-dd HH:mm:ss |
 * | 基金编号 | FundCode | Y | |
 * | 数据类别 | ReportType| Y | |
 * | 数据日期 | ReportMarkDate | Y | 统一yyyy-MM-dd 格式，季报报告中的数据日期直接填写yyyy-MM-dd格式|
 * | 数据格式 | FileFormat | Y | XBRL,EXCEL |
 * | 文件名   | FileName | Y | |
 * | 文件长度 | FileLength | Y | |
 * | 文件MD5  | FileMD5 | Y | |
 * | TA编号  | TaCode | | |
 */
public class IndexLine {
	
	/**
	 * Terminates every line toLineText produces, Windows style whatever the platform.
	 */
	public static final String NEW_LINE = "\r\n";

	//数据编号(数据ID)
	private String reportId;
	//接收时间: yyyy-MM-dd HH:mm:ss
	private Date submitTime;
	//数据日期 reportMarkDate
	private Date reportMarkDate;
	//基金代码
	private String fundCode;
	//数据类别
	private String reportType;
	//数据格式: xbrl,excel
	private String fileFormat;
	//TA编号
	private String taCode;
	//文件名
	private String fileName;	
	//文件长度
	private long fileLength;
	//文件MD5
	private String fileMD5;

	public IndexLine() {
	}
	public IndexLine(String line) {
		this.load(line);
	}
	/**
	 * Resets the parsed fields before a load; reportId and taCode are not reset here, so load
	 * keeps their previous values when the line is empty or too short to reach them.
	 */
	public void clear() {
		this.reportMarkDate = null;
		this.submitTime = null;
		this.fileName = null;
		this.fileFormat = null;
		this.reportType = null;
		this.fundCode = null;
		this.fileLength = 0;
		this.fileMD5 = null;
	}
	public String getTaCode() {
		return taCode;
	}
	public void setTaCode(String taCode) {
		this.taCode = taCode;
	}
	public void load(String line) {
		this.clear();
		if (StringUtils.isEmpty(line))
			return;
		// 保留空字段, 使各字段位置与toLineText()一致
		String[] values = StringUtils.splitPreserveAllTokens(line, '|');
		// Each field is set only if the line has enough tokens; e.g. a line with 7 tokens sets
		// fields up to fileName and leaves fileLength 0 and fileMD5 null.
		int nCount = values.length;
		if (nCount > 0) {
			this.reportId = values[0];
		}
		if (nCount > 1) {
			this.submitTime = DateUtil.parseDate(values[1],"yyyy-MM-dd HH:mm:ss");
		}
		if (nCount > 2) {
			this.fundCode = values[2];
		}
		if (nCount > 3) {
			this.reportType = values[3];
		}
		if (nCount > 4) {
			this.reportMarkDate = DateUtil.parseDate(values[4], "yyyy-MM-dd");
		}
		if (nCount > 5) {
			this.fileFormat = values[5];
		}
		if (nCount > 6) {
			this.fileName = values[6];
		}
		if (nCount > 7) {
			// An empty length token keeps the 0 set by clear.
			if (!StringUtils.isEmpty(values[7]))
				this.fileLength = Int32.parse(values[7], 0);
		}
		if (nCount > 8) {
			this.fileMD5 = values[8];
		}
		if (nCount > 9) {
			this.taCode = values[9];
		}
	}
	public String toLineText() {
		// reportId is the one required field: an empty or null value prints to stderr and throws
		// IllegalStateException before anything is built.
		if (StringUtils.isEmpty(this.reportId)){
			System.err.println("IndexLine.reportId is empty.");
			throw new IllegalStateException();
		}
		
		StringBuilder sb = new StringBuilder();
		// Null fields become empty tokens so every line keeps ten tokens and nine separators; e.g.
		// only reportId 123 and fileLength 0 set gives 123|||||||0|| followed by CRLF.
		sb.append(this.reportId == null ? "" : this.reportId).append('|');
		sb.append(submitTime == null ? "" : DateUtil.dateToString(submitTime, "yyyy-MM-dd HH:mm:ss")).append('|');
		sb.append(this.fundCode == null ? "" : this.fundCode).append('|');
		sb.append(this.reportType == null ? "" : this.reportType).append('|');
		sb.append(this.reportMarkDate == null ? "" : DateUtil.toShortDate(this.reportMarkDate)).append('|');
		// fileFormat is upper-cased on output, so a line written from "xbrl" reads back as "XBRL".
		sb.append(this.fileFormat == null ? "" : this.fileFormat.toUpperCase()).append('|');
		sb.append(this.fileName == null ? "" : this.fileName).append('|');
		sb.append(this.fileLength).append('|');		
		sb.append(this.fileMD5 == null ? "" : this.fileMD5).append('|');
		sb.append(this.taCode == null ? "" : this.taCode);		
		sb.append(NEW_LINE);

		return sb.toString();
	}
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	public Date getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}
	public Date getReportMarkDate() {
		return reportMarkDate;
	}
	public void setReportMarkDate(Date reportMarkDate) {
		this.reportMarkDate = reportMarkDate;
	}
	public String getFundCode() {
		return fundCode;
	}
	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public String getFileFormat() {
		return fileFormat;
	}
	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}	
	public long getFileLength() {
		return fileLength;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	public String getFileMD5() {
		return fileMD5;
	}
	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}
}
