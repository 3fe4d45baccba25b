// Stand-in for the maker's org.xbrl.eureka.dto.TopicTypeQueryRequest (library not served by any registry):
// a topic-type query (type name, file id, report type); plain holder, called members only.
package org.xbrl.eureka.dto;

public class TopicTypeQueryRequest {
	private String typeName;
	private String fileId;
	private String reportType;

	public String getTypeName() {
		return typeName;
	}

	public String getFileId() {
		return fileId;
	}

	public String getReportType() {
		return reportType;
	}
}
