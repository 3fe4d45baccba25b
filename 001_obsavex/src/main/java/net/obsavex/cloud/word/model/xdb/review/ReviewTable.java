/*
 * Node in a sortable tree of tables, built from either an XdbTable row or a StkIndexCat. Children
 * are attached with appendChild. Nodes order by their sort value, then by name.
 */
package net.obsavex.cloud.word.model.xdb.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;

public class ReviewTable implements Comparable<ReviewTable> {

    private String id;
    private String name;
    private String primaryKeyColumns;
    private String tableName;
    /**
     * Starts at zero, so nodes made with the no-arg constructor sort before any node with a
     * positive sort value.
     */
    private BigDecimal sort = BigDecimal.ZERO;

    private List<ReviewTable> children;

    private String catalog;

    public ReviewTable() {
    }

    /**
     * Null tables are ignored. The child list is created on the first real child, so getChildren
     * returns null for a leaf.
     */
    public void appendChild(ReviewTable table) {
        if (table == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(table);
    }

    public List<ReviewTable> getChildren() {
        return children;
    }

    /**
     * The numeric id becomes a string, and a null order becomes sort zero. The catalog is never
     * null here, because XdbTable.getCatalog already returns "/" in place of null.
     */
    public ReviewTable(XdbTable table) {
        this.id = Long.toString(table.getId());
        this.name = table.getTableComment();
        this.primaryKeyColumns = table.getPrimaryKeyColumns();
        this.tableName = table.getTableName();
        this.sort = table.getOrder() == null ? BigDecimal.ZERO : BigDecimal.valueOf(table.getOrder());
        this.catalog = table.getCatalog();
    }

    /**
     * For an index category, the parent id fills the catalog, linking the node to its parent's id.
     * A null sort becomes zero.
     */
    public ReviewTable(StkIndexCat cat) {
        this.id = cat.getCatId();
        this.name = cat.getIndexLabel();
        this.primaryKeyColumns = cat.getPrimaryKeys();
        this.tableName = cat.getTableName();
        this.sort = cat.getSort() == null ? BigDecimal.ZERO : cat.getSort();
        this.catalog = cat.getParentId();
    }

    /**
     * A missing catalog reads as "/", matching the fallback used by XdbTable.
     */
    public String getCatalog() {
        return this.catalog == null ? "/" : this.catalog;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public void setPrimaryKeyColumns(String primaryKeyColumns) {
        this.primaryKeyColumns = primaryKeyColumns;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Compares sort values first, so sort 1 comes before sort 2. Only equal sorts fall back to
     * name, and both names must then be non-null.
     */
    @Override
    public int compareTo(ReviewTable o) {
        int compareTo = this.sort.compareTo(o.sort);
        if (compareTo == 0) {
            return this.name.compareTo(o.name);
        }
        return compareTo;
    }

}
