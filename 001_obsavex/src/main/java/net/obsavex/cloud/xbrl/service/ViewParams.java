/*
 * Request parameters for taxonomy views, passed to each TaxonomyViewerServiceI call. They name the
 * DTS by key, the ViewType, a role URI, and a parent with its NodeType. They also carry an entry
 * URI, tuple and table names, flags for develop, publishDev and usingCache, and a slot where an
 * error message can be left. clone() lets a caller derive a variant query without changing the one
 * it was given.
 */
package net.obsavex.cloud.xbrl.service;

import net.obsavex.cloud.xbrl.model.NodeType;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.template.annotation.DefaultBoolean;

public class ViewParams implements  Cloneable{
    /**
     * DTS唯一键。
     */
    private String dtsKey;

    /**
     * 视图类型。
     */
    private ViewType viewType;

    /**
     * 角色URI.
     */
    private String roleURI;

    /**
     * 父级。
     */
    private String parent;

    private NodeType parentNodeType;

    private String entryURI;

    private String tupleName;

    private boolean develop;

    /**
     * Starts true, unlike develop and publishDev, which start false; a fresh instance has it set
     * until setUsingCache(false) is called.
     */
    private boolean usingCache = true;

    private boolean publishDev;

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isPublishDev() {
        return publishDev;
    }

    public void setPublishDev(boolean publishDev) {
        this.publishDev = publishDev;
    }

    @JsonIgnore
    @DefaultBoolean(true)
    public boolean isUsingCache() {
        return usingCache;
    }

    public void setUsingCache(boolean usingCache) {
        this.usingCache = usingCache;
    }

    public boolean isDevelop() {
        return develop;
    }

    public void setDevelop(boolean develop) {
        this.develop = develop;
    }

    public String getTupleName() {
        return tupleName;
    }

    /**
     * Object.clone gives a shallow field-by-field copy; every field is a String, enum or boolean,
     * so the copy shares no mutable state with the original. If cloning throws, this same instance
     * is returned instead of a copy.
     */
    @Override
    public ViewParams clone(){
        try {
            return (ViewParams)super.clone();
        }catch (java.lang.Throwable th){
        }
        return this;
    }

    public void setTupleName(String tupleName) {
        this.tupleName = tupleName;
    }

    private String tableName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getEntryURI() {
        return entryURI;
    }

    public void setEntryURI(String entryURI) {
        this.entryURI = entryURI;
    }

    public NodeType getParentNodeType() {
        return parentNodeType;
    }

    public void setParentNodeType(NodeType parentNodeType) {
        this.parentNodeType = parentNodeType;
    }

    public String getDtsKey() {
        return dtsKey;
    }

    public void setDtsKey(String dtsKey) {
        this.dtsKey = dtsKey;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public String getRoleURI() {
        return roleURI;
    }

    public void setRoleURI(String roleURI) {
        this.roleURI = roleURI;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

}
