/*
 * Copies report page data between an HTML value document and database tables, in both directions.
 * On save, updateData or savePageData finds the mapping for a template directory and page, built
 * from the directory's Normal.page and Normal.map files and cached in static maps shared by all
 * instances until doClearCache. collectTableData then turns the document's controls into one row
 * set per table, and writeData inserts, updates, re-orders and deletes rows in a single
 * transaction, with lock flags kept in CR_REPORT_LOCKED. On load, getData reads each mapped table
 * in ORDER_BY_ order, and readRow rebuilds the controls, which are then marked locked. Instance
 * state (importData, paramMap, product name, generated ids, encoder) carries over between calls on
 * the same object.
 */
package net.obsavex.cloud.word.data2db;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.db.storage.IDataEncoder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;

public class Data2DbProcessor {
	private static final Logger logger = LoggerFactory.getLogger(Data2DbProcessor.class);
	/**
	 * Keyed by template directory path. An entry is added only after a successful parse and stays
	 * until doClearCache.
	 */
	private static final Map<String, TemplateIniInfo> templateInfoCache = new HashMap<String, TemplateIniInfo>();
	/**
	 * Keyed by the full Normal.page path as given, without separator normalization. A missing file
	 * is cached as an empty map too.
	 */
	private static final Map<String, PageLinkedMaps> pageLinkedMapCache = new HashMap<String, PageLinkedMaps>(20);
	/**
	 * Keyed by the Normal.map path after UnityPrefix, so both separator forms share one entry.
	 * Only mappings that loaded without error are stored.
	 */
	private static final Map<String, DocumentMapping> documentMappingCache = new HashMap<String, DocumentMapping>(20);
	/**
	 * Keyed by "<templateDir>_<pageId>". A build that throws is not stored, so the next call tries
	 * again.
	 */
	private static final Map<String, Data2DbMapping> dataMappingCache = new HashMap<String, Data2DbMapping>(50);

	// 数据表格中id列名
	protected static final String _idColumnName = "ID_";
	// 数据表格中报告id列名
	protected static final String _reportIdColumnName = "FILE_ID";
	// 数据表格中数据排序列名
	protected static final String _orderColumnName = "ORDER_BY_";
	// 系统表格中更新时间列名
	protected static final String _modifyDateColumnName = "MODIFY_DATE";

	/**
	 * Filled by loadDatabaseProductName at the start of writeData and getData. While it is null,
	 * placeholders and timestamps fall back to the non-Oracle, non-PostgreSQL forms.
	 */
	private String databaseProductName = null;

	public Data2DbProcessor() {
	}

	/**
	 * With importData true, writeData replaces all rows of array tables for the report, getData
	 * skips array tables, and updateLockRows writes nothing.
	 */
	public Data2DbProcessor(boolean importData) {
		this.importData = importData;
	}

	/**
	 * 清空缓存信息。
	 */
	public static void doClearCache() {
		// All four caches are cleared together because each dataMappingCache entry was built from
		// entries of the other caches.
		templateInfoCache.clear();
		pageLinkedMapCache.clear();
		documentMappingCache.clear();
		dataMappingCache.clear();
	}

