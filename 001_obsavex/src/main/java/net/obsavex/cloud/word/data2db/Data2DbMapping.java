/*
 * Builds the list of database tables and columns that document map items are stored into, from a
 * DocumentMapping and the map codes chosen for each page. load(basePath, service) reads Normal.map
 * and, if Normal.page exists, its page-to-codes JSON. It loads each page's codes and then renames
 * virtual tables to their actual tables using configuration read from the database. Table entries
 * pile up in the shared tables list across load calls, each with a letter alias.
 * getAndUpdatePKSelectOptions later ties key columns to the drop-down selects of Normal_tpl.xml
 * and may save the edited mapping back to Normal.map.
 */
package net.obsavex.cloud.word.data2db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.service.BaseServiceI;
import net.obsavex.cloud.word.util.PkMapInfoUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.XmtOptions;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.KeyActionType;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.template.mapping.MapType;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;

/**
 * <p>
 * 一个Mapping表示一个文档
 * </p>
 * 
 */
public class Data2DbMapping {

	// 正常的表
	private List<Data2DbTable> tables = new ArrayList<>();
	/**
	 * Set by every three-argument load call. getAndUpdatePKSelectOptions edits and saves it. Stays
	 * null when load(basePath, service) returns early because Normal.page is missing.
	 */
	private DocumentMapping mapping = null;
	/**
	 * Set only by load(basePath, service); getAndUpdatePKSelectOptions returns null while it is
	 * null.
	 */
	private String basePath=null;

	public int size() {
		return tables.size();
	}

	public void load(DocumentMapping mapping, List<String> mapCodes) {
		load(mapping, mapCodes, null);
	}

	/**
	 * Starts from the item's parent, not the item itself, and returns the nearest Section
	 * ancestor, or null when the chain ends without one.
	 */
	private IMapInfo findSection(IMapInfo i) {
		if (i == null)
			return null;
		i = i.getParent();
		if (i == null)
			return null;
		if (i.getMapType() == MapType.Section)
			return i;
		return findSection(i);
	}

	/**
	 * A failure to load Normal.map is rethrown unchanged; without Normal.page this call adds no
	 * tables.
	 */
	public void load(String basePath, BaseServiceI service) throws Exception {
		this.basePath=basePath;
		String path = Data2DbProcessor.UnityPrefix(StorageGate.makePath(basePath,"Normal.map"));
		DocumentMapping mapping = new DocumentMapping();
		XdmDocument doc = new XdmDocument();
		try {
			doc.load(path);
			mapping.load(doc);
		} catch (Exception e) {
			throw e;
		}

		path = Data2DbProcessor.UnityPrefix(StorageGate.makePath(basePath,"Normal.page"));
		if(!new File(path).exists()) {
			return;//未设置分页
		}
		//文档绑定了单页操作.
		PageLinkedMaps pageMaps = JSonHelper.readValue(IOHelper.readAllUtf8(path),
				PageLinkedMaps.class);
		// Each page adds its own entries, and the virtual-to-actual rewrite then runs over the
		// whole tables list, including entries from earlier pages.
		for (String pageId : pageMaps.keySet()) {
			List<String> mapCodes = pageMaps.get(pageId);
			load(mapping, mapCodes, pageId);
			updateVirtual2Actual(service);
		}
	}

