/*
 * Holds the two-part identifier of a template tag row, tag plus template id, as plain fields
 * without column annotations. Both equals and hashCode use the two values and handle nulls, so
 * separately built keys with the same pair match.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Composite key of CrTemplateTag: tag and template id (field access, as the entity).
 */
public class TemplateTagPK implements Serializable {

    private static final long serialVersionUID = 1L;
    private String tag;
    private String templateId;

    public TemplateTagPK() {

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

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TemplateTagPK) {
            TemplateTagPK pk = (TemplateTagPK) obj;
            return StringUtils.equals(tag, pk.tag) && StringUtils.equals(templateId, pk.templateId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computed as 31 × hash(tag) + hash(templateId), with a null part counting as 0, so keys
        // that are equal also hash alike.
        return 31 * (tag != null ? tag.hashCode() : 0) + (templateId != null ? templateId.hashCode() : 0);
    }

}
