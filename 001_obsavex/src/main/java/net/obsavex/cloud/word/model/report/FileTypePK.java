/*
 * Keys a file type row by the pair of an int id, mapped to the column type_id, and a template id.
 * Equality is over exactly these two fields.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;

/**
 * Composite key of CrFileType: integer type id (property id) and template id.
 */
public class FileTypePK implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String templateId;

    public FileTypePK() {

    }

    @Column(name = "type_id")
    public int getId() {
        return id;
    }

    /**
     * The parameter is called typeId but it sets the property id; the column name type_id comes
     * from the getter's annotation.
     */
    public void setId(int typeId) {
        this.id = typeId;
    }

    @Column(name = "template_id")
    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileTypePK) {
            FileTypePK pk = (FileTypePK) obj;
            return id == pk.id && StringUtils.equals(templateId, pk.templateId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. For example, id 2 with a null templateId hashes to 62.
        return 31 * id + (templateId != null ? templateId.hashCode() : 0);
    }

}
