/*
 * Holds the two-part key of a control row and gives it value equality. Both equals and hashCode
 * read exactly templateId and tagId, so two keys built separately from the same ids find the same
 * entry in hash-based collections.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

/**
 * Composite key of CrTemplateControl: template id and tag id.
 */
public class ControlPK implements Serializable {

    private static final long serialVersionUID = 1L;
    private String templateId;
    private String tagId;

    public ControlPK() {

    }

    @Column(name = "template_id")
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Column(name = "tag_id")
    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ControlPK) {
            ControlPK pk = (ControlPK) obj;
            // StringUtils.equals treats two nulls as equal, so two keys with both ids unset are
            // equal.
            return StringUtils.equals(templateId, pk.templateId) && StringUtils.equals(tagId, pk.tagId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0 in the 31-weighted sum, which keeps the hash in step with the
        // null-tolerant equals. A key with only tagId set hashes to tagId.hashCode().
        return 31 * (templateId != null ? templateId.hashCode() : 0) + (tagId != null ? tagId.hashCode() : 0);
    }

}
