// Stand-in for net.obsavex.xbrl.excel.ReportSetting, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

public class ReportSetting {
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private final Map<Cell, IMapInfo> mappedCells = new HashMap<Cell, IMapInfo>();

	public void setDefaultIdentifier(String defaultIdentifier) {
	}

	public void setDefaultScheme(String defaultScheme) {
	}

	public void setReportStartDate(String reportStartDate) {
	}

	public void setReportEndDate(String reportEndDate) {
	}

	public void setUnitPlugin(UnitsRegistryPlugin unitPlugin) {
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * A null map leaves an empty one.
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
	}

	public String getString(String name) {
		Object value = parameters.get(name);
		return value != null ? value.toString() : null;
	}

	public Boolean getBoolean(String name) {
		Object value = parameters.get(name);
		if (value == null || value instanceof Boolean)
			return (Boolean) value;
		return Boolean.valueOf(value.toString());
	}

	/**
	 * The parameter as an int; 0 when it is absent or not a number.
	 */
	public int getInt32(String name) {
		Object value = parameters.get(name);
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return value != null ? Integer.parseInt(value.toString().trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setAliasLabels(Map<String, String> aliasLabels) {
	}

	/**
	 * The cells mapped during an Excel import; empty unless filled.
	 */
	public Map<Cell, IMapInfo> getMappedCells() {
		return mappedCells;
	}

	public void setStrictAsSource(boolean strictAsSource) {
	}

	public void setOptionValue(boolean optionValue) {
	}

	public void setSaveControlInfo(boolean saveControlInfo) {
	}

	public void setOverrideXbrlValue(boolean overrideXbrlValue) {
	}

	public void setCacheMappedCell(boolean cacheMappedCell) {
	}

	public void setBuildFormula(boolean buildFormula) {
	}

	public void setAsSingleSet(boolean asSingleSet) {
	}
}
