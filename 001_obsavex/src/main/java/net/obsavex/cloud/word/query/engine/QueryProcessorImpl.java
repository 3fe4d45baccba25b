/*
 * Runs one query request at a time against a single JDBC connection it holds. process picks an
 * executor by request kind and passes itself to it; getConnection tests the held connection with a
 * trivial query and reconnects when the test fails. setServerContext must come first: it stores
 * the context and opens the initial connection from the context's settings. The idle flag is
 * cleared for the duration of process, so a runner can see whether this processor is busy without
 * taking its lock.
 */
package net.obsavex.cloud.word.query.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.query.CustomIndexQueryRequest;
import net.obsavex.cloud.word.query.IndexQueryRequest;
import net.obsavex.cloud.word.query.QueryRequest;
import net.obsavex.cloud.word.query.QueryResponse;
import net.obsavex.cloud.word.query.TopicQueryRequest;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.query.impl.CustomIndexQueryImpl;
import net.obsavex.cloud.word.query.impl.IndexQueryImpl;
import net.obsavex.cloud.word.query.impl.SingleIndexExecutor;
import net.obsavex.cloud.word.query.impl.TopicQueryImpl;
import net.obsavex.xbrl.db.storage.WordCC;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.postgresql.PGConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//查询语句处理器实现
public class QueryProcessorImpl implements QueryProcessor {
    /**
     * Volatile so isIdle can be read by other threads without entering the synchronized process.
     */
    private volatile boolean idle = true;
    private Connection connection;
    private static final Logger logger = LoggerFactory.getLogger(QueryProcessorImpl.class);
    private XdbQueryServer serverContext;

    public boolean isIdle() {
        return idle;
    }

    @Override
    public QueryResponse process(QueryRequest req) {
        // Locking on this serializes requests on the shared connection; getConnection takes the
        // same monitor, which is reentrant, so a call to it from within process on the same thread
        // does not block.
        synchronized (this) {
            idle = false;
            try {
                // Checked in order and the first match wins: a request that is an instance of more
                // than one of these types goes to the earliest branch, and one matching none gets
                // an error result instead of an exception.
                if (req.isIndexQuery() && req instanceof WarnIndexQueryRequest) {
                    return new SingleIndexExecutor(this).execute((WarnIndexQueryRequest) req);
                }
                if (req.isIndexQuery() && req instanceof CustomIndexQueryRequest) {
                    return new CustomIndexQueryImpl(this).execute((CustomIndexQueryRequest) req);
                }
                if (req.isIndexQuery() && req instanceof IndexQueryRequest) {
                    return new IndexQueryImpl(this).execute((IndexQueryRequest) req);
                }
                if (req.isTopicQuery() && req instanceof TopicQueryRequest) {
                    return new TopicQueryImpl(this).execute((TopicQueryRequest) req);
                }
                return QueryResponse.createErrorResult("错误的参数，或者不支持的查询类型!");
            } finally {
                // Reset in finally so an executor exception still leaves the processor marked
                // idle.
                idle = true;
            }
        }
    }

