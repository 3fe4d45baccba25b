// Stand-in for the maker's org.xbrl.word.common.db.Repository (library not served by any registry): the published
// dictionary tables (one file <XBRL_CACHE_HOME>/<TABLE>.xml each, written by saveXmlTable) and what is looked up in
// them: the global rule files and the XBRL-to-database config files that apply to a report type, end date and
// industry. Also unpacks packages into the XBRL cache home or the report home.
package org.xbrl.word.common.db;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.exception.ServerException;

public class Repository {
	private final StartupParams params;
	/** Loaded tables by name, with the file time they were read at. */
	private final Map<String, Object[]> tables = new HashMap<String, Object[]>();

	public Repository(StartupParams params) {
		this.params = params;
	}

	public void setTemplateInstaller(TemplateInstaller templateInstaller) {
	}

	private File getTableFile(String tableName) throws IOException {
		String home = params.getXbrlCacheHome();
		if (home == null || home.length() == 0)
			throw new IOException("XBRL_CACHE_HOME is not set");
		if (!tableName.matches("[A-Za-z0-9_]+"))
			throw new IOException("invalid table name: " + tableName);
		return new File(home, tableName + ".xml");
	}

	/**
	 * Writes the rows to the table file, replacing it. The columns of a row are its public getters of plain types
	 * (text, numbers, booleans, dates), named after the getter (getRuleURI gives ruleURI).
	 */
	public void saveXmlTable(String tableName, List<IRow> rows) throws IOException {
		File file = getTableFile(tableName);
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		OutputStream out = new FileOutputStream(tmp);
		try {
			XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("table");
			w.writeAttribute("name", tableName);
			for (IRow row : rows) {
				w.writeStartElement("row");
				for (Map.Entry<String, Object> column : readColumns(row).entrySet()) {
					Object value = column.getValue();
					if (value == null)
						continue;
					w.writeStartElement("column");
					w.writeAttribute("name", column.getKey());
					w.writeCharacters(value instanceof Date ? format.format((Date) value) : value.toString());
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		synchronized (tables) {
			tables.remove(tableName);
		}
	}

	private static Map<String, Object> readColumns(Object row) {
		Map<String, Object> columns = new LinkedHashMap<String, Object>();
		for (Method m : row.getClass().getMethods()) {
			if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
				continue;
			String name = m.getName();
			String property;
			if (name.startsWith("get") && name.length() > 3)
				property = name.substring(3);
			else if (name.startsWith("is") && name.length() > 2
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
				property = name.substring(2);
			else
				continue;
			Class<?> type = m.getReturnType();
			boolean plain = type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
					|| type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type)
					|| type.isEnum();
			if (!plain || type == void.class)
				continue;
			try {
				columns.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m.invoke(row));
			} catch (Exception e) {
				// a getter that fails leaves the column out
			}
		}
		return columns;
	}

	/** The rows of a published table (column name to text); empty when it was never published. */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> loadXmlTable(String tableName) throws IOException {
		File file = getTableFile(tableName);
		if (!file.isFile())
			return new ArrayList<Map<String, String>>();
		synchronized (tables) {
			Object[] cached = tables.get(tableName);
			if (cached != null && ((Long) cached[0]).longValue() == file.lastModified())
				return (List<Map<String, String>>) cached[1];
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		InputStream in = new FileInputStream(file);
		try {
			XMLInputFactory f = XMLInputFactory.newFactory();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader r = f.createXMLStreamReader(in);
			Map<String, String> row = null;
			while (r.hasNext()) {
				int event = r.next();
				if (event != XMLStreamConstants.START_ELEMENT)
					continue;
				if ("row".equals(r.getLocalName())) {
					row = new HashMap<String, String>();
					rows.add(row);
				} else if ("column".equals(r.getLocalName()) && row != null) {
					String name = r.getAttributeValue(null, "name");
					row.put(name, r.getElementText());
				}
			}
			r.close();
		} catch (XMLStreamException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		} finally {
			in.close();
		}
		synchronized (tables) {
			tables.put(tableName, new Object[] { Long.valueOf(file.lastModified()), rows });
		}
		return rows;
	}

	/** The rows of a table; a table that cannot be read is reported and counts as empty. */
	private List<Map<String, String>> rows(String tableName) {
		try {
			return loadXmlTable(tableName);
		} catch (IOException e) {
			System.err.println("repository table " + tableName + ": " + e.getMessage());
			return new ArrayList<Map<String, String>>();
		}
	}

	/** The URIs of the global rule files that apply (rule sets, their files and the rules). */
	public String[] getGlobalRules(String reportType, String reportEndDate, String industry) {
		return findFiles("XDB_RULE_SETS", "ruleSetId", "XDB_RULE_SET_FILES", "ruleId", "XDB_GLOBAL_RULES", "ruleId",
				"ruleURI", reportType, reportEndDate, industry);
	}

	/** The URIs of the XBRL-to-database config files that apply (config sets, their files and the configs). */
	public String[] getXdbConfigInfos(String reportType, String reportEndDate, String industry) {
		return findFiles("XDB2_CONFIG_SETS", "configSetId", "XDB2_CONFIG_SET_FILES", "configId", "XDB2_CONFIG_INFOS",
				"id", "configURI", reportType, reportEndDate, industry);
	}

	/**
	 * Takes the set of the report type and industry with the latest version date not after the report end date
	 * (a set without report type or version date fits any); with no set for the industry, a set without industry.
	 * Returns the URIs of the set's files.
	 */
	private String[] findFiles(String setTable, String setKey, String linkTable, String linkKey, String fileTable,
			String fileKey, String uriColumn, String reportType, String reportEndDate, String industry) {
		Map<String, String> best = null;
		Map<String, String> bestDefault = null;
		for (Map<String, String> set : rows(setTable)) {
			String type = set.get("reportType");
			String version = set.get("versionDate");
			if (!isEmpty(type) && !type.equals(reportType))
				continue;
			if (!isEmpty(version) && !isEmpty(reportEndDate) && version.compareTo(reportEndDate) > 0)
				continue;
			String setIndustry = set.get("industryCode");
			if (!isEmpty(setIndustry) && setIndustry.equals(industry)) {
				if (best == null || later(set, best))
					best = set;
			} else if (isEmpty(setIndustry)) {
				if (bestDefault == null || later(set, bestDefault))
					bestDefault = set;
			}
		}
		if (best == null)
			best = bestDefault;
		if (best == null)
			return new String[0];
		String setId = best.get(setKey);
		Set<String> ids = new LinkedHashSet<String>();
		for (Map<String, String> link : rows(linkTable)) {
			if (setId != null && setId.equals(link.get(setKey)))
				ids.add(link.get(linkKey));
		}
		List<String> uris = new ArrayList<String>();
		for (Map<String, String> file : rows(fileTable)) {
			String uri = file.get(uriColumn);
			if (ids.contains(file.get(fileKey)) && !isEmpty(uri) && !uris.contains(uri))
				uris.add(uri);
		}
		return uris.toArray(new String[uris.size()]);
	}

	private static boolean later(Map<String, String> a, Map<String, String> b) {
		String va = a.get("versionDate");
		String vb = b.get("versionDate");
		return (va == null ? "" : va).compareTo(vb == null ? "" : vb) > 0;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** A folder name for a template path part; no translation dictionary is kept here, so the name is given back. */
	public String translate(String name) {
		return name;
	}

	/** A template path with each part translated (see translate). */
	public String translatePath(String path) {
		if (path == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int i = 0; i <= path.length(); i++) {
			if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == '\\') {
				sb.append(translate(path.substring(start, i)));
				if (i < path.length())
					sb.append(path.charAt(i));
				start = i + 1;
			}
		}
		return sb.toString();
	}

	/** Whether the published currency table (XDB_CURRENCY) has the currency code. */
	public boolean isValidCurrencyCode(String code) {
		if (isEmpty(code))
			return false;
		for (Map<String, String> row : rows("XDB_CURRENCY")) {
			if (code.trim().equalsIgnoreCase(row.get("currencyCode")))
				return true;
		}
		return false;
	}

	/**
	 * The code of the currency named (Chinese name or code) in the published currency table, taking a row whose
	 * beginDate and endDate (when set) enclose the date; null when none.
	 */
	public String getCurrencyCode(String currency, String date) {
		if (isEmpty(currency))
			return null;
		String name = currency.trim();
		for (Map<String, String> row : rows("XDB_CURRENCY")) {
			if (!name.equals(row.get("currencyZh")) && !name.equalsIgnoreCase(row.get("currencyCode")))
				continue;
			String begin = row.get("beginDate");
			String end = row.get("endDate");
			if (!isEmpty(date) && !isEmpty(begin) && begin.compareTo(date) > 0)
				continue;
			if (!isEmpty(date) && !isEmpty(end) && end.compareTo(date) < 0)
				continue;
			return row.get("currencyCode");
		}
		return null;
	}

	/**
	 * The report types mapped to the bulletin type code (XDB_BULLETIN_TYPES and XDB_BULLETIN_TYPE_MAP), for the
	 * department when the type has one; empty when none are mapped.
	 */
	public String[] getReportTypes(String typeCode, String deptCode) {
		Set<String> typeIds = new LinkedHashSet<String>();
		for (Map<String, String> row : rows("XDB_BULLETIN_TYPES")) {
			String dept = row.get("deptCode");
			if (typeCode != null && typeCode.equals(row.get("typeCode"))
					&& (isEmpty(dept) || isEmpty(deptCode) || dept.equals(deptCode)))
				typeIds.add(row.get("typeId"));
		}
		List<String> types = new ArrayList<String>();
		for (Map<String, String> row : rows("XDB_BULLETIN_TYPE_MAP")) {
			String type = row.get("reportType");
			if (typeIds.contains(row.get("typeId")) && !isEmpty(type) && !types.contains(type))
				types.add(type);
		}
		return types.toArray(new String[types.size()]);
	}

	/** Unpacks a zip package into the XBRL cache home. */
	public boolean unzipToXbrlCacheHome(byte[] zip) throws ServerException {
		return unzip(zip, params.getXbrlCacheHome(), "XBRL_CACHE_HOME");
	}

	/** Unpacks a zip package into the report home. */
	public boolean unzipToSSEReportHome(byte[] zip) throws ServerException {
		return unzip(zip, params.getReportHome(), "SSE_REPORT_HOME");
	}

	/** False for an empty package; entries that would land outside the folder are refused. */
	private static boolean unzip(byte[] zip, String home, String homeName) throws ServerException {
		if (zip == null || zip.length == 0)
			return false;
		if (home == null || home.length() == 0)
			throw new ServerException(homeName + " is not set");
		try {
			File base = new File(home).getCanonicalFile();
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					File target = new File(base, entry.getName()).getCanonicalFile();
					if (!target.getPath().startsWith(base.getPath() + File.separator))
						throw new ServerException("zip entry outside " + homeName + ": " + entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
					} else {
						target.getParentFile().mkdirs();
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			throw new ServerException("unzip to " + homeName + ": " + e.getMessage(), e);
		}
	}
}
