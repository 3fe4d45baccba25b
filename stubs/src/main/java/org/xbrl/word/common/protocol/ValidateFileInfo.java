// Stand-in for the maker's org.xbrl.word.common.protocol.ValidateFileInfo (library not served by any registry): one
// attachment of a validate request (a file in the storage gate).
package org.xbrl.word.common.protocol;

public class ValidateFileInfo {
	private String fileId;
	private String fileName;
	private String fileTitle;
	private String fileTypeId;
	private String filePath;
	private int fileSize;
	private String fileHash;
	private boolean xbrlReport;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public String getFileTypeId() {
		return fileTypeId;
	}

	public void setFileTypeId(String fileTypeId) {
		this.fileTypeId = fileTypeId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public boolean isXbrlReport() {
		return xbrlReport;
	}

	public void setXbrlReport(boolean xbrlReport) {
		this.xbrlReport = xbrlReport;
	}
}
