/*
 * Maps one row of XBRL recognition results, keyed by report id. The row holds the entries the
 * system found and the one a person chose, negated concepts, validation and processing messages,
 * period-conflict details and the count of recognized facts. Mappings sit on the getters, so
 * Hibernate reads and writes through them. With dynamic insert and update, Hibernate leaves null
 * or unchanged columns out of the generated SQL. The update flag is never stored and only tells
 * the caller whether to insert or update the row.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * XBRL 识别转换结果 cr_report_xbrl, one row per report; CrRuleValueServiceImpl reads and writes it
 * over JDBC.
 */
@Entity
@Table(name = "cr_report_xbrl", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ConvertXbrl {

	private String reportId;
	private String systemEntrance;// 系统识别的入口
	private String peopleEntrance;// 人工指定的入口
	private String antielement;// 取反的概念
	private String messages;// XBRL校验信息
	private String processMessage;// 处理信息
	/**
	 * Stored as text like the other counts, so a caller must parse it before doing arithmetic. The
	 * column holds at most 50 characters.
	 */
	private String dataPeriodConflictCount;// 期间冲突数
	private String dataPeriodConflictMsg;// 期间冲突信息
	/**
	 * Kept as a string of up to 10 characters, so comparisons must use the text "0" or "1", not
	 * numbers.
	 */
	private String isRecOk;// 0: 识别结果校验通过 1: 未通过
	private String nonStandardNum;// 识别出的事实数
	private String fileName;// 识别的文件
	/** true: the row exists and is updated, false: it is inserted **/
	@Transient
	private boolean update;

	/**
	 * report_id is the primary key and is set by the caller, since no generator is declared. It
	 * holds at most 36 characters.
	 */
	@Id
	@Column(name = "report_id", unique = true, nullable = false, length = 36)
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "system_entrance", length = 2000)
	public String getSystemEntrance() {
		return systemEntrance;
	}

	public void setSystemEntrance(String systemEntrance) {
		this.systemEntrance = systemEntrance;
	}

	@Column(name = "people_entrance", length = 2000)
	public String getPeopleEntrance() {
		return peopleEntrance;
	}

	public void setPeopleEntrance(String peopleEntrance) {
		this.peopleEntrance = peopleEntrance;
	}

	/**
	 * Large text columns like this one accept up to 50000 characters. The column type this becomes
	 * depends on the database dialect.
	 */
	@Column(name = "antielement", length = 50000)
	public String getAntielement() {
		return antielement;
	}

	public void setAntielement(String antielement) {
		this.antielement = antielement;
	}

	@Column(name = "messages", length = 50000)
	public String getMessages() {
		return messages;
	}

	public void setMessages(String messages) {
		this.messages = messages;
	}

	@Column(name = "process_message", length = 50000)
	public String getProcessMessage() {
		return processMessage;
	}

	public void setProcessMessage(String processMessage) {
		this.processMessage = processMessage;
	}

	@Column(name = "data_period_conflict_count", length = 50)
	public String getDataPeriodConflictCount() {
		return dataPeriodConflictCount;
	}

	public void setDataPeriodConflictCount(String dataPeriodConflictCount) {
		this.dataPeriodConflictCount = dataPeriodConflictCount;
	}

	@Column(name = "data_period_conflict_msg", length = 50000)
	public String getDataPeriodConflictMsg() {
		return dataPeriodConflictMsg;
	}

	public void setDataPeriodConflictMsg(String dataPeriodConflictMsg) {
		this.dataPeriodConflictMsg = dataPeriodConflictMsg;
	}

	@Column(name = "is_rec_ok", length = 10)
	public String getIsRecOk() {
		return isRecOk;
	}

	public void setIsRecOk(String isRecOk) {
		this.isRecOk = isRecOk;
	}

	@Column(name = "non_standard_num", length = 50)
	public String getNonStandardNum() {
		return nonStandardNum;
	}

	public void setNonStandardNum(String nonStandardNum) {
		this.nonStandardNum = nonStandardNum;
	}

	@Column(name = "file_name", length = 500)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The getter is marked transient too, because with property access the getter's annotation
	 * decides whether Hibernate maps the property. Without it, Hibernate would expect a column for
	 * update.
	 */
	@Transient
	public boolean getUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}
}
