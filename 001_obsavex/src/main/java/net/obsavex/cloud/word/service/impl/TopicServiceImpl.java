/*
 * Runs stored SQL topics (Xdb2Topic records that hold SQL text in content and a set of named
 * parameters) and returns their rows as column-name maps, optionally paged and counted. The
 * getTopicResult and getTopicCount methods build a parameter map from caller values or typed
 * defaults and hand it, with the SQL, to the DAO. queryDataResult picks a topic by table name or,
 * failing that, queries a table or view joined to the latest report commits, then wraps rows and
 * page counts in a QueryDataResponse. saveOrUpdate and getById handle Oracle and DM stores, where
 * SQL text over 4000 bytes goes into a separate content_clob column and is read back when content
 * is empty. Charset and column findings are cached in instance fields on first detection and
 * shared by both paths.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2Topic;
import net.obsavex.cloud.word.model.xdb.Xdb2TopicParameter;
import net.obsavex.cloud.word.service.TopicServiceI;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.common.protocol.QueryDataRequest;
import org.xbrl.word.common.protocol.QueryDataResponse;
import org.xbrl.word.common.protocol.TableData;
import org.xbrl.word.common.protocol.TableStruct;

import system.lang.CLRString;

/**
 * 数据提取Service
 *
 */
@Service
public class TopicServiceImpl extends BaseServiceImpl<Xdb2Topic> implements TopicServiceI {
    private final Logger log = LoggerFactory
            .getLogger(TopicServiceImpl.class);
    /**
     * Runs the topic SQL in the getTopicResult and getTopicCount methods; lookups by HQL and the
     * charset probes go through the inherited find and findBySql instead.
     */
    @Autowired
    private BaseDaoI dao;
    //是否支持utf8字符集
    private Boolean utf8Charset;
    //汉字存储方式：true-Unicode 存储；false-GB18030 存储
    private Boolean unicodeSupported;
    //是否存在content_clob字段
    private Boolean contentClobExists;
    //content字段类型
    private String  contentColumnType;
    /**
     * 通过名称获取数据提取
     *
     * @param title
     * @return
     */
    public Xdb2Topic getTopicByName(String title) {
        // Matches the title exactly. When several topics share a title, the first row the query
        // returns wins, and no match gives null.
        final String hql = "from Xdb2Topic where title=:title";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("title", title);
        List<Xdb2Topic> topics = dao.find(hql, map);
        if (topics != null && topics.size() > 0) {
            return topics.get(0);
        }
        return null;
    }

