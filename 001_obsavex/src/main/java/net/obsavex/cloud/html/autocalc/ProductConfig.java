/*
 * Bean holding one calculation setting as a string key, value and type, with plain getters and
 * setters and no validation.
 */
package net.obsavex.cloud.html.autocalc;

/**
 * 计算参数配置Java Bean。
 */
public class ProductConfig {
	
	private String key;
	private String value;
	private String type;
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