    public Connection getConnection() {
        synchronized (this) {
            // Starts true and is cleared only when the probe throws; a null connection skips the
            // probe and goes straight to reconnecting.
            boolean conn_ok = true;
            // 检查连接是否有效
            if (connection != null) {
                long st = System.currentTimeMillis();
                Statement stmt = null;
                try {
                    stmt = connection.createStatement();
                    // Oracle needs the dual table for a constant select, while other databases
                    // accept select 1; for example, the product name Oracle uppercases to ORACLE
                    // and takes the first branch.
                    String dbProductName = connection.getMetaData().getDatabaseProductName().toUpperCase();
                    boolean isOracleDatabase = dbProductName.contains("ORACLE");
                    if (isOracleDatabase) {
                        stmt.executeQuery("select 1 from dual");
                    } else {
                        stmt.executeQuery("select 1");
                    }
                } catch (Throwable ex) {
                    conn_ok = false;
                    long ed = System.currentTimeMillis() - st;
                    logger.warn("check db connection error,{},{}", ex.getMessage(), ed);
                    try {
                        connection.close();
                    } catch (Throwable e) {
                        logger.warn("close conn error ,{}", e.getMessage());
                    } finally {
                        connection = null;
                    }
                } finally {
                    try {
                        if (stmt != null) {
                            stmt.close();
                        }
                    } catch (SQLException e) {
                        logger.warn("close stmt error,{} ", e.getMessage());
                    }
                }
                if (conn_ok && connection != null) {
                    return connection;
                } else {
                    logger.info("check db connection end, this conn is unavailable。");
                }
            }
            // 获取有效连接
            try {
                logger.info("Reconnect DB ...");
                XdbConnection xc = null;
                // Connection settings come from the server context when it is set and returns
                // settings; otherwise they come from DBIntoConfig.
                if (serverContext != null) {
                    xc = this.serverContext.getConnection();
                }
                if (xc == null) {
                    xc = new XdbConnection();
                    DBIntoConfig instance = DBIntoConfig.getInstance();
                    xc.setDriverClass(instance.getDriverClass());
                    xc.setUrl(instance.getUrl());
                    xc.setUserName(instance.getUserName());
                    xc.setPassword(instance.getPassword());
                    xc.setSyncTables(true);
                    xc.setXdbSchema(instance.getXdbSchema());
                    xc.setProdSchema(instance.getProdSchema());
                    xc.setCatalogUpperCase(instance.isCatalogUpperCase());
                    xc.setMySQLRowFormat(instance.getMySQLRowFormat());
                }
                logger.info("jdbcURL:{}", xc.getUrl());
                Class.forName(xc.getDriverClass());
                connection = DriverManager.getConnection(xc.getUrl(), xc.getUserName(), xc.getPassword());
                if (connection instanceof PGConnection) {
                    ((PGConnection) connection).addDataType("wordcc", WordCC.class);
                }
                logger.info("Connect DB OK.");
                String dbProductName = connection.getMetaData().getDatabaseProductName().toUpperCase();
                boolean isOracleDatabase = dbProductName.contains("ORACLE");
                if (isOracleDatabase) {
                    // Sets the session date format so string-to-date conversions in this session
                    // use a year-month-day, 24-hour pattern.
                    Statement stmt = this.connection.createStatement();
                    stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
                    stmt.close();
                }
            } catch (Exception e) {
                logger.error("Reconnect DB error.", e);
            }
            return connection;
        }
    }

    @Override
    public void setServerContext(XdbQueryServer context) {
        // The context is stored before connecting because connectDatabase reads its settings from
        // it. Only ClassNotFoundException and SQLException are caught; a null context, or one that
        // returns no settings, throws NullPointerException to the caller.
        this.serverContext = context;
        try {
            this.connectDatabase();
        } catch (ClassNotFoundException e) {
            logger.error("connect db error.", e);
        } catch (SQLException e) {
            logger.error("connect db error.", e);
        }
    }

    private void connectDatabase() throws ClassNotFoundException, SQLException {
        // Auto-commit is set explicitly here; the reconnect path in getConnection does not call
        // setAutoCommit.
        boolean autoCommit = true;
        XdbConnection info = this.serverContext.getConnection();
        Class.forName(info.getDriverClass());
        this.connection = DriverManager.getConnection(info.getUrl(), info.getUserName(), info.getPassword());
        // Registers the wordcc type with the PostgreSQL driver so columns of that type map to
        // WordCC. getConnection's reconnect path does the same.
        if (this.connection instanceof PGConnection) {
            ((PGConnection) this.connection).addDataType("wordcc", WordCC.class);
        }
        String dbProductName = connection.getMetaData().getDatabaseProductName().toUpperCase();
        boolean isOracleDatabase = dbProductName.contains("ORACLE");
        if (isOracleDatabase) {
            Statement stmt = this.connection.createStatement();
            try {
                stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
            } finally {
                stmt.close();
            }
        }
        this.connection.setAutoCommit(autoCommit);
    }

    @Override
    public XdbQueryServer getServerContext() {
        return this.serverContext;
    }
}
