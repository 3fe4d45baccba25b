/*
 * Maps one entry of a company's report history: a numeric report id, the company id, the type, the
 * report period date, the title and the file. Ids are set by the caller, since no generator is
 * declared.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 公司报告历史 cr_story: the reports of a company (CrStoryServiceImpl lists them over JDBC).
 */
@Entity
@Table(name = "cr_story", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrStory {

	private Long reportId;
	private String compId;
	private String reportType;
	private Date reportMarkDate;// 报告期
	private String reportTitle;
	private String reportFile;

	/**
	 * This key is a Long, unlike the 36-character string report ids in the other report tables, so
	 * joining it to those needs a conversion.
	 */
	@Id
	@Column(name = "report_id", unique = true, nullable = false)
	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	@Column(name = "comp_id", length = 36)
	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	@Column(name = "report_type", length = 50)
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * TemporalType.DATE drops the time of day, so two dates on the same day load as the same
	 * period value.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "report_mark_date")
	public Date getReportMarkDate() {
		return reportMarkDate;
	}

	public void setReportMarkDate(Date reportMarkDate) {
		this.reportMarkDate = reportMarkDate;
	}

	@Column(name = "report_title", length = 500)
	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	/**
	 * Holds up to 500 characters of file reference. The class does not check that the file exists.
	 */
	@Column(name = "report_file", length = 500)
	public String getReportFile() {
		return reportFile;
	}

	public void setReportFile(String reportFile) {
		this.reportFile = reportFile;
	}
}
