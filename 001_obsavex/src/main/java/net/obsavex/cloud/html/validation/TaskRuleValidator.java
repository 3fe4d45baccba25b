/*
 * Loads the SQL business rules configured for a report task and runs them against the report data.
 * For each result row whose rule fails, it sends a warning or error message. `init` takes the task
 * and company ids from the processing context, then runs `RuleLoader` through the report service
 * to read the task's template, its rule SQL texts and their enabled messages; `validate` does
 * nothing until `init` has succeeded. `validate` runs `RuleExecutor`, which rewrites each rule SQL
 * with Druid: each table code is replaced by a physical table name, and a `report_id` condition is
 * ANDed into the enclosing query block, with its value bound as a named parameter in the context's
 * xdb params. Each result row is then exposed to the rule expressions through
 * `ResultVariableContext`, and failing rows produce messages on the instance builder.
 */
package net.obsavex.cloud.html.validation;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleSelectTableReference;
import com.alibaba.druid.sql.dialect.oracle.visitor.OracleSchemaStatVisitor;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.rule.CrTaskRuleMessage;
import net.obsavex.cloud.word.model.rule.CrTaskRuleSQL;
import net.obsavex.cloud.word.query.expr.CompiledExpression;
import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.RpnOperand;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.impl.DbReader;
import net.obsavex.cloud.word.service.report.impl.JdbcResult;
import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskRuleValidator {
    private static final Logger logger = LoggerFactory.getLogger(TaskRuleValidator.class);
    /**
     * The prefix ends inside an open IN list. The loader appends one ",?" per extra rule SQL and
     * then closes the list, so three loaded rule SQLs give "in (?,?,?) order by rule_sql_id".
     */
    private static final String ruleMessageQueryPrefix = "select rule_msg_id, rule_sql_id, rule_code, rule_expression,rule_msg_0, rule_msg_1, rule_msg_2, locate_column,false_level from cr_task_rule_msg where rule_enabled = '1' and rule_sql_id in (?";
    private CrReportServiceI reportService;
    /**
     * Filled by `RuleLoader`. After a complete load, it holds only entries with non-empty SQL text
     * whose message list is not null.
     */
    private List<CrTaskRuleSQL> ruleSQLs;
    private String taskId;
    private String templateId;
    private String compId;
    private Date startDate;
    private Date reportMarkDate;
    /**
     * Set only at the end of a successful `init`; `validate` returns early while it is null.
     */
    private HtmlProcessContext context;
    private XbrlInstanceBuilder instanceBuilder;

    public List<CrTaskRuleSQL> getRuleSQLs() {
        return ruleSQLs;
    }

    public void setRuleSQLs(List<CrTaskRuleSQL> ruleSQLs) {
        this.ruleSQLs = ruleSQLs;
    }

    /**
     * 加载业务规则配置信息
     */
    class RuleLoader implements Work {
        /**
         * Records a failure while reading a CLOB. `execute` returns early on it, and `init` treats
         * a non-null value as a failed load.
         */
        private Exception error;

        /**
         * Runs three queries in order: the task row for its template id, the rule SQL rows of that
         * template, then the enabled messages for the loaded SQL ids. `ruleSQLs` is replaced with
         * a new list on each call.
         */
        public void execute(Connection conn) throws SQLException {
            ruleSQLs = new ArrayList<>();
            PreparedStatement statement = null;
            try {
                statement = conn.prepareStatement("select tpl_id, start_date, report_mark_date from cr_task where task_id = ?");
                statement.setString(1, taskId);
                ResultSet resultSet = statement.executeQuery();
                // If no task row matches, the template and date fields keep their previous values,
                // and the next query binds that `templateId`.
                if (resultSet.next()) {
                    templateId = resultSet.getString(1);
                    startDate = resultSet.getDate(2);
                    reportMarkDate = resultSet.getDate(3);
                }
                resultSet.close();
                statement.close();
                // Nulling the reference after each close keeps the finally block from closing an
                // already-closed statement if the next `prepareStatement` throws.
                statement = null;
                statement = conn.prepareStatement("select rule_sql_id, rule_sql from cr_task_rule_sql where task_tpl_id = ?");
                statement.setString(1, templateId);
                resultSet = statement.executeQuery();
                // The column type is read once from the result metadata and decides for every row
                // whether the SQL text is streamed from a CLOB or read as a plain string. On
                // PostgreSQL the entity's @Lob column is a large object (oid), read as a CLOB too.
                int columnType = "oid".equals(resultSet.getMetaData().getColumnTypeName(2)) ? java.sql.Types.CLOB
                        : resultSet.getMetaData().getColumnType(2);
                while (resultSet.next()) {
                    CrTaskRuleSQL taskRuleSQL = new CrTaskRuleSQL();
                    taskRuleSQL.setId(resultSet.getString(1));
                    String ruleSQL = null;
                    if (columnType == java.sql.Types.CLOB) {
                        Clob clob = resultSet.getClob(2);
                        // Both an SQL NULL and a null `Clob` leave `ruleSQL` null, so the row is
                        // dropped by the emptiness check below.
                        if ((resultSet.wasNull() == false) && (clob != null)) {
                            BufferedReader br = new BufferedReader(clob.getCharacterStream());
                            try {
                                try {
                                    StringBuilder buf = new StringBuilder();
                                    // Reads in 1024-char chunks until `read` returns -1. A
                                    // 2500-char rule is read as 1024, 1024 and 452 chars, then -1.
                                    char[] cs = new char[1024];
                                    int i = br.read(cs);
                                    while (i != -1) {
                                        buf.append(cs, 0, i);
                                        i = br.read(cs);
                                    }
                                    ruleSQL = buf.toString();
                                } finally {
                                    br.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.error = e;
                                return;
                            }
                        }
                    } else {
                        ruleSQL = resultSet.getString(2);
                    }
                    if (StringUtils.isEmpty(ruleSQL) == false) {
                        taskRuleSQL.setRuleSQL(ruleSQL);
                        ruleSQLs.add(taskRuleSQL);
                    }
                }
                resultSet.close();
                statement.close();
                statement = null;
                // With no rule SQL, the message query is skipped; `init` sees the empty list and
                // returns false.
                if (ruleSQLs.size() == 0) {
                    return;
                }
                StringBuilder sb = new StringBuilder(ruleMessageQueryPrefix);
                for (int i = 1; i < ruleSQLs.size(); i++) {
                    sb.append(",?");
                }
                sb.append(") order by rule_sql_id");
                statement = conn.prepareStatement(sb.toString());
                for (int i = 0; i < ruleSQLs.size(); i++) {
                    statement.setString(i + 1, ruleSQLs.get(i).getId());
                }
                resultSet = statement.executeQuery();
                // Caches the last matched rule SQL across rows. Because messages are ordered by
                // `rule_sql_id`, consecutive messages of one SQL reuse it without scanning the
                // list.
                CrTaskRuleSQL ruleSQL = null;
                while (resultSet.next()) {
                    CrTaskRuleMessage message = new CrTaskRuleMessage();
                    message.setId(resultSet.getString(1));
                    message.setSqlId(resultSet.getString(2));
                    message.setRuleCode(resultSet.getString(3));
                    message.setRuleExpression(resultSet.getString(4));
                    message.setRuleMsg0(resultSet.getString(5));
                    message.setRuleMsg1(resultSet.getString(6));
                    message.setRuleMsg2(resultSet.getString(7));
                    message.setLocateColumn(resultSet.getString(8));
                    message.setFalseLevel(resultSet.getString(9));

                    // When the SQL id changes, the cache is cleared and the list is scanned
                    // linearly. A message whose id matches no loaded entry leaves `ruleSQL` null
                    // and is skipped.
                    boolean find = false;
                    if ((ruleSQL != null) && (StringUtils.equals(ruleSQL.getId(), message.getSqlId()))) {
                        find = true;
                    } else {
                        ruleSQL = null;
                    }
                    if ((find == false) && (ruleSQL == null) && (ruleSQL == null)) {
                        for (CrTaskRuleSQL v : ruleSQLs) {
                            if (StringUtils.equals(v.getId(), message.getSqlId())) {
                                ruleSQL = v;
                                break;
                            }
                        }
                    }
                    if (ruleSQL == null) {
                        continue;
                    }
                    ruleSQL.addRuleMessage(message);
                }
                resultSet.close();
                statement.close();
                statement = null;

                // Iterates backwards so that removing by index does not shift entries still to be
                // visited. Each entry whose message list is null is dropped.
                for (int i = ruleSQLs.size() - 1; i > -1; i--) {
                    CrTaskRuleSQL item = ruleSQLs.get(i);
                    if (item.getRuleMessages() == null) {
                        ruleSQLs.remove(i);
                    }
                }
            } finally {
                if (statement != null)
                    statement.close();
            }
        }
    }

    /**
     * Returns true only when the report service and context are given, the context has xdb params
     * with a non-empty task id, and the load finishes without a recorded error with at least one
     * rule SQL. Only then does the validator register itself on the context and keep the context.
     */
    public boolean init(CrReportServiceI reportService, HtmlProcessContext context) {
        this.reportService = reportService;
        if ((this.reportService != null) && (context != null)) {
            if (context.getXdbParams() == null)
                return false;
            this.taskId = context.getXdbParams().getTaskId();
            this.compId = context.getXdbParams().getCompId();
            if (StringUtils.isEmpty(this.taskId))
                return false;
            RuleLoader loader = new RuleLoader();
            // `doWork` hands a JDBC connection to `RuleLoader.execute`, which fills `ruleSQLs` and
            // the template fields on this instance.
            this.reportService.doWork(loader);
            if ((this.ruleSQLs == null) || (this.ruleSQLs.size() == 0) || (loader.error != null)) {
                return false;
            }
            context.setTaskRuleValidator(this);
            this.context = context;
            if (this.ruleSQLs != null) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Needs a prior successful `init`; it returns silently when no rules were loaded or the
     * context has no validate result. Any exception from running the rules is logged and reported
     * as one generic error on the validate result instead of propagating.
     */
    public void validate(XbrlInstanceBuilder instanceBuilder) {
        if ((ruleSQLs == null) || (this.ruleSQLs.size() == 0))
            return;
        if ((context == null) || (context.getValidateResult() == null))
            return;

        try {
            // Must be stored before `doWork`, because `executeRule` sends messages through this
            // field.
            this.instanceBuilder = instanceBuilder;
            RuleExecutor executor = new RuleExecutor();
            reportService.doWork(executor);
        } catch (Exception e) {
            logger.error("task rule validator execute:", e);
            XbrlMessage msg = new XbrlMessage("COMMON", "执行业务规则异常，请联系系统管理员！", MsgLevel.Error, null);
            this.context.getValidateResult().addError(msg, null);
        }
    }

    /**
     * 报表中存在的SQL业务规则的执行
     */
    class RuleExecutor implements Work {
        private Connection connection;

        /**
         * Runs the rule SQLs in list order on the one supplied connection. An `IOException` is
         * wrapped as `SQLException` to fit the `Work` signature, so the first failure stops the
         * remaining rule SQLs and ends in `validate`'s catch block.
         */
        public void execute(Connection conn) throws SQLException {
            connection = conn;
            for (CrTaskRuleSQL v : ruleSQLs) {
                try {
                    this.executeRule(v);
                } catch (IOException e) {
                    throw new SQLException(e.getMessage(), e);
                }
            }
        }

        /**
         * 连接数据库类型，方言
         */
        private String detectDialect() {
            // Maps the product name to "oracle" or "mysql". Any other product, or a metadata
            // failure, falls back to "oracle", so a name such as "MySQL" gives "mysql" and
            // everything else gives "oracle".
            String dialect;
            try {
                DatabaseMetaData md = connection.getMetaData();
                String dbName = md.getDatabaseProductName().toLowerCase();
                if (dbName.contains("oracle")) {
                    dialect = "oracle";
                } else if (dbName.contains("mysql")) {
                    dialect = "mysql";
                } else {
                    dialect = "oracle";
                }
            } catch (SQLException e) {
                dialect = "oracle";
            }
            return dialect;
        }

        /**
         * SQL重写
         */
        private String rewriteSql(String sql) {
            // The dialect is detected again for every rule SQL, and it picks both the parser and
            // the visitor.
            String dialect = detectDialect();
            List<SQLStatement> statementList = SQLUtils.parseStatements(sql, dialect);
            for (SQLStatement stmt : statementList) {
                SQLASTVisitor visitor;
                // The Oracle parser yields `OracleSelectTableReference` nodes, which
                // `OracleTableVisitor` overrides; other dialects use `TableNameVisitor` on
                // `SQLExprTableSource`. Each statement gets a new visitor, and with it an empty
                // table cache.
                if (StringUtils.endsWithIgnoreCase(dialect, "oracle")) {
                    visitor = new OracleTableVisitor(dialect, this.connection);
                } else {
                    visitor = new TableNameVisitor(dialect, this.connection);
                }
                stmt.accept(visitor);
            }
            // `DbType.valueOf` accepts the dialect because `detectDialect` only returns the
            // lowercase names "oracle" or "mysql".
            String transSql = SQLUtils.toSQLString(statementList, DbType.valueOf(dialect));
            System.out.println(transSql);
            return transSql;
        }

        /**
         * Each row of the rewritten query is checked against every message of this rule SQL, and
         * every failing pair sends one message.
         */
        private void executeRule(CrTaskRuleSQL ruleSQL) throws IOException, SQLException {
            String sql = rewriteSql(ruleSQL.getRuleSQL());//重写后的SQL
            if (StringUtils.isEmpty(sql))
                return;
            // The context's xdb params are passed along; during the rewrite they gained one entry
            // per rewritten table for its report id parameter. The rewrite must therefore run
            // before this query.
            JdbcResult result = new DbReader(this.connection).executeQuery(sql, context.getXdbParams(), null);
            try {
                if (result.getRows() == null)
                    return;
                XbrlMessage xbrlMessage;
                CompiledExpression compiledExpression;
                RpnOperand rpnOperand;
                ResultVariableContext reportContext = new ResultVariableContext(result);
                //根据业务规则表达式逐条执行
                while (result.next()) {
                    for (CrTaskRuleMessage v : ruleSQL.getRuleMessages()) {
                        try {
                            xbrlMessage = null;
                            compiledExpression=v.compileExpression();
                            // With no compiled expression and no expression text, the column named
                            // by the rule code decides. The value "2" gives an error; otherwise
                            // `falseLevel` "1` gives a warning, so a column value of "0" with
                            // `falseLevel` "1" still warns. Non-empty text that does not compile
                            // reports nothing.
                            if(compiledExpression==null){//没有规则表达式完全根据兼容提示信息2种格式处理
                                if(StringUtils.isEmpty(v.getRuleExpression())){
                                    if ("2".equals(result.getString(v.getRuleCode()))) {
                                        xbrlMessage = v.executeMessage(MsgLevel.Error, reportContext);
                                    } else if ("1".equals(v.getFalseLevel())) {
                                        xbrlMessage = v.executeMessage(MsgLevel.Warning, reportContext);
                                    }
                                }
                            }else {
                                rpnOperand = compiledExpression.execute(reportContext);
                                if (rpnOperand != null) {
                                    // A boolean result is a pass only when its numeric value is 1.
                                    // On failure, `falseLevel` "2" gives an error, "1" gives a
                                    // warning, and any other level gives nothing.
                                    if (rpnOperand.isBoolean()) {
                                        if (rpnOperand.getNumValue() != 1) {
                                            if ("2".equals(v.getFalseLevel())) {
                                                xbrlMessage = v.executeMessage(MsgLevel.Error, reportContext);
                                            } else if ("1".equals(v.getFalseLevel())) {
                                                xbrlMessage = v.executeMessage(MsgLevel.Warning, reportContext);
                                            }
                                        }
                                    } else {
                                        // A non-boolean result is read as the level itself: 2
                                        // gives an error, 1 gives a warning, and any other number,
                                        // such as 0, gives nothing.
                                        if (rpnOperand.getNumValue() == 2) {
                                            xbrlMessage = v.executeMessage(MsgLevel.Error, reportContext);
                                        } else if (rpnOperand.getNumValue() == 1) {
                                            xbrlMessage = v.executeMessage(MsgLevel.Warning, reportContext);
                                        }
                                    }
                                }
                            }
                            if (xbrlMessage != null) {
                                instanceBuilder.sendMessage(xbrlMessage, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // Closes the result even on the early return taken when it has no rows.
                if (result != null)
                    result.close();
            }
        }
    }

    /**
     * 表达式解析工具
     */
    class ResultVariableContext extends ExecutionContext {

        /**
         * Shared with the row loop in `executeRule`, so each lookup reads the row the result is
         * currently on.
         */
        private final JdbcResult result;

        ResultVariableContext(JdbcResult result) {
            this.result = result;
        }

        /**
         * Resolves an expression variable to a column of the current row, stripping a leading "$":
         * "$A01" reads column "A01". A lookup failure is logged and yields null.
         */
        @Override
        public Object getVariable(String name) {
            if (name == null)
                return null;
            if (name.startsWith("$"))
                name = name.substring(1);
            try {
                return result.getObject(name);
            } catch (SQLException e) {
                logger.error(e.getMessage());
            }
            return null;
        }
    }

    /**
     * Standalone sample run: it sets the ids directly, parses a fixed query with
     * `TableNameVisitor` on a MySQL connection, and prints the tables the visitor found and the
     * regenerated SQL.
     */
    public static void main(String[] args) {
        TaskRuleValidator tstUtil = new TaskRuleValidator();
        tstUtil.compId = "100110.neeq";
        tstUtil.taskId = "102005";
        tstUtil.templateId = "1551961906911";
        tstUtil.runSampleParse();
    }

    /**
     * 测试用例
     */
    private void runSampleParse() {
        try {
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Connection cn = null;
        try {
            cn = DriverManager.getConnection("jdbc:mysql://203.0.113.10:3306/rules_test", "<db-user>", "<db-password>");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String sql = "select a,b,d from (select tab.a, tab.b, tab.c from tab_0 tab, t2_1 t2 where tab.a = t2.a) where a = 'GB0101' and rownum < 10";
        String dialect = "mysql";
        sql = "select * from (select tab.a, tab.b, tab.c from A1001 tab, A1001_1 t2 where tab.a = t2.a) c where c.a = 'GB0101'";
        List<SQLStatement> statementList = SQLUtils.parseStatements(sql, dialect);
        for (SQLStatement stmt : statementList) {
            SchemaStatVisitor visitor = new TableNameVisitor(dialect, cn);
            stmt.accept(visitor);
            System.out.println(visitor.getTables());
        }
        String transSql = SQLUtils.toSQLString(statementList, DbType.mysql);
        System.out.println(transSql);

    }

    /**
     * Generic schema visitor with `dbType` set from the dialect. After the base visit, each table
     * source is renamed and filtered by `bindReportFilter`, using this visitor's own cache of
     * table code lookups.
     */
    class TableNameVisitor extends SchemaStatVisitor {
        String dialect;
        Connection connection;
        private Map<String, Map<String, String>> tableCache = new HashMap<>();

        public TableNameVisitor(String dialect, Connection connection) {
            dbType = DbType.valueOf(dialect);
            this.dialect = dialect;
            this.connection = connection;
        }

        @Override
        public boolean visit(SQLExprTableSource x) {
            boolean visit = super.visit(x);
            bindReportFilter(x, dialect, this.connection, this.tableCache);
            return visit;
        }
    }

    /**
     * Renames each plain table to "REPLACE_TAB_NAME_" plus its name and ANDs "alias.report_id =
     * :reportId" into the nearest enclosing query block. Table A1001 with alias t becomes
     * REPLACE_TAB_NAME_A1001 with "t.report_id = :reportId".
     */
    class MySqlReportVisitor extends MySqlSchemaStatVisitor {

        @Override
        public boolean visit(SQLExprTableSource x) {
            boolean visit = super.visit(x);
            SQLExpr expr = x.getExpr();
            if (expr instanceof SQLIdentifierExpr) {
                SQLIdentifierExpr identifierExpr = (SQLIdentifierExpr) expr;
                String tableName = identifierExpr.getName();
                String aliasName = x.getAlias();
                identifierExpr.setName("REPLACE_TAB_NAME_" + tableName);
                SQLSelectQueryBlock selectQueryBlock = null;
                SQLObject sql = x;
                // Walks up the parents until the first `SQLSelectQueryBlock`, so the condition
                // lands in the innermost query containing the table, not in outer queries.
                while (sql.getParent() != null) {
                    if (sql.getParent() instanceof SQLSelectQueryBlock) {
                        selectQueryBlock = (SQLSelectQueryBlock) sql.getParent();
                        break;
                    }
                    sql = sql.getParent();
                }
                if (selectQueryBlock != null) {
                    String days = aliasName + ".report_id = :reportId";
                    SQLExpr sqlExpr = SQLUtils.toSQLExpr(days, DbType.mysql);
                    SQLExpr SQLExprCondition = SQLUtils.buildCondition(SQLBinaryOperator.BooleanAnd, sqlExpr, true, selectQueryBlock.getWhere());
                    selectQueryBlock.setWhere(SQLExprCondition);
                }
            }

            return visit;
        }
    }

    /**
     * Same rewrite as `TableNameVisitor`, but hooked on `OracleSelectTableReference`, the node the
     * Oracle parser creates for table references.
     */
    class OracleTableVisitor extends OracleSchemaStatVisitor {
        String dialect;
        Connection connection;
        private Map<String, Map<String, String>> tableCache = new HashMap<>();

        public OracleTableVisitor(String dialect, Connection connection) {
            dbType = DbType.valueOf(dialect);
            this.dialect = dialect;
            this.connection = connection;
        }

        @Override
        public boolean visit(OracleSelectTableReference x) {
            boolean visit = super.visit(x);
            bindReportFilter(x, dialect, this.connection, tableCache);
            return visit;
        }
    }

    /**
     * Handles only plain identifiers. The name is split at "_" into a table code and a sequence
     * number: "A1001_1" gives code "A1001" and sequence "1", "A1001" gives sequence "", and
     * "A_B_C" uses only "A" and "B". The identifier is then replaced by the looked-up physical
     * name.
     */
    private void bindReportFilter(SQLExprTableSource x, String dialect, Connection connection, Map<String, Map<String, String>> tableCache) {
        SQLExpr expr = x.getExpr();
        if (expr instanceof SQLIdentifierExpr) {
            SQLIdentifierExpr identifierExpr = (SQLIdentifierExpr) expr;
            /**表名*/
            String tableName = identifierExpr.getName();
            /**表示顺次*/
            String sequenceNo = "";
            /**表简码*/
            String tabCode = "";
            /**解析表名*/
            if (tableName.contains("_")) {
                String[] str = tableName.split("_");
                sequenceNo = str[1];
                tabCode = str[0];
            } else {
                tabCode = tableName;
            }
            /**别名*/
            String aliasName = x.getAlias();
            /**查询数据表名*/
            tableName = lookupTableName(tabCode, connection, tableCache);
            identifierExpr.setName(tableName);
            /**查询最终where条件语句对象*/
            SQLSelectQueryBlock selectQueryBlock = null;
            SQLObject sql = x;
            while (sql.getParent() != null) {
                if (sql.getParent() instanceof SQLSelectQueryBlock) {
                    selectQueryBlock = (SQLSelectQueryBlock) sql.getParent();
                    break;
                }
                sql = sql.getParent();
            }
            if (selectQueryBlock != null) {
                /**按顺次取对应的reportId*/
                String reportId = loadReportId(sequenceNo, tabCode, connection, tableCache);
                // With code A1001, report id R9 and sequence 1, the parameter is "A1001_R9_1" and
                // the condition is "t2.report_id =:A1001_R9_1". Without an alias, the physical
                // table name qualifies the column. The value is put into the xdb params for the
                // later query.
                String params = tabCode + "_" + reportId + "_" + sequenceNo;
                String days = (aliasName != null ? aliasName : tableName) + ".report_id" + " =:" + params;
                SQLExpr sqlExpr = SQLUtils.toSQLExpr(days, DbType.valueOf(dialect));
                SQLExpr SQLExprCondition = SQLUtils.buildCondition(SQLBinaryOperator.BooleanAnd, sqlExpr, true, selectQueryBlock.getWhere());
                context.getXdbParams().put(params, reportId);
                selectQueryBlock.setWhere(SQLExprCondition);
            }
        }
    }

    /**
     * Shared by `loadReportId` and `lookupTableName`. Each query closes the pair with
     * `closeQuietly` before the next statement is prepared.
     */
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    /**
     * 根据表名称匹配其报表id
     */
    private String loadReportId(String sequenceNo, String tableCode, Connection connection, Map<String, Map<String, String>> tableCache) {
        String templateId = "";
        String reportId = "";
        String taskId = "";
        String sql = "";
        // The template id comes from the entry `lookupTableName` cached for this code; with no
        // entry it is "".
        Map<String, String> cacheMap = tableCache.get(tableCode);
        templateId = cacheMap != null ? cacheMap.get("templateId") : "";
        try {
            if (StringUtils.isEmpty(sequenceNo)) {
                sequenceNo = "0";
            }
            // Lists the template's tasks whose report mark date is not after the current task's,
            // newest first. The sequence number picks the row index: "0" the newest, "2" the
            // third. With fewer rows, `taskId` stays "".
            sql = " select task_id from cr_task where template_id =? and report_mark_date<=(select report_mark_date from cr_task where task_id=? ) ORDER BY report_mark_date desc ";
            statement = connection.prepareStatement(sql);
            statement.setString(1, templateId);
            statement.setString(2, this.taskId);
            resultSet = statement.executeQuery();
            Integer m = 0;
            while (resultSet.next()) {
                if ((StringUtils.equals(sequenceNo, m.toString()))) {
                    taskId = resultSet.getString(1);
                    break;
                }
                m++;
            }
            closeQuietly(statement, resultSet);
            /** 获取报表Id */
            sql = "select report_id from cr_report where comp_id=? and task_id=?";
            statement = connection.prepareStatement(sql);
            statement.setString(1, this.compId);
            statement.setString(2, taskId);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                reportId = resultSet.getString(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(statement, resultSet);
        }
        return reportId;
    }

    /**
     * 根据报表简码【报表类型】查询数据库表名称
     */
    private String lookupTableName(String tabCode, Connection connection, Map<String, Map<String, String>> tableCache) {
        // A cached code returns its stored name without querying. Otherwise the template of that
        // report type is looked up, along with how many templates share the type; when more than
        // one does, the template id is re-read from `cr_report`. Then the table name is read from
        // `cr_template_control`.
        Map<String, String> cacheMap = tableCache.get(tabCode);
        if (cacheMap != null) {
            return cacheMap.get("tableName");
        }
        String tableName = "";
        String templateId = "";
        String sql = "";
        try {
            sql = "select template_id,(select count(*) from CR_TEMPLATE where report_type=?) from cr_template where report_type=?";
            statement = connection.prepareStatement(sql);
            statement.setString(1, tabCode);
            statement.setString(2, tabCode);
            resultSet = statement.executeQuery();
            Integer count = 0;
            if (resultSet.next()) {
                templateId = resultSet.getString(1);
                count = resultSet.getInt(2);
            }
            closeQuietly(statement, resultSet);
            if (count > 1) {
                sql = "select template_id from cr_report where report_type=?";
                statement = connection.prepareStatement(sql);
                statement.setString(1, tabCode);
                resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    templateId = resultSet.getString(1);
                }
                closeQuietly(statement, resultSet);
            }
            sql = "select table_name from cr_template_control where template_id =?";
            statement = connection.prepareStatement(sql);
            statement.setString(1, templateId);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                tableName = resultSet.getString(1);
            }
            // Only a non-empty name is cached, so a code that found no table is queried again on
            // its next use and yields "".
            if (! StringUtils.isEmpty(tableName)) {
                Map<String, String> map = new HashMap<>();
                map.put("templateId", templateId);
                map.put("tableName", tableName);
                tableCache.put(tabCode, map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(statement, resultSet);
        }
        return tableName;
    }

    /**
     * Closes the result set before its statement and skips nulls. A close failure is printed, not
     * thrown.
     */
    private void closeQuietly(PreparedStatement statement, ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
