/*
 * File request handled by the proxy: it carries a request UUID and can turn itself into upload
 * parameters, and createParams stays out of JSON output.
 */
package net.obsavex.cloud.direct.client.proxy;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;

public interface DirectProxyRequest extends DirectFileRequest {
  @JsonIgnore
  UploadParams createParams();

  /**
   * @return 请求UUID
   */
  String getRequestUUID();

  void setRequestUUID(String value);

}
