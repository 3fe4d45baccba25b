/*
 * Runs in a background loop that finds custom warning indexes whose stored results are out of date
 * and queues recalculation requests for them on the XdbQueryServer. Each pass of run() checks the
 * shared JDBC connection and reconnects if needed. It then calls batchUpdateVersionTimes,
 * monitorIndexChangesOpt for block-level indexes and monitorIndexChangesSingle for per-stock
 * indexes. A result counts as stale when it is missing, or when a threshold, the index
 * definition's version_time, a report import or a block change is newer than it. Every query
 * method reads the single connection field, so run() calls them only once that field is non-null;
 * close() only sets a flag that the loop reads between passes.
 */
package net.obsavex.cloud.word.query.engine;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.xdb.StkCustomIndex;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.core.XbrlEnviroment;
import net.obsavex.xbrl.db.storage.WordCC;
import net.obsavex.xbrl.db.storage.XdbConnection;

import org.apache.commons.lang.StringUtils;
import org.postgresql.PGConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算预警指标监控
 */
public class WarnIndexWatcher implements Closeable, Runnable {
    private static Logger log = LoggerFactory.getLogger(WarnIndexWatcher.class);

    /**
     * Connection settings used to open the JDBC connection; getConnection fills them from
     * DBIntoConfig when none were given, and later reconnects reuse them.
     */
    private XdbConnection conn;
    /**
     * Receives the recalculation requests built by the monitor methods through enqueRequest.
     */
    private XdbQueryServer server;
    /**
     * Live JDBC connection read by every query method; it is null whenever connecting failed or
     * validation dropped it, and run() skips the monitors in that state.
     */
    private java.sql.Connection connection;
    /**
     * Checked by the run loop before each pass and set by close(); once true, the loop ends after
     * its current pass and sleep.
     */
    private boolean closed;

    /**
     * conn may be null; connect() then opens nothing, and settings come from DBIntoConfig only
     * when getConnection runs.
     */
    public WarnIndexWatcher(XdbQueryServer server, XdbConnection conn) {
        this.conn = conn;
        this.server = server;
    }

    /**
     * Opens a connection only when none is held or no settings exist, and does nothing when conn
     * is null; any failure is logged and leaves connection null, which run() treats as a reason to
     * wait and retry.
     */
    private void connect() {
        if (connection == null || conn == null) {
            try {
                if (conn != null) {
                    boolean autoCommit = true;
                    log.info(conn.getDriverClass());
                    // Loading the driver class registers it with DriverManager before
                    // getConnection asks for a connection by URL.
                    Class.forName(conn.getDriverClass());

                    this.connection = DriverManager.getConnection(conn.getUrl(), conn.getUserName(), conn.getPassword());
                    // On PostgreSQL the custom wordcc column type is registered so values of that
                    // type are read as WordCC objects.
                    if (this.connection instanceof PGConnection) {
                        ((PGConnection) this.connection).addDataType("wordcc", WordCC.class);
                    }
                    // ORACLE 需设置时间格式
                    if (this.connection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                        // Oracle sessions get a fixed nls_date_format so that dates exchanged as
                        // text parse as 'yyyy-mm-dd hh24:mi:ss'.
                        Statement stmt = this.connection.createStatement();
                        stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
                        stmt.close();
                    }
                    // Auto-commit stays on, so each version_time update below is committed at once
                    // without an explicit commit.
                    this.connection.setAutoCommit(autoCommit);
                }
            } catch (Exception e) {
                log.warn("jdbc connect fail", e);
            }
        }
    }

    /**
     * Returns a working connection, or null if none can be made. A held connection is first
     * checked with a probe query. If the probe fails, the connection is closed and dropped, and a
     * new one is opened from conn, or from DBIntoConfig when conn is null.
     */
    public Connection getConnection() {
        if (connection != null) {
            // 验证连接，
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                // Oracle needs "from dual" for a constant select; other databases accept a bare
                // "select 1".
                if (connection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE"))
                    stmt.executeQuery("select 1 from dual");
                else
                    stmt.executeQuery("select 1");
            } catch (Throwable e) {
                log.warn("check db connection error,{}", e.getMessage());
                try {
                    connection.close();
                } catch (Throwable e1) {
                    log.warn("close conn error ,{}", e1.getMessage());
                } finally {
                    // Nulling in finally makes sure a connection whose close also failed is still
                    // replaced by the reconnect below.
                    connection = null;
                }
            } finally {
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (SQLException e) {
                    log.warn("close stmt error,{} ", e.getMessage());
                }
            }
            // A connection that passed the probe is returned as is, with no reconnect.
            if (connection != null)
                return connection;
        }
        try {
            log.info("Reconnect DB ...");
            // Settings are built from the DBIntoConfig singleton only once; the filled conn object
            // stays in the field for later reconnects.
            if (conn == null) {

                conn = new XdbConnection();
                DBIntoConfig dbInfo = DBIntoConfig.getInstance();
                conn.setDriverClass(dbInfo.getDriverClass());
                conn.setUrl(dbInfo.getUrl());
                conn.setUserName(dbInfo.getUserName());
                conn.setPassword(dbInfo.getPassword());
                conn.setSyncTables(true);
                conn.setXdbSchema(dbInfo.getXdbSchema());
                conn.setProdSchema(dbInfo.getProdSchema());
                conn.setCatalogUpperCase(dbInfo.isCatalogUpperCase());
                conn.setMySQLRowFormat(dbInfo.getMySQLRowFormat());
            }
            log.info("jdbcURL:{}", conn.getUrl());
            Class.forName(conn.getDriverClass());
            // A failure here or in the Oracle step is caught below, so the method can return null
            // or a connection whose date format was not set.
            connection = DriverManager.getConnection(conn.getUrl(), conn.getUserName(), conn.getPassword());
            log.info("Connect DB OK.");
            // ORACLE 需设置时间格式
            // 注意这里可能返回错误，但不影响程序执行!
            if (this.connection.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                Statement stmt = this.connection.createStatement();
                stmt.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
                stmt.close();
            }
        } catch (Exception e) {
            // Errors are only logged; callers must check the returned value or the connection
            // field for null.
            log.error("Reconnect DB error.", e);
        }
        return connection;
    }

