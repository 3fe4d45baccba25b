/*
 * Carries one setting as four plain strings with getters and setters; nothing here checks or
 * converts them, so dataType is only a label and value stays text whatever type it names, null
 * included.
 */
package net.obsavex.cloud.word.config;

/**
 * One editable setting described by a "__meta:key:type" entry of the configuration (see
 * SystemConfig.getConfigItems).
 */
public class SystemConfigItem {

	private String key;

	private String dataType;

	private String description;

	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
