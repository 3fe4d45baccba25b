/*
 * Abstract base for query executors that reads the connection, the server context and the cache
 * manager's caches from a QueryProcessorImpl once, at construction. The getters fill per-instance
 * fields lazily, either from the cache manager or from the shared common cache. Index dictionary
 * and category entries are walked up their parent chains to find the table that holds an index.
 * Table column metadata is read from vw_all_tab_columns and cached under the lower-cased table
 * name. Block-to-stock and block-to-company lists are loaded from the database once and then
 * published to the common cache. setValue binds a string to a statement parameter using the JDBC
 * type of a column or a parameter.
 */
package net.obsavex.cloud.word.query.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.model.xdb.StkCompany;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.IDataType;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;
import net.obsavex.cloud.word.query.engine.XdbQueryServer;
import net.obsavex.cloud.word.query.engine.cache.QueryCache;
import net.obsavex.cloud.word.query.engine.cache.QueryCacheManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.cache.CacheType;

public abstract class BaseQueryImpl {
  private static final Logger logger = Logger.getLogger(BaseQueryImpl.class);

  protected final QueryProcessorImpl processor;
  protected final Connection conn;
  protected final XdbQueryServer server;
  protected final QueryCacheManager cacheManager;

  /**
   * 查询缓存
   */
  protected final QueryCache queryCache;
  protected final QueryCache tableCache;
  protected final QueryCache topicCache;

  protected final CacheManager commonCache ;

  /**
   * Filled from the cache manager on the first getter call, and the same reference is reused
   * afterwards.
   */
  private Map<String, StkIndexDict> indexDictionary;
  private Map<String, StkIndexCat> indexCat;

  // TODO 缓存处理
  protected Map<String, Map<String, ColumnInfo>> tableColumns;
  
  private Map<String, StkStockDict> stockDictionary;
  private Map<String, StkCompany> companyDictionary;
  /**
   * Maps a block id to its stock ids, and stays null until getBlockStockMap first runs.
   */
  private Map<String, List<String>> blockStockMap;
  private Map<String, List<String>> blockCompMap;

