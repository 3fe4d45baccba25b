/*
 * Maps one security code assigned to a trustee in cr_trustee_stock, keyed by trusteeId and
 * stockCode through CrTrusteeStockPK and carrying an enabled flag.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Type;

/**
 * 托管证券代码列表
 */
@Entity
@Table(name = "cr_trustee_stock", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(CrTrusteeStockPK.class)
public class CrTrusteeStock {
  /**
   * 托管表ID
   */
  private String trusteeId;

  /**
   * 企业代码
   */
  private String stockCode;


  /**
   * 是否启用
   */
  private boolean enabled;

  @Id
  @Column(name = "trustee_id")
  public String getTrusteeId() {
    return trusteeId;
  }

  public void setTrusteeId(String trusteeId) {
    this.trusteeId = trusteeId;
  }


  /**
   * numeric_boolean stores true as 1 and false as 0; the primitive boolean is false when never
   * set.
   */
  @Column(name = "enabled", length = 1)
  @Type(type = "numeric_boolean")
  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Second part of the key, so a trustee lists each stock code at most once.
   */
  @Id
  @Column(name = "stock_code")
  public String getStockCode() {
    return stockCode;
  }

  public void setStockCode(String stockCode) {
    this.stockCode = stockCode;
  }
}
