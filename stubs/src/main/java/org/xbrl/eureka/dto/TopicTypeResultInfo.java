// Stand-in for the maker's org.xbrl.eureka.dto.TopicTypeResultInfo (library not served by any registry):
// the result of a topic-type query: message and the request's type name; plain holder (the rows of each topic
// are not read back, so not kept).
package org.xbrl.eureka.dto;

import java.util.List;
import java.util.Map;

public class TopicTypeResultInfo {
	private String message;
	private String typeName;

	/** Takes over the request's type name. */
	public void init(TopicTypeQueryRequest request) {
		this.typeName = request.getTypeName();
	}

	public void put(String topicTitle, List<Map<String, Object>> rows) {
	}

	public void setSuccess(boolean success) {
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