    /**
     * 根据数据提取ID以及参数执行数据提取得到结果
     *
     * @param topic
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getTopicResult(Xdb2Topic topic, Map<String, Object> params)
            throws Exception {
        // A null topic yields null rather than an exception, and queryDataResult relies on
        // getTopicByName returning null to choose its other path.
        if (topic == null) {
            return null;
        }
        String content = topic.getContent();
        Set<Xdb2TopicParameter> topicParameters = topic.getParameters();
        Map<String, Object> tparams = new HashMap<String, Object>();
        // SimpleDateFormat is not thread-safe, so each call makes its own formatters instead of
        // sharing them across concurrent calls on this singleton service.
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        // Nothing is added to args in this method; it is passed to the DAO empty, and all values
        // travel by name in tparams.
        List<Object> args = new ArrayList<Object>();
        for (Xdb2TopicParameter xdb2TopicParameter : topicParameters) {
            String type = xdb2TopicParameter.getParameterType();
            // The name is trimmed, so callers must key their map by the trimmed name, and the SQL
            // placeholders are bound under that same form.
            String name = xdb2TopicParameter.getParameterName().trim();
            boolean hasExistParam = false;
            Object v = null;
            if (params != null) {
                v = params.get(name);
            }
            // A key that is present but mapped to null counts as absent, so it falls back to the
            // declared default just like a missing key.
            if (v != null) {
                hasExistParam=true;
            }
            if (!hasExistParam) {
                String defaultValue = xdb2TopicParameter.getDefaultValue();
                if ("DATE".equals(type) && defaultValue != null) {
                    // The length picks the format: text in the yyyy-MM-dd form has exactly 10
                    // characters and is parsed as a date, while longer text such as one with
                    // HH:mm:ss appended (19 characters) uses the timestamp format. Text that fits
                    // neither throws ParseException out of the method.
                    tparams.put(name, defaultValue.length() > 10 ? sdfTime.parse(defaultValue) : sdfDate.parse(defaultValue));
                } else if ("NUMBER".equals(type)) {
                    // A NUMBER parameter with no default binds 0; a default that is not an integer
                    // throws NumberFormatException.
                    tparams.put(name, Integer.valueOf(defaultValue != null ? defaultValue : "0"));
                } else {
                    // Every other type, and also a DATE parameter whose default is null, binds the
                    // default text or an empty string.
                    tparams.put(name, defaultValue != null ? defaultValue : "");
                }
            } else {
                tparams.put(name, v);
            }
        }
        // The SQL text is passed as stored; only the parameter values differ between calls.
        return dao.findBySql2(content, tparams, args, 0);
    }

    /**
     * 根据数据提取ID以及参数执行数据提取得到结果
     *
     * @param topic
     * @param useDefaultParameterValue 忽略代码{--参数标记}
     * @return
     * @throws Exception
     */
    public List<Map<String, Object>> getTopicResult(Xdb2Topic topic, Map<String, Object> params, boolean useDefaultParameterValue)
            throws Exception {
        if (topic == null) {
            return null;
        }
        // With the flag set, the markers are ignored and the first overload fills in typed
        // defaults instead of rewriting the SQL.
        if (useDefaultParameterValue) {
            return getTopicResult(topic, params);
        }
        // A null map is replaced by an empty one, so every declared parameter is then treated as
        // not supplied and must be optional or the method throws.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        String content = topic.getContent();
        Set<Xdb2TopicParameter> topicParameters = topic.getParameters();
        Map<String, Object> tparams = new HashMap<String, Object>();
        List<Object> args = new ArrayList<Object>();

        StringBuilder sb = new StringBuilder();
        String commentParamName, paramName;
        boolean containsParam;
        Object v;
        for (Xdb2TopicParameter xdb2TopicParameter : topicParameters) {
            String name = xdb2TopicParameter.getParameterName().trim();
            paramName = name;
            v = params.get(name);
            sb.setLength(0);
            // The optional marker is "-- {name}", which begins an SQL line comment, and the
            // placeholder is ":{name}". The same builder is cleared before each string is built.
            commentParamName = sb.append("-- {").append(name).append("}").toString();
            sb.setLength(0);
            String replaceParamName = sb.append(":{").append(name).append("}").toString();

            containsParam = false;
            // A supplied empty List counts as no value, and so does a missing key. In both cases
            // the parameter must carry the marker in the SQL, or a RuntimeException naming it is
            // thrown.
            if (params.containsKey(name)) {
                if ((v != null && v instanceof List && ((List) v).size() < 1)) {
                    //检查：是否使用代码标记{--参数标记}
                    if (!StringUtils.contains(content, commentParamName)) {
                        throw new RuntimeException("请指定参数：" + name);
                    }
                } else {
                    containsParam = true;
                }
            } else {
                //检查：是否使用代码标记{--参数标记}
                if (!StringUtils.contains(content, commentParamName)) {
                    throw new RuntimeException("请指定参数：" + name);
                }
            }

            //判断代码中是否使用注释标记，是否是可选参数
            if (StringUtils.contains(content, commentParamName) && (v == null || StringUtils.equals("", v.toString()) || (v instanceof List && ((List) v).size() < 1))) {
                //取消参数标记，这样就不用到tparams中了
                content = content.replace(replaceParamName, name);
                // An optional parameter with a null, empty-text or empty-list value binds nothing.
                // Its placeholder becomes the bare name, and the marker stays in place, so the
                // line remains commented out. Example: "where 1=1 -- {code} and code = :{code}"
                // with no code becomes "where 1=1 -- {code} and code = code", which filters
                // nothing. With a code value it becomes "where 1=1  and code = :code", with :code
                // bound.
                continue;
            }

            // A value reaches here only if it was supplied and non-empty, or if the parameter has
            // no marker and was given a key; a present key with a null value is bound as null.
            if (containsParam) {
                //参数
                tparams.put(name, v);
            }

            //包含参数等待就替换成真实参数，
            content = content.replace(commentParamName, "").replace(replaceParamName, ":" + paramName);
        }
        // By now each supplied parameter has had its marker removed and its ":{name}" turned into
        // a named placeholder ":name", which is bound from tparams.
        return dao.findBySql2(content, tparams, args, 0);
    }

