// Stand-in for net.obsavex.xbrl.excel.ReportSetting, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;

import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

public class ReportSetting {
	private String defaultIdentifier;
	private String defaultScheme;
	private String reportStartDate;
	private String reportEndDate;
	private UnitsRegistryPlugin unitPlugin;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private Map<String, String> aliasLabels;
	private final Map<Cell, IMapInfo> mappedCells = new HashMap<Cell, IMapInfo>();
	private boolean strictAsSource;
	private boolean optionValue;
	private boolean saveControlInfo;
	private boolean overrideXbrlValue;
	private boolean cacheMappedCell;
	private boolean buildFormula;
	private boolean asSingleSet;

	public void setDefaultIdentifier(String defaultIdentifier) {
		this.defaultIdentifier = defaultIdentifier;
	}

	public void setDefaultScheme(String defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	public void setReportStartDate(String reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public void setUnitPlugin(UnitsRegistryPlugin unitPlugin) {
		this.unitPlugin = unitPlugin;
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
		this.aliasLabels = aliasLabels;
	}

	/**
	 * The cells mapped during an Excel import; empty unless filled.
	 */
	public Map<Cell, IMapInfo> getMappedCells() {
		return mappedCells;
	}

	public void setStrictAsSource(boolean strictAsSource) {
		this.strictAsSource = strictAsSource;
	}

	public void setOptionValue(boolean optionValue) {
		this.optionValue = optionValue;
	}

	public void setSaveControlInfo(boolean saveControlInfo) {
		this.saveControlInfo = saveControlInfo;
	}

	public void setOverrideXbrlValue(boolean overrideXbrlValue) {
		this.overrideXbrlValue = overrideXbrlValue;
	}

	public void setCacheMappedCell(boolean cacheMappedCell) {
		this.cacheMappedCell = cacheMappedCell;
	}

	public void setBuildFormula(boolean buildFormula) {
		this.buildFormula = buildFormula;
	}

	public void setAsSingleSet(boolean asSingleSet) {
		this.asSingleSet = asSingleSet;
	}
}
