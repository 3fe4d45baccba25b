/*
 * Serves index categories: it builds the category tree over plain JDBC and records display widths
 * for decimal index columns. findIndexTree hands an IndexCatTreeWork to the inherited
 * doReturningWork. On one connection that work reads stk_index_cat, links children to parents,
 * then attaches parameters through stk_index_cat_parameter_map and custom indexes fetched through
 * CustomIndexServiceI. updateIndexWidth resolves a table spec into table names and, for each
 * table, measures every decimal column with the database function width_as_text2, raising the
 * width stored in stk_index_dict when the measured one is larger. The remaining lookups run HQL
 * through the category DAO.
 */
package net.obsavex.cloud.word.service.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkCustomIndex;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.model.xdb.StkIndexParameter;
import net.obsavex.cloud.word.query.impl.ColumnInfo;
import net.obsavex.cloud.word.service.CustomIndexServiceI;
import net.obsavex.cloud.word.service.IndexCatServiceI;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.util.ArrayListWmap;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("indexCatServiceImpl")
public class IndexCatServiceImpl extends BaseServiceImpl<StkIndexCat> implements IndexCatServiceI {

    /**
     * DAO behind the HQL lookups on StkIndexCat entities.
     */
    @Autowired
    private BaseDaoI<StkIndexCat> indexCatDao;

    /**
     * Source of the query server connection whose user name and catalog case flag updateIndexWidth
     * passes to WidthUpdateWork.
     */
    @Autowired
    private WordService wordService;
    
    /**
     * Used inside IndexCatTreeWork, through the outer instance, to fetch custom indexes by
     * category id.
     */
    @Autowired
    private CustomIndexServiceI customIndexService;

    /**
     * Returns each distinct non-null cat_id referenced from stk_custom_indexs, so the tree load
     * asks the custom index service for just those categories.
     */
    private class CustomIndexCatIdsWork implements ReturningWork<List<String>>
    {
        public List<String> loadCustomIndexCatIds(Connection conn) throws SQLException {
            PreparedStatement statement = conn.prepareStatement("select distinct cat_id from stk_custom_indexs where cat_id is not null");
            // The statement is closed in finally even when the query fails, and closing it also
            // closes its result set.
            try {
            ResultSet rs = statement.executeQuery();
            List<String> catIds = new ArrayList<String>();
            while (rs.next()) {
                catIds.add(rs.getString(1));
            }
            return catIds;
            } finally {
                statement.close();
            }
        }
        
        @Override
        public List<String> execute(Connection conn) throws SQLException {
            return loadCustomIndexCatIds(conn);
        }
    }
    
    /**
     * Groups stk_index_cat_parameter_map rows into category id -> list of parameter ids, and the
     * order by keeps each list ascending. For example, rows (c1,p2),(c1,p1),(c2,p3) give
     * {c1:[p1,p2], c2:[p3]}.
     */
    private class CatParameterMapWork implements ReturningWork<Map<String, List<String>>>
    {
        public Map<String, List<String>> loadCatParameterMap(Connection conn) throws SQLException {
            PreparedStatement statement = conn.prepareStatement("select index_cat_id, parameter_id from stk_index_cat_parameter_map order by index_cat_id, parameter_id ");
            try {
            ResultSet rs = statement.executeQuery();
            Map<String, List<String>> result = new HashMap<String, List<String>>();
            while (rs.next()) {
                String catId = rs.getString(1);
                String parameterId = rs.getString(2);
                List<String> parameterIds = result.get(catId);
                // The first row of a category creates its list, and later rows append to it.
                if (parameterIds == null) {
                    parameterIds = new ArrayList<String>(4);
                    result.put(catId, parameterIds);
                }
                parameterIds.add(parameterId);
            }
            return result;
            } finally {
                statement.close();
            }
        }
        
        @Override
        public Map<String, List<String>> execute(Connection conn) throws SQLException {
            return loadCatParameterMap(conn);
        }
    }
    
