/*
 * Maps one row of STK_INDEX_DICT, an index dictionary entry, with its scalar columns and three
 * lazy relations. Its category and its parent index are both read-only, loaded over the CAT_ID and
 * PID columns that catId and parentId write. Its parameters come through the
 * STK_INDEX_PARAMETER_MAP join table. Dynamic insert and update make Hibernate write only the
 * non-null columns on insert and only the changed ones on update. The fastjson annotation leaves
 * the three relations out of JSON, so serializing an entry emits only its column values.
 */
package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 指标字典 STK_INDEX_DICT
 * 
 */
@Entity
@Table(name = "STK_INDEX_DICT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@JSONType(ignores = { "indexCat", "parentIndex", "parameters" })
public class StkIndexDict {

	// Primary key in INDEX_ID, at most 100 characters and never null; it is also the INDEX_ID join
	// column of the parameter map.
	private String indexId; // 内码

	// Only this value reaches PID on insert or update; parentIndex is read from PID but never
	// written.
	private String parentId; // 父指标内码 (PID)

	private String indexName; // 元素名称

	private String indexLabel; // 元素标签

	private String nodeType; // 节点类型

	private String tableName; // 对应数据库表

	private String columnName; // 对应数据库列

	private String dataPeriod;

	// A nullable Integer: left null, it is omitted from the dynamic insert rather than stored as
	// 0.
	private Integer dataScale;

	private String dataType;

	private String indexPinyin; // 标签拼音

	// Only this value reaches CAT_ID; indexCat is loaded from that column but never written.
	private String catId; // 所属分类 (CAT_ID)

	private Integer width; // 显示宽度

	// Stored as a BigDecimal in SORT, so ordering values can carry fractions, e.g. 1.5 between 1
	// and 2.
	private BigDecimal sort; // 排序

	// 所属分类；外键列 CAT_ID 由 catId 写入
	private StkIndexCat indexCat;

	// 父指标；外键列 PID 由 parentId 写入
	private StkIndexDict parentIndex;

	// 指标相关参数
	private Set<StkIndexParameter> parameters = new LinkedHashSet<StkIndexParameter>();

	// With @Id on a getter, JPA uses property access for the whole entity, so every mapping
	// annotation here must stay on the getters; one moved onto a field would be ignored.
	@Id
	@Column(name = "INDEX_ID", unique = true, nullable = false, length = 100)
	public String getIndexId() {
		return indexId;
	}

	public void setIndexId(String indexId) {
		this.indexId = indexId;
	}

	@Column(name = "PID", length = 100)
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "INDEX_NAME", length = 200)
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	@Column(name = "INDEX_LABEL", length = 2000)
	public String getIndexLabel() {
		return indexLabel;
	}

	public void setIndexLabel(String indexLabel) {
		this.indexLabel = indexLabel;
	}

	@Column(name = "NODE_TYPE", length = 200)
	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	@Column(name = "TABLE_NAME", length = 500)
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Column(name = "COLUMN_NAME", length = 200)
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Column(name = "DATA_PERIOD", length = 500)
	public String getDataPeriod() {
		return dataPeriod;
	}

	public void setDataPeriod(String dataPeriod) {
		this.dataPeriod = dataPeriod;
	}

	@Column(name = "DATA_SCALE")
	public Integer getDataScale() {
		return dataScale;
	}

	public void setDataScale(Integer dataScale) {
		this.dataScale = dataScale;
	}

	@Column(name = "DATA_TYPE", length = 100)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Column(name = "INDEX_PINYIN", length = 200)
	public String getIndexPinyin() {
		return indexPinyin;
	}

	public void setIndexPinyin(String indexPinyin) {
		this.indexPinyin = indexPinyin;
	}

	@Column(name = "CAT_ID", length = 100)
	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	@Column(name = "WIDTH")
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	@Column(name = "SORT")
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	/**
	 * Read-only view of CAT_ID (StkIndexCat.indexDictList is mapped by this field); set catId to
	 * change the category. No foreign key: the import writes the id columns in sheet order.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CAT_ID", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	public StkIndexCat getIndexCat() {
		return indexCat;
	}

	// The object given here is never saved. If it differs from catId, getIndexCat keeps returning
	// it until the entity is reloaded from the row.
	public void setIndexCat(StkIndexCat indexCat) {
		this.indexCat = indexCat;
	}

	/**
	 * Read-only view of PID; set parentId to change the parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PID", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	public StkIndexDict getParentIndex() {
		return parentIndex;
	}

	// As with setIndexCat, this object is not written to PID; keep parentId in step with it.
	public void setParentIndex(StkIndexDict parentIndex) {
		this.parentIndex = parentIndex;
	}

	/**
	 * Owning side of StkIndexParameter.indexList.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "STK_INDEX_PARAMETER_MAP",
			joinColumns = { @JoinColumn(name = "INDEX_ID") },
			inverseJoinColumns = { @JoinColumn(name = "PARAMETER_ID") },
			uniqueConstraints = @UniqueConstraint(columnNames = { "INDEX_ID", "PARAMETER_ID" }))
	public Set<StkIndexParameter> getParameters() {
		return parameters;
	}

	// The field starts as an empty LinkedHashSet, so a new entry's getParameters is not null
	// unless null is set here. The join table's unique constraint forbids linking the same
	// parameter twice to one index.
	public void setParameters(Set<StkIndexParameter> parameters) {
		this.parameters = parameters;
	}
}
