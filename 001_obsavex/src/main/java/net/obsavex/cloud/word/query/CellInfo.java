/*
 * Pairs a cell value with its optional CellAttachInfo. Each attribute getter delegates to that
 * info and returns null when it is absent. assignToMap writes the same keys as CellAttachInfo plus
 * the value, in either key style.
 */
package net.obsavex.cloud.word.query;

import java.util.HashMap;
import java.util.Map;

public class CellInfo {

	private CellAttachInfo attachInfo;
	private Object value;

	public CellInfo(CellAttachInfo attachInfo, Object value) {
		this.attachInfo = attachInfo;
		this.value = value;
	}

	/**
	 * The same null check guards every attribute getter, so a CellInfo built with null info still
	 * answers, with null for each attribute.
	 */
	public String getId() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getId();
	}

	public String getReportId() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getReportId();
	}

	public String getPeriodType() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getPeriodType();
	}

	public String getEntityType() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getEntityType();
	}

	public String getReportYear() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getReportYear();
	}

	public String getReportType() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getReportType();
	}

	public String getItemType() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getItemType();
	}

	public String getReportMarkDate() {
		if (attachInfo == null) {
			return null;
		}
		return attachInfo.getReportMarkDate();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Fills a new HashMap, which accepts the null values the getters may return.
	 */
	public Map<String, Object> assignToMap(boolean camelFormat) {
		return assignToMap(new HashMap<>(), camelFormat);
	}

	public Map<String, Object> assignToMap(Map<String, Object> _map) {
		return assignToMap(_map, true);
	}

	/**
	 * A null map is returned as null untouched. The value goes under "value" or "VALUE", next to
	 * the eight attribute keys, e.g. reportId or REPORT_ID.
	 */
	public Map<String, Object> assignToMap(Map<String, Object> _map, boolean camelFormat) {
		if (_map == null) {
			return _map;
		}

		if (camelFormat) {
			_map.put("id", getId());
			_map.put("entityType", getEntityType());
			_map.put("itemType", getItemType());
			_map.put("periodType", getPeriodType());
			_map.put("reportId", getReportId());
			_map.put("reportMarkDate", getReportMarkDate());
			_map.put("reportType", getReportType());
			_map.put("reportYear", getReportYear());
			_map.put("value", getValue());
		} else {
			_map.put("ID", getId());
			_map.put("ENTITY_TYPE", getEntityType());
			_map.put("ITEM_TYPE", getItemType());
			_map.put("PERIOD_TYPE", getPeriodType());
			_map.put("REPORT_ID", getReportId());
			_map.put("REPORT_MARK_DATE", getReportMarkDate());
			_map.put("REPORT_TYPE", getReportType());
			_map.put("REPORT_YEAR", getReportYear());
			_map.put("VALUE", getValue());
		}

		return _map;
	}

}
