// Stand-in for the maker's org.xbrl.word.report.ReportSetting (library not served by any registry):
// the settings of a report build (period, entity, template, taxonomy, rules, parameters, listeners); plain holder
// that keeps what callers set and read back.
package org.xbrl.word.report;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.core.ContextElementType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlInstance;
import org.xbrl.word.tagging.WordProcessListener;

public class ReportSetting {
	private String reportStartDate;
	private String reportEndDate;
	private String defaultIdentifier;
	private String defaultScheme;
	private String reportType;
	private String templatePath;
	private String defaultScale;
	private String defaultCurrencyCode;
	private String separateAxis;
	private String separateMember;
	private boolean overrideXbrlValue;
	private String[] globalRules;
	private TaxonomySet taxonomySet;
	private UnitsRegistryPlugin unitPlugin;
	private ContextNaming contextNaming = ContextNaming.Default;
	private ContextElementType defaultContextElement = ContextElementType.None;
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private final Map<String, String> dateValues = new LinkedHashMap<String, String>();
	private final List<WordProcessListener> wordProcessListeners = new ArrayList<WordProcessListener>();

	/** The first day of the quarter of a yyyy-MM-dd date ("2020-06-30" gives "2020-04-01"); other text as given. */
	public static String getStartOfQuarter(String date) {
		try {
			LocalDate d = LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date);
			return LocalDate.of(d.getYear(), (d.getMonthValue() - 1) / 3 * 3 + 1, 1).toString();
		} catch (RuntimeException e) {
			return date;
		}
	}

	public String getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(String reportStartDate) {
		this.reportStartDate = reportStartDate;
	}

	public String getReportEndDate() {
		return reportEndDate;
	}

	public void setReportEndDate(String reportEndDate) {
		this.reportEndDate = reportEndDate;
	}

	public String getDefaultIdentifier() {
		return defaultIdentifier;
	}

	public void setDefaultIdentifier(String defaultIdentifier) {
		this.defaultIdentifier = defaultIdentifier;
	}

	public String getDefaultScheme() {
		return defaultScheme;
	}

	public void setDefaultScheme(String defaultScheme) {
		this.defaultScheme = defaultScheme;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getDefaultScale() {
		return defaultScale;
	}

	public void setDefaultScale(String defaultScale) {
		this.defaultScale = defaultScale;
	}

	public String getDefaultCurrencyCode() {
		return defaultCurrencyCode;
	}

	public String getSeparateAxis() {
		return separateAxis;
	}

	public String getSeparateMember() {
		return separateMember;
	}

	public boolean isOverrideXbrlValue() {
		return overrideXbrlValue;
	}

	public String[] getGlobalRules() {
		return globalRules;
	}

	public void setGlobalRules(String[] globalRules) {
		this.globalRules = globalRules;
	}

	public TaxonomySet getTaxonomySet() {
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet taxonomySet) {
		this.taxonomySet = taxonomySet;
	}

	public void setXbrlInstance(XbrlInstance xbrlInstance) {
	}

	public UnitsRegistryPlugin getUnitPlugin() {
		return unitPlugin;
	}

	public void setUnitPlugin(UnitsRegistryPlugin unitPlugin) {
		this.unitPlugin = unitPlugin;
	}

	public ContextNaming getContextNaming() {
		return contextNaming;
	}

	public void setContextNaming(ContextNaming contextNaming) {
		this.contextNaming = contextNaming;
	}

	public ContextElementType getDefaultContextElement() {
		return defaultContextElement;
	}

	/** The parameter map itself, so callers may add to it; never null. */
	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public String getParameterAsString(String name) {
		Object value = parameters.get(name);
		return value != null ? value.toString() : null;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/** Named date values of the report (name to date text). */
	public Map<String, String> getDateValues() {
		return dateValues;
	}

	public List<WordProcessListener> getWordProcessListener() {
		return wordProcessListeners;
	}

	public void addWordProcessListener(WordProcessListener listener) {
		wordProcessListeners.add(listener);
	}
}
