package net.obsavex.cloud.word.model.xdb;

/**
 * One xdb_report_info row as CrReportServiceImpl.findHistory lists it (read over JDBC, not mapped:
 * the table belongs to the xdb data store).
 */
public class XdbReportInfo {

	/**
	 * A primitive long, so an unset id reads as 0, never null.
	 */
	private long reportId;

	private String stockCode;

	private String reportType;

	/** 报告期，yyyy-MM-dd **/
	private String reportEndDate;

	private String reportTitle;

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * Kept as text. yyyy-MM-dd strings sort in date order, for example "2019-12-31" before
	 * "2020-03-31".
	 */
	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}
}
