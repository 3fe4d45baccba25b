/*
 * Service contract for creating a report from Excel, uploading it and querying the upload; each
 * call reports success as a boolean.
 */
package net.obsavex.cloud.direct.client.service;

/**
 * XBRL报文提交接口
 * <hr>
 */
public interface DirectFileServiceI {
  /**
   * 创建报告，从excel生成xbrl
   */
   boolean createReport(CreateParams params);


   boolean uploadReport(UploadParams params);
   
   boolean queryUpload(UploadParams params);
  
}
