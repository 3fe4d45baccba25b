/*
 * Pairs an outline node with its page status for display, turning the CrPageStatus into a status
 * label, a style class and a completion date string.
 */
package net.obsavex.cloud.word.model.report;

import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 大纲
 *
 *
 */
public class CrTemplateOutlineVO {
  private CrPageStatus pageStatus;// 状态
  private CrTemplateOutline outline;// 大纲
  private String status;// 页面状态
  private String pageStatusClass;// 页面状态样式
  private String completeDate;
  private String editor;// 编辑人

  public CrPageStatus getPageStatus() {
    return pageStatus;
  }

  public void setPageStatus(CrPageStatus pageStatus) {
    this.pageStatus = pageStatus;
  }

  public CrTemplateOutline getOutline() {
    return outline;
  }

  public void setOutline(CrTemplateOutline outline) {
    this.outline = outline;
  }

  /**
   * Worked out from pageStatus on every call, so the value given to setStatus is not read. A
   * missing or empty status is looked up as "nodata".
   */
  public String getStatus() {
    if (pageStatus != null && !StringUtils.isEmpty(pageStatus.getStatus())) {
      return StringUtil.getPageStatus(pageStatus.getStatus());
    }
    return StringUtil.getPageStatus("nodata");
  }

  public void setStatus(String status) {
    this.status = status;
  }


  /**
   * Gives an empty string when pageStatus or its status is missing; the pageStatusClass field is
   * not read.
   */
  public String getPageStatusClass() {
    if (pageStatus != null && !StringUtils.isEmpty(pageStatus.getStatus())) {
      return StringUtil.getPageStatusClass(pageStatus.getStatus());
    }
    return "";
  }

  public void setPageStatusClass(String pageStatusClass) {
    this.pageStatusClass = pageStatusClass;
  }

  /**
   * Formats the completion date as yyyy-MM-dd, or gives an empty string when there is none; the
   * completeDate field is not read.
   */
  public String getCompleteDate() {
    if (pageStatus != null && pageStatus.getCompleteDate() != null) {
      return DateUtil.dateToString(pageStatus.getCompleteDate(), "yyyy-MM-dd");
    }
    return "";
  }

  public void setCompleteDate(String completeDate) {
    this.completeDate = completeDate;
  }

  public String getEditor() {
    return editor;
  }

  public void setEditor(String editor) {
    this.editor = editor;
  }



}
