/*
 * Maps a security code entry of STK_STOCK_DICT with its name, company, exchange type, pinyin and
 * owning user. It exposes the blocks it belongs to through the inverse side of a many-to-many link
 * owned by StkBlockDict.stockList. The primary key falls back to the stock code when no stockId is
 * set, and equality and hashing build on that effective key together with code, company and type.
 * The block set is left out of fastjson output, and the getter creates it on demand, so the getter
 * never returns null.
 */
package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 证券代码信息
 */
@Entity
@Table(name = "STK_STOCK_DICT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@JSONType(ignores = { "blockList" })
public class StkStockDict {

	/** 主键，为空时取证券代码 **/
	private String stockId;

	/**
	 * 证券代码
	 */
	private String stockCode;

	/**
	 * 证券代码名称
	 */
	private String stockName;

	/**
	 * 公司主键
	 */
	private String companyId;

	/**
	 * 交易所类型
	 */
	private String stockType;

	/**
	 * 拼音
	 */
	private String stockPinyin;

	// 版块信息
	private Set<StkBlockDict> blockList;

	// 用户名
	private String userName;

	// Held only in memory; the @Transient on getIsFlag keeps it out of the table.
	@Transient
	private int isFlag;

	// A blank stockId (null, empty or whitespace) returns stockCode, e.g. code "600000" with no id
	// gives id "600000". Because the mapping reads this getter, the stored key follows the same
	// rule.
	@Id
	@Column(name = "STOCK_ID", unique = true, nullable = false, length = 36)
	public String getStockId() {
		if (StringUtils.isBlank(stockId)) {
			return stockCode;
		}
		return stockId;
	}

	public void setStockId(String stockId) {
		this.stockId = stockId;
	}

	@Column(name = "STOCK_CODE", length = 100)
	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	@Column(name = "STOCK_NAME", length = 100)
	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	@Column(name = "COMPANY_ID", length = 100)
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	@Column(name = "STOCK_TYPE", length = 100)
	public String getStockType() {
		return stockType;
	}

	public void setStockType(String stockType) {
		this.stockType = stockType;
	}

	@Column(name = "STOCK_PINYIN", length = 200)
	public String getStockPinyin() {
		return stockPinyin;
	}

	public void setStockPinyin(String stockPinyin) {
		this.stockPinyin = stockPinyin;
	}

	// Loaded in descending blockId order. A null set, e.g. after setBlockList(null), is replaced
	// with an empty LinkedHashSet that stays in the field.
	@ManyToMany(mappedBy = "stockList", fetch = FetchType.LAZY)
	@OrderBy("blockId desc")
	public Set<StkBlockDict> getBlockList() {
		if (blockList == null) {
			blockList = new LinkedHashSet<StkBlockDict>();
		}
		return blockList;
	}

	public void setBlockList(Set<StkBlockDict> blockList) {
		this.blockList = blockList;
	}

	@Transient
	public int getIsFlag() {
		return this.isFlag;
	}

	public void setIsFlag(int isFlag) {
		this.isFlag = isFlag;
	}

	@Column(name = "USER_NAME", length = 200)
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	// Both the hash and equals use getStockId(), which falls back to stockCode, so equal objects
	// hash alike.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getStockId() == null) ? 0 : getStockId().hashCode());
		result = prime * result + ((stockCode == null) ? 0 : stockCode.hashCode());
		result = prime * result + ((companyId == null) ? 0 : companyId.hashCode());
		result = prime * result + ((stockType == null) ? 0 : stockType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		// Object.equals is identity here, so this check and the next one both return true only for
		// the same instance.
		if (super.equals(obj)) {
			return true;
		}

		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Entries match when effective id, code, company and type all agree, with nulls matching
		// nulls; name, pinyin, user and blocks play no part.
		if (obj instanceof StkStockDict) {
			StkStockDict stk = (StkStockDict) obj;

			if (StringUtils.equals(getStockId(), stk.getStockId())
					&& StringUtils.equals(stockCode, stk.getStockCode())
					&& StringUtils.equals(companyId, stk.getCompanyId())
					&& StringUtils.equals(stockType, stk.getStockType())) {

				return true;
			}
		}

		return false;
	}

}
