/*
 * Maps a report template row in cr_template: its name, dates, applicable year, industry, period
 * type, owner, file paths and an application key, plus a one-to-one link to its CrReportType.
 * Hibernate uses property access from the getter annotations. DynamicInsert and DynamicUpdate make
 * it write only non-null columns on insert and only changed columns on update. tmpDate is held in
 * memory for callers and is never stored.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.ForeignKey;

/**
 * Entity class for entity-<TEMPLATE>.
 */
@Entity
@Table(name = "cr_template", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrTemplate {
  /**
   * 编号
   */
  private String id;
  /**
   * 名称
   */
  private String name;
  /**
   * 发布时间
   */
  private Date publishDate;

  /**
   * 修改时间
   */
  private Date modifyDate;

  /**
   * 适用期间
   */
  private Date reportMarkDate;

  /**
   * 适用年度
   */
  private int reportYear;

  /**
   * 适用行业
   */
  private String industry;

  /**
   * 目模板文件路径
   */
  private String relativePath;

  /**
   * 帮助文件录
   */
  private String helpPath;



  /**
   * 报表类型
   */
  private CrReportType reportType;

  /**
   * 期间类型,"月报", "年报" 等
   */
  private String periodType;

  /**
   * 所有者ID
   */
  private String owner;

  @Transient
  private String tmpDate;

  @Transient
  public String getTmpDate() {
      return tmpDate;
    }

  public void setTmpDate(String tmpDate) {
      this.tmpDate = tmpDate;
    }

  /**
   * help_path and relative_path declare no length, so their size follows JPA's default of 255
   * characters when the schema is generated.
   */
  @Column(name = "help_path")
  public String getHelpPath() {
    return helpPath;
  }

  public void setHelpPath(String helpPath) {
    this.helpPath = helpPath;
  }



  /**
   * 应用标识
   */
  private String appKey;

  @Column(name = "app_key")
  public String getAppKey() {
    return appKey;
  }

  public void setAppKey(String appPathKey) {
    this.appKey = appPathKey;
  }


  /**
   * 编号
   *
   * @return
   */
  @Id
  @Column(name = "template_id", unique = true, nullable = false)
  public String getId() {
    return id;
  }

  /**
   * template_id is the primary key, unique and non-null; no generator is declared, so the id must
   * be set before the template is saved.
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * 名称
   *
   * @return
   */
  @Column(name = "template_name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * 发布时间
   *
   * @return
   */
  @Column(name = "andate")
  public Date getPublishDate() {
    return publishDate;
  }

  /**
   * publishDate is stored in the column named andate, not in a publish_date column.
   */
  public void setPublishDate(Date publishDate) {
    this.publishDate = publishDate;
  }



  /**
   * 修改时间
   *
   * @return
   */
  @Column(name = "modify_date")
  public Date getModifyDate() {
    return modifyDate;
  }

  public void setModifyDate(Date modifyDate) {
    this.modifyDate = modifyDate;
  }

  /**
   * 适用期间
   *
   * @return
   */
  @Temporal(TemporalType.DATE)
  @Column(name = "report_mark_date")
  public Date getReportMarkDate() {
    return reportMarkDate;
  }

  /**
   * reportMarkDate is mapped as a DATE, so any time of day is dropped; a value set at 15:30 reads
   * back at midnight of the same day.
   */
  public void setReportMarkDate(Date reportMarkDate) {
    this.reportMarkDate = reportMarkDate;
  }

  /**
   * 适用年度
   *
   * @return
   */
  @Column(name = "report_year")
  public int getReportYear() {
    return reportYear;
  }

  /**
   * reportYear is a primitive int, so an unset year is written as 0 rather than null.
   */
  public void setReportYear(int reportYear) {
    this.reportYear = reportYear;
  }

  /**
   * 适用行业
   *
   * @return
   */
  @Column(name = "industry")
  public String getIndustry() {
    return industry;
  }

  public void setIndustry(String industry) {
    this.industry = industry;
  }

  /**
   * 目模板文件路径
   *
   * @return
   */
  @Column(name = "relative_path")
  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }


  /**
   * 报表类型
   */
  @OneToOne
  @JoinColumn(name = "report_type")
  @ForeignKey(name = "fk_template_reporttype")
  public CrReportType getReportType() {
    return reportType;
  }

  /**
   * The report_type column holds the key of the linked CrReportType; when Hibernate generates the
   * schema, the constraint is named fk_template_reporttype.
   */
  public void setReportType(CrReportType rType) {
    this.reportType = rType;
  }

  /**
   * 期间类型
   *
   * @return
   */
  @Column(name = "period_type", nullable = true)
  public String getPeriodType() {
    return periodType;
  }

  public void setPeriodType(String periodType) {
    this.periodType = periodType;
  }

  /**
   * 所有者
   *
   * @return
   */
  @Column(name = "owner", length = 50, nullable = true)
  public String getOwner() {
    return owner;
  }

  /**
   * owner is limited to 50 characters and may be null.
   */
  public void setOwner(String owner) {
    this.owner = owner;
  }
}
