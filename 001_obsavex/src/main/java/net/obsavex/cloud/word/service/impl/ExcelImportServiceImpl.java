/*
 * Imports an XLSX workbook into the tables named at the top of each sheet, over one JDBC
 * connection handed to ExcelImportWork through doWork. The work first loads the existing
 * catalogue, dictionary and parameter ids into caches. It then reads each sheet's header rows and
 * turns every data row into a column-to-value map. The caches decide whether a row becomes a
 * batched INSERT or an UPDATE keyed on the sheet's match columns. SQL text and statements are
 * built once per table and reused, batches are flushed every 1000 rows and after each sheet, and
 * an SQLException rolls the connection back.
 */
package net.obsavex.cloud.word.service.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.model.xdb.StkIndexParameter;
import net.obsavex.cloud.word.service.ExcelImportServiceI;
import net.obsavex.cloud.word.service.IndexCatServiceI;
import net.obsavex.cloud.word.service.IndexDictServiceI;
import net.obsavex.cloud.word.service.IndexParameterServiceI;
import net.obsavex.cloud.word.util.PoiUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.utils.BaseRange;
import org.xbrl.word.utils.RangeUtils;

/**
 * Excel导入
 */
@Service
public class ExcelImportServiceImpl extends BaseServiceImpl<Object> implements ExcelImportServiceI {
    private static final Logger log = LoggerFactory.getLogger(ExcelImportServiceImpl.class);
    @Autowired
    private BaseDaoI baseDao;
    @Autowired
    private IndexParameterServiceI indexParameterService;
    @Autowired
    private IndexCatServiceI indexCatService;
    @Autowired
    private IndexDictServiceI indexDictService;
    /**
     * Shared by every readCellText call; it formats cell values as text together with the fixed
     * evaluator below.
     */
    DataFormatter dataFormatter = new DataFormatter();
    //公式计算器
    private static final FormulaEvaluator formulaEvaluator = new FormulaEvaluator() {
        /**
         * Should be called whenever there are changes to input cells in the evaluated
         * workbook
         */
        public void clearAllCachedResultValues() {
        }

        public void notifySetFormula(Cell cell) {
        }

        public void notifyDeleteCell(Cell cell) {
        }

        public void notifyUpdateCell(Cell cell) {
        }

        // This evaluator computes nothing itself: evaluate and evaluateInCell return null, while
        // evaluateFormulaCell reports the result type cached in the file, so formula cells are
        // read from their stored results.
        public CellValue evaluate(Cell cell) {
            return null;
        }

        public Cell evaluateInCell(Cell cell) {
            return null;
        }

        public void evaluateAll() {
        }

        // Returns the cell's cached formula result type instead of recalculating, so the type
        // always reflects the last value saved in the workbook.
        public int evaluateFormulaCell(Cell cell) {
            return cell.getCachedFormulaResultType();
        }

        @Override
        public void setDebugEvaluationOutputForNextEval(boolean arg0) {

        }

        @Override
        public void setIgnoreMissingWorkbooks(boolean arg0) {

        }

        @Override
        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> arg0) {

        }