	/**
	 * Both savePageData overloads set this to true, and it stays true for later calls on the same
	 * instance.
	 */
	private boolean importData = false;
	/**
	 * Looked up with each virtual column's configured value as the key. A value found here
	 * replaces the literal.
	 */
	private Map<String, String> paramMap = null;

	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}

	/**
	 * 指定的报告是否采用数据库方式存储。
	 */
	public static boolean isDbStorage(CrReport report) {
		// getTemplateId returns the template object itself. A report with no template is treated
		// as not stored in the database.
		CrTemplate template = report.getTemplateId();
		if (template != null)
			return isDbStorage(getTemplateDirectory(template));
		else
			return false;
	}

	/**
	 * 指定的模板目录是否采用数据库方式存储。
	 */
	public static boolean isDbStorage(String tplPath) {
		// Any exception while parsing is printed and the answer is false. The failed parse is not
		// cached, so it is tried again next time.
		boolean rv = false;
		try {
			TemplateIniInfo info = templateInfoCache.get(tplPath);
			if (info == null) {
				info = parseTemplateIni(tplPath);
				templateInfoCache.put(tplPath, info);
			}
			rv = info.isDbStorage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rv;
	}

	/**
	 * 指定的模板是否采用数据库方式存储。
	 */
	public static boolean isDbStorage(CrTemplate template) {
		if (template != null) {
			return isDbStorage(getTemplateDirectory(template));
		}
		return false;
	}

	/**
	 * Builds a fresh object on every call. Callers do the caching.
	 */
	private static TemplateIniInfo parseTemplateIni(String tplPath) {
		TemplateIniInfo info = new TemplateIniInfo();
		info.parse(tplPath);
		return info;
	}

	/**
	 * Same lookup, caching and error handling as isDbStorage(String), but it reads the
	 * save-control flag.
	 */
	public static boolean isSaveControl(String tplPath) {
		boolean rv = false;
		try {
			TemplateIniInfo info = templateInfoCache.get(tplPath);
			if (info == null) {
				info = parseTemplateIni(tplPath);
				templateInfoCache.put(tplPath, info);
			}
			rv = info.isSaveControl();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rv;
	}

	/**
	 * On systems whose separator is '/', every backslash becomes '/', e.g. "tpl\a\Normal.map"
	 * becomes "tpl/a/Normal.map". On backslash systems the path is returned unchanged.
	 */
	public static String UnityPrefix(String mapFile) {
		char c = File.separatorChar;
		if (c == '/') {
			mapFile = StringUtils.replace(mapFile, "\\", File.separator);
		}
		return mapFile;
	}

	/**
	 * A load error propagates to getMapping, which then returns null. Nothing is cached in that
	 * case.
	 */
	private DocumentMapping loadDocumentMapping(String mapFile) throws Exception {
		mapFile = UnityPrefix(mapFile);
		DocumentMapping mapping = documentMappingCache.get(mapFile);
		if (mapping == null) {
			XdmDocument doc = new XdmDocument();
			mapping = new DocumentMapping();
			try {
				doc.load(mapFile);
				mapping.load(doc);
				documentMappingCache.put(mapFile, mapping);
			} catch (Exception e) {
				throw e;
			}
		}
		return mapping;
	}

	private PageLinkedMaps loadPageLinkedMaps(String mapFile) {
		PageLinkedMaps m = pageLinkedMapCache.get(mapFile);
		if (m != null)
			return m;
		// With no page file, the empty map makes every page look up no custom tables, and that
		// empty result stays cached until doClearCache.
		if (new java.io.File(mapFile).exists()) {
			String s = IOHelper.readAllUtf8(mapFile);
			m = JSonHelper.readValue(s, PageLinkedMaps.class);
		} else {
			m = new PageLinkedMaps();
		}
		pageLinkedMapCache.put(mapFile, m);
		return m;
	}

	/**
	 * Report home, separator, relative path and a trailing separator, e.g. "/data/reports" and
	 * "tpl01" give "/data/reports/tpl01/". The same string is the key for templateInfoCache and
	 * dataMappingCache.
	 */
	private static String getTemplateDirectory(CrTemplate template) {
		StringBuilder sb = new StringBuilder();
		sb.append(SystemConfig.getReportHome()).append(File.separator).append(template.getRelativePath())
				.append(File.separator);
		return sb.toString();
	}

	private Data2DbMapping getMappingForTemplate(CrTemplate template, String pageId, Connection conn) {
		if (template != null) {
			// 当前模板和页面的映射关系
			return getMapping(getTemplateDirectory(template), pageId, conn);
		}
		return null;
	}

	private Data2DbMapping getMapping(String templateDir, String pageId, Connection conn) {
		// String.valueOf turns a null directory into "null" instead of failing. Example key:
		// "/data/reports/tpl01/_p1".
		StringBuilder sb = new StringBuilder(String.valueOf(templateDir));
		sb.append("_").append(pageId);
		String key = sb.toString();

		Data2DbMapping dataMapping = dataMappingCache.get(key);
		if (dataMapping == null) {
			try {
				dataMapping = new Data2DbMapping();

				// 当前页面的自定义表
				PageLinkedMaps pageLinkMaps = loadPageLinkedMaps(StorageGate.makePath(templateDir, "Normal.page"));
				List<String> list = pageLinkMaps.get(pageId);

				// 当前模板的映射
				DocumentMapping mapping = loadDocumentMapping(StorageGate.makePath(templateDir, "Normal.map"));

				// The connection is needed only when the mapping is first built, because
				// updateVirtual2Actual uses it. Cached mappings skip the database entirely.
				dataMapping.load(mapping, list, pageId);
				dataMapping.updateVirtual2Actual(conn);
				dataMappingCache.put(key, dataMapping);
			} catch (Exception e) {
				// Any failure while building leaves the result null. Callers treat that the same
				// as an empty mapping.
				e.printStackTrace();
				dataMapping = null;
			}

		}
		return dataMapping;
	}

	private void loadDatabaseProductName(Connection conn) {
		try {
			// On failure the previous value, possibly null, is kept.
			databaseProductName = conn.getMetaData().getDatabaseProductName();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getColumnPlaceholder(Data2DbColumn column) {
		// On Oracle, a date column's string value is bound through to_date with a yyyy-mm-dd
		// pattern. Other databases receive the plain string parameter.
		if (column.isDateType() && StringUtils.endsWithIgnoreCase(databaseProductName, "oracle")) {
			return "to_date(?,'yyyy-mm-dd')";
		}
		return "?";
	}

	private String getSysdateExpression(Connection conn) {
		// The choice depends only on the cached product name, so loadDatabaseProductName must have
		// run first.
		if (StringUtils.endsWithIgnoreCase(databaseProductName, "oracle")) {
			return "SYSDATE";
		}
		if (StringUtils.equalsIgnoreCase(databaseProductName, "PostgreSQL")) {
			return "CURRENT_TIMESTAMP";
		}
		// SYSDATE() is used for the other databases (MySQL, DM).
		return "SYSDATE()";
	}

	/**
	 * 更新指定的报告实例到数据库。
	 * 
	 * @param report
	 * @param pageId
	 * @param conn
	 * @param valueDoc
	 * @return
	 */
	public boolean updateData(CrReport report, String pageId, Connection conn, ValueDocument valueDoc) {
		return updateData(report, report.getTemplateId(), pageId, conn, valueDoc);
	}

	/**
	 * 更新指定的报告实例到数据库。
	 * 
	 * @param report
	 * @param template
	 * @param pageId
	 * @param conn
	 * @param valueDoc
	 * @return
	 */
	public boolean updateData(CrReport report, CrTemplate template, String pageId, Connection conn,
			ValueDocument valueDoc) {
		Data2DbMapping mapping = getMappingForTemplate(template, pageId, conn);
		// A page with no mapped tables counts as saved successfully.
		if (mapping == null || mapping.size() == 0)
			return true;
		return writeData(mapping, report.getId(), pageId, conn, valueDoc);
	}

	private boolean writeData(Data2DbMapping mapping, String reportId, String pageId, Connection conn,
			ValueDocument valueDoc) {
		boolean success = true;
		// Must run before any SQL is built, because placeholders and MODIFY_DATE expressions
		// depend on the product name.
		loadDatabaseProductName(conn);
		// Gathered before the transaction starts. An array table with no row controls on the page
		// gets no entry, so it is neither updated nor re-ordered.
		Map<Data2DbTable, List<Data2DbTableData>> table2Data = collectTableData(mapping, valueDoc);

		try {
			// Every insert, update, shift and delete below shares this transaction. insertRow
			// rethrows its errors, so a failed insert rolls back the whole page. The update,
			// shift, delete and existence helpers log their errors and carry on.
			conn.setAutoCommit(false);
			for (Data2DbTable dataTable : table2Data.keySet()) {
				// A table without a map is a single-row block per report: it is updated if any row
				// already matches FILE_ID and the virtual columns, otherwise inserted. Blocks
				// whose data is empty are skipped.
				if (dataTable.getMap() == null) {
					for (Data2DbTableData data : table2Data.get(dataTable)) {
						if (data.isEmpty())
							continue;

						if (existsRow(dataTable, conn, reportId)) {
							this.updateRow(reportId, conn, dataTable, data, false);
						} else {
							insertRow(reportId, conn, dataTable, data);
						}
					}
				} else {
					// After this delete the insert branch below still runs, so the page's array
					// rows are written again in their current order.
					if (importData) {
						// 如果是页面导入数据，删除存在的数组数据重新插入
						deleteTableRows(dataTable, reportId, conn);
					}

					int insertCount = 0;
					// Rows whose isDataExists() is false are counted as new rows needing an
					// insert.
					for (Data2DbTableData data : table2Data.get(dataTable)) {
						if (!data.isDataExists())
							insertCount++;
					}
					// With no new rows, no ORDER_BY_ values change, so no shifting is needed.
					if (insertCount == 0) {
						// 没有新增的，更新已有的行，不处理排序
						for (Data2DbTableData data : table2Data.get(dataTable)) {
							if (data.isEmpty())
								continue;
							updateRow(reportId, conn, dataTable, data, false);
						}
					} else {
						/*
						 * 数组表格的数据插入逻辑： 取已存在的第一行的排序值作为起始排序值，
						 * 找不到时起始排序值为1；
						 * 所有行按顺序递增赋排序值，并后移表中原有行的排序值。
						 */
						long orderValue = 0;
						// Takes the order of the first existing row on the page that has a
						// positive ORDER_BY_. selectOrderBy returns 0 when the row is missing or
						// on error.
						for (Data2DbTableData data : table2Data.get(dataTable)) {
							if (!data.isDataExists())
								continue;
							orderValue = this.selectOrderBy(reportId, conn, dataTable, data);
							if (orderValue > 0)
								break;
						}

						if (orderValue == 0) {
							// Deleted rows are still in the table at this point, because deletion
							// happens after the loop over tables. Their orders can therefore
							// anchor a page whose remaining rows are all new.
							List<String> deletedTuples = valueDoc.getDeletedTuples();
							if (deletedTuples != null) {
								for (String s : deletedTuples) {
									// Each entry has the form "<table map>!<row id>". Entries
									// without exactly two parts, or belonging to another table,
									// are ignored.
									String[] array = StringUtils.split(s, '!');
									if (array == null || array.length != 2)
										continue;
									if (!dataTable.getMap().equals(array[0]))
										continue;
									Data2DbTableData data = new Data2DbTableData(array[1]);
									if (data.isDataExists()) {
										orderValue = this.selectOrderBy(reportId, conn, dataTable, data);
										if (orderValue > 0)
											break;
									}
								}
							}
						}

						if (orderValue == 0)
							orderValue = 1;

						long nextOrder = orderValue;
						for (Data2DbTableData data : table2Data.get(dataTable)) {
							data.setOrder(nextOrder++);
						}

						// Example: page rows A(existing, order 5), N(new), B(existing, order 6).
						// Then insertCount is 1 and the start is 5, so A=5, N=6, B=7 and nextOrder
						// is 8. Rows with ORDER_BY_ >= 7 are shifted up by 1, and the loop below
						// then rewrites A and B with their new orders and inserts N with 6.
						this.shiftOrderBy(reportId, conn, dataTable, nextOrder - insertCount, insertCount);
						for (Data2DbTableData data : table2Data.get(dataTable)) {
							if (data.isDataExists()) {
								this.updateRow(reportId, conn, dataTable, data, true);
							} else {
								insertRow(reportId, conn, dataTable, data);
							}
						}
					}
				}
			}

			// 数组表格删除的行保存
			List<String> deletedTuples = valueDoc.getDeletedTuples();
			if (deletedTuples != null) {
				for (String s : deletedTuples) {
					String[] array = StringUtils.split(s, '!');
					if (array == null || array.length != 2)
						continue;
					for (Data2DbTable dataTable : mapping.getTableList()) {
						if (dataTable.getMap() == null || !dataTable.getMap().equals(array[0]))
							continue;
						Data2DbTableData data = new Data2DbTableData(array[1]);

						// Only rows flagged as existing get a DELETE. A deleted row that was never
						// stored needs no statement.
						if (data.isDataExists())
							deleteRow(reportId, conn, dataTable, data);
					}
				}
			}
			conn.commit();
		} catch (Exception e) {
			success = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
			}
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Null column data means the control was absent: that column is left out of INSERT and UPDATE.
	 * An empty string means the control was present but blank, and it is stored as SQL NULL. Lock
	 * values follow the same pattern.
	 */
	private Map<Data2DbTable, List<Data2DbTableData>> collectTableData(Data2DbMapping mapping, ValueDocument valueDoc) {
		Map<Data2DbTable, List<Data2DbTableData>> rv = new HashMap<Data2DbTable, List<Data2DbTableData>>();
		for (Data2DbTable dataTable : mapping.getTableList()) {
			if (dataTable.getMap() != null) {
				List<HtmlControl> allControls = valueDoc.getContentControlsFromName(dataTable.getMap());

				List<Data2DbTableData> list = null;
				// Each control named by the table map is one row, and its control id becomes the
				// row id. Within a row, only the first control matching each column map is used.
				for (HtmlControl rowCtrl : allControls) {
					Data2DbTableData tableData = new Data2DbTableData(rowCtrl.getId());
					if (list == null) {
						list = new ArrayList<Data2DbTableData>();
						rv.put(dataTable, list);
					}
					list.add(tableData);

					for (Data2DbColumn column : dataTable.getColumns()) {
						List<HtmlControl> actualValue = valueDoc.getContentControlsFromName(column.getMap(), rowCtrl);
						tableData.addColumnData(actualValue.size() > 0 ? actualValue.get(0).getValue() : null);
						tableData.addColumnLock(actualValue.size() > 0 ? actualValue.get(0).getLocked() : null);
					}
				}
			} else {
				// A block table always yields exactly one row with a null id, even when none of
				// its controls are found.
				Data2DbTableData tableData = new Data2DbTableData(null);
				List<Data2DbTableData> list = new ArrayList<Data2DbTableData>();
				rv.put(dataTable, list);
				list.add(tableData);
				for (Data2DbColumn column : dataTable.getColumns()) {
					HtmlControl ctrl = valueDoc.getContentControlFromName(column.getMap());
					tableData.addColumnData(ctrl == null ? null : ctrl.getValue());
					tableData.addColumnLock(ctrl == null ? null : ctrl.getLocked());
				}
			}
		}
		return rv;
	}

	private void insertRow(String reportId, Connection conn, Data2DbTable dataTable, Data2DbTableData data) {
		StringBuilder sql = new StringBuilder();
		// Column order is: virtual columns, non-null data columns, then FILE_ID, ORDER_BY_ and
		// MODIFY_DATE. The placeholders and the binding loop below follow exactly this order.
		// Example: virtual V, data ["x", null, ""] for A, B, C gives INSERT INTO
		// T(V,A,C,FILE_ID,ORDER_BY_,MODIFY_DATE) VALUES(?,?,?,?,?,SYSDATE) on Oracle, with C bound
		// as NULL.
		sql.append("INSERT INTO ").append(dataTable.getName()).append("(");
		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sql.append(column.name).append(",");
		}
		for (int i = 0; i < dataTable.getColumns().size(); ++i) {
			if (data.getColumnDatas().get(i) == null)
				continue;
			sql.append(dataTable.getColumns().get(i).getName()).append(",");
		}
		sql.append(_reportIdColumnName).append(",")
				.append(_orderColumnName).append(",")
				.append(_modifyDateColumnName).append(")")
				.append(" VALUES(");
		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sql.append("?,");
		}
		for (int i = 0; i < dataTable.getColumns().size(); ++i) {
			if (data.getColumnDatas().get(i) == null)
				continue;
			sql.append(getColumnPlaceholder(dataTable.getColumns().get(i))).append(",");
		}
		sql.append("?,?,").append(getSysdateExpression(conn)).append(")");

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int index = 1;
			for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
				stmt.setString(index++, getVirtualColumnValue(column));
			}

			// i follows the position in the column-data list, so encodeValue gets the column that
			// matches each value even when null entries are skipped.
			int i = -1;
			for (String columnData : data.getColumnDatas()) {
				i++;
				if (columnData == null)
					continue;
				if (StringUtils.isEmpty(columnData)) {
					stmt.setObject(index++, null);
				} else {
					stmt.setString(index++, encodeValue(columnData, dataTable.getColumns().get(i)));
				}
			}
			stmt.setString(index++, reportId);
			stmt.setLong(index++, data.getOrder());
			stmt.execute();
		} catch (Exception e) {
			logger.error(sql.toString());
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			stmt = this.closeStatement(stmt);
		}

		// Lock rows are written only after a successful insert, because a failed insert is
		// rethrown above.
		updateLockRows(reportId, conn, dataTable, data);
	}

	private String getVirtualColumnValue(Data2DbTable.VirtualColumn column) {
		String value = column.value;
		// Example: a configured value "ORG" with paramMap {ORG=1001} binds "1001". Without a
		// matching key, "ORG" itself is bound.
		if (paramMap != null && paramMap.containsKey(value))
			value = paramMap.get(value);
		return value;
	}

	private void updateLockRows(String reportId, Connection conn, Data2DbTable dataTable, Data2DbTableData data) {
		if (importData)
			return;
		// Array rows not flagged as existing get no lock rows here, so a newly inserted array row
		// keeps no lock state.
		if (dataTable.getMap() != null && !data.isDataExists())
			return;
		String rowId = "";
		if (dataTable.getMap() != null) {
			// Lock keys are the column map for block tables and "<column map>!<row id>" for array
			// rows, e.g. "amount!r12". getData rebuilds the same form when it marks controls.
			rowId = new StringBuilder("!").append(data.getId()).toString();
		}

		PreparedStatement ps1 = null, ps2 = null;
		try {
			ps1 = conn.prepareStatement(deleteLockedSql);
			ps2 = conn.prepareStatement(insertLockedSql);
			boolean readyDelete = false, readyInsert = false;
			for (int i = 0; i < dataTable.getColumns().size(); ++i) {
				Boolean _boolean = data.getColumnLocks().get(i);
				// A null lock leaves any stored lock untouched. Any non-null value first deletes
				// the stored key, and only true inserts it again, so false clears a lock.
				if (_boolean == null)
					continue;
				String map = new StringBuilder(String.valueOf(dataTable.getColumns().get(i).getMap())).append(rowId)
						.toString();
				ps1.setString(1, reportId);
				ps1.setString(2, map);
				ps1.addBatch();
				readyDelete = true;
				if (_boolean) {
					ps2.setString(1, reportId);
					ps2.setString(2, map);
					ps2.addBatch();
					readyInsert = true;
				}
			}

			if (readyDelete)
				ps1.executeBatch();
			if (readyInsert)
				ps2.executeBatch();
		} catch (Exception e) {
			// Lock errors are only printed. They do not abort or roll back the surrounding save.
			e.printStackTrace();
		} finally {
			ps1 = this.closeStatement(ps1);
			ps2 = this.closeStatement(ps2);
		}
	}

	private boolean updateRow(String reportId, Connection conn, Data2DbTable dataTable, Data2DbTableData data,
			boolean updateOrder) {
		boolean success = true;
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(dataTable.getName()).append(" SET ");
		boolean first = true;
		for (int i = 0; i < dataTable.getColumns().size(); ++i) {
			if (data.getColumnDatas().get(i) == null)
				continue;
			Data2DbColumn column = dataTable.getColumns().get(i);
			if (first) {
				first = false;
			} else {
				sql.append(",");
			}
			// Only non-null column values are set, matching insertRow's rule. MODIFY_DATE is
			// always set to the current database time.
			sql.append(column.getName()).append("=").append(getColumnPlaceholder(column));
		}

		if (updateOrder) {
			if (!first)
				sql.append(",");
			sql.append(_orderColumnName).append("=?");
		}

		sql.append(",").append(_modifyDateColumnName).append("=").append(getSysdateExpression(conn));

		// The row is matched by FILE_ID, plus ID_ for array tables, plus every virtual column. The
		// binding below follows the same order: values, optional order, report id, row id, virtual
		// values.
		sql.append(" WHERE ").append(_reportIdColumnName).append("=?");
		if (dataTable.getMap() != null)
			sql.append(" AND ").append(_idColumnName).append("=?");

		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sql.append(" AND ").append(column.name).append("=?");
		}

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int index = 1, i = -1;
			for (String columnData : data.getColumnDatas()) {
				i++;
				if (columnData == null)
					continue;
				if (StringUtils.isEmpty(columnData)) {
					stmt.setObject(index++, null);
				} else {
					stmt.setString(index++, encodeValue(columnData, dataTable.getColumns().get(i)));
				}
			}
			if (updateOrder) {
				stmt.setLong(index++, data.getOrder());
			}
			stmt.setString(index++, reportId);
			if (dataTable.getMap() != null) {
				stmt.setString(index++, data.getId());
			}

			for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
				stmt.setString(index++, getVirtualColumnValue(column));
			}
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			stmt = this.closeStatement(stmt);
		}

		// Lock rows are refreshed after the statement whether or not the update succeeded.
		updateLockRows(reportId, conn, dataTable, data);
		return success;
	}

	private void shiftOrderBy(String reportId, Connection conn, Data2DbTable dataTable, long fromOrderBy, int shift) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(dataTable.getName()).append(" SET ");
		// Adds shift to every ORDER_BY_ at or above fromOrderBy for this report and these virtual
		// column values, opening a gap for new rows.
		sql.append(_orderColumnName).append(" = ").append(_orderColumnName).append(" + ?");
		sql.append(" WHERE ");
		sql.append(_reportIdColumnName).append(" = ? AND ");
		sql.append(_orderColumnName).append(" >= ?");

		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sql.append(" and ").append(column.name).append(" = ? ");
		}

		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int index = 1;
			stmt.setInt(index++, shift);
			stmt.setString(index++, reportId);
			stmt.setLong(index++, fromOrderBy);

			for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
				stmt.setString(index++, getVirtualColumnValue(column));
			}
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stmt = this.closeStatement(stmt);
		}
	}

	private void deleteRow(String reportId, Connection conn, Data2DbTable dataTable, Data2DbTableData data) {
		PreparedStatement stmt = null;
		try {
			String tableName = dataTable.getName();

			StringBuilder sql = new StringBuilder();
			// Matches on FILE_ID and ID_ only.
			sql.append("DELETE FROM ").append(tableName).append(" WHERE ");
			sql.append(_reportIdColumnName).append(" = ? AND ");
			sql.append(_idColumnName).append(" = ?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, reportId);
			stmt.setString(2, data.getId());
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stmt = this.closeStatement(stmt);
		}
	}

	private long selectOrderBy(String reportId, Connection conn, Data2DbTable dataTable, Data2DbTableData data) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(_orderColumnName).append(" FROM ").append(dataTable.getName());
		sql.append(" WHERE ").append(_reportIdColumnName).append(" = ? ");
		sql.append(" AND ").append(_idColumnName).append(" = ? ");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, reportId);
			stmt.setString(2, data.getId());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// JDBC getLong returns 0 for SQL NULL, so a null ORDER_BY_ reads the same as "not
				// found" to callers.
				return rs.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	/**
	 * 保存指定页面的数据到数据库。
	 * 
	 * @param report
	 * @param pageId
	 * @param conn
	 * @param valueDoc
	 */
	public void savePageData(CrReport report, String pageId, Connection conn, ValueDocument valueDoc) {
		// Switches this instance to import mode permanently before saving. The boolean result of
		// updateData is discarded.
		this.importData = true;
		updateData(report, pageId, conn, valueDoc);
	}

	/**
	 * 保存指定页面的数据到数据库。
	 * 
	 * @param reportId
	 * @param pageId
	 * @param tplPath
	 * @param conn
	 * @param valueDoc
	 */
	public void savePageData(String reportId, String pageId, String tplPath, Connection conn,
			ValueDocument valueDoc) {
		this.importData = true;
		// tplPath is used as given in the cache key. It only shares an entry with updateData when
		// it has the same form as getTemplateDirectory's result, including the trailing separator.
		Data2DbMapping mapping = getMapping(tplPath, pageId, conn);
		if (mapping == null || mapping.size() == 0)
			return;
		writeData(mapping, reportId, pageId, conn, valueDoc);
	}

	// 从表格删除指定报告的全部行
	private void deleteTableRows(Data2DbTable dataTable, String reportId, Connection conn) {
		PreparedStatement stmt = null;
		try {
			// Every row of the table with this FILE_ID is removed, whatever its virtual column
			// values.
			String tableName = dataTable.getName();
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM ").append(tableName).append(" WHERE ");
			sql.append(_reportIdColumnName).append(" = ? ");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, reportId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stmt = this.closeStatement(stmt);
		}
	}

	private PreparedStatement closeStatement(PreparedStatement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Always returns null, so callers can close and clear a variable in one assignment.
		return null;
	}

	private boolean existsRow(Data2DbTable dataTable, Connection conn, String reportId) throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT 1 FROM ").append(dataTable.getName());
		sb.append(" WHERE ").append(_reportIdColumnName).append(" = ?");
		// For block tables, any row with this FILE_ID and these virtual values counts as existing.
		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sb.append(" and ").append(column.name).append(" = ? ");
		}
		String sql = sb.toString();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, reportId);
			int i = 2;
			for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
				stmt.setString(i++, getVirtualColumnValue(column));
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			// An SQL error is logged and then reported as "no row", which leads writeData to
			// insert.
			logger.error("Query: " + sql + "\n" + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	// 自动生成控件唯一ID的计数器。
	private int generatedIdCounter = 1;

	// 原控件生成对应ID的缓存。
	private Map<String, String> generatedIdMap = new HashMap<String, String>();

	/**
	 * Each lock row pairs a report id with a lock key built by updateLockRows.
	 */
	private static final String deleteLockedSql = "DELETE FROM CR_REPORT_LOCKED WHERE REPORT_ID=? AND LOCKED_CONTROL=?";
	private static final String insertLockedSql = "INSERT INTO CR_REPORT_LOCKED(REPORT_ID, LOCKED_CONTROL) VALUES(?,?)";

	public ValueDocument getData(CrReport report, String pageId, Connection conn, Data2DbPage page) {
		return getData(report, report.getTemplateId(), pageId, conn, page);
	}

	public ValueDocument getData(CrReport report, CrTemplate template, String pageId, Connection conn,
			Data2DbPage page) {
		// 变量初始化
		generatedIdCounter = 1;
		// The counter and cache are reset so that synthetic section ids start again at "s1" for
		// each document read.
		generatedIdMap.clear();

		loadDatabaseProductName(conn);
		ValueDocument valueDoc = new ValueDocument(report.createPasswdToken());

		Data2DbMapping mapping = getMappingForTemplate(template, pageId, conn);
		// An unmapped page still returns a valid, empty document.
		if (mapping == null || mapping.size() == 0)
			return valueDoc;

		List<HtmlControl> html = new ArrayList<HtmlControl>();
		for (Data2DbTable dataTable : mapping.getTableList()) {
			// In import mode, array tables are left out of the loaded document.
			if (importData && dataTable.getMap() != null)
				continue;
			loadTableData(conn, dataTable, report.getId(), page, html);
		}

		Set<String> lockedControls = loadLockedControls(conn, report.getId());
		if (lockedControls.size() > 0) {
			for (HtmlControl ctrl : html) {
				String tag = ctrl.getTag();
				// Array-row controls carry their row id, so the lookup key becomes
				// "<tag>!<rowId>", matching the key written by updateLockRows.
				if (!StringUtils.isEmpty(ctrl.getRowId()))
					tag = new StringBuilder(String.valueOf(tag)).append("!").append(ctrl.getRowId()).toString();

				// remove() succeeds only once per key, so each stored lock marks at most one
				// control.
				if (lockedControls.remove(tag)) {
					ctrl.setLocked(true);
				}
			}
		}
		valueDoc.setValueControl(html.toArray(new HtmlControl[html.size()]));
		return valueDoc;
	}

	/**
	 * Creates one synthetic control per section name, with ids "s1", "s2" and so on. It is added
	 * to html only the first time. Example: "secA" gives "s1", "secB" gives "s2", and "secA" again
	 * returns "s1".
	 */
	private String generateControlId(String id, List<HtmlControl> html) {
		String rv = generatedIdMap.get(id);
		if (rv == null) {
			rv = new StringBuilder("s").append(String.valueOf(generatedIdCounter++)).toString();
			generatedIdMap.put(id, rv);

			HtmlControl ctrl = new HtmlControl();
			ctrl.setId(rv);
			ctrl.setTag(id);
			html.add(ctrl);
		}
		return rv;
	}

	/**
	 * Result columns arrive as ID_ first, then the mapped columns in order, as selected by
	 * loadTableData.
	 */
	private void readRow(Data2DbTable dataTable, ResultSet rs, List<HtmlControl> html, int row) {

		try {
			HtmlControl parentCtrl = null;
			int column = 1;
			String rowId = null;
			if (dataTable.getMap() != null) {
				rowId = rs.getString(column++);
				// The row control id is alias plus ID_ value, e.g. alias "t" and ID_ "42" give
				// "t42". Its tag is the table map.
				String rowTag = new StringBuilder(String.valueOf(dataTable.getAlias())).append(rowId).toString();
				parentCtrl = new HtmlControl();
				parentCtrl.setId(rowTag);
				parentCtrl.setTag(dataTable.getMap());
				html.add(parentCtrl);
			} else
				column++; // 普通块自动生成的id列

			int autoCounter = 1;
			for (Data2DbColumn dataColumn : dataTable.getColumns()) {
				HtmlControl ctrl = new HtmlControl();
				String colId = "";
				if (parentCtrl != null) {
					// Array cells get ids of the form "<row id>I<column number>R<row number>",
					// e.g. "t42I2R3" for the second column of row 3. Block cells get alias plus
					// column number, e.g. "t2".
					colId = new StringBuilder(String.valueOf(parentCtrl.getId())).append("I")
							.append(String.valueOf(autoCounter++)).append("R").append(String.valueOf(row)).toString();
				} else {
					colId = new StringBuilder(String.valueOf(dataTable.getAlias()))
							.append(String.valueOf(autoCounter++)).toString();
				}
				ctrl.setId(colId);
				ctrl.setTag(dataColumn.getMap());
				if (dataColumn.isDateType()) {
					// Date columns are read as SQL dates and formatted by DateUtil. Other columns
					// go through decodeValue.
					ctrl.setValue(DateUtil.toShortDate(rs.getDate(column++)));
				} else {
					ctrl.setValue(decodeValue(rs.getString(column++), dataColumn));
				}

				if (parentCtrl != null) {
					ctrl.setParentId(parentCtrl.getId());
					ctrl.setRowId(rowId);
				}

				if (dataColumn.getSectionMap() != null) {
					// A block cell is attached directly to its section control. An array row is
					// attached once, through its row control, using the first column that has a
					// section map.
					if (parentCtrl == null) {
						ctrl.setParentId(generateControlId(dataColumn.getSectionMap().getName(), html));
					} else {
						if (parentCtrl.getParentId() == null) {
							parentCtrl.setParentId(generateControlId(dataColumn.getSectionMap().getName(), html));
						}
					}
				}
				html.add(ctrl);
			}
		} catch (SQLException e) {
			// On an SQL error, the controls already added for this row remain in html.
			logger.error("saveResult", e);
		}
	}

	private Set<String> loadLockedControls(Connection conn, String reportId) {
		Set<String> set = new HashSet<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Collects every lock key stored for the report. On error the set holds whatever was
			// read before the failure.
			stmt = conn.prepareStatement(selectLockedSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, reportId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				set.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.error("getTableData", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			stmt = this.closeStatement(stmt);
		}
		return set;
	}

	private static final String selectLockedSql = "SELECT LOCKED_CONTROL FROM CR_REPORT_LOCKED WHERE REPORT_ID=?";

	private void loadTableData(Connection conn, Data2DbTable dataTable, String reportId, Data2DbPage page,
			List<HtmlControl> html) {
		StringBuilder sql = new StringBuilder();
		sql.append(_idColumnName);
		for (Data2DbColumn column : dataTable.getColumns()) {
			sql.append(",").append(column.getName());
		}
		String columns = sql.toString();
		sql = new StringBuilder();
		sql.append("SELECT ").append(columns).append(" FROM ").append(dataTable.getName());
		sql.append(" WHERE ").append(_reportIdColumnName).append(" = ? ");
		for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
			sql.append(" and ").append(column.name).append(" = ? ");
		}
		// The rows come back in stored order, which writeData keeps in ORDER_BY_.
		sql.append(" ORDER BY ").append(_orderColumnName);

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, reportId);
			int i = 2;
			for (Data2DbTable.VirtualColumn column : dataTable.getVirtualColumns()) {
				stmt.setString(i++, getVirtualColumnValue(column));
			}

			// Example: rowStart 20, pageSize 10 and 35 rows. The first 20 rows are skipped, the
			// next 10 are read with row numbers 20 to 29, and the record count becomes 35.
			if (dataTable.isPagination() && page != null) {
				// 只有需要分页保存的表格，且有分页信息才进行分页处理
				stmt.setFetchSize(page.getPageSize());
				rs = stmt.executeQuery();
				int index = 1, skip = 0;
				int row = page.getRowStart();
				while (index <= page.getPageSize() && rs.next()) {
					if (skip < page.getRowStart()) {
						skip++;
						continue;
					}
					index++;
					readRow(dataTable, rs, html, row);
					row++;
				}
				// Moving to the last row gives the total count. This needs the scroll-insensitive
				// result set requested above, and getRow returns 0 for an empty result.
				rs.last();
				page.setRecordCount(rs.getRow());
			} else {
				// Unpaged reads number rows from 0, so cell ids end in "R0", "R1" and so on.
				int row = 0;
				rs = stmt.executeQuery();
				while (rs.next()) {
					readRow(dataTable, rs, html, row);
					row++;
				}
			}
		} catch (SQLException e) {
			logger.error("getTableData", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created lazily on the first encoded column. While no encoder can be built it stays null and
	 * creation is retried on each call.
	 */
	private IDataEncoder dataEncoder = null;

	private IDataEncoder createDataEncoder() {
		// The encoder class comes from the DATA_ENCODING_CLASS setting. It must have a public
		// no-argument constructor and implement IDataEncoder, otherwise null is returned.
		String dataEncodingClass = SystemConfig.getInstance().getString("DATA_ENCODING_CLASS");
		if (StringUtils.isNotEmpty(dataEncodingClass)) {
			Class<?> clazz = SystemConfig.getInstance().getConfigClass("DATA_ENCODING_CLASS", null);
			if (clazz != null) {
				Object object = null;
				try {
					object = clazz.getConstructor().newInstance();
					if (object != null && object instanceof IDataEncoder)
						return (IDataEncoder) object;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 字段数据加密
	 * 
	 * @param dataValue
	 * @param dataColumn
	 */
	private String encodeValue(String dataValue, Data2DbColumn dataColumn) {
		// Empty values and columns not marked for encoding pass through unchanged. If no encoder
		// is configured, encoded columns are stored as plain text.
		if (StringUtils.isEmpty(dataValue) || dataColumn == null || !dataColumn.isEncode())
			return dataValue;
		if (dataEncoder == null) {
			dataEncoder = createDataEncoder();
			if (dataEncoder == null)
				return dataValue.toString();
		}
		return dataEncoder.encodeString(dataValue, 0);
	}

	/**
	 * 字段数据解密
	 * 
	 * @param dataValue
	 * @param dataColumn
	 */
	private String decodeValue(String dataValue, Data2DbColumn dataColumn) {
		// Mirrors encodeValue: values in unencoded columns, or read without a configured encoder,
		// come back exactly as stored.
		if (StringUtils.isEmpty(dataValue) || dataColumn == null || !dataColumn.isEncode())
			return dataValue;
		if (dataEncoder == null) {
			dataEncoder = createDataEncoder();
			if (dataEncoder == null)
				return dataValue.toString();
		}
		return dataEncoder.decodeString(dataValue, 0);
	}
}
