/*
 * Gathers the columns of one table together with the tuples it came from. build wraps a single
 * tuple and takes its table comment when the tuple is a MapTuple. merge unions the tuple lists and
 * fills a blank name or comment. addItem keeps one CmItem per exact column name, merging any later
 * item with the same name into the first one.
 */
package net.obsavex.cloud.word.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.ITuple;
import org.xbrl.word.template.mapping.MapTuple;

public class CmTable {
	public XbrlConcept getConcept() {
		return concept;
	}

	public void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}

	public Iterable<ITuple> getTuples() {
		return tuples;
	}

	private String tableName;// table@schema-element@tuple@xbrl.template.concept.id
	private List<ITuple> tuples = new ArrayList<ITuple>(); // Xbrl Tuples.
	private XbrlConcept concept; // for md build.
	private String tableComment;// 表注释。

	/**
	 * A null tuple yields null. The table name stays unset until setTableName or merge provides
	 * it.
	 */
	public static CmTable build(ITuple xbrlTuple) {
		if (xbrlTuple != null) {
			String comment = null;
			if (xbrlTuple instanceof MapTuple)
				comment = ((MapTuple) xbrlTuple).getTableComment();
			CmTable t = new CmTable();
			t.tuples.add(xbrlTuple);
			t.tableComment = comment;
			return t;
		}
		return null;
	}

	/**
	 * Uses the same first-non-empty rule as CmItem.merge; the other table's items are not copied.
	 */
	public void merge(CmTable table) {
		if (table == null)
			return;
		for (ITuple ot : table.tuples) {
			if (!this.tuples.contains(ot))
				this.tuples.add(ot);
		}

		if (StringUtils.isEmpty(this.tableComment)
				&& !StringUtils.isEmpty(table.tableComment))
			this.tableComment = table.tableComment;

		if (StringUtils.isEmpty(this.tableName)
				&& !StringUtils.isEmpty(table.tableName))
			this.tableName = table.tableName;
	}

	/**
	 * True once at least one tuple has been recorded, whether by build or by merge.
	 */
	public boolean isTuple() {
		if (this.tuples.size() > 0) {
			return true;
		}
		return false;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableComment() {
		return tableComment;
	}

	public void setTableComment(String tableComment) {
		this.tableComment = tableComment;
	}

	public Iterable<CmItem> getItems() {
		return items;
	}

	/**
	 * Holds items in order of each column's first appearance, paired with itemsByColumn for
	 * lookup.
	 */
	private List<CmItem> items = new ArrayList<CmItem>();
	// 记录已经处理的表,Table_Name.column_Name
	private Map<String, CmItem> itemsByColumn = new HashMap<String, CmItem>();

	/**
	 * Matching is on the exact column string, so case matters. If a second, distinct item named
	 * "BS.CASH" arrives, it is merged into the stored one and is not added to items. Empty names
	 * are ignored, and the item itself must not be null.
	 */
	public void addItem(CmItem item) {

		String cname = item.getColumnName();
		if (StringUtils.isEmpty(cname)) {
			return;
		}
		CmItem temp = this.itemsByColumn.get(cname);
		if (temp != null) {
			// 已经存在。
			if (temp == item) {
				// 如果是同一对象。 已经存在
				return;
			} else {
				// 合并。

				temp.merge(item);
				return;
			}
		}
		this.itemsByColumn.put(cname, item);

		this.items.add(item);
		return;
	}
}
