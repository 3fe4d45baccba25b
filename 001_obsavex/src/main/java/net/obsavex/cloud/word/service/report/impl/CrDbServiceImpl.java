/*
 * Returns the rows of a named table for one company as DynaBeans by running JDBC work on the story
 * DAO's connection. The loader first asks for a configured query view for the name. Without one it
 * uses a fixed join for "my_agency", or a SELECT on the table filtered by comp_id once database
 * metadata confirms the table exists. The query's parameters come from XdbParams, and the reader
 * is closed after every call.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrStory;
import net.obsavex.cloud.word.service.report.CrDbServiceI;
import net.obsavex.cloud.word.service.report.CrStoryServiceI;
import net.obsavex.cloud.word.service.report.QViewConfig;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrDbServiceImpl implements CrDbServiceI {
  @Autowired
  private CrStoryServiceI storyService;

  @Autowired
  private BaseDaoI<CrStory> storyDao;
  
  @Override
  public Collection<String> findStoryTypes(String comId, Date fromDate, Date toDate) {
    return storyService.findStoryTypes(comId, fromDate, toDate);
  }

  /**
   * The reader is created on the first execute and kept for close; rows stays null until execute
   * finishes.
   */
  class TableRowsLoader implements Closeable, Work {
    private final String tableName;
    private final XdbParams params;
    private DbReader reader;
    List<DynaBean> rows;

    TableRowsLoader(String tableName, XdbParams params) {
      super();
      this.tableName = tableName;
      this.params = params;
    }

    @Override
    public void execute(Connection connection) throws SQLException {
      String sql = null;
      if (reader == null) {
        reader = new DbReader(connection);
      }
      // A configured view takes precedence over both default queries.
      QViewConfig qv = reader.findQView(this.tableName);
      if (qv != null) {
        sql = qv.getSql();
      }
      if (sql == null) {
        // 未配置查询视图时使用默认查询
        if ("my_agency".equals(tableName)) {
          sql = "select ag.* from cr_agency ag, cr_company comp where ag.agency_id = comp.agency_id and comp.comp_id = :COMP_ID";
        } else {
          // Only names that the metadata reports as existing tables are appended to the SQL text;
          // any other name fails with an SQLException.
          if (!isExistingTable(connection, tableName)) {
            throw new SQLException("Unknown table: " + tableName);
          }
          StringBuilder sb = new StringBuilder();
          sb.append("SELECT * FROM ").append(tableName);
          sb.append(" WHERE comp_id = :COMP_ID");
          sql = sb.toString();
        }
      }
      RowSetDynaClass rsdc = reader.queryByParams(sql, params);
      if(rsdc!=null){
        rows = rsdc.getRows();
      }else{
        // A null result gives an empty list, so callers get a list after a successful execute.
        rows = new ArrayList<DynaBean>();
      }
    }

    @Override
    public void close() throws IOException {
      if (reader != null) {
        reader.close();
      }
    }

    private boolean isExistingTable(Connection connection, String name) throws SQLException {
      // Splits on the last dot only when it is not the first character. For example, "s.t" gives
      // schema "s" and table "t", while ".t" is kept whole as the table name.
      if (name == null || name.length() == 0) {
        return false;
      }
      String schema = null;
      String table = name;
      int dot = name.lastIndexOf('.');
      if (dot > 0) {
        schema = name.substring(0, dot);
        table = name.substring(dot + 1);
      }
      DatabaseMetaData meta = connection.getMetaData();
      String pattern = table;
      // The pattern is cased the way the database stores identifiers, so metadata searches match
      // unquoted names.
      if (meta.storesUpperCaseIdentifiers()) {
        pattern = pattern.toUpperCase();
      } else if (meta.storesLowerCaseIdentifiers()) {
        pattern = pattern.toLowerCase();
      }
      String esc = meta.getSearchStringEscape();
      if (esc != null && esc.length() > 0) {
        // The escape character is doubled first, so the escapes added next for "_" and "%" are not
        // doubled again. With "\", "my_tab" becomes "my\_tab" and matches literally instead of as
        // a wildcard.
        pattern = pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
      }
      ResultSet rs = meta.getTables(null, null, pattern, null);
      try {
        while (rs.next()) {
          // The final check ignores case, and the schema may match either the schema or the
          // catalog column.
          if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))
              && (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))
                  || schema.equalsIgnoreCase(rs.getString("TABLE_CAT")))) {
            return true;
          }
        }
      } finally {
        rs.close();
      }
      return false;
    }
  }

  /* (non-Javadoc)
   * @see net.obsavex.cloud.word.service.report.CrDbServiceI#getRows(java.lang.String, net.obsavex.cloud.html.XdbParams)
   */
  @Override
  public List<DynaBean> getRows(String tableName, XdbParams params) {
    TableRowsLoader loader = new TableRowsLoader(tableName, params);
    try{
    // Closing happens in finally, so the reader is released even when the query throws; an
    // IOException from close is only printed.
    storyDao.doWork(loader);
    return loader.rows;
    }finally {
      try {
        loader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
