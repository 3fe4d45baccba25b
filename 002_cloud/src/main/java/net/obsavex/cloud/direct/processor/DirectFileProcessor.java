/*
 * Contract for turning a queued JSON message into a typed request and then processing that request
 * into a response.
 */
package net.obsavex.cloud.direct.processor;

import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.RequestType;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public interface DirectFileProcessor {
  DirectFileRequest parseRequest(String json, RequestType type);

  DirectFileResponse process(DirectFileRequest request);
}
