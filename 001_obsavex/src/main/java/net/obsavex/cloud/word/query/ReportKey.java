/*
 * Identifies a report by its report id alone: equals, hashCode and compareTo ignore reportType, so
 * two keys with the same id but different types are equal. compareTo returns 0 when either id is
 * null, so a key with a null id compares equal to every key.
 */
package net.obsavex.cloud.word.query;

import org.apache.commons.lang.StringUtils;

public class ReportKey  implements Comparable<ReportKey>{
	private String  reportType;

	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public boolean equals( Object othr ) {
		if( othr == null )
			return false;
		if( this == othr )
			return true;
		if( othr instanceof ReportKey ){
			ReportKey other = (ReportKey) othr;
			return StringUtils.equals(this.reportId, other.reportId);
		}else return false;
	}
	public int hashCode() {
		return reportId != null ? reportId.hashCode() : 0;
	}
	
	public int compareTo(ReportKey another) {
		if( this.reportId != null && another.reportId != null )
			return this.reportId.compareTo(another.reportId);
		else
			return 0;
	}
	private String reportId;
	public String getReportId() {
		return reportId;
	}
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
	
}
