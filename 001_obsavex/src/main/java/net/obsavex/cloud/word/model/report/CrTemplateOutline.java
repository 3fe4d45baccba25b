/*
 * Maps one node of a template's outline tree in cr_template_outline, keyed by templateId and
 * outlineId through OutlinePK and tied to a page. Parent and children are lazy links over
 * parent_id plus template_id, so a node links only to nodes of the same template, and children
 * load sorted by outlineOrder. getPid, getLevel and getpidList work out tree facts on first call
 * and cache them in transient fields. createImage copies a node's own values, without its links,
 * for building page trees.
 */
package net.obsavex.cloud.word.model.report;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.ForeignKey;

/**
 * 大纲
 */
@Entity
@Table(name = "cr_template_outline", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(OutlinePK.class)
public class CrTemplateOutline implements ITemplatePage {
  private String templateId;
  private String outlineId;
  private String outlineText;// 名称
  private String pageId;// 页
  private int pageType;// 页类型
  private int pageWeight;// 权重
  private CrTemplateOutline parent;// 父节点
  /**
   * Starts as an empty list, so a new node can take children before it is ever saved or loaded.
   */
  private List<CrTemplateOutline> children = new LinkedList<CrTemplateOutline>();
  private int outlineOrder;
  @Transient
  private String pid;
  @Transient
  private String status;
  @Transient
  private List<String> pidList = null;
  @Transient
  private int level = 0;

  /**
   * 模板编号
   *
   * @return
   */
  @Id
  @Column(name = "template_id")
  public String getTemplateId() {
    return templateId;
  }

  public void setTemplateId(String templateId) {
    this.templateId = templateId;
  }

  /**
   * 目录编号
   *
   * @return
   */
  @Id
  @Column(name = "outline_id")
  public String getId() {
    return outlineId;
  }

  public void setId(String id) {
    this.outlineId = id;
  }

  /**
   * 名称
   *
   * @return
   */
  @Column(name = "outline_text")
  public String getOutlineText() {
    return outlineText;
  }

  public void setOutlineText(String name) {
    this.outlineText = name;
  }

  /**
   * 页编号
   *
   * @return
   */
  @Override
  @Column(name = "page_id")
  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  @Column(name = "outline_order")
  public int getOutlineOrder() {
    return outlineOrder;
  }

  public void setOutlineOrder(int value) {
    this.outlineOrder = value;
  }

  /**
   * 页类型
   *
   * @return
   */
  @Column(name = "page_type")
  public int getPageType() {
    return pageType;
  }

  public void setPageType(int pageType) {
    this.pageType = pageType;
  }

  /**
   * 类型权重
   *
   * @return
   */
  @Column(name = "page_weight")
  public int getPageWeight() {
    return pageWeight;
  }

  public void setPageWeight(int pageWeight) {
    this.pageWeight = pageWeight;
  }

  /**
   * 父节点
   *
   * @return
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumns({@JoinColumn(name = "parent_id", referencedColumnName = "outline_id", insertable = false,
      updatable = false),
      @JoinColumn(name = "template_id", referencedColumnName = "template_id", insertable = false,
          updatable = false)})
  @ForeignKey(name = "none")
  public CrTemplateOutline getParent() {
    return parent;
  }

  /**
   * The parent link's join columns are neither insertable nor updatable, so setting a different
   * parent does not change parent_id; that column is written through the pid property.
   */
  public void setParent(CrTemplateOutline parent) {
    this.parent = parent;
  }

  /**
   * 所有的子节点
   *
   * @return
   */
  @OneToMany(cascade = CascadeType.DETACH, fetch = FetchType.LAZY)
  @JoinColumns({@JoinColumn(name = "parent_id", referencedColumnName = "outline_id"),
      @JoinColumn(name = "template_id", referencedColumnName = "template_id")})
  @OrderBy("outlineOrder")
  @ForeignKey(name = "none")
  public List<CrTemplateOutline> getChildren() {
    return children;
  }

  /**
   * The children mapping cascades only DETACH, so saving or deleting a node does not save or
   * delete its children.
   */
  public void setChildren(List<CrTemplateOutline> children) {
    this.children = children;
  }

  /**
   * 父目录编号,若不存在父节点则为0
   *
   * @return
   */
  @Column(name = "parent_id")
  public String getPid() {
    // On first call, takes the parent's outlineId and falls back to "0" for a root. The result is
    // cached, so a later parent change is not seen until setPid is given an empty value.
    if (StringUtils.isEmpty(pid)) {
      if (parent != null) {
        pid = parent.outlineId;
      }
      if (StringUtils.isEmpty(pid)) {
        pid = "0";
      }
    }
    return pid;
  }

  public void setPid(String pid) {
    this.pid = pid;
  }

  @Transient
  public int getLevel() {
    // Computed once while level is 0, by counting this node and each ancestor whose pid is not
    // "0". For node C with pid B, B with pid A and A with pid "0", the walk counts C and B, stops
    // at A and gives 3. It reads the pid field directly, so each node on the path needs pid filled
    // first, by setPid or an earlier getPid.
    if (level == 0) {
      level = 1;
      CrTemplateOutline p = this;
      while (p != null && !p.pid.equals("0")) {
        level++;
        p = p.parent;
      }
    }
    return level;
  }

  public void setLevel(int value) {
    this.level = value;
  }

  @Transient
  public List<String> getpidList() {
    // Built once by walking up from this node and adding each pid until one is empty or "0". The
    // same C, B, A chain gives [B, A], nearest ancestor first, without the node's own id.
    if (pidList == null) {
      this.pidList = new LinkedList<String>();
      CrTemplateOutline p = this;
      while (!StringUtils.isEmpty(p.pid) && !"0".equals(p.pid)) {
        pidList.add(p.pid);
        p = p.parent;
      }
    }

    return pidList;
  }

  /**
   * 只做页树族用，存储原始对象信息
   *
   * @return
   */
  public CrTemplateOutline createImage() {
    // Copies only the scalar values plus level and pid; parent, children and status are left out.
    // The getLevel and getPid calls also fill their caches on this node.
    CrTemplateOutline result = new CrTemplateOutline();
    result.setId(this.getId());
    result.setLevel(this.getLevel());
    result.setOutlineOrder(this.getOutlineOrder());
    result.setOutlineText(this.getOutlineText());
    result.setPageId(this.getPageId());
    result.setPageType(this.getPageType());
    result.setPageWeight(this.getPageWeight());
    result.setPid(this.getPid());
    result.setTemplateId(this.getTemplateId());

    return result;
  }

  @Transient
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

}
