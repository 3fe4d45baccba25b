/*
 * Runs a query for one custom index and fills a QueryResponse with its rows, values, block figures
 * and warning flags. execute drives the steps in order: prepare sets up the request columns, the
 * period parameters and the base-table groups in tableInfo. The base tables are then queried,
 * child custom indexes are evaluated, and the root expression is computed for each row. Block
 * aggregates and warnings follow. prepare fills periodContext and tableInfo, which the later steps
 * read, and the ExecutionContext built for the root index is reused for warnings and passed to the
 * save hook. Thresholds and previous-period block values are read from stk_block_index_data
 * through JDBC on the inherited connection.
 */
package net.obsavex.cloud.word.query.impl;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.BlockCalcType;
import net.obsavex.cloud.word.query.BlockIndexValue;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.CustomIndexQueryRequest;
import net.obsavex.cloud.word.query.IRow;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.QueryResponse;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.query.WarnInformation;
import net.obsavex.cloud.word.query.WarnLevel;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;
import net.obsavex.cloud.word.query.expr.CompiledExpression;
import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.RpnOperand;
import net.obsavex.cloud.word.query.expr.Threshold;
import net.obsavex.cloud.html.autocalc.Pair;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.util.StringUtils;

/**
 * Executors can nest: each child holds a link to its parent, and execute walks that chain to stop
 * runaway nesting of custom indexes.
 */
public class CustomIndexExecutor extends IndexQueryImpl {
    /**
     * Null for a top-level query; when set, doQueryStock seeds the rows from the parent's result
     * stock ids.
     */
    private IndexQueryImpl parentExecutor;
    /**
     * Built by prepare; calcBlockValues and buildExecutionContext read report_mark_date and
     * report_type from it, so prepare must run before them.
     */
    protected PeriodContext periodContext;

    public CustomIndexExecutor(QueryProcessorImpl proc) {
        super(proc);
    }

    /**
     * Used for nested custom indexes, so that the parent's result stocks define this executor's
     * rows.
     */
    public CustomIndexExecutor(QueryProcessorImpl proc, IndexQueryImpl parent) {
        super(proc);
        this.parentExecutor = parent;
    }

    /**
     * Returns false only when the request has no custom index; otherwise it fills the request and
     * returns true. The rebuilt column list holds the child indexes first and the root index last.
     */
    protected boolean prepare(CustomIndexQueryRequest request) {
        boolean ok = false;
        CustomIndexInfo cii = request.getCustomIndex();
        if (cii == null)
            return false;

        // Clearing before each fill means a second prepare on the same request rebuilds the lists
        // instead of appending duplicates.
        request.getAllColumns().clear();
        List<IndexInfo> childIndexes = cii.getChildIndexes();
        if (childIndexes != null)
            request.getAllColumns().addAll(childIndexes);
        request.getAllColumns().add(cii);

        request.getIndexColumns().clear();
        request.getIndexColumns().addAll(request.getAllColumns());

        // The root's own parameters become the starting default parameters that PeriodContext and
        // parseDefaultParams refine.
        List<IndexParam> rootParams = cii.getParameters();
        // 将指标的标准化期间需求参数保留在请求中。
        request.getDefaultParams().clear();
        request.getDefaultParams().addAll(rootParams);


        // 构造期间环境
        periodContext = new PeriodContext(request);

        // 根据指标的期间参数分析诉求间条件, 确定最开始的请求期间参数
        this.parseDefaultParams(periodContext);

        // 将解析结果又重新保留在请求中, 应该是一样的。
        request.getDefaultParams().clear();
        // The refined period parameters replace the defaults, so later steps and the table queries
        // see the parsed values.
        request.getDefaultParams().addAll(periodContext.params);

        // 按子指标的期间要求，获取最终期间要求。
        // 按指标的参数要求，获取默认的相关参数
        for (IndexInfo ii : request.getAllColumns()) {
            // Calculated indexes have no base table of their own, so parameter merging and table
            // grouping skip them.
            if (ii.isCalIndex())
                continue;

            // 确定默认的期间
            ii.defaultInheritedPeriod();

            // 按子节点的期间要求进行调整，调整完毕后，子指标的参数树应该是按完整期间过滤的。
            IndexParamMerger builder = new IndexParamMerger(ii.getParameters(), periodContext);
            builder.alias = ii.getAlias();

            if (builder.paramMap.get("reportPeriodType") != null) {
                this.parseDefaultParams(builder);

                ii.getParameters().clear();
                ii.getParameters().addAll(builder.params);
            }

            // The table name comes from the index itself or, failing that, from getIndexTableName.
            // An index with no table at all skips default filtering, but it still reaches the
            // grouping loop below.
            String tname = ii.getTableName();
            if (StringUtils.isEmpty(tname)) {
                tname = getIndexTableName(ii);
            }
            if (StringUtils.isEmpty(tname))
                continue;

            ii.setTableName(tname);

            // 按基表的字段信息, 过滤默认的参数.
            Map<String, ?> tableColumns = this.getTableColumns(tname);

            // Only shared period parameters whose column exists in this base table become defaults
            // of the index; parameters without a column name are ignored.
            for (IndexParam p : periodContext.params) {
                String fieldName = p.getColumnName();
                if (StringUtils.isEmpty(fieldName))
                    continue;

                if (tableColumns != null && tableColumns.containsKey(fieldName)) {
                    ii.addDefaultParam(p);
                }
            }

            // 调整指标的参数，保留实际有效的参数。
            List<IndexParam> paramTree = ii.getParameters();
            // The loop runs backwards so that remove(i) never shifts an element that has not been
            // visited yet. Parameters without a column name are kept, and nothing is removed when
            // the table columns are unknown (null).
            for (int i = paramTree.size() - 1; i > -1; i--) {
                IndexParam ip = paramTree.get(i);
                String fieldName = ip.getColumnName();
                // 对file = null仍然保留
                if (StringUtils.isEmpty(fieldName))
                    continue;

                if (tableColumns != null && !tableColumns.containsKey(ip.getColumnName())) {
                    paramTree.remove(i);
                }
            }
        }

        // 按基表分组
        for (IndexInfo ii : request.getAllColumns()) {
            if (ii.isCalIndex())
                continue;

            // An index is appended to every compatible group, since the loop does not break on a
            // match; a new group is created only when none matches.
            boolean found = false;
            for (TableQueryInfo tqi : this.tableInfo) {
                // The group's category is looked up once, when the first compatible index reaches
                // a group that has none yet.
                if (tqi.isCompatibal(ii)) {
                    // 第一次发生的时候设置
                    if (tqi.getIndexCat() == null)
                        tqi.setIndexCat(getIndexTableInfo(ii));

                    tqi.append(ii);
                    found = true;
                }
            }

            // A new group is keyed on this index, so later compatible indexes join it through
            // isCompatibal.
            if (!found) {
                TableQueryInfo innerTQI = new TableQueryInfo(ii);
                this.tableInfo.add(innerTQI);
                StkIndexCat idxTableInfo = getIndexTableInfo(ii);
                if (idxTableInfo != null) {
                    innerTQI.setIndexCat(idxTableInfo);
                }
            }
        }

        ok = true;
        return ok;
    }

