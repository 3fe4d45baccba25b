/*
 * Extends ReportParams with the data of one report upload: the ID on the direct server, the
 * message body with its checksum and signature text, the JSON result string and the XBRL instance
 * file name. It holds only getters and setters, so every value is set and read by the callers that
 * use it.
 */
package net.obsavex.cloud.direct.clients.service;

public class UploadParams extends ReportParams {
	/**
	 * direct server直报服务器上的唯一ID。
	 */
	private String directId;

	/** 报文内容。 */
	private String body;

	/** checksum值。 */
	private String checksum;

	/** 信息指纹。 */
	private String signText;

	/** JSON结果串。 */
	private String jsonResult;

	/** xbrl实例文件名。 */
	private String xbrlFileName;

	public String getDirectId() {
		return directId;
	}

	public void setDirectId(String directId) {
		this.directId = directId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getSignText() {
		return signText;
	}

	public void setSignText(String signText) {
		this.signText = signText;
	}

	public String getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(String jsonResult) {
		this.jsonResult = jsonResult;
	}

	public String getXbrlFileName() {
		return xbrlFileName;
	}

	public void setXbrlFileName(String xbrlFileName) {
		this.xbrlFileName = xbrlFileName;
	}

}
