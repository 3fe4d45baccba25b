/*
 * A JPA entity mapped to table sr_report_form, with its columns declared on the getters, so
 * Hibernate reads and writes state through them. Because of that, the getter defaults are what
 * gets stored: a blank id becomes a time-based id, a null enabled becomes an empty string, and a
 * null timer day or hour becomes 0. DynamicInsert and DynamicUpdate make Hibernate put only
 * non-null columns in inserts and only changed columns in updates.
 */
package net.obsavex.cloud.form.model;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "sr_report_form", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SrReportForm {

  private String id;

  private String name;

  private String captionRule;

  private String type;

  private byte[] content;

  private String parentId;

  private String enabled;

  private String period;

  private String params;

  private String entityType;

  private String srb;

  private String roles;

  private Double orderId;

  private String owner;

  private String isPrivate;

  private Integer timerDay;

  private Integer timerHour;

  public SrReportForm() {
  }

  /**
   * Hibernate reads the key through this getter, so a form saved without an id is stored under the
   * time-based one. The millisecond count is 13 digits and fits in the 32-character column.
   */
  @Id
  @Column(name = "form_id", unique = true, length = 32)
  public String getId() {
    // A blank id is replaced on first read by the current millisecond time as text and kept, so
    // later calls return the same id until setId is called.
    if (!StringUtils.isBlank(this.id)) {
      return id;
    } else {
      this.id = new Long(System.currentTimeMillis()).toString();
      return id;
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  @Column(name = "form_name")
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Column(name = "caption_rule")
  public String getCaptionRule() {
    return captionRule;
  }

  public void setCaptionRule(String captionType) {
    this.captionRule = captionType;
  }

  @Column(name = "form_type", length = 10)
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Column(name = "form_content")
  public byte[] getContent() {
    return content;
  }

  /**
   * Keeps a copy of the given array, so later changes to the caller's array do not reach the
   * entity. The getter returns the held array itself.
   */
  public void setContent(byte[] content) {
    this.content = content != null ? Arrays.copyOf(content, content.length)
        : null;
  }

  @Column(name = "parent_form_id", length = 32)
  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  /**
   * A null value reads as an empty string here, and that includes when Hibernate reads the
   * property to persist it.
   */
  @Column(name = "enables", length = 1)
  public String getEnabled() {
    return enabled == null ? "" : enabled;
  }

  public void setEnabled(String enabled) {
    this.enabled = enabled;
  }

  @Column(name = "form_period", length = 10)
  public String getPeriod() {
    return period;
  }

  public void setPeriod(String period) {
    this.period = period;
  }

  @Column(name = "form_params")
  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }

  @Column(name = "entity_type")
  public String getEntityType() {
    return entityType;
  }

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  @Column(name = "srb")
  public String getSrb() {
    return srb;
  }

  public void setSrb(String srb) {
    this.srb = srb;
  }

  @Column(name = "form_roles")
  public String getRoles() {
    return roles;
  }

  public void setRoles(String roles) {
    this.roles = roles;
  }

  @Column(name = "order_id")
  public Double getOrderId() {
    return orderId;
  }

  public void setOrderId(Double orderId) {
    this.orderId = orderId;
  }

  /**
   * Null or blank text clears the order; otherwise the trimmed text is parsed, so " 2.5 " gives
   * 2.5. Text that is not a number makes parseDouble throw NumberFormatException.
   */
  public void setOrderIdAsString(String orderId) {
    if (!StringUtils.isNotBlank(orderId) || orderId == null) {
      this.orderId = null;
    } else {
      this.orderId = Double.parseDouble(orderId.trim());
    }
  }

  @Column(name = "owner")
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  @Column(name = "is_private", length = 1)
  public String getIsPrivate() {
    return isPrivate;
  }

  public void setIsPrivate(String isPrivate) {
    this.isPrivate = isPrivate;
  }

  /**
   * A null day reads as 0; because Hibernate reads through this getter, an unset day is also
   * stored as 0.
   */
  @Column(name = "timer_day")
  public Integer getTimerDay() {
    return timerDay == null ? 0 : timerDay;
  }

  public void setTimerDay(Integer timerDay) {
    this.timerDay = timerDay;
  }

  @Column(name = "timer_hour")
  public Integer getTimerHour() {
    // Same rule as the day: a null hour reads, and is stored, as 0.
    return timerHour == null ? 0 : timerHour;
  }

  public void setTimerHour(Integer timerHour) {
    this.timerHour = timerHour;
  }
}
