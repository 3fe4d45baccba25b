/*
 * Composite key of a report id string and an int file id, mapped to report_id and file_id. equals
 * needs both parts to match, and StringUtils.equals treats two null report ids as equal.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

public class ReportFilePK implements Serializable {

    private static final long serialVersionUID = 1L;
    private String reportId;
    private int id;
    private int _hashCode;

    public ReportFilePK() {

    }

    @Column(name = "report_id")
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    @Column(name = "file_id")
    public int getId() {
        return id;
    }

    public void setId(int fileId) {
        this.id = fileId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReportFilePK) {
            ReportFilePK pk = (ReportFilePK) obj;
            if (id ==pk.id && StringUtils.equals(reportId, pk.reportId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the file id alone through its decimal string and caches the result; for id 7 that
        // is "7".hashCode(), which is 55. Keys with the same file id but different reports share a
        // hash and are told apart by equals.
        if (_hashCode == 0) {
            _hashCode = String.valueOf(id).hashCode();
        }
        return _hashCode;
    }

}
