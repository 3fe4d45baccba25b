/*
 * A direct query request that carries only an array of handles. It always reports the DirectFile
 * process type and never reports an error. It returns null for both the error and the waiting
 * response, so callers get no reply object from it.
 */
package net.obsavex.cloud.direct.protocol;

import java.io.IOException;

import org.xbrl.word.common.processor.ProcessType;

public class PrivateMarketQueryRequest implements DirectQueryRequest {

  private String handle[];

  @Override
  public ProcessType getProcessType() {
    return ProcessType.DirectFile;
  }

  @Override
  public boolean isError() {
    return false;
  }

  @Override
  public DefaultFileResponse createErrorResponse(Object e) {
    return null;
  }

  @Override
  public DefaultFileResponse createWaitingResponse(Object org) {
    return null;
  }

  public String[] getHandle() {
    return handle;
  }

  public void setHandle(String[] handle) {
    this.handle = handle;
  }

  /**
   * 返回对象的JSON.
   * 
   * @throws IOException .
   */
  public String toJson() throws IOException {
    String json = Jackson2Helper.fromObject(this);
    // A null result from the JSON helper becomes an empty string, so toJson never returns null.
    if (json == null)
      json = "";
    return json;
  }
}