    /**
     * Fills parameters the same way as the first overload. rows above zero selects the paged DAO
     * call with page and rows, and zero or a negative value returns every row.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, Object>> getTopicResult(Xdb2Topic topic, Map<String, Object> params, int page, int rows) throws Exception {
        if (topic == null) {
            return null;
        }
        String content = topic.getContent();
        Set<Xdb2TopicParameter> topicParameters = topic.getParameters();
        Map<String, Object> tparams = new HashMap<String, Object>();
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        List<Object> args = new ArrayList<Object>();
        for (Xdb2TopicParameter xdb2TopicParameter : topicParameters) {
            String type = xdb2TopicParameter.getParameterType();
            String name = xdb2TopicParameter.getParameterName().trim();
            boolean hasExistParam = false;
            Object v = null;
            if (params != null) {
                v = params.get(name);
            }
            if (v != null) {
                hasExistParam=true;
            }
            if (!hasExistParam) {
                String defaultValue = xdb2TopicParameter.getDefaultValue();
                if ("DATE".equals(type) && defaultValue != null) {
                    tparams.put(name, defaultValue.length() > 10 ? sdfTime.parse(defaultValue) : sdfDate.parse(defaultValue));
                } else if ("NUMBER".equals(type)) {
                    tparams.put(name, Integer.valueOf(defaultValue != null ? defaultValue : "0"));
                } else {
                    tparams.put(name, defaultValue != null ? defaultValue : "");
                }
            } else {
                tparams.put(name, v);
            }
        }
        if (rows > 0) {
            return dao.findBySql2(content, tparams, args, 0, page, rows);
        }
        return dao.findBySql2(content, tparams, args, 0);
    }

    /**
     * 视图或者table是否存在
     *
     * @param viewOrtable
     * @return
     */
    private boolean tableExists(String viewOrtable) {
        //只允许标识符字符，防止SQL注入
        if (viewOrtable == null || !viewOrtable.matches("[\\p{L}\\p{N}_.$#]+")) {
            // The pattern admits only letters, digits and the characters _ . $ #, so names with
            // spaces, quotes or parentheses return false before any query runs. A null name also
            // returns false.
            return false;
        }
        boolean exist = true;
        try {
            // Existence is probed by running a count. Any exception, including a missing
            // privilege, is taken to mean the table or view does not exist.
            dao.countBySql(" select count(*) from " + viewOrtable + " where 1 = 1 ");
        } catch (Exception e) {
            exist = false;
        }
        return exist;
    }