	/**
	 * 从映射中加载每一个表及字段
	 * 
	 * @param mapping
	 *            映射信息
	 * @param mapCodes
	 *            需要保存的插叙项的代码
	 * 
	 */
	public void load(DocumentMapping mapping, List<String> mapCodes, String pageId) {
		this.mapping = mapping;
		if (mapCodes == null || mapCodes.size() == 0)
			return;
		// The lookup map and alias counter are local, so each call restarts at alias A and a table
		// met on an earlier page gets a new, separate entry.
		Map<String, Data2DbTable> tableMap = new HashMap<String, Data2DbTable>();
		int aliaIndex = 0;

		for (String code : mapCodes) {
			IMapInfo info = mapping.getMapping(code);
			if (info == null || (!(info instanceof MapItemType)))
				continue;
			MapItemType item = (MapItemType) info;
			String tableAndColumn = item.getTableColumnName();
			String columnType = item.getColumnType();
			if (StringUtils.isEmpty(tableAndColumn) || StringUtils.isEmpty(columnType)) {
				logger.warn(item.getName() + "：未设置入库字段名或字段类型");
				continue;
			}
			// The value must be TABLE.COLUMN; splitting on '.' must yield exactly two parts, so
			// A.B.C is logged and skipped.
			String[] names = StringUtils.split(tableAndColumn, '.');
			if (names == null || names.length != 2) {
				logger.error(item.getName() + "：错误的字段名(" + tableAndColumn + ").");
				continue;
			}
			String columnName = names[1];
			List<String> primaryKeys = null;

			Data2DbTable table = null;
			IMapInfo parent = item.getParent();
			
			// Items outside a tuple share one entry per table name, whose comment is taken from
			// the first item that supplies a non-empty one.
			if (parent == null || !(parent instanceof MapTuple)) {
				String tableName = names[0];
				table = tableMap.get(tableName);
				if (table == null) {
					table = new Data2DbTable(names[0], null, aliaIndex++);
					table.setPageId(pageId);
					tableMap.put(tableName, table);
					tables.add(table);
				}
				if (StringUtils.isEmpty(table.getComment())) {
					table.setComment(item.getTableComment());
				}
			} else {
				MapTuple t = (MapTuple) parent;
				// Tuple members are keyed by table plus tuple name, e.g. T.Lines, so two tuples
				// stored into one table give two entries with different aliases.
				String tableName = names[0] + "." + t.getName();//在同一张表上可能再描述一次同一组元组
				table = tableMap.get(tableName);
				if (table == null) {
					table = new Data2DbTable(names[0], t.getName(), aliaIndex++);
					table.setPagination(t.isPagination());
					table.setComment(t.getTableComment());
					table.setPageId(pageId);
					tableMap.put(tableName, table);
					tables.add(table);
				}
				// The primary concept lists key item names separated by '|'; only tuple members
				// can be marked as keys here.
				String pkt = t.getPrimaryConcept();
				if (!StringUtils.isEmpty(pkt)) {
					String[] arKey = StringUtils.split(pkt, '|');
					primaryKeys = new ArrayList<String>();
					for (String key : arKey) {
						primaryKeys.add(key);
					}
				}
			}
			// Within one entry the first item keeps the column name; later ones are logged and
			// skipped.
			if (table.getColumn(columnName) != null) {
				logger.error(item.getName() + "：该字段名(" + columnName + ")已经被设置过了.");
				continue;
			}
			Data2DbColumn column = table.addColumn(columnName, item);
			IMapInfo section = findSection(item);
			column.setSectionMap(section);
			if (primaryKeys != null && primaryKeys.contains(item.getName())) {
				column.setKey(true);
			}
		}

		// 处理虚拟表
		for (Data2DbTable table : tables) {
			// Names were upper-cased by the Data2DbTable constructor. ORDERS--X1 becomes table
			// ORDERS with virtual name ORDERS--X1 and a vid column fixed to X1. Names without --
			// or starting with it are left alone. A renamed entry holds no -- any more, so later
			// passes skip it.
			int iVirtual = table.getName().indexOf("--");
			if (iVirtual <= 0)
				continue;// 不是虚拟表.
			String virtualName = table.getName();
			table.setName(virtualName.substring(0, iVirtual));
			table.setVirtualName(virtualName);
			table.addVirtualColumn("vid", "VARCHAR(50)", "辅助值", virtualName.substring(iVirtual + 2));
		}
	}

	public DocumentMapping getMapping() {
		return mapping;
	}

	public List<Data2DbTable> getTableList() {
		return tables;
	}

	private static final Logger logger = LoggerFactory.getLogger(Data2DbMapping.class);

	/**
	 * Each row is one column of a virtual table: the virtual name, its actual table and comment,
	 * and the column's name, type, comment and fixed value.
	 */
	private static String virtualMapSql = "SELECT a.VIRTUAL_TABLE, b.ACTUAL_TABLE, b.ACTUAL_COMMENT, b.COLUMN_NAME, b.COLUMN_TYPE, b.COLUMN_COMMENT, a.COLUMN_VAL"
			+ " FROM cr_virtual_table_map a JOIN cr_virtual_table_define b ON a.actual_table = b.actual_table AND a.column_name = b.column_name ORDER BY a.virtual_table";

