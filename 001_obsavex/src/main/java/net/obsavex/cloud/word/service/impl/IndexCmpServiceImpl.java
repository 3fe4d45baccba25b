/*
 * Builds a peer-comparison table of financial indicators. For a company, a report year and a
 * report type, it gathers the listed stocks of a block, loads three years of values per indicator,
 * derives year-on-year changes and renders an HTML table plus a JSON column model into the result.
 * analyzeQuery hands a CmpAnalysisWork to the Hibernate doWork hook, whose execute runs the whole
 * pipeline on one JDBC connection and records success or a message on the shared IndexCmpResult.
 * The pipeline runs in a fixed order: columns and rows are built, values loaded, rows optionally
 * filtered by a revenue, profit or market-value axis, sorted by code, then maxima and medians
 * computed, then change columns, which read those maxima and medians.
 */
package net.obsavex.cloud.word.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexData;
import net.obsavex.cloud.word.query.ColumnDataType;
import net.obsavex.cloud.word.query.IDataType;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.MemColumn;
import net.obsavex.cloud.word.query.MemRow;
import net.obsavex.cloud.word.query.MemTable;
import net.obsavex.cloud.word.query.engine.XdbQueryServer;
import net.obsavex.cloud.word.query.engine.cache.QueryCache;
import net.obsavex.cloud.word.query.engine.cache.QueryCacheManager;
import net.obsavex.cloud.word.query.impl.ColumnInfo;
import net.obsavex.cloud.word.query.impl.TableQueryInfo;
import net.obsavex.cloud.word.service.BlockDictServiceI;
import net.obsavex.cloud.word.service.IndexCmpColumn;
import net.obsavex.cloud.word.service.IndexCmpResult;
import net.obsavex.cloud.word.service.IndexCmpRow;
import net.obsavex.cloud.word.service.IndexCmpServiceI;
import net.obsavex.cloud.word.service.WordService;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.cache.CacheManager;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.utils.Decimal;
import net.obsavex.cloud.data.velocity.StringHelper;

import system.lang.Int32;

/**
 * 按指标进行同业对比查询服务实现
 */
@Service
public class IndexCmpServiceImpl extends BaseServiceImpl<StkIndexData> implements IndexCmpServiceI {

	/**
	 * Used only to resolve the company's default industry block when the requested block id is
	 * "_".
	 */
	@Autowired
	private BlockDictServiceI blockDictService;

	/**
	 * Supplies the query server whose cache manager provides the table-query cache and the common
	 * cache used by the axis filters.
	 */
	@Autowired
	private WordService wordService;

	/**
	 * Per-request Hibernate unit of work; each analyzeQuery call makes a fresh instance, so its
	 * maps, caches and report-date fields hold state for one query only. Result columns follow a
	 * fixed layout: 0 sequence number, 1 code and name, 2 rank, then five columns per indicator
	 * (three yearly values and two change columns), which is why most loops start at index 2 or 3.
	 */
	class CmpAnalysisWork implements Work {

		/** 对比分析结果 **/
		private IndexCmpResult result;

		/**
		 * Set at the start of execute and used by every query helper, so none of them may run
		 * before execute.
		 */
		private Connection connection;

		/** 对比指标 **/
		private Map<String, String> indexLabels = new HashMap<String, String>();

		/**
		 * Keyed by index code; each entry is a template whose group, code and data type are copied
		 * into the five per-indicator columns built by buildColumns.
		 */
		private Map<String, IndexCmpColumn> columnsByCode = new HashMap<String, IndexCmpColumn>();

		/** 上市公司列表 **/
		private Map<String, String> stockNames = new HashMap<String, String>();

		/** 报告年 **/
		private int reportYear;

		/** 报告截止日 **/
		private String reportDateSuffix = "-12-31";

		/**
		 * Common cache taken from the query server in applyAxisFilters, so getTableColumns works
		 * only after that step has run.
		 */
		private CacheManager cacheManager;

		/** 数据表字段缓存 **/
		private Map<String, Map<String, ColumnInfo>> tableColumnsCache;

		/**
		 * Also read by loadTableColumns to find the production schema name.
		 */
		private XdbQueryServer queryServer;

		private QueryCacheManager queryCacheManager;

		/**
		 * Cache region that stores MemTable results under their TableQueryInfo as key.
		 */
		private QueryCache tableQueryCache;

		/**
		 * Keeps the caller's result object; execute writes columns, rows, status and messages
		 * straight into it.
		 */
		CmpAnalysisWork(IndexCmpResult result) {
			this.result = result;
		}

		@Override
		public void execute(Connection connection) throws SQLException {
			this.connection = connection;

			// Starts as successful; each failure branch below sets false with a message and
			// returns, which analyzeQuery turns into an error div.
			this.result.setSucc(true);

			// A year of 0, which is also the fallback passed to Int32.parse, stops the query.
			this.reportYear = Int32.parse(result.getReportYear(), 0);

			if (reportYear == 0) {
				this.result.setSucc(false);
				this.result.setMessage("报告年度未知，无法查询!");
				return;
			}

			// Maps the report type to the month and day of its period end, e.g. GB0301 with year
			// 2023 gives report date 2023-06-30; any other type ends the query with a message.
			if ("GB0101".equals(result.getReportType())) {
				this.reportDateSuffix = "-12-31"; // 年报
			}
			else if ("GB0301".equals(result.getReportType())) {
				this.reportDateSuffix = "-06-30"; // 半年报
			}
			else if ("GB0501".equals(result.getReportType())) {
				this.reportDateSuffix = "-03-31"; // 第一季度
			}
			else if ("GB0701".equals(result.getReportType())) {
				this.reportDateSuffix = "-09-30"; // 第三季度
			}
			else {
				this.result.setSucc(false);
				this.result.setMessage("未知的报告类型：" + result.getReportType() + "!");
				return;
			}

			String indexType = this.result.getIndexType();

			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				// Loads the indicators of the requested category; rows with a null or empty code
				// are excluded, and a repeated code keeps its last label and data type.
				pstmt = this.connection
						.prepareStatement("SELECT index_code, index_label, data_type from stk_custom_indexs where cat_name = ? and index_code is not null and index_code <> ''");
				pstmt.setString(1, indexType);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					String code = rs.getString(1);
					String label = rs.getString(2);
					this.indexLabels.put(code, label);

					IndexCmpColumn column = new IndexCmpColumn();
					column.setColumnGroup(label);
					column.setIndexCode(code);
					column.setDataType(rs.getString(3));
					this.columnsByCode.put(code, column);
				}
			}
			finally {
				closeQuietly(rs, pstmt);
			}

