/*
 * JPA entity for rows of the XDB_TABLES table: a numeric id, table name, comment, catalog,
 * primary-key column text and display order. ReviewTable turns these rows into tree nodes.
 */
package net.obsavex.cloud.word.model.xdb.review;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "XDB_TABLES", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbTable {

    private long id;

    private String tableName;

    private String tableComment;

    private String catalog;

    private String primaryKeyColumns;

    private Integer order;

    /**
     * The id column is neither insertable nor updatable. Hibernate reads TABLE_ID from the row but
     * leaves it out of every INSERT and UPDATE it writes.
     */
    @Id
    @Column(name = "TABLE_ID", unique = true, nullable = false, updatable = false, insertable = false)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Column(name = "TABLE_NAME", length = 50)
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String title) {
        this.tableName = title;
    }

    @Column(name = "TABLE_COMMENT")
    public String getTableComment() {
        return tableComment;
    }

    public void setTableComment(String content) {
        this.tableComment = content;
    }

    /**
     * Because mapping goes through the getters, a null catalog appears as "/" both to readers and
     * to Hibernate when it writes the column.
     */
    @Column(name = "TABLE_CATALOG")
    public String getCatalog() {
        return this.catalog == null ? "/" : this.catalog;
    }

    public void setCatalog(String description) {
        this.catalog = description;
    }

    @Column(name = "PRIMARY_KEY_COLUMNS")
    public String getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public void setPrimaryKeyColumns(String primaryKeyColumns) {
        this.primaryKeyColumns = primaryKeyColumns;
    }

    /**
     * The order is nullable. ReviewTable treats null as sort zero.
     */
    @Column(name = "TABLE_ORDER")
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

}
