/*
 * Runs an index query: it resolves the report-period parameters of each requested index, groups
 * plain indexes into per-table query groups, loads each table with a parameterized SELECT, and
 * writes the values into response rows keyed by stock, company, or company plus stock code.
 * execute sets the shared state, namely params, response, tableInfo and resultStockIds, which the
 * other methods read. It then calls prepareRequest, creates the response, fills its rows through
 * doQueryStock, and queries table groups in three passes. After that it evaluates calculated
 * indexes through CustomIndexExecutor, applies display scales, and sorts the response. Period
 * tables are cached in tableCache, keyed by their TableQueryInfo.
 */
package net.obsavex.cloud.word.query.impl;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.xdb.StkCompany;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkStockDict;
import net.obsavex.cloud.word.query.CellAttachInfo;
import net.obsavex.cloud.word.query.ColumnDataType;
import net.obsavex.cloud.word.query.CustomIndexInfo;
import net.obsavex.cloud.word.query.CustomIndexQueryRequest;
import net.obsavex.cloud.word.query.DefaultIndexParams;
import net.obsavex.cloud.word.query.IRow;
import net.obsavex.cloud.word.query.IndexInfo;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.IndexQueryRequest;
import net.obsavex.cloud.word.query.MemColumn;
import net.obsavex.cloud.word.query.MemRow;
import net.obsavex.cloud.word.query.MemRowCollection;
import net.obsavex.cloud.word.query.MemTable;
import net.obsavex.cloud.word.query.QueryResponse;
import net.obsavex.cloud.word.query.QueryTargetType;
import net.obsavex.cloud.word.query.ReportKey;
import net.obsavex.cloud.word.query.ReportPeriodType;
import net.obsavex.cloud.word.query.SortedReportKey;
import net.obsavex.cloud.word.query.engine.QueryProcessorImpl;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import system.lang.MutableInteger;

/**
 * 指标查询执行器
 */
public class IndexQueryImpl extends BaseQueryImpl {
	private static final Logger logger = Logger.getLogger(IndexQueryImpl.class);
	
	/**
	 * Read once from the startup property xdb.schema.query; when it is non-empty, loadTableData
	 * prefixes the table name with it and a dot.
	 */
	private String schemaName;
	/**
	 * Request-level context built in prepareRequest; its resolved parameters become the request's
	 * default parameters, and it is the parent that Inherited custom indexes copy their period
	 * from.
	 */
	private PeriodContext requestContext;
	
	/**
	 * One entry per group of compatible plain indexes, filled by prepareRequest, then sorted and
	 * queried by execute; nothing here clears it.
	 */
	protected List<TableQueryInfo> tableInfo = new ArrayList<TableQueryInfo>();
	protected QueryResponse response;
	/**
	 * Row keys chosen by doQueryStock, loadCompanyBlockMap or initStockRows: the union of block
	 * members and specified ids, minus excluded ids.
	 */
	private Set<String> resultStockIds;
	/**
	 * Set at the start of execute and read by nearly every other method, so none of them can run
	 * before execute has assigned it.
	 */
	protected IndexQueryRequest params;
	
	public IndexQueryImpl (QueryProcessorImpl processor) {
		super(processor);
		schemaName =  this.processor.getServerContext().getStartupParams().getProperty("xdb.schema.query");
	}
	
	/**
	 * 分析默认参数
	 */
	protected void parseDefaultParams (IndexParamMerger rule) {
		// Each case sets reportYear, reportType and reportMarkDate on the rule from its period
		// type; with baseYear N, LastGB0101 gives year N-1, type GB0101 and a mark date of that
		// year plus "-12-31".
		switch (rule.periodType) {
		case MRQ:  //最近季报
			// After loadMrqReport runs, the inherited reportType and reportEndDate fields are
			// copied into the rule.
			loadMrqReport();
			rule.reportType = this.reportType;
			rule.reportMarkDate = this.reportEndDate;
			// The year is the first four characters of reportEndDate; a null or short end date
			// leaves reportYear as it was.
			if (reportEndDate != null && reportEndDate.length() > 4)
				rule.reportYear = reportEndDate.substring(0, 4);
			break;
		case LastGB0101:  //上年报
		// None falls through to the previous-year annual report, the same result as LastGB0101.
		case None:
			rule.reportYear = Integer.toString(rule.baseYear - 1);
			rule.reportType = "GB0101";
			rule.reportMarkDate = rule.reportYear + "-12-31";
			break;
		case LastGB0301:  //上半年
			rule.reportYear = Integer.toString(rule.baseYear - 1);
			rule.reportType = "GB0301";
			rule.reportMarkDate = rule.reportYear + "-06-30";
			break;
		case LastGB0501:  //上1季
			rule.reportYear = Integer.toString(rule.baseYear - 1);
			rule.reportType = "GB0501";
			rule.reportMarkDate = rule.reportYear + "-03-31";
			break;
		case LastGB0701:  //上3季
			rule.reportYear = Integer.toString(rule.baseYear - 1);
			rule.reportType = "GB0701";
			rule.reportMarkDate = rule.reportYear + "-09-30";
			break;
		case ThisGB0301:  // 本年的半年报
			rule.reportYear = Integer.toString(rule.baseYear);
			rule.reportType = "GB0301";
			rule.reportMarkDate = rule.reportYear + "-06-30";
			break;
		case ThisGB0501:  // 本年的1季度
			rule.reportYear = Integer.toString(rule.baseYear);
			rule.reportType = "GB0501";
			rule.reportMarkDate = rule.reportYear + "-03-31";
			break;
		case ThisGB0701:  // 本年3季度
			rule.reportYear = Integer.toString(rule.baseYear);
			rule.reportType = "GB0701";
			rule.reportMarkDate = rule.reportYear + "-09-30";
			break;
		case TM2YGB0101:  //上上年报
			rule.reportYear = Integer.toString(rule.baseYear - 2);
			rule.reportType = "GB0101";
			rule.reportMarkDate = rule.reportYear + "-12-31";
			break;
		case TM2YGB0301:  //上上半年
			rule.reportYear = Integer.toString(rule.baseYear - 2);
			rule.reportType = "GB0301";
			rule.reportMarkDate = rule.reportYear + "-06-30";
			break;
		case TM2YGB0501:  //上上1季
			rule.reportYear = Integer.toString(rule.baseYear - 2);
			rule.reportType = "GB0501";
			rule.reportMarkDate = rule.reportYear + "-03-31";
			break;
		case TM2YGB0701:  //上上3季
			rule.reportYear = Integer.toString(rule.baseYear - 2);
			rule.reportType = "GB0701";
			rule.reportMarkDate = rule.reportYear + "-09-30";
			break;
		// Custom takes the year and type from the request's own parameters and derives the mark date from them.
		// The year defaults to baseYear and the type to GB0101.
		case Custom:  //其他周期，根据参数
			IndexParam param = rule.paramMap.get("report_year");
			if (param != null)
				rule.reportYear = param.getParameterValue();
			else
				rule.reportYear = Integer.toString(rule.baseYear);
			param = rule.paramMap.get("report_type");
			if (param != null)
				rule.reportType = param.getParameterValue();
			else
				rule.reportType = "GB0101";
			rule.putReportParam(rule.reportType, rule.reportYear);
			break;
		case Inherited:  //继承父类
			// With a parent the three values are copied unchanged; without one the rule falls back
			// to the previous-year annual report, as LastGB0101 does.
			if (rule.parent != null) {
				rule.reportYear = rule.parent.reportYear;
				rule.reportType = rule.parent.reportType;
				rule.reportMarkDate = rule.parent.reportMarkDate;
			} else {
				rule.reportYear = Integer.toString(rule.baseYear - 1);
				rule.reportType = "GB0101";
				rule.reportMarkDate = rule.reportYear + "-12-31";
			}
			break;
		// Any other period type leaves the rule's fields untouched, and the putParam calls below
		// still write whatever values they already hold.
		default:
			break;
		}
		// These three writes run for every period type, so the rule's parameter list always ends
		// up with report_type, report_year and report_mark_date entries based on the
		// DefaultIndexParams templates.
		rule.putParam("report_type", rule.reportType, DefaultIndexParams.REPORT_TYPE);
		rule.putParam("report_year", rule.reportYear, DefaultIndexParams.REPORT_YEAR);
		rule.putParam("report_mark_date", rule.reportMarkDate, DefaultIndexParams.REPORT_MARK_DATE);
		
		// With auto-fill on, data_type_name and consolidate_type_name are both guaranteed to be
		// present and non-empty when this method returns.
		if (params.isAutoFillPramVal()) { //检查默认参数
			IndexParam param = rule.paramMap.get("data_type_name");
			if (param == null) {
				param = DefaultIndexParams.DATA_TYPE_NAME.clone();
				rule.putParam("data_type_name", param.getParameterValue(), param);
			} else {
				// Only a value the caller supplied is normalized through getStandardDataTypeName;
				// if normalizing yields an empty string, the check below restores the default.
				param.setParameterValue(DefaultIndexParams.getStandardDataTypeName(param.getParameterValue()));
			}
			if (StringUtils.isEmpty(param.getParameterValue()))	//data_type_name为空时用默认值
				param.setParameterValue(DefaultIndexParams.DATA_TYPE_NAME.getParameterValue());
			
			// consolidate_type_name is added from its template when missing and reset to the
			// default when empty, but unlike data_type_name it is never normalized.
			param = rule.paramMap.get("consolidate_type_name");
			if (param == null) {
				param = DefaultIndexParams.CONSOLIDATE_TYPE_NAME.clone();
				rule.putParam("consolidate_type_name", param.getParameterValue(), param);
			}
			if (StringUtils.isEmpty(param.getParameterValue()))	//consolidate_type_name为空时用默认值
				param.setParameterValue(DefaultIndexParams.CONSOLIDATE_TYPE_NAME.getParameterValue());
			
		}
	}
	
	/**
	 * 展开查询要包括的扩展参数
	 */
	private void expandCalcIndexes(PeriodContext context) {
		// Copies the request's index columns into a fresh list, so the all-columns list can change
		// without touching the original list; the IndexInfo objects themselves are shared between
		// both lists.
		IndexQueryRequest query = context.request;
		query.setAllColumns(new ArrayList<IndexInfo>(query.getIndexColumns()));
		List<IndexParam> requestParams = query.getDefaultParams();
		for (IndexInfo ii : query.getAllColumns()) {
			// execute wraps every calculated index in a CustomIndexInfo before prepareRequest
			// runs, so on that path the instanceof test holds for each calculated index.
			if (ii.isCalIndex() && ii instanceof CustomIndexInfo) {
				resolveCustomIndex((CustomIndexInfo)ii, context, requestParams);
			}
		}
	}
	
