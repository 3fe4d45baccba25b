/*
 * One report, identified by id, stock code, report type and period end date, that can be listed
 * under a CanAcceptReportType group.
 */
package net.obsavex.cloud.word.model.xdb.review;

public class CanAcceptReport {

    private String reportId;
    private String stockCode;
    private String reportType;
    private String reportEndDate;

    /**
     * The display name is the stock code alone, so reports with the same stock code show the same
     * name.
     */
    public String getName() {
        return stockCode;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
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

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String reportEndDate) {
        this.reportEndDate = reportEndDate;
    }

}
