/*
 * Direct-filing request type that also carries a request UUID and can produce upload parameters,
 * excluded from JSON.
 */
package net.obsavex.cloud.direct.clients.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.obsavex.cloud.direct.clients.service.UploadParams;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;

public interface DirectProxyRequest extends DirectFileRequest {
  @JsonIgnore
  UploadParams createParams();

  String getRequestUUID();
  
  void setRequestUUID(String uuid);
}
