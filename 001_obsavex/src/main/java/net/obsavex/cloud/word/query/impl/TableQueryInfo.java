/*
 * Groups index columns that read from the same table with the same parameter set, so they can be
 * queried together. Two entries are equal, and an index is compatible with an entry, when the
 * table names match, the parameter lists have the same size, and each of this entry's parameters
 * has an isEquals partner in the other list. Sorting puts period-report tables first and then
 * orders by table name. The hash code is cached, so it has to be reset through addIndexParam or
 * resetHashCode whenever the parameters change.
 */
package net.obsavex.cloud.word.query.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TableQueryInfo implements Serializable, Comparable<TableQueryInfo> {
	 
	private static final long serialVersionUID = 5110085664343907914L;
	private String tableName;
     private StkIndexCat indexCat;

    public TableQueryInfo(String tableName) {
        this.tableName = tableName;
    }
    
    public StkIndexCat getIndexCat() {
    	return indexCat;
    }

    public void setIndexCat(StkIndexCat indexCat) {
	    this.indexCat = indexCat;
    }

    @Override
    public int hashCode() {
        // Zero means not yet computed. The hash is the table name's hash plus 13 times the hash of
        // each parameter value that has both a column name and a value; a sum that comes out as 0
        // is recomputed on each call.
        if (_hashCode == 0) {
            _hashCode = tableName.hashCode();
            for (IndexParam p : indexParams) {
                if (!StringUtils.isEmpty(p.getColumnName())
                        && !StringUtils.isEmpty(p.getParameterValue())) {
                    _hashCode += p.getParameterValue().hashCode() * 13;
                }
            }
        }
        return _hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof TableQueryInfo))
            return false;
        TableQueryInfo info = (TableQueryInfo) obj;

        if (!StringUtils.equals(tableName, info.getTableName()))
            return false;
        if (info.getIndexParams().size() != getIndexParams().size())
            return false;
        // The match is one-way: each parameter here is looked for in the other list, and the size
        // check above is all that bounds the other side.
        for (IndexParam p : indexParams) {
            boolean found = false;
            for (IndexParam pp : info.getIndexParams()) {
                if (p.isEquals(pp)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    public boolean isMultipleRow() {
    	return indexCat != null ? indexCat.isMultiRecords() : false;
    }

    /**
     * Starts a group from its first index: the table name and parameters are copied from it, so
     * later indexes are compared against this parameter set.
     */
    public TableQueryInfo(IndexInfo ii) {
        this.tableName = ii.getTableName();
        indexColumns.add(ii);
        this.indexParams.addAll(ii.getParameters());
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<IndexParam> getIndexParams() {
        return this.indexParams;
    }

    public void addIndexParam(IndexParam p) {
        _hashCode = 0;
        this.indexParams.add(p);
    }

    public void resetHashCode() {
        _hashCode = 0;
    }

    // 表结构接口
    public boolean isCompatibal(IndexInfo ind) {
        // Applies the same rule as equals, but against an IndexInfo's own parameter list.
        if (!StringUtils.equals(tableName, ind.getTableName()))
            return false;
        if (ind.getParameters().size() != getIndexParams().size())
            return false;
        for (IndexParam p : indexParams) {
            boolean found = false;
            for (IndexParam pp : ind.getParameters()) {
                if (p.isEquals(pp)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    public void append(IndexInfo ii) {
        indexColumns.add(ii);
    }

    public List<IndexInfo> getIndexColumns() {
        return this.indexColumns;
    }

    private ArrayList<IndexParam> indexParams = new ArrayList<IndexParam>();
    private ArrayList<IndexInfo> indexColumns = new ArrayList<IndexInfo>();

    int queryTimes;

    private int _hashCode;

	private static final Logger logger = Logger.getLogger(TableQueryInfo.class);

    /**
     * Without an index category this logs an error and counts the table as a period report; with
     * one, the table is a period report exactly when the category lists no report types.
     */
    public boolean isPeriodReport() {
    	if (indexCat==null)
    	{
    		logger.error("index_cat 需要在调用此方法前指定！");
    	}
    	if (indexCat!=null)
    		return StringUtils.isEmpty(indexCat.getReportTypes());
		return true;
    }

	@Override
    public int compareTo(TableQueryInfo o) {
		// Period-report tables score 0 and others 1, so the difference puts period reports first,
		// and ties fall back to table-name order.
		int i = (isPeriodReport() ? 0 : 1) - (o.isPeriodReport() ? 0 : 1);
		if (i == 0) {
			return tableName.compareTo(o.tableName);
		}
		return i;
    }
}
