/*
 * Maps a self-referencing tree of display categories onto STK_INDEX_CAT: each row points to its
 * parent through PID, and the parent's eagerly loaded children list is read back from that column,
 * ordered by sort. Each category also owns index dictionary entries and custom indexes through
 * their indexCat property. It links to shared parameters through the STK_INDEX_CAT_PARAMETER_MAP
 * join table. Mapping annotations sit on the getters, so persistence reads and writes through the
 * property methods, including the ones that compute values. A few transient values carry
 * per-request data that is never stored.
 */
package net.obsavex.cloud.word.model.xdb;

import com.alibaba.fastjson.annotation.JSONType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;

/**
 * 图形显示分类信息
 * 
 */
@Entity
@Table(name = "STK_INDEX_CAT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
@JSONType(ignores = { "parentIndexCat", "multiRecords" })
public class StkIndexCat {

	// Primary key; left null on new objects so the uuid generator declared on getCatId assigns it
	// at insert.
	private String catId;

	private String indexName;

	private String indexLabel;

	// 节点类型
	private String nodeType;

	/**
	 * 对应数据库表
	 */
	private String tableName;

	private String dataPeriod;

	private Integer dataScale;

	private String reportCls;

	private String dataType;
	
	/** 排序字段 */
	private String orderColumn;
	
	/** 默认排序SQL，保存时去除首尾空白 **/
	private String orderByClause;

	/** 包含 M 时表示多记录 **/
	private String tableFlag;

	// Position among siblings: a parent's children list is loaded in ascending order of this
	// value.
	private BigDecimal sort;

	// 主键字段
	private String primaryKeys;

	/** 父节点ID，未设置时取父节点分类的ID **/
	private String parentId;
	
	// 父节点分类
	private StkIndexCat parentIndexCat;

	// 子分类
	private List<StkIndexCat> children = new LinkedList<StkIndexCat>();

	// 本节点包含指标
	private Set<StkIndexDict> indexDictList = new LinkedHashSet<StkIndexDict>();

	// 自定义指标
	private Set<StkCustomIndex> customIndexList = new LinkedHashSet<StkCustomIndex>();

	// 参数分类对象
	private List<StkIndexParameter> catParameters = new LinkedList<StkIndexParameter>();

	/********************************* 临时存储信息 ********************************/

	@Transient
	private int isFlag;

	// Like isFlag and permissions, held only in memory; because the mapping is read from getters,
	// it is the @Transient on the getter that keeps it out of the table.
	@Transient
	private String reportTypes;

	@Transient
	private String permissions;

	/*********************************** 以下为属性方法 ******************************************/

	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	@Column(name = "CAT_ID", unique = true, nullable = false, length = 100)
	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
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

	@Column(name = "DATA_PERIOD", length = 500)
	public String getDataPeriod() {
		return dataPeriod;
	}

	public void setDataPeriod(String dataPeriod) {
		this.dataPeriod = dataPeriod;
	}

	@Column(name = "DATA_SCALE", length = 500)
	public Integer getDataScale() {
		return dataScale;
	}

	public void setDataScale(Integer dataScale) {
		this.dataScale = dataScale;
	}

	@Column(name = "REPORT_CLS", length = 500)
	public String getReportCls() {
		return reportCls;
	}

	public void setReportCls(String reportCls) {
		this.reportCls = reportCls;
	}

	@Column(name = "DATA_TYPE", length = 500)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Column(name = "ORDER_COLUMN", length = 500)
	public String getOrderColumn() {
		return orderColumn;
	}

	public void setOrderColumn(String orderColumn) {
		this.orderColumn = orderColumn;
	}

	@Column(name = "ORDER_BY_CLAUSE", length = 500)
	public String getOrderByClause() {
		return orderByClause;
	}

	public void setOrderByClause(String orderByClause) {
		// Only surrounding whitespace is removed, e.g. "  score desc " is stored as "score desc";
		// null stays null, so dynamic insert leaves the column out.
		this.orderByClause = (orderByClause != null) ? orderByClause.trim() : null;
	}

	@Column(name = "TABLE_FLAG", length = 500)
	public String getTableFlag() {
		return tableFlag;
	}

	public void setTableFlag(String tableFlag) {
		this.tableFlag = tableFlag;
	}

	@Column(name = "SORT", length = 500)
	public BigDecimal getSort() {
		return sort;
	}

	public void setSort(BigDecimal sort) {
		this.sort = sort;
	}

	@Column(name = "PRIMARY_KEYS", length = 500)
	public String getPrimaryKeys() {
		return primaryKeys;
	}

	public void setPrimaryKeys(String primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	// Owning side of the parent link: PID is written from this property, so a child is attached by
	// setting its parent here. LAZY means the parent row is fetched only on first access.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "PID")
	public StkIndexCat getParentIndexCat() {
		return parentIndexCat;
	}

	public void setParentIndexCat(StkIndexCat parentIndexCat) {
		this.parentIndexCat = parentIndexCat;
	}

	// Inverse side mapped by parentIndexCat, so editing this list alone does not change PID. EAGER
	// fetch loads each node's children with it, and so pulls in the whole subtree below. Cascade
	// ALL saves and deletes children together with this node.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parentIndexCat", fetch = FetchType.EAGER)
	@OrderBy("sort asc")
	public List<StkIndexCat> getChildren() {
		return children;
	}

	// Null children are ignored, and a list nulled through setChildren is recreated as an
	// ArrayList before adding. Only the in-memory list changes; the child's parentIndexCat decides
	// what is persisted.
	public void addChild(StkIndexCat child) {
		if (child == null) {
			return;
		}
		if (children == null) {
			children = new ArrayList<StkIndexCat>();
		}
		children.add(child);
	}

	public void setChildren(List<StkIndexCat> children) {
		this.children = children;
	}

	// Owned by each StkIndexDict's indexCat property; cascade ALL makes saving or deleting this
	// category do the same to its entries, which load in ascending sort order.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "indexCat", fetch = FetchType.LAZY)
	@OrderBy("sort asc")
	public Set<StkIndexDict> getIndexDictList() {
		return indexDictList;
	}

	public void setIndexDictList(Set<StkIndexDict> indexDictList) {
		this.indexDictList = indexDictList;
	}

	@Transient
	public int getIsFlag() {
		return isFlag;
	}

	public void setIsFlag(int isFlag) {
		this.isFlag = isFlag;
	}

	// Example: with parentId null or "" and a parent whose catId is "A1", this returns "A1". An
	// explicitly set parentId takes precedence over the parent. With neither set, it returns the
	// stored value, which may be null.
	@Transient
	public String getParentId() {
		if (parentIndexCat != null && StringUtils.isEmpty(parentId)) {
			return parentIndexCat.getCatId();
		}
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	// Owning side of the category-parameter link; StkIndexParameter.catList maps back to it. The
	// unique constraint allows each category-parameter pair only once in the join table, so the
	// same parameter must not be added twice.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "STK_INDEX_CAT_PARAMETER_MAP", joinColumns = @JoinColumn(name = "INDEX_CAT_ID"), inverseJoinColumns = @JoinColumn(name = "PARAMETER_ID"),
			uniqueConstraints = @UniqueConstraint(columnNames = { "INDEX_CAT_ID", "PARAMETER_ID" }))
	@OrderBy("id asc")
	public List<StkIndexParameter> getCatParameters() {
		return catParameters;
	}

	public void setCatParameters(List<StkIndexParameter> catParameters) {
		this.catParameters = catParameters;
	}

	// Recreates the list with capacity 4 if setCatParameters(null) cleared it, then appends
	// without checking for null or duplicates.
	public void addCatParameter(StkIndexParameter parameter) {
		if (catParameters == null) {
			catParameters = new ArrayList<StkIndexParameter>(4);
		}
		catParameters.add(parameter);
	}

	// Same re-creation as addCatParameter, but into a HashSet, so a recreated set has no insertion
	// order; an element equal to one already present is not added again.
	public void addCustomIndex(StkCustomIndex customIndex) {
		if (customIndexList == null) {
			customIndexList = new HashSet<StkCustomIndex>();
		}
		customIndexList.add(customIndex);
	}

	@OneToMany(cascade = CascadeType.ALL, mappedBy = "indexCat", fetch = FetchType.LAZY)
	@OrderBy("sort asc")
	public Set<StkCustomIndex> getCustomIndexList() {
		return customIndexList;
	}

	public void setCustomIndexList(Set<StkCustomIndex> customIndexList) {
		this.customIndexList = customIndexList;
	}

	// Case-sensitive check: tableFlag "SM" gives true, while "m" or null gives false. Jackson
	// skips it through @JsonIgnore, and fastjson skips it through the class-level ignores.
	@JsonIgnore
	@Transient
	public boolean isMultiRecords() {

		if (tableFlag != null && tableFlag.contains("M")) {

			return true;
		} else {
			return false;
		}

	}

	@Transient
	public String getReportTypes() {
		return reportTypes;
	}

	public void setReportTypes(String reportTypes) {
		this.reportTypes = reportTypes;
	}

	@Transient
	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

}