	/**
	 * Rows are grouped by VIRTUAL_TABLE, and the first row of a group supplies the table-level
	 * fields. Errors are logged, not thrown.
	 */
	public void updateVirtual2Actual(BaseServiceI service) {
		try {
			List infos = service.findBySql(virtualMapSql);
			if (infos == null || infos.size() == 0)
				return;// 未设置虚拟表
			Map<String, Virtual2ActualData> vMap = new HashMap<String, Virtual2ActualData>();
			for (Object oinfo : infos) {
				Map info = (Map) oinfo;
				String vTable = String.valueOf(info.get("VIRTUAL_TABLE"));
				if (StringUtils.isEmpty(vTable))
					continue;
				Virtual2ActualData vdata = vMap.get(vTable);
				if (vdata == null) {
					vMap.put(vTable, new Virtual2ActualData(info));
				} else {
					vdata.addColumn(info);
				}
			}
			applyVirtualMappings(vMap);
		} catch (Exception e) {
			logger.error("更新虚拟表配置失败.", e);
		}
	}

	/**
	 * Reads the same rows through JDBC on the caller's connection. The statement and result set
	 * are closed here; the connection is not.
	 */
	public void updateVirtual2Actual(Connection c) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(virtualMapSql);
			rs = ps.executeQuery();
			Map<String, Virtual2ActualData> vMap = new HashMap<String, Virtual2ActualData>();
			while (rs.next()) {
				String vTable = rs.getString("VIRTUAL_TABLE");
				if (StringUtils.isEmpty(vTable))
					continue;
				Virtual2ActualData vdata = vMap.get(vTable);
				if (vdata == null) {
					vdata = new Virtual2ActualData(rs);
					vMap.put(vTable, vdata);
				} else {
					vdata.addColumn(rs);
				}
			}
			applyVirtualMappings(vMap);
		} catch (Exception e) {
			logger.error("更新虚拟表配置失败.", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up each table's current name, exactly and case-sensitively, among the virtual names.
	 * On a match the table takes the actual name and comment, records the virtual name and gains
	 * one virtual column per configured row. E.g. VT1 mapped to ACT with KIND=A becomes ACT with a
	 * virtual column KIND holding A.
	 */
	private void applyVirtualMappings(Map<String, Virtual2ActualData> vMap) {
		if (tables == null || tables.size() == 0)
			return;
		for (Data2DbTable table : tables) {
			Virtual2ActualData actual = vMap.get(table.getName());
			if (actual == null)
				continue;// 未设置虚拟表
			table.setName(actual.actualTable);
			table.setComment(actual.actualDesc);
			table.setVirtualName(actual.virtualTable);
			for (Virtual2ActualColumn c : actual.columns) {
				table.addVirtualColumn(c.columnName, c.columnType, c.columnDesc, c.columnVal);
			}
		}
	}

	public class Virtual2ActualData {
		/**
		 * Uses String.valueOf, so absent values become the text null, while the ResultSet
		 * constructor keeps them null.
		 */
		public Virtual2ActualData(Map info) {
			virtualTable = String.valueOf(info.get("VIRTUAL_TABLE"));
			actualTable = String.valueOf(info.get("ACTUAL_TABLE"));
			actualDesc = String.valueOf(info.get("ACTUAL_COMMENT"));
			columns.add(new Virtual2ActualColumn(info));
		}

		public void addColumn(Map info) {
			columns.add(new Virtual2ActualColumn(info));
		}

		public Virtual2ActualData(ResultSet rs) throws SQLException {
			virtualTable = rs.getString("VIRTUAL_TABLE");
			actualTable = rs.getString("ACTUAL_TABLE");
			actualDesc = rs.getString("ACTUAL_COMMENT");
			columns.add(new Virtual2ActualColumn(rs));
		}

		public void addColumn(ResultSet rs) throws SQLException {
			columns.add(new Virtual2ActualColumn(rs));
		}

		protected String virtualTable;
		protected String actualTable;
		protected String actualDesc;
		protected List<Virtual2ActualColumn> columns = new ArrayList<Virtual2ActualColumn>();
	}

	public class Virtual2ActualColumn {
		public Virtual2ActualColumn(ResultSet rs) throws SQLException {
			columnName = rs.getString("COLUMN_NAME");
			columnType = rs.getString("COLUMN_TYPE");
			columnDesc = rs.getString("COLUMN_COMMENT");
			columnVal = rs.getString("COLUMN_VAL");
		}

		public Virtual2ActualColumn(Map info) {
			columnName = String.valueOf(info.get("COLUMN_NAME"));
			columnType = String.valueOf(info.get("COLUMN_TYPE"));
			columnDesc = String.valueOf(info.get("COLUMN_COMMENT"));
			columnVal = String.valueOf(info.get("COLUMN_VAL"));
		}

		protected String columnName;
		protected String columnType;
		protected String columnDesc;
		protected String columnVal;
	}

	/**
	 * Returns null when basePath is unset, the template is missing or fails to load, or it has no
	 * selects. Otherwise it returns a map from short id to select, which may be empty.
	 */
	public Map<String, XmtSelect> getAndUpdatePKSelectOptions(String pageId) {
		if (this.basePath == null)
			return null;// 无Basepath
		String path = Data2DbProcessor.UnityPrefix(StorageGate.makePath(this.basePath,"Normal_tpl.xml"));
		if(!new File(path).exists()) {
			return null;//未设置模板
		}
		
		XmtTemplate template = new XmtTemplate();
		try {
			template.load(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		XmtOptions options = template.getOptions();
		if (options == null || options.getSelects() == null || options.getSelects().size() == 0)
			return null;

		Map<String, XmtSelect> selects = new HashMap<String, XmtSelect>();
		// Short ids are shared by all tables: each distinct select id gets the next one, s1, s2,
		// and so on, the first time it is seen.
		Map<String, String> map2ids = new HashMap<String, String>(); //  select的id到第i个相对应
		int index = 1;
		boolean isSetMapPK = false;
		for (Data2DbTable table : tables) {
			List<String> pids = new ArrayList<String>(); //主键对应的下拉框序列 
			List<Data2DbColumn> ofColumns= new ArrayList<Data2DbColumn>(); //对应的字段
			for (Data2DbColumn column : table.getColumns()) {
				String selectId = column.getSelectOption();
				if (StringUtils.isEmpty(selectId))
					continue;
				String sId = map2ids.get(selectId);
				if (sId == null) {
					sId = "s" + String.valueOf(index++);
					map2ids.put(selectId,sId );
					XmtSelect option = options.getSelectById(selectId);
					// A missing select keeps its short id in map2ids but gets no result entry, and
					// this column is not checked as a key.
					if (option == null || option.getOptions() == null) {
						logger.error("未找到下拉框配置：" + selectId);
						continue;
					}
					selects.put(sId, option);
				}
				if (column.isPK()) {
					pids.add(sId);
					ofColumns.add(column);
				}
			}
			
			if(pids.size() <= 0 || this.mapping == null) //无主键或系统无可补充的配置信息
				continue;
			
			// E.g. page p1 with key short ids s1 and s3 gives prefix p1_s1_s3, and the key items
			// get key codes p1_s1_s3.s1 and p1_s1_s3.s3.
			String prefix = pageId + "_" + StringUtils.join(pids,'_');
			boolean first = true ;
			for(int i =0;i<pids.size();i++) {
				String sId = pids.get(i);
				IMapInfo mi = this.mapping.getMapping(ofColumns.get(i).getMap());
				if(mi == null || !(mi instanceof MapItemType))
					continue;	
				MapItemType mit = (MapItemType)mi;
				// Only key codes still equal to PK are rewritten; because the code is replaced, a
				// later call leaves the item alone.
				if(!"PK".equals(mit.getKeyCode())) 
					continue; //未设置PK
				
				mit.setKeyAction(KeyActionType.SetValue);
				mit.setKeyCode(prefix +"."+ sId);
				PkMapInfoUtil.setPK(mit);				
				isSetMapPK = true;
				// Only the first rewritten key item of a table also marks its parent tuple; first
				// is cleared even when that parent is not a tuple.
				if(first) {
					first = false;					
					IMapInfo o = mit.getParent();
					if(o == null || !(o instanceof MapTuple)) {
						continue;
					}					
					PkMapInfoUtil.setPK((MapTuple)o);
				}
			}			
		}
		// Saves over Normal.map only if some item changed. A write error is printed, not thrown.
		if(isSetMapPK) {
			//保存回配置文件
			String mappath = Data2DbProcessor.UnityPrefix(StorageGate.makePath(this.basePath,"Normal.map"));
			try {
				this.mapping.save(mappath);
			} catch (IOException e) { 
				e.printStackTrace();
			}
		}
		return selects;
	}
}
