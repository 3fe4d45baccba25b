/*
 * Holds a page scenario as a name, key, key title and value, with value equality over all four
 * fields.
 */
package net.obsavex.cloud.html;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.html.IPageScenario;

public class PageScenario implements IPageScenario {
	private String scenarioName;

	/**
	 * 场景名称
	 * 
	 * @return
	 */
	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String scenarioName) {
		this.scenarioName = scenarioName;
	}

	/**
	 * 场景标识
	 * 
	 * @return
	 */
	public String getScenarioKey() {
		return scenarioKey;
	}

	public void setScenarioKey(String scenarioKey) {
		this.scenarioKey = scenarioKey;
	}

	/**
	 * 场景值
	 * 
	 * @return
	 */
	public String getScenarioValue() {
		return scenarioValue;
	}

	public void setScenarioValue(String scenarioValue) {
		this.scenarioValue = scenarioValue;
	}

	private String scenarioKey;
	private String scenarioValue;
	private String scenarioKeyTitle; // 场景标识名称

	public String getScenarioKeyTitle() {
		return scenarioKeyTitle;
	}

	public void setScenarioKeyTitle(String scenarioKeyTitle) {
		this.scenarioKeyTitle = scenarioKeyTitle;
	}

	@Override
	public int hashCode() {
		// Hashes only the key and value, treating a null value as empty text. Equal scenarios
		// always share these two fields, so the hash stays consistent with equals.
		return (scenarioKey != null ? scenarioKey.hashCode() : 0)
				* 13 + (scenarioValue != null ? scenarioValue : "").hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PageScenario)) {
			return false;
		}
		PageScenario s = (PageScenario) obj;
		// StringUtils.equals is null-safe, so two scenarios with the same fields left null are
		// equal. Because the check uses instanceof, a subclass instance can equal a base instance.
		if (StringUtils.equals(this.getScenarioKey(), s.getScenarioKey())
				&& StringUtils.equals(this.getScenarioKeyTitle(), s.getScenarioKeyTitle())
				&& StringUtils.equals(this.getScenarioName(), s.getScenarioName())
				&& StringUtils.equals(this.getScenarioValue(), s.getScenarioValue())) {
			return true;
		}
		return false;
	}
}
