/*
 * Maps one row of stg_stock_user_record through JPA property access: the @Id sits on a getter, so
 * new mapping annotations belong on getters too, matching that access type. With DynamicInsert and
 * DynamicUpdate, Hibernate writes only the non-null columns on insert and only the changed ones on
 * update, so a column left null on insert keeps its database default. The accessors do no
 * validation; every value is stored as given.
 */
package net.obsavex.cloud.pof.model;

import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 投资者报备记录 stg_stock_user_record: one uploaded investor file of a manager and its import
 * result; queued as JSON for the import task.
 */
@Entity
@Table(name = "stg_stock_user_record", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StgStockUserRecord {

	private String id;
	private String fileName; // 上传文件
	private String managerId; // 管理人
	private String recordMonth; // 报备年月 yyyy-MM
	private String recordType;
	private Integer recordState; // 1: 成功 2: 失败
	private String stockCode;
	/**
	 * Codes are joined with '|', e.g. the two codes A1 and B2 give "A1|B2". The column takes at
	 * most 4000 characters, which bounds how many codes fit.
	 */
	private String stockCodes; // |分隔
	/**
	 * Uses the same joined form and the same 4000-character limit as stockCodes.
	 */
	private String fundCodes; // |分隔
	/**
	 * The counts are Integer rather than int, so they can be null; with DynamicInsert, a null
	 * count is left out of the insert.
	 */
	private Integer stockCount;
	private Integer userCount;
	/**
	 * Both times are java.sql.Timestamp, so they keep the date and the time of day, while
	 * reportMarkDate keeps only the date.
	 */
	private Timestamp uploadTime;
	private Timestamp processTime;
	private String processResult;
	private Date reportMarkDate; // 报告日期

	/**
	 * No generator is declared, so the caller must set an id of at most 36 characters before
	 * saving; the column is unique and not null.
	 */
	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "file_name", length = 500)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "manager_id", length = 36)
	public String getManagerId() {
		return managerId;
	}

	public void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	@Column(name = "record_month", length = 20)
	public String getRecordMonth() {
		return recordMonth;
	}

	public void setRecordMonth(String recordMonth) {
		this.recordMonth = recordMonth;
	}

	@Column(name = "record_type", length = 20)
	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	@Column(name = "record_state")
	public Integer getRecordState() {
		return recordState;
	}

	public void setRecordState(Integer recordState) {
		this.recordState = recordState;
	}

	@Column(name = "stock_code", length = 50)
	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	@Column(name = "stock_codes", length = 4000)
	public String getStockCodes() {
		return stockCodes;
	}

	public void setStockCodes(String stockCodes) {
		this.stockCodes = stockCodes;
	}

	@Column(name = "fund_codes", length = 4000)
	public String getFundCodes() {
		return fundCodes;
	}

	public void setFundCodes(String fundCodes) {
		this.fundCodes = fundCodes;
	}

	@Column(name = "stock_count")
	public Integer getStockCount() {
		return stockCount;
	}

	public void setStockCount(Integer stockCount) {
		this.stockCount = stockCount;
	}

	@Column(name = "user_count")
	public Integer getUserCount() {
		return userCount;
	}

	public void setUserCount(Integer userCount) {
		this.userCount = userCount;
	}

	@Column(name = "upload_time")
	public Timestamp getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(Timestamp uploadTime) {
		this.uploadTime = uploadTime;
	}

	@Column(name = "process_time")
	public Timestamp getProcessTime() {
		return processTime;
	}

	public void setProcessTime(Timestamp processTime) {
		this.processTime = processTime;
	}

	@Column(name = "process_result", length = 4000)
	public String getProcessResult() {
		return processResult;
	}

	public void setProcessResult(String processResult) {
		this.processResult = processResult;
	}

	/**
	 * TemporalType.DATE stores only the calendar day, so any time of day on the Date set here is
	 * dropped when the row is written.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "report_mark_date")
	public Date getReportMarkDate() {
		return reportMarkDate;
	}

	public void setReportMarkDate(Date reportMarkDate) {
		this.reportMarkDate = reportMarkDate;
	}
}
