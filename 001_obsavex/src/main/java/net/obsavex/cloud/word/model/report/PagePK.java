/*
 * Composite key of a template id and a page id, mapped to template_id and page_id. The page id is
 * stored in the field named id, which getPageId and setPageId read and write. equals needs both
 * strings to match, compared null-safely, while hashCode uses just one string, so equal keys still
 * hash alike.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

public class PagePK implements Serializable {

    private static final long serialVersionUID = 1L;
    private String templateId;
    private String id;
    private int _hashCode;

    public PagePK()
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

    @Column(name = "page_id")
    public String getPageId()
    {
        return id;
    }

    public void setPageId(String outlineId)
    {
        this.id = outlineId;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PagePK){
            PagePK pk = (PagePK)obj;
            if(StringUtils.equals(id, pk.id) && StringUtils.equals(templateId, pk.templateId)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses id's hash, or templateId's hash when id is null, or 0 when both are null. The
        // result is cached, and a result of 0 is recomputed on every call.
        if (_hashCode == 0) {
            _hashCode = id != null ? id.hashCode() : 
                (templateId != null ? templateId.hashCode():0);
        }
        return _hashCode;
    }

}