  /**
   * Only the first row of vw_mrq_report is read. If there is no row or the SQL fails, reportType
   * and reportEndDate keep their earlier values, and the error is only printed.
   */
  void loadMrqReport() {
    PreparedStatement pst = null;
    try {
      pst = this.conn.prepareStatement("SELECT report_type, report_end_date from vw_mrq_report");
      ResultSet rs = pst.executeQuery();
      try {
        if (rs.next()) {
          reportType = rs.getString(1);
          reportEndDate = rs.getString(2);
        }
      } finally {
        // The result set is closed in the inner finally so it is released even if reading a column
        // throws; the statement is closed in the outer finally.
        rs.close();
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    } finally {
      if (pst != null) {
        try {
          pst.close();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * 获得指标对应的表名，指标java中定义的表名优先。
   */
  public String getIndexTableName(IndexInfo indexInfo) {
    // A table name set directly on the IndexInfo wins and is returned unchanged; otherwise the
    // index's dictionary entry is walked.
    String result = indexInfo.getTableName();
    if (!StringUtils.isEmpty(result)) {
      return result;
    }
    // An unknown index id returns null.
    StkIndexDict dict = getIndexDictionary().get(indexInfo.getIndexId());
    if (dict == null) {
      return null;
    }
    // A dictionary entry's own table name is returned as stored. If the entry has a category, the
    // category parent chain is followed, and the first non-empty category table name is returned
    // lower-cased. Only entries without a category move on to their parent entry. Example: A (no
    // table, no category, parent B) leads to B (category C); C has no table and parent D; D has
    // table "T"; the result is "t".
    while (dict != null) {
      String tableName = dict.getTableName();
      if (!StringUtils.isEmpty(tableName)) {
        return tableName;
      }
      String catId = dict.getCatId();
      if (!StringUtils.isEmpty(catId)) {
        StkIndexCat cat = getIndexCat().get(catId);
        while (cat != null) {
          if (!StringUtils.isEmpty(cat.getTableName())) {
            return cat.getTableName().toLowerCase();
          } else if (StringUtils.isEmpty(cat.getParentId())) {
            break;
          } else {
            cat = getIndexCat().get(cat.getParentId());
          }
        }
        // Once a category chain has been tried, the search ends even when no table was found, so
        // parent dictionary entries are not consulted.
        break;
      } else if (StringUtils.isEmpty(dict.getParentId())) {
        break;
      }
      dict = getIndexDictionary().get(dict.getParentId());
    }

    return null;
  }

  /**
   * Performs the same walk as getIndexTableName but ignores table names on the IndexInfo and on
   * dictionary entries. It returns the first category in the chain that carries a table name, or
   * null.
   */
  public StkIndexCat getIndexTableInfo(IndexInfo indexInfo) {
    StkIndexCat result = null;
    StkIndexDict dict = getIndexDictionary().get(indexInfo.getIndexId());
    if (dict == null) {
      return null;
    }
    while (dict != null) {
      String catId = dict.getCatId();
      if (!StringUtils.isEmpty(catId)) {
        StkIndexCat cat = getIndexCat().get(catId);
        while (cat != null) {
          if (!StringUtils.isEmpty(cat.getTableName())) {
            return cat;
          } else if (StringUtils.isEmpty(cat.getParentId())) {
            break;
          } else {
            cat = getIndexCat().get(cat.getParentId());
          }
        }
        break;
      } else if (StringUtils.isEmpty(dict.getParentId())) {
        break;
      }
      dict = getIndexDictionary().get(dict.getParentId());
    }

    return result;
  }

  /**
   * The map is created before the query, so an empty result or a failed query yields an empty map
   * rather than null.
   */
  private Map<String, ColumnInfo> loadTableColumns(String tableName) {
    Map<String, ColumnInfo> map = new ConcurrentHashMap<String, ColumnInfo>();
    PreparedStatement pst = null;
    try {
      // The schema comes from the server's connection settings and falls back to xbrl_prod when
      // empty. A non-default schema is written into the SQL text, while the table name is bound as
      // a parameter.
      String schema = server.getConnection().getProdSchema() ;
      if(StringUtils.isEmpty(schema)) {
        schema = "xbrl_prod" ;
      }
      String sql = "select column_name,data_type from vw_all_tab_columns where schema_name = 'xbrl_prod' and table_name = ?";
      if( !"xbrl_prod".equals(schema)) {
        sql = "select column_name, data_type from vw_all_tab_columns where schema_name = '" + schema +"' and table_name = ?" ;
      }
      pst = this.conn.prepareStatement(sql);
      // Table names are looked up in lower case. Column names are stored lower-cased and data
      // types upper-cased so that ColumnInfo.getType's prefix checks match.
      pst.setString(1, tableName.toLowerCase());
      ResultSet rs = pst.executeQuery();
      try {
        while (rs.next()) {
          String columnName = rs.getString(1).toLowerCase();
          // Skips columns whose names contain pg.dropped.
          if (columnName.contains("pg.dropped"))
            continue;
          ColumnInfo info = new ColumnInfo();
          info.setColumnName(columnName);
          info.setDataType(rs.getString(2).toUpperCase());
          map.put(columnName, info);
        }
      } finally {
        rs.close();
      }
    } catch (SQLException ex) {
      ex.printStackTrace();
    } finally {
      if (pst != null) {
        try {
          pst.close();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
      }
    }
    return map;
  }

  /**
   * Groups stock ids by block id, and the ORDER BY keeps each list sorted. The map is assigned
   * before the query, so a failed query leaves an empty map, which the caller still caches.
   */
  private void loadStockBlockMap() {
    this.blockStockMap = new ConcurrentHashMap<String, List<String>>();

    PreparedStatement pst = null;
    try {
      pst = this.conn.prepareStatement("SELECT block_id, stock_id FROM stk_stock_block_map ORDER BY block_id, stock_id");
      ResultSet rs = pst.executeQuery();
      try {
        while (rs.next()) {
          String blockId = rs.getString(1);
          String stockId = rs.getString(2);
          List<String> stockList = this.blockStockMap.get(blockId);
          if (stockList == null) {
            stockList = new ArrayList<String>(64);
            this.blockStockMap.put(blockId, stockList);
          }
          stockList.add(stockId);
        }
      } finally {
        rs.close();
      }
    } catch (SQLException ex) {
      logger.error("load stk_stock_block_map", ex);
    } finally {
      if (pst != null) {
        try {
          pst.close();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Groups company ids by block id in the same way; after an SQL error the empty map remains.
   */
  private void loadCompanyBlockMap() {
    this.blockCompMap = new ConcurrentHashMap<String, List<String>>();

    PreparedStatement pst = null;
    try {
      pst = this.conn.prepareStatement("SELECT block_id, company_id FROM stk_company_block_map ORDER BY block_id, company_id");
      ResultSet rs = pst.executeQuery();
      try {
        while (rs.next()) {
          String blockId = rs.getString(1);
          String companyId = rs.getString(2);
          List<String> companyList = this.blockCompMap.get(blockId);
          if (companyList == null) {
            companyList = new ArrayList<String>(64);
            this.blockCompMap.put(blockId, companyList);
          }
          companyList.add(companyId);
        }
      } finally {
        rs.close();
      }
    } catch (SQLException ex) {
      logger.error("load stk_company_block_map", ex);
    } finally {
      if (pst != null) {
        try {
          pst.close();
        } catch (SQLException ex) {
        }
      }
    }
  }

  /**
   * 获得表的所有字段信息
   */
  public Map<String, ColumnInfo> getTableColumns(String tableName) {
    // A null table name returns null. Otherwise the name is lower-cased so it matches the keys
    // that loadTableColumns builds.
    if(tableName==null) {
      return null ;
    }
	tableName=tableName.toLowerCase();
    // On first use, adopts the shared map from the common cache, or creates one and publishes it
    // so that other instances reuse it.
    if (this.tableColumns == null) {
      Object obj = commonCache.getCache(CacheType.IndexDictionary,
          "set@vm_all_tab_columns");
      if(obj!=null && obj instanceof Map) {
        tableColumns = (Map<String, Map<String, ColumnInfo>>) obj;
      }
      if (tableColumns == null) {
        tableColumns = new ConcurrentHashMap<String, Map<String, ColumnInfo>>();
        commonCache.cache(CacheType.IndexDictionary, "set@vm_all_tab_columns",
            tableColumns);
      }
    }

    Map<String, ColumnInfo> cols = tableColumns.get(tableName);
    if (cols == null) {
      cols = this.loadTableColumns(tableName);
      // Only non-empty column maps are cached, so a table that yields no columns is queried again
      // on every call.
      if (cols != null && cols.size() > 0) {
        tableColumns.put(tableName, cols);
      }
    }
    return cols;
  }

  /**
   * 返回默认参数的定义
   */
  public Map<String, ConditionInfo> getColumnAndParams(String tableName) {
    // tableName is not used. The method returns two conditions on report_mark_date: start_date
    // with >= and end_date with <=. Their type DATETIME starts with DATE, so ColumnInfo maps it to
    // Types.DATE.
    Map<String, ConditionInfo> result = new HashMap<String, ConditionInfo>();
    ConditionInfo ci = new ConditionInfo();
    ci.setColumnName("report_mark_date");
    ci.setDataType("DATETIME");
    ci.setOp(ConditionInfo.GREATER_EQUAL);
    result.put("start_date", ci);
    ci = new ConditionInfo();
    ci.setColumnName("report_mark_date");
    ci.setDataType("DATETIME");
    ci.setOp(ConditionInfo.LESS_EQUAL);
    result.put("end_date", ci);
    return result;
  }

  /**
   * 获得指标字典
   */
  public Map<String, StkIndexDict> getIndexDictionary() {
    // Taken from the cache manager once; this class never refreshes it.
    if (this.indexDictionary == null) {
      this.indexDictionary = cacheManager.getIndexDictionary();
    }
    return this.indexDictionary;
  }

  public Map<String, StkIndexCat> getIndexCat() {
    if (this.indexCat == null) {
      this.indexCat = this.cacheManager.getIndexCat();
    }
    return this.indexCat;
  }
  
  /**
   * Not stored locally, so every call goes to the cache manager.
   */
  public CustomIndexInfo getCustomIndex(String indexId) {
    return this.cacheManager.getCustomIndex(indexId);
  }

  /**
   * 获得股票字典
   */
  public Map<String, StkStockDict> getStockDictionary() {
    if (this.stockDictionary == null) {
      stockDictionary = cacheManager.getStockDictionary();
    }
    return this.stockDictionary;
  }

  /**
   * 获得公司字典
   */
  public Map<String, StkCompany> getCompanyDictionary() {
    if (this.companyDictionary == null) {
      companyDictionary = cacheManager.getCompanyDictionary();
    }
    return this.companyDictionary;
  }

  /**
   * Looks first in the instance field, then in the common cache under stk_stock_block_map, and
   * finally loads from the database. A loaded map is stored back into the common cache.
   */
  public Map<String, List<String>> getBlockStockMap() {
    if (this.blockStockMap == null) {
      Object obj = commonCache.getCache(CacheType.IndexDictionary,
          "stk_stock_block_map");
      if(obj!=null && obj instanceof Map) {
        blockStockMap = (Map<String, List<String>>) obj;
      }
      if (this.blockStockMap == null) {
        loadStockBlockMap();
        if (this.blockStockMap != null) {
          commonCache.cache(CacheType.IndexDictionary, "stk_stock_block_map",
              this.blockStockMap);
        }
      }
    }
    return this.blockStockMap;
  }

  /**
   * Uses the same lookup order as getBlockStockMap, but under the common-cache key
   * stk_comp_block_map.
   */
  public Map<String, List<String>> getBlockCompMap() {
    if (this.blockCompMap == null) {
      Object obj = commonCache.getCache(CacheType.IndexDictionary,
          "stk_comp_block_map");
      if(obj!=null && obj instanceof Map) {
        blockCompMap = (Map<String, List<String>>) obj;
      }
      if (this.blockCompMap == null) {
        loadCompanyBlockMap();
        if (this.blockCompMap != null) {
          commonCache.cache(CacheType.IndexDictionary,
              "stk_comp_block_map", this.blockCompMap);
        }
      }
    }
    return this.blockCompMap;
  }
  
  /**
   * Set only by loadMrqReport; it stays null until that method has found a row.
   */
  String reportType;
  String reportEndDate;

  /**
   * 构造器
   */
  public BaseQueryImpl(QueryProcessorImpl processor) {
    // The cache handles are captured once here. conn comes from the processor, while
    // loadTableColumns reads the schema from the server's connection settings.
    this.processor = processor;
    this.conn = processor.getConnection();
    this.server = processor.getServerContext();
    this.cacheManager = server.getCacheManager();
    this.queryCache = cacheManager.getQueryCache();
    this.tableCache = cacheManager.getTableCache();
    this.topicCache = cacheManager.getTopicCache();
    this.commonCache = cacheManager.getCommonCache();
  }

  protected void setValue(PreparedStatement ps, int index, String val,
      IndexParam param, ColumnInfo info) throws SQLException {
    // The column's type takes priority over the parameter's; the parameter is used only when info
    // is null.
    IDataType c = info != null ? info : param;
    // A null or empty value binds SQL NULL with the chosen JDBC type.
    if (val == null || val.length() == 0) {
      ps.setNull(index, c.getType());
    } else {
      if (c.isDecimal()) {
        if (StringUtils.isEmpty(val)) {
          ps.setNull(index, c.getType());
        } else {
          // The BigDecimal constructor throws NumberFormatException on non-numeric text; for
          // example "12.50" binds 12.50.
          BigDecimal d = new BigDecimal(val);
          ps.setBigDecimal(index, d);
        }
      } else if (c.isClob()) {
        ps.setString(index, val);
      } else if (c.isDate()) {
        // A colon signals a time part: yyyy-mm-dd hh:mm:ss text goes through Timestamp.valueOf,
        // and plain yyyy-mm-dd through Date.valueOf. Both throw IllegalArgumentException for any
        // other format.
        if (val.contains(":")) {
          ps.setTimestamp(index, Timestamp.valueOf(val));
        } else {
          ps.setDate(index, Date.valueOf(val));
        }
      } else {
        // VARCHAR, BLOB and any other type are bound as strings.
        ps.setString(index, val);
      }
    }
  }

}
