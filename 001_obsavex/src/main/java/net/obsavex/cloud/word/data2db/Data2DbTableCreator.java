/*
 * Creates a template's data tables from its table mapping and records them in catalogue tables.
 * createTable loads the mapping from the given file's directory, builds a ConfigTable per mapped
 * table with fixed leading columns followed by virtual and mapped columns, and hands each to
 * XdbSync. It may then replace the template's control records, and calls saveCrTabelCatInfo, which
 * rewrites sp_template, cr_table_cat and cr_table_columns rows in one transaction, retries
 * statement by statement through saveTableCatRowsFallback on failure, and then saves drop-down
 * options. Each catalogue method opens its own JDBC connection from the settings held on the
 * XdbConnection.
 */
package net.obsavex.cloud.word.data2db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrTemplateControl;
import net.obsavex.cloud.word.service.report.TemplateControlServiceI;
import net.obsavex.xbrl.db.storage.ConfigColumn;
import net.obsavex.xbrl.db.storage.ConfigTable;
import net.obsavex.xbrl.db.storage.XdbConnection;
import net.obsavex.xbrl.db.storage.XdbSync;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.template.XmtOption;
import org.xbrl.word.template.XmtSelect;

public class Data2DbTableCreator {
    /**
     * Column types for the fixed FILE_ID, ORDER_BY_ and MODIFY_DATE columns that createTable
     * appends after the base columns.
     */
    protected static final String _reportIdDataType = "VARCHAR2(40)";
    protected static final String _orderDataType = "NUMBER(20,0)";
    protected static final String _modifyDateType = "DATE";
    private static final Logger logger = LoggerFactory.getLogger(Data2DbTableCreator.class);
    /**
     * Each row is {column name, column comment, data type}; createTable reads index 0 as name, 2
     * as type and 1 as comment, so the order inside a row must be kept. These seven columns open
     * every generated table, ahead of FILE_ID, ORDER_BY_ and MODIFY_DATE.
     */
    private static String[][] baseColumns = new String[][] {
            { "REPORT_ID", "报告ID", "BIGINT(20)" },
            { "STOCK_ID", "基金代码", "VARCHAR2(30)" },
            { "REPORT_YEAR", "定期报告所属年度", "VARCHAR2(4)" },
            { "REPORT_TYPE", "报告类型", "VARCHAR2(30)" },
            { "DATA_SOURCE_NAME", "数据来源名称", "VARCHAR2(30)" },
            { "REPORT_MARK_DATE", "报告期截止日", "DATE" },
            { "ANNOUNCEMENT_DATE", "数据公布日", "DATE" } };

