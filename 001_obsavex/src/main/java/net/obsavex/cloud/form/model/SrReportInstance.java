/*
 * A JPA entity mapped to table sr_report_instance, keyed by instance_id. Its form_id column has
 * the same name and length as SrReportForm's key column. Unlike SrReportForm, the getters apply no
 * defaults, so unset fields stay null. DynamicInsert and DynamicUpdate limit inserts to non-null
 * columns and updates to changed ones.
 */
package net.obsavex.cloud.form.model;

import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "sr_report_instance", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SrReportInstance {
    private String formId;
    private String instanceId;
    private String instanceCaption;
    private String instanceUrl;
    private Date reportPeriod;
    private String instanceParams;
    private Timestamp updateTime;
    private String entityCode;
    private Date publishDate;
    private Integer publishStatus;

    public SrReportInstance() {
    }

    /**
     * No generator is declared for this key, so instanceId must be set before the entity is saved;
     * the column is also marked not null.
     */
    @Id
    @Column(
        name = "instance_id",
        unique = true,
        nullable = false,
        length = 32
    )
    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Column(
        name = "form_id",
        length = 32
    )
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Column(name = "instance_caption")
    public String getInstanceCaption() {
        return instanceCaption;
    }

    public void setInstanceCaption(String instanceCaption) {
        this.instanceCaption = instanceCaption;
    }

    @Column(name = "instance_url")
    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    @Column(name = "instance_params")
    public String getInstanceParams() {
        return instanceParams;
    }

    public void setInstanceParams(String instanceParams) {
        this.instanceParams = instanceParams;
    }

    /**
     * DATE mapping keeps only the calendar day, so any time of day in the value is not stored.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "report_period")
    public Date getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Date reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    /**
     * Mapped as a full timestamp; nothing in this class sets it, so callers must supply the update
     * time.
     */
    @Column(name = "update_time")
    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    @Column(name = "entity_code", length = 32)
    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    @Temporal(TemporalType.DATE)
    @Column(name = "publish_date")
    public Date getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    /**
     * With DynamicInsert, a null status is left out of the insert. When the table was created from
     * this definition, the database default of 0 then applies.
     */
    @Column(
        name = "publish_status",
        columnDefinition = "int default 0"
    )
    public Integer getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(Integer publishStatus) {
        this.publishStatus = publishStatus;
    }
}