    /**
     * Loads every row of stk_index_parameters into one ArrayListWmap. Each parameter is added to
     * the list, and those with a non-empty id are also registered under that id for the getKey
     * lookups in the tree load.
     */
    private class ParameterLoadWork implements ReturningWork<ArrayListWmap<String, StkIndexParameter>>
    {
        public ArrayListWmap<String, StkIndexParameter> loadParameters(Connection conn) throws SQLException {
            PreparedStatement statement = conn.prepareStatement("select id,description,parameter_name,parameter_type,title,parameter_value,select_option_value,panel_type from stk_index_parameters order by id");
            try {
            ResultSet rs = statement.executeQuery();
            ArrayListWmap<String, StkIndexParameter> map = new ArrayListWmap<String, StkIndexParameter> ();
            while (rs.next()) {
                StkIndexParameter param = new StkIndexParameter();
                param.setId(rs.getString(1));
                param.setDescription(rs.getString(2));
                param.setParameterName(rs.getString(3));
                param.setParameterType(rs.getString(4));
                param.setTitle(rs.getString(5));
                param.setParameterValue(rs.getString(6));
                param.setSelectOptionValue(rs.getString(7));
                param.setPanelType(rs.getString(8));
                
                map.add(param);

                // A null or empty id keeps the parameter in the list but out of the keyed lookup,
                // so no category mapping can attach it.
                if (!StringUtils.isEmpty(param.getId())) {
                    map.putKey(param.getId(), param); 
                }
            }
            return map;
            } finally {
                statement.close();
            }
        }
        
        @Override
        public ArrayListWmap<String, StkIndexParameter> execute(Connection conn) throws SQLException {
            return loadParameters(conn);
        }
    }
    
    /**
     * Builds the category forest returned by findIndexTree. All reads share the connection given
     * to execute, so the main statement stays open until the parameter and custom index reads have
     * finished.
     */
    private class IndexCatTreeWork implements ReturningWork<List<StkIndexCat>> 
    {
        /**
         * When true, the select adds report_types and permissions as columns 16 and 17; the
         * no-argument constructor leaves it false.
         */
        private boolean withReportTypes = false;

        public IndexCatTreeWork() {
        }

        public IndexCatTreeWork(boolean withReportTypes) {
            this.withReportTypes = withReportTypes;
        }

        /**
         * getInt yields 0 for SQL NULL, so wasNull tells the two apart: a NULL data_scale becomes
         * null, not 0.
         */
        Integer getNullableInt(ResultSet rs, int index) throws SQLException {
            int v = rs.getInt(index);
            if (rs.wasNull()) {
                return null;
            }
            return v;
        }
        