        @Override
        public CellType evaluateFormulaCellEnum(Cell arg0) {
            return arg0.getCachedFormulaResultTypeEnum();
        }
    };

    /**
     * Holds all per-import state: the id caches seeded from the database, the generated SQL per
     * table and the open statements. execute clears them first, so each run starts again from the
     * current database contents.
     */
    private class ExcelImportWork implements Work {
        /**
         * Cache key for the catalogue-to-parameter link statement; it starts with "INSERT_" like
         * the table inserts, so executeBatches has to exclude it by name in order to run it last.
         */
        final String statementKey = "INSERT_STK_INDEX_CAT_PARAMETER_MAP_PSTM";
        XSSFWorkbook workbook = null;
        //cat_id=StkIndexCat
        Map<String, StkIndexCat> catCache = new HashMap<>(3000);
        //index_id=StkIndexDict
        Map<String, StkIndexDict> dictCache = new HashMap<>(20000);
        //parameter_id=StkIndexParameter
        Map<String, StkIndexParameter> parameterCache = new HashMap<>(30);
        //<tableName,sql>
        Map<String, String> sqlCache = new HashMap<>();
        //<表名,statement>
        Map<String, PreparedStatement> statementCache = new HashMap<>();

        public ExcelImportWork(XSSFWorkbook workbook) {
            this.workbook = workbook;
        }

        @Override
        public void execute(Connection connection) throws SQLException {
            int maxclo = 0;
            String excludeHead = "";
            String createDate = "";
            String deleteSql = "";
            String insertSql = "";
            int increase = 1;
            PreparedStatement ps = null;
            ResultSet rs = null;
            // Clearing here means a reused work object never carries ids or statements from an
            // earlier run.
            catCache.clear();
            dictCache.clear();
            parameterCache.clear();
            sqlCache.clear();
            statementCache.clear();
            try {
                // Every existing catalogue id goes into catCache; isDuplicate uses it to turn a
                // sheet row into an update, and resolveReference and resolveDictReference use it
                // to check PID and CAT_ID values. Lookups use lowercased sheet text, so only ids
                // stored in lower case match.
                ps = connection.prepareStatement("select CAT_ID as catId from STK_INDEX_CAT ");
                rs = ps.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        String catId = rs.getString("catId");
                        StkIndexCat catObj = new StkIndexCat();
                        catObj.setCatId(catId);
                        //catCache
                        catCache.put(catId, catObj);
                    }
                }
            } finally {
                closeResource(rs);
                closeResource(ps);
            }
            try {
                // The dictionary parent id is kept in the catId field; only the keys of dictCache
                // and the index id are read later.
                ps = connection.prepareStatement("select INDEX_ID as indexId, PID as pid from STK_INDEX_DICT ");
                rs = ps.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        String indexId = rs.getString("indexId");
                        String pid = rs.getString("pid");
                        StkIndexDict tmpObj = new StkIndexDict();
                        tmpObj.setCatId(pid);
                        tmpObj.setIndexId(indexId);
                        //dictCache
                        dictCache.put(indexId, tmpObj);
                    }
                }
            } finally {
                closeResource(rs);
                closeResource(ps);
            }
            try {
                // The cache value matters little here: isDuplicate only checks whether a parameter
                // id key is present.
                ps = connection.prepareStatement("select ID as id from STK_INDEX_PARAMETERS ");
                rs = ps.executeQuery();
                if (rs != null) {
                    while (rs.next()) {
                        String id = rs.getString("id");
                        StkIndexParameter parameterObj = new StkIndexParameter();
                        parameterObj.setId(id);
                        //parameterCache
                        parameterCache.put(id, parameterObj);
                    }
                }
            } finally {
                closeResource(rs);
                closeResource(ps);
            }
            log.info("load database data.");
            // The whole link table is deleted when the workbook has a catalogue sheet, so it ends
            // up holding only the pairs listed in INDEX_PARAMS cells of this workbook.
            deleteSql = "DELETE FROM STK_INDEX_CAT_PARAMETER_MAP";
            insertSql = "insert into STK_INDEX_CAT_PARAMETER_MAP (index_cat_id, parameter_id) values (?,?)";
            Statement stmt = null;
            try {
                // 列名
                LinkedHashMap<Integer, String> colNames = new LinkedHashMap<>();
                //字段类型
                LinkedHashMap<Integer, String> colTypes = new LinkedHashMap<>();
                // 列值
                LinkedHashMap<String, Object> colValues = new LinkedHashMap<>();
                StringBuffer sb = new StringBuffer();
                // The link insert is prepared before any sheet is read, so INDEX_PARAMS cells can
                // add batch rows to it from any catalogue sheet.
                PreparedStatement pstm = connection.prepareStatement(insertSql);
                statementCache.put(statementKey, pstm);
                //读取sheet
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    XSSFSheet sheet = workbook.getSheetAt(i);
                    // A sheet with no first row has no table name and is skipped entirely.
                    if (sheet.getRow(0) == null) {
                        continue;
                    }
                    //sheetIndex
                    String sheetIndex = PoiUtil.getCellValue(sheet.getRow(0).getCell(0));
                    // deleteSql is set to null after the first catalogue sheet, so the link table
                    // is emptied at most once per import even when several catalogue sheets
                    // appear.
                    if ("STK_INDEX_CAT".equalsIgnoreCase(sheetIndex) && deleteSql != null) {
                        PreparedStatement uPs = connection.prepareStatement(deleteSql);
                        uPs.executeUpdate();
                        uPs.close();
                        deleteSql = null;
                    }
                    // 第1行第3列为主键列名
                    String pk = PoiUtil.getCellValue(sheet.getRow(0).getCell(2)) != null ? PoiUtil.getCellValue(sheet.getRow(0).getCell(2)).toLowerCase() : null;
                    // 第1行第5列为判断重复的键列，多个用|隔开
                    String pks = PoiUtil.getCellValue(sheet.getRow(0).getCell(4)) != null ? PoiUtil.getCellValue(sheet.getRow(0).getCell(4)).toLowerCase() : "";
                    //第3行读取列名 第4行读取列类型
                    readHeaderRow(sheet.getRow(2), colNames);
                    // Any sheet that has a first row must also have rows 2 and 3, because both are
                    // read here and row 2 also sets the column count.
                    readHeaderRow(sheet.getRow(3), colTypes);
                    maxclo = sheet.getRow(2).getLastCellNum();
                    int count = 0;
                    //第5行开始读取数据
                    for (int rowInt = 4; rowInt <= sheet.getLastRowNum(); rowInt++) {
                        Row row = sheet.getRow(rowInt);
                        if (row == null) {
                            continue;
                        }
                        sb.setLength(0);
                        //清空Value
                        colValues.clear();
                        //生成一个主键
                        if (pk != null && !"".equals(pk.trim())) {
                            colValues.put(pk, UUID.randomUUID().toString());
                        }
                        //读取字段值
                        for (int colInt = 0; colInt < maxclo; colInt++) {
                            Cell tempCell = row.getCell(colInt);
                            Range tempRange = RangeUtils.create(tempCell);
                            String colName = colNames.get(colInt);
                            // readCellText returns null when reading the cell throws, so tempStr
                            // can be null here as well as blank.
                            String tempStr = readCellText(tempRange);
                            tempStr = tempStr != null ? tempStr.trim() : null;
                            //处理空行 遇到第一个单元格为空跳出本次行读取
                            if (colInt == 0 && StringUtils.isBlank(tempStr))
                                break;
                            //处理一对多
                            //如果是目录
                            if ("STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                                //目录ID
                                if ("CAT_ID".equalsIgnoreCase(colName) || "PID".equalsIgnoreCase(colName)) {
                                    resolveReference(colValues, colName, tempStr);
                                    continue;
                                }
                                //指标参数
                                if ("INDEX_PARAMS".equalsIgnoreCase(colName)) {
                                    if (tempStr == null || StringUtils.isEmpty(tempStr)) {
                                        continue;
                                    }
                                    //转化为数组 中间用逗号隔开
                                    final String[] args = StringUtils.defaultString(tempRange.text(), tempStr).trim().toLowerCase().split(",");
                                    if (args != null) {
                                        for (String object : args) {
                                            //插入目录指标参数关联表
                                            // 指标目录
                                            pstm.setString(1, colValues.get("cat_id") != null ? colValues.get("cat_id").toString() : "");
                                            // 指标参数
                                            pstm.setString(2, object);
                                            pstm.addBatch();
                                        }
                                    }
                                    continue;
                                }
                                // These identifier-like columns are stored lowercased and
                                // REPORT_TYPES uppercased, so later lookups and comparisons do not
                                // depend on how the sheet capitalised them.
                                if ("TABLE_NAME".equalsIgnoreCase(colName) || "ORDER_BY_CLAUSE".equalsIgnoreCase(colName) || "ORDER_COLUMN".equalsIgnoreCase(colName)
                                        || "INDEX_NAME".equalsIgnoreCase(colName) || "PRIMARY_KEYS".equalsIgnoreCase(colName)) {
                                    colValues.put(colName, tempStr != null ? tempStr.toLowerCase() : null);
                                    continue;
                                }
                                if ("REPORT_TYPES".equalsIgnoreCase(colName)) {
                                    colValues.put(colName, tempStr != null ? tempStr.toUpperCase() : null);
                                    continue;
                                }
                            } else if ("STK_INDEX_DICT".equalsIgnoreCase(sheetIndex)) {
                                //数据字典
                                if ("INDEX_ID".equalsIgnoreCase(colName) || "PID".equalsIgnoreCase(colName) || "CAT_ID".equalsIgnoreCase(colName)) {
                                    resolveDictReference(colValues, colName, tempStr);
                                    continue;
                                }
                                if ("TABLE_NAME".equalsIgnoreCase(colName) || "COLUMN_NAME".equalsIgnoreCase(colName) || "INDEX_NAME".equalsIgnoreCase(colName)) {
                                    colValues.put(colName, tempStr != null ? tempStr.toLowerCase() : null);
                                    continue;
                                }
                                if ("SHOW_TYPE".equalsIgnoreCase(colName)) {
                                    colValues.put(colName, tempStr != null ? tempStr.toUpperCase() : null);
                                    continue;
                                }
                            } else if ("STK_INDEX_PARAMETERS".equalsIgnoreCase(sheetIndex)) {
                                //指标参数
                                if ("id".equalsIgnoreCase(colName) || "parameter_name".equalsIgnoreCase(colName)) {
                                    colValues.put(colName, tempStr != null ? tempStr.toLowerCase() : null);
                                    continue;
                                }
                            }

                            //存入MAP,将字段名赋进去并设置默认值
                            //      如果是数字型需要转正double
                            if ("number".equalsIgnoreCase(colTypes.get(colInt))) {
                                //否则取值为double
                                if (tempCell != null && tempCell.getCellTypeEnum() == CellType.STRING) {
                                    colValues.put(colName, isNumeric(tempStr) ? (Object) Double.valueOf(tempStr) : tempStr);
                                } else {
                                    // Non-text cells are read through getNumericCellValue, so a
                                    // numeric cell gives its double value directly, without the
                                    // formatting that readCellText applies.
                                    colValues.put(colName, row.getCell(colInt) != null ? row.getCell(colInt).getNumericCellValue() : 0);
                                }
                            } else {
                                //否则取值为string其他类型
                                colValues.put(colName, tempStr);
                            }
                        }
                        //如果空行跳出
                        if (isEmptyRow(colValues, pk)) {
                            continue;
                        }
                        //判断是不是has数据
                        if (!this.isDuplicate(pks, sheetIndex, colValues)) {
                            //不存在数据　插入
                            this.addInsertBatch(colNames, sheetIndex, pk, connection, colValues);
                        } else {
                            addUpdateBatch(colNames, sheetIndex, pks, connection, colValues);
                        }
                        //每条数据拼SQl insert 或者 update
                        count++;
                        // The batch is flushed every 1000 accepted rows. A sheet of 2500 rows
                        // flushes at 1000 and 2000, and the remaining 500 are flushed after the
                        // loop.
                        if (count % 1000 == 0) {
                            executeBatches(statementCache);
                        }
                    }
                    // A flush after each sheet makes a sheet's inserts reach the database before
                    // the next sheet resolves references or checks duplicates.
                    executeBatches(statementCache);
                }
            } catch (SQLException e) {
                // The connection is rolled back only on an SQLException, and the exception is
                // rethrown; this method itself never commits.
                if (connection != null)
                    connection.rollback();
                throw e;
            } finally {
                // Statements are closed even on failure. The SQL cache is cleared so that a rerun
                // regenerates SQL from the sheets' current headers.
                closeStatements(statementCache);
                sqlCache.clear();
            }
        }

        /**
         * 解析目录主键
         *
         * @param colValues
         * @param colName
         * @param colValue
         */
        private void resolveReference(LinkedHashMap<String, Object> colValues,
                                      String colName, String colValue) {
            // The value is lowercased before lookup and storage. A PID of "ABC" becomes "abc" only
            // if catCache holds "abc"; otherwise the column is set to null. Other column names
            // leave the map unchanged.
            colValue = colValue != null ? colValue.toLowerCase() : null;
            if ("PID".equalsIgnoreCase(colName)) {
                StkIndexCat catObj = catCache.get(colValue);
                colValues.put(colName, (catObj != null ? catObj.getCatId() : null));
            } else if ("CAT_ID".equalsIgnoreCase(colName)) {
                colValues.put(colName, colValue);
            }
        }

        /**
         * Resolves dictionary columns in the same way as resolveReference. PID must name a known
         * dictionary id and CAT_ID a known catalogue id, or the column becomes null; INDEX_ID is
         * stored lowercased.
         */
        private void resolveDictReference(LinkedHashMap<String, Object> colValues,
                                          String colName, String colValue) {
            colValue = colValue != null ? colValue.toLowerCase() : null;
            if ("PID".equalsIgnoreCase(colName)) {
                StkIndexDict dictObj = dictCache.get(colValue);
                colValues.put(colName, (dictObj != null ? dictObj.getIndexId() : null));
            } else if ("CAT_ID".equalsIgnoreCase(colName)) {
                StkIndexCat catObj = catCache.get(colValue);
                colValues.put(colName, (catObj != null ? catObj.getCatId() : null));
            } else if ("INDEX_ID".equalsIgnoreCase(colName)) {
                colValues.put(colName, colValue);
            }
        }

        //sheetIndex唯一标识,pk主键

        /**
         * insert xxxx(key1,key2,name3,name4) values (val1,val2,val3,val4)
         *
         * @param cloNames
         * @param sheetIndex
         * @param pk
         * @param connection
         * @param colValues
         * @throws SQLException
         */
        private void addInsertBatch(LinkedHashMap<Integer, String> cloNames, String sheetIndex, String pk, Connection connection, LinkedHashMap<String, Object> colValues) throws SQLException {
            // SQL and statement are built once per table, keyed "INSERT_" plus the uppercased
            // table name, and reused for every later row of that table during this import.
            String statementKey = new StringBuilder("INSERT_").append(sheetIndex.toUpperCase()).toString();
            String sql = sqlCache.get(statementKey);
            if (StringUtils.isBlank(sql)) {
                // The column check runs only when the SQL is first built, so an unknown table or
                // column fails the import before any insert of that table is bound.
                checkColumns(connection, sheetIndex, cloNames.values(),
                        StringUtils.isNotBlank(pk) ? new String[]{pk} : new String[0]);
                StringBuffer sb = new StringBuffer();
                // For table t, generated key id and columns a and b this builds "Insert into
                // t(id,a,b)  values (?,?,?) ".
                sb.append("Insert into ").append(sheetIndex).append("(");
                if (StringUtils.isNotBlank(pk)) {
                    sb.append(pk).append(",");
                }
                for (String item : cloNames.values()) {
                    //过滤指标参数
                    if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                        continue;
                    }
                    sb.append(item).append(",");
                }
                // Removes the comma after the last column name; the same step follows the
                // placeholders.
                sb.setLength(sb.length() - 1);
                sb.append(") ");
                sb.append(" values (");
                if (StringUtils.isNotBlank(pk)) {
                    sb.append("?,");
                }
                for (String item : cloNames.values()) {
                    //过滤指标参数
                    if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                        continue;
                    }
                    sb.append("?").append(",");
                }
                sb.setLength(sb.length() - 1);
                sb.append(") ");
                sql = sb.toString();
                sqlCache.put(statementKey, sql);
            }
            PreparedStatement pstm = statementCache.get(statementKey);
            if (pstm == null) {
                pstm = connection.prepareStatement(sql);
                statementCache.put(statementKey, pstm);
            }
            //do pstm
            int idx = 1;
            if (StringUtils.isNotBlank(pk)) {
                bindParameter(pstm, idx++, colValues.get(pk));
            }
            for (String item : cloNames.values()) {
                //过滤指标参数
                if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                    continue;
                }
                bindParameter(pstm, idx++, colValues.get(item));
            }
            pstm.addBatch();
        }

        /**
         * Adds one UPDATE to the table's batch, setting every header column and matching on the
         * '|'-separated key columns from pks. The SQL and statement are built once per table under
         * the "UPDATE_" key.
         */
        private void addUpdateBatch(LinkedHashMap<Integer, String> cloNames, String sheetIndex, String pks,
                                    Connection connection, LinkedHashMap<String, Object> colValues)
                throws SQLException {
            //have no primary key, can not execute this getWork
            if (StringUtils.isBlank(pks)) {
                return;
            }
            String statementKey = new StringBuilder("UPDATE_").append(sheetIndex.toUpperCase()).toString();
            String sql = sqlCache.get(statementKey);
            if (StringUtils.isBlank(sql)) {
                checkColumns(connection, sheetIndex, cloNames.values(), pks.split("\\|"));
                StringBuffer sb = new StringBuffer();
                // For columns a and b and pks "a|c" this builds " update  t set a=?,b=? where 1=1
                // and a=? and c=?". Blank key parts such as the one in "a||c" are skipped.
                sb.append(" update  ").append(sheetIndex).append(" set ");
                for (String item : cloNames.values()) {
                    //过滤指标参数
                    if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                        continue;
                    }
                    sb.append(item).append("=?,");
                }
                sb.setLength(sb.length() - 1);
                sb.append(" where 1=1 ");
                final String[] args = pks.split("\\|");
                for (String item : args) {
                    if (StringUtils.isBlank(item))
                        continue;
                    sb.append(" and ").append(item).append("=?");
                }
                sql = sb.toString();
                sqlCache.put(statementKey, sql);
            }
            PreparedStatement pstm = statementCache.get(statementKey);
            if (pstm == null) {
                pstm = connection.prepareStatement(sql);
                statementCache.put(statementKey, pstm);
            }
            //6.1 params to set
            //6.2 params for where
            int idx = 1;
            for (String item : cloNames.values()) {
                //过滤指标参数
                if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                    continue;
                }
                bindParameter(pstm, idx++, colValues.get(item));
            }
            // WHERE values are taken from colValues under the lowercased key names, so each key
            // column must also appear as a header column, or null is bound.
            final String[] args = pks.split("\\|");
            for (String item : args) {
                if (StringUtils.isBlank(item))
                    continue;
                bindParameter(pstm, idx++, colValues.get(item));
            }
            pstm.addBatch();
        }

        /**
         * 校验表名及列名是否存在于数据库中
         */
        private void checkColumns(Connection connection, String tableName, Collection<String> colNames,
                                  String[] keys) throws SQLException {
            // Database metadata lookups can be case-sensitive, so the table name is tried as
            // given, then in upper case and in lower case; the first spelling that returns columns
            // is used.
            Set<String> columns = new HashSet<>();
            if (StringUtils.isNotBlank(tableName)) {
                DatabaseMetaData meta = connection.getMetaData();
                for (String candidate : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                    ResultSet rs = meta.getColumns(null, null, candidate, null);
                    try {
                        while (rs != null && rs.next()) {
                            String name = rs.getString("COLUMN_NAME");
                            if (name != null && tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                                columns.add(name.toLowerCase());
                            }
                        }
                    } finally {
                        closeResource(rs);
                    }
                    if (!columns.isEmpty()) {
                        break;
                    }
                }
            }
            // Throws when no columns were found for the table, when any header column (including
            // an empty header cell, read as null) is missing, or when any non-blank key is
            // missing. Catalogue INDEX_PARAMS is exempt.
            if (columns.isEmpty()) {
                throw new SQLException("Unknown table: " + tableName);
            }
            for (String item : colNames) {
                if ("INDEX_PARAMS".equalsIgnoreCase(item) && "STK_INDEX_CAT".equalsIgnoreCase(tableName)) {
                    continue;
                }
                if (item == null || !columns.contains(item.trim().toLowerCase())) {
                    throw new SQLException("Unknown column " + item + " in table " + tableName);
                }
            }
            for (String key : keys) {
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                if (!columns.contains(key.trim().toLowerCase())) {
                    throw new SQLException("Unknown column " + key + " in table " + tableName);
                }
            }
        }

        /**
         * 判断该数据是否重复，如果重复返回true，如果不重复，则保存到对象缓存中，并返回 false
         */
        private Boolean isDuplicate(String pks, String sheetIndex,
                                    LinkedHashMap<String, Object> colValues) {
            // Duplicates are detected by a single id column per known table: cat_id, index_id or
            // id. A missing id, or any other table, always counts as new and leads to an insert.
            if (colValues == null)
                return false;
            Object tempObj = null;
            if ("STK_INDEX_CAT".equalsIgnoreCase(sheetIndex)) {
                //目录id cat_id
                tempObj = colValues.get("cat_id");
                if (tempObj == null)
                    return false;
                String keyVal = tempObj.toString();
                if (catCache.containsKey(keyVal))
                    return true;
                StkIndexCat catObj = new StkIndexCat();
                catObj.setCatId(keyVal);
                catCache.put(keyVal, catObj);
                return false;
            }
            if ("STK_INDEX_DICT".equalsIgnoreCase(sheetIndex)) {
                //index_id
                tempObj = colValues.get("index_id");
                if (tempObj == null)
                    return false;
                String keyVal = tempObj.toString();
                if (dictCache.containsKey(keyVal))
                    return true;
                StkIndexDict dictObj = new StkIndexDict();
                dictObj.setIndexId(keyVal);
                dictCache.put(keyVal, dictObj);
                return false;
            }
            if ("STK_INDEX_PARAMETERS".equalsIgnoreCase(sheetIndex)) {
                //id
                tempObj = colValues.get("id");
                if (tempObj == null)
                    return false;
                String keyVal = tempObj.toString();
                if (parameterCache.containsKey(keyVal))
                    return true;
                StkIndexParameter indexParameter = new StkIndexParameter();
                indexParameter.setId(keyVal);
                // Only the presence of the key matters to containsKey, so storing null still marks
                // this parameter id as seen.
                parameterCache.put(keyVal, null);
                return false;
            }
            return false;
        }

        /**
         * Runs every insert batch first, then every update batch, and the link batch last. An
         * update can therefore match rows inserted earlier in the same flush, and link rows follow
         * their catalogue rows.
         */
        private void executeBatches(Map<String, PreparedStatement> statementCache)
                throws SQLException {
            if (statementCache == null) {
                return;
            }
            //insert first
            for (Map.Entry<String, PreparedStatement> entry : statementCache.entrySet()) {
                PreparedStatement pstm = entry.getValue();
                if (pstm == null)
                    continue;
                // Without this exclusion the link statement, whose key also starts with "INSERT_",
                // would run in the insert pass ahead of the catalogue updates.
                if (statementKey.equals(entry.getKey()))
                    continue;
                if (!StringUtils.startsWithIgnoreCase(entry.getKey(), "INSERT_"))
                    continue;
                pstm.executeBatch();
            }
            //then update
            for (Map.Entry<String, PreparedStatement> entry : statementCache.entrySet()) {
                PreparedStatement pstm = entry.getValue();
                if (pstm == null)
                    continue;
                if (statementKey.equals(entry.getKey()))
                    continue;
                if (StringUtils.startsWithIgnoreCase(entry.getKey(), "INSERT_"))
                    continue;
                pstm.executeBatch();
            }
            PreparedStatement pstm = statementCache.get(statementKey);
            if (pstm != null)
                pstm.executeBatch();
        }

        /**
         * Closes each statement, logging close failures instead of throwing so the rest still
         * close, then empties the map for the next run.
         */
        private void closeStatements(Map<String, PreparedStatement> statementCache) {
            if (statementCache == null) {
                return;
            }
            for (Map.Entry<String, PreparedStatement> entry : statementCache.entrySet()) {
                PreparedStatement pstm = entry.getValue();
                if (pstm == null)
                    continue;
                try {
                    pstm.close();
                } catch (Throwable t) {
                    log.error("close ps : ", t);
                }
            }
            statementCache.clear();
        }

        private void closeStatement(Statement stmt) {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable t) {
                    log.error("close statement : ", t);
                }
            }
        }

        /**
         * Closes a ResultSet, PreparedStatement or Connection and ignores SQLExceptions from the
         * close; null and other types are left alone.
         */
        private void closeResource(Object obj) {
            if (obj != null) {
                if (obj instanceof ResultSet) {
                    ResultSet rs = (ResultSet) obj;
                    try {
                        rs.close();
                    } catch (SQLException e) {
                    }
                } else if (obj instanceof PreparedStatement) {
                    PreparedStatement pstm = (PreparedStatement) obj;
                    try {
                        pstm.close();
                    } catch (SQLException e) {
                    }
                } else if (obj instanceof Connection) {
                    Connection conn = (Connection) obj;
                    try {
                        conn.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    /**
     * 保存Excel导入数据到数据库对应的表中
     *
     * @param readWorkBook
     * @throws Exception
     */
    @Override
    public void saveExcelData(XSSFWorkbook readWorkBook) throws Exception {
        // The work runs through the inherited doWork; Hibernate calls execute on a Work with a
        // JDBC connection.
        super.doWork(new ExcelImportWork(readWorkBook));
    }

    /**
     * 空行
     *
     * @param map
     * @return
     */
    private boolean isEmptyRow(LinkedHashMap<String, Object> map, String pk) {
        // Counts the leading values that are null, equal to the generated key's text or equal to
        // Integer 0, and stops at the first other value. For example, {id:"u1", name:null,
        // amount:0} is empty, while with a key {id:"u1", name:""} is not, because "" differs from
        // "u1".
        int count = 0;
        String tmp = "";
        if (pk != null && !"".equals(pk.trim())) {
            tmp = map.get(pk) != null ? map.get(pk).toString() : "";
        }
        for (Object item : map.values()) {
            if (item == null || tmp.equals(item.toString().trim()) || item.equals(0)) {
                count++;
            } else {
                break;
            }
        }
        // The row counts as empty only when every value was counted; a map with no values also
        // counts as empty.
        if (count < map.values().size()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 读取行数据到Map
     *
     * @param row
     * @param map
     */
    private void readHeaderRow(Row row, LinkedHashMap<Integer, String> map) {
        // Maps each column index to its header text, trimmed and lowercased. A null value stays
        // null, and the cleared map holds only this row's cells.
        map.clear();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            String value = PoiUtil.getCellValue(cell);
            value = value != null ? value.trim().toLowerCase() : null;
            map.put(i, value);
        }
    }

    //获取单元格内容
    private String readCellText(Range range) {
        try {
            if (range instanceof BaseRange) {
                // Formatted text is read first with every space removed. A blank cell or a lone
                // dash gives "". When the text without commas parses as a number, that number is
                // returned, so "1,234.50" gives "1234.50".
                String str = ((BaseRange) range).getText(dataFormatter, this.formulaEvaluator);
                str = str != null ? str.replace(" ", "") : "";
                //处理空
                if (StringUtils.isEmpty(str) || "—".equals(str) || "-".equals(str)) {
                    return "";
                }
                String rev = str != null ? str.replace(",", "") : "";
                if (isNumeric(rev)) {
                    return rev;
                }
                //获取单元格内容
                str = range.text();
                if (StringUtils.isEmpty(str) || "—".equals(str) || "-".equals(str)) {
                    return "";
                }
                return str;
            } else {
                return range.text();
            }
        } catch (Exception ce) {
            return null;
        }
    }


    /**
     * Anything BigDecimal can parse counts as numeric, such as "-5" or "1e3"; null, "" and "1,000"
     * do not.
     */
    private boolean isNumeric(String str) {
        try {
            BigDecimal num = new BigDecimal(str);
            return true;
        } catch (Throwable ne) {
            return false;
        }
    }

    /**
     * 将内存值写入 PStatement 语句的，可以根据不同的值类型进行设置
     *
     * @param pST
     * @param cloIndex
     * @param value
     * @throws SQLException
     */
    private void bindParameter(PreparedStatement pST, int cloIndex, Object value)
            throws SQLException {
        // Double, Integer and BigDecimal get typed setters. Every other value is bound as its
        // string, and null is bound as a null string.
        if (value instanceof Double) {
            pST.setDouble(cloIndex, ((Double) value).doubleValue());
        } else if (value instanceof Integer) {
            pST.setInt(cloIndex, ((Integer) value).intValue());
        } else if (value instanceof BigDecimal) {
            pST.setBigDecimal(cloIndex, (BigDecimal) value);
        } else {
            pST.setString(cloIndex, (null == value ? null : value.toString()));
        }
    }

    /**
     * 打开连接
     *
     * @return
     * @throws SQLException
     */
    private Connection openConnection() throws SQLException {
        // Reads the driver, URL and credentials from the DBIntoConfig singleton; when the driver
        // class cannot be loaded, it prints the stack trace and returns null instead of a
        // connection.
        DBIntoConfig dbIntoConfig = DBIntoConfig.getInstance();
        // 调用Class.forName()方法加载驱动程序
        try {
            Class.forName(dbIntoConfig.getDriverClass());
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        return DriverManager.getConnection(dbIntoConfig.getUrl(),
                dbIntoConfig.getUserName(), dbIntoConfig.getPassword());
    }

}
