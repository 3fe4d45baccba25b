/*
 * Adds a report end date and a compareTo by that date, which returns 0 when either date is
 * missing. It overloads rather than overrides compareTo(ReportKey), so sorting by natural order
 * still goes by report id.
 */
package net.obsavex.cloud.word.query;

import java.util.Date;

public class SortedReportKey extends  ReportKey {

	private Date reportEndDate;

	public Date getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(Date reportEndDate) {
		this.reportEndDate = reportEndDate;
	}
	
	public int compareTo(SortedReportKey another) {
		if( this.reportEndDate != null && another.reportEndDate != null )
			return this.reportEndDate.compareTo(another.reportEndDate);
		else
			return 0;
	}
	
}
