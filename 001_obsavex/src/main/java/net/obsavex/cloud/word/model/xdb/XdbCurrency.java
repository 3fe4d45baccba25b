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
import org.xbrl.word.common.db.impl.DefaultCurrency;

/**
 * This generated bean class XdbCurrency matches the database table
 * XDB_CURRENCY 字段描述 : 货币定义表
 */
@Entity
@Table(name = "XDB_CURRENCY", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbCurrency extends DefaultCurrency {

	/**
	 * 货币 ID 
	 */
  private String currencyId;
  
	/**
	 * 插入时间
	 */
	private Date insertDate;

	/**
	 * 默认构造器
	 */
	public XdbCurrency() {
		// Entity for XDB_CURRENCY; code, dates and Chinese name come from DefaultCurrency, while
		// the id and insert time are kept here.
		super();
	}

	/**
	 * This method returns the value of the database column XDB_CURRENCY.CURRENCY_ID
	 * 
	 * @return String 字段描述 : 货币 ID
	 */
	@Id
	@Column(name = "CURRENCY_ID", unique = true, nullable = false, length = 36)
	public String getCurrencyId() {
		// A blank id yields a new unsaved UUID on every call, so the id of an unsaved instance is
		// not stable until setCurrencyId is called.
		if (!StringUtils.isBlank(currencyId))
			return currencyId;
		return UUID.randomUUID().toString();
	}

	/**
	 * This method sets the value to the database column XDB_CURRENCY.CURRENCY_ID
	 * 
	 * @param currencyId
	 *            字段描述 : 货币 ID
	 */
	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * @return String 字段描述 : 货币 Code
	 * 
	 */
	@Override
	@Column(name = "CURRENCY_CODE", length = 32)
	public String getCurrencyCode() {
		return super.getCurrencyCode();
	}

	/**
	 * @param currencyCode
	 *            字段描述 : 货币 Code
	 */
	@Override
	public void setCurrencyCode(String currencyCode) {
		super.setCurrencyCode(currencyCode);
	}

	/**
	 * @return String 字段描述 : 起始日期
	 * 
	 */
	@Override
	@Column(name = "BEGIN_DATE", length = 32)
	public String getBeginDate() {
		// Begin and end dates are mapped as strings of up to 32 characters, so any ordering or
		// range test on them compares text, not dates.
		return super.getBeginDate();
	}

	/**
	 * @param beginDate
	 *            字段描述 : 起始日期
	 */
	@Override
	public void setBeginDate(String beginDate) {
		super.setBeginDate(beginDate);
	}

	/**
	 * @return String 字段描述 : 结束日期
	 * 
	 */
	@Override
	@Column(name = "END_DATE", length = 32)
	public String getEndDate() {
		return super.getEndDate();
	}

	/**
	 * @param endDate
	 *            字段描述 : 结束日期
	 */
	@Override
	public void setEndDate(String endDate) {
		super.setEndDate(endDate);
	}

	/**
	 * @return String 字段描述 : 货币中文
	 * 
	 */
	@Override
	@Column(name = "CURRENCY_ZH", length = 100)
	public String getCurrencyZh() {
		return super.getCurrencyZh();
	}

	/**
	 * @param currencyZh
	 *            字段描述 : 货币中文
	 */
	@Override
	public void setCurrencyZh(String currencyZh) {
		super.setCurrencyZh(currencyZh);
	}

	/**
	 * This method returns the value of the database column XDB_CURRENCY.INSERT_DATE
	 * 
	 * @return Date 字段描述 : 插入时间
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "INSERT_DATE", length = 7)
	public Date getInsertDate() {
		return insertDate;
	}

	/**
	 * This method sets the value to the database column XDB_CURRENCY.INSERT_DATE
	 * 
	 * @param insertDate
	 *            字段描述 : 插入时间
	 */
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

}
