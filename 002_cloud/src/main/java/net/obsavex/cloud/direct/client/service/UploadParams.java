/*
 * Upload parameters: the report fields plus the direct ID, body text, checksum, signing text, XBRL
 * file name and result JSON. The proxy request's createParams fills all of these except the
 * result, and the object is then passed to the service's upload and query calls.
 */
package net.obsavex.cloud.direct.client.service;

/**
 * 基金信批报文提交参数类
 * <hr>
 */
public class UploadParams extends ReportParams {

  private String directId; // 提交操作后返回的ID

  private String body;

  private String checksum; // 校验码

  private String signText; // 请求者信息串用于数据签名

  /**
   * createParams does not set this field.
   */
  private String jsonResult;

  public String getDirectId() {
    return directId;
  }

  public void setDirectId(String directId) {
    this.directId = directId;
  }

  /**
   * @return 压缩后的文件内容
   */
  public String getBody() {
    return body;
  }

  /**
   * 设置 压缩后的文件内容
   */
  public void setBody(String body) {
    this.body = body;
  }

  /**
   * @return 校验码
   */
  public String getChecksum() {
    return checksum;
  }

  /**
   * 设置 校验码
   */
  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  /**
   * @return 请求者信息串用于数据签名
   */
  public String getSignText() {
    return signText;
  }

  /**
   * 设置 请求者信息串用于数据签名
   */
  public void setSignText(String signText) {
    this.signText = signText;
  }

  public String getJsonResult() {
    return jsonResult;
  }

  public void setJsonResult(String jsonResult) {
    this.jsonResult = jsonResult;
  }


  /**
   * createParams fills this from the request's XBRL file name.
   */
  private String xbrlFileName; // 实例文档文件名

  public String getXbrlFileName() {
    return xbrlFileName;
  }

  public void setXbrlFileName(String xbrlFileName) {
    this.xbrlFileName = xbrlFileName;
  }

}