	/**
	 * Gives a calculated index a reportPeriodType parameter, completes its expression and children
	 * from the stored definition when they are missing, and resolves its period parameters against
	 * the request context.
	 */
	private void resolveCustomIndex (CustomIndexInfo ci, PeriodContext context, List<IndexParam> requestParams) {
		IndexParam param = null;
		for (IndexParam p : ci.getParameters()) {
			if ("reportPeriodType".equals(p.getParameterName())) {
				param = p;
				break;
			}
		}
		// With no reportPeriodType, the index gets Inherited so that it copies the request-level
		// year, type and mark date through the context parent.
		if (param == null) {
			param = DefaultIndexParams.REPORT_PERIOD_TYPE.clone();
			param.setParameterValue("Inherited");
			ci.getParameters().add(param);
		}
		// A missing child list, an empty child list or an empty expression triggers a lookup by
		// index id; when no stored definition exists, the method returns with the period
		// parameters unresolved.
		if (ci.getChildIndexes() == null || ci.getChildIndexes().size() == 0 || StringUtils.isEmpty(ci.getExpression())) {
			CustomIndexInfo ci0 = getCustomIndex(ci.getIndexId());
			if (ci0 == null) {
				return;
			}
			ci.setExpression(ci0.getExpression());
			// Children are copied only into an existing empty list and are cloned one by one, so
			// the stored definition's objects are never placed on this index; a null child list
			// stays null.
			if (ci.getChildIndexes() != null && ci.getChildIndexes().size() == 0)
				for (IndexInfo i2 : ci0.getChildIndexes())
					ci.getChildIndexes().add(i2.clone());
		}
		
		// Passing the context makes it the parent, which the Inherited case reads.
		IndexParamMerger rule = new IndexParamMerger(ci.getParameters(), context);
		rule.alias = ci.getAlias();
		// When the merger holds a reportPeriodType, the resolved list replaces the index's own
		// parameters in place, so later readers of ci see the resolved values.
		if (rule.paramMap.get("reportPeriodType") != null) {
			parseDefaultParams (rule);
			ci.getParameters().clear();
			ci.getParameters().addAll(rule.params);
		}
	}
	
	/**
	 * 展开需要包括的扩展指标，按报表周期组装查询分组
	 */
	private boolean prepareRequest (IndexQueryRequest query) {
		// The request context has to be resolved first: expandCalcIndexes passes it as the parent
		// for Inherited custom indexes, and the loop below offers its parameters to period
		// indexes.
		requestContext = new PeriodContext(query);
		parseDefaultParams (requestContext);
		query.getDefaultParams().clear();
		query.getDefaultParams().addAll(requestContext.params);
		
		//展开计算指标包括的子项的默认期
		expandCalcIndexes(requestContext);
		
		// getAllColumns was filled by expandCalcIndexes just above; this loop resolves parameters
		// and fixes the table name for each plain index.
		for (IndexInfo ii : query.getAllColumns()) {
			// Calculated indexes are not bound to a table here; execute evaluates them after all
			// tables through doQueryCustomIndex.
			if (ii.isCalIndex()) continue;
			// Built without the request context, so Inherited on a plain index resolves through
			// whatever parent this constructor gives it.
			IndexParamMerger rule = new IndexParamMerger(ii.getParameters());
			if (rule.paramMap.get("reportPeriodType") != null) {
				parseDefaultParams(rule);
				ii.getParameters().clear();
				ii.getParameters().addAll(rule.params);
			}
			String tableName = ii.getTableName();
			if (StringUtils.isEmpty(tableName))
				tableName = this.getIndexTableName(ii);
			// An index with no resolvable table name is skipped and never joins a query group, so
			// its response column stays unfilled by table queries.
			if (StringUtils.isEmpty(tableName)) continue;
			
			ii.setTableName(tableName); //取标准表名
			Map<String, ColumnInfo> tableCols = this.getTableColumns(tableName);
			// A period index receives each request default parameter whose column exists in the
			// table, so loadTableData can filter on those columns.
			if (ii.isPeriodIndex()) { //多期指标，只加入表中存在的默认参数项
				for (IndexParam dp : requestContext.params) {
					String colName = dp.getColumnName();
					if (StringUtils.isEmpty(colName)) continue;
					if (tableCols != null && tableCols.containsKey(colName)) {
						ii.addDefaultParam(dp);
					}
				}
			}
			Map<String, ConditionInfo> tblCols = getColumnAndParams(tableName);
			// A non-period index receives each temporary default parameter whose column is in the
			// table or in the condition map; when the condition map is null, every temporary
			// parameter is skipped, even one whose column is in the table.
			if (!ii.isPeriodIndex()) {
				for (IndexParam dp : requestContext.request.getDefaultTempParams()) {
					String colName = dp.getColumnName();
					if (StringUtils.isEmpty(colName) || tblCols == null) continue;
					if (tableCols != null && tableCols.containsKey(colName)) {
						ii.addDefaultParam(dp);
					} else if(tblCols.containsKey(colName)) {
						ii.addDefaultParam(dp);
					}
				}
			}
			
			List<IndexParam> tableParams = ii.getParameters();
			// Walks backwards so that removing an entry does not shift the entries still to be
			// visited.
			for (int i=tableParams.size()-1; i>-1; i--) { //去掉不在表定义中的列
				IndexParam p = tableParams.get(i);
				if (StringUtils.isEmpty(p.getColumnName())) {
					tableParams.remove(i);
					continue;
				}
				// A parameter survives only when its column is a real table column or a known
				// condition column; parameters with no column name are always dropped.
				if ((tableCols != null && tableCols.containsKey(p.getColumnName())) || 
				   (tblCols != null && tblCols.containsKey(p.getColumnName())))
					continue; //found
				tableParams.remove(i); //not found
			}
			
		}
		
		//生成查询表
		for (IndexInfo ii : query.getAllColumns()) {
			// Calculated indexes are not grouped into tables; their results are merged into the
			// response separately.
			if (ii.isCalIndex()) continue; //展开的扩展指标处理完单个指标以后，再合并到响应报文中
			boolean matched = false;
			// The loop does not stop at the first match, so an index compatible with several
			// existing groups is appended to each of them.
			for (TableQueryInfo t0 : tableInfo) { //匹配现有表项
				if (t0.isCompatibal(ii)) {
					// A group created while no category was found gets one from the first
					// compatible index that provides it.
					if (t0.getIndexCat() == null)
						t0.setIndexCat(getIndexTableInfo(ii));
					t0.append(ii);
					matched = true;
				}
			}
			if (!matched) {	//生成新表项
				TableQueryInfo t0 = new TableQueryInfo(ii);
				tableInfo.add(t0);
				StkIndexCat ic = getIndexTableInfo(ii);
				if (ic != null)
					t0.setIndexCat(ic);
			}
			
		}
		
		// Always returns true; execute ignores the result.
		return true;
	}
	
	public QueryResponse getResponse() {
		return response;
	}
	
	/**
	 * Static (non-period) tables are reloaded on every call and never cached. Period tables are
	 * served from tableCache when present, otherwise loaded and cached, keyed by the
	 * TableQueryInfo itself. A null load result is not cached, so the next call tries the database
	 * again.
	 */
	protected MemTable getTableData (TableQueryInfo qi) {
		Element element = tableCache.get(qi);
		if (!qi.isPeriodReport()) { //静态数据
			return loadTableData(qi);
		} else if (element != null && element instanceof Element) {
			Element cacheData = element;
			return (MemTable)cacheData.getObjectValue();
		} else {
			MemTable data = loadTableData(qi);
			if (data != null) {
				Element cacheData = new Element(qi, data);
				tableCache.put(cacheData);
			}
			return data;
		}
	}
	
