/*
 * Custom-index executor built on state inherited from CustomIndexExecutor. prepare gathers the
 * custom index and its child indexes and resolves period parameters. It then gives each
 * non-calculated index a table, drops parameters whose columns are missing from that table, and
 * groups the indexes into TableQueryInfo entries. doQueryStock builds the stock set from blocks,
 * specified stocks, exclusions and market type. It then initializes the response rows and fills
 * each row's first two cells with the stock code and name.
 */
package net.obsavex.cloud.word.query.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.CustomIndexQueryRequest;
import net.obsavex.cloud.word.query.IRow;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;

import org.springframework.util.StringUtils;

public class CustomIndexQueryImpl extends CustomIndexExecutor {

  public CustomIndexQueryImpl(QueryProcessorImpl processor) {
    super(processor);
  }

  @Override
  protected boolean prepare(CustomIndexQueryRequest params) {
    // Without a custom index, nothing is prepared and false is returned.
    CustomIndexInfo index = params.getCustomIndex();
    if (index == null) {
      return false;
    }

    // Cleared first so a reused request keeps no columns from an earlier run. Child indexes are
    // added before the custom index itself.
    params.getAllColumns().clear();
    // 收集所有指标
    List<IndexInfo> childrens = index.getChildIndexes();
    if (childrens != null) {
      params.getAllColumns().addAll(childrens);
    }
    // 自己也加入集合
    params.getAllColumns().add(index);
    // 预循环所有的指标，不做计算指标循环
    params.getIndexColumns().addAll(params.getAllColumns());

    List<IndexParam> ps = index.getParameters();
    params.getDefaultParams().clear();
    params.getDefaultParams().addAll(ps);

    // 上下文环境
    periodContext = new PeriodContext(params);

    // 处理时期参数
    parseDefaultParams(periodContext);
    // The default parameter list is replaced by the period parameters that the period context has
    // processed.
    params.getDefaultParams().clear();
    params.getDefaultParams().addAll(periodContext.params);
    IndexParamMerger merger = null;
    TableQueryInfo tableQuery = null;
    for (IndexInfo indexInfo : params.getAllColumns()) {
      // Calculated indexes are skipped here and again during grouping, so they are never assigned
      // a table.
      if (indexInfo.isCalIndex()) {
        continue;
      }

      indexInfo.defaultInheritedPeriod();

      // 合并计算指标上定义的参数，不是测算或者计算指标上参数不参与本次合并
      merger = new IndexParamMerger(indexInfo.getParameters(), periodContext);
      // 先从指标上获取时期参数设置
      IndexParamMerger merger0 = merger;
      // Only an index that defines its own reportPeriodType has its parameters re-parsed and
      // replaced by the merger's result.
      IndexParam reportPeriodType = merger0.paramMap.get("reportPeriodType");
      if (reportPeriodType != null) {
        // 指标上定义了时期参数
        parseDefaultParams(merger);
        indexInfo.getParameters().clear();
        indexInfo.getParameters().addAll(merger.params);
      }

      // 确定指标应该从那张表中取得
      String tableName = indexInfo.getTableName();
      if (StringUtils.isEmpty(tableName)) {
        tableName = getIndexTableName(indexInfo);
      }

      // An index whose table cannot be resolved is skipped and left without a table name.
      // StringUtils here is Spring's isEmpty(Object).
      if (StringUtils.isEmpty(tableName)) {
        continue;
      }
      indexInfo.setTableName(tableName);
      // 取得表中的字段集合
      Map<String, ColumnInfo> cols = getTableColumns(tableName);
      // 指标指定表中存在默认列
      for (IndexParam param : periodContext.params) {
        String colName = param.getColumnName();
        if (StringUtils.isEmpty(colName)) {
          continue;
        }
        // 表中存在该字段
        if (cols != null && cols.containsKey(colName)) {
          indexInfo.addDefaultParam(param);
        }
      }

      // 指标上指定的字段，可能在指定表中不存在，那么需要把该参数在指标上删除。
      List<IndexParam> indexParams = indexInfo.getParameters();
      // Walks backwards so that removing by position does not shift entries still to be visited.
      // Parameters without a column name are kept. An empty column map, as getTableColumns returns
      // after a failed load, removes every parameter that names a column.
      int i = indexParams.size() - 1;
      for (; i > -1; i--) {
        IndexParam param = indexParams.get(i);
        if (!StringUtils.isEmpty(param.getColumnName()) && cols != null) {
          if (!cols.containsKey(param.getColumnName())) {
            indexParams.remove(i);
          }
        }
      }
    }

    // 将指标信息分类存储到查表信息中
    for (IndexInfo indexInfo : params.getAllColumns()) {
      if (indexInfo.isCalIndex()) {
        continue;
      }

      boolean b = false;
      // An index is appended to every compatible TableQueryInfo, not only the first one. A new
      // entry, carrying the category found by getIndexTableInfo, is created only when no existing
      // entry fits.
      for (TableQueryInfo info2 : this.tableInfo) {
        if (!info2.isCompatibal(indexInfo)) {
          continue;
        }
        if (info2.getIndexCat() == null) {
          info2.setIndexCat(getIndexTableInfo(indexInfo));
        }
        info2.append(indexInfo);
        b = true;
      }
      if (!b) {
        tableQuery = new TableQueryInfo(indexInfo);
        this.tableInfo.add(tableQuery);
        StkIndexCat cat = this.getIndexTableInfo(indexInfo);
        if (cat != null)
          tableQuery.setIndexCat(cat);
      }
    }
    return true;
  }

