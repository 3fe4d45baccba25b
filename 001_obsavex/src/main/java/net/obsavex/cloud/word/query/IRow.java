/*
 * Declares the operations on a result row keyed by stock, company and report identifiers, which
 * can also act as a group of rows. It exposes cells by index, warning information, report-key
 * bookkeeping and per-cell attachments, plus methods to flatten, extend and filter rows.
 */
package net.obsavex.cloud.word.query;

import java.math.BigDecimal;
import java.util.List;

import net.obsavex.cloud.word.query.expr.ExecutionContext;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface IRow {
	public String getStockId();

	public String getCompId();

	/*
	 * stockcode
	 */
	public String getStockCode();

	public boolean hasStockCode();

	public boolean isSingle();

	public Object[] getCells();

	public BigDecimal getValueAsDecimal(int cellIndex);

	public Object getCellValue(int cellIndex);

	/**
	 * 获取报警信息
	 */
	@JsonIgnore()
	public WarnInformation getWarnInfo();

	/**
	 * Plural counterpart of getWarnInfo; only the single form is marked to be left out of Jackson
	 * output.
	 */
	public WarnInformation[] getWarnInformations();

	public void setWarnInfo(WarnInformation warnInfo);

	public boolean execute(ExecutionContext context);

	public void applyScale(int cellIndex, BigDecimal num);

	public void setStockId(String stockId);

	public void setStockCode(String stockcode);

	public void setCell(int i, Object object);

	/**
	 * 将行数据转为行集合
	 */
	public List<IRow> toList();

	public int getRowCount();
	
	/**
	 * Adding or inserting rows yields a MemRowCollection, whatever the receiving row's own type.
	 */
	public MemRowCollection add(IRow row);

	/**
	 * 在此行后面追加其他行
	 */
	public MemRowCollection insertAfter(IRow dstRow, IRow row);

	/**
	 * 创建单行实例
	 */
	public MemRow createSingleRow();

	public boolean hasStockCodeRow(String stockCode);

	public void removeReportType(String reportType);

	/**
	 * 此行数据与目标行是同一行
	 */
	public boolean isMatchedRow(IRow row);

	/**
	 * 在cell_id的范围内， 本行数据是否为空
	 */
	public boolean isEmpty(int[] cell_id);

	public void setId(String id);

	public String getId();

	/**
	 * Report keys can be added one at a time or as an array, while hasReportId and
	 * getRowsByReportId take a plain report id string.
	 */
	public void addReportId(ReportKey rkey);

	public void addReportId(ReportKey[] ids);

	public ReportKey[] getReportId();

	public void removeReportId(ReportKey id);

	public boolean hasReportId(String reportId);

	public int size();

	public boolean isUsed();

	public void setUsed(boolean used);

	public List<IRow> getRowsByReportId(String reportId);

	public List<IRow> getRowsExcludeReportType(String reportId);

	public boolean hasReportType(String reportType);

	public CellAttachInfo[] getCellAttachInfos();

	public void setCellAttachInfo(int cell_idx, CellAttachInfo attachInfo);
	
	public CellAttachInfo getCellAttachInfoValue(int cell_idx);

}
