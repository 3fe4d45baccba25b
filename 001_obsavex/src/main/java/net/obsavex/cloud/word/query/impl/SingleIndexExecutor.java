/*
 * Runs a single custom index over a set of stocks and stores its results. prepare() turns the
 * custom index and its child indexes into query columns, resolves default and per-index period
 * parameters, finds each index's table, drops parameters naming columns that table lacks, and
 * groups the indexes into TableQueryInfo entries in tableInfo. doQueryStock() builds the stock set
 * from blocks, specified stocks and excluded stocks, then fills the code and name cells.
 * saveCustomIndexValue() writes block statistics and per-stock values with their warnings in one
 * transaction, inserting a record whenever the update matches no existing row.
 */
package net.obsavex.cloud.word.query.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.BlockIndexValue;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.CustomIndexQueryRequest;
import net.obsavex.cloud.word.query.IRow;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.QueryResponse;
import net.obsavex.cloud.word.query.WarnIndexQueryRequest;
import net.obsavex.cloud.word.query.WarnInformation;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;
import net.obsavex.cloud.word.query.expr.ExecutionContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 自定义指标或信号的执行器
 * 
 */
public class SingleIndexExecutor extends CustomIndexExecutor {

	public SingleIndexExecutor(QueryProcessorImpl queryProcessor) {
		super(queryProcessor);
	}

	public QueryResponse execute(WarnIndexQueryRequest params) {
		return super.execute(params);
	}

	@Override
	protected boolean prepare(CustomIndexQueryRequest params) {
		CustomIndexInfo customIndex = params.getCustomIndex();
		if (customIndex == null)
			return false;
		// The column list is rebuilt from scratch with the child indexes first and the custom
		// index itself last, and the same entries are then added to the index columns.
		params.getAllColumns().clear();
		List<IndexInfo> childIndexes = customIndex.getChildIndexes();
		if (childIndexes != null)
			params.getAllColumns().addAll(childIndexes);
		params.getAllColumns().add(customIndex);
		params.getIndexColumns().addAll(params.getAllColumns());
		List<IndexParam> parameters = customIndex.getParameters();

		// The default parameters are first set to the custom index's own parameters, resolved
		// through PeriodContext, and then replaced by the resolved list, so later steps see the
		// derived period values. periodContext stays in a field and the loop below reads its
		// params.
		params.getDefaultParams().clear();
		params.getDefaultParams().addAll(parameters);

		periodContext = new PeriodContext(params);
		parseDefaultParams(periodContext);

		params.getDefaultParams().clear();
		params.getDefaultParams().addAll(periodContext.params);

		// Calculated indexes have no table of their own and are skipped here and in the grouping
		// loop below.
		for (IndexInfo item : params.getAllColumns()) {
			if (item.isCalIndex())
				continue;
			// 默认认继承报告期
			item.defaultInheritedPeriod();
			IndexParamMerger paramMerger = new IndexParamMerger(
					item.getParameters(), periodContext);
			// Only an index that has its own reportPeriodType parameter gets its period resolved
			// separately, and the result is merged into its defaults; any other index keeps the
			// inherited period.
			Object oparam = paramMerger.paramMap.get("reportPeriodType");
			if (oparam != null) {
				parseDefaultParams(paramMerger);
				item.mergeDefaultParams(paramMerger.params);
			}
			String tableName = item.getTableName();
			if (StringUtils.isEmpty(tableName)) {
				tableName = getIndexTableName(item);
			}

			// An index whose table is found neither in its own field nor through getIndexTableName
			// gets no defaults and no parameter check, although the grouping loop still visits it.
			if (StringUtils.isEmpty(tableName)) {
				continue;
			}
			item.setTableName(tableName);

			Map<String, ColumnInfo> cols = getTableColumns(tableName);

			// A default parameter is attached to the index only when its column exists in the
			// index's table; when the column map is null, none are attached.
			for (IndexParam dpa : periodContext.params) {
				String s = dpa.getColumnName();
				if (!StringUtils.isEmpty(s) && cols != null
						&& cols.containsKey(s)) {
					item.addDefaultParam(dpa);
				}
			}

			// check parameter
			List<IndexParam> itemParams = item.getParameters();
			// Iterates backwards so that remove(i) does not shift entries not yet visited. A
			// parameter is dropped only when it names a column that the table lacks. Parameters
			// without a column name are kept, and so is every parameter when the column map is
			// null.
			for (int i = itemParams.size() - 1; i > -1; i--) {
				IndexParam param = itemParams.get(i);
				if (!StringUtils.isEmpty(param.getColumnName())) {
					if (cols != null && !cols.containsKey(param.getColumnName())) {
						itemParams.remove(i);
					}
				}
			}
		}

		for (IndexInfo col : params.getAllColumns()) {
			if (col.isCalIndex())
				continue;
			boolean found = false;
			// An index is appended to every entry it is compatible with, meaning the same table
			// and a matching parameter set, because the loop does not stop at the first match. An
			// entry without an index category fetches one from the first index it receives.
			for (TableQueryInfo tqi : tableInfo) {
				if (tqi.isCompatibal(col)) {
					if (tqi.getIndexCat() == null) {
						tqi.setIndexCat(getIndexTableInfo(col));
					}
					tqi.append(col);
					found = true;
				}
			}
			// With no compatible entry, a new group starts from this index, so later indexes with
			// the same table and parameters join it.
			if (!found) {
				// 需要自动确定indexcat
				TableQueryInfo tqi = new TableQueryInfo(col);
				tableInfo.add(tqi);
				StkIndexCat c = getIndexTableInfo(col);
				if (c != null) {
					tqi.setIndexCat(c);
				}
			}
		}
		return true;
	}

