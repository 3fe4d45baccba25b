/*
 * JPA entity for pof_stock_user_map whose key is the pair stockCode and userId. Hibernate writes
 * only non-null properties on insert and only changed ones on update. equals and hashCode use just
 * the two key fields, so instances with the same pair are equal whatever their other columns hold.
 */
package net.obsavex.cloud.pof.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 投资者与产品关系 pof_stock_user_map, filled by SQL from stg_stock_user_map and pof_user; one
 * row per product and user (the key).
 */
@Entity
@Table(name = "pof_stock_user_map", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofStockUserMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private String stockCode; // 产品代码
	private String userId; // 投资者用户
	private String certificateId; // 证件号码
	private String certificateType; // 证件类型
	private String companyId; // 管理人
	private String holdFlag; // 1: 持有 0: 未持有

	@Id
	@Column(name = "stock_code", length = 50)
	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	@Id
	@Column(name = "user_id", length = 100)
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "certificate_id", length = 100)
	public String getCertificateId() {
		return certificateId;
	}

	public void setCertificateId(String certificateId) {
		this.certificateId = certificateId;
	}

	@Column(name = "certificate_type", length = 20)
	public String getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}

	@Column(name = "company_id", length = 36)
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	@Column(name = "hold_flag", length = 1)
	public String getHoldFlag() {
		return holdFlag;
	}

	public void setHoldFlag(String holdFlag) {
		this.holdFlag = holdFlag;
	}

	/**
	 * The entity is its own key (stockCode + userId), so equality follows the key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PofStockUserMap))
			return false;
		PofStockUserMap other = (PofStockUserMap) obj;
		// StringUtils.equals treats two nulls as equal, so two instances with neither key field
		// set compare equal.
		return StringUtils.equals(stockCode, other.stockCode) && StringUtils.equals(userId, other.userId);
	}

	@Override
	public int hashCode() {
		// Example: stockCode null and userId "a" give h = 31*0 + 0 = 0, then 31*0 + 97 = 97.
		int h = 0;
		h = 31 * h + (stockCode != null ? stockCode.hashCode() : 0);
		h = 31 * h + (userId != null ? userId.hashCode() : 0);
		return h;
	}
}
