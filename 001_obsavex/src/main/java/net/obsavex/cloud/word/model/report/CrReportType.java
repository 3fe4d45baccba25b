/*
 * Maps cr_report_type as a tree: each type is keyed by its type code, points to its parent through
 * parent_type, and lists its children and the CrTemplate rows that refer to it. Both collections
 * are the inverse side, load lazily and cascade only DETACH, so saving or deleting a type does not
 * save or delete its children or templates.
 */
package net.obsavex.cloud.word.model.report;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.ForeignKey;

/**
 * 报表类型
 */
@Entity
@Table(name = "cr_report_type")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportType {
	//报表类型编号
    private String id;
    //名称
    private String name;
    private CrReportType parent;
    /**
     * 树形结构，此属性是父级的子节点集
     */
    private List<CrReportType> children = new LinkedList<CrReportType>();
    /**
     * 类型对应的模板
     */
    private List<CrTemplate> templates = new LinkedList<CrTemplate>();

    //非数据库字段，pid为此类型的父级id
    @Transient
    private String pid;
    
    @Id
    @Column(name = "type_code",unique = true, nullable = false, length = 36)
    public String getId() {
        return id;
    }
    
    
    /**
     * Returns the same value as getId, hidden from JSON and from the mapping so the key is not
     * written or serialized twice.
     */
    @JsonIgnore
    @Transient
    public String getTypeCode()
    {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "type_name",length = 50)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    @Transient
    public String getPid() {
    	if(parent!=null&&StringUtils.isEmpty(pid))
    		return parent.getId();
    	else
    		return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;   
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_type")
    @ForeignKey(name="fk_report_type_parent")
    public CrReportType getParent() {
        return parent;
    }

    public void setParent(CrReportType parentType) {
        this.parent = parentType;
    }

    /**
     * Inverse side: adding a child to this list changes no row, since the child's setParent is
     * what fills parent_type; a new, unsaved type starts with an empty list rather than null.
     */
    @OneToMany(cascade = CascadeType.DETACH, mappedBy = "parent", fetch = FetchType.LAZY)
    public List<CrReportType> getChildren() {
        return children;
    }

    public void setChildren(List<CrReportType> children) {
        this.children = children;
    }
    @OneToMany(cascade = CascadeType.DETACH, mappedBy = "reportType", fetch = FetchType.LAZY)
    public List<CrTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<CrTemplate> templates) {
        this.templates = templates;
    }
}
