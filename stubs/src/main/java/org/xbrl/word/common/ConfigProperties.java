// Stand-in for the maker's org.xbrl.word.common.ConfigProperties (library not served by any registry): settings read
// from properties files, with typed getters.
package org.xbrl.word.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigProperties {
	private final Map<String, String> map = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Files or classpath resources given to load(String), read again by reload(). */
	private final List<String> sources = new ArrayList<String>();

	/**
	 * Reads a properties file: a classpath resource when the name starts with '/' and is found there, otherwise a
	 * file. Later loads add to and override earlier ones.
	 */
	public void load(String fileName) throws IOException {
		InputStream in = null;
		if (fileName.startsWith("/"))
			in = ConfigProperties.class.getResourceAsStream(fileName);
		if (in == null)
			in = new FileInputStream(new File(fileName));
		try {
			load(in, "UTF-8");
		} finally {
			in.close();
		}
		if (!sources.contains(fileName))
			sources.add(fileName);
	}

	public void load(InputStream in, String charsetName) throws IOException {
		if (in == null)
			return;
		Properties props = new Properties();
		props.load(new InputStreamReader(in, charsetName == null ? "UTF-8" : charsetName));
		for (String key : props.stringPropertyNames()) {
			map.put(key, props.getProperty(key));
		}
	}

	/** Reads again the files given to load(String); settings loaded from streams are kept as they are. */
	public void reload() {
		for (String source : new ArrayList<String>(sources)) {
			try {
				load(source);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public Map<String, String> getMap() {
		return map;
	}

	public List<String> getPropertyNames() {
		synchronized (map) {
			return new ArrayList<String>(map.keySet());
		}
	}

	public String getString(String key) {
		return key == null ? null : map.get(key);
	}

	/** The setting, or the default when it is missing or empty. */
	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null || value.length() == 0 ? defaultValue : value;
	}

	public String getProperty(String key) {
		return getString(key);
	}

	public void setProperty(String key, String value) {
		map.put(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key);
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
	}

	public int getInt32(String key, int defaultValue) {
		String value = getString(key);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
