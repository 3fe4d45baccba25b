/*
 * Per-processor state given to services: the active request, a reusable builder and lookup maps,
 * plus error reporting.
 */
package net.obsavex.cloud.direct.server.processor;

import java.util.Map;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;

public interface ProcessContext extends ErrorContext {
  void setActiveRequest(DirectFileRequest request);

  StringBuilder getStringBuilder();

  DirectFileRequest getActiveRequest();

  Map<String, String> getOrgCodeMap();

  Map<String, String> getProductCodeMap();
}