    /**
     * Fills the first two cells of each row with the stock code and name from the stock
     * dictionary. Rows come from the parent's result when there is a parent; otherwise the rows
     * already in the response are used.
     */
    @Override
    protected void doQueryStock() {
        // 初始化行，只考虑第一列。
        if (this.parentExecutor != null)
            this.response.initRows(this.parentExecutor.getResultStockId());

        // 填充公司代码和公司名称。
        Map<String, StkStockDict> stockMap = this.getStockDictionary();
        // With no dictionary the rows stay without code and name, but they remain in the response.
        if (stockMap != null) {
            // 初始化完成rows。
            for (IRow row : this.response.getRows()) {
                // The dictionary is keyed by the row's current stock id; after a match that id is
                // replaced by the company id and the original key moves to setId, so each row is
                // looked up only once.
                String stockId = row.getStockId();
                if (stockId == null)
                    continue;

                StkStockDict ssd = stockMap.get(stockId);
                if (ssd != null) {
                    row.setCell(0, ssd.getStockCode());
                    row.setCell(1, ssd.getStockName());
                    row.setStockCode(ssd.getStockCode()); // 股票代码(600002)
                    row.setStockId(ssd.getCompanyId()); // 公司ID(0650001)
                    row.setId(stockId); // 股票ID(c1d820013799)
                }
            }
        }
    }

    /**
     * 执行查询。
     *
     * @param request
     *            查询请求
     * @return 查询结果。
     */
    public QueryResponse execute(CustomIndexQueryRequest request) {
        // Only a WarnIndexQueryRequest carries the block-calculation flag; other requests give
        // false.
        boolean bCalBlock = false;
        WarnIndexQueryRequest wiqr = request instanceof WarnIndexQueryRequest ? (WarnIndexQueryRequest) request : null;
        bCalBlock = wiqr != null && wiqr.isCalcBlock();

        // params and response must be set before doQueryStock and the table queries, because those
        // methods read them from the instance.
        this.params = request;
        this.prepare(request);
        QueryResponse resp = new QueryResponse(request);
        this.response = resp;

        // 1. 获取股票信息，以填充前两列
        this.doQueryStock();

        // 如果是子查询或子查询的子查询
        if (this.parentExecutor != null) {
            // level counts this executor plus every CustomIndexExecutor ancestor, and the count
            // stops at the first ancestor of another type. With eight CustomIndexExecutor
            // ancestors, level reaches 9, and the response is returned holding only the stock
            // columns, unsorted.
            int level = 1;
            IndexQueryImpl parent = this.parentExecutor;
            while (parent != null) {
                if (parent instanceof CustomIndexExecutor) {
                    level++;
                    parent = ((CustomIndexExecutor) parent).parentExecutor;
                } else {
                    break;
                }

                if (level >= 9) {
                    // 超出层级限制, 中断, 不继续查询
                    return resp;
                }
            }
        }

        // 2.查询指标
        Collections.sort(this.tableInfo);
        //$2.1 首先查询所有要求按年检索的指标
        for (TableQueryInfo tqi : this.tableInfo) {
            // 按报告期，计算多期间
            if (!tqi.isPeriodReport() || !tqi.isMultipleRow())
                continue;

            // The three passes split tableInfo on isPeriodReport and isMultipleRow, so each group
            // is queried exactly once. Multi-row report tables go first, then single-row report
            // tables, then tables with no period, each in the sorted order.
            doQueryTable(tqi);
        }
        //$2.2 再查询所有要求按季或按半年等其他周期检索的指标
        for (TableQueryInfo tqi : this.tableInfo) {
            // 按报告期，单期间
            if (!tqi.isPeriodReport() || tqi.isMultipleRow())
                continue;

            doQueryTable(tqi);
        }
        //$2.3 最后查询与期间无关的指标
        for (TableQueryInfo tqi : this.tableInfo) {
            // 按报告期
            if (tqi.isPeriodReport())
                continue;

            doQueryTable(tqi);
        }


        // 3. 查询子指标
        CustomIndexInfo cii = request.getCustomIndex();
        // Child custom indexes are evaluated before the root, so the root expression can read
        // their columns; the root itself is excluded here.
        for (IndexInfo ii : request.getAllColumns()) {
            if (ii.isCalIndex() && ii instanceof CustomIndexInfo && cii != ii) {
                doQueryCustomIndex((CustomIndexInfo)ii);
            }
        }

        // 4. 计算指标，及进行预警的对比计算
        for (IndexInfo ii : request.getAllColumns()) {
            // Only the root custom index passes both checks, so the body below runs at most once.
            if (!ii.isCalIndex() || !(ii instanceof CustomIndexInfo))
                continue;

            if (cii != ii)
                continue;

            // Row values are computed first, then block aggregates, then warnings, and finally the
            // context (null if building failed) and all rows go to saveCustomIndexValue.
            CustomIndexInfo cci = (CustomIndexInfo) ii;

            // 构造执行环境
            ExecutionContext pcx = this.buildExecutionContext(cci);

            // Block aggregates are computed only for indexes whose block calculation type is
            // something other than None, once for each block of the request.
            boolean blockReferenced = cci.getBlockCalcType() != BlockCalcType.None;


            if (blockReferenced) {
                // This compiled copy is only used to pass the blocks loop; calcBlockValues
                // compiles it again and binds its own variables.
                IndexExpression idxExpr = new IndexExpression(((CustomIndexInfo) ii).getExpression());
                if (idxExpr.compile()) {
                    for (String blockId : request.getBlocks()) {
                        calcBlockValues((CustomIndexInfo)ii, idxExpr, blockId);
                    }
                }
            }

            // 按板块查询时的预警。
            if (!StringUtils.isEmpty(cci.getWarnExpr()) && pcx != null) {
                // Warnings run only when the root has a warning expression and its context was
                // built. With blocks present they run per block; otherwise they cover the whole
                // market, using "_" as the block id.
                if ((request.getBlocks() != null) && (request.getBlocks().size() > 0)) {
                    ExecutionContext iwe = null;

                    // 找出每个板块在上一期间的取值
                    Map<String, BigDecimal> prevBlockValues = this.loadPreviousBlockValues(pcx);
                    // A null map (no report date, or no previous period) leaves thresholds on the
                    // current block average. A non-null map flags every threshold to use the
                    // previous value, and a block missing from the map then gets a null value.
                    for (String blockId : request.getBlocks()) {
                        Threshold th = this.loadThreshold(pcx, blockId);
                        // iwe is created on the first block and reused for later ones, with only
                        // the threshold swapped.
                        if (prevBlockValues != null) {
                            th.setRefPrevBlockValue(true);
                            th.setBlockValue(prevBlockValues.get(blockId));
                        }

                        iwe = this.evaluateWarnings(cci, blockId, iwe, th);
                    }
                } else {
                    // 仅整市场的预警
                    ExecutionContext iwe = null;
                    // A single "_" threshold serves every specified stock in the whole-market
                    // case.
                    Threshold th = this.loadThreshold(pcx, "_");
                    for (String stockId : request.getSpecifiedStocks()) {
                        iwe = this.evaluateStockWarning(cci, stockId, iwe, th);
                    }
                }
            } else {
                // 没有预警的情况下，将所有涉及到的板块其下股票的预警标志置为“未知”
                if (blockReferenced) {
                    // Without a warning expression, rows in the referenced blocks get an Unknown
                    // record instead of keeping whatever record they had.
                    if (request.getBlocks() != null && request.getBlocks().size() > 0) {
                        for (String blockId : request.getBlocks()) {
                            this.markUnknownWarnings(cci, blockId);
                        }
                    }
                }
            }

            // 保存指标
            this.saveCustomIndexValue(pcx, this.response.getRows());
        }

        // 5. 排序
        resp.sort();

        // The response is also returned when no root index matched step 4; it still holds the
        // stock columns and the table values.
        return resp;
    }


