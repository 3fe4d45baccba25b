// Stand-in for the maker's org.xbrl.word.common.db.TraceMemo (library not served by any registry): the trace of one
// request (times, result, files), written to the database with it.
package org.xbrl.word.common.db;

import java.util.Date;

public class TraceMemo {
	private Date requestTime;
	private Date processStartTime;
	private Date processEndTime;
	private String resultMessage;
	private String resultType;
	private String validateDir;
	private String validateReqFile;
	private String validateResFile;
	private int wordFileCount;
	private String reportType;
	private Date reportEndTime;
	private String industry;
	private String wordDoc;
	private String htmlDoc;
	private String xbrlDoc;
	private String intoMemo;
	private String memo;
	private String fileId;
	private String attachFileId;
	private Date anDate;
	private Date commitTime;
	private int state;
	private String fileIdType;
	private String xbrlZipFileId;
	private String reqFileId;
	private String resultFileId;

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public Date getProcessStartTime() {
		return processStartTime;
	}

	public void setProcessStartTime(Date processStartTime) {
		this.processStartTime = processStartTime;
	}

	public Date getProcessEndTime() {
		return processEndTime;
	}

	public void setProcessEndTime(Date processEndTime) {
		this.processEndTime = processEndTime;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getValidateDir() {
		return validateDir;
	}

	public void setValidateDir(String validateDir) {
		this.validateDir = validateDir;
	}

	public String getValidateReqFile() {
		return validateReqFile;
	}

	public void setValidateReqFile(String validateReqFile) {
		this.validateReqFile = validateReqFile;
	}

	public String getValidateResFile() {
		return validateResFile;
	}

	public void setValidateResFile(String validateResFile) {
		this.validateResFile = validateResFile;
	}

	public int getWordFileCount() {
		return wordFileCount;
	}

	public void setWordFileCount(int wordFileCount) {
		this.wordFileCount = wordFileCount;
	}

	public String getReportType() {
		return reportType;
	}

	public Date getReportEndTime() {
		return reportEndTime;
	}

	public String getIndustry() {
		return industry;
	}

	public String getWordDoc() {
		return wordDoc;
	}

	public String getHtmlDoc() {
		return htmlDoc;
	}

	public String getXbrlDoc() {
		return xbrlDoc;
	}

	public String getIntoMemo() {
		return intoMemo;
	}

	public String getMemo() {
		return memo;
	}

	public String getFileId() {
		return fileId;
	}

	public String getAttachFileId() {
		return attachFileId;
	}

	public Date getAnDate() {
		return anDate;
	}

	public Date getCommitTime() {
		return commitTime;
	}

	public int getState() {
		return state;
	}

	public String getFileIdType() {
		return fileIdType;
	}

	public String getXbrlZipFileId() {
		return xbrlZipFileId;
	}

	public String getReqFileId() {
		return reqFileId;
	}

	public String getResultFileId() {
		return resultFileId;
	}
}
