/*
 * Loads company.properties, first as a resource and then as a disk file, and passes every value
 * through CustomerPropertyConfigurer. Lookups prefer a suffix-specific variant of each key:
 * getProperty tries "key.suffix" before "key". The login-file, logo-file and title getters all go
 * through getProperty. listSuffixedKeys reports which base keys have such a variant.
 */
package net.obsavex.cloud.word.config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import net.obsavex.cloud.word.util.ResourceResolver;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.ConfigProperties;

import system.io.IOHelper;

/**
 * 获取公司特定配置信息
 *
 */
class CompanyConfig extends ConfigProperties {
	/**
	 * Variant selector appended after a dot to keys; when null or empty, listSuffixedKeys returns
	 * an empty list.
	 */
	private String suffix;
	
	/** 公司配置文件 */
	public static final String COMPANY_PROPERTIES_FILE = "company.properties";
	
	/** 系统图标文件地址 */
	public final static String LOGO_FILE_KEY = "login.logoFile";
	
	/** 登录页面文件地址 */
	public final static String LOGIN_FILE_KEY = "login.file";
	
	/** 系统标题 */
	public final static String TITLE_KEY = "system.title";

	protected CompanyConfig(String suffix) {
		// Loading does not read suffix, so it may run before the field is set.
		loadSource(COMPANY_PROPERTIES_FILE);
		this.suffix = suffix;
	}

	/** 列出以当前后缀结尾的键名（去掉后缀） */
	public Collection<String>listSuffixedKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		if (!StringUtils.isEmpty(suffix)) {
			final String dotSuffix = new StringBuilder().append(".").append(suffix)
					.toString();
			Map<String, String> map = super.getMap();
			if (map != null) {
				for(String key : map.keySet()) {
					if (key.endsWith(dotSuffix)) {
						// With suffix "abc", key "login.file.abc" yields "login.file".
						keys.add(key.substring(0, key.length() - dotSuffix.length()));
					}
				}
			}
		}
		return keys;
	}

	protected void loadSource(String source) {
		try {
			InputStream in = ResourceResolver.getInstance().resolveAsStream(
					source);
			if (in == null) { // 尝试读取磁盘文件
				in = IOHelper.toInputStream(new File(source));
			}

			if (in != null) {
				super.load(in, "utf-8");
			}

			// 使用 CustomerPropertyConfigurer 转换配置值
			applyConfigurer(getMap());
		} catch (Throwable e) {
			// Any failure, including one in the configurer pass, is only printed, and the object
			// keeps whatever was loaded.
			e.printStackTrace();
		}
	}
	
	private void applyConfigurer(Map<String, String> map) {
		if (map == null || super.getMap() == null)
			return;

		CustomerPropertyConfigurer config = new CustomerPropertyConfigurer();
		// Iterates over a copy of the key set because values are written back into the live map.
		final ArrayList<String> keys = new ArrayList<String>(map.keySet());
		for (String k : keys) {
			final String value = super.getString(k);
			String mappedValue = config.resolveValue(k, value);

			// Reference comparison: only a different String instance returned by resolveValue is
			// written back.
			if (mappedValue != value) {
				super.getMap().put(k, mappedValue);
			}
		}
	}

	@Override
	public String getProperty(String key) {
		String result = null;
		result = super.getString(new StringBuilder().append(key).append(".")
				.append(suffix).toString());
		// Empty as well as missing suffixed values fall back to the plain key; e.g. suffix "abc"
		// tries "system.title.abc", then "system.title".
		if (!StringUtils.isEmpty(result)) {
			return result;
		}

		result = super.getString(key);
		return result;
	}
	
	public String getLoginFile() {
		return getProperty(LOGIN_FILE_KEY);
	}
	
	public String getLogoFile() {
		return getProperty(LOGO_FILE_KEY);
	}
	
	public String getSystemTitle() {
		return getProperty(TITLE_KEY);
	}
}