    /**
     * Aggregates one block for the target column. It collects the rows of the block's stocks and
     * sorts them by that column. It then records the first and last non-null values and the value
     * at the midpoint between them, and stores these in the response. Finally it computes the
     * block average, either arithmetically or by running the index formula on column sums.
     */
    private void calcBlockValues(CustomIndexInfo cii, IndexExpression idxExpr, String blockId) {
        if (!idxExpr.compile())
            return;

        BlockIndexValue blv = null;

        // 取指标的配置参数
        CompiledExpression calcExpr = idxExpr.getCompiledExpression();
        BigDecimal maxValue, minValue, midValue = null;

        // A block with no stock list, or an empty one, stores nothing and adds no block entry to
        // the response.
        Map<String, List<String>> blockMap = this.getBlockStockMap();
        List<String> stockList = null;
        if (blockMap != null) {
            stockList = blockMap.get(blockId);
        }

        if (stockList == null || stockList.size() == 0) {
            return;
        }


        //初始化板块存储值
        blv = new BlockIndexValue();

        // 先取出目标的列值，以排序
        int targetColumnIndex = this.response.getColumns().indexOf(cii);
        // Stocks listed for the block that have no row in the response are dropped before sorting.
        List<IRow> rows = new ArrayList<IRow>(stockList.size());
        for (int i = 0, n = stockList.size(); i < n; i++) {
            IRow row = this.response.getRow(stockList.get(i));
            if (row != null)
                rows.add(row);
        }

        // Sorting by the target column puts the first and last non-null values at the ends of the
        // comparator's order.
        Collections.sort(rows, response.createColumnComparator(targetColumnIndex));

        maxValue = minValue = null;

        // avgValue and validCnt are only advanced for the arithmetic-average type; scale tracks
        // the largest scale seen, so the division keeps the finest precision among the inputs.
        BigDecimal avgValue = BigDecimal.ZERO;
        int scale = 0;
        int validCnt = 0;
        int maxPos = -1;
        int minPos = -1;

        boolean calArithmeticAvg = cii.getBlockCalcType() == BlockCalcType.ArithmeticAvg;
        // 遍历有效值，记录首尾值的位置，按需累计算术平均值
        for (int i = 0, n = rows.size(); i < n; i++) {
            IRow row = rows.get(i);
            BigDecimal dblValue;
            dblValue = row.getValueAsDecimal(targetColumnIndex);

            // 忽略无效值.
            if (dblValue == null)
                continue;

            // The first non-null value is captured once, while the last one is overwritten on each
            // later non-null row, so nulls between them are simply stepped over.
            if (minValue == null) {
                minValue = dblValue;
                minPos = i;
            }
            maxValue = dblValue;
            maxPos = i;

            if (calArithmeticAvg) {
                validCnt++;
                if (dblValue.scale() > scale)
                    scale = dblValue.scale();
                avgValue = avgValue.add(dblValue);
            }
        }

        // The midpoint is the integer mean of the two positions: with positions 1 and 6 it reads
        // row 3, whose own value may be null. With no non-null value at all, midValue stays null.
        if (maxPos != -1)
            midValue = rows.get((maxPos + minPos) / 2).getValueAsDecimal(targetColumnIndex);
        // The aggregate object is stored in the response before the average is set, so the avg
        // setters below update the same stored entry.
        blv.setBlockId(blockId);
        blv.setMaxValue(minValue);
        blv.setMinValue(maxValue);
        blv.setMidValue(midValue);
        // 记录板块的三个值
        this.response.setBlockValues(blv);

        // 如果不需要计算板块对应的指标值
        if (cii.getBlockCalcType() == null || cii.getBlockCalcType() == BlockCalcType.None)
            return;

        //算术平均类型：直接取平均值
        if (cii.getBlockCalcType() == BlockCalcType.ArithmeticAvg) {
            // Example: values 1.5, 2.25 and 3 give a sum of 6.75 at scale 2, divided by 3 to 2.25
            // with half-up rounding. With no valid value, no average is set.
            if (validCnt > 0) {
                avgValue = avgValue.divide(BigDecimal.valueOf(validCnt), scale, BigDecimal.ROUND_HALF_UP);
                blv.setAvgValue(avgValue);
            }
            return;
        }

        //计算平均值的计算类型 : 使用计算公式
        calcExpr.setDecimalCalculation(true);

        // 绑定变量，设置结果类型。按公式中的变量来
        int targetIndex = this.response.getColumns().indexOf(cii);
        // 应有目标值列索引。

        if (targetIndex == -1)
            return;

        // Each formula variable must equal a column alias. The first variable without a match ends
        // the loop, and the method returns without an average.
        boolean allMatched = true;
        List<String> varNames = calcExpr.getVariables();

        int[] indexes = new int[varNames.size()];
        for (int j = 0, m = indexes.length; j < m; j++) {
            String vname = varNames.get(j);
            indexes[j] = -1;
            allMatched = false;
            for (int i = 0; i < this.response.getColumns().size(); i++) {
                IndexInfo ii = this.response.getColumns().get(i);
                if (vname.equals(ii.getAlias())) {
                    indexes[j] = i;
                    allMatched = true;
                    break;
                }
            }

            if (!allMatched)
                break;

            // Matched names are rewritten with a leading $, the form under which
            // evaluateBlockExpression assigns their values.
            varNames.set(j, '$' + vname);
        }

        // 部分公式变量在期间列里找不到的情况，忽略之。
        if (!allMatched)
            return;

        // This context only serves evaluateBlockExpression for this block; it is not the row-level
        // context used for warnings.
        ExecutionContext iwe = new ExecutionContext();
        iwe.setCustomIndexInfo(cii);
        iwe.setTargetColumnIndex(targetIndex);

        iwe.setCompiledExpression(calcExpr);
        iwe.setVariableIndexes(indexes);
        iwe.setVariableNames(varNames);

        // 报告期类型
        IndexParam p = this.periodContext.findParam("report_mark_date", true);
        // The report date and type are copied from periodContext, so prepare must have run before
        // this.
        if (p != null)
            iwe.setReportMarkDate(p.getParameterValue());
        if (this.periodContext.findParam("report_type", true) != null)
            iwe.setReportType(this.periodContext.findParam("report_type", true).getParameterValue());

        // The boolean result is not used; on failure the block simply has no formula average.
        evaluateBlockExpression(blv, iwe, blockId, stockList);
    }


