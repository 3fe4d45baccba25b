/*
 * JPA entity for one row of XBRL_QUERY_INFOS that records a query. It holds a company code, a
 * validation id, bulletin and instance numbers, and the times the query was received, started and
 * finished processing. Mapping annotations sit on the getters, so the provider works through them,
 * and getQueryId makes up an id when none is set. Setters store values as given, without trimming
 * them to the declared column lengths and without checking that the end time follows the start.
 */
package net.obsavex.cloud.word.model.info;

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
* @ClassName: QueryInfo 
* @Description: 查询信息
 */
@Entity
@Table(name="XBRL_QUERY_INFOS",schema="")
@DynamicInsert(true)
@DynamicUpdate(true)
public class QueryInfo {
	/** 查询ID**/
	private String queryId;
	/** 公司代码**/
	private String companyCode;
	/** uuid**/
	private String validateId;
	/** 报告ID**/
	private String bulletinId;
	/** 实例号**/
	private String instanceId;
	/** 查询时间**/
	private Date queryTime;
	/** 处理开始时间**/
	private Date processStartTime;
	/** 处理结束时间**/
	private Date processEndTime;
	/** 获得查询ID信息，未设置时返回新生成的uuid**/
	@Id
	@Column(name = "QUERY_ID", unique = true, nullable = false, length = 36)
	public String getQueryId() {
		// The generated UUID is stored, so every later call returns the same id until
		// setQueryId is called with another value.
		if(!StringUtils.isBlank(this.queryId))
			return this.queryId;
		
		// Runs when the id is null, empty or whitespace; the 36-character UUID text exactly fits
		// the column.
		String uuid = UUID.randomUUID().toString();
		this.queryId = uuid;
		return uuid;
	}
	/** 设置查询ID信息**/
	public void setQueryId(String requestId) {
		// Passing null or a blank value makes the next getQueryId call generate a fresh UUID.
		this.queryId = requestId;
	}
	/** 获得公司代码信息**/
	@Column(name = "COMPANY_CODE", length = 100)
	public String getCompanyCode() {
		return companyCode;
	}
	/** 设置公司代码信息**/
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	/** 获得验证信息**/
	@Column(name = "VALIDATE_ID", length = 100)
	public String getValidateId() {
		return validateId;
	}
	/** 设置验证信息**/
	public void setValidateId(String validateId) {
		this.validateId = validateId;
	}
	/** 获得报告信息**/
	@Column(name = "BULLETIN_ID", length = 30)
	public String getBulletinId() {
		return bulletinId;
	}
	/** 设置报告信息**/
	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}
	/** 获得查询时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "QUERY_TIME", length = 7)
	public Date getQueryTime() {
		// Mapped as a full timestamp, so both the date and the time of day are stored.
		return queryTime;
	}
	/** 设置查询时间**/
	public void setQueryTime(Date queryTime) {
		this.queryTime = queryTime;
	}
	/** 获得处理开始时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PROCESS_START_TIME", length = 7)
	public Date getProcessStartTime() {
		return processStartTime;
	}
	/** 设置处理开始时间**/
	public void setProcessStartTime(Date processStartTime) {
		this.processStartTime = processStartTime;
	}
	/** 获得处理结束时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PROCESS_END_TIME", length = 7)
	public Date getProcessEndTime() {
		return processEndTime;
	}
	/** 设置处理结束时间**/
	public void setProcessEndTime(Date processEndTime) {
		this.processEndTime = processEndTime;
	}
	/** 获得实例号**/
	@Column(name = "INSTANCE_ID", length = 30)
	public String getInstanceId() {
		return instanceId;
	}
	/** 设置实例号**/
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}	
}