        public List<StkIndexCat> loadTree(Connection connection) throws SQLException {
            String sql = "select cat_id,data_period,data_scale,data_type,index_label,index_name,node_type,report_cls,table_name,pid,order_by_clause,order_column,table_flag,sort,primary_keys from stk_index_cat order by sort";
            // Both queries list the first 15 columns in the same order, so the column indexes read
            // below hold for either one.
            if (withReportTypes) {
                sql = "select cat_id,data_period,data_scale,data_type,index_label,index_name,node_type,report_cls,table_name,pid,order_by_clause,order_column,table_flag,sort,primary_keys,report_types,permissions from stk_index_cat order by sort";
            }
            PreparedStatement statement = connection.prepareStatement(sql);
            try {
            ResultSet rs = statement.executeQuery();
            Map<String, StkIndexCat> tempIndexMap = new HashMap<String, StkIndexCat>();
            ArrayListWmap<String, StkIndexCat> diLists = new ArrayListWmap<String, StkIndexCat>();
            
            List<StkIndexCat> tempList = new ArrayList<StkIndexCat>();
            // The first pass only materialises rows, in sort order. A parent can come after its
            // children, which is why linking waits for a second pass.
            while(rs.next()){
                StkIndexCat dict = new StkIndexCat();
                dict.setCatId(rs.getString(1));
                dict.setDataPeriod(rs.getString(2));
                dict.setDataScale(getNullableInt(rs, 3));
                dict.setDataType(rs.getString(4));
                dict.setIndexLabel(rs.getString(5));
                dict.setIndexName(rs.getString(6));
                dict.setNodeType(rs.getString(7));
                dict.setReportCls(rs.getString(8));
                dict.setTableName(rs.getString(9));
                dict.setParentId(rs.getString(10));
                dict.setOrderByClause(rs.getString(11));
                dict.setOrderColumn(rs.getString(12));
                
                dict.setTableFlag(rs.getString(13));
                dict.setSort(rs.getBigDecimal(14));
                dict.setPrimaryKeys(rs.getString(15));
                if (withReportTypes) {
                    dict.setReportTypes(rs.getString(16));
                    dict.setPermissions(rs.getString(17));
                }
                tempList.add(dict);
            }
            // Rows with an empty parent id become the elements of the returned list. Every row
            // with a non-empty id, root or child, is registered by id for the lookups below.
            for(StkIndexCat di : tempList){
                if(StringUtils.isEmpty(di.getParentId())){
                    diLists.add(di);
                    @SuppressWarnings("unused")
                    String tag = "";
                }
                String diId = di.getCatId();
                if(!StringUtils.isEmpty(di.getCatId())){
                    tempIndexMap.put(diId, di);
                    diLists.putKey(diId, di);
                }
            }
            // The second pass attaches each child to its parent, visiting children in sort order.
            // A row whose parent id matches no category is neither a root nor attached, so it is
            // left out of the tree but can still be found by id.
            for(StkIndexCat di : tempList){
                String parentId = di.getParentId();
                if(!StringUtils.isEmpty(parentId)){
                    StkIndexCat parentCat = tempIndexMap.get(parentId);
                    if(parentCat != null){
                        parentCat.addChild(di);
                    }
                }
            }
            
            // Parameters are attached only where both the category id and the parameter id
            // resolve; unknown ids in the mapping table are skipped.
            ArrayListWmap<String, StkIndexParameter> paramMap = new ParameterLoadWork().loadParameters(connection);
            Map<String, List<String>> catParameterMap = new CatParameterMapWork().loadCatParameterMap(connection);
            for (Entry<String, List<String>> catParams : catParameterMap.entrySet()) {
                StkIndexCat cat = diLists.getKey(catParams.getKey());
                if (cat == null) {
                    continue;
                }
                for (String parameterId : catParams.getValue()) {
                    StkIndexParameter parameter = paramMap.getKey(parameterId);
                    if (parameter != null) {
                        cat.addCatParameter(parameter);
                    }
                }
            }

            // Custom indexes are attached to the category named by their own indexCat's cat id,
            // and ones whose category was not loaded are skipped.
            List<String> catIds = new CustomIndexCatIdsWork().loadCustomIndexCatIds(connection);
            List<StkCustomIndex> customs = IndexCatServiceImpl.this.customIndexService.findByCatId(catIds);
            for (Iterator<StkCustomIndex> iter = customs.iterator(); iter.hasNext();) {
                StkCustomIndex custom = iter.next();
                StkIndexCat cat = diLists.getKey(custom.getIndexCat().getCatId());
                if (cat == null) {
                    continue; 
                }
                cat.addCustomIndex(custom);
            }
            

            // Only the roots are list elements; every other category hangs below them as a child.
            return diLists;
            } finally {
                statement.close();
            }
        }
        
        @Override
        public List<StkIndexCat> execute(Connection conn) throws SQLException {
            return loadTree(conn);
        }
    }

    /**
     * Returns every category except the one with the given id, which is bound as a named HQL
     * parameter.
     */
    @Override
    public List<StkIndexCat> getBesidesIndexCat(String catId) {
        StringBuffer hql = new StringBuffer(" from StkIndexCat ");
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("catId", catId);
        hql.append(" where catId<>:catId");
        return indexCatDao.find(hql.toString(),param);
    }

    /**
     * Returns the category's index entries that have no parent index, in the order of the
     * category's own list. An unknown category id yields an empty list.
     */
    @Deprecated
    @Override
    public List<StkIndexDict> getCatRootIndex( String catId) {
        List<StkIndexDict> returnIndex = new LinkedList<StkIndexDict>();
        StkIndexCat cat = indexCatDao.getById(StkIndexCat.class, catId);
        if(cat!=null){
            // The loop runs over a copy of the category's list.
            List<StkIndexDict> indexDicList = new ArrayList<StkIndexDict>(cat.getIndexDictList());
            for(StkIndexDict index : indexDicList){
                if(index.getParentIndex()==null){
                    returnIndex.add(index);
                }
            }
            return returnIndex;
        }
        return returnIndex;
    }

    /**
     * Matches the same value against either the index label or the category id and returns what
     * the DAO's getByHql yields for that query.
     */
    @Override
    public StkIndexCat getByLabelOrId(String para) {
        // quotes are doubled so the value stays inside the HQL string literal
        String escaped = StringUtils.replace(para, "'", "''");
        StringBuffer hql = new StringBuffer(" from StkIndexCat ");
        hql.append(" where indexLabel='").append(escaped).append("' or catId='").append(escaped).append("'");
        return indexCatDao.getByHql(hql.toString());
    }
    