	/**
	 * 设置要查询的股票
	 */
	@Override
	protected void doQueryStock() {

		Set<String> companies = new HashSet<String>();
		// Blocks are expanded only when no specific stocks were requested. An empty block list
		// gets a default block code added to the request's own list, so the request object changes
		// as well.
		if (this.params.getBlocks() != null
				&& (this.params.getSpecifiedStocks() == null || this.params
						.getSpecifiedStocks().size() == 0)) {
			// 对板块取得股票列表
			Map<String, List<String>> map = getBlockStockMap();
			if (map != null) {
				List<String> blocks = this.params.getBlocks();
				if (blocks.size() == 0) {
					blocks.add("000016.BK");
				}
				for (String block : blocks) {
					List<String> companiex = map.get(block);
					if (companiex != null)
						companies.addAll(companiex);
				}
			}
		}
		// Specified stocks are added next and excluded stocks removed last, so an exclusion wins
		// over both sources; for example, specified {A, B} with excluded {B} gives {A}.
		if (this.params.getSpecifiedStocks() != null) {
			companies.addAll(this.params.getSpecifiedStocks());
		}

		if (this.params.getExcludeStocks() != null) {
			for (String s : this.params.getExcludeStocks()) {
				companies.remove(s);
			}
		}
		// An empty result falls back to a fixed set of three stock codes instead of querying no
		// stocks.
		if (companies.size() == 0) {
			companies.add("600000");
			companies.add("600601");
			companies.add("603998");
		}
		this.response.initRows(companies);

		// Cells 0 and 1 of each row receive the stock code and name; rows whose id is not in the
		// dictionary keep what initRows gave them.
		Map<String, StkStockDict> dict = getStockDictionary();
		if (dict != null) {
			for (IRow row : response.getRows()) {
				String stockID = row.getStockId();
				if (stockID != null) {
					StkStockDict stock = dict.get(stockID);
					if (stock != null) {
						row.setCell(0, stock.getStockCode());
						row.setCell(1, stock.getStockName());
					}
				}
			}
		}
	}

