/*
 * Persists one computed index result per row of STK_INDEX_DATA, identified by index code, company,
 * stock, report date and report type, with an optional warning level and message. Two getters fill
 * gaps instead of returning null: the id getter makes up a UUID when none is set, and the block
 * getter substitutes "_". Because the mapping reads the getters, the stored values follow these
 * rules rather than the raw fields.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 指标结果关联信息
 */
@Entity
@Table(name = "STK_INDEX_DATA", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkIndexData {

	/** 主键 **/
	private String id;

	/** 指标编码 **/
	private String indexCode;

	/** 公司编码 **/
	private String companyId;

	/** 股票编码 **/
	private String stockId;

	/** 报表日期 **/
	private Date reportMarkDate;

	/** 报表类型 **/
	private String reportType;

	/** 指标结果值 **/
	private String indexValue;

	/** 指标计算时间 **/
	private Date indexValueTime;

	/** 风险预警等级 **/
	private Integer warnLevel;

	/** 预警提示信息 **/
	private String warnMessage;
	
	/** 版块ID，为空时取 "_" **/
	private String blockId;
	
	/**
	 * Null or empty maps to "_", e.g. setBlockId("") followed by getBlockId() gives "_". A
	 * whitespace-only value is not empty and passes through unchanged. Rows saved without a block
	 * therefore carry "_".
	 */
	@Column(name = "BLOCK_ID", length = 40)
	public String getBlockId() {
		
		if(StringUtils.isEmpty(blockId)){
			return "_";
		}
		
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	/**
	 * A non-blank id is returned as set. Otherwise each call produces a new random UUID that is
	 * not stored, so two calls on an object without an id return different values.
	 */
	@Id
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		if (!StringUtils.isBlank(id)) {
			return id;
		}
		return UUID.randomUUID().toString();
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "INDEX_CODE", length = 20)
	public String getIndexCode() {
		return this.indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	@Column(name = "COMPANY_ID", length = 100)
	public String getCompanyId() {
		return this.companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	@Column(name = "STOCK_ID", length = 100)
	public String getStockId() {
		return this.stockId;
	}

	public void setStockId(String stockId) {
		this.stockId = stockId;
	}

	/**
	 * Mapped as a timestamp, so the time of day is kept along with the date; the same holds for
	 * indexValueTime.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "REPORT_MARK_DATE", length = 7)
	public Date getReportMarkDate() {
		return reportMarkDate;
	}

	public void setReportMarkDate(Date reportMarkDate) {
		this.reportMarkDate = reportMarkDate;
	}

	@Column(name = "REPORT_TYPE", length = 20)
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	@Column(name = "INDEX_VALUE", length = 200)
	public String getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(String indexValue) {
		this.indexValue = indexValue;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "INDEX_VALUE_TIME", length = 7)
	public Date getIndexValueTime() {
		return indexValueTime;
	}

	public void setIndexValueTime(Date indexValueTime) {
		this.indexValueTime = indexValueTime;
	}

	@Column(name = "WARN_LEVEL", length = 2)
	public Integer getWarnLevel() {
		return warnLevel;
	}

	public void setWarnLevel(Integer warnLevel) {
		this.warnLevel = warnLevel;
	}

	@Column(name = "WARN_MESSAGE", length = 200)
	public String getWarnMessage() {
		return warnMessage;
	}

	public void setWarnMessage(String warnMessage) {
		this.warnMessage = warnMessage;
	}

}
