/*
 * Holds report lookups keyed by stock code and company id, plus a NameTable used to share string
 * instances. A cache is bound either to a task id or, through the second constructor, to a report
 * type and mark end date; isEmpty reports when neither identity is complete. Callers add Report
 * objects and later look them up with a probe Report that has the same stock code and company id.
 * The lookup returns the stored instance with all its other fields.
 */
package net.obsavex.cloud.word.service.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import system.xml.NameTable;

public class TaskReportCache {
	private final String taskId;
	private final NameTable nameTable;

	public TaskReportCache(String taskId) {
		this.taskId = taskId;
		this.nameTable = new NameTable();
	}
	
	private String reportType = null;
	private Date markEndDate = null;
	
	public TaskReportCache(String reportType, Date markEndDate) {
		this.taskId = null;
		this.reportType = reportType;
		this.markEndDate = markEndDate;
		this.nameTable = new NameTable();
	}

	/**
	 * True only for task-bound caches; the report-type constructor sets taskId to null, so those
	 * caches are never tasks.
	 */
	public boolean isTask() {
		return !StringUtils.isEmpty(taskId);
	}
	
	/**
	 * 无效的缓存
	 * @return
	 */
	public boolean isEmpty() {
		// Empty means no task id and either no report type or no end date. For example, taskId
		// null, reportType set and markEndDate null gives true; any non-empty taskId gives false.
		if (StringUtils.isEmpty(taskId) && (StringUtils.isEmpty(reportType) || markEndDate == null)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the NameTable's entry for the value, so equal strings can share the instance held by
	 * this cache; null passes through without touching the table.
	 */
	public String internal(String value) {
		return value == null ? null : nameTable.add(value);
	}

	/**
	 * Maps each report to itself, so a probe with matching stock code and company id finds the
	 * stored object.
	 */
	private Map<Report, Report> reports = new HashMap<Report, Report>();

	public void addReport(Report value) {
		// Null is ignored. Adding a report equal to one already held replaces the mapped value, so
		// getReport then returns the newer object.
		if (value != null) {
			reports.put(value, value);
		}
	}

	public Report getReport(Report report) {
		if (report == null)
			return null;
		return reports.get(report);
	}

	public String getTaskId() {
		return taskId;
	}

	/**
	 * Identity is stock code plus company id only; id, status, task id and dates play no part in
	 * equals or hashCode.
	 */
	public static class Report {
		private String id;
		private String status;
		private String stockCode;
		private String compId;
		private String taskId;
		private Date discDate;
		private Date markDate;

		@Override
		public int hashCode() {
			// Calls hashCode on both fields, so both must be set before the report is put into the
			// map or used as a probe.
			return stockCode.hashCode() * 31 + compId.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Report) {
				Report report = (Report) o;
				if (StringUtils.equals(report.stockCode, stockCode) && StringUtils.equals(report.compId, compId)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public String getCompId() {
			return compId;
		}

		public void setCompId(String compId) {
			// Stores null as an empty string, so a company id set to null can be hashed and
			// matches one set to empty in equals.
			this.compId = compId == null ? "" : compId;
		}

		public String getStockCode() {
			return stockCode;
		}

		public void setStockCode(String stockCode) {
			this.stockCode = stockCode;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public Date getDiscDate() {
			return discDate;
		}

		public void setDiscDate(Date discDate) {
			this.discDate = discDate;
		}

		public String getTaskId() {
			return taskId;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public Date getMarkDate() {
			return markDate;
		}

		public void setMarkDate(Date markDate) {
			this.markDate = markDate;
		}
	}

	public String getReportType() {
		return reportType;
	}

	public Date getMarkEndDate() {
		return markEndDate;
	}
}
