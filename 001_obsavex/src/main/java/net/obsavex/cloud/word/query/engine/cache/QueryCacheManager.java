/*
 * Loads reference dictionaries (stocks, companies, index definitions, index categories and custom
 * indexes) and report timestamps from the database through one lazily opened JDBC connection. The
 * dictionary maps are kept in the shared common cache under fixed keys. Each getter looks in that
 * cache first and calls a synchronized loader only on a miss; each loader calls ensureConnection,
 * which reopens the connection when it is missing or fails a probe query. When an EhCache manager
 * is given and querying is enabled, the constructor also creates three EhCache-backed query caches
 * and registers expiry tasks and a source-change task with the server. Loaders print and swallow
 * SQLException and return whatever they read, often an empty map.
 */
package net.obsavex.cloud.word.query.engine.cache;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.model.xdb.StkCompany;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.engine.XdbQueryServer;
import net.obsavex.xbrl.db.storage.WordCC;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.postgresql.PGConnection;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.cache.CacheType;

/**
 * XBRL查询结果缓存管理器。
 * 从Spring中注入CacheManager实现。
 */
public class QueryCacheManager {

	/**
	 * Supplies the connection settings in ensureConnection and receives the monitor tasks
	 * registered by the constructor.
	 */
	private XdbQueryServer server;	//服务器对象
	private XdbCacheTimeoutTask queryCacheTimeoutTask;	//普通缓存过期任务
	private XdbCacheTimeoutTask tableCacheTimeoutTask;	//表缓存过期任务
	private XdbCacheTimeoutTask topicCacheTimeoutTask; //主题缓存过期任务
	private QueryCache queryCache;	//普通缓存实现
	private QueryCache tableCache;	//表缓存实现
	private QueryCache topicCache; //主题缓存实现
	private XdbSourceChangedTask sourceChangedTask; //数据源改变监听任务
	private CacheManager commonCache; //基本缓存实现
	/**
	 * Null until the first load calls ensureConnection. It is replaced by ensureConnection and
	 * nulled by isConnectionValid, so getConnection returns whatever is current, possibly null.
	 */
	private Connection connection;	//数据库连接
	
	/**
	 * 获得数据库连接对象。此连接对象独立。
	 */
	public Connection getConnection(){
		return connection;
	}
	
	/**
	 * 查询并返回股票字典，如果Cache中存在，则从Cache中获取。
	 * @return Key为股票ID，值为股票信息。
	 */
	public Map<String, StkStockDict> getStockDictionary(){
		Map<String, StkStockDict> map =null;
		if (map==null){
			// A cached value that is not a Map counts as a miss and is reloaded from the database.
			Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_stock_dict");
			if (value!=null && (value instanceof Map))
				map= (Map<String, StkStockDict>)value;
			if (map==null){
				map = loadStockDictionary();
				// An empty result, such as when no connection could be made, is returned but not
				// cached, so the next call queries again.
				if (map!=null && map.size()>0){
					//加入Cache
					commonCache.cache(CacheType.IndexDictionary, "stk_stock_dict", map);
				}
			}
		}
		return map;
	}

	/**
	 * Company dictionary keyed by company id, cached under stk_company_dict and loaded from the
	 * table of that name on a miss. Empty loads are not cached.
	 */
	public Map<String, StkCompany> getCompanyDictionary(){
		Map<String, StkCompany> map =null;
		if (map==null){
			Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_company_dict");
			if (value!=null && (value instanceof Map))
				map= (Map<String, StkCompany>)value;
			if (map==null){
				map = loadCompanyDictionary();
				if (map!=null && map.size()>0){
					//加入Cache
					commonCache.cache(CacheType.IndexDictionary, "stk_company_dict", map);
				}
			}
		}
		return map;
	}