    /**
     * 从数据库中读取指标，板块，和期间对应的阈值
     */
    private Threshold loadThreshold(ExecutionContext pcx, String blockId) {
        // Reads the threshold for this block, index code and report date. If none of the three
        // values is found, it falls back to the row for block "_" at a fixed date. Without an
        // index code, an empty Threshold is returned.
        Threshold th = new Threshold();
        CustomIndexInfo cii = pcx.getCustomIndexInfo();
        if (cii == null || StringUtils.isEmpty(cii.getIndexCode())) {
            return th;
        }

        // 当地通行的期间
        String reportType = cii.getParameterValue("report_type");
        // The index's own parameters take precedence; the context's report type and date fill in
        // only when those are empty.
        String reportMarkDate = cii.getParameterValue("report_mark_date");
        // 根据期间来找找合适的阈值(Threshold)
        if (StringUtils.isEmpty(reportType)) {
            reportType = pcx.getReportType();
        }
        if (StringUtils.isEmpty(reportMarkDate)) {
            reportMarkDate = pcx.getReportMarkDate();
        }
        String indexCode = cii.getIndexCode();

        try {

            // An empty or unparsable report date makes parseDate throw; the catch below then
            // returns the threshold with no values.
            Date baseDate = DateUtils.parseDate(reportMarkDate, new String[] { "yyyy-MM-dd" });

            java.sql.Date pvDate = new java.sql.Date(baseDate.getTime());


            String sql = "select threshold_value, threshold_min_value, threshold_max_value " +
                         "from stk_block_index_data where block_id = ? and index_code = ? and report_mark_date = ?";
            // Without both a report type and a date, no query runs and the empty threshold is
            // returned.
            if (!StringUtils.isEmpty(reportType) && !StringUtils.isEmpty(reportMarkDate)) {

                PreparedStatement ps = this.conn.prepareStatement(sql);
                try {
                    ps.setString(1, blockId);
                    ps.setString(2, indexCode);
                    ps.setDate(3, pvDate);
                    ResultSet rs = ps.executeQuery();

                    // When several rows match, each column takes the last non-null value read,
                    // independently of the other two.
                    while (rs.next()) {
                        if (rs.getBigDecimal(1) != null)
                            th.value = rs.getBigDecimal(1);
                        if (rs.getBigDecimal(2) != null)
                            th.minValue = rs.getBigDecimal(2);
                        if (rs.getBigDecimal(3) != null)
                            th.maxValue = rs.getBigDecimal(3);
                    }

                    rs.close();

                    // 若数据已有，则不继续查找。
                    if (th.value != null || th.minValue != null || th.maxValue != null)
                        return th;

                    // The same statement is reused with new bind values for the fallback lookup.
                    ps.setString(1, "_");
                    ps.setString(2, indexCode);
                    ps.setDate(3, java.sql.Date.valueOf("4000-01-01"));
                    rs = ps.executeQuery();
                    while (rs.next()) {
                        if (rs.getBigDecimal(1) != null)
                            th.value = rs.getBigDecimal(1);
                        if (rs.getBigDecimal(2) != null)
                            th.minValue = rs.getBigDecimal(2);
                        if (rs.getBigDecimal(3) != null)
                            th.maxValue = rs.getBigDecimal(3);
                    }

                    rs.close();

                } finally {
                    ps.close();
                }
            }

        } catch (Exception e) {
            // Database or parse errors are only printed; the caller receives whatever the
            // threshold held so far.
            e.printStackTrace();
        }

        return th;
    }

