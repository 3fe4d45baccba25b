/*
 * JPA entity for one row of XBRL_EXCEPTION_INFOS. Its mapping annotations sit on the getters, so
 * the provider reads and writes through them. Hibernate's dynamic insert and update limit
 * statements to non-null or changed columns. The id getter creates a UUID on demand, and the two
 * text setters shorten long input to fit their columns.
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
* @ClassName: ExceptionInfo 
* @Description: 异常信息java对象
 */
@Entity
@Table(name="XBRL_EXCEPTION_INFOS",schema="")
@DynamicInsert(true)
@DynamicUpdate(true)
public class ExceptionInfo {
	/** 错误ID**/
	private String exceptionId;	
	/** 错误地点**/
	private String exceptionWhere;	
	/** 错误信息**/
	private String exceptionMessage;	
	/** 错误时间**/
	private Date occurTime;	
	/** 获取异常ID**/
	@Id
	@Column(name = "EXCEPTION_ID", unique = true, nullable = false, length = 36)
	public String getExceptionId() {
		// A blank id (null, empty or whitespace) is replaced with a new random UUID whose
		// 36-character text fits the column. It is stored so that later calls return the same
		// value.
		if (!StringUtils.isBlank(this.exceptionId))
			return this.exceptionId;

		String uuid = UUID.randomUUID().toString();
		this.exceptionId = uuid;
		return this.exceptionId;
	}
	/** 设置异常ID**/
	public void setExceptionId(String exceptionId) {
		this.exceptionId = exceptionId;
	}
	/** 获取异常地点**/
	@Column(name = "EXCEPTION_WHERE", length = 100)
	public String getExceptionWhere() {
		return exceptionWhere;
	}
	/** 设置异常地点**/
	public void setExceptionWhere(String exceptionWhere) {
		// Truncation keeps the first 90 characters plus "...", so a 150-character place becomes 93
		// characters, under the 100-character column.
		if (exceptionWhere != null && exceptionWhere.length() > 90)
			exceptionWhere = exceptionWhere.substring(0, 90) + "...";
		this.exceptionWhere = exceptionWhere;
	}
	/** 获取异常时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "OCCUR_TIME", length = 7)
	public Date getOccurTime() {
		return occurTime;
	}
	/** 设置异常时间**/
	public void setOccurTime(Date occurTime) {
		this.occurTime = occurTime;
	}
	/** 获取异常信息**/
	@Column(name = "EXCEPTION_MESSAGE", length = 500)
	public String getExceptionMessage() {
		return exceptionMessage;
	}
	/** 设置异常信息**/
	public void setExceptionMessage(String exceptionMessage) {
		// The same rule applies at 400 characters: a 1000-character message is stored as 403
		// characters, within the 500-character column.
		if (exceptionMessage != null && exceptionMessage.length() > 400)
			exceptionMessage = exceptionMessage.substring(0, 400) + "...";
		this.exceptionMessage = exceptionMessage;
	}
}
