// Stand-in for the maker's org.xbrl.word.common.util.IniReader (library not served by any registry): reads and writes
// INI files ([section] lines, key=value lines, ';' or '#' comments; a line without '=' is a key with an empty value).
// Sections and keys keep their file order and are looked up exactly, else ignoring letter case.
package org.xbrl.word.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IniReader {
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();
	private String charsetName = "UTF-8";

	public IniReader() {
	}

	/** Reads the file as UTF-8; a file that does not exist gives an empty reader (save() then creates it). */
	public IniReader(String filePath) throws IOException {
		this(filePath, "UTF-8");
	}

	public IniReader(String filePath, String charsetName) throws IOException {
		if (charsetName != null)
			this.charsetName = charsetName;
		if (new File(filePath).exists())
			load(filePath);
	}

	/** Reads the file into this reader; its values replace those of the same keys. */
	public void load(String filePath) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), charsetName));
		try {
			Map<String, String> section = getOrAddSection("");
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (first && line.length() > 0 && line.charAt(0) == '\uFEFF')
					line = line.substring(1);
				first = false;
				line = line.trim();
				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					section = getOrAddSection(line.substring(1, line.length() - 1).trim());
					continue;
				}
				int eq = line.indexOf('=');
				if (eq == -1)
					section.put(line, "");
				else
					section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			reader.close();
		}
		if (sections.get("").isEmpty())
			sections.remove("");
	}

	/** Writes all sections to the file in the reader's charset. */
	public void save(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), charsetName);
		try {
			for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
				if (section.getKey().length() > 0)
					w.write("[" + section.getKey() + "]\r\n");
				for (Map.Entry<String, String> entry : section.getValue().entrySet())
					w.write(entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n");
				w.write("\r\n");
			}
		} finally {
			w.close();
		}
	}

	private Map<String, String> getOrAddSection(String name) {
		Map<String, String> section = findSection(name);
		if (section == null) {
			section = new LinkedHashMap<String, String>();
			sections.put(name, section);
		}
		return section;
	}

	private Map<String, String> findSection(String name) {
		if (name == null)
			return null;
		Map<String, String> section = sections.get(name);
		if (section == null) {
			for (Map.Entry<String, Map<String, String>> e : sections.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name))
					return e.getValue();
			}
		}
		return section;
	}

	public List<String> getSections() {
		List<String> names = new ArrayList<String>(sections.keySet());
		names.remove("");
		return names;
	}

	/** The keys of the section in file order; empty when there is no such section. */
	public List<String> getKeys(String section) {
		Map<String, String> s = findSection(section);
		return s == null ? new ArrayList<String>() : new ArrayList<String>(s.keySet());
	}

	/** The value, or null when the section or key is missing. */
	public String getValue(String section, String key) {
		Map<String, String> s = findSection(section);
		if (s == null || key == null)
			return null;
		String value = s.get(key);
		if (value == null) {
			for (Map.Entry<String, String> e : s.entrySet()) {
				if (e.getKey().equalsIgnoreCase(key))
					return e.getValue();
			}
		}
		return value;
	}

	public void setValue(String section, String key, String value) {
		Map<String, String> s = getOrAddSection(section == null ? "" : section);
		for (String k : s.keySet()) {
			if (k.equalsIgnoreCase(key) && !k.equals(key)) {
				s.put(k, value);
				return;
			}
		}
		s.put(key, value);
	}
}