			// Fails when the category has no indicator with a code.
			if (indexLabels.size() == 0) {
				result.setSucc(false);
				System.out.println("no index_code indexType = " + indexType);
				result.setMessage("未找到比对分析的指标！" + indexType);
				return;
			}

			String compCode = result.getCompCode();
			String blockId = result.getBlockId();

			try {
				// "_" asks for the company's default industry block instead of a fixed block id.
				if ("_".equals(blockId)) {
					blockId = blockDictService.getDefaultIndustryBlockId(compCode);
				}
				// Collects every stock in the block with its short name; the map collapses
				// repeated stock ids.
				pstmt = this.connection
						.prepareStatement("select d.stock_id, d.stock_name from stk_stock_block_map m , stk_stock_dict d where m.stock_id = d.stock_id and m.block_id = ?");
				pstmt.setString(1, blockId);
				rs = pstmt.executeQuery();
				while (rs.next()) {
					this.stockNames.put(rs.getString(1), rs.getString(2));
				}
			}
			finally {
				closeQuietly(rs, pstmt);
			}

			// An empty block stops the query before the analysed company would be added.
			if (this.stockNames.size() == 0) {
				result.setSucc(false);
				result.setMessage("公司范围下无上市公司（信息可能被删除）！");
				return;
			}

			// The analysed company always gets a row even when it is outside the block; its name
			// falls back to the code when the dictionary has none, and with several dictionary
			// rows the last one wins.
			if (!this.stockNames.containsKey(compCode)) {
				// 查询本公司简称
				String stockName = compCode;
				try {
					pstmt = this.connection
							.prepareStatement("select d.stock_name from  stk_stock_dict d where d.stock_id = ?");
					pstmt.setString(1, compCode);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						stockName = rs.getString(1);
					}
				}
				finally {
					closeQuietly(rs, pstmt);
				}

