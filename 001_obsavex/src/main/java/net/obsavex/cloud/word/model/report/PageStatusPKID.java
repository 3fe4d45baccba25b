/*
 * Holds the two-part identifier of a page status row, report id plus page id, with their columns
 * named on the getters. Both equals and hashCode use the two values and handle nulls, so keys
 * built separately from the same ids match, as persistence lookups and hash collections require.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

/**
 * Composite key of CrPageStatus: report id and page id.
 */
public class PageStatusPKID implements Serializable {

    private static final long serialVersionUID = 1L;
    private String reportId;
    private String pageId;

    public PageStatusPKID() {

    }

    @Column(name = "report_id")
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    @Column(name = "page_id")
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PageStatusPKID) {
            PageStatusPKID pk = (PageStatusPKID) obj;
            // StringUtils.equals counts two nulls as equal, so two keys with both parts unset are
            // equal.
            return StringUtils.equals(reportId, pk.reportId) && StringUtils.equals(pageId, pk.pageId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computed as 31 × hash(reportId) + hash(pageId), with a null part counting as 0; keys
        // with both parts null hash to 0, which agrees with equals.
        return 31 * (reportId != null ? reportId.hashCode() : 0) + (pageId != null ? pageId.hashCode() : 0);
    }

}
