/*
 * Holds the progress and failures of a run identified by handleId. Its getters substitute defaults
 * for unset fields: processed reads as 0, total as 1, and failResult as an empty map.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportInitResult implements Serializable {
	private String handleId;
	private Map<String, Map<String, Object>> failResult;

	private Integer total;
	private Integer processed;

	public Integer getProcessed() {
		return (processed == null) ? 0 : processed;
	}

	public void setProcessed(Integer processed) {
		this.processed = processed;
	}

	public Integer getTotal() {
		return (total == null) ? 1 : total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public String getHandleId() {
		return handleId;
	}

	public void setHandleId(String handleId) {
		this.handleId = handleId;
	}

	public Map<String, Map<String, Object>> getFailResult() {
		// The empty map is created fresh on each call and never stored, so entries put into it
		// while failResult is null are lost.
		return (failResult == null) ? new HashMap<>() : failResult;
	}

	public void setFailResult(Map<String, Map<String, Object>> failResult) {
		this.failResult = failResult;
	}

}
