/*
 * Maps one node of a template's outline tree (a heading or a concept leaf) and carries the
 * in-memory links used when the flat rows are assembled into a tree. Each node names its parent by
 * parentId and keeps its ancestors in path. The children list and the parent flag are not stored
 * and stay unset until a tree builder fills them. Equality and hashing use only id and templateId,
 * matching the two @Id getters, so nodes from different templates with the same id stay distinct.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 模板目录树 CR_TEMPLATE_TREE: headings and concept leaves of one template. The ids count from 1
 * within each template, so the key is id plus templateId (the entity is its own key).
 */
@Entity
@Table(name = "CR_TEMPLATE_TREE", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrTemplateTree implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String templateId;
	/**
	 * Integer, so the column may be null, which an int could not hold. The id it names is only
	 * unique within the same template.
	 */
	private Integer parentId;
	private String conceptName;
	private String conceptCode;
	private String text;
	private String pageId;
	private String outlineId;
	private String tag;
	private String type;
	private String entryId;
	private String indexId;
	private String dtsId;
	private String path;
	@Transient
	private boolean parent;
	@Transient
	private List<CrTemplateTree> children;

	/**
	 * The class is its own key, so a lookup by primary key passes a CrTemplateTree with id and
	 * templateId set. The class must stay Serializable for that to work.
	 */
	@Id
	@Column(name = "ID")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Id
	@Column(name = "TEMPLATE_ID", length = 100)
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	@Column(name = "PARENT_ID")
	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	@Column(name = "CONCEPT_NAME", length = 500)
	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	@Column(name = "CONCEPT_CODE", length = 200)
	public String getConceptCode() {
		return conceptCode;
	}

	public void setConceptCode(String conceptCode) {
		this.conceptCode = conceptCode;
	}

	@Column(name = "TEXT", length = 2000)
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Column(name = "PAGE_ID", length = 100)
	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	@Column(name = "OUTLINE_ID", length = 100)
	public String getOutlineId() {
		return outlineId;
	}

	public void setOutlineId(String outlineId) {
		this.outlineId = outlineId;
	}

	@Column(name = "TAG", length = 200)
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Column(name = "TYPE", length = 100)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "ENTRY_ID", length = 100)
	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	@Column(name = "INDEX_ID", length = 100)
	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	@Column(name = "DTS_ID", length = 100)
	public String getDtsId() {
		return dtsId;
	}

	public void setDtsId(String dtsId) {
		this.dtsId = dtsId;
	}

	/**
	 * Ancestor ids between commas, e.g. ",1,4,9,".
	 */
	@Column(name = "PATH", length = 2000)
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Not persisted: true when CrTemplateTreeService.coverToTree found children for this node.
	 */
	@Transient
	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}

	@Transient
	public List<CrTemplateTree> getChildren() {
		// Returns the stored list itself, and null until setChildren is called, so callers that
		// iterate it must check for null first.
		return children;
	}

	public void setChildren(List<CrTemplateTree> children) {
		this.children = children;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CrTemplateTree))
			return false;
		CrTemplateTree other = (CrTemplateTree) obj;
		// Other columns such as text or path play no part, so an edited copy of a node still
		// equals the stored one. For example, id 3 in template "A" equals any other node with id 3
		// in "A".
		return id == other.id && StringUtils.equals(templateId, other.templateId);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal nodes land in the same hash bucket. A null
		// templateId adds 0, giving 31 * id, for example 93 for id 3.
		return 31 * id + (templateId != null ? templateId.hashCode() : 0);
	}
}