    /**
     * Returns table name -> number of stk_index_dict rows updated, holding only tables where at
     * least one width was raised. An empty spec or the literal string "null" returns an empty map
     * without touching the database.
     */
    @Override
    public Map<String, Integer> updateIndexWidth(String tableName) {
        Map<String, Integer> widthMap = new HashMap<String, Integer>();
        if (StringUtils.isEmpty(tableName) || "null".equals(tableName)) {
            return widthMap;
        }
        // The query server connection's user name serves as the schema for the column metadata
        // lookup, and its catalog case flag decides how table names are cased there.
        String schemaName = this.wordService.getQueryServer().getConnection().getUserName();
        boolean upperCase = this.wordService.getQueryServer().getConnection().isCatalogUpperCase();
        WidthUpdateWork wup = new WidthUpdateWork(tableName, schemaName, upperCase);
        // WidthUpdateWork fills this same map, so the map is complete once doWork returns.
        wup.widthMap = widthMap;
        super.doWork(wup);
        return widthMap;
    }

    /**
     * Unit of work that measures decimal column widths. tableName and connection are instance
     * state that updateTableWidths sets before computeWidths reads them, so one instance handles
     * its tables strictly one after another.
     */
    class WidthUpdateWork implements Work
    {
        private String tableName;
        private String tableSpec;
        private String schemaName;
        /**
         * Row count from the most recent computeWidths run.
         */
        int updateCount;
        private boolean upperCase;
        Map<String, Integer> widthMap;
        
        private Connection connection;
        
        /**
         * The schema name is lowercased here, so the metadata lookup compares against a lowercase
         * schema.
         */
        public WidthUpdateWork(String tableSpec, String schemaName, boolean upperCase) {
            this.tableSpec = tableSpec;
            this.schemaName = schemaName != null ? schemaName.toLowerCase() : null;
            this.upperCase = upperCase;
        }

