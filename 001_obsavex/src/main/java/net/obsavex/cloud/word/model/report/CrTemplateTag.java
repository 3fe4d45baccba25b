/*
 * Maps one tag of a template in CR_TEMPLATE_TAG, linking it to a page and an outline entry, a
 * parent tag and an order, and a concept name and code. The annotations sit on the fields, so
 * Hibernate reads and writes the fields directly and the accessors carry no mapping. Rows are
 * keyed by tag together with templateId through TemplateTagPK, so the same tag text can recur in
 * different templates.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 针对模板标签，entity映射表
 *
 */
@Entity
@Table(name = "CR_TEMPLATE_TAG")
@DynamicInsert
@DynamicUpdate
@IdClass(TemplateTagPK.class)
public class CrTemplateTag implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * id
   */
  @Column(name = "TAG")
  @Id
  private String tag;

  /**
   * 模板ID
   */
  @Column(name = "TEMPLATE_ID")
  @Id
  private String templateId;

  /**
   * 页ID
   */
  @Column(name = "PAGE_ID")
  private String pageId;
  /**
   * 大纲ID
   */
  @Column(name = "OUTLINE_ID")
  private String outlineId;

  /**
   * 大纲名称
   */
  @Column(name = "OUTLINE_TEXT")
  private String outlineText;
  /**
   * The parent is stored as plain tag text, not as an entity link, so nothing checks that the
   * parent tag exists.
   */
  @Column(name = "PARENT_TAG")
  private String parentTag;
  /**
   * An Integer, so an unset order stays null.
   */
  @Column(name = "TAG_ORDER")
  private Integer tagOrder;

  /**
   * 标签类型
   */
  @Column(name = "TAG_TYPE")
  private String tagType;

  /**
   * 概念名
   */
  @Column(name = "CONCEPT_NAME")
  private String conceptName;

  /**
   * 概念值
   */
  @Column(name = "CONCEPT_CODE")
  private String conceptCode;

  public String getConceptName() {
    return conceptName;
  }

  public void setConceptName(String conceptName) {
    this.conceptName = conceptName;
  }

  public String getConceptCode() {
    return conceptCode;
  }

  public void setConceptCode(String conceptCode) {
    this.conceptCode = conceptCode;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public String getOutlineId() {
    return outlineId;
  }

  public void setOutlineId(String outlineId) {
    this.outlineId = outlineId;
  }

  public String getOutlineText() {
    return outlineText;
  }

  public void setOutlineText(String outlineText) {
    this.outlineText = outlineText;
  }

  public String getParentTag() {
    return parentTag;
  }

  public void setParentTag(String parentTag) {
    this.parentTag = parentTag;
  }

  public Integer getTagOrder() {
    return tagOrder;
  }

  public void setTagOrder(Integer tagOrder) {
    this.tagOrder = tagOrder;
  }

  public String getTagType() {
    return tagType;
  }

  public void setTagType(String tagType) {
    this.tagType = tagType;
  }

  /**
   * Lists every field in declaration order, quoting the string fields. A null string shows as
   * 'null' in quotes and tagOrder has no quotes, so tag T1 with no order gives
   * CrTemplateTag{tag='T1', ..., tagOrder=null, ...}.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("CrTemplateTag{");
    sb.append("tag='").append(tag).append('\'');
    sb.append(", templateId='").append(templateId).append('\'');
    sb.append(", pageId='").append(pageId).append('\'');
    sb.append(", outlineId='").append(outlineId).append('\'');
    sb.append(", outlineText='").append(outlineText).append('\'');
    sb.append(", parentTag='").append(parentTag).append('\'');
    sb.append(", tagOrder=").append(tagOrder);
    sb.append(", tagType='").append(tagType).append('\'');
    sb.append(", conceptName='").append(conceptName).append('\'');
    sb.append(", conceptCode='").append(conceptCode).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
