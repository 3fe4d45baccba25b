/*
 * Carries one report's query parameters, report id, handId, a total and a result map as a mutable
 * bean, filled through setters and read through getters, and marked Serializable for Java
 * serialization.
 */
package net.obsavex.cloud.redis;

import java.io.Serializable;
import java.util.Map;

import net.obsavex.cloud.word.service.report.QViewParams;

public class HtmlDataQueueContext implements Serializable {

	private QViewParams params;

	private String reportId;

	private String handId;

	/**
	 * Boxed Integer, so it stays null until setTotal is called.
	 */
	private Integer total;

	/**
	 * The setter stores the caller's map itself, so later changes to that map show through
	 * getResult.
	 */
	private Map<String, Object> result;

	public HtmlDataQueueContext() {
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public QViewParams getParams() {
		return params;
	}

	public void setParams(QViewParams params) {
		this.params = params;
	}

	public String getHandId() {
		return handId;
	}

	public void setHandId(String handId) {
		this.handId = handId;
	}

	public Map<String, Object> getResult() {
		return result;
	}

	public void setResult(Map<String, Object> result) {
		this.result = result;
	}

}