    /**
     * 数据查询接口 取最新的报表数据
     *
     * @param req
     * @return
     * @throws Exception
     */
    public QueryDataResponse queryDataResult(QueryDataRequest req) throws Exception {
        // Logs the request's toString before any lookup, so a null request fails here with
        // NullPointerException.
        log.info("req -> " + req.toString());
        BigInteger total = null;
        QueryDataResponse resp = new QueryDataResponse();
        // The table name is first tried as a topic title, so a topic can shadow a real table or
        // view of the same name.
        Xdb2Topic topic = this.getTopicByName(req.getTableName());
        List<Map<String, Object>> rtnList = null;
        Map<String, Object> pm = new HashMap<String, Object>();
        if (topic != null) {
            // START_DATE and END_DATE override the topic's defaults only if the topic declares
            // parameters with exactly these names. A null date leaves the default in force.
            if (req.getStartdate() != null)
                pm.put("START_DATE", req.getStartdate());
            if (req.getEnddate() != null)
                pm.put("END_DATE", req.getEnddate());
            // With a page size, the total comes from a separate count over the same SQL and
            // parameters, and only the requested page is fetched.
            if (req.getRowCount() > 0) {
                total = getTopicCount(topic, pm);
                rtnList = getTopicResult(topic, pm, req.getStartPage(), req.getRowCount());
            } else {
                rtnList = getTopicResult(topic, pm, 0, 0);
                // Without paging, the total is the number of rows returned, and a null list counts
                // as zero.
                total = rtnList == null ? BigInteger.ZERO : new BigInteger(new String(rtnList.size() + ""));
            }
        } else {
            // Only names that pass tableExists reach the concatenated SQL below. An unknown name
            // raises IllegalArgumentException instead of an empty result.
            if (!tableExists(req.getTableName())) {
                throw new IllegalArgumentException("指定的视图或者表[" + req.getTableName() + "]不存在！");
            }
            //查询视图
            //报告返回
            StringBuilder innerSsql = new StringBuilder();
            // Keeps only the latest commit of each report, grouped by stock_code, report_type and
            // report_end_date, optionally limited to a commit_time range.
            innerSsql.append("select a.report_id, a.commit_time from xdb_report_info a inner join ( ");
            innerSsql.append("select stock_code, report_type, report_end_date, max(commit_time) as commit_time from xdb_report_info where 1 = 1 and ");
            if (req.getStartdate() != null) {
                innerSsql.append(" commit_time >= :startDate and ");
                pm.put("startDate", req.getStartdate());
            }
            if (req.getEnddate() != null) {
                innerSsql.append(" commit_time <= :endDate and ");
                pm.put("endDate", req.getEnddate());
            }
            // Each date condition is appended with a trailing "and ", and the delete strips the
            // last four characters. With no start or end date, this strips the "and " after "1 = 1".
            // Example: with only a start date, the text ends in
            // "commit_time >= :startDate and " and loses "and ", so "group by" follows the
            // condition directly.
            innerSsql.delete(innerSsql.length() - 4, innerSsql.length());
            // The join also matches commit_time against the group's maximum, so only the newest
            // commit per group survives. Two commits sharing that maximum time would both survive.
            innerSsql.append("group by stock_code, report_type, report_end_date) b on a.stock_code = b.stock_code and a.report_type = b.report_type and a.report_end_date = b.report_end_date and a.commit_time = b.commit_time ");

            //交叉连接sql
            StringBuilder joinTable = new StringBuilder();
            // The outer query expects the named table or view to have a report_id column. Its rows
            // are restricted to the report ids selected by the inner query.
            joinTable.append(req.getTableName()).
                    append(" data inner join (").append(innerSsql).append(") xri on data.report_id=xri.report_id ");
            //分页sql
            String pageSql = "select data.* from ".concat(joinTable.toString());

            // The count and the page use the same join text and the same parameter map, so the
            // total and the page describe the same row set.
            if (req.getRowCount() > 0) {
                //统计sql
                String countSql = "select count(*) from ".concat(joinTable.toString());
                //取指定页的数据
                total = dao.countBySql(countSql, pm);
                rtnList = dao.findBySql(pageSql, pm, req.getStartPage(), req.getRowCount());
            } else {
                //取所有
                rtnList = dao.findBySql(pageSql, pm);
                total = rtnList == null ? BigInteger.ZERO : new BigInteger(new String(rtnList.size() + ""));
            }
        }
        // The response always carries a fresh TableStruct and TableData, so callers get an empty
        // table, not null, when nothing matches.
        resp.setDef(new TableStruct());
        resp.setData(new TableData());
        TableData td = resp.getData();
        // An empty or null result reports zero rows and one page, whatever the separate count
        // returned.
        if (CollectionUtils.isEmpty(rtnList)) {
            td.setRowCount(0);
            td.setPageCount(1);
        } else {
            // The total is converted with intValue, so a count above Integer.MAX_VALUE would not
            // keep its value.
            td.setRowCount(total == null ? 0 : total.intValue());
            td.setPageCount(1);
            if (req.getRowCount() > 0) {
                // This is ceiling division. Example: 45 rows with 20 per page gives 45 / 20 = 2,
                // plus 1 for the remainder 5, making 3 pages; 40 rows gives exactly 2.
                td.setPageCount(td.getRowCount() / req.getRowCount() + (td.getRowCount() % req.getRowCount() > 0 ? 1 : 0));
            }
            td.addAll(rtnList);
        }
        return resp;
    }

