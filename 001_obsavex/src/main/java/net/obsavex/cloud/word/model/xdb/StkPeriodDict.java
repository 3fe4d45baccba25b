/*
 * Maps one report period entry in STK_PERIOD_DICT, holding its period id, display name and a base
 * flag kept as a string.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 报表日期
 */
@Entity
@Table(name = "STK_PERIOD_DICT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkPeriodDict {

	/** 主键 **/
	private String id;

	private String periodId;

	private String periodName;

	/**
	 * Free text of up to 20 characters; nothing here checks or interprets its value.
	 */
	private String isBase;

	/**
	 * Blank ids, including whitespace-only ones, are replaced by a fresh random UUID on each call
	 * without being stored; a set id comes back unchanged.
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

	@Column(name = "PERIOD_ID", length = 36)
	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	@Column(name = "PERIOD_NAME", length = 100)
	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	@Column(name = "IS_BASE", length = 20)
	public String getIsBase() {
		return isBase;
	}

	public void setIsBase(String isBase) {
		this.isBase = isBase;
	}

}