    /**
     * Creates or updates the data tables for one template. Returns without doing anything when
     * normalFile does not exist, or when the mapping yields no tables. Exceptions from loading the
     * mapping, from XdbSync or from the control service propagate to the caller, while JDBC
     * failures in the catalogue work are caught inside saveCrTabelCatInfo.
     */
    public static void createTable(String normalFile, String templateId,
            TemplateControlServiceI controlService) throws Exception {
        File nf = new File(normalFile);
        if (!nf.exists()) {
            return;
        }
        // wdir always ends with the platform separator, e.g. a file /work/t1/normal.xml on a
        // Unix-like system gives /work/t1/.
        String wdir = nf.getParent().toString()+File.separator;
        // 数据库存储
        boolean isDbStorage = Data2DbProcessor.isDbStorage(wdir);
        // When the directory is not set up for database storage, only the xdb configuration is
        // written; table creation continues only if the directory also asks for controls to be
        // saved, so isDbStorage may be false later even though tables are created.
        if (!isDbStorage) {
            Data2DbXdbCreator.createXdbConfig(normalFile, templateId, controlService);
            if (!Data2DbProcessor.isSaveControl(wdir)) {
                return;
            }
        }
        Data2DbMapping mapping = new Data2DbMapping();
        mapping.load(wdir, controlService);
        // An empty mapping means no tables, no control records and no catalogue rows are written.
        if (mapping.getTableList().size() == 0) {
            return;
        }
        XdbConnection xdbConn = new XdbConnection();
        // Generated tables use ID_ as their id column and are not required to carry a report id
        // column.
        xdbConn.setIdColumn("ID_");
        xdbConn.setReportIdNecessary(false);
        Map<String, String> configs = SystemConfig.getConfigValues();
        String vchar = configs.get("xdb.varchar_length_in_byte");
        // Only the exact string "true" turns byte-length semantics on; any other present value
        // turns them off, and an absent key leaves the XdbConnection default.
        if (vchar != null) {
            xdbConn.setVarcharLengthInByte("true".equals(vchar));
        }

        String varcharScaleStr = configs.get("xdb.varchar_auto_scale");
        if (varcharScaleStr != null) {
            // A value that is not an integer, such as "2x", is silently ignored and the default
            // scale is kept.
            try {
                xdbConn.setVarcharAutoScale(Integer.valueOf(varcharScaleStr));
            } catch (Exception e) {
            }
        }

        // The same JDBC settings are later read back by the catalogue methods to open their own
        // connections through DriverManager.
        xdbConn.setDriverClass(configs.get("jdbc.driverClassName"));
        xdbConn.setUrl(configs.get("jdbc.url"));
        xdbConn.setUserName(configs.get("jdbc.username"));
        xdbConn.setPassword(configs.get("jdbc.password"));
        xdbConn.setXdbSchema(configs.get("xdb.schema"));

        XdbSync sync = xdbConn.createSync();
        // Column order in each ConfigTable is fixed: seven base columns, FILE_ID, ORDER_BY_,
        // MODIFY_DATE, then the table's virtual columns, then its mapped columns; a table with 2
        // virtual and 5 mapped columns thus gets 17 columns.
        for (Data2DbTable table : mapping.getTableList()) {
            ConfigTable ct = new ConfigTable();
            ct.setTableName(table.getName());
            ct.setTableComment(table.getComment());
            List<ConfigColumn> fs = ct.getColumns();
            for (int i = 0; i < baseColumns.length; i++) {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName(baseColumns[i][0]);
                cc.setDataType(baseColumns[i][2]);
                cc.setColumnComment(baseColumns[i][1]);
            }
            {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName("FILE_ID");
                cc.setDataType(_reportIdDataType);
                cc.setColumnComment("实际报告ID");
                // FILE_ID, ORDER_BY_ and every virtual column are given the same index key group
                // "report"; MODIFY_DATE, the base columns and the mapped columns get none.
                cc.setIndexKeyGroup("report");
            }
            {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName("ORDER_BY_");
                cc.setDataType(_orderDataType);
                cc.setColumnComment("排序");
                cc.setIndexKeyGroup("report");
            }
            {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName("MODIFY_DATE");
                cc.setDataType(_modifyDateType);
                cc.setColumnComment("记录修改时间");
            }

            for (Data2DbTable.VirtualColumn vc : table.getVirtualColumns()) {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName(vc.name);
                cc.setDataType(vc.type);
                cc.setColumnComment(vc.comment);
                cc.setIndexKeyGroup("report");
            }
            for (Data2DbColumn dc : table.getColumns()) {
                ConfigColumn cc = new ConfigColumn();
                fs.add(cc);
                cc.setColumnName(dc.getName());
                cc.setDataType(dc.getDataType());
                cc.setColumnComment(dc.getComment());
            }

            // Each table is synchronised before the next ConfigTable is built, so an exception
            // here stops the loop and skips control and catalogue saving for the whole template.
            sync.syncTable(ct, fs, null);
        }
        // 保存控件映射信息
        if (SystemConfig.getInstance().getBoolean("template.install.save.control", true)) {
            List<CrTemplateControl> controls = new ArrayList<>();
            int order = 1;
            for (Data2DbTable table : mapping.getTableList()) {
                for (Data2DbColumn column : table.getColumns()) {
                    CrTemplateControl crc = new CrTemplateControl();
                    crc.setTagId(column.getMap());
                    crc.setControlId(column.getMap());
                    crc.setTemplateId(templateId);
                    crc.setControlCaption(column.getComment());
                    crc.setControlOrder(order++);
                    crc.setColumnName(column.getName());
                    crc.setTableName(table.getName());
                    crc.setControlConcept(column.getConcept());
                    crc.setPageId(table.getPageId());
                    controls.add(crc);
                }
            }
            // The whole list for the template is handed over in one call, even when it is empty.
            controlService.updateTemplateControls(templateId, controls);
        }
        // Runs after the tables exist, whether or not controls were saved.
        saveCrTabelCatInfo(mapping, xdbConn, templateId, isDbStorage);
        sync = null;
    }