    /**
     * The field is cleared even when close throws, so the next pass will reconnect rather than
     * reuse a broken handle.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.warn("connect close fail", e);
            }
            connection = null;
        }
    }

    /**
     * 取现在的日期，获取最近4-5年的半年，年末做为周期
     */
    private List<Calendar> getPeriodEnds() {
        // Builds the list of report period ends checked by the monitors, namely June 30 and
        // December 31 of the current year and the four years before it, keeping only dates not
        // later than now, oldest first. For example, on 2024-08-15 the list runs from 2020-06-30
        // through 2024-06-30, nine dates, because 2024-12-31 is still in the future.
        Calendar xc = Calendar.getInstance();
        Date now = new Date();

        List<Calendar> ends = new ArrayList<Calendar>();
        int year = xc.get(Calendar.YEAR);
        for (int i = year - 4; i <= year; i++) {
            // java.sql.Date.valueOf parses the yyyy-mm-dd text as local midnight, so a period end
            // is included from the start of that day.
            Date sj0 = java.sql.Date.valueOf(i + "-06-30");
            if (sj0.compareTo(now) <= 0) {
                Calendar xcc = Calendar.getInstance();
                xcc.setTime(sj0);
                ends.add(xcc);
            }
            Date sj = java.sql.Date.valueOf(i + "-12-31");
            if (sj.compareTo(now) <= 0) {
                Calendar xcc = Calendar.getInstance();
                xcc.setTime(sj);
                ends.add(xcc);
            }
        }
        return ends;
    }

    /**
     * Reads the configured industry block types, by default "SSE_IND,CSRC". A single entry is
     * paired with "0", and an empty setting falls back to the default pair. When the method
     * returns, the array therefore has at least two entries for the two-parameter block queries,
     * and entries after the second are not used by them.
     */
    private String[] getIndustryBlocks() {
        SystemConfig config = SystemConfig.getInstance();
        String[] parts = StringUtils.split(config.getString("stock.industry.blocks", "SSE_IND,CSRC"), ',');
        if (parts.length == 1) {
            return new String[] { parts[0], "0" };
        } else if (parts.length == 0) {
            return new String[] { "SSE_IND", "CSRC" };
        }
        return parts;
    }

    /**
     * Loads every stock_id from stk_stock_dict; the per-stock monitor checks each of them. On an
     * SQL error the failure is logged and the ids read so far are returned.
     */
    private List<String> getStockIds() {
        List<String> ids = new ArrayList<String>();
        String cmd = "select stock_id from stk_stock_dict";
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(cmd);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
        } catch (SQLException e) {
            log.error(cmd, e);
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return ids;
    }

    /**
     * 取二级板块
     */
    private List<String> getBlockIds() {
        // Collects the ids of level-2 blocks whose block_type is one of the two configured
        // industry types; only the first column, BLOCK_ID, is kept. On failure the list may be
        // empty, and the block monitors then queue nothing.
        List<String> ids = new ArrayList<String>();
        String cmd = "select BLOCK_ID, block_code from stk_block_dict where block_type IN ( ?, ?) AND block_level = 2";
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(cmd);
            String[] parts = getIndustryBlocks();
            stmt.setString(1, parts[0]);
            stmt.setString(2, (parts.length > 1 ? parts[1] : "?"));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
        } catch (SQLException e) {
            log.warn(cmd, e);
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return ids;
    }

