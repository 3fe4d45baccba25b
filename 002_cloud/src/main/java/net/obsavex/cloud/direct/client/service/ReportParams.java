/*
 * Shared parameter holder for report requests: identifiers of the organisation, fund and report, a
 * few flags, and an outcome record. Errors collect in two separate channels, a free-text exception
 * and a coded process message, and recording into either clears the success flag. The map of extra
 * parameters is created on the first add.
 */
package net.obsavex.cloud.direct.client.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 基金信批客户端参数类
 */
public class ReportParams {

  private String orgCode; // 机构编码

  private String fundCode; // 主体编码

  private String reportType; // 报告类型

  private String reportEndDate; // 报告截止日

  private String companyName; // 基金管理公司

  private String fundName; // 基金名称

  /**
   * Defaults to false when no loader sets it.
   */
  private boolean refreshData;

  private String fundType;

  private String manageType;

  private String organizeType;

  private String requestUUID;



  private String stockId;

  public String getRequestUUID() {
    return requestUUID;
  }

  public void setRequestUUID(String requestUUID) {
    this.requestUUID = requestUUID;
  }

  public String getManageType() {
    return manageType;
  }

  public void setManageType(String manageType) {
    this.manageType = manageType;
  }

  public String getOrganizeType() {
    return organizeType;
  }

  public void setOrganizeType(String organizeType) {
    this.organizeType = organizeType;
  }

  public String getStockId() {
    return stockId;
  }

  public void setStockId(String stockId) {
    this.stockId = stockId;
  }

  public String getFundType() {
    return fundType;
  }

  public void setFundType(String fundType) {
    this.fundType = fundType;
  }

  public boolean isRefreshData() {
    return refreshData;
  }

  public void setRefreshData(boolean refreshData) {
    this.refreshData = refreshData;
  }


  /**
   * Starts true; the add methods clear it, and only setSucc sets it back.
   */
  private boolean                         succ = true;//成功标记

  private String                          exception; // 其他异常

  private String                          processCode; // 处理的错误码

  private String                          processMessage; // 错误信息

  public boolean isSucc() {
    return succ;
  }

  public void setSucc(boolean value) {
    this.succ = value;
  }

  public String getException() {
    return exception;
  }

  public void setException(String exception) {
    this.exception = exception;
  }

  /**
   * Appends with CRLF, so adding "a" and then "b" gives "a\r\nb"; the process code and message are
   * left untouched.
   */
  public void addException(String exception) {
    this.succ = false;
    if (this.exception != null)
      this.exception = this.exception + "\r\n" + exception;
    else
      this.exception = exception;
  }

  /**
   * Only the latest code is kept while the messages pile up: adding (06, x) and then (23, y)
   * leaves code 23 and the message x CRLF y.
   */
  public void addException(String code, String msg) {
    this.succ = false;
    this.processCode = code;
    if (this.processMessage != null)
      this.processMessage = this.processMessage + "\r\n" + msg;
    else
      this.processMessage = msg;
  }

  public String getProcessCode() {
    return processCode;
  }

  public void setProcessCode(String processCode) {
    this.processCode = processCode;
  }

  public String getProcessMessage() {
    return processMessage;
  }

  public void setProcessMessage(String processMessage) {
    this.processMessage = processMessage;
  }

  /**
   * Stays null until addOtherParam or setOtherParams is called, so getOtherParams() can return
   * null.
   */
  private Map<String, Object>             otherParams; // 其他参数

  /**
   * @return 基金名称
   */
  public String getFundName() {
    return fundName;
  }

  /**
   * 设置 基金名称
   */
  public void setFundName(String fundName) {
    this.fundName = fundName;
  }

  /**
   * @return 机构编码
   */
  public String getOrgCode() {
    return orgCode;
  }

  /**
   * 设置 机构编码
   */
  public void setOrgCode(String orgCode) {
    this.orgCode = orgCode;
  }

  /**
   * @return 主体编码
   */
  public String getFundCode() {
    return fundCode;
  }

  /**
   * 设置 主体编码
   */
  public void setFundCode(String fundCode) {
    this.fundCode = fundCode;
  }

  /**
   * @return 报告类型
   */
  public String getReportType() {
    return reportType;
  }

  /**
   * 设置 报告类型
   */
  public void setReportType(String reportType) {
    this.reportType = reportType;
  }

  /**
   * @return 报告截止日
   */
  public String getReportEndDate() {
    return reportEndDate;
  }

  /**
   * 设置 报告截止日
   */
  public void setReportEndDate(String reportEndDate) {
    this.reportEndDate = reportEndDate;
  }

  /**
   * @return 其他参数
   */
  public Map<String, Object> getOtherParams() {
    return otherParams;
  }

  /**返回其他参数
   * @param key 参数键值
   * 
   */
  public Object getOtherParams(String key) {
    // Returns null both for a missing key and when no map exists yet.
    if (key == null || otherParams == null)
      return null;
    return otherParams.get(key);
  }

  /**
   * 加入其他参数
   */
  public void addOtherParam(String key, Object val) {
    // The map is created even when the entry is then skipped for a null key or value, so after any
    // such call getOtherParams() is non-null.
    if (otherParams == null)
      otherParams = new HashMap<String, Object>();
    if (key == null || val == null)
      return;
    otherParams.put(key, val);
  }

  /**
   * 设置 其他参数
   */
  public void setOtherParams(Map<String, Object> otherParams) {
    // Stores the given map itself, so later adds write into the caller's map.
    this.otherParams = otherParams;
  }

  /**
   * @return 基金管理公司
   */
  public String getCompanyName() {
    return companyName;
  }

  /**
   * 设置 基金管理公司
   */
  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

}
