/*
 * Serves index dictionary entries: findIndexTree loads stk_index_dict rows over JDBC through the
 * inherited doReturningWork, and the other methods run HQL or SQL through the dictionary DAO.
 */
package net.obsavex.cloud.word.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.service.IndexDictServiceI;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("indexDictServiceImpl")
public class IndexDictServiceImpl extends BaseServiceImpl<StkIndexDict> implements IndexDictServiceI {

    @Autowired
    private BaseDaoI<StkIndexDict> indexDictDao;
    
    
    /**
     * Returns a flat list of dictionary rows ordered by cat_id, then sort. Nullable ints such as
     * data_scale and width stay null rather than 0.
     */
    private class IndexDictTreeWork implements ReturningWork<List<StkIndexDict>> 
    {
        Integer getNullableInt(ResultSet rs, int index) throws SQLException {
            int v = rs.getInt(index);
            if (rs.wasNull()) {
                return null;
            }
            return v;
        }
        
        public List<StkIndexDict> loadTree(Connection conn) throws SQLException {
            boolean containsShowBrowse = false;
            // A select that can return no rows checks whether SHOW_BROWSE exists. If it throws,
            // the column is treated as absent, and the commit ends the transaction so the next
            // query does not run in one the failed probe left in an error state, as some databases
            // require.
            try {
            	conn.prepareStatement("select SHOW_BROWSE from stk_index_dict where 1>1").executeQuery();
                containsShowBrowse = true;
            } catch (Throwable t) {
            	conn.commit();
            }
            StringBuilder sqlBuilder = new StringBuilder("select index_id,data_period,data_scale,data_type,index_label,index_name,node_type,table_name,cat_id, column_name,index_pinyin,width,sort from stk_index_dict ");
            // When the column exists, only rows with SHOW_BROWSE 1 or NULL are kept; a 0, for
            // example, is dropped.
            if (containsShowBrowse) {
                sqlBuilder.append("where (SHOW_BROWSE=1 or SHOW_BROWSE is null)");
            }
            sqlBuilder.append(" order by cat_id, sort");
            PreparedStatement statement = conn.prepareStatement(sqlBuilder.toString());
            ResultSet rs = statement.executeQuery();
            List<StkIndexDict> tempList = new ArrayList<StkIndexDict>();
            while(rs.next()){
                StkIndexDict dict = new StkIndexDict();
                dict.setIndexId(rs.getString(1));
                dict.setDataPeriod(rs.getString(2));
                dict.setDataScale(getNullableInt(rs, 3));
                dict.setDataType(rs.getString(4));
                dict.setIndexLabel(rs.getString(5));
                dict.setIndexName(rs.getString(6));
                dict.setNodeType(rs.getString(7));
                dict.setTableName(rs.getString(8));
                dict.setCatId(rs.getString(9));

                dict.setColumnName(rs.getString(10));
                dict.setIndexPinyin(rs.getString(11));
                dict.setWidth(getNullableInt(rs, 12));
                dict.setSort(rs.getBigDecimal(13));
                tempList.add(dict);
            }
            return tempList;
        }
        
        @Override
        public List<StkIndexDict> execute(Connection conn) throws SQLException {
            return loadTree(conn);
        }
    }
    
    /**
     * Returns every entry except the given id, which is bound as a named parameter.
     */
    @Override
    public List<StkIndexDict> getBesidesIndex(String indexId) {
        StringBuffer hql = new StringBuffer(" from StkIndexDict ");
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("indexId", indexId);
        hql.append(" where indexId<>:indexId");
        return indexDictDao.find(hql.toString(),param);
    }

    /**
     * Matches the same value against either the index name or the index id.
     */
    @Override
    public StkIndexDict getByNameOrId(String para) {
        // quotes are doubled so the value stays inside the HQL string literal
        String escaped = StringUtils.replace(para, "'", "''");
        StringBuffer hql = new StringBuffer(" from StkIndexDict ");
        hql.append(" where indexName='").append(escaped).append("' or indexId='").append(escaped).append("'");
        return indexDictDao.getByHql(hql.toString());
    }
    
    /**
     * Recomputes index_pinyin for every row, since there is no where clause, from index_label
     * through the database function get_py_first.
     */
    @Override
    public void updateIndexPinYin() {
        this.indexDictDao.executeSql(" UPDATE stk_index_dict set index_pinyin=get_py_first(index_label) ");
    }

    @Override
    public List<StkIndexDict> findIndexTree() {
        return super.doReturningWork(new IndexDictTreeWork());
    }
}
