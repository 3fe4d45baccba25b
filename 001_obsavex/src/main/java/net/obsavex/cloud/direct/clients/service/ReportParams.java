/*
 * Holds the fields shared by report creation and upload, along with a processing result. The
 * result starts as success, and either addException overload marks it failed. The two overloads
 * feed separate channels: free exception text, or a code plus a message. Extra values that have no
 * field of their own go into a lazily created map from names to objects.
 */
package net.obsavex.cloud.direct.clients.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 直报上传相关参数。
 */
public class ReportParams {
	private String orgCode;
	private String fundCode;
	private String reportType;
	private String reportEndDate;
	private String companyName;
	private String fundName;
	/**
	 * Defaults to false until a loader or caller sets it.
	 */
	private boolean refreshData;
	private String fundType;
	private String manageType;
	private String organizeType;

	/** 请求UUID */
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
		return this.refreshData;
	}

	public void setRefreshData(boolean value) {
		this.refreshData = value;
	}

	/** 处理是否成功。 */
	private boolean succ = true;

	/** 异常错误描述信息。 */
	private String exception;

	/** 错误代码。 */
	private String processCode;

	/** 处理结果描述。 */
	private String processMessage;

	private Map<String, Object> otherParams;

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
	 * Appends the text to earlier text on a new CRLF line; "a" then "b" gives "a\r\nb".
	 * processCode and processMessage are left alone.
	 */
	public void addException(String exception) {
		succ = false;
		if (this.exception != null) {
			this.exception += "\r\n" + exception;
		} else {
			this.exception = exception;
		}
	}

	/** 设置错误信息和错误代码。 */
	public void addException(String code, String msg) {
		// Only the latest code is kept, while messages accumulate: ("E1","x") then ("E2","y")
		// leaves code E2 and message "x\r\ny".
		succ = false;
		this.processCode = code;
		if (this.processMessage != null) {
			this.processMessage += "\r\n" + msg;
		} else {
			this.processMessage = msg;
		}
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

	private void setProcessResult(String processCode, String processMessage) {
		this.processCode = processCode;
		this.processMessage = processMessage;
	}

	public String getFundName() {
		return fundName;
	}

	public void setFundName(String fundName) {
		this.fundName = fundName;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getFundCode() {
		return fundCode;
	}

	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	/**
	 * 扩展的其他属性。
	 */
	public Map<String, Object> getOtherParams() {
		return this.otherParams;
	}

	public Object getOtherParams(String name) {
		// Returns null when the name is null or when no value has been added yet.
		return (name == null || this.otherParams == null) ? null : this.otherParams.get(name);
	}

	public void addOtherParam(String name, Object value) {
		// The map is created even when the pair is then rejected, so after this call
		// getOtherParams() returns a map, possibly empty.
		if (otherParams == null) {
			otherParams = new HashMap<String, Object>();
		}
		// Null names and null values are dropped without error, so this method never adds a null
		// key or value.
		if (name == null || value == null) {
			return;
		}
		otherParams.put(name, value);
	}

	public void setOtherParams(Map<String, Object> otherParams) {
		// Replaces the map with the caller's own map; later addOtherParam calls write into that
		// map.
		this.otherParams = otherParams;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

}
