/*
 * Group of reports that share a report type and period end date. Reports are added with append,
 * and getName gives a label with the group's size.
 */
package net.obsavex.cloud.word.model.xdb.review;

import java.util.ArrayList;
import java.util.List;

public class CanAcceptReportType {

    private String reportType;
    private String reportEndDate;

    private List<CanAcceptReport> children;

    /**
     * Builds "type endDate (count)". For example, type "A", end date "B" and three children give
     * "A B (3)". With no children yet the count is 0. reportType must be set first, because a null
     * makes the StringBuilder constructor throw NullPointerException.
     */
    public String getName() {
        return new StringBuilder(reportType).append(" ").append(reportEndDate).append(" (")
                .append(children == null ? 0 : children.size()).append(")").toString();
    }

    /**
     * Null reports are ignored. The list is created on the first non-null report, so getChildren
     * returns null until then.
     */
    public void append(CanAcceptReport rep) {
        if (rep == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(rep);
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

    public List<CanAcceptReport> getChildren() {
        return children;
    }

    public void setChildren(List<CanAcceptReport> children) {
        this.children = children;
    }

}
