/*
 * Describes one target database table: its name, the tuple it comes from, its columns tied to map
 * items, a letter alias, and the page and virtual-table details set while loading.
 */
package net.obsavex.cloud.word.data2db;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * 
 * <p>
 * 入库数据表描述
 * </p>
 * 
 */
public class Data2DbTable {

	/**
	 * 表名
	 */
	private String name;
	private String map;
	private boolean pagination;

	/**
	 * 字段
	 */
	private List<Data2DbColumn> columns = new ArrayList<Data2DbColumn>();
	/** 描述 */
	private String comment;

	/** 别名 */
	private String alias;

	public Data2DbTable(String name, String map, int iIndex) {
		// The name is upper-cased here, but setName stores a name exactly as given.
		this.name = StringUtils.upperCase(name);
		this.map = map;
		this.alias = indexToLetters(iIndex);
	}

	/**
	 * 表名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 表名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 字段
	 */
	public List<Data2DbColumn> getColumns() {
		// Returns the live list, so changes made by callers affect this table.
		return columns;
	}

	/**
	 * 查找字段信息
	 * 
	 * @param name
	 * @return
	 */
	public Data2DbColumn getColumn(String name) {
		// Linear search with an exact, case-sensitive match; a null name or no match gives null.
		if (name == null)
			return null;
		for (Data2DbColumn column : this.columns) {
			if (name.equals(column.getName()))
				return column;
		}
		return null;
	}

	/**
	 * 增加字段
	 * 
	 * @param name
	 * @param map
	 */
	public Data2DbColumn addColumn(String name, MapItemType map) {
		Data2DbColumn column = new Data2DbColumn(name, map);
		this.columns.add(column);
		return column;
	}

	/**
	 * 获取主键
	 * 
	 * @return
	 */
	public List<Data2DbColumn> getKeys() {
		List<Data2DbColumn> keys = new ArrayList<Data2DbColumn>();
		for (Data2DbColumn column : this.columns) {
			if (column.isKey()) {
				keys.add(column);
			}
		}
		return keys;
	}

	/**
	 * 获取自增列
	 * 
	 * @return
	 */
	public Data2DbColumn getAutoIncrColumn() {
		// Returns only the first auto-increment column, or null.
		for (Data2DbColumn column : this.columns) {
			if (column.isAutoIncr()) {
				return column;
			}
		}
		return null;
	}

	/**
	 * 分页
	 */
	public boolean isPagination() {
		return pagination;
	}

	/**
	 * 分页
	 */
	public void setPagination(boolean pagination) {
		this.pagination = pagination;
	}

	/**
	 * 映射
	 */
	public String getMap() {
		return map;
	}

	/**
	 * 描述
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * 描述
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Turns a zero-based index into spreadsheet-style letters. 0 is A and 25 is Z. 26 splits into
	 * high 1 and low 0, giving A plus A = AA. 52 gives BA and 702 gives AAA.
	 */
	private String indexToLetters(int n) {
		if (n < 26) {
			return String.valueOf((char) ('A' + n));
		} else {
			int high = n / 26;
			int low = n % 26;
			return indexToLetters(high - 1) + indexToLetters(low);
		}
	}

	// 关联页及虚拟表支持
	private String pageId;
	/**
	 * The name as written before the table was renamed to its actual table.
	 */
	private String virtualName;

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getVirtualName() {
		return virtualName;
	}

	public void setVirtualName(String virtualName) {
		this.virtualName = virtualName;
	}

	/**
	 * 虚拟表列
	 * 
	 *
	 */
	public class VirtualColumn {
		String name;
		String type;
		String comment;
		String value;

		public VirtualColumn(String name, String type, String comment, String value) {
			this.name = name;
			this.type = type;
			this.comment = comment;
			this.value = value;
		}
	}

	/**
	 * Extra columns with a fixed value and no map item, such as vid for a name containing --, or
	 * columns from the virtual table configuration.
	 */
	private List<VirtualColumn> virtualColumns = new ArrayList<VirtualColumn>();

	/**
	 * @return the virtualColumns
	 */
	public List<VirtualColumn> getVirtualColumns() {
		return virtualColumns;
	}

	public void addVirtualColumn(String name, String type, String comment, String value) {
		VirtualColumn c = new VirtualColumn(name, type, comment, value);
		virtualColumns.add(c);

	}
}
