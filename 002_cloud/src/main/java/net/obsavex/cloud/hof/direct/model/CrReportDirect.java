/*
 * JPA entity for cr_report_direct, mapped through its property getters. Dynamic insert and update
 * make Hibernate write only non-null properties on insert and only changed properties on update.
 * The same getters and setters drive the fastjson conversion in toJson and fromJson.
 */
package net.obsavex.cloud.hof.direct.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.alibaba.fastjson.JSON;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 直连报送日志 cr_report_direct: one upload of a report to the direct host; queued in Redis as JSON
 * (toJson / fromJson).
 */
@Entity
@Table(name = "cr_report_direct", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportDirect {

	private String directId;
	private String reportId;
	private String requestUUID; // 客户端请求ID
	private Date startTime;
	private Date endTime;
	private String signText; // 签名
	private String checksum;
	private String processCode; // 100: 处理中 00: 成功
	private String processMessage;

	/**
	 * No generator is declared, so directId must be set by the caller before the record is
	 * persisted.
	 */
	@Id
	@Column(name = "direct_id", unique = true, nullable = false, length = 36)
	public String getDirectId() {
		return directId;
	}

	public void setDirectId(String directId) {
		this.directId = directId;
	}

	@Column(name = "report_id", length = 36)
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	@Column(name = "request_uuid", length = 100)
	public String getRequestUUID() {
		return requestUUID;
	}

	public void setRequestUUID(String requestUUID) {
		this.requestUUID = requestUUID;
	}

	/**
	 * TIMESTAMP keeps the time of day, unlike the DATE columns of the other entities.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_time")
	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * The length only shapes generated DDL; nothing in this class checks how long the value is.
	 */
	@Column(name = "sign_text", length = 4000)
	public String getSignText() {
		return signText;
	}

	public void setSignText(String signText) {
		this.signText = signText;
	}

	@Column(name = "checksum", length = 200)
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Column(name = "process_code", length = 20)
	public String getProcessCode() {
		return processCode;
	}

	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	@Column(name = "process_message", length = 4000)
	public String getProcessMessage() {
		return processMessage;
	}

	public void setProcessMessage(String processMessage) {
		this.processMessage = processMessage;
	}

	/**
	 * fastjson leaves out null properties by default, so fields never set do not appear in the
	 * text.
	 */
	public String toJson() {
		return JSON.toJSONString(this);
	}

	/**
	 * null for an empty text.
	 */
	public static CrReportDirect fromJson(String json) {
		// A null or empty string returns null without calling the parser.
		if (json == null || json.isEmpty())
			return null;
		return JSON.parseObject(json, CrReportDirect.class);
	}
}