        @Override
        public void execute(Connection connection) throws SQLException {
            this.connection = connection;
            // The caller's auto-commit setting is restored in finally, while changes are committed
            // step by step. Any exception rolls back and is only printed, so updateIndexWidth
            // still returns whatever the map holds.
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                List<String> tableNames = null;
                // A '|' list is split into names, so "a|b" gives [a, b], and this check comes
                // before '*'. Otherwise a '*' becomes a LIKE wildcard that finds matching table
                // names in stk_index_cat, and any other spec is a single table.
                if (tableSpec.contains("|")) {
                    tableNames = Arrays.asList(StringUtils.split(tableSpec, '|'));
                } else if (tableSpec.contains("*")) {
                    tableNames = loadTableNames(tableSpec.replace('*', '%'));
                } else {
                    tableNames = new ArrayList<String>();
                    tableNames.add(tableSpec);
                }
                
                for (String table : tableNames) {
                    updateTableWidths(connection, table);                    
                }
                // This run uses the tableName left by the loop, which is the last table in the
                // list.
                if ((updateCount = computeWidths(connection)) > 0) {
                    connection.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                connection.rollback();
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        
        
        /**
         * Measures one table and commits at once, so earlier tables keep their updates even if a
         * later one fails. The map gets an entry only when rows were updated.
         */
        public void updateTableWidths(Connection conn, String table) throws SQLException {
            tableName = table;
            connection = conn;
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                if ((updateCount = computeWidths(connection)) > 0) {
                    widthMap.put(table, updateCount);
                    connection.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                connection.rollback();
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        
        /**
         * Returns lowercase column name -> ColumnInfo holding the uppercase data type, read from
         * vw_all_tab_columns. An SQL failure is printed, and the method returns whatever was read,
         * possibly an empty map.
         */
        private Map<String, ColumnInfo> loadColumns(String table) {
            Map<String, ColumnInfo> result = new ConcurrentHashMap<String, ColumnInfo>();
            PreparedStatement ps = null;
            try {

                String schema = schemaName;
                // An empty schema name falls back to a fixed default schema.
                if (StringUtils.isEmpty(schema)) {
                    schema = "xbrl_prod";
                }
                
                String sql = "select column_name,data_type from vw_all_tab_columns where schema_name = ? and table_name = ?";
                
                ps = connection.prepareStatement(sql); 
                ps.setString(1, schema);
                // Table names are matched in the catalog's case: with upperCase set, "fin_data" is
                // looked up as "FIN_DATA".
                ps.setString(2, upperCase ? table.toUpperCase(): table.toLowerCase());
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        String name = rs.getString(1).toLowerCase();
                        ColumnInfo col = new ColumnInfo();
                        col.setColumnName(name);
                        col.setDataType(rs.getString(2).toUpperCase());
                        result.put(name, col);
                    }
                } finally {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
        
        /**
         * The pattern arrives with '*' already turned into '%', so "fin*" becomes "fin%". It is
         * lowercased to compare with lower(table_name), and the results come back lowercase and
         * distinct.
         */
        private List<String> loadTableNames(String tableNamePattern) {
            List<String> result = new ArrayList<String>();
            PreparedStatement ps = null;
            try {
                ps = connection.prepareStatement("select distinct lower(table_name) table_name from stk_index_cat where lower(table_name) like ? and table_name is not null and length(table_name) > 0");

                {
                  ps.setString(1, tableNamePattern.toLowerCase());
                  ResultSet rs = ps.executeQuery();
                  try {
                      while (rs.next()) {
                          result.add(rs.getString(1).toLowerCase());
                      }
                  } finally {
                      rs.close();
                  }
                }
                
           } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
        /**
         * Builds one aggregate query over the table's decimal columns. For example, columns amount
         * (decimal) and name (text) give SELECT  width_as_text2(max(amount), min(amount)) as
         * amount FROM t.
         */
        private int computeWidths(Connection connection) throws SQLException
        {
            Map<String, ColumnInfo> columns = loadColumns(tableName);
            
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            int count = 0;
            // colNames is filled in the same order as the select list, so result column idx maps
            // to colNames.get(idx-1) whatever order the map iterates in.
            List<String> colNames = new ArrayList<String>();
            for (Entry<String, ColumnInfo> e : columns.entrySet()) {
                ColumnInfo col = e.getValue();
                if (!col.isDecimal()) {
                    continue;
                }
                if (++count > 1) {
                    sb.append(',');
                }

                String colName = e.getKey();
                colNames.add(colName);

                sb.append(" width_as_text2(max(").append(colName).append("), min(").append(colName).append(")) as ").append(colName);   
            }
            
            // only tables whose decimal columns are listed in the catalog are queried
            if (count == 0) {
                return 0;
            }
            
            sb.append(" FROM ").append(tableName);
            
            Map<String, Integer> widthMap = new HashMap<String, Integer>();
            PreparedStatement ps = null;
            try {
                ps = connection.prepareStatement(sb.toString());
                ResultSet rs = ps.executeQuery();
                try {
                    // The query has no group by, so only its single row is read. NULL results and
                    // the report_id and id_ columns are skipped.
                    if (rs.next()) {
                        for (int idx = 1; idx <= count; idx++) {
                            Object w = rs.getObject(idx);
                            if (rs.wasNull()) {
                                continue;
                            }
                            if (w == null) {
                                continue;
                            }
                            String name = colNames.get(idx-1);
                            if ("report_id".equals(name) || "id_".equals(name)) {
                                continue;
                            }
                            Integer width = rs.getInt(idx);
                            widthMap.put(name, width);
                        }
                    }
                } finally {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }

            // Widths only grow: a column is updated when it has no stored width or a smaller one.
            // For example, stored 8 and measured 12 updates, while stored 15 and measured 12 does
            // not.
            int updateCount = 0;
            if (widthMap.size() > 0) {
                Map<String, Integer> curWMap = loadWidths(connection, tableName);
                Map<String, Integer> updateWMap = new HashMap<String, Integer>();
                for (Entry<String, Integer> e : widthMap.entrySet()) {
                    Integer curWidth = curWMap.get(e.getKey());
                    if (curWidth == null || curWidth < e.getValue()) {
                        updateWMap.put(e.getKey(), e.getValue());  
                    }
                }
                if (updateWMap.size() > 0) {
                    updateCount = applyWidths(connection, tableName, updateWMap);
                }
            }
            return updateCount;
        }

        /**
         * Reuses one statement, binding the table once and the column and width for each entry. It
         * returns the sum of the executeUpdate counts, and any SQL failure is printed and reported
         * as 0.
         */
        private int applyWidths(Connection conn, String table, Map<String, Integer> wMap) throws SQLException {
            String sql = "UPDATE stk_index_dict SET width = ? where table_name = ? AND column_name = ?";
            PreparedStatement ps = null;
            int updCount = 0;
            try {
                ps = conn.prepareStatement(sql.toString());
                ps.setString(2, table);
                for (Entry<String, Integer> e : wMap.entrySet()) {
                    ps.setString(3, e.getKey());

                    ps.setInt(1, e.getValue());
                    updCount += ps.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return 0;
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
            return updCount;            
        }

        /**
         * Reads the stored widths of the table's dictionary rows. Rows whose column name or width
         * is NULL are skipped, so those columns count as having no width.
         */
        private Map<String, Integer> loadWidths(Connection conn, String table) throws SQLException
        {
            String sql = "SELECT column_name, width from stk_index_dict where table_name = ?";
            Map<String, Integer> widthMap = new HashMap<String, Integer>();
            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement(sql.toString());
                ps.setString(1, table);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        Object k = rs.getObject(1);
                        if (rs.wasNull() || k == null) {
                            continue;
                        }
                        Object w = rs.getObject(2);
                        if (rs.wasNull() || w == null) {
                            continue;
                        }
                        widthMap.put(k.toString(), rs.getInt(2));
                    }
                } finally {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
            return widthMap;
        }
        
        /**
         * Binds a value according to the column's data type, looked up by the uppercase column
         * name. A null value always becomes setNull with a matching java.sql.Types code.
         */
        private void setParameter(PreparedStatement statement, String columnName, int parameterIndex, Object value,
                Map<String, String> columnDataTypeMap) throws SQLException {
            String v = value == null ? "" : value.toString();
            String colDataType = columnDataTypeMap.get(columnName.toUpperCase());

            if (colDataType.startsWith("CHARACTER")) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.VARCHAR);
                } else {
                    statement.setString(parameterIndex, v);
                }
            } else if ("BIGINT".equals(colDataType)) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.BIGINT);
                } else {
                    statement.setLong(parameterIndex, Long.valueOf(v));
                }
            } else if (colDataType.startsWith("NUMERIC")) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.DECIMAL);
                } else {
                    if (value instanceof BigDecimal) {
                        statement.setObject(parameterIndex, value);
                    } else {
                        statement.setBigDecimal(parameterIndex, new BigDecimal(v));
                    }
                }
            } else if (colDataType.startsWith("DATE")) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.DATE);
                } else {
                    // Values that are not a Date are cut to their first 10 characters before
                    // Date.valueOf, which needs the yyyy-[m]m-[d]d form.
                    if (value instanceof java.sql.Date) {
                        statement.setObject(parameterIndex, value);
                    } else {
                        if (v.length() > 10) {
                            v = v.substring(0, 10);
                        }
                        statement.setDate(parameterIndex, java.sql.Date.valueOf(v));
                    }
                }
            } else if (colDataType.startsWith("TIMESTAMP")) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.TIMESTAMP);
                } else {
                    if (value instanceof java.sql.Timestamp) {
                        statement.setObject(parameterIndex, value);
                    } else {
                        if (v.length() > 10) {
                            v = v.substring(0, 10);
                        }
                        statement.setDate(parameterIndex, java.sql.Date.valueOf(v));
                    }
                }
            } else if (("INTEGER".equals(colDataType))) {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.INTEGER);
                } else {
                    statement.setLong(parameterIndex, Long.valueOf(v));
                }
            } else {
                if (value == null) {
                    statement.setNull(parameterIndex, Types.OTHER);
                } else {
                    statement.setString(parameterIndex, v);
                }
            }
        }
    }
    
    /**
     * The same NULL-aware int read as in IndexCatTreeWork, at service level.
     */
    Integer getNullableInt(ResultSet rs, int index) throws SQLException {
        int v = rs.getInt(index);
        if (rs.wasNull()) {
            return null;
        }
        return v;
    }
    
    public List<StkIndexParameter> findAllParameters() {
        return null;
    }

    /**
     * Loads the tree without report_types and permissions.
     */
    @Override
    public List<StkIndexCat> findIndexTree() {
        return super.doReturningWork(new IndexCatTreeWork());
    }
    
    /**
     * Includes report_types and permissions only when hasReportTypes is true.
     */
    @Override
    public List<StkIndexCat> findIndexTree(boolean hasReportTypes) {
        return super.doReturningWork(new IndexCatTreeWork(hasReportTypes));
    }
}