	//加载股票字典。
	private ConcurrentHashMap<String, StkStockDict> loadStockDictionary() {
		// Serializes loaders on this manager so they never use or replace the shared connection at
		// the same time. Two callers that miss the cache together still each run the query, one
		// after the other.
		synchronized (this) {
			ConcurrentHashMap<String, StkStockDict> m = new ConcurrentHashMap<String, StkStockDict>();
			String selectSql = "SELECT stock_id, company_id, stock_code, stock_name, stock_pinyin, stock_type FROM stk_stock_dict ORDER BY stock_id";
			StkStockDict item;
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				// ensureConnection swallows its own failures, so a null connection here is the
				// only sign that connecting failed.
				if (connection == null)
					return m;
				ps = connection.prepareStatement(selectSql);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						item = new StkStockDict();
						item.setStockId(rs.getString(1));
						item.setCompanyId(rs.getString(2));
						item.setStockCode(rs.getString(3));
						item.setStockName(rs.getString(4));
						item.setStockPinyin(rs.getString(5));
						item.setStockType(rs.getString(6));
						// A duplicate stock_id overwrites the earlier row. A null stock_id makes
						// ConcurrentHashMap.put throw NullPointerException, which this catch does
						// not handle.
						m.put(item.getStockId(), item);
					}
				} finally {
					// Closed in its own finally so the result set is released even when a getter
					// throws; the statement is closed in the outer finally.
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return m;
		}
	}


	private ConcurrentHashMap<String, StkCompany> loadCompanyDictionary() {
		synchronized (this) {
			ConcurrentHashMap<String, StkCompany> m = new ConcurrentHashMap<String, StkCompany>();
			String selectSql = "select company_id, company_name, company_pinyin, company_type, user_name from stk_company_dict order by company_id";
			StkCompany item;
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				if (connection == null)
					return m;
				ps = connection.prepareStatement(selectSql);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						item = new StkCompany();
						item.setCompanyId(rs.getString(1));
						item.setCompanyName(rs.getString(2));
						item.setCompanyPinyin(rs.getString(3));
						item.setCompanyType(rs.getString(4));
						item.setUserName(rs.getString(5));
						// Keyed by company_id, so a later duplicate replaces an earlier one.
						m.put(item.getCompanyId(), item);
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return m;
		}
	}


	//加载当前最大报告导入时间
    Map<String, String> loadReportTimestamps() {
        synchronized (this) {
            Map<String, String> row = new HashMap<String, String>();
            // Returns at most one row of four maxima. On an empty table each maximum is SQL NULL,
            // so no key is added for it.
            String selectSql = "SELECT max(import_date), max(db_change_time), max(review_accept_time),max(prod_issue_time) FROM xdb_report_info";
            PreparedStatement ps = null;
            try {
                ensureConnection();
                if (connection == null)
                    return new HashMap<String, String>();
                ps = connection.prepareStatement(selectSql);
                ResultSet rs = ps.executeQuery();
                try {
                    if (rs.next()) {
                        Object importDate = rs.getObject(1);
                        // wasNull refers to the getObject just before it, so each column is read
                        // and then checked in turn.
                        if (!rs.wasNull() && importDate != null)
                            row.put("IMPORT_DATE", importDate.toString());
                        Object dbChangeTime = rs.getObject(2);
                        // If db_change_time is NULL, no DB_CHANGE_TIME key is written, even when
                        // an import date exists.
                        if (!rs.wasNull() && dbChangeTime != null) {
                            row.put("DB_CHANGE_TIME", dbChangeTime.toString());
                            if (importDate != null && dbChangeTime != null) {
                                // Keeps the larger of the two values by text comparison. For
                                // example, with import '9' and change '7', '9' compares greater,
                                // so DB_CHANGE_TIME becomes '9'.
                                if (importDate.toString().compareTo(dbChangeTime.toString()) > 0)
                                    row.put("DB_CHANGE_TIME", importDate.toString());
                            }
                        }
                        Object review = rs.getObject(3);
                        if (!rs.wasNull() && review != null)
                            row.put("REVIEW_ACCEPT_TIME", review.toString());
                        Object prodIssue = rs.getObject(4);
                        if (!rs.wasNull() && prodIssue != null)
                            row.put("PROD_ISSUE_TIME", prodIssue.toString());
                    }
                } finally {
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (ps != null)
                    try {
                        ps.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
            }
            // Runs even after the query above failed and adds to the same map. It needs a non-null
            // connection, which the early return guarantees.
            loadDictUpdateTimes(row);

            return row;
        }
    }

    //加载字典表更新时间
    private Map<String, String> loadDictUpdateTimes(Map<String, String> row) {
        String selectSql = "SELECT table_name, last_modified FROM xdb_dict_updates WHERE last_modified is not null";
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(selectSql);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    Object lastModified = rs.getObject(2);
                    if (!rs.wasNull() && lastModified != null)
                        row.put(tableName.toUpperCase(), lastModified.toString());
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        return row;
    }

	//加载索引分类信息
	private ConcurrentHashMap<String, StkIndexCat> loadIndexCats(){
		synchronized (this) {
			ConcurrentHashMap<String, StkIndexCat> m = new ConcurrentHashMap<String, StkIndexCat>();
			String selectSql = "SELECT * FROM stk_index_cat";
			StkIndexCat item;
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				if (connection == null)
					return m;
				ps = connection.prepareStatement(selectSql);
				ResultSet rs = ps.executeQuery();
				// The column list is read from metadata so one query works whether or not
				// report_types exists; getString on an absent column would throw SQLException.
				boolean hasReportTypes = false;
				try {
					ResultSetMetaData md = rs.getMetaData();
					int colCount = md.getColumnCount();
					for (int i=1;i<=colCount;i++){
						if ("report_types".equalsIgnoreCase(md.getColumnName(i))){
							hasReportTypes=true;
							break;
						}
					}
					while (rs.next()) {
						item = new StkIndexCat();
						item.setCatId(rs.getString("cat_id"));
						item.setDataPeriod(rs.getString("data_period"));
						Object value = rs.getObject("data_scale");
						// getObject is called first so that wasNull reflects data_scale. A NULL
						// scale becomes 1 instead of the 0 that getInt would return.
						item.setDataScale((rs.wasNull()) ? 1 : rs.getInt("data_scale"));
						item.setDataType(rs.getString("data_type"));
						item.setIndexLabel(rs.getString("index_label"));
						item.setIndexName(rs.getString("index_name"));
						item.setNodeType(rs.getString("node_type"));
						item.setReportCls(rs.getString("report_cls"));
						item.setTableName(rs.getString("table_name"));
						item.setParentId(rs.getString("pid"));
						item.setOrderByClause(rs.getString("order_by_clause"));
						item.setOrderColumn(rs.getString("order_column"));
						item.setTableFlag(rs.getString("table_flag"));
						item.setPrimaryKeys(rs.getString("primary_keys"));
						// sort is left unset when the column is NULL.
						value = rs.getObject("sort");
						if (!rs.wasNull())
							item.setSort(rs.getBigDecimal("sort"));
						if (hasReportTypes)
							item.setReportTypes(rs.getString("report_types"));
						// Keyed by cat_id; duplicates overwrite earlier rows.
						m.put(item.getCatId(), item);
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return m;
		}

	}	
	
	//加载自定义指标定义
	private ConcurrentHashMap<String, CustomIndexInfo> loadCustomIndexes(){
		synchronized (this) {
			ConcurrentHashMap<String, CustomIndexInfo> m = new ConcurrentHashMap<String, CustomIndexInfo>();
			String selectSql = "SELECT INDEX_ID,INDEX_LABEL,INDEX_PINYIN,DATA_TYPE,CAT_ID,SORT,CONTENT,DESCRIPTION,EXPRESS,BLOCK_CALC FROM STK_CUSTOM_INDEXS";
			CustomIndexInfo item;
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				if (connection == null)
					return m;
				ps = connection.prepareStatement(selectSql);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						item = new CustomIndexInfo();
						// Only columns 1, 2, 4, 7, 9 and 10 are mapped; the other selected columns
						// are not read. A NULL BLOCK_CALC reads as 0 through getInt.
						item.setIndexId(rs.getString(1));
						item.setIndexLabel(rs.getString(2));	
						item.setDataType(rs.getString(4));
						item.setContent(rs.getString(7));
						item.setExpression(rs.getString(9));
						item.setBlockCalcType(rs.getInt(10));
						m.put(item.getIndexId(), item);
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return m;
		}

	}

	//加载指定ID的自定义指标定义
	private CustomIndexInfo loadCustomIndex(String indexId){
		synchronized (this) {
			// Selects the same columns as the bulk load, including BLOCK_CALC, for one index.
			String selectSql = "SELECT INDEX_ID,INDEX_LABEL,INDEX_PINYIN,DATA_TYPE,CAT_ID,SORT,CONTENT,DESCRIPTION,EXPRESS,BLOCK_CALC FROM STK_CUSTOM_INDEXS WHERE INDEX_ID = ?";
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				if (connection == null)
					return null;
				ps = connection.prepareStatement(selectSql);
				ps.setString(1, indexId);
				ResultSet rs = ps.executeQuery();
				try {
					// Returns on the first row, so at most one row is used. No row, no connection
					// or an SQLException all give null.
					while (rs.next()) {
						CustomIndexInfo item = new CustomIndexInfo();
						item.setIndexId(rs.getString(1));
						item.setIndexLabel(rs.getString(2));	
						item.setDataType(rs.getString(4));
						item.setContent(rs.getString(7));
						item.setExpression(rs.getString(9));
						item.setBlockCalcType(rs.getInt(10));
						return item;
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return null;
		}
	}
		
	/**
	 * 查询并返回指标字典，如果Cache中存在，则从Cache中获取。
	 * @return Key为指标ID，值为指标信息。
	 */
	public Map<String, StkIndexDict> getIndexDictionary(){
		Map<String, StkIndexDict> map = null;
		// Same lookup-then-load pattern as the other dictionary getters, under key stk_index_dict.
		Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_index_dict");
		if (value!=null && (value instanceof Map))
			map= (Map<String, StkIndexDict>)value;
		if (map==null){
			map = loadIndexDictionary();
			if (map!=null && map.size()>0){
				//加入Cache
				commonCache.cache(CacheType.IndexDictionary, "stk_index_dict", map);
			}				 
		}
		return map;
	}

	/**
	 * 查询并返回指标分类，如果Cache中存在，则从Cache中获取。
	 * @return Key为分类ID，值为分类信息。
	 */
	public Map<String, StkIndexCat> getIndexCat(){
		Map<String, StkIndexCat> map = null;
		if (map==null){
			Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_index_cat");
			if (value!=null && (value instanceof Map))
				map= (Map<String, StkIndexCat>)value;
			if (map==null){
				map= loadIndexCats();
				if (map!=null && map.size()>0){
					//加入Cache
					commonCache.cache(CacheType.IndexDictionary, "stk_index_cat", map);
				}				 
			}
		}
		return map;
	}

	/**
	 * 查询并返回指定ID的自定义指标，如果Cache中存在，则从Cache中获取。
	 * @param indexId 指标ID。
	 * @return 自定义指标信息，不存在时返回null。
	 */
	public CustomIndexInfo getCustomIndex(String indexId){
		Map<String, CustomIndexInfo> map = null;
		if (map==null){
			Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_custom_indexs");
			if (value!=null && (value instanceof Map))
				map= (Map<String, CustomIndexInfo>)value;
			// Unlike the other getters, an empty cached map also counts as a miss and triggers a
			// reload.
			if (map==null || map.size()==0){
				map= loadCustomIndexes();
				if (map!=null && map.size()>0){
					//加入Cache
					commonCache.cache(CacheType.IndexDictionary, "stk_custom_indexs", map);
				}				 
			}
		}
		// An id missing from the map falls back to a single-row query, and the row found is stored
		// into the cached map in place, so rows added after the bulk load are picked up. An id
		// absent from the table is queried again on every call.
		if (map!=null){
			CustomIndexInfo info = map.get(indexId);
			if (info!=null)
				return info;
			info = loadCustomIndex(indexId);	
			if (info!=null){
				map.put(indexId, info);
				return info;
			}
		}
		return null;
	}
	
	/**
	 * 清除指定ID的自定义指标缓存。
	 * @param indexId 指标ID。
	 */
	public void clearCustomIndexCache(String indexId){
		// Removes the id from the cached map in place and leaves the cache entry itself alone. The
		// next getCustomIndex for that id then reloads it through loadCustomIndex.
		Map<String, CustomIndexInfo> map = null;
		Object value = commonCache.getCache(CacheType.IndexDictionary, "stk_custom_indexs");
		if (value!=null && (value instanceof Map))
			map= (Map<String, CustomIndexInfo>)value;
		if (map!=null)
			map.remove(indexId);
	}

	//加载指标字典
	private ConcurrentHashMap<String, StkIndexDict> loadIndexDictionary(){
		synchronized (this) {
			ConcurrentHashMap<String, StkIndexDict> m = new ConcurrentHashMap<String, StkIndexDict>();
			String selectSql = "SELECT INDEX_ID, pid, INDEX_NAME, INDEX_LABEL, NODE_TYPE, TABLE_NAME, DATA_PERIOD, DATA_SCALE, DATA_TYPE,column_name,index_pinyin,cat_id, sort FROM stk_index_dict ORDER BY PID, INDEX_ID";
			StkIndexDict item;
			PreparedStatement ps = null;				
			try {
				ensureConnection();
				if (connection == null)
					return m;
				ps = connection.prepareStatement(selectSql);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						item = new StkIndexDict();
						item.setIndexId(rs.getString(1));
						item.setParentId(rs.getString(2));
						item.setIndexName(rs.getString(3));
						item.setIndexLabel(rs.getString(4));
						item.setNodeType(rs.getString(5));
						item.setTableName(rs.getString(6));
						item.setDataPeriod(rs.getString(7));
						Object s = rs.getObject(8);
						// As in loadIndexCats, a NULL DATA_SCALE defaults to 1.
						item.setDataScale((rs.wasNull()) ? 1 : rs.getInt(8));
						item.setDataType(rs.getString(9));
						item.setColumnName(rs.getString(10));
						item.setIndexPinyin(rs.getString(11));
						item.setCatId(rs.getString(12));
						s = rs.getObject(13);
						if (!rs.wasNull())
							item.setSort(rs.getBigDecimal(13));
						m.put(item.getIndexId(), item);
					}
				} finally {
					rs.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (ps!=null)
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}				
			}
			return m;
		}

	}
	
	//确保Connection可以连接。
	private void ensureConnection() {
		try {
			// Reconnects when there is no connection or the probe fails. A failed probe has
			// already rolled back, closed and nulled the old connection.
			if (connection == null || !isConnectionValid()) {
				// Cleared first so that a failure loading the driver or opening the connection
				// leaves it null, which the loaders test for.
				connection = null;
				XdbConnection xconn = server.getConnection();
				// Loads the driver class named in the server's connection settings before
				// DriverManager is asked to connect.
				Class.forName(xconn.getDriverClass());
				connection = DriverManager.getConnection(xconn.getUrl(), xconn.getUserName(), xconn.getPassword());
				// On PostgreSQL, this maps the wordcc database type to WordCC so that values of
				// that type are returned as that class.
				if (connection instanceof PGConnection) {
					PGConnection pgconn = (PGConnection) connection;
					pgconn.addDataType("wordcc", WordCC.class);
				}
				DatabaseMetaData metaData = connection.getMetaData();
				String name = metaData.getDatabaseProductName();
				// The date format is set for each new connection, because session settings do not
				// carry over to a reconnected session.
				if (name.toUpperCase().contains("ORACLE")) {
					Statement stmt = connection.createStatement();
					stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
					stmt.close();
				}
				connection.setAutoCommit(true);
			}

		} catch (Exception e) {
			// Every failure, including an unknown driver class, is printed and swallowed. Callers
			// see it only as a null connection.
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no connection and null when the metadata lookup throws. The if
	 * in isConnectionValid unboxes that null into a NullPointerException, which its catch treats
	 * as an invalid connection.
	 */
	private Boolean isOracle() {
		try {
			if (connection != null && connection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE"))
				return true;
			else
				return false;
		} catch (SQLException e) {
			return null;
		}
	}

	//检查Connection连接是否有效，无效时回滚并关闭连接。
	private boolean isConnectionValid() {
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
	            // Oracle needs FROM DUAL for a constant select; other databases accept a bare
	            // select 1.
	            if (isOracle())
	            	ps = connection.prepareStatement("select 1 FROM DUAL");
	            else
	            	ps = connection.prepareStatement("select 1");
	            rs = ps.executeQuery();
	            return true;
			} finally {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			}
		} catch (Exception e) {
			// The field is nulled before cleanup so the broken connection is never reused.
			// Rollback and close errors are ignored because the connection is being discarded.
			Connection conn = connection;
			connection = null;
			try {
				conn.rollback();
			} catch (SQLException e1) {
			} finally {
				try {
					conn.close();
				} catch (Exception e1) {
				}
			}
		}
		return false;
	}	

	/**
	 * 获得通用缓存。
	 */
	public CacheManager getCommonCache(){
		return commonCache;
	}
	
	/**
	 * 获得当前普通缓存实现。
	 */
	public QueryCache getQueryCache(){
		return queryCache;
	}

	/**
	 * 获得当前表缓存实现。
	 */	
	public QueryCache getTableCache(){
		return tableCache;
	}

	/**
	 * 获得主题缓存。
	 */
	public QueryCache getTopicCache(){
		return topicCache;
	}
	
	/**
	 * 获得对应服务器。
	 */
	public XdbQueryServer getServer(){
		return server;
	}
	
	/**
	 * 清除当前指定类型的所有缓存。
	 * @param cacheType 缓存类型。
	 */
	public void clearCache(QueryCacheType cacheType){
		// Needs the three QueryCache fields, which the constructor creates only when an EhCache
		// manager was given and querying is enabled; otherwise they are null.
		switch (cacheType){
		case None: //无
			break;
		case QueryResult: //查询结果缓存
			queryCache.removeAll();
			break;
		case TableRows: //表缓存，同时清除全部缓存
			queryCache.removeAll();
			tableCache.removeAll();
			topicCache.removeAll();
			break;
		case SubjectResult: //主题
			topicCache.removeAll();
			break;
		}
	}
	
	/**
	 * 构造函数。
	 * @param server 对应服务器。
	 * @param ehCacheCacheManager EhCache缓存管理器。
	 * @param commonCache 通用缓存。
	 */
	public QueryCacheManager(XdbQueryServer server, EhCacheCacheManager ehCacheCacheManager, CacheManager commonCache) {
		this.commonCache = commonCache;
		this.server = server;
		// server is dereferenced here whenever ehCacheCacheManager is non-null, so it must not be
		// null in that case. Without both conditions, the caches and tasks stay null.
		if (ehCacheCacheManager != null && server.isQueryEnabled()) {
			// The classic LRU property is set only while the caches are built. Afterwards the
			// previous value is restored, or the property removed, so the JVM-wide setting returns
			// to what it was.
			String oldValue = System.getProperty("net.sf.ehcache.use.classic.lru");
			try{
				System.setProperty("net.sf.ehcache.use.classic.lru", "true"); 
				queryCache = new QueryCache("xdb-query-cache",2, false, false, 0L, 300L);
				ehCacheCacheManager.getCacheManager().addCache(queryCache);
				tableCache = new QueryCache("xdb-table-cache",2, false, false, 0L, 300L); 
				ehCacheCacheManager.getCacheManager().addCache(tableCache);
				topicCache = new QueryCache("xdb-subject-cache",2, false, false, 0L, 300L); 
				ehCacheCacheManager.getCacheManager().addCache(topicCache);
			} finally {
				if (oldValue!=null)
					System.setProperty("net.sf.ehcache.use.classic.lru", oldValue);
				else
					System.getProperties().remove("net.sf.ehcache.use.classic.lru");					
			}
			queryCacheTimeoutTask = new XdbCacheTimeoutTask(queryCache);
			// The query cache is swept every 300000 ms (5 minutes) and the table cache every
			// 1800000 ms (30 minutes). The topic cache keeps the task's default of 60000 ms.
			queryCacheTimeoutTask.setPeriod(300000);
			tableCacheTimeoutTask = new XdbCacheTimeoutTask(tableCache);
			tableCacheTimeoutTask.setPeriod(1800000);
			topicCacheTimeoutTask = new XdbCacheTimeoutTask(topicCache);
			sourceChangedTask = new XdbSourceChangedTask(this);
			if (this.server != null) {
				this.server.registerMoniter(queryCacheTimeoutTask);
				this.server.registerMoniter(tableCacheTimeoutTask);
				this.server.registerMoniter(topicCacheTimeoutTask);
				this.server.registerMoniter(sourceChangedTask);		
			}
		}
	}
}
