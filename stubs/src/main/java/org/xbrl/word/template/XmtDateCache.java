// Stand-in for org.xbrl.word.template.XmtDateCache, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.HashMap;
import java.util.Map;

/** Dates of one report: start and end date, entity, and values of the template's named dates. */
public class XmtDateCache {
	private String reportStartDate;
	private String reportEndDate;
	private final Map<String, String> dates = new HashMap<String, String>();

	public String getReportStartDate() {
		return this.reportStartDate;
	}

	public void setReportStartDate(String reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public String getReportEndDate() {
		return this.reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public void setCompany(String company) {
	}

	public void setXdbParams(Map<String, Object> xdbParams) {
	}

	public void setDate(String name, String value) {
		this.dates.put(name, value);
	}

	public void setDate(XmtPeriodDate date, String value) {
		if (date != null)
			this.dates.put(date.name, value);
	}

	/** The value set for the named date; null when none was set. */
	public String getDate(String name) {
		return this.dates.get(name);
	}
}