	/**
	 * Company and stock targets have their own methods; the rest of this method fills rows keyed
	 * by stock id, using the table's per-stock list of row positions, where -1 marks an absent
	 * row.
	 */
	protected void doQueryTable (TableQueryInfo qi) {
		if (params.getQueryTarget() == QueryTargetType.COMPANY) {
			doQueryTableCompany (qi);
			return;
		} else if (params.getQueryTarget() == QueryTargetType.STOCK) {
			this.doQueryTableStock(qi);
			return;
		}
		MemTable data = getTableData (qi);
		if (data == null)
			return;
		List<IRow> rows = response.getRows();
		List<IndexInfo> indexCols = qi.getIndexColumns();
		// For each index, memCols is its response column, dataCols its column in the loaded table,
		// and isValid requires both to be found. rowNum greater than zero pins the index to one
		// table row per stock (1-based), and rowNum equal to zero means the index follows every
		// row.
		final int n = indexCols.size();
		final int[] dataCols = new int[n], memCols = new int[n];
		final boolean[] isValid = new boolean[n], hasRowParam = new boolean[n], unusedParam = new boolean[n];
		int[] rowIndexes = null;
		int countRowIndex = 0;
		for (int i=0;i<n;i++) {
			IndexInfo ii0 = indexCols.get(i);
			memCols[i] = response.getColumns().indexOf(ii0);
			dataCols[i] = data.indexOf(ii0);
			isValid[i] = (memCols[i] != -1 && dataCols[i] != -1);
			hasRowParam[i] = ii0.getRowNum() > 0;
			unusedParam[i] = (ii0.getRowNum() == 0);
			if (hasRowParam[i]) {
				if (rowIndexes == null)
					rowIndexes = new int[n];
				// Converts the 1-based row number to a 0-based position, e.g. rowNum 2 reads the
				// second entry of the stock's row list.
				rowIndexes[i] = ii0.getRowNum() - 1;
				countRowIndex++;
			}
		}
		// definedRowIdx means at least one index is pinned to a row; definedDefault means at least
		// one is not pinned, which also holds for a negative rowNum, since such an index sets
		// neither flag.
		final boolean definedRowIdx = countRowIndex > 0;
		final boolean definedDefault = n > countRowIndex;
		int[] currentRow;
		int tmpStockId, rowNum ;
		
		final int nRowCount = rows.size();
		// Clears the used flag on every response row before this group writes.
		for (int i=0; i<nRowCount; i++) {
			IRow r = rows.get(i);
			r.setUsed(false);
		}
		if (definedDefault) { //模糊 
			for (int i=0, nCount = rows.size();i<nCount;i++) {
				IRow row0 = rows.get(i);
				currentRow = data.getStockRows(row0.getStockId());
				if (currentRow == null) continue;
				tmpStockId = -1;
				// tmpStockId counts only the positions that are present, skipping -1 entries, so
				// it numbers the stock's actual table rows from zero.
				for (int k=0;k<currentRow.length;k++) {
					int rk = currentRow[k];
					if (rk == -1)
						continue;
					tmpStockId++;
					
					// The first table row writes every valid index into the existing response row,
					// pinned ones included; the row-binding pass below may later overwrite the
					// pinned cells.
					if (tmpStockId == 0) { //第一个符合：写到现有行
						MemRow found = data.getRows().get(rk);
						if (found != null) {
							
							for(int j=0;j<n;j++) {
								if (!isValid[j])
									continue;
								row0.setCell(memCols[j], found.getCells()[dataCols[j]]); 
								attachCellInfo(qi, row0, memCols[j], data.getColumns(), found);
							}
							
						}
						continue;
					} 
					
					//余下的：检查在 IRow 中是否存在
					IRow appendRow = null;
					// A second table row turns the single response row into a MemRowCollection and
					// stores it back in the response list, so later passes and groups see the
					// collection.
					if (row0.isSingle()) { //原始行转为集合
						appendRow = new MemRowCollection(row0); 
						row0 = appendRow; 
						rows.set(i, (MemRowCollection)appendRow);
					} else if (row0 instanceof MemRowCollection) {
						appendRow = row0;
					} else {
						continue;
					}
					MemRowCollection appendCollection = (MemRowCollection)appendRow;
					// Pads the collection with new single rows until position tmpStockId exists;
					// e.g. tmpStockId 2 on a one-row collection adds rows at positions 1 and 2.
					if (tmpStockId >= appendCollection.getRowCount()) { //扩展行到足够行数
						for (int j=appendCollection.getRowCount(); j<=tmpStockId;j++) {
							appendCollection.add(appendCollection.createSingleRow());
						}
					}
					//找到同名列，并写值
					appendRow = appendCollection.toList().get(tmpStockId);
					final MemRow found = data.getRows().get(rk);
					if (found != null) {
						for(int j=0;j<n;j++) {
							// Later table rows write only indexes with rowNum 0; pinned indexes
							// are written to the top-level row by the binding pass.
							if (!isValid[j] || !unusedParam[j])
								continue; //有行默认参数，在其他分枝完成
							appendRow.setCell(memCols[j], found.getCells()[dataCols[j]]); 
							attachCellInfo(qi, appendRow, memCols[j], data.getColumns(), found);
						}
					}
					
				}
			}
			
		}
		//额外的行绑定
		if (!definedRowIdx) return;
		// Each pinned index reads the table row at its fixed position in the stock's list and
		// writes it into the top-level response row, which may by now be a collection.
		for (int i=0, nCount = rows.size();i<nCount;i++) {
			IRow row0 = rows.get(i);
			currentRow = data.getStockRows(row0.getStockId());
			if (currentRow == null) continue;
			for (int j=0; j<n; j++) {
				if (!isValid[j] || !hasRowParam[j])
					continue;
				rowNum = rowIndexes[j];
				// Out of range counts as not found: rowNum 3 on a stock with two entries gives
				// position 2, which is not below the length of 2, so the index is skipped.
				tmpStockId = rowNum >= currentRow.length ? -1 : currentRow[rowNum]; //越界判断
				if (tmpStockId == -1) //not found
					continue;
				final MemRow found = data.getRows().get(tmpStockId);
				if (found != null) {
					row0.setCell(memCols[j], found.getCells()[dataCols[j]]);
					attachCellInfo(qi, row0, memCols[j], data.getColumns(), found);
				}
			}
		}

	}
	
