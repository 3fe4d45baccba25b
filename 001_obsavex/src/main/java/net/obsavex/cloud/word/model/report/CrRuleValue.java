/*
 * Maps one row of cr_rule_value, a stored value and comment for an item within a report and user,
 * with two more item fields kept only in memory. The mapping annotations sit on the getters, so
 * Hibernate reads and writes through the accessors. createImage builds a field-by-field duplicate,
 * and isEqual compares only the value and the comment, so callers can tell whether an edit changed
 * anything.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

import system.lang.CLRString;

/**
 * Entity(值)
 *
 */
@Entity
@Table(name = "cr_rule_value", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRuleValue {
  /**
   * Primary key column value_id, up to 38 characters; no generator is declared, so the caller
   * assigns it.
   */
  private String valueId;
  private String itemValue;
  private String itemComment;
  private String userId;
  private String reportId;
  private String itemId;
  private String itemCode;
  private String itemContent;

  @Transient
  @JsonIgnore
  public CrRuleValue createImage() {
    CrRuleValue result = new CrRuleValue();
    result.valueId = this.valueId;
    result.itemComment = this.itemComment;
    result.itemContent = this.itemContent;
    result.itemId = this.itemId;

    result.itemValue = this.itemValue;
    result.reportId = this.reportId;
    result.itemCode = this.itemCode;
    result.userId = this.userId;
    return result;
  }

  @Column(name = "item_value", length = 38)
  public String getItemValue() {
    return itemValue;
  }

  public void setItemValue(String itemValue) {
    this.itemValue = itemValue;
  }

  @Column(name = "item_comment", length = 4000)
  public String getItemComment() {
    return itemComment;
  }

  public void setItemComment(String itemComment) {
    this.itemComment = itemComment;
  }

  @Column(name = "user_id", length = 38)
  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  @Id
  @Column(name = "value_id", length = 38)
  public String getValueId() {
    return valueId;
  }

  public void setValueId(String valueId) {
    this.valueId = valueId;
  }

  @Column(name = "report_id", length = 38)
  public String getReportId() {
    return reportId;
  }

  public void setReportId(String reportId) {
    this.reportId = reportId;
  }

  @Column(name = "item_id", length = 20)
  public String getItemId() {
    return itemId;
  }

  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /**
   * itemCode and itemContent have no column, so an entity freshly loaded from the database has
   * them null until they are set.
   */
  @Transient
  public String getItemCode() {
    return itemCode;
  }

  public void setItemCode(String itemCode) {
    this.itemCode = itemCode;
  }

  @Transient
  public String getItemContent() {
    return itemContent;
  }

  public void setItemContent(String itemContent) {
    this.itemContent = itemContent;
  }

  /**
   * Two values count as equal when itemValue and itemComment match under CLRString.equals; ids,
   * user, report and item fields are ignored, and a null argument gives false.
   */
  @Transient
  public boolean isEqual(CrRuleValue v) {
    if (v == null) {
      return false;
    }
    if (CLRString.equals(itemValue, v.itemValue) && CLRString.equals(itemComment, v.itemComment)) {
      return true;
    }
    return false;
  }
}
