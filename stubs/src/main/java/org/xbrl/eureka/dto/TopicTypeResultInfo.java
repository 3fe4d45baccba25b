// Stand-in for the maker's org.xbrl.eureka.dto.TopicTypeResultInfo (library not served by any registry):
// the result of a topic-type query: success, message, the request's keys and the rows of each topic by title;
// plain holder.
package org.xbrl.eureka.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopicTypeResultInfo {
	private boolean success;
	private String message;
	private String typeName;
	private String fileId;
	private String reportType;
	private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<String, List<Map<String, Object>>>();

	/** Takes over the request's type name, file id and report type. */
	public void init(TopicTypeQueryRequest request) {
		this.typeName = request.getTypeName();
		this.fileId = request.getFileId();
		this.reportType = request.getReportType();
	}

	/** Keeps the rows of a topic under its title; a later put with the same title replaces them. */
	public void put(String topicTitle, List<Map<String, Object>> rows) {
		data.put(topicTitle, rows);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTypeName() {
		return typeName;
	}
}