	// 记载IndexQueryImpl 中的cell值相应的附加属性信息
	private void attachCellInfo(TableQueryInfo tqi, IRow row, int index, List<MemColumn> memCols, MemRow memRow) {
		//记载相关详细信息
		if (!this.params.isRecordingCellAttachInfo()) {
			// Attach information is recorded only when the request asks for it; otherwise the cell
			// gets nothing.
			return;
		}
		
		if (tqi == null ||
			index < 0 ||
			memCols == null ||
			memRow == null) {
			return;
		}
		
		int cNum = memCols.size();
		CellAttachInfo cellAttachInfo = new  CellAttachInfo();
		// The attach record is placed on the cell first and then filled from the same table row
		// that supplied the cell's value.
		row.setCellAttachInfo(index, cellAttachInfo);
		// 处理 多元素 情况下项目元素拼装 属性列信息
		//第一步 收集参数变量名中预定义具备项目元素信息的变量
		Set<String> itemDataTypeSet = new HashSet<String>();
		//第一类 最常规情况
		//收集 tqi 中的IndexParam indexParams 中预定义具备项目元素信息的变量名
		List<IndexParam> indexParams = tqi.getIndexParams();
		if (indexParams != null &&
			indexParams.size() > 0) {
			// Column names that count as item types are the group's parameter names plus the
			// attach parameter names of the group's first index; that first-index access requires
			// the group to hold at least one index.
			for (IndexParam iP: indexParams) {
				itemDataTypeSet.add(iP.getParameterName());
			}
		}
		// 第二类 特例：存在多个指标可以唯一对应同一个 IndexParam 的情况
		List<IndexParam> aIndexParams = tqi.getIndexColumns().get(0).getIndexAttachParams();
		if (aIndexParams != null &&
			aIndexParams.size() > 0) {
			for (IndexParam aIP: aIndexParams) {
				itemDataTypeSet.add(aIP.getParameterName());
			}
		}
	
		
		//第二步根据 变量名和 第一步计算的预定义变量名信息进行属性赋值
		Object[] cells = memRow.getCells();
		// Walks the table columns by position; the row's cells come from the same result set, so
		// cells[i] belongs to column i. Names are matched case-insensitively.
		for (int i = 0; i < cNum; i++) {
			MemColumn mC = memCols.get(i);
			String cloName = mC.getColumnName();
			if (StringUtils.equalsIgnoreCase("id_", cloName)) {
				cellAttachInfo.setId(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("report_id", cloName)) {
				cellAttachInfo.setReportId(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("data_type_name", cloName)) {
				cellAttachInfo.setPeriodType(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("consolidate_type_name", cloName)) {
				cellAttachInfo.setEntityType(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("report_year", cloName)) {
				cellAttachInfo.setReportYear(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("report_type", cloName)) {
				cellAttachInfo.setReportType(cells[i] != null? cells[i].toString(): null);
			} else if (StringUtils.equalsIgnoreCase("report_mark_date", cloName)) {
				// Keeps at most the first ten characters of the mark date, so a value whose text
				// carries a time after the date keeps only the date part.
				String dateTemp = cells[i] != null? cells[i].toString(): null;
				if (dateTemp != null && StringUtils.isNotBlank(dateTemp) && dateTemp.length() > 10) {
					dateTemp = dateTemp.substring(0, 10);
				}
				cellAttachInfo.setReportMarkDate(dateTemp);
			} else if (itemDataTypeSet.contains(cloName)) {
				cellAttachInfo.setItemType(cells[i] != null? cells[i].toString(): null);
			}
		}
		
	}
	
	/**
	 * 企业维度
	 * 每个事件应该组装在一行上，需要扩展多行
	 * 当指定某期指标时，也需要扩展多行
	 */
	protected void doQueryTableCompany (TableQueryInfo qi) {
		// Fills rows for the company target. Each company row can expand into one row per stock
		// code, and into further rows when a table holds several rows (events) for one company and
		// stock code. The column flags are computed the same way as in doQueryTable.
		MemTable data = getTableData (qi);
		if (data == null)
			return;
		List<IRow> rows = response.getRows();
		List<IndexInfo> indexCols = qi.getIndexColumns();
		final int n = indexCols.size();
		final int[] dataCols = new int[n], memCols = new int[n];
		final boolean[] isValid = new boolean[n], hasRowParam = new boolean[n], unusedParam = new boolean[n];
		int[] rowIndexes = null;
		int countRowIndex = 0;
		for (int i=0;i<n;i++) {
			IndexInfo ii0 = indexCols.get(i);
			// Marks each index with whether its table carries a stock_code column.
			ii0.setStockAxis(data.containsStockCode());
			memCols[i] = response.getColumns().indexOf(ii0);
			dataCols[i] = data.indexOf(ii0);
			isValid[i] = (memCols[i] != -1 && dataCols[i] != -1);
			hasRowParam[i] = ii0.getRowNum() > 0;
			unusedParam[i] = (ii0.getRowNum() == 0);
			if (hasRowParam[i]) {
				if (rowIndexes == null)
					rowIndexes = new int[n];
				rowIndexes[i] = ii0.getRowNum() - 1;
				countRowIndex++;
			}
		}
		final boolean definedRowIdx = countRowIndex > 0;
		final boolean definedDefault = n > countRowIndex;
		final boolean isPeriod = qi.isPeriodReport();
		final boolean containsStockCode = data.containsStockCode();
		int tmpStockId, rowNum ;
		int rs; //报表事件下标
		//企业展开为多行
		boolean multiRows = false;
		//检查多事件
		boolean multiEvents = false;
		
		// expandRowByStocks stores the company's number of table rows here; a value above 1 later
		// marks the columns as COMPANY_MORE_ROW.
		MutableInteger merModeVal = new MutableInteger();
		
		final int nRowCount = rows.size();
		for (int i=0; i<nRowCount; i++) {
			IRow r = rows.get(i);
			r.setUsed(false);
		}
		if (definedDefault) { //模糊 
			// Each response row is first expanded by the company's stock codes, and the expanded
			// row replaces the original in the response list.
			for (int i=0, nCount = rows.size();i<nCount;i++) {  //MemRow,可能有stock_id，可能有company_id或无写入点
				IRow row0 = rows.get(i);
				IRow newRow = expandRowByStocks(row0, data, merModeVal);  //按企业的多个stockCode展开行
				if (newRow != row0) { //发生了展开，写回：
					rows.set(i, newRow);
					row0 = newRow; 
				}
				if (merModeVal.intValue() > 1) multiRows = true;
				List<IRow> rowList = new ArrayList<IRow>();
				List<IRow> iRowList = row0.toList();
				int countDataGroup = 0, countBusRowOrig = 0;
				// Outside merge-only-add mode, composite rows are flattened: a collection is kept
				// whole only when some member's company and stock code have more than one table
				// row; otherwise its members are taken one by one.
				if (params.isMergeOnlyAddRecord() == false) {
					for (IRow busRow: row0.toList()) { //一个“业务配置行” 或者“业务配置复合行”
						if (busRow instanceof MemRowCollection) {  //如果是“业务配置复合行”
							boolean isExpandRow = false; //只有复合行的有展开的判断
							for (IRow expandRow: busRow.toList()) {
								if (expandRow == null || StringUtils.isEmpty(expandRow.getStockCode())) continue;
								MemRow[] sctRows = data.getStockRows(expandRow.getCompId(), expandRow.getStockCode());
								if (sctRows != null && sctRows.length > 1 && sctRows[1] != null) {	//同一企业+stockCode有多条数据
									isExpandRow = true;
									break; 
								}
							}
							if (isExpandRow) {
								rowList.add(busRow);
							} else {	//保持复合行原样
								rowList.addAll(busRow.toList());
							}
						} else {  //业务配置行
							rowList.add(busRow);
						}
					}
					//计算企业在表中的数据行数
					MemRow[] orrigRows = data.getStockRows(row0.getCompId(), (String)null);
					if (orrigRows != null) {
						for (MemRow orrigRow : orrigRows) {
							if (orrigRow != null)
								countBusRowOrig++;
						}
					}
				} else {
					// In merge-only-add mode the expanded row's members are used as they are, with
					// no cap.
					rowList = iRowList;
				}
				
				int realRowCount = rowList.size();
				for (int ir = 0; ir < realRowCount; ir++) {
					// countDataGroup rises only in the period branch, so for non-period tables
					// this check ends the loop only when the company has no table rows at all (0
					// >= 0).
					if (params.isMergeOnlyAddRecord() == false && countDataGroup >= countBusRowOrig) break;
					IRow busRow = rowList.get(ir);
					IRow appendRow = busRow;
					MemRow[] sctRows = data.getStockRows(busRow.getCompId(), busRow.getStockCode());
					if (sctRows == null)
						continue;
					// For period tables each table row for the company and stock code is a
					// separate event, and each event is written to its own member row.
					if (isPeriod) {
						// The event count is the number of entries before the first null; more
						// than one event on a stock-coded table sets multiEvents, which selects
						// STOCK_MORE_ROW below.
						rs = countStockRows(sctRows); //事件数
						if (rs > 1 && containsStockCode) //组装宽度时需要允许多事件
							multiEvents = true;
						// With several events the member is turned into a collection. If the
						// top-level row was single, that collection is wrapped again as the new
						// top-level row; otherwise it replaces the member in the top-level row's
						// list.
						if (appendRow.isSingle() && rs > 1) { //原始行转为集合
							
							appendRow = new MemRowCollection(busRow); 
							
							if (row0.isSingle()) {
								MemRowCollection tempcRow = new MemRowCollection(appendRow);
								rows.set(i, tempcRow);
								rowList = tempcRow.toList();
							} else {
								row0.toList().set(ir, appendRow);//设置回去
							}
						}
						// Event 0 writes all valid indexes to the member itself. Event j writes
						// the indexes with rowNum 0 into position j of the member's collection,
						// padding the collection first when needed.
						for (int j = 0; j < rs; j++) { //事件循环
							MemRow rs0 = sctRows[j];
							if (rs0 == null) continue;
							if (j == 0) { //第一个符合：写到现有行
								for(int k=0;k<n;k++) {
									if (!isValid[k])
										continue;
									appendRow.setCell(memCols[k], rs0.getCells()[dataCols[k]]);
									attachCellInfo(qi, appendRow, memCols[k], data.getColumns(), rs0);
								}
							} else {
								IRow appendRow1 = null;
								if (appendRow.isSingle()) { //原始行转为集合
									appendRow1 = new MemRowCollection(appendRow); 
									appendRow = appendRow1; 
									MemRowCollection tempcRow = new MemRowCollection((MemRowCollection)appendRow);
									rows.set(i, tempcRow);
									rowList = tempcRow.toList();
								} else if (appendRow instanceof MemRowCollection) {
									appendRow1 = appendRow;
								} else {
									continue;
								}
								MemRowCollection appendCollection = (MemRowCollection)appendRow1;
								if (j >= appendCollection.getRowCount()) { //扩展行到足够行数
									for (int k=appendCollection.getRowCount(); k<=j;k++) {
										appendCollection.add(appendCollection.createSingleRow());
									}
								}
								//找到同名列，并写值
								appendRow1 = appendCollection.toList().get(j);
								for(int k=0;k<n;k++) {
									if (!isValid[k] || !unusedParam[k])
										continue; //有行默认参数，在其他分枝完成
									appendRow1.setCell(memCols[k], rs0.getCells()[dataCols[k]]);
									attachCellInfo(qi, appendRow1, memCols[k], data.getColumns(), rs0);
								}
							}
							countDataGroup++;
						}
						// Period tables skip the report-key merge below.
						continue;
					}
					
					//非多期数据，按报表编码合并
					MergeContext ctx = new MergeContext();
					ctx.stockRows = sctRows;
					ctx.containsStockCode = containsStockCode;
					ctx.currentRow = busRow;
					ctx.rowList = rowList;
					ctx.parentRow = row0;
					ctx.multiRecord = multiEvents;
					ctx.rowIndex = i;
					ctx.rows = rows;
					ctx.listIndex = ir;
					ctx.queryInfo = qi;
					ctx.valueFlags = isValid;
					ctx.periodFlags = hasRowParam;
					ctx.fixedFlags = unusedParam;
					ctx.tableColumnIndexes = dataCols;
					ctx.responseColumnIndexes = memCols;
					mergeCompanyReportRows(ctx);
				}
				
			}
		}
		// Binding pass for pinned indexes. With a stock_code column, rows are expanded again and
		// each member reads its event at rowNum-1. Without one, the stock-id list of row positions
		// is used, as in doQueryTable.
		if (definedRowIdx) { //行参数
			if (data.containsStockCode()) {
				for (int i=0, nCount = rows.size();i<nCount;i++) { //MemRow,可能有stock_id，可能有company_id
					IRow row0 = rows.get(i);
					IRow newRow = expandRowByStocks(row0, data, merModeVal);
					if (newRow != row0) { //发生了展开，写回：
						rows.set(i, newRow); 
						row0 = newRow;
					}
					final List<IRow> rowList = row0.toList();
					int realRowCount = rowList.size();
					for (int ir = 0; ir < realRowCount; ir++) { //针对每一个stockCode处理
						IRow destRow = rowList.get(ir);
						MemRow[] currentRow = data.getStockRows(destRow.getCompId(), destRow.getStockCode());
						if (currentRow == null) continue;
						rs = countStockRows(currentRow);
						for (int j=0; j<n; j++) {
							if (!isValid[j] || !hasRowParam[j])
								continue;
							rowNum = rowIndexes[j];
							// A pinned row beyond the event count is skipped: rowNum 2 (position
							// 1) with one event gives -1.
							tmpStockId = rowNum >= rs ?  -1 : rowNum;
							if (tmpStockId == -1) //not found rowNumber
								continue;
							final MemRow found = currentRow[tmpStockId];
							if (found != null) {
								destRow.setCell(memCols[j], found.getCells()[dataCols[j]]);
								attachCellInfo(qi, destRow, memCols[j], data.getColumns(), found);
							}
						}
					}
					
				}
				
			} else {
				for (int i=0, nCount = rows.size();i<nCount;i++) {
					IRow row0 = rows.get(i);
					int[] currentRow = data.getStockRows(row0.getStockId());
					if (currentRow == null) continue;
					for (int j=0; j<n; j++) {
						if (!isValid[j] || !hasRowParam[j]) //行数大于0
							continue;
						rowNum = rowIndexes[j];
						tmpStockId = rowNum >= currentRow.length ? -1 : currentRow[rowNum];
						if (tmpStockId == -1) //not found
							continue;
						MemRow found = data.getRows().get(tmpStockId);
						if (found != null) {
							row0.setCell(memCols[j], found.getCells()[dataCols[j]]);
							attachCellInfo(qi, row0, memCols[j], data.getColumns(), found);
						}
					}
				} //end for 
			}
			
		}
		//事件组栏目分组标识,用来在报表直观显示系统中分组
		int groupIdx = response.getNextColumnGroupIndex();
		// Every call takes a new group index and records this group's response columns under it,
		// so a display layer can show the columns as one group.
		response.getGroupColIndexes().put(groupIdx, memCols);
		// Stock-coded tables are marked multi-row only when some stock had several events in the
		// period branch. Changes that the merge methods make to MergeContext.multiRecord stay on
		// the context and never reach multiEvents.
		if (containsStockCode) {
			int[] groupCols = response.getColumnGroupIndexes();
			int[] dataTypes = response.getDataDistTypes();
			int dataType = multiEvents ? QueryResponse.STOCK_MORE_ROW : QueryResponse.STOCK_SINGLE_ROW;
			for (int col : memCols) {
				groupCols[col] = groupIdx;
				dataTypes[col] = dataType;
			}
		
		} else {
			int[] groupCols = response.getColumnGroupIndexes();
			int[] dataTypes = response.getDataDistTypes();
			int dataType = multiRows ? QueryResponse.COMPANY_MORE_ROW : QueryResponse.COMPANY_SINGLE_ROW;		
			for (int col : memCols) {
				groupCols[col] = groupIdx;
				dataTypes[col] = dataType;
			}
		}
	}
	
	/**
	 * Lists each table row under every report key it carries, skipping null rows and rows without
	 * keys. Within each list, rows keep their order in stockRows; the map's own order is
	 * arbitrary, so callers sort the keys.
	 */
	private Map<ReportKey, List<IRow>> groupRowsByReportKey(MemRow[] stockRows){		
		Map<ReportKey, List<IRow>> rowsByReportKey = new HashMap<ReportKey, List<IRow>>();
		for(MemRow mRow: stockRows) {
			if(mRow == null)
				continue;
			ReportKey[] cRKey = mRow.getReportId();
			if(cRKey == null)
				continue;
			for(ReportKey rKey: cRKey) {				
				List<IRow> lRows = rowsByReportKey.get(rKey);
				if(lRows == null) {
					lRows = new ArrayList<IRow>();
					rowsByReportKey.put(rKey, lRows);
				}
				lRows.add(mRow);
			}
		}
		return rowsByReportKey;
	}
	
	/**
	 * Union of the report keys carried by every member of cRow; null members and members without
	 * keys add nothing.
	 */
	private Set<ReportKey> collectReportKeys(IRow cRow){
		Set<ReportKey> setRK = new HashSet<ReportKey>();
		List<IRow> lRows = cRow.toList();
		for(IRow row: lRows) {
			if(row == null) {
				continue;
			}
			ReportKey[] rowRKs = row.getReportId();
			if(rowRKs == null) {
				continue;
			}
			for(ReportKey rk: rowRKs) {
				setRK.add(rk);
			}
		}
		
		return setRK;
	}
	
	/**
	 * Matches a company's table rows to response rows by report key for non-period tables. Keys
	 * the response row already carries are handled first, in sorted key order. Existing rows with
	 * the same report id are filled pairwise by position, and surplus table rows are appended as
	 * new rows.
	 */
	private List<IRow> mergeCompanyReportRows(MergeContext ctx) {
		int rowCount = countStockRows(ctx.stockRows);
		if (rowCount > 1 && ctx.containsStockCode) //组装宽度时需要允许多事件
			ctx.multiRecord = true;
		
		final MemRow[] stockRows = ctx.stockRows;
		IRow currentRow = ctx.currentRow;
		IRow initRow = ctx.parentRow;
		final List<IRow> rows = ctx.rows;
		final int i = ctx.rowIndex;
		final int j = ctx.listIndex;
		List<IRow> rowList = ctx.rowList;
		final List<IndexInfo> indexCols = ctx.queryInfo.getIndexColumns();
		final boolean[] isValid = ctx.valueFlags, hasRowParam = ctx.periodFlags, unusedParam = ctx.fixedFlags;
		final int[] dataCols = ctx.tableColumnIndexes, memCols = ctx.responseColumnIndexes;
		
		
		int n = indexCols.size();
		// With more than one table row, a single target becomes a collection and is stored back
		// either as a new top-level row or into the parent's list at listIndex.
		if(currentRow.isSingle()&&rowCount>1){
			IRow appendRow = new MemRowCollection(currentRow);
			currentRow = appendRow;
			//添加现有行
			if(initRow.isSingle()){
				MemRowCollection tempcRow = new MemRowCollection(appendRow);
				rows.set(i, tempcRow);
				rowList = tempcRow.toList();
			} else {
				initRow.toList().set(j, appendRow);//设置回去
			}
		}
		Map<ReportKey, List<IRow>> rowsByReportKey = groupRowsByReportKey(stockRows);		
		List<ReportKey> keys = new ArrayList<ReportKey>(rowsByReportKey.keySet());
		// Sorting the keys makes the order in which rows are filled and inserted independent of
		// the HashMap order.
		Collections.sort(keys);
		//首先处理现有行中已存在的报表编码
		Set<ReportKey> rKsA = collectReportKeys(currentRow);
		for(ReportKey rkey: keys) {
			if(!rKsA.contains(rkey)) {
				continue;
			}
			List<IRow> appRows = rowsByReportKey.get(rkey);
			List<IRow> rs0 = currentRow.getRowsByReportId(rkey.getReportId());
			IRow lIRow = null;
			// Example: a key with three table rows and one existing response row fills that row
			// with the first table row; the loop below then appends two rows, each inserted after
			// the previously written row.
			int tmpCnt1 = Math.min(appRows.size(), rs0.size());//现有行中已有的，赋值操作
			for(int tmpCnt = 0; tmpCnt < tmpCnt1; tmpCnt++){
				IRow pcd1 = appRows.get(tmpCnt);//来源
				IRow pcd2 = rs0.get(tmpCnt);//目的
				
				for(int k=0;k<n;k++) {
					if (!isValid[k])
						continue;
					pcd2.setCell(memCols[k], pcd1.getCells()[dataCols[k]]);
					lIRow = pcd2;
					pcd2.setUsed(true);
				}
			}
			
			//现有行中不足的，追加操作
			for(int k = rs0.size(), tmpCnt2 = appRows.size(); k < tmpCnt2; k++) {
				IRow pcd1 = appRows.get(k);
				MemRow appRow = null;
				if(rs0.size() == 0) {//空的
					// A new row is copied from the first existing row with this report id, or from
					// the target's first member when none exists.
					appRow = currentRow.toList().get(0).createSingleRow();
				}else {
					appRow = rs0.get(0).createSingleRow();
				}
				for(int m=0;m<n;m++) {
					if (!isValid[m])
						continue;
					appRow.setCell(memCols[m], pcd1.getCells()[dataCols[m]]);
					lIRow = appRow;
					appRow.setUsed(true);
				}
				// insertAfter may return a different object, so the result is kept and stored back
				// into the parent's list at listIndex.
				currentRow = currentRow.insertAfter(appRow, lIRow);
				initRow.toList().set(j, currentRow);
			}	
		}
		
		//后处理现有行中不存在的报表编码
		for(ReportKey rkey: keys) {
			if(rKsA.contains(rkey)) {
				continue;
			}
			List<IRow> appRows = rowsByReportKey.get(rkey);
			List<IRow> rs0 = currentRow.getRowsExcludeReportType(rkey.getReportType());
			IRow lIRow = null;
			int tmpCnt1 = Math.min(appRows.size(), rs0.size());
			for(int tmpCnt = 0; tmpCnt < tmpCnt1; tmpCnt++){
				IRow pcd1 = appRows.get(tmpCnt);
				IRow pcd2 = rs0.get(tmpCnt);
				
				for(int k=0;k<n;k++) {
					if (!isValid[k])
						continue;
					pcd2.setCell(memCols[k], pcd1.getCells()[dataCols[k]]);
					pcd2.addReportId(rkey);
					lIRow = pcd2;
					pcd2.setUsed(true);
				}
			}
			
			for(int k = rs0.size(), tmpCnt2 = appRows.size(); k < tmpCnt2; k++) {
				IRow pcd1 = appRows.get(k);
				MemRow appRow = null;
				if(rs0.size() == 0) {//空的
					appRow = currentRow.toList().get(0).createSingleRow();
				}else {
					appRow = rs0.get(0).createSingleRow();
				}
				// The copied template may carry an id of this report type; removing it first
				// leaves the new row with only this key for that type.
				appRow.removeReportType(rkey.getReportType());
				appRow.addReportId(rkey);
				for(int m=0;m<n;m++) {
					if (!isValid[m])
						continue;
					appRow.setCell(memCols[m], pcd1.getCells()[dataCols[m]]);
					lIRow = appRow;
					appRow.setUsed(true);
				}
				currentRow = currentRow.insertAfter(appRow, lIRow);
				initRow.toList().set(j, currentRow);
			}	
		}
	
		// Returns the context's list, or the new collection's list when a single top-level row was
		// wrapped above.
		return rowList;
	}
	
	/**
	 * Same key-matching merge as mergeCompanyReportRows, for the stock target. It does not wrap a
	 * single target first, and it stores rows back at rows[listIndex]; its one caller passes the
	 * top-level row index as listIndex.
	 */
	private List<IRow> mergeStockReportRows(MergeContext ctx) {
		int rowCount = countStockRows(ctx.stockRows);
		if (rowCount > 1 && ctx.containsStockCode) //组装宽度时需要允许多事件
			ctx.multiRecord = true;
		
		final MemRow[] stockRows = ctx.stockRows;
		IRow currentRow = ctx.currentRow;
		final List<IRow> rows = ctx.rows;
		final int i = ctx.rowIndex;
		final int j = ctx.listIndex;
		List<IRow> rowList = ctx.rowList;
		final List<IndexInfo> indexCols = ctx.queryInfo.getIndexColumns();
		final boolean[] isValid = ctx.valueFlags, hasRowParam = ctx.periodFlags, unusedParam = ctx.fixedFlags;
		final int[] dataCols = ctx.tableColumnIndexes, memCols = ctx.responseColumnIndexes;
		
		
		int n = indexCols.size();
		
		Map<ReportKey, List<IRow>> rowsByReportKey = groupRowsByReportKey(stockRows);		
		List<ReportKey> keys = new ArrayList<ReportKey>(rowsByReportKey.keySet());
		Collections.sort(keys);
		//首先处理现有行中已存在的报表编码
		Set<ReportKey> rKsA = collectReportKeys(currentRow);
		for(ReportKey rkey: keys) {
			if(!rKsA.contains(rkey)) {
				continue;
			}
			List<IRow> appRows = rowsByReportKey.get(rkey);
			List<IRow> rs0 = currentRow.getRowsByReportId(rkey.getReportId());
			IRow lIRow = null;
			int tmpCnt1 = Math.min(appRows.size(), rs0.size());//现有行中已有的，赋值操作
			for(int tmpCnt = 0; tmpCnt < tmpCnt1; tmpCnt++){
				IRow pcd1 = appRows.get(tmpCnt);//来源
				IRow pcd2 = rs0.get(tmpCnt);//目的
				
				for(int k=0;k<n;k++) {
					if (!isValid[k])
						continue;
					pcd2.setCell(memCols[k], pcd1.getCells()[dataCols[k]]);
					lIRow = pcd2;
					pcd2.setUsed(true);
				}
			}
			
			//现有行中不足的，追加操作
			for(int k = rs0.size(), tmpCnt2 = appRows.size(); k < tmpCnt2; k++) {
				IRow pcd1 = appRows.get(k);
				MemRow appRow = null;
				if(rs0.size() == 0) {//空的
					appRow = currentRow.toList().get(0).createSingleRow();
				}else {
					appRow = rs0.get(0).createSingleRow();
				}
				for(int m=0;m<n;m++) {
					if (!isValid[m])
						continue;
					appRow.setCell(memCols[m], pcd1.getCells()[dataCols[m]]);
					lIRow = appRow;
					appRow.setUsed(true);
				}
				currentRow = currentRow.insertAfter(appRow, lIRow);
				rows.set(j, currentRow);
			}	
		}
		
		//后处理现有行中不存在的报表编码
		for(ReportKey rkey: keys) {
			if(rKsA.contains(rkey)) {
				continue;
			}
			List<IRow> appRows = rowsByReportKey.get(rkey);
			List<IRow> rs0 = currentRow.getRowsExcludeReportType(rkey.getReportType());
			IRow lIRow = null;
			int tmpCnt1 = Math.min(appRows.size(), rs0.size());
			for(int tmpCnt = 0; tmpCnt < tmpCnt1; tmpCnt++){
				IRow pcd1 = appRows.get(tmpCnt);
				IRow pcd2 = rs0.get(tmpCnt);
				
				for(int k=0;k<n;k++) {
					if (!isValid[k])
						continue;
					pcd2.setCell(memCols[k], pcd1.getCells()[dataCols[k]]);
					pcd2.addReportId(rkey);
					lIRow = pcd2;
					pcd2.setUsed(true);
				}
			}
			
			for(int k = rs0.size(), tmpCnt2 = appRows.size(); k < tmpCnt2; k++) {
				IRow pcd1 = appRows.get(k);
				MemRow appRow = null;
				if(rs0.size() == 0) {//空的
					appRow = currentRow.toList().get(0).createSingleRow();
				}else {
					appRow = rs0.get(0).createSingleRow();
				}
				appRow.removeReportType(rkey.getReportType());
				appRow.addReportId(rkey);
				for(int m=0;m<n;m++) {
					if (!isValid[m])
						continue;
					appRow.setCell(memCols[m], pcd1.getCells()[dataCols[m]]);
					lIRow = appRow;
					appRow.setUsed(true);
				}
				currentRow = currentRow.insertAfter(appRow, lIRow);
				rows.set(j, currentRow);
			}	
		}
	
		return rowList;
	}
	
	/**
	 * Writes the values comma-separated, each preceded by a space, with a trailing space; e.g. a
	 * and b give " a, b ".
	 */
	private void appendJoined(StringBuilder sb, Collection<String> fields) {
		int i=0;
		for(String val: fields){
			if(i++ != 0){
				sb.append(",");
			}
			sb.append(" ").append(val);
		}
		
		sb.append(" ");
		
	}
	/**
	 * Counts the entries before the first null; e.g. [r1, r2, null, r4] gives 2, and a null array
	 * gives 0.
	 */
	private int countStockRows(MemRow[] stockRows) { //返回事件数
		if (stockRows == null) return 0;
		final int len = stockRows.length;
		for (int idx=0;idx<len;idx++) {
			if (stockRows[idx] == null) 
				return idx;
		}
		return stockRows.length;
	}
	
	/**
	 * Counts the company's table row positions up to the first -1 and stores that count in
	 * merMode. A response row that already has stock codes gets a new member for each missing
	 * table stock code. A row without stock codes becomes a collection whose members take the
	 * table's stock codes.
	 */
	private IRow expandRowByStocks (IRow sr, MemTable mt, MutableInteger merMode) {
		final boolean isSingle = sr.isSingle();
		final boolean hasStockCode = sr.hasStockCode();
		final boolean groupData = mt.containsStockCode();
		final int[] stockRows = mt.getStockRows(sr.getCompId());
		int nCount = 0;
		if (stockRows != null) {
			// Stops at the first -1, unlike doQueryTable, which skips -1 entries and keeps
			// scanning.
			for (int id:stockRows) {
				if (id == -1)
					break;
				nCount++;
			}
		}
		merMode.setValue(nCount);
		if (nCount == 0) //not found
			return sr;
		// sr.add may return a new object, so sr is reassigned each time a row is appended.
		if (hasStockCode && groupData) {
			//缺少的stockCode补充为新行
			int stockId;
			for (int i = 0; i < nCount; i++) {
				stockId = stockRows[i];
				IRow rs = mt.getRows().get(stockId);
				String stockCode = rs.getStockCode();
				if (!StringUtils.isEmpty(stockCode) && !sr.hasStockCodeRow(stockCode)) {
					MemRow sr0 = sr.createSingleRow();
					sr0.setStockCode(stockCode);
					sr = sr.add(sr0);
				}
			}
			return sr;
		} else if (!hasStockCode && groupData) {
			if (isSingle) {
				//转为集合
				sr = new MemRowCollection(sr);
			}
			List<IRow> busRowSet = new ArrayList<IRow>();
			if (params.isMergeOnlyAddRecord() == false) {
				
				//展开“复合行”中的各行
				for (IRow busRow : sr.toList()) {
					
					if (busRow instanceof MemRowCollection) {
						busRowSet.addAll(busRow.toList());
					} else {
						busRowSet.add(busRow);
					}
				}
				
				// Pads the flattened members to the table's row count; e.g. nCount 3 with one
				// member adds two rows, to both the working list and the collection.
				if (nCount > busRowSet.size()) { //不足，补齐
					for (int i=0, iCnt = nCount - busRowSet.size(); i < iCnt; i++) {
						MemRow sr0 = sr.createSingleRow();
						busRowSet.add(sr0);
						sr.add(sr0);
					}
				}
				//用库中stockCode给各行赋值
				for (int i = 0; i < nCount; i++) {
					IRow rs = mt.getRows().get(stockRows[i]);
					String stockCode = rs.getStockCode();
					
					if (!StringUtils.isEmpty(stockCode)) {
						
						IRow sr0 = busRowSet.get(i);
						if (!sr0.hasStockCodeRow(stockCode)) {
							sr0.setStockCode(stockCode);
						}
					}
				}
				return sr;
			}else {		//只收集原始报文中的stockCode
				for (int i = 0; i < nCount; i++) {
					IRow rs = mt.getRows().get(stockRows[i]);
					String stockCode = rs.getStockCode();
					if (!StringUtils.isEmpty(stockCode) && !sr.hasStockCodeRow(stockCode)) {
						boolean existFlag = false;
						for (IRow sr0: sr.toList()) {
							if(StringUtils.isEmpty(sr0.getStockCode())) {//优先补到空行
								sr0.setStockCode(stockCode);
								existFlag = true;
								break;
							}
						}
						if (!existFlag) {
							for (IRow sr0: sr.toList()) {
								if(stockCode.equals(sr0.getStockCode())) {
									existFlag = true;
									break;
								}
							}
						}
						if(!existFlag) {
							MemRow sr0 = sr.createSingleRow();
							sr0.setStockCode(stockCode);
							sr = sr.add(sr0);
						}
					}
				}
				return sr;		
			}
			
		}
		
		return sr;
	}
	
	protected void doQueryTableStock (TableQueryInfo qi) {
		
		// Fills rows for the stock target, where initStockRows has stored the company id as the
		// row's stock id and the real code as its stock code; table rows are looked up by company
		// and stock code.
		MemTable data = getTableData (qi);
		if (data == null)
			return;
		List<IRow> rows = response.getRows();
		List<IndexInfo> indexCols = qi.getIndexColumns();
		final int n = indexCols.size();
		final int[] dataCols = new int[n], memCols = new int[n];
		final boolean[] isValid = new boolean[n], hasRowParam = new boolean[n], unusedParam = new boolean[n];
		int[] rowIndexes = null;
		int countRowIndex = 0;
		for (int i=0;i<n;i++) {
			IndexInfo ii0 = indexCols.get(i);
			memCols[i] = response.getColumns().indexOf(ii0);
			dataCols[i] = data.indexOf(ii0);
			isValid[i] = (memCols[i] != -1 && dataCols[i] != -1);
			hasRowParam[i] = ii0.getRowNum() > 0;
			unusedParam[i] = (ii0.getRowNum() == 0);
			if (hasRowParam[i]) {
				if (rowIndexes == null)
					rowIndexes = new int[n];
				rowIndexes[i] = ii0.getRowNum() - 1;
				countRowIndex++;
			}
		}
		final boolean definedRowIdx = countRowIndex > 0;
		final boolean definedDefault = n > countRowIndex;
		final boolean isPeriod = qi.isPeriodReport();
		int tmpStockId, rowNum ;
		
		final int nRowCount = rows.size();
		for (int i=0; i<nRowCount; i++) {
			IRow r = rows.get(i);
			r.setUsed(false);
		}
		if (definedDefault) { //模糊 
			for (int i=0, nCount = rows.size();i<nCount;i++) {  //MemRow,可能有stock_id，可能有company_id或无写入点
				IRow row0 = rows.get(i);
				MemRow[] currentRow = data.getStockRows(row0.getCompId(), row0.getStockCode());
				if (currentRow == null) continue;
				// Period rows are numbered over the non-null entries only, and unlike
				// countStockRows the scan does not stop at the first null.
				if (isPeriod) { //多期数据，按行展开
					tmpStockId = -1;
					for (MemRow found : currentRow) {
						if (found == null)
							continue;
						tmpStockId++;
						
						if (tmpStockId == 0) { //第一个符合：写到现有行
							for(int j=0;j<n;j++) {
								if (!isValid[j])
									continue;
								row0.setCell(memCols[j], found.getCells()[dataCols[j]]); 
								attachCellInfo(qi, row0, memCols[j], data.getColumns(), found);
							}
							continue;
						} 
						
						//余下的：检查在 IRow 中是否存在
						IRow appendRow = null;
						if (row0.isSingle()) { //原始行转为集合
							appendRow = new MemRowCollection(row0); 
							row0 = appendRow; 
							rows.set(i, (MemRowCollection)appendRow);
						} else if (row0 instanceof MemRowCollection) {
							appendRow = row0;
						} else {
							continue;
						}
						MemRowCollection appendCollection = (MemRowCollection)appendRow;
						if (tmpStockId >= appendCollection.getRowCount()) { //扩展行到足够行数
							for (int j=appendCollection.getRowCount(); j<=tmpStockId;j++) {
								appendCollection.add(appendCollection.createSingleRow());
							}
						}
						//找到同名列，并写值
						appendRow = appendCollection.toList().get(tmpStockId);
						for(int j=0;j<n;j++) {
							if (!isValid[j] || !unusedParam[j])
								continue; //有行默认参数，在其他分枝完成
							appendRow.setCell(memCols[j], found.getCells()[dataCols[j]]); 
							attachCellInfo(qi, appendRow, memCols[j], data.getColumns(), found);
						}
					} //end for stockid
					continue;
				}
				
				//非多期数据，按报表编码合并
				MergeContext ctx = new MergeContext();
				ctx.stockRows = currentRow;
				ctx.containsStockCode = true;
				ctx.currentRow = row0;
				ctx.parentRow = row0;
				ctx.multiRecord = false;
				ctx.rowIndex = i;
				ctx.rows = rows;
				ctx.listIndex = i;
				ctx.queryInfo = qi;
				ctx.valueFlags = isValid;
				ctx.periodFlags = hasRowParam;
				ctx.fixedFlags = unusedParam;
				ctx.tableColumnIndexes = dataCols;
				ctx.responseColumnIndexes = memCols;
				mergeStockReportRows(ctx);
			}
		}
		//额外的行绑定
		if (definedRowIdx) {
			for (int i=0, nCount = rows.size();i<nCount;i++) {
				IRow row0 = rows.get(i);
				MemRow[] currentRow = data.getStockRows(row0.getStockId(), row0.getStockCode());
				if (currentRow == null) continue;
				for (int j=0; j<n; j++) {
					if (!isValid[j] || !hasRowParam[j])
						continue;
					rowNum = rowIndexes[j];
					if (rowNum >= currentRow.length) 
						continue;
					final MemRow found = currentRow[rowNum];
					if (found != null) {
						row0.setCell(memCols[j], found.getCells()[dataCols[j]]);
						attachCellInfo(qi, row0, memCols[j], data.getColumns(), found);
					}
				}
			} //end for 
		}
		
		
		int groupIdx = response.getNextColumnGroupIndex();
		// Records under a new group index whether this group is a period report.
		response.getGroupReportTypes().put(groupIdx, qi.isPeriodReport());


	}
	
	/**
	 * 加载表记录
	 */
	protected MemTable loadTableData (TableQueryInfo qi) {
		// Builds SELECT over every known table column. A WHERE clause adds one condition per
		// parameter that has a non-empty column and value and whose column is a table or condition
		// column. The bind loop below must apply exactly the same skip rules in the same order, or
		// placeholders and values fall out of step.
		Map<String, ColumnInfo> tableCols = this.getTableColumns(qi.getTableName());
		Map<String, ConditionInfo> tblCols = getColumnAndParams(qi.getTableName());
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if(tableCols == null || tableCols.size() < 1) return null;
		appendJoined(sb,tableCols.keySet());
		sb.append(" FROM ");
		if(!StringUtils.isEmpty(schemaName))
			sb.append(schemaName).append(".");
		sb.append(qi.getTableName()).append(" WHERE 1=1 ");
		for (IndexParam ip : qi.getIndexParams()) {
			if(StringUtils.isEmpty(ip.getColumnName()) || 
			   StringUtils.isEmpty(ip.getParameterValue())) continue;
			if (tableCols.containsKey(ip.getColumnName()) ||
			   (tblCols != null && tblCols.containsKey(ip.getColumnName()))) {
				ConditionInfo conditionInfo = tblCols != null ? tblCols.get(ip.getColumnName()) : null;
				// A value containing | becomes an OR of equalities: "a|b" gives AND ( col = ? OR
				// col = ? ) with two binds. StringUtils.split drops empty tokens, and both loops
				// split the same way, so the counts match.
				if (ip.getParameterValue().contains("|")) {
					String[] vals = StringUtils.split(ip.getParameterValue(), "|");
					sb.append(" AND (");
					for (int i=0; i<vals.length;i++) {
						if (i==0) {
							sb.append(" ").append(ip.getColumnName()).append(" = ? ");
						} else {
							sb.append(" OR ").append(ip.getColumnName()).append(" = ? ");
						}
					}
					sb.append(")");
				} else if (conditionInfo != null){
					sb.append(" AND ").append(conditionInfo.getColumnName()).append("")
					.append(" ").append(conditionInfo.getOp()).append(" ").append("? ");
				} else {
					sb.append(" AND ").append(ip.getColumnName()).append(" = ? ");
				}
			}
		}
		
		MemTable mtb = new MemTable();
		StkIndexCat tblCat = qi.getIndexCat();
		// Ordering is added only when the category defines an order clause. Key columns come
		// first: e.g. a table with company_id and stock_code but no stock_id gets "ORDER BY
		// company_id, stock_code," followed by the clause.
		if (tblCat != null) {
			mtb.setMultiRecords(tblCat.isMultiRecords());
			// 排序检查
			if (tblCat.getOrderByClause() != null && !StringUtils.isEmpty(tblCat.getOrderByClause())
					&& tableCols != null) {
				if (tableCols.containsKey("company_id")) {
					if (tableCols.containsKey("stock_id")) {
						sb.append(" ORDER BY company_id, stock_id,");
					} else {
						if (tableCols.containsKey("stock_code")) {
							sb.append(" ORDER BY company_id, stock_code,");
						} else {
							sb.append(" ORDER BY company_id, ");
						}
					}
					
					
				} else {
					if (tableCols.containsKey("stock_id")) {
						sb.append(" ORDER BY stock_id,");
					} else {
						if (tableCols.containsKey("stock_code")) {
							sb.append(" ORDER BY stock_code,");
						} else {
							sb.append(" ORDER BY ");
						}
					}
				}
				sb.append(tblCat.getOrderByClause());
			}
		}
		
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sb.toString());
			int rowIndex = 0;
			for (IndexParam ip : qi.getIndexParams()) {
				if(StringUtils.isEmpty(ip.getColumnName()) || 
				   StringUtils.isEmpty(ip.getParameterValue())) continue;
				if (tableCols.containsKey(ip.getColumnName()) ||
				   (tblCols != null && tblCols.containsKey(ip.getColumnName()))) {
					if (ip.getParameterValue().contains("|")) {
						String[] vals = StringUtils.split(ip.getParameterValue(), "|");
						for (int j=0; j<vals.length;j++) {
							rowIndex++;
							// The column info used for typing the bind comes from the table
							// columns first and the condition map second.
							setValue(stmt, rowIndex, 
							        vals[j],
							        ip,
							        tableCols.containsKey(ip.getColumnName()) ?
							        tableCols.get(ip.getColumnName()) :
							        tblCols.get(ip.getColumnName())
							        );
						}
						continue;
					}
					rowIndex++;
					setValue(stmt, rowIndex, ip.getParameterValue(), ip, 
					        tableCols.containsKey(ip.getColumnName()) ?
					        tableCols.get(ip.getColumnName()) :
					        tblCols.get(ip.getColumnName())
					        );
				}
			}
			ResultSet rst = stmt.executeQuery();
			try {
				//构造列定义表
				MemColumn reportIdCol = null, stockIdCol = null, compIdCol = null, stkCodeCol = null, reportTypeCol = null, reportDateCol = null;
				// Column names are lowercased before matching, and a stock_code column marks the
				// table as stock-coded, which the company path uses to expand rows.
				for (int i=1; i<= rst.getMetaData().getColumnCount();i++) {
					MemColumn col = new MemColumn(mtb, i);
					String colName = rst.getMetaData().getColumnName(i).toLowerCase();
					int colType = rst.getMetaData().getColumnType(i);
					col.setColumnName(colName);
					col.setDataType(ColumnDataType.valueOfSQLType(colType));
					mtb.getColumns().add(col);
					if ("report_id".equals(colName)) {
						reportIdCol = col;
					} else if ("stock_id".equals(colName)) {
						stockIdCol = col;
					} else if ("company_id".equals(colName)) {
						compIdCol = col;
					} else if ("stock_code".equals(colName)) {
						stkCodeCol = col;
						mtb.setContainsStockCode(true);
					} else if ("report_type".equals(colName)) {
						reportTypeCol = col;
					} else if ("report_mark_date".equals(colName)) {
						reportDateCol = col;
					}
				}
				final int nColCount = mtb.getColumns().size();
				// Each row copies all cells by position and gets its stock id, company id and
				// stock code set from their columns; an empty company id is not stored.
				while (rst.next()) {
					MemRow row = new MemRow(nColCount);
					for (int i=0; i<nColCount; i++) {
						row.setCell(i, rst.getObject(i + 1));
					}
					if (stockIdCol != null)
						row.setStockId(rst.getString(stockIdCol.getValueIndex()));
					if (compIdCol != null) {
						String compId = rst.getString(compIdCol.getValueIndex());
						if (!StringUtils.isEmpty(compId))
							row.setCompId(compId);
					}
					if(stkCodeCol != null)
						row.setStockCode(rst.getString(stkCodeCol.getValueIndex()));
					
					// Report keys are recorded only for non-period tables that have both report_id
					// and report_type, because only the report-key merge reads them.
					if (!qi.isPeriodReport() && reportIdCol != null && reportTypeCol != null) { //对于有多期指标，无需记录报表编码
						SortedReportKey srv = new SortedReportKey();
						srv.setReportType(rst.getString(reportTypeCol.getValueIndex()));
						srv.setReportId(rst.getString(reportIdCol.getValueIndex()));
						if (reportDateCol != null)
							srv.setReportEndDate(rst.getDate(reportDateCol.getValueIndex()));
						row.addReportId(srv); //报告期属性
					}
					mtb.appendRow(row);
				}
			} finally {
				rst.close();
			}
		} catch (SQLException e) {
			// On a SQL error the table's cached column definition is dropped and the load is
			// retried with reloaded columns. queryTimes persists on qi, so retries stop once it
			// reaches 3; when tableColumns is null, there is no retry.
			logger.error("load table data: " + sb.toString(), e);
			if(tableColumns!=null) { //为空时无需操作
				tableColumns.remove(qi.getTableName());
				qi.queryTimes++;
				if (qi.queryTimes < 3) { //重新加载此表的定义后再查询
					return loadTableData(qi);
				}
			}
		} finally {
			if (stmt != null) {
				try {stmt.close();}catch(SQLException e) {}
			}
		}
		// An empty result returns null, so callers skip the group and getTableData does not cache
		// it.
		return mtb.getRows().size() > 0 ? mtb : null;
	}

	public Set<String> getResultStockId() {
		return resultStockIds;
	}

	/**
	 * 处理查询请求的股票范围
	 */
	protected void doQueryStock() {
		// The company and stock targets build their rows elsewhere; this default path keys rows by
		// security id.
		if (params.isQueryCompany()){ //查询企业
			loadCompanyBlockMap();
			return;
		} else if (params.getQueryTarget() == QueryTargetType.STOCK) {
			initStockRows ();
			return;
		}
		
		final Set<String> maps = new HashSet<String>();
		this.resultStockIds = maps;
		
		//检查板块、股票范围
		if (params.getBlocks() != null) {
			Map<String, List<String>> blkBySecIds = getBlockStockMap();
			
			if (blkBySecIds != null) {
				for (String blockName : params.getBlocks()) {
					List<String> sktIds = blkBySecIds.get(blockName);
					if (sktIds == null) continue;
					maps.addAll(sktIds);
				}
			}
		}	
		if (params.getSpecifiedStocks() != null) { //查询请求股票
			maps.addAll(params.getSpecifiedStocks());
		}
		// Exclusions are applied after the union of block members and specified ids, so an
		// excluded id is removed even when a block includes it.
		if (params.getExcludeStocks() != null) {	//排除掉的股票
			for(String exStkId : params.getExcludeStocks()) {
				maps.remove(exStkId);
			}
		}
		
		// Cells 0 and 1 of each row receive the stock code and name from the dictionary; rows with
		// no dictionary entry keep whatever initRows gave them.
		response.initRows(maps);
		Map<String, StkStockDict> dicts = getStockDictionary();
		if (dicts != null) {
			for (IRow row : response.getRows()) {
				String stkId = row.getStockId();
				if (stkId != null) {
					StkStockDict dict = dicts.get(stkId);
					if (dict != null) {
						row.setCell(0, dict.getStockCode());
						row.setCell(1, dict.getStockName());
					}
				}
			}
		}
	}
	/**
	 * Same selection as doQueryStock, but blocks map to company ids, and cells 0 and 1 get the
	 * company id and name from the company dictionary.
	 */
	private void loadCompanyBlockMap(){
		final Set<String> maps = new HashSet<String>();
		this.resultStockIds = maps;
		
		
		if (params.getBlocks() != null) {
			//板块到企业id的映射关系
			Map<String,List<String>> blkBycompIds = getBlockCompMap();
			if(blkBycompIds != null){
				for(String bkName: params.getBlocks()){
					List<String> compIds = blkBycompIds.get(bkName);
					if(compIds == null)continue;
					maps.addAll(compIds);
				}
			}
			
		}	
		//企业id查询
		if (params.getSpecifiedStocks() != null) { //查询请求股票
			maps.addAll(params.getSpecifiedStocks());
		}
		if (params.getExcludeStocks() != null) {	//排除掉的股票
			for(String exStkId : params.getExcludeStocks()) {
				maps.remove(exStkId);
			}
		}
		response.initRows(maps);
		Map<String, StkCompany> dicts = getCompanyDictionary();
		if (dicts != null) {
			for (IRow row : response.getRows()) {
				String stkId = row.getStockId();
				if (stkId != null) {
					StkCompany dict = dicts.get(stkId);
					if (dict != null) {
						row.setCell(0, dict.getCompanyId());
						row.setCell(1, dict.getCompanyName());
					}
				}
			}
		}
	}
	
	//按企业id和stockCode初始化行
	private void initStockRows () {
		
		// Same selection as doQueryStock, then each row found in the dictionary is re-keyed: its
		// id keeps the original key, its stock id becomes the company id, and its stock code
		// becomes the real code, which is what doQueryTableStock looks up by.
		final Set<String> maps = new HashSet<String>();
		this.resultStockIds = maps;
		
		//检查板块、股票范围
		if (params.getBlocks() != null) {
			Map<String, List<String>> blkBySecIds = getBlockStockMap();
			
			if (blkBySecIds != null) {
				for (String blockName : params.getBlocks()) {
					List<String> sktIds = blkBySecIds.get(blockName);
					if (sktIds == null) continue;
					maps.addAll(sktIds);
				}
			}
		}	
		if (params.getSpecifiedStocks() != null) { //查询请求股票
			maps.addAll(params.getSpecifiedStocks());
		}
		if (params.getExcludeStocks() != null) {	//排除掉的股票
			for(String exStkId : params.getExcludeStocks()) {
				maps.remove(exStkId);
			}
		}
		
		response.initRows(maps);
		
		Map<String, StkStockDict> dicts = getStockDictionary();
		response.setStkDictMap(dicts);
		if (dicts != null) { 
			for (IRow row : response.getRows()) {
				String stkId = row.getStockId();
				if (stkId != null) {
					StkStockDict dict = dicts.get(stkId);
					if (dict != null) {
						String realStkCode = dict.getStockCode();
						row.setCell(0, dict.getStockCode());
						row.setCell(1, dict.getStockName());
						row.setStockCode(realStkCode); 
						row.setStockId(dict.getCompanyId());
						row.setId(stkId);
					}
				}
			}
			
		}
	}
	
	/**
	 * 执行指标请求
	 */
	public QueryResponse execute(IndexQueryRequest params) {
		this.params = params;
		// Replaces each calculated index in place with a CustomIndexInfo, so the instanceof checks
		// in expandCalcIndexes and below match it.
		for (int i0=0; i0< params.getIndexColumns().size(); i0++) {
			IndexInfo ii = params.getIndexColumns().get(i0);
			if (ii.isCalIndex()) {
				CustomIndexInfo ii0 = new CustomIndexInfo(ii);
				params.getIndexColumns().set(i0, ii0);
			}
		}
		
		prepareRequest(params);
		QueryResponse response = new QueryResponse(params);
		this.response = response;
		// Rows must exist before any table writes, because every table method iterates the
		// response rows.
		doQueryStock();
		Collections.sort(tableInfo);
		
		// Period multi-row groups run first, then period single-row groups, then static groups, so
		// later passes see any rows already expanded into collections.
		for (TableQueryInfo t0 : tableInfo) {
			if (!t0.isPeriodReport() || !t0.isMultipleRow()) 
				continue;
			doQueryTable (t0);
		}
		for (TableQueryInfo t0 : tableInfo) {
			if (!t0.isPeriodReport() || t0.isMultipleRow()) continue;
			doQueryTable (t0);
		}
		
		for (TableQueryInfo t0 : tableInfo) {
			if (t0.isPeriodReport()) continue;
			doQueryTable (t0);
		}
		// Calculated indexes run after all tables; the executor receives this instance.
		for (IndexInfo ii : params.getAllColumns()) {
			if (ii.isCalIndex() && ii instanceof CustomIndexInfo) {
				doQueryCustomIndex((CustomIndexInfo)ii);
			}
		}
		applyShowScale();
		response.sort();
		return response;

	}
	
	/**
	 * 按指标展示单位要求显示数值
	 */
	private void applyShowScale() {
		// For each column whose show scale is not 0 or 1, it compares the show scale with the data
		// scale (null or 0 counts as 1) and passes the integer ratio to applyScale on every row.
		// This happens only when the show scale is larger; e.g. 10000 over 1000 gives 10, and 1500
		// over 1000 gives 1.
		List<IRow> rows = response.getRows();
		final int nRows = rows.size();
		List<IndexInfo> dataCols = response.getColumns();
		final int nColumns = dataCols.size();
		for (int j=0; j<nColumns; j++) {
			IndexInfo ii = dataCols.get(j);
			if (ii.getShowScale() == 0 || 
			   ii.getShowScale() == 1) 
				continue;
			int orgScale = ii.getDataScale() == null ? 1
			                             : ii.getDataScale().intValue() == 0 ?
			                                   1 : ii.getDataScale().intValue();
			if (orgScale != ii.getShowScale()) {
				if (ii.getShowScale() > orgScale) {
					BigDecimal scale = BigDecimal.valueOf(ii.getShowScale()/orgScale);
					for (int i=0; i<nRows; i++) {
						IRow r = rows.get(i);
						if (r == null) continue;
						r.applyScale(j, scale);
					}
				}
			}
		}
	}
	
	 
	/**
	 * 执行扩展指标，并把结果写入响应的对应列
	 * 当扩展指标返回多行时，按需扩展目标行
	 */
	protected void doQueryCustomIndex(CustomIndexInfo ii) {
		// Runs one calculated index through a CustomIndexExecutor and copies its column into this
		// response by matching rows on stock id.
		CustomIndexExecutor executor = new CustomIndexExecutor (processor, this);
		CustomIndexQueryRequest req = new CustomIndexQueryRequest();
		req.setQueryTarget(params.getQueryTarget());
		req.setCustomIndex(ii);
		QueryResponse customResp = executor.execute(req);
		if (customResp == null) return;
		int fc = customResp.getColumns().indexOf(ii);//srcCol
		int tc = this.response.getColumns().indexOf(ii);//destCol
		List<IRow> trows = this.response.getRows();
		final int rowIdx = ii.getRowNum() - 1;
		final boolean hasRowIdx = (ii.getRowNum() > 0);
		Map<String, IRow> keyRows = new HashMap<String, IRow>();
		List<IRow> frows = customResp.getRows();
		int nf = frows.size();
		for (int i=0;i<nf;i++) {
			IRow fr = frows.get(i);
			// Source rows are keyed by stock id; when a stock id appears twice, the later row
			// wins.
			keyRows.put(fr.getStockId(), fr);
		}
		// Without a row number, member j of the source row goes to member j of the target row, and
		// the target is turned into a collection and padded as needed; member 0 is written to the
		// top-level row itself.
		if (!hasRowIdx) { //多行循环
			for (int i=0, nRowCount = trows.size();i<nRowCount;i++) {
				IRow tr = trows.get(i);
				IRow fr = keyRows.get(tr.getStockId());
				if (fr == null) continue;
				for (int j=0; j<fr.getRowCount(); j++) {
					if (j == 0) {
						tr.setCell(tc, fr.getCells()[fc]);
					} else {
						IRow targetRow0 = null;
						if (tr.isSingle()) { //原始行转为集合
							targetRow0 = new MemRowCollection(tr); 
							tr = targetRow0; 
							trows.set(i, (MemRowCollection)targetRow0);
						} else if (tr instanceof MemRowCollection) {
							targetRow0 = tr;
						} else {
							continue;
						}
						MemRowCollection appendCollection = (MemRowCollection)targetRow0;
						if (j >= appendCollection.getRowCount()) { //扩展行到足够行数
							for (int k=appendCollection.getRowCount(); k<=j;k++) {
								appendCollection.add(appendCollection.createSingleRow());
							}
						}
						//找到同名列，并写值
						targetRow0 = appendCollection.toList().get(j);
						IRow frJ = fr.toList().get(j);
						if (frJ != null) {
							targetRow0.setCell(tc, frJ.getCells()[fc]);
						}
					} 
				}
			}
		} //end if multiRow procession
		
		
		if (hasRowIdx) {
			//取customResp 的第rowIdx行数据 
			for (int i=0, nRowCount = trows.size();i<nRowCount;i++) {
				IRow tr = trows.get(i);
				IRow fr = keyRows.get(tr.getStockId());
				if (fr == null)
					continue;
				final int dataCount = fr.getRowCount();
				// With a row number, only source member rowNum-1 is copied, to the top-level
				// target row, and it is skipped when out of range; e.g. rowNum 3 with two source
				// rows copies nothing. Position 0 uses the source row itself.
				final int tmpRowIdx = rowIdx >= dataCount ? -1 : rowIdx;
				if (tmpRowIdx == -1)
					continue;
				
				IRow frJ = tmpRowIdx == 0 ? fr : fr.toList().get(tmpRowIdx);
				if (frJ != null) {
					tr.setCell(tc, frJ.getCells()[fc]);
				}
			}
		}
	}
	
	/**
	 * Carries state from doQueryTableCompany and doQueryTableStock into the report-key merge
	 * methods. The flag arrays and column maps are the callers' isValid, hasRowParam, unusedParam,
	 * dataCols and memCols, indexed by position in the group's index list.
	 */
	class MergeContext {
		MemRow[] stockRows;
		boolean containsStockCode;
		IRow currentRow;
		List<IRow> rowList;
		IRow parentRow; // 在没有拆分的初始状态的父 IRow
		boolean multiRecord;
		int rowIndex; // response 行索引值
		List<IRow> rows; // response 行列表
		int listIndex; // 在行列表中的索引值
		TableQueryInfo queryInfo;
		boolean[] valueFlags;
		boolean[] periodFlags;
		boolean[] fixedFlags;
		int[] tableColumnIndexes;
		int[] responseColumnIndexes;
	}

}
