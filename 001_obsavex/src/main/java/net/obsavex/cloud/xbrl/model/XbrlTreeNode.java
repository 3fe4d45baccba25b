/*
 * Mutable bean for one node of a taxonomy tree view, the element type that TaxonomyViewerServiceI
 * returns from its root, child, column and table queries. It records the node's kind as a
 * NodeType, its concept and display caption, and its role URI. It also holds period and data
 * types, preferred, period-start and period-end labels, tuple and table names, a field name and
 * type, and whether the node acts as a folder. Setters store values as given without checks, so
 * any field may be null.
 */
package net.obsavex.cloud.xbrl.model;

import org.apache.commons.lang3.StringUtils;

/**
 * Natural ordering compares captions only, so sorting a list of nodes puts them in order of their
 * display text, whatever their type or concept.
 */
public class XbrlTreeNode implements Comparable<XbrlTreeNode> {

    /**
     * 节点类型(Item; Tuple; Member; RoleType;Schema)
     */
    private NodeType nodeType;

    /**
     * 概念。
     */
    private String concept;

    /**
     * 显示标签
     */
    private String caption;

    /**
     * 角色URI
     */
    private String roleURI;

    private String periodType;

    private String dataType;

    private String comment;

    private String preferredLabel;

    private String periodStartLabel;

    private String periodEndLabel;
    //元组名称
    private String tupleName;
    //表格名称
    private String tableName;

    /**
     * 字段名称
     */
    private String fieldName;
    /**
     *字段类型name/value,memeber等
     */
    private String fieldType;

    /*
    是否是文件夹
     */
    private boolean folder;

    public String getPreferredLabel() {
        return preferredLabel;
    }

    public void setPreferredLabel(String preferredLabel) {
        this.preferredLabel = preferredLabel;
    }

    public String getTupleName() {
        return tupleName;
    }

    public void setTupleName(String tupleName) {
        this.tupleName = tupleName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getRoleURI() {
        return roleURI;
    }

    public void setRoleURI(String roleURI) {
        this.roleURI = roleURI;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPeriodStartLabel() {
        return periodStartLabel;
    }

    public void setPeriodStartLabel(String periodStartLabel) {
        this.periodStartLabel = periodStartLabel;
    }

    public String getPeriodEndLabel() {
        return periodEndLabel;
    }

    public void setPeriodEndLabel(String periodEndLabel) {
        this.periodEndLabel = periodEndLabel;
    }

    /**
     * StringUtils.compare is null-safe and ranks a null caption before any non-null one, so nodes
     * without a caption sort first. Two nodes with equal captions compare as 0 even when their
     * concepts differ.
     */
    @Override
    public int compareTo(XbrlTreeNode o) {
        return StringUtils.compare(this.getCaption(), o.getCaption());
    }

}
