/*
 * JPA entity for cr_file_type rows, one per document type under a template, keyed jointly by
 * type_id and template_id through FileTypePK. Mapping annotations sit on the getters, so Hibernate
 * uses property access and takes column names from the getter annotations, not from the field
 * names.
 */
package net.obsavex.cloud.word.model.report;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 档案类型
 * 
 */
@Entity
@Table(name = "cr_file_type", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(FileTypePK.class)
public class CrFileType {

	private int typeId;
	private String typeName;
	private String templateId;
	private Boolean required;
	private int order;
	@Transient
	private List<CrReportFile> fileList;
	private String typeCode;

	/**
	 * Forms the composite key together with getTemplateId, and JPA expects FileTypePK to expose
	 * matching properties.
	 */
	@Id
	@Column(name = "type_id")
	public int getId() {
		return typeId;
	}

	public void setId(int type_id) {
		this.typeId = type_id;
	}

	@Column(name = "type_name")
	public String getName() {
		return typeName;
	}

	public void setName(String type_name) {
		this.typeName = type_name;
	}

	@Column(name = "type_code")
	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	@Id
	@Column(name = "template_id")
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Column(name = "requried")
	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean requried) {
		this.required = requried;
	}

	@Column(name = "type_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Transient
	public List<CrReportFile> getFileList() {
		return fileList;
	}

	public void setFileList(List<CrReportFile> fileList) {
		this.fileList = fileList;
	}
}
