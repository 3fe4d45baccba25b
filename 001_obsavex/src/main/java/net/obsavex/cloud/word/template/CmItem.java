/*
 * Wraps one database column that one or more template mapping items map to. build turns a mapping
 * item whose column name has the form "TABLE.COLUMN" into an instance, upper-casing the name and
 * the type. merge folds another instance for the same column into this one, keeping the item lists
 * disjoint and filling only blank values. getTableName derives the table from the text before the
 * first dot, and a concept can be attached separately.
 */
package net.obsavex.cloud.word.template;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.mapping.MapItemType;

public class CmItem {
	private final static Logger log = LoggerFactory.getLogger(CmItem.class);
	/**
	 * Never set by build; getTableName fills it lazily from columnName.
	 */
	private String tableName;// table@schema-element@tuple@xbrl.template.concept.id 所在表名。
	private String columnName;// 表名.目标列名
	private String columnComment;// 列注释
	private String columnType;// 列类型
	private String tableComment;// 表注释，如属于元组，则为元组注释。

	/**
	 * Distinct mapping items for this column; merge adds only items not already present by equals.
	 */
	private List<MapItemType> items = new ArrayList<MapItemType>(); // Xbrl Items.

	/**
	 * 用于构建 MD.
	 * 
	 * @return
	 */
	public XbrlConcept getConcept() {
		return concept;
	}

	public void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}

	private XbrlConcept concept; // for md build.

	public Iterable<MapItemType> getItems() {
		return items;
	}

	/**
	 * Returns null for an empty column name, silently, and for a name without a dot, with an error
	 * log. For example, "bs.cash" is stored as "BS.CASH", and a non-null type is upper-cased the
	 * same way. Comments are copied unchanged.
	 */
	public static CmItem build(MapItemType item) {
		String cname = item.getTableColumnName();
		if (StringUtils.isEmpty(cname))
			return null;
		if (!cname.contains(".")) {
			log.error("column name error: " + cname + "@" + item.getName()
					+ item.getLabel());
			return null;
		}
		CmItem cmItem = new CmItem();
		cmItem.items.add(item);
		cmItem.columnName = cname.toUpperCase();
		cmItem.columnType = item.getColumnType();
		if (cmItem.columnType != null) {
			cmItem.columnType = cmItem.columnType.toUpperCase();
		}
		cmItem.setColumnComment(item.getColumnComment());
		cmItem.setTableComment(item.getTableComment());
		return cmItem;
	}

	public String getTableComment() {
		return tableComment;
	}

	public void setTableComment(String tableComment) {
		this.tableComment = tableComment;
	}

	/**
	 * 合并两个相同项目。
	 * 
	 * @param nitem
	 */
	public void merge(CmItem nitem) {
		// Appends nitem's items after this item's own. Comments and type are taken from nitem only
		// when this one's value is empty, so the first non-empty value wins.
		for (MapItemType t : nitem.items) {
			if (!items.contains(t))
				items.add(t);
		}
		// 合并注释。
		if (StringUtils.isEmpty(this.tableComment)
				&& !StringUtils.isEmpty(nitem.getTableComment()))
			this.tableComment = nitem.getTableComment();
		if (StringUtils.isEmpty(this.columnComment)
				&& !StringUtils.isEmpty(nitem.columnComment))
			this.columnComment = nitem.columnComment;
		if (StringUtils.isEmpty(this.columnType)
				&& !StringUtils.isEmpty(nitem.columnType))
			this.columnType = nitem.columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableName() {
		// Computed once and then kept: "BS.CASH" gives "BS". A later setColumnName does not change
		// it, and a name without a dot leaves it null.
		if (this.tableName == null && columnName != null) {
			int iRet = columnName.indexOf(".");
			if (iRet != -1)
				tableName = columnName.substring(0, iRet);
		}
		return tableName;
	}

	/**
	 * Unlike build, this stores the name exactly as given, without upper-casing it.
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnComment() {
		return columnComment;
	}

	public void setColumnComment(String columnComment) {
		this.columnComment = columnComment;
	}

	public String getColumnType() {
		// Only null falls back to "VARCHAR2"; an empty string is returned as is.
		return columnType == null ? "VARCHAR2" : columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

}
