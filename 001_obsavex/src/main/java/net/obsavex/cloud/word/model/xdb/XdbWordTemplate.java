/*
 * JPA entity for the XDB_WORD_TEMPLATE table that holds one template's binary content with its
 * key, version date, description and modify time. Mapping annotations sit on the getters, so
 * Hibernate reads and writes through them. The id getter hands out a fresh UUID whenever no id is
 * held, and the content setter stores a private copy of the bytes.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.context.annotation.Lazy;

/**
 * Dynamic insert and update make Hibernate's SQL name only the columns that are non-null on insert
 * or changed on update. The large content column is left out when it is untouched.
 */
@Entity
@Table(name = "XDB_WORD_TEMPLATE", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbWordTemplate {

    private String templateId;

    private String templateKey;

    private String versionDate;

    private String templateDesc;

    private byte[] templateContent;

    private Date modifyDate;

    public XdbWordTemplate() {
    }

    /**
     * The content bytes are not a constructor argument, so a template built here has null content
     * until setTemplateContent is called.
     */
    public XdbWordTemplate(String templateId, String templateKey, String versionDate, String templateDesc,
            Date modifyDate) {
        this.templateId = templateId;
        this.templateKey = templateKey;
        this.versionDate = versionDate;
        this.templateDesc = templateDesc;
        this.modifyDate = modifyDate;
    }

    /**
     * A blank id is not stored. Each call then returns a different random UUID until setTemplateId
     * sets a value.
     */
    @Id
    @Column(name = "TEMPLATE_ID", unique = true, nullable = false, length = 36)
    public String getTemplateId() {
        if (!StringUtils.isBlank(templateId)) {
            return templateId;
        }
        return UUID.randomUUID().toString();
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Column(name = "TEMPLATE_KEY", length = 32)
    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    @Column(name = "VERSION_DATE", length = 32)
    public String getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(String versionDate) {
        this.versionDate = versionDate;
    }

    @Column(name = "TEMPLATE_DESC", length = 500)
    public String getTemplateDesc() {
        return templateDesc;
    }

    public void setTemplateDesc(String templateDesc) {
        this.templateDesc = templateDesc;
    }

    /**
     * Returns the held array itself. Changes a caller makes to it change this entity's content.
     */
    @Lazy
    @Column(name = "TEMPLATE_CONTENT", length = 20000000)
    public byte[] getTemplateContent() {
        return templateContent;
    }

    /**
     * Copies the incoming array, so later changes to the caller's array do not reach the entity. A
     * null argument clears the content.
     */
    @Lazy
    public void setTemplateContent(byte[] templateContent) {
        this.templateContent = templateContent != null ? Arrays.copyOf(templateContent, templateContent.length) : null;
    }

    /**
     * Mapped as a timestamp, so both date and time of day are kept.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "MODIFY_DATE", length = 7)
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

}
