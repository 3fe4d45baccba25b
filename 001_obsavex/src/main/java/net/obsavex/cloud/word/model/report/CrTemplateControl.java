/*
 * Maps one row of cr_template_control, which describes a control placed on a template page: its
 * caption, its order, the table and column it binds to, a concept and a tag. Rows are keyed by
 * templateId together with tagId through ControlPK. controlId is an ordinary column, so two rows
 * may share it.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Entity class for entity-<TEMPLATE_CONTROL>.
 */
@Entity
@Table(name = "cr_template_control", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(ControlPK.class)
public class CrTemplateControl {
  private String templateId;
  private String controlId;
  private String pageId;
  private String controlCaption;
  private Integer controlOrder;
  private String tableName;
  private String columnName;
  private String controlConcept;
  private String tagId;

  /**
   * First half of the composite key; as JPA requires for an IdClass, ControlPK must have
   * properties named and typed like templateId and tagId.
   */
  @Id
  @Column(name = "template_id")
  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  @Column(name = "control_id")
  public String getControlId() {
    return controlId;
  }

  /**
   * controlId is not part of the key, so changing it updates the existing row instead of creating
   * a new one.
   */
  public void setControlId(String value) {
    this.controlId = value;
  }

  /**
   * Second half of the composite key, so a template cannot hold two controls with the same tagId.
   */
  @Id
  @Column(name = "tag_id")
  public String getTagId() {
    return tagId;
  }

  public void setTagId(String tagId) {
    this.tagId = tagId;
  }

  @Column(name = "page_id", length = 50)
  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  @Column(name = "control_caption")
  public String getControlCaption() {
    return controlCaption;
  }

  public void setControlCaption(String controlCaption) {
    this.controlCaption = controlCaption;
  }

  @Column(name = "control_order")
  public Integer getControlOrder() {
    return controlOrder;
  }

  /**
   * controlOrder is an Integer, so a missing order stays null rather than becoming 0.
   */
  public void setControlOrder(Integer controlOrder) {
    this.controlOrder = controlOrder;
  }

  @Column(name = "table_name")
  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  @Column(name = "column_name")
  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  @Column(name = "control_concept")
  public String getControlConcept() {
    return controlConcept;
  }

  public void setControlConcept(String controlConcept) {
    this.controlConcept = controlConcept;
  }
}