    /**
     * Given a report date as text, returns the reference date of the previous period and whether
     * that reference applies now. The reference is the December 31 before the report year, or
     * March 31 of the previous year for a March 31 report. The flag is true only for the four
     * quarter-end report days, and only while the current time is before that report's cut-off.
     */
    public static Pair<Date/*prevDate*/, Boolean/*bExistsReference*/> getPreviousPeriod(String dateStr) {
        // 返回同比参考日期
        Calendar now = Calendar.getInstance();// 获取当前时间
        // The flag depends on the wall clock, so the same input can give a different flag at
        // another time.
        now.setTime(new Date());
        int nowYear = now.get(Calendar.YEAR);

        Calendar date = Calendar.getInstance();//设置时间
        // java.sql.Date.valueOf accepts only the yyyy-mm-dd form; other text throws
        // IllegalArgumentException to the caller.
        date.setTime(java.sql.Date.valueOf(dateStr));
        int year =  date.get(Calendar.YEAR);

        Calendar next = Calendar.getInstance();//参考上一期间的截止时间
        // preDate keeps the report date's time of day and only has its year, month and day
        // replaced.
        Calendar preDate= Calendar.getInstance();//上一年年底
        preDate.setTime(date.getTime());
        preDate.set(Calendar.YEAR,date.get(Calendar.YEAR) - 1);
        preDate.set(Calendar.MONTH,11);
        preDate.set(Calendar.DAY_OF_MONTH,31);
        boolean bExists = false;//上一年年底不一定存在，有可能公告时还没有上一年年底的数据

        // Calendar months are zero-based: 11 is December, 5 June, 2 March and 8 September; the
        // cut-off months 3, 7 and 9 are April, August and October.
        if(11 == date.get(Calendar.MONTH)&&date.get(Calendar.DAY_OF_MONTH) == 31 ){//报告期为12月31日，截至次年4月30日参考上一年年底
            next.set(Calendar.YEAR,date.get(Calendar.YEAR) + 1);
            next.set(Calendar.MONTH,3);
            next.set(Calendar.DAY_OF_MONTH,30);
            next.set(Calendar.HOUR_OF_DAY,23);
            next.set(Calendar.MINUTE,59);
            next.set(Calendar.SECOND,59);
            // For a December 31 report of year Y, the flag is true only during year Y+1, before
            // the end of April 30.
            if(year + 1 == nowYear && now.compareTo(next) < 0){
                bExists = true;
            }

        }else if(5 == date.get(Calendar.MONTH)&&date.get(Calendar.DAY_OF_MONTH) == 30 ){//报告期为6月30日，截至当年8月31日参考上一年年底
            next.set(Calendar.YEAR,date.get(Calendar.YEAR));
            next.set(Calendar.MONTH,7);
            next.set(Calendar.DAY_OF_MONTH,31);
            next.set(Calendar.HOUR_OF_DAY,23);
            next.set(Calendar.MINUTE,59);
            next.set(Calendar.SECOND,59);
            // For a June 30 report of year Y, the flag is true only during year Y, before the end
            // of August 31, with the December 31 of Y-1 as reference.
            if(year == nowYear && now.compareTo(next) < 0){
                bExists = true;
            }
        }else if(2 == date.get(Calendar.MONTH)&&date.get(Calendar.DAY_OF_MONTH) == 31 ){//报告期为3月31日，截至当年4月30日参考上一年3月31日
            next.set(Calendar.YEAR,date.get(Calendar.YEAR));
            next.set(Calendar.MONTH,3);
            next.set(Calendar.DAY_OF_MONTH,30);
            next.set(Calendar.HOUR_OF_DAY,23);
            next.set(Calendar.MINUTE,59);
            next.set(Calendar.SECOND,59);
            if(year == nowYear && now.compareTo(next) < 0){
                // Only the March 31 case moves the reference from the previous December 31 to
                // March 31 of the previous year.
                preDate.set(year -1,2,31);
                bExists = true;
            }
        }else if(8 == date.get(Calendar.MONTH)&&date.get(Calendar.DAY_OF_MONTH) == 30 ){//报告期为9月30日，截至当年10月31日参考上一年年底
            next.set(Calendar.YEAR,date.get(Calendar.YEAR));
            next.set(Calendar.MONTH,9);
            next.set(Calendar.DAY_OF_MONTH,31);
            next.set(Calendar.HOUR_OF_DAY,23);
            next.set(Calendar.MINUTE,59);
            next.set(Calendar.SECOND,59);
            if(year == nowYear &&  now.compareTo(next) < 0){
                bExists = true;
            }
        }

        // Any other report day keeps the flag false, and its reference date is ignored by
        // loadPreviousBlockValues.
        return new Pair<Date, Boolean>(preDate.getTime(), bExists);
    }

