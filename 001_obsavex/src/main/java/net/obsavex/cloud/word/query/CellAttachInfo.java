/*
 * Holds a cell's descriptive attributes as strings, with getters and setters and a way to copy
 * them into a caller's map under either camel-case or upper-case underscore keys.
 */
package net.obsavex.cloud.word.query;

import java.util.Map;

/**
 * 单元格附加数据
 */
public class CellAttachInfo {

	private String id;
	private String reportId;
	private String periodType;
	private String entityType;
	private String reportYear;
	private String reportType;
	private String reportMarkDate;
	private String itemType;

	public CellAttachInfo() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public String getReportYear() {
		return reportYear;
	}

	public void setReportYear(String reportYear) {
		this.reportYear = reportYear;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getReportMarkDate() {
		return reportMarkDate;
	}

	public void setReportMarkDate(String reportMarkDate) {
		this.reportMarkDate = reportMarkDate;
	}

	/**
	 * Uses camel-case keys.
	 */
	public Map<String, Object> assignToMap(Map<String, Object> _map) {
		return assignToMap(_map, true);
	}

	/**
	 * A null map is returned as null and nothing is written. camelFormat selects the key style,
	 * e.g. reportMarkDate versus REPORT_MARK_DATE. Null fields are still put, as null values, and
	 * existing entries with the same keys are replaced. The map passed in is returned, so calls
	 * can be chained.
	 */
	public Map<String, Object> assignToMap(Map<String, Object> _map, boolean camelFormat) {
		if (_map == null) {
			return _map;
		}

		if (camelFormat) {
			_map.put("id", id);
			_map.put("entityType", entityType);
			_map.put("itemType", itemType);
			_map.put("periodType", periodType);
			_map.put("reportId", reportId);
			_map.put("reportMarkDate", reportMarkDate);
			_map.put("reportType", reportType);
			_map.put("reportYear", reportYear);
		} else {
			_map.put("ID", id);
			_map.put("ENTITY_TYPE", entityType);
			_map.put("ITEM_TYPE", itemType);
			_map.put("PERIOD_TYPE", periodType);
			_map.put("REPORT_ID", reportId);
			_map.put("REPORT_MARK_DATE", reportMarkDate);
			_map.put("REPORT_TYPE", reportType);
			_map.put("REPORT_YEAR", reportYear);
		}

		return _map;
	}

	@Override
	public String toString() {
		// Lists every field by name, with null fields shown as "null".
		return "CellAttachInfo [id=" + id + ", reportId=" + reportId + ", periodType=" + periodType
				+ ", entityType=" + entityType + ", reportYear=" + reportYear + ", reportType="
				+ reportType + ", reportMarkDate=" + reportMarkDate + ", itemType=" + itemType
				+ "]";
	}

}