	/**
	 * Writes only per-stock values. It first loads the stored values for the mark date, report
	 * type and index code into valueMap, keyed by company id, and then writes a row only when its
	 * new string value differs from the stored one. Report type and mark date come from the custom
	 * index's parameters, or from the execution context when those are empty. If either is still
	 * missing, nothing is written but the transaction is still committed.
	 */
	private void saveIndexValues(ExecutionContext ctxt, List<IRow> rows)
			throws SQLException {

		CustomIndexInfo customIndex = ctxt.getCustomIndexInfo();
		if (customIndex == null
				|| StringUtils.isEmpty(customIndex.getIndexCode()))
			return;

		// Auto-commit is turned off so that all writes form one transaction. The finally block
		// restores the caller's setting whether the work committed or rolled back.
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {

			int targetColumnIndex = ctxt.getTargetColumnIndex();
			Map<String, String> valueMap = new HashMap<String, String>();
			String sqlQuery = "SELECT company_id, index_value, warn_level, warn_message, warn_time from stk_index_data WHERE report_mark_date = ? AND report_type = ? AND index_code = ?";

			String sqlInsert = "INSERT INTO stk_index_data(index_value, index_value_time, company_id, stock_id, report_type, report_mark_date, index_code,block_id,warn_level, warn_message, warn_time, id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

			String sqlUpdate = "UPDATE stk_index_data SET index_value = ?, index_value_time = ?, warn_level = ?, warn_message = ?, warn_time = ? WHERE company_id = ? AND stock_id = ? AND report_type = ? AND report_mark_date = ? AND index_code = ? AND block_id = ?";

			String reportType = customIndex.getParameterValue("report_type");
			String markDate = customIndex
					.getParameterValue("report_mark_date");

			if (StringUtils.isEmpty(reportType))
				reportType = ctxt.getReportType();
			if (StringUtils.isEmpty(markDate))
				markDate = ctxt.getReportMarkDate();

			String indexCode = customIndex.getIndexCode();

			if (!StringUtils.isEmpty(reportType)
					&& !StringUtils.isEmpty(markDate)) {
				// parseDate only checks that the text matches yyyy-MM-dd and throws ParseException
				// otherwise, which ends in a rollback. Date.valueOf then builds the SQL date from
				// the same text.
				DateUtils.parseDate(markDate, new String[] { "yyyy-MM-dd" });
				Date md = Date.valueOf(markDate);

				PreparedStatement sQuery = conn.prepareStatement(sqlQuery);
				sQuery.setDate(1, md);
				sQuery.setString(2, reportType);
				sQuery.setString(3, indexCode);
				try {
					ResultSet results = sQuery.executeQuery();
					while (results.next()) {
						valueMap.put(results.getString(1), results.getString(2));
					}
					results.close();
				} finally {
					sQuery.close();
				}

				PreparedStatement sUpdate = conn.prepareStatement(sqlUpdate);
				PreparedStatement sInsert = conn.prepareStatement(sqlInsert);
				Timestamp ts = new Timestamp(new java.util.Date().getTime());
				try {
					for (IRow item : rows) {
						String stockID = item.getStockId();
						Object value = item.getCells()[targetColumnIndex];
						// A BigDecimal is written with toPlainString, so a value such as 1E+3 is
						// stored as "1000"; other objects use toString, and null stays null.
						String svalue = value instanceof BigDecimal ? ((BigDecimal) value)
								.toPlainString() : (value != null ? value
								.toString() : null);

						String preVale = valueMap.get(stockID);
						// StringUtils.equals treats two nulls as equal, so a null value is skipped
						// when the stored value is also null or no row exists.
						if (!StringUtils.equals(svalue, preVale)) {
							sUpdate.setString(1, svalue);
							sUpdate.setTimestamp(2, ts);
							sUpdate.setString(3, stockID);
							sUpdate.setString(4, stockID);
							sUpdate.setString(5, reportType);
							sUpdate.setDate(6, md);
							sUpdate.setString(7, indexCode);
							sUpdate.executeUpdate();
							if (sUpdate.executeUpdate() == 0) {
								sInsert.setString(1, svalue);
								sInsert.setTimestamp(2, ts);
								sInsert.setString(3, stockID);
								sInsert.setString(4, stockID);
								sInsert.setString(5, reportType);
								sInsert.setDate(6, md);
								sInsert.setString(7, indexCode);
								sInsert.setString(8, UUID.randomUUID().toString());
								sInsert.executeUpdate();
							}
						}

					}
				} finally {
					sUpdate.close();
					sInsert.close();
				}
			}
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			conn.rollback();
		} finally {
			conn.setAutoCommit(autoCommit);
		}

	}

	/**
	 * Each setNullable helper binds the value, or an SQL NULL of the column's type when the value
	 * is null. For Integer this also keeps a null from being unboxed into setInt.
	 */
	private void setNullableString(PreparedStatement statement, int parameterIndex, String value) throws SQLException {
		if (value != null) 
			statement.setString(parameterIndex, value);
		else
			statement.setNull(parameterIndex, Types.VARCHAR);
		
	}
	private void setNullableInteger(PreparedStatement statement, int parameterIndex, Integer value) throws SQLException {
		if (value != null) 
			statement.setInt(parameterIndex, value);
		else
			statement.setNull(parameterIndex, Types.INTEGER);
	}
	private void setNullableDecimal(PreparedStatement statement, int parameterIndex, BigDecimal value) throws SQLException {
		if (value != null) 
			statement.setBigDecimal(parameterIndex, value);
		else
			statement.setNull(parameterIndex, Types.NUMERIC );
	}
	private void setNullableDate(PreparedStatement statement, int parameterIndex, Date value) throws SQLException {
		if (value != null) 
			statement.setDate(parameterIndex, value);
		else
			statement.setNull(parameterIndex, Types.DATE);
	}
	private void setNullableTimestamp(PreparedStatement statement, int parameterIndex, Timestamp value) throws SQLException {
		if (value != null) 
			statement.setTimestamp(parameterIndex, value);
		else
			statement.setNull(parameterIndex, Types.TIMESTAMP);
	}
	
