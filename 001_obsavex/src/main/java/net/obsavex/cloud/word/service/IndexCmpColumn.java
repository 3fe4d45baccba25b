/*
 * Describes one column of an index comparison table: name and caption, an upper-cased data type,
 * group, index code, year, sort flag, decimals, max and mid values, and a display width that only
 * widens through setMaxLength(String). The data type steers both width and text: P values print as
 * percentages, and PC values as signed changes, with zero shown as a dash.
 */
package net.obsavex.cloud.word.service;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;
import net.obsavex.cloud.data.velocity.StringHelper;

public class IndexCmpColumn {

	private String columnName;		
	private String dataType;
	private String columnGroup;
	private String indexCode;
	private int reportYear;
	
	private boolean sortable;
	
	private BigDecimal maxValue;
	private BigDecimal midValue;
	private int decimals = -1;
	/**
	 * Width in characters, or GBK bytes for PC columns, plus two; setMaxLength(int) overwrites it
	 * outright.
	 */
	private int maxLength;
	
	private String columnCaption;
	
	public int getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	/**
	 * Widens to the text length plus two, counting GBK bytes for PC columns so two-byte characters
	 * count double: two CJK characters give 6 for a PC column and 4 otherwise. Empty or null text
	 * is ignored, and if GBK is unavailable the character count is used.
	 */
	public void setMaxLength(String s) {		
		if (StringUtils.isEmpty(s)) return;
		if ("PC".equals(this.getDataType()) )
		{
			try {
				int w = s.getBytes("GBK").length + 2;
				if (w > maxLength)
					maxLength = w;
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		int w = s != null ? s.length() + 2 : 0;
		if (w > maxLength) maxLength = w;		
	}
	public int getDecimals() {
		return decimals;
	}
	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}
	public BigDecimal getMaxValue() {
		return maxValue;
	}
	
	/**
	 * Matches only P exactly, so a PC column is not treated as a percentage.
	 */
	public boolean isPercent(){
		return "P".equals(dataType);
	}
	
	/**
	 * A zero PC value, including 0.00 since compareTo ignores scale, prints as a dash; a null
	 * value prints as an empty string.
	 */
	public String getMaxAsString()
	{
		if (maxValue != null)
		{
			if (isPercent()) return new StringBuilder().append((StringHelper.formatComma2Decimal(maxValue.toPlainString()))).append("%").toString();
			if ("PC".equals(this.getDataType()))
			{
				if (maxValue.compareTo(BigDecimal.ZERO) == 0) return "-";
				return StringHelper.formatPercentChangeSign(StringHelper.formatComma2Decimal(maxValue.toPlainString()));
			}
		}
		return maxValue != null ? maxValue.toPlainString() : "";
	}
	
	/**
	 * Same rules as getMaxAsString, applied to midValue.
	 */
	public String getMidAsString()
	{
		if (midValue != null)
		{
			if (isPercent()) return new StringBuilder().append((StringHelper.formatComma2Decimal(midValue.toPlainString()))).append("%").toString();
			if ("PC".equals(this.getDataType()))
			{
				if (midValue.compareTo(BigDecimal.ZERO) == 0) return "-";
				return StringHelper.formatPercentChangeSign(StringHelper.formatComma2Decimal(midValue.toPlainString()));
			}
		}
		return midValue != null ? midValue.toPlainString() : "";
	}
	
	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}
	public BigDecimal getMidValue() {
		return midValue;
	}
	public void setMidValue(BigDecimal midValue) {
		this.midValue = midValue;
	}
	public boolean isSortable() {
		return sortable;
	}
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}
	
	public String getColumnCaption() {
		// Falls back to columnName when the caption is null or empty.
		if (StringUtils.isEmpty(columnCaption)) return columnName;
		return columnCaption;
	}
	public void setColumnCaption(String columnCaption) {
		this.columnCaption = columnCaption;
	}
	public int getReportYear() {
		return reportYear;
	}
	public void setReportYear(int reportYear) {
		this.reportYear = reportYear;
	}
	public String getIndexCode() {
		return indexCode;
	}
	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public String getDataType() {
		return dataType;
	}
	/**
	 * Null becomes an empty string and case is folded, so setDataType("pc") matches the PC checks.
	 */
	public void setDataType(String dataType) {
		this.dataType = (dataType != null ? dataType.toUpperCase() : "");
	}
	public String getColumnGroup() {
		return columnGroup;
	}
	public void setColumnGroup(String columnGroup) {
		this.columnGroup = columnGroup;
	}
	
}