    /**
     * 根据数据提取ID以及参数执行数据提取得到数据总条数
     *
     * @param topic
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public BigInteger getTopicCount(Xdb2Topic topic, Map<String, Object> params) throws Exception {
        // Uses the same parameter defaults as getTopicResult, so a count and a page requested with
        // the same map describe the same rows.
        if (topic == null) {
            return null;
        }
        String content = topic.getContent();
        Set<Xdb2TopicParameter> topicParameters = topic.getParameters();
        Map<String, Object> tparams = new HashMap<String, Object>();
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        for (Xdb2TopicParameter xdb2TopicParameter : topicParameters) {
            String type = xdb2TopicParameter.getParameterType();
            String name = xdb2TopicParameter.getParameterName().trim();
            boolean hasExistParam = false;
            Object v = null;
            if (params != null) {
                v = params.get(name);
            }
            if (v != null) {
                hasExistParam=true;
            }
            if (!hasExistParam) {
                String defaultValue = xdb2TopicParameter.getDefaultValue();
                if ("DATE".equals(type) && defaultValue != null) {
                    tparams.put(name, defaultValue.length() > 10 ? sdfTime.parse(defaultValue) : sdfDate.parse(defaultValue));
                } else if ("NUMBER".equals(type)) {
                    tparams.put(name, Integer.valueOf(defaultValue != null ? defaultValue : "0"));
                } else {
                    tparams.put(name, defaultValue != null ? defaultValue : "");
                }
            } else {
                tparams.put(name, v);
            }
        }
        // The topic SQL becomes a derived table. Example: "select a from t" turns into "select
        // count(*) from (select a from t) cnt ". This means the stored text must be a single
        // select that is valid as a subquery.
        String countql = "select count(*) from (" + content + ") cnt ";
        return dao.countBySql(countql, tparams);
    }

    /**
     * 检查oracle数据库的字符集
     *
     * @return true-返回支持unicode字符；false-支持GBK/GB18030
     */
    private boolean detectOracleCharset() {
        // The result is cached after the first call. Later calls return it without querying again
        // and leave contentColumnType and contentClobExists as they were first found.
        if (utf8Charset != null) {
            return utf8Charset;
        }
        // The flags are set to false before querying, so if a query fails the exception is printed
        // and the false values stay cached for the life of the service.
        utf8Charset = false;
        contentClobExists = false;
        try {
            // userenv('language') returns one row. Any column whose text contains AL32UTF8 marks
            // the database as UTF-8.
            Map<String, Object> columnLabels = (Map<String, Object>) findBySql("select userenv('language') as LAN from dual").get(0);
            for (Map.Entry<String, Object> columnLabelKV : columnLabels.entrySet()) {
                Object val = columnLabelKV.getValue();
                if (val != null && val.toString().contains("AL32UTF8")) {
                    utf8Charset = true;
                }
            }

            // One query both records the CONTENT column's data type and tells whether a
            // CONTENT_CLOB column exists in the current schema's XDB2_TOPICS table.
            List<Map<String, Object>> rs = (List<Map<String, Object>>) findBySql("SELECT COLUMN_NAME, DATA_TYPE " +
                    "FROM user_tab_columns WHERE TABLE_name = 'XDB2_TOPICS' AND (COLUMN_NAME = 'CONTENT' OR COLUMN_NAME = 'CONTENT_CLOB')");
            for (Map<String, Object> row : rs) {
                String name = (String) row.get("COLUMN_NAME");
                String type = (String) row.get("DATA_TYPE");
                if ("CONTENT".equals(name)) {
                    contentColumnType = type;
                } else if ("CONTENT_CLOB".equals(name)) {
                    contentClobExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return utf8Charset;
    }

    /**
     * 检查达梦数据库的字符集
     *
     * @return true-返回支持unicode字符；false-支持GBK/GB18030
     */
    private boolean detectDmCharset() {
        // Cached under unicodeSupported, separate from the Oracle flag. contentClobExists and
        // contentColumnType are shared with detectOracleCharset.
        if (unicodeSupported != null) {
            return unicodeSupported;
        }
        unicodeSupported = false;
        contentClobExists = false;
        try {
            // The flag is reassigned for each column of the returned row, so the last column
            // decides. Only a value whose text is "1" counts as Unicode.
            Map<String, Object> result = (Map<String, Object>) findBySql("select unicode()").get(0);
            for (Map.Entry<String, Object> columnLabelKV : result.entrySet()) {
                Object val = columnLabelKV.getValue();
                if (val != null && val.toString().equals("1")) {
                    unicodeSupported = true;
                } else {
                    unicodeSupported = false;
                }
            }

            // Same column check as the Oracle probe, reading the DM catalog view of the same name.
            List<Map<String, Object>> rs = (List<Map<String, Object>>) findBySql("SELECT COLUMN_NAME, DATA_TYPE " +
                    "FROM user_tab_columns WHERE TABLE_name = 'XDB2_TOPICS' AND (COLUMN_NAME = 'CONTENT' OR COLUMN_NAME = 'CONTENT_CLOB')");
            for (Map<String, Object> row : rs) {
                String name = (String) row.get("COLUMN_NAME");
                String type = (String) row.get("DATA_TYPE");
                if ("CONTENT".equals(name)) {
                    contentColumnType = type;
                } else if ("CONTENT_CLOB".equals(name)) {
                    contentClobExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unicodeSupported;
    }

    @Override
    public void saveOrUpdate(Xdb2Topic t) {
        // PostgreSQL and MySQL, and any database matched by none of the checks, save the topic
        // directly with no size handling.
        if (isPostgreSQL() || isMySQL()) {
            super.saveOrUpdate(t);
        } else if (isOracle()) {
            final String content = t.getContent();
            final boolean utf8 = detectOracleCharset();
            // Empty content, or a CONTENT column that is already a CLOB, needs no split and is
            // saved normally.
            if (content == null || StringUtils.isEmpty(content) || "CLOB".equals(contentColumnType)) {//content是CLOB字段时，不处理
                super.saveOrUpdate(t);
                return;
            }
            int byteLen;
            if (utf8) {
                // The limit is in bytes, so the length is measured in the database charset.
                // Example: 1500 Chinese characters make 4500 bytes in UTF-8, which goes over 4000,
                // but 3000 bytes in GB18030, which stays under.
                byteLen = content.getBytes(CLRString.UTF8).length;//中文字符算3个byte
            } else {
                byteLen = content.getBytes(CLRString.GB18030).length;//中文字符算2个byte
            }
            //不超过4000字节或没有content_clob字段时，直接保存
            if (byteLen <= 4000 || !contentClobExists) {
                // Without a CONTENT_CLOB column, oversize text is still sent to CONTENT, and the
                // database decides whether it fits.
                super.saveOrUpdate(t);
                return;
            }
            //先保存不带content的topic数据
            t.setContent(null);
            // The topic is saved with null content, so the oversize text never reaches CONTENT.
            // The caller's object keeps content null after the call.
            super.saveOrUpdate(t);
            // The id is read after the save, and the CLOB update that follows targets that row.
            final String id = t.getId();
            //再将content的内容保存到CONTENT_CLOB字段上
            super.doWork(new Work() {
                @Override
                public void execute(Connection conn) throws SQLException {
                    PreparedStatement ps = null;
                    try {
                        ps = conn.prepareStatement("update xdb2_topics set content_clob = ? where id = ?");
                        // Streams the text into the CLOB, with the length given in characters
                        // rather than bytes.
                        ps.setCharacterStream(1, new StringReader(content), content.length());
                        ps.setString(2, id);
                        ps.executeUpdate();
                    } finally {
                        if (ps != null) {
                            // The statement is closed in finally, so it is released even if the
                            // update throws.
                            ps.close();
                        }
                    }
                }
            });
        } else if (isDmSQL()) {
            // Same steps as the Oracle branch, but the charset comes from detectDmCharset.
            final String content = t.getContent();
            final boolean utf8 = detectDmCharset();
            if (content == null || StringUtils.isEmpty(content) || "CLOB".equals(contentColumnType)) {//content是CLOB字段时，不处理
                super.saveOrUpdate(t);
                return;
            }
            int byteLen;
            if (utf8) {
                byteLen = content.getBytes(CLRString.UTF8).length;//中文字符算3个byte
            } else {
                byteLen = content.getBytes(CLRString.GB18030).length;//中文字符算2个byte
            }
            //不超过4000字节或没有content_clob字段时，直接保存
            if (byteLen <= 4000 || !contentClobExists) {
                super.saveOrUpdate(t);
                return;
            }
            //先保存不带content的topic数据
            t.setContent(null);
            super.saveOrUpdate(t);
            final String id = t.getId();
            //再将content的内容保存到CONTENT_CLOB字段上
            super.doWork(new Work() {
                @Override
                public void execute(Connection conn) throws SQLException {
                    PreparedStatement ps = null;
                    try {
                        // Same CLOB write as the Oracle branch: the text is streamed into
                        // content_clob of the row just saved.
                        ps = conn.prepareStatement("update xdb2_topics set content_clob = ? where id = ?");
                        ps.setCharacterStream(1, new StringReader(content), content.length());
                        ps.setString(2, id);
                        ps.executeUpdate();
                    } finally {
                        if (ps != null) {
                            ps.close();
                        }
                    }
                }
            });
        } else {
            super.saveOrUpdate(t);
        }
    }

    @Override
    public Xdb2Topic getById(Serializable id) {
        final Xdb2Topic topic = super.getById(id);
        // Content_clob is consulted only when CONTENT is empty, which is how a topic saved in
        // split form looks when loaded.
        if (topic != null && StringUtils.isEmpty(topic.getContent())) {//取出xdb2_topics的content
            if (isOracle()) {
                detectOracleCharset();
                // Depends on the detection call just before it, which sets contentClobExists on
                // first use.
                if (contentClobExists) {
                    super.doWork(new Work() {
                        @Override
                        public void execute(Connection conn) throws SQLException {
                            PreparedStatement ps = null;
                            ResultSet rs = null;
                            try {
                                // Looks up the same id that was loaded, so the text goes back onto
                                // the same topic object.
                                ps = conn.prepareStatement("select content_clob from xdb2_topics where id = ?");
                                ps.setString(1, topic.getId());
                                rs = ps.executeQuery();
                                if (rs.next()) {
                                    Clob clob = rs.getClob(1);
                                    if (clob != null) {
                                        // Reads the CLOB as characters in 1024-character chunks
                                        // until end of stream, then sets the whole text as
                                        // content.
                                        BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                                        try {
                                            StringBuilder builder = new StringBuilder();
                                            char[] buffer = new char[1024];
                                            int len = reader.read(buffer);
                                            while (len != -1) {
                                                builder.append(buffer, 0, len);
                                                len = reader.read(buffer);
                                            }
                                            topic.setContent(builder.toString());
                                        } finally {
                                            reader.close(); //关闭stream对象
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // Any error, even Throwable, is logged and swallowed. The topic is
                                // then returned with its content still empty.
                                log.error("get xdb2_topics content clob", e);
                            } finally {
                                if (rs != null) {
                                    rs.close();
                                }
                                if (ps != null) {
                                    ps.close();
                                }
                            }
                        }
                    });
                }
            }else if(isDmSQL()){
                // Same CLOB read as the Oracle branch, after the DM detection.
                detectDmCharset();
                if (contentClobExists) {
                    super.doWork(new Work() {
                        @Override
                        public void execute(Connection conn) throws SQLException {
                            PreparedStatement ps = null;
                            ResultSet rs = null;
                            try {
                                ps = conn.prepareStatement("select content_clob from xdb2_topics where id = ?");
                                ps.setString(1, topic.getId());
                                rs = ps.executeQuery();
                                if (rs.next()) {
                                    Clob clob = rs.getClob(1);
                                    if (clob != null) {
                                        BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                                        try {
                                            StringBuilder builder = new StringBuilder();
                                            char[] buffer = new char[1024];
                                            int len = reader.read(buffer);
                                            while (len != -1) {
                                                builder.append(buffer, 0, len);
                                                len = reader.read(buffer);
                                            }
                                            topic.setContent(builder.toString());
                                        } finally {
                                            reader.close(); //关闭stream对象
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                log.error("get xdb2_topics content clob", e);
                            } finally {
                                if (rs != null) {
                                    rs.close();
                                }
                                if (ps != null) {
                                    ps.close();
                                }
                            }
                        }
                    });
                }
            }
        }
        return topic;
    }

    @Override
    public List<Xdb2Topic> findByContent(String content) {
        // Substring match on the SQL text: % and _ inside the argument act as wildcards, and a
        // null argument searches for the text "null".
        final String hql = "from Xdb2Topic where content like :key";
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", "%" + content + "%");
        return this.find(hql, map);
    }

    @Override
    public List<Xdb2Topic> findTopics(Map<String, Object> param) {
        // Starting with 1=1 lets each optional condition be added with " and ". The map also
        // supplies the bound values, so callers must include any % wildcards in the namee, valuee
        // and remark values themselves.
        StringBuilder sql = new StringBuilder("from Xdb2Topic where 1=1");
        if (param.containsKey("namee")) {
            sql.append(" and title like :namee");
        }
        if (param.containsKey("valuee")) {
            sql.append(" and content like: valuee");
        }
        if (param.containsKey("subQueryGroupId")) {
            sql.append(" and dictType.id = :subQueryGroupId");
        }
        if (param.containsKey("remark")) {
            sql.append(" and description like: remark");
        }
        return this.find(sql.toString(), param);
    }
}