	/**
	 * Stores the block statistics from response.getBlockValues() into stk_block_index_data, and
	 * each row's value with each of its warnings into stk_index_data, in one transaction. A
	 * missing index code or mark date returns before any write. The timestamp is the request time,
	 * so every record from one request shares it.
	 */
	private void saveBlockAndWarnValues(ExecutionContext ctxt, List<IRow> rows)
			throws SQLException, ParseException {

		CustomIndexInfo customIndex = ctxt.getCustomIndexInfo();
		if (customIndex == null
				|| StringUtils.isEmpty(customIndex.getIndexCode()))
			return;

		String reportType = customIndex.getParameterValue("report_type");
		String markDate = customIndex.getParameterValue("report_mark_date");
		if (StringUtils.isEmpty(reportType))
			reportType = ctxt.getReportType();
		if (StringUtils.isEmpty(markDate))
			markDate = ctxt.getReportMarkDate();
		String indexCode = customIndex.getIndexCode();

		java.util.Date mdate;
		if (StringUtils.isEmpty(markDate))
			return;

		// This parse runs outside the try, so a mark date that does not match yyyy-MM-dd throws
		// ParseException to the caller before auto-commit is changed.
		mdate = DateUtils.parseDate(markDate, new String[] { "yyyy-MM-dd" });
		Date md = new Date(mdate.getTime());
		Timestamp ts = this.params.getRequestTime();

		// Rows without warnings use this single fresh WarnInformation, so each such row is still
		// written once, with whatever level, message and block id an empty WarnInformation
		// reports.
		WarnInformation[] defaultInformation = { new WarnInformation() };

		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {

			int targetColumnIndex = ctxt.getTargetColumnIndex();
			String sqlInsert = "INSERT INTO stk_index_data(index_value, index_value_time, company_id, stock_id, report_type, report_mark_date, index_code,block_id,warn_level, warn_message,   id) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

			String sqlUpdate = "UPDATE stk_index_data SET index_value = ?, index_value_time = ?, warn_level = ?, warn_message = ? WHERE company_id = ? AND stock_id = ? AND report_type = ? AND report_mark_date = ? AND index_code = ? AND block_id = ?";

			String sqlInsertBlock = "INSERT INTO stk_block_index_data(block_value, block_value_time, comp_count, disc_count, index_code, max_value, min_value,mid_value, block_id, report_mark_date, report_type, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			String sqlUpdateBlock = "UPDATE stk_block_index_data SET block_value=?, block_value_time=?, comp_count=?, disc_count=?, max_value=?, min_value=?, mid_value=? WHERE report_type = ? AND report_mark_date = ? AND index_code = ? AND block_id = ?";

			if (!StringUtils.isEmpty(reportType)
					&& !StringUtils.isEmpty(markDate)) {

				PreparedStatement sUpdate, sInsert;
				
				// BLOCK STATISTIC VALUES
				sUpdate = conn.prepareStatement(sqlUpdateBlock);
				sInsert = conn.prepareStatement(sqlInsertBlock);
				try {
					if (response.getBlockValues() != null) {
						for (BlockIndexValue v : response.getBlockValues()
								.values()) {
							BigDecimal avgValue = v.getAvgValue();
							// cnt walks the placeholders in SQL order: first the seven SET values,
							// then the WHERE keys report_type, report_mark_date, index_code and
							// block_id.
							int cnt = 1;
							setNullableDecimal(sUpdate, cnt++, avgValue);
							setNullableTimestamp(sUpdate, cnt++, ts);
							setNullableInteger(sUpdate, cnt++, v.getCompCount());
							setNullableInteger(sUpdate, cnt++, v.getDiscCount());
		                    setNullableDecimal(sUpdate, cnt++, v.getMaxValue());
		                    setNullableDecimal(sUpdate, cnt++, v.getMinValue());
		                    setNullableDecimal(sUpdate, cnt++, v.getMidValue());

							setNullableString(sUpdate, cnt++, reportType);
							setNullableDate(sUpdate, cnt++, md);
							setNullableString(sUpdate, cnt++, indexCode);
							setNullableString(sUpdate, cnt++,  v.getBlockId());
							sUpdate.executeUpdate();
							if (sUpdate.executeUpdate() == 0) {
								// The insert's column order differs from the update's: index_code
								// is fifth, the three statistics follow it, then block id, mark
								// date and report type. The id is a UUID with its dashes removed.
								cnt = 1;
								setNullableDecimal(sInsert, cnt++, avgValue);
								setNullableTimestamp(sInsert, cnt++, ts);
								setNullableInteger(sInsert, cnt++, v.getCompCount());
								setNullableInteger(sInsert, cnt++, v.getDiscCount());
								setNullableString(sInsert, cnt++, indexCode);

								setNullableDecimal(sInsert, cnt++, v.getMaxValue());
								setNullableDecimal(sInsert, cnt++, v.getMinValue());
								setNullableDecimal(sInsert, cnt++, v.getMidValue());

								setNullableString(sInsert, cnt++,  v.getBlockId());
								setNullableDate(sInsert, cnt++, md);
								setNullableString(sInsert, cnt++, reportType);
								setNullableString(sInsert, cnt++, StringUtils.replace(UUID.randomUUID().toString(), "-", ""));


								sInsert.executeUpdate();
							}
						}
					}
				} finally {
					sUpdate.close();
					sInsert.close();
				}

				// INDEX STOCK VALUE / WARNLEVEL
				sUpdate = conn.prepareStatement(sqlUpdate);
				sInsert = conn.prepareStatement(sqlInsert);

				try {
					for (IRow item : rows) {
						String stockID = item.getStockId();
						Object value = item.getCells()[targetColumnIndex];
						String svalue = value instanceof BigDecimal ? ((BigDecimal) value)
								.toPlainString() : (value != null ? value
								.toString() : null);

						WarnInformation[] ars = item.getWarnInformations();
						if (ars == null || ars.length == 0) {
							ars = defaultInformation;
						}

						// Produces one write per warning. block_id comes from the warning and is
						// part of both the WHERE clause and the insert, so a row with warnings for
						// two blocks gives two records.
						for (WarnInformation warnInfo : ars) {

							// Update order: value, time, level and message, then the keys company
							// id and stock id (both the stock id), report type, mark date, index
							// code and block id.
							int cnt = 1;
							setNullableString(sUpdate, cnt++,  svalue);
							setNullableTimestamp(sUpdate, cnt++,  ts);
							setNullableInteger(sUpdate, cnt++,  warnInfo.getWarnLevelAsInteger());
							setNullableString(sUpdate, cnt++,  warnInfo.getWarnMessage());
							setNullableString(sUpdate, cnt++,  stockID);
							setNullableString(sUpdate, cnt++,  stockID);
							setNullableString(sUpdate, cnt++,  reportType);
							setNullableDate(sUpdate, cnt++,  md);
							setNullableString(sUpdate, cnt++,  indexCode);
							setNullableString(sUpdate, cnt++,  warnInfo.getBlockId());
							sUpdate.executeUpdate();
							if (sUpdate.executeUpdate() == 0) {
								cnt = 1;
								setNullableString(sInsert, cnt++, svalue);
								setNullableTimestamp(sInsert, cnt++, ts);
								setNullableString(sInsert, cnt++,  stockID);
								setNullableString(sInsert, cnt++, stockID);
								setNullableString(sInsert, cnt++, reportType);
								setNullableDate(sInsert, cnt++, md);
								setNullableString(sInsert, cnt++, indexCode);
								setNullableString(sInsert, cnt++, warnInfo.getBlockId());
								setNullableInteger(sInsert, cnt++, warnInfo.getWarnLevelAsInteger());
								setNullableString(sInsert, cnt++, warnInfo.getWarnMessage());
								setNullableString(sInsert, cnt++, StringUtils.replace(
										UUID.randomUUID().toString(), "-", ""));
								sInsert.executeUpdate();
							}
						}
					}
				} finally {
					sUpdate.close();
					sInsert.close();
				}
			}

			// Block and stock writes commit together. Any exception inside the try rolls both back
			// and is only printed, so the caller is not told about the failure.
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			conn.rollback();
		} finally {
			conn.setAutoCommit(autoCommit);
		}

	}

	@Override
	protected void saveCustomIndexValue(ExecutionContext ctxt, List<IRow> rows) {
		try {
			saveBlockAndWarnValues(ctxt, rows);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