				this.stockNames.put(compCode, stockName);
			}

			// Values must exist before axis filtering. Filtering runs before the code sort, so Top
			// and Sibling selections use axis order while the display uses code order. Statistics
			// must precede change columns because those read the stored maxima and medians.
			if (!this.loadIndexData()) {
				return;
			}

			if (!this.applyAxisFilters()) {
				return;
			}

			Collections.sort(this.result.getRows(), IndexCmpRow.CODE_COMPARATOR);

			if (!this.computeColumnStats()) {
				return;
			}

			// 计算同比
			if (!this.computeRatioColumns()) {
				return;
			}
		}

		/**
		 * 计算同比数值
		 */
		private boolean computeRatioColumns() {
			// Only columns whose code holds "/" are change columns; their values are derived from
			// the plain yearly columns already loaded.
			List<IndexCmpColumn> crossCols = this.result.getColumns();
			for (int i = 2; i < crossCols.size(); i++) {
				IndexCmpColumn column = crossCols.get(i);
				if (StringUtils.isEmpty(column.getIndexCode())) {
					continue;
				}
				else {
					if (column.getIndexCode().contains("/")) { // 对前一年比率
						this.computeChangeColumn(column);
					}
				}
			}

			return true;
		}

		/**
		 * 计算最大值、中位数等 统计项
		 */
		private boolean computeColumnStats() {
			// Sorts a copy, so the display order of the result rows stays as it is.
			List<IndexCmpColumn> crossCols = this.result.getColumns();
			List<IndexCmpRow> rows = new ArrayList<>(this.result.getRows());
			for (int i = 2; i < crossCols.size(); i++) {
				IndexCmpColumn column = crossCols.get(i);
				// Skips the rank column, whose code is null, and the change columns, whose
				// statistics are set in computeChangeColumn.
				if (column.getIndexCode() == null || column.getIndexCode().contains("/")) {
					continue;
				}

				// 按指标排序
				Collections.sort(rows, IndexCmpRow.createComparator(i));

				// After the sort, the first non-null cell becomes the max value, so it is the
				// maximum only if createComparator puts the largest value first. The median is the
				// row halfway between the first and last non-null positions: non-null cells at
				// positions 1 to 6 give (6+1)/2 = 3, the lower middle for an even count.
				BigDecimal lastValue = null;

				int firstNonNullIndex = -1;
				int lastNonNullIndex = -1;
				int rowCount = rows.size();
				for (int j = 0; j < rowCount; j++) {
					BigDecimal value = rows.get(j).getCellAsDecimal(i);
					if (null != value) {
						if (null == lastValue) {
							lastValue = value;
							firstNonNullIndex = j;
						}
						lastNonNullIndex = j;
					}
				}

				// With no non-null cell the median is left untouched while the max is set to null.
				if (lastNonNullIndex != -1) {
					column.setMidValue(rows.get((lastNonNullIndex + firstNonNullIndex) / 2).getCellAsDecimal(i));
				}

				column.setMaxValue(lastValue);
			}

			return true;
		}

		/**
		 * 数据筛选、排序
		 */
		private boolean applyAxisFilters() {
			// A count of -1 turns axis filtering off entirely, leaving every block member in the
			// result and setting no total message.
			if (this.result.getCount() == -1) {
				return true;
			}

			// The caches are looked up here, so the table-query helpers below depend on this
			// method having run.
			queryServer = wordService.getQueryServer();
			queryCacheManager = queryServer.getCacheManager();
			this.tableQueryCache = queryCacheManager.getTableCache();
			this.cacheManager = queryCacheManager.getCommonCache();

			String axisType = result.getAxisType();
			// The axis-type prefix picks the ranking value, e.g. "revenueTop" ranks by S2090_0010
			// and keeps the top rows; any other prefix leaves the rows unfiltered.
			if (axisType != null && (axisType.startsWith("revenue") || axisType.startsWith("profit"))) {
				if (axisType.startsWith("revenue")) {
					if (!this.applyAxisFromTable("DATA_STOCK_2090", "S2090_0010", "营业收入")) {
						return false;
					}
				}

				if (axisType.startsWith("profit")) {
					if (!this.applyAxisFromTable("DATA_STOCK_2090", "S2090_0040", "归属上市公司净利润")) {
						return false;
					}
				}
			}

			if (axisType != null && axisType.startsWith("stockValue")) {
				if (axisType.startsWith("stockValue")) {
					if (!this.applyAxisFromTable("STK_DW_TRADE_DATA", "TOTAL_M_VALUE", "总市值")) {
						return false;
					}
				}
			}

			return true;
		}

		/**
		 * Adds the report-period filters shared by all tables. queryTable keeps only those whose
		 * column exists in the queried table, so one set serves tables with different columns. A
		 * value such as "期末|本期" becomes an OR of two equality tests.
		 */
		private TableQueryInfo addCommonParams(TableQueryInfo tbQuery) {
			tbQuery.addIndexParam(new IndexParam("REPORT_YEAR", Integer.toString(reportYear)));
			tbQuery.addIndexParam(new IndexParam("REPORT_TYPE", this.result.getReportType()));
			tbQuery.addIndexParam(new IndexParam("REPORT_MARK_DATE", this.getReportDate(), "DATE"));
			tbQuery.addIndexParam(new IndexParam("TRADE_TIME", this.getReportDate(), "DATE"));
			tbQuery.addIndexParam(new IndexParam("CONSOLIDATE_TYPE_NAME", "合并"));
			tbQuery.addIndexParam(new IndexParam("DATA_TYPE", "期末|本期"));
			tbQuery.addIndexParam(new IndexParam("DATA_TYPE_NAME", "期末|本期"));
			tbQuery.addIndexParam(new IndexParam("S2090_0000N", "期末|本期"));
			return tbQuery;
		}

		/**
		 * E.g. year 2023 with suffix "-12-31" gives "2023-12-31", bound as a date when the column
		 * or parameter type is a date.
		 */
		private String getReportDate() {
			return this.reportYear + this.reportDateSuffix;
		}

		/**
		 * Ranks by a value multiplied by a per-stock quantity. The value is first read from the
		 * given table, then multiplied by S1040_0160 from DATA_STOCK_1040. DATA_STOCK_2010 column
		 * S2010_0700 is used instead for rows that found no single match or a null there.
		 */
		private boolean applyScaledAxisFromTable(String tableName, String columnName, String caption) {
			TableQueryInfo tbQuery = this.addCommonParams(new TableQueryInfo(tableName));

			tbQuery.addIndexParam(new IndexParam("TRADE_TIME", getReportDate(), "DATE"));
			MemTable query = this.queryTableCached(tbQuery);

			if (query == null || query.getRows().size() == 0) {
				this.result.setSucc(false);
				this.result.setMessage("未能查询到“" + caption + "”数据！");
				return false;
			}

			int stockValueColumnIndex = query.getColumnIndex(columnName);
			if (stockValueColumnIndex == -1) {
				this.result.setSucc(false);
				this.result.setMessage("未能查询到“" + caption + "”字段！");
				return false;
			}

			// When a stock has several matching rows, each non-null value overwrites the previous
			// one, so the last non-null row wins.
			for (IndexCmpRow row : this.result.getRows()) {
				int[] rowIndexs = query.getStockRows(row.getStockCode());
				if (rowIndexs == null || rowIndexs.length <= 0) {
					continue;
				}

				for (int rowIndex : rowIndexs) {
					if (rowIndex == -1) {
						continue;
					}

					BigDecimal stockValue = query.getRows().get(rowIndex).getValueAsDecimal(stockValueColumnIndex);
					if (stockValue != null) {
						row.setAxisValue(stockValue);
					}
				}
			}

			query = null;

			tbQuery = this.addCommonParams(new TableQueryInfo("DATA_STOCK_1040"));

			tbQuery.addIndexParam(new IndexParam("S1040_0000N", "变动后数量", "S"));
			query = this.queryTableCached(tbQuery);
			stockValueColumnIndex = query.getColumnIndex("S1040_0160");

			// Rows with zero or several matches in DATA_STOCK_1040, or a null quantity, are
			// retried against the second table; in that pass any row still unresolved gets a null
			// axis value.
			List<IndexCmpRow> leaveRows = new ArrayList<>();

			for (IndexCmpRow row : this.result.getRows()) {
				int[] rowIndexs = query.getStockRowsIndex(row.getStockCode());
				if (rowIndexs == null || rowIndexs.length != 1) {
					leaveRows.add(row);
					continue;
				}

				BigDecimal stockValue = query.getRows().get(rowIndexs[0]).getValueAsDecimal(stockValueColumnIndex);
				if (stockValue != null) {
					// A row without a base value keeps its null axis value here.
					if (row.getAxisValue() != null) {
						row.setAxisValue(stockValue.multiply(row.getAxisValue()));
					}
				}
				else {
					leaveRows.add(row);
				}
			}

			if (leaveRows != null && leaveRows.size() > 0) {
				tbQuery = this.addCommonParams(new TableQueryInfo("DATA_STOCK_2010"));

				tbQuery.addIndexParam(new IndexParam("S1040_0000N", "变动后数量", "S"));
				query = this.queryTableCached(tbQuery);
				stockValueColumnIndex = query.getColumnIndex("S2010_0700");

				for (IndexCmpRow row : leaveRows) {
					int[] rowIndexs = query.getStockRowsIndex(row.getStockCode());
					if (rowIndexs == null || rowIndexs.length != 1) {
						row.setAxisValue(null);
						continue;
					}

					BigDecimal stockValue = query.getRows().get(rowIndexs[0]).getValueAsDecimal(stockValueColumnIndex);
					if (stockValue != null) {
						if (row.getAxisValue() != null) {
							row.setAxisValue(stockValue.multiply(row.getAxisValue()));
						}
						else {
							row.setAxisValue(null);
						}
					}
					else {
						row.setAxisValue(null);
					}
				}
			}

			// Sorting happens after scaling, so Top and Sibling selection use the multiplied
			// values.
			this.result.sortByAxis();

			// 过滤数据条数
			if (result.getAxisType().endsWith("Top")) {
				this.keepTopRows();
			}
			else if (result.getAxisType().endsWith("Sibling")) {
				this.keepSiblingRows();
			}

			return true;
		}

		/**
		 * Reads one ranking value per stock from the given table, sorts the rows by it and trims
		 * them to the top or sibling selection. It fails with a message naming the caption when
		 * the table returns no rows or lacks the column.
		 */
		private boolean applyAxisFromTable(String tableName, String columnName, String caption) {
			// 设置报告期和默认取主要数据的过滤条件
			TableQueryInfo tbQuery = this.addCommonParams(new TableQueryInfo(tableName));
			MemTable query = this.queryTableCached(tbQuery);

			if (query == null || query.getRows().size() == 0) {
				this.result.setSucc(false);
				this.result.setMessage("未能查询到“" + caption + "”数据！");
				return false;
			}

			int stockValueColumnIndex = query.getColumnIndex(columnName);
			if (stockValueColumnIndex == -1) {
				this.result.setSucc(false);
				this.result.setMessage("未能查询到“" + caption + "”字段！");
				return false;
			}

			for (IndexCmpRow row : this.result.getRows()) {
				int[] rowIndexs = query.getStockRows(row.getStockCode());
				if (rowIndexs == null || rowIndexs.length <= 0) {
					continue;
				}

				for (int rowIndex : rowIndexs) {
					if (rowIndex == -1) {
						continue;
					}

					BigDecimal stockValue = query.getRows().get(rowIndex).getValueAsDecimal(stockValueColumnIndex);
					if (stockValue != null) {
						row.setAxisValue(stockValue);
					}
				}
			}

			this.result.sortByAxis();

			// Counted before trimming, so the message reports both the full block size and the
			// number kept.
			int totalCount = this.result.getRows().size();

			// 过滤数据条数
			if (result.getAxisType().endsWith("Top")) {
				this.keepTopRows();
			}
			else if (result.getAxisType().endsWith("Sibling")) {
				this.keepSiblingRows();
			}

			result.setTotalMessage("总共：" + totalCount + " 筛选结果：" + this.result.getRows().size());
			return true;
		}

		/**
		 * Keeps the company's row plus result.getCount() neighbours in total, taken alternately
		 * above and below; when one side runs out, the other supplies the rest. Example: 10 rows,
		 * company at 5, count 4 keeps positions 3 to 7; company at 0 with count 4 keeps positions
		 * 0 to 4.
		 */
		private void keepSiblingRows() {
			int count = 0;
			int siblingPerSide = this.result.getCount();

			// 查找本公司在结果集中的行号
			List<IndexCmpRow> rows = this.result.getRows();
			int companyIndex = -1;
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) != null && StringUtils.equals(rows.get(i).getStockCode(), result.getCompCode())) {
					companyIndex = i;
					break;
				}
			}

			// 没找到
			if (companyIndex == -1) {
				// Without the company in the list, no row is removed.
				return;
			}

			// 取n条记录，按取上下对称的行数。
			for (int i = 1; i <= rows.size(); i++) {
				int beforeIndex = companyIndex - i;
				// 取前面
				if (beforeIndex > -1) {
					count++;
					if (count > siblingPerSide) {
						rows.set(beforeIndex, null); // 清空，不删除，以保证迭代时能匹配索引号
					}
				}

				int afterIndex = companyIndex + i;
				// 取后面
				if (afterIndex < rows.size()) {
					count++;
					if (count > siblingPerSide) {
						rows.set(afterIndex, null); // 清空，不删除，以保证迭代时能匹配索引号
					}
				}
			}

			// 从后向前删除没用的行。
			for (int i = rows.size() - 1; i > -1; i--) {
				if (rows.get(i) == null) {
					rows.remove(i);
				}
			}

			return;
		}

		/**
		 * Keeps the first result.getCount() rows in axis order and also the company's own row
		 * wherever it sits; e.g. count 3 with the company at position 7 leaves rows 0, 1, 2 and 7.
		 */
		private void keepTopRows() {
			int count = 0;
			int resultCount = this.result.getCount();
			List<IndexCmpRow> rows = this.result.getRows();
			for (int i = 0; i < rows.size(); i++) {
				count++;
				if (count > resultCount && rows.get(i) != null) {
					if (!StringUtils.equals(rows.get(i).getStockCode(), result.getCompCode())) {
						rows.set(i, null); // 清空，不删除，以保证迭代时能匹配索引号
					}
				}
			}

			// 从后向前删除没用的行。
			for (int i = rows.size() - 1; i > -1; i--) {
				if (rows.get(i) == null) {
					rows.remove(i);
				}
			}
		}

		/**
		 * Returns the cached MemTable when the cache holds an element for this TableQueryInfo.
		 * Only non-null results are stored, so a query that found no rows runs again on the next
		 * call.
		 */
		private MemTable queryTableCached(TableQueryInfo tbQuery) {
			Element elem = this.tableQueryCache.get(tbQuery);
			MemTable query = null;
			if (elem == null || !(elem instanceof Element)) {
				query = this.queryTable(tbQuery);
				if (query != null) {
					elem = new Element(tbQuery, query);
					this.tableQueryCache.put(elem);
				}
			}
			else {
				query = (MemTable) elem.getObjectValue();
			}

			return query;
		}

		/**
		 * Column metadata is shared through the common cache under one key, so every work instance
		 * reuses tables already loaded. On first use the map is taken from the cache or, if
		 * absent, a new concurrent map is created and registered there. An empty column set is not
		 * stored, so its table is looked up again next time.
		 */
		private Map<String, ColumnInfo> getTableColumns(String tableName) {
			if (tableName == null) {
				return null;
			}

			tableName = tableName.toLowerCase();

			if (tableColumnsCache == null) {
				Object cacheObj = this.cacheManager.getCache(CacheType.IndexDictionary, "set@vm_all_tab_columns");
				if (cacheObj != null && cacheObj instanceof Map) {
					tableColumnsCache = (Map<String, Map<String, ColumnInfo>>) cacheObj;
				}

				// 缓存为空，则创建一个空的缓存，然后存入缓存管理器。
				if (tableColumnsCache == null) {
					tableColumnsCache = new ConcurrentHashMap<String, Map<String, ColumnInfo>>();

					this.cacheManager.cache(CacheType.IndexDictionary, "set@vm_all_tab_columns", tableColumnsCache);
				}
			}

			Map<String, ColumnInfo> tableColumns = tableColumnsCache.get(tableName);
			if (tableColumns == null) {
				tableColumns = this.loadTableColumns(tableName);
				if (tableColumns != null && tableColumns.size() > 0) {
					tableColumnsCache.put(tableName, tableColumns);
				}
			}

			return tableColumns;
		}

		/**
		 * Reads column names and types from vw_all_tab_columns for the production schema,
		 * defaulting to xbrl_prod when the server reports none; names are lower-cased and types
		 * upper-cased. On an SQLException the trace is printed and whatever was read so far,
		 * possibly an empty map, is returned.
		 */
		private Map<String, ColumnInfo> loadTableColumns(String tableName) {
			Map<String, ColumnInfo> tableColumns = new ConcurrentHashMap<String, ColumnInfo>();
			PreparedStatement pstmt = null;
			try {
				// 用户表空间名
				String prodSchema = this.queryServer.getConnection().getProdSchema();
				if (StringUtils.isEmpty(prodSchema)) {
					prodSchema = "xbrl_prod";
				}

				String sql = "select column_name,data_type from vw_all_tab_columns where schema_name = 'xbrl_prod' and table_name = ?";
				if (!"xbrl_prod".equals(prodSchema)) {
					sql = "select column_name, data_type from vw_all_tab_columns where schema_name = '" + prodSchema
							+ "' and table_name = ?";
				}

				pstmt = this.connection.prepareStatement(sql);
				pstmt.setString(1, tableName.toLowerCase());
				ResultSet rs = pstmt.executeQuery();
				try {
					while (rs.next()) {
						String columnName = rs.getString(1).toLowerCase();
						ColumnInfo columnInfo = new ColumnInfo();
						columnInfo.setColumnName(columnName);
						columnInfo.setDataType(rs.getString(2).toUpperCase());
						tableColumns.put(columnName, columnInfo);
					}
				}
				finally {
					rs.close();
				}
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					}
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

			return tableColumns;
		}

		/**
		 * Writes a comma-separated list, e.g. [a, b] gives " a, b "; an empty collection writes a
		 * single space.
		 */
		private void appendColumnList(StringBuilder sql, Collection<String> columns) {
			int index = 0;
			Iterator<String> iter = columns.iterator();
			while (iter.hasNext()) {
				if (index++ != 0) {
					sql.append(",");
				}
				sql.append(" ").append(iter.next());
			}

			sql.append(" ");
		}

		/**
		 * Selects every known column of the table and adds one equality filter per parameter whose
		 * column exists. It can order by stock grouping plus the category's order clause, then
		 * copies the result set into a MemTable. Returns null when no row came back, including
		 * after a caught SQLException.
		 */
		private MemTable queryTable(TableQueryInfo tbQuery) {
			Map<String, ColumnInfo> tableColumns = this.getTableColumns(tbQuery.getTableName());

			StringBuilder sql = new StringBuilder();

			sql.append("SELECT ");
			appendColumnList(sql, tableColumns.keySet());

			// "1=1" lets every filter below begin with AND.
			sql.append(" FROM ").append(tbQuery.getTableName()).append(" WHERE 1=1 ");

			// The skips here must match the binding loop below exactly, since placeholders are
			// numbered in the order these filters are appended.
			for (IndexParam param : tbQuery.getIndexParams()) {
				if (StringUtils.isEmpty(param.getColumnName())) {
					continue;
				}

				if (StringUtils.isEmpty(param.getParameterValue())) {
					continue;
				}

				if (tableColumns.containsKey(param.getColumnName())
						|| tableColumns.containsKey(param.getColumnName().toLowerCase())) {
					// 多个过滤参数值的情况
					if (param.getParameterValue().contains("|")) {
						// The commons-lang split treats adjacent separators as one and drops empty
						// tokens, so "a||b" gives two values; the binding loop uses the same
						// split, so the placeholder counts agree.
						String[] vals = org.apache.commons.lang.StringUtils.split(param.getParameterValue(), "|");

						sql.append(" AND (");
						for (int i = 0; i < vals.length; i++) {
							if (i == 0) {
								sql.append(" ").append(param.getColumnName()).append(" = ? ");
							}
							else {
								sql.append(" OR ").append(param.getColumnName()).append(" = ? ");
							}
						}
						sql.append(")");
					}
					else {
						sql.append(" AND ").append(param.getColumnName()).append(" = ? ");
					}
				}
			}

			MemTable query = new MemTable();

			StkIndexCat indexCat = tbQuery.getIndexCat();
			if (indexCat != null) {
				query.setMultiRecords(indexCat.isMultiRecords());

				// ORDER BY puts company_id, stock_id or stock_code first so each stock's rows are
				// adjacent, followed by the category's own clause.
				if (!StringUtils.isEmpty(indexCat.getOrderByClause()) && tableColumns != null) {
					// 向前插入一个排序字段，按股票分组。
					if (tableColumns.containsKey("company_id")) {
						if (tableColumns.containsKey("stock_id")) {
							sql.append(" ORDER BY company_id, stock_id,");
						}
						else if (tableColumns.containsKey("stock_code")) {
							sql.append(" ORDER BY company_id, stock_code,");
						}
						else {
							sql.append(" ORDER BY company_id, ");
						}
					}
					else if (tableColumns.containsKey("stock_id")) {
						sql.append(" ORDER BY stock_id,");
					}
					else if (tableColumns.containsKey("stock_code")) {
						sql.append(" ORDER BY stock_code,");
					}
					else {
						sql.append(" ORDER BY ");
					}
					sql.append(indexCat.getOrderByClause());
				}
			}

			PreparedStatement pstmt = null;
			try {
				pstmt = this.connection.prepareStatement(sql.toString());
				int index = 0;

				for (IndexParam param : tbQuery.getIndexParams()) {
					if (StringUtils.isEmpty(param.getColumnName())) {
						continue;
					}

					if (StringUtils.isEmpty(param.getParameterValue())) {
						continue;
					}

					if (tableColumns.containsKey(param.getColumnName())
							|| tableColumns.containsKey(param.getColumnName().toLowerCase())) {
						if (param.getParameterValue().contains("|")) {
							String[] vals = org.apache.commons.lang.StringUtils.split(param.getParameterValue(), "|");

							for (int i = 0; i < vals.length; i++) {
								index++;
								// Looks up ColumnInfo by the parameter name as given. When the
								// map's keys are lower-case, as loadTableColumns makes them, an
								// upper-case name finds none and the IndexParam's own type decides
								// the binding.
								bindParam(pstmt, index, vals[i], param, tableColumns.get(param.getColumnName()));
							}
						}
						else {
							index++;
							bindParam(pstmt, index, param.getParameterValue(), param,
									tableColumns.get(param.getColumnName()));
						}
					}
				}

				ResultSet rs = pstmt.executeQuery();
				try {
					MemColumn stockColumn = null;

					// Column names are lower-cased so the stock_id check and later getColumnIndex
					// calls see one spelling.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						MemColumn column = new MemColumn(query, i);
						String name = rs.getMetaData().getColumnName(i).toLowerCase();
						int type = rs.getMetaData().getColumnType(i);

						column.setColumnName(name);
						column.setDataType(ColumnDataType.valueOfSQLType(type));
						query.getColumns().add(column);

						if ("stock_id".equals(name)) {
							stockColumn = column;
						}
					}

					int columnCount = query.getColumns().size();

					while (rs.next()) {
						MemRow memRow = new MemRow(columnCount);
						for (int i = 0; i < columnCount; i++) {
							Object val = rs.getObject(i + 1);
							memRow.setCell(i, val);
						}

						// Rows carry their stock id so MemTable can find them by stock code.
						if (stockColumn != null) {
							memRow.setStockId(rs.getString(stockColumn.getValueIndex()));
						}

						query.appendRow(memRow);
					}
				}
				finally {
					rs.close();
				}

			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					}
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

			return query.getRows().size() > 0 ? query : null;
		}

		/**
		 * The column's metadata takes priority over the parameter's declared type. Empty values
		 * are bound as SQL NULL, and decimals go through BigDecimal, which throws
		 * NumberFormatException on non-numeric text. Dates containing ":" use Timestamp.valueOf
		 * (yyyy-mm-dd hh:mm:ss); others use Date.valueOf (yyyy-mm-dd), e.g. "2023-06-30".
		 */
		private void bindParam(PreparedStatement pstmt, int index, String val, IndexParam param, ColumnInfo columnInfo)
				throws SQLException {
			IDataType objDataType = columnInfo != null ? columnInfo : param;
			if (val == null || val.length() == 0) {
				pstmt.setNull(index, objDataType.getType());
			}
			else {
				if (objDataType.isDecimal()) {
					if (StringUtils.isEmpty(val)) {
						pstmt.setNull(index, objDataType.getType());
					}
					else {
						BigDecimal decimal = new BigDecimal(val);
						pstmt.setBigDecimal(index, decimal);
					}
				}
				else {
					if (objDataType.isClob()) {
						pstmt.setString(index, val);
					}
					else if (objDataType.isDate()) {
						if (val.contains(":")) {
							Timestamp ts = Timestamp.valueOf(val);
							pstmt.setTimestamp(index, ts);
						}
						else {
							Date date = Date.valueOf(val);
							pstmt.setDate(index, date);
						}
					}
					else {
						pstmt.setString(index, val);
					}
				}
			}
		}

		/**
		 * Builds the three fixed columns, then five per indicator. For code A and year 2023 these
		 * are A_2023, A_2022, A_2021, then change columns with code "A/A": A_2023_2022 captioned
		 * "2023VS2022年" and A_2022_2021 captioned "2022VS2021年". Change columns get data type "P"
		 * and are not marked sortable.
		 */
		private void buildColumns() {
			List<IndexCmpColumn> columns = new ArrayList<>();

			IndexCmpColumn column = new IndexCmpColumn();
			column.setColumnCaption("序号");
			column.setColumnName("xh");
			columns.add(column);

			column = new IndexCmpColumn();
			column.setColumnName("compCode");
			column.setColumnCaption("公司代码及简称");
			columns.add(column);

			column = new IndexCmpColumn();
			column.setColumnName("rank");
			column.setColumnCaption("排名");
			columns.add(column);

			// HashMap iteration order decides the indicator order here; the header labels come
			// from indexLabels, which holds the same codes.
			for (IndexCmpColumn col : this.columnsByCode.values()) {
				for (int i = 0; i < 3; i++) {
					IndexCmpColumn column1 = new IndexCmpColumn();
					column1.setColumnGroup(col.getColumnGroup());
					column1.setIndexCode(col.getIndexCode());
					column1.setDataType(col.getDataType());
					column1.setReportYear(this.reportYear - i);
					column1.setColumnName(col.getIndexCode() + "_" + column1.getReportYear());
					column1.setColumnCaption(column1.getReportYear() + "年");
					column1.setSortable(true);
					columns.add(column1);
				}

				for (int i = 0; i < 2; i++) { // 同比
					IndexCmpColumn column1 = new IndexCmpColumn();
					column1.setColumnGroup(col.getColumnGroup());
					column1.setIndexCode(col.getIndexCode() + "/" + col.getIndexCode());
					column1.setDataType("P");
					column1.setReportYear(this.reportYear - i);
					column1.setColumnName(col.getIndexCode() + "_" + column1.getReportYear() + "_"
							+ (column1.getReportYear() - 1));
					column1.setColumnCaption(column1.getReportYear() + "VS" + (this.reportYear - (i + 1)) + "年");
					columns.add(column1);
				}
			}

			this.result.setColumns(columns);
		}

		/**
		 * One row per stock, with cell 1 holding "code-name". The map's order is arbitrary, so
		 * execute later sorts by CODE_COMPARATOR.
		 */
		private void buildRows() {
			int columnCount = this.result.getColumns().size();

			List<IndexCmpRow> rows = new ArrayList<>();

			Iterator<Entry<String, String>> iter = this.stockNames.entrySet().iterator();
			while (iter.hasNext()) {
				IndexCmpRow row = new IndexCmpRow(columnCount);
				Entry<String, String> entry = iter.next();
				row.setStockCode(entry.getKey());
				row.setCell(1, entry.getKey() + "-" + entry.getValue());
				rows.add(row);
			}

			this.result.setRows(rows);
		}

		/**
		 * Loads only the plain yearly columns; hasData becomes true once any one column's query
		 * runs without an exception, even if it matched no rows.
		 */
		private boolean loadIndexData() {
			this.buildColumns();
			this.buildRows();

			List<IndexCmpColumn> crossCols = this.result.getColumns();
			boolean hasData = false;
			for (int i = 2; i < crossCols.size(); i++) {
				IndexCmpColumn column = crossCols.get(i);
				if (StringUtils.isEmpty(column.getIndexCode())) {
					continue;
				}
				else {
					if (column.getIndexCode().contains("/")) { // 同比从后面统一计算
					}
					else {
						if (this.loadColumnValues(column)) {
							hasData = true;
						}
					}
				}
			}

			if (!hasData) {
				this.result.setSucc(false);
				this.result.setMessage("没有查询到任何指标数据！");
				return false;
			}

			return true;
		}

		/**
		 * Fills one change column from its indicator's yearly columns for the column's year and
		 * the year before; buildColumns creates both, so the early return covers other layouts
		 * only. Percentage indicators get the difference in points and type PC. Others get a
		 * relative change, e.g. current 150 and previous 120 give 30/120 = 0.2500, times 100 =
		 * 25.0000. A zero previous value yields no relative change.
		 */
		private void computeChangeColumn(IndexCmpColumn column) {
			String sourceIndex = column.getIndexCode().substring(0, column.getIndexCode().indexOf("/"));

			int columnIndex = this.result.getColumns().indexOf(column);
			// 当前年
			int curYear = column.getReportYear();

			// 前一年
			int prevYear = curYear - 1;

			IndexCmpColumn cur = null;
			IndexCmpColumn prev = null;

			boolean percent = false;
			// percent takes the isPercent flag of the last column carrying the source code.
			for (IndexCmpColumn orgCol : this.result.getColumns()) {
				if (StringUtils.equals(orgCol.getIndexCode(), sourceIndex)) {
					percent = orgCol.isPercent();
					if (curYear == orgCol.getReportYear()) {
						cur = orgCol;
					}
					else if (prevYear == orgCol.getReportYear()) {
						prev = orgCol;
					}
				}
			}

			if (cur == null || prev == null) {
				return;
			}

			if (percent) {
				column.setDataType("PC");
			}

			int curColIndex = this.result.getColumns().indexOf(cur);
			int prevColIndex = this.result.getColumns().indexOf(prev);

			BigDecimal bd100 = new BigDecimal(100);
			try {
				// The change column's max and median come from the source columns' max and median,
				// not from the per-row changes.
				BigDecimal curMax = cur.getMaxValue();
				BigDecimal prevMax = prev.getMaxValue();
				if (curMax != null && prevMax != null) {
					BigDecimal maxChange = null;
					if (percent) {
						maxChange = curMax.subtract(prevMax);
					}
					else {
						if (prevMax.compareTo(BigDecimal.ZERO) != 0) {
							maxChange = curMax.subtract(prevMax).divide(prevMax, 4, RoundingMode.HALF_UP)
									.multiply(bd100);
						}
					}

					column.setMaxValue(maxChange);
				}

				BigDecimal curMid = cur.getMidValue();
				BigDecimal prevMid = prev.getMidValue();
				if (curMid != null && prevMid != null) {
					BigDecimal midChange = null;

					if (percent) {
						midChange = curMid.subtract(prevMid);
					}
					else {
						if (prevMid.compareTo(BigDecimal.ZERO) != 0) {
							midChange = curMid.subtract(prevMid).divide(prevMid, 4, RoundingMode.HALF_UP)
									.multiply(bd100);
						}
					}

					column.setMidValue(midChange);
				}

				for (IndexCmpRow row : this.result.getRows()) {
					BigDecimal c1 = row.getCellAsDecimal(curColIndex);
					BigDecimal c2 = row.getCellAsDecimal(prevColIndex);

					// Rows missing either year leave the change cell as it was built.
					if (c1 != null && c2 != null) {
						BigDecimal change = null;
						String changeStr = null;
						if (percent) {
							change = c1.subtract(c2);
							// A zero point difference is shown as "-".
							if (change.compareTo(BigDecimal.ZERO) == 0) {
								changeStr = "-";
							}
							else {
								changeStr = StringHelper.formatPercentChangeSign(StringHelper
										.formatComma2Decimal(change.toPlainString()));
							}
						}
						else {
							if (c2.compareTo(BigDecimal.ZERO) != 0) {
								change = c1.subtract(c2).divide(c2, 4, RoundingMode.HALF_UP).multiply(bd100);
								changeStr = StringHelper.formatComma2Decimal(change.toPlainString()) + "%";
							}
						}

						// The cell gets the formatted string when one was made; otherwise, as with
						// a zero previous value, change is null and so is the cell.
						if (changeStr != null) {
							row.setCell(columnIndex, changeStr);
						}
						else {
							row.setCell(columnIndex, change);
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Reads all values of one indicator for the column's year and the current report type.
		 * Values for companies outside the result rows, and empty values, are skipped. Text that
		 * Decimal.parse cannot read is stored as it is. Any exception prints its trace and makes
		 * the method return false.
		 */
		private boolean loadColumnValues(IndexCmpColumn column) {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			int columnIndex = this.result.getColumns().indexOf(column);
			try {
				pstmt = this.connection
						.prepareStatement("select company_id, index_value from stk_index_data where index_code = ? and report_mark_date = ? and report_type = ? ");

				pstmt.setString(1, column.getIndexCode());
				// The date uses the column's own year, e.g. the 2021 column of a half-year query
				// reads 2021-06-30.
				pstmt.setDate(2, Date.valueOf(column.getReportYear() + this.reportDateSuffix));
				pstmt.setString(3, this.result.getReportType());

				rs = pstmt.executeQuery();

				boolean percent = column.isPercent();
				while (rs.next()) {
					IndexCmpRow row = this.result.getRow(rs.getString(1));
					String value = rs.getString(2);
					if (row == null || StringUtils.isEmpty(value)) {
						continue;
					}

					// For percent values two trailing zeros after a digit past the dot are
					// dropped: "12.3400" becomes 12.34 and "1200" stays 1200.
					if (percent && value.endsWith("00") && value.indexOf(".") != -1
							&& value.indexOf(".") < value.length() - 2) {
						BigDecimal decimal = Decimal.parse(value.substring(0, value.length() - 2));
						row.setCell(columnIndex, decimal != null ? decimal : value);
					}
					else {
						BigDecimal decimal = Decimal.parse(value);
						row.setCell(columnIndex, decimal != null ? decimal : value);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			finally {
				closeQuietly(rs, pstmt);
			}
			return true;
		}

		/**
		 * Closes the result set before its statement; close failures are printed and never
		 * rethrown.
		 */
		private void closeQuietly(ResultSet rs, Statement pstmt) {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 对比分析查询
	 */
	@Override
	public boolean analyzeQuery(IndexCmpResult result) {
		// doWork from the base class hands the work a JDBC connection; all output is written into
		// result.
		CmpAnalysisWork work = new CmpAnalysisWork(result);
		super.doWork(work);

		// On failure the message is HTML-escaped into a single div that takes the table's place.
		if (!result.isSucc()) {
			StringBuilder html = new StringBuilder(200);

			html.append("<div id='cmpError'>").append(StringEscapeUtils.escapeHtml(result.getMessage())).append("</div>");

			result.setTableHtml(html.toString());
		}
		else {
			this.buildHtmlTable(work, result);
		}

		return result.isSucc();
	}

	/**
	 * 创建Html 表格到 result
	 * 
	 * @param result
	 */
	private void buildHtmlTable(CmpAnalysisWork work, IndexCmpResult result) {
		// Renders the body first, then the header with indicator labels, captions, max and median
		// rows, and finally joins head and body. buffer collects the column-model JSON in the same
		// order as the columns.
		StringBuilder html = new StringBuilder();
		StringBuilder buffer = new StringBuilder(200).append("[");

		String compCode = result.getCompCode();

		List<IndexCmpRow> rows = result.getRows();

		StringBuilder body = new StringBuilder(1000).append("<tbody>");
		int rowCount = rows.size();
		for (int i = 0; i < rowCount; i++) {
			IndexCmpRow row = rows.get(i);
			// The company's own row gets the 'audit' class; the first cell shows the 1-based
			// position, not cell 0.
			if (StringUtils.equals(compCode, row.getStockCode())) {
				body.append("<tr class='audit'>");
			}
			else {
				body.append("<tr>");
			}
			body.append("<td>").append(i + 1).append("</td>"); // 序号

			for (int col = 1; col < result.getColumns().size(); col++) {
				IndexCmpColumn column = result.getColumns().get(col);

				// Columns after the rank hold indicator values and are kept on one line.
				if (col > 2) {
					body.append("<td style='white-space: nowrap;'>");
				}
				else {
					body.append("<td>");
				}
				body.append(row.getCellAsString(col, column)).append(" </td>");
			}

			body.append("</tr>");
		}

		body.append("</tbody>");

		html.append("<table id='cmpResTable' style='text-align:center;'><thead>");

		html.append("<tr>");
		html.append("<th rowspan='2' nowrap='nowrap'>序号</th>");

		html.append("<th rowspan='2' nowrap='nowrap' class='sortable'>&nbsp;&nbsp;&nbsp;公司代码及简称&nbsp;&nbsp;&nbsp;</th>");
		html.append("<th rowspan='2' nowrap='nowrap' class='sortable'>维度排名&nbsp;&nbsp;&nbsp;</th>");

		// Three fixed column-model entries match the sequence, company and rank columns.
		buffer.append("{ \"width\": 50, \"align\": \"center\" },");
		buffer.append("{ \"width\": 150, \"align\": \"center\" }," + "");
		buffer.append("{ \"width\": 80, \"align\": \"center\" },");

		// 设置指标表头
		for (String label : work.indexLabels.values()) {
			// Each indicator spans five columns, three years and two changes, with five matching
			// model entries.
			html.append("<th colspan='5' nowrap='nowrap' style='text-align:center;white-space: nowrap;'>");
			html.append(label).append("</th>");

			buffer.append("{ \"width\": 50, \"align\": \"right\" },");
			buffer.append("{ \"width\": 50, \"align\": \"right\" },");
			buffer.append("{ \"width\": 50, \"align\": \"right\" },");
			buffer.append("{ \"width\": 105, \"align\": \"right\" },");
			buffer.append("{ \"width\": 105, \"align\": \"right\" },");
		}
		// 结尾不要逗号
		buffer.append("{ \"width\": 0, \"align\": \"center\" }");

		html.append("</tr>");

		html.append("<tr>");

		StringBuilder val = new StringBuilder();
		for (int i = 3; i < result.getColumns().size(); i++) {
			IndexCmpColumn column = result.getColumns().get(i);

			html.append("<th nowrap='nowrap' style='white-space: nowrap;' class='sortable' colIndex='").append(i)
					.append("' ").append(">");

			// Pads the caption with underscores on each side in 'pld' spans; e.g. max length 10
			// and caption "2023年" of length 5 give 5/2 = 2 underscores per side.
			int pl = column.getMaxLength() - column.getColumnCaption().length();
			val.setLength(0);

			if (pl > 0) {
				pl = pl / 2;
				val.append("<span class='pld'>");
				for (int p = 0; p < pl; p++) {
					val.append("_");
				}
				val.append("</span>");
				val.append(column.getColumnCaption());
				val.append("<span class='pld'>");
				for (int p = 0; p < pl; p++) {
					val.append("_");
				}
				val.append("</span>");
			}
			else {
				val.append(column.getColumnCaption());
			}

			html.append(val.toString()).append("&nbsp;&nbsp;&nbsp;</th>");
		}
		html.append("</tr>");

		html.append("<tr>");

		html.append("<td>&nbsp;</td>");
		// Max row: one cell per value column, each from getMaxAsString, lined up under the
		// captions above.
		html.append("<td>最高值</td>");
		html.append("<td>&nbsp;</td>");

		for (int i = 3; i < result.getColumns().size(); i++) {
			IndexCmpColumn column = result.getColumns().get(i);

			html.append("<td nowrap='nowrap' style='text-align:right;white-space: nowrap;'>")
					.append(column.getMaxAsString()).append(" </td>");
		}
		html.append("</tr>");

		html.append("<tr>");
		html.append("<td>&nbsp;</td>");
		// Median row, built the same way from getMidAsString.
		html.append("<td>中位数</td>");
		html.append("<td>&nbsp;</td>");
		for (int i = 3; i < result.getColumns().size(); i++) {
			IndexCmpColumn column = result.getColumns().get(i);

			html.append("<td nowrap='nowrap' style='text-align:right;white-space: nowrap;'>")
					.append(column.getMidAsString()).append(" </td>");
		}
		html.append("</tr>");

		// head 结束
		html.append("</thead>");

		// 设置小数位数
		for (int j = 1; j < result.getColumns().size(); j++) {
			IndexCmpColumn column = result.getColumns().get(j);
			// Starts from the column's current decimals and raises it to the largest scale among
			// its decimal cells, e.g. cells 1.5 and 2.125 lift a setting of 2 to 3.
			int decimals = column.getDecimals();
			int k = rows.size();
			for (int i = 0; i < k; i++) {
				BigDecimal decimal = rows.get(i).getCellAsDecimal(j);
				if (decimal == null) {
					continue;
				}

				if (decimal.scale() > decimals) {
					decimals = decimal.scale();
				}
			}

			column.setDecimals(decimals);
		}

		html.append(body);

		html.append("</table>");

		buffer.append("]");

		// The model JSON ends with a zero-width entry so the array closes without a trailing
		// comma.
		result.setColModel(buffer.toString());
		result.setTableHtml(html.toString());
	}

}
