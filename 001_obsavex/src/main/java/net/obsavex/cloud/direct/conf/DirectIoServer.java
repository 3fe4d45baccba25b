/*
 * One server entry from the configuration: its addresses, its profile and the report types it
 * serves. setReportType parses the type text into inclusive ranges, and containsReportType tests a
 * requested type against those ranges. getProfile reports "prod" when no profile is set.
 */
package net.obsavex.cloud.direct.conf;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

//直报服务器信息。
public class DirectIoServer {
	private String ioCode;
	private String comment;
	private String profile;
	private String directServerURI;
	private String reportType;
	/**
	 * Parsed form of reportType, rebuilt by each setReportType call; it is null when reportType is
	 * empty.
	 */
	private ReportTypeRange[] reportTypeRanges;
	private String reportTypeComment;
	/**
	 * Defaults to true; the server lookups in DirectIoRegulator do not check it.
	 */
	private boolean enabled = true;

	private String queryKeyURI;// 查询key报文的接口路径

	public String getQueryKeyURI() {
		return queryKeyURI;
	}

	public void setQueryKeyURI(String queryKeyURI) {
		this.queryKeyURI = queryKeyURI;
	}

	/**
	 * Inclusive bounds compared as case-insensitive strings; a single type is stored with start
	 * equal to end.
	 */
	static class ReportTypeRange {
		final String start;
		final String end;

		ReportTypeRange(String start, String end) {
			this.start = start;
			this.end = end;
		}
	}

	private boolean async;
	private String directQueryURI;

	public String getIoCode() {
		return ioCode;
	}

	public void setIoCode(String ioCode) {
		this.ioCode = ioCode;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getProfile() {
		return StringUtils.isEmpty(profile) ? "prod" : profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public boolean containsReportType(String reportType) {
		// An empty configured type or an empty requested type counts as a match. Otherwise
		// matching follows string order, not numeric order: with "A01~A09|B05", "A05" falls in the
		// first range, while "A10" matches neither because it sorts after "A09".
		if (StringUtils.isEmpty(this.reportType) || StringUtils.isEmpty(reportType)) {
			return true;
		}

		if (this.reportTypeRanges != null) {
			for (ReportTypeRange r : this.reportTypeRanges) {
				if (reportType.compareToIgnoreCase(r.start) >= 0 && reportType.compareToIgnoreCase(r.end) <= 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public String getDirectServerURI() {
		return directServerURI;
	}

	public void setDirectServerURI(String directServerURI) {
		this.directServerURI = directServerURI;
	}

	public String getReportType() {
		return reportType;
	}

	// 报表类型以"|"分隔，每项可为单个类型或"起~止"范围。
	public void setReportType(String reportType) {
		this.reportType = reportType;
		this.reportTypeRanges = null;

		if (reportType == null || reportType.length() <= 0) {
			return;
		}
		List<ReportTypeRange> ranges = new ArrayList<ReportTypeRange>();

		// StringUtils.split drops empty pieces between consecutive separators. Both ends of a
		// range are trimmed, but a single type is kept exactly as written.
		String[] parts = StringUtils.split(reportType, '|');
		for (String s : parts) {
			int p = s.indexOf("~");
			if (p != -1) {
				String start = s.substring(0, p).trim();
				String end = s.substring(p + 1).trim();
				ranges.add(new ReportTypeRange(start, end));
			} else {
				ranges.add(new ReportTypeRange(s, s));
			}
		}
		this.reportTypeRanges = ranges.toArray(new ReportTypeRange[0]);
	}

	public String getReportTypeComment() {
		return reportTypeComment;
	}

	public void setReportTypeComment(String reportTypeComment) {
		this.reportTypeComment = reportTypeComment;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public String getDirectQueryURI() {
		return this.directQueryURI;
	}

	public void setDirectQueryURI(String directQueryURI) {
		this.directQueryURI = directQueryURI;
	}
}
