// Stand-in for org.xbrl.word.template.XmtContexts, a class of a library no registry serves; called members only.
package org.xbrl.word.template;

import java.util.ArrayList;
import java.util.List;

/** The template's context settings: entity, report dates, named dates and periods. */
public class XmtContexts {
	public String company;
	public String scheme;
	public String reportStartDate;
	public String reportEndDate;

	private final List<XmtPeriodDate> periodDates = new ArrayList<XmtPeriodDate>();
	private final List<XmtPeriod> periods = new ArrayList<XmtPeriod>();
	private final List<XmtOcc> occs = new ArrayList<XmtOcc>();

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public void addPeriodDate(XmtPeriodDate periodDate) {
		this.periodDates.add(periodDate);
	}

	/** The named date added under that name; null when there is none. */
	public XmtPeriodDate getConfigDate(String name) {
		for (XmtPeriodDate d : this.periodDates) {
			if (name != null && name.equals(d.name))
				return d;
		}
		return null;
	}

	/** The value of the named date; null when there is no such date. */
	public String getPeriodDate(String name) {
		XmtPeriodDate d = getConfigDate(name);
		return d != null ? d.value : null;
	}

	/** The period of that name; null when there is none. */
	public XmtPeriod getPeriod(String name) {
		for (XmtPeriod p : this.periods) {
			if (name != null && name.equals(p.name))
				return p;
		}
		return null;
	}

	public String getReportEndDate() {
		return this.reportEndDate;
	}

	public String getScheme() {
		return this.scheme;
	}

	public void addPeriod(XmtPeriod period) {
		this.periods.add(period);
	}

	public List<XmtPeriod> getPeriods() {
		return this.periods;
	}

	/** The entity, scheme and report dates as a JSON object (null values left out). */
	public String toJson() {
		StringBuilder sb = new StringBuilder("{");
		appendJson(sb, "company", this.company);
		appendJson(sb, "scheme", this.scheme);
		appendJson(sb, "reportStartDate", this.reportStartDate);
		appendJson(sb, "reportEndDate", this.reportEndDate);
		return sb.append('}').toString();
	}

	private static void appendJson(StringBuilder sb, String name, String value) {
		if (value == null)
			return;
		if (sb.length() > 1)
			sb.append(',');
		sb.append('"').append(name).append("\":\"");
		for (char ch : value.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		sb.append('"');
	}

	public List<XmtOcc> getOccs() {
		return this.occs;
	}
}