  @Override
  protected void doQueryStock() {
    // 最终股票结果集
    Set<String> stocks = new HashSet<String>();

    // Blocks are used only when no stocks are specified. An empty blocks list gets a fixed default
    // block id added, which changes the request's own list.
    if (params.getBlocks() != null && (params.getSpecifiedStocks() == null || params.getSpecifiedStocks().size() == 0)) {
      Map<String, List<String>> blocks = this.getBlockStockMap();
      if (blocks != null) {
        List<String> ss = params.getBlocks();
        if (ss.size() == 0) {
          ss.add("000016.BK"); // 默认板块
        }
        for (String sid : ss) {
          List<String> books = blocks.get(sid);
          if (books != null) {
            stocks.addAll(books);
          }
        }
      }
    }

    // 用户指定的股票
    if (params.getSpecifiedStocks() != null) {
      stocks.addAll(params.getSpecifiedStocks());
    }

    // 排除股票
    if (params.getExcludeStocks() != null) {
      for (String sid : params.getExcludeStocks()) {
        stocks.remove(sid);
      }
    }

    // 市场板块，清除掉不在市场板块中的股票
    if (!StringUtils.isEmpty(params.getMarketType())) {
      // The stock set is kept only where it appears in the block list whose id equals the market
      // type. If that block is absent, no filtering happens.
      Map<String, List<String>> marketBlocks = this.getBlockStockMap();
      List<String> ms = marketBlocks == null ? null : marketBlocks.get(this.params.getMarketType());
      if (ms != null) {
        // Iterates over an array copy so that removing from the set inside the loop is allowed.
        for (String sid : stocks.toArray(new String[stocks.size()])) {
          if (!ms.contains(sid)) {
            stocks.remove(sid);
          }
        }
      }
    }

    // 如果股票集合为空，那么使用默认股票
    if (stocks.size() == 0) {
      // An empty set falls back to three fixed stock ids, so the response always has rows.
      stocks.add("600000");
      stocks.add("600601");
      stocks.add("603998");
    }

    this.response.initRows(stocks);
    
    Map<String, StkStockDict> stockDict = this.getStockDictionary();

    if (stockDict != null) {
      // Cells 0 and 1 hold the stock code and name. Rows with no id or no dictionary entry keep
      // those cells unset.
      for (IRow stockRow : this.response.getRows()) {
        String stockId = stockRow.getStockId();
        if (stockId == null)
          continue;
        StkStockDict stkStockDict = stockDict.get(stockId);
        if (stkStockDict == null)
          continue;
        stockRow.setCell(0, stkStockDict.getStockCode());
        stockRow.setCell(1, stkStockDict.getStockName());
      }
    }
  }
}