    /**
     * Block-level staleness check that runs one query per index, period and block, using the same
     * rules as monitorIndexChangesOpt. For each block-level index and each period end it collects
     * the blocks needing recalculation and queues one request covering them.
     */
    private void monitorBlockIndexChanges() {
        PreparedStatement stmt = null;
        PreparedStatement chgStmt = null;
        PreparedStatement threshStmt = null;
        PreparedStatement dataStmt = null;
        PreparedStatement rptStmt = null;
        PreparedStatement blkStmt = null;
        // Threshold time per block for the current index and period, refilled for each period.
        Map<String, Timestamp> changedBlocks = new HashMap<String, Timestamp>();
        List<java.sql.Date> sjs = new ArrayList<java.sql.Date>();
        for (Calendar xc : this.getPeriodEnds()) {
            sjs.add(new java.sql.Date(xc.getTime().getTime()));
        }
        try {
            Timestamp now = new Timestamp(new Date().getTime());
            // A far-future report_mark_date used as a second key in the threshold query, so
            // threshold rows stored under 4000-01-01 apply to every period.
            java.sql.Date sjd = java.sql.Date.valueOf("4000-01-01");
            List<String> blocks = getBlockIds();

            // Selects indexes used for warnings (usage W, A or WA) whose block_calc is set and
            // non-zero, which marks them for block-level calculation.
            String indexCmd = "select index_id, index_label, data_type, content,  express,  index_code, version_time, block_calc, warn_expr, message_expr"
                    + " from stk_custom_indexs"
                    + " where index_usage in('W','A','WA') and ( block_calc is not null and block_calc <> 0)";
            String updateCmd = "UPDATE stk_custom_indexs SET version_time = ? WHERE index_id = ?";
            // Gives the earliest index_value_time among a block's stored results, counting only
            // stocks currently mapped to that block; the oldest result therefore decides whether
            // the block is stale.
            String queryCmd = "SELECT min(d.index_value_time) as min_time from stk_index_data d, "
                    + " stk_stock_block_map m WHERE d.report_mark_date = ? AND d.index_code = ? AND d.block_id = ? "
                    + " AND d.block_id = m.block_id AND d.stock_id = m.stock_id";
            // Latest threshold_time per block for one index, taken from rows stored for the period
            // or for the far-future date.
            String sql2 = "SELECT block_id, max(threshold_time) as update_time from stk_block_index_data "
                    + " where index_code = ? and (report_mark_date = ? or report_mark_date = ?) " + " group by block_id";
            // Latest report import date for a block's stocks in one period. The UNION matches
            // report stock_code to the mapped stock_id either directly or through stk_stock_dict,
            // so it can return two rows; the loop below keeps the larger time.
            String rptCmd = "SELECT max(dt.import_date) as update_time from xdb_report_info dt, stk_stock_block_map sm"
                    + " where dt.report_end_date = ? and sm.block_id = ? and dt.stock_code = sm.stock_id"
                    + " UNION "
                    + "SELECT max(dt.import_date) as update_time from xdb_report_info dt, stk_stock_block_map sm, stk_stock_dict stk"
                    + " where dt.report_end_date = ? and sm.block_id = ? and sm.stock_id = stk.stock_id and dt.stock_code = stk.stock_code";

            stmt = connection.prepareStatement(indexCmd);
            dataStmt = connection.prepareStatement(queryCmd);
            threshStmt = connection.prepareStatement(sql2);
            rptStmt = connection.prepareStatement(rptCmd);
            blkStmt = connection.prepareStatement("SELECT change_time from stk_block_dict where block_id = ?");
            ResultSet rs = stmt.executeQuery();
            try {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    try {
                        String indexCode = rs.getString(6);
                        Timestamp vtime = rs.getTimestamp(7);
                        // An index with no version_time gets now minus 1 ms, written back at once.
                        // For example, at 10:00:00.000 it becomes 09:59:59.999, which is newer
                        // than any result computed earlier, so the "index update" rule marks those
                        // blocks.
                        if (vtime == null) {
                            vtime = new Timestamp(now.getTime() - 1);
                            if (chgStmt == null) {
                                chgStmt = connection.prepareStatement(updateCmd);
                            }
                            chgStmt.setTimestamp(1, new Timestamp(vtime.getTime()));
                            chgStmt.setString(2, rs.getString(1));
                            chgStmt.executeUpdate();
                        }

                        for (java.sql.Date sj : sjs) {
                            // The log buffer and threshold map are reset for each period, so the
                            // debug output and lookups cover only the current period.
                            sb.setLength(0);
                            changedBlocks.clear();
                            threshStmt.setString(1, indexCode);
                            threshStmt.setDate(2, sj);
                            threshStmt.setDate(3, sjd);
                            ResultSet rs2 = threshStmt.executeQuery();
                            while (rs2.next())
                                changedBlocks.put(rs2.getString(1), rs2.getTimestamp(2));
                            rs2.close();
                            List<String> blks = new ArrayList<String>();
                            for (String block : blocks) {
                                // oldLen marks where this block's log text starts, so a block that
                                // needs no recalculation can be cut back out with setLength.
                                int oldLen = sb.length();
                                sb.append(indexCode).append(" ").append(DateUtil.toShortDate(sj)).append(" ");

                                // Threshold lookup order is the block's own row, then a row stored
                                // under block "_", then one under "ALL".
                                Timestamp sj1 = changedBlocks.get(block);
                                if (sj1 == null) {
                                    sj1 = changedBlocks.get("_");
                                    if (sj1 == null)
                                        sj1 = changedBlocks.get("ALL");
                                }

                                dataStmt.setDate(1, sj);
                                dataStmt.setString(2, indexCode);
                                dataStmt.setString(3, block);
                                ResultSet rs3 = dataStmt.executeQuery();
                                Timestamp sj2 = null;
                                if (rs3.next()) {
                                    sj2 = rs3.getTimestamp(1);
                                }
                                rs3.close();
                                if ("A00001".equals(indexCode) && sj.toString().contains("2015")) {
                                    int i = 2;
                                }
                                // Recalculation is due when no result exists or a threshold is
                                // newer than the oldest result.
                                boolean recalc = (sj2 == null || (sj1 != null && sj1.compareTo(sj2) > 0));
                                int oldLen2 = -1;
                                if (sj2 == null) {
                                    recalc = true;
                                    // oldLen2 records where " no idata" starts; the later delete
                                    // of 9 characters removes exactly that tag when the block
                                    // turns out to need nothing.
                                    oldLen2 = sb.length();
                                    sb.append(" no idata");
                                } else if (sj1 != null && sj1.compareTo(sj2) > 0) {
                                    recalc = true;
                                    sb.append(" thresh update");
                                }

                                // A definition version newer than the oldest result also forces
                                // recalculation.
                                if (sj2 != null && vtime != null && vtime.compareTo(sj2) > 0) {
                                    recalc = true;
                                    sb.append(" index update");
                                }
                                java.sql.Timestamp sj3 = null;
                                // Report import times are read only when no rule has fired yet or
                                // there is no result, because they can then change the decision.
                                if (!recalc || sj2 == null) {
                                    rptStmt.setDate(1, sj);
                                    rptStmt.setString(2, block);
                                    rptStmt.setDate(3, sj);
                                    rptStmt.setString(4, block);
                                    ResultSet rs4 = rptStmt.executeQuery();
                                    while (rs4.next()) {
                                        if (sj3 == null) {
                                            sj3 = rs4.getTimestamp(1);
                                        } else {
                                            Timestamp sj4 = rs4.getTimestamp(1);
                                            if (sj4 != null && sj4.compareTo(sj3) > 0) {
                                                sj3 = sj4;
                                            }
                                        }
                                    }
                                    rs4.close();
                                    // No result and no imported report means there is nothing to
                                    // calculate from, so the block is dropped and its " no idata"
                                    // tag removed.
                                    if (sj2 == null && sj3 == null) {
                                        recalc = false;
                                        if (oldLen2 != -1)
                                            sb.delete(oldLen2, oldLen2 + 9);
                                    } else if (!recalc) {
                                        // Otherwise a report imported after the oldest result
                                        // makes the block due.
                                        recalc = recalc || (sj3 != null && sj3.compareTo(sj2) > 0);
                                        if (!recalc && (sj3 != null && sj3.compareTo(sj2) > 0)) {
                                            recalc = true;
                                            sb.append(" xbrl2db");
                                        }
                                    }

                                    // A block with no report import that is still not due is
                                    // skipped entirely, and its log text is removed.
                                    if (sj3 == null && !recalc) {
                                        sb.setLength(oldLen);
                                        continue;
                                    }
                                }

                                // Last check is the block's own change_time from stk_block_dict; a
                                // change newer than the result, or with no result at all, means
                                // its membership may have changed.
                                if (!recalc) {
                                    blkStmt.setString(1, block);
                                    ResultSet rs5 = blkStmt.executeQuery();
                                    sj3 = null;
                                    while (rs5.next()) {
                                        if (rs5.getTimestamp(1) != null)
                                            sj3 = rs5.getTimestamp(1);
                                    }
                                    rs5.close();
                                    if (sj3 != null && (sj2 == null || sj3.compareTo(sj2) > 0)) {
                                        recalc = true;
                                        sb.append(" block");
                                    }
                                }

                                // Due blocks are collected for the request, and their log line is
                                // kept and ended with the block id.
                                if (recalc) {
                                    blks.add(block);
                                    sb.append(" <-- ").append(block).append(XbrlEnviroment.NewLine);
                                } else {
                                    sb.setLength(oldLen);
                                }
                            }

                            // One request per index and period covers every stale block found; it
                            // carries the period end as report_mark_date and the alias "Fn".
                            if (blks.size() > 0) {
                                WarnIndexQueryRequest req = new WarnIndexQueryRequest();
                                req.setRequestTime(now);
                                req.setCalcBlock(true);
                                req.setBlocks(blks);
                                CustomIndexInfo index = new CustomIndexInfo();
                                index.getParameters().add(new IndexParam("report_mark_date", DateUtil.toShortDate(sj)));
                                index.getParameters().add(new IndexParam("reportPeriodType", "Custom"));
                                index.setAlias("Fn");
                                // The outer result set is still on the current index row, so its
                                // columns fill the index description.
                                index.setIndexId(rs.getString(1));
                                index.setIndexLabel(rs.getString(2));
                                index.setDataType(rs.getString(3));
                                index.setNodeType("C");

                                index.setExpression(rs.getString(5));
                                index.setContent(rs.getString(4));
                                index.setIndexCode(indexCode);
                                index.setBlockCalcType(rs.getInt(8));
                                index.setWarnExpr(rs.getString(9));
                                index.setMessageExpr(rs.getString(10));
                                req.setCustomIndex(index);
                                // The boolean from enqueRequest only controls whether the reasons
                                // are logged.
                                if (server.enqueRequest(req)) {
                                    if (log.isDebugEnabled())
                                        log.debug(sb.toString());
                                }
                            }
                        }

                    } catch (Exception e1) {
                        // Catching per index means one failing index does not stop the others from
                        // being checked.
                        log.error("moniterIndexChangeBlock", e1);
                    }
                }
            } finally {
                // The index result set is closed even when the loop exits with an exception.
                rs.close();
            }
        } catch (SQLException e) {
            log.error("moniterIndexChangeBlock", e);
        } finally {

            // Each statement is closed in its own try, so a failed close does not keep the
            // remaining ones open.
            if (stmt != null)
                try {
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (chgStmt != null)
                try {
                    chgStmt.close();
                    chgStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (threshStmt != null)
                try {
                    threshStmt.close();
                    threshStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (rptStmt != null)
                try {
                    rptStmt.close();
                    rptStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }

            if (dataStmt != null)
                try {
                    dataStmt.close();
                    dataStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (blkStmt != null)
                try {
                    blkStmt.close();
                    blkStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
    }

    /**
     * Loads the latest threshold_time per block and index for one report_mark_date into a cache
     * that getChangeTime looks up by block and index code. The monitors call it with 4000-01-01 to
     * get the thresholds that apply to all periods. On an SQL error the cache holds only the rows
     * read before it.
     */
    private BlockIndexChangeKeyCache loadThresholdTimes(java.sql.Date sj) {
        BlockIndexChangeKeyCache blockChanges = new BlockIndexChangeKeyCache();
        String sql_query = "SELECT block_id, index_code, max(threshold_time) as update_time from stk_block_index_data"
                + " where report_mark_date = ? group by block_id, index_code";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(sql_query);
            stmt.setDate(1, sj);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String blockId = rs.getString(1);
                String indexCode = rs.getString(2);
                Timestamp sj1 = rs.getTimestamp(3);
                // The key object is stored as both key and value.
                QueryKey k = new QueryKey(blockId, indexCode, sj1);
                blockChanges.put(k, k);
            }
        } catch (SQLException e) {
            log.error(sql_query, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn("rs close fail", e);
                }
            }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return blockChanges;
    }

    /**
     * Loads, for one period, the earliest stored result time per block and index, counting only
     * stocks currently mapped to each block. This is the same measure as the per-block query in
     * monitorBlockIndexChanges, but fetched for all blocks in a single query.
     */
    private BlockIndexChangeKeyCache loadIndexValueTimes(java.sql.Date sj) {
        BlockIndexChangeKeyCache blockChanges = new BlockIndexChangeKeyCache();
        String cmd = "SELECT d.block_id, d.index_code, min(d.index_value_time) as min_time from stk_index_data d, "
                + "stk_stock_block_map m WHERE d.report_mark_date = ? AND d.block_id = m.block_id AND d.stock_id = m.stock_id "
                + "group by d.block_id, d.index_code";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(cmd);
            stmt.setDate(1, sj);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String blockId = rs.getString(1);
                String indexCode = rs.getString(2);
                Timestamp sj1 = rs.getTimestamp(3);
                QueryKey k = new QueryKey(blockId, indexCode, sj1);
                blockChanges.put(k, k);
            }
        } catch (SQLException e) {
            log.warn(cmd, e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn("rs close fail", e);
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return blockChanges;
    }

    /**
     * 取 change_time
     */
    private Map<String, Timestamp> loadBlockChangeTimes() {
        // Loads the latest change_time of each block of the two configured industry types. These
        // times do not depend on the period, so monitorIndexChangesOpt loads them once per pass.
        // parts[1] is safe because getIndustryBlocks returns at least two entries.
        Map<String, Timestamp> changedBlocks = new HashMap<String, Timestamp>();
        String cmd = "SELECT block_id, max( change_time) as ctime from stk_block_dict where block_type IN ( ?, ?) group by block_id";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(cmd);
            String[] parts = getIndustryBlocks();
            stmt.setString(1, parts[0]);
            stmt.setString(2, parts[1]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                changedBlocks.put(rs.getString(1), rs.getTimestamp(2));
            }
        } catch (SQLException e) {
            log.warn(cmd, e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn("rs close fail", e);
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return changedBlocks;
    }

    /**
     * Builds a map from block to the latest report import time for one period. The UNION's two
     * branches match report stock_code to mapped stocks directly or through stk_stock_dict, so a
     * block can appear twice. For example, 2024-08-01 from one branch and 2024-08-03 from the
     * other leave 2024-08-03. Null import times are skipped.
     */
    private Map<String, Timestamp> loadReportImportTimes(java.sql.Date sj) {
        Map<String, Timestamp> time2s = new HashMap<String, Timestamp>();
        String rptCmd = "SELECT  sm.block_id, MAX(dt.import_date) AS update_time "
                + " FROM xdb_report_info dt, stk_stock_block_map sm, stk_block_dict bd "
                + " WHERE dt.report_end_date = ? AND dt.stock_code = sm.stock_id "
                + " and sm.block_id = bd.block_id "
                + " group by sm.block_id " + " UNION "
                + "SELECT  sm.block_id, MAX(dt.import_date) AS update_time  "
                + "FROM xdb_report_info dt, stk_stock_block_map sm, stk_stock_dict stk "
                + "WHERE dt.report_end_date = ? AND sm.stock_id = stk.stock_id AND dt.stock_code = stk.stock_code "
                + "GROUP BY sm.block_id ";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(rptCmd);
            stmt.setDate(1, sj);
            stmt.setDate(2, sj);
            rs = stmt.executeQuery();
            while (rs.next()) {
                String blockId = rs.getString(1);
                java.sql.Timestamp sj3 = rs.getTimestamp(2);
                if (sj3 != null) {
                    Timestamp sj4 = time2s.get(blockId);
                    if (sj4 == null || sj3.compareTo(sj4) > 0) {
                        time2s.put(blockId, sj3);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn(rptCmd, e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn("rs close fail", e);
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return time2s;
    }

    /**
     * Writes one index's version_time; with auto-commit on, the change is visible to the next
     * pass. Failures are only logged.
     */
    private void updateVersionTime(String indexId, Timestamp sj) {
        String cmd = "UPDATE stk_custom_indexs SET version_time = ? WHERE index_id = ?";
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(cmd);
            stmt.setTimestamp(1, sj);
            stmt.setString(2, indexId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error(cmd, e);
        } finally {
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
    }

    /**
     * Reads the same block-level index selection as monitorBlockIndexChanges into a list, so the
     * index rows are fully read and closed before the per-index loop runs its own queries.
     */
    private List<StkCustomIndex> loadCustomIndexes() {
        List<StkCustomIndex> list = new ArrayList<StkCustomIndex>();
        String sql = "select index_id, index_label, data_type, content,  express,  index_code, version_time, block_calc, warn_expr, message_expr "
                + " from stk_custom_indexs where index_usage in('W','A','WA') "
                + " and ( block_calc is not null and block_calc <> 0 ) ";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(sql);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StkCustomIndex customIndex = new StkCustomIndex();
                customIndex.setIndexId(rs.getString(1));
                customIndex.setIndexLabel(rs.getString(2));
                customIndex.setDataType(rs.getString(3));
                customIndex.setContent(rs.getString(4));
                customIndex.setExpress(rs.getString(5));
                customIndex.setIndexCode(rs.getString(6));
                customIndex.setVersionTime(rs.getTimestamp(7));
                customIndex.setBlockCalc(rs.getInt(8));
                customIndex.setWarnExpr(rs.getString(9));
                customIndex.setMessageExpr(rs.getString(10));
                list.add(customIndex);
            }
        } catch (SQLException e) {
            log.error(sql, e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn("rs close fail", e);
                }
            if (stmt != null)
                try {
                    stmt.close();
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
        return list;
    }

    /**
     * Block-level staleness check that loads each input once per period in bulk and keeps it in
     * local maps, instead of querying per block. The caches live only for this call, so every pass
     * sees fresh data. For each index and period end, stale blocks are collected into one queued
     * request.
     */
    private void monitorIndexChangesOpt() {
        // Despite its name, this holds the far-future 4000-01-01 key whose threshold rows act as a
        // fallback for every period.
        java.sql.Date now = java.sql.Date.valueOf("4000-01-01");
        List<java.sql.Date> sjs = new ArrayList<java.sql.Date>();
        for (Calendar xc : this.getPeriodEnds()) {
            sjs.add(new java.sql.Date(xc.getTime().getTime()));
        }
        BlockIndexChangeKeyCache thresh_2 = loadThresholdTimes(now); // 阈值时间
        // Block change times do not depend on the period, so they are loaded once for the whole
        // pass.
        Map<String, Timestamp> changedBlocks = loadBlockChangeTimes(); // 板块成分股变更时间

        // Per-period caches, filled lazily and keyed by period end: map holds result times,
        // importTimes holds report import times, and blockChanges holds threshold times.
        Map<Date, BlockIndexChangeKeyCache> map = new HashMap<Date, BlockIndexChangeKeyCache>();
        Map<Date, Map<String, Timestamp>> importTimes = new HashMap<Date, Map<String, Timestamp>>(); // 报告导入时间
        Map<Date, BlockIndexChangeKeyCache> blockChanges = new HashMap<Date, BlockIndexChangeKeyCache>();

        // One timestamp is shared as the request time of every request in this pass and as the
        // base for missing version times.
        Timestamp now_2 = new Timestamp(new Date().getTime()); // 计算指标时间
        List<String> blocks = getBlockIds(); // 取二级分类
        StringBuilder sb = new StringBuilder();
        for (StkCustomIndex customIndex : loadCustomIndexes()) {
            try {
                String indexCode = customIndex.getIndexCode();
                Timestamp sj0 = customIndex.getVersionTime();
                // A missing version_time is set to the pass time minus 1 ms and stored, so the
                // "index update" rule marks existing results as stale.
                if (sj0 == null) {
                    sj0 = new Timestamp(now_2.getTime() - 1);
                    updateVersionTime(customIndex.getIndexId(), sj0);
                }

                for (java.sql.Date sj : sjs) {
                    sb.setLength(0);

                    // The report type parameter comes from the period end's month and day. For the
                    // June 30 ends from getPeriodEnds this gives GB0301, and for December 31 the
                    // default GB0101.
                    String rptType = "GB0101";
                    String sj1 = DateUtil.toShortDate(sj);
                    if (sj1.endsWith("-03-31")) {
                        rptType = "GB0501";
                    } else if (sj1.endsWith("-06-30")) {
                        rptType = "GB0301";
                    } else if (sj1.endsWith("-09-30")) {
                        rptType = "GB0701";
                    }

                    // Thresholds for a period are queried only the first time any index needs that
                    // period.
                    BlockIndexChangeKeyCache thresh_1 = blockChanges.get(sj);
                    if (thresh_1 == null) {
                        thresh_1 = loadThresholdTimes(sj);
                        blockChanges.put(sj, thresh_1);
                    }

                    List<String> blks = new ArrayList<String>();
                    for (String block : blocks) {
                        int oldLen = sb.length();
                        sb.append(indexCode).append(" ").append(sj1).append(" ");

                        // A threshold stored for this period and block wins; otherwise the
                        // far-future "_" row, then the far-future "ALL" row, is used.
                        Timestamp sj2 = thresh_1.getChangeTime(block, indexCode);
                        if (sj2 == null) {
                            sj2 = thresh_2.getChangeTime("_", indexCode);
                            if (sj2 == null)
                                sj2 = thresh_2.getChangeTime("ALL", indexCode);
                        }

                        // Result times are looked up inside the block loop but loaded only once
                        // per period.
                        BlockIndexChangeKeyCache thresh_3 = map.get(sj);
                        if (thresh_3 == null) {
                            thresh_3 = loadIndexValueTimes(sj);
                            map.put(sj, thresh_3);
                        }
                        Timestamp sj3 = thresh_3.getChangeTime(block, indexCode);

                        // 需要更新情况
                        /** 1. 无计算数据 **/
                        /** 2. 阈值时间 > 计算结果时间 **/
                        /** 3. 指标定义更新时间 > 计算结果时间 **/
                        /** 4. 报告入库时间 > 计算结果时间 **/
                        /** 5. 板块维护时间 > 计算结果时间 **/
                        boolean recalc = (sj3 == null || (sj2 != null && sj2.compareTo(sj3) > 0));
                        // Marks the start of " no idata" so that exactly those 9 characters can be
                        // deleted if the block is later dropped.
                        int oldLen2 = -1;
                        if (sj3 == null) {
                            recalc = true;
                            oldLen2 = sb.length();
                            sb.append(" no idata");
                        } else if (sj2 != null && sj2.compareTo(sj3) > 0) {
                            recalc = true;
                            sb.append(" thresh update");
                        }

                        // 指标定义更新时间晚
                        if (sj3 != null && sj0 != null && sj0.compareTo(sj3) > 0) {
                            recalc = true;
                            sb.append(" index update");
                        }

                        java.sql.Timestamp sj4 = null;

                        // The import-time map for a period is loaded only when it can change the
                        // outcome: nothing has fired yet, or there is no result at all.
                        if (!recalc || sj3 == null) {
                            // 取报告导入入库时间
                            Map<String, Timestamp> map_2 = importTimes.get(sj);
                            if (map_2 == null) {
                                map_2 = loadReportImportTimes(sj);
                                importTimes.put(sj, map_2);
                            }
                            sj4 = map_2.get(block);
                            // With neither a result nor a report there is nothing to calculate, so
                            // the block is not requested.
                            if (sj3 == null && sj4 == null) {
                                recalc = false;
                                if (oldLen2 != -1)
                                    sb.delete(oldLen2, oldLen2 + 9);
                            } else if (!recalc) {
                                // A report imported after the oldest result makes the block due.
                                recalc = recalc || (sj4 != null && sj4.compareTo(sj3) > 0);
                                if (!recalc && (sj4 != null && sj4.compareTo(sj3) > 0)) {
                                    recalc = true;
                                    sb.append(" xbrl2db");
                                }
                            }

                            // A block with no report import and nothing due is skipped and its log
                            // text removed, so rule 5 is never checked for it.
                            if (sj4 == null && !recalc) {
                                sb.setLength(oldLen);
                                continue;
                            }
                        }

                        // 取板块维护时间
                        if (!recalc) {
                            // The block's latest change_time, compared with its oldest result,
                            // catches changes to block membership.
                            sj4 = changedBlocks.get(block);
                            if (sj4 != null && (sj3 == null || sj4.compareTo(sj3) > 0)) {
                                recalc = true;
                                sb.append(" block");
                            }
                        }

                        if (recalc) {
                            blks.add(block);
                            sb.append(" <-- ").append(block).append(XbrlEnviroment.NewLine);
                        } else {
                            sb.setLength(oldLen);
                        }
                    }

                    // One request per index and period lists all stale blocks; unlike the per-row
                    // monitor, it also passes report_type.
                    if (blks.size() > 0) {
                        WarnIndexQueryRequest req = new WarnIndexQueryRequest();
                        req.setRequestTime(now_2);
                        req.setCalcBlock(true);
                        req.setBlocks(blks);
                        CustomIndexInfo index = new CustomIndexInfo();
                        index.getParameters().add(new IndexParam("report_mark_date", DateUtil.toShortDate(sj)));
                        index.getParameters().add(new IndexParam("reportPeriodType", "Custom"));
                        index.getParameters().add(new IndexParam("report_type", rptType));
                        index.setAlias("Fn");
                        index.setIndexId(customIndex.getIndexId());
                        index.setIndexLabel(customIndex.getIndexLabel());
                        index.setDataType(customIndex.getDataType());
                        index.setNodeType("C");

                        index.setExpression(customIndex.getExpress());
                        index.setContent(customIndex.getContent());
                        index.setIndexCode(indexCode);
                        index.setBlockCalcType(customIndex.getBlockCalc());
                        index.setWarnExpr(customIndex.getWarnExpr());
                        index.setMessageExpr(customIndex.getMessageExpr());
                        req.setCustomIndex(index);
                        if (server.enqueRequest(req)) {
                            // The reason log is skipped when any block in the batch had no result
                            // at all.
                            if (log.isDebugEnabled() && !sb.toString().contains("no idata"))
                                log.debug(sb.toString());
                        }
                    }
                }
            } catch (Exception e1) {
                // A failure on one index is logged and the loop moves on to the next index.
                log.warn("moniterIndexChangeBlockOpt fail", e1);
            }
        }
    }

    /**
     * 个股预警指标变更监控
     */
    private void monitorIndexChangesSingle() {
        // Staleness check for per-stock warning indexes, where block_calc is null or 0, whose
        // results are stored under block_id '_'. For each index and period end, each stock's
        // result time is compared with the index version, its latest report import and the
        // threshold. Stale stocks are queued in one request through setSpecifiedStocks with alias
        // "Sn0".
        PreparedStatement indexStmt = null;
        PreparedStatement chgStmt = null;
        PreparedStatement threshStmt = null;
        PreparedStatement rptStmt = null;
        // Thresholds stored under the far-future date, used when a period has no "_" threshold of
        // its own.
        BlockIndexChangeKeyCache thresh_2 = loadThresholdTimes(java.sql.Date.valueOf("4000-01-01")); // yyyy-MM-dd
        Map<Date, BlockIndexChangeKeyCache> map = new HashMap<Date, BlockIndexChangeKeyCache>();
        List<java.sql.Date> sjs = new ArrayList<java.sql.Date>();
        for (Calendar xc : this.getPeriodEnds()) {
            sjs.add(new java.sql.Date(xc.getTime().getTime()));
        }
        try {
            Timestamp now = new Timestamp(new Date().getTime());
            List<String> stocks = getStockIds();

            String indexCmd = "select index_id, index_label, data_type, content,  express,  index_code, version_time, block_calc, warn_expr, message_expr"
                    + " from stk_custom_indexs" + " where index_usage in('W','A','WA') and (block_calc is null or block_calc = 0)";
            String updateCmd = "UPDATE stk_custom_indexs SET version_time = ? WHERE index_id = ?";
            // Result times are keyed by company_id and report import times by stock_code, and both
            // maps are then looked up with the stock_id values from getStockIds.
            String queryCmd = "SELECT company_id, d.index_value_time as min_time from stk_index_data d "
                    + " WHERE d.report_mark_date = ? AND d.index_code = ? AND d.block_id = '_' ";
            String rptCmd = "SELECT stock_code, max(import_date) as imp_date from xdb_report_info dt where dt.report_end_date = ? group by stock_code";

            indexStmt = connection.prepareStatement(indexCmd);
            threshStmt = connection.prepareStatement(queryCmd);
            rptStmt = connection.prepareStatement(rptCmd);
            ResultSet rs = indexStmt.executeQuery();
            try {
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    try {
                        String indexCode = rs.getString(6);
                        // The index's last definition change; results older than this count as
                        // stale.
                        Timestamp sj = rs.getTimestamp(7); // 最近一次维护指标
                        if (sj == null) {
                            // Same handling as the block monitor: a missing version is set to now
                            // minus 1 ms and persisted right away.
                            sj = new Timestamp(now.getTime() - 1);
                            if (chgStmt == null) {
                                chgStmt = connection.prepareStatement(updateCmd);
                            }
                            chgStmt.setTimestamp(1, new Timestamp(sj.getTime()));
                            chgStmt.setString(2, rs.getString(1));
                            chgStmt.executeUpdate();
                        }

                        for (java.sql.Date m : sjs) {
                            sb.setLength(0);

                            String rptType = "GB0101";
                            String sj1 = DateUtil.toShortDate(m);
                            if (sj1.endsWith("-03-31")) {
                                rptType = "GB0501";
                            } else if (sj1.endsWith("-06-30")) {
                                rptType = "GB0301";
                            } else if (sj1.endsWith("-09-30")) {
                                rptType = "GB0701";
                            }

                            // Period threshold caches are shared across indexes within this pass,
                            // so each period is queried once.
                            BlockIndexChangeKeyCache thresh_1 = map.get(m);
                            if (thresh_1 == null) {
                                thresh_1 = loadThresholdTimes(m);
                                map.put(m, thresh_1);
                            }

                            // Per-stock thresholds are looked up only under block "_": first for
                            // the period, then far-future "_", then far-future "ALL".
                            Timestamp sj2 = thresh_1.getChangeTime("_", indexCode);
                            if (sj2 == null) {
                                sj2 = thresh_2.getChangeTime("_", indexCode);
                                if (sj2 == null)
                                    sj2 = thresh_2.getChangeTime("ALL", indexCode);
                            }

                            // Results and report imports are reloaded for every index and period;
                            // if one key has several rows, the last row read wins.
                            Map<String, Timestamp> map2 = new HashMap<String, Timestamp>(); // 个股计算结果
                            threshStmt.setDate(1, m);
                            threshStmt.setString(2, indexCode);
                            ResultSet rs3 = threshStmt.executeQuery();
                            try {
                                while (rs3.next()) {
                                    map2.put(rs3.getString(1), rs3.getTimestamp(2));
                                }
                            } finally {
                                rs3.close();
                            }

                            Map<String, Timestamp> map3 = new HashMap<String, Timestamp>(); // 个股报告例表
                            rptStmt.setDate(1, m);
                            ResultSet rs4 = rptStmt.executeQuery();
                            try {
                                while (rs4.next()) {
                                    map3.put(rs4.getString(1), rs4.getTimestamp(2));
                                }
                            } finally {
                                rs4.close();
                            }

                            List<String> blks = new ArrayList<String>();
                            for (String s : stocks) {
                                int oldLen = sb.length();
                                sb.append(indexCode).append(" ").append(DateUtil.toShortDate(m)).append(" ");
                                boolean calc = false;

                                // 需要更新情况
                                /** 1. 无计算数据 **/
                                /** 2. 阈值时间 > 计算结果时间 **/
                                /** 3. 指标定义更新时间 > 计算结果时间 **/
                                /** 4. 报告入库时间 > 计算结果时间 **/

                                Timestamp ts = map2.get(s);
                                Timestamp sj4 = map3.get(s);
                                // A stock with neither a result nor a report has nothing to
                                // calculate and is skipped.
                                if (sj4 == null && ts == null) {
                                    sb.setLength(oldLen);
                                    continue;
                                } else if (ts == null) {
                                    calc = true;
                                    sb.append(" no idata");
                                }

                                // The checks run in order and stop at the first that fires, so
                                // each due stock gets exactly one reason tag.
                                if (!calc && ts != null && sj != null && sj.compareTo(ts) > 0) {
                                    calc = true;
                                    sb.append(" index update");
                                }

                                // ts is non-null here, because a null ts already set calc and
                                // short-circuits this test.
                                if (!calc && sj4 != null && sj4.compareTo(ts) > 0) {
                                    calc = true;
                                    sb.append(" xbrl2db");
                                }

                                if (!calc && ts != null && sj2 != null && sj2.compareTo(ts) > 0) {
                                    calc = true;
                                    sb.append(" thresh");
                                }

                                // A stock with no report import that is not due is dropped, even
                                // when it has a result.
                                if (sj4 == null && !calc) {
                                    sb.setLength(oldLen);
                                    continue;
                                }

                                if (calc) {
                                    blks.add(s);
                                    sb.append(" <-- ").append(s).append(XbrlEnviroment.NewLine);
                                } else {
                                    sb.setLength(oldLen);
                                }
                            }

                            // One request per index and period lists every stale stock by
                            // stock_id.
                            if (blks.size() > 0) {
                                WarnIndexQueryRequest req = new WarnIndexQueryRequest();
                                req.setRequestTime(now);
                                req.setCalcBlock(true);
                                req.setSpecifiedStocks(blks);
                                CustomIndexInfo index = new CustomIndexInfo();
                                index.getParameters().add(new IndexParam("report_mark_date", DateUtil.toShortDate(m)));
                                index.getParameters().add(new IndexParam("reportPeriodType", "Custom"));
                                index.getParameters().add(new IndexParam("report_type", rptType));
                                index.setAlias("Sn0");
                                index.setIndexId(rs.getString(1));
                                index.setIndexLabel(rs.getString(2));
                                index.setDataType(rs.getString(3));
                                index.setNodeType("C");

                                index.setExpression(rs.getString(5));
                                index.setContent(rs.getString(4));
                                index.setIndexCode(indexCode);
                                index.setBlockCalcType(rs.getInt(8));
                                index.setWarnExpr(rs.getString(9));
                                index.setMessageExpr(rs.getString(10));
                                req.setCustomIndex(index);
                                if (server.enqueRequest(req)) {
                                    if (log.isDebugEnabled() && !sb.toString().contains("no idata"))
                                        log.debug(sb.toString());
                                }
                            }
                        }

                    } catch (Exception e1) {
                        // Per-index failures are logged so the other indexes are still checked.
                        log.warn("moniterIndexChangeSingle fail", e1);
                    }
                }
            } finally {
                // The index result set is closed before the statements are, even when the loop
                // exits with an exception.
                rs.close();
            }
        } catch (SQLException e) {
            log.warn("moniterIndexChangeSingle fail", e);
        } finally {

            if (indexStmt != null)
                try {
                    indexStmt.close();
                    indexStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (chgStmt != null)
                try {
                    chgStmt.close();
                    chgStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (rptStmt != null)
                try {
                    rptStmt.close();
                    rptStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
            if (threshStmt != null)
                try {
                    threshStmt.close();
                    threshStmt = null;
                } catch (SQLException e) {
                    log.warn("stmt close fail", e);
                }
        }
    }

    /**
     * 批量更新索引版本，触发计算
     */
    private void batchUpdateVersionTimes() {
        // On 05-01, 09-01 and 11-01, between 00:00 and 07:59, moves the version_time of
        // block-level indexes up to today's midnight, so the next monitor pass finds them newer
        // than their results and recalculates them. Because of "version_time < today", repeat runs
        // in the same window, made by the minute-long loop, change no further rows. block_calc <>
        // 0 is not true for NULL in SQL, so per-stock indexes are not touched.
        Calendar xc = Calendar.getInstance();
        xc.setTime(new Date());

        boolean nf = false;
        java.sql.Date sj = new java.sql.Date(xc.getTime().getTime());
        // substring(5) of the yyyy-mm-dd text leaves mm-dd, e.g. "2024-05-01" becomes "05-01".
        String s = sj.toString().substring(5);
        if ("05-01".equals(s) || "09-01".equals(s) || "11-01".equals(s))
            nf = true;
        if (!nf)
            return;
        // Hours 0 to 7 pass, so the update is limited to the early-morning window.
        if (xc.get(Calendar.HOUR_OF_DAY) > 7)
            return;

        PreparedStatement chgStmt = null;
        try {
            String updateCmd = "update stk_custom_indexs set version_time = ? where block_calc <> 0 and version_time < ?";
            // Rebuilding the date from its text drops the time of day, giving midnight; e.g. 03:20
            // on 2024-05-01 becomes 2024-05-01 00:00.
            java.sql.Date sj2 = java.sql.Date.valueOf(sj.toString());
            chgStmt = connection.prepareStatement(updateCmd);
            chgStmt.setDate(1, sj2);
            chgStmt.setDate(2, sj2);
            chgStmt.executeUpdate();
            log.info("batchUpdate report complete");
        } catch (SQLException e) {
            log.warn("batchUpdate report fail.", e);
        } finally {
            if (chgStmt != null)
                try {
                    chgStmt.close();
                    chgStmt = null;
                } catch (SQLException e) {
                }
        }
    }

    /**
     * Thread body. It names the thread and loops until close() is called: it ensures a connection,
     * runs one full pass and then waits a minute. An interrupt during a sleep ends the loop, and
     * the connection is closed on the way out.
     */
    @Override
    public void run() {
        Thread.currentThread().setName("WARN-CALC");
        connect();

        try {
            while (!closed) {

                // Without a connection it tries to open one; otherwise getConnection validates the
                // held connection and replaces it if the probe fails.
                if (connection == null)
                    connect();
                else
                    getConnection();
                // With no connection it waits two minutes, plus the one-minute sleep below, so a
                // retry comes about three minutes later.
                if (connection == null)
                    Thread.sleep(2 * 60 * 1000);
                if (connection != null) {
                    // The batch version update runs first, so the monitors in the same pass
                    // already see the new version times.
                    batchUpdateVersionTimes();
                    monitorIndexChangesOpt();
                    monitorIndexChangesSingle();
                }
                Thread.sleep(60 * 1000);
            }
        } catch (InterruptedException e) {
            // Reached when the thread is interrupted during a sleep; the finally block still
            // closes the connection.
            log.warn("Stop warn-calc");
        } finally {
            closeConnection();
        }
    }

    /**
     * Only sets the flag; the loop stops after its current pass and sleep finish, and the thread
     * is not interrupted.
     */
    @Override
    public void close() throws IOException {
        this.closed = true;
    }
}
