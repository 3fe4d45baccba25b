/*
 * Holds the outcome of an index comparison: the query settings it was run for, a success flag with
 * messages, rendered table HTML and column model, and the columns and rows. setRows also indexes
 * rows by stock code for getRow, and sortByAxis reorders the rows and writes their ranks.
 */
package net.obsavex.cloud.word.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexCmpResult {
	public IndexCmpResult() {				
	}
	
	public String getCompCode(){
		return compCode;
	}
	
	private String tableHtml;

	public String getColModel() {
		return colModel;
	}

	public void setColModel(String colModel) {
		this.colModel = colModel;
	}

	private String colModel;

	public String getTableHtml() {
		return tableHtml;
	}

	public void setTableHtml(String tableHtml) {
		this.tableHtml = tableHtml;
	}

	public boolean isSucc() {
		return succ;
	}

	public void setSucc(boolean succ) {
		this.succ = succ;
	}

	public String getTotalMessage() {
		return totalMessage;
	}

	public void setTotalMessage(String totalMessage) {
		this.totalMessage = totalMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	private boolean succ;
	private String message;
	private String totalMessage;
	
	public void setCompCode(String compCode) {
		this.compCode = compCode;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportYear() {
		return reportYear;
	}

	public void setReportYear(String reportYear) {
		this.reportYear = reportYear;
	}

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	public String getBlockId() {
		return blockId;
	}

	public void setBlockId(String blockType) {
		this.blockId = blockType;
	}

	public String getAxisType() {
		return axisType;
	}

	public void setAxisType(String axisType) {
		this.axisType = axisType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<IndexCmpColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<IndexCmpColumn> columns) {
		this.columns = columns;
	}

	public List<IndexCmpRow> getRows() {
		return rows;
	}

	/**
	 * Filled only by setRows and never cleared, so rows from an earlier list stay reachable
	 * through getRow; for duplicate stock codes the last row wins.
	 */
	private Map<String, IndexCmpRow> rowMap = new HashMap<String, IndexCmpRow>();
	
	
	private String compCode;
	private String reportType;
	private String reportYear;
	private String indexType;
	private String blockId;
	private String axisType;
	private int count;
	private List<IndexCmpColumn> columns;
	private List<IndexCmpRow> rows;


	public void setRows(List<IndexCmpRow> rows) {
		this.rows = rows;
		
		// A null list leaves the index as it was.
		if (rows != null)
		{
			for (IndexCmpRow r : rows)
			{
				rowMap.put(r.getStockCode(), r);
			}
		}
	}
	
	
	/**
	 * Returns null for an unknown stock code.
	 */
	public IndexCmpRow getRow(String stockCode){
		return rowMap.get(stockCode);
	}
	
	
	/**
	 * Sorts the row list in place with IndexCmpRow.AXIS_COMPARATOR, so the rows must be set to a
	 * modifiable list first. Each row with an axis value then gets its 1-based position in cell 2,
	 * so the third sorted row gets 3; rows without one keep their cell.
	 */
	public void sortByAxis()
	{
		Collections.sort(this.getRows(), IndexCmpRow.AXIS_COMPARATOR);
		int e = this.getRows().size();
		for(int i=0;i<e;i++)
		{
			IndexCmpRow r = this.getRows().get(i);
			if (r.getAxisValue() != null)
			{
				r.setCell(2, i + 1);
			}
		}
	}
}
