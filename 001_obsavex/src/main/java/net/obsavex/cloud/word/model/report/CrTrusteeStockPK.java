/*
 * Composite key for CrTrusteeStock built from trusteeId and stockCode, with value-based equality
 * and a cached hash.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.apache.commons.lang.StringUtils;

@Embeddable
public class CrTrusteeStockPK implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * 托管表ID
   */
  private String trusteeId;

  /**
   * 股票代码
   */
  private String stockCode;

  /**
   * Cached hash, where 0 means not yet computed. Set both ids before the first hashCode call,
   * because later setter calls do not refresh it.
   */
  private int hashCode;

  @Column(name = "trustee_id")
  public String getTrusteeId() {
    return trusteeId;
  }

  public void setTrusteeId(String trusteeId) {
    this.trusteeId = trusteeId;
  }

  @Column(name = "stock_code")
  public String getStockCode() {
    return stockCode;
  }

  public void setStockCode(String stockCode) {
    this.stockCode = stockCode;
  }


  @Override
  public boolean equals(Object obj) {
    // Null-safe comparison, so two keys with both ids null are equal; an argument of any other
    // type gives false.
    if (obj instanceof CrTrusteeStockPK) {
      CrTrusteeStockPK pk = (CrTrusteeStockPK) obj;
      if (StringUtils.equals(trusteeId, pk.trusteeId) && StringUtils.equals(stockCode, pk.stockCode)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Sum of the two ids' hashes, counting a null id as 0; trusteeId null with stockCode "X" gives
    // "X".hashCode().
    if (this.hashCode == 0) {
      hashCode += (this.stockCode != null ? this.stockCode.hashCode() : 0);
      hashCode += (this.trusteeId != null ? this.trusteeId.hashCode() : 0);
    }
    return hashCode;
  }

}
