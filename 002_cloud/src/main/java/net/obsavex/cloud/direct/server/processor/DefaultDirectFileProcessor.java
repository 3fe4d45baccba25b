/*
 * Concrete processor that parses JSON into DefaultFileRequest and hands the request to
 * ServerDirectService, passing itself as the ProcessContext. Calling setActiveRequest creates a
 * fresh response bound to the request's handle in the WAITING state. sendError writes codes into
 * that response, and process returns it as the service left it. The maps, builder, request and
 * response belong to this instance and carry over from one request to the next.
 */
package net.obsavex.cloud.direct.server.processor;

import java.util.Map;

import net.obsavex.cloud.direct.processor.DirectFileProcessorBase;
import net.obsavex.cloud.direct.protocol.DefaultFileRequest;
import net.obsavex.cloud.direct.protocol.DefaultFileResponse;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.direct.protocol.Jackson2Helper;
import net.obsavex.cloud.direct.protocol.ProcessCode;
import net.obsavex.cloud.direct.protocol.RequestType;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;

public class DefaultDirectFileProcessor extends DirectFileProcessorBase implements Runnable, ProcessContext {
  private ServicePack pack;

  public DefaultDirectFileProcessor(ServicePack svr) {
    super(svr.getWordService().getServer());
    pack = svr;
  }

  /**
   * Checks run in a fixed order and stop at the first failure, which writes its code and message.
   * For entity "E", type "T" and end date "X", the name must contain "E_T_X.": "E_T_X.xbrl"
   * passes, while "E_T_X_v2.xbrl" fails with code 23.
   */
  public static boolean checkOtherParams(DefaultFileRequest request, DefaultFileResponse response, boolean supportAsync) {
	  //验证截至日期
    if (StringUtils.isEmpty(request.getReportEndDate())) {
      response.setProcessResult("06", "报告截止日为空");
      return false;
    }
    //验证报告类型
    if (StringUtils.isEmpty(request.getReportType())) {
      response.setProcessResult("05", "报告类型为空");
      return false;
    }
    //验证XBRL文件名
    if (StringUtils.isEmpty(request.getXbrlFileName())) {
      response.setProcessResult("23", "未指定实例文档文件名");
      return false;
    }
    
    //拼装实例文档格式 公司id+报告类型+日期
    String s = request.getEntityCode() + "_" + request.getReportType() + "_" + request.getReportEndDate() + ".";
    //在请求中XBRL文件名内字符串里不包含实例文档格式字符串 则返回 XBRL文件名错误
    if (request.getXbrlFileName().indexOf(s) < 0) {
      response.setProcessResult("23", "XBRL文件名错误");
      return false;
    }
    return true;
  }

  public DirectFileRequest parseRequest(String json,RequestType type) {
    // Only the DirectFile type is parsed; other types return null, which the base loop treats as
    // no work.
    if (type == RequestType.DirectFile) {
      DefaultFileRequest req = (DefaultFileRequest)Jackson2Helper.parseObject(json, DefaultFileRequest.class);
      return req;
    }
    return null;
  }

  /**
   * Bounded maps that evict the least recently used entry when full, so lookups cached here can
   * disappear and must be recomputable.
   */
  private Map<String, String> pCodes = new LRUMap();
  private Map<String, String> pFunds = new LRUMap();

  public void sendError(String code, String message) {
    // The call is ignored only when both code and message are empty; either one alone is recorded.
    if (StringUtils.isEmpty(message) && StringUtils.isEmpty(code))
      return;

    _response.setProcessResult(code, message);
  }

  public Map<String, String> getOrgCodeMap() {
    return pCodes;
  }

  public Map<String, String> getProductCodeMap() {
    return pFunds;
  }

  /**
   * One builder per processor, reused across requests; callers must reset it themselves.
   */
  private StringBuilder tmpBuilder = new StringBuilder();
  private DirectFileResponse _response;

  public StringBuilder getStringBuilder() {
    return tmpBuilder;
  }

  @Override
  public DirectFileResponse process(DirectFileRequest request) {
    // 保存或更新报告
    pack.getServerDirectService().saveOrUpdateReport(request, this);

    // Returns whatever setActiveRequest last created. If the service never called it, this is the
    // previous request's response, or null.
    return _response;
  }

  private DirectFileRequest _request;

  public DirectFileRequest getActiveRequest() {
    return _request;
  }

  public void setActiveRequest(DirectFileRequest request) {
    _request = request;
    // A null request keeps the earlier response in place.
    if (_request != null) {
      _response = new DefaultFileResponse();
      _response.setHandle(_request.getHandle());
      _response.setProcessCode(ProcessCode.WAITING);
    }
  }
}
