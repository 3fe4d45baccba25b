/*
 * Proxy request that adds a request UUID to the inherited file-request fields and maps them into
 * an UploadParams. The mapping renames several fields: the handle becomes the direct ID, the
 * password becomes the sign text, the user name becomes the organisation code and the entity code
 * becomes the fund code.
 */
package net.obsavex.cloud.direct.client.proxy;

import net.obsavex.cloud.direct.client.service.UploadParams;
import net.obsavex.cloud.direct.protocol.AbstractDirectFileRequest;

import org.xbrl.word.common.ServerContext;

public class DefaultDirectProxyRequest extends AbstractDirectFileRequest implements DirectProxyRequest {

  /** 请求UUID */
  private String                          requestUUID;

  @Override
  public UploadParams createParams() {
    UploadParams params = new UploadParams();
    params.setDirectId(getHandle());
    params.setRequestUUID(getRequestUUID());
    params.setBody(getBody());
    params.setChecksum(getChecksum());
    params.setSignText(getPwd());
    params.setOrgCode(getUserName());
    params.setFundCode(getEntityCode());
    params.setReportEndDate(getReportEndDate());
    params.setReportType(getReportType());
    params.setXbrlFileName(getXbrlFileName());
    return params;
  }

  public void save(ServerContext svrContext) {
  }

  @Override
  public String getRequestUUID() {
    return requestUUID;
  }

  @Override
  public void setRequestUUID(String value) {
    this.requestUUID = value;
  }

  @Override
  public String saveBodyAsFile() {
    // Any call throws, so proxy callers must never go through this path.
    throw new RuntimeException("未实现，或不该调用此方法");
  }
}