    /**
     * Writes the template's db_storage flag into cr_template, but only if information_schema shows
     * that column exists, so databases without it are left untouched. Commits on the given
     * connection right after the update; inside saveCrTabelCatInfo this happens before any
     * deletion, so the flag stays even if the later catalogue work is rolled back. Any
     * SQLException is swallowed and the caller carries on.
     */
    private static void updateDbStorageFlag(Connection conn, String stId, boolean isDbStorage) {
        int count = 0;
        {
            PreparedStatement pst = null;
            try {
                // 查询列是否存在
                pst = conn.prepareStatement(
                        "SELECT COUNT(1) FROM information_schema.COLUMNS WHERE table_name = 'cr_template' "
                                + " AND column_name='db_storage'");
                ResultSet rs = pst.executeQuery();
                if (rs.next()) {
                    // count is reduced to 0 or 1; only whether the column exists matters.
                    count = rs.getInt(1) > 0 ? 1 : 0;
                }
                pst.close();

                // 如果列存在，则更新
                if (count != 0) {
                    pst = conn.prepareStatement("update cr_template set db_storage=? WHERE template_id = ?");
                    pst.setBoolean(1, isDbStorage);
                    pst.setString(2, stId);
                    pst.execute();
                    pst.close();
                    conn.commit();
                }
                // Both statements were already closed above, so clearing pst keeps the finally
                // block from closing one again.
                pst = null;

            } catch (SQLException e) {
            } finally {
                if (pst != null) {
                    try {
                        pst.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Rewrites the catalogue rows of one template inside one transaction: delete the old generated
     * rows, insert one sp_template and one cr_table_cat row per distinct table name, then one
     * cr_table_columns row per distinct table and column pair. On any exception the transaction is
     * rolled back and saveTableCatRowsFallback repeats the work statement by statement; select
     * options are saved afterwards in either case.
     */
    public static void saveCrTabelCatInfo(Data2DbMapping tableMapping, XdbConnection xdbConn, String templateId,
            boolean isDbStorage) {
        boolean success = true;
        Connection con = null;
        PreparedStatement pst = null;
        List<Data2DbTable> tables = tableMapping.getTableList();
        try {
            Class.forName(xdbConn.getDriverClass());
            con = DriverManager.getConnection(xdbConn.getUrl(), xdbConn.getUserName(), xdbConn.getPassword());
            con.setAutoCommit(false);
            // This call commits on its own, before the deletions below.
            updateDbStorageFlag(con, templateId, isDbStorage);

            // 清除冗余数据
            pst = con.prepareStatement(
                    "DELETE FROM cr_table_columns WHERE cat_id IN (SELECT wk_id FROM sp_template WHERE template_id = ? and create_user IS NULL)");
            pst.setString(1, templateId);
            pst.execute();
            pst.close();

            pst = con.prepareStatement(
                    "DELETE FROM cr_table_cat WHERE id IN (SELECT wk_id FROM sp_template WHERE template_id = ? and create_user IS NULL)");
            pst.setString(1, templateId);
            pst.execute();
            pst.close();

            pst = con.prepareStatement("DELETE FROM sp_template WHERE template_id = ? and create_user IS NULL");
            pst.setString(1, templateId);
            pst.execute();
            pst.close();
            // 保存模板
            {
                // Duplicate table names in the mapping yield a single row and the first occurrence
                // wins. The key is templateId.tableName, e.g. T1 and FUND_A give T1.FUND_A, which
                // is also the cr_table_cat id and the cat_id of its columns. A null comment falls
                // back to the table name.
                Set<String> has = new HashSet<>();
                pst = con.prepareStatement(insertTemplateSql);
                for (Data2DbTable table : tables) {
                    if (!has.add(table.getName())) {
                        continue;
                    }
                    int index = 1;
                    pst.setString(index++, templateId + "." + table.getName());
                    pst.setString(index++, templateId);
                    pst.setString(index++, table.getComment() == null ? table.getName() : table.getComment());
                    pst.addBatch();
                }
                pst.executeBatch();
                pst.close();
            }
            // 保存表
            {
                Set<String> has = new HashSet<>();
                // Same key, name fallback and duplicate skipping as the sp_template rows, plus the
                // table's page id as pid.
                pst = con.prepareStatement(insertTableCatSql);
                for (Data2DbTable table : tables) {
                    if (!has.add(table.getName())) {
                        continue;
                    }
                    int index = 1;
                    pst.setString(index++, templateId + "." + table.getName());
                    pst.setString(index++, table.getName());
                    pst.setString(index++, table.getComment() == null ? table.getName() : table.getComment());
                    pst.setString(index++, table.getPageId());
                    pst.addBatch();
                }
                pst.executeBatch();
                pst.close();
            }

            // 保存字段
            {
                // Column ids are templateId.tableName_order, and order keeps counting across
                // tables here: if FUND_A gets columns 1 to 3, the first column of FUND_B gets id
                // T1.FUND_B_4 and column_order 4. Skipped duplicates do not use up a number.
                Set<String> has = new HashSet<>();
                pst = con.prepareStatement(insertTableColumnsSql);
                int order = 1;
                for (Data2DbTable table : tables) {
                    // Virtual columns come first within each table, as in the generated table, and
                    // never carry a select option or custom flag.
                    for (Data2DbTable.VirtualColumn vc : table.getVirtualColumns()) {
                        if (!has.add(table.getName() + "." + vc.name)) {
                            continue;
                        }
                        int index = 1;
                        pst.setString(index++, templateId + "." + table.getName() + "_" + String.valueOf(order));// id
                        pst.setString(index++, templateId + "." + table.getName());// cat_id
                        pst.setString(index++, vc.name);// column_name
                        pst.setInt(index++, order);// column_order
                        pst.setString(index++, cleanText(vc.comment));// namez
                        pst.setString(index++, toSimpleDataType(vc.type));// data_type
                        pst.setString(index++, null);// custom_option
                        pst.setString(index++, null);// custom
                        pst.addBatch();
                        order++;
                    }
                    for (Data2DbColumn dc : table.getColumns()) {
                        if (!has.add(table.getName() + "." + dc.getName())) {
                            continue;
                        }
                        int index = 1;
                        pst.setString(index++, templateId + "." + table.getName() + "_" + String.valueOf(order));// id
                        pst.setString(index++, templateId + "." + table.getName());// cat_id
                        pst.setString(index++, dc.getName());// column_name
                        pst.setInt(index++, order);// column_order
                        pst.setString(index++, cleanText(dc.getComment()));// namez
                        pst.setString(index++, toSimpleDataType(dc.getDataType()));// data_type

                        // An empty or null select option is stored as SQL NULL.
                        String customOption = dc.getSelectOption();
                        if (StringUtils.isEmpty(customOption)) {
                            pst.setString(index++, null);// custom_option
                        } else {
                            pst.setString(index++, customOption);// custom_option
                        }

                        // Encoded columns are marked with "encrypt" in the custom column.
                        if (dc.isEncode()) {
                            pst.setString(index++, "encrypt");// custom
                        } else {
                            pst.setString(index++, null);// custom
                        }

                        pst.addBatch();
                        order++;
                    }
                }
                pst.executeBatch();
                pst.close();
            }

            // 完成
            pst = null;
            // The commit covers all deletions and inserts; clearing con afterwards tells the
            // finally block there is nothing left to roll back.
            con.commit();
            con.close();
            con = null;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (Exception e2) {
                }
            }
            if (con != null) {
                try {
                    con.rollback();
                    con.close();
                } catch (Exception e2) {
                }
            }
        }

        // The fallback reruns everything on a new connection, including the deletions.
        if (!success) {
            saveTableCatRowsFallback(tables, xdbConn, templateId);
        }
        // Select options are saved even when both the batch and the fallback attempt failed.
        saveSelectOptions(tableMapping, xdbConn, templateId);
    }

    /**
     * Replaces all cr_template_select rows of the template with the options of the mapping's
     * primary-key selects. The virtual table name is "vpk" followed by the template id, e.g. vpkT1
     * for T1, and is passed to the mapping before being written on every row. Nothing is done when
     * the mapping returns no selects; errors are printed and the transaction rolled back.
     */
    private static void saveSelectOptions(Data2DbMapping mapping, XdbConnection xdbConn, String stId) {
        // 保存选择项
        String cat_id = "vpk" + stId;
        Map<String, XmtSelect> pks = mapping.getAndUpdatePKSelectOptions(cat_id);
        if (pks == null || pks.size() == 0) {
            return;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            Class.forName(xdbConn.getDriverClass());
            conn = DriverManager.getConnection(xdbConn.getUrl(), xdbConn.getUserName(), xdbConn.getPassword());
            conn.setAutoCommit(false);
            // If cr_template_select is missing, an error is logged and the method returns; the
            // finally block then rolls back and closes the still open connection.
            if (!isTableExists(conn, "cr_template_select")) {
                logger.error("下拉框信息未存储，cr_template_select表不存在。");
                return;
            }
            // 先删除
            pst = conn.prepareStatement("DELETE FROM cr_template_select WHERE template_id = ?");
            pst.setString(1, stId);
            pst.execute();
            pst.close();
            // 再插入
            pst = conn.prepareStatement(insertTemplateSelectSql);
            // Each map key is written as the virtual column of every option of its select.
            for (Iterator<String> iterator = pks.keySet().iterator(); iterator.hasNext();) {
                String pk = iterator.next();
                XmtSelect select = pks.get(pk);
                // option_order restarts at 1 for each select, following the order of its option
                // list.
                int seq = 1;
                // The double cast views the raw option list as XmtOption elements.
                for (XmtOption op : (List<XmtOption>) (List) select.getOptions()) {
                    pst.setString(1, select.getId());
                    pst.setString(2, stId);
                    pst.setString(3, cat_id);
                    pst.setString(4, pk);
                    pst.setString(5, op.getValue()); // option_value
                    pst.setString(6, op.getText()); // option_text
                    pst.setString(7, op.getParentValue()); // option_parent
                    pst.setInt(8, seq++); // option_order
                    pst.addBatch();
                }
            }
            // All selects go in one batch, so the deletion above and every insert are committed
            // together or rolled back together.
            pst.executeBatch();
            pst.close();
            pst = null;
            conn.commit();
            conn.close();
            conn = null;
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (Exception e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.rollback();
                    conn.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Reports whether information_schema lists at least one column for a table of that name,
     * without filtering by schema. Any error, including a failed query, is reported as false.
     */
    public static boolean isTableExists(Connection conn, String tableName) {
        PreparedStatement pst = null;
        try {
            pst = conn.prepareStatement(
                    "SELECT COUNT(1) FROM information_schema.COLUMNS WHERE table_name = ?");
            pst.setString(1, tableName);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        } catch (Exception e1) {
            return false;
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Second attempt used after the batched save fails: the same deletions and inserts in one
     * transaction, but each insert is executed on its own. SQL holds the current statement text
     * and DEBUG a description of the current row, both printed on failure, so the output shows
     * which statement and row were reached. It neither saves select options nor touches the
     * db_storage flag.
     */
    static void saveTableCatRowsFallback(List<Data2DbTable> tables, XdbConnection xdbConn, String stId) {
        Connection con = null;
        PreparedStatement pst = null;
        String SQL = null;
        String DEBUG = null;
        try {
            Class.forName(xdbConn.getDriverClass());
            con = DriverManager.getConnection(xdbConn.getUrl(), xdbConn.getUserName(), xdbConn.getPassword());
            con.setAutoCommit(false);
            // 清除冗余数据
            pst = con.prepareStatement(
                    "DELETE FROM cr_table_columns WHERE cat_id IN (SELECT wk_id FROM sp_template WHERE template_id = ? and create_user IS NULL)");
            pst.setString(1, stId);
            pst.execute();
            pst.close();

            pst = con.prepareStatement(
                    "DELETE FROM cr_table_cat WHERE id IN (SELECT wk_id FROM sp_template WHERE template_id = ? and create_user IS NULL)");
            pst.setString(1, stId);
            pst.execute();
            pst.close();

            pst = con.prepareStatement("DELETE FROM sp_template WHERE template_id = ? and create_user IS NULL");
            pst.setString(1, stId);
            pst.execute();
            pst.close();
            // 保存模板
            {
                Set<String> has = new HashSet<>();
                pst = con.prepareStatement(insertTemplateSql);
                SQL = insertTemplateSql;
                for (Data2DbTable table : tables) {
                    if (!has.add(table.getName())) {
                        continue;
                    }
                    int index = 1;
                    pst.setString(index++, stId + "." + table.getName());
                    pst.setString(index++, stId);
                    pst.setString(index++, table.getComment() == null ? table.getName() : table.getComment());
                    DEBUG = stId + " " + (table.getComment() == null ? table.getName() : table.getComment());
                    pst.execute();
                }
                pst.close();
            }
            // 保存表
            {
                Set<String> has = new HashSet<>();
                pst = con.prepareStatement(insertTableCatSql);
                SQL = insertTableCatSql;
                for (Data2DbTable table : tables) {
                    if (!has.add(table.getName())) {
                        continue;
                    }
                    int index = 1;
                    pst.setString(index++, stId + "." + table.getName());
                    pst.setString(index++, table.getName());
                    pst.setString(index++, table.getComment() == null ? table.getName() : table.getComment());
                    pst.setString(index++, table.getPageId());
                    DEBUG = stId + "." + table.getName() + (table.getComment() == null ? table.getName() : table.getComment()) + " " + table.getPageId();
                    pst.execute();
                }
                pst.executeBatch();
                pst.close();
            }
            // 保存字段
            {
                Set<String> has = new HashSet<>();
                pst = con.prepareStatement(insertTableColumnsSql);
                SQL = insertTableColumnsSql;
                for (Data2DbTable table : tables) {
                    // column_order restarts for each table
                    int order = 1;
                    for (Data2DbTable.VirtualColumn vc : table.getVirtualColumns()) {
                        if (!has.add(table.getName() + "." + vc.name)) {
                            continue;
                        }
                        int index = 1;
                        // With order restarting per table, the ids here run T1.FUND_A_1,
                        // T1.FUND_A_2 and then T1.FUND_B_1, unlike the batched save where
                        // numbering continues across tables.
                        pst.setString(index++, stId + "." + table.getName() + "_" + String.valueOf(order));// id
                        pst.setString(index++, stId + "." + table.getName());// cat_id
                        pst.setString(index++, vc.name);// column_name
                        pst.setInt(index++, order);// column_order
                        pst.setString(index++, cleanText(vc.comment));// namez
                        pst.setString(index++, toSimpleDataType(vc.type));// data_type
                        pst.setString(index++, null);// custom_option
                        pst.setString(index++, null);// custom
                        DEBUG = stId + "." + table.getName() + "." + vc.name + " " + cleanText(vc.comment);
                        pst.execute();
                        order++;
                    }
                    for (Data2DbColumn dc : table.getColumns()) {
                        if (!has.add(table.getName() + "." + dc.getName())) {
                            continue;
                        }
                        int index = 1;
                        pst.setString(index++, stId + "." + table.getName() + "_" + String.valueOf(order));// id
                        pst.setString(index++, stId + "." + table.getName());// cat_id
                        pst.setString(index++, dc.getName());// column_name
                        pst.setInt(index++, order);// column_order
                        pst.setString(index++, cleanText(dc.getComment()));// namez
                        pst.setString(index++, toSimpleDataType(dc.getDataType()));// data_type

                        String customOption = dc.getSelectOption();
                        if (StringUtils.isEmpty(customOption)) {
                            pst.setString(index++, null);// custom_option
                        } else {
                            pst.setString(index++, customOption);// custom_option
                        }

                        if (dc.isEncode()) {
                            pst.setString(index++, "encrypt");// custom
                        } else {
                            pst.setString(index++, null);// custom
                        }

                        DEBUG = stId + "." + table.getName() + "." + dc.getName() + " " + cleanText(dc.getComment());
                        pst.execute();
                        order++;
                    }
                }
                pst.executeBatch();
                pst.close();
            }

            // 完成
            pst = null;
            con.commit();
            con.close();
            con = null;
        } catch (Exception e) {
            // Prints the statement text and the last row description set before the failure; all
            // work of this attempt is then rolled back in the finally block.
            System.out.println(SQL);
            System.out.println(DEBUG);
            e.printStackTrace();
        } finally {
            if (pst != null) {
                try {
                    pst.close();
                } catch (Exception e1) {
                }
            }
            if (con != null) {
                try {
                    con.rollback();
                    con.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Returns the text unchanged; every comment written to namez passes through here.
     */
    private static String cleanText(String text) {
        return text;
    }

    /**
     * Maps a column type to the catalogue's coarse data_type by substring after upper-casing:
     * NUMBER(20,0) gives decimal, DATE or datetime gives date, and anything else, including
     * VARCHAR2(30) and BIGINT(20), gives string. NUMBER is tested first, so a type containing both
     * words becomes decimal. Null stays null.
     */
    private static String toSimpleDataType(String dataType) {
        if (dataType == null) {
            return null;
        }
        dataType = dataType.toUpperCase();
        if (dataType.indexOf("NUMBER") >= 0) {
            return "decimal";
        } else if (dataType.indexOf("DATE") >= 0) {
            return "date";
        }
        return "string";
    }

    /**
     * The placeholder order of each statement must match the setter order used in
     * saveCrTabelCatInfo and saveTableCatRowsFallback; insertTemplateSelectSql is filled by
     * position in saveSelectOptions.
     */
    private static String insertTemplateSql = "INSERT INTO sp_template(wk_id,template_id,name) VALUES (?,?,?)";
    private static String insertTableCatSql = "INSERT INTO cr_table_cat(id,tablenamee,tablenamez,pid) VALUES (?,?,?,?)";
    private static String insertTableColumnsSql = "INSERT INTO cr_table_columns(id,cat_id,column_name,column_order,namez,data_type, custom_option, custom) VALUES(?,?,?,?,?,?,?,?)";
    private static String insertTemplateSelectSql = "INSERT INTO cr_template_select(select_id,template_id,virtual_table,virtual_column,option_value,option_text,option_parent, option_order) VALUES(?,?,?,?,?,?,?,?)";
}
