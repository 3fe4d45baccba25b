// Stand-in for the maker's org.xbrl.word.common.protocol.ValidateFileResult (library not served by any registry): the
// validation result of one attachment.
package org.xbrl.word.common.protocol;

public class ValidateFileResult {
	private String fileId;
	private String bulletinID;
	private String fileTitle;
	private ValidateResultType validateResult;
	private String validateMessage;
	private String validateHtml;
	private String validateJson;
	private String xbrlZipFile;
	private String fileHash;
	private int fileSize;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getBulletinID() {
		return bulletinID;
	}

	public void setBulletinID(String bulletinID) {
		this.bulletinID = bulletinID;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public ValidateResultType getValidateResult() {
		return validateResult;
	}

	public void setValidateResult(ValidateResultType validateResult) {
		this.validateResult = validateResult;
	}

	public String getValidateMessage() {
		return validateMessage;
	}

	public void setValidateMessage(String validateMessage) {
		this.validateMessage = validateMessage;
	}

	public String getValidateHtml() {
		return validateHtml;
	}

	public void setValidateHtml(String validateHtml) {
		this.validateHtml = validateHtml;
	}

	public String getValidateJson() {
		return validateJson;
	}

	public void setValidateJson(String validateJson) {
		this.validateJson = validateJson;
	}

	public String getXbrlZipFile() {
		return xbrlZipFile;
	}

	public void setXbrlZipFile(String xbrlZipFile) {
		this.xbrlZipFile = xbrlZipFile;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
