/*
 * Composite key of a template id and an outline id, mapped to template_id and outline_id through
 * annotated getters. equals needs both strings to match, compared null-safely. hashCode uses only
 * one of the two strings, so equal keys still hash alike.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

public class OutlinePK implements Serializable {

    private static final long serialVersionUID = 1L;
    private String templateId;
    private String id;
    private int _hashCode;

    public OutlinePK()
    {

    }
    
    @Column(name = "template_id")
    public String getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }

    @Column(name = "outline_id")
    public String getId()
    {
        return id;
    }

    public void setId(String outlineId)
    {
        this.id = outlineId;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two keys whose ids and templateIds are both null compare equal, because
        // StringUtils.equals treats two nulls as equal.
        if(obj instanceof OutlinePK){
            OutlinePK pk = (OutlinePK)obj;
            if(StringUtils.equals(id, pk.id) && StringUtils.equals(templateId, pk.templateId)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is id's hash, or templateId's hash when id is null, or 0 when both are null. It
        // is cached in _hashCode, and a result of 0 is recomputed on every call.
        if (_hashCode == 0) {
            _hashCode = id != null ? id.hashCode() : 
                (templateId != null ? templateId.hashCode():0);
        }
        return _hashCode;
    }

}
