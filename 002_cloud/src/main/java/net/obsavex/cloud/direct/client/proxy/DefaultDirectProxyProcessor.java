/*
 * Supplies a static check that writes the first missing field of a request into its response as a
 * code and message. It also implements the base worker's parse and process steps by returning
 * null, so the inherited run loop pops queue entries but never marks or processes any of them.
 */
package net.obsavex.cloud.direct.client.proxy;

import net.obsavex.cloud.direct.protocol.DefaultFileRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.RequestType;

import org.apache.commons.lang.StringUtils;

/**
 * 报文处理：基础 处理器
 * 
 */
public class DefaultDirectProxyProcessor extends DirectProxyProcessorBase {

  /**
   * 参数检查
   * @param fileRequest
   * @param response
   * @return
   */
  public static boolean checkOtherParams(DefaultFileRequest fileRequest, DefaultFileResponse response, boolean supportAsync) {
    // 报告截止日检查
    if (StringUtils.isEmpty(fileRequest.getReportEndDate())) {
      // An empty or null end date stops the check at once with code 06, so the file-name check
      // below is never reached.
      response.setProcessResult("06", "错误的报告截止日: " + fileRequest.getReportEndDate());
      return false;
    }

    // 实例文档文件名检查
    if (StringUtils.isEmpty(fileRequest.getXbrlFileName())) {
      // Reached only when the end date is present; a missing file name gives code 23.
      response.setProcessResult("23", "未指定实例文档文件名");
      return false;
    }

    return true;
  }

  @Override
  protected DirectFileRequest parseRequest(String json, RequestType requestType) {
    return null;
  }

  @Override
  protected DirectFileResponse process(DirectFileRequest request) {
    return null;
  }
}
