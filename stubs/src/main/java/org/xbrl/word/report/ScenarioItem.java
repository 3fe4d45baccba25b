// Stand-in for the maker's org.xbrl.word.report.ScenarioItem (library not served by any registry):
// one scenario of a page (key, value and its parameters), written out as JSON; plain holder.
package org.xbrl.word.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScenarioItem {
	private String scenarioKey;
	private String scenarioValue;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public String getScenarioKey() {
		return scenarioKey;
	}

	public void setScenarioKey(String scenarioKey) {
		this.scenarioKey = scenarioKey;
	}

	public String getScenarioValue() {
		return scenarioValue;
	}

	public void setScenarioValue(String scenarioValue) {
		this.scenarioValue = scenarioValue;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
