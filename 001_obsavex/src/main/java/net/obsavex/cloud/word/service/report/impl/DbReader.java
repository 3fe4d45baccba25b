/*
 * Runs report queries over JDBC by turning SQL written with named ':name' placeholders into
 * positional '?' statements and binding each value by its Java type. The constructor supplies a
 * default connection; named data sources are fetched from SystemConfig on first use, cached in
 * connections, and handed back by close, so close belongs after the last query. queryByParams and
 * executeQuery share one pipeline: upper-case the parameter keys, expand '[NAME]' placeholders in
 * the data-source name, rewrite the SQL while collecting names in order, then bind values from
 * params or, for absent keys, from the DbParamGetter. Other methods read fixed tables for report
 * facts, concept ids and stored query views.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.fact.ReportFact;
import net.obsavex.cloud.word.service.report.QViewConfig;

import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import system.xml.NameTable;

public class DbReader implements Closeable {
    private static final Logger logger = Logger.getLogger(DbReader.class);
    /**
     * Used for every fixed-table query and whenever a data-source name is empty; close neither
     * closes nor returns it, so it stays with the code that passed it in.
     */
    private Connection defaultConnection;
    /**
     * Fallback source of values, asked only when params has no key for a name, and also for
     * '[NAME]' placeholders in data-source names. It may be null, and then names missing from
     * params bind as SQL NULL.
     */
    private DbParamGetter paramGetter;

    public DbParamGetter getParamGetter() {
        return paramGetter;
    }

    public void setParamGetter(DbParamGetter paramGetter) {
        this.paramGetter = paramGetter;
    }

    public DbReader(Connection conn) {
        this.defaultConnection = conn;
    }

    protected Connection getConnection() {
        return defaultConnection;
    }

    /**
     * Null or empty names give the default connection. Other names are looked up in the
     * connections cache and fetched from SystemConfig on a miss. A null result is not cached, so
     * the next call asks SystemConfig again; the null is returned to the caller, and queryByParams
     * reports it as a connection-not-found error.
     */
    protected Connection getConnection(String dataSource) {
        if (StringUtils.isEmpty(dataSource))
            return defaultConnection;

        if (connections == null) {
            connections = new HashMap<String, Connection>();
        }

        Connection c = connections.get(dataSource);
        if (c == null) {
            c = SystemConfig.getInstance().getConnection(dataSource);
            if (c != null)
                connections.put(dataSource, c);
        }
        return c;
    }

    /**
     * Extra characters that end a ':name' token: ideographic space, space, tab, line feed,
     * carriage return and the non-breaking space 160. Character.isWhitespace is false for
     * non-breaking spaces, so this table is what makes char 160 end a name.
     */
    static final char[] whitespaceChars = {'　', ((char) 32), ((char) 9), ((char) 10), ((char) 13), ((char) 160)};

    static {
        Arrays.sort(whitespaceChars);
    }


    /**
     * Decides where a parameter name ends. Digits '1' to '8', '-' and '.' return false at once,
     * which changes no result because none of them is whitespace; any other character is a
     * separator only if it is in whitespaceChars or Character.isWhitespace accepts it. Letters,
     * '_' and '?' are not separators, so ':ids?' keeps its trailing '?' in the name.
     */
    static boolean isSeparatorChar(char ch) {
        if ((ch > '0' && ch < '9') || ch == '-' || ch == '.')
            return false;

        for (int i = 0; i < whitespaceChars.length; i++) {
            if (ch == whitespaceChars[i])
                return true;
        }

        if (Character.isWhitespace(ch))
            return true;

        return false;
    }

    /**
     * Calls a stored procedure written with ':name' placeholders. The text is wrapped in JDBC
     * escape braces unless it already starts with '{' (opening) or ends with '}' (closing), each
     * checked on its own. Placeholders become '?' and are bound in the order their names appear:
     * 'pkg.run(:id, :mode)' becomes '{ call pkg.run(?, ?) }' with names ID and MODE. Returns true
     * once execute completes; on SQLException the default connection is rolled back and false is
     * returned. Named data sources are never used here.
     */
    public boolean callProcedure(String sql, Map<String, Object> params) {
        // 将params里面参数名称全部转为大写
        for (String k : new ArrayList<String>(params.keySet())) {
            if (!k.equals(k.toUpperCase())) {
                params.put(k.toUpperCase() ,params.get(k));
            }
        }

        Connection conn = getConnection();
        List<String> paramNames = new ArrayList<String>();
        sql = sql.trim();

        StringBuilder sb = new StringBuilder();
        if (!sql.startsWith("{"))
            sb.append("{ call ");

        StringBuilder token = new StringBuilder();
        boolean start = false;
        int len = sql.length();
        for (int i = 0; i < len; i++) {
            char ch = sql.charAt(i);
            // Looks one character ahead, with 0 meaning end of text. A ':' followed by a quote or
            // '%' is copied as it is instead of starting a name.
            char ch2 = (i + 1) < len ? sql.charAt(i + 1) : 0;
            if (ch == ':' && ch2 != '\'' && ch2 != '%') {
                sb.append('?');
                start = true;
                // The '?' is written at once and the name's own characters are kept out of the
                // output; the token is cleared for the new name.
                token.setLength(0);
            } else if (start) {
                // ')', ',' and the separator characters end a name.
                if (ch == ')' || ch == ',') {
                    start = false;
                    sb.append(ch);
                    // The terminator is copied to the output so the rewritten call keeps its
                    // punctuation and spacing.
                    paramNames.add(token.toString().toUpperCase());
                } else if (isSeparatorChar(ch)) {
                    start = false;
                    sb.append(ch);
                    paramNames.add(token.toString().toUpperCase());
                } else
                    token.append(ch);
            } else {
                sb.append(ch);
            }
        }
        // A name that runs to the end of the text has no terminator, so it is recorded here.
        if (start && token.length() > 0) {
            paramNames.add(token.toString().toUpperCase());
        }

        if (!sql.endsWith("}"))
            sb.append(" }");

        String jdbcSQL = sb.toString();
        CallableStatement ps = null;
        try {
            ps = conn.prepareCall(jdbcSQL);
            // Placeholder i+1 takes the value of the i-th parsed name; a name used twice in the
            // SQL is looked up and bound twice.
            for (int i = 0; i < paramNames.size(); i++) {
                Object value = params.get(paramNames.get(i));
                // A missing key or a null value binds SQL NULL typed as VARCHAR and prints a note
                // to standard error instead of failing.
                if (value == null) {
                    ps.setNull(i + 1, java.sql.Types.VARCHAR);
                    System.err.println("SQL Param value not found: " + paramNames.get(i));
                    System.err.println("SQL: " + sql);
                }
                else if (value instanceof String) {
                    ps.setString(i + 1, (String) value);
                }
                else if (value instanceof java.math.BigDecimal) {
                    ps.setBigDecimal(i + 1, (BigDecimal) value);
                }
                else if (value instanceof java.lang.Integer) {
                    ps.setInt(i + 1, ((java.lang.Integer) value).intValue());
                }
                else if (value instanceof java.lang.Long) {
                    ps.setLong(i + 1, ((java.lang.Long) value).longValue());
                }
                else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                    ps.setDate(i + 1, new java.sql.Date(((java.util.Date) value).getTime()));
                }
                else if (value instanceof java.sql.Date) {
                    ps.setDate(i + 1, (java.sql.Date) value);
                }
                else if (value instanceof java.sql.Timestamp) {
                    ps.setTimestamp(i + 1, (java.sql.Timestamp) value);
                }
                else if (value instanceof java.lang.Double) {
                    ps.setDouble(i + 1, ((java.lang.Double) value).doubleValue());
                }
                else if (value instanceof java.lang.Float) {
                    ps.setFloat(i + 1, ((java.lang.Float) value).floatValue());
                }
                else if (value instanceof java.lang.Short) {
                    ps.setShort(i + 1, ((java.lang.Short) value).shortValue());
                }
                else {
                    ps.setString(i + 1, value.toString());
                }
            }
            // The boolean that execute returns is ignored; success means only that no SQLException
            // was thrown.
            ps.execute();
            return true;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            // The rollback outcome is ignored; the statement is still closed in the finally block.
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
            return false;
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads every fact row of one report from cr_report_fact, reading columns by position in
     * SELECT order. On SQLException a rollback is tried and the rows read so far are returned, so
     * the list is never null but may be partial.
     */
    public List<ReportFact> queryFacts(int reportId) {
        List<ReportFact> list = new ArrayList<ReportFact>();
        // One NameTable serves the whole call, so the start and end dates of every row go through
        // the same instance; what nt.add returns is stored, and null dates bypass it.
        NameTable nt = new NameTable();
        String sql = "SELECT fact_id, concept_id, period_start, period_end, axis_flag, "
                + "measure, parent_id, fact_value, other_axis "
                + "FROM cr_report_fact WHERE report_id = ?";
        Connection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, reportId);
            rs = ps.executeQuery();
            while (rs.next()) {
                ReportFact model = new ReportFact();
                model.setFactId(rs.getLong(1));
                model.setConceptId(rs.getLong(2));

                String startDate = rs.getString(3);
                if (startDate != null)
                    startDate = nt.add(startDate);
                model.setStartDate(startDate);

                String endDate = rs.getString(4);
                if (endDate != null)
                    endDate = nt.add(endDate);
                model.setEndDate(endDate);

                model.setAxisFlag(rs.getInt(5));
                model.setMeasure(rs.getString(6));
                // getLong and getInt return 0 for SQL NULL, so a NULL parent_id, fact_id or
                // axis_flag arrives as 0.
                model.setParentId(rs.getLong(7));
                model.setValue(rs.getString(8));
                model.setOtherAxis(rs.getString(9));
                list.add(model);
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Second reader for a query view, used by findQView when 'content' is empty: reads
     * 'content_clob' instead. A CLOB column is streamed into a string 1024 characters at a time;
     * any other column type is read with getString. Returns null when no row matches or on any
     * Throwable, which is printed.
     */
    private QViewConfig loadQView(String qviewName) {
        String sql = "SELECT content_clob, data_source, description FROM xdb2_topics WHERE qview_name = ?";
        Connection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, qviewName);
            rs = ps.executeQuery();
            if (rs.next()) {
                QViewConfig config = new QViewConfig();
                config.setQViewName(qviewName);

                if (java.sql.Types.CLOB == rs.getMetaData().getColumnType(1)) {
                    Clob clob = rs.getClob(1);
                    // A null CLOB leaves the config's SQL unset while data source and description
                    // are still filled in.
                    if (clob != null) {
                        Reader reader = clob.getCharacterStream();
                        BufferedReader br = new BufferedReader(reader);
                        try {
                            StringBuilder sb = new StringBuilder();
                            char[] buffer = new char[1024];
                            for (int read = br.read(buffer); read != -1; read = br.read(buffer)) {
                                sb.append(buffer, 0, read);
                            }
                            config.setSql(sb.toString());
                        } finally {
                            // Closing the BufferedReader also closes the CLOB character stream it
                            // wraps.
                            br.close();
                            reader = null;
                        }
                    }
                } else {
                    String s = rs.getString(1);
                    config.setSql(s);
                }
                config.setDataSource(rs.getString(2));

                config.setDescription(rs.getString(3));

                return config;
            }
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Looks up a stored query view by name and returns its SQL, data source and description, or
     * null when no row matches or any Throwable occurs. The SQL comes from 'content'. When that
     * column is not a CLOB and holds null or empty text, the lookup is redone by loadQView against
     * 'content_clob', and its result, possibly null, is returned instead. A CLOB 'content' column
     * never takes that path, even when empty.
     */
    public QViewConfig findQView(String qviewName) {
        String sql = "SELECT content, data_source, description FROM xdb2_topics WHERE qview_name = ?";
        Connection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, qviewName);
            rs = ps.executeQuery();
            if (rs.next()) {
                QViewConfig config = new QViewConfig();
                config.setQViewName(qviewName);
                // Records whether 'content' was read as plain text; only then may an empty value
                // fall back to loadQView.
                boolean isVarChar = true;

                if (java.sql.Types.CLOB == rs.getMetaData().getColumnType(1)) {
                    isVarChar = false;
                    Clob clob = rs.getClob(1);
                    if (clob != null) {
                        Reader reader = clob.getCharacterStream();
                        BufferedReader br = new BufferedReader(reader);
                        try {
                            StringBuilder sb = new StringBuilder();
                            char[] buffer = new char[1024];
                            for (int read = br.read(buffer); read != -1; read = br.read(buffer)) {
                                sb.append(buffer, 0, read);
                            }
                            config.setSql(sb.toString());
                        } finally {
                            br.close();
                            reader = null;
                        }
                    }
                } else {
                    String s = rs.getString(1);
                    config.setSql(s);
                }

                if (StringUtils.isEmpty(config.getSql()) && isVarChar) {
                    // Runs a second query on the same connection while this result set is still
                    // open; both are closed in the finally block after loadQView returns.
                    return loadQView(qviewName);
                }

                // Read only after the fallback check, so on the fallback path these two columns
                // come from loadQView's own row.
                config.setDataSource(rs.getString(2));

                config.setDescription(rs.getString(3));

                return config;
            }
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Lists view names matching a SQL LIKE pattern, sorted by name. The argument is bound
     * unchanged as the pattern, so callers supply any '%' or '_' wildcards; without them only the
     * exact name matches. On SQLException the error is logged and null is returned.
     */
    public String[] findInitViewName(String qviewName) {
        String sql = "SELECT qview_name FROM xdb2_topics WHERE qview_name like ? order by qview_name";

        Connection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, qviewName);
            rs = ps.executeQuery();
            List<String> list = null;

            while (rs.next()) {
                if (list == null)
                    list = new ArrayList<String>();
                list.add(rs.getString(1));
            }
            // No rows give a fresh empty array, so callers can tell an empty match from the null
            // returned on error.
            return (list == null) ? new String[0] : list.toArray(new String[list.size()]);
        } catch (SQLException e) {
            logger.error("findInitViews", e);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps each concept_qname in cr_concept_id to its concept_id. When two rows share a qname, the
     * row read later wins. On SQLException a rollback is tried and the entries read so far are
     * returned; the map is never null.
     */
    public Map<String, Long> getConcepts() {
        Map<String, Long> concepts = new HashMap<String, Long>();
        String sql = "SELECT concept_id, concept_qname FROM cr_concept_id";
        Connection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                concepts.put(rs.getString(2), rs.getLong(1));
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return concepts;
    }

    public RowSetDynaClass queryByParams(String sql, Map<String, Object> params) {
        // Uses the default connection; see the three-argument form for parsing and binding.
        return queryByParams(sql, params, null);
    }

    /**
     * 获取表或视图列名
     *
     * @param tableOrViewName 表或视图名
     * @param dataSource      数据源配置
     * @return set
     */
    public Set<String> getTableColumns(String tableOrViewName, String dataSource) {
        // Reads column names from the metadata of a query whose 'WHERE 1 = 2' matches no row, so
        // no data is fetched. Names are upper-cased into a set, so columns that share a name
        // collapse into one entry. The table or view name goes into the SQL text as given and is
        // not bound. Returns null when no columns were found, which also covers any SQLException;
        // the SQL and message are printed and a rollback is tried.
        Set<String> columns = new HashSet<>();
        Connection conn = null;
        if (StringUtils.isEmpty(dataSource))
            conn = getConnection();
        else
            conn = getConnection(dataSource);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(tableOrViewName).append(" WHERE 1 = 2");

        String sql = sb.toString();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            for (int i = 0; i < count; i++) {
                columns.add(rsmd.getColumnName(i + 1).toUpperCase());
            }

        } catch (SQLException e) {
            System.err.println(sql);
            System.err.println("DbReader:" + e.getMessage());
            try {
                conn.rollback();
            } catch (SQLException e1) {
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return (columns.size() > 0) ? columns : null;

    }

    /**
     * Runs a query written with ':name' placeholders and returns its rows as a RowSetDynaWrapper,
     * or null after an SQLException or when no connection is found. Parameter names ending in '?'
     * mark IN lists: a List value of n elements widens that single '?' into n placeholders. Values
     * come from params, or from paramGetter only when params has no such key.
     */
    public RowSetDynaClass queryByParams(String sql, Map<String, Object> params, String dataSource) {
        // A SQL text starting with '--debug' turns on logging of the source and rewritten SQL and
        // the wrapper's debug flag; the marker stays in the text, where SQL reads it as a line
        // comment. Debug logging on the logger also turns on SQL logging.
        boolean _debug = sql.startsWith("--debug");
        boolean _logSQL = _debug || logger.isDebugEnabled();
        if (_debug)
            logger.info("sourceSQL:\n" + sql);

        // Drops one trailing ';' only; a ';' followed by whitespace stays.
        if (!StringUtils.isEmpty(sql) && sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1);

        // Start time for the elapsed-time debug line, which is written only when the query
        // succeeds.
        long t1 = System.currentTimeMillis();
        boolean isSuc = true;
        try {

            // 将params里面参数名称全部转为大写
            for (String k : new ArrayList<String>(params.keySet())) {
                if (!k.equals(k.toUpperCase())) {
                    params.put(k.toUpperCase() ,params.get(k));
                }
            }

            // Only this exact spelling, without spaces and in lower case, is rewritten, so the
            // bound report end date goes straight to the placeholder without to_date; other
            // spellings pass through unchanged.
            if (sql.contains("to_date(:report_end_date,'yyyy-mm-dd')")) {
                sql = StringUtils.replace(sql, "to_date(:report_end_date,'yyyy-mm-dd')", ":report_end_date");
            }
            // Expands each '[NAME]' in the data-source name with NAME's value from params, else
            // from paramGetter, else an empty string. For example 'ods_[ORG]' with ORG = 'sh'
            // becomes 'ods_sh'. The loop runs while the first ']' lies after the first '['.
            if (!StringUtils.isEmpty(dataSource) && dataSource.contains("[")) {
                String t = dataSource;
                int i = dataSource.indexOf("[");
                int j = dataSource.indexOf("]");
                while (j > i) {
                    // The name is upper-cased so it matches the upper-cased params keys; '[org]'
                    // finds a value given as 'org'.
                    String p = dataSource.substring(i + 1, j).toUpperCase().toUpperCase();
                    String k = dataSource.substring(i, j + 1);
                    String v = null;
                    if (params.containsKey(p)) {
                        Object rc = params.get(p);
                        if (rc != null)
                            v = rc.toString();
                    }

                    if (v == null && paramGetter != null) {
                        Object rc = paramGetter.get(p);
                        if (rc != null)
                            v = rc.toString();
                    }

                    if (v == null)
                        v = "";
                    // Replaces every occurrence of this placeholder in one pass, so a repeated
                    // '[NAME]' is looked up once; an unknown name leaves nothing, so 'ods_[X]'
                    // becomes 'ods_'.
                    dataSource = StringUtils.replace(dataSource, k, v);
                    i = dataSource.indexOf("[");
                    j = dataSource.indexOf("]");
                }

                // resolvedDataSources keeps the last expansion per original name, so the mapping
                // is logged when it first appears or changes, not on every query.
                if (!StringUtils.equals(t, dataSource)) {
                    if (resolvedDataSources == null) {
                        resolvedDataSources = new HashMap<String, String>();
                        resolvedDataSources.put(t, dataSource);
                        logger.info("query datasource: " + t + " ->" + dataSource);
                    } else {
                        String c = resolvedDataSources.get(t);
                        if (!StringUtils.equals(c, dataSource)) {
                            resolvedDataSources.put(t, dataSource);
                            logger.info("query datasource: " + t + " ->" + dataSource);
                        }
                    }
                }
            }

            // A name with no cached or configured connection yields null here; that is turned into
            // an SQLException just before prepareStatement.
            Connection conn = null;
            if (StringUtils.isEmpty(dataSource))
                conn = getConnection();
            else
                conn = getConnection(dataSource);
            List<String> paramNames = new ArrayList<String>();
            // Holds printable forms of List values taken from paramGetter, logged after binding;
            // created only when SQL logging is on.
            Map<String, String> logParams = null;
            if (_logSQL) {
                logParams = new HashMap<String, String>();
            }
            StringBuilder sb = new StringBuilder();

            StringBuilder token = new StringBuilder();
            boolean start = false;
            int len = sql.length();
            // Same scan as callProcedure, plus IN-list widening when a name ending in '?' closes.
            // For ':ids?)' with a three-element list, the output gets '?' at the colon, then
            // ',?,?', then ')', giving '?,?,?)'.
            for (int i = 0; i < len; i++) {
                char ch = sql.charAt(i);
                char ch2 = (i + 1) < len ? sql.charAt(i + 1) : 0;
                if (ch == ':' && ch2 != '\'' && ch2 != '%') {
                    sb.append('?');
                    start = true;
                    token.setLength(0);
                } else if (start) {
                    if (ch == ')' || ch == ',' || isSeparatorChar(ch)) {
                        start = false;

                        String pName = token.toString().toUpperCase();
                        paramNames.add(pName);
                        if (pName.endsWith("?")) {// in 类型查询
                            Object value = params.get(pName);
                            // Looks the value up the same way as the binding loop below, so the
                            // number of '?' written here matches the number of values bound there;
                            // a key that is present with a null value does not consult
                            // paramGetter.
                            if (value == null && !params.containsKey(pName) && paramGetter != null)
                                value = paramGetter.get(pName);

                            // An empty List or a non-List value leaves the single '?', which the
                            // binding loop fills with NULL or the value.
                            if (value != null && value instanceof List) {
                                List list = (List) value;
                                for (int j = 1; j < list.size(); j++) {
                                    sb.append(",?");
                                }
                            }
                        }

                        sb.append(ch);
                    } else
                        token.append(ch);
                } else {
                    sb.append(ch);
                }
            }
            // Same widening for a name at the very end of the SQL, so an IN-list name may also
            // close the text.
            if (start && token.length() > 0) {
                String pName = token.toString().toUpperCase();
                paramNames.add(pName);
                if (pName.endsWith("?")) {// in 类型查询
                    Object value = params.get(pName);
                    if (value == null && !params.containsKey(pName) && paramGetter != null)
                        value = paramGetter.get(pName);

                    if (value != null && value instanceof List) {
                        List list = (List) value;
                        for (int j = 1; j < list.size(); j++) {
                            sb.append(",?");
                        }
                    }
                }
            }

            String jdbcSQL = sb.toString();
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                if (_logSQL) {
                    logger.info("newSQL:\n" + jdbcSQL);
                    logger.info(params);
                }

                // A null connection becomes an SQLException so the shared catch logs it and the
                // method returns null.
                if (conn == null)
                    throw new SQLException("connection not found: " + dataSource);
                ps = conn.prepareStatement(jdbcSQL);
                // j counts JDBC placeholders and i counts parsed names; they diverge once a List
                // binds more than one element.
                int j = 1;
                for (int i = 0; i < paramNames.size(); i++) {
                    String pName = paramNames.get(i);
                    Object value = params.get(pName);
                    // paramGetter is consulted only when the key is absent, matching the lookup
                    // used while widening IN lists.
                    if (value == null && !params.containsKey(pName) && paramGetter != null) {
                        value = paramGetter.get(pName);
                        if (_logSQL) {
                            try {
                                logger.info(pName + " = " + ((value == null) ? "NULL" : value.toString()));
                                if (value instanceof List) {
                                    logParams.put(pName, Arrays.toString(((List) value).toArray()));
                                }
                            } catch (Exception e) {
                                logger.error("dbReader fomat params:", e);
                            }
                        }
                    }

                    if (value == null) {
                        ps.setNull(j++, java.sql.Types.VARCHAR);

                        logger.warn("SQL: " + sql);
                        logger.warn("SQL param " + pName + " value not found");
                    } else {
                        if (value instanceof String) {
                            ps.setString(j++, (String) value);
                        } else if (value instanceof java.math.BigDecimal) {
                            ps.setBigDecimal(j++, (BigDecimal) value);
                        } else if (value instanceof java.lang.Integer) {
                            ps.setInt(j++, ((java.lang.Integer) value).intValue());
                        } else if (value instanceof java.lang.Long) {
                            ps.setLong(j++, ((java.lang.Long) value).longValue());
                        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                            ps.setDate(j++, new java.sql.Date(((java.util.Date) value).getTime()));
                        } else if (value instanceof java.sql.Date) {
                            ps.setDate(j++, (java.sql.Date) value);
                        } else if (value instanceof java.sql.Timestamp) {
                            ps.setTimestamp(j++, (java.sql.Timestamp) value);
                        } else if (value instanceof java.lang.Double) {
                            ps.setDouble(j++, ((java.lang.Double) value).doubleValue());
                        } else if (value instanceof java.lang.Float) {
                            ps.setFloat(j++, ((java.lang.Float) value).floatValue());
                        } else if (value instanceof java.lang.Short) {
                            ps.setShort(j++, ((java.lang.Short) value).shortValue());
                        } else if (value instanceof List) {
                            List list = (List) value;
                            // An empty list still binds one NULL, filling the single '?' the
                            // parser left for it.
                            if (list.isEmpty())
                                ps.setNull(j++, java.sql.Types.VARCHAR);
                            for (int k = 0; k < list.size(); k++) {
                                Object item = list.get(k);
                                if (item instanceof String) {
                                    ps.setString(j++, (String) item);
                                } else if (item instanceof java.math.BigDecimal) {
                                    ps.setBigDecimal(j++, (BigDecimal) item);
                                } else if (item instanceof java.lang.Integer) {
                                    ps.setInt(j++, ((java.lang.Integer) item).intValue());
                                } else if (item instanceof java.lang.Long) {
                                    ps.setLong(j++, ((java.lang.Long) item).longValue());
                                } else if (item instanceof java.util.Date && !(item instanceof java.sql.Timestamp)) {
                                    ps.setDate(j++, new java.sql.Date(((java.util.Date) item).getTime()));
                                } else if (item instanceof java.sql.Date) {
                                    ps.setDate(j++, (java.sql.Date) item);
                                } else if (item instanceof java.sql.Timestamp) {
                                    ps.setTimestamp(j++, (java.sql.Timestamp) item);
                                } else if (item instanceof java.lang.Double) {
                                    ps.setDouble(j++, ((java.lang.Double) item).doubleValue());
                                } else if (item instanceof java.lang.Float) {
                                    ps.setFloat(j++, ((java.lang.Float) item).floatValue());
                                } else if (item instanceof java.lang.Short) {
                                    ps.setShort(j++, ((java.lang.Short) item).shortValue());
                                } else {
                                    ps.setString(j++, item.toString());
                                }
                            }
                        } else {
                            // Other values, such as Boolean, are bound as their toString text.
                            ps.setString(j++, value.toString());
                        }
                    }
                }
                if (_logSQL && logParams != null) {
                    for (Map.Entry<String, String> item : logParams.entrySet()) {
                        logger.info(item.getKey() + " = " + item.getValue());
                    }
                }

                rs = ps.executeQuery();
                // rs and ps are closed in the finally below as soon as this wrapper is returned,
                // so it must already hold everything it needs from them.
                RowSetDynaWrapper rc = new RowSetDynaWrapper(rs, true);
                rc.setDebug(_debug);
                return rc;
            } catch (SQLException e) {
                isSuc = false;
                // A null connection gets an extra error line before the SQL and the exception
                // message.
                if (conn == null)
                    logger.error("数据库连接不正确，取数中止");
                logger.error("SQL:" + sql + "\r\n" + e.getMessage());
                e.printStackTrace();
                try {
                    if (conn != null)
                        conn.rollback();
                } catch (SQLException e1) {
                }
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ignored) {
                    }
                    rs = null;
                }
                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException ex) {
                    }
                }
            }
        } finally {
            // Elapsed time is logged only for successful queries with debug logging enabled.
            if (isSuc && logger.isDebugEnabled()) {
                long t2 = System.currentTimeMillis();
                logger.debug("Elapse: " + (t2 - t1) + "ms, execute " + sql);
            }
        }
        // Reached only after a caught SQLException; on success the method returns from inside the
        // try.
        return null;
    }

    /**
     * Splits ':name' SQL for inspection without touching a database. Element 0 of the result is
     * the SQL with each placeholder replaced by '?'; the rest are the upper-cased names in order,
     * duplicates kept. Unlike the query methods, every ':' starts a name, including ones followed
     * by a quote or '%', and '?'-suffixed names are not widened. For 'select * from t where a = :a
     * and b = :b' the result is ['select * from t where a = ? and b = ?', 'A', 'B'].
     */
    public List<String> getSqlParams(String sql) {
        List<String> paramNames = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();

        StringBuilder token = new StringBuilder();
        boolean start = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == ':') {
                sb.append('?');
                start = true;
                token.setLength(0);
            } else if (start) {
                if (ch == ')' || ch == ',') {
                    start = false;
                    sb.append(ch);
                    paramNames.add(token.toString().toUpperCase());
                } else if (isSeparatorChar(ch)) {
                    start = false;
                    sb.append(ch);
                    paramNames.add(token.toString().toUpperCase());
                } else
                    token.append(ch);
            } else {
                sb.append(ch);
            }
        }
        if (start && token.length() > 0) {
            paramNames.add(token.toString().toUpperCase());
        }

        // The output is empty only for empty input, and then both branches put the same empty text
        // first.
        if (sb.length() == 0)
            paramNames.add(0, sql);
        else
            paramNames.add(0, sb.toString());
        return paramNames;
    }

    /**
     * Hands every data-source connection fetched by getConnection(String) back to SystemConfig and
     * clears the cache, so a later lookup fetches anew. The default connection is neither closed
     * nor returned. A second call finds an empty map and does nothing.
     */
    @Override
    public void close() throws IOException {
        if (connections != null) {
            SystemConfig config = SystemConfig.getInstance();
            for (Map.Entry<String, Connection> item : connections.entrySet()) {
                config.returnConnection(item.getKey(), item.getValue());
            }
            connections.clear();
        }
    }

    /**
     * Per-data-source connections, created on the first named lookup; null means none has been
     * fetched yet. They stay with this reader until close returns them.
     */
    private Map<String, Connection> connections;

    //保存解析后的数据源
    private Map<String, String> resolvedDataSources;

    /**
     * Like queryByParams, but hands back the live statement and result set inside a JdbcResult
     * instead of copying rows, and this method never closes them, so the caller must. There is no
     * '--debug' marker or trailing ';' handling, and every ':' starts a name. On SQLException the
     * error is logged, a rollback is tried and the JdbcResult is returned without the statement or
     * rows being set.
     */
    public JdbcResult executeQuery(String sql, Map<String, Object> params, String dataSource) {
        JdbcResult jdbcResult = new JdbcResult();

        boolean isSuc = true;
        long t1 = System.currentTimeMillis();
        try {
            // 将params里面参数名称全部转为大写
            for (String k : new ArrayList<String>(params.keySet())) {
                if (!k.equals(k.toUpperCase())) {
                    params.put(k.toUpperCase() ,params.get(k));
                }
            }

            if (sql.contains("to_date(:report_end_date,'yyyy-mm-dd')")) {
                sql = StringUtils.replace(sql, "to_date(:report_end_date,'yyyy-mm-dd')", ":report_end_date");
            }
            if (!StringUtils.isEmpty(dataSource) && dataSource.contains("[")) {
                String t = dataSource;
                int i = dataSource.indexOf("[");
                int j = dataSource.indexOf("]");
                while (j > i) {
                    String p = dataSource.substring(i + 1, j).toUpperCase().toUpperCase();
                    String k = dataSource.substring(i, j + 1);
                    String v = null;
                    if (params.containsKey(p)){
                        Object rc = params.get(p);
                        if (rc != null)
                            v = rc.toString();
                    }

                    if (v == null && paramGetter != null){
                        Object rc = paramGetter.get(p);
                        if (rc != null)
                            v = rc.toString();
                    }

                    if (v == null)
                        v = "";
                    dataSource = StringUtils.replace(dataSource, k, v);
                    i = dataSource.indexOf("[");
                    j = dataSource.indexOf("]");
                }

                if (!StringUtils.equals(t, dataSource)) {
                    if (resolvedDataSources == null) {
                        resolvedDataSources = new HashMap<String, String>();
                        resolvedDataSources.put(t, dataSource);
                        logger.info("query datasource: " + t + " ->" + dataSource);
                    } else {
                        String c = resolvedDataSources.get(t);
                        if (!StringUtils.equals(c, dataSource)) {
                            resolvedDataSources.put(t, dataSource);
                            logger.info("query datasource: " + t + " ->" + dataSource);
                        }
                    }
                }
            }

            Connection conn;
            if (StringUtils.isEmpty(dataSource))
                conn = getConnection();
            else
                conn = getConnection(dataSource);
            List<String> paramNames = new ArrayList<String>();
            Map<String, String> logParams = null;
            boolean isDebug = logger.isDebugEnabled();
            if (isDebug) {
                logParams = new HashMap<String, String>();
            }
            StringBuilder sb = new StringBuilder();

            StringBuilder token = new StringBuilder();
            boolean start = false;
            for (int i = 0; i < sql.length(); i++) {
                char ch = sql.charAt(i);
                // Every ':' starts a name here, even one followed by a quote or '%', so a literal
                // colon in the SQL is read as a placeholder.
                if (ch == ':') {
                    sb.append('?');
                    start = true;
                    token.setLength(0);
                } else if (start) {
                    // Only names closed by ')' or ',' get extra placeholders for a List value. A
                    // name closed by whitespace or the end of text keeps a single '?', while the
                    // binding loop still binds every element, so IN-list names are written as
                    // ':IDS?)' or ':IDS?,'.
                    if (ch == ')' || ch == ',') {
                        start = false;

                        String pName = token.toString().toUpperCase();
                        paramNames.add(pName);
                        if (pName.endsWith("?")) {// in 类型查询
                            Object value = params.get(pName);
                            if (value == null && !params.containsKey(pName) && paramGetter != null)
                                value = paramGetter.get(pName);

                            if (value != null && value instanceof List) {
                                List list = (List) value;
                                for (int j = 1; j < list.size(); j++) {
                                    sb.append(",?");
                                }
                            }
                        }

                        sb.append(ch);
                    } else if (isSeparatorChar(ch)) {
                        start = false;
                        sb.append(ch);
                        paramNames.add(token.toString().toUpperCase());
                    } else
                        token.append(ch);
                } else {
                    sb.append(ch);
                }
            }
            if (start && token.length() > 0) {
                paramNames.add(token.toString().toUpperCase());
            }

            String jdbcSQL = sb.toString();

            try {
                // Logs the original SQL, not the rewritten text.
                if (logger.isDebugEnabled()) {
                    logger.debug(sql);
                    logger.debug(params);
                }

                PreparedStatement ps = conn.prepareStatement(jdbcSQL);
                // j counts JDBC placeholders and i counts names; they part once a List binds
                // several elements.
                int j = 1;
                for (int i = 0; i < paramNames.size(); i++) {
                    String pName = paramNames.get(i);
                    Object value = params.get(pName);
                    // paramGetter is asked only when params lacks the key, the same rule used
                    // while widening IN lists above.
                    if (value == null && !params.containsKey(pName) && paramGetter != null) {
                        value = paramGetter.get(pName);

                        // 打印日志
                        if (isDebug) {
                            try {
                                logger.debug(pName + " = " + ((value == null) ? "NULL" : value.toString()));
                                if (value instanceof List) {
                                    logParams.put(pName, Arrays.toString(((List) value).toArray()));
                                }
                            } catch (Exception e) {
                                logger.error("dbReader fomat params:", e);
                            }
                        }
                    }

                    if (value == null) {
                        ps.setNull(j++, java.sql.Types.VARCHAR);

                        logger.warn("SQL: " + sql);
                        logger.warn("SQL param " + pName + " value not found");
                    } else {
                        if (value instanceof String) {
                            ps.setString(j++, (String) value);
                        } else if (value instanceof java.math.BigDecimal) {
                            ps.setBigDecimal(j++, (BigDecimal) value);
                        } else if (value instanceof java.lang.Integer) {
                            ps.setInt(j++, ((java.lang.Integer) value).intValue());
                        } else if (value instanceof java.lang.Long) {
                            ps.setLong(j++, ((java.lang.Long) value).longValue());
                        } else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                            ps.setDate(j++, new java.sql.Date(((java.util.Date) value).getTime()));
                        } else if (value instanceof java.sql.Date) {
                            ps.setDate(j++, (java.sql.Date) value);
                        } else if (value instanceof java.sql.Timestamp) {
                            ps.setTimestamp(j++, (java.sql.Timestamp) value);
                        } else if (value instanceof java.lang.Double) {
                            ps.setDouble(j++, ((java.lang.Double) value).doubleValue());
                        } else if (value instanceof java.lang.Float) {
                            ps.setFloat(j++, ((java.lang.Float) value).floatValue());
                        } else if (value instanceof java.lang.Short) {
                            ps.setShort(j++, ((java.lang.Short) value).shortValue());
                        } else if (value instanceof List) {
                            List list = (List) value;
                            if (list.isEmpty())
                                ps.setNull(j++, java.sql.Types.VARCHAR);
                            for (int k = 0; k < list.size(); k++) {
                                Object item = list.get(k);
                                if (item instanceof String) {
                                    ps.setString(j++, (String) item);
                                } else if (item instanceof java.math.BigDecimal) {
                                    ps.setBigDecimal(j++, (BigDecimal) item);
                                } else if (item instanceof java.lang.Integer) {
                                    ps.setInt(j++, ((java.lang.Integer) item).intValue());
                                } else if (item instanceof java.lang.Long) {
                                    ps.setLong(j++, ((java.lang.Long) item).longValue());
                                } else if (item instanceof java.util.Date && !(item instanceof java.sql.Timestamp)) {
                                    ps.setDate(j++, new java.sql.Date(((java.util.Date) item).getTime()));
                                } else if (item instanceof java.sql.Date) {
                                    ps.setDate(j++, (java.sql.Date) item);
                                } else if (item instanceof java.sql.Timestamp) {
                                    ps.setTimestamp(j++, (java.sql.Timestamp) item);
                                } else if (item instanceof java.lang.Double) {
                                    ps.setDouble(j++, ((java.lang.Double) item).doubleValue());
                                } else if (item instanceof java.lang.Float) {
                                    ps.setFloat(j++, ((java.lang.Float) item).floatValue());
                                } else if (item instanceof java.lang.Short) {
                                    ps.setShort(j++, ((java.lang.Short) item).shortValue());
                                } else {
                                    ps.setString(j++, item.toString());
                                }
                            }
                        } else {
                            ps.setString(j++, value.toString());
                        }
                    }
                }
                // 打印日志
                if (logger.isDebugEnabled() && logParams != null) {
                    for (Map.Entry<String, String> item : logParams.entrySet()) {
                        logger.debug(item.getKey() + " = " + item.getValue());
                    }
                }

                // The statement goes into the JdbcResult still open together with its result set;
                // whoever holds the JdbcResult closes both.
                ResultSet rs = ps.executeQuery();
                jdbcResult.setStatement(ps);
                jdbcResult.setRows(rs);
            } catch (SQLException e) {
                isSuc = false;
                logger.error("SQL:" + sql + "\r\n" + e.getMessage());
                try {
                    // Rolls back the connection whose statement failed; any rollback error is
                    // ignored.
                    conn.rollback();
                } catch (SQLException e1) {
                }
            }
        } finally {
            if (isSuc && logger.isDebugEnabled()) {
                long t2 = System.currentTimeMillis();
                logger.debug("Elapse: " + (t2 - t1) + "ms, execute " + sql);
            }
        }
        // Returned in every non-throwing case, so callers test its contents rather than checking
        // for null.
        return jdbcResult;
    }

}
