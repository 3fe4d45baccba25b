// Stand-in for the maker's org.xbrl.word.utils.TransReportType (library not served by any registry):
// the Chinese name of a report type code.
package org.xbrl.word.utils;

public final class TransReportType {

	private TransReportType() {
	}

	/** GB0101 is the annual report (年度报告), GB0301 the half-year report (半年度报告); other codes come back as given, null as "". */
	public static String transCNReportType(String reportType) {
		if ("GB0101".equals(reportType)) {
			return "年度报告";
		}
		if ("GB0301".equals(reportType)) {
			return "半年度报告";
		}
		return reportType != null ? reportType : "";
	}
}
