/*
 * Holds tabular data: the shown columns, the hidden columns and the row values.
 */
package net.obsavex.cloud.word.model.xdb.review;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RevTable {

    /**
     * Both column lists start empty, so callers can add to them without setting them first.
     */
    private List<RevTableColumn> columns = new ArrayList<>();
    private List<RevTableColumn> hiddenColumns = new ArrayList<>();
    /**
     * Unlike the column lists, rows stay null until setRows is called, so readers must allow for
     * null.
     */
    private List<Map> rows = null;

    public List<RevTableColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<RevTableColumn> columns) {
        this.columns = columns;
    }

    public List<RevTableColumn> getHiddenColumns() {
        return hiddenColumns;
    }

    public void setHiddenColumns(List<RevTableColumn> hiddenColumns) {
        this.hiddenColumns = hiddenColumns;
    }

    public List<Map> getRows() {
        return rows;
    }

    public void setRows(List<Map> values) {
        this.rows = values;
    }

}
