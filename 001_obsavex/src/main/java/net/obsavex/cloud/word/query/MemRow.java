/*
 * Holds one row of an in-memory table as an Object array of cell values with a parallel array of
 * CellAttachInfo, both sized once at construction, plus the stock id and code, row id, report
 * keys, warnings and a used flag. As an IRow it acts as a row set of size one: getRowCount and
 * size return 1, toList wraps only this row, and add and insertAfter start a MemRowCollection from
 * it. execute binds cells to an expression's variables, runs the compiled expression and writes
 * the result into a target cell.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.obsavex.cloud.word.query.expr.ExecutionContext;
import net.obsavex.cloud.word.query.expr.RpnOperand;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import system.xmlmind.util.ArrayUtil;

/**
 * <p>
 * 内存数据表行
 * </p>
 * 
 */
@JSONType(ignores={"single", "isSingle", "toArray", "warnInfo"})
public class MemRow implements IRow{

    private String stockId;
    
	private String stockCode;
    
	private String rowId;

    @Override
    public String getStockCode() {
		return stockCode;
    }
    
    @Override
    public boolean hasStockCode(){
    	if (stockCode != null && stockCode.length() > 0)
    		return true;
    	return false;
    }
    
    @Override
    public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
    }
    
	// Both arrays have a fixed length; setCell and setCellAttachInfo throw for an index outside
	// it, while getCellValue and getCellAttachInfoValue return null for an index at or beyond the
	// length.
	private final Object[] cells;
	private final CellAttachInfo[] cellAttachInfos;

    /**
     * @param cellCount 单元格数量
     */
    public MemRow(int cellCount) {
        this.cells = new Object[cellCount];
        this.cellAttachInfos = new CellAttachInfo[cellCount];
    }

    @Override
    public Object[] getCells() {
        return cells;
    }
    
    @Override
    public int getRowCount() {
		return 1;
    }

    @Override
    public void setCell(int columnIndex, Object value) {
        cells[columnIndex] = value;
    }
    
    @Override
    @JsonIgnore
	public String getStockId() {
		return stockId;
    }
    
    @Override
    @JsonIgnore
    public String getCompId() {
    	return stockId;
    }
    
    @Override
    public void setStockId(String stockId) {
        this.stockId = stockId;
    }
    
    // getCompId, setCompId, getStockId and setStockId all read or write the one stockId field.
    public void setCompId(String stockId) {
        this.stockId = stockId;
    }
    
	/**
	 * 警告信息
	 */
	private WarnInformation[] warnInformations;
	
	@Override
	public void setWarnInfo(WarnInformation warnInfo) {
		// A warning is appended only when no equal warning is already held, and getWarnInfo
		// returns the most recently appended one.
		if (this.warnInformations == null)
			this.warnInformations = new WarnInformation[] { warnInfo };
		else if(!ArrayUtils.contains(this.warnInformations, warnInfo))
			this.warnInformations = (WarnInformation[]) ArrayUtil.append(
					this.warnInformations, warnInfo);
	}

    @Override
    @JsonIgnore
	public WarnInformation getWarnInfo() {
		return (warnInformations == null || warnInformations.length <=0 ) ? null : warnInformations[warnInformations.length-1];
	}
	
	@Override
	@JsonIgnore
	public WarnInformation[] getWarnInformations() {
		return warnInformations;
	}

    @Override
    @JsonIgnore
	public boolean isSingle() {
		return true;
	}

    @Override
    @JsonIgnore
	public List<IRow> toList() {
		return Arrays.asList(new IRow[]{this});
	}
	
	/** 
	 * 对结果数据进行缩放
	 * @param columnIndex 缩放的列序号
	 * @param ratio 倍率
	 */
	@Override
	public void applyScale(int columnIndex, BigDecimal ratio){
		// Only the upper bound is checked, and cells that are not BigDecimal are left alone;
		// divide without a MathContext throws ArithmeticException when the quotient does not
		// terminate, as with 1 divided by 3.
		if (columnIndex < cells.length && cells[columnIndex] instanceof BigDecimal) {
    		BigDecimal dec = (((BigDecimal) cells[columnIndex])).divide(ratio);
    		// Results with more than four decimal places are rounded half-even to four, so
    		// 123.456789 divided by 1 becomes 123.4568, while 12345.6 divided by 1000 stays
    		// 12.3456.
    		if(dec.scale() > 4){
    			dec = dec.setScale(4, BigDecimal.ROUND_HALF_EVEN);
    		}
    		cells[columnIndex] = dec;
    	}
	}
	
	/**
	 * 根据传入的表达式对当前行进行计算
	 * @param context 表达式运行上下文
	 * @return
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean execute(ExecutionContext context){
        // 获取自数据表中的值作为表达是运行参数
        int[] variableIndexes = context.getVariableIndexes();
        // Variable i takes its name from position i of getVariableNames and its value from the
        // cell at variableIndexes[i], so the two lists must line up; these steps run outside the
        // try, so a failure here is not caught.
        for (int i = 0; i < variableIndexes.length; i++) {
        	int variableIndex = variableIndexes[i];
            if (variableIndex < cells.length) {
                context.setVariable(
                        context.getVariableNames().get(i),
                        cells[variableIndex]);
            } else {
                // 变量指定的序号已经超出当前内存数据表的列数
                context.setVariable(context.getVariableNames().get(i), null);
            }
        }
        
        try {
            //进行公式运算
            RpnOperand result = context.getCompiledExpression().execute(context);

            // A null result leaves the target cell with its previous value, yet the method still
            // returns true.
            if (result != null && !result.isNull()) {
                Object ret = null;
                if (result.isNumeric()) {
                    // A boolean result becomes Boolean.TRUE only when its numeric value is exactly
                    // 1 and Boolean.FALSE otherwise; other numbers are stored as BigDecimal and
                    // non-numeric results as strings.
                    if(result.isBoolean()){
                        ret =result.getNumValue() == 1d ? Boolean.TRUE : Boolean.FALSE;
                    }
                    else {
                        ret =result.getDecimalValue(); 
                    }
                } else {
                    ret = result.getStrValue();
                }

                setCell(context.getTargetColumnIndex(), ret);
            }

            return true;
        }
        catch (Exception ex) {
            // Any exception from evaluation or from writing the cell is printed and reported to
            // the caller as false.
            ex.printStackTrace();
        }

        return false;
	}
	
    @Override
    public BigDecimal getValueAsDecimal(int colIndex){
    	// Returns null for an index outside either bound and for any cell that does not hold a
    	// BigDecimal.
    	if(colIndex <= -1 || colIndex >= cells.length)
    		return null;
    	final Object o = cells[colIndex];
    	return (o instanceof BigDecimal) ? (BigDecimal)o : null;
    }
    
    @Override
    public Object getCellValue(int colIndex){
    	if(colIndex >= cells.length)
    		return null;
    	
    	return cells[colIndex];
    }
	/**
	 * 将当前对象转为标准行集合类对象
	 * @param row 将要被添加到集合中的行对象
	 * @return 标准行集合类对象
	 */
	@Override
	public MemRowCollection add(IRow row){
		// The collection starts with this row, and the argument is added only when it is a
		// different object, so adding a row to itself yields a collection of one.
		MemRowCollection ret = new MemRowCollection(this);
		if(row != this)
			ret.add(row);
		
		return ret;
	}
	
	@Override
	public MemRow createSingleRow(){
		// The copy has the same width but receives only the stock id, stock code and the first two
		// cells; a row with fewer than two cells makes this throw.
		MemRow newRow = new MemRow(getCells().length);
		
		newRow.setStockId(this.getStockId());
		newRow.setStockCode(this.getStockCode());
		newRow.addReportId(this.getReportId());
		newRow.setCell(0, this.getCells()[0]);
		newRow.setCell(1, this.getCells()[1]);
		
		return newRow;
	}
	/**
	 * 判断持有股票代码的行与当前行的股票代码是否一致
	 * @param stockCode 
	 * @return
	 */
	@Override
	public boolean hasStockCodeRow(String stockCode){
		if(StringUtils.equals(this.stockCode, stockCode))
			return true;
		return false;
	}

	/**
	 * 判断给定行是否与当前行处于同一个维度
	 * @param row IRow对象实体类
	 * @return
	 */
	@Override
	public boolean isMatchedRow(IRow row){
		// Rows match when their stock ids are equal, both null counting as equal, and their stock
		// codes are equal or the other row's code is null or empty; with this code "A" and an
		// empty code on the other row, only the ids decide.
		if((!StringUtils.equals(stockCode, row.getStockCode()) && !StringUtils.isEmpty(row.getStockCode())) || !StringUtils.equals(stockId, row.getStockId()))
			return false;
		return true;
	}
	/**
	 * 判断指定列是否为空
	 * @param colIndexes 给定的列的序号集合
	 * @return
	 */
	@Override
	public boolean isEmpty(int[] colIndexes){
		// Scans from the last given column and returns false at the first non-null cell, so any
		// non-null value, an empty string included, makes the row non-empty; an index past the end
		// reads null.
		for(int i = colIndexes.length - 1; i > -1; i--){
			Object cellValue = getCellValue(colIndexes[i]);
			if(cellValue != null){
				if((cellValue instanceof String) && !StringUtils.isEmpty((String)cellValue)){
					return false;
				}
				
				return false;
			}
		}
		
		return true;
	}
	
    @Override
	public void setId(String id) {
		this.rowId = id;
		
	}
	
    @Override
	@JsonIgnore
	public String getId() {
		return this.rowId;
	}

	/**
	 * 报文Id，可能有多个
	 */
    private ReportKey[] reportIds;

    @Override
    public boolean hasReportId(String reportId) {
        // The row holds the id when any of its report keys carries it.
        if (this.reportIds != null) {
            for (int i = 0; i < this.reportIds.length; i++) {
                if (StringUtils.equals(reportId, this.reportIds[i].getReportId()))
                    return true;
            }
        }
    
        return false;
    }
    
    @Override
    public int size() {
	return 1;
    }
    
    @Override
    public void addReportId(ReportKey reportId) {
	// Keys are compared with equals, so adding a key already held leaves the array unchanged.
	if (this.reportIds == null)
	    this.reportIds = new ReportKey[] { reportId };
	else if(!ArrayUtils.contains(this.reportIds, reportId))
	    this.reportIds = (ReportKey[]) ArrayUtil.append(
		    this.reportIds, reportId);
    }
    
    @Override
    public void addReportId(ReportKey[] reportId) {
    }
    
    @Override
    public void removeReportId(ReportKey reportId) {
	if(this.reportIds == null)
	    return;
	
	if(ArrayUtils.contains(this.reportIds, reportId)){
	 this.reportIds = (ReportKey[]) ArrayUtil.remove(this.reportIds, reportId);
	}
    }
    
    /**
     * 当前报文是否被使用
     */
    private boolean used;
    
    @Override
    public boolean isUsed() {
	return used;
    }
    
    @Override
    public void setUsed(boolean value) {
        used = value;
    }
    
    /**
     * 获取持有当前报文Id的查询结果
     * @param reportId 报文Id
     * @return
     */
    @Override
    public List<IRow> getRowsByReportId(String reportId) {
        // The row is added once for each of its keys whose report id matches, so two distinct keys
        // with the same id put this row in the list twice.
        List<IRow> rows = null;
        if (reportIds == null)
            return Collections.emptyList();
    
        for (int i = 0; i < reportIds.length; i++) {
            if (StringUtils.equals(reportId, reportIds[i].getReportId())) {
                if(rows == null)
                    rows = new ArrayList<IRow>();
                
                rows.add(this);
            }
        }
    
        return rows == null ? Collections.<IRow> emptyList() : rows;
    }
    
    @Override
    public ReportKey[] getReportId() {
	return this.reportIds;
    }
    @Override
    public boolean hasReportType(String reportType) {
	if (this.reportIds != null) {
	    for (int i = 0; i < this.reportIds.length; i++) {
		if (StringUtils.equals(reportType,
			this.reportIds[i].getReportType()))
		    return true;
	    }
	}
	return false;
    }


    @Override
    public List<IRow> getRowsExcludeReportType(String reportType) {
        List<IRow> rows = null;
        // The row is returned only when none of its keys has the given report type and it is not
        // marked used; otherwise the list is empty.
        if (!this.hasReportType(reportType) && !this.isUsed()) {
            if(rows == null)
                rows = new ArrayList<IRow>();
            rows.add(this);
        }
        return rows == null ? Collections.<IRow> emptyList() : rows;
    }

    
    /**
     * 将新行与当前行组成行集合
     * @param newRow 新加入的行
     * @param refRow 参照行
     * @return
     */
    @Override
    public MemRowCollection insertAfter(IRow newRow, IRow refRow){
	// refRow is not used; the result is built the same way as in add.
	MemRowCollection collection = new MemRowCollection(this);
	if(newRow != this)
	    collection.add(newRow);
	
	return collection;
    }

    @Override
    public void removeReportType(String reportType) {
	if(reportType == null)
	    return;
	
	if(this.reportIds == null)
	    return;
	
	// Only the first key with a matching type is removed, and the method returns right after it.
	for(ReportKey key : reportIds){
	    if(StringUtils.equals(key.getReportType(), reportType)){
		removeReportId(key);
		return;
	    }
	}
    }

	@Override
	public CellAttachInfo[] getCellAttachInfos() {
		return cellAttachInfos;
	}

	@Override
	public CellAttachInfo getCellAttachInfoValue(int colIndex) {
		if(colIndex >= cellAttachInfos.length)
    		return null;
    	return cellAttachInfos[colIndex];
	}

	@Override
	public void setCellAttachInfo(int columnIndex, CellAttachInfo value) {
		cellAttachInfos[columnIndex] = value;
		
	}
	
}