    /** 装载板块的上一期间值 */
    private Map<String, BigDecimal> loadPreviousBlockValues(ExecutionContext pcx) {
        // Without an index code an empty map is returned. Without a report date, or when no
        // previous period applies, null is returned. execute treats only null as "no previous
        // values".
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        CustomIndexInfo cii = pcx.getCustomIndexInfo();
        if (cii == null || StringUtils.isEmpty(cii.getIndexCode())) {
            return result;
        }

        String reportMarkDate = cii.getParameterValue("report_mark_date");
        if (StringUtils.isEmpty(reportMarkDate)) {
            reportMarkDate = pcx.getReportMarkDate();
        }
        if (StringUtils.isEmpty(reportMarkDate))
            return null;

        // This call sits outside the try block, so a malformed date string propagates to execute.
        Pair<Date,Boolean> referenceDate =  getPreviousPeriod(reportMarkDate);
        // 是否存在上一期间
        if(!(boolean)referenceDate.getValue())
            return null;

        String indexCode = cii.getIndexCode();
        try {
            java.sql.Date pvDate = new java.sql.Date(referenceDate.getKey().getTime());//上一期间日期
            String sql = "select block_id, block_value " +
                         "from stk_block_index_data where index_code = ? and report_mark_date = ?";
            if (!StringUtils.isEmpty(reportMarkDate)) {

                PreparedStatement ps = this.conn.prepareStatement(sql);
                try {
                    ps.setString(1, indexCode);
                    ps.setDate(2, pvDate);
                    ResultSet rs = ps.executeQuery();

                    while (rs.next()) {
                        String blockId = rs.getString(1);
                        BigDecimal blockValue = rs.getBigDecimal(2);

                        // The "_" row is skipped because execute looks values up by real block ids
                        // only; later rows for the same block overwrite earlier ones.
                        if (!StringUtils.isEmpty(blockId) && !"_".equals(blockId))
                            result.put(blockId, blockValue);
                    }

                    rs.close();

                } finally {
                    ps.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Query errors are printed and the map collected so far is returned, which may be empty
        // but is never null here.
        return result;
    }

    /** 对指标在某一板块下的排序和平均值评估 */
    private boolean evaluateBlockExpression(BlockIndexValue blv, ExecutionContext iwe, String blockId, List<String> stockList) {
        // Binds each formula variable to the sum of its column over the block's stocks, then runs
        // the expression and stores a numeric result as the block's average. Example: with
        // variable a and two rows whose target cells are set, holding a = 2 and a = 3, $a becomes
        // 5. It returns false only when execution throws.
        CompiledExpression calcExpr = iwe.getCompiledExpression();

        int[] indexes = iwe.getVariableIndexes();
        int targetIndex = iwe.getTargetColumnIndex();
        List<String> varNames = iwe.getVariableNames();

        // 为变量赋值
        for (int j = 0, m = indexes.length; j < m; j++) {
            // Despite its name, row holds a column index taken from the variable bindings.
            int row = indexes[j];

            // Each variable starts at zero, so a block with no usable row feeds 0 rather than null
            // into the formula.
            BigDecimal itemValue = BigDecimal.ZERO;
            for (int i = 0, n = stockList.size(); i < n; i++) {
                IRow sour = this.response.getRow(stockList.get(i));
                int cellCnt;
                // A stock contributes only if it has a row whose cell array reaches the target
                // column and whose target cell is non-null.
                if (sour != null && targetIndex < (cellCnt = sour.getCells().length) && sour.getCellValue(targetIndex) != null) {
                    // A variable column beyond the row's cells is skipped for that row only.
                    if (row >= cellCnt)
                        continue;

                    Object objVal = sour.getValueAsDecimal(row);
                    if (objVal != null) {
                        itemValue = itemValue.add((BigDecimal) objVal);
                    }// 得到某个指标在某个板块下的总值
                }
            }

            // 将变量值填值
            iwe.setVariable(varNames.get(j), itemValue);
        }

        // 指标的计算,得出某个指标在某个板块下的总值
        try {
            // A null result leaves the average as it was and still reports success.
            RpnOperand va = calcExpr.execute(iwe);
            if (va == null || va.isNull()) {
                return true;
            }

            // 取指标值

            BigDecimal outValue = null;
            // A non-numeric result stores a null average.
            if (va.isNumeric()) {
                outValue = va.getDecimalValue();
            }

            blv.setAvgValue(outValue);
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Compiles the root expression and binds each variable to the column with the same alias. It
     * then copies the report date and type in and runs the context on every response row. It
     * returns null, computing no row, if the expression fails to compile, the index has no column,
     * or any variable has no matching column.
     */
    private ExecutionContext buildExecutionContext(CustomIndexInfo cii) {
        IndexExpression idxExpr = new IndexExpression(cii.getExpression());
        if (!idxExpr.compile())
            return null;

        // 取指标的配置参数
        CompiledExpression calcExpr = idxExpr.getCompiledExpression();
        calcExpr.setDecimalCalculation(true);
        List<IRow> rows = this.response.getRows();

        // 绑定变量，设置结果类型。按公式中的变量来
        int targetIndex = this.response.getColumns().indexOf(cii);
        // 应有目标值列索引。
        if (targetIndex == -1)
            return null;

        boolean allMatched = true;
        // Binding stops at the first variable without a matching column; the names already matched
        // are rewritten with a leading $.
        List<String> varNames = calcExpr.getVariables();
        int[] indexes = new int[varNames.size()];
        for (int j = 0, m = indexes.length; j < m; j++) {
            String vname = varNames.get(j);
            indexes[j] = -1;
            allMatched = false;
            for (int i = 0; i < this.response.getColumns().size(); i++) {
                IndexInfo ii = this.response.getColumns().get(i);
                if (vname.equals(ii.getAlias())) {
                    indexes[j] = i;
                    allMatched = true;
                    break;
                }
            }

            if (!allMatched)
                break;

            varNames.set(j, '$' + vname);
        }

        // 部分公式变量在期间列里找不到的情况，忽略之。
        if (!allMatched)
            return null;

        ExecutionContext iwe = new ExecutionContext();
        iwe.setCustomIndexInfo(cii);
        iwe.setTargetColumnIndex(targetIndex);

        iwe.setCompiledExpression(calcExpr);
        iwe.setVariableIndexes(indexes);
        iwe.setVariableNames(varNames);

        // 报告期类型
        IndexParam p = this.periodContext.findParam("report_mark_date", true);
        if (p != null)
            iwe.setReportMarkDate(p.getParameterValue());
        if (this.periodContext.findParam("report_type", true) != null)
            iwe.setReportType(this.periodContext.findParam("report_type", true).getParameterValue());

        // 对每一行执行计算
        for (int j = 0, n = rows.size(); j < n; j++) {
            // Each row runs the same context, so all rows share one binding of variable columns to
            // indexes.
            IRow row = rows.get(j);
            row.execute(iwe);
        }

        // The returned context carries the target column and report fields that loadThreshold and
        // loadPreviousBlockValues read.
        return iwe;
    }

    /**
     * Evaluates the warning for each stock of one block. On the first call (iwx null) it compiles
     * the warning and message expressions into a new context; later calls reuse it and only
     * replace the threshold. It returns the context for the next call, or null if compilation
     * failed or the index has no column.
     */
    private ExecutionContext evaluateWarnings(CustomIndexInfo cii, String blockId, ExecutionContext iwx, Threshold th) {
        // When the previous call returned null, a fresh attempt is made here, so a failed
        // compilation is retried on each block.
        if (iwx == null) {
            // 应用两个表达式
            IndexExpression idxExpr = new IndexExpression(cii.getWarnExpr());
            if (!idxExpr.compile())
                return null;

            // 取指标的配置参数
            CompiledExpression calcExpr = idxExpr.getCompiledExpression();

            // 取预警的消息表达式
            IndexExpression idxExprMsg = new IndexExpression(cii.getMessageExpr());
            CompiledExpression calcExprMsg = null;
            if (idxExprMsg.compile()) {
                calcExprMsg = idxExprMsg.getCompiledExpression();
            }

            // 绑定变量，设置结果类型。按公式中的变量来
            int targetIndex = this.response.getColumns().indexOf(cii);
            // 应有目标值列索引。
            if (targetIndex == -1)
                return null;

            ExecutionContext iwe = new ExecutionContext();
            iwe.setCustomIndexInfo(cii);
            iwe.setTargetColumnIndex(targetIndex);

            iwe.setCompiledExpression(calcExpr);
            // The warning expression is stored both as the compiled and as the warn expression;
            // the message expression stays null if it does not compile.
            iwe.setWarnExpression(calcExpr);
            iwe.setMessageExpression(calcExprMsg);

            // 设置报警阈值
            iwe.setThreshold(th);

            iwx = iwe;
        } else {
            // 设置报警阈值
            iwx.setThreshold(th);
        }

        // 按板块进行预警分析
        List<String> stockList = this.getBlockStockMap().get(blockId);
        // A block missing from the map counts as having no stocks, and no row is touched.
        int stockCnt = stockList != null ? stockList.size() : 0;

        for (int i = 0; i < stockCnt; i++) {
            // Stocks listed for the block that have no row in the response are skipped.
            IRow row = this.response.getRow(stockList.get(i));
            if (row == null)
                continue;

            // 评估是否预警, 同时更新row里面的报警信息
            WarnInformation wi = new WarnInformation();
            // Each row gets a fresh WarnInformation; the message is only filled in after
            // evaluateWarnRow reports a warning.
            if (this.evaluateWarnRow(iwx, iwx.getWarnExpression(), blockId, row, wi)) {
                // 仅在预警成功后，才评估提示表达式。
                this.evaluateMessageRow(iwx, iwx.getMessageExpression(), blockId, row, wi);
            }
        }

        return iwx;
    }

    /**
     * Marks every row of the block's stocks with an Unknown warning for this block; used when the
     * index has no warning expression.
     */
    private void markUnknownWarnings(CustomIndexInfo cii, String blockId) {
        // 按板块进行预警分析
        List<String> stockList = this.getBlockStockMap().get(blockId);
        int stockCnt = stockList != null ? stockList.size() : 0;

        for (int i = 0; i < stockCnt; i++) {
            // Every stock in the block that has a row is given an Unknown record, replacing
            // whatever record the row held.
            IRow row = this.response.getRow(stockList.get(i));
            if (row == null)
                continue;

            // 将预警登记为未知
            WarnInformation wi = new WarnInformation();
            wi.setBlockId(blockId);
            row.setWarnInfo(wi);
            wi.setWarnLevel(WarnLevel.Unknown);
        }
    }

    /**
     * Same as evaluateWarnings, but for one stock, under the whole-market block id "_". A null
     * threshold is replaced with an empty one when the context is first built.
     */
    private ExecutionContext evaluateStockWarning(CustomIndexInfo cii, String stockId, ExecutionContext iwx, Threshold th) {
        if (iwx == null) {
            // 应用两个表达式
            IndexExpression idxExpr = new IndexExpression(cii.getWarnExpr());
            if (!idxExpr.compile())
                return null;

            // 取指标的配置参数
            CompiledExpression calcExpr = idxExpr.getCompiledExpression();

            // 取预警的消息表达式
            IndexExpression idxExprMsg = new IndexExpression(cii.getMessageExpr());
            CompiledExpression calcExprMsg = null;
            if (idxExprMsg.compile()) {
                calcExprMsg = idxExprMsg.getCompiledExpression();
            }

            // 绑定变量，设置结果类型。按公式中的变量来
            int targetIndex = this.response.getColumns().indexOf(cii);
            // 应有目标值列索引。
            if (targetIndex == -1)
                return null;

            ExecutionContext iwe = new ExecutionContext();
            iwe.setCustomIndexInfo(cii);
            iwe.setTargetColumnIndex(targetIndex);

            iwe.setCompiledExpression(calcExpr);
            iwe.setWarnExpression(calcExpr);
            iwe.setMessageExpression(calcExprMsg);

            // 设置报警阈值
            iwe.setThreshold(th == null ? new Threshold() : th);

            iwx = iwe;
        }

        // The row is looked up by the given stock id.
        IRow row = this.response.getRow(stockId);

        // 评估是否预警, 同时更新row里面的报警信息
        WarnInformation wi = new WarnInformation();
        if (this.evaluateWarnRow(iwx, iwx.getWarnExpression(), "_", row, wi)) {
            // 仅在预警成功后，才评估提示表达式。
            this.evaluateMessageRow(iwx, iwx.getMessageExpression(), "_", row, wi);
        }

        return iwx;
    }

    /**
     * Attaches wi to the row first, so every path leaves the row holding this record. It sets the
     * $ variables from the target cell, the block value and the threshold, runs the expression and
     * derives the warning level. It returns true only when a warning is raised.
     */
    private boolean evaluateWarnRow(ExecutionContext iwe, CompiledExpression calcExpr, String blockId, IRow row, WarnInformation wi) {
        RpnOperand op = null;

        wi.setBlockId(blockId);
        row.setWarnInfo(wi);

        // The target cell is the custom index's value computed by buildExecutionContext.
        Object objVal = row.getCellValue(iwe.getTargetColumnIndex());

        // A row with no value gets level None and no evaluation.
        if (objVal == null) // 空值时，不计算
        {
            wi.setWarnLevel(WarnLevel.None);
            return false;
        }

        iwe.setVariable("$INDEX_VALUE", objVal);
        // When the threshold is flagged for the previous period, $BLOCK_VALUE is that period's
        // block value, possibly null; otherwise it is the block's current average from the
        // response.
        if (iwe.getThreshold().isRefPrevBlockValue())
            iwe.setVariable("$BLOCK_VALUE", iwe.getThreshold().getBlockValue());
        else
            iwe.setVariable("$BLOCK_VALUE", this.response.getBlockAvgValue(blockId));
        iwe.setVariable("$THRESHOLD_VALUE", iwe.getThreshold().getValue(50));
        iwe.setVariable("$THRESHOLD_MIN_VALUE", iwe.getThreshold().getMinValue(50));
        iwe.setVariable("$THRESHOLD_MAX_VALUE", iwe.getThreshold().getMaxValue(50));

        // 计算
        try {
            op = calcExpr.execute(iwe);

            if (op == null || op.isNull()) {
                return false;
            }

            if (op.isNumeric()) {
                // A boolean result warns only when it equals 1; any other value sets OK.
                if (op.isBoolean()) {
                    // 1为预警，其它为不预警
                    boolean warn = op.getNumValue() == 1;
                    if (warn) {
                        wi.setWarnLevel(WarnLevel.Warning);
                        return true;
                    }
                    wi.setWarnLevel(WarnLevel.OK);
                } else {
                    // A plain number warns when it is above zero; zero, a negative value or a null
                    // decimal leaves the level as the new WarnInformation had it.
                    BigDecimal vv = op.getDecimalValue();
                    if (vv != null && vv.compareTo(BigDecimal.ZERO) > 0) {
                        wi.setWarnLevel(WarnLevel.Warning);
                        return true;
                    }
                }
            } else {
                // 有信息为预警
                String msg = op.getStrValue();
                if (!StringUtils.isEmpty(msg)) {
                    wi.setWarnLevel(WarnLevel.Warning);
                    return true;
                }
            }
        } catch (Exception err) {
            // Execution errors on an empty-string value set None silently; other errors are
            // printed. Both return false.
            if (objVal instanceof String && StringUtils.isEmpty((String) objVal)) {
                // 空值时，不计算
                wi.setWarnLevel(WarnLevel.None);
            } else {
                err.printStackTrace();
            }
            return false;
        }

        return false;
    }

    /**
     * Binds the same $ variables as evaluateWarnRow and runs the message expression, storing any
     * non-empty text as the warning message. It returns true only when a message is stored, and it
     * changes the level only when the value is null.
     */
    private boolean evaluateMessageRow(ExecutionContext iwe, CompiledExpression calcExpr, String blockId, IRow row, WarnInformation wi) {
        // 本公式的功能是：提取提示信息。

        RpnOperand op = null;

        Object objVal = row.getCellValue(iwe.getTargetColumnIndex());

        // Callers reach this only after evaluateWarnRow has seen a non-null value, so this branch
        // covers direct calls.
        if (objVal == null) // 空值时，不计算
        {
            wi.setWarnLevel(WarnLevel.None);
            return false;
        }

        iwe.setVariable("$INDEX_VALUE", objVal);
        if (iwe.getThreshold().isRefPrevBlockValue())
            iwe.setVariable("$BLOCK_VALUE", iwe.getThreshold().getBlockValue());
        else
            iwe.setVariable("$BLOCK_VALUE", this.response.getBlockAvgValue(blockId));
        iwe.setVariable("$THRESHOLD_VALUE", iwe.getThreshold().getValue(50));
        iwe.setVariable("$THRESHOLD_MIN_VALUE", iwe.getThreshold().getMinValue(50));
        iwe.setVariable("$THRESHOLD_MAX_VALUE", iwe.getThreshold().getMaxValue(50));

        // 计算
        try {
            op = calcExpr.execute(iwe);

            if (op == null || op.isNull()) {
                return false;
            }

            // The result is read as text whatever its type; an empty string leaves the message
            // unset.
            String msg = op.getStrValue();
            if (!StringUtils.isEmpty(msg)) {
                wi.setWarnMessage(msg);
                return true;
            }
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }
        return false;
    }


    /**
     * 保存计算的指标结果，默认不做处理。
     * @param exctx    执行环境
     * @param outRows  数据源
     */
    protected void saveCustomIndexValue(ExecutionContext exctx, List<IRow> outRows) {
    }


}
